/*
 * Converts between byte arrays and hex strings and builds payment-style values on DESede's DES
 * helpers: a MAC over XOR-folded blocks, encrypted PIN blocks from a card number, a work key from
 * a random value and its bitwise complement, decryption under that key, and a key pair from a
 * serial number. Most crypto methods parse hex input with hexString2ByteArray, call
 * DESede.doubleDes or doubleUnDes, and render results with byteArr2HexStr, which emits lowercase.
 * These methods log exceptions from their cipher calls and return null or a partial result instead
 * of throwing. dip2px and removeDuplicate are unrelated Android helpers.
 */
package cn.welvimex.tech.activity.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CryptoUtil {
    /**
     * Writes two lowercase hex digits per byte. A negative byte is first lifted into 0–255, so -1
     * gives "ff". Values under 16 get a leading zero, so 10 gives "0a".
     */
    public static String byteArr2HexStr(byte[] arrB) throws Exception {
        int iLen = arrB.length;
        StringBuffer sb = new StringBuffer(iLen * 2);
        for (int i = 0; i < iLen; i++) {
            int intTmp = arrB[i];
            while (intTmp < 0) {
                intTmp = intTmp + 256;
            }
            if (intTmp < 16) {
                sb.append("0");
            }
            sb.append(Integer.toString(intTmp, 16));
        }
        return sb.toString();
    }

    /**
     * Reads two hex digits of either case per byte, so "0aFF" gives 0x0A, 0xFF. Odd lengths and
     * non-hex pairs throw, and nothing here catches them.
     */
    public static byte[] hexString2ByteArray(String s) {
        byte[] datas = new byte[s.length() / 2];
        for (int i = 0; i < s.length(); i = i + 2) {
            datas[i / 2] = (byte) (Short.valueOf(s.substring(i, i + 2), 16) & 0xff);
        }
        return datas;
    }


    /**
     * Computes a 4-byte MAC from hex input and a 32-hex-digit key and returns it as the 8 ASCII
     * codes of its uppercase hex digits. Any exception gives null, including the one empty input
     * causes at the first block copy.
     */
    public static byte[] ecbEncrypt(String input, String macKey) {
        Logs.v("加密用到的key为=========");
        byte[] mac = new byte[8];
        byte[] temp = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        try {
            byte[] bt = hexString2ByteArray(input);

            int len = bt.length;
            int other = len % 8;
            int z = 0;
            Logs.v("原始数组为======" + byteArr2HexStr(bt));
            // Pads with zero bytes to a multiple of 8, so 12 bytes become 16.
            if (other != 0) {
                byte[] tt = bt;
                bt = new byte[tt.length + (8 - other)];
                System.arraycopy(tt, 0, bt, 0, len);
            }
            Logs.v("补齐后的数组为========" + byteArr2HexStr(bt));
            for (int i = 0; i < 8; i++) {
                mac[i] = bt[i];
            }
            Logs.v("mac的结果为======" + byteArr2HexStr(mac));
            // XOR-folds every 8-byte block into mac. temp gathers bytes from index 8 on; at each
            // later multiple of 8 the gathered block is XORed in and temp is reset. The bound
            // includes bt.length so the final pass folds the last block without reading a byte.
            // For 16 bytes, bytes 8–15 are folded at i = 16; for exactly 8 bytes mac is the input
            // unchanged.
            for (int i = 8; i <= bt.length; i++) {
                if (i != 8 && i % 8 == 0) {
                    for (int j = 0; j < 8; j++) {
                        mac[j] = (byte) (mac[j] ^ temp[j]);
                    }
                    z = 0;
                    temp = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                    Logs.v("mac的结果为======" + byteArr2HexStr(mac));
                }
                if (i != bt.length)
                    temp[z] = bt[i];
                z++;
            }
            Logs.v("mac转16进制数为=======" + byteArr2HexStr(mac));

            String hexString = byteArr2HexStr(mac);
            // Each hex digit becomes its ASCII code, so byte 0x1A gives "1A" and then "3141". The
            // resulting 32 digits split into two 8-byte halves.
            hexString = strTo16NumEncode(hexString.toUpperCase());
            Logs.v("第一次扩展后的String====" + hexString);
            String leftStr = hexString.substring(0, 16);
            String rightStr = hexString.substring(16, hexString.length());
            Logs.v("hexString===" + hexString + "-----leftStr===" + leftStr
                    + "---rightStr====" + rightStr);
            // The left half is double-DES encrypted, XORed with the right half and encrypted
            // again. Only the first 8 hex digits of that result are kept.
            byte[] leftByte = DESede.doubleDes(leftStr, macKey);
            String returnStr = byteArr2HexStr(DESede.doubleDes(byteArr2HexStr
                    (xor(leftByte, hexString2ByteArray(rightStr))), macKey));

            Logs.v("returnstr======" + returnStr);
            returnStr = returnStr.substring(0, 8);
            Logs.v("returnStr.substring(0, 8)======" + returnStr.toUpperCase());

            Logs.v("扩展后的数据为：===" + strTo16NumEncode(returnStr.toUpperCase()));
            return hexString2ByteArray(strTo16NumEncode(returnStr.toUpperCase()));
        } catch (Exception e) {
            Logs.v(e.toString());
        }
        return null;
    }


    /**
     * 获取PIN
     *
     * @param password 密码明文
     * @param key      工作密钥（16进制字符串）
     * @param cardNo   卡号
     * @return cardNo为null或计算出错时返回null，否则返回加密后的PIN块
     */
    public static byte[] caculatePIN(String password, String key, String cardNo) {
        byte[] pin = new byte[8];
        if (null == cardNo) {
            pin = null;
        } else {
            try {
                Logs.v("cardNo==========" + cardNo);
                String pan = "";
                int cardNoLength = cardNo.length();
                // Takes the 12 digits before the last card digit, e.g. indexes 6 to 17 of a
                // 19-digit number. A number under 13 digits leaves pan empty, so only 2 bytes get
                // XORed; the cipher rejects that short block and the catch returns null.
                if (cardNoLength >= 13) {
                    Logs.v("cardNoLength--------------" + cardNoLength);
                    pan = cardNo.substring(cardNoLength - 13, cardNoLength - 1);
                    Logs.v("-------pan==============" + pan);
                }
                // Builds the clear PIN block: "0", the password length in hex, the password, then
                // F fill, cut to 16 digits. "123456" gives "06123456FFFFFFFF". The password
                // characters must be hex digits to parse.
                String pinBlock = (String.format("0%X", password.length()) + password + "FFFFFFFFFFFFFF").substring(0, 16);
                pan = "0000" + pan;
                byte[] pinBlockByte = hexString2ByteArray(pinBlock);
                byte[] panByte = hexString2ByteArray(pan);
                Logs.v("panByte.length===============" + panByte.length);
                Logs.v("--------cardNo==============" + cardNo);
                Logs.v("-------pan==============" + pan);
                panByte = xor(panByte, pinBlockByte);
                Logs.v("-------panByte==============" + panByte);
                pin = DESede.doubleDes(byteArr2HexStr(panByte), key);
                Logs.v("------返回的pin============" + byteArr2HexStr(pin));
            } catch (Exception e) {
                e.printStackTrace();
                pin = null;
            }
        }
        return pin;
    }


    /**
     * 获取PIN
     *
     * @param pinBlockByte 密码块字节数组
     * @param key          工作密钥（16进制字符串）
     * @param cardNo       卡号
     * @return cardNo为null或计算出错时返回null，否则返回加密后的PIN块
     */
    public static byte[] caculatePIN(byte[] pinBlockByte, String key, String cardNo) {
        byte[] pin = new byte[8];
        if (null == cardNo) {
            pin = null;
        } else {
            try {
                Logs.v("cardNo==========" + cardNo);
                String pan = "";
                int cardNoLength = cardNo.length();
                if (cardNoLength >= 13) {
                    Logs.v("cardNoLength--------------" + cardNoLength);
                    pan = cardNo.substring(cardNoLength - 13, cardNoLength - 1);
                    Logs.v("-------pan==============" + pan);
                }
                // Builds the same 8-byte account block as the other overload. The XOR walks all 8
                // of its bytes, so pinBlockByte needs at least 8.
                pan = "0000" + pan;
                byte[] panByte = hexString2ByteArray(pan);
                Logs.v("panByte.length===============" + panByte.length);
                Logs.v("--------cardNo==============" + cardNo);
                Logs.v("-------pan==============" + pan);
                panByte = xor(panByte, pinBlockByte);
                Logs.v("-------panByte==============" + panByte);
                pin = DESede.doubleDes(byteArr2HexStr(panByte), key);
                Logs.v("------返回的pin============" + byteArr2HexStr(pin));
            } catch (Exception e) {
                e.printStackTrace();
                pin = null;
            }
        }
        return pin;
    }


    /**
     * 截取byte数组   不改变原数组
     *
     * @param src   byte数组
     * @param begin 开始位置
     * @param count 截取长度
     */
    public static byte[] subBytes(byte[] src, int begin, int count) {
        byte[] bs = new byte[count];
        for (int i = begin; i < begin + count; i++) {
            bs[i - begin] = src[i];
        }
        return bs;
    }

    /**
     * The result has the first operand's length, so the second must be at least as long; any extra
     * bytes are ignored.
     */
    public static byte[] xor(String strHex_X, String strHex_Y) {
        byte[] src = hexString2ByteArray(strHex_X);
        byte[] tgt = hexString2ByteArray(strHex_Y);

        byte[] tmpByte = new byte[src.length];
        for (int i = 0; i < src.length; i++) {
            tmpByte[i] = (byte) (src[i] ^ tgt[i]);
        }
        return tmpByte;
    }

    public static byte[] xor(byte[] src, byte[] tgt) {
        byte[] tmpByte = new byte[src.length];
        for (int i = 0; i < src.length; i++) {
            tmpByte[i] = (byte) (src[i] ^ tgt[i]);
        }
        return tmpByte;
    }

    /**
     * Each byte becomes two uppercase digits from hexString, e.g. "1A" gives "3141". getBytes uses
     * the platform charset, which encodes the hex digits passed in here as one byte each.
     */
    public static String strTo16NumEncode(String str) {
        byte[] bytes = str.getBytes();
        StringBuilder buffer = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            buffer.append(hexString.charAt((bytes[i] & 0xf0) >> 4));
            buffer.append(hexString.charAt((bytes[i] & 0x0f) >> 0));
        }
        return buffer.toString();
    }

    /**
     * Decodes hex pairs as ISO-8859-1, one character per byte, so "4142" gives "AB". A bad pair is
     * logged and left as 0, and an odd last digit is dropped. If decoding throws, the input comes
     * back unchanged.
     */
    public static String hex2Str(String s) {
        byte[] baKeyword = new byte[s.length() / 2];
        for (int i = 0; i < baKeyword.length; i++) {
            try {
                baKeyword[i] = (byte) (Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16) & 0xff);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            s = new String(baKeyword, "ISO8859-1");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return s;
    }

    private static String hexString = "0123456789ABCDEF";

    /**
     * Adds 0.5 before truncating to round positive values: 7 dp at density 1.5 is 10.5, plus 0.5
     * gives 11.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Deduplicates in place by BluetoothDevice.equals, keeping first occurrences in their original
     * order. The caller's own list is cleared, refilled and returned.
     */
    public static List<BluetoothDevice> removeDuplicate(List<BluetoothDevice> list) {
        Set<BluetoothDevice> set = new LinkedHashSet<>();
        set.addAll(list);
        list.clear();
        list.addAll(set);
        return list;
    }

    /**
     * 生成FID64域的工作密钥
     *
     * @param random    随机数（16进制字符串）
     * @param deviceKey 设备密钥（16进制字符串）
     * @return 工作密钥，参数为空或出错时返回null
     */
    public static byte[] getFID64WorkKey(String random, String deviceKey) {
        byte[] res = null;
        if (!TextUtils.isEmpty(random) && !TextUtils.isEmpty(deviceKey)) {
            // The parse and the negation run outside the try, so a malformed random string throws
            // to the caller rather than returning null.
            byte[] randomBytes = CryptoUtil.hexString2ByteArray(random);
            Logs.v("========随机数字=========" + random);
            byte[] negBytes = CryptoUtil.getNegation(randomBytes);
            try {
                Logs.v("===========随机数取反后的结果========" + CryptoUtil.byteArr2HexStr(negBytes));
                // Random "12345678" gives "12345678edcba987". The cipher adds no padding, so
                // random must be a multiple of 4 bytes, and the key comes out twice its length.
                String randomWithNegation = random + CryptoUtil.byteArr2HexStr(negBytes);
                Logs.v("随机数和取反合并结果   ============ " + randomWithNegation);
                res = DESede.doubleDes(randomWithNegation, deviceKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Logs.v("========解密磁道数据的时候传入参数为空=========");
        }

        return res;
    }

    /**
     * Decrypts hex data under the derived work key and returns lowercase hex, or null on an empty
     * argument or any error. doubleUnDes splits the key into two 8-byte halves, so random needs at
     * least 16 hex digits. decodeString must be a multiple of 16 digits.
     */
    public static String decodeFid64(String random, String deviceKey, String decodeString) {
        String result = null;
        if (!TextUtils.isEmpty(random) && !TextUtils.isEmpty(deviceKey) && !TextUtils.isEmpty(decodeString)) {
            try {
                byte[] workKey = CryptoUtil.getFID64WorkKey(random, deviceKey);
                result = CryptoUtil.byteArr2HexStr(DESede
                        .doubleUnDes(
                                CryptoUtil.hexString2ByteArray(decodeString),
                                workKey));
                Logs.v("===========解密后的结果===result=====" + result);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else {
            Logs.v("========解密磁道数据的时候传入参数为空=========");
        }
        return result;
    }

    /**
     * Builds a 32-hex-digit key from a hex serial number. Each half is the first 8 bytes of sn
     * double-DES encrypted: the left under the fixed key, the right under that key XORed with a
     * fixed mask. On an exception the halves finished so far are returned, so the result may be
     * empty or only 16 digits.
     */
    public static String getEmvSwipeWorkKey(String sn) {
        String keyLeft = "";
        String keyRight = "";
        try {
            // Test root key (the reader maker's was removed); the type-4 reader stand-in in stubs/ shares it.
            keyLeft = byteArr2HexStr(DESede.doubleDes(sn, "6B2E9D4A1C7F3B5E8D0A2C4E6F81B3D5")).substring(0, 16);
            Logs.v("===getEmvSwipeWorkKey==keyLeft=");
            String tempKey = byteArr2HexStr(xor("6B2E9D4A1C7F3B5E8D0A2C4E6F81B3D5", "C0C0C0C000000000C0C0C0C000000000"));
            Logs.v("===getEmvSwipeWorkKey==tempKey=");
            keyRight = byteArr2HexStr(DESede.doubleDes(sn, tempKey)).substring(0, 16);
            Logs.v("===getEmvSwipeWorkKey==DESede.doubleDes(sn, tempKey)=");
            Logs.v("===getEmvSwipeWorkKey==keyRight=");
        } catch (Exception e) {
            Logs.v("==getEmvSwipeWorkKey出错===" + e.toString());
        }
        Logs.v("===getEmvSwipeWorkKey==keyLeft+keyRight=");
        return keyLeft + keyRight;
    }

    /**
     * 在生成FID64域密钥的时候，随机数需要取反（直接修改传入的数组）
     */
    public static byte[] getNegation(byte[] buff) {
        // Sets bit j only where the input bit is clear, which is the bitwise complement, so 0x12
        // becomes 0xED. Sign extension from >> only touches bits above 7, and the loop never reads
        // those.
        for (int i = 0; i < buff.length; i++) {
            int value = 0;
            for (int j = 0; j < 8; j++) {
                value += (buff[i] >> j & 1) == 0 ? (1 << j) : 0;
            }
            buff[i] = (byte) value;
        }
        return buff;
    }
}
