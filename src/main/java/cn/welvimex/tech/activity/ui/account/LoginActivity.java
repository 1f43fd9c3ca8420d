/*
 * Login screen that checks the two fields and sends the credentials through AsyAPI.
 * loginTextHandler shows a progress dialog while the request runs. On a "res" of "0" it opens
 * MenuActivity, closes this screen, and saves the login flag and account name while clearing the
 * stored rate JSON. Other links on the screen go back, open RegisterActivity in register mode, or
 * open the dialer.
 */
package cn.welvimex.tech.activity.ui.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.ui.MenuActivity;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.netAPI.AsyAPI;
import cn.welvimex.tech.widget.CustomToast;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * 登录Activity
 */
public class LoginActivity extends Activity implements View.OnClickListener {
    private Context context;
    private Button loginBtn;// 登录按钮
    private EditText accountEditText,passwordEditText;// 账户    密码
    private CustomToast tipsToast;//自定义Toast
    private AsyAPI asyAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_lay);
        initView();
    }

    private void initView(){
        context=this;
        // AsyAPI owns the progress dialog that loginTextHandler shows in onStart and dismisses in
        // both outcomes.
        asyAPI=new AsyAPI(context);
        Button back=(Button)findViewById(R.id.topbar_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);

        ((TextView)findViewById(R.id.topbar_title)).setText(R.string.login);

        tipsToast=new CustomToast(this, R.drawable.ic_tips);

        accountEditText=(EditText)findViewById(R.id.login_name_etext);
        passwordEditText=(EditText)findViewById(R.id.login_password_etxt);

        loginBtn=(Button)findViewById(R.id.login_confirm_btn);
        loginBtn.setOnClickListener(this);

        findViewById(R.id.login_forget_psw_text).setOnClickListener(this);
        findViewById(R.id.login_register_text).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.topbar_back:
                finish();
                break;
            case R.id.login_register_text:
                // This is the same RegisterActivity that AccountActivity opens with TYPE_QUERY;
                // here TYPE_REGISTER selects sign-up.
                startActivity(new Intent(this,RegisterActivity.class).putExtra("register",RegisterActivity.TYPE_REGISTER));
                break;
            case R.id.login_forget_psw_text:
                Logs.v("login_forget_psw_text");
                // The app has no password reset: the link opens the dialer on the customer service number.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(getString(R.string.service_number))));
                break;
            case R.id.login_confirm_btn:
                login();
                break;
        }
    }

    /**
     * The account is checked before the password, so at most one toast appears. The text is not
     * trimmed, so a field holding only spaces passes TextUtils.isEmpty and is sent as entered.
     */
    private void login(){
        String account=accountEditText.getText().toString();
        String password=passwordEditText.getText().toString();

        if (TextUtils.isEmpty(account)) {
            tipsToast.showToast("账号不能为空", 500);
        }
        else if (TextUtils.isEmpty(password)) {
            tipsToast.showToast("密码不能为空", 500);
        } else{
            asyAPI.loginAPI(account,password,loginTextHandler);
        }
    }

    private TextHttpResponseHandler loginTextHandler = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, String s) {
            asyAPI.dismissDialog();
            Logs.v("====arg2====="+s);
            JSONObject jsonObject=JSONObject.parseObject(s);
            // Only a res of "0" counts as success; any other value shows the server's msg and
            // keeps the user on this screen.
            if(jsonObject.getString("res").equals("0")){
                tipsToast.showToast("登录成功！", 500);
                startActivity(new Intent(LoginActivity.this, MenuActivity.class));
                // finish() only schedules the close, so the preference writes below still run in
                // this callback.
                finish();
                AndroidUtils.saveBooleanByKey(context, "loginState", true);//保存登入状态
                // The account field is read when the reply arrives rather than when the request
                // was sent, so the saved name is whatever the field holds at that moment.
                AndroidUtils.saveStringByKey(context, "loginName", accountEditText.getText().toString());
                // Clearing the stored rate JSON means no value saved under an earlier login is
                // kept.
                AndroidUtils.saveStringByKey(context, "rateJson", "");//清空费率json存储的值

            }else {
                tipsToast.showToast(jsonObject.getString("msg"), 500);
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
            // On failure the dialog is closed and the response is only logged; the user gets no
            // toast.
            asyAPI.dismissDialog();
            Logs.v("====onFailure====="+s);
        }

        @Override
        public void onStart() {
            asyAPI.showDialog();
        }
    };
}
