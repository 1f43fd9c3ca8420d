/*
 * Merchant form used both to add and to edit a merchant; the "edit" intent extra decides which. In
 * edit mode, initView asks AsyAPI for the stored login name's merchant record. queryHandler then
 * fills the form and keeps the raw reply in jsonString. Submitting runs a chain of field checks
 * and then sends every field plus the T0 choice through addMerchantAPI. When addEidtHandler gets a
 * "res" of "0", it opens UploadImageActivity with jsonString and closes this form. Both handlers
 * show AsyAPI's progress dialog in onStart and dismiss it on either outcome.
 */
package cn.welvimex.tech.activity.ui.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.activity.util.Template;
import cn.welvimex.tech.activity.util.Utility;
import cn.welvimex.tech.netAPI.AsyAPI;
import cn.welvimex.tech.widget.CustomToast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * 商户账户
 */
public class MerchantActivity extends Activity implements View.OnClickListener {
    private Context context;
    private Button upload_merchant_confirm_btn;// 提交按钮
    private EditText upload_merchant_loginName_edittext,upload_merchant_name_edittext,upload_merchant_tel_edittext,
    upload_merchant_legalname_edittext,upload_merchant_id_num_edittext,upload_merchant_id_addr_edittext,upload_merchant_bank_msg_edittext
    ,upload_merchant_bank_name_edittext,upload_merchant_bank_num_edittext,upload_merchant_sn_edittext;
    private Spinner upload_merchant_t0_spinner;   // 下拉列表
    private CustomToast tipsToast;//自定义Toast
    private AsyAPI asyAPI;
    /**
     * Set from the intent in onCreate before initView runs, because initView uses it to pick the
     * title and to decide whether to query the server.
     */
    private boolean edit=false;//判断是修改还是增加商户，默认增加
    /**
     * Holds the raw merchant query reply in edit mode. In add mode it stays "", and that empty
     * string is what UploadImageActivity receives as its "json" extra.
     */
    private String jsonString="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_merchant_lay);
        edit=getIntent().getBooleanExtra("edit",false);
        initView();
    }

    private void initView(){
        context=this;
        asyAPI=new AsyAPI(context);
        Button back=(Button)findViewById(R.id.topbar_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);

        tipsToast=new CustomToast(this, R.drawable.ic_tips);

        upload_merchant_loginName_edittext=(EditText)findViewById(R.id.upload_merchant_loginName_edittext);
        // Prefilled with the login name that LoginActivity saved, so the merchant is tied to the
        // logged-in account unless the user edits it.
        upload_merchant_loginName_edittext.setText(AndroidUtils.getStringByKey(context, "loginName"));
        upload_merchant_name_edittext=(EditText)findViewById(R.id.upload_merchant_name_edittext);
        upload_merchant_tel_edittext=(EditText)findViewById(R.id.upload_merchant_tel_edittext);
        upload_merchant_t0_spinner=(Spinner)findViewById(R.id.upload_merchant_t0_spinner);
        upload_merchant_legalname_edittext=(EditText)findViewById(R.id.upload_merchant_legalname_edittext);
        upload_merchant_id_num_edittext=(EditText)findViewById(R.id.upload_merchant_id_num_edittext);
        upload_merchant_id_addr_edittext=(EditText)findViewById(R.id.upload_merchant_id_addr_edittext);
        upload_merchant_bank_msg_edittext=(EditText)findViewById(R.id.upload_merchant_bank_msg_edittext);
        upload_merchant_bank_name_edittext=(EditText)findViewById(R.id.upload_merchant_bank_name_edittext);
        upload_merchant_bank_num_edittext=(EditText)findViewById(R.id.upload_merchant_bank_num_edittext);
        upload_merchant_sn_edittext=(EditText)findViewById(R.id.upload_merchant_sn_edittext);
        // Taken from the device serial number, which AccountActivity checks for emptiness before
        // opening this screen; uploadMerchat still rejects an empty value.
        upload_merchant_sn_edittext.setText(Template.SN_NUM);

        upload_merchant_confirm_btn=(Button)findViewById(R.id.upload_merchant_confirm_btn);
        upload_merchant_confirm_btn.setOnClickListener(this);
        if(edit){//修改商户
            ((TextView)findViewById(R.id.topbar_title)).setText(R.string.edit_merchant);
            // The fields fill only when queryHandler receives the reply, so until then the edit
            // form shows just the login name and SN.
            asyAPI.queryMerchantAPI(AndroidUtils.getStringByKey(context, "loginName"),queryHandler);
        }else {//添加商户
            ((TextView)findViewById(R.id.topbar_title)).setText(R.string.add_merchant);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.topbar_back://返回键
                finish();
                break;
            case R.id.upload_merchant_confirm_btn://上传
                uploadMerchat();
                break;
        }
    }

    /**
     * The checks run top to bottom and stop at the first failure, which shows one toast and sends
     * nothing. For example, a filled login name with an empty merchant name stops at the name
     * toast, and the phone is never checked. The phone and ID formats are checked only after their
     * fields are known to be non-empty.
     */
    private void uploadMerchat(){
        String loginName=upload_merchant_loginName_edittext.getText().toString();
        String name=upload_merchant_name_edittext.getText().toString();
        String tel=upload_merchant_tel_edittext.getText().toString();
        // The spinner position becomes the "0"/"1" string the request expects; see getT0Type.
        String t0=getT0Type(upload_merchant_t0_spinner.getSelectedItemPosition());
        String legalName=upload_merchant_legalname_edittext.getText().toString();
        String number=upload_merchant_id_num_edittext.getText().toString();
        String addr=upload_merchant_id_addr_edittext.getText().toString();
        String bankMsg=upload_merchant_bank_msg_edittext.getText().toString();
        String bankName=upload_merchant_bank_name_edittext.getText().toString();
        String bankNo=upload_merchant_bank_num_edittext.getText().toString();
        String SN=upload_merchant_sn_edittext.getText().toString();

        if(TextUtils.isEmpty(loginName)){
            AndroidUtils.Toast(context,"请填写登录账户名称");
        }else if(TextUtils.isEmpty(name)){
            AndroidUtils.Toast(context,"请填写商户全称");
        }else if(TextUtils.isEmpty(tel)){
            AndroidUtils.Toast(context,"请填写手机号");
        }else if(!Utility.isPhoneNum(tel)){
            AndroidUtils.Toast(context,"请填写正确手机号");
        }else if(TextUtils.isEmpty(legalName)){
            AndroidUtils.Toast(context,"请填写法人姓名");
        }else if(TextUtils.isEmpty(number)){
            AndroidUtils.Toast(context,"请填写身份证号");
        }else if(!Utility.isIDNum(number)){
            AndroidUtils.Toast(context,"请填写合法身份证号");
        }else if(TextUtils.isEmpty(addr)){
            AndroidUtils.Toast(context,"请填写身份证址");
        }else if(TextUtils.isEmpty(bankMsg)){
            AndroidUtils.Toast(context,"请填写开户行信息");
        }else if(TextUtils.isEmpty(bankName)){
            AndroidUtils.Toast(context,"请填写开户名称");
        }else if(TextUtils.isEmpty(bankNo)){
            AndroidUtils.Toast(context,"请填写开账号");
        }
        else if(TextUtils.isEmpty(SN)){
            AndroidUtils.Toast(context,"请先连接终端，再进入该界面读取SN号！");
        }
        else{
            // Add and edit modes both send the request through addMerchantAPI, and the edit flag
            // does not change what is sent.
            asyAPI.addMerchantAPI(loginName, name, tel, legalName, number, addr, bankMsg,
            bankName, bankNo, SN,t0,addEidtHandler);
        }
    }

    /**
     * Maps spinner position 0 to "0" and 1 to "1". Any other position, including -1 (Spinner's
     * INVALID_POSITION when nothing is selected), also gives "0".
     */
    private String getT0Type(int position){
        if(position==0){  //    不需要
            return "0";
        }else if(position==1){ //需要
            return "1";
        }
        return "0";
    }

    /**
     * Inverse of getT0Type: "0" selects position 0 and "1" selects position 1. Any other string
     * leaves the current selection unchanged.
     */
    private void setT0SpinnerView(String t0){
        if(t0.equals("0")){  //不需要
            upload_merchant_t0_spinner.setSelection(0);
        }else if(t0.equals("1")) { //需要
            upload_merchant_t0_spinner.setSelection(1);
        }
    }

    private TextHttpResponseHandler addEidtHandler=new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, String s) {
            asyAPI.dismissDialog();
            Logs.v("====arg2====="+s);
            JSONObject jsonObject=JSON.parseObject(s);
            if(jsonObject.getString("res").equals("0")){//提交成功
                tipsToast.showToast(jsonObject.getString("msg"), 500);
                startActivity(new Intent(context,UploadImageActivity.class).putExtra("json",jsonString));
                // The form is closed so that Back from the upload screen does not return to an
                // already submitted form.
                finish();
            }else {
                tipsToast.showToast(jsonObject.getString("msg"), 500);
            }

        }

        @Override
        public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
            // On failure the dialog is closed and the response only logged, with no toast; the
            // filled form stays as it is for another try.
            asyAPI.dismissDialog();
            Logs.v("====onFailure====="+s);
        }

        @Override
        public void onStart() {
            asyAPI.showDialog();
        }
    };

    private TextHttpResponseHandler queryHandler = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, final String s) {
            asyAPI.dismissDialog();
            Logs.v("====queryHandler====="+s);
            // The reply is stored before res is checked, so even a non-"0" reply is what gets
            // passed on to UploadImageActivity after a later successful submit.
            jsonString=s;//记住JSON串，到上传图片页面传递参数
            final JSONObject jsonObject=JSON.parseObject(s);
            if(jsonObject.getString("res").equals("0")){//查询成功
                // Each response key fills one EditText. The login name and SN fields are not
                // overwritten, so they keep the stored login name and the device serial.
                upload_merchant_tel_edittext.setText(jsonObject.getString("tel"));
                upload_merchant_name_edittext.setText(jsonObject.getString("name"));
                upload_merchant_legalname_edittext.setText(jsonObject.getString("legalName"));
                upload_merchant_id_num_edittext.setText(jsonObject.getString("number"));
                upload_merchant_id_addr_edittext.setText(jsonObject.getString("addr"));
                upload_merchant_bank_msg_edittext.setText(jsonObject.getString("bankMsg"));
                upload_merchant_bank_name_edittext.setText(jsonObject.getString("bankName"));
                upload_merchant_bank_num_edittext.setText(jsonObject.getString("bankNo"));
                // T0 arrives as a string and is turned back into a spinner position by
                // setT0SpinnerView.
                setT0SpinnerView(jsonObject.getString("t0"));
            }else {
                tipsToast.showToast(jsonObject.getString("msg"), 500);
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
            asyAPI.dismissDialog();
            Logs.v("====onFailure====="+s);
        }

        @Override
        public void onStart() {
            asyAPI.showDialog();
        }
    };
}
