/*
 * Binds the chair controller to a TCP socket, handing its streams to the superclass and keeping
 * the socket so it can be closed and checked for connection.
 */
package cn.com.solnonex.iRestMassage.protocol;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;

public class SocketMassageChairCenter extends MassageChairCenter {
	private final String TAG = SocketMassageChairCenter.class.getName();

	Socket socket;
	public SocketMassageChairCenter(Socket st) throws IOException {
		super(st.getInputStream(), st.getOutputStream());
		socket = st;
	}

	@Override
	public void close() {
		// The controller is closed before the socket, and a failing socket close is only logged.
		super.close();
		try {
			socket.close();
		} catch (IOException e) {
			Log.e(TAG, "", e);
		}
	}

    @Override
    public boolean isConnection() {
        try {
            // isConnected stays true after a socket has been closed, so isClosed must also be
            // checked.
            boolean connected = socket.isConnected() && !socket.isClosed() 
                    && socket.getInputStream() != null && socket.getOutputStream() != null;
            if (connected) {
               // probe the peer: sending urgent data fails once the connection is gone
               try {
                    socket.sendUrgentData(0xFF);
               } catch (Exception e) {
                   connected = false;
               }
            }
            return connected;
        } catch (IOException e) {
            return false;
        }
    }
}
