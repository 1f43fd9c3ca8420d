/*
 * Runs a scan-to-pay screen: the amount typed by the user is packed into an ISO 8583 order
 * message, given a MAC in field 64 and sent through a SocketTask, and the reply's field 62 is
 * split into sub-fields that are stored as preference strings. When the reply's field 39 is "00",
 * the stored "alipayQrCode" text is drawn as a QR bitmap and the query row is shown. The query
 * button sends a second message carrying the stored "alipayOrderNum" in field 61. A successful
 * query reply updates the app-wide amount, saves a Purchase row when the stored trade state is
 * "00", and opens PayResultActivity. Both requests advance the shared trace counter
 * Template.TRACK_NUM.
 */
package cn.welvimex.tech.activity.ui.alipay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

import com.google.zxing.WriterException;
import com.zxing.encoding.EncodingHandler;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ScanPayActivity extends Activity {
    private TextView tips;
    private Button confirmButton, queryButton;
    private EditText amount;
    /**
     * Hold the packed bytes and MAC block of the most recent request; each call to order or
     * queryOrder overwrites both.
     */
    private byte[] data, macData;
    private SocketTask socketTask;
    private CustomToast tipsToast;
    private LinearLayout queryLayout;
    private ImageView qrCodeView;
    /**
     * Screen width in pixels, read in onCreate and used only to size the QR bitmap.
     */
    private int width;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosApplication.getInstance().addActivity(this);
        setContentView(R.layout.scan_pay_layout);
        // init wires listeners before width is read, which is harmless because width is only used
        // inside network callbacks that run later.
        init();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
    }

    /**
     * 初始化
     */
    private void init(){
        tipsToast = new CustomToast(this, R.drawable.ic_tips);
        Button backButton = (Button)findViewById(R.id.topbar_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.topbar_title)).setText(R.string.sweep_pay);

        amount = (EditText)findViewById(R.id.amount);

        queryLayout = (LinearLayout) findViewById(R.id.query_layout);
        queryButton = (Button) findViewById(R.id.query);
        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                queryOrder();
            }
        });

        confirmButton = (Button)findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String money = amount.getText().toString();
                if(!TextUtils.isEmpty(money)){
                    // The last test compares strings character by character, not numerically:
                    // "0.005" sorts before "0.01" and is rejected.
                    if(money.equals("0") || money.equals("0.0") || money.equals("0.00") || money.equals("0.")
                            || money.compareTo("0.01") < 0){
                        tipsToast.showToast(getString(R.string.not_format), 1500);
                        return;
                    }
                    AndroidUtils.keyHide(ScanPayActivity.this); // 隐藏键盘
                    tips.setText(getString(R.string.please_waiting));
                    // The typed amount is stored app-wide before sending; a successful query reply
                    // later replaces it with the amount returned by the host.
                    PosApplication.getInstance().setAmount(money);
                    order(money);

                }else{
                    tipsToast.showToast(getString(R.string.enter_tips), 500);
                }
            }
        });

        // tips is assigned after the confirm listener is attached, which works because the
        // listener only reads it on a later click.
        tips = (TextView)findViewById(R.id.tips);

        qrCodeView = (ImageView) findViewById(R.id.qr_code);
    }

    private SocketAPICallbackRoot orderCallback = new SocketAPICallbackRoot() {
        @Override
        public void onstart(ProgressDialog mProgressDialog) {
            mProgressDialog.setMessage(ScanPayActivity.this.getString(R.string.waiting) + "...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        public void onSucess(String s, ProgressDialog mProgressDialog) {
            Logs.v("---onSucess------response------"+s);

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            try {
                // The reply arrives as hex text, so it is turned back into bytes before
                // ManagePacker splits it into a map keyed by field number.
                Map<Integer, Field> fieldMap = ManagePacker.decode(CryptoUtil.hexString2ByteArray(s));

                ManagePacker.print(fieldMap);

                Logs.v("----------fieldMap.get(39).getM_str()----------"+ Field.textOf(fieldMap, 39, null));

                byte[] byte62 = Field.bytesOf(fieldMap, 62);

                // decode62 has to run before the branches below, because they read the QR text and
                // trade state back from the preference keys it writes.
                decode62(byte62);

                if (fieldMap.get(39) != null && fieldMap.get(39).getM_str().equals("00")) { // 收款码生成
                    String qrUrlString = AndroidUtils.getStringByKey(ScanPayActivity.this, "alipayQrCode");
                    if(!TextUtils.isEmpty(qrUrlString)) {
                        Bitmap qrCodeBitmap = null;
                        try {
                            // The bitmap side is 85 percent of the screen width, e.g. 720 px gives
                            // (int)(720 * 0.85) = 612 px.
                            qrCodeBitmap = EncodingHandler.createQRCode(qrUrlString,
                                    (int) (width * 0.85));
                        } catch (WriterException e) {
                            e.printStackTrace();
                        }
                        if (qrCodeBitmap != null) {
                            qrCodeView.setImageBitmap(qrCodeBitmap);
                            tips.setText(getString(R.string.please_scanning));
                        }
                        // The query row appears whenever the stored QR text is non-empty, even if
                        // the bitmap could not be created.
                        queryLayout.setVisibility(View.VISIBLE);
                    }
                }else if (fieldMap.get(39) != null && fieldMap.get(39).getM_str().equals("97")) { // 未开通支付宝
                    tipsToast.showToast("您还未开通支付宝功能!", 1500);
                }else{ // 下单失败
                    // A trade state taken from this reply's field 62 is preferred for the error
                    // text; the message for the field 39 code is used only when that state is
                    // empty.
                    String resultCode = AndroidUtils.getStringByKey(ScanPayActivity.this, "alipayTradeState");
                    if(!TextUtils.isEmpty(resultCode)) {
                        tipsToast.showToast(ErrorType.getResultMsg(resultCode), 1500);
                    }else{
                        tipsToast.showToast(ErrorType.getErrorMsg(Field.textOf(fieldMap, 39, null)), 1500);
                    }
                    tips.setText(getString(R.string.please_confirm));
                }
            } catch (Exception e) {
                // Any exception while decoding or drawing lands here, and the prompt is reset so
                // the user can confirm again.
                e.printStackTrace();
                tips.setText(getString(R.string.please_confirm));
            }
        }

        @Override
        public void onFailure(String errmes, ProgressDialog mProgressDialog) {
            Logs.v("---onFailure------errmes------"+errmes);

            tipsToast.showToast(errmes, 1500);

            // Restoring the prompt lets the user retry the order after a network failure.
            tips.setText(getString(R.string.please_confirm));
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    };

    private SocketAPICallbackRoot queryCallback = new SocketAPICallbackRoot() {
        @Override
        public void onstart(ProgressDialog mProgressDialog) {
            mProgressDialog.setMessage(ScanPayActivity.this.getString(R.string.waiting) + "...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        public void onSucess(String s, ProgressDialog mProgressDialog) {
            Logs.v("---onSucess------response------"+s);

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            try {
                Map<Integer, Field> fieldMap = ManagePacker.decode(CryptoUtil.hexString2ByteArray(s));
                ManagePacker.print(fieldMap);

                Logs.v("----------fieldMap.get(39).getM_str()----------"+ Field.textOf(fieldMap, 39, null));

                byte[] byte62 = Field.bytesOf(fieldMap, 62);
                decode62(byte62);

                // Read once here and used both to decide whether to save the purchase and to
                // choose the error text.
                String resultCode = AndroidUtils.getStringByKey(ScanPayActivity.this, "alipayTradeState");

                if (fieldMap.get(39) != null && fieldMap.get(39).getM_str().equals("00")) { // 查询成功
                    // Field 4 carries the amount in cents: "000000001234" parses to 1234.0,
                    // becomes 12.34 after the 0.01 scale, and is stored as "12.34".
                    String money = fieldMap.get(4).getM_str();
                    Float fMoney = Float.parseFloat(money);
                    fMoney = (float) (fMoney * 0.01);
                    DecimalFormat format = new DecimalFormat("0.00");
                    PosApplication.getInstance().setAmount(format.format(fMoney));
                        // A reply code of "00" with any other trade state still opens the result
                        // screen, but no Purchase row is written.
                        if(resultCode.equalsIgnoreCase("00")) { // 保存订单到数据库
                            savePurchaseToDB(s, fieldMap);
                        }
                        Intent intent = new Intent();
                        intent.putExtra("payType", "scan_pay");//支付方式判断
                        intent.setClass(ScanPayActivity.this, PayResultActivity.class);
                        ScanPayActivity.this.startActivity(intent);

                } else if (fieldMap.get(39) != null && fieldMap.get(39).getM_str().equals("97")) { // 未开通支付宝
                    tipsToast.showToast("您还未开通支付宝功能!", 1500);
                }else{ // 失败
                    if(!TextUtils.isEmpty(resultCode)) {
                        tipsToast.showToast(ErrorType.getResultMsg(resultCode), 1500);
                    }else{
                        tipsToast.showToast(ErrorType.getErrorMsg(Field.textOf(fieldMap, 39, null)), 1500);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(String errmes, ProgressDialog mProgressDialog) {
            Logs.v("---onFailure------errmes------"+errmes);
            // Unlike the order callback, a failed query leaves the prompt text unchanged.
            tipsToast.showToast(errmes, 1500);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    };

    /**
     * 发送 8583 下单报文
     */
    private void order(String amount){
        try{
            List<Field> list = new ArrayList<Field>();
            list.add(new Field(0, "1000"));
            list.add(new Field(3, "000000"));
            float money = Float.parseFloat(amount);
            list.add(new Field(4, createMoneyString(money)));
            // The trace number wraps within six digits: "999999" increments to 1000000, which
            // exceeds the limit and becomes 1, formatted as "000001".
            int trackNum = Integer.parseInt(Template.TRACK_NUM);
            if (++trackNum > 999999) {
                trackNum = 1;
            }
            Template.TRACK_NUM = String.format("%06d", trackNum);
            list.add(new Field(11, Template.TRACK_NUM));
            // The new trace value is stored under the key "batchNum" as it stands.
            AndroidUtils.saveStringByKey(this, "batchNum", Template.TRACK_NUM); // 保存终端流水号
            list.add(new Field(41, Template.TERMINAL_NUM));
            list.add(new Field(42, Template.SHOP_NUM));
            list.add(new Field(49, Template.RMB_CN));
            String data60 = "22" + Template.BATCH_NUM;
            list.add(new Field(60, data60));
            list.add(new Field(63, Template.OPERATOR_NUM));
            // Eight zero bytes hold the place of field 64 so the first encoding and the MAC block
            // are built with the field present.
            byte[] byte64 ={0,0,0,0,0,0,0,0};
            list.add(new Field(64, byte64, 0, 8));

            data = ManagePacker.encode(list, null);

            Logs.v("data报文结果为===="+ CryptoUtil.byteArr2HexStr(data));
            ManagePacker.print(ManagePacker.decode(data));

            // The MAC block is derived from the same field list, still carrying the zero
            // placeholder.
            macData = ManagePacker.encodeMacBlock(list,null);

            Logs.v("byte64===="+ CryptoUtil.byteArr2HexStr(byte64));
            // The placeholder is replaced by the eight bytes returned by CryptoUtil.ecbEncrypt
            // over the hex form of the MAC block, keyed with Template.MAC_NET.
            byte64 = CryptoUtil.ecbEncrypt(CryptoUtil.byteArr2HexStr(macData), Template.MAC_NET);
            Logs.v("byte64===="+ CryptoUtil.byteArr2HexStr(byte64));

            // The zero field 64 is removed and a new field 64 holding the computed bytes is
            // appended to the list.
            for(int i=0;i<list.size();i++){
                if(list.get(i).getM_idx()==64){//其实就是遍历找到 64域，将64的索引位拿出来
                    list.remove(i);//再添加进去，
                    list.add(new Field(64,byte64,0 ,8));
                }
            }

            // This second encoding, now with the computed field 64, is the one sent to the host.
            data = ManagePacker.encode(list,null);
            ManagePacker.print(ManagePacker.decode(data));

            Logs.v("data报文结果为===="+ CryptoUtil.byteArr2HexStr(data));
            Logs.v("mac区域结果为======"+ CryptoUtil.byteArr2HexStr(macData));

            String ip = AndroidUtils.getStringByKey(this, "ip");
            int port = AndroidUtils.getIntByKey(this, "port");
            // The endpoint is checked only after the message is built, so a missing ip or port
            // still uses up a trace number.
            if(ip==null||ip.equals("")||port==0){
                tipsToast.showToast(getString(R.string.please_setup_ip_and_port), 1500);
                return;
            }
            // The reply or error is delivered to orderCallback, which also receives the progress
            // dialog to show and dismiss.
            socketTask = new SocketTask(this,orderCallback,data, ip, port);
            socketTask.execute("");

        }catch(Exception e){
            e.printStackTrace();
            tips.setText(getString(R.string.please_confirm));
        }
    }

    /**
     * Builds the query message with the same trace, MAC and send steps as order, but with message
     * type "1004", no amount or currency fields, and the order number in field 61.
     */
    private void queryOrder(){
        try{
            List<Field> list = new ArrayList<Field>();
            list.add(new Field(0, "1004"));
            list.add(new Field(3, "000000"));
            int trackNum = Integer.parseInt(Template.TRACK_NUM);
            if (++trackNum > 999999) {
                trackNum = 1;
            }
            Template.TRACK_NUM = String.format("%06d", trackNum);
            list.add(new Field(11, Template.TRACK_NUM));
            AndroidUtils.saveStringByKey(this, "batchNum", Template.TRACK_NUM); // 保存终端流水号
            list.add(new Field(41, Template.TERMINAL_NUM));
            list.add(new Field(42, Template.SHOP_NUM));
            String data60 = "22" + Template.BATCH_NUM;
            list.add(new Field(60, data60));
            // This is the value decode62 stored from the second sub-field of an earlier reply;
            // before any order reply has been decoded, the key has nothing from this screen.
            String data61 = AndroidUtils.getStringByKey(this, "alipayOrderNum");
            list.add(new Field(61, data61));
            list.add(new Field(63, Template.OPERATOR_NUM));
            byte[] byte64 ={0,0,0,0,0,0,0,0};
            list.add(new Field(64, byte64, 0, 8));

            data = ManagePacker.encode(list, null);

            Logs.v("data报文结果为===="+ CryptoUtil.byteArr2HexStr(data));
            ManagePacker.print(ManagePacker.decode(data));

            macData = ManagePacker.encodeMacBlock(list,null);

            Logs.v("byte64===="+ CryptoUtil.byteArr2HexStr(byte64));
            byte64 = CryptoUtil.ecbEncrypt(CryptoUtil.byteArr2HexStr(macData), Template.MAC_NET);
            Logs.v("byte64===="+ CryptoUtil.byteArr2HexStr(byte64));

            for(int i=0;i<list.size();i++){
                if(list.get(i).getM_idx()==64){//其实就是遍历找到 64域，将64的索引位拿出来
                    list.remove(i);//再添加进去，
                    list.add(new Field(64,byte64,0 ,8));
                }
            }

            data = ManagePacker.encode(list,null);
            ManagePacker.print(ManagePacker.decode(data));

            Logs.v("data报文结果为===="+ CryptoUtil.byteArr2HexStr(data));
            Logs.v("mac区域结果为======"+ CryptoUtil.byteArr2HexStr(macData));

            String ip = AndroidUtils.getStringByKey(this, "ip");
            int port = AndroidUtils.getIntByKey(this, "port");
            if(ip==null||ip.equals("")||port==0){
                tipsToast.showToast(getString(R.string.please_setup_ip_and_port), 1500);
                return;
            }
            // The reply or error is delivered to queryCallback.
            socketTask = new SocketTask(this,queryCallback,data, ip, port);
            socketTask.execute("");

        }catch(Exception e){
            // A failure while building the query is only logged; the prompt and screen stay as
            // they were.
            e.printStackTrace();
        }
    }
    /**
     * Converts yuan to a twelve-digit cent string: 12.34 becomes Math.round(1234.0) = 1234, then
     * "000000001234".
     */
    public static String createMoneyString(Float f_money) {
        String string_money;
        int money = (int) Math.round(f_money * 100.0);
        string_money = String.format("%012d", money);
        Logs.v("moneyString===========" + string_money);
        return string_money;
    }

    /**
     * Field 62 is a run of entries, each a two-character decimal length followed by that many
     * bytes; up to 40 entries are collected, and the first seven are then stored under fixed
     * preference keys.
     */
    private void decode62(byte[] byte62) {
        Logs.v("--------decode62----------");
        String leString, valueString;
        int ll, i = 0, offset = 0;
        int length = byte62.length;
        String[] dataStrings = new String[40];
        while (offset < length) {
            // Reaching a forty-first entry returns before anything is stored, so none of the keys
            // below are updated for that reply.
            if (i >= 40)
                return;
            // 获取二进制数据的前两个字节的字符串，表示当前数据字段的长度
            leString = new String(byte62, offset, 2);
            offset += 2;
            // 将长度字符串转换为整型
            ll = Integer.parseInt(leString);
            // 从原二进制数组中取出对应字段值
            valueString = new String(byte62, offset, ll);
            Logs.v("-------字段序列为--------" + i + "------字段的值为---------"
                    + valueString);
            offset += ll;
            dataStrings[i] = valueString;
            i++;
        }

        // Entries are mapped by position only: 0 to trade number, 1 to order number, 2 to user
        // number, 3 to account, 4 to trade state; slots never filled are stored as null.
        AndroidUtils.saveStringByKey(this, "alipayTradeNum", dataStrings[0]); // 保存支付宝流水
        AndroidUtils.saveStringByKey(this, "alipayOrderNum", dataStrings[1]);
        AndroidUtils.saveStringByKey(this, "alipayUserNum", dataStrings[2]);
        AndroidUtils.saveStringByKey(this, "alipayAccountNum", dataStrings[3]);
        AndroidUtils.saveStringByKey(this, "alipayTradeState", dataStrings[4]);

        // Because dataStrings always has 40 slots, this condition holds on every call; entries 5
        // and 6 are stored, as null when field 62 held fewer sub-fields.
        if (dataStrings.length >= 7) {
            AndroidUtils.saveStringByKey(this, "alipayQrCode", dataStrings[5]);
            AndroidUtils.saveStringByKey(this, "alipayShopName", dataStrings[6]);
        }
    }

    /**
     * Records a completed query as a Purchase: the raw hex reply, the amount and trace number from
     * the reply, the stored order number and account, the current day and time, and state "1".
     */
    private boolean savePurchaseToDB(String data, Map<Integer, Field> fieldMap) { // 保存交易到数据库
        Purchase purchase = new Purchase();
        purchase.setData(data);
        purchase.setData4(fieldMap.get(4).getM_str());
        purchase.setData11(fieldMap.get(11).getM_str());
        purchase.setData37(AndroidUtils.getStringByKey(this, "alipayOrderNum"));
        purchase.setAlipayAccount(AndroidUtils.getStringByKey(this, "alipayAccountNum"));
        purchase.setDay(Utility.newObjectDay());
        Calendar calendar = Calendar.getInstance();
        purchase.setTime(calendar.getTimeInMillis());
        purchase.setState("1");

        try {
            // createOrUpdate inserts the row or updates an existing one with the same id; a
            // SQLException is logged and reported as false.
            PosApplication.getDataHelper(this).getPurchaseDao().createOrUpdate(purchase);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }
}
