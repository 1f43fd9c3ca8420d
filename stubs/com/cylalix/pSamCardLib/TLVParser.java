/*
 * Stand-in for the Suppay reader SDK's (type 3) com.cylalix.pSamCardLib.TLVParser. Reads the TLV
 * items of a reader answer: a 1-byte tag, a BER length (one byte below 0x80, else 0x8n and n
 * length bytes), then the value. Items whose tag is not in the given list are skipped; a length
 * that runs past the end gives null. The reader stand-in (AndroidDeviceApi) writes this format.
 */
package com.cylalix.pSamCardLib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TLVParser {
	private final byte[] tags;

	public TLVParser(byte[] tags) {
		this.tags = tags;
	}

	public TLV[] getTLVs(byte[] buf) {
		List<TLV> list = new ArrayList<TLV>();
		int i = 0;
		try {
			while (i < buf.length) {
				byte tag = buf[i++];
				int len = buf[i++] & 0xff;
				if ((len & 0x80) != 0) {
					int n = len & 0x7f;
					for (len = 0; n > 0; n--) {
						len = (len << 8) | (buf[i++] & 0xff);
					}
				}
				if (i + len > buf.length) {
					return null;
				}
				if (isWanted(tag)) {
					list.add(new TLV(Arrays.copyOfRange(buf, i, i + len)));
				}
				i += len;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
		return list.toArray(new TLV[list.size()]);
	}

	private boolean isWanted(byte tag) {
		for (byte t : tags) {
			if (t == tag) {
				return true;
			}
		}
		return false;
	}
}
