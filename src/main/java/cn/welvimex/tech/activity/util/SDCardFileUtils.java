package cn.welvimex.tech.activity.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class SDCardFileUtils {
	public static boolean avaiableSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Saves the bitmap as PNG (which keeps a transparent background) to dir + fileName, creating
	 * dir. quality is passed on, though PNG ignores it. Returns false for a null bitmap or a failed
	 * write.
	 */
	public static boolean saveBitmapLocal(String dir, String fileName, Bitmap bitmap, int quality) {
		if (bitmap == null) {
			return false;
		}
		try {
			new File(dir).mkdirs();
			FileOutputStream out = new FileOutputStream(dir + fileName);
			bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Saves the bitmap as JPEG to filePath, creating its folder. Returns the file, or null for a
	 * null bitmap or a failed write.
	 */
	public static File saveBitmapToFile(String filePath, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		File file = new File(filePath);
		try {
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Deletes the folder and everything in it; a missing folder is ignored. */
	public static void delFolder(String path) {
		delete(new File(path));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
