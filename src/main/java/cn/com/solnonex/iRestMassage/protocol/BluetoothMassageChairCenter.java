/*
 * Binds the chair controller to a Bluetooth socket: the socket's streams go to the superclass, and
 * the socket is kept so close can shut it after the controller and isConnection can query it.
 */
package cn.com.solnonex.iRestMassage.protocol;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

public class BluetoothMassageChairCenter extends MassageChairCenter{
	private final String TAG = BluetoothMassageChairCenter.class.getName();

	BluetoothSocket socket;
	public BluetoothMassageChairCenter(BluetoothSocket st) throws IOException {
		super(st.getInputStream(), st.getOutputStream());
		socket = st;
	}

	@Override
	public void close() {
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
            // The socket counts as connected until it is closed; a link that drops without a close
            // shows only when a read or write fails.
            if(!socket.isConnected() || socket.getInputStream() == null || socket.getOutputStream() == null){
                return false;
            } 
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
