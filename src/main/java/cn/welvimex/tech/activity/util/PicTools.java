package cn.welvimex.tech.activity.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PicTools {
	/**
	 * Draws the laid-out view into a new ARGB_8888 bitmap of its size; null while it has no size.
	 */
	public static Bitmap createViewBitmap(View view) {
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * A copy of the view's drawing cache; null when there is none (the view has no size).
	 */
	public static Bitmap getViewBitmap(View view) {
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap cache = view.getDrawingCache();
		Bitmap bitmap = cache == null ? null : Bitmap.createBitmap(cache);
		view.destroyDrawingCache();
		view.setDrawingCacheEnabled(false);
		return bitmap;
	}

	/**
	 * Writes the bitmap to path as a 24-bit BMP file (rows bottom-up, each padded to 4 bytes).
	 */
	public static void saveBmp(Bitmap bitmap, String path) throws IOException {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int rowSize = (w * 3 + 3) / 4 * 4;
		int imageSize = rowSize * h;
		DataOutputStream out = new DataOutputStream(new FileOutputStream(path));
		try {
			// BITMAPFILEHEADER and BITMAPINFOHEADER; BMP numbers are little-endian.
			out.writeShort(0x424D);
			out.writeInt(Integer.reverseBytes(54 + imageSize));
			out.writeInt(0);
			out.writeInt(Integer.reverseBytes(54));
			out.writeInt(Integer.reverseBytes(40));
			out.writeInt(Integer.reverseBytes(w));
			out.writeInt(Integer.reverseBytes(h));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeShort(Short.reverseBytes((short) 24));
			out.writeInt(0);
			out.writeInt(Integer.reverseBytes(imageSize));
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(0);
			byte[] row = new byte[rowSize];
			for (int y = h - 1; y >= 0; y--) {
				for (int x = 0; x < w; x++) {
					int pixel = bitmap.getPixel(x, y);
					row[x * 3] = (byte) pixel;
					row[x * 3 + 1] = (byte) (pixel >> 8);
					row[x * 3 + 2] = (byte) (pixel >> 16);
				}
				out.write(row);
			}
		} finally {
			out.close();
		}
	}
}
