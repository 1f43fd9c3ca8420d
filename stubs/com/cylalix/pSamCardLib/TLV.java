/*
 * Stand-in for the Suppay reader SDK's (type 3) com.cylalix.pSamCardLib.TLV: one tag-length-value
 * item of a reader answer, as TLVParser reads it.
 */
package com.cylalix.pSamCardLib;

public class TLV {
	private final byte[] data;

	TLV(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
