/*
 * Bound service that gives clients a binder for listing bonded devices whose names carry a fixed
 * prefix and for opening an RFCOMM serial connection to one of them. getPairedDevices fills a
 * shared address-to-device cache, and connect only accepts addresses found in that cache, so the
 * two must be called in that order.
 */
package cn.com.solnonex.iRestMassage.pumpkin.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BluetoothController extends Service{
	/**
	 * This is the standard Serial Port Profile service UUID used for RFCOMM serial links.
	 */
	private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	final private String DEVICE_NAME_PREFIX = "Fihonest";
	
	/**************** Service ****************/
	
	private BluetoothService service;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The adapter is looked up again on every bind, and is null on hardware without Bluetooth.
		// enable returns before the adapter is actually on.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.enable();
		}
		
		service = new BluetoothService();
		return service;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	public class BluetoothService extends Binder {
		public boolean isEnabled() {
			return bluetoothAdapter == null ? false : bluetoothAdapter.isEnabled();
		}

		/**
		 * Each call clears and rebuilds the cache. The returned map is keyed by name, so when two
		 * devices share a name only the last one is kept.
		 */
		public Map<String, String> getPairedDevices() {
			Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
			Map<String, String> result = new HashMap<String, String>();
			pairedDevices.clear();
			for (BluetoothDevice device : devices) {
				String deviceName = device.getName();
				if (TextUtils.isEmpty(deviceName) || !deviceName.startsWith(DEVICE_NAME_PREFIX)) {
					continue;
				}

				String address = device.getAddress();
				pairedDevices.put(address, device);
				result.put(deviceName, address);
			}

			return result;
		}
		
		public BluetoothSocket connect(String address) {
			boolean isValid = false;
			BluetoothDevice device = null;
			for (String key : pairedDevices.keySet()) {
				if (address.equals(key)) {
					isValid = true;
					device = pairedDevices.get(key);
				}
			}
			if(isValid){
				BluetoothSocket socket = null;
				// A fresh socket is created for each attempt. A failed attempt closes it and leaves
				// socket null, so the result is null after 20 failures.
				for(int i = 0; i< 20; i++){
					try {
						socket = device.createRfcommSocketToServiceRecord(UUID_SPP);
						socket.connect();
						System.out.println("OK");
						break;
					} catch (IOException e) {
						System.out.println("pity");
						if (socket != null) {
							try {
								socket.close();
							} catch (IOException closeError) {
								closeError.printStackTrace();
							}
						}
						socket = null;
						e.printStackTrace();
					}
				}
				return socket;
			}
			return null;
		}
	}
	
	/**************** Bluetooth ****************/

	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Keyed by address, this cache is filled only by getPairedDevices and read by connect.
	 */
	private Map<String, BluetoothDevice> pairedDevices = new HashMap<String, BluetoothDevice>();
}
