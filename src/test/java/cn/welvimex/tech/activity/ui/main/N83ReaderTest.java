package cn.welvimex.tech.activity.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import cn.welvimex.tech.AppTestBase;
import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.util.DESede;
import cn.welvimex.tech.activity.util.Template;
import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.dao.EventListener;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;
import cn.welvimex.tech.controller.Constant;
import cn.welvimex.tech.persistence.model.Purchase;

import java.math.BigDecimal;
import java.util.HexFormat;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 16-18 with the N83 audio-jack reader (type 1), on whose keypad the cardholder types the PIN. */
public class N83ReaderTest extends AppTestBase {
	private static final String PAN = "6222020000000001";

	/** The reader in the audio jack, as the system announces it (a sticky broadcast). */
	@Before
	public void plugIn() {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
	}

	/** The reader screens poll the reader until this is cleared; their threads would outlive the test. */
	@After
	public void stopPolling() {
		Template.queryStatus = false;
		System.clearProperty("n83.sn");
	}

	@Test
	public void connectingWithNothingInTheJackFindsNoReader() {
		Constant.SWIPE_DEVICE_TYPE = 1;
		ToolActivity tool = open(ToolActivity.class);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		waitUntil("the reader unplugged", 2000, () -> !GlobalConstant.hasHeadSet);
		click(tool, R.id.tool_btn_3_1);
		waitToast(tool.getString(R.string.no_device), 2000);
		assertFalse(Template.isConnected);
	}

	@Test
	public void saleIsDebitedStoredAndItsSlipUploaded() throws Exception {
		long before = host.cardBalance(PAN);
		System.setProperty("n83.sn", "N83-0042");
		SignScreen sign = sale(signedIn(1), true);
		assertEquals(before - 1234, host.cardBalance(PAN));
		signedSlip(sign, PAN, "12.34");
		assertEquals("N83-0042", host.tickets().get(host.tickets().size() - 1).get("SN"));
		List<Purchase> stored = PosApplication.getDataHelper(app).getPurchaseDao().queryForAll();
		assertEquals(PAN, stored.get(0).getData2());
		assertEquals("1234", stored.get(0).getData4());
	}

	@Test
	public void balanceShowsTheHostsBalance() {
		click(signedIn(1), R.id.tool_btn_1_2);
		readCard(true);
		BalanceActivity balance = next(BalanceActivity.class, 15000);
		assertEquals(app.getString(R.string.account_balance) + "￥" + BigDecimal.valueOf(host.cardBalance(PAN), 2),
				text(balance, R.id.balance_money_text));
		assertEquals(app.getString(R.string.card_no) + "6222020*****0001", text(balance, R.id.balance_card_num_text));
	}

	@Test
	public void voidOfTodaysSaleCreditsTheCardBack() throws Exception {
		long before = host.cardBalance(PAN);
		ToolActivity tool = signedIn(1);
		String rrn = sale(tool, false).getIntent().getStringExtra("data37");
		click(tool, R.id.tool_btn_2_1);
		readCard(true);
		SignScreen sign = voidTodaysSale(rrn);
		assertEquals(before, host.cardBalance(PAN));
		signedSlip(sign, PAN, "12.34");
		// The sale and its void are both marked voided, so the sale is not offered for a void again.
		assertEquals(2, PosApplication.getDataHelper(app).getPurchaseDao().queryForEq("state", "2").size());
	}

	/** The reader's PIN block may begin with '|', the track message's separator: it is still the PIN typed. */
	@Test
	public void pinBlockBeginningWithTheSeparatorStillCarriesThePin() throws Exception {
		long before = host.cardBalance(PAN);
		click(signedIn(1), R.id.tool_btn_1_1);
		pay(next(PayActivity.class, 2000), "12.34");
		next(RequestCardActivity.class, 10000);
		// A PIN key under which this card's ISO-0 PIN block (PIN 123456) begins with '|', set as PayActivity sets its own.
		String key;
		do {
			key = Template.generateRandom(8);
		} while (DESede.desEncrypt(HexFormat.of().parseHex("06121476FFFFFFFF"), key.getBytes())[0] != '|');
		assertEquals(0, injectPinKey(DESede.obtainEncryptedData(key, "00000000", false)));
		Template.PIN = PayActivity.toHexString(key).toUpperCase();
		present(PAN, false, "123456");
		next(Trading.class, 15000);
		next(SignScreen.class, 15000);
		assertEquals(before - 1234, host.cardBalance(PAN));
	}

	/** Puts an encrypted PIN key into the reader at PayActivity's index 2, and gives the reader's answer. */
	private int injectPinKey(String encrypted) {
		final int[] result = {1};
		new DeviceImpl().injectKeyListener(1, 1, 2, 2, encrypted, new EventListener.KeyListener() {
			public void injectKeyResult(int injectResult) {
				result[0] = injectResult;
			}

			public void isTimeout(boolean timeout) {
			}
		});
		waitUntil("the reader's answer", 10000, () -> result[0] != 1);
		return result[0];
	}

	/** A sale of 12.34 from ToolActivity, up to the signature. */
	private SignScreen sale(ToolActivity tool, boolean pinScreen) {
		click(tool, R.id.tool_btn_1_1);
		pay(next(PayActivity.class, 2000), "12.34");
		readCard(pinScreen);
		return next(SignScreen.class, 15000);
	}


	/**
	 * The card is swiped and the PIN typed on the reader while SwipeResultActivity shows the card
	 * number; Trading gets the reader's track message. A leg followed by another in the same test
	 * leaves SwipeResultActivity unopened (pinScreen false): its polling may outlive the leg and
	 * take the next order's states.
	 */
	private void readCard(boolean pinScreen) {
		next(RequestCardActivity.class, 10000);
		present(PAN, false, "123456");
		if (pinScreen) {
			next(SwipeResultActivity.class, 10000);
		}
		next(Trading.class, 15000);
		System.clearProperty("card.pan");
	}
}
