/*
 * Shows one account form in two modes chosen by a string extra: registering a new account, or
 * viewing the current account's registration read-only. In register mode the confirm button runs
 * register(), which checks the fields and sends them through AsyAPI with registerHandler. In query
 * mode initView locks the inputs, hides the password block and the confirm button, and immediately
 * requests the stored details for the saved login name. queryHandler then writes those details
 * back into the fields. Both handlers show AsyAPI's progress dialog when the request starts and
 * dismiss it when it succeeds or fails.
 */
package cn.welvimex.tech.activity.ui.account;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.activity.util.Utility;
import cn.welvimex.tech.netAPI.AsyAPI;
import cn.welvimex.tech.widget.CustomToast;
import cn.welvimex.tech.widget.SexCheckBox;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * 注册、查询界面
 *
 */
public class RegisterActivity extends Activity implements View.OnClickListener, SexCheckBox.MySexCheckLinstener {

    //注册界面type
    public static final String TYPE_REGISTER = "register";

    //查询界面type
    public static final String TYPE_QUERY = "registerQuery";

    private Context context;

    private EditText register_account_etext;

    private EditText register_username_etext;

    private EditText register_phone_etext;

    private EditText register_password_text;

    private EditText register_password_confirm_text;

    private EditText register_email_etext;

    private SexCheckBox register_sex_checkbox;

    private Button register_confirm_btn;

    private LinearLayout pswLay;

    /**
     * The register default is overwritten in onCreate by the intent extra before initView branches
     * on it.
     */
    private String type = TYPE_REGISTER;

    /**
     * Seeded from the checkbox in initView and replaced by onSexCheckChange; register() sends this
     * stored value rather than reading the checkbox again.
     */
    private String sex;

    private AsyAPI asyAPI;

    private CustomToast tipsToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_lay);
        // The mode value is stored under the extra key TYPE_REGISTER itself, and its value is then
        // compared with TYPE_REGISTER or TYPE_QUERY. This must run before initView, which branches
        // on type.
        type = getIntent().getStringExtra(TYPE_REGISTER);
        initView();
    }

    private void initView() {
        // context and asyAPI are set first because the query branch below uses both to start its
        // request.
        this.context = this;
        asyAPI = new AsyAPI(context);
        Button backButton = (Button) findViewById(R.id.topbar_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        tipsToast = new CustomToast(this, R.drawable.ic_tips);
        register_account_etext = (EditText) findViewById(R.id.register_account_etext);
        register_username_etext = (EditText) findViewById(R.id.register_username_etext);
        register_phone_etext = (EditText) findViewById(R.id.register_phone_etext);
        register_password_text = (EditText) findViewById(R.id.register_password_text);
        register_password_confirm_text = (EditText) findViewById(R.id.register_password_confirm_text);
        register_email_etext = (EditText) findViewById(R.id.register_email_etext);
        register_sex_checkbox = (SexCheckBox) findViewById(R.id.register_sex_checkbox);
        register_confirm_btn = (Button) findViewById(R.id.register_confirm_btn);
        pswLay = (LinearLayout) findViewById(R.id.register_password_lay);
        register_confirm_btn.setOnClickListener(this);
        register_sex_checkbox.setSexCheckLinstener(this);
        // Reads the initial selection so that sex holds a value even if onSexCheckChange is never
        // called.
        sex = register_sex_checkbox.getCheckedSex();

        // A type matching neither constant leaves the title unchanged and the form editable.
        if (type.equals(TYPE_REGISTER)) {
            ((TextView) findViewById(R.id.topbar_title)).setText(R.string.register);
        } else if (type.equals(TYPE_QUERY)) {
            ((TextView) findViewById(R.id.topbar_title)).setText(R.string.register_query);
            pswLay.setVisibility(View.GONE);
            register_account_etext.setEnabled(false);
            // The same stored "loginName" value is shown here and sent as the query key below.
            register_account_etext.setText(AndroidUtils.getStringByKey(context, "loginName"));

            register_username_etext.setEnabled(false);

            register_phone_etext.setEnabled(false);

            register_email_etext.setEnabled(false);

            register_sex_checkbox.setEnable(false);

            register_confirm_btn.setVisibility(View.GONE);

            // The request goes out as soon as the view is built. The other fields stay empty until
            // queryHandler succeeds, and they stay empty if the query fails.
            asyAPI.queryRegisterAPI(AndroidUtils.getStringByKey(context, "loginName"), queryHandler);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_confirm_btn:
                register();
                break;

            case R.id.topbar_back:
                finish();
                break;
        }
    }

    /**
     * 注册
     */
    private void register() {
        String loginName = register_account_etext.getText().toString();
        String userName = register_username_etext.getText().toString();
        String password = register_password_text.getText().toString();
        String passwordConfirm = register_password_confirm_text.getText().toString();
        String phone = register_phone_etext.getText().toString();
        String email = register_email_etext.getText().toString();

        // Checks run in this order and only the first failure is toasted. The request is sent only
        // when every check passes. Both password fields need at least 6 characters, so "12345" is
        // rejected and "123456" passes, and the two must be equal. An empty phone is also passed to
        // Utility.isPhoneNum.
        if (TextUtils.isEmpty(loginName)) {
            tipsToast.showToast("请输入账户", 500L);
        } else if (TextUtils.isEmpty(password)) {
            tipsToast.showToast("请输入密码", 500L);
        } else if (password.length() < 6) {
            tipsToast.showToast("密码不少于6位", 500L);
        } else if (TextUtils.isEmpty(passwordConfirm)) {
            tipsToast.showToast("请输入确认密码", 500L);
        } else if (passwordConfirm.length() < 6) {
            tipsToast.showToast("确认密码不少于6位", 500L);
        } else if (!password.equals(passwordConfirm)) {
            tipsToast.showToast("两次输入密码不一致！", 500L);
        } else if (!Utility.isPhoneNum(phone)) {
            tipsToast.showToast("请输入正确手机号", 500L);
        } else {

            // userName and email pass no check here and are sent as typed, possibly empty. sex is
            // whatever the checkbox last reported.
            asyAPI.registerAPI(loginName, password, phone, userName, sex, email, registerHandler);

        }
    }

    @Override
    public void onSexCheckChange(String sex) {
        // Keeps the latest checkbox choice for the next registerAPI call.
        this.sex = sex;
    }

    /**
     * 注册回调
     */
    private TextHttpResponseHandler registerHandler = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
            // The dialog opened in onStart is dismissed before the toast, so the form is usable
            // again for a retry.
            asyAPI.dismissDialog();
            tipsToast.showToast("注册失败，请重试！", 500L);
        }

        @Override
        public void onStart() {
            asyAPI.setDialogMessage("注册中...");
            asyAPI.showDialog();
        }

        @Override
        public void onSuccess(int arg0, Header[] arg1, String arg2) {
            asyAPI.dismissDialog();
            // The reply body is parsed as JSON. A "res" of "0" means success; any other value
            // shows the server's "msg" text.
            JSONObject jsonObject = JSON.parseObject(arg2);

            if (jsonObject.getString("res").equals("0")) {
                tipsToast.showToast("注册成功！", 500L);
                // On success the screen closes; on a non-zero "res" it stays open with the entered
                // values kept.
                finish();
            } else {
                tipsToast.showToast(jsonObject.getString("msg"), 500L);
            }
        }
    };


    /**
     * 查询回调
     */
    private TextHttpResponseHandler queryHandler = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
            asyAPI.dismissDialog();
            tipsToast.showToast("查询失败，请重试！", 500L);
        }

        @Override
        public void onStart() {
            asyAPI.setDialogMessage("查询中...");
            asyAPI.showDialog();
        }

        @Override
        public void onSuccess(int arg0, Header[] arg1, String arg2) {
            // On success the locked fields are filled from the "username", "phone", "email" and
            // "sex" keys of the reply.
            JSONObject jsonObject = JSON.parseObject(arg2);
            Logs.v("=======queryHandler===arg2====" + arg2);
            asyAPI.dismissDialog();
            if (jsonObject.getString("res").equals("0")) {
                register_username_etext.setText(jsonObject.getString("username"));
                register_phone_etext.setText(jsonObject.getString("phone"));
                register_email_etext.setText(jsonObject.getString("email"));
                register_sex_checkbox.setCheckedSex(jsonObject.getString("sex"));
            } else {
                tipsToast.showToast(jsonObject.getString("msg"), 500L);
            }
        }
    };

}
