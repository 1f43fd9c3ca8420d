/*
 * Sends signed form requests to the server's endpoints through one shared static AsyncHttpClient
 * and reports results only through the caller's TextHttpResponseHandler. Each API method builds
 * its URL from Constant.HOST_NEW plus an endpoint name. It collects parameters as NameValuePairs,
 * copies them into RequestParams and adds an MD5 "sign" from generateSign. The two upload methods
 * instead repeat the parameters in the query string and attach a file, without a sign. Each
 * instance also keeps a Context for a spinner ProgressDialog that is created lazily; callers must
 * pair showDialog with dismissDialog themselves.
 */
package cn.welvimex.tech.netAPI;

import android.app.ProgressDialog;
import android.content.Context;

import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.activity.util.MD5Utils;
import cn.welvimex.tech.controller.Constant;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AsyAPI {
	public static final String API_SUCCESS = "0";

	/**
	 * This absolute address is the only URL here that does not start with Constant.HOST_NEW.
	 */
	private static final String GGWL = "http://check.example/check/3/";
	private static final String LOGIN = "login.app";
	/**注册*/
	private static final String REGISTER = "register.app";
	/**编辑注册信息*/
	private static final String EDIT_REGISTER = "editRegister.app";
	/**添加商户*/
	private static final String ADD_MERCHANT = "addMerchant.app";
	/**查询注册信息*/
	private static final String QUERY_REGISTER = "queryRegister.app";
	/**查询商户*/
	private static final String QUERY_MERCHANT = "queryMerchant.app";
	/** 查询交易*/
	private static final String QUERY_RESULT = "queryResult.app";
	/** 上传小票*/
	private static final String UPLOAD_TICKET = "uploadTicket.app";
	/** 上传图片*/
	private static final String UPLOAD_PICTURE = "uploadpic.app";
	/**  费率查询*/
	private static final String QUERY_RATE = "appRate.app";
	/**
	 * These are the separators used to join name=value pairs when building the signature input.
	 */
	private static final String EQUAL = "=";
	private static final String AND = "&";
	/**
	 * The comparator is created lazily on the first sort that needs it and is then reused by every
	 * instance.
	 */
	private static NameValueComparator comparator;
	private Context mContext;
	private ProgressDialog mProgressBar;
	/**
	 * All instances share this client, so all requests from any AsyAPI go through one connection
	 * pool and one set of timeouts.
	 */
	private  static AsyncHttpClient client = new AsyncHttpClient();
	public AsyAPI(Context context) {
		// The context is needed to build the dialog and to look up string resources.
		this.mContext=context;

	}

	public void showDialog() {
		// The dialog is created on first use, so showDialog can be called before any message has
		// been set.
		if (mProgressBar == null) createProgressDialog();
		if(!mProgressBar.isShowing())
			mProgressBar.show();
	}
	public void dismissDialog() {
		// The null check lets dismissDialog be called safely even if the dialog was never shown.
		if (mProgressBar != null && mProgressBar.isShowing())
			mProgressBar.dismiss();
	}

	public void setDialogMessage(String message) {
		// The dialog is created here when needed, so a message can be set before showDialog.
		if(mProgressBar == null)
			createProgressDialog();
		mProgressBar.setMessage(message);
	}

	public void setDialogMessage(int stringID) {
		if(mProgressBar == null) {
			createProgressDialog();
		}
		// The resource ID is resolved through the stored context, so it must be a valid string
		// resource.
		mProgressBar.setMessage(mContext.getString(stringID));
	}


	private void createProgressDialog() {
		mProgressBar = new ProgressDialog(mContext);
		mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// New dialogs start with the default request message until setDialogMessage replaces it.
		mProgressBar.setMessage(mContext.getResources().getString(
				R.string.request_dialog_mes));
		mProgressBar.setIndeterminate(false);
		// Because the dialog is not cancelable, the user cannot close it; only dismissDialog,
		// usually called from a response callback, removes it.
		mProgressBar.setCancelable(false);
	}


	private  AsyncHttpClient getClient() {
		// When the field is null, a new client is built with 60,000 ms connect and response
		// timeouts. Otherwise the existing shared client is returned with whatever timeouts it
		// already has.
		if(client == null) {
			client = new AsyncHttpClient();
			client.setConnectTimeout(60 * 1000);
			client.setTimeout(60 * 1000);
		}
		return client;
	}

	/**
	 * 检查接口
	 *
	 * @param asyHandler
	 *            回调
	 */
	public void ggwlAPI(TextHttpResponseHandler asyHandler) {

		String url = GGWL;
		Logs.v("url======" + url);

		// This is a plain GET with no parameters and no sign.
		getClient().get(url,asyHandler);
	}

	/**
	 * 登录接口
	 *
	 * @param asyHandler
	 *            回调
	 */
	public void loginAPI(String loginName,String loginPwd, TextHttpResponseHandler asyHandler) {
		
		String url = Constant.HOST_NEW + LOGIN;

		List<NameValuePair> postParems = new ArrayList<NameValuePair>();
		postParems.add(new BasicNameValuePair("loginName", loginName));
		postParems.add(new BasicNameValuePair("loginPwd", loginPwd));

		RequestParams rParams = new RequestParams();
		// The pairs are copied before generateSign runs, because generateSign sorts this list in
		// place.
		for (int i = 0; i < postParems.size(); i++) {
			rParams.add(postParems.get(i).getName(), postParems.get(i)
					.getValue());
		}
		// The sign is sent alongside the parameters it covers, but it is not part of its own
		// input.
		rParams.add("sign", generateSign(postParems));

		Logs.v("url======" + url);
		Logs.v("loginName======" + loginName);

		getClient().post(url, rParams, asyHandler);
	}

	/**
	 * 注册接口
	 */
	public void registerAPI(String loginName,String loginPwd, String phone, String username, String sex, String email, TextHttpResponseHandler asyHandler) {

		// Every field in this call, including the password, goes into the signature input. Only
		// the non-password fields are logged.
		String url = Constant.HOST_NEW + REGISTER;

		List<NameValuePair> postParems = new ArrayList<NameValuePair>();
		postParems.add(new BasicNameValuePair("loginName", loginName));
		postParems.add(new BasicNameValuePair("loginPwd", loginPwd));
		postParems.add(new BasicNameValuePair("phone", phone));
		postParems.add(new BasicNameValuePair("username", username));
		postParems.add(new BasicNameValuePair("sex", sex));
		postParems.add(new BasicNameValuePair("email", email));


		RequestParams rParams = new RequestParams();
		for (int i = 0; i < postParems.size(); i++) {
			rParams.add(postParems.get(i).getName(), postParems.get(i)
					.getValue());
		}
		rParams.add("sign", generateSign(postParems));

		Logs.v("url======" + url);
		Logs.v("loginName======" + loginName);
		Logs.v("phone======" + phone);
		Logs.v("username======" + username);
		Logs.v("sex======" + sex);
		Logs.v("email======" + email);

		getClient().post(url, rParams, asyHandler);
	}

	/**
	 *  编辑接口
	 *
	 * @param loginName 登录名
	 * @param loginPwd 登录密码
	 * @param username 用户名
	 * @param asyHandler 回调
	 */
	public void editRegisterAPI(String loginName,String rePhone,String loginPwd,String rePwd,String username, String sex, String email, TextHttpResponseHandler asyHandler) {

		// The re-entered phone and password are signed and sent like the other fields, with no
		// comparison made in this class.
		String url = Constant.HOST_NEW + EDIT_REGISTER;

		List<NameValuePair> postParems = new ArrayList<NameValuePair>();
		postParems.add(new BasicNameValuePair("loginName", loginName));
		postParems.add(new BasicNameValuePair("rePhone", rePhone));
		postParems.add(new BasicNameValuePair("loginPwd", loginPwd));
		postParems.add(new BasicNameValuePair("rePwd", rePwd));
		postParems.add(new BasicNameValuePair("username", username));
		postParems.add(new BasicNameValuePair("sex", sex));
		postParems.add(new BasicNameValuePair("email", email));


		RequestParams rParams = new RequestParams();
		for (int i = 0; i < postParems.size(); i++) {
			rParams.add(postParems.get(i).getName(), postParems.get(i)
					.getValue());
		}

		rParams.add("sign", generateSign(postParems));
		Logs.v("url======" + url);
		Logs.v("loginName======" + loginName);
		Logs.v("rePhone======" + rePhone);
		Logs.v("username======" + username);
		Logs.v("sex======" + sex);
		Logs.v("email======" + email);

		getClient().post(url, rParams, asyHandler);
	}


	/**
	 * 添加一个商户
	 */
	public void addMerchantAPI(String loginName,String name,String tel,String legalName,String number,String addr,String bankMsg,
			String bankName,String bankNo,String SN,String t0,TextHttpResponseHandler asyHandler) {

		String url = Constant.HOST_NEW + ADD_MERCHANT;

		List<NameValuePair> postParems = new ArrayList<NameValuePair>();

		postParems.add(new BasicNameValuePair("loginName", loginName));
		postParems.add(new BasicNameValuePair("name", name));
		postParems.add(new BasicNameValuePair("tel", tel));
		// The fixed "business" and "type" values are in the signed list, so the server's signature
		// check covers them as well.
		postParems.add(new BasicNameValuePair("business", "501"));
		postParems.add(new BasicNameValuePair("legalName", legalName));
		postParems.add(new BasicNameValuePair("type", "IDCard"));
		postParems.add(new BasicNameValuePair("number", number));
		postParems.add(new BasicNameValuePair("addr", addr));
		postParems.add(new BasicNameValuePair("bankMsg", bankMsg));
		postParems.add(new BasicNameValuePair("bankName", bankName));
		postParems.add(new BasicNameValuePair("bankNo", bankNo));
		postParems.add(new BasicNameValuePair("SN", SN));
		postParems.add(new BasicNameValuePair("t0", t0));

		RequestParams rParams = new RequestParams();
		for (int i = 0; i < postParems.size(); i++) {
			// This method fills the parameters with put instead of add, for both the fields and
			// the sign.
			rParams.put(postParems.get(i).getName(), postParems.get(i)
					.getValue());

		}
		rParams.put("sign", generateSign(postParems));
		Logs.v("====rParams====="+rParams.toString());
		Logs.v("url======" + url);
		Logs.v("loginName======" + loginName);
		Logs.v("name======" + name);
		Logs.v("tel======" + tel);
		Logs.v("business======" + "501");
		Logs.v("legalName======" + legalName);
		Logs.v("type======" + "IDCard");
		Logs.v("number======" + number);
		Logs.v("addr======" + addr);
		Logs.v("bankMsg======" + bankMsg);
		Logs.v("bankName======" + bankName);
		Logs.v("bankNo======" + bankNo);
		Logs.v("SN======" + SN);
		Logs.v("t0======" + t0);

		getClient().post(url, rParams,asyHandler);
	}

	/**
	 * 查询交易
	 */

	public void queryResultAPI(String loginName,TextHttpResponseHandler asyHandler) {

		// The query methods below all follow the same pattern: loginName is the only field, and it
		// is signed.
		String url = Constant.HOST_NEW + QUERY_RESULT;

		List<NameValuePair> postParems = new ArrayList<NameValuePair>();

		postParems.add(new BasicNameValuePair("loginName", loginName));

		RequestParams rParams = new RequestParams();
		for (int i = 0; i < postParems.size(); i++) {
			rParams.add(postParems.get(i).getName(), postParems.get(i)
					.getValue());

		}

		rParams.add("sign", generateSign(postParems));

		Logs.v("url======" + url);
		Logs.v("loginName======" + loginName);


		getClient().post(url, rParams,asyHandler);
	}


	/**
	 * 查询注册信息
	 */
	public void queryRegisterAPI(String loginName,TextHttpResponseHandler asyHandler) {

		String url = Constant.HOST_NEW + QUERY_REGISTER;

		List<NameValuePair> postParems = new ArrayList<NameValuePair>();

		postParems.add(new BasicNameValuePair("loginName", loginName));

		RequestParams rParams = new RequestParams();
		for (int i = 0; i < postParems.size(); i++) {
			rParams.add(postParems.get(i).getName(), postParems.get(i)
					.getValue());

		}

		rParams.add("sign", generateSign(postParems));

		Logs.v("url======" + url);
		Logs.v("loginName======" + loginName);


		getClient().post(url, rParams,asyHandler);
	}


	/**
	 * 查询商户接口
	 */

	public void queryMerchantAPI(String loginName,TextHttpResponseHandler asyHandler) {

		String url = Constant.HOST_NEW + QUERY_MERCHANT;

		List<NameValuePair> postParems = new ArrayList<NameValuePair>();

		postParems.add(new BasicNameValuePair("loginName", loginName));

		RequestParams rParams = new RequestParams();
		for (int i = 0; i < postParems.size(); i++) {
			rParams.add(postParems.get(i).getName(), postParems.get(i)
					.getValue());

		}

		rParams.add("sign", generateSign(postParems));

		Logs.v("url======" + url);
		Logs.v("loginName======" + loginName);


		getClient().post(url, rParams,asyHandler);
	}


	/**
	 * 上传小票
	 * @param merchantNo 商户号
	 * @param terminalNo 终端号
	 * @param batchNo 批次号
	 * @param trace_no 流水号
	 * @param file  小票文件
	 * @throws FileNotFoundException
	 */
	public void uploadTicketAPI(String loginName, String SN, String kind,
			String merchantNo, String terminalNo, String recordNo,
			String batchNo, String dateTime, String trace_no, File file,
			TextHttpResponseHandler asyHandler) throws FileNotFoundException {

		String url = Constant.HOST_NEW + UPLOAD_TICKET;

		List<NameValuePair> postParems = new ArrayList<NameValuePair>();

		postParems.add(new BasicNameValuePair("loginName", loginName));
		postParems.add(new BasicNameValuePair("SN", SN));
		postParems.add(new BasicNameValuePair("kind", kind));
		postParems.add(new BasicNameValuePair("merchantNo", merchantNo));
		postParems.add(new BasicNameValuePair("terminalNo", terminalNo));
		postParems.add(new BasicNameValuePair("recordNo", recordNo));
		postParems.add(new BasicNameValuePair("batchNo", batchNo));
		postParems.add(new BasicNameValuePair("dateTime", dateTime));
		postParems.add(new BasicNameValuePair("trace_no", trace_no));

		RequestParams rParams = new RequestParams();
		
		
		// The same fields are sent twice, once in this query string and once in the form body
		// below. The values are concatenated unescaped.
		url = url + "?" + "loginName=" + loginName + "&SN=" + SN + "&kind=" + kind
				+ "&merchantNo=" + merchantNo + "&terminalNo=" + terminalNo
				+ "&recordNo=" + recordNo + "&batchNo=" + batchNo
				+ "&dateTime=" + dateTime + "&trace_no=" + trace_no;
		// Every space in the assembled URL, including spaces inside values, becomes %20.
		url = url.replaceAll(" ", "%20");
		
		for (int i = 0; i < postParems.size(); i++) {
			rParams.add(postParems.get(i).getName(), postParems.get(i)
					.getValue());
		}
		
		// The receipt file is attached under "img". No sign is added for this request.
		rParams.put("img", file);

		Logs.v("url======" + url);
		Logs.v("loginName======" + loginName);
		Logs.v("SN======" + SN);
		Logs.v("kind======" + kind);
		Logs.v("merchantNo======" + merchantNo);
		Logs.v("terminalNo======" + terminalNo);
		Logs.v("recordNo======" + recordNo);
		Logs.v("batchNo======" + batchNo);
		Logs.v("dateTime======" + dateTime);
		Logs.v("trace_no======" + trace_no);

		getClient().post(url, rParams, asyHandler);
	}
	
	/**
	 *  上传图片
	 * @throws FileNotFoundException
	 */
	public void uploadPictureAPI(String loginName, String kind,File file,
			TextHttpResponseHandler asyHandler) throws FileNotFoundException {

		String url = Constant.HOST_NEW + UPLOAD_PICTURE;

		List<NameValuePair> postParems = new ArrayList<NameValuePair>();

		postParems.add(new BasicNameValuePair("loginName", loginName));
		postParems.add(new BasicNameValuePair("kind", kind));

		// Only loginName and kind go into the query string, and no character in them is replaced.
		url = url + "?" + "loginName=" + loginName + "&kind=" + kind;

		RequestParams rParams = new RequestParams();
		for (int i = 0; i < postParems.size(); i++) {
			rParams.add(postParems.get(i).getName(), postParems.get(i)
					.getValue());
		}
		
		// The picture is attached under "file". No sign is added for this request.
		rParams.put("file",file);
		
		Logs.v("==file.getAbsolutePath()===="+file.getAbsolutePath());

		Logs.v("url======" + url);
		Logs.v("loginName======" + loginName);
		Logs.v("kind======" + kind);
		
		getClient().post(url, rParams, asyHandler);
	}

	/**
	 * 费率查询
	 */
	public void queryRateAPI(String loginName,String SN,TextHttpResponseHandler asyHandler) {

		String url = Constant.HOST_NEW + QUERY_RATE;

		List<NameValuePair> postParems = new ArrayList<NameValuePair>();

		postParems.add(new BasicNameValuePair("loginName", loginName));
		postParems.add(new BasicNameValuePair("SN", SN));

		RequestParams rParams = new RequestParams();
		for (int i = 0; i < postParems.size(); i++) {
			rParams.add(postParems.get(i).getName(), postParems.get(i).getValue());

		}
		// The signature covers both loginName and SN.
		rParams.add("sign", generateSign(postParems));
		
		Logs.v("======url========="+url);
		Logs.v("======rParams========="+rParams.toString());
		getClient().post(url, rParams, asyHandler);
	}

	/**
	 *
	 * 功能:按参数名排序后拼接并附加密钥,生成md5签名;
	 */
	private String generateSign(List<NameValuePair> list) {
		// The signature input has the form name=value&name=value followed directly by the key,
		// with no separator before the key.
		StringBuffer sb = new StringBuffer();


		// A list with fewer than two pairs is already in order, so sorting is skipped.
		if (list.size() >= 2) {
			if (comparator == null)
				comparator = new NameValueComparator();

			// Sorting is case-insensitive, so for queryRate "loginName" sorts before "SN" ('l'
			// before 's'), giving "loginName=u&SN=x" plus the key. The sort reorders the caller's
			// list.
			Collections.sort(list, comparator);
		}

		for (int i = 0; i < list.size(); i++) {
			// An ampersand goes before every pair except the first.
			if (sb.length() != 0)
				sb.append(AND);

			sb.append(list.get(i).getName());
			sb.append(EQUAL);
			// A null value is appended as the text "null".
			sb.append(list.get(i).getValue());
		}
		// A fixed key string is appended after the last pair and before hashing.
		sb.append("SIGN_KEY_PLACEHOLDER");

		// MD5Utils turns the joined string into the sign value that is returned.
		String sign = MD5Utils.GetMD5Code(sb.toString());
		Logs.v("========sign======="+sign);
		return sign;
	}

	/**
	 * 功能:NameValueComparator;用于排序
	 *
	 */
	private class NameValueComparator implements Comparator<NameValuePair> {
		@Override
		public int compare(NameValuePair object1, NameValuePair object2) {
			// Names are compared ignoring case; pairs whose names differ only in case compare
			// equal and keep their insertion order, because Collections.sort is stable.
			return object1.getName().compareToIgnoreCase(object2.getName());
		}
	}
	
}
