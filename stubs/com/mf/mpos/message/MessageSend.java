/*
 * Stand-in for the MoreFun mPOS SDK's MessageSend: a command code and its payload. Items are
 * written back to back, numbers big-endian; LL items carry a 2-byte length first. The emulated
 * terminal in MessageComm reads the payload in the same layout.
 */
package com.mf.mpos.message;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class MessageSend {
	static final Charset CHARSET = Charset.forName("UTF-8");
	final int cmd;
	final ByteArrayOutputStream data = new ByteArrayOutputStream();

	public MessageSend(int cmd) {
		this.cmd = cmd;
	}

	public void Add(byte b) {
		data.write(b);
	}

	public void Add(byte[] b) {
		data.write(b, 0, b.length);
	}

	public void Add(String s) {
		Add(s.getBytes(CHARSET));
	}

	public void Add(short s) {
		AddInt2(s);
	}

	public void Add(int i) {
		AddInt2(i >> 16);
		AddInt2(i);
	}

	public void AddInt2(int i) {
		data.write(i >> 8);
		data.write(i);
	}

	public void AddLL(String s) {
		AddLL(s.getBytes(CHARSET));
	}

	public void AddLL(byte[] b) {
		AddLL(b, b == null ? 0 : b.length);
	}

	public void AddLL(byte[] b, int len) {
		AddInt2(len);
		if (len > 0) {
			data.write(b, 0, len);
		}
	}
}
