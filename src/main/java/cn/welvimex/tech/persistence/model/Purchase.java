package cn.welvimex.tech.persistence.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A stored sale, void or Alipay payment, keyed by its reference number. Object fields stay null
 * until set, and time and t0_Type are primitives, so a Purchase used as a queryForMatchingArgs
 * template matches only on the fields set on it.
 */
@DatabaseTable
public class Purchase implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Reference number (field 37), or the Alipay order number. */
	@DatabaseField(id = true)
	private String data37;
	/** The host's whole reply as hex. */
	@DatabaseField(dataType = DataType.LONG_STRING)
	private String data;
	/** For a void, the reply of the sale it voids, as hex. */
	@DatabaseField(dataType = DataType.LONG_STRING)
	private String originData;
	/** Card number; null for Alipay. */
	@DatabaseField
	private String data2;
	/** Amount in fen. */
	@DatabaseField
	private String data4;
	/** Trace number. */
	@DatabaseField
	private String data11;
	/** Day stored, as Utility.newObjectDay gives it. */
	@DatabaseField
	private String day;
	/** Time stored, epoch milliseconds. */
	@DatabaseField
	private long time;
	/** "1" done, "2" voided or cancelled, "3" refunded. */
	@DatabaseField
	private String state;
	/** Server path of the uploaded slip. */
	@DatabaseField
	private String path;
	/** T+0 settlement. */
	@DatabaseField
	private boolean t0_Type;
	/** Payer's Alipay account; empty for a card payment. */
	@DatabaseField
	private String alipayAccount;

	public String getData37() {
		return data37;
	}

	public void setData37(String data37) {
		this.data37 = data37;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getOriginData() {
		return originData;
	}

	public void setOriginData(String originData) {
		this.originData = originData;
	}

	public String getData2() {
		return data2;
	}

	public void setData2(String data2) {
		this.data2 = data2;
	}

	public String getData4() {
		return data4;
	}

	public void setData4(String data4) {
		this.data4 = data4;
	}

	public String getData11() {
		return data11;
	}

	public void setData11(String data11) {
		this.data11 = data11;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isT0_Type() {
		return t0_Type;
	}

	public void setT0_Type(boolean t0_Type) {
		this.t0_Type = t0_Type;
	}

	public String getAlipayAccount() {
		return alipayAccount;
	}

	public void setAlipayAccount(String alipayAccount) {
		this.alipayAccount = alipayAccount;
	}
}
