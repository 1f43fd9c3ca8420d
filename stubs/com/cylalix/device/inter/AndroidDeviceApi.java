/*
 * Stand-in for the Suppay card reader (type 3) beneath its SDK: com.cylalix.device.inter.AndroidDeviceApi,
 * the Bluetooth link to the reader. It emulates the reader: transCommand answers the commands that
 * PSamCardApi and CombinTradeThread send, from the presented card (standin.PresentedCard).
 *   F0 D2 00 01  check card: waits for a card (until one is presented, or F0 D4 or disConnect ends
 *                the wait), then answers [type][TLVs]90 00: type 00 magstripe (01 PAN, 02 track 2,
 *                04 expiry, 05 service code) or 01 chip (01 PAN sequence number, 02 PAN, 03 IC data,
 *                04 track 2, 05 expiry). Digits are BCD, padded with F. Track 2 bytes n-9..n-2 and
 *                the IC data (EMV tags over the command's amount, date and type, padded 80 00..)
 *                are 3DES-encrypted under KEY.
 *   F0 B0 00 00  the PSAM card serial number (CSN).
 *   FE 01 01 06  the device serial number, as TLV 01.
 *   F0 D1 0x 00  the PIN the cardholder types on the reader (card.pin): 3DES_KEY(length, PIN, F..).
 *   F0 D4, F0 C3 confirm, handshake: 90 00 (F0 D4 also ends a waiting check card).
 * KEY = DES_CMK_L(CSN) || DES_CMK_R(CSN), with CMK = 3DES decryption of CMK_CIPHERTEXT under a zero
 * key, as RequestCardActivity derives it.
 */
package com.cylalix.device.inter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.cylalix.bluetooth.util.BlueToothUtil;
import com.cylalix.bluetoothsdk.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.PresentedCard;

public class AndroidDeviceApi<A, B, C> {
	/** Test secrets of this reader; CMK_CIPHERTEXT is also in RequestCardActivity. */
	private static final String CSN = "8600000000000003";
	private static final String SN = "5350000000000003";
	private static final String CMK_CIPHERTEXT = "3C4D5E6F708192A3B4C5D6E7F8091A2B";
	private static final byte[] OK = { (byte) 0x90, 0x00 };
	/** Check card or PIN entry ended without a card or PIN. */
	private static final byte[] ENDED = { (byte) 0x80, 0x27 };
	private static int atc = 0;

	private volatile boolean cancelled;
	private PresentedCard card;

	public void init(Context context, Object[] params) {
	}

	public boolean connect(BluetoothDevice device) {
		BlueToothUtil.ACL_BT_CONN_STATE = true;
		return true;
	}

	public boolean disConnect() {
		cancelled = true;
		BlueToothUtil.ACL_BT_CONN_STATE = false;
		return true;
	}

	public Object callMethod(String name, Object target, Object[] args, Class<?>[] types) {
		try {
			return target.getClass().getMethod(name, types).invoke(target, args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Sends cmd to the reader and puts its answer in resp; returns the answer's length, -1 on failure. */
	public int transCommand(byte[] cmd, int len, byte[] resp, long ms) {
		try {
			byte[] out = answer(cmd, ms);
			System.arraycopy(out, 0, resp, 0, out.length);
			return out.length;
		} catch (Exception e) {
			return -1;
		}
	}

	private byte[] answer(byte[] cmd, long ms) throws Exception {
		switch (ByteBuffer.wrap(cmd).getInt()) {
		case 0xf0d20001:
			return checkCard(cmd);
		case 0xf0b00000:
			return cat(Utils.hexString2Bytes(CSN), OK);
		case 0xfe010106:
			return cat(tlv(1, Utils.hexString2Bytes(SN)), OK);
		case 0xf0d10000:
		case 0xf0d10100:
			return pin(ms);
		case 0xf0d40000:
			cancelled = true;
			return OK;
		case 0xf0c30000:
			return OK;
		default:
			return new byte[] { 0x6d, 0x00 };
		}
	}

	private byte[] checkCard(byte[] cmd) throws Exception {
		cancelled = false;
		while ((card = PresentedCard.await(100)) == null) {
			if (cancelled) {
				return ENDED;
			}
		}
		byte[] key = key();
		byte[] track2 = bcd(card.track2.replace('=', 'D'));
		int n = track2.length;
		System.arraycopy(des3(Cipher.ENCRYPT_MODE, Arrays.copyOfRange(track2, n - 9, n - 1), key), 0, track2, n - 9, 8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!card.chip) {
			out.write(0);
			out.write(tlv(1, bcd(card.pan)));
			out.write(tlv(2, track2));
			out.write(tlv(4, bcd(card.expiry)));
			out.write(tlv(5, bcd(card.serviceCode)));
		} else {
			out.write(1);
			out.write(tlv(1, new byte[] { (byte) Integer.parseInt(card.seq) }));
			out.write(tlv(2, bcd(card.pan)));
			out.write(tlv(3, des3(Cipher.ENCRYPT_MODE, pad(icData(cmd)), key)));
			out.write(tlv(4, track2));
			out.write(tlv(5, bcd(card.expiry)));
		}
		out.write(OK);
		return out.toByteArray();
	}

	/**
	 * The chip's field 55 data for the command's amount (bytes 5-10), date (11-13) and transaction
	 * type (17), with an ARQC (9F26) computed over them under the card key (card.key).
	 */
	private byte[] icData(byte[] cmd) throws Exception {
		byte[] un = new byte[4];
		new SecureRandom().nextBytes(un);
		atc++;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(tlv(0x9f02, Arrays.copyOfRange(cmd, 5, 11)));
		data.write(tlv(0x9f03, new byte[6]));
		data.write(tlv(0x9f1a, new byte[] { 0x01, 0x56 }));
		data.write(tlv(0x95, new byte[5]));
		data.write(tlv(0x5f2a, new byte[] { 0x01, 0x56 }));
		data.write(tlv(0x9a, Arrays.copyOfRange(cmd, 11, 14)));
		data.write(tlv(0x9c, new byte[] { cmd[17] }));
		data.write(tlv(0x9f37, un));
		data.write(tlv(0x82, new byte[] { 0x7c, 0x00 }));
		data.write(tlv(0x9f36, new byte[] { (byte) (atc >> 8), (byte) atc }));
		byte[] cardKey = Utils.hexString2Bytes(PresentedCard.get("card.key", "0123456789ABCDEFFEDCBA9876543210"));
		Cipher cbc = Cipher.getInstance("DESede/CBC/NoPadding");
		cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cat(cardKey, Arrays.copyOf(cardKey, 8)), "DESede"), new IvParameterSpec(new byte[8]));
		byte[] mac = cbc.doFinal(pad(data.toByteArray()));
		return cat(tlv(0x9f26, Arrays.copyOfRange(mac, mac.length - 8, mac.length)), tlv(0x9f27, new byte[] { (byte) 0x80 }), data.toByteArray());
	}

	private byte[] pin(long ms) throws Exception {
		String pin = card == null ? "" : card.pin;
		if (pin.isEmpty()) {
			Thread.sleep(ms);
			return ENDED;
		}
		String block = String.format("%02X", pin.length()) + pin + "FFFFFFFFFFFFFF";
		return cat(des3(Cipher.ENCRYPT_MODE, Utils.hexString2Bytes(block.substring(0, 16)), key()), OK);
	}

	private static byte[] key() throws Exception {
		byte[] cmk = des3(Cipher.DECRYPT_MODE, Utils.hexString2Bytes(CMK_CIPHERTEXT), new byte[16]);
		byte[] csn = Utils.hexString2Bytes(CSN);
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cmk, 0, 8, "DES"));
		byte[] left = des.doFinal(csn);
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cmk, 8, 8, "DES"));
		return cat(left, des.doFinal(csn));
	}

	/** 2-key 3DES (ECB) with a 16-byte key. */
	private static byte[] des3(int mode, byte[] data, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(cat(key, Arrays.copyOf(key, 8)), "DESede"));
		return cipher.doFinal(data);
	}

	/** Pads with 80 and then 00 to a multiple of 8 bytes. */
	private static byte[] pad(byte[] data) {
		byte[] out = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
		out[data.length] = (byte) 0x80;
		return out;
	}

	private static byte[] bcd(String digits) {
		return Utils.hexString2Bytes(digits.length() % 2 == 0 ? digits : digits + "F");
	}

	private static byte[] tlv(int tag, byte[] value) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (tag > 0xff) {
			out.write(tag >> 8);
		}
		out.write(tag);
		if (value.length > 0x7f) {
			out.write(0x81);
		}
		out.write(value.length);
		out.write(value);
		return out.toByteArray();
	}

	private static byte[] cat(byte[]... parts) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p);
		}
		return out.toByteArray();
	}
}
