/*
 * Binds a list of Purchase records to list rows. Each row inflates item_history once and caches
 * its six text views in a ViewHolder stored as the row's tag. getView formats each purchase's
 * time, amount, card or Alipay account, batch number, state and T0 marker into those views. One
 * Date and one SimpleDateFormat are shared by all rows, so binding relies on getView being called
 * from a single thread.
 */
package cn.welvimex.tech.activity.ui.more;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.util.Utility;
import cn.welvimex.tech.persistence.model.Purchase;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HistoryAdapter extends BaseAdapter {
	private List<Purchase> list;
	private Context context;
	/**
	 * Reused for every row: its time is overwritten before each format call instead of allocating
	 * a new Date per row.
	 */
	private Date date=new Date();
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public HistoryAdapter(Context context, List<Purchase> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the widget shows no rows instead of failing.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids stay stable only while the list order is
		// unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Purchase purchase = list.get(position);
		ViewHolder viewHolder;
		// A null convertView means there is no recycled row, so one is inflated and its views are
		// looked up once; otherwise the cached holder is taken from the tag.
		if (null == convertView) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_history, null);
			viewHolder.time = (TextView) convertView.findViewById(R.id.item_history_time);
			viewHolder.money = (TextView) convertView.findViewById(R.id.item_history_money);
			viewHolder.cardNum = (TextView) convertView.findViewById(R.id.item_history_card_num);
			viewHolder.state = (TextView) convertView.findViewById(R.id.item_history_state);
			viewHolder.batchNum = (TextView) convertView.findViewById(R.id.item_history_batch_number);
			viewHolder.t0Text = (TextView)convertView.findViewById(R.id.item_history_is_t0_textview);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Visibility is set in both branches because a recycled row may still show the marker left
		// by the purchase it displayed before.
		if (purchase.isT0_Type()) {
			viewHolder.t0Text.setVisibility(View.VISIBLE);
		}else {
			viewHolder.t0Text.setVisibility(View.GONE);
		}
		
		date.setTime(purchase.getTime());
		viewHolder.time.setText(format.format(date));
		// movePointLeft(2) divides by 100 exactly, with no floating-point rounding, so a getData4
		// value of "12345" displays as 123.45.
		BigDecimal fmoney=new BigDecimal(purchase.getData4()).movePointLeft(2);
		viewHolder.money.setText("　RMB　"+fmoney);
		
		viewHolder.batchNum.setText(purchase.getData11());
		// With no Alipay account, the row shows the card title and the card number passed through
		// Utility.replace5Number; otherwise the account label and account replace them.
		if(TextUtils.isEmpty(purchase.getAlipayAccount())){
			viewHolder.cardNum.setText(context.getResources().getString(R.string.card_no_title) + ":" + Utility.replace5Number(purchase.getData2()));
		}else{
			viewHolder.cardNum.setText(context.getResources().getString(R.string.alipay_account) + purchase.getAlipayAccount());
		}
		
		// State codes "1", "2" and "3" map to the success, deleted and refunded labels.
		if(purchase.getState().equals("1")){
			viewHolder.state.setText(context.getResources().getString(R.string.success_purchase));
		}else if(purchase.getState().equals("2")){
			viewHolder.state.setText(context.getResources().getString(R.string.purchase_deleted));
		}else if(purchase.getState().equals("3")){
			viewHolder.state.setText(context.getResources().getString(R.string.purchase_refunded));
		}
		
		return convertView;
	}

	/**
	 * Holds the views found at inflation so that later binds skip findViewById.
	 */
	static class ViewHolder {
		TextView time;
		TextView money;
		TextView cardNum;
		TextView state;
		TextView batchNum;
		TextView t0Text;
	}
}
