/*
 * Tests the sign-in and the ToolActivity tiles. After sign-in, a balance inquiry has to succeed,
 * which shows that the keys from sign-in are usable for the next message. Two tests change the
 * saved "port" key to put their own socket between the terminal and the host: one relays the
 * exchange but splits the answer, and the other points at a port with nothing listening. The tile
 * test checks that card tiles are refused before the reader is connected and before sign-in, then
 * open the right screens and set Template.SWIPE_AIM.
 */
package cn.welvimex.tech.activity.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import cn.welvimex.tech.AppTestBase;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.ui.alipay.PayTreasureActivity;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.activity.util.Template;
import cn.welvimex.tech.controller.Constant;

import java.io.DataInputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.HostStandIn;

/** Jobs 13 and 14: the tool tiles and the sign-in. */
public class ToolActivityTest extends AppTestBase {

	@Test
	public void signInSetsTheKeysTheNextMessageIsMacdWith() {
		ToolActivity tool = signedIn(5);
		assertEquals(tool.getString(R.string.check_in_success), text(tool, R.id.tool_status_text));
		// The first batch after sign-in is expected to be numbered 000001.
		assertEquals("000001", Template.BATCH_NUM);
		click(tool, R.id.tool_btn_1_2);
		next(RequestCardActivity.class, 2000);
		present("6222020000000001", false, "123456");
		enterPin(next(PasswordActivity.class, 10000), "123456");
		next(Trading.class, 2000);
		BalanceActivity balance = next(BalanceActivity.class, 15000);
		assertEquals(balance.getString(R.string.account_balance) + "￥" + BigDecimal.valueOf(host.cardBalance("6222020000000001"), 2),
				text(balance, R.id.balance_money_text));
	}

	/** The host's answer may reach the terminal in two TCP segments, here the second 1.5 s after the first. */
	@Test
	public void signInAnswerInTwoSegmentsSetsTheKeys() throws Exception {
		// Port 0 takes any free port; the socket is bound to the host's address, where the
		// terminal expects to find the host.
		ServerSocket link = new ServerSocket(0, 1, InetAddress.getByName(HostStandIn.ADDRESS));
		new Thread(() -> {
			// Each exchange is relayed to the host on port 8182.
			try (Socket terminal = link.accept(); Socket h = new Socket(HostStandIn.ADDRESS, 8182)) {
				DataInputStream in = new DataInputStream(terminal.getInputStream());
				// A frame starts with a two-byte big-endian body length: a prefix of 0x0123 gives
				// a 293-byte buffer, with the 291-byte body read in after the two reserved bytes.
				byte[] request = new byte[2 + in.readUnsignedShort()];
				in.readFully(request, 2, request.length - 2);
				// The prefix is written back into the buffer, so the host gets the same frame the
				// terminal sent.
				request[0] = (byte) ((request.length - 2) >> 8);
				request[1] = (byte) (request.length - 2);
				h.getOutputStream().write(request);
				// readAllBytes returns only once the host closes its side, so the whole answer is
				// in hand before it is split.
				byte[] answer = h.getInputStream().readAllBytes();
				// Only the first 10 bytes go out now; the rest follow 1.5 s later, and the
				// terminal has to join the two parts.
				terminal.getOutputStream().write(answer, 0, 10);
				Thread.sleep(1500);
				terminal.getOutputStream().write(answer, 10, answer.length - 10);
			} catch (Exception ignored) {
			}
		}).start();
		// Points the terminal at the relay instead of the host's port.
		AndroidUtils.saveIntByKey(app, "port", link.getLocalPort());
		ToolActivity tool = signedIn(5);
		// Closing the listening socket after sign-in does not affect the connection it already
		// accepted.
		link.close();
		assertEquals(tool.getString(R.string.check_in_success), text(tool, R.id.tool_status_text));
	}

	@Test
	public void signInWithNoAnswerLeavesTheKeysUnset() throws Exception {
		// Binding and then closing the socket gives a port with nothing listening, so the
		// terminal's connection fails.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName(HostStandIn.ADDRESS));
		closed.close();
		AndroidUtils.saveIntByKey(app, "port", closed.getLocalPort());
		ToolActivity tool = open(ToolActivity.class);
		click(tool, R.id.tool_btn_2_3);
		Dialog signIn = ShadowDialog.getLatestDialog();
		((EditText) signIn.findViewById(R.id.sign_in_shop_num_etext)).setText("123456789012345");
		((EditText) signIn.findViewById(R.id.sign_in_terminal_num_etext)).setText("12345678");
		signIn.findViewById(R.id.sign_in_btn).performClick();
		waitToast(tool.getString(R.string.check_in_fail), 10000);
		// After the failure both keys stay null and isUpdateCheck stays false.
		assertNull(Template.MAC_NET);
		assertNull(Template.PIN_NET);
		assertFalse(Template.isUpdateCheck);
	}

	@Test
	public void cardTilesWaitForTheReaderAndSignInThenEveryTileStartsItsScreen() {
		// The reader type is set directly, without sign-in, so the first taps find the reader
		// neither connected nor signed in.
		Constant.SWIPE_DEVICE_TYPE = 5;
		ToolActivity tool = open(ToolActivity.class);
		click(tool, R.id.tool_btn_1_1);
		// Before the reader is connected the tile gives not_checked; after connecting and before
		// sign-in it gives please_check_in.
		waitToast(tool.getString(R.string.not_checked), 2000);
		click(tool, R.id.tool_btn_3_1);
		waitUntil("reader connected", 10000, () -> Template.isConnected);
		click(tool, R.id.tool_btn_1_2);
		waitToast(tool.getString(R.string.please_check_in), 2000);
		// Neither refused tap may have started a screen.
		assertNull(shadowOf(app).getNextStartedActivity());

		tool = signedIn(5);
		click(tool, R.id.tool_btn_1_1);
		assertActivity(PayActivity.class, shadowOf(app).getNextStartedActivity());
		click(tool, R.id.tool_btn_1_2);
		assertActivity(RequestCardActivity.class, shadowOf(app).getNextStartedActivity());
		// The balance tile and the void tile open the same RequestCardActivity, told apart only by
		// SWIPE_AIM: query for one, delete for the other.
		assertEquals(Template.AIM_QUERY, Template.SWIPE_AIM);
		click(tool, R.id.tool_btn_2_1);
		assertActivity(RequestCardActivity.class, shadowOf(app).getNextStartedActivity());
		assertEquals(Template.AIM_DELETE, Template.SWIPE_AIM);
		click(tool, R.id.tool_btn_2_2);
		assertActivity(PayTreasureActivity.class, shadowOf(app).getNextStartedActivity());
	}
}
