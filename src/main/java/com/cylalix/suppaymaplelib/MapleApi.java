/*
 * Wraps a Bluetooth card-payment device: the constructors wire an AndroidDeviceApi into a
 * PSamCardApi, and each command method first checks a static Bluetooth connection flag, then
 * issues a static PSamCardApi command and inspects the reply. Replies are byte arrays ending in
 * two status bytes, and 90 00 is what the code accepts as success. The response field is shared
 * and overwritten by every command. checkCard starts a separate thread, spins on the volatile
 * waiting flag until it is cleared, then parses response into a Hashtable of card fields. Without
 * a connection every command method returns its default: false, "", null or an empty PIN.
 */
package com.cylalix.suppaymaplelib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.bluetooth.util.BlueToothConfig;
import com.cylalix.bluetooth.util.BlueToothUtil;
import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.pSamCardLib.PSamCardApi;
import com.cylalix.pSamCardLib.TLV;
import com.cylalix.pSamCardLib.TLVParser;

import java.util.Hashtable;

/**
 * 
 * <p>
 * 类名称：MapleApi
 * </p>
 * <p>
 * 类描述：Maple设备操作API
 * </p>
 */
public class MapleApi {
	private static final String TAG = "MapleApi";
	/**
	 * checkCard clears this, waits, then parses whatever was stored here meanwhile, for example
	 * through setResponse; other commands simply overwrite it with their own reply.
	 */
	private byte[] response = null;
	private PSamCardApi samCardApi = null;
	private AndroidDeviceApi deviceApi;
	/**
	 * Volatile so the spin loop in checkCard sees a write made by another thread.
	 */
	private volatile boolean waiting = false;
	private Context context = null;

	public static AndroidDeviceApi getDeviceApi(MapleApi api) {
		return api.deviceApi;
	}

	/**
	 * These static accessors are the only way for code outside the class to set response or clear
	 * waiting, which checkCard's wait loop depends on.
	 */
	public static void setResponse(MapleApi api, byte[] res) {
		api.response = res;
	}

	public static byte[] getResponse(MapleApi api) {
		return api.response;
	}

	public static void setWaiting(MapleApi api, boolean w) {
		api.waiting = w;
	}

	/**
	 * 构造函数
	 * 
	 * @param ctx
	 *            : android上下文
	 */
	public MapleApi(Context ctx) {
		context = ctx;
		deviceApi = new AndroidDeviceApi();
		// Initialises the device layer for Bluetooth before handing it to the PSAM card layer.
		deviceApi.init(context, new Object[] { "BlueToothDevice" });
		samCardApi = new PSamCardApi();
		samCardApi.setDeviapi(deviceApi);
	}

	public MapleApi(Context ctx, boolean flag) {
		context = ctx;
		deviceApi = new AndroidDeviceApi();
		// Same wiring as the one-argument constructor, except that init receives an extra "1"
		// argument.
		deviceApi.init(context, new Object[] { "BlueToothDevice", "1" });
		samCardApi = new PSamCardApi();
		samCardApi.setDeviapi(deviceApi);
	}

	/*
	 * 获取APISDK版本号
	 */
	public String getApiVersion() {
		return "V1.00.00.R4231";
	}

	/*
	 * 按蓝牙地址连接设备
	 */
	public boolean startBluetooth(String bluetoothName, String bluetoothAddress) {
		BluetoothDevice btDevice;
		// Android's getRemoteDevice throws IllegalArgumentException for a malformed address, and
		// nothing here catches it.
		btDevice = BlueToothConfig.mBluetoothAdapter
				.getRemoteDevice(bluetoothAddress);
		if (this.deviceApi.connect(btDevice)) {
			return true;
		}
		return false;
	}

	/*
	 * 断开蓝牙连接
	 */
	public boolean stopBluetooth() {
		return deviceApi.disConnect();
	}

	/*
	 * 判断设备是否已经连接
	 */
	public boolean isBTConnected(String deviceName, String deviceAddress) {
		// The answer comes only from the static BlueToothUtil flag; the arguments do not affect
		// it.
		if (BlueToothUtil.ACL_BT_CONN_STATE) {
			return true;
		} else {
			return false;
		}
	}

	public boolean checkDevice() {
		boolean result = false;
		if (!isBTConnected("", "")) {
			Log.d(TAG, "未连接设备");
		} else {
			try {
				response = null;
				response = PSamCardApi.CheckDevice();
				Log.d(TAG, "checkDevice指令返回"
						+ Utils.bytesToHexString(response, response.length));
				// Success requires the last two bytes to be 90 00; any other status leaves result
				// false.
				if (response != null
						&& (response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == (byte) 0x00)) {
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public String getDeviceID() {
		String devid = "";
		if (!isBTConnected("", "")) {
			Log.d(TAG, "未连接设备");
		} else {
			try {
				// Stays "" when the device is not connected or the call throws.
				devid= PSamCardApi.Return_CSN();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return devid;
	}

	public String getSN() {
		String SN = null;
		if (!isBTConnected("", "")) {
			Log.d(TAG, "未连接设备");
		} else {
			// Unlike getDeviceID, this yields null rather than "" when not connected.
			SN = PSamCardApi.GET_DEVICE_SN();
		}
		return SN;
	}

	public Hashtable checkCard(int amount, String dateTime, byte tradeType) {
		Log.d(TAG, "开始checkCard");
		if (!isBTConnected("", "")) {
			Log.d(TAG, "未连接设备");
		} else {
			waiting = true;
			response = null;
			CombinTradeThread combinTradeThread = new CombinTradeThread(this,
					amount, dateTime, tradeType);
			combinTradeThread.start();
			long tempTime = SystemClock.elapsedRealtime();
			// 忙等直到读卡线程清除等待标志
			while (waiting == true) {

				// The loop ends only when waiting becomes false; this elapsed-time check just
				// restarts tempTime and never breaks out.
				if ((SystemClock.elapsedRealtime() - tempTime) > 5 * 1000) {
					tempTime = SystemClock.elapsedRealtime();
				}
			}
			try {
				Hashtable htbRet = new Hashtable();
				// Only a reply ending in 90 00 is parsed; anything else, including a null reply,
				// returns null.
				if (response != null
						&& !(response[response.length - 2] == (byte) 0x80 && response[response.length - 1] == (byte) 0x27)&&(response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == (byte) 0x00)) {
					if (response.length == 2) {
						// A reply made of the two status bytes alone means success with no card
						// data, so an empty table is returned.
						return htbRet;
					} else {
						// Skips the leading type byte and the trailing status, e.g. a 10-byte
						// reply gives 7 bytes taken from indices 1 to 7.
						byte[] din = new byte[response.length - 3];
						System.arraycopy(response, 1, din, 0, response.length - 3);
						
						// Type byte 00 selects the layout reported as cardType "0"; any other
						// value selects the cardType "1" layout.
						if (response[0] == (byte) 0x00) {
							TLV tlv[] = null;
							byte[] tags = { (byte) 0x01, (byte) 0x02,
									(byte) 0x03, (byte) 0x04, (byte) 0x05,
									(byte) 0x06, (byte) 0x07, (byte) 0x08,
									(byte) 0x09, (byte) 0x0a };
							String Tag1 = "";
							String Tag2 = "";
							String Tag3 = "";
							String Tag4 = "";
							String Tag5 = "";
							TLVParser parser = new TLVParser(tags);
							tlv = parser.getTLVs(din);
							// Any count other than 4 or 5 leaves every field empty, since only
							// those two counts are handled.
							if (tlv == null || tlv.length < 4) {
								Log.d(TAG, "checkCard返回信息不全！");
								Tag1 = "";
								Tag2 = "";
								Tag3 = "";
								Tag4 = "";
								Tag5 = "";
							} else if (tlv.length == 5) {

								if ((tlv[0].getData() != null)&& (tlv[0].getData().length > 0)) {
									Tag1 = Utils.bytesToHexString(tlv[0].getData(),tlv[0].getData().length);
								}
								if ((tlv[1].getData()!=null)&&(tlv[1].getData().length > 0)) {
									Tag2 = Utils.bytesToHexString(tlv[1].getData(),tlv[1].getData().length);
								}
								if ((tlv[2].getData() != null)&&(tlv[2].getData().length>0)) {
									Tag3 = Utils.bytesToHexString(tlv[2].getData(),tlv[2].getData().length);
								}
								if ((tlv[3].getData() != null)&&(tlv[3].getData().length>0)) {
									Tag4 = Utils.bytesToHexString(tlv[3].getData(),tlv[3].getData().length);
								}
								if ((tlv[4].getData() != null)&&(tlv[4].getData().length>0)) {
									Tag5 = Utils.bytesToHexString(tlv[4].getData(),tlv[4].getData().length);
								}
							} else if (tlv.length == 4) {
								if ((tlv[0].getData() != null)&&(tlv[0].getData().length > 0)) {
									Tag1 = Utils.bytesToHexString(tlv[0].getData(),tlv[0].getData().length);
								}
								if ((tlv[1].getData()!=null)&&(tlv[1].getData().length > 0)) {
									Tag2 = Utils.bytesToHexString(tlv[1].getData(),tlv[1].getData().length);
								}
								if ((tlv[2].getData() != null)&&(tlv[2].getData().length>0)) {
									Tag4 = Utils.bytesToHexString(tlv[2].getData(),tlv[2].getData().length);
								}
								if ((tlv[3].getData() != null)&&(tlv[3].getData().length>0)) {
									Tag5 = Utils.bytesToHexString(tlv[3].getData(),tlv[3].getData().length);
								}
							}
							//卡号中含f时去掉最后一位
							String CardNo=Tag1;
							// Drops the final digit when an "f" appears past index 0, e.g.
							// "62220210001f" becomes "62220210001"; only the last character is
							// removed.
							if(CardNo.indexOf("f")>0){
								CardNo=CardNo.substring(0, CardNo.length() - 1);
							}
							htbRet.put("cardType", "0");
							htbRet.put("cardNumber", CardNo);
							htbRet.put("cardholderName", "");
							htbRet.put("expiryDate", Tag4);
							htbRet.put("serviceCode", Tag5);
							htbRet.put("encTrack2Ex", Tag2);
							htbRet.put("encTrack3Ex", Tag3);
							// Issues a further device command to fill deviceId.
							htbRet.put("deviceId", PSamCardApi.Return_CSN());
						} else{
							htbRet = new Hashtable();
							byte[] tags = { (byte) 0x01, (byte) 0x02,(byte) 0x03, (byte) 0x04, (byte) 0x05,
								(byte) 0x06, (byte) 0x07, (byte) 0x08,(byte) 0x09, (byte) 0x0a, (byte)0x0b, (byte)0x0c};
							String Tag1 = "";
							String Tag2 = "";
							String Tag3 = "";
							String Tag4 = "";
							String Tag5 = "";
							TLVParser parser = new TLVParser(tags);
							TLV tlv[] = null;
							tlv = parser.getTLVs(din);
							// This layout is parsed only when exactly five entries come back;
							// otherwise every field stays "".
							if (tlv == null || tlv.length < 5) {
								Log.d(TAG, "checkCard ic返回信息不全！");
								Tag1 = "";
								Tag2 = "";
								Tag3 = "";
								Tag4 = "";
								Tag5 = "";
							} else if (tlv.length == 5) {
								if ((tlv[0].getData() != null)&&(tlv[0].getData().length > 0)) {
									Tag1 = Utils.bytesToHexString(tlv[0].getData(),tlv[0].getData().length);
								}
								if ((tlv[1].getData()!=null)&&(tlv[1].getData().length > 0)) {
									Tag2 = Utils.bytesToHexString(tlv[1].getData(),tlv[1].getData().length);
									if(Tag2.indexOf("f")>0){
										Tag2=Tag2.substring(0, Tag2.length() - 1);
									}
								}
								if ((tlv[2].getData() != null)&&(tlv[2].getData().length>0)) {
									Tag3 = Utils.bytesToHexString(tlv[2].getData(),tlv[2].getData().length);
								}
								if ((tlv[3].getData() != null)&&(tlv[3].getData().length>0)) {
									Tag4 = Utils.bytesToHexString(tlv[3].getData(),tlv[3].getData().length);
								}
								if ((tlv[4].getData() != null)&&(tlv[4].getData().length>0)) {
									String expiryDate = Utils.bytesToHexString(tlv[4].getData(),tlv[4].getData().length);
									// Keeps the first four hex digits, e.g. "251231" becomes
									// "2512".
									if(expiryDate.length()>4){
										expiryDate=expiryDate.substring(0, 4);
									}
									Tag5 = expiryDate;
								}
							}
							htbRet.put("cardType", "1");
							htbRet.put("cardSeqNum", Tag1);
							htbRet.put("cardNumber", Tag2);
							htbRet.put("icData", Tag3);
							htbRet.put("encTrack2Ex", Tag4);
							htbRet.put("expiryDate", Tag5);
						}
						return htbRet;
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Left-pads with zeros to the next multiple of 12: "100" gives finishLen 9 and "000000000100";
	 * a 12-character or empty string is returned unchanged, and 13 characters get 11 zeros.
	 */
	public static String padToTwelve(String amount) {
		int finishLen = 12 - amount.length() % 12;
		if (finishLen != 12) {
			String pad = "";
			for (int i = 0; i < finishLen; ++i)
				pad += '0';
			amount = pad + amount;
			return amount;
		}
		return amount;
	}

	public String requestPIN(String pan, int samNo) {
		String pinData = "";
		if (!isBTConnected("", "")) {
			Log.d(TAG, "未连接设备");
		} else {
			try {
				response = null;
				response = PSamCardApi.DevicePin(samNo);
				if (response != null
						&& (response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == (byte) 0x00)) {
					// Returns the reply as hex without its two status bytes; "" on failure.
					pinData = Utils.bytesToHexString(response,
							response.length - 2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pinData;
	}

	/**
	 * 
	 * @param params
	 * @return
	 */
	public String sendOnlineProcessResult(Hashtable params) {
		String ret = "";
		Hashtable htbRet = new Hashtable();
		if (!isBTConnected("", "")) {
			Log.d(TAG, "未连接设备");
		} else {
			response = null;
			String icData = "";
			String authCode = "";
			String respCode = "";
			if (params != null) {
				icData = (String) params.get("icData");
				authCode = (String) params.get("authCode");
				respCode = (String) params.get("respCode");
			}
			try {
				// Response code and auth code are joined as hex text and decoded into the bytes
				// sent to the device.
				String cmd = respCode + authCode;
				response = PSamCardApi.DeviceOnLine(Utils.hexString2Bytes(cmd));
				Log.d(TAG,
						"sendOnlineProcessResult指令返回"
								+ Utils.bytesToHexString(response,
										response.length));
				if (response == null) {
					Log.d(TAG, "设备无响应");
					ret = "";
				} else
					ret = Utils.bytesToHexString(response, response.length);
			} catch (Exception e) {
				e.printStackTrace();
				ret = "";
			}
		}
		return ret;
	}

	/*
	 * 确认交易结果
	 */
	public boolean confirmTransaction() {
		boolean result = false;
		if (!isBTConnected("", "")) {
			Log.d(TAG, "未连接设备");
		} else {
			try {
				response = null;
				response = PSamCardApi.DeviceResultConfirm();
				Log.d(TAG,
						"confirmTransaction指令返回"
								+ Utils.bytesToHexString(response,
										response.length));
				if (response == null) {
					Log.d(TAG, "设备无响应");
				} else if (response[response.length - 2] == (byte) 0x90
						&& response[response.length - 1] == (byte) 0) {
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return result;
	}

	public static void main(String[] args) {
	}
}
