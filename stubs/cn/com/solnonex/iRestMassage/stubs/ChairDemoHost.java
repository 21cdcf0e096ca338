/*
 * The start: the Android host's part for Bluetooth3in1Activity under Robolectric, as the system
 * would play it on a phone paired with a chair, and no more. It pairs a chair named Fihonest and
 * two devices the app must skip or only list, resolves the activity's bind through the manifest
 * to the real BluetoothController and hands its binder over, attaches the stand-in chair to the
 * Bluetooth socket and launches the activity. Run as a test, it waits until the chair has acked
 * the demo's last frame and prints every frame the chair acked.
 */
package cn.com.solnonex.iRestMassage.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import cn.com.solnonex.iRestMassage.pumpkin.bluetooth.Bluetooth3in1Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ChairDemoHost {

	/**
	 * The 43 mode commands and the 29 touch-board settings of the demo.
	 */
	public static final int DEMO_FRAMES = 72;
	/**
	 * The activity that the last start launched.
	 */
	public static ActivityController<Bluetooth3in1Activity> activity;

	public static StandInChair start() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		BluetoothDevice chair = device("00:11:22:33:44:55", "Fihonest");
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
		bonded.add(chair);
		bonded.add(device("00:11:22:33:44:66", "Fihonest 2"));
		bonded.add(device("00:11:22:33:44:77", "Headset"));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);

		ShadowBluetoothSocket socket = shadowOf(chair.createRfcommSocketToServiceRecord(UUID.randomUUID()));
		StandInChair standIn = new StandInChair(socket.getOutputStreamSink(), socket.getInputStreamFeeder());

		Intent intent = new Intent("cn.com.solnonex.iRestMassage.pumpkin.bluetooth.BluetoothController")
				.setPackage(application.getPackageName());
		ServiceInfo info = application.getPackageManager().resolveService(intent, 0).serviceInfo;
		Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create().get();
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(info.packageName, info.name), service.onBind(intent));

		activity = Robolectric.buildActivity(Bluetooth3in1Activity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return standIn;
	}

	public static void awaitAcks(StandInChair chair, int count) throws InterruptedException {
		for (int i = 0; i < 600 && chair.getAcked().size() < count; i++) {
			Thread.sleep(100);
		}
	}

	public static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	@Test
	public void run() throws Exception {
		StandInChair chair = start();
		awaitAcks(chair, DEMO_FRAMES);
		for (byte[] frame : chair.getAcked()) {
			StringBuilder hex = new StringBuilder("Chair acked:");
			for (byte b : frame) {
				hex.append(String.format(" %02X", b));
			}
			System.out.println(hex);
		}
	}
}
