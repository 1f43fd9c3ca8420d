package cn.welvimex.tech.tlv;

/**
 * One BER-TLV object; tag and value are hex as they appeared in the input.
 */
public class Tlv {
	private String tag;
	private String value;

	public Tlv(String tag, String value) {
		this.tag = tag;
		this.value = value;
	}

	public String getTag() {
		return tag;
	}

	public String getValue() {
		return value;
	}
}
