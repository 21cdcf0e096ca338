/*
 * Callbacks through which the controller reports its results: acknowledgements of single setting
 * commands, with the value sent and whether the echo matched, raw bytes of 10-byte status frames,
 * and call events and volumes from AT frames. The controller calls them on its reader thread.
 */
package cn.com.solnonex.iRestMassage.pumpkin.protocol;

public interface MassageChairListener {
	void onResponseSuccess();
	void onResponseFaild();
	void sendCommandFinished(int flag, boolean result);
	void setStrengthFinished(int strength, boolean result);
	void setSpeedFinished(int speed, boolean result);
	void setWidthFinished(int width, boolean result);
	void setArmPressureFinished(int pressure, boolean result);
	void setFootPressureFinished(int value, boolean result);
	void setFootSpeedFinished(int value, boolean result);
	
	
	
	void systemInfoReceived(byte mode, byte strength, byte speed, byte width);

	
	void autoMassageStatusReceived(byte constellation, byte volumn, byte c4, byte c5);
	void manualMassageStatusReceived(byte masseurStatus1, byte masseurStatus2, byte c4, byte c5);
	void airPressuredMassageStatusReceived(byte volumn, byte inspeed, byte exspeed, byte pressure);
	

	void otherMassageStatusReceived(byte tab, byte kneadVolumn);

	
	void positionAdjustmentStatusReceived(byte status);


	void serviceReceived(byte byte1, byte byte2);
	

	
	/**
	 * a2dpVolumn is -1 when the frame carries only a single volume.
	 */
	void callVolumn(int hpfVolumn, int a2dpVolumn);
	void receiveCall(String number);
	void answer();
	void hangup();
	void hangup2();
	
		

	void communicationFailed();

}
