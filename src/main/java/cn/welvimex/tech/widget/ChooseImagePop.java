/*
 * A full-screen popup that offers the camera or the gallery as an image source. Each button starts
 * another activity for result with a public request code and then dismisses the popup. The host
 * activity's onActivityResult has to match CAMERA_CODE or ALBUM_CODE; for a photo, it reads the
 * file name from getImageName. startCrop is a separate step the host calls with a file path, and
 * the crop result comes back under the code it passes.
 */
package cn.welvimex.tech.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.PopupWindow;

import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.activity.util.SDCardFileUtils;
import cn.welvimex.tech.activity.util.Utility;
import cn.welvimex.tech.controller.Constant;

import java.io.File;

public class ChooseImagePop extends PopupWindow implements OnClickListener {


    /**
     * Request codes returned to the host activity's onActivityResult; they must not clash with
     * other request codes that activity uses.
     */
    public static final int CAMERA_CODE = 1002144;
    public static final int ALBUM_CODE = 1002145;
    public static final int CROP_CODE = 1002146;
    /**
     * Folder for camera shots under the project folder; captureImage creates it when it is
     * missing.
     */
    public static final String CASH = Constant.PROJECT_FOLDER_PATH + "cash" + File.separator;

    public static final String CASH_IMAGE_PATH = CASH + "cash.jpg";

    private Activity activity;
    private String imageName;

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public ChooseImagePop(Activity activity) {
        // No content view is passed here; initView installs it.
        super(null, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        Logs.v("=====new======");
        this.activity = activity;
        initView();
    }

    /**
     * Empty override, so outside calls cannot replace the layout; initView goes through
     * super.setContentView instead.
     */
    public void setContentView(View contentView) {

    }

    private void initView() {
        View popView = LayoutInflater.from(activity).inflate(R.layout.choose_image_pop_layout, null);
        popView.findViewById(R.id.album_btn).setOnClickListener(this);
        popView.findViewById(R.id.capture_photo_btn).setOnClickListener(this);
        popView.findViewById(R.id.choose_camare_lay).setOnClickListener(this);
        super.setContentView(popView);
        setAnimationStyle(R.style.popwin_anim_style);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.capture_photo_btn:
                captureImage();
                break;
            case R.id.album_btn:
                openAlbum();
                break;
            // Tapping the background layer only closes the popup; it then falls through to
            // default, which does nothing more.
            case R.id.choose_camare_lay:
                dismiss();
            default:
                break;
        }
    }

    public void showPopAtCenter(View view) {
        showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    private void captureImage() {
        // Whichever branch runs, including the catch, the popup is dismissed afterwards.
        if (SDCardFileUtils.avaiableSDCard()) {
            try {
                File dir = new File(CASH);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                new DateFormat();
                // Each shot gets a new name from newObjectId. It is kept in imageName, so after
                // the result the host finds the photo at CASH plus getImageName().
                imageName = Utility.newObjectId() + ".jpg";
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                File f = new File(dir, imageName);
                Uri u = Uri.fromFile(f);
                intent.putExtra("orientation", 0);
                // With EXTRA_OUTPUT set, the camera app writes the full image to this file.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
                intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_USER);
                activity.startActivityForResult(intent, CAMERA_CODE);
            } catch (ActivityNotFoundException e) {
                AndroidUtils.Toast(activity, "没有找到储存目录");
            }
        } else {
            AndroidUtils.Toast(activity, "没有储存卡");
        }
        if (isShowing()) {
            dismiss();
        }
    }

    private void openAlbum() {
        if (SDCardFileUtils.avaiableSDCard()) {
            // The chosen image's content URI comes back in the result intent under ALBUM_CODE.
            Intent picture = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            activity.startActivityForResult(picture, ALBUM_CODE);
        } else {
            AndroidUtils.Toast(activity, "没有储存卡");
        }
        if (isShowing()) {
            dismiss();
        }
    }

    /**
     * Uses the activity argument, not the field, to start the crop. The crop box is 4:3, and the
     * output is 400x300 when isLarge and 200x150 otherwise, both 4:3, so the output keeps the
     * box's shape.
     */
    public void startCrop(Activity activity, String imagePath, int code, boolean isLarge) {
        File f = new File(imagePath);

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(f), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 4);// 裁剪框比例，与输出大小相同
        intent.putExtra("aspectY", 3);
        intent.putExtra("outputX", (isLarge) ? 400 : 200);// 输出图片大小
        intent.putExtra("outputY", (isLarge) ? 300 : 150);
        intent.putExtra("scale", true);
        // Asks the crop activity to return the cropped bitmap inside the result intent.
        intent.putExtra("return-data", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        activity.startActivityForResult(intent, code);
    }
}
