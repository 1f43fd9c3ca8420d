/*
 * Runs Alipay payments from PayTreasureActivity and checks the result text, the host's balances,
 * orders and slips, and the local purchase table. A QR payment is completed by fetching the
 * decoded QR text with the buyer appended, as the buyer's side; a barcode payment hands
 * CaptureActivity a generated QR image through the capture.frame property. Cancel and refund go
 * through AlipayUndoActivity and its confirm dialog. The host keeps amounts in cents, so 12.34
 * becomes 1234.
 */
package cn.welvimex.tech.activity.ui.alipay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.welvimex.tech.AppTestBase;
import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.util.AndroidUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zxing.activity.CaptureActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 22-24: Alipay QR and barcode payments, cancel and refund, against the host stand-in. */
public class AlipayTest extends AppTestBase {
	private static final String BUYER1 = "buyer1@example.com", CODE1 = "286000000000000001";

	@Test
	public void qrPaidByTheBuyerIsFoundByTheQueryAndItsSlipUploaded() throws Exception {
		long before = host.buyerBalance(BUYER1);
		// Counting slips before the sale lets the new slip be found at index slips afterwards.
		int slips = host.tickets().size();
		click(treasure(), R.id.scan_pay_btn);
		ScanPayActivity scan = next(ScanPayActivity.class, 2000);
		type(scan, R.id.amount, "12.34");
		click(scan, R.id.confirm_btn);
		waitUntil("QR shown", 10000, () -> scan.findViewById(R.id.query_layout).getVisibility() == View.VISIBLE);
		// The shown QR is decoded from the ImageView's bitmap; fetching its text plus BUYER1 and
		// getting HTTP 200 is the buyer paying.
		String qr = decode(((BitmapDrawable) ((ImageView) scan.findViewById(R.id.qr_code)).getDrawable()).getBitmap());
		HttpURLConnection page = (HttpURLConnection) new URL(qr + BUYER1).openConnection();
		assertEquals(200, page.getResponseCode());
		page.getInputStream().close();
		// The query is pressed only after the buyer has paid, so it finds the order paid.
		click(scan, R.id.query);
		PayResultActivity result = next(PayResultActivity.class, 10000);
		assertEquals("交易成功", text(result, R.id.scan_pay_result));
		assertEquals(before - 1234, host.buyerBalance(BUYER1));
		click(result, R.id.confirm_btn);
		next(AlipaySaleSlipActivity.class, 2000);
		waitUntil("slip uploaded", 15000, () -> host.tickets().size() > slips);
		// The uploaded slip's trace_no must equal the order number the app saved under
		// alipayOrderNum.
		assertEquals(AndroidUtils.getStringByKey(app, "alipayOrderNum"), host.tickets().get(slips).get("trace_no"));
	}

	@Test
	public void barcodeScannedFromTheBuyersCodeIsPaidAndItsSlipUploaded() throws Exception {
		long before = host.buyerBalance(BUYER1);
		int slips = host.tickets().size();
		PayResultActivity result = barcodePay(treasure(), CODE1, "5.00");
		assertEquals("交易成功", text(result, R.id.scan_pay_result));
		assertEquals(before - 500, host.buyerBalance(BUYER1));
		click(result, R.id.confirm_btn);
		// The amount is shown after RMB and an ideographic space.
		assertEquals("RMB　5.00", text(next(AlipaySaleSlipActivity.class, 2000), R.id.sale_amount_text));
		waitUntil("slip uploaded", 15000, () -> host.tickets().size() > slips);
	}

	@Test
	public void cancelAndRefundCreditTheBuyer() throws Exception {
		long before = host.buyerBalance(BUYER1);
		PayTreasureActivity treasure = treasure();
		barcodePay(treasure, CODE1, "5.00");
		// Each barcodePay overwrites alipayOrderNum, so it is read right after each payment: the
		// first order is cancelled, the second partly refunded.
		String cancelled = AndroidUtils.getStringByKey(app, "alipayOrderNum");
		barcodePay(treasure, CODE1, "3.00");
		String refunded = AndroidUtils.getStringByKey(app, "alipayOrderNum");
		undo(treasure, R.id.tool_alipay_undo_btn, cancelled).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("交易成功", text(next(PayResultActivity.class, 10000), R.id.scan_pay_result));
		AlertDialog refund = undo(treasure, R.id.tool_alipay_refund_btn, refunded);
		((EditText) refund.findViewById(R.id.refund_amount)).setText("1.00");
		refund.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("交易成功", text(next(PayResultActivity.class, 10000), R.id.scan_pay_result));
		// Worked: 5.00 and 3.00 paid, 5.00 cancelled, 1.00 refunded, so the buyer is down 300 -
		// 100 = 200 cents.
		assertEquals(before - 200, host.buyerBalance(BUYER1));
		// The host and the local purchase table each keep their own state codes; 100 is the 1.00
		// refund in cents.
		assertEquals("09", host.order(cancelled).state);
		assertEquals(100, host.order(refunded).refunded);
		assertEquals("2", PosApplication.getDataHelper(app).getPurchaseDao().queryForId(cancelled).getState());
		assertEquals("3", PosApplication.getDataHelper(app).getPurchaseDao().queryForId(refunded).getState());
	}

	@Test
	public void buyerWhoCannotPayGetsTheHostsRefusal() throws Exception {
		PayResultActivity result = barcodePay(treasure(), "286000000000000002", "5.00");
		assertEquals("买家银行卡余额不足", text(result, R.id.scan_pay_result));
		assertEquals(100, host.buyerBalance("buyer2@example.com"));
	}

	private PayTreasureActivity treasure() {
		// Each Alipay test starts from a signed-in tool screen and opens PayTreasureActivity with
		// tool_btn_2_2.
		click(signedIn(5), R.id.tool_btn_2_2);
		return next(PayTreasureActivity.class, 2000);
	}

	/** Pays by barcode: the scanner's frame is a PNG of the buyer's code as a QR image. */
	private PayResultActivity barcodePay(PayTreasureActivity treasure, String code, String amount) throws Exception {
		click(treasure, R.id.barcode_pay_btn);
		BarcodePayActivity pay = next(BarcodePayActivity.class, 2000);
		type(pay, R.id.amount, amount);
		// The code becomes a 200x200 QR matrix, painted black (0) for set modules and white
		// (0xffffff) otherwise.
		BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				image.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
			}
		}
		File frame = File.createTempFile("code", ".png");
		frame.deleteOnExit();
		ImageIO.write(image, "png", frame);
		// The property names the PNG the capture screen is to read as its frame; it stays set
		// after this call.
		System.setProperty("capture.frame", frame.getPath());
		click(pay, R.id.confirm_btn);
		Intent scan = shadowOf(pay).getNextStartedActivityForResult().intent;
		// The scan intent is run in a real CaptureActivity, and its result code and data are
		// handed back to the pay screen as the scanner's answer.
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		shadowOf(pay).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		return next(PayResultActivity.class, 10000);
	}

	/** Finds the order on the cancel or refund screen and opens its confirm dialog. */
	private AlertDialog undo(PayTreasureActivity treasure, int button, String orderNo) {
		click(treasure, button);
		AlipayUndoActivity undo = next(AlipayUndoActivity.class, 2000);
		type(undo, R.id.order_num_input, orderNo);
		click(undo, R.id.search);
		// The history entry found by the search opens the confirm dialog, taken as the latest
		// AlertDialog.
		click(undo, R.id.history);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String decode(Bitmap qr) throws Exception {
		// Pixels are read row by row with a stride of the width, then decoded as luminance by
		// ZXing's multi-format reader.
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
	}
}
