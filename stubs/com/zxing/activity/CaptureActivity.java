/*
 * Stand-in for the zxing Android sample's scanner screen com.zxing.activity.CaptureActivity, which
 * BarcodePayActivity starts for a result. Its "camera frame" is an image file (PNG/JPG) whose path
 * is the system property capture.frame; the frame is shown in preview_view and decoded with zxing
 * core. A code found returns RESULT_OK with the extra "result"; with no frame or no code in it the
 * screen stays, as a camera would, until btn_cancel_scan returns RESULT_CANCELED.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import cn.welvimex.tech.R;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera);
        findViewById(R.id.btn_cancel_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Bitmap frame = BitmapFactory.decodeFile(System.getProperty("capture.frame", ""));
        if (frame == null) {
            return;
        }
        ((ImageView) findViewById(R.id.preview_view)).setImageBitmap(frame);
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText();
            Intent data = new Intent();
            data.putExtra("result", text);
            setResult(RESULT_OK, data);
            finish();
        } catch (NotFoundException e) {
            // no code in the frame: keep "scanning" until cancelled
        }
    }
}
