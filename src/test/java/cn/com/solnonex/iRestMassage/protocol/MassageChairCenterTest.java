/*
 * Tests MassageChairCenter against StandInChair over a pair of pipes, and the TCP and Bluetooth
 * centers over a loopback socket and a Robolectric Bluetooth socket. Each test drives a center,
 * then checks the listener calls that land in events and the exact bytes the chair received.
 * Outgoing data frames go out one at a time, each waiting for its ack. A frame that gets no ack is
 * sent four times in all, and then the frames queued behind it are dropped. Other tests cover
 * call-control AT frames, incoming call events, checksummed status reports, firmware blocks,
 * listener removal and close.
 */
package cn.com.solnonex.iRestMassage.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import cn.com.solnonex.iRestMassage.pumpkin.protocol.MassageChairListener;
import cn.com.solnonex.iRestMassage.stubs.StandInChair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MassageChairCenterTest {

	private PipedInputStream chairIn;
	private StandInChair chair;
	private MassageChairCenter center;
	/**
	 * Filled by the recording listener as the center reports, and drained in order by expect, so a
	 * test can block until each event arrives.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private final MassageChairListener listener = recorder(events);

	/**
	 * A listener that writes each call it gets as "name[arguments]".
	 */
	private static MassageChairListener recorder(final BlockingQueue<String> events) {
		return (MassageChairListener) Proxy.newProxyInstance(MassageChairListener.class.getClassLoader(),
				new Class<?>[] { MassageChairListener.class }, (proxy, method, args) -> {
					// Object methods such as equals, hashCode and toString are answered by the
					// queue instead, so they are never recorded as events.
					if (method.getDeclaringClass() == Object.class) {
						return method.invoke(events, args);
					}
					// A call with no arguments gets a null args and is recorded as name[]. The
					// expected strings show a command reaching the listener as its code, so '1' is
					// recorded as 49.
					events.add(method.getName() + (args == null ? "[]" : Arrays.toString(args)));
					return null;
				});
	}

	/**
	 * A data frame as the app and the chair send it: AA 55 type value sum 0D 0A.
	 */
	public static byte[] frame(int type, int value) {
		// The sum is type plus value, cut to a byte: frame(0x10, 3) carries 0x13 before 0D 0A.
		return new byte[] { (byte) 0xAA, 0x55, (byte) type, (byte) value, (byte) (type + value), 0x0d, 0x0a };
	}

	private static byte[] call(char x, char y) {
		// AT#T, then two letters, then a byte that adds 'T' and both letters: call('C', 'E') gives
		// 0x54 + 0x43 + 0x45 = 0xDC.
		return new byte[] { 'A', 'T', '#', 'T', (byte) x, (byte) y, (byte) ('T' + x + y), 0x0d, 0x0a };
	}

	private static byte[] at(String body) {
		byte[] text = body.getBytes();
		byte[] frame = Arrays.copyOf(text, text.length + 3);
		// The sum skips the first three bytes, AT#, and wraps to a byte: for AT#BBA it is 'B' +
		// 'B' + 'A' = 0xC5.
		for (int i = 3; i < text.length; i++) {
			frame[text.length] += text[i];
		}
		frame[text.length + 1] = 0x0d;
		frame[text.length + 2] = 0x0a;
		return frame;
	}

	private static byte[] status(int type, int b3, int b4, int b5, int b6, int sum) {
		// A 10-byte status report with the sum passed in as it is, so a test can send a wrong one.
		return new byte[] { (byte) 0xAA, 0x55, (byte) type, (byte) b3, (byte) b4, (byte) b5, (byte) b6, (byte) sum,
				0x0d, 0x0a };
	}

	private static byte[] join(byte[]... frames) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] frame : frames) {
			all.write(frame, 0, frame.length);
		}
		return all.toByteArray();
	}

	/**
	 * Each event must arrive in order within three seconds; a timeout polls null, which fails the
	 * comparison.
	 */
	private void expect(String... expected) throws InterruptedException {
		for (String event : expected) {
			assertEquals(event, events.poll(3, TimeUnit.SECONDS));
		}
	}

	private void awaitReceived(byte[] expected) throws InterruptedException {
		// Waits up to 50 rounds of 50 ms for enough bytes, then compares exactly, so extra bytes
		// fail too.
		for (int i = 0; i < 50 && chair.getReceived().length < expected.length; i++) {
			Thread.sleep(50);
		}
		assertArrayEquals(expected, chair.getReceived());
	}

	@Before
	public void connect() throws IOException {
		PipedInputStream appIn = new PipedInputStream();
		chairIn = new PipedInputStream();
		chair = new StandInChair(chairIn, new PipedOutputStream(appIn));
		center = new MassageChairCenter(appIn, new PipedOutputStream(chairIn));
		center.addMassageChairListener(listener);
	}

	@After
	public void close() {
		center.close();
	}

	@Test
	public void commandsAndSettingsAreAckedOneAfterAnother() throws Exception {
		// Over plain pipes isConnection reports false; the socket tests below see it report true.
		assertFalse(center.isConnection());
		center.sendCommand('1');
		center.setStrength(3);
		center.setSpeed(2);
		center.setWidth(1);
		center.setArmPressure(2);
		center.setFootPressure(1);
		center.setFootSpeed(3);
		// The chair acks every frame, so each call gives its Finished event with true, then
		// onResponseSuccess, in the order the calls were made.
		expect("sendCommandFinished[49, true]", "onResponseSuccess[]", "setStrengthFinished[3, true]",
				"onResponseSuccess[]", "setSpeedFinished[2, true]", "onResponseSuccess[]",
				"setWidthFinished[1, true]", "onResponseSuccess[]", "setArmPressureFinished[2, true]",
				"onResponseSuccess[]", "setFootPressureFinished[1, true]", "onResponseSuccess[]",
				"setFootSpeedFinished[3, true]", "onResponseSuccess[]");
		// Settings use types 0x10 to 0x15 in call order; the command goes as type 0x01 with its
		// character code.
		assertArrayEquals(join(frame(0x01, '1'), frame(0x10, 3), frame(0x11, 2), frame(0x12, 1), frame(0x13, 2),
				frame(0x14, 1), frame(0x15, 3)), chair.getReceived());
	}

	@Test
	public void nextFrameWaitsForTheAckAndAWrongAckFails() throws Exception {
		// With acks off the chair only records, so the center must hold back everything queued
		// after the command.
		chair.acking = false;
		center.sendCommand('1');
		center.setStrength(2);
		center.setSpeed(4);
		awaitReceived(frame(0x01, '1'));
		// Another 150 ms with nothing new shows that strength and speed wait for the command's
		// ack.
		Thread.sleep(150);
		assertArrayEquals(frame(0x01, '1'), chair.getReceived());
		// getLastCommand holds the frame still waiting for its ack.
		assertArrayEquals(frame(0x01, '1'), center.getLastCommand());

		// An ack of the right type but another value ends the command with false, still counts as
		// a response, and lets strength go out.
		chair.send(frame(0x01, '2'));
		expect("sendCommandFinished[49, false]", "onResponseSuccess[]");
		awaitReceived(join(frame(0x01, '1'), frame(0x10, 2)));
		// An ack of type 0xC0 instead of the strength's 0x10 reports false and onResponseFaild,
		// and speed still goes out next.
		chair.send(frame(0xC0, 2));
		expect("setStrengthFinished[2, false]", "onResponseFaild[]");
		awaitReceived(join(frame(0x01, '1'), frame(0x10, 2), frame(0x11, 4)));
	}

	@Test
	public void unackedFrameIsResentThreeTimesThenTheQueueIsDropped() throws Exception {
		chair.acking = false;
		center.sendCommand('1');
		center.setStrength(2);
		// 2.6 s covers the first send and three resends; strength never goes out, as the queue is
		// dropped after the last try.
		Thread.sleep(2600);
		byte[] command = frame(0x01, '1');
		assertArrayEquals(join(command, command, command, command), chair.getReceived());

		chair.acking = true;
		center.setSpeed(4);
		// The dropped frames give no late events: only the new setting is reported, and the queue
		// is empty afterwards.
		expect("setSpeedFinished[4, true]", "onResponseSuccess[]");
		assertArrayEquals(join(command, command, command, command, frame(0x11, 4)), chair.getReceived());
		assertTrue(events.isEmpty());
	}

	@Test
	public void callControlSendsATFramesWithTheirChecksum() throws Exception {
		// Each call control has its own letter pair, and queryVolumn uses V O; the chair never
		// acks AT frames, yet all six go out back to back.
		center.callAnswer();
		center.callHangup();
		center.callHangup2();
		center.callVolumnUp();
		center.callVolumnDown();
		center.queryVolumn();
		awaitReceived(join(call('C', 'E'), call('C', 'F'), call('C', 'G'), call('C', 'K'), call('C', 'L'),
				call('V', 'O')));
	}

	@Test
	public void callEventsReachTheListeners() throws Exception {
		// The letters after AT#B pick the event: BC passes the digits that follow it, while BA, BR
		// and BH pass nothing.
		chair.send(at("AT#BBC13800138000"));
		expect("receiveCall[13800138000]");
		chair.send(at("AT#BBA"));
		expect("answer[]");
		chair.send(at("AT#BBR"));
		expect("hangup[]");
		chair.send(at("AT#BBH"));
		expect("hangup2[]");
		// VO carries two hex pairs, 0F and 09, read as 15 and 9; IE carries one, 0C read as 12,
		// with -1 for the missing second value.
		chair.send(at("AT#BVO0F09"));
		expect("callVolumn[15, 9]");
		chair.send(at("AT#BIE0C"));
		expect("callVolumn[12, -1]");
	}

	@Test
	public void statusReportsReachTheListenersUnlessTheChecksumIsWrong() throws Exception {
		// Each right sum is the type plus the four data bytes, for example 0xF1 + 1 + 2 + 3 + 4.
		chair.send(status(0xF1, 1, 2, 3, 4, 0xF1 + 10));
		expect("systemInfoReceived[1, 2, 3, 4]");
		chair.send(status(0xF2, 5, 6, 7, 8, 0xF2 + 26));
		expect("autoMassageStatusReceived[5, 6, 7, 8]");
		chair.send(status(0xF3, 1, 3, 0, 0, 0xF3 + 4));
		expect("manualMassageStatusReceived[1, 3, 0, 0]");
		chair.send(status(0xF4, 2, 1, 1, 3, 0xF4 + 7));
		expect("airPressuredMassageStatusReceived[2, 1, 1, 3]");
		chair.send(status(0xF5, 4, 0, 2, 0, 0xF5 + 6));
		// F5 passes only the first and third data bytes, F6 only the first, and F7 the first two.
		expect("otherMassageStatusReceived[4, 2]");
		chair.send(status(0xF6, 9, 0, 0, 0, 0xF6 + 9));
		expect("positionAdjustmentStatusReceived[9]");
		chair.send(status(0xF7, 1, 2, 0, 0, 0xF7 + 3));
		expect("serviceReceived[1, 2]");

		// A sum one too high drops the F1 report without an event, so the next event seen is the
		// F6 one.
		chair.send(status(0xF1, 1, 2, 3, 4, 0xF1 + 11));
		chair.send(status(0xF6, 8, 0, 0, 0, 0xF6 + 8));
		expect("positionAdjustmentStatusReceived[8]");

		// bytes that add up past 127, and a report that comes in two parts with a 0A before its end
		chair.send(status(0xF2, 0x40, 0x40, 0x40, 0x40, 0xF2));
		// Four 0x40 bytes add up to 0x100, so a sum cut to one byte equals the type alone, and the
		// report is accepted.
		expect("autoMassageStatusReceived[64, 64, 64, 64]");
		// The last data byte is 0A, like a line end, and the report comes in two parts 300 ms
		// apart; it is still reported once, with all four bytes.
		byte[] report = status(0xF3, 1, 2, 3, 0x0A, 0xF3 + 16);
		chair.send(Arrays.copyOf(report, 7));
		Thread.sleep(300);
		chair.send(Arrays.copyOfRange(report, 7, 10));
		expect("manualMassageStatusReceived[1, 2, 3, 10]");
	}

	@Test
	public void firmwareGoesOutAsItIsAndNothingGoesOutForNoFirmware() throws Exception {
		byte[] block = new byte[32];
		for (int i = 0; i < block.length; i++) {
			block[i] = (byte) (0x20 + i);
		}
		// Null and empty firmware write nothing. The 32-byte block goes out exactly as given,
		// without a frame, and the next command does not wait on it.
		center.updateFirmware(null);
		center.updateFirmware(new byte[0]);
		center.updateFirmware(block);
		center.sendCommand('2');
		expect("sendCommandFinished[50, true]", "onResponseSuccess[]");
		assertArrayEquals(join(block, frame(0x01, '2')), chair.getReceived());
	}

	@Test
	public void removedListenerHearsNothingAndCloseEndsTheLink() throws Exception {
		BlockingQueue<String> removedEvents = new LinkedBlockingQueue<String>();
		// The removed listener still records, so an empty queue proves the center never called it.
		MassageChairListener removed = recorder(removedEvents);
		center.addMassageChairListener(removed);
		center.removeMassageChairListener(removed);
		center.sendCommand('3');
		expect("sendCommandFinished[51, true]", "onResponseSuccess[]");
		assertTrue(removedEvents.isEmpty());

		// After close, the app's input pipe refuses the chair's writes and the chair's input ends
		// at -1, so both directions are shut.
		center.close();
		try {
			chair.send(frame(0x01, '3'));
			fail("the app's input is still open");
		} catch (IOException expected) {
		}
		assertEquals(-1, chairIn.read());
	}

	@Test
	public void tcpCenterTalksToTheChairUntilClosed() throws Exception {
		// The no-argument StandInChair listens on a loopback port, and this socket connects to it.
		StandInChair tcpChair = new StandInChair();
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), tcpChair.getPort());
		SocketMassageChairCenter tcp = new SocketMassageChairCenter(socket);
		tcp.addMassageChairListener(listener);
		// True over the connected socket; after close the socket is closed and this reports false.
		assertTrue(tcp.isConnection());
		tcp.setWidth(3);
		expect("setWidthFinished[3, true]", "onResponseSuccess[]");
		tcp.close();
		assertTrue(socket.isClosed());
		assertFalse(tcp.isConnection());
	}

	@Test
	public void bluetoothCenterTalksToTheChairUntilClosed() throws Exception {
		// The center writes into getOutputStreamSink, which the chair reads, and the chair writes
		// into getInputStreamFeeder, which the center reads.
		BluetoothSocket socket = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
		ShadowBluetoothSocket shadow = shadowOf(socket);
		new StandInChair(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
		socket.connect();
		BluetoothMassageChairCenter bluetooth = new BluetoothMassageChairCenter(socket);
		bluetooth.addMassageChairListener(listener);
		assertTrue(bluetooth.isConnection());
		bluetooth.setFootSpeed(2);
		expect("setFootSpeedFinished[2, true]", "onResponseSuccess[]");
		bluetooth.close();
		assertFalse(bluetooth.isConnection());
		// Connecting the closed socket throws, which shows that close also closed the Bluetooth
		// socket.
		try {
			socket.connect();
			fail("the socket is still open");
		} catch (IOException expected) {
		}
	}
}
