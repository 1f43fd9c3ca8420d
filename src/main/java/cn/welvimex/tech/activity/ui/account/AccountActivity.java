/*
 * Account-management menu that sends the user to the other account screens or runs a server query.
 * The register buttons open RegisterActivity in query mode or RegisterEditActivity. The two
 * merchant buttons open MerchantActivity only when Template reports a connected device and a
 * non-empty serial number, and they pass a boolean telling it whether to add or edit. The
 * check-result button sends the stored login name to AsyAPI, and queryHandler shows and hides
 * AsyAPI's progress dialog around that request. The confirm button asks before logging out, then
 * clears the saved login flag and exits the application.
 */
package cn.welvimex.tech.activity.ui.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.activity.util.Template;
import cn.welvimex.tech.netAPI.AsyAPI;
import cn.welvimex.tech.widget.CustomToast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * 商户账号
 */
public class AccountActivity extends Activity implements View.OnClickListener {
    private Context context;
    private AsyAPI asyAPI;
    private Button account_query_register_btn,account_edit_register_btn,account_query_check_result_btn,
    account_add_merchant_btn,account_edit_merchant_btn;
    private CustomToast tipsToast;//自定义Toast

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_lay);
        initView();
    }

    private void initView(){
        context=this;
        // Built with this activity as context; queryHandler later shows and dismisses this
        // AsyAPI's progress dialog.
        asyAPI=new AsyAPI(context);
        findViewById(R.id.topbar_logo_image).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.topbar_title)).setText(R.string.account_manage);
        tipsToast=new CustomToast(context,R.drawable.ic_tips);

        account_query_register_btn=(Button)findViewById(R.id.account_query_register_btn);
        account_edit_register_btn=(Button)findViewById(R.id.account_edit_register_btn);
        account_add_merchant_btn=(Button)findViewById(R.id.account_add_merchant_btn);
        account_edit_merchant_btn=(Button)findViewById(R.id.account_edit_merchant_btn);
        account_query_check_result_btn=(Button)findViewById(R.id.account_query_check_result_btn);

        account_query_register_btn.setOnClickListener(this);
        account_edit_register_btn.setOnClickListener(this);
        account_add_merchant_btn.setOnClickListener(this);
        account_edit_merchant_btn.setOnClickListener(this);
        account_query_check_result_btn.setOnClickListener(this);

        findViewById(R.id.account_confirm_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case  R.id.account_query_register_btn:
                startActivity(new Intent(context,RegisterActivity.class).putExtra("register",RegisterActivity.TYPE_QUERY));
                break;
            case  R.id.account_edit_register_btn:
                startActivity(new Intent(context,RegisterEditActivity.class));
                break;
            case  R.id.account_add_merchant_btn:
                // Both merchant buttons apply the same two gates in the same order, connection
                // first and then serial number, so only one toast appears. MerchantActivity
                // prefills its SN field from Template.SN_NUM and refuses to submit with that field
                // empty.
                if(!Template.isConnected){
                    tipsToast.showToast("请先连接设备", 500);
                }else if(TextUtils.isEmpty(Template.SN_NUM)){
                    tipsToast.showToast("设备序列号读取失败，请重连设备", 500);
                }
                else{
                    // The "edit" extra picks MerchantActivity's mode: false opens the blank add
                    // form.
                    startActivity(new Intent(context,MerchantActivity.class).putExtra("edit",false));
                }
                break;
            case  R.id.account_edit_merchant_btn:
                if(!Template.isConnected){
                    tipsToast.showToast("请先连接设备", 500);
                }else if(TextUtils.isEmpty(Template.SN_NUM)){
                    tipsToast.showToast("设备序列号读取失败，请重连设备", 500);
                }
                else{
                    // true makes MerchantActivity query the existing merchant record for the
                    // stored login name and prefill the form from it.
                    startActivity(new Intent(context,MerchantActivity.class).putExtra("edit",true));
                }
                break;
            case  R.id.account_query_check_result_btn:
                // The login name is the one LoginActivity saved after a successful login; the
                // reply is handled by queryHandler below.
                asyAPI.queryResultAPI(AndroidUtils.getStringByKey(context, "loginName"),queryHandler );
                break;
            case R.id.account_confirm_btn:
                //退出
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("确认退出登录？");
                builder.setPositiveButton("确定",  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is cleared before exit so the stored login state reads false
                        // afterwards; the saved loginName is left untouched.
                        AndroidUtils.saveBooleanByKey(context, "loginState", false);//保存登入状态
                        PosApplication.getInstance().exit();
                    }
                });
                builder.setNegativeButton("取消",null);
                builder.create().show();
                break;
        }
    }

    /**
     * The progress dialog opens in onStart with a query message, and both onSuccess and onFailure
     * dismiss it.
     */
    private TextHttpResponseHandler queryHandler = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, final String s) {
            final JSONObject jsonObject= JSON.parseObject(s);
            asyAPI.dismissDialog();
            Logs.v("=======editHandler===arg2===="+s);
            // Both branches show the server's msg text, so whatever res holds, the user sees msg.
            if(jsonObject.getString("res").equals("0")){//查询成功
                tipsToast.showToast(jsonObject.getString("msg"), 500);
            }else {
                tipsToast.showToast(jsonObject.getString("msg"), 500);
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
            asyAPI.dismissDialog();
            // A network or HTTP failure shows a fixed retry message instead of any text from the
            // server.
            tipsToast.showToast("查询失败，请重试！",500);
        }

        @Override
        public void onStart() {
            asyAPI.setDialogMessage("查询中...");
            asyAPI.showDialog();
        }
    };

}
