package cn.welvimex.tech.activity.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.welvimex.tech.AppTestBase;
import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.util.Template;
import cn.welvimex.tech.persistence.model.Purchase;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** Jobs 16-18 with the ME11 reader (type 2); the PIN is typed on PasswordActivity. */
public class Me11ReaderTest extends AppTestBase {
	private static final String PAN = "6222020000000001";

	@Test
	public void saleIsDebitedStoredAndItsSlipUploaded() throws Exception {
		long before = host.cardBalance(PAN);
		SignScreen sign = sale(signedIn(2));
		assertEquals(before - 1234, host.cardBalance(PAN));
		signedSlip(sign, PAN, "12.34");
		List<Purchase> stored = PosApplication.getDataHelper(app).getPurchaseDao().queryForAll();
		assertEquals(PAN, stored.get(0).getData2());
		assertEquals("1234", stored.get(0).getData4());
	}

	@Test
	public void balanceShowsTheHostsBalance() {
		click(signedIn(2), R.id.tool_btn_1_2);
		readCard();
		BalanceActivity balance = next(BalanceActivity.class, 15000);
		assertEquals(app.getString(R.string.account_balance) + "￥" + BigDecimal.valueOf(host.cardBalance(PAN), 2),
				text(balance, R.id.balance_money_text));
	}

	@Test
	public void voidOfTodaysSaleCreditsTheCardBack() throws Exception {
		long before = host.cardBalance(PAN);
		ToolActivity tool = signedIn(2);
		String rrn = sale(tool).getIntent().getStringExtra("data37");
		click(tool, R.id.tool_btn_2_1);
		readCard();
		SignScreen sign = voidTodaysSale(rrn);
		assertEquals(before, host.cardBalance(PAN));
		signedSlip(sign, PAN, "12.34");
		// The sale and its void are both marked voided, so the sale is not offered for a void again.
		assertEquals(2, PosApplication.getDataHelper(app).getPurchaseDao().queryForEq("state", "2").size());
	}

	@Test
	public void swipeWithNoCardEndsWithTheScreensCountdown() {
		click(signedIn(2), R.id.tool_btn_1_2);
		final Intent[] started = {null};
		waitUntil("RequestCardActivity", 2000, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		// Kept as a controller, to end the screen as the system ends a finished one; its card
		// animation never ends, so it opens with frames paused.
		ShadowChoreographer.setPaused(true);
		ActivityController<RequestCardActivity> screen = Robolectric.buildActivity(RequestCardActivity.class, started[0]).setup();
		screen.get().findViewById(R.id.card_img).clearAnimation();
		ShadowChoreographer.setPaused(false);
		Template.operate_timeout = 2;
		waitToast(app.getString(R.string.deal_cancle), 10000);
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
	}

	@Test
	public void pinPadCountdownEndsTheDealAndClosesThePad() {
		click(signedIn(2), R.id.tool_btn_1_2);
		next(RequestCardActivity.class, 2000);
		present(PAN, false, "123456");
		PasswordActivity pad = next(PasswordActivity.class, 10000);
		for (int second = 0; second < 60; second++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertTrue(pad.isFinishing());
	}

	/** A sale of 12.34 from ToolActivity, up to the signature. */
	private SignScreen sale(ToolActivity tool) {
		click(tool, R.id.tool_btn_1_1);
		pay(next(PayActivity.class, 2000), "12.34");
		readCard();
		return next(SignScreen.class, 15000);
	}


	/** The card is swiped on the reader and its PIN typed on PasswordActivity. */
	private void readCard() {
		next(RequestCardActivity.class, 2000);
		present(PAN, false, "123456");
		enterPin(next(PasswordActivity.class, 10000), "123456");
		next(Trading.class, 2000);
		System.clearProperty("card.pan");
	}
}
