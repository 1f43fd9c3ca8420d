/*
 * Keeps process-wide settings and flags in static fields, and turns a counter into a zero-padded
 * text that is written to a terminal through a DeviceDao. writeSystemTrackingNO calls
 * getSystemTrackingNo for the text, sends it with code 3, and logs through i only when the write
 * result is not -1.
 */
package cn.welvimex.tech;

import android.app.Dialog;
import android.content.Context;

import cn.welvimex.tech.api.dao.DeviceDao;
import cn.welvimex.tech.api.dao.EventListener;

public class AppConfig {
	
	private static final String TAG = AppConfig.class.getSimpleName();
	public static final boolean DEBUG = false;
	public static String ACTIVITY_APPUPDATE = "com.lefu8.mobile.ui.AppUpdate";
	public static String ACTIVITY_STRAT = "com.lefu8.mobile.ui.AppStart";
	
	public static boolean languageSetging = true;	
	public static volatile boolean customerMatched = false;
	public static volatile boolean  queryStatus = false;
	public static long time = 0L;
	public static boolean isClearData = false;
	public static String CardNO = "";
	public static Dialog gettingCardNoDialog = null;
	public static Dialog pwdDailog = null;

	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	public static final long SPACING_INTERVAL = 24 * 60 * 60 * 1000;
	public static int displayWidth;
	public static int displayHeight;
	
	
	//pos send data to terminal : 3 systemTrackingNO
	
	public static volatile int systemTrackingNO = 1;
	
	/**
	 * Pads the counter with leading zeros to six digits, so 42 becomes "000042" and 123456 stays
	 * "123456".
	 */
	public static String getSystemTrackingNo( ){
		StringBuffer s = new StringBuffer();
		String stn = "" + systemTrackingNO;
		if(stn.length()<7){
			for(int i=0;i< 6-stn.length();i++){
				s.append("0");
			}
			s.append(stn);
		}
		return s.toString();
	}
	
	public static void writeSystemTrackingNO(final DeviceDao dao, final Context context){
		// The text is built once before the write starts, so the logged value matches what was
		// sent. The counter itself is not changed here.
		final String data = getSystemTrackingNo();
		dao.writeDataToTerminal(3,data, new EventListener.WriteDataListener(){
			@Override
			public void writeBytes(int result) {
				if(result!=-1){
					AppConfig.i(TAG, " write systemtrackingNO ====>" + data);
				}
			}
			@Override
			public void isTimeout(boolean isTimeout) {
				
			}
		});
	}
	
	
	/**
	 * Both log methods have empty bodies, so every call to them, including the one in the write
	 * callback, prints nothing.
	 */
	public static void i(String tag, String msg){
	}
	
	public static void d(String tag, String msg){
	}
}
