/*
 * Mutable holder pairing a 4-byte tag buffer and a 1024-byte data buffer with separate int length
 * fields.
 */
package com.mf.mpos.pub;

public class EmvTlvData {
	public byte[] tag = new byte[4];
	public byte[] data = new byte[1024];
	public int tagLen;
	public int dataLen;
}
