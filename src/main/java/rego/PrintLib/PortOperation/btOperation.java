/*
 * Drives a printer over a Bluetooth RFCOMM link using the Serial Port Profile UUID, exposing the
 * same open, close, send and receive calls as the other port classes through portOp's shared
 * streams and ST_STAUS. getLocalAdapter must run first, because it fills mBluetoothAdapter, which
 * openport and GetBTDevicesMAC use. openport then connects the socket and binds mmInStream and
 * mmOutStream, which sendbuffer and recvbuffer use. ST_STAUS is 0 when no adapter is enabled, 1
 * when one is enabled or the port has closed, and 2 while connected.
 */
package rego.PrintLib.PortOperation;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import rego.PrintLib.regoPrinter;

public class btOperation extends portOp{
	// Member fields

	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothSocket mmSocket;
	private BluetoothDevice mmDevice;
	public String devMac = null;
	
	// page mode flags
	public boolean pageMode = false;
	
	// page mode print buffers
	private ArrayList<byte[]> comList;
	private int comLength;
	
	// printer MAC string
	private static final String pMACAddr = "00:02:5B:";
	
	/**
	 * Delay in milliseconds between 1024-byte chunks; it only takes effect while bSetSpeed is
	 * true.
	 */
	private int printDelta = 100;
	private boolean bSetSpeed = false;

	// SPP UUID服务   
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");	

	public btOperation(){	
		
	}
	/**
	 * A nonzero value applies to the next sendbuffer call only, because sendbuffer clears
	 * bSetSpeed. Zero reverts to the size-based default.
	 */
	public void SetPrintDelta(int iValue){
		if (iValue != 0) {
			this.printDelta = iValue;
			bSetSpeed = true;
		} else
			bSetSpeed = false;
	}
		
	/**
	 * Returns 6 when getRemoteDevice rejects the address, 3 when socket creation or connect fails,
	 * and 0 when connected. Discovery is cancelled before connecting because an ongoing scan slows
	 * or breaks RFCOMM connects. A failed connect also closes the socket.
	 */
	public int openport(String strAddress) {
		regoPrinter.printDebug("btOperation:openport...");
		int iRet = 0;
	
		try {
			mmDevice = mBluetoothAdapter.getRemoteDevice(strAddress);
			mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);      
		} catch (IllegalArgumentException e) {
			iRet = 6;
			regoPrinter.printDebug("btOperation:openport --> IllegalArgumentException " + e.getMessage());
		} catch (IOException e1) {
			iRet = 3;
			regoPrinter.printDebug("btOperation:openport --> IOException " + e1.getMessage());
		} finally {
			mBluetoothAdapter.cancelDiscovery();
			if(iRet == 0){				
				try {
					mmSocket.connect();
					mmInStream = mmSocket.getInputStream();
					mmOutStream = mmSocket.getOutputStream();
					regoPrinter.printDebug("btOperation:openport --> verify printer success");
					ST_STAUS = 2;
				} catch (IOException e2) {
					regoPrinter.printDebug("btOperation:openport --> connect IOException  " + e2.getMessage());
					iRet = 3;
					closeport();
				}		
			}
		}

		return iRet;
	}

	public int closeport() {
		regoPrinter.printDebug("btOperation:closeport...");
		int bRet = 1;

		try {
			mmSocket.close();
			ST_STAUS = 1;
		} catch (IOException e) {
			regoPrinter.printDebug("btOperation:closeport..." + e.getMessage());
			bRet = 0;
		}

		return bRet;
	}

	/**
	 * Writes in 1024-byte chunks, sleeping between them. For example, 2500 bytes go out as 1024,
	 * sleep, 1024, sleep, 452. The pause is the one-shot client delay if one was set, otherwise
	 * 100 ms above 70000 bytes and 60 ms otherwise. Returns the full length on success and 0 on
	 * any IOException.
	 */
	public int sendbuffer(byte[] szBuffer) {
		regoPrinter.printDebug("btOperation:sendbuffer Num{"+szBuffer.length +"}");
		int iWriteNum = 0, sendNum = 0;
		int totNum = szBuffer.length, sleep = 0;
		if (bSetSpeed){
			sleep = this.printDelta;
			bSetSpeed = false;
			regoPrinter.printDebug("btOperation:sendbuffer send speed is Clint value " +String.valueOf(sleep));
		} else {
			if(szBuffer.length > 70000){
				sleep = 100;
			} else{
				sleep = 60;
			}
			regoPrinter.printDebug("btOperation:sendbuffer send speed is System value " +String.valueOf(sleep));
		}
			
		
		try {
			while (totNum > 1024) {
				mmOutStream.write(szBuffer, sendNum, 1024);
				sendNum += 1024;
				totNum -= 1024;	
				try {
	                Thread.sleep(sleep);
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }	        		        
			}
					
			mmOutStream.write(szBuffer, sendNum, totNum);
			sendNum += totNum;
			totNum -= totNum;	
			iWriteNum = sendNum;
		} catch (IOException e) {
			regoPrinter.printDebug("btOperation:sendbuffer error " + e.getMessage());
		}

		return iWriteNum;
	}

	/**
	 * A single read that may return fewer bytes than requested, or -1 at end of stream. Returns 0
	 * on IOException.
	 */
	public int recvbuffer(byte[] szBuffer) {
		regoPrinter.printDebug("btOperation:recvbuffer...");
		
        int iRet = 0;        
                                               		
		try {
			iRet = mmInStream.read(szBuffer, 0, szBuffer.length);
		} catch (IOException e) {
			regoPrinter.printDebug("btOperation:recvbuffer errors " + e.getMessage());
		}

		return iRet;
	}
	
	public boolean getLocalAdapter() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();    
	    
        if (mBluetoothAdapter != null) {    
            //If enable open bluetooth
            if(mBluetoothAdapter.isEnabled()) {
            	ST_STAUS = 1;
            	return true;
            }
        }
        
    	ST_STAUS = 0;   
		return false;
	}
	
	/**
	 * Returns an address only when exactly one bonded device has the given name; zero or several
	 * matches give null. The local devMac shadows the public field, which stays unchanged.
	 */
	public String GetBTDevicesMAC(String btName){
		regoPrinter.printDebug("btOperation:GetBTDevicesMAC...");
		
		int i = 0;
		String devMac = null;
		
		if (mBluetoothAdapter != null) {   
	    	// If there are paired devices  
	        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();  
	        // Loop through paired devices  
	        if (pairedDevices.size() > 0) {    
	            for (BluetoothDevice device : pairedDevices) {    
	            	if(btName.equals(device.getName()) == true){           	
	            		i++;
	            		devMac = device.getAddress();
	            	}
	            }
	            
	            if (i == 1){
	            	regoPrinter.printDebug("btOperation:GetBTDevicesMAC(Find OK, find the only one bonded device)");
	            	return devMac;
	            }
	        }
	        else
	           	regoPrinter.printDebug("btOperation:GetBTDevicesMAC(No bonded bluetooth device)");
		} else 	        
        	regoPrinter.printDebug("btOperation:GetBTDevicesMAC(can't find bluetooth adapter)");
		
		return null;  
	}
	
	public boolean checkValidMac(String Mac){
		// Matches the prefix anywhere in the string, not only at its start.
		if (Mac.contains(pMACAddr))
			return true;
		else
			return false;
	}
	
	// page mode bt sending method
	public boolean sendPage(){		
		// Stops at the first short write and leaves the queue intact; the queue is cleared only
		// after every buffer is fully sent. An empty queue returns false.
		if (comLength != 0) {
			for (byte[] sendBuff : comList) {
				if (sendbuffer(sendBuff) != sendBuff.length) {
					return false;
				}
			}
			comLength = 0;
			comList.clear();
		} else
			return false;

		return true;
	}
	

}
