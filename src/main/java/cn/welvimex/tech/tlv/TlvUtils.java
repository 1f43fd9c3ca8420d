package cn.welvimex.tech.tlv;

import java.util.ArrayList;
import java.util.List;

public class TlvUtils {
	/**
	 * Splits a sequence of BER-TLV objects given as hex. A tag whose first byte has the low five
	 * bits set goes on while its bytes have the top bit set; a length above 0x80 gives the count of
	 * the length bytes that follow. Tags and values keep the case of the input.
	 */
	public static List<Tlv> builderTlvList(String hex) {
		List<Tlv> list = new ArrayList<Tlv>();
		int pos = 0;
		try {
			while (pos < hex.length()) {
				int start = pos;
				boolean more = (readByte(hex, pos) & 0x1F) == 0x1F;
				pos += 2;
				while (more) {
					more = (readByte(hex, pos) & 0x80) != 0;
					pos += 2;
				}
				String tag = hex.substring(start, pos);
				int len = readByte(hex, pos);
				pos += 2;
				if (len > 0x80) {
					int count = len & 0x7F;
					len = Integer.parseInt(hex.substring(pos, pos + count * 2), 16);
					pos += count * 2;
				}
				list.add(new Tlv(tag, hex.substring(pos, pos + len * 2)));
				pos += len * 2;
			}
		} catch (IndexOutOfBoundsException e) {
			// An object cut short ends the list; the complete ones before it are kept.
		}
		return list;
	}

	private static int readByte(String hex, int pos) {
		return Integer.parseInt(hex.substring(pos, pos + 2), 16);
	}
}
