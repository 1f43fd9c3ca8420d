/*
 * Drives the sale, balance and void screens end to end with reader type 5, checking the results
 * against the host's card balances and the stored purchases. Each test signs in through the shared
 * helpers, taps a ToolActivity tile and then waits for each screen in turn, so the order of the
 * next(...) calls follows the screen flow, and a skipped or reordered step makes a wait time out.
 * The sale helper is shared by the sale, void and decline tests and stops at Trading, so each test
 * waits for whatever screen comes next.
 */
package cn.welvimex.tech.activity.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import cn.welvimex.tech.AppTestBase;
import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.ui.MenuActivity;
import cn.welvimex.tech.persistence.model.Purchase;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

/** Jobs 16-18 with the MoreFun reader (type 5): sale, balance and void, magstripe and chip. */
public class MoreFunSaleTest extends AppTestBase {

	/** From ToolActivity's tile to the host's answer on Trading, the card read by the type 5 reader. */
	private Trading sale(String pan, boolean chip, String pin, String amount) {
		// Signs in afresh on each call, so every sale starts from a new ToolActivity with reader
		// type 5.
		ToolActivity tool = signedIn(5);
		click(tool, R.id.tool_btn_1_1);
		pay(next(PayActivity.class, 2000), amount);
		next(RequestCardActivity.class, 2000);
		// No PIN is passed to present here; with this reader the PIN is typed on PasswordActivity
		// in the next step.
		present(pan, chip, "");
		enterPin(next(PasswordActivity.class, 10000), pin);
		return next(Trading.class, 2000);
	}

	@Test
	public void magstripeSaleIsDebitedSignedAndItsSlipUploaded() throws Exception {
		long before = host.cardBalance("6222020000000001");
		sale("6222020000000001", false, "123456", "12.34");
		SignScreen sign = next(SignScreen.class, 15000);
		// Balances are in cents: typing 12.34 takes 1234 off the card.
		assertEquals(before - 1234, host.cardBalance("6222020000000001"));
		sign(sign);
		SaleSlipActivity slip = next(SaleSlipActivity.class, 10000);
		// The slip upload finishes in the background, so the test waits until the host has a
		// ticket and the stored purchase has a path before it reads the purchase.
		waitUntil("slip uploaded", 15000, () -> host.tickets().size() > 0 && stored().get(0).getPath() != null);
		assertEquals("1234", stored().get(0).getData4());
		click(slip, R.id.sale_confirm_btn);
		next(MenuActivity.class, 2000);
	}

	@Test
	public void balanceInquiryShowsTheHostsBalance() {
		ToolActivity tool = signedIn(5);
		click(tool, R.id.tool_btn_1_2);
		next(RequestCardActivity.class, 2000);
		present("6222020000000001", false, "");
		enterPin(next(PasswordActivity.class, 10000), "123456");
		next(Trading.class, 2000);
		BalanceActivity balance = next(BalanceActivity.class, 15000);
		assertTrue(text(balance, R.id.balance_money_text).endsWith(
				"￥" + BigDecimal.valueOf(host.cardBalance("6222020000000001"), 2)));
	}

	@Test
	public void voidOfTodaysChipSaleRestoresTheBalance() throws Exception {
		long before = host.cardBalance("6222020000000003");
		sale("6222020000000003", true, "123456", "8.00");
		// data37 from SignScreen's intent identifies the sale that voidTodaysSale picks later.
		String rrn = next(SignScreen.class, 15000).getIntent().getStringExtra("data37");
		// ToolActivity is reopened without a second sign-in, so the void runs under the sale's
		// sign-in.
		ToolActivity tool = open(ToolActivity.class);
		click(tool, R.id.tool_btn_2_1);
		next(RequestCardActivity.class, 2000);
		present("6222020000000003", true, "");
		enterPin(next(PasswordActivity.class, 10000), "123456");
		next(Trading.class, 2000);
		voidTodaysSale(rrn);
		// Equality with the balance from before the sale shows that the 8.00 debit was credited
		// back in full.
		assertEquals(before, host.cardBalance("6222020000000003"));
	}

	/** Only account 01 opens the amount keypad; 99, which the account check lets through, is told its password fails. */
	@Test
	public void otherAccountThanTheOperatorsIsRefused() {
		click(signedIn(5), R.id.tool_btn_1_1);
		PayActivity pay = next(PayActivity.class, 2000);
		// Account 99 gets past the account check; the refusal comes at the password.
		type(pay, R.id.login_name_etext, "99");
		type(pay, R.id.login_password_etxt, "1234");
		click(pay, R.id.login_confirm_btn);
		waitToast(pay.getString(R.string.input_password) + pay.getString(R.string.input_error), 2000);
		assertEquals(android.view.View.GONE, pay.findViewById(R.id.ll1).getVisibility());
	}

	@Test
	public void declinedSaleShowsTheHostsReason() {
		Trading trading = sale("6222020000000002", false, "123456", "5.00");
		// Card 0002 is expected to be refused 5.00, and the screen must show the host's own
		// refusal text.
		waitUntil("the host's refusal", 15000, () -> text(trading, R.id.fail_reason).contains("可用余额不足"));
		// The balance is still 100 cents after the refusal; a 500-cent debit would have changed
		// it.
		assertEquals(100, host.cardBalance("6222020000000002"));
	}

	/**
	 * Wraps the checked SQLException so that the waitUntil lambdas can call this.
	 */
	private List<Purchase> stored() {
		try {
			return PosApplication.getDataHelper(app).getPurchaseDao().queryForAll();
		} catch (java.sql.SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
