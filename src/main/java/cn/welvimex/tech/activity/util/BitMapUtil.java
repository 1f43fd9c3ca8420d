package cn.welvimex.tech.activity.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.ImageView;

import java.io.IOException;

public class BitMapUtil {
	/** Longest side, in pixels, that compressImageFromFile decodes to at most about. */
	private static final int MAX_SIDE = 800;

	/** The rotation (0, 90, 180 or 270) the EXIF orientation of the file asks for. */
	public static int readPictureDegree(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Decodes the file scaled down by a power of two until its longest side is at most about
	 * MAX_SIDE; null when it is no image.
	 */
	public static Bitmap compressImageFromFile(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/** The bitmap turned by angle degrees; null for a null bitmap. */
	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** Shows the image file in the view; a missing or unreadable file leaves the view as it is. */
	public static void setImageView(String path, ImageView imageView) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
