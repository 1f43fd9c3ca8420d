/*
 * Turns a bitmap into PNG bytes through one shared instance.
 */
package cn.welvimex.tech.activity.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class FormatTools {
	private static FormatTools instance = new FormatTools();

	public static FormatTools getInstance() {
		return instance;
	}

	/** The bitmap as PNG bytes. */
	public byte[] Bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect on the bytes.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
