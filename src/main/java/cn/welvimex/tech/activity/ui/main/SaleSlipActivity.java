/*
 * Shows the sale slip for one stored purchase, found by the "data37" extra, and fills its views
 * from the purchase's stored hex message, decoded into a map from field number to Field. After the
 * first layout, and again on each press of the top-right button, it renders the slip container to
 * a PNG under the project folder and uploads it with merchant, terminal, record, batch, time and
 * reference data. A successful upload saves the returned path on the purchase and sets
 * uploadSuccess. The confirm button and Back refuse to leave until that flag is set.
 */
package cn.welvimex.tech.activity.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.ui.MenuActivity;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.activity.util.BitMapUtil;
import cn.welvimex.tech.activity.util.CryptoUtil;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.activity.util.PicTools;
import cn.welvimex.tech.activity.util.SDCardFileUtils;
import cn.welvimex.tech.activity.util.Template;
import cn.welvimex.tech.activity.util.Utility;
import cn.welvimex.tech.controller.Constant;
import cn.welvimex.tech.i8583.Field;
import cn.welvimex.tech.i8583.ManagePacker;
import cn.welvimex.tech.netAPI.AsyAPI;
import cn.welvimex.tech.persistence.model.Purchase;
import cn.welvimex.tech.widget.CustomToast;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.sql.SQLException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;

public class SaleSlipActivity extends Activity implements View.OnClickListener {
    private Context context = this;
    private LinearLayout saleContainerLay;
    private CustomToast tipsToast;
    private Purchase purchase;
    private AsyAPI asyAPI;
    /**
     * Set to true only by uploadHandler when the server answers res "0". toMenuActivity reads it
     * to decide whether the user may leave.
     */
    private boolean uploadSuccess = false;
    /**
     * Primary key for the purchase lookup, shown as the reference number, and sent as track_no in
     * the upload.
     */
    private String data37;
    /**
     * Signature image file name, resolved against Constant.PROJECT_FOLDER_PATH.
     */
    private String imageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_slip_lay);
        data37 = getIntent().getStringExtra("data37");
        imageName = getIntent().getStringExtra("image");
        initView();
    }

    private void initView() {
        tipsToast = new CustomToast(this, R.drawable.ic_tips);

        TextView title = (TextView) findViewById(R.id.topbar_title);
        title.setText(R.string.pos_sale_slip);

        Button topRightButton = (Button) findViewById(R.id.topbar_operate_btn);
        topRightButton.setText(getString(R.string.try_upload_again));
        topRightButton.setVisibility(View.VISIBLE);
        topRightButton.setOnClickListener(this);

        Button confirmBtn = (Button) findViewById(R.id.sale_confirm_btn);
        confirmBtn.setOnClickListener(this);

        saleContainerLay = (LinearLayout) findViewById(R.id.sale_container_lay);
        asyAPI = new AsyAPI(context);
        try {
            // A missing row gives null, and a SQLException also leaves purchase null, so both
            // cases end in the "no purchase" branch below.
            purchase = PosApplication.getDataHelper(context).getPurchaseDao().queryForId(data37);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        Map<Integer, Field> fieldMap = null;
        Map<Integer, Field> originFieldMap = null;
        if (purchase != null) {
            try {
                // The purchase keeps its message as a hex string, converted to bytes before
                // decoding. If decoding throws, the error is only printed and the map stays null.
                fieldMap = ManagePacker.decode(CryptoUtil.hexString2ByteArray(purchase.getData()));
                if (purchase.getOriginData() != null) {
                    // The original message is decoded only when present. Its map is read below
                    // only for state "2" slips.
                    originFieldMap = ManagePacker.decode(CryptoUtil.hexString2ByteArray(purchase.getOriginData()));
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            TextView shopNameText = (TextView) findViewById(R.id.sale_shop_name_text);
            // Shop name, shop number and terminal number come from stored settings keys, not from
            // the decoded message.
            shopNameText.setText(AndroidUtils.getStringByKey(context, "shopName"));

            TextView shopNumText = (TextView) findViewById(R.id.sale_shop_num_text);
            shopNumText.setText(AndroidUtils.getStringByKey(context, "shopNum"));

            TextView terminalText = (TextView) findViewById(R.id.sale_terminal_num_text);
            terminalText.setText(AndroidUtils.getStringByKey(context, "terminalNum"));

            TextView operatorText = (TextView) findViewById(R.id.sale_operator_num_text);
            if (fieldMap.get(63) != null)
                operatorText.setText(fieldMap.get(63).getM_str());

            TextView cardText = (TextView) findViewById(R.id.sale_card_number_text);
            if (fieldMap.get(2) != null)
                cardText.setText(Utility.replace5Number(fieldMap.get(2).getM_str()));

            TextView typeText = (TextView) findViewById(R.id.sale_exchange_type_text);
            // The label depends on two things: the T+0 flag adds the "(T+0)" prefix, and state "1"
            // selects the sale label while "2" selects the void label. Any other state leaves the
            // text unset.
            if (purchase.isT0_Type()) {
                if (purchase.getState().equals("1")) {
                    typeText.setText("(T+0)消费" + "(S)");
                } else if (purchase.getState().equals("2")) {
                    typeText.setText("(T+0)消费撤销" + "(S)");
                }

            } else {
                if (purchase.getState().equals("1")) {
                    typeText.setText("消费" + "(S)");
                } else if (purchase.getState().equals("2")) {
                    typeText.setText("消费撤销" + "(S)");
                }
            }

            TextView batchText = (TextView) findViewById(R.id.sale_batch_number_text);
            if (fieldMap.get(56) != null)
                batchText.setText(fieldMap.get(56).getM_str());

            TextView certiText = (TextView) findViewById(R.id.sale_certificate_number_text);
            if (fieldMap.get(11) != null)
                certiText.setText(fieldMap.get(11).getM_str());

            TextView authText = (TextView) findViewById(R.id.sale_authorization_code_text);
            if (fieldMap.get(38) != null) {
                try {
                    authText.setText(fieldMap.get(38).getM_str());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            TextView timeText = (TextView) findViewById(R.id.sale_date_time_text);
            Date date = new Date();
            // Date.setTime takes milliseconds since the epoch, so purchase.getTime() is read as
            // such. takeScreenShot uses the same format for the uploaded time.
            date.setTime(purchase.getTime());
            SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
            String dateTime = formater.format(date);
            timeText.setText(dateTime);

            TextView checkNumText = (TextView) findViewById(R.id.sale_transaction_reference_number_text);
            checkNumText.setText(data37);

            TextView moneyText = (TextView) findViewById(R.id.sale_amount_text);
            // The amount field is in cents, e.g. "000000001234" shows as 12.34 and "800" as 8.00.
            if (fieldMap.get(4) != null) {
                String money = fieldMap.get(4).getM_str();
                // BigDecimal shifts the decimal point exactly, with no floating-point rounding.
                BigDecimal fMoney = new BigDecimal(money).movePointLeft(2);
                moneyText.setText("　RMB　" + fMoney);
            }

            // A void shows the hidden original-certificate row, filled from field 11 of the
            // original message.
            if (purchase.getState().equals("2")) {
                TextView originCertiText = (TextView) findViewById(R.id.sale_origin_certificate_number_text);
                LinearLayout layout = (LinearLayout) findViewById(R.id.sale_origin_certificate_number_lay);
                layout.setVisibility(View.VISIBLE);
                if (originFieldMap.get(11) != null)
                    originCertiText.setText(originFieldMap.get(11).getM_str());
            }

            ImageView imageView = (ImageView) findViewById(R.id.sale_sign_imageview);
            BitMapUtil.setImageView(Constant.PROJECT_FOLDER_PATH + imageName, imageView);
            // Capture and upload the slip once, after the first layout pass
            saleContainerLay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // onGlobalLayout runs on every layout pass of the tree. This flag confines the
                // automatic capture to the first call, so later passes do not save and upload
                // extra images.
                boolean isFirst = true;

                @Override
                public void onGlobalLayout() {
                    if (isFirst) {
                        isFirst = false;
                        Logs.v("Global W:" + saleContainerLay.getWidth() + "  H:" + saleContainerLay.getHeight());
                        try {
                            // Errors from capture or upload are only printed. The top-right button
                            // is the way to retry.
                            takeScreenShot(saleContainerLay);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            // With no purchase, the retry button is made unclickable, because takeScreenShot reads
            // purchase.getData().
            tipsToast.showToast(getString(R.string.no_purchase_info), 500);
            topRightButton.setClickable(false);
        }

    }

    @Override
    public void onClick(View v) {
        // The confirm button may leave only after a successful upload. The top-right button
        // repeats the capture and upload.
        switch (v.getId()) {
            case R.id.sale_confirm_btn:
                toMenuActivity();
                break;
            case R.id.topbar_operate_btn:
                try {
                    takeScreenShot(saleContainerLay);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Renders the view with PicTools.createViewBitmap; a null bitmap shows save_fail and stops
     * before anything is written or sent. Otherwise it saves a PNG at quality 80 under a new name
     * from Utility.newObjectId, so each call adds another file. It then decodes the purchase
     * message again, reads record (field 11) and batch (field 56) with "" as the default when
     * absent, and starts the asynchronous upload with kind "ticket".
     */
    public void takeScreenShot(View view) throws Exception {
        Bitmap bitmap = PicTools.createViewBitmap(view);
        Logs.v("------------bitmap==null---------" + (bitmap == null));
        if (bitmap == null) {
            tipsToast.showToast(getString(R.string.save_fail), 500);
            return;
        }
        String picName = Utility.newObjectId() + ".png";
        SDCardFileUtils.saveBitmapLocal(Constant.PROJECT_FOLDER_PATH, picName, bitmap, 80);
        Map<Integer, Field> fieldMap = ManagePacker.decode(CryptoUtil.hexString2ByteArray(purchase.getData()));
        String loginName = AndroidUtils.getStringByKey(context, "loginName");
        // SN, merchant and terminal numbers come from Template's static fields. The slip view
        // reads its shop and terminal numbers from stored settings instead.
        String SN = Template.SN_NUM;
        String kind = "ticket";
        String merchantNo = Template.SHOP_NUM;
        String terminalNo = Template.TERMINAL_NUM;
        String recordNo = Field.textOf(fieldMap, 11, "");
        String batchNo = Field.textOf(fieldMap, 56, "");
        Date date = new Date();
        date.setTime(purchase.getTime());
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
        String dateTime = formater.format(date);
        String track_no = data37;
        File file = new File(Constant.PROJECT_FOLDER_PATH + picName);
        // The call returns at once. The result arrives in uploadHandler, which alone can set
        // uploadSuccess.
        asyAPI.uploadTicketAPI(loginName, SN, kind, merchantNo, terminalNo, recordNo, batchNo, dateTime, track_no, file, uploadHandler);
    }

    /**
     * onStart shows the progress dialog, and both onSuccess and onFailure dismiss it. On success,
     * the body is parsed as JSON: res "0" counts as success, and any other value shows the
     * server's msg. A transport failure is only logged and leaves uploadSuccess false, so the user
     * stays on this screen and must retry.
     */
    private TextHttpResponseHandler uploadHandler = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int arg0, Header[] arg1, String arg2) {
            asyAPI.dismissDialog();
            Logs.v("====arg2=====" + arg2);
            JSONObject json = JSONObject.parseObject(arg2);
            if (json.getString("res").equals("0")) {
                tipsToast.showToast(getString(R.string.deal_success), 500);
                // The returned server path is saved into the purchase row with createOrUpdate.
                // ShowImageActivity later loads the slip from IMAGE_HOST plus this path.
                purchase.setPath(json.getString("path"));
                try {
                    Logs.v("--------purchase.tostring()----------" + purchase.toString());
                    PosApplication.getDataHelper(context).getPurchaseDao().createOrUpdate(purchase);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // The flag is set even if saving the path throws SQLException, since that error is
                // only printed.
                uploadSuccess = true;
            } else {
                tipsToast.showToast(json.getString("msg"), 500);
            }
        }

        @Override
        public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
            asyAPI.dismissDialog();
            Logs.v("====onFailure=====" + arg2);
        }

        @Override
        public void onStart() {
            asyAPI.setDialogMessage("上传中...");
            asyAPI.showDialog();
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through toMenuActivity and does not call super.onKeyDown, so Back does not
        // close the screen before the upload has succeeded.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            toMenuActivity();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Until an upload succeeds, this only shows the retry toast. After success, it opens
     * MenuActivity and finishes this screen.
     */
    private void toMenuActivity() {
        if (!uploadSuccess) {
            tipsToast.showToast(getString(R.string.upload_fail_please_try_again), 500);
        } else {
            Intent intent = new Intent(SaleSlipActivity.this, MenuActivity.class);
            startActivity(intent);
            finish();
        }
    }

}
