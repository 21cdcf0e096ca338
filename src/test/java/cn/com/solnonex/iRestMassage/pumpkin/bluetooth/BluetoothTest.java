/*
 * Robolectric tests of the app's Bluetooth side. ChairDemoHost pairs devices, binds
 * BluetoothController and launches Bluetooth3in1Activity against StandInChair. One test checks
 * that the launched app sends every mode command and then every touch-board setting in order, and
 * that destroying the activity closes the link. Another checks that a connect which never succeeds
 * does not hold up the start and crashes no thread. The last checks that BluetoothController's
 * service lists only matching paired devices, and connects only to a listed one while its socket
 * can connect.
 */
package cn.com.solnonex.iRestMassage.pumpkin.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static cn.com.solnonex.iRestMassage.protocol.MassageChairCenterTest.frame;
import static cn.com.solnonex.iRestMassage.stubs.ChairDemoHost.device;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import cn.com.solnonex.iRestMassage.stubs.ChairDemoHost;
import cn.com.solnonex.iRestMassage.stubs.StandInChair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	@Test
	public void startedAppSendsEveryModeCommandThenEverySettingToTheChair() throws Exception {
		StandInChair chair = ChairDemoHost.start();
		// Waits up to a minute for all 72 acks before reading what the chair received.
		ChairDemoHost.awaitAcks(chair, ChairDemoHost.DEMO_FRAMES);

		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// The 43 mode commands in order, each sent as type 0x01 with the character's code; the
		// escapes are characters above 127 that each fit in one byte.
		for (char command : "1234567@ABCDEFPQRST`abcdepqrsvwxy\u0080\u0081\u0088\u0089\u0090\u0091\u0092\u0093\u0094\u009C"
				.toCharArray()) {
			expected.writeBytes(frame(0x01, command));
		}
		// Each row gives a type and its lowest and highest value, for 5 + 6 + 6 + 4 + 4 + 4 = 29
		// setting frames.
		int[][] settings = { { 0x10, 1, 5 }, { 0x11, 0, 5 }, { 0x12, 0, 5 }, { 0x13, 0, 3 }, { 0x14, 0, 3 },
				{ 0x15, 0, 3 } };
		for (int[] setting : settings) {
			for (int value = setting[1]; value <= setting[2]; value++) {
				expected.writeBytes(frame(setting[0], value));
			}
		}
		assertArrayEquals(expected.toByteArray(), chair.getReceived());

		// Destroying the activity must close the link, so the chair's next write to the app fails.
		ChairDemoHost.activity.destroy();
		try {
			chair.send(frame(0x01, '1'));
			fail("the link to the chair is still open");
		} catch (IOException closed) {
		}
	}

	@Test
	public void demoWaitsForTheChairOffTheMainThreadAndEndsWhenItCannotConnect() throws Exception {
		final BluetoothSocket socket = device("00:11:22:33:44:55", "Fihonest")
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
		// blockConnect holds connect until the other thread closes the socket five seconds later,
		// so the connect fails.
		shadowOf(socket).blockConnect();
		Thread refusal = new Thread(() -> {
			try {
				Thread.sleep(5000);
				socket.close();
			} catch (Exception e) {
			}
		});
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions that escape any thread are collected, so a crash on the connecting thread
		// fails the test.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
		refusal.start();
		long launch = System.currentTimeMillis();
		ChairDemoHost.start();
		// start returned before the five seconds were up, so it did not wait on the blocked
		// connect.
		assertTrue(System.currentTimeMillis() - launch < 5000);
		refusal.join();
		// Gives the connecting thread half a second to deal with the failure before the handler is
		// restored and the crashes are checked.
		Thread.sleep(500);
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertEquals(Collections.emptyList(), crashes);
	}

	@Test
	public void serviceListsPairedChairsAndConnectsToAListedOne() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice chair = device("00:11:22:33:44:55", "Fihonest");
		// Of the four bonded devices, only the two whose names begin with the first device's name
		// are listed, keyed by name; a name that merely contains it is left out.
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(chair,
				device("00:11:22:33:44:66", "Fihonest-B"), device("00:11:22:33:44:77", "Headset"),
				device("00:11:22:33:44:88", "My Fihonest"))));
		// The binder from onBind is the BluetoothService inner class, so the test calls the
		// service directly.
		BluetoothController.BluetoothService service = (BluetoothController.BluetoothService) Robolectric
				.buildService(BluetoothController.class).create().get().onBind(new Intent());

		assertTrue(service.isEnabled());
		shadowOf(adapter).setEnabled(false);
		assertFalse(service.isEnabled());
		shadowOf(adapter).setEnabled(true);

		Map<String, String> listed = new HashMap<String, String>();
		listed.put("Fihonest", "00:11:22:33:44:55");
		listed.put("Fihonest-B", "00:11:22:33:44:66");
		assertEquals(listed, service.getPairedDevices());
		assertNotNull(service.connect("00:11:22:33:44:55"));
		// An address that is bonded but not listed gives null.
		assertNull(service.connect("00:11:22:33:44:77"));

		// the shared socket of Robolectric's devices fails every connect once it is closed
		chair.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		// The listed device now fails to connect, and connect reports that as null rather than
		// throwing.
		assertNull(service.connect("00:11:22:33:44:55"));
	}
}
