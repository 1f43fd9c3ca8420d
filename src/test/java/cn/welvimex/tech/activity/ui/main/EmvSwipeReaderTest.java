/*
 * Runs card sales, a chip balance read and a void with reader type 4, checking card balances on
 * the host and the signed slip. sale and read walk from PayActivity through RequestCardActivity
 * and PasswordActivity to Trading, and signedSlip and voidTodaysSale finish from the sign screen.
 * card.badswipe is cleared after each test so a bad swipe does not reach later ones.
 */
package cn.welvimex.tech.activity.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import cn.welvimex.tech.AppTestBase;
import cn.welvimex.tech.R;

import org.junit.After;
import org.junit.Test;

/** Jobs 16-18 with the audio-jack EMV reader (type 4): the PIN is typed in PasswordActivity. */
public class EmvSwipeReaderTest extends AppTestBase {
	/**
	 * MAG is presented as a magstripe card and CHIP as a chip card, by the chip flag given to
	 * present.
	 */
	private static final String MAG = "6222020000000001", CHIP = "6222020000000003";

	@After
	public void goodSwipes() {
		System.clearProperty("card.badswipe");
	}

	@Test
	public void magstripeSaleIsDebitedAndItsSlipUploaded() {
		long before = host.cardBalance(MAG);
		sale(MAG, false, "12.34");
		SignScreen sign = next(SignScreen.class, 15000);
		assertEquals(before - 1234, host.cardBalance(MAG));
		signedSlip(sign, MAG, "12.34");
	}

	@Test
	public void chipSaleIsDebitedAndItsSlipUploaded() {
		long before = host.cardBalance(CHIP);
		sale(CHIP, true, "0.53");
		SignScreen sign = next(SignScreen.class, 15000);
		assertEquals(before - 53, host.cardBalance(CHIP));
		signedSlip(sign, CHIP, "0.53");
	}

	@Test
	public void chipBalanceIsShown() {
		click(signedIn(4), R.id.tool_btn_1_2);
		read(CHIP, true);
		String shown = text(next(BalanceActivity.class, 15000), R.id.balance_money_text);
		// The shown text is parsed after the ￥ sign and compared with the host balance in yuan,
		// e.g. 123456 cents is 1234.56, within half a cent.
		assertEquals(host.cardBalance(CHIP) / 100.0, Double.parseDouble(shown.substring(shown.indexOf('￥') + 1)), 0.005);
	}

	@Test
	public void voidOfTodaysSaleCreditsTheCardBack() {
		long before = host.cardBalance(MAG);
		sale(MAG, false, "12.34");
		// The sale's data37 extra on the sign screen picks the sale to void.
		String rrn = next(SignScreen.class, 15000).getIntent().getStringExtra("data37");
		click(open(ToolActivity.class), R.id.tool_btn_2_1);
		read(MAG, false);
		SignScreen sign = voidTodaysSale(rrn);
		// After the void the card is back to its balance before the sale.
		assertEquals(before, host.cardBalance(MAG));
		assertEquals("消费撤销(S)", text(signedSlip(sign, MAG, "12.34"), R.id.sale_exchange_type_text));
	}

	@Test
	public void badSwipeAsksForTheCardAgain() throws Exception {
		click(signedIn(4), R.id.tool_btn_1_1);
		pay(next(PayActivity.class, 2000), "12.34");
		RequestCardActivity request = next(RequestCardActivity.class, 2000);
		System.setProperty("card.badswipe", "true");
		present(MAG, false, "");
		// The reader reads the bad swipe; the card is taken away before the app hears of it.
		Thread.sleep(1000);
		System.clearProperty("card.pan");
		// The failure toast is awaited only after the card is gone, and the request screen must
		// stay open for a second try.
		waitToast(request.getString(R.string.swipe_failure), 5000);
		assertFalse(request.isFinishing());
		present(MAG, false, "");
		next(PasswordActivity.class, 10000);
	}

	/** Signs in with the reader, types the amount, reads the card and takes the PIN, up to Trading. */
	private void sale(String pan, boolean chip, String amount) {
		click(signedIn(4), R.id.tool_btn_1_1);
		pay(next(PayActivity.class, 2000), amount);
		read(pan, chip);
	}

	private void read(String pan, boolean chip) {
		// Each read presents the card, types PIN 123456 and expects Trading within 5000 ms.
		next(RequestCardActivity.class, 2000);
		present(pan, chip, "");
		enterPin(next(PasswordActivity.class, 10000), "123456");
		next(Trading.class, 5000);
	}

}
