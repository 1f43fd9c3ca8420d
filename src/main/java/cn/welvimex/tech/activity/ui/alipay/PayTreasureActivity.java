/*
 * Payment entry menu: each button opens another screen, and the activity itself is the single
 * click listener that routes every click by view id. The undo and refund buttons open the same
 * AlipayUndoActivity and differ only in the "type" extra, "alipay_undo" or "alipay_refund". The
 * barcode button leads to BarcodePayActivity, and the scan button leads to ScanPayActivity.
 */
package cn.welvimex.tech.activity.ui.alipay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;

/**
 * 支付宝交易入口
 */

public class PayTreasureActivity extends Activity implements View.OnClickListener {
    /**
     * Button references kept only long enough to attach the shared listener.
     */
    private Button scanBtn, barCodeBtn, undoBtn, refundBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosApplication.getInstance().addActivity(this);
        setContentView(R.layout.pay_treasure_layout);
        init();
    }

    /**
     * 界面初始化
     */

    private void init() {
        TextView title = (TextView) findViewById(R.id.topbar_title);
        title.setText(R.string.trade_treasure);

        Button backButton = (Button) findViewById(R.id.topbar_back);
        backButton.setVisibility(View.VISIBLE);
        // The back button shares the listener; its id is handled in onClick by finishing.
        backButton.setOnClickListener(this);

        undoBtn = (Button) findViewById(R.id.tool_alipay_undo_btn);
        scanBtn = (Button) findViewById(R.id.scan_pay_btn);
        refundBtn = (Button) findViewById(R.id.tool_alipay_refund_btn);
        barCodeBtn = (Button) findViewById(R.id.barcode_pay_btn);

        scanBtn.setOnClickListener(this);
        undoBtn.setOnClickListener(this);
        refundBtn.setOnClickListener(this);
        barCodeBtn.setOnClickListener(this);
    }

    /**
     * 按钮事件
     */

    @Override
    public void onClick(View v) {
        // A fresh Intent is made for each click; only the undo and refund branches add an extra to
        // it.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.topbar_back:
                finish();
                break;
            case R.id.scan_pay_btn: //扫码支付
                intent.setClass(PayTreasureActivity.this, ScanPayActivity.class);
                startActivity(intent);
                break;

            // Undo and refund open the same screen and differ only in the "type" extra.
            case R.id.tool_alipay_undo_btn://交易撤销
                intent.putExtra("type", "alipay_undo");
                intent.setClass(PayTreasureActivity.this, AlipayUndoActivity.class);
                startActivity(intent);
                break;

            case R.id.tool_alipay_refund_btn://交易退款
                intent.putExtra("type", "alipay_refund");
                intent.setClass(PayTreasureActivity.this, AlipayUndoActivity.class);
                startActivity(intent);
                break;

            case R.id.barcode_pay_btn://条码支付
                intent.setClass(PayTreasureActivity.this, BarcodePayActivity.class);
                startActivity(intent);
                break;

            // Any other id does nothing.
            default:
                break;
        }
    }
}
