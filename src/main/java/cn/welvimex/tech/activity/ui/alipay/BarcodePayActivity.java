/*
 * Runs a barcode payment: the cashier types an amount and scans the customer's code with
 * CaptureActivity. The scanned value and the amount then go out as a "1002" 8583-style message
 * through a SocketTask. The pay request and the query request are built the same way: fields are
 * listed, encoded with a zeroed field 64, a MAC block is encrypted with Template.MAC_NET, and
 * field 64 is swapped for it before the final encode. Replies pass through decode62, which stores
 * field 62's sub-values in preferences; the callbacks read the stored trade state back to choose
 * between saving a Purchase, offering a query, opening PayResultActivity or showing a toast. The
 * query button sends a "1004" message that reuses the order number saved from the last reply.
 */
package cn.welvimex.tech.activity.ui.alipay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.activity.util.CryptoUtil;
import cn.welvimex.tech.activity.util.ErrorType;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.activity.util.Template;
import cn.welvimex.tech.activity.util.Utility;
import cn.welvimex.tech.i8583.Field;
import cn.welvimex.tech.i8583.ManagePacker;
import cn.welvimex.tech.persistence.model.Purchase;
import cn.welvimex.tech.socketAPI.SocketAPICallbackRoot;
import cn.welvimex.tech.socketAPI.SocketTask;
import cn.welvimex.tech.widget.CustomToast;

import com.zxing.activity.CaptureActivity;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 条码支付
 */

public class BarcodePayActivity extends Activity {

    /**
     * Amount as typed, with up to two decimals; createMoneyString later scales it by 100. It is
     * read again after the scan returns, so the value paid is whatever the field holds at that
     * moment.
     */
    private EditText amount;
    private Button confirmButton;
    private CustomToast tipsToast;
    /**
     * Text returned by the scanner; sent as field 62 of the pay request.
     */
    private String qrCodeId;
    private TextView qrcView;
    /**
     * Last encoded request, overwritten by both orderAndPay and queryOrder; the value left after
     * the MAC swap is the one handed to the socket task.
     */
    private byte[] data;//报文
    /**
     * Block from encodeMacBlock that is hex-encoded and encrypted to give the field 64 bytes.
     */
    private byte[] macData;//mac数据
    /**
     * Hidden until a pay reply has field 39 "00" with stored trade state "41"; showing it exposes
     * the query button.
     */
    private LinearLayout queryLayout;
    private Button queryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosApplication.getInstance().addActivity(this);
        setContentView(R.layout.barcode_pay_layout);
        init();
    }

    /**
     * 界面初始化
     */

    private void init() {
        tipsToast = new CustomToast(this, R.drawable.ic_tips);

        Button backButton = (Button) findViewById(R.id.topbar_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.topbar_title);
        title.setText(R.string.barcode_pay);

        amount = (EditText) findViewById(R.id.amount);

        confirmButton = (Button) findViewById(R.id.confirm_btn);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String money = amount.getText().toString();
                if (!TextUtils.isEmpty(money)) {
                    // Rejects the zero spellings and anything that sorts below "0.01" as text.
                    // compareTo works character by character, so "0.005" fails at its fourth
                    // character ('0' < '1') while "5" passes because '5' > '0'.
                    if (money.equals("0") || money.equals("0.0") || money.equals("0.00") || money.equals("0.") || !(money.compareTo("0.01") >= 0)) {
                        tipsToast.showToast(getString(R.string.not_format), 1500);
                    } else {
                        // Hides the keyboard and stores the amount in the application object
                        // before the camera screen opens; the scan comes back in onActivityResult.
                        AndroidUtils.keyHide(BarcodePayActivity.this);
                        PosApplication.getInstance().setAmount(money);
                        Intent openCameraIntent = new Intent(BarcodePayActivity.this, CaptureActivity.class);
                        PosApplication.getInstance().setAmount(money);
                        startActivityForResult(openCameraIntent, 0);
                    }
                } else {
                    // Empty input only shows a short hint.
                    tipsToast.showToast(getString(R.string.enter_tips), 500);
                }
            }
        });

        qrcView = (TextView) findViewById(R.id.qrcodeid);
        queryLayout = (LinearLayout) findViewById(R.id.query_layout);
        queryButton = (Button) findViewById(R.id.query);
        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryOrder();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan continues; a cancelled scan leaves the screen unchanged. The
        // scanner's text arrives in the "result" extra and is shown even when empty, but only
        // non-empty text starts a payment.
        if (resultCode == Activity.RESULT_OK) {
            qrCodeId = data.getExtras().getString("result");
            qrcView.setText(qrCodeId);
            if (!TextUtils.isEmpty(qrCodeId)) {
                orderAndPay(amount.getText().toString());
            }
        }
    }

    /**
     * 交易
     */

    private void orderAndPay(String amount) {
        // Any exception while building or sending, such as a non-numeric amount or trace number,
        // is printed and nothing is sent.
        try {
            List<Field> list = new ArrayList<Field>();
            // Field 0 holds the message type; "1002" is the pay request, while queryOrder uses
            // "1004".
            list.add(new Field(0, "1002"));
            list.add(new Field(3, "000000"));
            // The parsed amount becomes twelve digits in hundredths via createMoneyString, e.g.
            // "12.34" gives "000000001234".
            float money = Float.parseFloat(amount);
            list.add(new Field(4, createMoneyString(money)));
            // Advances the shared trace number in Template.TRACK_NUM and persists it under
            // "batchNum"; after 999999 it wraps to 1, so "999999" becomes "000001". queryOrder
            // advances the same counter, so each request built carries a new value.
            int trackNum = Integer.parseInt(Template.TRACK_NUM);
            trackNum++;
            if (trackNum >= 1000000) {
                trackNum = 1;
            }
            Template.TRACK_NUM = String.format("%06d", trackNum);
            list.add(new Field(11, Template.TRACK_NUM));
            AndroidUtils.saveStringByKey(BarcodePayActivity.this, "batchNum", Template.TRACK_NUM);
            list.add(new Field(41, Template.TERMINAL_NUM));
            list.add(new Field(42, Template.SHOP_NUM));
            list.add(new Field(49, Template.RMB_CN));
            String data60 = "22" + Template.BATCH_NUM;
            list.add(new Field(60, data60));
            list.add(new Field(62, qrCodeId));
            list.add(new Field(63, Template.OPERATOR_NUM));

            // Eight zero bytes hold field 64's place while the message is first encoded and the
            // MAC block is derived from the same list; the real MAC replaces them below.
            byte[] byte64 = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            list.add(new Field(64, byte64, 0, 8));

            // First encode still carries the zero placeholder; it is decoded and printed for
            // logging, then overwritten once the MAC is inserted.
            data = ManagePacker.encode(list, null);
            Logs.v("data报文结果为====" + CryptoUtil.byteArr2HexStr(data));

            ManagePacker.print(ManagePacker.decode(data));

            macData = ManagePacker.encodeMacBlock(list, null);
            Logs.v("byte64====" + CryptoUtil.byteArr2HexStr(byte64));

            // The MAC block is turned into hex text and encrypted in ECB mode with
            // Template.MAC_NET; the resulting bytes become field 64.
            byte64 = CryptoUtil.ecbEncrypt(CryptoUtil.byteArr2HexStr(macData), Template.MAC_NET);
            Logs.v("byte64====" + CryptoUtil.byteArr2HexStr(byte64));

            // Field 64 is the last of the 11 entries, so at i = 10 it is removed and the MAC
            // version appended at the same index; i then reaches 11 and the loop ends without
            // meeting it again.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getM_idx() == 64) {
                    list.remove(i);
                    list.add(new Field(64, byte64, 0, 8));
                }
            }
            // Final message with the MAC; this is the array sent.
            data = ManagePacker.encode(list, null);
            ManagePacker.print(ManagePacker.decode(data));

            Logs.v("data报文结果为====" + CryptoUtil.byteArr2HexStr(data));
            Logs.v("mac区域结果为======" + CryptoUtil.byteArr2HexStr(macData));

            // Host and port come from preferences. If either is unset, the request is dropped with
            // a toast, although the trace number has already been advanced and saved.
            String ip = AndroidUtils.getStringByKey(BarcodePayActivity.this, "ip");
            int port = AndroidUtils.getIntByKey(BarcodePayActivity.this, "port");
            if (ip == null || ip.equals("") || port == 0) {
                tipsToast.showToast(getString(R.string.please_setup_ip_and_port), 1500);
                return;
            }
            // Replies reach orderAndPayCallback; onSucess receives the reply as hex text and turns
            // it back into bytes before decoding.
            socketTask = new SocketTask(this, orderAndPayCallback, data, ip, port);
            socketTask.execute("");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Most recently started request, shared by pay and query.
     */
    private SocketTask socketTask;
    /**
     * Handles the pay reply. Order matters: decode62 must save field 62's values before
     * "alipayTradeState" is read, because that stored state drives the branches below.
     */
    private SocketAPICallbackRoot orderAndPayCallback = new SocketAPICallbackRoot() {

        @Override
        public void onstart(ProgressDialog mProgressDialog) {
            mProgressDialog.setMessage(getString(R.string.waiting) + "...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        public void onSucess(String response, ProgressDialog mProgressDialog) {
            Logs.v("---onSucess------response------" + response);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            try {
                Map<Integer, Field> fieldMap = ManagePacker.decode(CryptoUtil.hexString2ByteArray(response));
                ManagePacker.print(fieldMap);

                Logs.v("----------fieldMap.get(39).getM_str()----------" + Field.textOf(fieldMap, 39, null));

                byte[] byte62 = Field.bytesOf(fieldMap, 62);
                decode62(byte62);

                String resultCode = AndroidUtils.getStringByKey(BarcodePayActivity.this, "alipayTradeState");

                // With field 39 "00" the stored trade state decides: "00" records the sale locally
                // and "41" reveals the query button. In every case the result screen opens, and it
                // reads the same stored state to show the outcome.
                if (fieldMap.get(39) != null && fieldMap.get(39).getM_str().equals("00")) {

                    if (resultCode.equalsIgnoreCase("00")) {
                        savePurchaseToDB(response, fieldMap);
                    } else if (resultCode.equalsIgnoreCase("41")) {
                        queryLayout.setVisibility(View.VISIBLE);
                    }
                    Intent intent = new Intent();
                    intent.putExtra("payType", "barcode_pay");
                    intent.setClass(BarcodePayActivity.this, PayResultActivity.class);
                    startActivity(intent);
                } else if (fieldMap.get(39) != null && fieldMap.get(39).getM_str().equals("97")) {//商户没有开通支付宝功能
                    tipsToast.showToast("您还未开通支付宝功能!", 1500);
                } else if (!TextUtils.isEmpty(resultCode)) {
                    tipsToast.showToast(ErrorType.getResultMsg(resultCode), 1500);
                } else {
                    tipsToast.showToast(ErrorType.getErrorMsg(Field.textOf(fieldMap, 39, null)), 1500);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(String errmes, ProgressDialog mProgressDialog) {
            Logs.v("---onFailure------errmes------" + errmes);
            tipsToast.showToast(errmes, 1500);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    };

    /**
     * 交易查询
     */

    private void queryOrder() {
        try {
            List<Field> list = new ArrayList<Field>();
            list.add(new Field(0, "1004"));
            list.add(new Field(3, "000000"));
            // Same shared trace counter and wrap rule as the pay request.
            int trackNum = Integer.parseInt(Template.TRACK_NUM);
            trackNum++;
            if (trackNum >= 1000000) {
                trackNum = 1;
            }
            Template.TRACK_NUM = String.format("%06d", trackNum);
            list.add(new Field(11, Template.TRACK_NUM));

            AndroidUtils.saveStringByKey(BarcodePayActivity.this, "batchNum", Template.TRACK_NUM);
            list.add(new Field(41, Template.TERMINAL_NUM));
            list.add(new Field(42, Template.SHOP_NUM));
            String data60 = "22" + Template.BATCH_NUM;
            list.add(new Field(60, data60));

            // Unlike the pay request there is no amount, currency or scanned code; field 61
            // carries the order number that decode62 saved from the last reply.
            String data61 = AndroidUtils.getStringByKey(BarcodePayActivity.this, "alipayOrderNum");
            list.add(new Field(61, data61));

            list.add(new Field(63, Template.OPERATOR_NUM));

            // Same MAC procedure as orderAndPay: zero placeholder, MAC block, encryption with
            // Template.MAC_NET, then replacement.
            byte[] byte64 = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            list.add(new Field(64, byte64, 0, 8));

            data = ManagePacker.encode(list, null);
            Logs.v("data报文结果为====" + CryptoUtil.byteArr2HexStr(data));

            ManagePacker.print(ManagePacker.decode(data));

            macData = ManagePacker.encodeMacBlock(list, null);
            Logs.v("byte64====" + CryptoUtil.byteArr2HexStr(byte64));

            byte64 = CryptoUtil.ecbEncrypt(CryptoUtil.byteArr2HexStr(macData), Template.MAC_NET);
            Logs.v("byte64====" + CryptoUtil.byteArr2HexStr(byte64));

            // Here the list has 9 fields with field 64 last at i = 8, so one replacement happens
            // and the loop stops at 9.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getM_idx() == 64) {
                    list.remove(i);
                    list.add(new Field(64, byte64, 0, 8));
                }
            }
            data = ManagePacker.encode(list, null);
            ManagePacker.print(ManagePacker.decode(data));

            Logs.v("data报文结果为====" + CryptoUtil.byteArr2HexStr(data));
            Logs.v("mac区域结果为======" + CryptoUtil.byteArr2HexStr(macData));

            String ip = AndroidUtils.getStringByKey(BarcodePayActivity.this, "ip");
            int port = AndroidUtils.getIntByKey(BarcodePayActivity.this, "port");
            if (ip == null || ip.equals("") || port == 0) {
                tipsToast.showToast(getString(R.string.please_setup_ip_and_port), 1500);
                return;
            }
            // Replies go to queryCallback, which also takes the amount from the reply.
            socketTask = new SocketTask(this, queryCallback, data, ip, port);
            socketTask.execute("");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the pay reply, except that a field 39 "00" reply also sets the application
     * amount from field 4, and state "41" gets no special handling.
     */
    private SocketAPICallbackRoot queryCallback = new SocketAPICallbackRoot() {

        @Override
        public void onstart(ProgressDialog mProgressDialog) {
            mProgressDialog.setMessage(getString(R.string.waiting) + "...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        public void onSucess(String response, ProgressDialog mProgressDialog) {
            Logs.v("---onSucess------response------" + response);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            try {
                Map<Integer, Field> fieldMap = ManagePacker.decode(CryptoUtil.hexString2ByteArray(response));
                ManagePacker.print(fieldMap);

                Logs.v("----------fieldMap.get(39).getM_str()----------" + Field.textOf(fieldMap, 39, null));

                byte[] byte62 = Field.bytesOf(fieldMap, 62);
                decode62(byte62);

                String resultCode = AndroidUtils.getStringByKey(BarcodePayActivity.this, "alipayTradeState");

                if (fieldMap.get(39) != null && fieldMap.get(39).getM_str().equals("00")) {
                    // Field 4 holds the amount in hundredths: "000000001234" parses to 1234, times
                    // 0.01 gives 12.34, formatted as "12.34" for the application amount.
                    String money = fieldMap.get(4).getM_str();
                    Float fMoney = Float.parseFloat(money);
                    fMoney = (float) (fMoney * 0.01);
                    DecimalFormat df = new DecimalFormat("0.00");
                    PosApplication.getInstance().setAmount(df.format(fMoney));

                    if (resultCode.equalsIgnoreCase("00")) {
                        savePurchaseToDB(response, fieldMap);
                    }
                    Intent intent = new Intent();
                    intent.putExtra("payType", "barcode_pay");
                    intent.setClass(BarcodePayActivity.this, PayResultActivity.class);
                    startActivity(intent);
                } else if (fieldMap.get(39) != null && fieldMap.get(39).getM_str().equals("97")) {//商户没有开通支付宝功能
                    tipsToast.showToast("您还未开通支付宝功能!", 1500);
                } else if (!TextUtils.isEmpty(resultCode)) {
                    tipsToast.showToast(ErrorType.getResultMsg(resultCode), 1500);
                } else {
                    tipsToast.showToast(ErrorType.getErrorMsg(Field.textOf(fieldMap, 39, null)), 1500);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(String errmes, ProgressDialog mProgressDialog) {
            Logs.v("---onFailure------errmes------" + errmes);
            tipsToast.showToast(errmes, 1500);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    };

    /**
     * 金额转为字符串
     */
    public static String createMoneyString(Float money) {
        // Rounds before narrowing to int so float error does not drop a unit: 0.29f is slightly
        // under 0.29, times 100.0 gives 28.99999..., which rounds to 29. The result is zero-padded
        // to 12 digits, "000000000029".
        int temp = (int) Math.round(money * 100.0);
        String moneyString = String.format("%012d", temp);
        Logs.v("moneyString===========" + moneyString);
        return moneyString;
    }

    /**
     * 解析field62域中的值
     */
    private void decode62(byte[] byte62) {
        Logs.v("--------decode62----------");
        // Field 62 is a run of sub-fields, each two ASCII digits giving a byte length followed by
        // that many bytes: "03ABC02XY" yields "ABC" then "XY". A non-digit length or one running
        // past the end throws, the exception reaches the caller's catch, and nothing is saved.
        String[] dataStrings = new String[40];
        int offset = 0;
        int length = byte62.length;
        int i = 0;
        while (offset < length) {
            // more than 40 sub-fields: nothing is stored
            if (i >= 40) {
                return;
            }
            String leString = new String(byte62, offset, 2);
            offset += 2;
            int ll = Integer.parseInt(leString);
            String valueString = new String(byte62, offset, ll);
            Logs.v("-------字段序列为--------" + i + "------字段的值为---------" + valueString);
            offset += ll;
            dataStrings[i] = valueString;
            i++;
        }

        // Positions are fixed: sub-fields 0 to 4 go to the keys below. Sub-field 1 is sent back by
        // queryOrder as field 61, 3 is saved with the purchase, and 4 is the trade state read by
        // both callbacks and PayResultActivity.
        AndroidUtils.saveStringByKey(BarcodePayActivity.this, "alipayTradeNum", dataStrings[0]);
        AndroidUtils.saveStringByKey(BarcodePayActivity.this, "alipayOrderNum", dataStrings[1]);
        AndroidUtils.saveStringByKey(BarcodePayActivity.this, "alipayUserNum", dataStrings[2]);
        AndroidUtils.saveStringByKey(BarcodePayActivity.this, "alipayAccountNum", dataStrings[3]);
        AndroidUtils.saveStringByKey(BarcodePayActivity.this, "alipayTradeState", dataStrings[4]);
        if (dataStrings.length >= 6) {
            AndroidUtils.saveStringByKey(BarcodePayActivity.this, "alipayQrCode", dataStrings[5]);
        }
    }

    /**
     * Records a completed sale from the raw reply hex, field 4 amount, field 11 trace, the order
     * and account numbers saved by decode62, the current day and time, and state "1". It returns
     * true only when createOrUpdate does not throw SQLException. A reply without field 4 or 11
     * throws here, and the caller's catch then skips the result screen.
     */
    private boolean savePurchaseToDB(String data, Map<Integer, Field> fieldMap) {
        boolean flag = false;
        Purchase purchase = new Purchase();
        purchase.setData(data);
        purchase.setData4(fieldMap.get(4).getM_str());
        purchase.setData11(fieldMap.get(11).getM_str());
        purchase.setData37(AndroidUtils.getStringByKey(BarcodePayActivity.this, "alipayOrderNum"));
        purchase.setAlipayAccount(AndroidUtils.getStringByKey(BarcodePayActivity.this, "alipayAccountNum"));

        purchase.setDay(Utility.newObjectDay());

        Calendar calendar = Calendar.getInstance();
        purchase.setTime(calendar.getTimeInMillis());
        purchase.setState("1");
        try {
            PosApplication.getDataHelper(BarcodePayActivity.this).getPurchaseDao().createOrUpdate(purchase);
            flag = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return flag;
    }
}
