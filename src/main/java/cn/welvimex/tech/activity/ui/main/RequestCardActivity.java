/*
 * Runs the card-reading screen for a purchase or balance query: onCreate picks one reader path by
 * Constant.SWIPE_DEVICE_TYPE, then waits for a swipe or chip insertion on a background thread or
 * through the EmvSwipeController callbacks at the end of the class. Each path turns the reader's
 * output into a card number, second-track data and, for chip cards, an IC data blob, and passes
 * them to SwipeResultActivity, PasswordActivity or Trading, or returns to MenuActivity on failure.
 * A countdown thread started from onResume decrements Template.operate_timeout once a second and
 * posts TIME_OUT messages to the handler, which cancels the screen at zero; success paths set the
 * value to -1 to end it. Shared static flags in Template, Constant and this class coordinate the
 * polling loops, the activity lifecycle and the screens that follow. Constant.SWIPE_TRACK_OR_IC is
 * set to 99 for a magnetic card and 100 for a chip card, so later screens know which kind of data
 * they received.
 */
package cn.welvimex.tech.activity.ui.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.ui.BaseActivity;
import cn.welvimex.tech.activity.ui.MenuActivity;
import cn.welvimex.tech.activity.util.CryptoUtil;
import cn.welvimex.tech.activity.util.DESede;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.activity.util.Template;
import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.dao.DeviceDao;
import cn.welvimex.tech.api.dao.EventListener;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;
import cn.welvimex.tech.controller.Constant;
import cn.welvimex.tech.dadipos.controller.DeviceController;
import cn.welvimex.tech.dadipos.impl.DeviceControllerImpl;
import cn.welvimex.tech.tlv.Tlv;
import cn.welvimex.tech.tlv.TlvUtils;
import cn.welvimex.tech.widget.CustomToast;

import com.bbpos.emvswipe.EmvSwipeController;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.EmvTagDef;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.cylalix.suppaymaplelib.MapleApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

/**
 * One activity serves every reader type. The EmvSwipeController callback overrides below are only
 * driven on the path for device type 4, and the field emvSwipeController is used without being
 * declared in this class.
 */
public class RequestCardActivity extends BaseActivity {
    private static final String TAG = "RequestCardActivity";
    /**
     * Set true once the N83 path has launched SwipeResultActivity, which ends the countdown loop
     * in leavetime. onResume sets it back to false.
     */
    public static boolean timeContinue = false;
    /**
     * Set true by onPause and onStop, and false by onCreate and cancelOperate. onResume starts a
     * countdown only while it is false, because onPause does not stop a countdown thread that is
     * already running, and a second thread would make the count drop twice as fast.
     */
    public static boolean requestCardOnStop = false;
    private Button backBtn;
    private TextView titleName;
    private ImageView cardImg, pos_iconView;
    private TextView amountValueView;
    /**
     * Holds the result of the most recent ME11 plain swipe, written on the worker thread in
     * queryME11DeviceStatice.
     */
    private SwipResult swipRslt;
    private DeviceController controller;
    private TextView countText;
    private CustomToast tipsToast;
    private CustomToast successToast, failToast;

    /**
     * For TIME_OUT messages, arg1 carries the seconds left at the moment of the tick.
     */
    private static final int TIME_OUT = 0;    //刷卡时或者输入密码时的倒计时
    private static final int COMMUCATE_ERROR = 1;   //各个设备之间的通信失败
    private static final int SHOW_TOAST_MESSAGE = 2;  //显示提示信息

    /**
     * Assigned only in querySuppayStatus (device type 3), so it stays null on every other path.
     * cancelOperate checks it for null before ending a transaction.
     */
    private MapleApi mapleApi;
    /**
     * Shared by several callbacks. The N83 getTrack2 listener writes it and the delayed Trading
     * launch reads it. onRequestOnlineProcess overwrites it with the decrypted track.
     */
    private String track2;
    /**
     * Gates the Log.i calls in the N83 listener. It starts false and nothing in this class sets
     * it.
     */
    private boolean loggerOn = false;
    final Timer timer = new Timer();
    /**
     * Created only for device type 1. cancelOperate uses it only under the same type check, so
     * other paths never touch a null DAO.
     */
    DeviceDao deviceDao;

    //处理返回的消息
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // The three message kinds are countdown ticks, a communication error, and a toast whose
        // text is carried in msg.obj.
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TIME_OUT:
                    // The value is what operate_timeout held before the worker decremented it.
                    // Starting from 120, the first tick arrives after one second and shows 120.
                    // The tick showing 0 arrives after about 121 seconds.
                    int count = msg.arg1;
                    // A success path can set operate_timeout to -1 between the loop check and the
                    // read in leavetime, which produces a tick carrying -1. That tick is ignored
                    // so the label is not overwritten.
                    if (count != -1) {
                        countText.setText(String.format(getResources().getString(R.string.leave_time), count));
                        // When the count reaches zero the screen closes, and cancelOperate then
                        // ends any reader transaction and stops polling.
                        if (count == 0) {
                            tipsToast.showToast(getString(R.string.deal_cancle), 500);
                            RequestCardActivity.this.finish();
                            cancelOperate();
                        }
                    }
                    break;
                // Closes the screen and resets device state, in the same way as a countdown
                // expiry.
                case COMMUCATE_ERROR:
                    tipsToast.showToast(getString(R.string.communicate_error), 500);
                    RequestCardActivity.this.finish();
                    cancelOperate();
                    break;

                // Worker threads in queryMoreFun, swipeFaile and swipeICSuccess post here so the
                // toast is shown from the handler's thread.
                case SHOW_TOAST_MESSAGE:
                    String mes = (String) msg.obj;
                    tipsToast.showToast(mes, 1000);

                    break;
            }
        }
    };


    /**
     * Sets up the views and the 120-second budget, then starts exactly one reader path. Results
     * come back through that path's thread or callbacks, never through onCreate itself.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with the application's activity list, so the rest of the app can reach or
        // close this screen.
        PosApplication.getInstance().addActivity(this);
        Logs.v("----------RequestCardActivity  onCreate------------");
        setContentView(R.layout.swipe_card);
        initView();
        // Gives a 120-second budget. onResume reads this value to show the first label, and
        // leavetime counts it down.
        Template.operate_timeout = 120;
        // Cleared here so that the first onResume starts a countdown, even if an earlier instance
        // left the flag set.
        requestCardOnStop = false;
        // The dialog is stored in a static field so the N83 and EMV callbacks can show and dismiss
        // it. Several of them set it to null after dismissing, and every later use checks for
        // null.
        Template.gettingCardNoDialog = getMyDialog(getString(R.string.waiting));
        // Mapping used here: 0 means no reader has been configured, 1 is N83 polling through
        // DeviceDao, 2 is the ME11 controller, 3 is mapleApi, 4 is the EmvSwipeController
        // callbacks and 5 is the Controler combined reader.
        switch (Constant.SWIPE_DEVICE_TYPE) {
            case 0:
                tipsToast.showToast(getString(R.string.unknow_set), 500);
                break;
            case 1:
                //进行中后台请求数据
                deviceDao = new DeviceImpl();
                queryN83DeviceStatus();
                break;
            case 2:
                controller = DeviceControllerImpl.getInstance();
                queryME11DeviceStatice();
                break;
            case 3:
                pos_iconView.setImageResource(R.drawable.bt_1);
                querySuppayStatus();
                break;
            case 4:
                pos_iconView.setImageResource(R.drawable.emvswipe_icon);
                // Starts card detection. The result arrives later in onReturnCheckCardResult, not
                // as a return value.
                emvSwipeController.checkCard();
                Logs.v("=======emvSwipeController.checkCard()========");
                break;
            case 5:
                Logs.v("=======queryMoreFun()========");
                queryMoreFun();
                break;
            default:
                break;
        }
    }

    /**
     * Handles a chip card read by mapleApi on the worker thread of querySuppayStatus. It decrypts
     * the second track and the IC data with a key derived from the device ID, then opens
     * SwipeResultActivity or returns to the menu.
     */
    private void querySuppayStatusIc(Hashtable<String, String> cardInfo) {
        try {


            // Stored before any decryption, so Template.ACCOUNT_NUM is set even when a later step
            // fails.
            String cardNumber = cardInfo.get("cardNumber");//卡号

            /*ACCOUNT_NUM 卡号*/
            Template.ACCOUNT_NUM = cardNumber;

            String icData = cardInfo.get("icData");//55域信息  IC 卡的 55 域内容
            String cardSeqNum = cardInfo.get("cardSeqNum");//卡序列号
            String encTrack2Ex = cardInfo.get("encTrack2Ex");//二磁道信息

            //截取二磁D 对应的 3DES数据
            String ciphertext = "";
            // Both branches select the same 16 hex characters (one 8-byte block) counted from the
            // original end. For a 40-character string ending in 'f', trimming leaves 39 characters
            // and substring(22, 38) is taken; without the 'f' it is also substring(22, 38). The
            // first branch also drops the trailing 'f' from the track itself. A short or null
            // value throws, and the catch below handles it.
            if (encTrack2Ex.charAt(encTrack2Ex.length() - 1) == 'f') {
                encTrack2Ex = encTrack2Ex.substring(0, encTrack2Ex.length() - 1);
                ciphertext = encTrack2Ex.substring(encTrack2Ex.length() - 17, encTrack2Ex.length() - 1);
            } else {
                ciphertext = encTrack2Ex.substring(encTrack2Ex.length() - 18, encTrack2Ex.length() - 2);
            }

            /**
             * 获取加密密钥
             */
            //CMK 密文 (test value shared with the Suppay stand-in stubs/com/cylalix/device/inter/AndroidDeviceApi; the maker's key was removed)
            String cmk = "3C4D5E6F708192A3B4C5D6E7F8091A2B";
            //CMK 密钥
            String cmkKey = "00000000000000000000000000000000";

            // Decrypts the stored CMK ciphertext under the CMK key with DESede.doubleUnDes, and
            // hexCMK the result so it can be split into halves.
            byte[] cmkResult = DESede.doubleUnDes(cmk, cmkKey);
            String cmkString = CryptoUtil.byteArr2HexStr(cmkResult);

            // Each half of the hex master key is used on its own as a single-DES key in the two
            // desEncrypt calls below.
            String cmkforLeft = cmkString.substring(0, cmkString.length() / 2);//密钥左半部分
            String cmkforRight = cmkString.substring(cmkString.length() / 2, cmkString.length());//密钥右半部分

            //POS设备序列号
            String csn = mapleApi.getDeviceID();

            String newKeyLeft = CryptoUtil.byteArr2HexStr(DESede.desEncrypt(CryptoUtil.hexString2ByteArray(csn), CryptoUtil.hexString2ByteArray(cmkforLeft)));
            String newKeyRight = CryptoUtil.byteArr2HexStr(DESede.desEncrypt(CryptoUtil.hexString2ByteArray(csn), CryptoUtil.hexString2ByteArray(cmkforRight)));
            // The two encrypted halves are joined into the double-length session key. It is kept
            // in Template.KEY for later screens and also used right away for both decryptions
            // below.
            String keyCipher = newKeyLeft + newKeyRight;
            Template.KEY = keyCipher;
            // Decrypts only the selected block and splices the plaintext back into the track.
            // String.replace swaps every occurrence of that ciphertext substring, not just the
            // final one.
            String plaintext = CryptoUtil.byteArr2HexStr(DESede.doubleUnDes(ciphertext, keyCipher));
            encTrack2Ex = encTrack2Ex.replace(ciphertext, plaintext);

            // The whole IC data field is encrypted under the same session key as the track block,
            // so it is decrypted in a single call.
            icData = CryptoUtil.byteArr2HexStr(DESede.doubleUnDes(icData, keyCipher));
            //去除80位及后面的数据
            int index = icData.lastIndexOf("80");
            if (index != -1) {
                icData = icData.substring(0, index);
            }

            // A chip read counts as successful only when the track, the card number and the IC
            // data are all non-empty. The card sequence number is optional and added to the bundle
            // only when present.
            if (!TextUtils.isEmpty(encTrack2Ex) && !TextUtils.isEmpty(cardNumber) && !TextUtils.isEmpty(icData)) {
                // Setting -1 ends the countdown loop and makes the handler ignore any tick still
                // in flight.
                Template.operate_timeout = -1;
                tipsToast.showToast(getString(R.string.swipe_success), 500);
                Intent intent = new Intent(this, SwipeResultActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("cardNo", cardNumber);
                bundle.putString("track2", encTrack2Ex);
                bundle.putString("icData", icData);
                if (!TextUtils.isEmpty(cardSeqNum)) {
                    bundle.putString("cardSeqNum", cardSeqNum);
                }
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            } else {
                tipsToast.showToast(getString(R.string.swipe_failure), 500);
                Intent intent = new Intent(this, MenuActivity.class);
                startActivity(intent);
                Template.operate_timeout = -1;
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            mapleApi.confirmTransaction();
            tipsToast.showToast(getString(R.string.swipe_failure), 500);
            finish();
        }
    }


    /**
     * 后台读取卡片信息
     */
    private void querySuppayStatus() {
        // The shared mapleApi instance comes from the application object. It must be assigned
        // before cancelOperate can end its transaction.
        mapleApi = PosApplication.getInstance().getMapleApi();

        // checkCard blocks until a card is read, so the whole exchange runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Gives the reader a 12-digit local timestamp in the form yyMMddHHmmss.
                SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss", Locale.CHINA);
                Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
                String str = formatter.format(curDate);
                // A purchase sends the amount in cents, rounded. For an entered amount of "12.34",
                // 12.34f × 100.0 is just below 1234 and rounds to 1234. A query sends trade type
                // 49 with amount 0. Any other aim sends 0 and 0.
                int amount = 0;
                byte tradeType = 0;
                if (Template.SWIPE_AIM == Template.AIM_PURCHASE) {
                    amount = (int) Math.round(Float.parseFloat(PosApplication.getInstance().getAmount()) * 100.0);
                    tradeType = 0;
                }
                if (Template.SWIPE_AIM == Template.AIM_QUERY) {
                    tradeType = 49;
                }
                Logs.v("=======mapleApi==null=======" + (mapleApi == null));
                // Blocks until the reader returns. A null result falls through to the failure
                // branch at the end of the method.
                Hashtable<String, String> cardInfo = mapleApi.checkCard(amount, str, tradeType);
                Logs.v("=======cardInfo==null=======" + (cardInfo == null));

                if (cardInfo != null) {
                    //1 == IC 卡
                    //其他 有磁道
                    String cardType = cardInfo.get("cardType");
                    // The value "1" marks a chip card. Any other value is handled as a card with
                    // magnetic tracks.
                    if (cardType.equalsIgnoreCase("1")) {
                        Logs.v("Constant.SWIPE_DEVICE_TYPE==100");
                        // The value 100 tells later screens that chip data, including icData, will
                        // be present.
                        Constant.SWIPE_TRACK_OR_IC = 100;
                        //IC卡
                        querySuppayStatusIc(cardInfo);
                    } else {
                        Logs.v("Constant.SWIPE_DEVICE_TYPE==99");
                        Constant.SWIPE_TRACK_OR_IC = 99;
                        // The same block selection as in querySuppayStatusIc. Here it runs before
                        // the try block begins.
                        String cardNumber = cardInfo.get("cardNumber");//卡号
                        Template.ACCOUNT_NUM = cardNumber;
                        String encTrack2Ex = cardInfo.get("encTrack2Ex");
                        //截取二磁D 对应的 3DES数据
                        String ciphertext = "";
                        if (encTrack2Ex.charAt(encTrack2Ex.length() - 1) == 'f') {
                            encTrack2Ex = encTrack2Ex.substring(0, encTrack2Ex.length() - 1);
                            ciphertext = encTrack2Ex.substring(encTrack2Ex.length() - 17, encTrack2Ex.length() - 1);
                        } else {
                            ciphertext = encTrack2Ex.substring(encTrack2Ex.length() - 18, encTrack2Ex.length() - 2);
                        }
                        try {
                            /**
                             * 获取加密密钥
                             */
                            //CMK 密文 (test value shared with the Suppay stand-in stubs/com/cylalix/device/inter/AndroidDeviceApi; the maker's key was removed)
                            String cmk = "3C4D5E6F708192A3B4C5D6E7F8091A2B";
                            //CMK 密钥
                            String cmkKey = "00000000000000000000000000000000";

                            // Repeats the key derivation from querySuppayStatusIc, so both card
                            // types produce the same Template.KEY for a given device.
                            byte[] cmkResult = DESede.doubleUnDes(cmk, cmkKey);
                            String cmkString = CryptoUtil.byteArr2HexStr(cmkResult);

                            String cmkforLeft = cmkString.substring(0, cmkString.length() / 2);//密钥左半部分
                            String cmkforRight = cmkString.substring(cmkString.length() / 2, cmkString.length());//密钥右半部分

                            //POS设备序列号
                            String csn = mapleApi.getDeviceID();

                            String newKeyLeft = CryptoUtil.byteArr2HexStr(DESede.desEncrypt(CryptoUtil.hexString2ByteArray(csn), CryptoUtil.hexString2ByteArray(cmkforLeft)));
                            String newKeyRight = CryptoUtil.byteArr2HexStr(DESede.desEncrypt(CryptoUtil.hexString2ByteArray(csn), CryptoUtil.hexString2ByteArray(cmkforRight)));
                            String keyCipher = newKeyLeft + newKeyRight;
                            Template.KEY = keyCipher;
                            //解密二磁道数据
                            String plaintext = CryptoUtil.byteArr2HexStr(DESede.doubleUnDes(ciphertext, keyCipher));
                            encTrack2Ex = encTrack2Ex.replace(ciphertext, plaintext);


                            // A magnetic read needs only the track and the card number. The bundle
                            // carries no icData or cardSeqNum.
                            if (!TextUtils.isEmpty(encTrack2Ex) && !TextUtils.isEmpty(cardNumber)) {
                                Template.operate_timeout = -1;
                                tipsToast.showToast(getString(R.string.swipe_success), 500);
                                Intent intent = new Intent(RequestCardActivity.this, SwipeResultActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("cardNo", cardNumber);
                                bundle.putString("track2", encTrack2Ex);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                finish();
                            } else {
                                tipsToast.showToast(getString(R.string.swipe_failure), 500);
                                Intent intent = new Intent(RequestCardActivity.this, MenuActivity.class);
                                startActivity(intent);
                                Template.operate_timeout = -1;
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            tipsToast.showToast(getString(R.string.swipe_failure), 500);
                            finish();
                        }
                    }
                } else {
                    tipsToast.showToast(getString(R.string.swipe_failure), 500);
                    finish();
                }
            }
        }).start();
    }


    /**
     * Builds a cancellable spinner dialog but does not show it. Callers show and dismiss it
     * through Template.gettingCardNoDialog.
     */
    private Dialog getMyDialog(String msg) {
        ProgressDialog mypDialog = new ProgressDialog(this);
        //设置进度条风格，风格为圆形，旋转的
        mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        //设置ProgressDialog 提示信息
        mypDialog.setMessage(msg);
        //设置ProgressDialog 的进度条是否不明确
        mypDialog.setIndeterminate(false);
        //设置ProgressDialog 是否可以按退回按键取消
        mypDialog.setCancelable(true);
        return mypDialog;
    }


    /***
     * 后台查询设备的状态
     */
    private void queryN83DeviceStatus() {
        // The loop runs while this flag is true. State 0, state 4 and cancelOperate set it to
        // false to stop polling.
        Template.queryStatus = true;
        new Thread() {
            public void run() {
                // A state query is issued only while Template.customerMatched is true. The 200 ms
                // pause comes after each query.
                while (Template.queryStatus) {
                    if (Template.customerMatched) {
                        try {
                            deviceDao.queryDeviceStateListener(new EventListener.DeviceStateListener() {
                                @Override
                                public void getDeviceState(int state) {
                                    switch (state) {
                                        // State 0 means the card has been read. The code requests
                                        // the card number, the second track and then the
                                        // transaction data, each through its own listener.
                                        case 0:
                                            //刷卡成功
                                            if (loggerOn)
                                                Log.i(TAG, "transaction completed");
                                            //清除数据
                                            if (Template.isClearN38Data) {
                                                deviceDao.resetDeviceListener(new EventListener.ResetDeviceListener() {
                                                    @Override
                                                    public void resetDevice(boolean result) {

                                                    }

                                                    @Override
                                                    public void isTimeout(boolean isTimeout) {
                                                        if (isTimeout) {
                                                            tipsToast.showToast(getString(R.string.request_timeout), 500);
                                                        }
                                                    }
                                                });
                                                return;
                                            }

                                            //获取卡号
                                            deviceDao.getCardNOListener(new EventListener.CardNOListener() {
                                                @Override
                                                public void getCardNO(String cardNO) {
                                                    if (cardNO != null) {
                                                        Template.ACCOUNT_NUM = cardNO;
                                                    }
                                                }

                                                @Override
                                                public void isTimeout(boolean timeout) {

                                                }

                                            });

                                            //获取二磁道数据
                                            deviceDao.getTrack2(new EventListener.Track2Listener() {
                                                @Override
                                                public void getTrack2(String result) {
                                                    // Stored in the field because the Trading launch
                                                    // reads it later from another thread. It carries
                                                    // whatever value has been delivered by then.
                                                    track2 = result;
                                                }

                                                @Override
                                                public void isTimeout(boolean isTimeout) {

                                                }
                                            });
                                            // Polling stops as soon as the data request is issued,
                                            // so no further state queries start this chain again.
                                            Template.queryStatus = false;
                                            //获取交易数据
                                            deviceDao.getTrackDataListener(new EventListener.TrackDataListener() {
                                                @Override
                                                public void getTrackData(final String trakData) {
                                                    // Copied into a final local so the delayed thread
                                                    // below can capture it.
                                                    final String data = trakData;
                                                    if (Template.isClearN38Data) {
                                                        deviceDao.resetDeviceListener(new EventListener.ResetDeviceListener() {
                                                            @Override
                                                            public void resetDevice(boolean result) {

                                                            }

                                                            @Override
                                                            public void isTimeout(boolean isTimeout) {
                                                                if (isTimeout) {
                                                                    tipsToast.showToast(getString(R.string.request_timeout), 500);
                                                                }
                                                            }
                                                        });
                                                        return;
                                                    }
                                                    //获取刷卡数据
                                                    if (loggerOn)
                                                        Log.i(TAG, "------deal result length---->>>" + trakData.length() / 2);
                                                    // Both dialogs are dismissed and set to null, so the
                                                    // show calls further down the listener become no-ops
                                                    // if they run afterwards.
                                                    if (Template.pwdDailog != null) {
                                                        Template.pwdDailog.dismiss();
                                                        Template.pwdDailog = null;
                                                    }

                                                    if (Template.gettingCardNoDialog != null) {
                                                        Template.gettingCardNoDialog.dismiss();
                                                        Template.gettingCardNoDialog = null;
                                                    }
                                                    successToast.showToast(getString(R.string.enter_psw_end), 500);
                                                    // The reader is reset once the transaction data has
                                                    // been captured.
                                                    deviceDao.resetDeviceListener(new EventListener.ResetDeviceListener() {
                                                        @Override
                                                        public void resetDevice(boolean result) {

                                                        }

                                                        @Override
                                                        public void isTimeout(boolean isTimeout) {
                                                            if (isTimeout) {
                                                                tipsToast.showToast(getString(R.string.request_timeout), 500);
                                                            }
                                                        }
                                                    });
                                                    Template.queryStatus = false;
                                                    // Trading opens two seconds after the data arrives,
                                                    // on a separate thread so the listener returns
                                                    // immediately. Trading receives the raw data as
                                                    // encryptMsg together with the field track2.
                                                    new Thread() {
                                                        public void run() {
                                                            try {
                                                                Thread.sleep(2 * 1000);
                                                                //交易界面
                                                                Intent i = new Intent(RequestCardActivity.this, Trading.class);
                                                                //交易数据
                                                                i.putExtra("encryptMsg", data);
                                                                i.putExtra("track2", track2);
                                                                startActivity(i);
                                                            } catch (InterruptedException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }.start();


                                                }

                                                @Override
                                                public void isTimeout(boolean isTimeout) {
                                                    // On timeout the user is sent to ToolActivity, the
                                                    // reader is reset, and isClearN38Data is set so that
                                                    // any callback still pending resets the device
                                                    // instead of continuing.
                                                    if (isTimeout) {
                                                        tipsToast.showToast(getString(R.string.request_timeout), 500);
                                                        Intent i = new Intent(RequestCardActivity.this, ToolActivity.class);
                                                        startActivity(i);
                                                        if (Template.gettingCardNoDialog != null) {
                                                            Template.gettingCardNoDialog.dismiss();
                                                        }
                                                        deviceDao.resetDeviceListener(new EventListener.ResetDeviceListener() {
                                                            @Override
                                                            public void resetDevice(boolean result) {

                                                            }

                                                            @Override
                                                            public void isTimeout(boolean isTimeout) {

                                                            }
                                                        });
                                                        Template.isClearN38Data = true;
                                                    }
                                                }
                                            });

                                            if (loggerOn)
                                                Log.i(TAG, "===========   request transaction data   ============");
                                            // These show calls run right after the requests are
                                            // issued. The data callback dismisses the dialogs
                                            // later.
                                            if (Template.pwdDailog != null) {
                                                Template.pwdDailog.show();
                                            }
                                            if (Template.gettingCardNoDialog != null) {
                                                Template.gettingCardNoDialog.show();
                                            }
                                            break;
                                        // State 1 means the reader is still waiting for a swipe.
                                        // Polling continues unless a cancel is pending, in which
                                        // case the reader is reset.
                                        case 1:
                                            //继续等待刷卡
                                            if (loggerOn)
                                                Log.i(TAG, "wait swipe card");
                                            if (Template.isClearN38Data) {
                                                deviceDao.resetDeviceListener(new EventListener.ResetDeviceListener() {
                                                    @Override
                                                    public void resetDevice(boolean result) {

                                                    }

                                                    @Override
                                                    public void isTimeout(boolean isTimeout) {
                                                        if (isTimeout) {
                                                            tipsToast.showToast(getString(R.string.request_timeout), 500);
                                                        }
                                                    }
                                                });
                                                return;
                                            }
                                            break;
                                        // State 2 means only the card number has been read, which
                                        // is treated as a magnetic card, and the flow continues to
                                        // SwipeResultActivity.
                                        case 2:
                                            //读卡号成功
                                            Constant.SWIPE_TRACK_OR_IC = 99;//磁条卡
                                            //清除数据
                                            if (Template.isClearN38Data) {
                                                deviceDao.resetDeviceListener(new EventListener.ResetDeviceListener() {
                                                    @Override
                                                    public void resetDevice(boolean result) {
                                                    }

                                                    @Override
                                                    public void isTimeout(boolean isTimeout) {
                                                        if (isTimeout) {
                                                            tipsToast.showToast(getString(R.string.request_timeout), 500);
                                                        }
                                                    }
                                                });
                                                return;
                                            }
                                            if (Template.gettingCardNoDialog != null) {
                                                Template.gettingCardNoDialog.show();
                                            }
                                            // SwipeResultActivity.swipeResultBack is cleared in
                                            // onResume. While it is true this state does not
                                            // request the card number again.
                                            if (!SwipeResultActivity.swipeResultBack) {
                                                deviceDao.getCardNOListener(new EventListener.CardNOListener() {
                                                    @Override
                                                    public void getCardNO(String cardNO) {
                                                        if (cardNO != null) {
                                                            // A cancel that arrives between the request and the
                                                            // reply resets the reader instead of opening the
                                                            // next screen.
                                                            if (Template.isClearN38Data) {
                                                                deviceDao.resetDeviceListener(new EventListener.ResetDeviceListener() {
                                                                    @Override
                                                                    public void resetDevice(boolean result) {

                                                                    }

                                                                    @Override
                                                                    public void isTimeout(boolean isTimeout) {
                                                                        if (isTimeout) {
                                                                            tipsToast.showToast(getString(R.string.request_timeout), 500);
                                                                        }
                                                                    }
                                                                });
                                                            } else {
                                                                if (Template.gettingCardNoDialog != null) {
                                                                    Template.gettingCardNoDialog.dismiss();
                                                                    Template.gettingCardNoDialog = null;
                                                                }
                                                                if (loggerOn)
                                                                    Log.i(TAG, "================    swipe card success    ================================");
                                                                // The flag is checked again because it may have
                                                                // changed during the wait for the card number.
                                                                // Setting timeContinue stops the countdown once the
                                                                // next screen has been launched.
                                                                if (!SwipeResultActivity.swipeResultBack) {
                                                                    Intent i = new Intent(RequestCardActivity.this, SwipeResultActivity.class);
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putString("cardNo", cardNO);
                                                                    i.putExtras(bundle);
                                                                    startActivity(i);
                                                                    timeContinue = true;
                                                                }
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void isTimeout(final boolean isTimeout) {
                                                        // Handles a timeout in the same way as the
                                                        // transaction-data listener: ToolActivity, a device
                                                        // reset, and the clear flag set for pending
                                                        // callbacks.
                                                        if (isTimeout) {
                                                            if (isTimeout) {
                                                                tipsToast.showToast(getString(R.string.request_timeout), 500);
                                                                Intent i = new Intent(RequestCardActivity.this, ToolActivity.class);
                                                                startActivity(i);
                                                                if (Template.gettingCardNoDialog != null) {
                                                                    Template.gettingCardNoDialog.dismiss();
                                                                }
                                                                deviceDao.resetDeviceListener(new EventListener.ResetDeviceListener() {
                                                                    @Override
                                                                    public void resetDevice(boolean result) {

                                                                    }

                                                                    @Override
                                                                    public void isTimeout(boolean isTimeout) {

                                                                    }
                                                                });
                                                                Template.isClearN38Data = true;
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                            break;
                                        // State 3 means the swipe failed. Only the magnetic head
                                        // is reset, and queryStatus stays true, so polling waits
                                        // for another swipe.
                                        case 3:
                                            //刷卡失败
                                            failToast.showToast(getString(R.string.swipe_failure), 500);
                                            deviceDao.resetMagHeadListener(new EventListener.MagHeadListener() {
                                                @Override
                                                public void resetMagHeadResult(boolean result) {

                                                }

                                                @Override
                                                public void isTimeout(boolean isTimeout) {
                                                    if (isTimeout) {
                                                        tipsToast.showToast(getString(R.string.request_timeout), 500);
                                                    }
                                                }
                                            });
                                            if (loggerOn)
                                                Log.i(TAG, "swipe card fail");
                                            break;
                                        // State 4 means the user cancelled. The reader is reset,
                                        // the menu opens, and both polling and the countdown stop.
                                        // This screen itself is not finished here.
                                        case 4:
                                            //用户取消
                                            failToast.showToast(getString(R.string.user_cancle), 500);
                                            if (loggerOn)
                                                Log.i(TAG, "user cancel");
                                            deviceDao.resetDeviceListener(new EventListener.ResetDeviceListener() {
                                                @Override
                                                public void resetDevice(boolean result) {
                                                }

                                                @Override
                                                public void isTimeout(boolean isTimeout) {
                                                    if (isTimeout) {
                                                        tipsToast.showToast(getString(R.string.request_timeout), 500);
                                                    }
                                                }
                                            });
                                            Intent intent = new Intent();
                                            intent.setClass(RequestCardActivity.this, MenuActivity.class);
                                            startActivity(intent);
                                            Template.isConnected = true;
                                            Template.queryStatus = false;
                                            Template.operate_timeout = -1;
                                            break;
                                        // State 7 shows a failure toast and changes no flags, so
                                        // polling continues.
                                        case 7:
                                            failToast.showToast(getString(R.string.fk_miss), 500);
                                            break;
                                        // States 5 and 6 only log, and polling continues.
                                        case 5:
                                            //电量低
                                            if (loggerOn)
                                                Log.i(TAG, "lower  power");
                                            break;
                                        case 6:
                                            //设备空闲
                                            if (loggerOn)
                                                Log.i(TAG, "device idle");
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                @Override
                                public void isTimeout(boolean isTimeout) {
                                }
                            });
                            // Throttles state queries to about five a second. An interrupt is only
                            // printed, and the loop carries on.
                            Thread.sleep(200);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Resets the per-visit flags each time the screen comes to the front. A new countdown starts
     * only if the screen was not paused since the last one began.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Template.pwdDailog = null;
        // Shows the seconds left right away, without waiting for the first tick. After a success
        // path this shows -1.
        countText.setText(String.format(getResources().getString(R.string.leave_time), Template.operate_timeout));
        timeContinue = false;
        // Clears any pending N83 cancel, so callbacks arriving from here on move the transaction
        // on instead of resetting the reader.
        Template.isClearN38Data = false;
        SwipeResultActivity.swipeResultBack = false;
        if (!requestCardOnStop) {
            //每次进入刷卡界面，一秒跑一次
            leavetime();
        }

    }



    /**
     * Builds the three toasts, binds the views, shows the entered amount and starts the card
     * animation. onCreate calls this before any reader path that uses the toasts.
     */
    private void initView() {
        tipsToast = new CustomToast(this, R.drawable.ic_tips);
        successToast = new CustomToast(this, R.drawable.success);
        failToast = new CustomToast(this, R.drawable.fail);
        backBtn = (Button) findViewById(R.id.topbar_back);
        titleName = (TextView) findViewById(R.id.topbar_title);
        cardImg = (ImageView) findViewById(R.id.card_img);
        pos_iconView = (ImageView) findViewById(R.id.pos_icon);
        countText = (TextView) findViewById(R.id.count);
        amountValueView = (TextView) findViewById(R.id.amount_value);
        amountValueView.setText(PosApplication.getInstance().getAmount());
        AnimationSet animationSet = new AnimationSet(true);
        // The card image slides from half its width to the left to half its width to the right
        // every two seconds, and repeats forever.
        TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.f, TranslateAnimation.RELATIVE_TO_SELF, 0.f);
        translateAnimation.setDuration(2000);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        translateAnimation.setRepeatMode(Animation.RESTART);
        animationSet.addAnimation(translateAnimation);
        cardImg.startAnimation(animationSet);
        titleName.setText(getString(R.string.swipe_title));
        backBtn.setVisibility(View.VISIBLE);
        // The top-bar back button closes the screen and cancels, for every device type.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestCardActivity.this.finish();
                cancelOperate();
            }
        });
    }


    /**
     * Marking the screen as stopped prevents onResume from starting a second countdown thread.
     */
    @Override
    protected void onStop() {
        super.onStop();
        requestCardOnStop = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        requestCardOnStop = true;
    }

    /**
     * 刷卡超时
     */
    private void leavetime() {
        new Thread() {
            public void run() {
                super.run();
                // The loop ends when a success or cancel path sets the budget to -1, when
                // timeContinue becomes true, or after the tick that reports 0.
                while (Template.operate_timeout >= 0 && !timeContinue) {
                    Message m;
                    try {
                        m = new Message();
                        // The sleep comes first, so the first tick arrives one second after the
                        // thread starts.
                        sleep(1000);
                        m.what = TIME_OUT;
                        m.arg1 = Template.operate_timeout;
                        // The decrement happens after the value is copied into the message. The
                        // message therefore reports the seconds left before this tick, and the
                        // last one reports 0.
                        Template.operate_timeout--;
                        handler.sendMessage(m);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * For the N83 path, the back key resets the reader and stops polling. The key is then passed
     * on, so the default back handling still runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (Constant.SWIPE_DEVICE_TYPE == 1) {
                cancelOperate();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 取消刷卡
     */
    private void cancelOperate() {
        if (mapleApi != null)
            mapleApi.confirmTransaction();
        // Pending N83 callbacks check this flag and reset the reader instead of moving on.
        Template.isClearN38Data = true;
        Template.pwdDailog = null;
        requestCardOnStop = false;
        Template.operate_timeout = -1;
        Template.queryStatus = false;
        if (Constant.SWIPE_DEVICE_TYPE == 1) {
            // The N83 reader is reset only when GlobalConstant.hasHeadSet says a reader is
            // attached.
            if (GlobalConstant.hasHeadSet) {
                deviceDao.resetDeviceListener(new EventListener.ResetDeviceListener() {
                    @Override
                    public void resetDevice(boolean result) {
                    }

                    @Override
                    public void isTimeout(boolean isTimeout) {
                        if (isTimeout) {
                            tipsToast.showToast(getString(R.string.request_timeout), 500);
                        }
                    }
                });
            }
        }
    }

    /**
     * me11刷卡主动
     */
    private void queryME11DeviceStatice() {
        if (Template.gettingCardNoDialog != null) {
            Template.gettingCardNoDialog.show();
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    Logs.v("--------要刷卡了---------");
                    connectDeviceME11();
                    Logs.v("--------完成连接---------");
                    if (Template.gettingCardNoDialog != null && Template.gettingCardNoDialog.isShowing()) {
                        Template.gettingCardNoDialog.dismiss();
                    }
                    // The swipe waits up to 110,000 ms (110 s), which is less than the 120-second
                    // countdown. A timeout here therefore comes before the screen cancels itself.
                    swipRslt = controller.swipCardForPlain("请刷卡",
                            110000, TimeUnit.MILLISECONDS);
                    // A null result does nothing further, so the countdown is left to close the
                    // screen.
                    if (swipRslt != null) {
                        byte[] secondTrack = swipRslt
                                .getSecondTrackData();
                        Template.ACCOUNT_NUM = swipRslt.getAccount().getAcctNo();
                        Constant.SWIPE_TRACK_OR_IC = 99;

                        // Success needs second-track data and an account number whose numeric
                        // value is not zero, so "0000" fails. A non-numeric number throws, and the
                        // catch shows a toast.
                        if (secondTrack != null && Double.parseDouble(swipRslt.getAccount().getAcctNo()) != 0) {
                            Template.operate_timeout = -1;
                            tipsToast.showToast(getString(R.string.swipe_success), 500);
                            Intent intent = new Intent(RequestCardActivity.this, PasswordActivity.class);
                            // The track bytes are turned into text with the platform default
                            // charset.
                            intent.putExtra("track2", new String(secondTrack));
                            startActivity(intent);
                            finish();
                        } else {
                            tipsToast.showToast(getString(R.string.swipe_failure), 500);
                            Intent intent = new Intent(RequestCardActivity.this, MenuActivity.class);
                            startActivity(intent);
                            Template.operate_timeout = -1;
                            finish();
                        }
                    }
                } catch (Exception e) {
                    tipsToast.showToast(getString(R.string.swipe_failure), 500);
                }
            }
        }).start();
    }


    // 连接设备
    public void connectDeviceME11() {
        try {
            controller.connect();
        } catch (Exception e1) {
            e1.printStackTrace();
            Logs.v("--------e1.tostring()-------" + e1.toString());
        }
    }

    //刷卡失败
    private void swipeFaile() {
        handler.obtainMessage(SHOW_TOAST_MESSAGE, getString(R.string.swipe_failure)).sendToTarget();
        Intent intent = new Intent(RequestCardActivity.this, MenuActivity.class);
        startActivity(intent);
        Template.operate_timeout = -1;
        finish();
    }


    /**
     * Passes chip data to PasswordActivity. The track, the IC data and the card sequence number
     * must all be non-empty, or the method falls back to swipeFaile.
     */
    private void swipeICSuccess(String track2, String icData, String cardSeqNum, String expiryDate) {
        // The countdown is stopped before the checks, so it stays stopped on the failure branch as
        // well.
        Template.operate_timeout = -1;
        if (!TextUtils.isEmpty(track2) && !TextUtils.isEmpty(icData) && !TextUtils.isEmpty(cardSeqNum)) {
            handler.obtainMessage(SHOW_TOAST_MESSAGE, getString(R.string.swipe_success)).sendToTarget();
            Intent intent = new Intent(RequestCardActivity.this, PasswordActivity.class);
            intent.putExtra("track2", track2);
            intent.putExtra("icData", icData);
            intent.putExtra("cardSeqNum", cardSeqNum);
            if (!TextUtils.isEmpty(expiryDate)) {
                // A six-character expiry is cut to its first four characters, so "YYMMDD" becomes
                // "YYMM". Any other length is passed unchanged.
                if (expiryDate.length() == 6) {
                    expiryDate = expiryDate.substring(0, 4);
                }
                intent.putExtra("expiryDate", expiryDate);
            }
            startActivity(intent);
            finish();
        } else {
            swipeFaile();
        }
    }

    //刷磁条卡
    private void swipeTrackSuccess(String track2) {
        if (TextUtils.isEmpty(track2)) {
            swipeFaile();
            return;
        }
        Template.operate_timeout = -1;
        handler.obtainMessage(SHOW_TOAST_MESSAGE, getString(R.string.swipe_success)).sendToTarget();
        Intent intent = new Intent(RequestCardActivity.this, PasswordActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("track2", track2);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }


    //读卡：磁条卡或IC卡
    private void queryMoreFun() {
        tipsToast.showToast("请插入芯片卡或刷卡", 1500);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits for a swipe or insertion in combined mode. If the open result is not
                // NOERROR, nothing further happens and the countdown ends the screen.
                OpenCardReaderResult result = Controler.OpenCardReader("消费",
                        100, 120,
                        CommEnum.OPENCARDTYPE.COMBINED, "");
                String msg = result.commResult.toDisplayName();
                // 2 如果打开成功就读卡
                if (result.commResult
                        .equals(CommEnum.COMMRET.NOERROR)) {

                    msg = result.cardType.toDisplayName();
                    Logs.v("==========result.cardType===========" + result.cardType);
                    // A magnetic card is read with combined tracks and no PAN mask, and its track
                    // goes to swipeTrackSuccess.
                    if (result.cardType == CommEnum.SWIPECARDTYPE.MAGCARD) {
                        handler.obtainMessage(SHOW_TOAST_MESSAGE, "开始读取磁条卡数据").sendToTarget();
                        Constant.SWIPE_TRACK_OR_IC = 99;
                        // 刷磁条卡
                        ReadMagcardResult magResult = Controler
                                .ReadMagcard(CommEnum.READCARDTRACK.COMBINED_N,
                                        CommEnum.PANMASK.NOMASK);
                        magResult.commResult.toDisplayName();
                        if (!magResult.commResult
                                .equals(CommEnum.COMMRET.NOERROR)) {
                            swipeFaile();
                        } else {
                            handler.obtainMessage(SHOW_TOAST_MESSAGE, "读取成功").sendToTarget();
                            msg = "主账号:" + magResult.sPan + "\n";
                            msg += "卡有效期:" + magResult.sExpData + "\n";
                            String serviceCode = new String();
                            // The three service-code bytes are written as hex, so bytes 02 01 01
                            // become "020101".
                            for (int i = 0; i < 3; i++) {
                                serviceCode += String.format("%02x", magResult.serviceCode[i]);
                            }
                            msg += "服务码:" + serviceCode + "\n";
                            msg += "磁道2:\n" + magResult.sTrack2 + "\n";
                            msg += "磁道3:\n" + magResult.sTrack3 + "\n";

                            String cardNO = magResult.sPan;
                            String track2 = magResult.sTrack2;
                            if (TextUtils.isEmpty(cardNO) || TextUtils.isEmpty(track2)) {
                                swipeFaile();
                            } else {
                                // Both uppercase and lowercase F padding are stripped from the PAN
                                // and the track, so "1234F" becomes "1234".
                                cardNO = cardNO.replaceAll("F", "");
                                cardNO = cardNO.replaceAll("f", "");
                                track2 = track2.replaceAll("F", "");
                                track2 = track2.replaceAll("f", "");
                                Template.ACCOUNT_NUM = cardNO;
                                swipeTrackSuccess(track2);
                            }
                        }

                    } else if (result.cardType
                            .equals(CommEnum.SWIPECARDTYPE.ICCARD)) {
                        // A chip card runs a full EMV sale with electronic cash forbidden and
                        // online processing forced, then reads the listed tags.
                        Constant.SWIPE_TRACK_OR_IC = 100;
                        // 开始做emv流程
                        StartEmvResult resultStart = Controler.StartEmv(
                                1000,
                                0,
                                CommEnum.TRANSTYPE.FUNC_SALE,
                                CommEnum.ECASHPERMIT.FORBIT,
                                CommEnum.EMVEXECTYPE.FULL,
                                CommEnum.FORCEONLINE.YES);
                        msg = "开始读取IC卡"
                                + resultStart.commResult.toDisplayName();
                        handler.obtainMessage(SHOW_TOAST_MESSAGE, "开始读取IC卡").sendToTarget();
                        if (!resultStart.commResult
                                .equals(CommEnum.COMMRET.NOERROR)) {
                            swipeFaile();
                        } else {
                            // 成功就去读取数据
                            List<byte[]> tags = new ArrayList<byte[]>();
                            tags.add(EmvTagDef.EMV_TAG_4F_IC_AID);
                            tags.add(EmvTagDef.EMV_TAG_5F20_IC_HOLDERNAME);
                            tags.add(EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE);
                            tags.add(EmvTagDef.EMV_TAG_5F30_IC_SERVICECODE);
                            tags.add(EmvTagDef.EMV_TAG_5F34_IC_PANSN);
                            tags.add(EmvTagDef.EMV_TAG_95_TM_TVR);
                            tags.add(EmvTagDef.EMV_TAG_9A_TM_TRANSDATE);
                            tags.add(EmvTagDef.EMV_TAG_9B_TM_TSI);
                            tags.add(EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE);
                            tags.add(EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN);
                            tags.add(EmvTagDef.EMV_TAG_9F1A_TM_CNTRYCODE);
                            tags.add(EmvTagDef.EMV_TAG_9F1C_TM_TERMID);
                            tags.add(EmvTagDef.EMV_TAG_9F26_IC_AC);
                            tags.add(EmvTagDef.EMV_TAG_9F27_IC_CID);
                            tags.add(EmvTagDef.EMV_TAG_5A_IC_PAN);
                            tags.add(EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA);
                            tags.add(EmvTagDef.EMV_TAG_5F34_IC_PANSN);
                            GetEmvDataResult getResult = Controler
                                    .GetEmvData(tags);
                            msg = "GetEmvData"
                                    + resultStart.commResult.toDisplayName();
                            Logs.v("=============msg===========" + msg);

                            if (!getResult.commResult
                                    .equals(CommEnum.COMMRET.NOERROR)) {
                                swipeFaile();
                            } else {
                                // Each byte becomes two lowercase hex digits, for example 0x5A
                                // becomes "5a". This is why the tag comparisons below use
                                // lowercase strings such as "5f34".
                                String asci = new String();
                                for (int i = 0; i < getResult.tlvData.length; i++) {
                                    asci += String
                                            .format("%02x",
                                                    getResult.tlvData[i]);
                                }
                                msg = "读取到的数据:\n" + asci;
                                List<Tlv> list=TlvUtils.builderTlvList(asci);
                                String track2="";
                                // The IC data passed on is the hex of every requested tag, not a
                                // subset.
                                String icData=asci;
                                String cardSeqNum="";
                                String expiryDate="";
                                for (int i=0;i<list.size();i++){
                                    // Tag 57 supplies the track, with F padding removed. Tag 5f34
                                    // gives the card sequence number, tag 5a the account number
                                    // and tag 5f24 the expiry. Tags that are absent leave empty
                                    // strings, which swipeICSuccess treats as failure.
                                    if (list.get(i).getTag().equals("57")){
                                        track2=list.get(i).getValue().replaceAll("f","");
                                        track2=track2.replaceAll("F","");
                                    }else if (list.get(i).getTag().equals("5f34")){
                                        cardSeqNum=list.get(i).getValue();
                                    }else if (list.get(i).getTag().equals("5a")){
                                        String cardNum=list.get(i).getValue().replaceAll("f","");
                                        Template.ACCOUNT_NUM=cardNum.replaceAll("F","");
                                    }else if (list.get(i).getTag().equals("5f24")){
                                        expiryDate=list.get(i).getValue();
                                    }
                                }
                                Logs.v("=========cardSeqNum======" + cardSeqNum);
                                // The next screen is started before EndEmv runs. EndEmv is called
                                // whenever StartEmv succeeded, whether or not GetEmvData did.
                                swipeICSuccess(track2,icData,cardSeqNum,expiryDate);
                            }
                            // 结束emv
                            Controler.EndEmv();
                        }
                    }

                }
            }
        }).start();
    }

    /**
     * Releases the reader for the active device type. Types 1 and 3 are not handled here, because
     * cancelOperate and the read paths deal with them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logs.v("-----requestCardActivity.finish()--------");
        switch (Constant.SWIPE_DEVICE_TYPE) {
            case 2:
                if (controller != null) {
                    new Thread(new Runnable() {
                        public void run() {
                            // The ME11 reset runs on its own thread so that onDestroy does not
                            // block.
                            controller.reset();
                        }

                    }).start();
                }
                break;
            case 4:
                emvSwipeController.stopAudio();
                emvSwipeController.resetEmvSwipeController();
                // Set to null after the reset, so this instance holds no controller after
                // destruction.
                emvSwipeController = null;
                break;
            case 5:
                Controler.ResetPos();
                break;

        }
    }
    // 等待刷卡
    @Override
    public void onWaitingForCard(EmvSwipeController.CheckCardMode checkCardMode) {
        // Only logs. Detection continues inside the controller.
        Logs.v("==============onWaitingForCard==============");
    }

    // 检测到刷卡的结果
    /*
     * @param checkCardResult 刷卡结果
     * @param decodeData  刷卡信息
     * */
    @Override
    public void onReturnCheckCardResult(EmvSwipeController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        Logs.v("===========checkCardResult===========" + checkCardResult.toString());
        if (checkCardResult != EmvSwipeController.CheckCardResult.NONE) {
            if (checkCardResult == EmvSwipeController.CheckCardResult.ICC) {
                Constant.SWIPE_TRACK_OR_IC = 100;//IC卡
                // Starting EMV leads the controller to ask for the amount, terminal time, PIN and
                // online processing through the callbacks further down.
                emvSwipeController.startEmv(EmvSwipeController.EmvOption.START);
                if (Template.gettingCardNoDialog != null && !Template.gettingCardNoDialog.isShowing()) {
                    Template.gettingCardNoDialog.show();
                }

            } else if (checkCardResult == EmvSwipeController.CheckCardResult.NOT_ICC) {
            } else if (checkCardResult == EmvSwipeController.CheckCardResult.BAD_SWIPE) {
                tipsToast.showToast(getString(R.string.swipe_failure), 500);
                // After a bad swipe, detection is restarted so the user can try again on the same
                // screen.
                emvSwipeController.checkCard();
            } else if (checkCardResult == EmvSwipeController.CheckCardResult.MCR) {
                tipsToast.showToast(getString(R.string.swipe_success), 500);
                if (Template.gettingCardNoDialog != null && !Template.gettingCardNoDialog.isShowing()) {
                    Template.gettingCardNoDialog.show();
                }
                Constant.SWIPE_TRACK_OR_IC = 99;//磁条卡
                String maskedPAN = decodeData.get("maskedPAN");
                String s=decodeData.get("PAN");
                String encTrack2 = decodeData.get("encTrack2");
                String randomNumber = decodeData.get("randomNumber");
                // The work key is derived from the device serial in Template.SN_NUM, and
                // decodeFid64 uses it with the per-swipe random number to decrypt the track.
                String workKey=CryptoUtil.getEmvSwipeWorkKey(Template.SN_NUM);
                String track2=CryptoUtil.decodeFid64(randomNumber,workKey,encTrack2);
                // The PAN is taken as the first characters of the decrypted track, as many as the
                // masked PAN has. A 16-character masked PAN such as "1234********5678" yields the
                // first 16 track characters.
                String PAN=track2.substring(0,maskedPAN.length());
                Template.ACCOUNT_NUM =PAN;
                // Padding is removed only after the PAN has been cut, so the PAN is measured
                // against the padded track.
                track2=track2.replaceAll("F","");
                track2=track2.replaceAll("f","");
                if (Template.gettingCardNoDialog != null && Template.gettingCardNoDialog.isShowing()) {
                    Template.gettingCardNoDialog.dismiss();
                }
                Template.operate_timeout = -1;
                swipeTrackSuccess(track2);
            } else if (checkCardResult == EmvSwipeController.CheckCardResult.NO_RESPONSE) {
            } else if (checkCardResult == EmvSwipeController.CheckCardResult.TRACK2_ONLY) {
            } else if (checkCardResult == EmvSwipeController.CheckCardResult.NFC_TRACK2) {
            } else if (checkCardResult == EmvSwipeController.CheckCardResult.USE_ICC_CARD) {
            } else {
            }
        }
    }

    // 取消刷卡的结果
    @Override
    public void onReturnCancelCheckCardResult(boolean isSuccess) {
    }

    // 返回设备的基本信息
    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
    }

    /*
     * 返回交易过程
     * @param transactionResult  交易结果
     * @param decodeData  返回的TLV数据
     * */
    @Override
    public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult, Hashtable<String, String> decodeData) {
    }

    // 返回读取传输数据的结果
    @Override
    public void onReturnBatchData(String SBbatchData) {
    }

    @Override
    public void onRequestSetAmount() {
        Logs.v("=========onRequestSetAmount========");
        EmvSwipeController.TransactionType  transactionType=EmvSwipeController.TransactionType.PAYMENT;
        boolean flag=false;
        if (Template.SWIPE_AIM==Template.AIM_QUERY){
            flag=emvSwipeController.setAmount("0.01", "", "840", transactionType);
        }else if (Template.SWIPE_AIM==Template.AIM_PURCHASE){
            flag=emvSwipeController.setAmount(PosApplication.getInstance().getAmount(), "", "840", transactionType);
        }else if (Template.SWIPE_AIM==Template.AIM_DELETE){
            flag=emvSwipeController.setAmount("0.01", "", "840", transactionType);
        }

        Logs.v("=========setAmount========"+PosApplication.getInstance().getAmount());
        Logs.v("=========setAmount========"+flag);

    }

    @Override
    public void onRequestPinEntry() {
        Logs.v("=========onRequestPinEntry========");
        emvSwipeController.sendPinEntryResult("000000");
    }

    @Override
    public void onRequestOnlineProcess(String s) {
        Logs.v("=========onRequestOnlineProcess=======");
        Hashtable<String,String> decodeData= EmvSwipeController.decodeTlv(s);
        String cardSeqNum=decodeData.get("5f34");
        String expiryDate=decodeData.get("5f24");
        if (Template.gettingCardNoDialog != null && Template.gettingCardNoDialog.isShowing()) {
            Template.gettingCardNoDialog.dismiss();
            Template.gettingCardNoDialog = null;
        }
        String randomNum=decodeData.get("encTrack2EqRandomNumber");
        String data55String=decodeData.get("encOnlineMessage");
        String workKey=CryptoUtil.getEmvSwipeWorkKey(Template.SN_NUM);
        String result=CryptoUtil.decodeFid64(randomNum,workKey,data55String);
        String encTrack2Eq=decodeData.get("encTrack2Eq");
        track2=CryptoUtil.decodeFid64(randomNum,workKey,encTrack2Eq);
        // The account number is the track prefix that matches the length of the masked PAN, as in
        // the magnetic branch above.
        Template.ACCOUNT_NUM =track2.substring(0,decodeData.get("maskedPAN").length());
        track2=track2.replaceAll("f","");
        track2=track2.replaceAll("F","");
        int i = 0;
        // Strips trailing lowercase 'f' padding from the decrypted message, so "AB12fff" becomes
        // "AB12". Uppercase 'F' is left in place.
        while (i < result.length()) {
            if (!result.endsWith("f")) {
                break;
            }
            result = result.substring(0, result.length() - 1);
            i++;
        }

        swipeICSuccess(track2,result,cardSeqNum,expiryDate);
    }

    @Override
    public void onRequestTerminalTime() {
        // Sends the reader a 12-digit yyMMddHHmmss timestamp, formatted in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        String terminalTime = sdf.format(Calendar.getInstance().getTime());
        emvSwipeController.sendTerminalTime(terminalTime);
        Logs.v("===========onRequestTerminalTime======requestCardActivity====");
    }

    @Override
    public void onRequestDisplayText(EmvSwipeController.DisplayText displayText) {
    }

    @Override
    public void onRequestFinalConfirm() {
        Logs.v("==========onRequestFinalConfirm======requestCard====");
        // Confirms the transaction automatically, without asking the user.
        emvSwipeController.sendFinalConfirmResult(true);
    }

    @Override
    public void onBatteryLow(EmvSwipeController.BatteryStatus status) {
        // Both battery levels are recognised, but neither triggers any action.
        if (status == EmvSwipeController.BatteryStatus.LOW) {
        } else if (status == EmvSwipeController.BatteryStatus.CRITICALLY_LOW) {
        }
    }

    @Override
    public void onNoDeviceDetected() {
        Logs.v("======onNoDeviceDetected======");

        // Marks the reader as absent, and shows a toast only if a connection dialog is open.
        Template.isConnected = false;

        if (Template.connectDialog != null) {
            tipsToast.showToast(getString(R.string.no_device), 500);
            Template.connectDialog.dismiss();
            Template.connectDialog = null;
        }
    }


    @Override
    public void onDevicePlugged() {
        Logs.v("=========onDevicePlugged========11111===");
        tipsToast.showToast(getString(R.string.check_swiper), 500);

        Template.isConnected = true;
        // Plugging in a reader switches the app to device type 4. Detection restarts here only
        // when Template.isUpdateCheck is set.
        Constant.SWIPE_DEVICE_TYPE = 4;
        if (Template.isUpdateCheck) {
            emvSwipeController.checkCard();
        }
    }


    @Override
    public void onDeviceUnplugged() {
        Logs.v("=========onDeviceUnplugged===========");
        tipsToast.showToast(getString(R.string.headset_out), 500);
        Template.languageSetging = false;
        Template.isConnected = false;
        // Unplugging resets the device type to 0, which onCreate treats as an unset configuration
        // on the next visit.
        Constant.SWIPE_DEVICE_TYPE = 0;
    }

    @Override
    public void onError(EmvSwipeController.Error errorState) {
        // Every controller error produces the same toast, and no state is reset here.
        tipsToast.showToast("卡头通信异常",500);
    }
}
