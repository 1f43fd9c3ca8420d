/*
 * Implements IComm over the audio path by delegating to the static helpers MfAudioRecord and
 * MfAudioTrack. connect parses a space-separated key=value string and sets a decode flag array and
 * a bps base on MfAudioRecord. It then starts recording, powers on playback and returns
 * MfAudioTrack's connection state. Outgoing bytes go to MfAudioTrack.startPlay; incoming bytes are
 * drained from MfAudioRecord.queueData, the queue that available and recv both read.
 */
package com.mf.mpos.message.comm;

import android.content.Context;
import android.os.Build;

import com.mf.mpos.audio.MfAudioRecord;
import com.mf.mpos.audio.MfAudioTrack;

import java.util.HashMap;
import java.util.Map;

public class CommAudio implements IComm {

	String TAG = "CommAudio";
	private String serror;

	/**
	 * Fills only the first two slots of decod, so the array must hold at least two elements: slot
	 * 0 is always 1, and slot 1 is 0 except for one specific Build.MODEL string, where it becomes
	 * 1.
	 */
	private void getDecodeFlag( int[] decod){
		String hwInfo =  Build.MODEL;

		decod[0] = 1;
		decod[1] = 0;
		if( "HUAWEI G750-T01".equals(hwInfo))
		{
			decod[0] = 1;
			decod[1] = 1;
		}
	}


	/**
	 * Splits on single spaces, then each token on "=", and keeps only tokens with exactly two
	 * parts, trimming the value but not the key. For "audiosave=1 setBpsBase=0" the map is
	 * {audiosave=1, setBpsBase=0}, while "a=b=c" and "x=" are dropped. Null or empty input gives
	 * an empty map, and a repeated key keeps its last value.
	 */
	public static Map<String, String> connectparse(String param) {
		Map<String, String> pmap =new HashMap<String, String>();
		if(param!=null&&param.length()>0){
			String[] params=param.split(" ");

			for(String s:params){
				String[] ds=s.split("=");
				if(ds.length==2){
					pmap.put(ds[0], ds[1].trim());
				}
			}
		}
		return pmap;
	}

	@Override
	public boolean connect(String param) {

		boolean useMfAudio = false;
		int nBpsBase = 1;


		Map<String, String> pmap = connectparse(param);
		if(pmap.containsKey("audiosave")){
			// Only the exact value "1" turns audiosave on; any other value leaves it false.
			useMfAudio = pmap.get("audiosave").equals("1")?true:false;
		}
		if(pmap.containsKey("setBpsBase")){
			// A non-numeric value makes parseInt throw NumberFormatException out of connect;
			// numbers outside 0..1 are ignored and the default of 1 stays.
			int baseIndex = Integer.parseInt(pmap.get("setBpsBase"));
			if( baseIndex >= 0 && baseIndex <= 1  )
			{
				nBpsBase = baseIndex;
			}
		}


		// Three slots are allocated but getDecodeFlag writes only two, so the third stays 0.
		int[] decodeFlag = new int[3];
		getDecodeFlag( decodeFlag);

		MfAudioRecord.setDecodeFlag( decodeFlag );
		MfAudioRecord.setBpsBase( nBpsBase );

		MfAudioRecord.startRecord(useMfAudio,false);
		MfAudioTrack.powerOnPlay() ;

		return MfAudioTrack.isconnect();
	}

	@Override
	public void disconnect() {
		MfAudioRecord.stopRecord();
	}

	@Override
	public int send(byte[] senddata, int Index, int Len) {
		// Copies Len bytes starting at Index into a new array, and always returns Len because
		// startPlay gives no count back.
		byte[] buf = new byte[Len];

		for (int i = 0; i < Len; i++) {
			buf[i] = senddata[Index + i];
		}

		MfAudioTrack.startPlay(buf);

		return buf.length;
	}

	@Override
	public int available() {
		return MfAudioRecord.queueData.size();
	}

	@Override
	public int recv(byte[] recvdata, int Index, int Len) {
		int i = 0;
		// Stops as soon as the queue is empty, so the result can be less than Len, or 0 when
		// nothing is queued; each queued value is narrowed to a byte.
		for (; i < Len; i++) {
			if (MfAudioRecord.queueData.isEmpty())
				break;
			recvdata[i+Index] = (byte) MfAudioRecord.queueData.poll().intValue();
		}
		return i;
	}

	@Override
	public void init(Context context) {
		MfAudioTrack.Init(context);
	}

	@Override
	public void destory() {
		MfAudioTrack.destory();
	}

	@Override
	public boolean isConnected() {

		return MfAudioTrack.isconnect();
	}
}
