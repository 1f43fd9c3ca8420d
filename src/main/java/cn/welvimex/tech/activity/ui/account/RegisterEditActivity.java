/*
 * Lets the logged-in user change their registration details. The account name comes from the
 * stored "loginName" and is shown read-only. The user must enter the current password and may also
 * enter a new phone, a new password, a name, an email and a sex. editRegister checks the fields in
 * order and stops at the first problem with a toast. It then sends everything through
 * AsyAPI.editRegisterAPI with editHandler, which shows a progress dialog and closes the screen
 * when "res" is "0". Any other "res" shows the server's message instead.
 */
package cn.welvimex.tech.activity.ui.account;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
 * 修改注册信息界面
 *
 */
public class RegisterEditActivity extends Activity implements View.OnClickListener, SexCheckBox.MySexCheckLinstener {

    private Context context;

    /**
     * A TextView rather than an EditText, so the account name cannot be typed over.
     */
    private TextView register_edit_account_text;

    private EditText register_edit_username_etext;

    private EditText register_edit_new_phone_etext;

    private EditText register_edit_old_password_text;

    private EditText register_edit_new_password_text;

    private EditText register_edit_new_password_confirm_text;

    private EditText register_edit_email_etext;

    private SexCheckBox register_edit_sex_checkbox;

    private Button register_edit_confirm_btn;

    /**
     * Seeded from the checkbox in initView and updated by onSexCheckChange; editRegister sends
     * this stored value.
     */
    private String sex;

    private AsyAPI asyAPI;

    private CustomToast tipsToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_edit_lay);
        initView();
    }

    private void initView() {
        this.context = this;
        asyAPI = new AsyAPI(context);
        Button backButton = (Button) findViewById(R.id.topbar_back);

        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        ((TextView) findViewById(R.id.topbar_title)).setText("修改注册信息");

        tipsToast = new CustomToast(this, R.drawable.ic_tips);
        register_edit_account_text = (TextView) findViewById(R.id.register_edit_account_text);
        register_edit_username_etext = (EditText) findViewById(R.id.register_edit_username_etext);
        register_edit_new_phone_etext = (EditText) findViewById(R.id.register_edit_new_phone_etext);
        register_edit_old_password_text = (EditText) findViewById(R.id.register_edit_old_password_text);
        register_edit_new_password_text = (EditText) findViewById(R.id.register_edit_new_password_text);
        register_edit_new_password_confirm_text = (EditText) findViewById(R.id.register_edit_new_password_confirm_text);
        register_edit_email_etext = (EditText) findViewById(R.id.register_edit_email_etext);
        register_edit_sex_checkbox = (SexCheckBox) findViewById(R.id.register_edit_sex_checkbox);
        register_edit_confirm_btn = (Button) findViewById(R.id.register_edit_confirm_btn);
        sex = register_edit_sex_checkbox.getCheckedSex();
        register_edit_sex_checkbox.setSexCheckLinstener(this);
        register_edit_confirm_btn.setOnClickListener(this);
        // If the stored name is empty, editRegister refuses to send and shows the account-required
        // toast.
        register_edit_account_text.setText(AndroidUtils.getStringByKey(context, "loginName"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_edit_confirm_btn:
                editRegister();
                break;
            case R.id.topbar_back:
                finish();
                break;
        }
    }

    /**
     * 修改注册信息
     */
    private void editRegister() {
        String loginName = register_edit_account_text.getText().toString();
        String rePhone = register_edit_new_phone_etext.getText().toString();
        String loginPwd = register_edit_old_password_text.getText().toString();

        String rePwd = register_edit_new_password_text.getText().toString();
        String rePwdConfirm = register_edit_new_password_confirm_text.getText().toString();

        String username = register_edit_username_etext.getText().toString();
        String email = register_edit_email_etext.getText().toString();

        // Only the account name and the current password are mandatory; every other field may be
        // left empty.
        if (TextUtils.isEmpty(loginName)) {
            AndroidUtils.Toast(context, "账户名称为必填项！");
        } else if (TextUtils.isEmpty(loginPwd)) {
            AndroidUtils.Toast(context, "原始密码为必填项！");
        } else {
            // 新密码为选填，填写任意一项时才校验
            if (!(TextUtils.isEmpty(rePwd) && TextUtils.isEmpty(rePwdConfirm))) {
                // Each failed check returns at once, so later checks and the request are skipped.
                // For example, new "abc123" with an empty confirmation gets the empty-confirmation
                // toast. When both fields are empty, the whole block is skipped and rePwd is sent
                // empty.
                if (TextUtils.isEmpty(rePwd)) {
                    AndroidUtils.Toast(context, "新密码不能为空！");
                    return;
                }
                if (rePwd.length() < 6) {
                    AndroidUtils.Toast(context, "新密码不能少于6位！");
                    return;
                }
                if (TextUtils.isEmpty(rePwdConfirm)) {
                    AndroidUtils.Toast(context, "确认新密码不能为空！");
                    return;
                }
                if (rePwdConfirm.length() < 6) {
                    AndroidUtils.Toast(context, "确认新密码不能少于6位！");
                    return;
                }
                if (!rePwd.equals(rePwdConfirm)) {
                    AndroidUtils.Toast(context, "两次输入新密码不一致！");
                    return;
                }
            }
            // Optional fields are format-checked only when non-empty: a phone must pass
            // Utility.isPhoneNum and an email must pass Utility.isEmail2.
            if (!TextUtils.isEmpty(rePhone) && !Utility.isPhoneNum(rePhone)) {
                AndroidUtils.Toast(context, "请输入正确的新手机号！");
            } else if (!TextUtils.isEmpty(email) && !Utility.isEmail2(email)) {
                AndroidUtils.Toast(context, "请输入合法邮箱！");
            } else {
                // Any optional field left empty is sent as an empty string together with the
                // current password.
                asyAPI.editRegisterAPI(loginName, rePhone, loginPwd, rePwd, username, sex, email, editHandler);
            }
        }
    }

    /**
     * 编辑回调
     */
    private TextHttpResponseHandler editHandler = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
            // Dismisses the dialog opened in onStart; the screen stays open so the user can retry.
            asyAPI.dismissDialog();
            tipsToast.showToast("修改注册信息失败，请重试！", 500L);
        }

        @Override
        public void onStart() {
            asyAPI.setDialogMessage("修改中...");
            asyAPI.showDialog();
        }

        @Override
        public void onSuccess(int arg0, Header[] arg1, String arg2) {
            JSONObject jsonObject = JSON.parseObject(arg2);
            asyAPI.dismissDialog();
            Logs.v("=======editHandler===arg2====" + arg2);
            // A "res" of "0" means the change was accepted; any other value shows the server's
            // "msg" text and keeps the entered values.
            if (jsonObject.getString("res").equals("0")) {
                tipsToast.showToast("修改成功！", 500L);
                finish();
            } else {
                tipsToast.showToast(jsonObject.getString("msg"), 500L);
            }
        }
    };

    @Override
    public void onSexCheckChange(String sex) {
        // Keeps the latest checkbox choice for the next editRegisterAPI call.
        this.sex = sex;
    }
}
