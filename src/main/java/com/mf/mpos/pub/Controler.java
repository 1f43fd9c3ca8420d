/*
 * Exposes the terminal's operations as static calls. Each call builds a MessageSend with a fixed
 * command code, appends parameters in the order the terminal expects, hands it to
 * MessageComm.blue_comm_prc and decodes the returned MessageRecv into a result object. Reply
 * fields are read only when getCommRet() is NOERROR, and they are read strictly in sequence, so
 * each read order must match the reply layout. Init must run first: it sets up MessageComm and
 * stores the manufacturer ID that SetDatetime later sends. connectPos then opens the link and
 * syncs the terminal clock, after which card, key, EMV and update calls can be made.
 */
package com.mf.mpos.pub;

import static com.mf.mpos.util.MFUtils.printHex;
import static com.mf.mpos.util.Misc.asc2hex;
import static com.mf.mpos.util.Misc.fillstr;
import static com.mf.mpos.util.Misc.getByteArray;
import static com.mf.mpos.util.Misc.memcmp;
import static com.mf.mpos.util.Misc.memcpy;
import static com.mf.mpos.util.Misc.memset;
import static com.mf.mpos.util.Misc.packTlv;

import android.content.Context;
import android.util.Log;

import com.mf.mpos.audio.MfAudioRecord;
import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.message.comm.CommAudio;
import com.mf.mpos.pub.CommEnum.*;
import com.mf.mpos.pub.result.BeepResult;
import com.mf.mpos.pub.result.CalDataResult;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.CalPinResult;
import com.mf.mpos.pub.result.CommTestResult;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.EndEmvResult;
import com.mf.mpos.pub.result.GetDateTimeResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.GetMTCodeResult;
import com.mf.mpos.pub.result.GetRandomResult;
import com.mf.mpos.pub.result.ICAidResult;
import com.mf.mpos.pub.result.ICPublicKeyResult;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.LoadKekResult;
import com.mf.mpos.pub.result.LoadMainKeyResult;
import com.mf.mpos.pub.result.LoadWorkKeyResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.PoweroffResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.ResetPosResult;
import com.mf.mpos.pub.result.SetDateTimeResult;
import com.mf.mpos.pub.result.SetKeyIndexResult;
import com.mf.mpos.pub.result.SetMTCodeResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.mf.mpos.pub.result.UpdatePosResult;
import com.mf.mpos.util.Misc;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 所有的控制接口
 * 
 * 	<BR>提供一个对外访问类，包括了所有的使用接口，包括连接，刷卡，认证，联机等所有的操作
 * 
 */
public class Controler {
	/**
	 * Log tag used by UpdatePos, connectPos and disconnectPos.
	 */
	private static String TAG = "Controler";
	/**
	 * Shared across calls. The three-argument Init sets it, SetDatetime appends it to every clock
	 * request, and the two-argument Init passes it back unchanged. It starts at 0 until the
	 * three-argument Init runs.
	 */
	static byte s_nManufacturerID = 0;
	
	/**
	* 初始化所有的资源，初始化sdk时，必须先调用这个接口。
	*/
	public static void Init(Context ct,CONNECTMODE type) 
	{
		// Reuses the stored ID, so a value set by an earlier three-argument Init survives this
		// re-init.
		Init(ct,type,s_nManufacturerID);
	}
	
	/**
	* 初始化所有的资源，初始化sdk时，必须先调用这个接口。
	*/
	public static void Init(Context ct,CONNECTMODE type,int ManufacturerID) 
	{
		// The cast keeps only the low 8 bits, so 300 is stored as 44 (300 - 256).
		s_nManufacturerID = (byte)ManufacturerID;
		// The ID is stored before MessageComm.init, so it is in place for any later SetDatetime.
		MessageComm.init(ct,type);
	}
	
	/**
	* 销毁对象，当sdk不使用时，销毁所有的资源
	*/
	public static void Destory() {
		// s_nManufacturerID is not reset here, so a later two-argument Init sends the old ID
		// again.
		MessageComm.destory();
	}
	
	/**
	 * 当前SDK所使用的通讯方式。
	 * @return 通讯接口参照 CommEnum 中的 CONNECTMODE
	 */
	public static CONNECTMODE GetMode()
	{
		return MessageComm.getmode();
	}
	
	/**
	 * 开始刷卡流程，这个接口主要用于打开读卡器，等待刷卡等操作。
	 *
	 * 	<BR>用于打开读卡器，等待刷卡，然后判断是什么卡，再根据卡的类型进行对应的操作。 
	 * 
	 * @param type 为交易类型，0:消费 
	 * @param amt 交易金额 最大不超过6个字节。如果为非交易类型 传0即可
	 * @param timeout	未使用，通讯等待时间固定为100秒
	 * @param cardmode 打开刷卡的属性 
	 * @param msg 页面显示的交易信息 
	 * @return	返回为本次交易的结果
	 */
	public static OpenCardReaderResult OpenCardReader(String type,long amt,int timeout,OPENCARDTYPE cardmode,String msg)
	{
		// Request layout is card mode, a one-byte 60 for the terminal's own wait, a one-byte 1,
		// then three length-prefixed strings: transaction type, amount and display message.
		MessageSend send=new MessageSend(53537);
		send.Add(cardmode.toByte());
		send.Add((byte)60);//60秒超时
		send.Add((byte)1);//关闭音频输入
		send.AddLL(type);
		// Zero is sent as an empty string; any other amount is sent as decimal text, so 1234 goes
		// out as "1234".
		send.AddLL(amt==0?"":String.valueOf(amt));//amt
		send.AddLL(msg);
		// The host waits 100000 ms, which is longer than the 60 seconds given to the terminal.
		MessageRecv retMap = MessageComm.blue_comm_prc(send,100000);
		OpenCardReaderResult result=new OpenCardReaderResult();
		result.commResult=retMap.getCommRet();
		if (result.commResult==COMMRET.NOERROR) {
			int cardmodetmp=retMap.readByte();
			// TIMEOVER is preset so that a byte outside SWIPECARDTYPE's ordinals keeps it. For
			// example, 0xFF read as -1 throws on the array index, the exception is caught, and
			// TIMEOVER stays.
			result.cardType=SWIPECARDTYPE.TIMEOVER;
			try
			{
				result.cardType=SWIPECARDTYPE.values()[cardmodetmp];
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return result;
	}

		/**
	 * 读取磁条卡
	 *	
	 *	<BR>用于在打开读卡器刷卡后，从蓝牙读卡器中读取出此次刷卡的磁条信息，如果发送屏蔽主账号，页面上显示
	 * 
	 *@param track 磁道信息
	 * @param mask 是否要求pos返回主帐号的mask信息 0:表示需要，默认。1:表示不需要
	 * @return 得到返回的状态
	 */
	public static ReadMagcardResult ReadMagcard(READCARDTRACK track,PANMASK mask)
	{
		MessageSend send=new MessageSend(53538);
		send.Add(track.toByte());
		send.Add(mask.toByte());
		// Uses blue_comm_prc's default wait, unlike OpenCardReader.
		MessageRecv retMap = MessageComm.blue_comm_prc(send);
		ReadMagcardResult result=new ReadMagcardResult();
		result.commResult=retMap.getCommRet();
		if (result.commResult==COMMRET.NOERROR)
		{
			int reditData=retMap.readByte();
			// Only status 0 means card data follows. With any other status, readResult is false
			// and the rest of the reply is left unread.
			if (reditData==0)
			{
				result.readResult=true;
			}else {
				result.readResult=false;
			}
			if (result.readResult)
			{
				// The requested mask is echoed into the result, so callers can tell how sPan was
				// produced.
				result.panMask=mask;
				// The reply is read strictly in this order: PAN, a 2-byte expiry via readhex2asc,
				// 3 service-code bytes, two skipped bytes, track 2, track 3, then 8 random bytes.
				result.sPan=retMap.readLLString(false);
				result.sExpData=retMap.readhex2asc(2);
				result.serviceCode=retMap.readBytes(3);
				// Both skipped bytes must still be consumed, or track 2 would be read from the
				// wrong offset.
				retMap.readByte();
				retMap.readByte();//"00"表示密码必须输入
				result.sTrack2=retMap.readLLString(true);
				result.sTrack3=retMap.readLLString(true);
				result.randomdata=retMap.readBytes(8);
			}
		}
		return result;
	}
	
	/**
	 * 从POS中获取PIN
	 * @param key 需要加密的数据key传空时用120个空格代替
	 * @param pan 主账号,如果为空则pos上显示
	 */
	public static CalPinResult CalPin(byte[] key,String pan)
	{
		// The key and PAN both go out length-prefixed. On success the reply holds exactly 8
		// PIN-block bytes.
		MessageSend send=new MessageSend(6691);
		send.AddLL(key);
		send.AddLL(pan);
		MessageRecv retMap = MessageComm.blue_comm_prc(send);
		CalPinResult result=new CalPinResult();
		result.commResult=retMap.getCommRet();
		if (result.commResult == COMMRET.NOERROR)
		{
			result.pinBlock=retMap.readBytes(8);
		}
		return result;
	}
	
	/**
	 * 计算数据块，在pos机上用当前工作密钥加密key，返回加密后的密文。
	 * @param keydata 用于计算0长度字节
	 * @param data 长度必须为8的整数倍
	 */
	public static CalDataResult CalData(byte[] keydata,byte[] data)
	{
		MessageSend send=new MessageSend(32769);
		// keydata is appended with Add, without the length prefix that data gets from AddLL, so
		// the terminal must already know keydata's size.
		send.Add(keydata);
		send.AddLL(data);
		MessageRecv retMap = MessageComm.blue_comm_prc(send);
		CalDataResult result=new CalDataResult();
		result.commResult=retMap.getCommRet();
		if (result.commResult == COMMRET.NOERROR)
		{
			// The result is read as a length-prefixed block, so its size is whatever the terminal
			// returns.
			result.dataBlock=retMap.readLLByte();
		}
		return result;
	}
	
	/**
	 * 输入密码，密钥都用当前设备选中索引的密钥
	 * @param pinMaxLen 密码长度。默认是6位数， 从pin密码的 MIN--MAX。如从4--12，则只有输入大于4位的密码，才能点OK键。否则提示密码长度太短。
	 * @param timeout 超时时间，按pos上的默认为准。一般默认为50秒。
	 * @param pan 银行卡号
	 */
	public static InputPinResult InputPin(byte pinMaxLen,byte timeout,String pan)
	{
		MessageSend send=new MessageSend(6689);
		send.Add(pinMaxLen);
		send.Add(timeout);
		send.AddLL(pan);
		// The host waits 100000 ms because the keypad entry happens during this call.
		MessageRecv retMap = MessageComm.blue_comm_prc(send,100000);
		InputPinResult result=new InputPinResult();
		result.commResult=retMap.getCommRet();
		if (result.commResult == COMMRET.NOERROR) {
			// Byte 0 maps to OK and any other byte to CANCEL. The length and 8-byte PIN block
			// follow only for OK, so they stay unread on cancel.
			result.keyType=retMap.readByte()==0?POSKEYTYPE.OK:POSKEYTYPE.CANCEL;
			if (result.keyType.equals(POSKEYTYPE.OK))
			{
				result.pwdLen=retMap.readByte();
				result.pinBlock=retMap.readBytes(8);
			}
		}
		return result;
	}
	
	/**
	 * mac计算，计算mac所使用的工作密钥就是pos当前设备所选的索引器
	 * @param macAlg 计算mac的方式
	 * @param msg 计算mac的数据
	 * @param msgLen 计算mac的数据长度
	 */
	public static CalMacResult CalMac(MACALG macAlg,byte[] msg,int msgLen)
	{
		MessageSend send=new MessageSend(6690);
		send.Add(macAlg.toByte());
		// msgLen travels with msg into AddLL, so a larger buffer can be passed; testemv sends the
		// first 15 bytes of a 512-byte buffer.
		send.AddLL(msg,msgLen);
		MessageRecv retMap = MessageComm.blue_comm_prc(send);
		CalMacResult result=new CalMacResult();
		result.commResult=retMap.getCommRet();
		if (result.commResult == COMMRET.NOERROR) {
			// On success the reply holds exactly 8 MAC bytes.
			result.macvalue=retMap.readBytes(8);
		}
		return result;
	}
	
	/**
	 * 加载Kek密钥
	 * @param kekType 密钥的加密类型是单倍密长，双倍密钥还是三倍密钥,大部分是使用双倍密钥
	 * @param kekD1 输入第一段kkek密钥
	 * @param kekD2 输入第二段kkek密钥
	 * @param kvc 校验值
	 */
	public static LoadKekResult LoadKek(KEKTYPE kekType,byte[] kekD1,byte[] kekD2,byte[] kvc)
	{
		// The type byte, both halves and the check value are appended without length prefixes in
		// this order. A reply byte of 0 means the load succeeded.
		MessageSend send=new MessageSend(14881);
		send.Add(kekType.toByte());
		send.Add(kekD1);
		send.Add(kekD2);
		send.Add(kvc);
		MessageRecv retMap = MessageComm.blue_comm_prc(send);
		LoadKekResult result=new LoadKekResult();
		result.commResult=retMap.getCommRet();
		if (result.commResult == COMMRET.NOERROR)
		{
			result.loadResult=retMap.readByte()==0;
		}
		return result;
	}
	
	/**
	 * 加载主密钥
	 * @param encrypt 加密类型
	 * @param mainKeyIndex 密钥索引号
	 * @param mainkeytype 密钥长度类型
	 * @param mainKeyD1 主密钥第一部分数据
	 * @param mainKeyD2 主密钥第二部分数据
	 * @param kvc 校验数据
	 */
	public static LoadMainKeyResult LoadMainKey(MAINKEYENCRYPT encrypt,KEYINDEX mainKeyIndex,MAINKEYTYPE mainkeytype, byte[] mainKeyD1,byte[] mainKeyD2,byte[] kvc)
	{
		// Encryption type, key index and key-length type each go as one byte, followed by both key
		// halves and the check value without length prefixes. Status 0 sets loadResult.
		MessageSend send=new MessageSend(14882);
		send.Add(encrypt.toByte());
		send.Add(mainKeyIndex.toByte());
		send.Add(mainkeytype.toByte());
		send.Add(mainKeyD1);
		send.Add(mainKeyD2);
		send.Add(kvc);
		MessageRecv retMap = MessageComm.blue_comm_prc(send);
		LoadMainKeyResult result=new LoadMainKeyResult();
		result.commResult=retMap.getCommRet();
		if (result.commResult == COMMRET.NOERROR)
		{
			result.loadResult=retMap.readByte()==0;
		}
		return result;
	}
	
	
	/**
	 * 加载工作密钥
	 * @param keylen keystr的长度
	 */
	public static LoadWorkKeyResult LoadWorkKey(KEYINDEX mainKeyIndex,WORKKEYTYPE keyType,byte[] keystr,int keylen)
	{
		// Every request carries three fixed segments of 8+8+4 bytes (PIN, MAC, track), 60 bytes in
		// all, after the index and entry-type bytes. Slots that a key type does not use are
		// zeroed.
		MessageSend send=new MessageSend(14883);
		LoadWorkKeyResult result=new LoadWorkKeyResult();
		// Entry type 1 marks single-length keys; both double-length cases set 2.
		byte keyentertype=1;
		byte[] pinkey1=new byte[8];
		byte[] pinkey2=new byte[8];
		byte[] pinkvc=new byte[4];
		byte[] mackey1=new byte[8];
		byte[] mackey2=new byte[8];
		byte[] mackvc=new byte[4];
		
		byte[] trackkey1=new byte[8];
		byte[] trackkey2=new byte[8];
		byte[] trackkvc=new byte[4];
		switch (keyType) {
		case SIGNALE://单倍密钥
			// keystr must be exactly 24 bytes, or PARAMSERR is returned without contacting the
			// terminal. Offsets: PIN key 0-7, PIN check 8-11, MAC key 12-19, MAC check 20-23.
			if (keylen!=24) {//pinkey,pinkvc 8+4  mackey mackvc 8+4
				result.commResult=COMMRET.PARAMSERR;
				return result;
			}
			keyentertype=1;
			memcpy(pinkey1, 0, keystr, 0, 8);
			// Single-length keys leave each second half zeroed, and the track segment is zeroed
			// too.
			memset(pinkey2, 0, 0, pinkey2.length);
			memcpy(pinkvc, 0, keystr, 8, 4);
			memcpy(mackey1, 0, keystr, 12, 8);
			memset(mackey2, 0, 0, mackey2.length);
			memcpy(mackvc, 0, keystr, 20, 4);
			memset(trackkey1, 0, 0, trackkey1.length);
			memset(trackkey2, 0, 0, trackkey2.length);
			memset(trackkvc, 0, 0, trackkvc.length);
			break;
		case DOUBLE://双倍密钥
			// 40 bytes is two 20-byte groups, each an 8+8 key plus a 4-byte check: PIN at 0-19 and
			// MAC at 20-39.
			if (keylen!=40) {//pinkey1,pinkey2,pinkvc 8+8+4 mackey1,mackey2,mackvc 8+8+4
				result.commResult=COMMRET.PARAMSERR;
				return result;
			}
			keyentertype=2;
			memcpy(pinkey1, 0, keystr, 0, 8);
			memcpy(pinkey2, 0, keystr, 8, 8);
			memcpy(pinkvc, 0, keystr, 16, 4);
			memcpy(mackey1, 0, keystr, 20, 8);
			memcpy(mackey2, 0, keystr, 28, 8);
			memcpy(mackvc, 0, keystr, 36, 4);
			memset(trackkey1, 0, 0, trackkey1.length);
			memset(trackkey2, 0, 0, trackkey2.length);
			memset(trackkvc, 0, 0, trackkvc.length);
			break;
		case DOUBLEMAG://双倍密钥，磁道密钥
			// 60 bytes adds the track group at 40-59 to the DOUBLE layout, so track key halves
			// start at 40 and 48 and the check value at 56.
			if (keylen!=60) {//pinkey1,pinkey2,pinkvc 8+8+4 mackey1,mackey2,mackvc 8+8+4  trackkey1,trackkey2,trackkvc 8+8+4 
				result.commResult=COMMRET.PARAMSERR;
				return result;
			}
			keyentertype=2;
			memcpy(pinkey1, 0, keystr, 0, 8);
			memcpy(pinkey2, 0, keystr, 8, 8);
			memcpy(pinkvc, 0, keystr, 16, 4);
			memcpy(mackey1, 0, keystr, 20, 8);
			memcpy(mackey2, 0, keystr, 28, 8);
			memcpy(mackvc, 0, keystr, 36, 4);
			memcpy(trackkey1, 0, keystr, 40, 8);
			memcpy(trackkey2, 0, keystr, 48, 8);
			memcpy(trackkvc, 0, keystr, 56, 4);
			break;
		// Any other WORKKEYTYPE skips the length check and sends the buffers as allocated, with
		// entry type 1.
		default:
			break;
		}
		// Wire order: index, entry type, then PIN, MAC and track segments. The terminal reads
		// these positions, so the append order cannot change.
		send.Add(mainKeyIndex.toByte());
		send.Add(keyentertype);
		send.Add(pinkey1);
		send.Add(pinkey2);
		send.Add(pinkvc);
		
		send.Add(mackey1);
		send.Add(mackey2);
		send.Add(mackvc);
		
		send.Add(trackkey1);
		send.Add(trackkey2);
		send.Add(trackkvc);
		
		MessageRecv retMap = MessageComm.blue_comm_prc(send);
		result.commResult=retMap.getCommRet();
		if (result.commResult == COMMRET.NOERROR)
		{
			result.loadResult=retMap.readByte()==0;
		}
		return result;
	}
	
	/**
	 * 设置当前加卖密钥索引，这个会保存到pos上，下次上电后就是这个密钥索引。仅支持00-09的密钥索引
	 * @param keyIndex 密钥索引
	 */
	public static SetKeyIndexResult SetKeyIndex(KEYINDEX keyIndex)
	{
		// The single reply byte is 0 on success.
		MessageSend send=new MessageSend(14884);
		send.Add(keyIndex.toByte());
		MessageRecv retMap = MessageComm.blue_comm_prc(send);
		
		SetKeyIndexResult result=new SetKeyIndexResult();
		result.commResult=retMap.getCommRet();
		if (result.commResult==COMMRET.NOERROR) {
			result.setResult=retMap.readByte()==0;
		}
		return result;
	}
	
	/**
	 * IC 卡公钥管理
	 * @param action 操作动作
	 * @param publicKey 公钥
	 */
	public static ICPublicKeyResult ICPublicKeyManage(ICPUBLICKEYACTION action,byte[] publicKey)
	{
		MessageSend send=new MessageSend(7169);
		send.Add(action.toByte());
		// The action byte is followed by the key as a length-prefixed block.
		send.AddLL(publicKey);
		MessageRecv retMap = MessageComm.blue_comm_prc(send);
		ICPublicKeyResult result=new ICPublicKeyResult();
		result.commResult=retMap.getCommRet();
		if (result.commResult==COMMRET.NOERROR) {
			// The terminal returns a length-prefixed block. A null read is reported as length 0,
			// so callers can check publicKeyLen without a null test.
			result.publicKey=retMap.readLLByte();
			if (result.publicKey!=null) {
				result.publicKeyLen=result.publicKey.length;
			}else {
				result.publicKeyLen=0;
			}
		}
		return result;
	}
	
	/**
	 * IC 卡 AID参数管理
	 * @param action 操作动作
	 * @param aid aid参数
	 */
	public static ICAidResult ICAidManage(ICAIDACTION action,byte[] aid)
	{
		MessageSend send=new MessageSend(7170);
		send.Add(action.toByte());
		// Same framing as ICPublicKeyManage: action byte, then the AID as a length-prefixed block.
		send.AddLL(aid);
		MessageRecv retMap = MessageComm.blue_comm_prc(send);
		ICAidResult result=new ICAidResult();
		result.commResult=retMap.getCommRet();
		if (result.commResult==COMMRET.NOERROR) {
			result.aid=retMap.readLLByte();
			// A null AID block becomes aidLen 0.
			if (result.aid!=null) {
				result.aidLen=result.aid.length;
			}else {
				result.aidLen=0;
			}
		}
		return result;
	}
	
	/**
	 * 开始emv流程
	 * @param authAmount 认证金额
	 * @param otherAmount 其它金额
	 * @param transType 交易类型
	 * @param ecashPermit 是否允许电子现金
	 * @param emvExecType 执行类型
	 * @param forceOnline 是否强制联机
	 */
	public static StartEmvResult StartEmv(long authAmount,long otherAmount,TRANSTYPE transType,ECASHPERMIT ecashPermit,EMVEXECTYPE emvExecType,FORCEONLINE forceOnline)
	{
		MessageSend send=new MessageSend(7173);
		// Only FULL execution packs amount and transaction-type TLVs. Every other type sends an
		// empty length-prefixed string in that slot, so the three flag bytes always stay at the
		// same position.
		if (emvExecType.equals(EMVEXECTYPE.FULL)) {
			// 256 bytes holds the three packed tags. packTlv returns how many bytes it wrote,
			// which advances tlvdatalen.
			byte[] tlvdata=new byte[256];
			int tlvdatalen=0;
			// The amount becomes 12 characters via fillstr, and asc2hex then turns those 12
			// characters into the tag value. The other amount at 501 is built the same way.
			byte[] emvAuthAmount=asc2hex(fillstr(String.valueOf(authAmount), "0", 12, 0), 0, 12, 0);
			tlvdatalen+=packTlv(tlvdata, tlvdatalen, EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN, EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN.length, emvAuthAmount, emvAuthAmount.length);
			byte[] otheramountAuth=asc2hex(fillstr(String.valueOf(otherAmount), "0", 12, 0), 0, 12, 0);
			tlvdatalen+=packTlv(tlvdata, tlvdatalen, EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN, EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN.length, otheramountAuth, otheramountAuth.length);
			
			// Tag 9C carries one byte from UpayPub.get_emv_trans_type.
			byte[] cTransType={UpayPub.get_emv_trans_type(transType)};
			tlvdatalen+=packTlv(tlvdata, tlvdatalen, EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE, EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE.length, cTransType, cTransType.length);

			// Only the tlvdatalen bytes actually packed are sent, not the whole 256-byte buffer.
			send.AddLL(tlvdata,tlvdatalen);
		}else {
			send.AddLL("");
		}
		send.Add(ecashPermit.toByte());
		send.Add(emvExecType.toByte());
		send.Add(forceOnline.toByte());

		// Waits 20000 ms for the terminal to run its EMV steps.
		MessageRecv retMap = MessageComm.blue_comm_prc(send,20000);
		StartEmvResult result=new StartEmvResult();
		result.commResult=retMap.getCommRet();
		if (result.commResult==COMMRET.NOERROR) {
			// Two status bytes follow: the execution result, converted by UpayPub, and a flag
			// where only 1 means an online PIN is needed.
			result.execResult=UpayPub.convertStartEmvResult(retMap.readByte());
			result.onlinePinInput=retMap.readByte()==1;
		}
		return result;
	}

	/**
	 * Emv流程中获取emv数据
	 * @param tags 获取emv标签数据
	 */
	public static GetEmvDataResult GetEmvData(List<byte[]> tags)
	{
		// The first pass sizes the buffer and the second copies the tags back to back with no
		// separators. Tags of 2, 2 and 1 bytes give a 5-byte request. An empty list sends a
		// zero-length block.
		int tagbfflen=0;
		for (byte[] b : tags) {
			tagbfflen+=b.length;
		}
		byte[] tagbff=new byte[tagbfflen];
		int index=0;
		for (byte[] b : tags) {
			System.arraycopy(b, 0, tagbff, index, b.length);
			index+=b.length;
		}
		
		MessageSend send=new MessageSend(7172);
		send.AddLL(tagbff);//数据tag集合
		
		MessageRecv retMap = MessageComm.blue_comm_prc(send);
		GetEmvDataResult result=new GetEmvDataResult();
		result.commResult=retMap.getCommRet();
		if (result.commResult==COMMRET.NOERROR) {
			// The reply order is the TLV block, a short read into nDatalen, then 8 random bytes.
			result.tlvData=retMap.readLLByte();
			result.nDatalen=retMap.readshort();
			result.randomdata=retMap.readBytes(8);
		}
		return result;
	}
	
	/**
	 * 告诉pos处理联机的码，完成emv处理流程
	 * @param bOnlineSucc 是否联机成功
	 * @param tlvData 响应的tlv数据
 	 * @param tlvDataLen 上面的数据长度
	 */
	public static EmvDealOnlineRspResult EmvDealOnlineRsp(boolean bOnlineSucc,byte[] tlvData,int tlvDataLen)
	{
		MessageSend send=new MessageSend(7174);
		// The flag is inverted on the wire: 0x00 reports an online success and 0x01 a failure.
		send.Add(bOnlineSucc?(byte)0x00:(byte)0x01);//0:联机成功 1:联机失败
		send.AddLL(tlvData,tlvDataLen);
		MessageRecv retMap = MessageComm.blue_comm_prc(send,20000);
		EmvDealOnlineRspResult result=new EmvDealOnlineRspResult();
		result.commResult=retMap.getCommRet();
		if (result.commResult==COMMRET.NOERROR) {
			byte authResultbyte=retMap.readByte();
			// Only 0x01, 0x04 and 0xFF are mapped. Any other byte leaves authResult at the result
			// object's initial value.
			if (authResultbyte==(byte)0x01) {
				result.authResult=EMVDEALONLINERSP.SUCC;
			}else if (authResultbyte==(byte)0x04) {
				result.authResult=EMVDEALONLINERSP.REJECT;
			}else if (authResultbyte==(byte)0xFF) {
				result.authResult=EMVDEALONLINERSP.FAIL;
			}
		}else {
			// A communication failure is also reported as FAIL, so callers that check authResult
			// alone still see a failure.
			result.authResult=EMVDEALONLINERSP.FAIL;
		}
		return result;
	}
	
	/**
	 * 通知pos结束emv流程
	 */
	public static EndEmvResult EndEmv()
	{
		// The request has no payload, and only the communication status is reported back.
		MessageSend send=new MessageSend(7175);
		MessageRecv retMap = MessageComm.blue_comm_prc(send);
		EndEmvResult result=new EndEmvResult();
		result.commResult=retMap.getCommRet();
		return result;
	}
	
	/**
	 * 读取pos机的全部信息
	 */
	public static ReadPosInfoResult ReadPosInfo()
	{
		MessageSend send=new MessageSend(61697);
		MessageRecv retMap = MessageComm.blue_comm_prc(send);
		ReadPosInfoResult result=new ReadPosInfoResult();
		result.commResult=retMap.getCommRet();
		if (result.commResult==COMMRET.NOERROR) {
			// The serial number is a fixed 15-character field with padding trimmed. It is followed
			// by a status byte converted through UpayPub, a type byte, and three length-prefixed
			// strings.
			result.sn=retMap.readString(15).trim();
			result.initStatus=UpayPub.convertPosStatus(retMap.readByte());
			result.btype=retMap.readByte();
			result.posVer=retMap.readLLString(false);
			result.dataVer=retMap.readLLString(false);
			result.customInfo=retMap.readLLString(false);
		}
		return result;
	}	
	
	/**
	 * 获取随机数
	 */
	public static GetRandomResult GetRandomNum()
	{
		MessageSend send=new MessageSend(61698);
		MessageRecv retMap = MessageComm.blue_comm_prc(send);
		GetRandomResult result=new GetRandomResult();
		result.commResult=retMap.getCommRet();
		if (result.commResult==COMMRET.NOERROR) {
			// Exactly 8 bytes are read back.
			result.randomNum=retMap.readBytes(8);
		}
		return result;
	}
	
	/**
	 * 设置终端商户号
	 * @param mcode 商户号，长度必须为15个字节
	 * @param tcode 终端号，长度必须为8个字节
	 */
	public static SetMTCodeResult SetMTCode(String mcode,String tcode)
	{
		MessageSend send=new MessageSend(61953);
		// Both codes are appended with Add rather than AddLL, so their lengths are not sent. The
		// terminal relies on the 15- and 8-character widths that GetMTCode reads back, and nothing
		// here checks those lengths.
		send.Add(mcode);
		send.Add(tcode);
		
		MessageRecv retMap = MessageComm.blue_comm_prc(send);
		SetMTCodeResult result=new SetMTCodeResult();
		result.commResult=retMap.getCommRet();
		return result;
	}	
	
	/**
	 * 获取商户号与终端号
	 */
	public static GetMTCodeResult GetMTCode()
	{
		MessageSend send=new MessageSend(61954);
		MessageRecv retMap = MessageComm.blue_comm_prc(send);
		GetMTCodeResult result=new GetMTCodeResult();
		result.commResult=retMap.getCommRet();
		if (result.commResult==COMMRET.NOERROR) {
			// The fixed-width fields are returned untrimmed, unlike the serial number in
			// ReadPosInfo.
			result.mcode=retMap.readString(15);
			result.tcode=retMap.readString(8);
		}
		return result;
	}
		
	/**
	 * 蜂鸣
	 * @param beepCount 蜂鸣次数
	 * @param freq 蜂鸣频率
	 * @param time 蜂鸣时间
	 * @param duration 蜂鸣间隔
	 */
	public static BeepResult Beep(int beepCount, int freq,int time,int duration)
	{
		MessageSend send=new MessageSend(7425);
		// All four values go through AddInt2 in the order count, frequency, time, interval.
		send.AddInt2(beepCount);
		send.AddInt2(freq);
		send.AddInt2(time);
		send.AddInt2(duration);
		MessageRecv retMap = MessageComm.blue_comm_prc(send);
		BeepResult result=new BeepResult();
		result.commResult=retMap.getCommRet();
		return result;
	}
	
	/**
	 * 设置pos时间同步，时间格式yyyyMMddhhmmss
	 * @param datetime 时间数据
	 */
	public static SetDateTimeResult SetDatetime(String datetime)
	{
		// Uses a 100000 ms wait. connectPos calls the two-argument form with 2000 ms instead.
		return SetDatetime(datetime,100000);
	}
	
	/**
	 * 设置pos时间同步，时间格式yyyyMMddhhmmss
	 */
	public static SetDateTimeResult SetDatetime(String datetime,int timeout)
	{
		MessageSend send=new MessageSend(7428);
		// The time string is followed by the stored manufacturer ID byte from Init.
		send.Add(datetime);
		send.Add(s_nManufacturerID);
		MessageRecv retMap = MessageComm.blue_comm_prc(send,timeout);
		SetDateTimeResult result=new SetDateTimeResult();
		result.commResult=retMap.getCommRet();
		return result;
	}
	
	/**
	* 获取当前pos日期时间，日期格式为yyyyMMddhhmmss
	*/
	public static GetDateTimeResult GetDatetime()
	{
		MessageSend send=new MessageSend(7429);
		MessageRecv retMap = MessageComm.blue_comm_prc(send);
		
		GetDateTimeResult result=new GetDateTimeResult();
		result.commResult=retMap.getCommRet();
		if (result.commResult==COMMRET.NOERROR) {
			// A fixed 15-character field is read.
			result.datetime=retMap.readString(15);
		}
		return result;
	}
	
	/**
	 * Passes a caller-built message straight through with the default wait. The caller must decode
	 * the raw MessageRecv itself.
	 */
	public static MessageRecv Trans(MessageSend send)
	{
		return MessageComm.blue_comm_prc(send);
	}
	
	
	/**
	 * pos重启动
	 */
	public static ResetPosResult ResetPos()
	{
		MessageSend send=new MessageSend(7432);
		// Only 1500 ms is allowed for the reply, and a 0 status byte sets resetStatus.
		MessageRecv retMap = MessageComm.blue_comm_prc(send,1500);
		ResetPosResult result=new ResetPosResult();
		result.commResult=retMap.getCommRet();
		if (result.commResult==COMMRET.NOERROR) {
			result.resetStatus=retMap.readByte()==0;
		}
		return result;
	}
	

	
	/**
	 * 通讯测试功能，接收什么数据，返回什么数据
	 * @param timeout 超时时间 单位ms
	 */
	public static CommTestResult CommTest(byte[] testdata,int len,int timeout)
	{
		MessageSend send=new MessageSend(7434);
		send.AddLL(testdata,len);
		// Uses the caller's timeout. On success the same length-prefixed block the terminal sent
		// back is exposed as testdata.
		MessageRecv retMap = MessageComm.blue_comm_prc(send,timeout);
		CommTestResult result=new CommTestResult();
		result.commResult=retMap.getCommRet();
		if (result.commResult==COMMRET.NOERROR) {
			result.testdata=retMap.readLLByte();
		}
		return result;
	}
	
	/**
	 * POS掉电
	 */
	public static PoweroffResult PoweroffPos(POWERACTION action)
	{
		// The action byte is the only payload, and only the communication status is reported.
		MessageSend send=new MessageSend(7435);
		send.Add(action.toByte());
		MessageRecv retMap = MessageComm.blue_comm_prc(send);
		PoweroffResult result=new PoweroffResult();
		result.commResult=retMap.getCommRet();
		return result;
	}
	
	/**
	 * Sends one step of a firmware update. index means total size for BEGIN, byte offset for
	 * UPDATEING and 0 for END, as the driving overload below passes them.
	 */
	public static UpdatePosResult UpdatePos(UPDATESTATUS s,int index,byte[] data,int datalen)
	{
		MessageSend send=new MessageSend(7433);
		send.Add(s.toByte());
		send.Add(index);
		send.AddLL(data,datalen);
		// Each step waits 10000 ms.
		MessageRecv retMap = MessageComm.blue_comm_prc(send,10000);
		UpdatePosResult result=new UpdatePosResult();
		result.commResult=retMap.getCommRet();
		if (result.commResult==COMMRET.NOERROR) {
			// The reply is a status byte, a 2-character result code and 20 info bytes.
			result.resstatus=UPDATESTATUS.frombyte(retMap.readByte());
			result.rescode=UPDATERESCODE.fromString(retMap.readString(2));
			result.info=retMap.readBytes(20);
			// For a non-empty data chunk, the chunk's SHA digest (20 bytes, the size of info) is
			// compared with info. bUpdateSucc is set true only when all 20 bytes match.
			if (s==UPDATESTATUS.UPDATEING&&datalen>0) {//检验数据
				try {
					MessageDigest mditem = MessageDigest.getInstance("SHA");	 
					mditem.update(data,0,datalen);
					byte[] local = mditem.digest();//校验值
					if (memcmp(local, result.info, local.length)==0) {
						result.bUpdateSucc=true;
					}
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					result.bUpdateSucc=false;
				}
			}else {
				// BEGIN, END and empty chunks count as successful whenever communication
				// succeeded, whatever rescode holds.
				result.bUpdateSucc=true;
			}
		}
		return result;
	}
	
	
	/**
	 * Drives a whole update from updateProc: BEGIN with the total size, 1024-byte chunks tagged
	 * with their offsets, then END carrying the SHA digest of everything sent. It stops at the
	 * first step whose communication fails or whose rescode is not SUCC.
	 */
	public static UpdatePosResult UpdatePos(IUpdatePosProc updateProc)
	{
		UpdatePosResult ret=new UpdatePosResult();
		int readCount=1024;
		try {
			byte []contentBuff=new byte[readCount];
			// mdall accumulates every chunk, so its digest at END covers the full image in send
			// order.
			MessageDigest mdall = MessageDigest.getInstance("SHA");
			
			int totalSize=updateProc.totalsize();
			ret=UpdatePos(UPDATESTATUS.BEGIN, totalSize, null, 0);
			int offSet=0;
			// offSet advances by the bytes actually read. A 2500-byte image goes out as 1024, 1024
			// and 452 bytes at offsets 0, 1024 and 2048.
			while (offSet<totalSize&&ret.commResult==COMMRET.NOERROR&&ret.rescode==UPDATERESCODE.SUCC) {
				// Progress is reported before each chunk with the offset reached so far, so the
				// last call shows 2048 of 2500 in the example above.
				updateProc.UpdateProcess(offSet, totalSize);//更新进度
				int actualReadLen=updateProc.read(contentBuff, 0, readCount);//读取数据
				mdall.update(contentBuff, 0, actualReadLen);
				ret=UpdatePos(UPDATESTATUS.UPDATEING, offSet, contentBuff, actualReadLen);
				offSet+=actualReadLen;
			}
			if (ret.commResult==COMMRET.NOERROR&&ret.rescode==UPDATERESCODE.SUCC) {
				byte[] localSha=mdall.digest();
				// END is sent only if every earlier step succeeded. It carries the whole-image
				// digest in place of data.
				ret=UpdatePos(UPDATESTATUS.END, 0, localSha, localSha.length);
			}else {
				Log.v(TAG, "UpdatePos "+ret.getErrorMsg());//更新失败
			}
		} catch (IOException e) {
			// An IOException from updateProc ends the update without END; the result reports
			// OTHERERR.
			e.printStackTrace();
			ret.commResult=COMMRET.OTHERERR;
		}catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Connects, sends the leading number in audio mode, then syncs the terminal clock. The link
	 * counts as connected only if the clock sync succeeds.
	 */
	public static ConnectPosResult connectPos(String address) {
		ConnectPosResult ret=new ConnectPosResult();
		ret.bConnected=MessageComm.connect(address);
		if (ret.bConnected) {
			if (GetMode()==CONNECTMODE.AUDIO) {
				// The address string is parsed by CommAudio. When it carries leadingnumber, that
				// value is sent with a 1000 ms wait and the reply is ignored.
				Map<String, String> c=CommAudio.connectparse(address);
				if (c.containsKey("leadingnumber")) {
					// parseInt throws on non-numeric text. The short cast keeps the low 16 bits,
					// so 70000 becomes 4464.
					short leadingnumber=(short)Integer.parseInt(c.get("leadingnumber")); 
					MessageSend send=new MessageSend(7594);
					send.Add(leadingnumber);
					MessageComm.blue_comm_prc(send,1000);
				}
			}
			Date date = new Date();
			// HH gives a 24-hour clock, producing 14 digits such as 20240101134500 for a 1:45:00
			// PM time.
			SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMddHHmmss");
			String t=format1.format(date);
			
			int timeout=2000;
			SetDateTimeResult sr=SetDatetime(t,timeout);
			if (sr.commResult!=COMMRET.NOERROR) {
				// The retry formats a fresh time instead of reusing t, so the clock is not set to
				// the moment of the first attempt.
				sr=SetDatetime(format1.format(new Date()),timeout);//同步失败时再重试一次
			}
			// A failed clock sync downgrades the result to not connected and closes the link.
			ret.bConnected=sr.commResult==COMMRET.NOERROR;
			if (!ret.bConnected) {
				disconnectPos();
			}
		}
		if (GetMode()==CONNECTMODE.AUDIO) {
			// The audio rate base is reported in audio mode whether or not the connection
			// succeeded.
			ret.audioBpsBase=MfAudioRecord.getBpsBase();
		}
		Log.i(TAG, "connectPos  "+ret.bConnected);
		return ret;
	}
	public static void disconnectPos() {
		// Closes the link through MessageComm; connectPos also calls this when the clock sync
		// fails.
		MessageComm.disconnect();
		Log.i(TAG, "disconnectPos  ");
	}
	public static boolean posConnected() {
		return MessageComm.isConnected();
	}
	
	public static void CancelComm() {
		// Sets MessageComm's cancel flag; nothing in this class clears it.
		MessageComm.setcancel(true);
	}
		
	public static String SDKVer(){
		// Returns a fixed version string.
		return "MPOS_Andriod_SDK_2015042301";
	}
	
	/**
	 * Logs the arguments space-separated. Nulls appear as null, and byte arrays are printed in
	 * hex, capped at 100 bytes, so a 300-byte array shows only its first 100.
	 */
	static void testlog(Object ...varargs)
	{
		int len=varargs.length;
		StringBuffer sb=new StringBuffer();
		for (int i = 0; i < len; i++) {
			if (varargs[i]==null) {
				sb.append("null");
			}else if (varargs[i].getClass().getCanonicalName().equals("byte[]")) {
				byte[] v=(byte[]) varargs[i];
				sb.append(printHex(v,v.length>100?100:v.length));
			}else {
				sb.append(varargs[i].toString());
			}
			sb.append(" ");
		}
		Log.v("testlog", sb.toString());
	}
	
	/**
	 * Clears the terminal's AID list, then adds each hex string as raw bytes, logging every reply.
	 */
	static void testaid()
	{
		ICAidResult iar=ICAidManage(ICAIDACTION.CLEAR, null);
		testlog("ICAidManage",iar.commResult,iar.aidLen,iar.aid);
		String[] keys={
			"9F0608A000000333010101DF0101019F08020020DF1105FCF0E40800DF1205FCF8E4F880DF130500100000009F1B0400002710DF150400000000DF160100DF170100DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000",
			"9F0608A000000333010102DF0101019F08020020DF1105FCF0E40800DF1205FCF8E4F880DF130500500000009F1B0400002710DF150400000000DF160100DF170100DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000",
			"9F0608A000000333010103DF0101019F08020020DF1105FCF0E40800DF1205FCF8E4F880DF130500100000009F1B0400002710DF150400000000DF160100DF170100DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000",
			"9F0608A000000333010106DF0101019F08020020DF1105FCF0E40800DF1205FCF8E4F880DF130500100000009F1B0400002710DF150400000000DF160120DF170110DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000",
		};
		for (String key : keys) {
			int keyLen = key.length();
			// An odd-length string gets a trailing 0, so 5 characters become 6 and then 3 bytes.
			if (keyLen % 2 == 1) {
				key = key + "0";
				keyLen = key.length();
			}
			int bcdLen = (keyLen + 1) / 2;

			byte[] bcdByte = new byte[bcdLen];
			for (int i = 0; i < keyLen; i = i + 2) {
				try
				{
					// Each pair is parsed with a 0x prefix, and the byte cast wraps values above
					// 127, so FC becomes -4. A bad pair is logged and leaves that byte at 0.
					bcdByte[i / 2] = (byte) (Integer.decode(
							"0x" + key.substring(i, i + 2)).intValue());
				}catch (Exception e) {
					Log.v("error", "asc2hex error");
				}
				
			}
			iar=ICAidManage(ICAIDACTION.ADD, bcdByte);
			testlog("ICAidManage",iar.commResult,iar.aidLen,iar.aid);
		}
	}
	
	/**
	 * Copies datalen bytes of data starting at index, then packs them under tag. It returns
	 * packTlv's count, which callers add to their write offset as StartEmv does.
	 */
	static int packtlv(byte[] outbuff,int outoffsize,byte[] tag,byte[]data,int index,int datalen)
	{
		byte[] b=getByteArray(data,index,datalen);
		return Misc.packTlv(outbuff, outoffsize, tag, tag.length, b, datalen);
	}
	
	static void testcapk()
	{
		// Same flow as testaid, but for public keys: clear, then add each hex-converted string.
		ICPublicKeyResult ikr=ICPublicKeyManage(ICPUBLICKEYACTION.CLEAR, null);
		testlog("ICPublicKeyManage",ikr.commResult,ikr.publicKeyLen,ikr.publicKey);
		String keys[]={
			"9F0605A0000003339F220108DF05083230333031323330DF060101DF070101DF028190B61645EDFD5498FB246444037A0FA18C0F101EBD8EFA54573CE6E6A7FBF63ED21D66340852B0211CF5EEF6A1CD989F66AF21A8EB19DBD8DBC3706D135363A0D683D046304F5A836BC1BC632821AFE7A2F75DA3C50AC74C545A754562204137169663CFCC0B06E67E2109EBA41BC67FF20CC8AC80D7B6EE1A95465B3B2657533EA56D92D539E5064360EA4850FED2D1BFDF040103DF0314EE23B616C95C02652AD18860E48787C079E8E85A",
			
			"9F0605A0000003339F220109DF05083230333031323330DF060101DF070101DF0281B0EB374DFC5A96B71D2863875EDA2EAFB96B1B439D3ECE0B1826A2672EEEFA7990286776F8BD989A15141A75C384DFC14FEF9243AAB32707659BE9E4797A247C2F0B6D99372F384AF62FE23BC54BCDC57A9ACD1D5585C303F201EF4E8B806AFB809DB1A3DB1CD112AC884F164A67B99C7D6E5A8A6DF1D3CAE6D7ED3D5BE725B2DE4ADE23FA679BF4EB15A93D8A6E29C7FFA1A70DE2E54F593D908A3BF9EBBD760BBFDC8DB8B54497E6C5BE0E4A4DAC29E5DF040103DF0314A075306EAB0045BAF72CDD33B3B678779DE1F527",
			
			"9F0605A0000003339F22010ADF05083230333031323330DF060101DF070101DF028180B2AB1B6E9AC55A75ADFD5BBC34490E53C4C3381F34E60E7FAC21CC2B26DD34462B64A6FAE2495ED1DD383B8138BEA100FF9B7A111817E7B9869A9742B19E5C9DAC56F8B8827F11B05A08ECCF9E8D5E85B0F7CFA644EFF3E9B796688F38E006DEB21E101C01028903A06023AC5AAB8635F8E307A53AC742BDCE6A283F585F48EFDF040103DF0314C88BE6B2417C4F941C9371EA35A377158767E4E3",
			
			"9F0605A0000003339F22010BDF05083230333031323330DF060101DF070101DF0281F8CF9FDF46B356378E9AF311B0F981B21A1F22F250FB11F55C958709E3C7241918293483289EAE688A094C02C344E2999F315A72841F489E24B1BA0056CFAB3B479D0E826452375DCDBB67E97EC2AA66F4601D774FEAEF775ACCC621BFEB65FB0053FC5F392AA5E1D4C41A4DE9FFDFDF1327C4BB874F1F63A599EE3902FE95E729FD78D4234DC7E6CF1ABABAA3F6DB29B7F05D1D901D2E76A606A8CBFFFFECBD918FA2D278BDB43B0434F5D45134BE1C2781D157D501FF43E5F1C470967CD57CE53B64D82974C8275937C5D8502A1252A8A5D6088A259B694F98648D9AF2CB0EFD9D943C69F896D49FA39702162ACB5AF29B90BADE005BC157DF040103DF0314BD331F9996A490B33C13441066A09AD3FEB5F66C"
		};
		for (String key : keys) {
			int keyLen = key.length();
			if (keyLen % 2 == 1) {
				key = key + "0";
				keyLen = key.length();
			}
			// Same even-length padding and pair parsing as testaid.
			int bcdLen = (keyLen + 1) / 2;

			byte[] bcdByte = new byte[bcdLen];
			for (int i = 0; i < keyLen; i = i + 2) {
				try
				{
					bcdByte[i / 2] = (byte) (Integer.decode(
							"0x" + key.substring(i, i + 2)).intValue());
				}catch (Exception e) {
					Log.v("error", "asc2hex error");
				}
				
			}
			ikr=ICPublicKeyManage(ICPUBLICKEYACTION.ADD, bcdByte);
			testlog("ICPublicKeyManage",ikr.commResult,ikr.publicKeyLen,ikr.publicKey);
		}

	}
	
	/**
	 * Runs one sample EMV sale of 1000 with online forced: PIN if requested, tag read, MAC, online
	 * response, then EndEmv.
	 */
	static void testemv()
	{
		StartEmvResult resultStartEmv=StartEmv(1000, 0, TRANSTYPE.FUNC_SALE, ECASHPERMIT.FORBIT, EMVEXECTYPE.FULL, FORCEONLINE.YES);
		// Continues only when communication worked and the start result is neither REJECT nor
		// FAIL.
		if (resultStartEmv.commResult.equals(COMMRET.NOERROR)
				&&!resultStartEmv.execResult.equals(STARTEMVRESULT.REJECT)&&!resultStartEmv.execResult.equals(STARTEMVRESULT.FAIL))
		{
				if (resultStartEmv.onlinePinInput) {//需要联机密码，会弹出密码输入
					// Called only when the terminal asked for an online PIN. A failure here
					// returns at once.
					CalPinResult cpin=CalPin("12345678".getBytes(),"123456789012345678");
					if (!cpin.commResult.equals(COMMRET.NOERROR)) {
						return ;
					}
				}

				List<byte[]> tags=new ArrayList<byte[]>();
				tags.add(EmvTagDef.EMV_TAG_9F26_IC_AC);
				tags.add(EmvTagDef.EMV_TAG_9F27_IC_CID);
				tags.add(EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA);
				tags.add(EmvTagDef.EMV_TAG_9F37_TM_UNPNUM);
				GetEmvDataResult getREmvDataResult=GetEmvData(tags);
				if (getREmvDataResult.commResult.equals(COMMRET.NOERROR)){
					// The 512-byte buffer gets bytes 0 through 14 in its first 15 positions, and
					// the MAC covers only those 15.
					byte[]byte8583=new byte[512];
					for (int i = 0; i < 15; i++) {//第一个域填15个字节
						byte8583[i]=(byte)i;
					}
					int actual8583Len=15;
					CalMacResult macResult=CalMac(MACALG.EBC, byte8583, actual8583Len);
					if (!macResult.commResult.equals(COMMRET.NOERROR)) {
						EndEmv();
						return ;
					}
					// Response code 00 maps to an online success, sent with an empty field-55
					// block of length 0.
					String rspField39="00";
					byte[] rspField55=new byte[256];
					int rspField55Len=0;
					EmvDealOnlineRspResult emvDealResult=EmvDealOnlineRsp(rspField39.equals("00"),rspField55,rspField55Len);
					// EndEmv follows both outcomes, success or not.
					if (emvDealResult.commResult.equals(COMMRET.NOERROR)&&emvDealResult.authResult.equals(CommEnum.EMVDEALONLINERSP.SUCC)) {
						EndEmv();
						return ;
					}
					EndEmv();
					return ;
				}else {
					EndEmv();
					return ;
				}
		}
	}
	
	
	static void testloadwork()
	{
		SetKeyIndexResult skr=SetKeyIndex(KEYINDEX.INDEX0);
		testlog("SetKeyIndex",skr.commResult,skr.setResult);
		
		// 12 + 12 = 24 bytes, the exact length the SIGNALE branch of LoadWorkKey accepts.
		byte[] pinkey={(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};
		byte[] mackey={(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};
		byte[] key=new byte[pinkey.length+mackey.length];
		int ct=0;
		System.arraycopy(pinkey, 0, key, ct, pinkey.length);ct+=pinkey.length;
		System.arraycopy(mackey, 0, key, ct, mackey.length);
		
		LoadWorkKeyResult lwr=LoadWorkKey(KEYINDEX.INDEX0, WORKKEYTYPE.SIGNALE, key, key.length);
		testlog("LoadWorkKey",lwr.commResult,lwr.loadResult);
	}
	
	/**
	 * Connects, then runs CalData with a 16-byte key and 16-byte data. Both arrays have positions
	 * 1-7 and 9-15 set to 1-7, with positions 0 and 8 left 0. The result is discarded.
	 */
	public static void test(Context ct,String addr)
	{
		ConnectPosResult cor=connectPos(addr);
		testlog("connectPos",cor.bConnected);
		if (cor.bConnected) {
			byte[] key=new byte[16];
			key[1]=1;
			key[2]=2;
			key[3]=3;
			key[4]=4;
			key[5]=5;
			key[6]=6;
			key[7]=7;
			
			key[9]=1;
			key[10]=2;
			key[11]=3;
			key[12]=4;
			key[13]=5;
			key[14]=6;
			key[15]=7;
			
			byte[] bdata=new byte[16];
			bdata[1]=1;
			bdata[2]=2;
			bdata[3]=3;
			bdata[4]=4;
			bdata[5]=5;
			bdata[6]=6;
			bdata[7]=7;
			
			bdata[9]=1;
			bdata[10]=2;
			bdata[11]=3;
			bdata[12]=4;
			bdata[13]=5;
			bdata[14]=6;
			bdata[15]=7;
			
			CalData(key, bdata);
		}
	}
	
}
