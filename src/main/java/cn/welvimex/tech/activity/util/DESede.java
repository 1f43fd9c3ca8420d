/*
 * Wraps the JCE DES and DESede ciphers in ECB mode without padding, so every data array must be a
 * whole number of 8-byte blocks. doubleDes and doubleUnDes take hex strings through CryptoUtil,
 * split a 16-byte key into two halves and run single DES encrypt–decrypt–encrypt or its inverse,
 * giving two-key triple DES. obtainEncryptedData encrypts an 8, 16 or 24-byte message under a key
 * sized for that length. It appends a check value that getEncrypted_KVC gets from obtainKvc by
 * encrypting ZERO_BLOCK under the message. checkMac and checkPin compare check values made from
 * ZERO_BLOCK with the first 8 hex digits received, and nothing here writes to that shared block.
 */
package cn.welvimex.tech.activity.util;

import cn.welvimex.tech.api.constant.Utils;

import java.security.Key;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

public class DESede {

    public static final byte[] ZERO_BLOCK = { 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Three-key DESede decryption. DESedeKeySpec needs at least 24 key bytes and uses the first
     * 24, and crypt must be a multiple of 8 bytes.
     */
    public static byte[] threeDecrypt(byte[] crypt, byte[] key)
            throws Exception {
        Key k = threeDesToKey(key);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, k);
        return cipher.doFinal(crypt);
    }

    public static byte[] threeEncrypt(byte[] data, byte[] key) throws Exception {
        Key k = threeDesToKey(key);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, k);
        return cipher.doFinal(data);
    }

    public static SecretKey threeDesToKey(byte[] key) throws Exception {
        KeySpec dks = new DESedeKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
        return keyFactory.generateSecret(dks);
    }

    /**
     * Single DES decryption. DESKeySpec reads the first 8 key bytes and throws if there are fewer.
     */
    public static byte[] desDecrypt(byte[] crypt, byte[] key) throws Exception {
        Key k = desToKey(key);
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, k);
        return cipher.doFinal(crypt);
    }

    public static byte[] desEncrypt(byte[] data, byte[] key) throws Exception {
        Key k = desToKey(key);
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, k);
        return cipher.doFinal(data);
    }

    public static SecretKey desToKey(byte[] key) throws Exception {
        KeySpec dks = new DESKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        return keyFactory.generateSecret(dks);
    }

    /**
     * Returns the first four bytes of data encrypted with msg as the key, each as a value from 0
     * to 255. The key is msg's raw bytes, or Utils.convertASCIIByte's result when isHex is set,
     * and its length picks the cipher. 24 bytes use three-key DESede, 16 use two-key E-D-E, and 8
     * use E-D-E with one key, which equals single DES. Any other length leaves all four zero; a
     * cipher error leaves the unfilled entries zero.
     */
    public static short[] obtainKvc(String msg, byte[] data, boolean isHex) {
        short[] kvc = new short[4];
        byte[] key = msg.getBytes();
        if (isHex)
            key = Utils.convertASCIIByte(msg);
        if (key.length == 24) {
            try {
                byte[] crypt = DESede.threeEncrypt(data, key);
                int i = 0;
                int j = 0;
                // Copies crypt.length - 4 bytes, which is exactly 4 for the 8-byte ZERO_BLOCK that
                // getEncrypted_KVC passes.
                for (i = 0; i < crypt.length - 4; i++) {
                    kvc[j] = (short) (crypt[i] & 0xff);
                    j++;
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

        } else if (key.length == 16) {
            try {
                byte[] key1 = new byte[8];
                byte[] key2 = new byte[8];
                int i, k;
                for (i = 0; i < 8; i++)
                    key1[i] = key[i];
                for (i = 8, k = 0; i < 16; i++, k++)
                    key2[k] = key[i];
                try {
                    byte[] crypt = DESede.ede_Des(data, key1, key2);
                    int j = 0;
                    for (i = 0; i < crypt.length - 4; i++) {
                        kvc[j] = (short) (crypt[i] & 0xff);
                        j++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (key.length == 8) {
            byte[] key1 = new byte[8];
            int i;
            for (i = 0; i < 8; i++)
                key1[i] = key[i];
            try {
                byte[] crypt = DESede.ede_Des(data, key1, key1);
                int j = 0;
                for (i = 0; i < crypt.length - 4; i++) {
                    kvc[j] = (short) (crypt[i] & 0xff);
                    j++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return kvc;
    }

    /**
     * Inverse of doubleDes: decrypts with the left key half, encrypts with the right, then
     * decrypts with the left again. keyString needs at least 32 hex digits, and message must be a
     * multiple of 16.
     */
    public static byte[] doubleUnDes(String message, String keyString)
            throws Exception {
        byte[] byteBody = CryptoUtil
                .hexString2ByteArray(message);
        byte[] keyByte = CryptoUtil
                .hexString2ByteArray(keyString);
        byte[] keyLeft = CryptoUtil.subBytes(keyByte,
                0, 8);
        byte[] keyRight = CryptoUtil.subBytes(keyByte,
                8, 8);
        Logs.v("解密的keyLeft======="
                + "------keyRight=====");
        return desDecrypt(desEncrypt(desDecrypt(byteBody, keyLeft), keyRight),
                keyLeft);

    }

    /**
     * @param messageByte 报文的字节数组
     * @param keyByte     密钥的字节数组
     * @return byte[] 返回字节数组
     */
    public static byte[] doubleUnDes(byte[] messageByte, byte[] keyByte)
            throws Exception {
        // Runs the same inverse on raw bytes; keyByte needs at least 16 bytes.
        byte[] keyLeft = CryptoUtil.subBytes(keyByte,
                0, 8);
        byte[] keyRight = CryptoUtil.subBytes(keyByte,
                8, 8);
        Logs.v("解密的keyLeft======="
                + "------keyRight=====");
        return desDecrypt(desEncrypt(desDecrypt(messageByte, keyLeft), keyRight),
                keyLeft);
    }

    /**
     * @param checkMac 获取的mac数据
     * @param mac      mac秘钥
     */
    public static boolean checkMac(String checkMac, byte[] mac) {
        // Encrypts ZERO_BLOCK with single DES under the first 8 bytes of mac and compares the
        // first 8 hex digits with checkMac. byteArr2HexStr emits lowercase and equals is
        // case-sensitive, so checkMac must use lowercase letters to match.
        boolean flag = false;
        String result = null;
        try {
            result = CryptoUtil.byteArr2HexStr(desEncrypt(ZERO_BLOCK, mac));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logs.v("result.substring(0, 8)=========" + result.substring(0, 8) + "------checkMac====" + checkMac);
        if (result.substring(0, 8).equals(checkMac))
            flag = true;

        return flag;
    }

    /**
     * @param checkPin 获取的checkPin 数据
     * @param pin      pin秘钥
     */
    public static boolean checkPin(String checkPin, byte[] pin) {
        // Makes the same comparison, but the zero block goes through two-key triple DES via
        // doubleDes. pin therefore needs at least 16 bytes, and only the first 4 cipher bytes are
        // compared.
        boolean flag = false;
        String result = null;
        try {
            result = CryptoUtil.byteArr2HexStr(
                    DESede.doubleDes(CryptoUtil.byteArr2HexStr(ZERO_BLOCK),
                            CryptoUtil.byteArr2HexStr(pin)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logs.v("result.substring(0, 8)=========" + result.substring(0, 8) + "------checkPin====" + checkPin);
        if (result.substring(0, 8).equals(checkPin))
            flag = true;

        return flag;
    }

    /**
     * Two-key triple DES on hex input: the first 8 key bytes encrypt, the next 8 decrypt, and the
     * first encrypt again. With both halves equal the result is plain single DES under that half.
     * Output length equals input length, so message must be a multiple of 16 hex digits and
     * keyString at least 32.
     */
    public static byte[] doubleDes(String message, String keyString)
            throws Exception {

        byte[] byteBody = CryptoUtil
                .hexString2ByteArray(message);
        byte[] keyByte = CryptoUtil
                .hexString2ByteArray(keyString);
        Logs.v("-------------keyByte.length--------------" + keyByte.length);
        byte[] keyLeft = CryptoUtil.subBytes(keyByte,
                0, 8);
        byte[] keyRight = CryptoUtil.subBytes(keyByte,
                8, 8);
        Logs.v("加密的keyLeft======="
                + "------keyRight=====");
        return desEncrypt(desDecrypt(desEncrypt(byteBody, keyLeft), keyRight),
                keyLeft);

    }

    /**
     * Runs the same E-D-E sequence on byte arrays. Passing one key twice reduces it to single DES,
     * which the 8-byte key branches here rely on.
     */
    private static byte[] ede_Des(byte[] data, byte[] key1, byte[] key2)
            throws Exception {
        return desEncrypt(desDecrypt(desEncrypt(data, key1), key2), key1);
    }

    /**
     * Encrypts a message of 8, 16 or 24 bytes and returns its ciphertext as lowercase hex followed
     * by 8 hex digits of check value. Length counts characters, or hex digit pairs when isHex is
     * set, and any other length gives an empty string. A 16-byte hex message yields 32 cipher
     * digits plus 8 check digits.
     */
    public static String obtainEncryptedData(String message, String key,
                                             boolean isHex) {
        byte[] data1, data2, data3;
        byte[] crypt1, crypt2, crypt3;
        byte[] keyData = key.getBytes();
        int i, j, k;
        int length = message.length();
        StringBuffer encryptMsgData = new StringBuffer();
        short[] encryptedData;
        if (isHex) {
            length = message.length() / 2;
            keyData = Utils.convertASCIIByte(key);
        }
        // 24 bytes: three 8-byte blocks, each three-key encrypted under keyData, which needs 24
        // bytes.
        if (length == 24) {
            encryptedData = new short[length];
            try {

                data1 = message.substring(0, 8).getBytes();
                data2 = message.substring(8, 16).getBytes();
                data3 = message.substring(16, 24).getBytes();
                if (isHex) {
                    data1 = Utils.convertASCIIByte(message
                            .substring(0, 16));
                    data2 = Utils.convertASCIIByte(message.substring(16, 32));
                    data3 = Utils.convertASCIIByte(message.substring(32, 48));
                }
                if (length == 24) {
                    crypt1 = DESede.threeEncrypt(data1, keyData);
                    crypt2 = DESede.threeEncrypt(data2, keyData);
                    crypt3 = DESede.threeEncrypt(data3, keyData);
                    for (i = 0; i < crypt1.length; i++)
                        encryptedData[i] = (short) (crypt1[i] & 0xff);
                    for (j = 0; j < crypt2.length; j++)
                        encryptedData[i + j] = (short) (crypt2[j] & 0xff);
                    for (k = 0; k < crypt3.length; k++)
                        encryptedData[i + j + k] = (short) (crypt3[k] & 0xff);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even if encryption failed, so blocks not yet written appear as zeros before the
            // check value.
            getEncrypted_KVC(message, encryptMsgData, encryptedData, isHex);
        } else if (length == 16) {
            encryptedData = new short[length];
            try {
                data1 = message.substring(0, 8).getBytes();
                data2 = message.substring(8, 16).getBytes();
                if (isHex) {
                    data1 = Utils.convertASCIIByte(message
                            .substring(0, 16));
                    data2 = Utils.convertASCIIByte(message.substring(16, 32));
                }
                // 16 bytes: the key's first two 8-byte halves drive two-key E-D-E on each block,
                // so keyData needs at least 16 bytes.
                byte[] key1 = new byte[8];
                byte[] key2 = new byte[8];
                for (i = 0; i < 8; i++)
                    key1[i] = keyData[i];

                for (i = 8, k = 0; i < 16; i++, k++)
                    key2[k] = keyData[i];

                if (length == 16) {
                    crypt1 = ede_Des(data1, key1, key2);
                    crypt2 = ede_Des(data2, key1, key2);
                    for (i = 0; i < crypt1.length; i++)
                        encryptedData[i] = (short) (crypt1[i] & 0xff);
                    for (j = 0; j < crypt2.length; j++)
                        encryptedData[i + j] = (short) (crypt2[j] & 0xff);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            getEncrypted_KVC(message, encryptMsgData, encryptedData, isHex);
        } else if (length == 8) {
            // ede_Des
            try {
                encryptedData = new short[length];
                data1 = message.getBytes();
                if (isHex)
                    data1 = Utils.convertASCIIByte(message
                            .substring(0, 16));
                // 8 bytes: E-D-E with keyData as both keys, equal to single DES under its first 8
                // bytes.
                byte[] crypt = ede_Des(data1, keyData, keyData);
                for (i = 0; i < crypt.length; i++)
                    encryptedData[i] = (short) (crypt[i] & 0xff);
                // Here the append sits inside the try, so a failure in this branch returns an
                // empty string rather than zeros.
                getEncrypted_KVC(message, encryptMsgData, encryptedData, isHex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return encryptMsgData.toString();
    }

    /**
     * Appends each value as two lowercase hex digits, then the four check bytes obtainKvc computes
     * from msg. The check value therefore belongs to the clear message used as a key, not to the
     * key that encrypted it.
     */
    private static void getEncrypted_KVC(String msg,
                                         StringBuffer encryptMsgData, short[] encryptedData,
                                         boolean isHex) {
        int i;
        for (i = 0; i < encryptedData.length; i++) {
            int x = encryptedData[i] & 0xff;
            String value = Integer.toHexString(x);
            // Integer.toHexString gives a single digit below 16, so those values get a leading
            // zero: 10 becomes "0a".
            if (x <= 15)
                value = "0" + value;
            encryptMsgData.append(value);
        }
        short[] kvc = DESede.obtainKvc(msg, ZERO_BLOCK, isHex);
        for (i = 0; i < kvc.length; i++) {
            int x = kvc[i] & 0xff;
            String value = Integer.toHexString(x);
            if (x <= 15)
                value = "0" + value;
            encryptMsgData.append(value);
        }
    }
}
