/*
 * Gathers the constants used when talking to the device: the COMMRET result enum, a long list of
 * transaction types, int result codes and a set of option enums. Most option enums store an int
 * code in their constructor and return it from toByte() as one byte, so the byte value depends on
 * the code and not on the constant's position. Some enums, such as COMMRET, TRANSTYPE and
 * STARTEMVRESULT, carry no code and are identified only by ordinal or name. UPDATESTATUS and
 * UPDATERESCODE convert from device values by ordinal arithmetic or string matching, and several
 * enums give a user-facing label through toDisplayName.
 */
package com.mf.mpos.pub;

public class CommEnum {

	public enum COMMRET {
		NOERROR,
		CMDNOTSUPPORT,
		PARAMSERR,
		DATALENERR,
		PARSEDATAERR,
		LRCDATAERR,
		OTHERERR,
		TIMEOUT,
		STATUS,
		CONNFAIL,
		CONNDISCONNECT,
		CANCEL;

		/**
		 * Five constants get a Chinese label; every other constant falls back to its enum name.
		 */
		public String toDisplayName() {
			return this == CANCEL ? "已取消"
					: this == CMDNOTSUPPORT ? "命令不支持"
					: this == CONNDISCONNECT ? "设备未连接"
					: this == CONNFAIL ? "连接失败"
					: this == TIMEOUT ? "接收超时"
					: name();
		}
	}
	
	public enum TRANSTYPE {
		FUNC_BALANCE,
		FUNC_SALE,
		FUNC_PREAUTH,
		FUNC_AUTHSALE,
		FUNC_AUTHSALEOFF,
		FUNC_AUTHSETTLE,
		FUNC_ADDTO_PREAUTH,
		FUNC_REFUND,
		FUNC_VOID_SALE,
		FUNC_VOID_AUTHSALE,
		FUNC_VOID_AUTHSETTLE,
		FUNC_VOID_PREAUTH,
		FUNC_VOID_REFUND,
		FUNC_OFFLINE,
		FUNC_ADJUST,
		FUNC_EP_LOAD,
		FUNC_EP_PURCHASE,

		FUNC_CASH_EP_LOAD,
		FUNC_NOT_BIND_EP_LOAD,

		FUNC_INSTALMENT,
		FUNC_VOID_INSTALMENT,
		FUNC_BONUS_IIS_SALE,
		FUNC_VOID_BONUS_IIS_SALE,
		FUNC_BONUS_ALLIANCE,
		FUNC_VOID_BONUS_ALLIANCE,
		FUNC_ALLIANCE_BALANCE,
		FUNC_ALLIANCE_REFUND,
		FUNC_INTEGRALSIGNIN,
		FUNC_QPBOC,
		FUNC_EC_PURCHASE,
		FUNC_EC_LOAD,
		FUNC_EC_LOAD_CASH,
		FUNC_EC_NOT_BIND_OUT,
		FUNC_EC_NOT_BIND_IN,
		FUNC_EC_VOID_LOAD_CASH,
		FUNC_EC_REFUND,
        FUNC_EC_BALANCE,
        FUNC_APPOINTMENT_SALE,
        FUNC_VOID_APPOINTMENT_SALE,
        FUNC_MAG_LOAD_CASH,
        FUNC_MAG_LOAD_ACCOUNT,

		FUNC_PHONE_SALE,
		FUNC_VOID_PHONE_SALE,
		FUNC_REFUND_PHONE_SALE ,
		FUNC_PHONE_PREAUTH ,
		FUNC_VOID_PHONE_PREAUTH ,
		FUNC_PHONE_AUTHSALE ,
		FUNC_PHONE_AUTHSALEOFF ,
		FUNC_VOID_PHONE_AUTHSALE ,
		FUNC_PHONE_BALANCE ,
		FUNC_ORDER_SALE,
		FUNC_VOID_ORDER_SALE,
		FUNC_ORDER_PREAUTH ,
		FUNC_VOID_ORDER_PREAUTH ,
		FUNC_ORDER_AUTHSALE ,
		FUNC_VOID_ORDER_AUTHSALE ,
		FUNC_ORDER_AUTHSALEOFF ,
		FUNC_ORDER_REFUND,
		FUNC_EMV_SCRIPE,
		FUNC_EMV_REFUND,
		FUNC_PBOC_LOG,
		FUNC_LOAD_LOG,
		FUNC_REVERSAL,
		FUNC_TC,
		FUNC_SETTLE,
		/**
		 * Because it is declared last, its ordinal equals the number of transaction types above
		 * it; new types added above it keep that true.
		 */
		COUNTTRANSTYPECOUNT
	}
	
	/**
	 * Result codes rise by one from 0x3030 up to 0x3038 for RESULT_STATUS.
	 */
	public static final int RESULT_OK = 0x3030;
	public static final int RESULT_CMD_NOT_SUPPORT = 0x3031;
	public static final int RESULT_PARAMS = 0x3032;
	public static final int RESULT_DATALEN = 0x3033;
	public static final int RESULT_FRAME = 0x3034;
	/**
	 * Same value as RESULT_FRAME, so a code of 0x3034 matches both constants.
	 */
	public static final int RESULT_PARSE_DATA = 0x3034;
	public static final int RESULT_CHECKLRC = 0x3035;
	public static final int RESULT_OTHER_ERRORS = 0x3036;
	public static final int RESULT_TIMEOUT = 0x3037;
	public static final int RESULT_STATUS = 0x3038;
	
	/**
	 * 连接设备类型
	 */
	public enum CONNECTMODE
	{
		/**
		 * 蓝牙模式
		 */
		BLUETOOTH,
		/**
		 * 音频模式
		 */
		AUDIO
	}
	
	/**
	 * 轨道类型
	 */
	public enum READCARDTRACK
	{
		/**
		 * 二磁道
		 */
		TRACK2(0x02),
		/**
		 * 三磁道
		 */
		TRACK3(0x04),
		/**
		 * 二三磁道
		 */
		COMBINED(0x06),
		/**
		 * N模式仅二磁道
		 */
		TRACK2_N(0x12),
		/**
		 * N模式仅三磁道
		 */
		TRACK3_N(0x14),
		/**
		 * N模式二三磁道
		 */
		COMBINED_N(0x16);
		
		/**
		 * Track codes combine as bits: COMBINED 0x06 is TRACK2 0x02 OR TRACK3 0x04, and each
		 * N-mode variant adds 0x10, as in TRACK2_N 0x12 = 0x10 | 0x02.
		 */
		private int m_track;
		private READCARDTRACK(int track)
		{
			this.m_track = track;
		}
		public byte toByte()
		{
			return (byte)m_track;
		}
	}
	
	/**
	 * 刷卡方式
	 *
	 */
	public enum SWIPECARDTYPE {
		/**
		 * 取消
		 */
		USERCACEL,
		/**
		 * 磁条卡
		 */
		MAGCARD,
		/**
		 * 接触IC卡
		 */
		ICCARD,
		/**
		 * 非接IC卡
		 */
		RFID,
		/**
		 * 强制接触IC卡
		 */
		FORCEIC,
		/**
		 * 超时
		 */
		TIMEOVER,
		/**
		 * 校验错误
		 */
		CHECKERR;

		/**
		 * Gives each card-entry result a Chinese label, tested in declaration order.
		 */
		public String toDisplayName() {
			return this == USERCACEL ?"用户取消"
					: this == MAGCARD ?"磁条卡"
					: this == ICCARD ?"IC卡"
					: this == RFID ?"RIID卡"
					: this == FORCEIC ?"强制使用IC卡"
					: this == TIMEOVER ?"超时"
					: this == CHECKERR ?"校验错误"
					: name();
		}
	}
	
	/**
	 * 开卡类型
	 *
	 */
	public enum OPENCARDTYPE
	{
		/**
		 * 磁条卡
		 */
		MAGCARD(0x01),
		/**
		 * IC卡
		 */
		IC(0x02),
		/**
		 * 组合方式
		 */
		COMBINED(0x03);
		
		/**
		 * COMBINED 0x03 is the bitwise OR of MAGCARD 0x01 and IC 0x02.
		 */
		private int m_type;
		private OPENCARDTYPE(int type)
		{
			this.m_type = type;
		}
		public byte toByte()
		{
			return (byte)m_type;
		}
	}
	
	/**
	 * PIN操作
	 *
	 */
	public enum POSKEYTYPE
	{
		/**
		 * 按键有效
		 */
		OK(0x00),
		/**
		 * 取消操作
		 */
		CANCEL(0x06);
		
		/**
		 * CANCEL uses 0x06 rather than the next number, so the code here is not the ordinal.
		 */
		private int m_key;
		
		private POSKEYTYPE(int key)
		{
			this.m_key = key;
		}
		
		public byte toByte()
		{
			return (byte)m_key;
		}
	}
	
	/**
	 * 密钥索引
	 *
	 */
	public enum KEYINDEX
	{
		/**
		 * 索引0
		 */
		INDEX0(0x00),
		/**
		 * 索引1
		 */
		INDEX1(0x01),
		/**
		 * 索引2
		 */
		INDEX2(0x02),
		/**
		 * 索引3
		 */
		INDEX3(0x03),
		/**
		 * 索引4
		 */
		INDEX4(0x04),
		/**
		 * 索引5
		 */
		INDEX5(0x05),
		/**
		 * 索引6
		 */
		INDEX6(0x06),
		/**
		 * 索引7
		 */
		INDEX7(0x07),
		/**
		 * 索引8
		 */
		INDEX8(0x08),
		/**
		 * 索引9
		 */
		INDEX9(0x09);
		
		/**
		 * Each index code equals the constant's ordinal, so INDEX0 through INDEX9 give 0 to 9.
		 */
		private int m_key;
		private KEYINDEX(int key)
		{
			this.m_key = key;
		}
		
		public byte toByte()
		{
			return (byte)m_key;
		}
	}
	
	/**
	 * 是否掩码显示
	 *
	 */
	public enum PANMASK
	{
		/**
		 * 无掩码
		 */
		NOMASK(0x00),
		/**
		 * PAN 中间部分掩码显示
		 */
		MASK(0x01);
		
		private int m_mask;
		private PANMASK(int mask)
		{
			this.m_mask = mask;
		}
		public byte toByte()
		{
			return (byte)m_mask;
		}
	}
	
	/**
	 * KEK类型
	 *
	 */
	public enum KEKTYPE
	{
		/**
		 * 单倍密钥长度
		 */
		SIGNALE(0x01),
		/**
		 * 双倍密钥长度
		 */
		DOUBLE(0x02);
		
		/**
		 * Codes 1 and 2 are the same as in MAINKEYTYPE and WORKKEYTYPE, so the same byte marks
		 * single or double length in all three key enums.
		 */
		private int m_kekType;
		private KEKTYPE(int kektype)
		{
			this.m_kekType = kektype;
		}
		
		public byte toByte()
		{
			return (byte)m_kekType;
		}
	}

	
	/**
	 * 主密钥类型
	 *
	 */
	public enum MAINKEYTYPE
	{
		/**
		 * 单倍密钥长度
		 */
		SIGNALE(0x01),
		/**
		 * 双倍密钥长度
		 */
		DOUBLE(0x02);
		
		private int m_mainKeyLen;
		private MAINKEYTYPE(int mainkeyType)
		{
			this.m_mainKeyLen = mainkeyType;
		}
		
		public byte toByte()
		{
			return (byte)m_mainKeyLen;
		}
	}
	
	/**
	 * 工作密钥类型
	 *
	 */
	public enum WORKKEYTYPE
	{
		/**
		 * 单倍密钥长度
		 */
		SIGNALE(0x01),
		/**
		 * 双倍密钥长度
		 */
		DOUBLE(0x02),
		/**
		 * Code 0x03, one above DOUBLE, appears only in the work-key enum.
		 */
		DOUBLEMAG(0x03);
		
		private int m_workKeyType;
		private WORKKEYTYPE(int workKeyType)
		{
			this.m_workKeyType = workKeyType;
		}
		
		public byte toByte()
		{
			return (byte)m_workKeyType;
		}
	}
	
	/**
	 * MAC算法
	 *
	 */
	public enum MACALG
	{		
		/**
		 * UCB算法
		 */
		UCB(0),
		/**
		 * X9.9算法
		 */
		X99(1),
		/**
		 * ECB算法
		 */
		EBC(2);
		
		/**
		 * Codes here start at 0, unlike the key-length enums, which start at 1.
		 */
		private int m_macAlg;
		private MACALG(int macAlg)
		{
			this.m_macAlg = macAlg;
		}
		
		public byte toByte()
		{
			return (byte)m_macAlg;
		}
	}
	
	
	/**
	 * POS状态
	 *
	 */
	public enum POSSTATUS
	{		
		/**
		 * 工作密钥下载
		 */
		WORKKEYLOAD(0x00),
		/**
		 * 下载主密钥
		 */
		MAINKEYLOAD(0x01),
		/**
		 * KEK密钥下载
		 */
		KEKLOAD(0x02),
		/**
		 * 系统默认
		 */
		DEFAULT(0xff);
		
		/**
		 * DEFAULT stores 0xff, which toByte turns into the signed byte -1, so a received byte must
		 * be compared with -1 or masked with 0xff to match it.
		 */
		private int m_status;
		private POSSTATUS(int status)
		{
			this.m_status = status;
		}
		
		public byte toByte()
		{
			return (byte)m_status;
		}
	}
	
	
	/**
	 * 主密钥加密方式
	 *
	 */
	public enum MAINKEYENCRYPT
	{		
		/**
		 * 密钥加密密钥KEK加密后密文
		 */
		KEK(0),
		/**
		 * 已有主密钥加密后密文
		 */
		MAINKEY(1),
		/**
		 * 明文
		 */
		PLAINTEXT(2),
		/**
		 * KEK_SN 加密
		 */
		KEK_SN(3);
		
		/**
		 * Codes 0 to 3 follow declaration order, so code and ordinal agree here.
		 */
		private int m_encrypt;
		private MAINKEYENCRYPT(int encrypt)
		{
			this.m_encrypt = encrypt;
		}
		
		public byte toByte()
		{
			return (byte)m_encrypt;
		}
	}
	
	
	/**
	 *联机处理结果
	 *
	 */
	public enum EMVDEALONLINERSP
	{
		/**
		 * 成功
		 */
		SUCC(0x01),
		/**
		 * 拒绝
		 */
		REJECT(0x04),
		/**
		 * 失败
		 */
		FAIL(0xff);
		
		/**
		 * FAIL 0xff becomes -1 as a Java byte, the same byte as POSSTATUS.DEFAULT.
		 */
		private int m_result;
		private EMVDEALONLINERSP(int result)
		{
			this.m_result = result;
		}
		
		public byte toByte()
		{
			return (byte)m_result;
		}
	}
	
	/**
	 * 强制联机类型
	 *
	 */
	public enum FORCEONLINE
	{
		/**
		 * 不强制联机
		 */
		NO(0x00),
		/**
		 * 强制联机
		 */
		YES(0x01);
		
		private int m_force;
		private FORCEONLINE(int type)
		{
			this.m_force = type;
		}
		
		public byte toByte()
		{
			return (byte)m_force;
		}
	}
	
	
	/**
	 * eCash禁止/允许类型
	 *
	 */
	public enum ECASHPERMIT
	{
		/**
		 * 禁止
		 */
		FORBIT(0x00),
		/**
		 * 允许
		 */
		PERMIT(0x01);
		
		private int m_permit;
		private ECASHPERMIT(int ecpermit)
		{
			this.m_permit = ecpermit;
		}
		
		public byte toByte()
		{
			return (byte)m_permit;
		}
	}
	
	/**
	 * 电源管理类型
	 *
	 */
	public enum POWERACTION
	{
		/**
		 * 关机
		 */
		POWEROFF(0x01),
		/**
		 * 休眠
		 */
		SUSPEND(0x02);
		
		private int m_action;
		private POWERACTION(int action)
		{
			this.m_action = action;
		}
		
		public byte toByte()
		{
			return (byte)m_action;
		}
	}
	
	/**
	 * 执行范围
	 *
	 */
	public enum EMVEXECTYPE
	{
		/**
		 * 全部执行
		 */
		FULL(0x6),
		/**
		 * 部分执行
		 */
		PART(0x01);
		
		/**
		 * FULL carries 0x6 and PART 0x01, so the codes do not follow declaration order.
		 */
		private int m_type;
		private EMVEXECTYPE(int type)
		{
			this.m_type = type;
		}
		
		public byte toByte()
		{
			return (byte)m_type;
		}
	}


	/**
	 * 开始EMV结果
	 *
	 */
	public enum STARTEMVRESULT
	{
		/**
		 * 成功
		 */
		SUCC,
		/**
		 * 同意支付
		 */
		ACCEPT,
		/**
		 * 交易拒绝
		 */
		REJECT,
		/**
		 * 请联机处理
		 */
		ONLINE,
		/**
		 * 交易失败
		 */
		FAIL,
		/**
		 * 请降级处理
		 */
		FALLBACK
	}



	public enum ICPUBLICKEYACTION
	{
		/**
		 * 清空
		 */
		CLEAR(0x1),
		/**
		 * 增加
		 */
		ADD(0x2),
		/**
		 * 删除指定
		 */
		DELETE(0x3),
		/**
		 * 读取所有
		 */
		READLIST(0x4),
		/**
		 * 读取指定
		 */
		READAPPOINT(0x5);

		private int m_action;
		private ICPUBLICKEYACTION(int action){
			this.m_action = action;
		}
		public byte toByte() {
			return (byte) m_action;
		}
	}

	/**
	 * Uses the same codes 1 to 5 for the same five actions as ICPUBLICKEYACTION, so the byte alone
	 * does not say which list is meant.
	 */
	public enum ICAIDACTION
	{
		/**
		 * 清空
		 */
		CLEAR(0x1),
		/**
		 * 增加
		 */
		ADD(0x2),
		/**
		 * 删除指定
		 */
		DELETE(0x3),
		/**
		 * 读取所有
		 */
		READLIST(0x4),
		/**
		 * 读取指定
		 */
		READAPPOINT(0x5);

		private int m_action;

		private ICAIDACTION(int action) {
			this.m_action = action;
		}

		public byte toByte() {
			return (byte) this.m_action;
		}
	}

	public enum UPDATESTATUS {
		/**
		 * 初始化
		 */
		BEGIN,
		/**
		 * 升级
		 */
		UPDATEING,
		/**
		 * 升级结束
		 */
		END;

		/**
		 * Reverses toByte: 1 gives BEGIN, 2 UPDATEING and 3 END; any other byte, including 0 or a
		 * negative value, throws ArrayIndexOutOfBoundsException.
		 */
		public static UPDATESTATUS frombyte(byte num) {
			UPDATESTATUS[] updatestatuss = UPDATESTATUS.values();
			return updatestatuss[num - 1];
		}

		public byte toByte() {
			// Counts from 1, so BEGIN is 1 and END is 3.
			return (byte) (ordinal() + 1);
		}

		public String toDisplayName() {
			String res = "";
			switch (this) {
				case BEGIN:
					res = "准备升级";
					break;
				case UPDATEING:
					res = "升级中";
					break;
				case END:
					res = "已完成";
					break;
			}
			return res;
		}
	}

	public enum UPDATERESCODE {
		/**
		 * 成功
		 */
		SUCC,
		/**
		 * 参数错误
		 */
		ERRPOR_PARAM,
		/**
		 * 命令错误
		 */
		ERROR_CMD,
		/**
		 * 状态错误
		 */
		ERROR_STATUS;

		/**
		 * Matches exact two-character codes: "00", "01" and "02" give the first three constants,
		 * and any other string falls through to ERROR_STATUS. A null argument throws
		 * NullPointerException from equals.
		 */
		public static UPDATERESCODE fromString(String ResCode) {
			return ResCode.equals("00") ? SUCC
					: ResCode.equals("01") ? ERRPOR_PARAM
					: ResCode.equals("02") ? ERROR_CMD
					: ERROR_STATUS;

		}

		public String toDisplayName() {
			String res = "";
			switch (this) {
				case SUCC:
					res = "成功";
					break;
				case ERRPOR_PARAM:
					res = "参数错误";
					break;
				case ERROR_CMD:
					res = "命令失败";
					break;
				case ERROR_STATUS:
					res = "非法命令序列";
					break;
			}
			return res;
		}
	}

	/**
	 * Has no byte or string conversion, so only the name or ordinal identifies a constant.
	 */
	public enum UPDATEERRORCODE {
		/**
		 * 用户取消升级
		 */
		CANCEL,

		/**
		 * 升级文件读取出错
		 */
		FILENOTFOUND,

		/**
		 * 其他错误
		 */
		OTHERERROR
	}
	
	
}
