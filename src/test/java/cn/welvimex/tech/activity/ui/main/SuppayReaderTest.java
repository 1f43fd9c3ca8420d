/*
 * Runs sale, balance and void with reader type 3. With this reader the PIN goes to present instead
 * of a PasswordActivity, and SwipeResultActivity comes before Trading. sale signs in, types the
 * amount and hands over to read; the balance and void tests call read directly after their own
 * tile. Before each test, one Bluetooth device is set as bonded and BLUETOOTH_CONNECT is granted,
 * which the connect tile expects.
 */
package cn.welvimex.tech.activity.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.view.View;

import cn.welvimex.tech.AppTestBase;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.util.ErrorType;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

/** Jobs 16-18 with the Suppay reader (type 3): the cardholder types the PIN on the reader. */
public class SuppayReaderTest extends AppTestBase {
	/**
	 * MAG is always presented as a magstripe card and CHIP as a chip card.
	 */
	private static final String MAG = "6222020000000001", CHIP = "6222020000000003";

	/** The reader is paired, as ToolActivity's connect tile expects. */
	@Before
	public void pairReader() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A single bonded device is all the connect tile needs.
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
	}

	@Test
	public void magstripeSaleIsDebitedAndItsSlipUploaded() {
		long before = host.cardBalance(MAG);
		sale(MAG, false, "123456", "12.34");
		SignScreen sign = next(SignScreen.class, 15000);
		assertEquals(before - 1234, host.cardBalance(MAG));
		signedSlip(sign, MAG, "12.34");
	}

	@Test
	public void chipSaleIsDebitedWithTheAmountInCents() {
		long before = host.cardBalance(CHIP);
		Trading trading = sale(CHIP, true, "123456", "0.53");
		// EMV tag 9F02 (amount authorised) with length 06 holds the amount as 12 BCD digits, so
		// 0.53 must appear as 000000000053.
		assertTrue(trading.getIntent().getStringExtra("icData").toUpperCase().contains("9F0206000000000053"));
		SignScreen sign = next(SignScreen.class, 15000);
		// 0.53 takes 53 cents off the chip card.
		assertEquals(before - 53, host.cardBalance(CHIP));
		signedSlip(sign, CHIP, "0.53");
	}

	@Test
	public void chipBalanceIsShown() {
		click(signedIn(3), R.id.tool_btn_1_2);
		read(CHIP, true, "123456");
		String shown = text(next(BalanceActivity.class, 15000), R.id.balance_money_text);
		// The shown amount is parsed after the ￥ sign and compared with the host's cents divided
		// by 100, within half a cent, so the exact number format does not matter.
		assertEquals(host.cardBalance(CHIP) / 100.0, Double.parseDouble(shown.substring(shown.indexOf('￥') + 1)), 0.005);
	}

	@Test
	public void voidOfTodaysSaleCreditsTheCardBack() {
		long before = host.cardBalance(MAG);
		sale(MAG, false, "123456", "12.34");
		String rrn = next(SignScreen.class, 15000).getIntent().getStringExtra("data37");
		// Reopened without a second sign-in, so the void runs under the sale's sign-in.
		click(open(ToolActivity.class), R.id.tool_btn_2_1);
		read(MAG, false, "123456");
		SignScreen sign = voidTodaysSale(rrn);
		assertEquals(before, host.cardBalance(MAG));
		// signedSlip returns the slip screen, and its transaction type must carry the void's
		// label.
		assertEquals("消费撤销(S)", text(signedSlip(sign, MAG, "12.34"), R.id.sale_exchange_type_text));
	}

	@Test
	public void wrongPinOnTheReaderIsRefused() {
		long before = host.cardBalance(MAG);
		// 654321 differs from the 123456 used in the other tests, so the host refuses with code
		// 55, and the screen shows ErrorType's text for that code.
		Trading trading = sale(MAG, false, "654321", "12.34");
		waitUntil("refusal", 15000, () -> trading.findViewById(R.id.fail_reason).getVisibility() == View.VISIBLE);
		assertEquals(ErrorType.getErrorMsg("55"), text(trading, R.id.fail_reason));
		// A refused sale leaves the balance as it was.
		assertEquals(before, host.cardBalance(MAG));
	}

	/** Signs in with the reader, types the amount and reads the card, up to the Trading screen. */
	private Trading sale(String pan, boolean chip, String pin, String amount) {
		click(signedIn(3), R.id.tool_btn_1_1);
		pay(next(PayActivity.class, 2000), amount);
		return read(pan, chip, pin);
	}

	/** The card is read, and its holder types pin on the reader. */
	private Trading read(String pan, boolean chip, String pin) {
		next(RequestCardActivity.class, 2000);
		present(pan, chip, pin);
		// With this reader the card number screen comes before Trading.
		next(SwipeResultActivity.class, 10000);
		return next(Trading.class, 10000);
	}

}
