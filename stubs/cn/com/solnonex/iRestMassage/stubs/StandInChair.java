/*
 * Stand-in for the massage chair, a device that cannot be had here. It reads what the app writes,
 * keeps every byte of it, and acks each data frame AA 55 type value sum 0D 0A with a 7-byte frame
 * that repeats the type and value it read, as the chair does. It works over any pair of streams,
 * or takes one TCP connection on a loopback port that the system picks.
 */
package cn.com.solnonex.iRestMassage.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class StandInChair extends Thread {

	private ServerSocket server;
	private InputStream in;
	private OutputStream out;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final List<byte[]> acked = new ArrayList<byte[]>();
	/**
	 * Where the search for the next data frame in the received bytes starts.
	 */
	private int scanned = 0;
	/**
	 * While this is false the chair only reads, as a chair that does not answer.
	 */
	public volatile boolean acking = true;

	/**
	 * in carries what the app writes, out what the app reads.
	 */
	public StandInChair(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
		setDaemon(true);
		start();
	}

	public StandInChair() throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		setDaemon(true);
		start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public synchronized byte[] getReceived() {
		return received.toByteArray();
	}

	public synchronized List<byte[]> getAcked() {
		return new ArrayList<byte[]>(acked);
	}

	/**
	 * Sends a frame of the chair's own, such as a call event, a status report or an ack.
	 */
	public synchronized void send(byte[] frame) throws IOException {
		out.write(frame);
		out.flush();
	}

	@Override
	public void run() {
		try {
			if (server != null) {
				Socket socket = server.accept();
				server.close();
				synchronized (this) {
					in = socket.getInputStream();
					out = socket.getOutputStream();
				}
			}
			// A pipe is polled like the app's own reader does, as a blocking read on a pipe lags; a
			// socket is read blocking, as isConnection's urgent byte holds its available() at 0.
			while (true) {
				if (server != null || in.available() > 0) {
					byte[] buffer = new byte[1024];
					int length = in.read(buffer);
					if (length < 0) {
						return;
					}
					read(buffer, length);
				} else {
					sleep(10);
				}
			}
		} catch (IOException | InterruptedException e) {
			// the link is gone
		}
	}

	private synchronized void read(byte[] buffer, int length) throws IOException {
		received.write(buffer, 0, length);
		byte[] bytes = received.toByteArray();
		for (; scanned + 7 <= bytes.length; scanned++) {
			if ((bytes[scanned] & 0xff) == 0xAA && bytes[scanned + 1] == 0x55
					&& bytes[scanned + 5] == 0x0d && bytes[scanned + 6] == 0x0a) {
				byte type = bytes[scanned + 2];
				byte value = bytes[scanned + 3];
				if (acking) {
					byte[] ack = { (byte) 0xAA, 0x55, type, value, (byte) (type + value), 0x0d, 0x0a };
					send(ack);
					acked.add(ack);
				}
				scanned += 6;
			}
		}
	}
}
