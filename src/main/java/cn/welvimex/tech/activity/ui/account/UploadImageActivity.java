/*
 * Lets the user supply five images, numbered IDCARD_FRONT through MAN_CARD (1 to 5), each taken
 * from the album or camera through ChooseImagePop, shown in its slot and uploaded with its slot
 * number. Tapping a slot stores that number in chooseType and opens the picker. onActivityResult
 * turns the returned picture into a bitmap and a file, and startUpload sends them. uploadHandler
 * then sets the success flag of whatever slot chooseType names when the server answers res "0".
 * Slots with paths in the "json" extra start already flagged, and leaving asks for confirmation
 * unless all five flags are set.
 */
package cn.welvimex.tech.activity.ui.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.activity.util.BitMapUtil;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.activity.util.SDCardFileUtils;
import cn.welvimex.tech.activity.util.Utility;
import cn.welvimex.tech.controller.Constant;
import cn.welvimex.tech.netAPI.AsyAPI;
import cn.welvimex.tech.widget.ChooseImagePop;
import cn.welvimex.tech.widget.CustomToast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;

public class UploadImageActivity extends Activity implements View.OnClickListener{

	private Context context;
	private LinearLayout  idcard_front_lay;
	private LinearLayout  idcard_back_lay;
	private LinearLayout  bank_front_lay;
	private LinearLayout  bank_back_lay;
	private LinearLayout  man_card_lay;
	private ImageView idcard_front_iamgeview;
	private ImageView idcard_back_iamgeview;
	private ImageView bank_front_iamgeview;
	private ImageView bank_back_iamgeview;
	private ImageView man_card_iamgeview;
	private Button confirm_btn;
	private AsyAPI asyAPI;
	private CustomToast tipsToast;
	private ChooseImagePop pop; 
	/**
	 * Slot numbers: they pick the ImageView and success flag, are sent to the server as the upload
	 * type, and match the keys "1" to "5" read from the incoming JSON.
	 */
	private final static int IDCARD_FRONT = 1;
	private final static int IDCARD_BACK = 2;
	private final static int BANK_FRONT = 3;
	private final static int BANK_BACK = 4;
	private final static int MAN_CARD = 5;
	/**
	 * Set by saveBitmapToFile in each onActivityResult branch just before startUpload, which
	 * passes it to uploadPictureAPI.
	 */
	private File uploadFile;
	/**
	 * success1 to success5 follow slots 1 to 5; finishView lets the activity close without asking
	 * only when all five are true.
	 */
	private boolean success1 = false;
	private boolean success2 = false;
	private boolean success3 = false;
	private boolean success4 = false;
	private boolean success5 = false;
	/**
	 * Shared between onClick, setImageToView and uploadHandler, so it must still name the picked
	 * slot when the picture returns and when the server replies.
	 */
	private int chooseType = 1;
	/**
	 * Parsed from the "json" extra only when it is non-empty; otherwise stays null and initView
	 * preloads nothing.
	 */
	private JSONObject jsonObject = null;
	private DisplayImageOptions options;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_image_lay);
		String json = getIntent().getStringExtra("json");
		if ( !TextUtils.isEmpty(json) ) {
			jsonObject = JSONObject.parseObject(json);
		}
		
		options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.loading_is_loading_bg)
			.showImageForEmptyUri(R.drawable.loading_no_image_bg)
			.showImageOnFail(R.drawable.loading_fail_bg).cacheInMemory(true)
			.cacheOnDisc(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.bitmapConfig(android.graphics.Bitmap.Config.RGB_565).build();
		// After the options, which initView's preloaded images are displayed with.
		initView();
	}
	
	
	private void initView() {
		context = this;
		asyAPI = new AsyAPI(context);
		 Button backButton = (Button) this.findViewById(R.id.topbar_back);
		 backButton.setVisibility(View.VISIBLE);
		 backButton.setOnClickListener(this);
		 TextView titleTextView = (TextView) findViewById(R.id.topbar_title);
		 titleTextView.setText(R.string.add_images);
		 tipsToast = new CustomToast(this, R.drawable.ic_tips);
		 int[] screenSize = Utility.getScreenWidthHeigth(this);
		 
		pop = new ChooseImagePop(this);
		
		idcard_front_lay = (LinearLayout) findViewById(R.id.upload_image_idcard_front_lay);
		idcard_back_lay = (LinearLayout) findViewById(R.id.upload_image_idcard_back_lay);
		bank_front_lay = (LinearLayout) findViewById(R.id.upload_image_bank_front_lay);
		bank_back_lay = (LinearLayout) findViewById(R.id.upload_image_bank_back_lay);
		man_card_lay = (LinearLayout) findViewById(R.id.upload_image_man_card_lay);
		idcard_front_iamgeview = (ImageView) findViewById(R.id.upload_image_idcard_front_iamgeview);
		idcard_back_iamgeview = (ImageView) findViewById(R.id.upload_image_idcard_back_iamgeview);
		bank_front_iamgeview = (ImageView) findViewById(R.id.upload_image_bank_front_iamgeview);
		bank_back_iamgeview = (ImageView) findViewById(R.id.upload_image_bank_back_iamgeview);
		man_card_iamgeview = (ImageView) findViewById(R.id.upload_image_man_card_iamgeview);
		// One params object is shared by all five views: width is a third of the screen width and
		// height is 8/30 of it. For a 1080-pixel width that gives 360 x 288, a 5:4 box.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenSize[0]/3, 
				screenSize[0]*8/30);
		idcard_front_iamgeview.setLayoutParams(lp);
		idcard_back_iamgeview.setLayoutParams(lp);
		bank_front_iamgeview.setLayoutParams(lp);
		bank_back_iamgeview.setLayoutParams(lp);
		man_card_iamgeview.setLayoutParams(lp);
		
		confirm_btn = (Button) findViewById(R.id.upload_iamge_confirm_btn);
		confirm_btn.setOnClickListener(this);
		
		idcard_front_lay.setOnClickListener(this);
		idcard_back_lay.setOnClickListener(this);
		bank_front_lay.setOnClickListener(this);
		bank_back_lay.setOnClickListener(this);
		man_card_lay.setOnClickListener(this);
		
		// A non-empty path under a slot's key means the server already holds that image. The slot
		// is flagged done without a new upload and shows the image loaded from IMAGE_HOST plus
		// that path.
		if ( jsonObject != null ) {
			String path1 = jsonObject.getString("1");
			String path2 = jsonObject.getString("2");
			String path3 = jsonObject.getString("3");
			String path4 = jsonObject.getString("4");
			String path5 = jsonObject.getString("5");
			if ( !TextUtils.isEmpty(path1) ) {
				success1 = true;
				idcard_front_iamgeview.setImageResource(R.drawable.loading_is_loading_bg);
				ImageLoader.getInstance().displayImage(Constant.IMAGE_HOST+path1, idcard_front_iamgeview, options);
			}
			if ( !TextUtils.isEmpty(path2) ) {
				success2 = true;
				idcard_back_iamgeview.setImageResource(R.drawable.loading_is_loading_bg);
				ImageLoader.getInstance().displayImage(Constant.IMAGE_HOST+path2, idcard_back_iamgeview, options);
			}
			if ( !TextUtils.isEmpty(path3) ) {
				success3 = true;
				bank_front_iamgeview.setImageResource(R.drawable.loading_is_loading_bg);
				ImageLoader.getInstance().displayImage(Constant.IMAGE_HOST+path3, bank_front_iamgeview, options);
			}
			if ( !TextUtils.isEmpty(path4) ) {
				success4 = true;
				bank_back_iamgeview.setImageResource(R.drawable.loading_is_loading_bg);
				ImageLoader.getInstance().displayImage(Constant.IMAGE_HOST+path4, bank_back_iamgeview, options);
			}
			if ( !TextUtils.isEmpty(path5) ) {
				success5 = true;
				man_card_iamgeview.setImageResource(R.drawable.loading_is_loading_bg);
				ImageLoader.getInstance().displayImage(Constant.IMAGE_HOST+path5, man_card_iamgeview, options);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Every slot opens the same popup, always anchored to idcard_front_lay and centred. The
		// slot is remembered only in chooseType, so a later pick overwrites an earlier one.
		// Confirm and back both go through finishView's completeness check.
		switch ( v.getId() ) {
			case R.id.upload_image_idcard_front_lay:
				pop.showAtLocation(idcard_front_lay, Gravity.CENTER, 0, 0);
				chooseType = IDCARD_FRONT;
				break;
			case R.id.upload_image_idcard_back_lay:
				pop.showAtLocation(idcard_front_lay, Gravity.CENTER, 0, 0);
				chooseType = IDCARD_BACK;
				break;
			case R.id.upload_image_bank_front_lay:
				pop.showAtLocation(idcard_front_lay, Gravity.CENTER, 0, 0);
				chooseType = BANK_FRONT;
				break;
			case R.id.upload_image_bank_back_lay:
				pop.showAtLocation(idcard_front_lay, Gravity.CENTER, 0, 0);
				chooseType = BANK_BACK;
				break;
			case R.id.upload_image_man_card_lay:
				pop.showAtLocation(idcard_front_lay, Gravity.CENTER, 0, 0);
				chooseType = MAN_CARD;
				break;
			case R.id.upload_iamge_confirm_btn:
				finishView();
				break;
			case R.id.topbar_back:
				finishView();
				break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bitmap = null;
		// 接收相册返回
		if (requestCode == ChooseImagePop.ALBUM_CODE && resultCode == RESULT_OK && data != null) {
			Uri selectedImage = data.getData();
			String[] filePathColumns = { MediaStore.Images.Media.DATA };
			// The path comes from the MediaStore DATA column. A null cursor, a missing column or
			// an empty result leaves picturePath null, and the method returns after a toast
			// without uploading.
			Cursor c = this.getContentResolver().query(selectedImage,
					filePathColumns, null, null, null);
			String picturePath = null;
			if (c != null) {
				int columnIndex = c.getColumnIndex(filePathColumns[0]);
				if (columnIndex != -1 && c.moveToFirst()) {
					picturePath = c.getString(columnIndex);
				}
				c.close();
			}
			if (picturePath == null) {
				tipsToast.showToast("读取图片失败", 500);
				return;
			}
			
			// The angle is read from the original file, because the compressed bitmap carries no
			// orientation; a non-zero angle rotates the bitmap.
			int angle = BitMapUtil.readPictureDegree(picturePath);
			bitmap = BitMapUtil.compressImageFromFile(picturePath);
			Logs.v("=====bitmap==null=="+(bitmap == null));
			if (angle != 0) {
				bitmap = BitMapUtil.rotaingImageView(angle, bitmap);
			}
			if (bitmap == null) {
				tipsToast.showToast("读取图片失败", 500);
			} else {
				// 存储到本地
				uploadFile = SDCardFileUtils.saveBitmapToFile(
						ChooseImagePop.CASH_IMAGE_PATH, bitmap);
				startUpload(bitmap);
			}
		}
		
		// 接收相机返回
		if (requestCode == ChooseImagePop.CAMERA_CODE && resultCode == RESULT_OK) {

			// 根据返回的文件对象，解析为bitmap
			String picturePath = ChooseImagePop.CASH + pop.getImageName();
			int angle = BitMapUtil.readPictureDegree(picturePath);
			bitmap = BitMapUtil.compressImageFromFile(picturePath);
			if (angle != 0) {
				bitmap = BitMapUtil.rotaingImageView(angle, bitmap);
			}
			if (bitmap == null) {
				tipsToast.showToast("获取拍摄图片失败", 500);
			} else {
				// 存储到本地
				uploadFile = SDCardFileUtils.saveBitmapToFile(
						ChooseImagePop.CASH_IMAGE_PATH, bitmap);
				startUpload(bitmap);
			}
		}
		
		// 接收裁剪后返回的数据
		if (requestCode == ChooseImagePop.CROP_CODE && resultCode == RESULT_OK && data != null) {
			// 拿到裁剪后的图片
			Bitmap croppedBitmap = data.getParcelableExtra("data");
			uploadFile = SDCardFileUtils.saveBitmapToFile(
					ChooseImagePop.CASH_IMAGE_PATH, croppedBitmap);
			startUpload(croppedBitmap);
		}
	}

	/**
	 * Shows the bitmap in its slot before the request is sent, so the preview stays even if the
	 * upload fails; only the success flag tells whether the server accepted it. A
	 * FileNotFoundException from uploadPictureAPI ends in a toast, and no request is made.
	 */
	private void startUpload(Bitmap bitmap) {
		// 上传到服务器
		setImageToView(bitmap);
		try {
			String loginName = AndroidUtils.getStringByKey(context, "loginName");
			asyAPI.uploadPictureAPI(loginName, String.valueOf(chooseType), uploadFile,uploadHandler);
		} catch (FileNotFoundException e) {
			tipsToast.showToast("图片文件不存在", 500);
			e.printStackTrace();
		}
	}

	private void setImageToView(Bitmap bitmap) {
		// Any chooseType outside 1 to 5 matches no case and leaves every view unchanged.
		switch ( chooseType ) {
			case IDCARD_FRONT:
				idcard_front_iamgeview.setImageBitmap(bitmap);
				break;
			case IDCARD_BACK:
				idcard_back_iamgeview.setImageBitmap(bitmap);
				break;
			case BANK_FRONT:
				bank_front_iamgeview.setImageBitmap(bitmap);
				break;
			case BANK_BACK:
				bank_back_iamgeview.setImageBitmap(bitmap);
				break;
			case MAN_CARD:
				man_card_iamgeview.setImageBitmap(bitmap);
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finishView();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	private void finishView () {
		// With all five slots done the activity closes at once. Otherwise a dialog asks before
		// leaving: the positive button finishes, and the negative button's null listener just
		// closes the dialog.
		if ( success1 && success2 && success3 && success4 && success5 ) {
			finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("照片为审核必须材料！\n您未还未全部上传，是否退出？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.setNegativeButton("取消", null);
			builder.create().show();
		}
	}
	
	/**
	 * Shared by every upload. onStart shows the progress dialog, and both outcomes dismiss it.
	 */
	private TextHttpResponseHandler uploadHandler = new TextHttpResponseHandler() {
		
		@Override
		public void onSuccess(int arg0, Header[] arg1, String arg2) {
			asyAPI.dismissDialog();
			Logs.v("====arg2====="+arg2);
			// This local jsonObject hides the field of the same name. The server's msg is shown
			// whether res is "0" or not, but only "0" sets a flag.
			JSONObject jsonObject = JSON.parseObject(arg2);
			// The flag set belongs to the slot in chooseType when the reply arrives, not
			// necessarily the slot that started the upload.
			if ( jsonObject.getString("res").equals("0") ) {
				tipsToast.showToast(jsonObject.getString("msg"), 500);
				if ( chooseType == IDCARD_FRONT ) {
					success1 = true;
				} else if ( chooseType == IDCARD_BACK ) {
					success2 = true;
				} else if ( chooseType == BANK_FRONT ) {
					success3 = true;
				} else if ( chooseType == BANK_BACK ) {
					success4 = true;
				} else if ( chooseType == MAN_CARD ) {
					success5 = true;
				}
			} else {
				tipsToast.showToast(jsonObject.getString("msg"), 500);
			}
		}
		
		@Override
		public void onFailure(int arg0, Header[] arg1, String arg2,
				Throwable arg3) {
			// A failed request only logs the body, and the slot's flag stays as it was.
			asyAPI.dismissDialog();
			Logs.v("====onFailure====="+arg2);
		}
		
		@Override
		public void onStart() {
			asyAPI.setDialogMessage("上传中...");
			asyAPI.showDialog();
		}
	};
}
