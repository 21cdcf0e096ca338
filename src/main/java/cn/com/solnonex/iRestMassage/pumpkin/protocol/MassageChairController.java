/*
 * Drives a byte-stream link to a massage chair. Public methods build framed commands into
 * commandQueue, and sendData passes one at a time to the writer thread, holding later frames until
 * a reply arrives or the retries run out. A reader thread polls the input stream and feeds bytes
 * to update, which cuts CR LF terminated frames out of a buffer. parse then decodes each frame by
 * its prefix and length and notifies every registered listener. isResponsed and lastCommand are
 * shared between the caller, reader and Timer threads, and sendData and the resend task
 * synchronize on the controller. Construction starts both threads, and close stops them and closes
 * the streams.
 */
package cn.com.solnonex.iRestMassage.pumpkin.protocol;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MassageChairController{

	private final String TAG = MassageChairController.class.getName();
	
	
	/**
	 * Delay in milliseconds before ResendCounter checks whether the last frame got a reply. With
	 * three resends, an unanswered frame is given up after four such delays (2000 ms).
	 */
	private final int RESEND_TIMEOUT =  500; 
	/**
	 * Sleep in milliseconds used by both threads when there is nothing to read or write.
	 */
	private static final int POLL_INTERVAL = 100;
	private ReadThread readThread = null;
	private WriteThread writeThread = null;
	private Set<MassageChairListener> listeners = new HashSet<>();
	/**
	 * Frame currently awaiting a reply. parse compares echoes against it, and ResendCounter uses
	 * reference identity to tell whether it is still current.
	 */
	private byte[] lastCommand = null;
	/**
	 * Gate for sendData: true means the next queued frame may go out. It is set false on each send
	 * and set back to true by a 7-byte reply, by overtime, or right after call and firmware
	 * frames.
	 */
	private boolean isResponsed = true; 
	/**
	 * Resends already made for lastCommand; it is reset to 0 on every fresh send.
	 */
	private int counter = 0;
	private Queue<byte[]> commandQueue = new ConcurrentLinkedQueue<byte[]>();
	/**
	 * Receive buffer that keeps bytes across reads until a whole CR LF frame is present; only the
	 * reader thread reaches it, through update and parse.
	 */
	private Vector<Byte> content = new Vector<Byte>();
	private final Timer timer = new Timer();



	
	

	/**
	 * Both threads start at once, so replies that arrive before a listener is added are parsed
	 * with no one to notify.
	 */
	public MassageChairController(InputStream is, OutputStream os){
		this.readThread = new ReadThread(is);
		this.writeThread = new WriteThread(os);
		
		this.readThread.start();
		this.writeThread.start();
	}
	/**
	 * An IOException from the reader's shutdown skips the writer's shutdown.
	 */
	public void close(){
		try {
			this.readThread.shutdown();
			this.writeThread.shutdown();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * All setters go through sendData(type, value), which keeps only the low byte of the int, so
	 * 256 is sent as 0.
	 */
	public void sendCommand(int command){
		sendData((byte)0x01, (byte)command);
	}

	public void setStrength(int strength){
		sendData((byte)0x10, (byte)strength);
	}
	
	public void setSpeed(int speed){
		sendData((byte)0x11, (byte)speed);
	}
	
	public void setWidth(int width){
		sendData((byte)0x12, (byte)width);
	}
	
	public void setArmPressure(int pressure){
		sendData((byte)0x13, (byte)pressure);
	}
	
	public void setFootPressure(int pressure){
		sendData((byte)0x14, (byte)pressure);
	}
	
	
	public void setFootSpeed(int speed){
		sendData((byte)0x15, (byte)speed);
	}
	
	public void callAnswer(){
		sendCallCommand((byte)0x43,(byte)0x45);
	}
	
	public void callHangup(){
		sendCallCommand((byte)0x43,(byte)0x46);
	}
	
	public void callHangup2(){
		sendCallCommand((byte)0x43,(byte)0x47);
	}
	
	public void callVolumnUp(){
		sendCallCommand((byte)0x43,(byte)0x4b);
	}
	
	public void callVolumnDown(){
		sendCallCommand((byte)0x43,(byte)0x4c);
	}
	
	
	public void queryVolumn(){
		sendCallCommand((byte)0x56,(byte)0x4f);
	}
	
	
	/**
	 * Queues the whole binary as one frame and opens the gate right after, so nothing waits for
	 * its reply. Blocks over 20 bytes get no resend timer, and null or empty input is ignored.
	 */
	public void updateFirmware(byte[] binfile){
		if(binfile!=null && binfile.length>0){
			commandQueue.offer(binfile);
			sendData();
			isResponsed = true;
		}			
	}
	
	/**
	 * Builds an AT#T call-control frame:
	 * 'A' 'T' '#' 'T' X Y checksum('T'+X+Y) CR LF
	 */

	private void sendCallCommand(byte type,byte expect){
		
		byte[] seq = new byte[9];
		seq[0] = 0x41;
		seq[1] = 0x54;
		seq[2] = 0x23;
		seq[3] = 0x54; //'T'
		seq[4] = (byte)(type & 0xff);
		seq[5] = (byte)(expect & 0xff);
		seq[6] = (byte)((seq[3]+seq[4]+seq[5]) & 0xff);
		seq[7] = 0x0d;
		seq[8] = 0x0a;
		
		commandQueue.offer(seq);
		sendData();
		// Setting the gate true whatever happened means an AT frame is never waited on. It also
		// releases any earlier frame still awaiting a reply, and queued frames go out on the next
		// sendData call.
		isResponsed = true;
	}
	
	/**
	 * Builds AA 55 type value checksum CR LF, where the checksum is the low byte of type+value;
	 * for example, setStrength(5) gives AA 55 10 05 15 0D 0A.
	 */
	private void sendData(byte type, byte value){
		
		byte[] seq = new byte[7];
		seq[0] = (byte) (0xaa  & 0xff); 
		seq[1] = (byte) (0x55 & 0xff);
		seq[2] = (byte) (type & 0xff);
		seq[3] = (byte) (value & 0xff);
		seq[4] = (byte) ((type + value) & 0xff);
		seq[5] = (byte) (0x0d & 0xff);
		seq[6] = (byte) (0x0a & 0xff);
		
		commandQueue.offer(seq);
		sendData();
	}
	
	/**
	 * Sends at most one queued frame, and only while the gate is open. Otherwise the frame stays
	 * in commandQueue until a later enqueue or a 7-byte reply calls this again.
	 */
	private synchronized void sendData(){
		if(isResponsed){
			lastCommand = commandQueue.poll();
			if(lastCommand!=null){
				writeThread.write(lastCommand);
				
				counter =0;
				isResponsed = false;
				// only short data frames (not AT call frames or firmware blocks) get a resend timer
				if(lastCommand.length>6 
					&& (lastCommand[0] != 0x41 && lastCommand[1] != 0x54 && lastCommand[2] != 0x23)
					&& lastCommand.length <= 20){
					timer.schedule(new ResendCounter(), RESEND_TIMEOUT);
				}
			}
		}
		
	}
	
	/**
	 * Bound to the frame that was current when the task was created; if a reply has arrived or a
	 * newer frame has been sent, it does nothing.
	 */
	private class ResendCounter extends TimerTask{
		private final byte[] command = lastCommand;
		@Override
		public void run() {
			synchronized(MassageChairController.this){
				if(isResponsed==false && command==lastCommand){
					// Three resends are allowed; the fourth expiry gives up.
					if(counter<3){
						counter++;
						resend();
					}else{
						overtime();
					}
				}
			}
		}
	}
	
	/**
	 * Runs with the controller lock held. Unlike sendData, it re-arms the timer without the
	 * 20-byte limit.
	 */
	private void resend(){
		
		writeThread.write(lastCommand);
		
		if(lastCommand.length>6 
				&& (lastCommand[0] != 0x41 && lastCommand[1] != 0x54 && lastCommand[2] != 0x23)){
			timer.schedule(new ResendCounter(), RESEND_TIMEOUT);
		}
	}
	
	/**
	 * Gives up on lastCommand without notifying listeners and discards every queued frame, so
	 * commands issued while waiting are lost.
	 */
	private void overtime(){
		
		isResponsed = true;
		commandQueue.clear();
		
		
	}
	
	
	/**
	 * Leading bytes that are neither 0xAA nor the start of 41 54 23 are dropped one by one. From a
	 * frame start, bytes are copied into msg up to CR LF, which leaves i at the LF's index.
	 */
	private void update(byte[] data){
		if(content.size()>10){
		}
		
		if(data!=null ){
			for(byte b:data){
				content.add(b);
			}
		}
		
		while(content.size()>0){
			
			byte pos = content.elementAt(0);
			// An AT start needs more than three buffered bytes, so a shorter fragment beginning
			// with 0x41 is discarded as noise.
			if((pos & 0xFF) == 0xAA || (content.size()>3 && content.elementAt(0)==0x41 
										 && content.elementAt(1)==0x54 && content.elementAt(2)==0x23)){
				Vector<Byte> msg = new Vector<Byte>();
				int i=0;
				for(i=0; i<content.size(); i++){
					pos = content.elementAt(i);
					
					msg.add(pos);
					if(pos == 0x0d){
						i++;
						if(i<content.size()){
							pos = content.elementAt(i);
							msg.add(pos);
						}else{
							continue;
						}
						if(pos == 0x0a){
							break;
						}
						
					}
					

				}
				
				int size = content.size();
				// parse removes bytes from content only when msg ends in CR LF; an incomplete
				// frame leaves content as it is, to be completed by a later read.
				parse(msg, i);
				
				for(i=0; i<content.size(); i++){
					if(content.elementAt(i)==0x0a){
						break;
					}
				}
				
				// The loop continues only if this pass consumed bytes and another LF sits at index
				// 6 or later; otherwise it waits for the next read. For example, with two 7-byte
				// replies read together, removing the first leaves the second's LF at index 6, so
				// the loop runs again.
				if(i<content.size() && i>=6 && content.size()<size){
					
				}else{
					break;
				}
				
			}else{
				content.remove(0);
			}
		}
		
	}
	
	
	/**
	 * continuousLength is the LF index from update, so i+1 bytes are removed from the front of
	 * content, which is exactly msg because msg starts at index 0.
	 */
	private void parse(Vector<Byte> messages,int continuousLength){
		int length = messages.size();
		if(length>2){
			if(messages.elementAt(length-2)==0x0d && messages.elementAt(length-1)==0x0a){
				for(int i=0; i<=continuousLength; i++){
					if(content.size()>0){
						content.remove(0);
					}
				}
				
				// Frames starting 41 54 23 42 carry call events, selected by bytes 4 and 5.
				if(length>=6 && messages.elementAt(0)==0x41 && messages.elementAt(1)==0x54 && messages.elementAt(2)==0x23 && messages.elementAt(3)==0x42){
					if(messages.elementAt(4)==0x42 &&messages.elementAt(5)==0x43){
						// The number lies between the six header bytes and the trailing checksum,
						// CR and LF. Each byte becomes one character through the platform default
						// charset.
						List<Byte> number = messages.subList(6, messages.size()-3);
						String numStr = "";
						Iterator<Byte> itr = number.iterator();
						while(itr.hasNext()){
							byte[] digit = new byte[1] ;
							digit[0]= itr.next();
							numStr += new String(digit);
						}
						
						Iterator<MassageChairListener> itr2 = listeners.iterator();
						while(itr2.hasNext()){
							MassageChairListener l = itr2.next() ;
							l.receiveCall(numStr);
						}
						
					}else if(messages.elementAt(4)==0x42 &&messages.elementAt(5)==0x52){
						Iterator<MassageChairListener> itr2 = listeners.iterator();
						while(itr2.hasNext()){
							MassageChairListener l = itr2.next() ;
							l.hangup();
						}
					}else if(messages.elementAt(4)==0x42 &&messages.elementAt(5)==0x48){
						Iterator<MassageChairListener> itr2 = listeners.iterator();
						while(itr2.hasNext()){
							MassageChairListener l = itr2.next() ;
							l.hangup2();
						}
					}else if(messages.elementAt(4)==0x42 &&messages.elementAt(5)==0x41){
						Iterator<MassageChairListener> itr2 = listeners.iterator();
						while(itr2.hasNext()){
							MassageChairListener l = itr2.next() ;
							l.answer();
						}
					}else if(messages.elementAt(4)==0x56 &&messages.elementAt(5)==0x4f){
						// Bytes 6 to 9 are two pairs of hex-digit characters, each pair decoded by
						// getVolumnValue.
						int hpfVolumn = getVolumnValue(messages.elementAt(6), messages.elementAt(7));
						int a2dpVolumn = getVolumnValue(messages.elementAt(8), messages.elementAt(9));
						Iterator<MassageChairListener> itr2 = listeners.iterator();
						while(itr2.hasNext()){
							MassageChairListener l = itr2.next() ;
							l.callVolumn(hpfVolumn, a2dpVolumn);
						}
					}else if(messages.elementAt(4)==0x49 &&messages.elementAt(5)==0x45){
						int volumn = getVolumnValue(messages.elementAt(6), messages.elementAt(7));
						Iterator<MassageChairListener> itr2 = listeners.iterator();
						while(itr2.hasNext()){
							MassageChairListener l = itr2.next() ;
							l.callVolumn(volumn, -1);
						}
					}
				}else if(length==7 && lastCommand!=null){
					boolean success = false;
					byte[] cmd = lastCommand;
					if(messages.elementAt(2)==cmd[2] && messages.elementAt(3)==cmd[3]){
						success = true;
					}
					
					Iterator<MassageChairListener> itr2;
					// Listeners get the value that was sent, not the one echoed. For types outside
					// these cases, the per-setting callback is skipped but the generic callback
					// below still fires.
					switch(cmd[2]){
					
					case 0x01:
						itr2 = listeners.iterator();
						while(itr2.hasNext()){
							MassageChairListener l = itr2.next() ;
							l.sendCommandFinished(cmd[3], success);
						}
						break;
					case 0x10:
						itr2 = listeners.iterator();
						while(itr2.hasNext()){
							MassageChairListener l = itr2.next() ;
							l.setStrengthFinished(cmd[3], success);
						}
						break;
					case 0x11:
						itr2 = listeners.iterator();
						while(itr2.hasNext()){
							MassageChairListener l = itr2.next() ;
							l.setSpeedFinished(cmd[3], success);
						}
						break;
					case 0x12:
						itr2 = listeners.iterator();
						while(itr2.hasNext()){
							MassageChairListener l = itr2.next() ;
							l.setWidthFinished(cmd[3], success);
						}
						break;
					case 0x13:
						itr2 = listeners.iterator();
						while(itr2.hasNext()){
							MassageChairListener l = itr2.next() ;
							l.setArmPressureFinished(cmd[3], success);	
						}
						break;
					case 0x14:
						itr2 = listeners.iterator();
						while(itr2.hasNext()){
							MassageChairListener l = itr2.next() ;
							l.setFootPressureFinished(cmd[3], success);
						}
						break;
					case 0x15:
						itr2 = listeners.iterator();
						while(itr2.hasNext()){
							MassageChairListener l = itr2.next() ;
							l.setFootSpeedFinished(cmd[3], success);
						}
						break;
					}
					
					
					// 0xC0 in the type position is reported through onResponseFaild. Every other
					// 7-byte frame counts as success, even when the echo did not match.
					if(messages.elementAt(2)==(byte)0xC0){
						itr2 = listeners.iterator();
						while(itr2.hasNext()){
							MassageChairListener l = itr2.next() ;
							l.onResponseFaild();
						}
					}else{
						itr2 = listeners.iterator();
						while(itr2.hasNext()){
							MassageChairListener l = itr2.next() ;
							l.onResponseSuccess();
						}
					}
					// Opening the gate and calling sendData releases the next queued frame; the
					// pending ResendCounter then sees isResponsed true and stops.
					isResponsed = true;
					sendData();
				}else if(length==10){
					boolean handled = false;
					// Byte 7 must equal the low byte of the signed sum of bytes 2 to 6. For
					// example, F1 01 02 03 04 sums to -5, so the checksum byte must be FB.
					int checksum = messages.elementAt(7);
					int origin = messages.elementAt(2)+messages.elementAt(3)+messages.elementAt(4)+messages.elementAt(5);
					if(checksum == (byte)(origin + messages.elementAt(6))){
						byte[] response = new byte[0];
						writeThread.write(response);
						handled  = true;
						// Byte 2 selects the status kind. Bytes 3 to 6 are passed on raw, and only
						// some of them for 0xf5 to 0xf7.
						switch(messages.elementAt(2)&0xff){
						case 0xf1:
							Iterator<MassageChairListener> itr2 = listeners.iterator();
							while(itr2.hasNext()){
								MassageChairListener l = itr2.next() ;
								l.systemInfoReceived(messages.elementAt(3), messages.elementAt(4), messages.elementAt(5), messages.elementAt(6));
							}
							break;
						case 0xf2:
							itr2 = listeners.iterator();
							while(itr2.hasNext()){
								MassageChairListener l = itr2.next() ;
								l.autoMassageStatusReceived(messages.elementAt(3), messages.elementAt(4), messages.elementAt(5), messages.elementAt(6));
							}
							break;
						case 0xf3:
							itr2 = listeners.iterator();
							while(itr2.hasNext()){
								MassageChairListener l = itr2.next() ;
								l.manualMassageStatusReceived(messages.elementAt(3), messages.elementAt(4), messages.elementAt(5), messages.elementAt(6));
							}
							break;
						case 0xf4:
							itr2 = listeners.iterator();
							while(itr2.hasNext()){
								MassageChairListener l = itr2.next() ;
								l.airPressuredMassageStatusReceived(messages.elementAt(3), messages.elementAt(4), messages.elementAt(5), messages.elementAt(6));
							}
							break;
						case 0xf5:
							itr2 = listeners.iterator();
							while(itr2.hasNext()){
								MassageChairListener l = itr2.next() ;
								l.otherMassageStatusReceived(messages.elementAt(3), messages.elementAt(5));
							}
							break;
						case 0xf6:
							itr2 = listeners.iterator();
							while(itr2.hasNext()){
								MassageChairListener l = itr2.next() ;
								l.positionAdjustmentStatusReceived(messages.elementAt(3));
							}
							break;
						case 0xf7:
							itr2 = listeners.iterator();
							while(itr2.hasNext()){
								MassageChairListener l = itr2.next() ;
								l.serviceReceived(messages.elementAt(3), messages.elementAt(4));
							}
						}
					}
					if(!handled){
						byte[] response = new byte[0];
						writeThread.write(response);
					}
				}
			}
		}

	}
	
	/**
	 * Polls available() instead of blocking on read. An IOException ends the loop for good, while
	 * an interrupt only cuts the sleep short.
	 */
	private class ReadThread extends Thread{
		private boolean isRunning = true;
		private InputStream inStream = null;
		public ReadThread(InputStream is){
			inStream = is;
		}
		
		@Override
		public void run() {
			while(isRunning){
				try{
					int length = inStream.available();
					
					if(length>0){
						byte[] buffer = new byte[length];
						inStream.read(buffer, 0, length);
						Log.d(TAG,"Read:("+length+":"+byteToHexString(buffer)+":"+byteToString(buffer)+")");
						update(buffer);
					}else{
						sleep(POLL_INTERVAL);
					}
				}catch(IOException er){
					er.printStackTrace();
					isRunning = false;
				}catch(InterruptedException er){
					er.printStackTrace();
				}
			}
		}
		
		public void shutdown() throws IOException{
			isRunning = false;
			inStream.close();
		}
	}
	
	/**
	 * Keeps its own queue, separate from commandQueue: resends go straight here, bypassing the
	 * reply gate, and frames are written in the order they were queued.
	 */
	private class WriteThread extends Thread{
		private boolean isRunning = true;
		private Queue<byte[]> queue = new ConcurrentLinkedQueue<byte[]>();
		private OutputStream outStream = null;
		
		public WriteThread(OutputStream os){
			outStream = os;
		}
		
		public void write(byte[] seq){
			queue.offer(seq);
		}
		
		@Override
		public void run() {
			while(isRunning){
				if(queue.size()>0){
					byte[] seq = queue.poll();
					try {
						Log.d(TAG,"Write:("+seq.length+":"+byteToHexString(seq)+":"+byteToString(seq)+")");
						outStream.write(seq);
					} catch (IOException e) {
						// A failed write is logged and the frame dropped, and the loop keeps
						// running.
						e.printStackTrace();
					}
				}else{
					try{
						sleep(POLL_INTERVAL);
					}catch(InterruptedException er){
						er.printStackTrace();
					}
					
				}
				
			}
			
		}
		
		/**
		 * Frames still in the queue when the loop exits are never written.
		 */
		public void shutdown() throws IOException{
			isRunning = false;
			outStream.flush();
			outStream.close();
		}
		
	}
	
	/**
	 * Adding the same instance twice has no effect, since the set keeps one copy.
	 */
	public void addMassageChairListener(MassageChairListener listener){
		listeners.add(listener);
	}
	
	public void removeMassageChairListener(MassageChairListener listener){
		listeners.remove(listener);
	}
	
	private static String stringToHexString(String strPart) {  
	    String hexString = "";  
	    for (int i = 0; i < strPart.length(); i++) {  
	        int ch = strPart.charAt(i);  
	        String strHex = Integer.toHexString(ch);  
	        hexString = hexString + strHex;  
	    }  
	    return hexString;  
	} 
	
	/**
	 * Writes each byte as unpadded lowercase hex followed by a space, so 0x0A prints as "a ".
	 */
	private static String byteToHexString(byte[] strPart) {  
	    String hexString = "";  
	    for (int i = 0; i < strPart.length; i++) {  
	        int ch = strPart[i];  
	        String strHex = Integer.toHexString(ch & 0xff);  
	        hexString = hexString + strHex + " ";  
	    }  
	    return hexString;  
	}
	
	private static String byteToString(byte[] strPart) {  
		return new String(strPart);
	}
	
	private static String byteToHexString(Byte[] strPart) {  
	    String hexString = "";  
	    for (int i = 0; i < strPart.length; i++) {  
	        int ch = strPart[i];  
	        String strHex = Integer.toHexString(ch & 0xff);  
	        hexString = hexString + strHex + " ";  
	    }  
	    return hexString;  
	}

	
	/**
	 * Each byte is one ASCII hex digit, and the two digits' decimal values are joined as text and
	 * then parsed. For example, '1' and 'A' give "1"+"10" = 110, and '0' and '5' give 5. A non-hex
	 * byte throws NumberFormatException.
	 */
	private int getVolumnValue(byte v1, byte v2){
		String f = new String(new byte[]{v1});
		String l = new String(new byte[]{v2});
		String v = String.valueOf(Integer.parseInt(f,16)) + String.valueOf(Integer.parseInt(l,16));
		return Integer.parseInt(v);
	}
	
	/**
	 * Returns the live array, not a copy. It is null before any send and once a reply has emptied
	 * the queue.
	 */
	public byte[] getLastCommand(){
		return lastCommand;
	}

}
