/*
 * Turns a received bitmap-indexed binary message into a list of Field objects. decode skips the
 * fixed TPH and TPDU bytes and reads field 0 and the bitmap. It then walks the bitmap bits in
 * ascending order, and for each set bit it looks up that field's row in FiledFormat with
 * getFieldFormat and reads the field with getField. All reads share one int[1] cursor, so fields
 * must be read in exactly the order they occur in the buffer. list2Map flattens a decoded list
 * into a map from field index to text.
 */
package cn.welvimex.tech.i8583;

import cn.welvimex.tech.activity.util.CryptoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ManageUnPacker {

    /**
     * Length-type codes for column 2 of FiledFormat. For the variable codes getField reads (code +
     * 1) / 2 length-prefix bytes, so LVAR and LLVAR take one byte and LLLVAR and LLLLVAR take two.
     */
    public static int IND_FIXED = 0; // length type
    public static int IND_LVAR = 1;
    public static int IND_LLVAR = 2;
    public static int IND_LLLVAR = 3;
    public static int IND_LLLLVAR = 4;

    /**
     * Data-type codes for column 1. BCD values are packed two digits per byte, while ASCII and
     * binary values use one byte per unit.
     */
    public static int TYPE_BCD = 1; // data type
    public static int TYPE_ASCII = 2;
    public static int TYPE_BINARY = 3;

    /**
     * Codes for the optional column 4. getField strips leading zeros only for LeftPadZero;
     * RightPadZero keeps the decoded digits unchanged.
     */
    public static int LeftPadZero = 1; // pad type
    public static int RightPadZero = 2;

    /**
     * Eight bitmap bytes give one bit for each of fields 1 to 64.
     */
    public static int BMPBytes = 8; // bitmap length

    /**
     * 报文解析字段使用，描述一个域的解析方法
     */
    public static int[][] FiledFormat = {
            { 0, TYPE_BCD, IND_FIXED, 4 }, // 报文头
            { 1, TYPE_BINARY, IND_FIXED, BMPBytes }, // bit map
            { 2, TYPE_BCD, IND_LLVAR },
            { 3, TYPE_BCD, IND_FIXED, 6 },
            { 4, TYPE_BCD, IND_FIXED, 12, LeftPadZero },
            { 11, TYPE_BCD, IND_FIXED, 6 },
            { 12, TYPE_BCD, IND_FIXED, 6 },
            { 13, TYPE_BCD, IND_FIXED, 4 },
            { 14, TYPE_BCD, IND_FIXED, 4 },
            { 15, TYPE_BCD, IND_FIXED, 4 },
            { 22, TYPE_BCD, IND_FIXED, 3, RightPadZero },
            { 25, TYPE_BCD, IND_FIXED, 2 },
            { 26, TYPE_BCD, IND_FIXED, 2 },
            { 32, TYPE_BCD, IND_LLVAR },
            { 34, TYPE_ASCII, IND_LLLVAR },
            { 35, TYPE_BINARY, IND_LLVAR },
            { 36, TYPE_BINARY, IND_LLLVAR },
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
            { 56, TYPE_BCD, IND_FIXED, 6 },
            { 59, TYPE_ASCII, IND_LLLVAR },
            { 60, TYPE_BCD, IND_LLLVAR },
            { 61, TYPE_BCD, IND_LLLVAR },
            { 62, TYPE_BINARY, IND_LLLVAR },
            { 63, TYPE_ASCII, IND_LLLVAR },
            { 64, TYPE_BINARY, IND_FIXED, 8 }, // MAC
    };

    /**
     * Only the lengths of TPDU and TPH are used here, so decode starts reading 11 bytes in.
     */
    public static byte[] TPDU = { 0x60, 0x00, 0x00, 0x00, 0x00 }; // TPDU
    public static byte[] TPH = { 0x01, 0x02, 0x00, 0x00, 0x00, 0x00 }; // TPH


    /**
     * 查找指定域的解析方法
     * @param nIndex
     * @return
     * @throws Exception
     */
    public static int[] getFieldFormat(int nIndex) throws Exception{
        // Linear search on the row's first column. An index with no row throws a message-less
        // Exception, which aborts decode.
        for (int i = 0; i < FiledFormat.length; i++) {
            if(FiledFormat[i][0] == nIndex)
                return FiledFormat[i];
        }
        throw new Exception();
    }

    /**
     * 半字节转成ASCII字符
     * @param b
     * @return
     */
    public static int NIBBLE_2_ASCII(int b) {
        // Maps 0..9 to '0'..'9' and 10..15 to 'A'..'F'; for example, 12 gives (2 % 6) + 'A' = 'C'.
        return b > 9 ? (((b - 10) % 6) + 'A') : (b + '0');
    }

    private static void checkRange(byte[] buf, int off, int len) throws Exception {
        // Comparing off with buf.length - len, instead of off + len with buf.length, avoids int
        // overflow. For example, with a 10-byte buffer, off 8 and len 3 fail because 8 > 7.
        if (off < 0 || len < 0 || off > buf.length - len)
            throw new Exception("field exceeds message length");
    }

    /**
     *  从二进制数组中得到一个域
     * @param fmt
     * @param buf
     * @param offset
     * @return
     */
    public static Field getField(int[] fmt, byte[] buf, int[] offset) throws Exception{
        int l, len;
        String str = "";
        Field f;

        // offset[0] is an in/out cursor: each branch checks the bytes it needs and then advances
        // the cursor by exactly the bytes consumed, so the next call starts at the next field.
        if(fmt[2] == IND_FIXED) { // 域长固定
            if(fmt[1] == TYPE_BCD) { // 域类型为BCD码
                // A BCD field of fmt[3] digits takes (fmt[3] + 1) / 2 bytes; with an odd count
                // such as 3 digits, the low nibble of the last byte is not read.
                checkRange(buf, offset[0], (fmt[3] + 1) / 2);
                for(l = 0; l < fmt[3]; l++) { // BCD->ASCII
                    // Even l takes the high nibble and odd l the low nibble of byte l / 2, so
                    // bytes 01 20 read as 3 digits give "012".
                    if((l % 2) == 0)
                        str += (char)NIBBLE_2_ASCII(((buf[offset[0] + (l / 2)] >> 4) & 0xf));
                    else
                        str += (char)NIBBLE_2_ASCII((buf[offset[0] + (l / 2)] & 0xf));
                }
                offset[0] += ((fmt[3] + 1) / 2);
                // A LeftPadZero row drops leading '0' characters; a right-padded one (field 22)
                // keeps them. For example, field 4 "000000000100" starts at index 9 and gives
                // "100". An all-zero value starts at index fmt[3].
                if(fmt.length == 4 || fmt[4] != LeftPadZero)
                    f = new Field(fmt[0], str, 0, str.length());
                else {
                    for(l = 0; l < fmt[3]; l++) {
                        if(str.charAt(l) != '0')
                            break;
                    }
                    f = new Field(fmt[0], str, l, str.length());
                }
            } else { // ASCII/HEX 类型
                // For fixed ASCII and binary rows, fmt[3] counts bytes, not digits.
                checkRange(buf, offset[0], fmt[3]);
                offset[0] += fmt[3];
                if(fmt[1] == TYPE_BINARY)//转成字节
                    f = new Field(fmt[0], buf, offset[0] - fmt[3], fmt[3]);
                else { //转成字符
                    str = new String(buf, offset[0] - fmt[3], fmt[3]);
                    // Walks back from the end past trailing spaces. l ends as the length without
                    // them, or 0 for an all-space value.
                    for (l = str.length(); l > 0; l--) {
                        if(str.charAt(l - 1) != ' ')
                            break;
                    }
                    f = new Field(fmt[0], str, 0, l);
                }
            }
        } else {
            // The length prefix is itself BCD with two decimal digits per byte, so a two-byte
            // prefix 01 23 decodes as 123.
            int lenBytes = (fmt[2] + 1) / 2;
            checkRange(buf, offset[0], lenBytes);
            for(l = 0, len = 0; l < lenBytes; l++) {
                len = (((len * 100) + (((buf[offset[0]] >> 4) & 0xf) * 10)) + (buf[offset[0]] & 0xf));
                offset[0]++;
            }
            if(fmt[1] == TYPE_BCD) {
                // For BCD values len counts digits, so len 11 reads 6 bytes.
                checkRange(buf, offset[0], (len + 1) / 2);
                for(l = 0; l < len; l++) {
                    if((l % 2) == 0)
                        str += (char)NIBBLE_2_ASCII(((buf[offset[0] + (l / 2)] >> 4) & 0xf));
                    else
                        str += (char)NIBBLE_2_ASCII((buf[offset[0] + (l / 2)] & 0xf));
                }
                offset[0] += ((len + 1) / 2);
                f = new Field(fmt[0], str, 0, str.length());
            } else {
                // For ASCII and binary values len counts bytes. Variable ASCII values keep any
                // trailing spaces.
                checkRange(buf, offset[0], len);
                offset[0] += len;
                if(fmt[1] == TYPE_ASCII) {
                    str = new String(buf, offset[0] - len, len);
                    f = new Field(fmt[0], str, 0, str.length());
                } else
                    f = new Field(fmt[0], buf, offset[0] - len, len);
            }
        }
        return f;
    }

    /**
     * 从二进制解析成Field数组
     * @param buf
     * @return
     * @throws Exception
     */
    public static List<Field> decode(byte[] buf) throws Exception{
        int i, j, k;
        int[] offset = new int[1];
        List<Field> m = new ArrayList<Field>();

        // No length prefix is skipped here, unlike Packer.decode; reading starts right after the 6
        // TPH and 5 TPDU bytes.
        offset[0] = TPH.length + TPDU.length;
        m.add(getField(getFieldFormat(0), buf, offset));
        Field bmp = getField(getFieldFormat(1), buf, offset);
        bmp.print();
        m.add(bmp);
        // Bits are tested most significant first, so bit j of byte i stands for field i * 8 + j +
        // 1. For example, 0x20 in byte 1 flags field 11.
        for (i = 0; i < bmp.m_bin.length; i++) {
            for (j = 0; j < 8; j++) {
                if((((1 << (7 - j)) & bmp.m_bin[i]) != 0)) {
                    k = i * 8 + j + 1;
                    // The first bit of each group of 64 is skipped, so with an 8-byte bitmap field
                    // 1 is never read as data.
                    if((k % 64) == 1)
                        continue;
                    // A set bit for a field with no FiledFormat row makes getFieldFormat throw.
                    // Because fields are read in sequence, that field's bytes cannot be stepped
                    // over.
                    Field f = getField(getFieldFormat(k), buf, offset);
                    f.print();
                    m.add(f);
                }
            }
        }
        return m;
    }

    /**
     * 把列表变成HashMap
     * @param list
     * @return
     */
    public static HashMap list2Map(List<Field> list){
        // Raw HashMap keyed by field index; a later field with the same index replaces an earlier
        // one.
        HashMap map = new HashMap();
        Iterator iter = list.iterator();
        while(iter.hasNext()){
            Field field = (Field)iter.next();
            // Fields with a non-null m_str are stored as that string; the others are stored as the
            // text from HexCodec.hexEncode over all of m_bin.
            map.put(field.m_idx, field.m_str!=null?field.m_str:new String(HexCodec.hexEncode(field.m_bin, 0, field.m_bin.length)) );
        }
        return map;
    }

    public static void main(String[] args) throws Exception {
        String hex="60002383d160310031990908000020000000c0001600000130393232303031373932323131303134383939303031370011000000010030002953657175656e6365204e6f3136333036305038302d32313031313631380003303120";

        // Decodes a fixed hex sample, printing the bitmap and each data field through Field.print.
        decode(CryptoUtil.hexString2ByteArray(hex));
    }

}
