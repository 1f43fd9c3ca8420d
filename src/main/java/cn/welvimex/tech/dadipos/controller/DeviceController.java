/*
 * Declares the operations a card-terminal controller offers on top of the Newland device SDK.
 * These cover the connection lifecycle, screen and printer output, key loading, PIN entry, MAC and
 * encryption, parameter storage, and card reading, including EMV transactions.
 */
package cn.welvimex.tech.dadipos.controller;

import android.content.Context;
import android.graphics.Bitmap;

import com.newland.me.DeviceManager;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.ModuleType;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.SwipResult;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

public interface DeviceController {

    void connect() throws Exception;

    void disConnect();

    /**
     * 初始化连接
     * @param connectParams connectParams
     * @param mt mt
     */

    void init(Context activity, String appId, DeviceConnParams connectParams, DeviceEventListener<ConnectionCloseEvent> mt);

    /**
     * Reports the SDK's connection state, which lets callers check the link before sending device
     * commands.
     */
    DeviceManager.DeviceConnState getDeviceConnState();

    void showMessage(String msg);

    void clearScreen();

    void printString(String printcontent);

    void printBitMap(int width, Bitmap gray);

    void destroy();

    void reset();

    /**
     * Returns the entered PIN as plain text; the declared InterruptedException shows the call may
     * wait on the device and can be interrupted.
     */
    String inputPlainPwd(String title, String mainAcc, int pinMinLen, int pinMaxLen, long showCardNoLen)throws InterruptedException;

    /**
     * Returns nothing. The outcome of the transaction arrives through the TransferListener,
     * including EMV callbacks, a cancelled card reader and magnetic swipe results.
     */
    void startTransfer(final ModuleType[] modelTypes, String iccTimeOut, final BigDecimal amount, final long time, final TimeUnit unit, final TransferListener listener);

    void updateWorkingKey(WorkingKeyType keyType, byte[] pinKeyByte, byte[] checkValue);

    /**
     * Unlike inputPlainPwd, this returns the SDK's PinInputEvent rather than a string, and it
     * takes an explicit timeout.
     */
    PinInputEvent startPininput(AccountInputType accountInputType, String validCardNo, final int inputMaxLen, final boolean isPwdDisplayInScreen, final String disPlayText, long timeout)throws InterruptedException;

    /**
     * Takes the data to authenticate and returns the computed MAC bytes.
     */
    byte[] caculateMac(byte[] mactemp);

    byte[] encrypt(WorkingKey workingKey, byte[] bytes);

    void loadMainKey(KekUsingType usingtype, int id, byte[] key, byte[] vector, int bit);

    DeviceConnParams getDeviceConnParams();

    DeviceInfo getDeviceInfo();

    EmvModule getEmvModule();

    /**
     * setParam and getParam form a pair keyed by the same integer id, storing and reading raw
     * bytes.
     */
    void setParam(int id, byte[] param);

    byte[] getParam(int id);

    void showMessageWithinTime(String msg, int time);

    String getCurrentDriverVersion();

    /**
     * 返回读取磁道原始数据信息。
     */
    SwipResult swipCardForPlain(String content, long timeout, TimeUnit unit);

    /**
     * 获取有效卡片(MAG,ICC, RF)
     */

    SwipResult swipCard(String content, long timeout, TimeUnit unit);
}
