package cn.welvimex.tech.activity.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.welvimex.tech.AppTestBase;
import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.ui.MenuActivity;
import cn.welvimex.tech.persistence.model.Purchase;

import java.util.List;

import org.junit.Test;

/** Jobs 16-18 with the MoreFun reader (type 5). */
public class MoreFunSaleTest extends AppTestBase {

	@Test
	public void magstripeSaleIsDebitedSignedAndItsSlipUploaded() throws Exception {
		long before = host.cardBalance("6222020000000001");
		ToolActivity tool = signedIn(5);
		click(tool, R.id.tool_btn_1_1);
		pay(next(PayActivity.class, 2000), "12.34");
		next(RequestCardActivity.class, 2000);
		present("6222020000000001", false, "123456");
		enterPin(next(PasswordActivity.class, 10000), "123456");
		next(Trading.class, 2000);
		SignScreen sign = next(SignScreen.class, 15000);
		assertEquals(before - 1234, host.cardBalance("6222020000000001"));
		sign(sign);
		SaleSlipActivity slip = next(SaleSlipActivity.class, 10000);
		waitUntil("slip uploaded", 15000, () -> host.tickets().size() > 0);
		List<Purchase> stored = PosApplication.getDataHelper(app).getPurchaseDao().queryForAll();
		assertEquals("1234", stored.get(0).getData4());
		waitUntil("path saved", 5000, () -> {
			try {
				return PosApplication.getDataHelper(app).getPurchaseDao().queryForAll().get(0).getPath() != null;
			} catch (Exception e) {
				return false;
			}
		});
		click(slip, R.id.sale_confirm_btn);
		next(MenuActivity.class, 2000);
	}
}
