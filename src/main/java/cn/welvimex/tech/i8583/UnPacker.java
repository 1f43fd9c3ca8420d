/*
 * Decodes a packed transaction message into a list of Field objects. decode skips an 11-byte
 * header, reads field 0 and then the 8-byte bitmap as field 1, and for each set bit looks up that
 * field's row in FiledFormat and reads it with getField. All reads share one cursor, cpos[0],
 * which getField moves past each field, so fields must be read in ascending bitmap order. list2Map
 * flattens the decoded list into a map keyed by field number.
 */
package cn.welvimex.tech.i8583;

import cn.welvimex.tech.activity.util.CryptoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UnPacker {
	public static int IND_FIXED = 0;
	public static int IND_LVAR = 1;
	public static int IND_LLVAR = 2;
	public static int IND_LLLVAR = 3;
	public static int IND_LLLLVAR = 4;

	public static int TYPE_BCD = 1;
	public static int TYPE_ASCII = 2;
	public static int TYPE_BINARY = 3;

	public static int LeftPadZero = 1;
	public static int RightPadZero = 2;

	public static int BMPBytes = 8;

	/**
	 * Each row holds the field number, encoding, length indicator, fixed length and an optional
	 * pad flag; variable-length rows end after the indicator. For BCD the length counts digits,
	 * and for ASCII and binary it counts bytes.
	 */
	public static int[][] FiledFormat = {
		{0,		TYPE_BCD,		IND_FIXED,	4		},
		{1,		TYPE_BINARY,	IND_FIXED,	BMPBytes},
		{2,		TYPE_BCD,		IND_LLVAR		},
		{3,		TYPE_BCD,		IND_FIXED,	6		},
		{4,		TYPE_BCD,		IND_FIXED,	12, 	LeftPadZero},
		{11,	TYPE_BCD,		IND_FIXED,	6		},
		{12,	TYPE_BCD,		IND_FIXED,	6		},
		{13,	TYPE_BCD,		IND_FIXED,	4		},
		{14,	TYPE_BCD,		IND_FIXED,	4		},
		{15,	TYPE_BCD,		IND_FIXED,	4		},
		{22,	TYPE_BCD,		IND_FIXED,	3		},
		{25,	TYPE_BCD,		IND_FIXED,	2		},
		{26,	TYPE_BCD,		IND_FIXED,	2		},
		{32,	TYPE_BCD,		IND_LLVAR		},
		{34,	TYPE_ASCII,	IND_LLVAR		},
		{35,	TYPE_ASCII,	IND_LLVAR		},
		{36,	TYPE_ASCII,	IND_LLLVAR	},
		{37,	TYPE_ASCII,	IND_FIXED,	12	},
		{38,	TYPE_ASCII,	IND_FIXED,	6		},
		{39,	TYPE_ASCII,	IND_FIXED,	2		},
		{41,	TYPE_ASCII,	IND_FIXED,	8		},
		{42,	TYPE_ASCII,	IND_FIXED,	15	},
		{44,	TYPE_ASCII,	IND_LLVAR		},
		{48,	TYPE_ASCII,	IND_LLLVAR	},
		{49,	TYPE_ASCII,	IND_FIXED,	3		},
		{52,	TYPE_BINARY,	IND_FIXED,	8		},
		{53,	TYPE_BCD,		IND_FIXED,	16	},
		{56,	TYPE_BCD,		IND_FIXED,	6		},
		{59,	TYPE_ASCII,	IND_LLVAR		},
		{60,	TYPE_BCD,		IND_LLLVAR	},
		{61,	TYPE_BCD,		IND_LLLVAR	},
		{62,	TYPE_BINARY,	IND_LLLVAR	},
		{63,	TYPE_ASCII,	IND_LLLVAR	},
		{64,	TYPE_BINARY,	IND_FIXED,	8		},
	};
	/**
	 * decode uses only the combined length of these two arrays, 5 + 6 = 11 bytes, as the start
	 * offset.
	 */
	public static byte[] TPH = {0x60, 0x00, 0x00, 0x00, 0x05};
	public static byte[] TPDU = {0x60, 0x22, 0x00, 0x00, 0x00, 0x00};
	public static int[] getFieldFormat(int idx) throws Exception {
		// This is a linear search by field number. A number with no row throws, which stops decode
		// at the first bitmap bit that has no format.
		for(int i = 0; i < FiledFormat.length; i++) {
			if(FiledFormat[i][0] == idx) {
				return FiledFormat[i];
			}
		}
		throw new Exception();
	}

	public static int NIBBLE_2_ASCII(int nibble) {
		if(nibble > 9) {
			// Nibbles 10..15 map to 'A'..'F'; for example 12 gives (12-10)%6+0x41 = 0x43, which is
			// 'C'.
			return (nibble - 10) % 6 + 0x41;
		}else {
			return nibble + 0x30;
		}
	}
	public static Field getField(int[] format, byte[] msg, int[] cpos) throws Exception {
		Field field;
		String str = "";
		if(format[2] == IND_FIXED) {
			if(format[1] == TYPE_BCD) {
				for(int i = 0; i < format[3]; i++) {
					// Packed digits are read two per byte, high nibble first.
					if(i % 2 == 0) {
						str += (char)NIBBLE_2_ASCII((msg[cpos[0]+ (i / 2)] >> 4) & 0x0F);
					}else {
						str += (char)NIBBLE_2_ASCII(msg[cpos[0]+ (i / 2)] & 0x0F);
					}
				}
				// Odd digit counts round up, so field 22's 3 digits take 2 bytes.
				cpos[0] += (format[3] + 1) / 2;
				if(format.length == 4) {
					field = new Field(format[0], str, 0, str.length());
				}else {
					// For zero-padded rows, pos counts the leading '0' characters, so
					// "000000001000" gives 8. An all-zero value gives the full length.
					int pos = 0;
					for(int j = 0; j < format[3]; j++) {
						if(!(str.charAt(j) == '0')) {
							break;
						}
						pos++;
					}
					field = new Field(format[0], str, pos, str.length());
				}
			}else {
				// The cursor moves first, so the field's start is recovered as cpos[0]-format[3].
				cpos[0] += format[3];
				if(format[1] == TYPE_BINARY) {
					field = new Field(format[0], msg, cpos[0]-format[3], format[3]);
				}else {
					str = new String(msg, cpos[0]-format[3], format[3]);
					// When the loop ends, pos is the length of the text without its trailing
					// spaces.
					int pos = str.length();
					for(int j = str.length(); j > 0; j--) {
						if(!(str.charAt(j-1) == ' ')) {
							break;
						}
						pos--;
					}
					field = new Field(format[0], str, 0, pos);
				}
			}
		}else {
			// The length prefix takes 1 byte for LVAR and LLVAR and 2 bytes for LLLVAR and
			// LLLLVAR.
			int lenBytes = (format[2] + 1) / 2, len = 0;
			for(int i = 0; i < lenBytes; i++) {
				// Each prefix byte holds two decimal digits, so 0x01 0x23 gives 1 and then
				// 1*100+23 = 123.
				len = len * 100 + (((msg[cpos[0]] >> 4) & 0x0F) * 10) + (msg[cpos[0]] & 0x0F);
				cpos[0]++;
			}
			if(format[1] == TYPE_BCD) {
				for(int i = 0; i < len; i++) {
					if(i % 2 == 0) {
						str += (char)NIBBLE_2_ASCII((msg[cpos[0]+ (i / 2)] >> 4) & 0x0F);
					}else {
						str += (char)NIBBLE_2_ASCII(msg[cpos[0]+ (i / 2)] & 0x0F);
					}
				}
				// For variable BCD fields, len counts digits, so the cursor advances by half of
				// len, rounded up.
				cpos[0] += (len + 1) / 2;
				field = new Field(format[0], str, 0, str.length());
			}else {
				cpos[0] += len;
				if(format[1] == TYPE_ASCII) {
					String text = new String(msg, cpos[0]-len, len);
					field = new Field(format[0], text, 0, text.length());
				}else {
					field = new Field(format[0], msg, cpos[0]-len, len);
				}
			}
		}

		return field;
	}
	public static List<Field> decode(byte[] msg) throws Exception {
		int[] cpos = new int[1];
		// The cursor starts past the header at the message type.
		cpos[0] = TPH.length + TPDU.length;
		int[] format;
		List<Field> fields = new ArrayList<Field>();

		format = getFieldFormat(0);
		fields.add(getField(format, msg, cpos));

		format = getFieldFormat(1);
		Field bmp = getField(format, msg, cpos);
		bmp.print();
		fields.add(bmp);

		// Both loops run over the bitmap bytes read by getField for field 1.
		for(int i = 0; i < bmp.m_bin.length; i++) {
			for(int j = 0; j < 8; j++) {
				// Bits are tested most significant first, so bit j of byte i is field i*8+j+1, and
				// 0x80 of the first byte is field 1.
				if((bmp.m_bin[i] & ((byte)1 << (0x7-j))) != 0) {
					int no = i*8+j+1;
					// Field 1 was already read above as the bitmap, so its bit is skipped here.
					if(no % 64 == 1) continue;
					format = getFieldFormat(no);
					Field field = getField(format, msg, cpos);
					field.print();
					fields.add(field);
				}
			}
		}

		return fields;
	}

	public static HashMap list2Map(List<Field> list) {
		HashMap map = new HashMap();
		for(Iterator<Field> it=list.iterator(); it.hasNext();){
			Field field =it.next();
			// Binary fields have no string value, so they are stored as hex text.
			map.put(field.m_idx, field.m_str != null ? field.m_str :
				new String(HexCodec.hexEncode(field.m_bin, 0, field.m_bin.length)));
		}
		return map;
	}

	public static void test() throws Exception {
		String s = new String("60002383d160310031990908000020000000c0001600000130393232303031373932323131303134383939303031370011000000010030002953657175656e6365204e6f3136333036305038302d32313031313631380003303120");

		// Decodes a fixed hex sample and ignores the returned list.
		decode(CryptoUtil.hexString2ByteArray(s));
	}
}
