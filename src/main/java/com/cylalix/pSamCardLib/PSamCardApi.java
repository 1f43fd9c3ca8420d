/*
 * Sends fixed-format byte commands to a card device through the shared static deviapi and hands
 * back the raw reply bytes. It covers PSAM, contact and contactless card channels, terminal and
 * key data, and payment requests. Every device call allocates a 300-byte reply buffer and calls
 * deviapi.transCommand. A reply shorter than two bytes becomes null; any other reply is copied out
 * with ArraysCopyOfRange. Most methods fill static command templates in place before sending, so
 * callers share those arrays. Helpers turn amounts into six BCD bytes, convert hex strings both
 * ways, and run DES or triple-DES on hex strings.
 */
package com.cylalix.pSamCardLib;

import android.content.Context;
import android.util.Log;

import com.cylalix.bluetooth.manage.BlueToothManage;
import com.cylalix.device.inter.AndroidDeviceApi;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Has no instance state of its own: setDeviapi is the only instance member, and it writes a static
 * field. All device traffic therefore goes through one transport for the whole process.
 */
public class PSamCardApi {
    /**
     * 版本号根据具体情况自己定义。
     */
    public final static String VERSION = "v1.00.00"+ "."+"V" + "1.00.00" + ".R" + "4231" ;// 版本号根据具体情况自己定义。
    /**
     * Used by every device method and by selectBlueToothDevice. It stays null until setDeviapi
     * runs, and any command sent before then throws NullPointerException when transCommand is
     * called on it.
     */
    public static AndroidDeviceApi<Boolean, Context, Object> deviapi;
    /**
     * In every template the fifth byte equals the number of bytes after the first five: 0x00 for
     * five-byte commands, and for example 0x08 for the 13-byte ones. Payload bytes start at zero
     * and are overwritten per call.
     */
    private static final byte[] PSAMNO_CMD = new byte[] {(byte) 0xf0, (byte) 0xb0,
            0x00, 0x00, 0x00,};
    /**
     * Bytes 5 to 12 receive the eight caller bytes in Return_PSAMPIN(byte[]); 5 + 8 = 13, the
     * array length.
     */
    private static final byte[] PSAMPIN_CMD = new byte[] {(byte) 0xf0,
            (byte) 0xb3, 0x00, 0x00, 0x08, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Bytes 5 to 12 hold the eight random bytes and bytes 13 to 18 hold six amount bytes. That is
     * 5 + 8 + 6 = 19 bytes, and the length byte 0x0e is 14.
     */
    private static final byte[] PSAMPIN_CMD_WITH_AMOUNT = new byte[] {
            (byte) 0xf0, (byte) 0xb3, 0x00, 0x00, 0x0e, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0}; // 带金额的计算mac指令
    /**
     * Declaring these arrays final would only fix the reference: the methods still rewrite the
     * contents of final and non-final templates alike.
     */
    private static byte[] PSAMTrack_CMD = new byte[] { (byte) 0xf0, (byte) 0xd0,
            0x00, 0x02, 0x0e, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Shares bytes 0, 1 and 4 with the first eight bytes of PSAMTrack_CMD's layout but differs in
     * byte 3. It carries only the eight random bytes at 5 to 12.
     */
    private static final byte[] PAN_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xd0, 0x00, 0x03, 0x08, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Bytes 5 to 9 stay fixed and DeviceUpdateTno copies 47 caller bytes to offsets 10 to 56. 0x2f
     * equals 47, and 0x34 (52) counts everything after the header.
     */
    private static final byte[] UPDATETNO_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xb8, 0x01, 0x00, 0x34, 0x00, (byte) 0xe0, 0, 0, 0x2f,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };// 终端信息公用修改指令
    /**
     * These two are only sent as-is for reading. The update methods build a fresh array with byte
     * 2 set to 0x01 and the same byte 3 (0xff or 0xfe).
     */
    private static final byte[] USERDEFINE1_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xa4, 0x00, (byte) 0xff, 0x00 };
    private static final byte[] USERDEFINE2_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xa4, 0x00, (byte) 0xfe, 0x00 };
    private static final byte[] TNO_CMD = new byte[] { (byte) 0xf0, (byte) 0xb0,
            0x01, 0x00, 0x00, };

    private static final byte[] DEVICE_CONFIRM_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xc3, 0x00, 0x00, 0x00 };
    private static final byte[] DEVICE_PUBLISH_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xa2, 0x00, 0x00, 0x00 };
    private static final byte[] DEVICE_INFO_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xa1, 0x00, 0x00, 0x00 };
    /**
     * Byte 2 is rewritten by DevicePin on every call, so the value from the last call stays in
     * place until the next one.
     */
    private static byte[] DEVICE_PIN_CMD = new byte[] { (byte) 0xf0, (byte) 0xd1,
            0x00, 0x00, 0x00 };
    /**
     * Byte 2 is replaced according to the mode given to DeviceUpdatePin, and bytes 5 to 24 receive
     * the 20 key bytes.
     */
    private static byte[] DEVICE_UPDATEKEY_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xa5, 0x02, 0x00, 0x14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Shares bytes 0 and 1 with the user-define and AID-version templates; only bytes 2 and 3 tell
     * them apart.
     */
    private static final byte[] DEVICE_GETSERIALNUMBER_CMD = new byte[] {
            (byte) 0xf0, (byte) 0xa4, 0x00, 0x00, 0x00 };
    private static byte[] DEVICE_UPDATESERIALNUMBER_CMD = new byte[] {
            (byte) 0xf0, (byte) 0xa4, 0x01, 0x00, 0x06, 0, 0, 0, 0, 0, 0 };
    private static byte[] DEVICE_UPDATEAID_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xa3, 0x00, 0x00, 0x06, 0, 0, 0, 0, 0, 0 };
    private static byte[] DEVICE_UPDATERID_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xa3, 0x01, 0x00, 0x06, 0, 0, 0, 0, 0, 0 };
    private static final byte[] DEVICE_RESULTCONFIRM_CMD = new byte[] {
            (byte) 0xf0, (byte) 0xd4, 0x00, 0x00, 0x00 };
    /**
     * DeviceOnLine writes its 14 caller bytes to offsets 5 to 18.
     */
    private static byte[] DEVICE_ONLINE_CMD = new byte[] { (byte) 0xf0, (byte) 0xd3,
            0x00, 0x00, 0x0e, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static byte[] DEVICE_GETMAC_CMD = new byte[] { (byte) 0xf0, (byte) 0xa6,
            0x00, 0x00, 0x08, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final byte[] DEVICE_AIDVERSION_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xa4, 0x00, 0x01, 0x00 };
    private static byte[] DEVICE_UPDATEAIDVERSION_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xa4, 0x01, 0x01, 0x04, 0, 0, 0, 0, };
    /**
     * The reset, open and close families each differ only in byte 3: 0x01, 0x02 or 0x03 per
     * channel, and 0x00 in CARD_CLOSE_CMD.
     */
    private static final byte[] PSAM_RESET_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xc2, 0x00, 0x01, 0x00, };
    private static final byte[] UNTOUCH_RESET_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xc2, 0x00, 0x03, 0x00, };
    private static final byte[] TOUCH_RESET_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xc2, 0x00, 0x02, 0x00, };
    private static final byte[] PSAM_OPEN_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xb1, 0x00, 0x01, 0x00, };
    private static final byte[] UNTOUCH_OPEN_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xb1, 0x00, 0x03, 0x00, };
    private static final byte[] TOUCH_OPEN_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xb1, 0x00, 0x02, 0x00, };
    private static final byte[] CARD_CLOSE_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xb2, 0x00, 0x00, 0x00 };
    private static final byte[] PSAM_CARD_CLOSE_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xb2, 0x00, 0x01, 0x00 };
    private static final byte[] TOUCHED_CARD_CLOSE_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xb2, 0x00, 0x02, 0x00 };
    private static final byte[] UNTOUCHED_CARD_CLOSE_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xb2, 0x00, 0x03, 0x00 };
    /**
     * TOUCHED_TRADE_REQ writes its 13 caller bytes to offsets 5 to 17; 0x0d is 13.
     */
    private static final byte[] TOUCHED_CARD_TRACE_REQ_CMD = new byte[] {
            (byte) 0xf0, (byte) 0xb4, 0x00, 0x00, 0x0d, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0 };
    /**
     * COMBIN_TRADE_REQ writes its 22 caller bytes to offsets 5 to 26; 0x16 is 22.
     */
    private static final byte[] PBOC_OR_CI_CARD_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xb5, 0x00, 0x00, 0x16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Filled by COMBIN_TRADE_REQ_SJ with 14 bytes at offsets 5 to 18. That method sends it with a
     * 16000 timeout argument instead of 3000.
     */
    private static final byte[] PBOC_OR_CI_CARD_CMD_SJ = new byte[] { (byte) 0xf0,
            (byte) 0xd2, 0x00, 0x00, 0x0e, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0 };
    private static final byte[] PBOC_RESPONSE_CMD = new byte[] { (byte) 0xf0,
            (byte) 0xb6, 0x00, 0x00, 0x0e, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0 };

    /**
     * Although it is an instance method, it sets the static transport used by every caller. It
     * takes the raw AndroidDeviceApi type and assigns it to the parameterized field. It must run
     * before any other device method.
     */
    public void setDeviapi(AndroidDeviceApi deviapi) {
        PSamCardApi.deviapi = deviapi;
    }

    /**
     * 功能描述:发送终端信息公用修改指令
     *
     * @return byte[] 终端信息公用修改指令返回结果
     */
    public static byte[] DeviceUpdateTno(byte[] data) {
        // Any length other than 47 returns null without contacting the device. A null array throws
        // NullPointerException at this check.
        if (data.length != 47) {
            return null;
        } else {
            // The reply size is whatever transCommand reports; the buffer only bounds what the
            // device can write.
            byte[] res = new byte[300];
            for (int i = 0; i < 47; i++) {
                // Copying at offset 10 keeps the five fixed bytes 5 to 9 intact. 10 + 47 = 57 is
                // exactly the template length.
                UPDATETNO_CMD[i + 10] = data[i];
            }
            int len = deviapi.transCommand(UPDATETNO_CMD,
                    UPDATETNO_CMD.length, res, 3000);
            // Treating replies under two bytes as failure means any non-null result has at least
            // two bytes. Return_CSN relies on this when it reads the last two bytes of the same
            // kind of reply.
            if (len < 2) {
                return null;
            } else {

                // Trims the 300-byte buffer to the reported length, for example 12 bytes for len
                // 12.
                return ArraysCopyOfRange(res, 0, len);
            }
        }

    }

    // -------------device api -----------------

    /**
     * 功能描述:发送generate mac cmd获取mac
     *
     * @return byte[] 信息返回结果
     */
    public static byte[] DeviceGetMac(byte[] data) {
        // Exactly eight input bytes are accepted. They go to offsets 5 to 12 of the shared MAC
        // template.
        if (data.length != 8) {
            return null;
        } else {
            byte[] res = new byte[300];
            for (int i = 0; i < 8; i++) {
                DEVICE_GETMAC_CMD[i + 5] = data[i];
            }
            int len = deviapi.transCommand(DEVICE_GETMAC_CMD,
                    DEVICE_GETMAC_CMD.length, res, 3000);
            if (len < 2) {
                return null;
            } else {

                return ArraysCopyOfRange(res, 0, len);
            }
        }

    }

    /**
     * 功能描述:发送外部认证指令
     *
     * @return byte[] 指令返回结果
     */
    public static byte[] DeviceOnLine(byte[] data) {
        // Exactly 14 input bytes are accepted. Other lengths return null before anything is sent.
        if (data.length != 14) {
            return null;
        } else {
            byte[] res = new byte[300];
            for (int i = 0; i < 14; i++) {
                DEVICE_ONLINE_CMD[i + 5] = data[i];
            }
            int len = deviapi.transCommand(DEVICE_ONLINE_CMD,
                    DEVICE_ONLINE_CMD.length, res, 3000);
            if (len < 2) {
                return null;
            } else {

                return ArraysCopyOfRange(res, 0, len);
            }
        }

    }

    /**
     * 功能描述:发送终端信息公用获取指令
     *
     * @return byte[] 终端信息公用获取指令返回结果
     */
    public static byte[] DeviceGetTNO() {

        byte[] res = new byte[300];
        // No payload is added: the five-byte template is sent unchanged.
        int len = deviapi.transCommand(TNO_CMD,
                TNO_CMD.length, res, 3000);

        if (len < 2) {
            return null;
        } else {
            return ArraysCopyOfRange(res, 0, len);
        }

    }

    /**
     * 功能描述:发送用户定义1获取指令
     *
     * @return byte[] 用户定义1获取指令返回结果
     */
    public static byte[] DeviceGetUserDefine1() {

        byte[] res = new byte[300];
        // Reads with the fixed template. Writing goes through DeviceUpdateUserDefine1, which
        // builds its own array.
        int len = deviapi.transCommand(USERDEFINE1_CMD,
                USERDEFINE1_CMD.length, res, 3000);
        if (len < 2) {
            return null;
        } else {
            return ArraysCopyOfRange(res, 0, len);
        }

    }

    /**
     * 功能描述:发送用户定义1修改指令
     *
     * @return byte[] 用户定义1修改指令返回结果
     */
    public static byte[] DeviceUpdateUserDefine1(byte[] data) {
        // A null array returns null without contacting the device; any non-null length, including
        // zero, is sent.
        if (data != null) {
            // A fresh array per call, so unlike the templates nothing is shared between calls.
            byte[] cmd = new byte[5 + data.length];

            cmd[0] = (byte) 0xf0;
            cmd[1] = (byte) 0xa4;
            cmd[2] = (byte) 0x01;
            cmd[3] = (byte) 0xff;
            // The cast keeps only the low eight bits of the length. For 300 data bytes, byte 4
            // would read 44 while all 300 bytes still follow it.
            cmd[4] = (byte) data.length;
            for (int i = 0; i < data.length; i++) {
                cmd[5 + i] = data[i];
            }
            byte[] res = new byte[300];
            int len = deviapi.transCommand(cmd, cmd.length, res,
                    3000);
            if (len < 2) {
                return null;
            } else {

                return ArraysCopyOfRange(res, 0, len);
            }
        } else {
            return null;
        }

    }

    /**
     * 功能描述:发送用户定义2修改指令
     *
     * @return byte[] 用户定义2修改指令返回结果
     */
    public static byte[] DeviceUpdateUserDefine2(byte[] data) {
        // Same construction as DeviceUpdateUserDefine1 except byte 3 is 0xfe, matching the read
        // template USERDEFINE2_CMD.
        if (data != null) {
            byte[] cmd = new byte[5 + data.length];

            cmd[0] = (byte) 0xf0;
            cmd[1] = (byte) 0xa4;
            cmd[2] = (byte) 0x01;
            cmd[3] = (byte) 0xfe;
            cmd[4] = (byte) data.length;
            for (int i = 0; i < data.length; i++) {
                cmd[5 + i] = data[i];
            }
            byte[] res = new byte[300];
            int len = deviapi.transCommand(cmd, cmd.length, res,
                    3000);
            if (len < 2) {
                return null;
            } else {

                return ArraysCopyOfRange(res, 0, len);
            }
        } else {
            return null;
        }
    }

    /**
     * 功能描述:发送用户定义2获取指令
     *
     * @return byte[] 用户定义2获取指令返回结果
     */
    public static byte[] DeviceGetUserDefine2() {

        byte[] res = new byte[300];
        int len = deviapi.transCommand(USERDEFINE2_CMD,
                USERDEFINE2_CMD.length, res, 3000);
        if (len < 2) {
            return null;
        } else {
            return ArraysCopyOfRange(res, 0, len);
        }

    }

    /**
     * 功能描述:发送设备结果确认指令
     *
     * @return byte[] 设备结果确认指令返回结果
     */
    public static byte[] DeviceResultConfirm() {
        // Sends the five-byte confirm template with no payload and returns the raw reply.
        byte[] res = new byte[300];
        int len = deviapi.transCommand(DEVICE_RESULTCONFIRM_CMD,
                DEVICE_RESULTCONFIRM_CMD.length, res, 3000);
        if (len < 2) {
            return null;
        } else {
            return ArraysCopyOfRange(res, 0, len);
        }
    }

    /**
     * 功能描述:发送查询PSAM卡支持AID版本信息指令
     *
     * @return byte[] 查询PSAM卡支持AID版本信息指令返回结果
     */
    public static byte[] DeviceAIDVersion() {
        byte[] res = new byte[300];
        int len = deviapi.transCommand(DEVICE_AIDVERSION_CMD,
                DEVICE_AIDVERSION_CMD.length, res, 3000);
        if (len < 2) {
            return null;
        } else {
            return ArraysCopyOfRange(res, 0, len);
        }
    }

    /**
     * 功能描述:发送升级AID列表的版本号指令
     *
     * @return byte[] 升级AID列表的版本号指令返回结果
     */
    public static byte[] DeviceUpdateAIDVersion(byte[] data) {
        // Exactly four bytes, copied to offsets 5 to 8 to fill the nine-byte template.
        if (data.length != 4) {
            return null;
        } else {
            byte[] res = new byte[300];
            for (int i = 0; i < 4; i++) {
                DEVICE_UPDATEAIDVERSION_CMD[i + 5] = data[i];
            }
            int len = deviapi.transCommand(DEVICE_UPDATEAIDVERSION_CMD,
                    DEVICE_UPDATEAIDVERSION_CMD.length, res, 3000);
            if (len < 2) {
                return null;
            } else {
                return ArraysCopyOfRange(res, 0, len);
            }
        }

    }

    /**
     * 功能描述:发送升级RID指令
     *
     * @return byte[] 升级RID指令返回结果
     */
    public static byte[] DeviceUpdateRID(byte[] data) {
        // Exactly six bytes go to offsets 5 to 10. The RID and AID templates differ only in byte 2
        // (0x01 versus 0x00).
        if (data.length != 6) {
            return null;
        } else {
            byte[] res = new byte[300];
            for (int i = 0; i < 6; i++) {
                DEVICE_UPDATERID_CMD[i + 5] = data[i];
            }
            int len = deviapi.transCommand(DEVICE_UPDATERID_CMD,
                    DEVICE_UPDATERID_CMD.length, res, 3000);
            if (len < 2) {
                return null;
            } else {
                return ArraysCopyOfRange(res, 0, len);
            }
        }

    }

    /**
     * 功能描述:发送升级AID指令
     *
     * @return byte[] 升级AID指令返回结果
     */
    public static byte[] DeviceUpdateAID(byte[] data) {
        if (data.length != 6) {
            return null;
        } else {
            byte[] res = new byte[300];
            for (int i = 0; i < 6; i++) {
                DEVICE_UPDATEAID_CMD[i + 5] = data[i];
            }
            int len = deviapi.transCommand(DEVICE_UPDATEAID_CMD,
                    DEVICE_UPDATEAID_CMD.length, res, 3000);
            if (len < 2) {
                return null;
            } else {
                return ArraysCopyOfRange(res, 0, len);
            }
        }

    }

    /**
     * 功能描述:发送设置终端序列号命令
     *
     * @return byte[] 设置终端序列号命令返回结果
     */
    public static byte[] DeviceUpdateTSerialNumber(byte[] data) {
        // Exactly six bytes, copied to offsets 5 to 10 of the serial-number update template.
        if (data.length != 6) {
            return null;
        } else {
            byte[] res = new byte[300];
            for (int i = 0; i < 6; i++) {
                DEVICE_UPDATESERIALNUMBER_CMD[i + 5] = data[i];
            }
            int len = deviapi.transCommand(
                    DEVICE_UPDATESERIALNUMBER_CMD,
                    DEVICE_UPDATESERIALNUMBER_CMD.length, res, 3000);
            if (len < 2) {
                return null;
            } else {
                return ArraysCopyOfRange(res, 0, len);
            }
        }

    }

    /**
     * 功能描述:发送获取终端序列号命令
     *
     * @return byte[] 获取终端序列号命令返回结果
     */
    public static byte[] DeviceTSerialNumber() {

        byte[] res = new byte[300];
        int len = deviapi.transCommand(DEVICE_GETSERIALNUMBER_CMD,
                DEVICE_GETSERIALNUMBER_CMD.length, res, 3000);
        if (len < 2) {
            return null;
        } else {
            return ArraysCopyOfRange(res, 0, len);
        }

    }

    /**
     * 功能描述:发送下载密码信封
     *
     * @return byte[] 密码信封返回结果
     */
    public static byte[] DeviceUpdatePin(int mode, byte[] keys) {
        // The key block must be exactly 20 bytes; other lengths return null and leave the template
        // untouched.
        if (keys.length != 20) {
            return null;
        } else {
            byte[] res = new byte[300];

            // Only 0 and 1 have their own codes. Any other mode, for example 5 or -1, selects
            // 0x04.
            if (mode == 0) {
                DEVICE_UPDATEKEY_CMD[2] = (byte) 0x02;
            } else if (mode == 1) {
                DEVICE_UPDATEKEY_CMD[2] = (byte) 0x03;
            } else {
                DEVICE_UPDATEKEY_CMD[2] = (byte) 0x04;
            }

            for (int i = 0; i < 20; i++) {
                DEVICE_UPDATEKEY_CMD[i + 5] = keys[i];
            }

            int len = deviapi.transCommand(DEVICE_UPDATEKEY_CMD,
                    DEVICE_UPDATEKEY_CMD.length, res, 3000);

            if (len < 2) {
                return null;
            } else {
                return ArraysCopyOfRange(res, 0, len);
            }
        }

    }

    /**
     * 功能描述:获取密码明文
     *
     * @return byte[] 密码明文返回结果
     */
    public static byte[] DevicePin(int mode) {
        byte[] res = new byte[300];
        // Mode 0 puts 0x00 in byte 2 and every other value puts 0x01.
        if (mode == 0) {
            DEVICE_PIN_CMD[2] = (byte) 0x00;
        } else {
            DEVICE_PIN_CMD[2] = (byte) 0x01;
        }

        // Passes 16000 as the timeout argument rather than the 3000 used by most calls.
        int len = deviapi.transCommand(DEVICE_PIN_CMD,
                DEVICE_PIN_CMD.length, res, 16000);
        if (len < 2) {
            return null;
        } else {
            return ArraysCopyOfRange(res, 0, len);
        }

    }

    /**
     * 功能描述:获取设备信息
     *
     * @return byte[] 设备信息返回结果
     */
    public static byte[] DeviceInfo() {

        byte[] res = new byte[300];
        int len = deviapi.transCommand(DEVICE_INFO_CMD,
                DEVICE_INFO_CMD.length, res, 3000);
        if (len < 2) {
            return null;
        } else {
            return ArraysCopyOfRange(res, 0, len);
        }

    }

    /**
     * 功能描述:获取设备工作状态
     *
     * @return byte[] 设备工作状态返回结果
     */
    public static byte[] DeviceStatus() {
        byte[] res = new byte[300];
        int len = deviapi.transCommand(DEVICE_PUBLISH_CMD,
                DEVICE_PUBLISH_CMD.length, res, 3000);
        if (len < 2) {
            return null;
        } else {
            return ArraysCopyOfRange(res, 0, len);
        }

    }

    /**
     * 功能描述:握手确认设备
     *
     * @return byte[] 设备确认返回结果
     */
    public static byte[] CheckDevice() {

        byte[] res = new byte[300];
        int len = deviapi.transCommand(DEVICE_CONFIRM_CMD,
                DEVICE_CONFIRM_CMD.length, res, 3000);
        if (len < 2) {
            return null;
        } else {
            return ArraysCopyOfRange(res, 0, len);
        }
    }

    // -------------psam api---------------
    /**
     * 功能描述:获取psam卡号返回字符串
     *
     * @return String psam卡号
     */
    public static String Return_CSN() {
        // Accepts the reply only when its last two bytes are 0x90 0x00 and returns the bytes
        // before them as lowercase hex. For example, reply 12 34 90 00 gives "1234", and a bare 90
        // 00 gives "".
        byte[] csnByte = Return_PSAMNo();
        if ((csnByte != null && csnByte[csnByte.length - 2] == (byte) 0x90)
                && csnByte[csnByte.length - 1] == (byte) 0x00) {
            byte[] csnResultByte = new byte[csnByte.length - 2];
            System.arraycopy(csnByte, 0, csnResultByte, 0, csnByte.length - 2);
            return bytesToHexString(csnResultByte);

        } else {
            return null;
        }

    }

    /**
     * 功能描述:获取psam卡号指令
     *
     * @return byte[] PSAM卡号指令返回结果
     */
    public static byte[] Return_PSAMNo() {

        byte[] res = new byte[300];
        int len = deviapi.transCommand(PSAMNO_CMD, PSAMNO_CMD.length, res,
                3000);
        if (len < 2) {
            return null;
        } else {
            return ArraysCopyOfRange(res, 0, len);
        }

    }

    /**
     * 功能描述:利用psam卡计算PIN指令
     *
     * @return byte[] PSAM卡计算PIN指令返回结果
     */
    public static byte[] Return_PSAMPIN(byte[] randoms) {
        // Bytes 5 to 12 of the template are set one by one from randoms[0] to randoms[7].
        if (randoms.length != 8) {
            return null;
        } else {
            byte[] res = new byte[300];

            PSAMPIN_CMD[5] = randoms[0];
            PSAMPIN_CMD[6] = randoms[1];
            PSAMPIN_CMD[7] = randoms[2];
            PSAMPIN_CMD[8] = randoms[3];
            PSAMPIN_CMD[9] = randoms[4];
            PSAMPIN_CMD[10] = randoms[5];
            PSAMPIN_CMD[11] = randoms[6];
            PSAMPIN_CMD[12] = randoms[7];

            int len = deviapi.transCommand(PSAMPIN_CMD,
                    PSAMPIN_CMD.length, res, 3000);
            if (len < 2) {
                return null;
            } else {
                return ArraysCopyOfRange(res, 0, len);
            }
        }

    }

    /**
     * 功能描述:利用psam卡计算PIN指令(带金额)
     *
     * @return byte[] PSAM卡计算PIN指令返回结果
     */
    public static byte[] Return_PSAMPIN(byte[] amount, byte[] randoms) {

        // Only randoms is length-checked. The amount copy below takes its first six bytes, so a
        // shorter array throws ArrayIndexOutOfBoundsException and a null one throws
        // NullPointerException.
        if (randoms.length != 8) {
            return null;
        } else {
            byte[] res = new byte[300];

            PSAMPIN_CMD_WITH_AMOUNT[5] = randoms[0];
            PSAMPIN_CMD_WITH_AMOUNT[6] = randoms[1];
            PSAMPIN_CMD_WITH_AMOUNT[7] = randoms[2];
            PSAMPIN_CMD_WITH_AMOUNT[8] = randoms[3];
            PSAMPIN_CMD_WITH_AMOUNT[9] = randoms[4];
            PSAMPIN_CMD_WITH_AMOUNT[10] = randoms[5];
            PSAMPIN_CMD_WITH_AMOUNT[11] = randoms[6];
            PSAMPIN_CMD_WITH_AMOUNT[12] = randoms[7];

            // Bytes beyond the sixth in a longer amount array are ignored.
            System.arraycopy(amount, 0, PSAMPIN_CMD_WITH_AMOUNT, 13, 6);

            int len = deviapi.transCommand(
                    PSAMPIN_CMD_WITH_AMOUNT,
                    PSAMPIN_CMD_WITH_AMOUNT.length, res, 3000);

            if (len < 2) {
                return null;
            } else {
                return ArraysCopyOfRange(res, 0, len);
            }
        }

    }

    /**
     * 功能描述:利用psam卡计算PIN指令(带金额 String)
     *
     * @return byte[] PSAM卡计算PIN指令返回结果
     */
    public static byte[] Return_PSAMPIN(String amount, byte[] randoms) {
        // getAmountBytes yields six BCD bytes for amounts of up to twelve digits. A null string
        // yields null, which is passed on as the amount array.
        byte[] amoubytes = getAmountBytes(amount);
        return Return_PSAMPIN(amoubytes, randoms);
    }

    /**
     * 功能描述:利用psam卡计算MAC指令(带金额)
     *
     * @return byte[] 计算MAC指令(带金额)返回结果
     */
    public static byte[] Return_PSAMTrack(byte[] amount, byte[] randoms) {
        // Same layout as the amount variant of Return_PSAMPIN, but it uses the PSAMTrack template,
        // whose bytes 1 and 3 differ.
        byte[] res = new byte[300];
        if (randoms.length != 8) {
            return null;
        } else {

            PSAMTrack_CMD[5] = randoms[0];
            PSAMTrack_CMD[6] = randoms[1];
            PSAMTrack_CMD[7] = randoms[2];
            PSAMTrack_CMD[8] = randoms[3];
            PSAMTrack_CMD[9] = randoms[4];
            PSAMTrack_CMD[10] = randoms[5];
            PSAMTrack_CMD[11] = randoms[6];
            PSAMTrack_CMD[12] = randoms[7];

            System.arraycopy(amount, 0, PSAMTrack_CMD, 13, 6);
            int len = deviapi.transCommand(PSAMTrack_CMD,
                    PSAMTrack_CMD.length, res, 3000);

            if (len < 2) {
                return null;
            } else {
                return ArraysCopyOfRange(res, 0, len);
            }
        }

    }

    /**
     * 功能描述:利用psam卡计算主账号MAC指令(不带金额)
     *
     * @return byte[] 计算主账号MAC指令(不带金额)返回结果
     */
    public static byte[] Return_PAN(byte[] randoms) {
        // Uses the same header byte 1 as PSAMTrack_CMD but a different byte 3, and carries only
        // the eight random bytes.
        byte[] res = new byte[300];

        if (randoms.length != 8) {
            return null;
        } else {
            PAN_CMD[5] = randoms[0];
            PAN_CMD[6] = randoms[1];
            PAN_CMD[7] = randoms[2];
            PAN_CMD[8] = randoms[3];
            PAN_CMD[9] = randoms[4];
            PAN_CMD[10] = randoms[5];
            PAN_CMD[11] = randoms[6];
            PAN_CMD[12] = randoms[7];
            int len = deviapi.transCommand(PAN_CMD, PAN_CMD.length,
                    res, 3000);
            if (len < 2) {
                return null;
            } else {

                return ArraysCopyOfRange(res, 0, len);
            }
        }

    }

    /**
     * Copies original[from, to) into a new array. Positions past the end of original are left
     * zero. For example, from 0 and to 310 on a 300-byte buffer gives 300 copied bytes plus 10
     * zeros.
     */
    private static byte[] ArraysCopyOfRange(byte[] original, int from, int to) {
        int newLength = to - from;
        // A reversed range throws IllegalArgumentException before anything is copied.
        if (newLength < 0)
            throw new IllegalArgumentException();
        int originalLength = original.length;
        // Only the start is bounds-checked. An end beyond the array is allowed and padded with
        // zeros.
        if (from < 0 || from > originalLength)
            throw new ArrayIndexOutOfBoundsException();
        byte[] copy = new byte[newLength];
        System.arraycopy(original, from, copy, 0,
                Math.min(originalLength - from, newLength));
        return copy;
    }

    /**
     * 功能描述:利用psam卡计算主账号MAC指令(带金额)
     *
     * @return byte[] 计算主账号MAC指令(带金额)返回结果
     */
    public static byte[] Return_PSAMTrack(String amount, byte[] randoms) {
        // Routes through getAmountBytes, so "100" becomes 00 00 00 00 01 00 before
        // Return_PSAMTrack(byte[], byte[]) runs.
        byte[] amoubytes = getAmountBytes(amount);
        return Return_PSAMTrack(amoubytes, randoms);
    }

    /**
     * 功能描述:停止当前所有的操作
     *
     * @return boolean 停止成功或者失败
     */
    public static boolean stop() {
        try {
            byte[] res = new byte[300];
            // Bytes 2 to 4 stay at their default of zero, so the command is a bare five-byte
            // header.
            byte[] cmd = new byte[5];
            cmd[0] = (byte) 0xf0;
            cmd[1] = (byte) 0xbf;

            // The loop body runs exactly once (i goes 1 then stops at 0). With the call after it,
            // the command is sent at most twice, and the first reply of two or more bytes returns
            // true.
            for (int i = 1; i > 0; i--) {
                int len = deviapi.transCommand(cmd, cmd.length, res, 3000);
                if (len >= 2) {
                    return true;
                }
            }

            int len = deviapi.transCommand(cmd, cmd.length, res, 3000);
            if (len < 2) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 功能描述:金额转换成字节
     *
     * @param amount 交易金额
     * @return byte[] 金额转换成的六个bytes
     */
    public static byte[] getAmountBytes(String amount) {
        // Null returns null. Otherwise the string is padded to an odd length of at most eleven and
        // then packed, so str2Bcd supplies the twelfth digit.
        if (amount != null) {
            amount = paddingLeft(amount);
            return str2Bcd(amount);
        }
        return null;
    }

    /**
     * Packs two characters per byte, high nibble first. An odd-length input gets a leading "0", so
     * "12a" becomes "012a" and then bytes 0x01 0x2a.
     */
    public static byte[] str2Bcd(String asc) {
        int len = asc.length();
        int mod = len % 2;

        if (mod != 0) {
            asc = "0" + asc;
            len = asc.length();
        }

        byte abt[] = new byte[len];
        // Halving only when len is at least 2 keeps an empty input at length 0, which produces an
        // empty array.
        if (len >= 2) {
            len = len / 2;
        }

        byte bbt[] = new byte[len];

        // Relies on each character encoding to one byte, which holds for the digits and letters
        // the pairing expects.
        abt = asc.getBytes();
        int j, k;

        for (int p = 0; p < asc.length() / 2; p++) {
            if ((abt[2 * p] >= '0') && (abt[2 * p] <= '9')) {
                j = abt[2 * p] - '0';
            } else if ((abt[2 * p] >= 'a') && (abt[2 * p] <= 'z')) {
                j = abt[2 * p] - 'a' + 0x0a;
            } else {
                // Anything that is not a digit or lowercase letter is taken relative to 'A', so
                // 'F' becomes 15.
                j = abt[2 * p] - 'A' + 0x0a;
            }

            if ((abt[2 * p + 1] >= '0') && (abt[2 * p + 1] <= '9')) {
                k = abt[2 * p + 1] - '0';
            } else if ((abt[2 * p + 1] >= 'a') && (abt[2 * p + 1] <= 'z')) {
                k = abt[2 * p + 1] - 'a' + 0x0a;
            } else {
                k = abt[2 * p + 1] - 'A' + 0x0a;
            }

            // High nibble from the first character, low from the second. For example "9F" gives (9
            // << 4) + 15 = 159, which is 0x9f.
            int a = (j << 4) + k;
            byte b = (byte) a;
            bbt[p] = b;

        }
        return bbt;
    }

    /**
     * 功能描述:金额前面补零
     *
     * @param data 交易金额
     * @return String 补0后的金额
     */
    public static String paddingLeft(String data) {
        // padlen counts how far the length is from the next multiple of 12. A length of 0, 12 or
        // 24 gives 12 and leaves the string unchanged.
        int padlen = 12 - data.length() % 12;
        if (padlen != 12) {
            String padstr = "";
            // Starting at 1 adds padlen - 1 zeros. For example, "100" (length 3, padlen 9) gets 8
            // zeros and becomes "00000000100", 11 characters, and str2Bcd then adds one more zero.
            for (int i = 1; i < padlen; i++) {
                padstr = padstr + "0";
            }
            data = padstr + data;

            return data;
        } else {
            return data;
        }

    }

    /**
     * 功能描述:设备重置PSAM通道
     *
     * @return byte[] 设备重置PSAM通道返回结果
     */
    public static byte[] RESET_PSAM() {

        // Sends the reset template whose byte 3 is 0x01; the contact and contactless variants
        // below use 0x02 and 0x03.
        byte[] res = new byte[300];
        int len = deviapi.transCommand(PSAM_RESET_CMD, PSAM_RESET_CMD.length,
                res, 3000);
        if (len < 2) {
            return null;
        } else {
            return ArraysCopyOfRange(res, 0, len);
        }
    }

    /**
     * 功能描述:设备重置非接通道
     *
     * @return byte[] 设备重置非接通道返回结果
     */
    public static byte[] RESET_UNTOUCHED() {

        byte[] res = new byte[300];
        int len = deviapi.transCommand(UNTOUCH_RESET_CMD,
                UNTOUCH_RESET_CMD.length, res, 3000);
        if (len < 2) {
            return null;
        } else {
            return ArraysCopyOfRange(res, 0, len);
        }

    }

    /**
     * 功能描述:设备重置接触通道
     *
     * @return byte[] 设备重置接触通道返回结果
     */
    public static byte[] RESET_TOUCHED() {

        byte[] res = new byte[300];
        int len = deviapi.transCommand(TOUCH_RESET_CMD,
                TOUCH_RESET_CMD.length, res, 3000);
        if (len < 2) {
            return null;
        } else {
            return ArraysCopyOfRange(res, 0, len);
        }

    }

    /**
     * 功能描述:打开PSAM卡
     *
     * @return byte[] 打开PSAM卡返回结果
     */
    public static byte[] OPEN_PSAM() {

        // Open commands share byte 1 0xb1 and select the channel with byte 3, in the same way as
        // the reset commands.
        byte[] res = new byte[300];
        int len = deviapi.transCommand(PSAM_OPEN_CMD, PSAM_OPEN_CMD.length,
                res, 3000);
        if (len < 2) {
            return null;
        } else {
            return ArraysCopyOfRange(res, 0, len);
        }

    }

    /**
     * 功能描述:非接触卡上电
     *
     * @return byte[] 非接触卡上电返回结果
     */
    public static byte[] OPEN_UNTOUCHED() {

        byte[] res = new byte[300];
        int len = deviapi.transCommand(UNTOUCH_OPEN_CMD,
                UNTOUCH_OPEN_CMD.length, res, 3000);
        if (len < 2) {
            return null;
        } else {
            return ArraysCopyOfRange(res, 0, len);
        }

    }

    /**
     * 功能描述:IC卡上电
     *
     * @return byte[] IC卡上电返回结果
     */
    public static byte[] OPEN_TOUCHED() {

        byte[] res = new byte[300];
        int len = deviapi.transCommand(TOUCH_OPEN_CMD,
                TOUCH_OPEN_CMD.length, res, 3000);
        if (len < 2) {
            return null;
        } else {
            return ArraysCopyOfRange(res, 0, len);
        }

    }

    /**
     * 功能描述:关闭当前通道
     *
     * @return byte[] 关闭当前通道返回结果
     */
    public static byte[] CLOSE_CARD() {

        // Byte 3 is 0x00 here, while the channel-specific close commands below use 0x01 to 0x03.
        byte[] res = new byte[300];
        int len = deviapi.transCommand(CARD_CLOSE_CMD,
                CARD_CLOSE_CMD.length, res, 3000);
        if (len < 2) {
            return null;
        } else {
            return ArraysCopyOfRange(res, 0, len);
        }

    }

    /**
     * 功能描述:关闭当前SAM通道
     *
     * @return byte[] 关闭当前SAM通道返回结果
     */
    public static byte[] CLOSE_PSAM_CARD() {
        byte[] res = new byte[300];
        int len = deviapi.transCommand(PSAM_CARD_CLOSE_CMD,
                PSAM_CARD_CLOSE_CMD.length, res, 3000);
        if (len < 2) {
            return null;
        } else {
            return ArraysCopyOfRange(res, 0, len);
        }

    }

    /**
     * 功能描述:关闭当前接触通道
     *
     * @return byte[] 关闭当前接触通道返回结果
     */
    public static byte[] CLOSE_TOUCHED_CARD() {

        byte[] res = new byte[300];
        int len = deviapi.transCommand(TOUCHED_CARD_CLOSE_CMD,
                TOUCHED_CARD_CLOSE_CMD.length, res, 3000);
        if (len < 2) {
            return null;
        } else {
            return ArraysCopyOfRange(res, 0, len);
        }
    }

    /**
     * 功能描述:关闭当前非接通道
     *
     * @return byte[] 关闭当前非接通道返回结果
     */
    public static byte[] CLOSE_UNTOUCHED_CARD() {

        byte[] res = new byte[300];
        int len = deviapi.transCommand(UNTOUCHED_CARD_CLOSE_CMD,
                UNTOUCHED_CARD_CLOSE_CMD.length, res, 3000);
        if (len < 2) {
            return null;
        } else {
            return ArraysCopyOfRange(res, 0, len);
        }

    }

    /**
     * 功能描述:透传指令
     *
     * @param cmd 透传指令
     * @return byte[] 透传指令返回结果
     */
    public static byte[] TRANSCOMMAND(byte[] cmd) {
        byte[] res = new byte[300];
        // The caller's bytes are sent unchanged, with their own length. A null array throws
        // NullPointerException here.
        int len = deviapi.transCommand(cmd, cmd.length, res, 3000);
        if (len < 2) {
            return null;
        } else {
            return ArraysCopyOfRange(res, 0, len);
        }
    }

    /**
     * 功能描述:获取设备信息(设备软件版本)
     *
     * @return String 设备软件版本
     */
    public static String GET_DEVICE_SVERSION() {
        // These device-information commands start with 0xfe rather than 0xf0, and byte 3 selects
        // the item. Here it is 0x04; the sibling methods use 0x05, 0x03, 0x07 and 0x06. Byte 4
        // stays zero.
        byte[] cmd = new byte[5];
        cmd[0] = (byte) 0xfe;
        cmd[1] = (byte) 0x01;
        cmd[2] = (byte) 0x01;
        cmd[3] = (byte) 0x04;

        return getDeviceInfoByCmd(cmd);
    }

    /**
     * 功能描述:获取设备信息(硬件模块硬件版本)
     *
     * @return String 硬件模块硬件版本
     */
    public static String GET_DEVICE_HVERSION() {
        byte[] cmd = new byte[5];
        cmd[0] = (byte) 0xfe;
        cmd[1] = (byte) 0x01;
        cmd[2] = (byte) 0x01;
        cmd[3] = (byte) 0x05;

        return getDeviceInfoByCmd(cmd);
    }

    /**
     * 功能描述:获取设备信息(设备PN号)
     *
     * @return String 设备PN号
     */
    public static String GET_DEVICE_PN() {
        byte[] cmd = new byte[5];
        cmd[0] = (byte) 0xfe;
        cmd[1] = (byte) 0x01;
        cmd[2] = (byte) 0x01;
        cmd[3] = (byte) 0x03;

        return getDeviceInfoByCmd(cmd);
    }

    /**
     * 功能描述:获取设备信息(硬件模块ID)
     *
     * @return String 硬件模块ID
     */
    public static String GET_DEVICE_ID() {
        byte[] cmd = new byte[5];
        cmd[0] = (byte) 0xfe;
        cmd[1] = (byte) 0x01;
        cmd[2] = (byte) 0x01;
        cmd[3] = (byte) 0x07;

        return getDeviceInfoByCmd(cmd);
    }

    /**
     * 功能描述:获取设备电量
     *
     * @return byte[] 设备电量
     */
    public static byte[] GET_DEVICE_POWER() {
        // Bytes 2 to 4 are left zero, so this is a bare five-byte command.
        byte[] cmd = new byte[5];
        cmd[0] = (byte) 0xf0;
        cmd[1] = (byte) 0xa0;
        byte[] res = new byte[300];
        int len = deviapi.transCommand(cmd, cmd.length, res, 3000);
        if (len < 2) {
            return null;
        } else {
            // Drops the last two reply bytes without checking their value. A two-byte reply gives
            // an empty array.
            return ArraysCopyOfRange(res, 0, len - 2);
        }

    }

    /**
     * 功能描述:获取设备信息(硬件模块SN)
     *
     * @return String 硬件模块SN
     */
    public static String GET_DEVICE_SN() {
        byte[] cmd = new byte[5];
        cmd[0] = (byte) 0xfe;
        cmd[1] = (byte) 0x01;
        cmd[2] = (byte) 0x01;
        cmd[3] = (byte) 0x06;

        String sn = getDeviceInfoByCmd(cmd);
        if (sn != null) {
            // Keeps at most the last 16 hex characters. A 20-character string loses its first 4,
            // and a shorter one is returned whole.
            int len = Math.min(sn.length(), 16);
            sn = sn.substring(sn.length() - len, sn.length());
        }
        return sn;
    }

    /**
     * 功能描述:磁条卡交易申请
     *
     * @param data 交易请求指令
     * @return byte[] 磁条卡交易申请返回结果
     */
    public static byte[] TOUCHED_TRADE_REQ(byte[] data) {

        byte[] res = new byte[300];
        // Exactly 13 bytes are required; each is copied to offset 5 + i of the shared template.
        if (data.length != 13) {
            return null;
        } else {
            TOUCHED_CARD_TRACE_REQ_CMD[5] = data[0];
            TOUCHED_CARD_TRACE_REQ_CMD[6] = data[1];
            TOUCHED_CARD_TRACE_REQ_CMD[7] = data[2];
            TOUCHED_CARD_TRACE_REQ_CMD[8] = data[3];
            TOUCHED_CARD_TRACE_REQ_CMD[9] = data[4];
            TOUCHED_CARD_TRACE_REQ_CMD[10] = data[5];
            TOUCHED_CARD_TRACE_REQ_CMD[11] = data[6];
            TOUCHED_CARD_TRACE_REQ_CMD[12] = data[7];
            TOUCHED_CARD_TRACE_REQ_CMD[13] = data[8];
            TOUCHED_CARD_TRACE_REQ_CMD[14] = data[9];
            TOUCHED_CARD_TRACE_REQ_CMD[15] = data[10];
            TOUCHED_CARD_TRACE_REQ_CMD[16] = data[11];
            TOUCHED_CARD_TRACE_REQ_CMD[17] = data[12];

            int len = deviapi.transCommand(TOUCHED_CARD_TRACE_REQ_CMD,
                    TOUCHED_CARD_TRACE_REQ_CMD.length, res, 3000);
            if (len < 2) {
                return null;
            } else {
                return ArraysCopyOfRange(res, 0, len);
            }
        }

    }

    /**
     * 功能描述:双接直通车/IC卡交易申请
     *
     * @param data 交易请求指令
     * @return byte[] 双接直通车/IC卡交易申请返回结果
     */
    public static byte[] COMBIN_TRADE_REQ(byte[] data) {
        byte[] res = new byte[300];
        // Exactly 22 bytes are required; each is copied to offset 5 + i of the shared template.
        if (data.length != 22) {
            return null;
        } else {
            PBOC_OR_CI_CARD_CMD[5] = data[0];
            PBOC_OR_CI_CARD_CMD[6] = data[1];
            PBOC_OR_CI_CARD_CMD[7] = data[2];
            PBOC_OR_CI_CARD_CMD[8] = data[3];
            PBOC_OR_CI_CARD_CMD[9] = data[4];
            PBOC_OR_CI_CARD_CMD[10] = data[5];
            PBOC_OR_CI_CARD_CMD[11] = data[6];
            PBOC_OR_CI_CARD_CMD[12] = data[7];
            PBOC_OR_CI_CARD_CMD[13] = data[8];
            PBOC_OR_CI_CARD_CMD[14] = data[9];
            PBOC_OR_CI_CARD_CMD[15] = data[10];
            PBOC_OR_CI_CARD_CMD[16] = data[11];
            PBOC_OR_CI_CARD_CMD[17] = data[12];
            PBOC_OR_CI_CARD_CMD[18] = data[13];
            PBOC_OR_CI_CARD_CMD[19] = data[14];
            PBOC_OR_CI_CARD_CMD[20] = data[15];
            PBOC_OR_CI_CARD_CMD[21] = data[16];
            PBOC_OR_CI_CARD_CMD[22] = data[17];
            PBOC_OR_CI_CARD_CMD[23] = data[18];
            PBOC_OR_CI_CARD_CMD[24] = data[19];
            PBOC_OR_CI_CARD_CMD[25] = data[20];
            PBOC_OR_CI_CARD_CMD[26] = data[21];
            int len = deviapi.transCommand(PBOC_OR_CI_CARD_CMD,
                    PBOC_OR_CI_CARD_CMD.length, res, 3000);
            if (len < 2) {
                return null;
            } else {
                return ArraysCopyOfRange(res, 0, len);
            }
        }

    }

    /**
     * 功能描述:双接直通车/IC卡交易申请双接扫脸开通车门
     *
     * @param data 交易请求指令
     * @return byte[] 双接直通车/IC卡交易申请双接扫脸开通车门返回结果
     */
    public static byte[] COMBIN_TRADE_REQ_SJ(byte[] data) {
        byte[] res = new byte[300];
        // Exactly 14 bytes are required. The send below uses the 16000 timeout argument.
        if (data.length != 14) {
            return null;
        } else {
            PBOC_OR_CI_CARD_CMD_SJ[5] = data[0];
            PBOC_OR_CI_CARD_CMD_SJ[6] = data[1];
            PBOC_OR_CI_CARD_CMD_SJ[7] = data[2];
            PBOC_OR_CI_CARD_CMD_SJ[8] = data[3];
            PBOC_OR_CI_CARD_CMD_SJ[9] = data[4];
            PBOC_OR_CI_CARD_CMD_SJ[10] = data[5];
            PBOC_OR_CI_CARD_CMD_SJ[11] = data[6];
            PBOC_OR_CI_CARD_CMD_SJ[12] = data[7];
            PBOC_OR_CI_CARD_CMD_SJ[13] = data[8];
            PBOC_OR_CI_CARD_CMD_SJ[14] = data[9];
            PBOC_OR_CI_CARD_CMD_SJ[15] = data[10];
            PBOC_OR_CI_CARD_CMD_SJ[16] = data[11];
            PBOC_OR_CI_CARD_CMD_SJ[17] = data[12];
            PBOC_OR_CI_CARD_CMD_SJ[18] = data[13];
            int len = deviapi.transCommand(PBOC_OR_CI_CARD_CMD_SJ,
                    PBOC_OR_CI_CARD_CMD_SJ.length, res, 16000);
            if (len < 2) {
                return null;
            } else {
                return ArraysCopyOfRange(res, 0, len);
            }
        }

    }

    /**
     * 功能描述:发送银行卡处理结果
     *
     * @return byte[] 发送银行卡处理结果返回结果
     */
    public static byte[] BANK_RESPONSE(byte[] data) {
        byte[] res = new byte[300];
        // Exactly 14 bytes, copied to offsets 5 to 18 of the response template.
        if (data.length != 14) {
            return null;
        } else {
            PBOC_RESPONSE_CMD[5] = data[0];
            PBOC_RESPONSE_CMD[6] = data[1];
            PBOC_RESPONSE_CMD[7] = data[2];
            PBOC_RESPONSE_CMD[8] = data[3];
            PBOC_RESPONSE_CMD[9] = data[4];
            PBOC_RESPONSE_CMD[10] = data[5];
            PBOC_RESPONSE_CMD[11] = data[6];
            PBOC_RESPONSE_CMD[12] = data[7];
            PBOC_RESPONSE_CMD[13] = data[8];
            PBOC_RESPONSE_CMD[14] = data[9];
            PBOC_RESPONSE_CMD[15] = data[10];
            PBOC_RESPONSE_CMD[16] = data[11];
            PBOC_RESPONSE_CMD[17] = data[12];
            PBOC_RESPONSE_CMD[18] = data[13];
            int len = deviapi.transCommand(PBOC_RESPONSE_CMD,
                    PBOC_RESPONSE_CMD.length, res, 3000);
            if (len < 2) {
                return null;
            } else {
                return ArraysCopyOfRange(res, 0, len);
            }
        }

    }

    public static void selectBlueToothDevice(Context context) {
        // Asks deviapi to invoke a method by name on the BlueToothManage singleton, with the
        // context as its single argument and Context as its declared parameter type.
        deviapi.callMethod("selectBlueToothDevice",
                BlueToothManage.getInstance(), new Object[] { context },
                new Class<?>[] { Context.class });
    }

    public static void main(String[] args) {
    }

    /**
     * 功能描述:根据指令获取设备信息
     *
     * @param cmd 透传指令
     * @return String 透传指令返回结果
     */
    private static String getDeviceInfoByCmd(byte[] cmd) {
        // The parser is built from this fixed byte list; the same list is used for every
        // device-information query.
        byte[] termInfoMask = { 1, 2, 3, 4, 5, 6, 7, 8, (byte) 0x86 };
        TLVParser parser = new TLVParser(termInfoMask);
        byte[] resBuf = new byte[300];
        int resLen = deviapi.transCommand(cmd, cmd.length, resBuf,
                3000);

        // Requires more than two bytes, so a bare 90 00 reply gives null just like a failed or
        // non-success reply.
        if ((resLen > 2) && (resBuf[resLen - 2] == (byte) 0x90)
                && (resBuf[resLen - 1] == 0x00)) {
            // 去掉后两位命令执行成功标识，再解析TLV
            byte[] deviceInfoBytes = new byte[resLen - 2];
            System.arraycopy(resBuf, 0, deviceInfoBytes, 0, resLen - 2);
            // Only the data of the first TLV found is returned, as lowercase hex. Any further
            // entries are ignored.
            TLV[] tlvs = parser.getTLVs(deviceInfoBytes);
            if (tlvs != null && tlvs.length > 0) {
                return bytesToHexString(tlvs[0].getData());
            }
        }
        return null;
    }

    /**
     * Two lowercase hex characters per byte, so bytes 0x0a and 0xff give "0aff". Null gives ""
     * rather than null.
     */
    private static String bytesToHexString(byte[] bytes) {
        if (bytes != null) {
            StringBuffer buff = new StringBuffer();
            for (int j = 0, len = bytes.length; j < len; j++) {
                // Integer.toHexString drops leading zeros, so values below 0x10 need an explicit
                // '0' to keep two characters.
                if ((bytes[j] & 0xFF) < 0x10) {
                    buff.append('0');
                }
                buff.append(Integer.toHexString(bytes[j] & 0xFF));
            }
            return buff.toString();

        } else
            return "";
    }

    /**
     * 功能描述:DES算法操作（ECB模式）
     *
     * @param key  KEY值
     * @param data 数据
     * @param mode 加减密模式
     * @return String DES算法操作（ECB模式）计算结果
     */
    public static String desecb(String key, String data, int mode) {
        String resultAsString = null;
        int enOrDe = 1;
        // 1 and 2 are the values of Cipher.ENCRYPT_MODE and Cipher.DECRYPT_MODE. Only mode 0
        // encrypts and every other value decrypts.
        if (mode == 0) {
            enOrDe = 1; // 1 -> 加密模式
        } else {
            enOrDe = 2; // 2 -> 解密模式
        }
        try {
            Cipher cipher = null;
            SecretKey generatedKey = null;
            // Key length is counted in hex characters. 16 gives an 8-byte single-DES key, 32 a
            // double-length key, and 48 a 24-byte triple-DES key.
            if (key.length() == 16) {
                generatedKey = new SecretKeySpec(str2bytes(key), "DES");
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
            } else if (key.length() == 32) {
                // DESede needs 24 bytes, so a 32-character key K1K2 is extended with its first 16
                // characters to K1K2K1.
                generatedKey = new SecretKeySpec(str2bytes(key + key.substring(0, 16)),
                        "DESede");
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            } else if (key.length() == 48) {
                generatedKey = new SecretKeySpec(str2bytes(key), "DESede");
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            } else {
                // Unsupported key lengths are logged and give null without touching the cipher.
                Log.d("GPMethod", "Key length is error");
                return resultAsString;
            }
            cipher.init(enOrDe, generatedKey);
            // With NoPadding the data must decode to a multiple of eight bytes, that is, 16 hex
            // characters. Otherwise doFinal throws and the catch returns null.
            byte[] cipherBytes = cipher.doFinal(str2bytes(data));
            // The result is lowercase hex here, while descbc upper-cases its result.
            resultAsString = bytesToHexString(cipherBytes);
            return resultAsString;
        } catch (Exception e) {
            // Any exception, including bad hex in the key or data, ends in a log line and a null
            // result.
            String errorMsg = e.getMessage();
            Log.d("GPMethod", errorMsg);
            return resultAsString;
        }
    }
    /**
     * 功能描述:十六进制字符串转换成字节数组
     * @param src 十六进制字符串
     * @return 字节数组，输入为空或长度为奇数时返回null
     */
    public static byte[] str2bytes(String src) {
        byte[] byteArrayResult = null;
        // Null, empty or odd-length input returns null instead of a partial array.
        if ((src == null) || (src.length() == 0) || (src.length() % 2 != 0)) {
            return byteArrayResult;
        }
        int nSrcLen = src.length();
        byteArrayResult = new byte[nSrcLen / 2];

        StringBuffer strBufTemp = new StringBuffer(src);
        String strTemp = null;
        // Takes two characters at a time. For example, "0aFF" gives 0x0a and then 0xff, since
        // parseInt accepts either case. Non-hex characters throw NumberFormatException.
        for (int i = 0; i < strBufTemp.length() - 1; i += 2) {
            strTemp = src.substring(i, i + 2);
            // parseInt returns 0 to 255, and the cast stores values above 127 as negative bytes;
            // 255 becomes -1.
            byteArrayResult[i / 2] = (byte) Integer.parseInt(strTemp, 16);
        }
        return byteArrayResult;
    }

    /**
     * 功能描述:DES算法操作（CBC模式）
     *
     * @param key  KEY值
     * @param data 数据
     * @param icv  icv值
     * @param mode 加减密模式
     * @return String DES算法操作（CBC模式）计算结果
     */
    public static String descbc(String key, String data, String icv, int mode) {
        // Same key handling and mode mapping as desecb, but in CBC mode with an initial vector
        // taken from icv.
        String resultAsString = null;
        int enOrDe = 1;
        if (mode == 0) {
            enOrDe = 1; // 1 -> 加密模式
        } else {
            enOrDe = 2; // 2 -> 解密模式
        }
        try {
            Cipher cipher = null;
            SecretKey generatedKey = null;
            if (key.length() == 16) {
                generatedKey = new SecretKeySpec(str2bytes(key), "DES");
                cipher = Cipher.getInstance("DES/CBC/NoPadding");
            } else if (key.length() == 32) {
                generatedKey = new SecretKeySpec(str2bytes(key + key.substring(0, 16)),
                        "DESede");
                cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            } else if (key.length() == 48) {
                generatedKey = new SecretKeySpec(str2bytes(key), "DESede");
                cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            } else {
                Log.d("GPMethod", "Key length is error");
                return resultAsString;
            }

            // For DES and DESede the vector must be eight bytes, so icv should be 16 hex
            // characters. Any other value makes this step or init throw, and the catch returns
            // null.
            IvParameterSpec ips = new IvParameterSpec(str2bytes(icv));
            cipher.init(enOrDe, generatedKey, ips);

            byte[] cipherBytes = cipher.doFinal(str2bytes(data));
            // Upper-cased, unlike the lowercase output of desecb.
            resultAsString = bytesToHexString(cipherBytes).toUpperCase();

            return resultAsString;

        } catch (Exception e) {
            // Prints the stack trace as well as logging the message, then returns null.
            e.printStackTrace();
            String errorMsg = e.getMessage();
            Log.d("GPMethod", errorMsg);
            return resultAsString;
        }
    }
}
