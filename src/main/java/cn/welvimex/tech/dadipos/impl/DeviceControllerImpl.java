/*
 * Keeps one shared instance around a single DeviceManager: connect, disConnect, getDeviceConnState
 * and getDeviceInfo pass straight through to it, and init only stores the connection parameters
 * that getDeviceConnParams hands back. A plain swipe blocks the calling thread inside the manager.
 * That thread is recorded so that reset, called from another thread, can interrupt it. destroy
 * ends a pending swipe and then closes the link.
 */
package cn.welvimex.tech.dadipos.impl;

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

import cn.welvimex.tech.dadipos.controller.DeviceController;
import cn.welvimex.tech.dadipos.controller.TransferListener;

/**
 * The ME11 reader (device type 2). The app uses connect, getDeviceInfo, swipCardForPlain and reset; the reader's
 * screen, printer, PIN pad, keys and EMV module are not used, so those methods throw.
 */
public class DeviceControllerImpl implements DeviceController {

    /**
     * Created lazily by getInstance; every caller shares it, and with it the manager and any
     * pending swipe.
     */
    private static DeviceControllerImpl instance;
    /**
     * One manager per instance, made along with it; because the instance is shared, so is the
     * link.
     */
    private final DeviceManager deviceManager = new DeviceManager();
    private DeviceConnParams connParams;
    /**
     * The thread blocked in swipCardForPlain, or null; it is read and written only while holding
     * this.
     */
    private Thread swipingThread;

    /**
     * Synchronized so that two first calls from different threads still create only one instance.
     */
    public static synchronized DeviceControllerImpl getInstance() {
        if (instance == null) {
            instance = new DeviceControllerImpl();
        }
        return instance;
    }

    @Override
    public void connect() throws Exception {
        deviceManager.connect();
    }

    @Override
    public void disConnect() {
        deviceManager.disconnect();
    }

    @Override
    public void init(Context activity, String appId, DeviceConnParams connectParams, DeviceEventListener<ConnectionCloseEvent> mt) {
        // Only this field is set; getDeviceConnParams returns it, and it is null before init.
        connParams = connectParams;
    }

    @Override
    public DeviceManager.DeviceConnState getDeviceConnState() {
        return deviceManager.getDeviceConnState();
    }

    @Override
    public void showMessage(String msg) {
        // The exception message is the method's own name, so a stack trace shows which method was
        // reached.
        throw new UnsupportedOperationException("showMessage");
    }

    @Override
    public void clearScreen() {
        throw new UnsupportedOperationException("clearScreen");
    }

    @Override
    public void printString(String printcontent) {
        throw new UnsupportedOperationException("printString");
    }

    @Override
    public void printBitMap(int width, Bitmap gray) {
        throw new UnsupportedOperationException("printBitMap");
    }

    @Override
    public void destroy() {
        // Runs first so that a swipe still waiting for a card is interrupted before the link
        // closes under it.
        reset();
        disConnect();
    }

    /**
     * Ends a swipe that is still waiting for a card, so swipCardForPlain returns null.
     */
    @Override
    public synchronized void reset() {
        // Because it holds the same lock as swipCardForPlain's assignments, it sees either the
        // waiting thread or null; with no swipe pending it does nothing.
        if (swipingThread != null) {
            // interrupt only sets a flag and returns; the swipe itself ends in the other thread.
            swipingThread.interrupt();
        }
    }

    @Override
    public String inputPlainPwd(String title, String mainAcc, int pinMinLen, int pinMaxLen, long showCardNoLen) throws InterruptedException {
        throw new UnsupportedOperationException("inputPlainPwd");
    }

    @Override
    public void startTransfer(ModuleType[] modelTypes, String iccTimeOut, BigDecimal amount, long time, TimeUnit unit, TransferListener listener) {
        throw new UnsupportedOperationException("startTransfer");
    }

    @Override
    public void updateWorkingKey(WorkingKeyType keyType, byte[] pinKeyByte, byte[] checkValue) {
        throw new UnsupportedOperationException("updateWorkingKey");
    }

    @Override
    public PinInputEvent startPininput(AccountInputType accountInputType, String validCardNo, int inputMaxLen, boolean isPwdDisplayInScreen, String disPlayText, long timeout) throws InterruptedException {
        throw new UnsupportedOperationException("startPininput");
    }

    @Override
    public byte[] caculateMac(byte[] mactemp) {
        throw new UnsupportedOperationException("caculateMac");
    }

    @Override
    public byte[] encrypt(WorkingKey workingKey, byte[] bytes) {
        throw new UnsupportedOperationException("encrypt");
    }

    @Override
    public void loadMainKey(KekUsingType usingtype, int id, byte[] key, byte[] vector, int bit) {
        throw new UnsupportedOperationException("loadMainKey");
    }

    @Override
    public DeviceConnParams getDeviceConnParams() {
        return connParams;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceManager.getDeviceInfo();
    }

    @Override
    public EmvModule getEmvModule() {
        throw new UnsupportedOperationException("getEmvModule");
    }

    @Override
    public void setParam(int id, byte[] param) {
        throw new UnsupportedOperationException("setParam");
    }

    @Override
    public byte[] getParam(int id) {
        throw new UnsupportedOperationException("getParam");
    }

    @Override
    public void showMessageWithinTime(String msg, int time) {
        throw new UnsupportedOperationException("showMessageWithinTime");
    }

    @Override
    public String getCurrentDriverVersion() {
        throw new UnsupportedOperationException("getCurrentDriverVersion");
    }

    /**
     * Blocks until a card is swiped (its plain track 2 and account) or the timeout ends (null).
     * content is the prompt for the reader's screen, which is not used.
     */
    @Override
    public SwipResult swipCardForPlain(String content, long timeout, TimeUnit unit) {
        // Only the assignment is locked, not the wait, so reset can take the lock while this
        // thread is blocked.
        synchronized (this) {
            swipingThread = Thread.currentThread();
        }
        try {
            // timeout and unit go to the manager as given; for example, 30 SECONDS waits at most
            // thirty seconds for a swipe.
            return deviceManager.swipPlain(timeout, unit);
        } finally {
            // Cleared in finally, so after either a return or an exception, reset no longer
            // interrupts this thread.
            synchronized (this) {
                swipingThread = null;
            }
        }
    }

    @Override
    public SwipResult swipCard(String content, long timeout, TimeUnit unit) {
        // Only swipCardForPlain reads a card here; this variant throws.
        throw new UnsupportedOperationException("swipCard");
    }
}
