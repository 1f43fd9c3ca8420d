/*
 * Displays a purchase's slip image, passed as the serialized "purchase" extra, loaded from
 * Constant.IMAGE_HOST plus the purchase's stored path through Universal Image Loader. The
 * top-right button renders the ImageView to a bitmap and saves it under PROJECT_SALE_SLIP_PATH,
 * then shows the saved path. For T+0 purchases, a withdrawal button saves the same capture and
 * uploads it with kind "t0", but only while Template reports a connected device and an update
 * check. Nothing here writes the purchase back to the database.
 */
package cn.welvimex.tech.activity.ui.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.util.AndroidUtils;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;

public class ShowImageActivity extends Activity implements View.OnClickListener {
    private Context context = this;
    private ImageView imageView;
    /**
     * Built in onCreate with placeholders for loading, empty URI and failure. It caches in memory
     * and on disc, downsamples by powers of two, and uses RGB_565, which stores 2 bytes per pixel
     * instead of 4 for ARGB_8888.
     */
    private DisplayImageOptions options;
    private CustomToast tipsToast;
    private Purchase purchase;
    private Button confirmBtn;

    private AsyAPI asyAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imageview_lay);
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.loading_is_loading_bg)
                .showImageForEmptyUri(R.drawable.loading_no_image_bg)
                .showImageOnFail(R.drawable.loading_fail_bg).cacheInMemory(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        purchase = (Purchase) getIntent().getSerializableExtra("purchase");
        initView();
    }

    private void initView() {
        asyAPI = new AsyAPI(context);
        Button backButton = (Button) findViewById(R.id.topbar_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        TextView titleText = (TextView) findViewById(R.id.topbar_title);
        titleText.setText("签购单");
        tipsToast = new CustomToast(this, R.drawable.ic_tips);
        Button topRightButton = (Button) findViewById(R.id.topbar_operate_btn);
        topRightButton.setVisibility(View.VISIBLE);
        topRightButton.setOnClickListener(this);
        imageView = (ImageView) findViewById(R.id.show_image_imageview);
        // The URL is the host constant joined directly to the stored path, with no separator added
        // here.
        ImageLoader.getInstance().displayImage(Constant.IMAGE_HOST + purchase.getPath(), imageView, options);
        confirmBtn = (Button) findViewById(R.id.show_image_get_money_btn);
        confirmBtn.setOnClickListener(this);
        // Only T+0 purchases get the withdrawal button. For others it is GONE and takes no layout
        // space.
        if (purchase.isT0_Type()) {
            confirmBtn.setVisibility(View.VISIBLE);
        } else {
            confirmBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_image_get_money_btn:
                // Both Template flags must be true. Otherwise a toast asks the user to connect the
                // device and update merchant parameters, and nothing is captured.
                if (Template.isConnected && Template.isUpdateCheck) {
                    try {
                        takeScreenShot(imageView, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Unlike the save-only path, a failure here also shows a toast to the
                        // user.
                        tipsToast.showToast(getString(R.string.exception), 500);
                    }
                } else {
                    tipsToast.showToast("请连接设备并更新商户参数！", 1000);
                }
                break;
            case R.id.topbar_back:
                finish();
                break;
            case R.id.topbar_operate_btn:
                try {
                    takeScreenShot(imageView, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Each capture is saved under a new name ending in ".bmp", through the same saveBitmapLocal
     * call with quality 80. When upload is true, it decodes the purchase message for record (field
     * 11) and batch (field 56), defaulting to "", and sends the file. The reference comes from
     * purchase.getData37() rather than from an intent extra. When upload is false, it only reports
     * where the file went.
     */
    public void takeScreenShot(View view, boolean upload) throws Exception {
        Bitmap bitmap = PicTools.createViewBitmap(view);
        Logs.v("------------bitmap==null---------" + (bitmap == null));
        if (bitmap == null) {
            tipsToast.showToast("获取签购单图片失败", 500);
        } else {
            String picName = Utility.newObjectId() + ".bmp";
            SDCardFileUtils.saveBitmapLocal(Constant.PROJECT_SALE_SLIP_PATH, picName, bitmap, 80);
            if (upload) {
                Map<Integer, Field> fieldMap = ManagePacker.decode(CryptoUtil.hexString2ByteArray(purchase.getData()));
                String loginName = AndroidUtils.getStringByKey(context, "loginName");
                String SN = Template.SN_NUM;
                String kind = "t0";
                String merchantNo = Template.SHOP_NUM;
                String terminalNo = Template.TERMINAL_NUM;
                String recordNo = Field.textOf(fieldMap, 11, "");
                String batchNo = Field.textOf(fieldMap, 56, "");
                Date date = new Date();
                date.setTime(purchase.getTime());
                SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
                String dateTime = formater.format(date);
                String track_no = purchase.getData37();
                File file = new File(Constant.PROJECT_SALE_SLIP_PATH + picName);
                asyAPI.uploadTicketAPI(loginName, SN, kind, merchantNo, terminalNo, recordNo, batchNo, dateTime, track_no, file, uploadHandler);
            } else {
                // The shown path joins the folder and file name with "/", while the upload path
                // above joins them directly.
                tipsToast.showToast(getString(R.string.save_success) + "\n路径：" + Constant.PROJECT_SALE_SLIP_PATH + "/" + picName, 1500);
            }
        }
    }

    /**
     * Same dialog handling as the sale slip upload. Unlike that one, a transport failure shows the
     * retry toast, and success only shows a message without updating the purchase.
     */
    private TextHttpResponseHandler uploadHandler = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int arg0, Header[] arg1, String arg2) {
            asyAPI.dismissDialog();
            Logs.v("====arg2=====" + arg2);
            JSONObject json = JSONObject.parseObject(arg2);
            if (json.getString("res").equals("0")) {
                tipsToast.showToast("请求提现成功！", 500);
            } else {
                tipsToast.showToast(json.getString("msg"), 500);
            }
        }

        @Override
        public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
            asyAPI.dismissDialog();
            Logs.v("====onFailure=====" + arg2);
            tipsToast.showToast(getString(R.string.upload_fail_please_try_again), 500);
        }

        @Override
        public void onStart() {
            asyAPI.setDialogMessage("上传中...");
            asyAPI.showDialog();
        }
    };

}
