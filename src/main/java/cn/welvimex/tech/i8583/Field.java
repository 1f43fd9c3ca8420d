package cn.welvimex.tech.i8583;

import cn.welvimex.tech.activity.util.Logs;

import java.util.Map;

/**
 * Holds a field as text or bytes; each data constructor nulls the other form.
 */
public class Field {
	
	/** 字段的值 */
	public String m_str = null;
	public byte[] m_bin = null; 
	/** 用于唯一标识一个字段，字段在报文中的顺序 */
	public int m_idx;
	
	public Field(int idx){
		m_idx = idx;
	}
	
	public Field(int idx, String str, int beginIdx, int endIdx){
		m_bin = null;
		m_str = str.substring(beginIdx, endIdx);
		m_idx = idx;
	}
	
	/**
	 * Copies the bytes, so later changes to bin don't reach the field.
	 */
	public Field(int idx, byte[] bin, int offset, int len) {
		m_str = null;
		m_bin = new byte[len];
		for(int i=0; i<len; i++){
			m_bin[i] = bin[offset+i];
		}
		m_idx = idx;
	}

	public Field(int idx, String data){
		this(idx, data, 0, data.length());
	}

	/** The text of field idx of a decoded message, or missing when the message lacks the field. */
	public static String textOf(Map<Integer, Field> fields, int idx, String missing) {
		Field field = fields.get(idx);
		return null == field ? missing : field.getM_str();
	}

	/** The bytes of field idx of a decoded message, or none when the message lacks the field. */
	public static byte[] bytesOf(Map<Integer, Field> fields, int idx) {
		Field field = fields.get(idx);
		return null == field ? new byte[0] : field.getM_bin();
	}
	
	public String getM_str() {
		return m_str;
	}

	public void setM_str(String mStr) {
		m_str = mStr;
	}

	public byte[] getM_bin() {
		return m_bin;
	}

	public void setM_bin(byte[] mBin) {
		m_bin = mBin;
	}

	public int getM_idx() {
		return m_idx;
	}

	public void setM_idx(int mIdx) {
		m_idx = mIdx;
	}

	public void print(){
		Logs.v("[" + m_idx +"]:");
		// Text is logged when present, otherwise the bytes as hex, or nothing when neither is set.
		Logs.v(null != m_str ? m_str : null == m_bin ? "" : new String(HexCodec.hexEncode(m_bin, 0, m_bin.length)));
	}
}
