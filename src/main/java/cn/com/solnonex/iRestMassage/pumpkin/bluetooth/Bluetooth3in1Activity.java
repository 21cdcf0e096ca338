/*
 * Activity that binds the Bluetooth service and, once it is bound, lists the paired chairs,
 * connects to the one named "Fihonest" and sends every mode command and touch-board setting in
 * turn. Control goes from the bind in onCreate to onServiceConnected, which stores the binder and
 * runs demo on a thread of its own, so that the connection attempts do not hold up the main thread.
 * The stored binder and the controller are the state shared with demo, and onDestroy closes the
 * controller and undoes the bind.
 */
package cn.com.solnonex.iRestMassage.pumpkin.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import cn.com.solnonex.iRestMassage.protocol.BluetoothMassageChairCenter;
import cn.com.solnonex.iRestMassage.pumpkin.protocol.MassageChairController;

import java.io.IOException;
import java.util.Map;

public class Bluetooth3in1Activity extends Activity {

	/**
	 * The bind is asynchronous, so demo can only run from this callback, after the service's
	 * binder has arrived.
	 */
	private ServiceConnection bluetoothConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast holds only because BluetoothController.onBind returns its BluetoothService
			// binder directly, which means the service runs in this process.
			bluetooth = (BluetoothController.BluetoothService) binder;
			new Thread(Bluetooth3in1Activity.this::demo).start();
		}
	};
	
	/**
	 * This is null until onServiceConnected sets it, and demo must not run before that.
	 */
	private BluetoothController.BluetoothService bluetooth = null;
	/**
	 * This holds the controller for the most recent matching device, replaced on each match in
	 * demo.
	 */
	private volatile MassageChairController massageChair = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The service is picked by the intent's action. BIND_AUTO_CREATE creates it if it is not
        // running, and its onBind then tries to switch the adapter on.
        bindService(new Intent("cn.com.solnonex.iRestMassage.pumpkin.bluetooth.BluetoothController").setPackage(getPackageName()), bluetoothConnection, BIND_AUTO_CREATE);
	}

	private void demo() {
		// This may still be false right after the bind, because turning the adapter on does not
		// finish at once.
		if (bluetooth.isEnabled()) {
			// The keys are device names and the values are addresses. The service keeps only names
			// starting with its prefix, but the test below wants an exact match.
			Map<String, String> pairedDevices = bluetooth.getPairedDevices();
			for (String key : pairedDevices.keySet()) {
				System.out.println(key + ": " + pairedDevices.get(key));
				if(key.equals("Fihonest")){
					// connect makes up to 20 attempts and returns null if none succeeds. It only
					// accepts addresses from the getPairedDevices call just made.
					BluetoothSocket socket = bluetooth.connect(pairedDevices.get(key));
					System.out.println(socket);
					if (socket == null) {
						return;
					}
					try {
						massageChair = new BluetoothMassageChairCenter(socket);
					} catch (IOException e) {
						e.printStackTrace();
					}
					massageChair.sendCommand('1');//自动按摩
					massageChair.sendCommand('2');//常规按摩
					massageChair.sendCommand('3');//办公按摩
					massageChair.sendCommand('4');//足浴
					massageChair.sendCommand('5');//曲线巡航
					massageChair.sendCommand('6');//导轨按摩
					massageChair.sendCommand('7');//睡眠
					massageChair.sendCommand('@');//全身按摩
					massageChair.sendCommand('A');//经络调理
					massageChair.sendCommand('B');//时尚按摩
					massageChair.sendCommand('C');//刮痧排毒
					massageChair.sendCommand('D');//筋膜放松
					massageChair.sendCommand('E');//缓解疲劳
					massageChair.sendCommand('F');//智能换衣
					massageChair.sendCommand('P');//靠背滚轮
					massageChair.sendCommand('Q');//腰椎滚轮
					massageChair.sendCommand('R');//敲击按摩
					massageChair.sendCommand('S');//背宽调整
					massageChair.sendCommand('T');//腰宽调整
					massageChair.sendCommand('`');//左小腿推捏
					massageChair.sendCommand('a');//左小腿捶打
					massageChair.sendCommand('b');//左大腿捶打
					massageChair.sendCommand('c');//左大腿推捏
					massageChair.sendCommand('d');//右小腿推捏
					massageChair.sendCommand('e');//右小腿捶打
					massageChair.sendCommand('p');//左大腿碾压
					massageChair.sendCommand('q');//右大腿碾压
					massageChair.sendCommand('r');//右大腿捶打
					massageChair.sendCommand('s');//右大腿推捏
					massageChair.sendCommand('v');//左手捏揉
					massageChair.sendCommand('w');//左手波浪揉
					massageChair.sendCommand('x');//左手拍打
					massageChair.sendCommand('y');//右手捏揉
					massageChair.sendCommand('\u0080');//右手波浪揉
					massageChair.sendCommand('\u0081');//右手拍打
					massageChair.sendCommand('\u0088');//左脚捏揉
					massageChair.sendCommand('\u0089');//右脚捏揉
					massageChair.sendCommand('\u0090');//左脚揉压
					massageChair.sendCommand('\u0091');//左脚拍打
					massageChair.sendCommand('\u0092');//左脚掌揉压
					massageChair.sendCommand('\u0093');//左脚振动
					massageChair.sendCommand('\u0094');//左脚跟揉压
					massageChair.sendCommand('\u009C');
					//touch board control
					massageChair.setStrength(1);
					// Strength is stepped from 1 to 5, speed and width from 0 to 5, and the arm
					// pressure, foot pressure and foot speed settings from 0 to 3.
					massageChair.setStrength(2);
					massageChair.setStrength(3);
					massageChair.setStrength(4);
					massageChair.setStrength(5);
					massageChair.setSpeed(0);
					massageChair.setSpeed(1);
					massageChair.setSpeed(2);
					massageChair.setSpeed(3);
					massageChair.setSpeed(4);
					massageChair.setSpeed(5);
					massageChair.setWidth(0);
					massageChair.setWidth(1);
					massageChair.setWidth(2);
					massageChair.setWidth(3);
					massageChair.setWidth(4);
					massageChair.setWidth(5);
					massageChair.setArmPressure(0);
					massageChair.setArmPressure(1);
					massageChair.setArmPressure(2);
					massageChair.setArmPressure(3);
					massageChair.setFootPressure(0);
					massageChair.setFootPressure(1);
					massageChair.setFootPressure(2);
					massageChair.setFootPressure(3);
					massageChair.setFootSpeed(0);
					massageChair.setFootSpeed(1);
					massageChair.setFootSpeed(2);
					massageChair.setFootSpeed(3);
					System.out.println("Closed?");
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing the controller also closes its socket.
		if (massageChair != null) {
			massageChair.close();
		}
		// This ends the bind made in onCreate. With no other clients and no start call, the system
		// then destroys the service.
		unbindService(bluetoothConnection);
	}
}
