/*
 * Shows the card-result screen after a card read, collects the PIN and forwards the transaction
 * data to Trading, or returns to MenuActivity on cancel or timeout. onCreate builds the views and
 * then picks a reader path from Constant.SWIPE_DEVICE_TYPE. Type 1 runs a polling thread that
 * registers DeviceDao listeners and reacts to reported device states. Type 3 takes track data from
 * the launching intent and asks mapleApi for the PIN on a worker thread. Worker threads reach the
 * UI only through the handler, with a countdown tick and the PIN result. Flags and dialogs in
 * Template are shared with other screens and decide whether callbacks reset the device or carry
 * on.
 */
package cn.welvimex.tech.activity.ui.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.ui.MenuActivity;
import cn.welvimex.tech.activity.util.CryptoUtil;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.activity.util.Template;
import cn.welvimex.tech.api.dao.DeviceDao;
import cn.welvimex.tech.api.dao.EventListener;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;
import cn.welvimex.tech.controller.Constant;
import cn.welvimex.tech.widget.CustomToast;

import com.cylalix.suppaymaplelib.MapleApi;

public class SwipeResultActivity extends Activity{
    
    private static final String TAG = "SwipeResultActivity";
    
    /**
     * Public static flag set to true on every resume and on the back-key exit; nothing in this
     * class reads it.
     */
    public static boolean swipeResultBack = false;

    private DeviceDao deviceDao;

    private TextView cardNoView, amountView, countText;

    private TextView titleName;

    private CustomToast tipsToast;

    private CustomToast successToast,failToast;

    private MapleApi mapleApi;

    private String track2;

    private String cardSeqNum;

    private String icData;

    /**
     * Gates the Log.i and Logs.v diagnostics inside the polling callbacks; it starts true and is
     * never changed here.
     */
    private boolean loggerOn = true;

    private ImageView handImg,pos_iconView;
    
    /**
     * Static stop signal for the countdown thread in leavetime: onResume clears it and the back
     * key sets it, ending the loop after its current sleep.
     */
    private static boolean pswTimeContinue = false;
    
    /**
     * Message codes for the handler: a countdown tick carrying the remaining seconds in arg1, or a
     * PIN result carrying the PIN string in obj.
     */
    private static final int ENTER_PSW_TIME = 0;
    private static final int ENTER_PSW_COMPLETE = 1;

    /**
     * Created on the UI thread, so the Handler binds to the main looper; worker threads post here
     * so that views and activities are touched only from the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ENTER_PSW_TIME:
                    int count = msg.arg1;
                    // A tick at zero shows the cancel toast and calls cancelDeal, which also
                    // writes -1 into Template.operate_timeout so the counting loop stops.
                    if (count != -1) {
                        countText.setText(String.format(getResources().getString(R.string.leave_time),count));
                        if (count == 0) {
                            tipsToast.showToast(getString(R.string.deal_cancle), 500);
                            cancelDeal();
                        }
                    }
                    break;
                case ENTER_PSW_COMPLETE:
                    if(TextUtils.isEmpty((String)msg.obj)){//用户未输入密码，取消交易
                        Intent i = new Intent(SwipeResultActivity.this, MenuActivity.class);
                        startActivity(i);
                    }else{
                        Intent intent = new Intent(SwipeResultActivity.this, Trading.class);
                        intent.putExtra("track2", track2);
                        intent.putExtra("pinblock", (String)msg.obj);
                        // A value of 100 in Constant.SWIPE_TRACK_OR_IC marks the chip path, so the
                        // card sequence number and IC data read in onCreate travel with the PIN;
                        // otherwise only track2 and pinblock are sent.
                        if (Constant.SWIPE_TRACK_OR_IC == 100) {
                            intent.putExtra("cardSeqNum", cardSeqNum);
                            intent.putExtra("icData", icData);
                        }
                        startActivity(intent);
                    }
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Loops the hand image diagonally from its own origin to half its width and half its height
     * over 2 seconds, restarting forever until the view is gone.
     */
    private void enterPinAction(){
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        translateAnimation.setDuration(2* 1000);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        translateAnimation.setRepeatMode(Animation.RESTART);
        animationSet.addAnimation(translateAnimation);
        handImg.startAnimation(animationSet);
    }

    /**
     * Abandons the transaction: confirms on mapleApi when the type 3 path set it, drops the shared
     * waiting dialog and restores the Template flags before opening the menu.
     */
    private void cancelDeal() {
        if(mapleApi!=null){
            mapleApi.confirmTransaction();
        }
        if (Template.pwdDailog != null) {
            Template.pwdDailog = null;
        }
        Intent intent = new Intent();
        intent.setClass(SwipeResultActivity.this, MenuActivity.class);
        // isClearN38Data set to true makes any later DeviceDao state or track callback reset the
        // device rather than go on to Trading; operate_timeout at -1 stops the countdown loop.
        Template.isConnected = true;
        Template.queryStatus = false;
        Template.isClearN38Data = true;
        Template.operate_timeout = -1;
        startActivity(intent);
    }

    /**
     * Order matters here: the layout must be set before setupViews looks up its views, and
     * Template.pwdDailog must exist before the device callbacks can show it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosApplication.getInstance().addActivity(SwipeResultActivity.this);
        Logs.v("----------SwipeResultActivity  onCreate------------");
        setContentView(R.layout.cardresult_yue);
        // The dialog is stored in shared Template state so that the DeviceDao callbacks, running
        // on other threads, can show and dismiss it.
        Template.pwdDailog = getMyDialog(getString(R.string.waiting));

        setupViews();

        // Type 0 only warns; types other than 0, 1 and 3 do nothing, so no reader path starts and
        // only the countdown runs.
        switch (Constant.SWIPE_DEVICE_TYPE) {
            case 0:
                tipsToast.showToast(getString(R.string.unknow_set), 500);
                break;
            case 1:
                // deviceDao is only assigned on this path, which is why onKeyDown calls it only
                // when the device type is 1.
                deviceDao = new DeviceImpl();
                queryDeviceStatus();
                break;
            case 3:
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins of 25 and -100 pass through CryptoUtil.dip2px before use, and the hand
                // image takes them for its new position.
                lp.setMargins(CryptoUtil.dip2px(this, 25.0f), CryptoUtil.dip2px(this, -100.0f), 0, 0);
                handImg.setLayoutParams(lp);
                pos_iconView.setImageResource(R.drawable.bt_2);
                // getExtras() must not be null here; the chip fields are read only when
                // SWIPE_TRACK_OR_IC is 100, matching what the handler later forwards.
                track2 = getIntent().getExtras().getString("track2");
                if (Constant.SWIPE_TRACK_OR_IC == 100) {
                    cardSeqNum = getIntent().getExtras().getString("cardSeqNum");
                    icData = getIntent().getExtras().getString("icData");
                }
                querySuppayStatus();
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the shared MapleApi from PosApplication and runs the PIN request off the UI thread,
     * leaving the rest to the handler.
     */
    private void querySuppayStatus() {

        mapleApi = PosApplication.getInstance().getMapleApi();

        new Thread(new Runnable() {

            @Override
            public void run() {
                // requestPIN takes an empty string and 1; its result may be empty or null, which
                // the handler treats as no PIN entered.
                String mPin = mapleApi.requestPIN("", 1);

                // The PIN result is handed from this worker thread
                // to the UI thread through the handler, and an empty result sends the user back to
                // the menu.
                handler.obtainMessage(ENTER_PSW_COMPLETE, mPin).sendToTarget();
                // confirmTransaction runs right after the message is posted, so it may finish
                // before or after the handler acts on the PIN.
                mapleApi.confirmTransaction();
            }
        }).start();
    }

    /**
     * Starts a thread that keeps registering reader listeners until Template.queryStatus turns
     * false; cancelDeal, the user-cancel state, a good track read or the back key clear it.
     */
    private void queryDeviceStatus() {

        // Set before the thread starts, so the while condition is already true on the first check.
        Template.queryStatus = true;
        new Thread() {

            @Override
            public void run() {
                while (Template.queryStatus) {
                        // When Template.customerMatched is false the loop body is skipped with no
                        // sleep, and it rechecks at once.
                        if(Template.customerMatched) {
                        try {
                            // A non-null card number reported by the reader overwrites
                            // Template.ACCOUNT_NUM, which setupViews first filled from the intent.
                            deviceDao.getCardNOListener(new EventListener.CardNOListener() {
                                @Override
                                public void isTimeout(boolean isTimeout) {
                                }
                                
                                @Override
                                public void getCardNO(String cardNO) {
                                    if (cardNO != null) {
                                        Template.ACCOUNT_NUM = cardNO;
                                    }
                                }
                            });
                            /**** 监听刷卡状态 ****/
                            deviceDao.queryDeviceStateListener(new EventListener.DeviceStateListener() {
                                @Override
                                public void isTimeout(boolean isTimeout) {

                                }

                                // States handled: 0 transaction completed, 1 waiting for a swipe,
                                // 3 swipe failed, 4 user cancelled, 5 low power, 6 idle, 7 a
                                // failure toast; any other value is ignored.
                                @Override
                                public void getDeviceState(int state) {
                                    switch (state) {
                                        case 0:
                                            if (loggerOn) {
                                                Log.i(TAG, "transaction completed");
                                            }
                                            // While isClearN38Data is true a completed state only
                                            // resets the device; otherwise it asks for the PIN
                                            // block and track data and shows the waiting dialogs.
                                            if (Template.isClearN38Data == true) {
                                                deviceDao.resetDeviceListener(new EventListener.ResetDeviceListener() {
                                                    @Override
                                                    public void resetDevice(boolean arg0) {

                                                    }

                                                    @Override
                                                    public void isTimeout(boolean arg0) {
                                                        if (arg0) {
                                                            tipsToast.showToast(getString(R.string.request_timeout), 500);
                                                        }
                                                    }
                                                });
                                                break;
                                            } else {
                                                getEncryptedMsg();

                                                if (loggerOn) {
                                                    Logs.v(TAG, "===========   request transaction data   ============");
                                                }
                                                if (Template.pwdDailog != null) {
                                                    Template.pwdDailog.show();
                                                }
                                              
                                                if (Template.gettingCardNoDialog != null) {
                                                    Template.gettingCardNoDialog.show();
                                                }
                                            }
                                            break;
                                        case 1:

                                            if (loggerOn) {
                                                Log.i(TAG, "wait swipe card");
                                            }
                                            // In the waiting state the device is reset only while
                                            // the clear flag is set; otherwise nothing happens.
                                            if (Template.isClearN38Data == true) {
                                                deviceDao.resetDeviceListener(new EventListener.ResetDeviceListener() {
                                                    @Override
                                                    public void resetDevice(boolean arg0) {
                                                    }

                                                    @Override
                                                    public void isTimeout(boolean arg0) {
                                                        if (arg0) {
                                                            tipsToast.showToast(getString(R.string.request_timeout), 500);
                                                        }
                                                    }
                                                });
                                            }
                                            break;
                                        case 3:

                                            // A failed swipe resets the magnetic head rather than
                                            // the whole device, and the polling loop keeps running
                                            // for another attempt.
                                            failToast.showToast(getString(R.string.swipe_failure), 500);
                                            deviceDao.resetMagHeadListener(new EventListener.MagHeadListener() {
                                                @Override
                                                public void resetMagHeadResult(boolean arg0) {

                                                }

                                                @Override
                                                public void isTimeout(boolean arg0) {
                                                    if (arg0) {
                                                        tipsToast.showToast(getString(R.string.request_timeout), 500);
                                                    }
                                                }
                                            });
                                            if (loggerOn) {
                                                Log.i(TAG, "swipe card fail");
                                            }
                                            break;
                                        case 4:
                                            /** 用户取消重置 */
                                            failToast.showToast(getString(R.string.user_cancle), 500);
                                            if (loggerOn) {
                                                Log.i(TAG, "user cancel");
                                            }
                                            deviceDao.resetDeviceListener(new EventListener.ResetDeviceListener() {

                                                @Override
                                                public void resetDevice(boolean arg0) {

                                                }

                                                @Override
                                                public void isTimeout(boolean arg0) {
                                                    if (arg0) {
                                                        tipsToast.showToast(getString(R.string.request_timeout), 500);
                                                    }
                                                }
                                            });
                                            // Cancel by the user leaves for the menu and clears
                                            // queryStatus so the polling loop ends;
                                            // operate_timeout at -1 also stops the countdown.
                                            Intent intent = new Intent();
                                            intent.setClass(SwipeResultActivity.this, MenuActivity.class);
                                            startActivity(intent);
                                            Template.isConnected = true;
                                            Template.queryStatus = false;
                                            Template.operate_timeout = -1;
                                            break;

                                        case 5:
                                            if (loggerOn) {
                                                Log.i(TAG, "lower  power");
                                            }
                                            break;
                                        case 6:
                                            if (loggerOn) {
                                                Log.i(TAG, "device idle");
                                            }
                                            break;
                                        case 7:
                                            failToast.showToast(getString(R.string.fk_miss), 500);
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // Registers three listeners in turn: the PIN block callback only
                                // logs, the Track2 callback stores track2 for the later intent,
                                // and the track-data callback decides between reset and moving on
                                // to Trading.
                                private void getEncryptedMsg() {
                                    deviceDao.getPINBlock(new EventListener.PINListener() {
                                        @Override
                                        public void isTimeout(boolean arg0) {

                                        }

                                        @Override
                                        public void getPin(String arg0) {
                                             Logs.v("PINBLOCK received");
                                        }
                                    });
                                    deviceDao.getTrack2(new EventListener.Track2Listener() {
                                        @Override
                                        public void isTimeout(boolean arg0) {

                                        }

                                        @Override
                                        public void getTrack2(final String arg0) {
                                            Logs.v("Track2 received");
                                            // Written on a callback thread and read by the delayed
                                            // Trading launch below; if it never arrives, track2
                                            // keeps its earlier value, which is null on this path.
                                            track2 = arg0;
                                        }

                                    });

                                    /**** 监听，获取指令执行轨道数据 ****/
                                    deviceDao.getTrackDataListener(new EventListener.TrackDataListener() {

                                        @Override
                                        public void isTimeout(boolean arg0) {
                                            // Timeout sends the user to ToolActivity, dismisses
                                            // the dialog, resets the device and sets
                                            // isClearN38Data so later callbacks only reset.
                                            if (arg0) {
                                                tipsToast.showToast(getString(R.string.request_timeout), 500);
                                                Intent i = new Intent(SwipeResultActivity.this, ToolActivity.class);
                                                startActivity(i);
                                                if (Template.pwdDailog != null) {
                                                    Template.pwdDailog.dismiss();
                                                }
                                                deviceDao.resetDeviceListener(new EventListener.ResetDeviceListener() {
                                                    @Override
                                                    public void resetDevice(boolean arg0) {
                                                    }

                                                    @Override
                                                    public void isTimeout(boolean arg0) {
                                                    }
                                                });
                                                // With this flag true, any later completed, waiting
                                                // or track-data callback takes its reset branch.
                                                Template.isClearN38Data = true;

                                            }
                                        }

                                        @Override
                                        public void getTrackData(String trakData) {
                                            final String data = trakData;
                                            // Same clear-flag gate as the state callback: when
                                            // set, the track data is dropped and the device is
                                            // reset.
                                            if (Template.isClearN38Data == true) {
                                                deviceDao.resetDeviceListener(new EventListener.ResetDeviceListener() {

                                                    @Override
                                                    public void resetDevice(boolean arg0) {

                                                    }

                                                    @Override
                                                    public void isTimeout(boolean arg0) {
                                                        if (arg0) {
                                                            tipsToast.showToast(getString(R.string.request_timeout),
                                                                                500);
                                                        }
                                                    }
                                                });
                                            } else {
                                                if (loggerOn) {
                                                    // The logged figure is half the string's character
                                                    // count.
                                                    Log.i(TAG, "------deal result length---->>>"
                                                            + trakData.length() / 2);
                                                }

                                                // Both shared dialogs are dismissed and set to null,
                                                // so later show and dismiss calls elsewhere fall
                                                // through their null checks.
                                                if (Template.pwdDailog != null) {
                                                    Template.pwdDailog.dismiss();
                                                    Template.pwdDailog = null;
                                                }
                                                if (Template.gettingCardNoDialog != null) {
                                                    Template.gettingCardNoDialog.dismiss();
                                                    Template.gettingCardNoDialog = null;
                                                }
                                                successToast.showToast(getString(R.string.enter_psw_end), 500);

                                                deviceDao.resetDeviceListener(new EventListener.ResetDeviceListener() {

                                                    @Override
                                                    public void resetDevice(boolean arg0) {

                                                    }

                                                    @Override
                                                    public void isTimeout(boolean arg0) {
                                                        if (arg0) {
                                                            tipsToast.showToast(getString(R.string.request_timeout),                                                                                    500);
                                                        }
                                                    }
                                                });
                                                
                                                
                                                // Ends the polling loop after its current 200 ms
                                                // sleep, so no more listeners are registered once
                                                // track data is accepted.
                                                Template.queryStatus = false;
                                                /** 跳转到交易界面 */
                                                new Thread() {
                                                    public void run() {
                                                        try {
                                                            // The 5 second wait runs on its own thread so the
                                                            // callback returns at once; the Track2 callback has
                                                            // that long to set track2 before the intent reads
                                                            // it.
                                                            Thread.sleep(5000);
                                                            Logs.v("跳转到trading=========");
                                                            Logs.v("data==null?????" + (data == null));
                                                            Intent i = new Intent(SwipeResultActivity.this, Trading.class);
                                                            i.putExtra("encryptMsg", data);
                                                            Logs.v("跳转前得到的track2======" + (track2 == null ? "null" : "***"));
                                                            i.putExtra("track2", track2);
                                                            startActivity(i);
                                                        } catch (InterruptedException e) {
                                                            e.printStackTrace();
                                                        }

                                                    }
                                                }.start();

                                            }
                                        }
                                    });
                                }
                            });

                            // Each pass registers a fresh set of listeners and then waits 200 ms
                            // before checking queryStatus again.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Returns a spinner ProgressDialog with the given message that the back key can cancel; the
     * caller decides when it is shown.
     */
    private Dialog getMyDialog(String msg) {

        ProgressDialog mypDialog = new ProgressDialog(this);
        // 实例化
        mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // 设置进度条风格，风格为转圈
        mypDialog.setMessage(msg);
        // 设置ProgressDialog 提示信
        // 息
        mypDialog.setIndeterminate(false);
        // 设置ProgressDialog 的进度条是否不明
        // 确
        mypDialog.setCancelable(true);
        // 设置ProgressDialog 是否可以按退回
        // 键取消
        return mypDialog;
    }
    
    /**
     * Finds the views, builds the three toasts, shows the amount from PosApplication and the
     * masked card number, then starts the hand animation.
     */
    private void setupViews() {
        tipsToast = new CustomToast(SwipeResultActivity.this, R.drawable.ic_tips);
        titleName = (TextView) findViewById(R.id.topbar_title);
        cardNoView = (TextView) findViewById(R.id.card_number);
        countText = (TextView) findViewById(R.id.psw_leave_time); 

        successToast = new CustomToast(SwipeResultActivity.this, R.drawable.success);
        failToast = new CustomToast(SwipeResultActivity.this, R.drawable.fail);

        amountView = (TextView) findViewById(R.id.amount_value);
        amountView.setText(PosApplication.getInstance().getAmount());

        // The intent must carry cardNo with at least 9 characters; a null value or a shorter one
        // throws when the mask is built.
        String cardNo = getIntent().getExtras().getString("cardNo");
        Template.ACCOUNT_NUM = cardNo;
        // The five characters just before the last four are masked, and replace swaps every
        // occurrence of that run, for example 1234567812345678 gives 1234567*****5678.
        cardNo = cardNo
                .replace(cardNo.subSequence(cardNo.length() - 9, cardNo.length() - 4), "*****");
        titleName.setText(getString(R.string.enter_psw));
        cardNoView.setText(cardNo);
        successToast.showToast(getString(R.string.swipe_success), 500);
        
        handImg = (ImageView)findViewById(R.id.hand);
        pos_iconView = (ImageView)findViewById(R.id.pos_icon);
        // handImg must be looked up before this call, since the animation starts on it at once.
        enterPinAction();
    }
    
    /**
     * Set by onPause and onStop and never cleared in this class, so the countdown starts only on
     * the first resume.
     */
    private boolean onStop=false;
    @Override
    protected void onPause() {
        super.onPause();
        onStop = true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // pswTimeContinue is cleared before the countdown starts, since a true value from an
        // earlier back press would end the new loop at once.
        swipeResultBack = true;  
        pswTimeContinue = false;
        if (!onStop) {
            leavetime(); 
        }
    }
    
    
    /**
     * Counts Template.operate_timeout down once per second on a background thread, sending each
     * value to the handler before decrementing.
     */
    private void leavetime() {
        new Thread(){

            @Override
            public void run() {
                super.run();
                Message m;
                // Example: a timeout of 3 sends 3, 2, 1 and 0, then the value becomes -1 and the
                // loop ends; the 0 tick makes the handler cancel the deal.
                while (Template.operate_timeout >= 0 && !pswTimeContinue) {
                    try {
                        m = new Message();
                        Thread.sleep(1000);
                        m.what = ENTER_PSW_TIME;
                        // The value is read and decremented without any lock, and other threads
                        // write it too (cancelDeal, the cancel state and the back key).
                        m.arg1 = Template.operate_timeout;
                        Template.operate_timeout--;
                        handler.sendMessage(m);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    
    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        onStop = true;
    }

    /**
     * Handles volume up, volume down and back: all three are consumed, and only back on device
     * type 1 does any work.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_BACK) {
            // Resets the reader, stops the countdown and polling loops, sets operate_timeout back
            // to 120 and clears RequestCardActivity's stop flag before returning to the menu.
            if (Constant.SWIPE_DEVICE_TYPE == 1 && keyCode == KeyEvent.KEYCODE_BACK) {
                deviceDao.resetDeviceListener(new EventListener.ResetDeviceListener() {

                    @Override
                    public void resetDevice(boolean arg0) {

                    }

                    @Override
                    public void isTimeout(boolean arg0) {
                    }
                });
                Logs.v("~~~~~~~~~~~~~~~~~~~~~~~   back   ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                pswTimeContinue = true;
                RequestCardActivity.requestCardOnStop = false;
                // Written after pswTimeContinue is set, so the old countdown ends on its flag
                // check and later screens start from 120.
                Template.operate_timeout = 120;
                Template.queryStatus = false;
                Intent i = new Intent(SwipeResultActivity.this, MenuActivity.class);
                startActivity(i);
                swipeResultBack = true;
                Template.isClearN38Data = true;
                Template.pwdDailog = null;
            }
            // volume and back keys are consumed here
            return true;
        }
        // Keys other than volume and back take the default Activity handling.
        return super.onKeyDown(keyCode, event);
    }
}
