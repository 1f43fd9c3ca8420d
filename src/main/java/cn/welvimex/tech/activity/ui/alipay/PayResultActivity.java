/*
 * Shows the outcome of a payment from the trade state that the paying screen saved under
 * "alipayTradeState". When that state is "00", the button prints a receipt by opening
 * AlipaySaleSlipActivity with the same "payType" extra; otherwise it just closes the screen.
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
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.activity.util.ErrorType;

public class PayResultActivity extends Activity {

    private String payType;
    /**
     * Starts empty so the equals checks below have a value; onCreate overwrites it.
     */
    private String resultCode = "";

    private TextView resultView;
    private Button confirmBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosApplication.getInstance().addActivity(this);
        setContentView(R.layout.scan_pay_result_layout);
        // Read once on creation; decode62 on the paying screen sets it before this screen starts.
        resultCode = AndroidUtils.getStringByKey(this, "alipayTradeState");
        payType = getIntent().getStringExtra("payType");
        init();
    }

    private void init() {
        resultView = (TextView) findViewById(R.id.scan_pay_result);
        resultView.setText(ErrorType.getResultMsg(resultCode));

        confirmBtn = (Button) findViewById(R.id.confirm_btn);
        // Any state other than "00" keeps the button's default text.
        if (resultCode.equals("00")) {
            confirmBtn.setText(getString(R.string.print_receipts));
        }
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The state is compared again on click, so the label and the action stay in step.
                if (!resultCode.equals("00")) {
                    finish();
                } else {
                    Intent i = new Intent(PayResultActivity.this, AlipaySaleSlipActivity.class);
                    i.putExtra("payType", payType);
                    startActivity(i);
                    // Finishing here means going back from the receipt screen skips this one.
                    finish();
                }
            }
        });
    }
}
