/*
 * Shows a splash screen and then sends the user to the first real screen. onCreate inflates the
 * layout and starts a fade animation; when it ends, a delayed runnable on animationHandler calls
 * init. init records version info and reads the first-launch flag and the stored login state. It
 * also sets the global swipe-device type and server URLs in Constant, then posts one delayed
 * message to mHandler, which opens the device-choice, login or main screen and finishes this one.
 * onDestroy clears both handlers, so either stage of the delay can be abandoned.
 */
package cn.welvimex.tech.activity.ui.welcone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.ui.MenuActivity;
import cn.welvimex.tech.activity.ui.account.LoginActivity;
import cn.welvimex.tech.activity.ui.more.ChooseDeviceActivity;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.controller.Constant;

public class WelcomeActivity extends Activity {

    /**
     * Message codes posted by init and dispatched by mHandler; each selects one target screen.
     */
    private static final int GO_SET_DEVICE = 1001;
    private static final int GO_LOGIN = 1002;
    private static final int GO_MAIN = 1003;

    private static final long SPLASH_DELAY_MILLIS = 500;

    /**
     * Created on the main thread, so the delayed init also runs on the UI thread.
     */
    private Handler animationHandler = new Handler();

    boolean isFirstIn = false;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(this, R.layout.activity_welcome_lay, null);
        setContentView(view);

        context = this;

        // 添加动画 
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha);
        view.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Navigation happens after the animation plus this delay plus a second
                // SPLASH_DELAY_MILLIS, because init posts its message with the same delay.
                animationHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        init();
                    }
                }, SPLASH_DELAY_MILLIS);

            }
        });
    }

    /**
     * 得到当前应用的版本号
     */
    private int getVersionCode()
    {
        PackageManager mPackageManager = this.getPackageManager();
        // Returned unchanged if the package lookup throws; on success it is replaced by the
        // installed versionCode.
        int versionCode = 101;
        try
        {
            PackageInfo mPackageInfo = mPackageManager.getPackageInfo(this.getPackageName(), 0);

            versionCode = mPackageInfo.versionCode;

            AndroidUtils.saveIntByKey(context, "versionCode", versionCode);

            AndroidUtils.saveStringByKey(context, "versionName", mPackageInfo.versionName);

            Logs.v("appdev", "welcomeActivity版本号：" + versionCode);

        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 初始化：获取服务器ip和端口号和是否是第一次进入程序
     */
    private void init() {
        getVersionCode();

        // A missing key yields true, so a fresh install takes the first-launch branch.
        isFirstIn = PosApplication.mPref.getBoolean("isFirstIn", true);

        if (isFirstIn) {
            // 第一次进入程序时设置ip和端口号
            AndroidUtils.saveStringByKey(context, "ip", "203.0.113.10");
            AndroidUtils.saveIntByKey(context, "port", 8182);
            // 跳转到设置刷卡器页面
            mHandler.sendEmptyMessageDelayed(GO_SET_DEVICE, SPLASH_DELAY_MILLIS);
        } else { // 不是第一次进入程序
            // 判断当前有没有用户登录
            if (AndroidUtils.getBooleanByKey(context, "loginState")) {
                // 如果当前有用户登录，则跳转到主页
                Constant.SWIPE_DEVICE_TYPE = AndroidUtils.getIntByKey(context, "choosedDevice");
                Logs.v("===========Constant.SWIPE_DEVICE_TYPE==========" + Constant.SWIPE_DEVICE_TYPE);
                // mHandler handles this message on the main thread only after init returns, so the
                // URLs set below are in place before the next screen starts.
                mHandler.sendEmptyMessageDelayed(GO_MAIN, SPLASH_DELAY_MILLIS);
            } else {
                // 如果没有用户登录，则跳转到登录页面
                Constant.SWIPE_DEVICE_TYPE = AndroidUtils.getIntByKey(context, "choosedDevice");
                Logs.v("===========Constant.SWIPE_DEVICE_TYPE==========" + Constant.SWIPE_DEVICE_TYPE);
                mHandler.sendEmptyMessageDelayed(GO_LOGIN, SPLASH_DELAY_MILLIS);
            }
        }
        // 设置服务器路径
        Constant.HOST_NEW = "http://" + AndroidUtils.getStringByKey(context, "ip") + "/app/";
        // Both URLs read the "ip" key, which the first-launch branch writes earlier in this same
        // call; IMAGE_HOST has no path, while HOST_NEW ends in /app/.
        Constant.IMAGE_HOST = "http://" + AndroidUtils.getStringByKey(context, "ip");

    }

    /**
     * Anonymous Handler subclass on the main looper; it holds the activity implicitly, and its
     * queued navigation messages are removed in onDestroy.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GO_SET_DEVICE:
                    goSetDevice();
                    break;
                case GO_LOGIN:
                    goLogin();
                    break;
                case GO_MAIN:
                    goMain();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    @Override
    protected void onDestroy() {
        // Left during the splash (back): the pending steps must not open the next screen.
        animationHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 跳转到登录页面
     */
    private void goLogin() {
        Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back on the next screen does not
        // return here; goSetDevice and goMain do the same.
        finish();
    }

    /**
     * 跳转到选择刷卡设备页面
     */
    private void goSetDevice() {
        Intent intent = new Intent(WelcomeActivity.this, ChooseDeviceActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 跳转到主页
     */
    private void goMain() {
        Intent intent = new Intent(WelcomeActivity.this, MenuActivity.class);
        startActivity(intent);
        finish();
    }

}
