/*
 * Sends commands to a printer over a TCP socket, and adds a paged protocol that can resume after a
 * partial send. Callers queue command bytes with addComList and then call sendPage. sendPage joins
 * the queue into one array and sends it in 300-byte packets, each framed by a header and a bottom
 * command. After every packet it reads a 66-byte reply into wifiRecived and interprets it with the
 * check helpers. sendNum records how many bytes the printer acknowledged, so that a later sendPage
 * can escape the protocol, ask the printer how many packets it holds, and continue from there;
 * ClearCmdBuffer resets that state.
 */
package rego.PrintLib.PortOperation;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import rego.PrintLib.PrintOperation.cmdMake;
import rego.PrintLib.regoPrinter;

public class wifiOperation extends portOp{
	// private member fields
	private Socket wifiSocket;
	
	/**
	 * Milliseconds, used both as the connect timeout and as the normal read timeout.
	 */
	private static final int TimeDlay = 5000;
	/**
	 * Serves as both the packet payload size and the free-memory threshold below which the printer
	 * is treated as full.
	 */
	private static final int MemoryLack = 300;	
	private byte[] wifiQPacketNum = cmdMake.makeCommCmd(19, 0, 0);
	private byte[] wifiQMemory = cmdMake.makeCommCmd(20, 0, 0);
	private byte[] wifiQStatus = cmdMake.makeCommCmd(21, 0, 0);
	private byte[] wifiSendBottom = cmdMake.makeCommCmd(22, 0, 0);
	private byte[] wifiEscape = cmdMake.makeCommCmd(25, 0, 0);
	private byte[] wifiQPaper = cmdMake.makeCommCmd(28, 0, 0);
	
	/**
	 * Every reply must fill all 66 bytes to count as valid.
	 */
	private byte[] wifiRecived = new byte[66]; 
	
	private ArrayList<byte[]> comList = new ArrayList<byte[]>();		
	private int comLength = 0;  // the cmd buffer length
	/**
	 * Bytes of the current page acknowledged by the printer, kept between sendPage calls for
	 * resume.
	 */
	private int sendNum = 0;
	
	private byte[] wifiSendHeader = new byte[7];
	private byte[] wifiSendEnd = new byte[5];
	
	// public member fields
	public String strPortName = null;
	public int iPortNumber;
	
	// page mode print buffers
	public boolean pageMode = false;
	
	/**
	 * Zeroes only the first 20 bytes, which covers indexes 0 to 4, the only ones the check methods
	 * read.
	 */
	private void clearRecvBuffer(){
		byte blend = 0;
		for (int i = 0;i < 20; i++){
			wifiRecived[i] = blend;
		}
	}
	
	/**
	 * A reply starting 0x0F, 0x01 carries a little-endian 16-bit count in bytes 2 and 3. For
	 * example, bytes 0x05 and 0x01 give 5 + 256 = 261. Any other header gives 0.
	 */
	private int checkPacketValue(){
		int retNum = 0;
		if((wifiRecived[0] == 0xf) && (wifiRecived[1] == 1)){			
			int tp1 = wifiRecived[2]&0xff;
			int tp2 = wifiRecived[3]&0xff;
			retNum = tp1 + tp2 * 256;
		}
		
		return retNum;
	}
		
	private int CheckMemorySize(){
		int iNum = 0;
        if((wifiRecived[0] == 0xf) && (wifiRecived[1] == 1)){			
            int tp1 = wifiRecived[2]&0xff;
            int tp2 = wifiRecived[3]&0xff;
            iNum = tp1 + tp2 * 256;      
        }

		return iNum;
		
	}
	
	// check the printer status information
	// type 0 mean check the paper out status
	// type 1 mean check the reines status
	private boolean CheckStatusValue(int iType){
		// Type 0 passes on header 0x0F, 0x01 with byte 2 zero; type 1 passes when byte 0 is 18;
		// other types fail.
		boolean bRet = false;
		
		switch(iType){
		case 0:
			if((wifiRecived[0] == 0xf) && (wifiRecived[1] == 1) &&(wifiRecived[2] == 0)){
				bRet = true;
			}
			break;
			
		case 1:
			if(wifiRecived[0] == 18){
				bRet = true;
			}
			 	
			break;
			
		default:
			break;
			
		}
		if (bRet){
			regoPrinter.printDebug("wifiOperation:CheckStatusValue printer status OK");
		} else {
			regoPrinter.printDebug("wifiOperation:CheckStatusValue printer status ERROR");
		}
		
		return bRet;
	}
	
	// excape from page mode
	private boolean EscapeFromProtocol(){
		int iRet = 0;
        boolean bRet = true;

        clearRecvBuffer();
		iRet = sendbuffer(wifiEscape);
		
		if(iRet != wifiEscape.length){
			bRet = false;
		}
		else{
			try {
				// A short 100 ms timeout keeps a missing reply from blocking for the full 5 s
				// before the normal timeout is restored. The result is false only when the escape
				// command was not fully written.
				wifiSocket.setSoTimeout(100);
				recvbuffer(wifiRecived);
				wifiSocket.setSoTimeout(TimeDlay);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		

	    return bRet;
	}
	
	//  check whether need to send again
	private int CheckBufferValue(){
		int iRet = 0, iNum = 0;
		
		 // Returns 1 when byte 2 is zero and 2 when the little-endian free memory in bytes 3 and 4
		 // is below 300; otherwise it returns 0. For example, 0x2C and 0x01 give 44 + 256 = 300,
		 // which is not below 300, so the result is 0.
		 if(wifiRecived[2] == 0){
			 iRet = 1;
		}
		else{
			int tp1 = wifiRecived[3]&0xff;
			int tp2 = wifiRecived[4]&0xff;

			iNum = tp1 + tp2 * 256;

			regoPrinter.printDebug("wifiOperation:CheckBufferValue: Memory" +String.valueOf(iNum));
									
				if(iNum < MemoryLack){
					// buffer full
					iRet = 2;
				} 
		}
		
		return iRet;		
	}
	
	// make the bottom of send buffer
	private boolean makeBottomPacket(int iNum){
		// Five bytes, 1F 00 13 then the count low byte and high byte.
		wifiSendEnd[0] = 0x1f;
		wifiSendEnd[1] = 0x00;
		wifiSendEnd[2] = 0x13;
		wifiSendEnd[3] = (byte) (iNum % 256);
		wifiSendEnd[4] = (byte) (iNum / 256);
		
		return true;
	}
	
	// make the header of send buffer
	private void makeBufferHeader(int iNum, int iPacket){
		// Seven bytes, 1F 00 11 then payload length and packet number, each little-endian. For a
		// 300-byte packet 3, the bytes are 2C 01 03 00.
		wifiSendHeader[0] = 0x1f;
		wifiSendHeader[1] = 0x00;
		wifiSendHeader[2] = 0x11;
		wifiSendHeader[3] = (byte) (iNum % 256);
		wifiSendHeader[4] = (byte) (iNum / 256);
		wifiSendHeader[5] = (byte) (iPacket % 256);
		wifiSendHeader[6] = (byte) (iPacket / 256);
	}

	public int openport(String strPort) {
		regoPrinter.printDebug("wifiOperation:openport...");
		
		// Expects "host:port". Without a colon it returns 2. It returns 0 when connected, 1 for
		// socket, index, port or host errors, and 2 for other I/O errors.
		int iRet = 2;
		try{
            if (strPort.indexOf(':') != -1){         	
            	String ipAddr = strPort.substring(0, strPort.indexOf(':'));
            	String ipPort = strPort.substring(strPort.indexOf(':') + 1, strPort.length());
            	    
            	// A non-numeric port throws NumberFormatException, a subclass of
            	// IllegalArgumentException, so it yields 1.
            	int iPort = Integer.parseInt(ipPort);
            	if (ipAddr != null && ipPort != null) {     
            		InetSocketAddress isa = new InetSocketAddress(ipAddr, iPort);
            		wifiSocket = new Socket();
            		wifiSocket.connect(isa, TimeDlay); 
            		wifiSocket.setSoTimeout(TimeDlay);
            		// Nagle batching stays on, so small commands may be coalesced.
            		wifiSocket.setTcpNoDelay(false);
            		mmOutStream=wifiSocket.getOutputStream();   
            		mmInStream = wifiSocket.getInputStream();
            		 
            		strPortName = strPort;
            		iRet = 0;
            	}
            }      
            
            
		}catch (SocketException e){
        	regoPrinter.printDebug("wifiOperation:openport error: " + e.getMessage());
        	iRet = 1;
		} catch (IndexOutOfBoundsException ef){
			regoPrinter.printDebug("wifiOperation:openport error: " + ef.getMessage());
        	iRet = 1;
		} catch(UnknownHostException e){
         	regoPrinter.printDebug("wifiOperation:openport error: " + e.getMessage());		 
         	iRet = 1;           	
		} catch (IllegalArgumentException e) {
			regoPrinter.printDebug("wifiOperation:openport error: " + e.getMessage());
			iRet = 1;
		} catch (IOException e) {
            regoPrinter.printDebug("wifiOperation:openport error: " + e.getMessage());   
            iRet = 2;
		}

		return iRet;
	}

	public int closeport() {
		regoPrinter.printDebug("wifiOperation:closeport...");

		int iRet = 0;
		try {
				// Returns 1 only when all three closes succeed; the first IOException leaves the
				// rest unclosed and returns 0.
				mmOutStream.close();
				mmInStream.close();
				wifiSocket.close();
				
				strPortName = null;
				iRet = 1;
				
		} catch (IOException e) {
			regoPrinter.printDebug("wifiOperation:closeport close port error: " + e.getMessage());
		}
		return iRet;

	}

	// send buffer
	public int sendbuffer(byte[] szBuffer) {
		// Returns the full length on success and 0 when the write throws.
		int length = 0;
		
		try {
	        
            mmOutStream.write(szBuffer);  
           
			regoPrinter.printDebug("wifiOperation : sendbuffer length: " + String.valueOf(szBuffer.length));
			length =  szBuffer.length;
			
		} catch (IOException e) {
			
			regoPrinter.printDebug("wifiOperation : closeport sendbuffer error: " + e.getMessage());
		}

		return length;
	}
	
	// send buffer
	private int sendbufferNum(byte[] szBuffer, int iStart, int iNum) {
		int length = 0;
		
		try {
	        
            mmOutStream.write(szBuffer, iStart, iNum);  
           
			regoPrinter.printDebug("wifiOperation : sendbuffer length: " + String.valueOf(iNum));
			length =  iNum;
			
		} catch (IOException e) {			
			regoPrinter.printDebug("wifiOperation:closeport sendbufferNum error: " + e.getMessage());
		}

		return length;
	}

	// receive buffer
	public int recvbuffer(byte[] szBuffer) {
		// Makes up to ten reads to fill the whole buffer, accumulating partial reads. For example,
		// reads of 40 and then 26 bytes reach 66 and stop. End of stream returns -1 even after
		// partial data. A read timeout or other IOException returns the bytes gathered so far.
		int retValue = 0;
        int iRead = 0;
        
        long start = System.currentTimeMillis();
        
        int i = 0;
		try {
			for (i = 0; i < 10; i++) {
			    iRead = mmInStream.read(szBuffer, retValue, szBuffer.length - retValue);
                
			    regoPrinter.printDebug("wifiOperation:recvbuffer Num: " + String.valueOf(iRead));
			    if (iRead == -1){
                    retValue = iRead;
                    break;
			    }
                
                retValue += iRead;
				
				if (retValue == szBuffer.length)
					break;								
			}
			
			
		} catch (IOException e) {
			regoPrinter.printDebug("wifiOperation:recvbuffer recvbuffer error: " + e.getMessage());
		}
		
		long end = System.currentTimeMillis();
		regoPrinter.printDebug("wifiOperation:recvbuffer recvied time: " + String.valueOf(end - start));
		
		return retValue;
	}
	
	// get the local WIFI Adapter
	public boolean getLocalAdapter() {
		ST_STAUS = 1;
		
		return true;
	}

	// add send buffer in page mode
	public boolean addComList(byte[] comBytes) {
		// comLength is the sum of all queued lengths and sizes the combined array in sendPage.
		comLength += comBytes.length;
		return comList.add(comBytes);
	}
	
	// WIFI page mode sending method
	public int sendPage(){
		regoPrinter.printDebug("wifiOperation:sendPage...");
		
		// check and excape from Page mode
		if(sendNum != 0){
			regoPrinter.printDebug("wifiOperation:sendPage=>EscapeFromProtocol");
			EscapeFromProtocol();
		}
		
		// send query Packet number commmand
		int iRet = 0;
		regoPrinter.printDebug("wifiOperation:sendPage=>QueryPacketNum");
		clearRecvBuffer();
		iRet = sendbuffer(wifiQPacketNum);
		if (iRet == wifiQPacketNum.length) {
				iRet = recvbuffer(wifiRecived);
				if (iRet == wifiRecived.length){
					iRet = checkPacketValue();
					clearRecvBuffer();
					// When the printer reports held packets, a bottom packet closes them and the
					// count is read again. The resume point becomes that count times 300, capped
					// by sendNum, and 0 when count times 300 reaches sendNum. For example, sendNum
					// 900 with 2 packets held resumes at 600.
					if(iRet > 0){
						makeBottomPacket(iRet);
						iRet = sendbuffer(wifiSendEnd);
						
						// try to excape from WIFI protocol for clear the packet of printer
						if(iRet != -1){
							recvbuffer(wifiRecived);
						}
						
						// get the print buffer store size again
						clearRecvBuffer();
						sendbuffer(wifiQPacketNum);
						iRet = recvbuffer(wifiRecived);
                        if (iRet != wifiRecived.length)
                            return 1;
                            
						iRet = checkPacketValue();                        
						if(iRet == 0){
							// send all the page command
						}						
						else
						{                          
							if(iRet*MemoryLack >= sendNum){
								sendNum = 0;
							} else {								
								sendNum = iRet*MemoryLack;								
							}
						}
					} 
					
					int j = 0;
					byte[] totalBuff = new byte[comLength];
					regoPrinter.printDebug("wifiOperation:sendPage=>SendBuffer Total Number: " + String.valueOf(comLength));
					
					// into one array
					for (byte[] sendBuff : comList) {
						for (int i = 0; i < sendBuff.length; i++) {
							totalBuff[j++] = sendBuff[i];
						}
					}
					
					// Ceiling division into 300-byte packets: 650 bytes give (650 + 299) / 300 = 3
					// packets, and the last packet carries 650 - 600 = 50.
					int iPacket = (comLength + MemoryLack - 1) / MemoryLack;
					int k = 1;
					// Packets are numbered from 1, so a resume point of 600 starts at packet 3.
					k = (sendNum / MemoryLack) + 1;
					for(; k <= iPacket; k++) {
						int iNum = 0;
						regoPrinter.printDebug("wifiOperation:sendPage=>SendBuffer Total packet: " + String.valueOf(iPacket) + " Current: " +String.valueOf(k));
						
						if(k == iPacket){
							// the last packet holds whatever remains, a full packet included
							iNum = comLength - (iPacket - 1) * MemoryLack;
						} else {
							iNum = MemoryLack;
						}
						
						makeBufferHeader(iNum, k);
						iRet = sendbuffer(wifiSendHeader);
						if(iRet != wifiSendHeader.length){
							return 1;  // send error
						}
						
						iRet = sendbufferNum(totalBuff, (k - 1)*MemoryLack, iNum);
						if(iRet != iNum){
							return 1;  // send error
						}
						
						iRet = sendbuffer(wifiSendBottom);
						if(iRet != wifiSendBottom.length){
							return 1;  // send error
						}
						
						clearRecvBuffer();
						iRet =  recvbuffer(wifiRecived);						
						if(iRet != wifiRecived.length){
							regoPrinter.printDebug("wifiOperation:sendPage=>SendBuffer Packet get return value error");
							return 1; 
						}
						
						// Return codes: 1 for a failed send or a short reply, 2 when the reply
						// reports byte 2 as zero, 3 when the buffer-full wait fails, and 0 when
						// all packets have been sent. A low-memory reply still counts the packet
						// as sent and then waits.
						iRet = CheckBufferValue();
						if(iRet == 0){							
							sendNum += iNum;
							regoPrinter.printDebug("wifiOperation:sendPage=>SendBuffer Packet OK");
						} else if (iRet == 1){
							//write to printer error
							return 2;
						} 
						else {
							sendNum += iNum;
							regoPrinter.printDebug("wifiOperation:sendPage=>SendBuffer Packet Printer memory lack");
							// the output buffer full
							if(!WaitForFullBuffer()){
								return 3;  //timout the memory lack
							}
						}	
					}
				} else 
					return 1; 
		}else 
			return 1; 
		
		return 0;
	}
	
	/**
	 * Also clears sendNum, so the next sendPage starts a fresh page without escaping first.
	 */
	public void ClearCmdBuffer(){
		if (comList != null) {
			comList.clear();
		} 
		
		comLength = 0;
		sendNum = 0;
	}
	

	
	/**
	 * Polls free memory once a second and returns true once it reads exactly 2000. It returns
	 * false as soon as a reading fails to grow over the previous one, so a first reading of 0
	 * fails, or when a query or reply is short.
	 */
	private boolean WaitForFullBuffer(){
		int iMem = 0, tmpMem = 0, iRet = 0;
		boolean bRet = false;
		int wifiMem = 2000;

			while(true){
				clearRecvBuffer();
				iRet = sendbuffer(wifiQMemory);
				if(iRet == wifiQMemory.length){
					if(recvbuffer(wifiRecived) == 66){
						iMem = CheckMemorySize();
						if(iMem == wifiMem ){
							bRet = true;
							break;
						} 
						
						if(iMem > tmpMem){
							tmpMem = iMem;
						} else {
							break;
						}
						
						try {
			                Thread.sleep(1000);
			            } catch (InterruptedException e) {
			                e.printStackTrace();
			            }	
	
					} else {
						break;
					}		
				} else {
					break;
				}
			}

		return bRet;
		
	}
	
	public int GetPrinterStatus(){
		int iRet = 0;
		
		// the first mode check the output paper
		clearRecvBuffer();
		iRet = sendbuffer(wifiQStatus);
		if(iRet == wifiQStatus.length){
		}
	
			if(recvbuffer(wifiRecived) == 66){
				if(CheckStatusValue(0)==false){
					iRet = 2;
				} else {
					iRet = 0;
				}					
			} else {
				iRet = 2;
			}	
	
		// check the reins status 
		if(iRet != 1){
			if(WaitForFullBuffer()){
				clearRecvBuffer();
				iRet = sendbuffer(wifiQPaper);
				if(iRet == wifiQPaper.length){
				}
					
					if(recvbuffer(wifiRecived) == 66){
						if(CheckStatusValue(1)==false){
							iRet = 3;
						} else {
							iRet = 0;
						}					
					} else {
						iRet = 2;
					}	
				} else {
					iRet = 1;
			   }
		}
		
		return iRet;
	}
	
}
