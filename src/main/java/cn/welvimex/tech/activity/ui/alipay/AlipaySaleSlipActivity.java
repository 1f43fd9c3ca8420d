/*
 * Shows an Alipay transaction slip and uploads an image of it. The slip is filled from a Purchase
 * record, looked up by the order number saved under "alipayOrderNum", and from stored shop and
 * terminal settings. After the slip container's first layout pass, it is rendered to a bitmap,
 * saved as a PNG in the project folder and sent with the transaction details. A successful reply
 * stores the returned path on the purchase and sets uploadSuccess. That flag must be set before
 * the confirm button or the back key will open the menu, and the top-bar button retries the
 * capture and upload.
 */
package cn.welvimex.tech.activity.ui.alipay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.ui.MenuActivity;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.activity.util.PicTools;
import cn.welvimex.tech.activity.util.SDCardFileUtils;
import cn.welvimex.tech.activity.util.Template;
import cn.welvimex.tech.activity.util.Utility;
import cn.welvimex.tech.controller.Constant;
import cn.welvimex.tech.netAPI.AsyAPI;
import cn.welvimex.tech.persistence.model.Purchase;
import cn.welvimex.tech.widget.CustomToast;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;

public class AlipaySaleSlipActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Expected to be one of "scan_pay", "barcode_pay", "alipay_undo" or "alipay_refund", matched
	 * case-insensitively; any other value leaves the transaction-type text as the layout set it.
	 */
	private String payType;
    private Context context = this;
    private LinearLayout saleContainerLay;
    private AsyAPI asyAPI;
    /**
     * Written only by uploadHandler when the server answers with res "0"; toMenuActivity refuses
     * to leave while it is false.
     */
    private boolean uploadSuccess = false;
    private CustomToast tipsToast;
    /**
     * Loaded once in initView, read again when each upload is built, and saved back with the
     * server's path after a successful upload.
     */
    private Purchase purchase;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alipay_sale_slip_lay);
		
		//扫码支付,条码支付,撤销,退货
		payType = getIntent().getStringExtra("payType");
		initView();
	}

   private void initView(){
	   tipsToast = new CustomToast(AlipaySaleSlipActivity.this, R.drawable.ic_tips);
	   
			Button topRightButton = (Button)findViewById(R.id.topbar_operate_btn);
    		topRightButton.setText(getString(R.string.try_upload_again));
    		topRightButton.setVisibility(View.VISIBLE);
    		topRightButton.setOnClickListener(this);
	   
	   try {
			// A SQLException here is only printed, so the fields below still read purchase as
			// returned by whatever the lookup gave.
			purchase = PosApplication.getDataHelper(context).getPurchaseDao().queryForId(AndroidUtils.getStringByKey(context, "alipayOrderNum"));
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	   Button confirmBtn = (Button)findViewById(R.id.sale_confirm_btn);
		confirmBtn.setOnClickListener(this);
		saleContainerLay = (LinearLayout)findViewById(R.id.sale_container_lay);
		asyAPI = new AsyAPI(context);
		
		//商户名称
		TextView shopNameText = (TextView)findViewById(R.id.sale_shop_name_text);
		shopNameText.setText(AndroidUtils.getStringByKey(context, "alipayShopName"));
		//商户号
		TextView shopNumText = (TextView)findViewById(R.id.sale_shop_num_text);
		shopNumText.setText(AndroidUtils.getStringByKey(context, "shopNum"));
		//终端号
		TextView terminalText = (TextView)findViewById(R.id.sale_terminal_num_text);
		terminalText.setText(AndroidUtils.getStringByKey(context, "terminalNum"));
		//操作员号
		TextView operatorText = (TextView)findViewById(R.id.alipay_account_num_text);
		operatorText.setText(purchase.getAlipayAccount());
		//交易类型
		TextView cardText = (TextView)findViewById(R.id.sale_exchange_type_text);
		// Each of the four recognised payment kinds maps to its own label string for the slip's
		// transaction-type field.
		if(payType.equalsIgnoreCase("scan_pay")){
			cardText.setText(getString(R.string.sweep_pay));
		}else if(payType.equalsIgnoreCase("barcode_pay")){
			cardText.setText(getString(R.string.barcode_pay));
		}else if(payType.equalsIgnoreCase("alipay_undo")){
			cardText.setText(getString(R.string.alipay_undo));
		}else if(payType.equalsIgnoreCase("alipay_refund")){
			cardText.setText(getString(R.string.alipay_refund));
		}
		//批次号
		TextView batchText = (TextView)findViewById(R.id.sale_batch_number_text);
		batchText.setText(Template.BATCH_NUM);
		//凭证号
		TextView certiText = (TextView)findViewById(R.id.sale_certificate_number_text);
		certiText.setText(Template.TRACK_NUM);
		//参考号
		TextView orderText = (TextView)findViewById(R.id.sale_order_num_text);
		orderText.setText(purchase.getData37());
		//日期,时间
		TextView timeText = (TextView)findViewById(R.id.sale_date_time_text);
		// The slip shows the time the screen was opened, while the upload sends the purchase's own
		// stored time instead.
		Date date = new Date();
		date.setTime(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss", Locale.CHINESE);
		String time = dateFormat.format(date);
		timeText.setText(time);
		//金额
		TextView moneyText = (TextView)findViewById(R.id.sale_amount_text);
		// The amount is stored in fen, so "1250" is shown as RMB 12.50.
		BigDecimal money = new BigDecimal(purchase.getData4()).movePointLeft(2);
		moneyText.setText("RMB　" + money);
		
		// 首次布局完成后截图并上传
		saleContainerLay.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					// A global layout callback can fire on every layout pass and the listener is
					// never removed, so this flag limits the automatic capture to the first pass,
					// when the container has its real size.
					boolean isFirst = true;

					public void onGlobalLayout() {
						if (isFirst) {
							isFirst = false;
							Logs.v("Global W:" + saleContainerLay.getWidth()
									+ "  H:" + saleContainerLay.getHeight());
							try {
								// If capture or upload setup throws, the error is only printed and
								// uploadSuccess stays false, leaving the retry button as the way
								// forward.
								takeScreenShot(saleContainerLay);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
   
	
	@Override
	public void onClick(View v) {
		// The confirm button only leaves if the upload succeeded, and the top-bar button repeats
		// the whole capture, save and upload.
		switch (v.getId()) {
		case R.id.sale_confirm_btn:
			toMenuActivity();
			break;
			
        case R.id.topbar_operate_btn:
        	try {
				takeScreenShot(saleContainerLay);
			} catch (Exception e) {
				Logs.v("======takeScreenShot=====" + e.toString());
				e.printStackTrace();
			}
        	break;
			
		default:
			break;
		}
	}
	
	
	/**
	 * Renders the view, writes the PNG locally, then starts an asynchronous upload of that file
	 * whose result arrives in uploadHandler.
	 */
	public void takeScreenShot(View view) throws Exception {
		// 获取当前view的位图
		Bitmap bitmap = PicTools.createViewBitmap(view);
		Logs.v("------------bitmap==null---------" + (bitmap == null));
		// Without a bitmap nothing is saved or uploaded; the user sees the save-failure tip and
		// can press retry.
		if(bitmap==null){
			tipsToast.showToast(getString(R.string.save_fail), 500);
			return;
		}
		
		String picName = Utility.newObjectId() + ".png";
		// 保存到sd卡
		SDCardFileUtils.saveBitmapLocal(Constant.PROJECT_FOLDER_PATH, picName, bitmap, 80);

		String loginName = AndroidUtils.getStringByKey(context, "loginName");
		String SN = Template.SN_NUM;
		String kind = "ticket";
		String merchantNo = Template.SHOP_NUM;
		String terminalNo = Template.TERMINAL_NUM;
		String recordNo = Template.TRACK_NUM;
		String batchNo = Template.BATCH_NUM;
		Date date = new Date();
		// The purchase time is in milliseconds and is sent formatted as yyyy-MM-dd HH:mm:ss,
		// unlike the slash format shown on the slip.
		date.setTime(purchase.getTime());
		SimpleDateFormat formater = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
		String dateTime = formater.format(date);
		String track_no = purchase.getData37();
		File file = new File(Constant.PROJECT_FOLDER_PATH + picName);
		
		asyAPI.uploadTicketAPI(loginName, SN, kind, merchantNo, terminalNo, recordNo, batchNo, dateTime, track_no, file, uploadHandler);
	}
	
    /**
     * Shared by every upload attempt; it drives the progress dialog and decides whether
     * uploadSuccess becomes true.
     */
    private TextHttpResponseHandler uploadHandler = new TextHttpResponseHandler(){
    	
    	@Override  
	    public void onStart() {
    		// The dialog opened here is dismissed in both onSuccess and onFailure, so each attempt
    		// closes it.
    		asyAPI.setDialogMessage("上传中...");
	    	asyAPI.showDialog();
    	}

		@Override
		public void onSuccess(int arg0, Header[] arg1, String arg2) {
			asyAPI.dismissDialog();
			Logs.v("====arg2=====" + arg2);
			JSONObject json = JSONObject.parseObject(arg2);
			// A "res" of "0" marks success; any other value shows the server's "msg" text and
			// leaves uploadSuccess false.
			if(json.getString("res").equals("0")){
				tipsToast.showToast(getString(R.string.deal_success), 500);
				//保存路径到purchase
				purchase.setPath(json.getString("path"));
				try {
					Logs.v("--------purchase.tostring()----------" + purchase.toString());
					// createOrUpdate writes the purchase with its new path; a database error is
					// only printed, but uploadSuccess is still set.
					PosApplication.getDataHelper(context).getPurchaseDao().createOrUpdate(purchase);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				uploadSuccess = true;
			}else{
				
				tipsToast.showToast(json.getString("msg"), 500);
			}
		}

		@Override
		public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
			// A failed request is only logged, with no tip to the user, and uploadSuccess keeps
			// its earlier value.
			asyAPI.dismissDialog();
			Logs.v("====onFailure=====" + arg2);
		}
		
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through the same upload check as the confirm button, and super is
		// skipped for it, so the default back handling does not run.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			toMenuActivity();
			return false;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Opens MenuActivity and finishes this screen only after a successful upload; otherwise it
	 * shows the retry tip and stays.
	 */
	private void toMenuActivity(){
		if (!uploadSuccess) {
			tipsToast.showToast(getString(R.string.upload_fail_please_try_again), 500);
		} else {
			Intent intent = new Intent(context, MenuActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	

}
