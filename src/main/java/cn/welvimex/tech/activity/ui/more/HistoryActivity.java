/*
 * Lists stored Purchase records and, when started with the "card" extra set, voids a chosen one
 * over the network. Without that flag, the list holds every purchase and a tap opens
 * ShowImageActivity. With it, refreshView shows today's purchases for Template.ACCOUNT_NUM, and a
 * confirmed tap rebuilds an ISO 8583 "0220" message from the purchase's stored hex message through
 * deletePurchaseIc or deletePurchase. That method MACs the message and sends it with SocketTask.
 * The purchase field is shared: it starts as the query template and is then replaced by the tapped
 * row, which savePurchaseToDB marks as voided once the reply to deleteAPICallbackRoot has "00" in
 * field 39.
 */
package cn.welvimex.tech.activity.ui.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.ui.MenuActivity;
import cn.welvimex.tech.activity.ui.main.ShowImageActivity;
import cn.welvimex.tech.activity.ui.main.SignScreen;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.activity.util.CryptoUtil;
import cn.welvimex.tech.activity.util.DESede;
import cn.welvimex.tech.activity.util.ErrorType;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.activity.util.Template;
import cn.welvimex.tech.activity.util.Utility;
import cn.welvimex.tech.controller.Constant;
import cn.welvimex.tech.i8583.Field;
import cn.welvimex.tech.i8583.ManagePacker;
import cn.welvimex.tech.persistence.model.Purchase;
import cn.welvimex.tech.socketAPI.SocketAPICallbackRoot;
import cn.welvimex.tech.socketAPI.SocketTask;
import cn.welvimex.tech.widget.CustomToast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class HistoryActivity extends Activity implements AdapterView.OnItemClickListener{
	
	private Button backBtn;
	private TextView titleName;
	private ListView listView;
	private List<Purchase> list;
	private Purchase purchase;
	private boolean card;
	private String password;
    private byte[] dataByte;
    private byte[] macData;
    private String track2;
    private String pinBlockCipher;
	private HistoryAdapter mAdapter;
	private Context context = this;
    private CustomToast tipsToast;
    private SocketTask socketTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_activity);
		PosApplication.getInstance().addActivity(this);
		// The intent must carry extras, or getExtras() returns null and this line throws.
		card = getIntent().getExtras().getBoolean("card");
		Logs.v("--------has swipe card-------" + card);
		// Type 3 readers supply an encrypted PIN block and other readers a plain password; field
		// 52 is later derived from whichever one is stored here.
		if(card) {
			if(Constant.SWIPE_DEVICE_TYPE == 3){
				pinBlockCipher = getIntent().getExtras().getString("pinBlock");
			}else{
				password = getIntent().getExtras().getString("password");
			}
			track2 = getIntent().getExtras().getString("track2");
		}
		initView();
	}

	private void initView() {
		
		backBtn = (Button)findViewById(R.id.topbar_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		tipsToast = new CustomToast(this, R.drawable.ic_tips);
		
		titleName = (TextView)findViewById(R.id.topbar_title);
		if(card) {
			titleName.setText(getString(R.string.delete_purchase));
		}else {
			titleName.setText(getString(R.string.swipe_card_history));
		}
		
		listView = (ListView)findViewById(R.id.more_history_list);
		listView.setOnItemClickListener(this);
		
		// Query template: today's purchases made with the swiped card
		if(card) {
			purchase = new Purchase();
			purchase.setData2(Template.ACCOUNT_NUM);
			purchase.setDay(Utility.newObjectDay());
		}
		
	}
	
	/**
	 * In card mode, rows are matched against the template built in initView; otherwise every row
	 * is loaded.
	 */
	private void refreshView() {
        Logs.v("-------- refreshView-----------");
		try {
			if(card) {
				// On a SQLException, list keeps its previous value, which is null on the first
				// call.
				list = PosApplication.getDataHelper(context).getPurchaseDao().queryForMatchingArgs(purchase);
			}else {
				list = PosApplication.getDataHelper(context).getPurchaseDao().queryForAll();
                Logs.v("-------list.size()--------" + list.size());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Sorting is skipped for zero or one row, where order cannot change.
		if(list != null && list.size() >= 2){
			Logs.v("-------进行消费信息的排序-------");
			list = Utility.sortPurchaseList(list);
		}
		// An empty or null result sets no adapter, so whatever adapter was already attached stays
		// on screen.
		if(list != null && list.size() != 0) {
			mAdapter = new HistoryAdapter(context, list);
			listView.setAdapter(mAdapter);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and again on each return to the screen, so rows are reloaded every
		// time.
		refreshView();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(card) {
			// Voiding needs a current trace number, which is empty until the device has checked
			// in.
			if(Template.TRACK_NUM != null && !Template.TRACK_NUM.equals("")){
				// State "2" marks a purchase that has already been voided
				if(!list.get(position).getState().equals("2")){
					// Keeps the tapped row so that savePurchaseToDB can mark it voided after an
					// approved reply.
					purchase = list.get(position);
					showUpdateDialog(list.get(position).getData());
				}
			}else{
				tipsToast.showToast(getString(R.string.please_check_in), 500);
			}
		}else {
			Intent intent = new Intent(context, ShowImageActivity.class);
			intent.putExtra("purchase", list.get(position));
			startActivity(intent);
		}
	}
	
	/**
	 * The data argument is the original purchase's message as a hex string; the confirm button
	 * sends it down the IC path when SWIPE_TRACK_OR_IC is 100 and down the track path otherwise.
	 */
	private void showUpdateDialog(final String data) { 
		AlertDialog.Builder builder = new AlertDialog.Builder(context); 
		builder.setMessage(getResources().getString(R.string.dialog_cancel_purchase)); 
		builder.setTitle(getResources().getString(R.string.point_out)); 
		builder.setPositiveButton(getResources().getString(R.string.alert_dialog_ok), 
				new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss();
				if(Constant.SWIPE_TRACK_OR_IC == 100){
					// Any failure while decrypting or computing the PIN is discarded silently, and
					// no message is sent.
					try {
						byte[] byte52 = null;
						if(Constant.SWIPE_DEVICE_TYPE == 3){
							// The type-3 PIN block is first decrypted with Template.KEY, then
							// re-encrypted under PIN_NET for the account number.
							byte[] pinBlockPlain = DESede.doubleUnDes(pinBlockCipher, Template.KEY);
							byte52 = CryptoUtil.caculatePIN(pinBlockPlain, Template.PIN_NET, Template.ACCOUNT_NUM);
						}else{
							byte52 = CryptoUtil.caculatePIN(password, Template.PIN_NET, Template.ACCOUNT_NUM);
						}
						deletePurchaseIc(data, byte52);
					} catch (Exception e1) {
					}
				}else{
					deletePurchase(data);
				}
			} 
		}); 
		builder.setNegativeButton(getResources().getString(R.string.alert_dialog_cancel), 
				new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss(); 
			} 
		}); 
		builder.create().show(); 
	}

    /**
     * Copies fields 2, 37, 41 and 42 from the decoded original, and fields 14, 23, 35 and 38 when
     * present, and adds fixed values for the rest. A missing field 2, 4, 11, 37, 41, 42 or 56
     * causes a NullPointerException that the catch only logs, so nothing is sent.
     */
    private void deletePurchaseIc(String data, byte[] byte52) {
        if(data != null && !data.equals("")) {
       	 byte[] byte64;
       	 String macHex;
            try {
                Map<Integer, Field> maps = ManagePacker.decode(CryptoUtil.hexString2ByteArray(data));
                List<Field> list = new ArrayList<>();
                list.add(new Field(0, "0220"));
                list.add(new Field(2, maps.get(2).getM_str()));
                list.add(new Field(3, "200000"));
				list.add(new Field(4, createMoneyString(maps.get(4).getM_str())));
				// Advances the six-digit trace number with wraparound; for example "000041"
				// becomes "000042", and "999999" becomes 1000000, which wraps to 1 and is written
				// as "000001".
				int trackNum = Integer.parseInt(Template.TRACK_NUM);
				trackNum ++;
				if(trackNum > 999999){
					trackNum = 1;
				}
				Template.TRACK_NUM = String.format("%06d", trackNum);
                // The new trace number is stored before any network step, so it stays advanced
                // even when sending is later abandoned.
                AndroidUtils.saveStringByKey(context, "batchNum", Template.TRACK_NUM);
                list.add(new Field(11, Template.TRACK_NUM));
				if(maps.get(14) != null){
					list.add(new Field(14, maps.get(14).getM_str()));
				}
				list.add(new Field(22, "052"));
				if(maps.get(23) != null){
					list.add(new Field(23, maps.get(23).getM_str()));
					Logs.v("23----卡序列号：" + maps.get(23).getM_str());
				}
                list.add(new Field(25, "00"));
				if(maps.get(35) != null){
					list.add(new Field(35, maps.get(35).getM_str()));
				}
                list.add(new Field(37, maps.get(37).getM_str()));
				if(maps.get(38) != null){
					list.add(new Field(38, maps.get(38).getM_str()));
				}
                list.add(new Field(41, maps.get(41).getM_str()));
                list.add(new Field(42, maps.get(42).getM_str()));
                list.add(new Field(49, Template.RMB_CN));
				list.add(new Field(52, byte52, 0, 8));
			 	list.add(new Field(53, "0600000000000000"));

                Logs.v("53----安全控制信息：0600000000000000");
			 	byte[] byte55 = CryptoUtil.hexString2ByteArray("00");
			 	list.add(new Field(55, byte55, 0, byte55.length));
				list.add(new Field(56, Template.BATCH_NUM));
			 	// For example, BATCH_NUM "000001" gives "23000001000500".
			 	String data60 = "23" + Template.BATCH_NUM + "000500";
			 	list.add(new Field(60, data60));
                // Refers back to the original by joining its field 56 and field 11 values.
                String data61 = maps.get(56).getM_str() + maps.get(11).getM_str();
                list.add(new Field(61, data61.trim()));
			 	
			// Placeholder MAC, replaced below once the MAC block is computed
     	    byte64 = new byte[]{0,0,0,0,0,0,0,0};
			list.add(new Field(64, byte64, 0, 8));
			
			// The first encoding, with the zero MAC, is only logged; the MAC block below is built
			// from the field list itself.
			dataByte = ManagePacker.encode(list, null);
		
			Logs.v("data报文结果为===="+ CryptoUtil.byteArr2HexStr(dataByte));
			ManagePacker.print(ManagePacker.decode(dataByte));
			macData = ManagePacker.encodeMacBlock(list, null);

		    Logs.v("byte64===="+ CryptoUtil.byteArr2HexStr(byte64));
	     	        macHex = CryptoUtil.byteArr2HexStr(macData);

		     // The MAC is the hex of the MAC block encrypted with Template.MAC_NET.
		     byte64 = CryptoUtil.ecbEncrypt(macHex, Template.MAC_NET);
		     Logs.v("byte64===="+ CryptoUtil.byteArr2HexStr(byte64));
		     
		     // Field 64 is the last entry, so its replacement is appended at the same index and
		     // the loop ends on the next step.
		     for(int i = 0; i < list.size(); i ++) {
	     		 if(list.get(i).getM_idx() == 64){
		     		 list.remove(i);
		     		 list.add(new Field(64, byte64, 0, 8));
	     		 }
	      	 }
			// The final encoding carries the real MAC and is the one sent.
			dataByte = ManagePacker.encode(list, null);
			ManagePacker.print(ManagePacker.decode(dataByte));

                // Without a saved IP and a non-zero port, the method stops here with a prompt and
                // the trace number stays advanced.
                String ip = AndroidUtils.getStringByKey(context, "ip");
                int port = AndroidUtils.getIntByKey(context, "port");
                if(ip == null || ip.equals("") || port == 0){
                    tipsToast.showToast(getString(R.string.please_setup_ip_and_port), 500);
                    return;
                }

                // The server reply or error is delivered to deleteAPICallbackRoot.
                socketTask = new SocketTask(context, deleteAPICallbackRoot, dataByte, ip, port);
                socketTask.execute("");

            }catch (Exception e){
                Logs.v("------eeeee-----------------" + e.toString());
            }
        }
    }
    
	/**
	 * Track-path variant of deletePurchaseIc. It omits fields 3, 22, 23, 25, 53, 55 and 60,
	 * computes the PIN itself, and adds the operator number in field 63.
	 */
	private void deletePurchase(String data) {
		if(data != null && !data.equals("")) {
			 byte[] byte64;
			 String macHex;
            try {
                Map<Integer, Field> maps = ManagePacker.decode(CryptoUtil.hexString2ByteArray(data));
                List<Field> list = new ArrayList<>();
                list.add(new Field(0, "0220"));
                list.add(new Field(2, maps.get(2).getM_str()));
                list.add(new Field(4, createMoneyString(maps.get(4).getM_str())));
				int trackNum = Integer.parseInt(Template.TRACK_NUM);
				trackNum ++;
				if(trackNum > 999999){
					trackNum = 1;
				}
				Template.TRACK_NUM = String.format("%06d", trackNum);
                AndroidUtils.saveStringByKey(context, "batchNum", Template.TRACK_NUM);
                list.add(new Field(11, Template.TRACK_NUM));
				if(maps.get(14) != null){
					list.add(new Field(14, maps.get(14).getM_str()));
				}
				if(maps.get(35) != null){
					list.add(new Field(35, maps.get(35).getM_str()));
				}else{
					// Falls back to the track 2 data passed in the intent when the original
					// message has none.
					list.add(new Field(35, track2));
				}
                Logs.v("------------35------------");
				list.add(new Field(37, maps.get(37).getM_str()));
				if(maps.get(38) != null){
					list.add(new Field(38, maps.get(38).getM_str()));
				}
                list.add(new Field(41, maps.get(41).getM_str()));
                list.add(new Field(42, maps.get(42).getM_str()));
                list.add(new Field(49, Template.RMB_CN));
                byte[] byte52;
                if(Constant.SWIPE_DEVICE_TYPE == 3){
                    byte[] pinBlockPlain = DESede.doubleUnDes(pinBlockCipher, Template.KEY);
                    byte52 = CryptoUtil.caculatePIN(pinBlockPlain, Template.PIN_NET, Template.ACCOUNT_NUM);
                }else{
                    byte52 = CryptoUtil.caculatePIN(password, Template.PIN_NET, Template.ACCOUNT_NUM);
                }
                list.add(new Field(52, byte52, 0, 8));
			 	list.add(new Field(56, Template.BATCH_NUM));
                // Unlike the IC path, field 61 is added only when both source fields exist, and it
                // is not trimmed.
                if(maps.get(11) != null && maps.get(56) != null){
                    String data61 = maps.get(56).getM_str() + maps.get(11).getM_str();
                    list.add(new Field(61, data61));
                }
                Logs.v("------------61------------");
				list.add(new Field(63, Template.OPERATOR_NUM));
			// Placeholder MAC, replaced below once the MAC block is computed
     	    byte64 = new byte[]{0,0,0,0,0,0,0,0};
			list.add(new Field(64, byte64, 0, 8));
			
			dataByte = ManagePacker.encode(list, null);
		
			Logs.v("data报文结果为===="+ CryptoUtil.byteArr2HexStr(dataByte));
			ManagePacker.print(ManagePacker.decode(dataByte));
			macData = ManagePacker.encodeMacBlock(list, null);

		    Logs.v("byte64===="+ CryptoUtil.byteArr2HexStr(byte64));
		     macHex = CryptoUtil.byteArr2HexStr(macData);
		     byte64 = CryptoUtil.ecbEncrypt(macHex, Template.MAC_NET);
		     Logs.v("byte64===="+ CryptoUtil.byteArr2HexStr(byte64));
		     
		     for(int i = 0; i < list.size(); i ++) {
	     		 if(list.get(i).getM_idx() == 64){
		     		 list.remove(i);
		     		 list.add(new Field(64, byte64, 0, 8));
	     		 }
	      	 }
			// The real MAC replaces the placeholder exactly as in deletePurchaseIc.
			dataByte = ManagePacker.encode(list, null);
			ManagePacker.print(ManagePacker.decode(dataByte));
			Logs.v("data报文结果为===="+ CryptoUtil.byteArr2HexStr(dataByte));
			Logs.v("mac区域结果为======"+ CryptoUtil.byteArr2HexStr(macData));

			
				  // A missing IP or port stops the send, as in deletePurchaseIc.
				  String ip = AndroidUtils.getStringByKey(context, "ip");
			      int port = AndroidUtils.getIntByKey(context, "port");
					
					if(ip == null || ip.equals("") || port == 0){
						tipsToast.showToast(getString(R.string.please_setup_ip_and_port), 500);
						return;
					}
					
					socketTask = new SocketTask(context, deleteAPICallbackRoot, dataByte, ip, port);
					socketTask.execute("");

            }catch (Exception e){
                Logs.v("------eeeee-----------------" + e.toString());
            }
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			backToMenu();
			return true;
		} else {
		  return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Opens the menu without finishing this activity, which stays in the back stack.
	 */
	private void backToMenu() {
		Intent i = new Intent(this,MenuActivity.class);
		startActivity(i);
	}
    /**
     * Left-pads the amount to twelve digits; for example, "1500" becomes "000000001500". Values
     * beyond the int range throw NumberFormatException, which the calling method's catch logs.
     */
    private String createMoneyString(String result){
        String moneyString;
        int money = Integer.parseInt(result);
         moneyString = String.format("%012d", money);
        Logs.v("moneyString==========="+moneyString);
        return moneyString;
    }

	/**
	 * Handles the reply to either void message; the progress dialog is shown on start and
	 * dismissed on both success and failure.
	 */
	private SocketAPICallbackRoot deleteAPICallbackRoot = new SocketAPICallbackRoot() {

		@Override
		public void onstart(ProgressDialog mProgressDialog) {
			mProgressDialog.setMessage(HistoryActivity.this.getResources().getString(R.string.deleting));
			mProgressDialog.show();
		}

		@Override
		public void onSucess(String response, ProgressDialog mProgressDialog) {
            Logs.v("---onSucess------response------"+response);
			if(mProgressDialog!=null&&mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			try {
				// The reply arrives as a hex string and is decoded back to a field map.
				Map<Integer, Field> fieldMap = ManagePacker.decode(CryptoUtil.hexString2ByteArray(response));
				ManagePacker.print(fieldMap);
				// Only "00" in field 39 counts as success; any other code, including a missing
				// one, is shown as the error text ErrorType gives for it.
				if(fieldMap.get(39) != null && fieldMap.get(39).getM_str().equals("00")){
					Intent i = new Intent(HistoryActivity.this, SignScreen.class);
					Logs.v(	"-------------key---------------"+ fieldMap.get(37).getM_str());
					// Records are saved before SignScreen opens, and the boolean result is not
					// checked.
					savePurchaseToDB(response);
					i.putExtra("data37", fieldMap.get(37).getM_str());
					startActivity(i);
					finish();
				}else if(fieldMap.get(39) != null && fieldMap.get(39).getM_str().equals("A0")){
                    tipsToast.showToast(ErrorType.getErrorMsg(fieldMap.get(39).getM_str()), 500);
                }else{
                    tipsToast.showToast(ErrorType.getErrorMsg(Field.textOf(fieldMap, 39, null)), 500);
                }
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(String errmes, ProgressDialog mProgressDialog) {
            if(mProgressDialog!=null&&mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
            tipsToast.showToast(errmes, 500);
		}

	};
	
	/**
	 * Marks the voided purchase and stores the void reply as a new Purchase, both with state "2",
	 * the value onItemClick treats as already voided. The original message is kept in OriginData.
	 * Returns false only when a DAO write fails.
	 */
	private boolean savePurchaseToDB(String data) {
		boolean result = true;
		Map<Integer, Field> m = null;
		try {
			// If decoding fails, m stays null, and the first m.get below throws; onSucess's catch
			// then handles that.
			m = ManagePacker.decode(CryptoUtil.hexString2ByteArray(data));
			ManagePacker.print(m);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Purchase newPurchase = new Purchase();
		newPurchase.setData(data);
		// The reply must contain fields 2, 4, 11 and 37, or a NullPointerException is thrown here.
		newPurchase.setData11(m.get(11).getM_str());
		newPurchase.setData2(m.get(2).getM_str());
		newPurchase.setData4(m.get(4).getM_str());
		newPurchase.setData37(m.get(37).getM_str());
		newPurchase.setDay(Utility.newObjectDay());
		Calendar calendar = Calendar.getInstance();
		newPurchase.setTime(calendar.getTimeInMillis());
		newPurchase.setState("2");
		// purchase is the row tapped in onItemClick, so the new record links back to that row's
		// stored message.
		newPurchase.setOriginData(purchase.getData());
		purchase.setState("2");
		try {
			// If the update fails, the new record is not created either.
			PosApplication.getDataHelper(context).getPurchaseDao().update(purchase);
			PosApplication.getDataHelper(context).getPurchaseDao().createOrUpdate(newPurchase);
		} catch (SQLException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}


}
