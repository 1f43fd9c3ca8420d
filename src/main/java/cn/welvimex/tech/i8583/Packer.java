/*
 * Builds outgoing bitmap-indexed messages from Field lists and parses such messages back into a
 * map keyed by field index. encode writes field 0, then a bitmap built from the field indexes,
 * then the remaining fields in ascending order through setField, and finally prefixes a two-byte
 * length, TPDU and TPH. decode reverses this: it skips the header, reads field 0 and the bitmap,
 * then reads each flagged field with getField, all sharing one int[1] cursor. Both directions look
 * up each field's encoding in FiledFormat, so a field round-trips only if its row is present.
 */
package cn.welvimex.tech.i8583;

import cn.welvimex.tech.activity.util.Logs;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Packer {

    /**
     * For variable rows the length prefix takes (code + 1) / 2 BCD bytes: one byte for LVAR and
     * LLVAR, two for LLLVAR and LLLLVAR.
     */
    public static int IND_FIXED = 0; // 固定长度
    public static int IND_LVAR = 1; // 最长9
    public static int IND_LLVAR = 2;// 最长99
    public static int IND_LLLVAR = 3;// 最长999
    public static int IND_LLLLVAR = 4;// 最长9999

    public static int TYPE_BCD = 1; //bcd类型
    public static int TYPE_ASCII = 2; //ASCII类型
    public static int TYPE_BINARY = 3; //二进制数据

    /**
     * setField right-aligns values for this code, and getField strips leading zeros for any row
     * with a fifth column.
     */
    public static int LeftPadZero = 1; //左补零
    public static int BMPBytes = 8;//位图字节数

    /**
     * Each row is {field index, data type, length type, fixed length, optional pad}. The fixed
     * length counts digits for BCD and bytes for ASCII and binary, and variable rows leave it out.
     */
    public static int[][] FiledFormat = {
            { 0, TYPE_BCD, IND_FIXED, 4 }, // 报文头
            { 1, TYPE_BINARY, IND_FIXED, BMPBytes }, // bit map
            { 2, TYPE_BCD, IND_LLVAR },
            { 3, TYPE_BCD, IND_FIXED, 6 },
            { 4, TYPE_BCD, IND_FIXED, 12, LeftPadZero },
            { 11, TYPE_BCD, IND_FIXED, 6 },         //流水号
            { 12, TYPE_BCD, IND_FIXED, 6 },
            { 13, TYPE_BCD, IND_FIXED, 4 },         //交易日期
            { 14, TYPE_BCD, IND_FIXED, 4 },         //有效期
            { 15, TYPE_BCD, IND_FIXED, 4 },
            { 22, TYPE_BCD, IND_FIXED, 3},          //POS输入方式 1 : 手输，009：IC 010：非接，012：刷卡
            { 25, TYPE_BCD, IND_FIXED, 2 },         //POS条件代码：04无卡预授权，06手工输入凭证类交易；08B-Lynx 交易
            { 26, TYPE_BCD, IND_FIXED, 2 },
            { 32, TYPE_BCD, IND_LLVAR },
            { 35, TYPE_BCD, IND_LLVAR },
            { 36, TYPE_BCD, IND_LLLVAR },
            { 37, TYPE_ASCII, IND_FIXED, 12 },
            { 38, TYPE_ASCII, IND_FIXED, 6 },
            { 39, TYPE_ASCII, IND_FIXED, 2 },       //响应码
            { 41, TYPE_ASCII, IND_FIXED, 8 },
            { 42, TYPE_ASCII, IND_FIXED, 15 },
            { 44, TYPE_ASCII, IND_LLVAR },
            { 48, TYPE_ASCII, IND_LLLVAR },
            { 49, TYPE_ASCII, IND_FIXED, 3 },     //货币代码
            { 52, TYPE_BINARY, IND_FIXED, 8 },    //密钥
            { 53, TYPE_BCD, IND_FIXED, 16 },      //安全控制信息
            { 59, TYPE_ASCII, IND_LLLVAR },
            { 60, TYPE_BCD, IND_LLLVAR },
            { 61, TYPE_BCD, IND_LLLVAR },
            { 62, TYPE_ASCII, IND_LLLVAR },
            { 63, TYPE_ASCII, IND_LLLVAR },
            { 64, TYPE_BINARY, IND_FIXED, 8 }, // MAC
    };

    /**
     * Only Len.length is read, by decode, to skip the two length bytes that encode computes and
     * writes itself.
     */
    public static byte[] Len = { 0x00, 0x00 };
    /**
     * encode writes TPDU and TPH verbatim after the length prefix; decode uses only their lengths.
     */
    public static byte[] TPDU = { 0x60, 0x00, 0x22, 0x00, 0x00};
    public static byte[] TPH = { 0x60, 0x31, 0x00, 0x31, (byte) 0x99, 0x09 }; // TPH

    public static int[] getFieldFormat(int nIndex) throws Exception {
        for (int i = 0; i < FiledFormat.length; i++)
            if (FiledFormat[i][0] == nIndex)
                return FiledFormat[i];
        // An index with no row is printed to stdout before the exception, which aborts setField or
        // decode.
        System.out.println(nIndex);
        throw new Exception("illegal index");
    }

    public static int ASCII_2_NIBBLE(int b) {
        // Lowercase is tested first because every lowercase letter is also >= 'A'. 'a'..'f' and
        // 'A'..'F' give 10..15, and digits give 0..9.
        if (b >= 'a')
            return ((b - 'a') % 6) + 10;
        else if (b >= 'A')
            return ((b - 'A') % 6) + 10;
        else
            return ((b - '0') % 10);
    }

    public static int NIBBLE_2_ASCII(int b) {
        // Inverse of ASCII_2_NIBBLE for 0..15, always producing uppercase 'A'..'F'.
        return b > 9 ? (((b - 10) % 6) + 'A') : (b + '0');
    }

    private static void checkRange(byte[] buf, int off, int len) throws Exception {
        // Writing off > buf.length - len keeps the bound check from overflowing, as off + len
        // could.
        if (off < 0 || len < 0 || off > buf.length - len)
            throw new Exception("field exceeds message length");
    }

    public static void setField(Field f, OutputStream os) throws Exception {
        int l, i, k;
        byte[] buf;
        int[] fmt;

        // setField looks up the row for f.m_idx and appends the encoded bytes to os. Fixed fields
        // always come out at the table size, padded or cut. Variable fields get a BCD length
        // prefix from numToBCD.
        fmt = getFieldFormat(f.m_idx);
        if(fmt[2] == IND_FIXED) {
            if(fmt[1] == TYPE_BCD) {
                // fmt[3] digits need (fmt[3] + 1) / 2 bytes; for example, 6 digits take 3 bytes.
                buf = new byte[(fmt[3] + 1) / 2];
                for (l = 0; l < buf.length; l++)
                    buf[l] = 0;
                // The value is right-aligned by filling from the last byte backwards, its last
                // digit in a low nibble. With fmt[3] 12, "1000" gives 00 00 00 00 10 00 and "100"
                // gives 00 00 00 00 01 00.
                if((fmt.length == 5) && (fmt[4] == LeftPadZero)) {
                    k = buf.length - 1;
                    // An even distance from the end fills the low nibble; an odd distance fills
                    // the high nibble and moves k left. Digits still left once k drops below 0 are
                    // dropped, so a 13-digit amount keeps only its last 12.
                    for (l = f.m_str.length() - 1; (l >= 0) && (k >= 0); l--) {
                        i = f.m_str.charAt(l);
                        if(((f.m_str.length() - 1 - l) % 2) == 0) {
                            buf[k] |= (((byte) ASCII_2_NIBBLE(i)) & 0xf);
                        } else {
                            buf[k--] |= (((byte) ASCII_2_NIBBLE(i)) << 4);
                        }
                    }
                } else {
                    k = 0;
                    // Digits fill from the first byte, high nibble first. A shorter value leaves
                    // trailing zero nibbles, so field 22 "012" gives 01 20, and digits past the
                    // buffer are dropped.
                    for(l = 0; (l < f.m_str.length()) && (k < buf.length); l++) {
                        i = f.m_str.charAt(l);
                        if((l % 2) == 1) {
                            buf[k++] |= (((byte) ASCII_2_NIBBLE(i)) & 0xf);
                        } else {
                            buf[k] |= (((byte) ASCII_2_NIBBLE(i)) << 4);
                        }
                    }
                }
                os.write(buf);
            } else {
                buf = new byte[fmt[3]];
                if(fmt[1] == TYPE_BINARY) {
                    for (l = 0; l < buf.length; l++)
                        buf[l] = 0;
                    // Binary values are zero-padded or cut to fmt[3] bytes; for example, a 16-byte
                    // array for field 64 keeps only its first 8.
                    System.arraycopy(f.m_bin, 0, buf, 0, f.m_bin.length>buf.length ? buf.length : f.m_bin.length);
                } else {
                    for (l = 0; l < buf.length; l++)
                        buf[l] = ' ';
                    // Text is encoded as GBK and space-padded or cut to fmt[3] bytes; getField
                    // strips the trailing spaces again.
                    byte[] strBuf = f.m_str.getBytes("GBK");
                    System.arraycopy(strBuf, 0, buf, 0, strBuf.length>buf.length?buf.length:strBuf.length);
                }
                os.write(buf);
            }
        } else {
            if(fmt[1] == TYPE_BCD) {
                l = f.m_str.length(); //获取需要打包的长度，2个ASCII表示一个字节
                // The prefix counts digits, not bytes. Field 32 "00165800" becomes 08 followed by
                // 00 16 58 00.
                os.write(numToBCD(l, (fmt[2] + 1) / 2)); //将长度转成BCD
                // An odd digit count leaves the final low nibble 0, so 11 digits fill 6 bytes.
                buf = new byte[(l + 1) / 2];
                k = 0;
                for(i = 0; (i < f.m_str.length()) && (k < buf.length); i++) {
                    l = f.m_str.charAt(i);
                    if((i % 2) == 1) {
                        buf[k++] |= (((byte) ASCII_2_NIBBLE(l)) & 0xf);
                    } else {
                        buf[k] |= (((byte) ASCII_2_NIBBLE(l)) << 4);
                    }
                }
                os.write(buf);
            } else if(fmt[1] == TYPE_BINARY) {
                // For binary values the prefix is the byte count of m_bin, and the bytes follow
                // unpadded.
                l = f.m_bin.length;
                if(fmt[0]==62){
                    os.write(numToBCD(l*2, (fmt[2] + 1) / 2));
                }else{
                    os.write(numToBCD(l, (fmt[2] + 1) / 2));
                }
                os.write(f.m_bin);
            } else {
                buf = f.m_str.getBytes("GBK");
                l = buf.length;
                // The ASCII prefix counts GBK bytes, which can exceed the character count for
                // non-ASCII text.
                os.write(numToBCD(l, (fmt[2] + 1) / 2));
                os.write(buf);
            }
        }
    }

    /**
     * The result is the length prefix, TPDU, TPH, field 0, the bitmap and then the data fields.
     * mac is only tested for null here, to set the bit for field 64.
     */
    public static byte[] encode(List<Field> Fields, byte[] mac) throws Exception {
        ByteArrayOutputStream fieldsBuf = new ByteArrayOutputStream();
        List<Integer> index = new ArrayList<Integer>();
        Map<Integer, Field> smap = new HashMap<Integer, Field>();
        Field fld;
        Iterator iter = Fields.iterator();
        int i, idx;
        byte[] bitmask = new byte[BMPBytes];

        for (i = 0; i < bitmask.length; i++) {
            bitmask[i] = 0;
        }
        while (iter.hasNext()) {
            fld = (Field) iter.next();
            idx = fld.m_idx;
            // Field 0 can appear anywhere in the list and is still written before the bitmap,
            // because the bitmap and data fields are written only after this loop.
            if (idx == 0) {
                // 消息类型直接写入，其余域记入位图
                setField(fld, fieldsBuf);
            } else if (idx <= (BMPBytes * 8)) {
                // Indexes above 64 are ignored. Index 1 is skipped because the bitmap is built
                // below rather than taken from the list.
                if ((idx % (BMPBytes * 8)) == 1) {
                    continue;
                }
                index.add(Integer.valueOf(idx));
                smap.put(idx, fld);
                // Field idx sets bit 7 - (idx - 1) % 8 of byte (idx - 1) / 8. For example, 11 sets
                // 0x20 in byte 1 and 41 sets 0x80 in byte 5.
                bitmask[(idx - 1) / 8] |= (byte) (1 << (7 - ((idx - 1) % 8)));
            }
        }

        if (null != mac) {
            // The lowest bit of the last byte stands for field 64.
            bitmask[BMPBytes - 1] |= 1;
        }

        fld = new Field(1);
        fld.m_bin = bitmask;
        setField(fld, fieldsBuf);
        // Sorting makes the data fields follow bitmap order, which is the order decode reads them
        // in.
        Collections.sort(index);
        iter = index.iterator();
        while (iter.hasNext()) {
            idx = ((Integer) iter.next()).intValue();
            fld = smap.get(idx);
            setField(fld, fieldsBuf);
        }
        byte[] data = fieldsBuf.toByteArray();
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // The length covers TPDU, TPH and the fields but not the two prefix bytes. It is written
        // high byte first, so 300 gives 01 2C.
        int nLen = TPDU.length + TPH.length + data.length;
        os.write((byte)Math.floor(nLen / 256));
        os.write((byte)(nLen % 256));
        os.write(TPDU);
        os.write(TPH);
        os.write(data);
        return os.toByteArray();
    }

    /**
     * 从二进制流中解析出一个Field
     * @param fmt
     * @param buf
     * @param offset
     * @return field
     * @throws Exception
     */
    public static Field getField(int[] fmt, byte[] buf, int[] offset) throws Exception {
        int l, len;
        String str = "";
        Field f;

        if(fmt[2] == IND_FIXED) { // 域长固定
            if(fmt[1] == TYPE_BCD) { // 域类型为BCD码
                checkRange(buf, offset[0], (fmt[3] + 1) / 2);
                for(l = 0; l < fmt[3]; l++) { // BCD->ASCII
                    if((l % 2) == 0)
                        str += (char)NIBBLE_2_ASCII(((buf[offset[0] + (l / 2)] >> 4) & 0xf));
                    else
                        str += (char)NIBBLE_2_ASCII((buf[offset[0] + (l / 2)] & 0xf));
                }
                offset[0] += ((fmt[3] + 1) / 2);
                // Every row with a fifth column has its leading zeros removed; in this table that
                // is only field 4.
                if(fmt.length == 4)
                    f = new Field(fmt[0], str, 0, str.length());
                else {
                    // l stops at the first non-zero digit, or at fmt[3] if all digits are zero,
                    // and is passed to Field as the start.
                    for(l = 0; l < fmt[3]; l++) {
                        if(str.charAt(l) != '0')
                            break;
                    }
                    f = new Field(fmt[0], str, l, str.length());
                }
            } else { // ASCII/HEX 类型
                checkRange(buf, offset[0], fmt[3]);
                offset[0] += fmt[3];
                if(fmt[1] == TYPE_BINARY)//转成字节
                    f = new Field(fmt[0], buf, offset[0] - fmt[3], fmt[3]);
                else { //转成字符
                    str = new String(buf, offset[0] - fmt[3], fmt[3]);
                    for (l = str.length(); l > 0; l--) {
                        if(str.charAt(l - 1) != ' ')
                            break;
                    }
                    f = new Field(fmt[0], str, 0, l);
                }
            }
        } else {
            int lenBytes = (fmt[2] + 1) / 2; //长度变长，因此长度也是变长的，表示长度需要用几个字节
            checkRange(buf, offset[0], lenBytes);
            // Each prefix byte adds two decimal digits, so an LLLVAR prefix 01 23 gives 123.
            for(l = 0, len = 0; l < lenBytes; l++) {
                len = (((len * 100) + (((buf[offset[0]] >> 4) & 0xf) * 10)) + (buf[offset[0]] & 0xf));
                offset[0]++;
            }
            if(fmt[1] == TYPE_BCD) {
                // For BCD values len counts digits; for ASCII and binary, len counts bytes.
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
     * 从二进制流中解析出一个Field的数组
     * @param buf
     * @return Map
     * @throws Exception
     */
    public static Map<Integer, Field> decode(byte[] buf) throws Exception {
        int i, j, k;
        int[] offset = new int[1];
        Map<Integer,Field> m = new HashMap<Integer,Field>();

        // Parsing starts 13 bytes in, past the length, TPDU and TPH. The result map also holds
        // field 0 and the bitmap under key 1.
        offset[0] = Len.length + TPH.length + TPDU.length;
        m.put(0, getField(getFieldFormat(0), buf, offset));
        Field bmp = getField(getFieldFormat(1), buf, offset);
        m.put(1, bmp);
        // Bit j of byte i, tested most significant first, stands for field i * 8 + j + 1. The
        // first bit of each 64 is skipped, so key 1 always holds the bitmap.
        for (i = 0; i < bmp.m_bin.length; i++) {
            for (j = 0; j < 8; j++) {
                if((((1 << (7 - j)) & bmp.m_bin[i]) != 0)) {
                    k = i * 8 + j + 1;
                    if((k % 64) == 1)
                        continue;
                    Field f = getField(getFieldFormat(k), buf, offset);
                    // Keys come from distinct bitmap positions, so no field overwrites another.
                    m.put(k, f);
                }
            }
        }
        return m;
    }

    /**
     * 长度以BCD方式打包
     * @param k
     * @param len
     * @return
     */
    public static byte[] numToBCD(int k, int len) {
        byte[] buf = new byte[len];
        int i, j;

        for (i = 0; i < len; i ++) {
            buf[i] = 0;
        }
        // Two decimal digits go into each byte, filled from the last byte backwards. 123 with len
        // 2 gives 01 23, 0 gives all zero bytes, and digits beyond len bytes are dropped, so 12345
        // with len 2 gives 23 45.
        j = 0;
        while(j < len && k > 0) {
            i = (k % 100);
            k /= 100;
            buf[len - 1 - j] = (byte) ((byte) (i / 10) << 4 | (byte) (i % 10));
            j++;
        }
        return buf;
    }

    public static void print(Map<Integer,Field >fields){
        Set<Integer> set = fields.keySet();
        List<Integer> list = new ArrayList<Integer>();
        Iterator<Integer> iter = set.iterator();
        while(iter.hasNext()){
            list.add(iter.next());
        }
        // Keys are copied and sorted so fields print in ascending index order; the empty log line
        // then separates one message from the next.
        Collections.sort(list);
        iter = list.iterator();
        while (iter.hasNext()){
            Integer idx = iter.next();
            fields.get(idx).print();
        }
        Logs.v("");
    }

    public static void test() throws Exception{

        List<Field> list = new ArrayList<Field>();
        list.add(new Field(0,"0800"));

        list.add(new Field(11,"000000"));

        list.add(new Field(41,"21023404"));
        list.add(new Field(42,"999440148120000"));
        // Field 60 has 11 digits, so it is sent with the two-byte prefix 00 11 followed by 6 data
        // bytes.
        list.add(new Field(60,"00000000001"));
        list.add(new Field(63,"000"));

        // Encodes the message without a MAC, decodes it again and prints the fields.
        byte[] data = encode(list,null);
        print(decode(data));


        List<Field> list1 = new ArrayList<Field>();
        list1.add(new Field(0,"0810"));

        list1.add(new Field(11,"000000"));
        list1.add(new Field(12,"104525"));
        list1.add(new Field(13,"0219"));
        list1.add(new Field(32,"00165800"));
        list1.add(new Field(37,"104525000001"));
        list1.add(new Field(39,"00"));

        list1.add(new Field(41,"21023404"));
        list1.add(new Field(42,"999440148120000"));
        list1.add(new Field(60,"00000000001"));

        // Field 62 is added with only its index set.
        Field field = new Field(62);
        list1.add(field);

        data = encode(list1,null);
        // The decoded map also holds field 0 and the bitmap under keys 0 and 1.
        Map<Integer,Field > fieldMap = decode(data);

        print(fieldMap);


        // list2 sets a larger field group, including the left-padded amount in field 4 and the
        // left-aligned field 22.
        List<Field> list2 = new ArrayList<Field>();
        list2.add(new Field(0,"0220"));
        list2.add(new Field(2,"6225380036000102")); //卡号
        list2.add(new Field(3,"200000"));           //交易类别码
        list2.add(new Field(4,"100"));              //交易金额
        list2.add(new Field(11,"000014"));
        list2.add(new Field(14,"1212"));           //有效期 格式YYMM
        list2.add(new Field(22,"012"));     // POS输入方式 1: 手输，009：IC 010：非接，012：刷卡

        list2.add(new Field(25,"00"));        //POS条件代码：04无卡预授权，06手工输入凭证类交易；08B-Lynx 交易
        list2.add(new Field(37,"135043000002"));
        list2.add(new Field(41,"21023404"));
        list2.add(new Field(42,"999440148120000"));

        list2.add(new Field(48,"PAKJ4812                000000#"));  //格式XXXXXXXX0000000OHHMMSS
                                                                       // 8：凭证号，8 ：批次号，6：日期YYMMDD
        list2.add(new Field(49, "156"));       //交易币种
        list2.add(new Field(61,"00000000001312270000000000000"));  //格式：0000000000HHMMSSCCCCMMDD000000，
                                                                   // CCCC：代销商户简称，自编码00000000001

        print(decode(data));
	}

}
