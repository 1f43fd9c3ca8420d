/*
 * Drives the shop tab's tiles: the host's rate plans, the server address, the T0 sale history with
 * its slip and cash-out, the shop info, the reader choice and the about screen. Several tiles
 * first ask for a service code, which enterCode types into the latest AlertDialog.
 * ToolActivity.rateMode is static and would carry over between tests, so it is cleared before each
 * one. The rate query runs on the connected reader, so chooseRate is only called after signedIn.
 */
package cn.welvimex.tech.activity.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.welvimex.tech.AppTestBase;
import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.ui.main.PasswordActivity;
import cn.welvimex.tech.activity.ui.main.PayActivity;
import cn.welvimex.tech.activity.ui.main.RequestCardActivity;
import cn.welvimex.tech.activity.ui.main.SaleSlipActivity;
import cn.welvimex.tech.activity.ui.main.ShowImageActivity;
import cn.welvimex.tech.activity.ui.main.SignScreen;
import cn.welvimex.tech.activity.ui.main.ToolActivity;
import cn.welvimex.tech.activity.ui.main.Trading;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.activity.util.Template;
import cn.welvimex.tech.controller.Constant;
import cn.welvimex.tech.persistence.model.Purchase;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.sql.SQLException;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 19, 20 and 21: the shop tab. */
public class ShopActivityTest extends AppTestBase {

	@Before
	public void noRateChosen() {
		ToolActivity.rateMode = null;
	}

	@Test
	public void rateQueryListsTheHostsPlansAndKeepsTheChosenOne() {
		signedIn(5);
		// Place 1 is the second of the three plans; its mark and description are then checked.
		chooseRate(open(ShopActivity.class), 1);
		assertEquals("2", ToolActivity.rateMode.getMark());
		assertEquals("优惠费率 0.38%", ToolActivity.rateMode.getDescription());
		// After a plan is chosen isUpdateCheck is expected false, unlike after confirming the same
		// reader, where it stays true.
		assertFalse(Template.isUpdateCheck);
	}

	@Test
	public void serverAddressIsSetBehindTheServiceCode() {
		ShopActivity shop = open(ShopActivity.class);
		enterCode(shop, R.id.shop_set_ip_lay);
		SetIPActivity set = next(SetIPActivity.class, 2000);
		type(set, R.id.updata_param_ip_etext, "10.0.0.7");
		type(set, R.id.updata_param_port_etext, "9000");
		click(set, R.id.update_param_port_btn);
		assertEquals("10.0.0.7", AndroidUtils.getStringByKey(app, "ip"));
		assertEquals(9000, AndroidUtils.getIntByKey(app, "port"));
		assertEquals("http://10.0.0.7/app/", Constant.HOST_NEW);
		assertEquals("http://10.0.0.7", Constant.IMAGE_HOST);
		assertTrue(set.isFinishing());
	}

	@Test
	public void t0SaleIsListedItsSlipShownSavedAndCashedOut() throws Exception {
		signedIn(5);
		// Place 2, the third plan, is the one under which the sale below is marked T0 and cashed
		// out as kind t0.
		chooseRate(open(ShopActivity.class), 2);
		ToolActivity tool = signedIn(5);
		// The host's cash-out count before the sale is the index at which this sale's cash-out
		// will appear.
		int cashOuts = host.cashOuts().size();
		click(tool, R.id.tool_btn_1_1);
		pay(next(PayActivity.class, 2000), "12.34");
		next(RequestCardActivity.class, 2000);
		present("6222020000000001", false, "123456");
		enterPin(next(PasswordActivity.class, 10000), "123456");
		next(Trading.class, 2000);
		sign(next(SignScreen.class, 15000));
		next(SaleSlipActivity.class, 10000);
		// The history row and the slip image need the uploaded path, so the test waits for it
		// first.
		waitUntil("slip uploaded", 15000, () -> stored().getPath() != null);

		click(open(ShopActivity.class), R.id.shop_swipe_card_history);
		HistoryActivity history = next(HistoryActivity.class, 2000);
		ListView list = history.findViewById(R.id.more_history_list);
		// Asks the adapter for the first row directly, so no layout pass is needed.
		View row = list.getAdapter().getView(0, null, list);
		// The amount is preceded by full-width spaces, as the row shows it.
		assertEquals("　RMB　12.34", ((TextView) row.findViewById(R.id.item_history_money)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_history_is_t0_textview).getVisibility());
		list.performItemClick(row, 0, 0);
		ShowImageActivity slip = next(ShowImageActivity.class, 2000);
		Purchase purchase = stored();
		// The slip counts as loaded once ImageLoader's memory cache holds a bitmap for IMAGE_HOST
		// plus the purchase's path.
		waitUntil("slip image loaded", 10000, () -> !MemoryCacheUtils.findCachedBitmapsForImageUri(
				Constant.IMAGE_HOST + purchase.getPath(), ImageLoader.getInstance().getMemoryCache()).isEmpty());

		click(slip, R.id.topbar_operate_btn);
		// The save message is a custom toast, read through customToast; String.valueOf turns a
		// missing toast into "null", so the wait goes on until one appears.
		waitUntil("slip saved", 2000, () -> String.valueOf(customToast()).startsWith(slip.getString(R.string.save_success)));
		assertEquals(View.VISIBLE, slip.findViewById(R.id.show_image_get_money_btn).getVisibility());
		click(slip, R.id.show_image_get_money_btn);
		waitToast("请求提现成功！", 15000);
		Map<String, String> cashOut = host.cashOuts().get(cashOuts);
		// The cash-out refers to the sale by its data37, which it sends as trace_no.
		assertEquals(purchase.getData37(), cashOut.get("trace_no"));
		assertEquals("t0", cashOut.get("kind"));
	}

	@Test
	public void shopInfoShowsWhatTheSignInGot() {
		signedIn(5);
		ShopActivity shop = open(ShopActivity.class);
		enterCode(shop, R.id.shop_info_lay);
		ShopInfoActivity info = next(ShopInfoActivity.class, 2000);
		assertEquals("测试商户", text(info, R.id.shop_shop_name_text));
		assertEquals("123456789012345", text(info, R.id.shop_shop_number_text));
		assertEquals("12345678", text(info, R.id.shop_terminal_number_text));
	}

	@Test
	public void confirmingTheSameReaderKeepsTheSignIn() {
		signedIn(5);
		enterCode(open(ShopActivity.class), R.id.shop_set_device);
		click(next(ChooseDeviceActivity.class, 2000), R.id.choose_device_confirm_btn);
		// Confirming the same reader keeps the shop and terminal numbers from sign-in and keeps
		// isUpdateCheck true.
		assertEquals("123456789012345", Template.SHOP_NUM);
		assertEquals("12345678", Template.TERMINAL_NUM);
		assertTrue(Template.isUpdateCheck);
	}

	@Test
	public void aboutUsShowsTheVersion() {
		AndroidUtils.saveStringByKey(app, "versionName", "1.0");
		click(open(ShopActivity.class), R.id.shop_about_us_lay);
		AboutUsActivity about = next(AboutUsActivity.class, 2000);
		assertEquals(about.getString(R.string.version_name) + "1.0", text(about, R.id.title));
	}

	/** Queries the rates of the connected reader and chooses the plan at that place of the list. */
	private static void chooseRate(ShopActivity shop, int place) {
		click(shop, R.id.shop_set_rate);
		// The plan list comes from the host, so the test waits for both the dialog and its list
		// view.
		waitUntil("rate list", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		AlertDialog rates = ShadowAlertDialog.getLatestAlertDialog();
		// The host is expected to offer three plans.
		assertEquals(3, shadowOf(rates).getItems().length);
		shadowOf(rates).clickOnItem(place);
		rates.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper until idle, so that the positive button's work is done before the
		// caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a tile that asks for the service code, and enters it. */
	private static void enterCode(ShopActivity shop, int tile) {
		click(shop, tile);
		// The code dialog is taken to be the latest AlertDialog, with an EditText as its view.
		AlertDialog code = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(code).getView()).setText("123456");
		code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * The first stored purchase; the test that uses this makes only one sale.
	 */
	private Purchase stored() {
		try {
			return PosApplication.getDataHelper(app).getPurchaseDao().queryForAll().get(0);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gives null while no toast has been shown, and otherwise the text of the custom toast's
	 * tvTextToast.
	 */
	private static String customToast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.tvTextToast)).getText().toString();
	}
}
