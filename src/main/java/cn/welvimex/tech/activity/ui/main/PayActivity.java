/*
 * Takes an amount typed on an on-screen keypad, behind a simple operator login, and starts a card
 * payment through one of several card-reader paths. initView wires the login button, the digit
 * keys and the confirm button. Digit and delete keys edit the integer and decimal parts held in
 * intNum, demNum and hasDot, and confirm runs getInputMoney to check and publish the amount. For
 * device type 1, n38Device injects two freshly generated keys into the reader, then sets an
 * operation timeout and requests a swipe, each step started from the previous step's callback;
 * types 2 to 5 go straight to RequestCardActivity. Order and key data reach other screens through
 * static fields on Template and the application's stored amount.
 */
package cn.welvimex.tech.activity.ui.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.util.DESede;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.activity.util.Template;
import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.dao.DeviceDao;
import cn.welvimex.tech.api.dao.EventListener;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;
import cn.welvimex.tech.controller.Constant;
import cn.welvimex.tech.widget.CustomToast;

import java.util.Random;

/**
 * Acts as its own click listener for the twelve keypad buttons; the login button, confirm button
 * and long-press delete use separate anonymous listeners.
 */
public class PayActivity extends Activity implements View.OnClickListener {

    private Button loginBtn;
    private EditText accountText, pwdText;
    /**
     * initView shows keypadLay and hides loginLay once the login check passes.
     */
    private LinearLayout keypadLay,loginLay;
    private CustomToast tipsToast,failToast;

    /**
     * intNum holds the integer digits, with "0" meaning none typed; demNum holds the decimal
     * digits, with "00" marking that none have been typed yet. chargeStr is the last amount built
     * by getInputMoney, and orderNoStr is the order number from the last n38Device run, null
     * before the first.
     */
    private String intNum="0",demNum="00",chargeStr,orderNoStr;
    private EditText moneyText;
    /**
     * Set once the dot key is pressed; while true, digits and deletes act on demNum instead of
     * intNum.
     */
    boolean hasDot=false;
    private static final String NUMBER_DOT = ".";
    /**
     * Used as the DESede key for both injected keys, and its length sets how many characters mac
     * and pin get; initView fills it when it is null.
     */
    private String fkValue;
    /**
     * Plain key values generated per payment in n38Device; they are encrypted with fkValue before
     * injection, and their upper-case hex forms go to Template.MAC and Template.PIN.
     */
    private String mac, pin;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_lay);



        // Registers this activity with the application object before the views are wired.
        PosApplication.getInstance().addActivity(this);
        initView();

    }
    /**
     * Replaced with a new DeviceImpl on each n38Device call; the nested callbacks read this field,
     * so they use whichever instance was created last.
     */
    private DeviceDao deviceDao;
    /**
     * 初始化控件
     */
    private void initView() {
        keypadLay = (LinearLayout) findViewById(R.id.ll1);
        loginLay = (LinearLayout) findViewById(R.id.ll2);
        tipsToast = new CustomToast(PayActivity.this, R.drawable.ic_tips);
        accountText = (EditText) findViewById(R.id.login_name_etext);
        pwdText = (EditText) findViewById(R.id.login_password_etxt);
        loginBtn = (Button) findViewById(R.id.login_confirm_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String account = accountText.getText().toString();
                String password = pwdText.getText().toString();
                // Only "01" and "99" get past this check, and an empty field is rejected;
                // getText().toString() does not return null here.
                if (account == null || account.equals("")
                        || (!account.equals("01") && !account.equals("99"))) {
                    tipsToast.showToast(getString(R.string.input_account)
                            + getString(R.string.input_error), 500);
                }else {
                    //判断管理员密码还是操作员密码
                    if (password == null || password.equals("")) {
                        tipsToast.showToast(getString(R.string.input_password)
                                + getString(R.string.input_error), 500);
                    } else if (!account.equals("01") || !password.equals("0000")) {
                        tipsToast.showToast(getString(R.string.input_password)
                                + getString(R.string.input_error), 500);
                    } else if (account.equals("01") && password.equals("0000")) {//管理员登录
                        // Records the login on Template so other code can read it, then swaps the
                        // login panel for the keypad and clears both fields.
                        Template.isLoginIn = true;
                        keypadLay.setVisibility(View.VISIBLE);
                        loginLay.setVisibility(View.GONE);
                        accountText.setText("");
                        pwdText.setText("");

                        // Forces the soft keyboard open once the keypad is visible.
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        inputMethodManager.toggleSoftInput(0,InputMethodManager.SHOW_FORCED);
                    }
                }
            }
        });
        failToast= new CustomToast(PayActivity.this, R.drawable.fail);

        moneyText=(EditText) findViewById(R.id.pay_money_text);
        // The amount display starts as "0", matching intNum's empty state.
        moneyText.setText(intNum);

        if (fkValue == null) {
            fkValue = "00000000";
        }
        //初始化数字盘按键
        Button num0Btn = (Button) findViewById(R.id.pay_0_btn);
        Button num1Btn = (Button) findViewById(R.id.pay_1_btn);
        Button num2Btn = (Button) findViewById(R.id.pay_2_btn);
        Button num3Btn = (Button) findViewById(R.id.pay_3_btn);
        Button num4Btn = (Button) findViewById(R.id.pay_4_btn);
        Button num5Btn = (Button) findViewById(R.id.pay_5_btn);
        Button num6Btn = (Button) findViewById(R.id.pay_6_btn);
        Button num7Btn = (Button) findViewById(R.id.pay_7_btn);
        Button num8Btn = (Button) findViewById(R.id.pay_8_btn);
        Button num9Btn = (Button) findViewById(R.id.pay_9_btn);
        Button numDotBtn = (Button) findViewById(R.id.pay_dot_btn);
        Button numDeleteBtn = (Button) findViewById(R.id.pay_delete_btn);

        Button confirmBtn = (Button) findViewById(R.id.pay_confirm_btn);

        // All digit, dot and delete keys go to onClick below, which turns the button id into a key
        // value.
        num0Btn.setOnClickListener(this);
        num1Btn.setOnClickListener(this);
        num2Btn.setOnClickListener(this);
        num3Btn.setOnClickListener(this);
        num4Btn.setOnClickListener(this);
        num5Btn.setOnClickListener(this);
        num6Btn.setOnClickListener(this);
        num7Btn.setOnClickListener(this);
        num8Btn.setOnClickListener(this);
        num9Btn.setOnClickListener(this);
        numDotBtn.setOnClickListener(this);
        numDeleteBtn.setOnClickListener(this);

        confirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // getInputMoney must pass first, because it stores chargeStr and the Template
                // order fields. The keypad reset below does not touch chargeStr, which n38Device
                // reads afterwards.
                if(getInputMoney()){
                    intNum="0";
                    demNum="00";
                    hasDot=false;
                    moneyText.setText(intNum);
                    Template.SWIPE_AIM =Template.AIM_PURCHASE;

                    // 0 means no reader and only shows a toast, 1 takes the n38Device path, 2 to 5
                    // open RequestCardActivity, and any other value does nothing.
                    switch (Constant.SWIPE_DEVICE_TYPE) {
                        case 0:
                            tipsToast.showToast(
                                    getString(R.string.no_device), 500);
                            break;
                        case 1:
                            n38Device();
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            goRequestCardView();
                            break;
                    }
                }
            }
        });

        // A long press on delete clears the whole amount back to "0" with no decimal part.
        numDeleteBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                intNum="0";
                demNum="00";
                hasDot=false;
                moneyText.setText(intNum);

                // Returning false leaves the long press unconsumed, so the release can still
                // deliver a normal delete click; on the cleared "0" that click returns early.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View view) {
        // Maps each key to its text; delete passes an empty string with the delete flag set.
        switch (view.getId()){
            case R.id.pay_1_btn:
                keyBoradClicked("1",false);
                break;
            case R.id.pay_2_btn:
                keyBoradClicked("2",false);
                break;
            case R.id.pay_3_btn:
                keyBoradClicked("3",false);
                break;
            case R.id.pay_4_btn:
                keyBoradClicked("4", false);
                break;
            case R.id.pay_5_btn:
                keyBoradClicked("5", false);
                break;
            case R.id.pay_6_btn:
                keyBoradClicked("6", false);
                break;
            case R.id.pay_7_btn:
                keyBoradClicked("7", false);
                break;
            case R.id.pay_8_btn:
                keyBoradClicked("8", false);
                break;
            case R.id.pay_9_btn:
                keyBoradClicked("9", false);
                break;
            case R.id.pay_dot_btn:
                keyBoradClicked(NUMBER_DOT,false);
                break;
            case R.id.pay_0_btn:
                keyBoradClicked("0", false);
                break;
            case R.id.pay_delete_btn:
                keyBoradClicked("",true);
                break;
        }
    }

    /**
     * Updates intNum, demNum and hasDot for one key press and redraws moneyText. Example: "1",
     * "2", ".", "5" gives intNum "12", demNum "5", display "12.5"; delete then resets demNum to
     * "00" and shows "12."; a second delete clears hasDot and shows "12".
     */
    private void keyBoradClicked(String str, boolean isDelte) {
        // A second dot changes nothing but still redraws the display.
        if (str.equals(NUMBER_DOT)) {   // .点号
            hasDot = true;
        } else if (isDelte) {
            // With the dot entered, delete removes decimal digits first: "45" becomes "4", a
            // single digit goes back to the "00" marker, and from the marker the dot itself is
            // removed.
            if (hasDot) {
                if (demNum.equals("00")) {
                    hasDot = false;
                } else if (demNum.length() == 2) {
                    demNum = demNum.substring(0, 1);
                } else if (demNum.length() == 1) {
                    demNum = "00";
                }
            } else {
                // Nothing is left to delete, so the method returns without redrawing.
                if (intNum.equals("0")) {
                    return;
                } else if (intNum.length() == 1) {
                    intNum = "0";
                } else {
                    intNum = intNum.substring(0, intNum.length() - 1);
                }
            }
        } else {
            if (hasDot) {
                // The first decimal digit replaces the "00" marker, the second is appended, and a
                // third is ignored, so at most two decimals are kept.
                if (demNum.equals("00")) {
                    demNum = str;
                } else if (demNum.length() == 1) {
                    demNum = demNum + str;
                } else {
                    return;
                }
            } else {
                // The integer part is capped at five digits, so the largest amount that can be
                // typed is 99999.99.
                if (intNum.length() >= 5)
                    return;
                // A leading "0" is replaced, not extended, so intNum never starts with 0 unless it
                // is exactly "0".
                if (intNum.equals("0")) {
                    intNum = str;
                } else {
                    intNum = intNum + str;
                }
            }
        }

        // A trailing dot is shown while no decimal digit has been typed, for example "12.".
        if (hasDot) {
            if (demNum.equals("00")) {
                moneyText.setText(intNum+ ".");
            } else {
                moneyText.setText(intNum + "." + demNum);
            }
        } else {
            moneyText.setText(intNum);
        }

    }


    /**
     * 将字符串进行十六进制转换
     *
     * @param str
     * @return
     */
    public static String toHexString(String str) {
        // Appends each character's code in hex with no padding or separator, for example "12"
        // becomes "3132". Codes below 0x10 give a single hex digit, so the output length is not
        // always twice the input.
        String hex = "";

        for (int i = 0; i < str.length(); i++) {
            int ch = str.charAt(i);
            String s = Integer.toHexString(ch);
            hex += s;
        }
        return hex;
    }

    /**
     * Alphabet for generateRandom; each position draws one of these ten digits.
     */
    public static final String allChar = "0123456789";

    /**
     * 随机生成数字字符串
     *
     * @param length
     * @return
     */
    public static String generateRandom(int length) {
        // Builds a string of the given length from uniformly chosen digits, using a new
        // java.util.Random for each call. Leading zeros are possible, for example "004518273" for
        // length 9.
        StringBuffer sb = new StringBuffer();
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            sb.append(allChar.charAt(random.nextInt(allChar.length())));
        }
        return sb.toString();
    }

    /**
     * 获取ProgressDialog对象
     *
     * @param msg
     * @return
     */
    private Dialog getMyDialog(String msg) {
        // Returns a cancelable spinner dialog that is not yet shown; callers store it in
        // Template.dialog and show it themselves.
        ProgressDialog myDialog = new ProgressDialog(this);
        myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        myDialog.setMessage(msg);
        myDialog.setIndeterminate(false);
        myDialog.setCancelable(true);
        return myDialog;
    }

    /**
     * 耳机刷卡
     */
    private void n38Device() {
        // Runs the reader flow as a chain of asynchronous calls: set PIN length, inject the
        // encrypted mac key, then the encrypted pin key, then set a timeout and request a swipe.
        // Every stage's timeout shows a toast and dismisses Template.dialog.
        deviceDao = new DeviceImpl();

        // Requires both the headset flag and Template.isConnected; otherwise a toast is shown and
        // nothing is sent to the device.
        if (GlobalConstant.hasHeadSet) {
            if (Template.isConnected) {

                // Clears the order fields and the reset flag before this payment fills them again
                // below.
                Template.orderId = null;
                Template.orderAmount = null;
                Template.isClearN38Data = false;
                // Only the timeout of this call is handled; its result callback is empty, and the
                // key injection below starts without waiting for it.
                deviceDao.setPinLength("046", new EventListener.SetPinLenListener() {

                    public void setPinLenResult(boolean flag) {
                    }

                    public void isTimeout(boolean flag) {
                        if (flag) {
                            tipsToast.showToast(getString(R.string.request_timeout),500);
                            if (Template.dialog != null) {
                                Template.dialog.dismiss();
                            }
                        }
                    }
                });
                // mac and pin get as many characters as fkValue has, so they match the key length
                // used to encrypt them.
                mac = Template.generateRandom(fkValue.length()); // 随机生成8个字节的byte数据
                pin = Template.generateRandom(fkValue.length());
                // The hex forms are upper-cased before other screens read them from Template.
                Template.MAC = toHexString(mac).toUpperCase();
                Template.PIN = toHexString(pin).toUpperCase();
                // The progress dialog is created here and shown once the order fields are set;
                // later callbacks dismiss it on failure or when moving to the card screen.
                Template.dialog = getMyDialog(getString(R.string.send_order_tips));
                // orderNoStr希望接收随机数字符串类型
                orderNoStr=generateRandom(9);
                // The new order number and the amount from getInputMoney overwrite what
                // getInputMoney stored, so orderInfo here is the bare order number without the
                // amount.
                Template.orderId=orderNoStr;
                Template.orderAmount=chargeStr;
                Template.orderInfo = orderNoStr;
                PosApplication.getInstance().setAmount(chargeStr);
                Template.dialog.show();
            } else {
                tipsToast.showToast(getString(R.string.not_checked),500);
                return;
            }

            // Reached only on the connected branch, since the else branch returns, so mac has been
            // generated.
            String encMac = DESede.obtainEncryptedData(mac, fkValue, false);
            Logs.v("Mac key prepared");

            // Injects the encrypted mac key; its result callback starts the pin injection.
            deviceDao.injectKeyListener(1, 1, 3, 3, encMac, new EventListener.KeyListener() {

                public void isTimeout(boolean flag) {
                    if (flag) {
                        tipsToast.showToast(getString(R.string.request_timeout),500);
                        if (Template.dialog != null) {
                            Template.dialog.dismiss();
                        }
                    }
                }

                // The injection result is not checked here; the pin key is encrypted and sent
                // whatever value arrives.
                public void injectKeyResult(int injectResult) {
                    String encPin = DESede.obtainEncryptedData(pin, fkValue,
                            false);
                    Logs.v("Pin key prepared");
                    deviceDao.injectKeyListener(1, 1, 2, 2, encPin,
                            new EventListener.KeyListener() {

                                public void isTimeout(boolean flag) {
                                    if (flag) {
                                        tipsToast.showToast(getString(R.string.request_timeout),500);
                                        if (Template.dialog != null) {
                                            Template.dialog.dismiss();
                                        }
                                    }
                                }

                                @Override
                                public void injectKeyResult(int injectResult) {
                                    // -4 shows the fk_miss message, -3 and -1 show injection
                                    // failure, and each of these dismisses the dialog. 0 moves on
                                    // to the swipe request, and any other value leaves the dialog
                                    // open with no further step.
                                    switch (injectResult) {
                                        case -4:
                                            failToast.showToast(
                                                    getString(R.string.fk_miss),500);
                                            if (Template.dialog != null) {
                                                Template.dialog.dismiss();
                                            }
                                            break;
                                        case -3:
                                            failToast.showToast(
                                                    getString(R.string.inject_fail),500);
                                            if (Template.dialog != null) {
                                                Template.dialog.dismiss();
                                            }
                                            break;
                                        case -1:
                                            failToast.showToast(
                                                    getString(R.string.inject_fail),500);
                                            if (Template.dialog != null) {
                                                Template.dialog.dismiss();
                                            }
                                            break;
                                        case 0:
                                            requestSwipeCard();
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // Sets a 120-unit operation timeout, then requests the swipe for
                                // the stored order. Both calls are made back to back, without
                                // waiting for the timeout result.
                                private void requestSwipeCard() {

                                    // Both fields were set in n38Device before injection began, so
                                    // this fails only if they are cleared while the injections
                                    // run.
                                    if (null != Template.orderId
                                            && null != Template.orderAmount) {
                                        /*
                                         * explain: 设置操作超时时间listener。 入参：时间
                                         * 出参：true 设置操作超时时间成功；反之失败
                                         */
                                        Template.operate_timeout = 120;
                                        // The result callback is empty; only a timeout is acted
                                        // on.
                                        deviceDao
                                                .setOperationTimeoutListener(
                                                        Template.operate_timeout,
                                                        new EventListener.OperationTimeOutListener() {

                                                            public void setOperationTimeout(
                                                                    boolean canTimeout) {
                                                            }

                                                            public void isTimeout(
                                                                    boolean flag) {
                                                                if (flag) {
                                                                    tipsToast.showToast(
                                                                            getString(R.string.request_timeout),500);
                                                                    if (Template.dialog != null) {
                                                                        Template.dialog
                                                                                .dismiss();
                                                                    }
                                                                }
                                                            }
                                                        });
                                    } else {
                                        // Shows injection failure, dismisses the dialog, and sends
                                        // no swipe request.
                                        failToast
                                                .showToast(getString(R.string.inject_fail),1000);
                                        if (Template.dialog != null) {
                                            Template.dialog.dismiss();
                                        }
                                        return;
                                    }
                                    /*
                                     * explain: 请求刷卡数据listener。
                                     */
                                    deviceDao
                                            .reqSwipeCardListener(
                                                    Template.orderId,
                                                    Template.orderAmount,
                                                    Template.orderInfo, 2, 3,

                                                    new EventListener.SwiperCardListener() {

                                                        public void swipeCard(
                                                                int swipeCard) {
                                                            // -3 and -2 show a toast but leave the dialog open;
                                                            // -4 and -1 do nothing. 0 is success, and any other
                                                            // value shows a generic error and dismisses the
                                                            // dialog.
                                                            switch (swipeCard) {
                                                                case -4:
                                                                    break;
                                                                case -3:
                                                                    tipsToast
                                                                            .showToast(
                                                                                    getString(R.string.data_overrange),500);
                                                                    break;
                                                                case -2:
                                                                    tipsToast
                                                                            .showToast(
                                                                                    getString(R.string.device_not_active),500);
                                                                    break;
                                                                case -1:
                                                                    break;
                                                                case 0:
                                                                    // Marks success on Template; what happens next
                                                                    // depends on isClearN38Data.
                                                                    Template.queryStatus = true;
                                                                    // isClearN38Data was set to false at the start of
                                                                    // n38Device, so this reset branch runs only if the
                                                                    // flag is set to true while the swipe request is
                                                                    // pending.
                                                                    if (Template.isClearN38Data) {
                                                                        deviceDao
                                                                                .resetDeviceListener(new EventListener.ResetDeviceListener() {

                                                                                    public void resetDevice(
                                                                                            boolean flag) {
                                                                                    }

                                                                                    public void isTimeout(
                                                                                            boolean flag) {
                                                                                        if (flag) {
                                                                                            tipsToast
                                                                                                    .showToast(
                                                                                                            getString(R.string.request_timeout),500);
                                                                                            if (Template.dialog != null) {
                                                                                                Template.dialog
                                                                                                        .dismiss();
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                });
                                                                    } else {
                                                                        // If the user cancelled the cancelable dialog,
                                                                        // isShowing() is false and RequestCardActivity is
                                                                        // not started.
                                                                        if (Template.dialog != null&& Template.dialog.isShowing()) {
                                                                            Template.dialog.dismiss();
                                                                            Intent intent = new Intent(
                                                                                    PayActivity.this,
                                                                                    RequestCardActivity.class);
                                                                            startActivity(intent);
                                                                            // Clears the shared dialog after dismissing it, so
                                                                            // later null checks skip it.
                                                                            Template.dialog = null;
                                                                        }
                                                                    }
                                                                    break;
                                                                default:
                                                                    tipsToast
                                                                            .showToast(
                                                                                    getString(R.string.exception),500);
                                                                    if (Template.dialog != null) {
                                                                        Template.dialog
                                                                                .dismiss();
                                                                    }
                                                                    break;
                                                            }
                                                        }

                                                        public void isTimeout(
                                                                boolean flag) {
                                                            if (flag) {
                                                                tipsToast.showToast(
                                                                        getString(R.string.request_timeout),500);
                                                                if (Template.dialog != null) {
                                                                    Template.dialog
                                                                            .dismiss();
                                                                }
                                                            }
                                                        }
                                                    });
                                }
                            });
                }
            });
        } else {
            tipsToast.showToast(getString(R.string.headset_in),500);
        }
    }

    /**
     * 其他通道刷卡
     */


    private void goRequestCardView() {
        // Checks only Template.isConnected; the toast text is the same one n38Device uses when the
        // headset is absent.
        if (!Template.isConnected) {
            tipsToast.showToast(getString(R.string.headset_in),500);
        } else {
            Template.dialog = getMyDialog(getString(R.string.send_order_tips));
            Template.dialog.show();

            // show() has just run, so this condition holds: the dialog is dismissed and cleared in
            // the same pass before RequestCardActivity starts.
            if (Template.dialog != null&& Template.dialog.isShowing()) {
                Template.dialog.dismiss();
                Template.dialog = null;
            }
            Intent intent = new Intent(PayActivity.this,
                    RequestCardActivity.class);
            startActivity(intent);

        }
    }
    /**
     * 获取键盘录入金额
     * @return
     */
    private boolean getInputMoney() {
        // Builds chargeStr from the keypad state, rejects zero or badly formed amounts with a
        // toast, and on success publishes the amount to PosApplication and the Template order
        // fields.
        boolean bReturn=false;
        // Always has the form integer-dot-decimals; with no decimal typed demNum is "00", so "12"
        // becomes "12.00", and "12" followed by ". 5" becomes "12.5".
        chargeStr = intNum + "." + demNum;
        // chargeStr is built by concatenation, so it is never null or empty and this branch does
        // not run.
        if (chargeStr == null || chargeStr.equals("")) {
            tipsToast.showToast(getString(R.string.enter_tips),500);
        } else {
            // A leading "0" must be followed by "."; keyBoradClicked never leaves a leading zero
            // in intNum, so this check does not reject keypad input.
            String fbit = chargeStr.substring(0, 1);
            if (chargeStr.length() > 1) {
                String sbit = chargeStr.substring(1, 2);

                if (fbit.equals("0") && !sbit.equals(".")) {
                    tipsToast.showToast(
                            getString(R.string.not_format), 500);
                    return bReturn;
                }
            }

            // Rejects zero amounts; "0.0" comes from typing "." then "0", and "0.00" from no input
            // at all.
            if(chargeStr.equals("0")||chargeStr.equals("0.0")||chargeStr.equals("0.00")||chargeStr.equals("0.")){
                tipsToast.showToast(
                        getString(R.string.not_format), 500);
                return  bReturn;
            }

            PosApplication.getInstance().setAmount(chargeStr);
            // orderNoStr still holds the previous order number, or null before the first n38Device
            // run, at which point Java concatenation gives "null" followed by the amount;
            // n38Device replaces these fields with the new order number.
            Template.orderInfo = orderNoStr + chargeStr;
            Template.orderId=orderNoStr;
            Template.orderAmount=chargeStr;
            // Only this path returns true; every rejection above returns false before the
            // application amount is updated.
            bReturn=true;

        }
        return bReturn;
    }
}
