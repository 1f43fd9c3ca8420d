/*
 * Captures a handwritten signature on a transaction screen and hands the saved image to the sale
 * slip screen. The amount comes from PosApplication, and the drawing view sits inside a
 * FrameLayout with a code label beneath it. On confirm, the whole area is rendered to a bitmap,
 * saved as a .bmp file, and the result is posted through a Handler. That handler then shows a
 * fixed dialog whose OK button opens SaleSlipActivity. The static ElectronWriteName.signStatus
 * flag gates confirmation; clearing and success both reset it.
 */
package cn.welvimex.tech.activity.ui.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvimex.tech.AppConfig;
import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.activity.util.PicTools;
import cn.welvimex.tech.activity.util.SDCardFileUtils;
import cn.welvimex.tech.activity.util.Template;
import cn.welvimex.tech.activity.util.Tools;
import cn.welvimex.tech.activity.util.Utility;
import cn.welvimex.tech.controller.Constant;
import cn.welvimex.tech.entity.MyPoint;
import cn.welvimex.tech.widget.CustomToast;
import cn.welvimex.tech.widget.ElectronWriteName;

import java.util.Random;

/**
 * 签名入口
 */
public class SignScreen extends Activity implements View.OnClickListener {
	private static final String TAG = SignScreen.class.getSimpleName();
	/**
	 * Message codes for handler: -1 means no usable signature, 1 means the image was saved.
	 */
	private static final int NO_SIGNAGUTER = -1;
	private static final int SIGN_SUCCESS = 1;
	/**签名区域*/
	private FrameLayout signArea = null;
	/**签名视图*/
	private ElectronWriteName drawname = null;
	/**清除按钮*/
	private Button clearBtn;
	/**完成按钮*/
	private Button okBtn;
	/**返回*/
	private String data37;

	private CustomToast tipsToast;
	/**
	 * Progress dialog shown while saving; it is dismissed by the handler, by showDialog and by
	 * finish.
	 */
	private Dialog dialog;

	/**
	 * Holds only the generated file name, not the folder; it stays null until takeScreenShot saves
	 * a bitmap.
	 */
	private String srcmapPath;
	private TextView amountView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_layout);
		PosApplication.getInstance().addActivity(this);
		Intent intent = getIntent();
		// The launching intent must carry extras; without them getExtras() returns null and this
		// line throws.
		data37= intent.getExtras().getString("data37");
		setupViews();

	}

	/**签名标签区域**/
	private RelativeLayout signAreaHeader;
	/**签名坐标*/
	private MyPoint leftTop;
	private MyPoint rigthBottom;
	/**签名区域提示*/
	private TextView signTips;
	/**验证码*/
	private String uniqueCode;
	/**
	 * getUniqueCode runs before the touch listener is attached, so the first touch already has a
	 * code to display.
	 */
	private void setupViews(){
		signAreaHeader=(RelativeLayout) findViewById(R.id.sign_label);
		leftTop=new MyPoint();
		rigthBottom=new MyPoint();
		dialog=Tools.getMyDialog(getString(R.string.submiting), this);
		tipsToast=new CustomToast(this, R.drawable.ic_tips);
		signTips=(TextView) findViewById(R.id.sign_tips);
		amountView=(TextView) findViewById(R.id.amount);
		amountView.setText(PosApplication.getInstance().getAmount());
		drawname = (ElectronWriteName)findViewById(R.id.electron_write);
		getUniqueCode();
		signArea =(FrameLayout) findViewById(R.id.sign_area);
        // On every touch, the label shows the code and its rectangle is recomputed in the drawing
        // view's coordinates. Window x is shifted by 15dp, and y loses the header height, status
        // bar height and 10dp. Example: location (100,400), header 60, status bar 50, density 2
        // gives leftTop (70,270); a 200x40 label gives rightBottom (270,310). Returning false lets
        // the view still receive the event for drawing.
        drawname.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				signTips.setTextColor(Color.BLACK);
				signTips.setText(uniqueCode);
				int[] location = new int[2];
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				int statusBarHeight = frame.top;
				signTips.getLocationInWindow(location);
				leftTop.setPointX(location[0]-dip2px(15));
				leftTop.setPointY(location[1]-signAreaHeader.getHeight()-statusBarHeight-dip2px(10));
				rigthBottom.setPointX(location[0]-dip2px(15)+signTips.getWidth());
				rigthBottom.setPointY(location[1]-signAreaHeader.getHeight()-statusBarHeight-dip2px(10)+signTips.getHeight());
				AppConfig.i(TAG, "leftTop:("+leftTop.getPointX()+","+leftTop.getPointY()+")");
				AppConfig.i(TAG, "rigthBottom:("+rigthBottom.getPointX()+","+rigthBottom.getPointY()+")");
				drawname.setLeftTopPoint(leftTop);
				drawname.setRightBottomPoint(rigthBottom);
				return false;
			}
		});
		
		
		clearBtn = (Button) findViewById(R.id.clear);
		clearBtn.setOnClickListener(this);
		okBtn=(Button)findViewById(R.id.sign_sure);
		okBtn.setOnClickListener(this);
	}
	
	/**
	 * 生成验证码
	 */
	private void getUniqueCode(){
		uniqueCode=generateRandom(8);
		// The label text is Template.TRACK_NUM, and this is the value both touch listeners
		// display.
		uniqueCode=Template.TRACK_NUM;
	}
	
	/**可以生成验证码的全部数字*/
	public static final String allChar = "0123456789";  
	/**
	 * 生成随机字符串
	 * @param length 长度
	 * @return
	 */
    public static String generateRandom(int length) {  
        // Builds length digits, each picked uniformly from allChar; a length of zero or less
        // yields an empty string.
        StringBuffer sb = new StringBuffer();  
        Random random = new Random();  
        for (int i = 0; i < length; i++) {  
            sb.append(allChar.charAt(random.nextInt(allChar.length())));  
        }  
        return sb.toString();  
    }  

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed, so they have no effect on this screen.
		if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN||keyCode==KeyEvent.KEYCODE_VOLUME_UP)
			return true;//拦截音量键
		// Back shows a reminder to sign and reports the key as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			tipsToast.showToast(getString(R.string.no_sign), 500l);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.sign_sure:
			// Confirm works only after signStatus is set, which presumably happens when strokes
			// are drawn. takeScreenShot posts its own result, so only a thrown exception is
			// reported from here.
			if(ElectronWriteName.signStatus){
				dialog.show();
				Message msg = new Message();
				try {
					takeScreenShot(signArea);
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = NO_SIGNAGUTER;
					handler.sendMessage(msg);
				}
			} else {
				tipsToast.showToast(getString(R.string.resign_tips), 500l);
			}
			break;
		case R.id.clear:
			invalidateLayoout();
			break;
		default:
			break;
		}
	}

	/**
	 * The Handler is built on the main thread, so results posted from onClick are processed after
	 * the click returns.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case NO_SIGNAGUTER:
				dialog.dismiss();
				tipsToast.showToast(getString(R.string.plz_sign), 500L);
				break;
			case SIGN_SUCCESS :
				//签名成功，带回签名图片路径			
				showDialog(getString(R.string.sign_success));
				break;
			}
		};
	};

	@Override
	public void finish() {
		// The progress dialog is dismissed first so its window does not outlive the activity.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		super.finish();
	}

	/**
	 * 重绘签名区域<br>
	 * 清除所有的签名
	 */
	private void invalidateLayoout() {
		// Clearing replaces the drawing view instead of erasing it. All children are removed, then
		// the label is re-added before the new view so the view stacks above it. The flag is reset
		// so confirm again needs fresh strokes.
		if (drawname != null) {
			drawname = null;
			signArea.removeAllViews();
			drawname = new ElectronWriteName(SignScreen.this);
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			linearParams.setMargins(0, 0, 0, 5);
			drawname.setLayoutParams(linearParams);
			signArea.addView(signTips);
			signTips.setVisibility(View.VISIBLE);
			signArea.addView(drawname);
			ElectronWriteName.signStatus = false;

			// The new view needs the same listener as in setupViews, because the old listener was
			// attached to the discarded view.
			drawname.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					signTips.setTextColor(Color.BLACK);
					signTips.setText(uniqueCode);
					int[] location = new int[2];
					Rect frame = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
					int statusBarHeight = frame.top;
					signTips.getLocationInWindow(location);
					leftTop.setPointX(location[0]-dip2px(15));
					leftTop.setPointY(location[1]-signAreaHeader.getHeight()-statusBarHeight-dip2px(10));
					rigthBottom.setPointX(location[0]-dip2px(15)+signTips.getWidth());
					rigthBottom.setPointY(location[1]-signAreaHeader.getHeight()-statusBarHeight-dip2px(10)+signTips.getHeight());
					AppConfig.i(TAG, "leftTop:("+leftTop.getPointX()+","+leftTop.getPointY()+")");
					AppConfig.i(TAG, "rigthBottom:("+rigthBottom.getPointX()+","+rigthBottom.getPointY()+")");
					drawname.setLeftTopPoint(leftTop);
					drawname.setRightBottomPoint(rigthBottom);
					return false;
				}
			});
			signArea.invalidate();
		}
	}

	private void showDialog(String message) {
		dialog.dismiss();
		// Resetting the flag here means a second confirm requires signing again.
		ElectronWriteName.signStatus = false;
		// 创建提示弹框对象
		LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.dialog_content, null);
		// 导入布局中的内容
		TextView tvDialogContent = (TextView) view.findViewById(R.id.dialog_content_tv);
		// 给控件赋值
		tvDialogContent.setText(message);
		// The dialog is not cancelable, so OK is the only way out and always leads to back().
		new AlertDialog.Builder(SignScreen.this)
		// 设置dialog的标题，是dialog界面的头部
				.setCustomTitle(view)
				// 点击事件以外的区域触发无效
				.setCancelable(false)
				.setPositiveButton(getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						back();
					}
				}).show();
	}

	/**
	 * 重定向，调转回打印单
	 */
	private void back() {
		Intent intent=new Intent();
		intent.setClass(this, SaleSlipActivity.class);
		intent.putExtra("data37", data37);
		intent.putExtra("image", srcmapPath);
		startActivity(intent);	
		// This activity is left running; only the new screen is started and the shared flag
		// cleared.
		RequestCardActivity.requestCardOnStop=false;		
	}

	public void takeScreenShot(final View view) throws Exception {
		// The whole signArea is rendered, including the code label and the strokes.
		Bitmap bitmap = PicTools.getViewBitmap(view);
		if(bitmap==null){
			Message msg = new Message();
			msg.what = NO_SIGNAGUTER;
			handler.sendMessage(msg);
		}else{
			Logs.v("------------bitmap==null---------" + (bitmap == null));
			// The file name is a new object id plus .bmp, so each save writes a separate file.
			srcmapPath=Utility.newObjectId() + ".bmp";
			// Saved at quality 80 under Constant.PROJECT_FOLDER_PATH; an exception here reaches
			// onClick, which reports failure.
			SDCardFileUtils.saveBitmapLocal(Constant.PROJECT_FOLDER_PATH , srcmapPath, bitmap , 80);
			Message msg = new Message();
			msg.what = SIGN_SUCCESS;
			handler.sendMessage(msg);
		}
    }
	
	/** 根据手机的分辨率从 dp 的单位 转成为 px(像素) */
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel; for example, 15dp at density 1.5 gives 22.5+0.5, which
		// truncates to 23.
		return (int) (dpValue * scale + 0.5f);
	}

}
