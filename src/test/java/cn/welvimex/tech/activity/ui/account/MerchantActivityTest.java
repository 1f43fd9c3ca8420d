/*
 * Covers the merchant flow: the application form opened from AccountActivity, the five-photo
 * upload screen and the review query. Each test runs as login "test" with external storage
 * mounted, set up before it runs. Records are read back through host.merchant and host.photos, so
 * the assertions check what reached the server, not only the screen. The photo tests feed the app
 * pictures through Robolectric's activity-result and content-resolver shadows, with photo,
 * mediaStore and documents playing the camera, the album and a photos app.
 */
package cn.welvimex.tech.activity.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.ImageView;
import android.widget.Spinner;

import cn.welvimex.tech.AppTestBase;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.ui.main.ToolActivity;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.activity.util.Template;
import cn.welvimex.tech.controller.Constant;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9-11: merchant application, its five photos and the review result. */
public class MerchantActivityTest extends AppTestBase {

	/**
	 * Runs before every test: the host lookups below all key on the name "test", and storage is
	 * marked mounted for the tests that write pictures under getExternalFilesDir.
	 */
	@Before
	public void loggedInWithStorage() {
		AndroidUtils.saveStringByKey(app, "loginName", "test");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void merchantApplicationIsAddedThenEdited() {
		// Reader type 5 is set on the shared Constant before the tool screen connects, and the
		// test waits for Template.isConnected because the form's SN field is expected to hold
		// Template.SN_NUM.
		Constant.SWIPE_DEVICE_TYPE = 5;
		click(open(ToolActivity.class), R.id.tool_btn_3_1);
		waitUntil("reader connected", 10000, () -> Template.isConnected);
		AccountActivity account = open(AccountActivity.class);
		click(account, R.id.account_add_merchant_btn);
		MerchantActivity add = next(MerchantActivity.class, 2000);
		assertEquals(Template.SN_NUM, text(add, R.id.upload_merchant_sn_edittext));
		type(add, R.id.upload_merchant_name_edittext, "测试商户");
		type(add, R.id.upload_merchant_tel_edittext, "13800000000");
		((Spinner) add.findViewById(R.id.upload_merchant_t0_spinner)).setSelection(1);
		type(add, R.id.upload_merchant_legalname_edittext, "张三");
		type(add, R.id.upload_merchant_id_num_edittext, "11010119900307123X");
		type(add, R.id.upload_merchant_id_addr_edittext, "北京市东城区");
		type(add, R.id.upload_merchant_bank_msg_edittext, "工商银行北京分行");
		type(add, R.id.upload_merchant_bank_name_edittext, "张三");
		type(add, R.id.upload_merchant_bank_num_edittext, "6222020000000001");
		// Confirming is expected to lead to UploadImageActivity; the host record is then checked,
		// with t0 "1" matching spinner position 1 chosen above.
		click(add, R.id.upload_merchant_confirm_btn);
		next(UploadImageActivity.class, 10000);
		Map<String, String> added = host.merchant("test");
		assertEquals("测试商户", added.get("name"));
		assertEquals("1", added.get("t0"));
		assertEquals(Template.SN_NUM, added.get("SN"));

		// The same AccountActivity is reused; the edit form's fields are filled after it opens, so
		// the test waits for the bank number before checking the spinner and retyping the name.
		click(account, R.id.account_edit_merchant_btn);
		MerchantActivity edit = next(MerchantActivity.class, 2000);
		waitUntil("form filled", 10000, () -> text(edit, R.id.upload_merchant_bank_num_edittext).equals("6222020000000001"));
		assertEquals(1, ((Spinner) edit.findViewById(R.id.upload_merchant_t0_spinner)).getSelectedItemPosition());
		type(edit, R.id.upload_merchant_name_edittext, "测试商户二店");
		click(edit, R.id.upload_merchant_confirm_btn);
		next(UploadImageActivity.class, 10000);
		// Only the name was retyped, so the ID number stored before must still be there.
		assertEquals("测试商户二店", host.merchant("test").get("name"));
		assertEquals("11010119900307123X", host.merchant("test").get("number"));
	}

	@Test
	public void fivePhotosAreScaledAndUploaded() throws Exception {
		UploadImageActivity upload = open(UploadImageActivity.class);
		// slots and views are parallel arrays: index i is the tap target and the preview of photo
		// i, which the host stores under key i+1.
		int[] slots = { R.id.upload_image_idcard_front_lay, R.id.upload_image_idcard_back_lay, R.id.upload_image_bank_front_lay,
				R.id.upload_image_bank_back_lay, R.id.upload_image_man_card_lay };
		int[] views = { R.id.upload_image_idcard_front_iamgeview, R.id.upload_image_idcard_back_iamgeview,
				R.id.upload_image_bank_front_iamgeview, R.id.upload_image_bank_back_iamgeview, R.id.upload_image_man_card_iamgeview };
		// One 1600x1200 album picture serves every album pick, since the media store registered
		// next answers any query with its path.
		File album = new File(app.getExternalFilesDir(null), "album.jpg");
		photo(album);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore(album.getPath()));
		for (int i = 0; i < 5; i++) {
			// Toasts and the preview are cleared each round so the toast wait and getDrawable
			// check only see this round's upload.
			ShadowToast.reset();
			((ImageView) upload.findViewById(views[i])).setImageDrawable(null);
			click(upload, slots[i]);
			// Indexes 0, 2 and 4 take the camera and 1 and 3 the album, so both sources are
			// exercised.
			boolean camera = i % 2 == 0;
			shadowOf(app).getLatestPopupWindow().getContentView().findViewById(camera ? R.id.capture_photo_btn : R.id.album_btn).performClick();
			IntentForResult asked = shadowOf(upload).getNextStartedActivityForResult();
			Intent answer = null;
			if (camera) {
				// For the camera the picture is written to the app's own EXTRA_OUTPUT Uri and the
				// result carries no data.
				photo(new File(((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
			} else {
				// For the album the result carries a media-store Uri, which the registered
				// provider resolves to album.jpg.
				answer = new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
			}
			shadowOf(upload).receiveResult(asked.intent, Activity.RESULT_OK, answer);
			waitToast("上传成功", 15000);
			assertNotNull(((ImageView) upload.findViewById(views[i])).getDrawable());
			String path = host.photos("test").get("" + (i + 1));
			// Each stored picture must be 800 pixels wide, half the 1600-pixel source, checked on
			// the bytes the host holds.
			assertEquals(800, ImageIO.read(new ByteArrayInputStream(host.file(path))).getWidth());
		}
		assertEquals(5, host.photos("test").size());
		// With all five photos on the host, confirm closes the upload screen.
		click(upload, R.id.upload_iamge_confirm_btn);
		assertTrue(upload.isFinishing());
	}

	@Test
	public void albumPickWithoutAFilePathIsRefusedOnScreen() {
		UploadImageActivity upload = open(UploadImageActivity.class);
		// This provider gives only a display name, so the picked Uri yields no file path and the
		// test expects the read-failure toast instead of an upload.
		ShadowContentResolver.registerProviderInternal("photos.example", documents());
		click(upload, R.id.upload_image_idcard_front_lay);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.album_btn).performClick();
		IntentForResult asked = shadowOf(upload).getNextStartedActivityForResult();
		shadowOf(upload).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos.example/1")));
		waitToast("读取图片失败", 2000);
	}

	@Test
	public void reviewShowsTheServersVerdict() {
		Map<String, String> photos = host.photos("test");
		// The verdict is derived from what the host holds now, so the test holds in any run order:
		// no merchant gives 未提交商户资料, keys 1 to 5 all present gives the waiting text, and e.g. keys
		// 1, 2 and 4 give 缺少第3、5张.
		String missing = IntStream.rangeClosed(1, 5).mapToObj(String::valueOf)
				.filter(k -> photos == null || !photos.containsKey(k)).collect(Collectors.joining("、"));
		String verdict = host.merchant("test") == null ? "未提交商户资料"
				: missing.isEmpty() ? "资料已提交，等待审核" : "照片未上传完整，缺少第" + missing + "张";
		click(open(AccountActivity.class), R.id.account_query_check_result_btn);
		waitToast(verdict, 10000);
	}

	/** What the camera or the phone's album holds: a 1600x1200 JPEG. */
	private static void photo(File f) throws Exception {
		// Parent folders are created first because the camera's output path may point into one
		// that does not exist yet; the pixels are all zero, a black picture.
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", f);
	}

	/** The media store as the album answers it: every row has the picked picture's file. */
	private static ContentProvider mediaStore(final String file) {
		return new ContentProvider() {
			public boolean onCreate() { return true; }
			// Each query gives one row whose first column holds the file path, whatever that
			// column is named; insert, delete and update change nothing.
			public Cursor query(Uri u, String[] columns, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(columns);
				c.addRow(new Object[] { file });
				return c;
			}
			public String getType(Uri u) { return "image/jpeg"; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		};
	}

	/** A photos app's provider as it answers the album: the picture's name, no file path. */
	private static ContentProvider documents() {
		return new ContentProvider() {
			public boolean onCreate() { return true; }
			// Each query gives one DISPLAY_NAME row, whatever columns were asked for.
			public Cursor query(Uri u, String[] columns, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
				c.addRow(new Object[] { "1.jpg" });
				return c;
			}
			public String getType(Uri u) { return "image/jpeg"; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		};
	}
}
