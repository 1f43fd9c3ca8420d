/*
 * Stand-in for the MoreFun mPOS SDK's MessageComm, the link beneath Controler. Instead of
 * framing commands onto the audio or Bluetooth link, it hands each command to an emulated
 * terminal that answers in the order Controler reads the reply: open the card reader (waits for
 * the card presented through standin.PresentedCard), read the magstripe, start EMV, get EMV data,
 * end EMV, reset, set the clock and read the terminal info. Until connect it answers
 * CONNDISCONNECT; other commands get CMDNOTSUPPORT.
 * Properties (system or stubs/card.properties, see PresentedCard): mf.sn, the terminal serial
 * (default "MF" + 13 digits taken from the connect address); card.aid (default A000000333010101);
 * card.key, the card's 16-byte 3DES key in hex for the cryptogram 9F26.
 */
package com.mf.mpos.message;

import android.content.Context;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.CONNECTMODE;
import com.mf.mpos.pub.CommEnum.PANMASK;
import com.mf.mpos.pub.CommEnum.POSSTATUS;
import com.mf.mpos.pub.CommEnum.STARTEMVRESULT;
import com.mf.mpos.pub.CommEnum.SWIPECARDTYPE;
import com.mf.mpos.util.MFUtils;
import com.mf.mpos.util.Misc;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.PresentedCard;

public class MessageComm {
	private static final int DEFAULT_TIMEOUT = 20000;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static CONNECTMODE mode;
	private static volatile boolean connected;
	private static volatile boolean cancel;
	private static volatile int resets;
	private static String address = "";
	private static long clockOffset;
	private static int atc;
	/** The card found by the last open of the reader. */
	private static volatile PresentedCard card;
	/** EMV data of the running transaction, by upper-case hex tag; null outside EMV. */
	private static volatile Map<String, byte[]> emv;

	public static void init(Context ct, CONNECTMODE type) {
		mode = type;
	}

	public static void destory() {
		disconnect();
		mode = null;
	}

	public static CONNECTMODE getmode() {
		return mode;
	}

	public static boolean connect(String addr) {
		address = addr == null ? "" : addr;
		connected = mode != null;
		return connected;
	}

	public static void disconnect() {
		connected = false;
	}

	public static boolean isConnected() {
		return connected;
	}

	public static void setcancel(boolean b) {
		cancel = b;
	}

	public static MessageRecv blue_comm_prc(MessageSend send) {
		return blue_comm_prc(send, DEFAULT_TIMEOUT);
	}

	public static MessageRecv blue_comm_prc(MessageSend send, int timeout) {
		cancel = false;
		if (!connected) {
			return new MessageRecv(COMMRET.CONNDISCONNECT, null);
		}
		MessageRecv in = new MessageRecv(COMMRET.NOERROR, send.data.toByteArray());
		MessageSend out = new MessageSend(send.cmd);
		try {
			switch (send.cmd) {
			case 53537:
				return openCardReader(in, timeout);
			case 53538:
				readMagcard(in, out);
				break;
			case 7173:
				startEmv(in, out);
				break;
			case 7172:
				if (emv == null) {
					return new MessageRecv(COMMRET.STATUS, null);
				}
				getEmvData(in, out);
				break;
			case 7175:
				emv = null;
				break;
			case 7432:
				resets++;
				card = null;
				emv = null;
				out.Add((byte) 0);
				break;
			case 7428:
				Date set = new SimpleDateFormat("yyyyMMddHHmmss").parse(in.readString(14));
				clockOffset = set.getTime() - System.currentTimeMillis();
				break;
			case 7594:
				break;
			case 61697:
				String sn = sn();
				out.Add(Misc.fillstr(sn, " ", 15, 1));
				out.Add(POSSTATUS.DEFAULT.toByte());
				out.Add((byte) 0);
				out.AddLL("MF-EMU 1.0");
				out.AddLL("");
				out.AddLL("");
				break;
			default:
				return new MessageRecv(COMMRET.CMDNOTSUPPORT, null);
			}
		} catch (Exception e) {
			return new MessageRecv(COMMRET.PARSEDATAERR, null);
		}
		return new MessageRecv(COMMRET.NOERROR, out.data.toByteArray());
	}

	private static String sn() {
		String digits = Misc.fillstr(address.replaceAll("\\D", ""), "0", 13, 0);
		return PresentedCard.get("mf.sn", "MF" + digits.substring(digits.length() - 13));
	}

	/**
	 * Waits for a card of an allowed kind (mode bits: 1 magstripe, 2 chip) until the terminal's
	 * own timeout (payload, seconds), which it reports as TIMEOVER, or the host's, which ends
	 * the exchange with TIMEOUT; a reset, a cancel or a disconnect also end it.
	 */
	private static MessageRecv openCardReader(MessageRecv in, int timeout) throws InterruptedException {
		int allowed = in.readByte();
		long now = System.currentTimeMillis();
		long deviceEnd = now + (in.readByte() & 0xFF) * 1000L;
		long hostEnd = now + timeout;
		int reset = resets;
		card = null;
		emv = null;
		SWIPECARDTYPE type = null;
		while (type == null) {
			if (cancel) {
				return new MessageRecv(COMMRET.CANCEL, null);
			}
			if (!connected) {
				return new MessageRecv(COMMRET.CONNDISCONNECT, null);
			}
			if (resets != reset || System.currentTimeMillis() >= hostEnd && hostEnd <= deviceEnd) {
				return new MessageRecv(COMMRET.TIMEOUT, null);
			}
			if (System.currentTimeMillis() >= deviceEnd) {
				type = SWIPECARDTYPE.TIMEOVER;
				break;
			}
			PresentedCard c = PresentedCard.await(50);
			if (c != null && ((c.chip ? 2 : 1) & allowed) != 0) {
				card = c;
				type = c.chip ? SWIPECARDTYPE.ICCARD : SWIPECARDTYPE.MAGCARD;
			}
		}
		return new MessageRecv(COMMRET.NOERROR, new byte[] {(byte) type.ordinal()});
	}

	/**
	 * Status 0, PAN (masked as 6+4 when asked), expiry YYMM in BCD, service code (3 ASCII
	 * bytes), a reserved byte, 00 (PIN must be entered), track 2 and track 3 in BCD with D for
	 * '=', 8 random bytes. Status 1 when no magstripe was swiped.
	 */
	private static void readMagcard(MessageRecv in, MessageSend out) {
		int tracks = in.readByte();
		boolean mask = in.readByte() == PANMASK.MASK.toByte();
		PresentedCard c = card;
		if (c == null || c.chip) {
			out.Add((byte) 1);
			return;
		}
		String pan = c.pan;
		if (mask && pan.length() > 10) {
			pan = pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "*") + pan.substring(pan.length() - 4);
		}
		out.Add((byte) 0);
		out.AddLL(pan);
		out.Add(Misc.asc2hex(c.expiry, 0, 4, 0));
		out.Add(c.serviceCode);
		out.Add((byte) 0);
		out.Add((byte) 0);
		out.AddLL((tracks & 0x02) != 0 ? bcd(c.track2) : null);
		out.AddLL((byte[]) null);
		out.Add(random(8));
	}

	/**
	 * Takes 9F02, 9F03 and 9C from the host's TLV, reads the inserted chip card and has it ask
	 * to go online: the card's data, the terminal's (date from its clock, TVR, country, currency,
	 * terminal id) and an ARQC over them. Replies [STARTEMVRESULT ordinal][online PIN flag 0].
	 */
	private static void startEmv(MessageRecv in, MessageSend out) throws Exception {
		Map<String, byte[]> host = tlv(in.readLLByte(), true);
		in.readByte();
		in.readByte();
		boolean forceOnline = in.readByte() == 1;
		PresentedCard c = card;
		if (c == null || !c.chip) {
			out.Add((byte) STARTEMVRESULT.FAIL.ordinal());
			out.Add((byte) 0);
			return;
		}
		Map<String, byte[]> d = new LinkedHashMap<String, byte[]>(host);
		Calendar exp = Calendar.getInstance();
		exp.set(2000 + Integer.parseInt(c.expiry.substring(0, 2)), Integer.parseInt(c.expiry.substring(2, 4)) - 1, 1);
		String sn = sn();
		String seq = Misc.fillstr(c.seq, "0", 2, 0);
		put(d, "4F", PresentedCard.get("card.aid", "A000000333010101"));
		put(d, "5A", c.pan);
		put(d, "57", c.track2);
		put(d, "5F24", c.expiry + exp.getActualMaximum(Calendar.DAY_OF_MONTH));
		put(d, "5F30", Misc.fillstr(c.serviceCode, "0", 4, 0));
		put(d, "5F34", seq.substring(seq.length() - 2));
		put(d, "82", "7C00");
		put(d, "9F36", String.format("%04X", ++atc & 0xFFFF));
		put(d, "95", forceOnline ? "0000000800" : "0000000000");
		put(d, "9A", new SimpleDateFormat("yyMMdd").format(new Date(System.currentTimeMillis() + clockOffset)));
		put(d, "9B", "E800");
		put(d, "9F1A", "0156");
		put(d, "5F2A", "0156");
		put(d, "9F1C", MFUtils.printHex(sn.substring(sn.length() - 8).getBytes(MessageSend.CHARSET), 8));
		d.put("9F37", random(4));
		put(d, "9F27", "80");
		d.put("9F26", cryptogram(d, PresentedCard.get("card.key", "00112233445566778899AABBCCDDEEFF")));
		emv = d;
		out.Add((byte) STARTEMVRESULT.ONLINE.ordinal());
		out.Add((byte) 0);
	}

	/**
	 * Splits the concatenated tags and returns each one the terminal holds, once, as BER-TLV;
	 * then the TLV length (2 bytes) and 8 random bytes.
	 */
	private static void getEmvData(MessageRecv in, MessageSend out) {
		byte[] buf = new byte[2048];
		int len = 0;
		for (String tag : tlv(in.readLLByte(), false).keySet()) {
			byte[] value = emv.get(tag);
			if (value != null) {
				len += Misc.packTlv(buf, len, Misc.asc2hex(tag, 0, tag.length(), 0), tag.length() / 2, value, value.length);
			}
		}
		out.AddLL(buf, len);
		out.AddInt2(len);
		out.Add(random(8));
	}

	/**
	 * ARQC: 3DES CBC MAC (ISO 9797-1 padding method 2) under the card key over amount, other
	 * amount, country, TVR, currency, date, type, unpredictable number, AIP and ATC.
	 */
	private static byte[] cryptogram(Map<String, byte[]> d, String keyHex) throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (String tag : new String[] {"9F02", "9F03", "9F1A", "95", "5F2A", "9A", "9C", "9F37", "82", "9F36"}) {
			byte[] v = d.get(tag);
			if (v != null) {
				data.write(v);
			}
		}
		data.write(0x80);
		while (data.size() % 8 != 0) {
			data.write(0);
		}
		byte[] key = Misc.asc2hex(keyHex + keyHex.substring(0, 16), 0, 48, 0);
		Cipher des = Cipher.getInstance("DESede/CBC/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
		byte[] mac = des.doFinal(data.toByteArray());
		return Misc.getByteArray(mac, mac.length - 8, 8);
	}

	/**
	 * BER-TLV data (or, when values is false, a bare list of tags) by upper-case hex tag.
	 */
	private static Map<String, byte[]> tlv(byte[] b, boolean values) {
		Map<String, byte[]> m = new LinkedHashMap<String, byte[]>();
		int i = 0;
		while (i < b.length) {
			int start = i;
			if ((b[i++] & 0x1F) == 0x1F) {
				while ((b[i++] & 0x80) != 0) {
				}
			}
			String tag = MFUtils.printHex(Misc.getByteArray(b, start, i - start), i - start);
			byte[] value = null;
			if (values) {
				int len = b[i++] & 0xFF;
				if (len > 0x80) {
					int n = len & 0x7F;
					for (len = 0; n > 0; n--) {
						len = len << 8 | b[i++] & 0xFF;
					}
				}
				value = Misc.getByteArray(b, i, len);
				i += len;
			}
			if (!m.containsKey(tag)) {
				m.put(tag, value);
			}
		}
		return m;
	}

	/** Stores hex digits as bytes, padded with F to whole bytes (compressed numeric). */
	private static void put(Map<String, byte[]> d, String tag, String hex) {
		d.put(tag, bcd(hex));
	}

	private static byte[] bcd(String s) {
		String h = s.replace('=', 'D');
		return Misc.asc2hex(h.length() % 2 == 1 ? h + "F" : h, 0, h.length() + h.length() % 2, 0);
	}

	private static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}
}
