/*
 * Builds and parses ISO 8583 style messages: a BCD message type, an 8-byte bitmap, then data
 * fields laid out by the FiledFormat table. encode walks a Field list, sets one bitmap bit per
 * index and writes the fields in ascending index order through setField. It then prefixes a 2-byte
 * length, TPDU and TPH. decode reverses this: it skips that prefix and reads the type and bitmap,
 * then calls getField for each set bit, passing a shared one-element offset array as the read
 * cursor. getMackey and getPinkey decode a hex response and recover a working key from field 62.
 */
package cn.welvimex.tech.i8583;

import cn.welvimex.tech.activity.util.CryptoUtil;
import cn.welvimex.tech.activity.util.DESede;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.activity.util.Template;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ManagePacker {

    /**
     * Length indicators: the value is the number of decimal digits in the length prefix, so the
     * prefix takes (n+1)/2 BCD bytes, e.g. LLVAR is 1 byte and LLLVAR is 2.
     */
    public static int IND_FIXED = 0;
    public static int IND_LVAR = 1;
    public static int IND_LLVAR = 2;
    public static int IND_LLLVAR = 3;
    public static int IND_LLLLVAR = 4;

    /**
     * Value encodings: BCD packs two digits per byte, ASCII keeps one character per byte, BINARY
     * copies raw bytes.
     */
    public static int TYPE_BCD = 1;
    public static int TYPE_ASCII = 2;
    public static int TYPE_BINARY = 3;

    /**
     * 左补0;
     */
    public static int LeftPadZero = 1;

    /**
     * BMP bytes count;
     */

    static public int BMPBytes = 8;

    /**
     * Each row is {index, type, length indicator, fixed length, optional LeftPadZero}; the fourth
     * column exists only for IND_FIXED rows. Row 1 takes BMPBytes' value when the class loads, so
     * changing BMPBytes later resizes encode's bitmap but not field 1.
     */
    public static int[][] FiledFormat =
            {
                    { 0, TYPE_BCD, IND_FIXED, 4 },
                    { 1, TYPE_BINARY, IND_FIXED, BMPBytes },
                    { 2, TYPE_BCD, IND_LLVAR },
                    { 3, TYPE_BCD, IND_FIXED, 6 },
                    { 4, TYPE_BCD, IND_FIXED, 12, LeftPadZero },
                    { 11, TYPE_BCD, IND_FIXED, 6 },
                    { 12, TYPE_BCD, IND_FIXED, 6 },
                    { 13, TYPE_BCD, IND_FIXED, 4 },
                    { 14, TYPE_BCD, IND_FIXED, 4 },
                    { 15, TYPE_BCD, IND_FIXED, 4 },
                    { 22, TYPE_BCD, IND_FIXED, 3 },
                    { 23, TYPE_BCD, IND_FIXED, 3 },
                    { 25, TYPE_BCD, IND_FIXED, 2 },
                    { 26, TYPE_BCD, IND_FIXED, 2 },
                    { 32, TYPE_BCD, IND_LLVAR },
                    { 34, TYPE_ASCII, IND_LLVAR },
                    { 35, TYPE_ASCII, IND_LLVAR },
                    { 36, TYPE_ASCII, IND_LLLVAR },
                    { 37, TYPE_ASCII, IND_FIXED, 12 },
                    { 38, TYPE_ASCII, IND_FIXED, 6 },
                    { 39, TYPE_ASCII, IND_FIXED, 2 },
                    { 41, TYPE_ASCII, IND_FIXED, 8 },
                    { 42, TYPE_ASCII, IND_FIXED, 15 },
                    { 44, TYPE_ASCII, IND_LLVAR },
                    { 48, TYPE_ASCII, IND_LLLVAR },
                    { 49, TYPE_ASCII, IND_FIXED, 3 },
                    { 52, TYPE_BINARY, IND_FIXED, 8 },
                    { 53, TYPE_BCD, IND_FIXED, 16 },
                    { 54, TYPE_BCD, IND_LLVAR },
                    { 55, TYPE_BINARY, IND_LLLVAR },
                    { 56, TYPE_BCD, IND_FIXED, 6 },
                    { 59, TYPE_ASCII, IND_LLVAR },
                    { 60, TYPE_ASCII, IND_LLLVAR },
                    { 61, TYPE_ASCII, IND_LLLVAR },
                    { 62, TYPE_ASCII, IND_LLLVAR },
                    { 63, TYPE_ASCII, IND_LLLVAR },
                    { 64, TYPE_BINARY, IND_FIXED, 8 },

            };

    /**
     * Linear search by the first column, not by array position; an index with no row is printed
     * and rejected, so decode fails on any bitmap bit missing from the table.
     */
    public static int[] getFieldFormat(int index) throws Exception {
        for (int i = 0; i < FiledFormat.length; i++) {
            if (FiledFormat[i][0] == index) {
                return FiledFormat[i];
            }
        }
        System.out.println(index);
        throw new Exception("illegal index");
    }

    /**
     * Only its length is used, by decode, to skip the 2-byte length prefix that encode writes.
     */
    public static byte[] Len = { 0, 0 };

    public static byte[] TPDU = { };

    /**
     * Written after TPDU in every encoded message; decode skips TPH.length bytes, so sender and
     * receiver must agree on its size.
     */
    public static byte[] TPH = { 0x01, 0x02, 0x00, 0x00, 0x00, 0x00 };

    /**
     * Maps '0'-'9' to 0-9 and 'A'-'F' or 'a'-'f' to 10-15; other characters are folded into 0-15
     * by the modulo rather than rejected, e.g. 'g' gives 10.
     */
    public static int ASCII_2_NIBBLE(int c) {
        return c >= 'a' ? (c - 'a') % 6 + 10
                : (c >= 'A' ? ((c - 'A') % 6 + 10) : (c - '0') % 10);
    }

    /**
     * Inverse of ASCII_2_NIBBLE for 0-15, producing upper-case letters for 10-15.
     */
    public static int NIBBLE_2_ASCII(int nibble) {
        return nibble > 9 ? (nibble - 10) % 6 + 'A' : (nibble + '0');
    }

    /**
     * Writes one field to os according to its table row: fixed fields are padded or truncated to
     * their size, variable fields get a BCD length prefix of (indicator+1)/2 bytes followed by the
     * value.
     */
    public static void setField(Field field, OutputStream os) throws Exception {
        int[] format = getFieldFormat(field.m_idx);

        if (format[2] == IND_FIXED) {
            if (format[1] == TYPE_BCD) {
                // Digits are packed two per byte, so an odd length such as 3 still takes 2 bytes;
                // the array starts at zero so unused nibbles stay 0.
                byte[] data = new byte[(format[3] + 1) / 2];
                int i;
                for (i = 0; i < data.length; i++) {
                    data[i] = 0;
                }
                // Left padding fills from the last byte backwards: for field 4 (12 digits, 6
                // bytes) the value "123" becomes 00 00 00 00 01 23, and digits beyond 12 are
                // dropped from the left.
                if (format.length == 5 && format[4] == LeftPadZero) {
                    int offset = data.length - 1;
                    for (i = field.m_str.length() - 1; i >= 0 && offset >= 0; i--) {
                        int c = field.m_str.charAt(i);
                        if ((field.m_str.length() - 1 - i) % 2 == 0) {
                            data[offset] |= ASCII_2_NIBBLE(c) & 0x0F;
                        } else {
                            data[offset--] |= ASCII_2_NIBBLE(c) << 4;
                        }
                    }
                } else {
                    // Without padding, digits are packed from the left: "123" in a 4-digit field
                    // gives 12 30, and the trailing zero nibble comes from the zeroed array.
                    int offset = 0;
                    for (int j = 0; j < field.m_str.length()
                            && offset < data.length; j++) {
                        int c = field.m_str.charAt(j);
                        if (j % 2 == 1) {
                            data[offset++] |= ASCII_2_NIBBLE(c) & 0x0F;
                        } else {
                            data[offset] |= ASCII_2_NIBBLE(c) << 4;
                        }
                    }
                }
                os.write(data);
            } else {
                byte[] data = new byte[format[3]];
                int i;
                if (format[1] == TYPE_BINARY) {
                    for (i = 0; i < data.length; i++) {
                        data[i] = 0;
                    }

                    // Binary values shorter than the fixed size are zero-filled on the right;
                    // longer ones are cut to the size.
                    System.arraycopy(field.m_bin, 0, data, 0,
                            field.m_bin.length > data.length ? data.length
                                    : field.m_bin.length);
                } else {
                    // ASCII values are space-filled on the right and cut to the size; getField
                    // strips the trailing spaces again.
                    for (i = 0; i < data.length; i++) {
                        data[i] = ' ';
                    }
                    byte[] bytes = field.m_str.getBytes("ISO-8859-1");

                    System.arraycopy(bytes, 0, data, 0, bytes.length > data.length ? data.length : bytes.length);
                }
                os.write(data);
            }
        } else {
            if (format[1] == TYPE_BCD) {
                int varLen = field.m_str.length();
                // For BCD the prefix counts digits, not bytes: "12345" under LLVAR gives prefix
                // 0x05 then 12 34 50.
                os.write(numToBCD(varLen, (format[2] + 1) / 2));
                byte[] data = new byte[(varLen + 1) / 2];
                int offset = 0;
                for (int i = 0; i < field.m_str.length() && offset < data.length; i++) {
                    int c = field.m_str.charAt(i);
                    if (i % 2 == 1) {
                        data[offset++] |= ASCII_2_NIBBLE(c) & 0x0F;
                    } else {
                        data[offset] |= ASCII_2_NIBBLE(c) << 4;
                    }

                }
                os.write(data);
            } else if (format[1] == TYPE_BINARY) {
                int varLen = field.m_bin.length;
                if (format[0] == 62 ) {
                    os.write(numToBCD(varLen * 2, (format[2] + 1) / 2));
                } else {
                    os.write(numToBCD(varLen, (format[2] + 1) / 2));
                }
                os.write(field.m_bin);
            } else {
                // For ASCII the prefix counts ISO-8859-1 bytes, which equals the character count
                // for that charset.
                byte[] tmp = field.m_str.getBytes("ISO-8859-1");
                int varLen = tmp.length;
                os.write(numToBCD(varLen, (format[2] + 1) / 2));
                os.write(tmp);
            }
        }
    }

    /**
     * Returns length(2) + TPDU + TPH + type + bitmap + fields. A non-null mak only sets the field
     * 64 bit; its bytes are never read here.
     */
    public static byte[] encode(List<Field> list, byte[] mak) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        List<Integer> sort = new ArrayList<Integer>();
        Map<Integer, Field> map = new HashMap<Integer, Field>();
        Iterator iter = list.iterator();
        byte[] bmp = new byte[BMPBytes];
        int i;

        for (i = 0; i < bmp.length; i++) {
            bmp[i] = 0;
        }

        while (iter.hasNext()) {
            Field field = (Field) iter.next();
            int idx = field.m_idx;

            // The message type is written as soon as it is met, which still puts it first because
            // the bitmap and other fields are written after the loop.
            if (idx == 0) {
                setField(field, bos);
            } else if (idx <= BMPBytes * 8
                    && (idx % (BMPBytes * 8) != 1)) {
                // Only indexes 2-64 are kept; index 1 and anything above 64 are silently dropped.
                // Bit for index n is bit 7-(n-1)%8 of byte (n-1)/8, e.g. field 11 sets 0x20 in
                // byte 1.
                sort.add(idx);
                map.put(idx, field);
                idx--;
                bmp[idx / 8] |= 1 << 7 - idx % 8;
            }
        }

        // Sets bit 64 so a MAC field is announced even when the list has no field 64.
        if (mak != null) {
            bmp[BMPBytes - 1] |= 1;
        }
        // The bitmap goes out as field 1 (fixed binary, 8 bytes), so it must be complete before
        // any data field is written.
        Field field = new Field(1);
        field.m_bin = bmp;
        setField(field, bos);
        // Sorting makes the field order match the bitmap bit order that decode follows, whatever
        // order the list had.
        Collections.sort(sort);
        iter = sort.iterator();
        while (iter.hasNext()) {
            int idx = (Integer) iter.next();
            Field field1 = map.get(idx);
            setField(field1, bos);
        }
        byte[] data = bos.toByteArray();
        bos = new ByteArrayOutputStream();
        // The length counts TPDU, TPH and body but not the 2 length bytes themselves; e.g. 300
        // bytes is written as 0x01 0x2C.
        int msgLength = TPDU.length + TPH.length + data.length;
        bos.write((byte) Math.floor(msgLength / 0x100));
        // The cast binds before the modulo, but write keeps only the low 8 bits, so the low byte
        // of the length is written either way.
        bos.write((byte) msgLength % 0x100);
        bos.write(TPDU);
        bos.write(TPH);
        bos.write(data);
        return bos.toByteArray();
    }



    /**
     * Produces the same type, bitmap and field bytes as encode but without the length, TPDU and
     * TPH prefix, and with field 64's value left out while its bitmap bit stays set.
     */
    public static byte[] encodeMacBlock(List<Field> list, byte[] mak) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        List<Integer> sort = new ArrayList<Integer>();
        Map<Integer, Field> map = new HashMap<Integer, Field>();
        Iterator iter = list.iterator();
        byte[] bmp = new byte[BMPBytes];
        int i;

        for (i = 0; i < bmp.length; i++) {
            bmp[i] = 0;
        }

        while (iter.hasNext()) {
            Field field = (Field) iter.next();
            int idx = field.m_idx;

            if (idx == 0) {
                setField(field, bos);
            } else if (idx <= BMPBytes * 8
                    && (idx % (BMPBytes * 8) != 1)) {
                sort.add(idx);
                map.put(idx, field);
                idx--;
                bmp[idx / 8] |= 1 << 7 - idx % 8;
            }
        }

        if (mak != null) {
            bmp[BMPBytes - 1] |= 1;
        }
        Field field = new Field(1);
        field.m_bin = bmp;
        setField(field, bos);
        Collections.sort(sort);
        iter = sort.iterator();
        while (iter.hasNext()) {
            int idx = (Integer) iter.next();
            // Field 64 is excluded from the bytes returned.
            if(idx != 64) {
                Field field1 = map.get(idx);
                setField(field1, bos);
            }
        }
        byte[] data = bos.toByteArray();
        bos = new ByteArrayOutputStream();
        bos.write(data);
        return bos.toByteArray();
    }

    /**
     * Reads one field starting at offset[0] and advances offset[0] past it, so successive calls
     * share the cursor; checkRemaining runs before each read so a short message throws instead of
     * reading past the end.
     */
    public static Field getField(int[] format, byte[] data, int[] offset)
            throws Exception {
        int i, k;
        String str = "";
        Field field;
        if (format[2] == IND_FIXED) {
            if (format[1] == TYPE_BCD) {
                // Nibbles are read high first and only format[3] of them are used, so for an odd
                // size the last low nibble is ignored, matching setField's left packing.
                checkRemaining(data, offset[0], (format[3] + 1) / 2);
                for (i = 0; i < format[3]; i++) {
                    if (i % 2 == 0) {
                        str += (char) NIBBLE_2_ASCII(data[offset[0] + i / 2] >> 4 & 0x0f);
                    } else {
                        str += (char) NIBBLE_2_ASCII(data[offset[0] + i / 2] & 0x0f);
                    }

                }
                offset[0] += (format[3] + 1) / 2;
                // For a LeftPadZero row, k stops at the first digit that is not '0' (or at the
                // size when all are zeros) and is passed with the full string, e.g. "000000000100"
                // gives k = 9.
                if (format.length == 4) {
                    field = new Field(format[0], str, 0, str.length());
                } else {
                    for (k = 0; k < format[3]; k++)
                        if (str.charAt(k) != '0') {
                            break;
                        }
                    field = new Field(format[0], str, k, str.length());
                }
            } else {
                checkRemaining(data, offset[0], format[3]);
                // The cursor is moved first, so offset[0] - format[3] is the field start.
                offset[0] += format[3];
                if (format[1] == TYPE_BINARY) {
                    field = new Field(format[0], data, offset[0]
                            - format[3], format[3]);
                } else {
                    str = new String(data, offset[0] - format[3], format[3]);
                    // k ends as the length without trailing spaces, undoing the space padding from
                    // setField; an all-space value gives k = 0.
                    for (k = str.length(); k > 0; k--)
                        if (str.charAt(k - 1) != ' ') {
                            break;
                        }
                    field = new Field(format[0], str, 0, k);
                }
            }
        } else {
            // The length prefix is BCD, two decimal digits per byte, e.g. LLLVAR bytes 01 23 give
            // varLen 123.
            int lenBytes = (format[2] + 1) / 2;
            int varLen = 0;

            checkRemaining(data, offset[0], lenBytes);
            for (i = 0; i < lenBytes; i++) {
                varLen = varLen * 100 + ((data[offset[0]] >> 4) & 0xf) * 10
                        + ((data[offset[0]]) & 0xf);
                offset[0]++;
            }

            // Here varLen counts digits, so (varLen+1)/2 bytes are consumed.
            if (format[1] == TYPE_BCD) {
                checkRemaining(data, offset[0], (varLen + 1) / 2);
                for (i = 0; i < varLen; i++) {
                    if (i % 2 == 0) {
                        str += (char) NIBBLE_2_ASCII(data[offset[0] + i / 2] >> 4 & 0x0f);
                    } else {
                        str += (char) NIBBLE_2_ASCII(data[offset[0] + i / 2] & 0x0f);
                    }
                }
                offset[0] += (varLen + 1) / 2;
                field = new Field(format[0], str, 0, str.length());

            } else {
                checkRemaining(data, offset[0], varLen);
                offset[0] += varLen;
                if (format[1] == TYPE_ASCII) {
                    // Field 62 is kept as raw bytes although its row says ASCII; getMackey and
                    // getPinkey read it with getM_bin.
                    if (format[0] == 62) {
                        field = new Field(format[0], data,
                                offset[0] - varLen, varLen);
                    } else {
                        String text = new String(data, offset[0] - varLen, varLen);
                        field = new Field(format[0], text, 0, text.length());
                    }
                } else {
                    field = new Field(format[0], data, offset[0] - varLen,
                            varLen);
                }
            }
        }
        return field;
    }

    /**
     * Compares against data.length - count instead of adding offset + count, so a large count
     * cannot overflow into a passing check.
     */
    private static void checkRemaining(byte[] data, int offset, int count) throws Exception {
        if (offset < 0 || count < 0 || offset > data.length - count) {
            throw new Exception("field exceeds message length");
        }
    }

    /**
     * Returns fields keyed by index, including 0 (type) and 1 (bitmap); any set bit without a
     * table row makes getFieldFormat throw.
     */
    public static Map<Integer, Field> decode(byte[] data) throws Exception {
        int i, j;
        int[] offset = new int[1];
        Map<Integer, Field> map = new HashMap<Integer, Field>();

        // Starts after the 2-byte length, TPDU and TPH that encode puts in front, 8 bytes with the
        // current arrays.
        offset[0] = TPH.length + TPDU.length + Len.length;
        Logs.v("TPH.length + TPDU.length+Len.length==="+(TPH.length + TPDU.length+Len.length));
        Field field;
        field = getField(getFieldFormat(0), data, offset);
        map.put(0, field);

        Field bmp;
        bmp = getField(getFieldFormat(1), data, offset);
        map.put(1, bmp);

        for (i = 0; i < bmp.m_bin.length; i++) {
            for (j = 0; j < 8; j++) {
                // Bits are scanned from the most significant bit of byte 0, so fields are read in
                // ascending index order, the same order encode wrote them.
                if (((byte) (1 << (7 - j)) & bmp.m_bin[i]) != 0) {
                    int idx = i * 8 + j + 1;
                    // Bit 1 is never a data field here; the bitmap itself was already read as
                    // field 1.
                    if (idx % (BMPBytes * 8) == 1) {
                        continue;
                    }
                    field = getField(getFieldFormat(idx), data, offset);
                    map.put(idx, field);
                }
            }
        }
        return map;
    }

    /**
     * Writes num as BCD into len bytes, filling from the right two decimal digits per byte: num
     * 123, len 2 gives 01 23. Digits that do not fit are dropped from the left (12345 in 2 bytes
     * gives 23 45), and zero or negative num gives all zeros.
     */
    public static byte[] numToBCD(int num, int len) {
        byte[] out = new byte[len];
        int i;
        for (i = 0; i < len; i++) {
            out[i] = 0;
        }

        while (num > 0 && len > 0) {
            int m = num % 100;
            num /= 100;
            out[len - 1] = (byte) ((((byte) m / 10 << 4) | (((byte) m % 10))));
            len--;
        }
        return out;
    }

    /**
     * Prints each field through Field.print in ascending index order, then an empty line.
     */
    public static void print(Map<Integer, Field> fields) {
        Set<Integer> set = fields.keySet();
        List<Integer> list = new ArrayList<Integer>();
        Iterator<Integer> iter;

        for (iter = set.iterator(); iter.hasNext();) {
            list.add(iter.next());
        }
        Collections.sort(list);
        for (iter = list.iterator(); iter.hasNext();) {
            Integer idx = iter.next();
            Field field = fields.get(idx);
            field.print();
        }
        System.out.println("");
    }

    /**
     * Round trip with no MAC key: empty strings give a zero length prefix for variable fields and
     * zero or space padding for fixed ones, and the empty field 52 array becomes 8 zero bytes.
     */
    public static void test() throws Exception {
        List<Field> list = new ArrayList<Field>();
        list.add(new Field(0, "0800"));
        list.add(new Field(2, ""));
        list.add(new Field(4, ""));
        list.add(new Field(11, ""));
        list.add(new Field(41, "99999999"));
        list.add(new Field(42, "999999999999999"));
        list.add(new Field(49, "156"));
        list.add(new Field(52, new byte[] {}, 0, 8));
        list.add(new Field(56, ""));
        list.add(new Field(63, ""));
        list.add(new Field(64, new byte[] { 0x0A, 0x0A, 0x0A, 0x0A, 0x0A,
                0x0A, 0x0A, 0x0A }, 0, 8));

        byte[] data = encode(list, null);
        Logs.v(data.toString());
        print(decode(data));

    }

    /**
     * Round trip of a short 0800 message whose field 63 carries "001" with a 2-byte LLLVAR prefix
     * 00 03.
     */
    public static void testSign() throws Exception {
        List<Field> list = new ArrayList<Field>();
        list.add(new Field(0, "0800"));
        list.add(new Field(11, ""));
        list.add(new Field(41, "99999999"));
        list.add(new Field(42, "999999999999999"));
        list.add(new Field(56, ""));
        list.add(new Field(63, "001"));

        byte[] data = encode(list, null);
        System.out.println(data);
        print(decode(data));

    }

    /**
     * Round trip of a 0210 message mixing fixed BCD, fixed ASCII and LLVAR fields, with field 64
     * supplied explicitly.
     */
    public static void testUpakgeBill() throws Exception {
        List<Field> list = new ArrayList<Field>();
        list.add(new Field(0, "0210"));
        list.add(new Field(2, ""));
        list.add(new Field(4, ""));
        list.add(new Field(11, ""));
        list.add(new Field(12, ""));
        list.add(new Field(13, "0219"));
        list.add(new Field(14, "1212"));
        list.add(new Field(32, ""));
        list.add(new Field(37, ""));
        list.add(new Field(38, "124574"));
        list.add(new Field(39, "15"));
        list.add(new Field(41, "99999999"));
        list.add(new Field(42, "999999999999999"));
        list.add(new Field(44, ""));
        list.add(new Field(49, "156"));
        list.add(new Field(56, ""));
        list.add(new Field(59, ""));
        list.add(new Field(63, ""));
        list.add(new Field(64, new byte[] { 0x04, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A,
                0x0A, 0x0A }, 0, 8));
        byte[] data = encode(list, null);
        System.out.println(data);
        print(decode(data));
    }

    /**
     * Round trip of a 0200 message where fields 52 and 64 are empty arrays, so both are
     * zero-filled to 8 bytes.
     */
    public static void test162() throws Exception {
        List<Field> list = new ArrayList<Field>();
        list.add(new Field(0, "0200"));
        list.add(new Field(2, ""));
        list.add(new Field(4, ""));
        list.add(new Field(11, ""));
        list.add(new Field(35, ""));
        list.add(new Field(41, ""));
        list.add(new Field(42, ""));
        list.add(new Field(49, "156"));
        list.add(new Field(52, new byte[] {}, 0, 8));
        list.add(new Field(56, ""));
        list.add(new Field(63, ""));
        list.add(new Field(64, new byte[] { }, 0, 8));

        byte[] data = encode(list, null);
        System.out.println(data);
        print(decode(data));
    }

    /**
     * Returns the hex of the key recovered from field 62 when field 39 is "00" and the check value
     * matches, otherwise an empty string; any exception is logged and also yields an empty string.
     */
    public static String getMackey(String source){
        String macString = "";
        try {
            Map<Integer,Field> fieldMap = decode(CryptoUtil.hexString2ByteArray(source));

            // These logs run before the null check on field 39, so a response without field 39 or
            // 62 ends in the catch block and returns "".
            Logs.v(""+fieldMap.get(39).getM_str());
            Logs.v(""+CryptoUtil.byteArr2HexStr(fieldMap.get(62).getM_bin()));

            if(fieldMap.get(39) != null && fieldMap.get(39).getM_str().equals("00")){
                byte[] body = fieldMap.get(62).getM_bin();

                // Field 62 is split as 16 bytes of PIN key data, 4 check bytes, 16 bytes of MAC
                // key data and 4 check bytes, so it must hold at least 40 bytes.
                byte[] pinBody = CryptoUtil.subBytes(body, 0,16);
                byte[] pinBodyCheck = CryptoUtil.subBytes(body, 16,4);
                byte[] macBody = CryptoUtil.subBytes(body, 20,16);
                byte[] macSecreat = CryptoUtil.subBytes(body, 36,4);

                // The MAC key data is passed as hex to DESede.doubleUnDes with Template.MAIN_KEY,
                // and the result is kept only when DESede.checkMac accepts it against the 4-byte
                // check value.
                byte[] macValue = DESede.doubleUnDes(CryptoUtil.byteArr2HexStr(macBody),Template.MAIN_KEY);
                if(DESede.checkMac(CryptoUtil.byteArr2HexStr(macSecreat),macValue)){
                    macString = CryptoUtil.byteArr2HexStr(macValue);
                }

                byte[] pinValue = DESede.doubleUnDes(CryptoUtil.byteArr2HexStr(pinBody),Template.MAIN_KEY);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logs.v(e.toString());

        }
        return macString;
    }

    /**
     * Same layout and flow as getMackey, but it recovers the first 16 bytes of field 62 and checks
     * them against bytes 16-19.
     */
    public static String getPinkey(String source){
        String pinkey = "";
        try {
            Map<Integer,Field> fieldMap = decode(CryptoUtil.hexString2ByteArray(source));

            Logs.v(""+fieldMap.get(39).getM_str());
            Logs.v(""+CryptoUtil.byteArr2HexStr(fieldMap.get(62).getM_bin()));

            if(fieldMap.get(39) != null && fieldMap.get(39).getM_str().equals("00")){
                byte[] body = fieldMap.get(62).getM_bin();

                byte[] pinBody = CryptoUtil.subBytes(body, 0,16);
                byte[] pinBodyCheck = CryptoUtil.subBytes(body, 16,4);
                byte[] macBody = CryptoUtil.subBytes(body, 20,16);
                byte[] macSecreat = CryptoUtil.subBytes(body, 36,4);

                byte[] pinValue = DESede.doubleUnDes(CryptoUtil.byteArr2HexStr(pinBody),Template.MAIN_KEY);
                // The hex is kept only when DESede.checkPin accepts the result; otherwise "" is
                // returned.
                if(DESede.checkPin(CryptoUtil.byteArr2HexStr(pinBodyCheck),pinValue)){
                    pinkey = CryptoUtil.byteArr2HexStr(pinValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return pinkey;
    }

}
