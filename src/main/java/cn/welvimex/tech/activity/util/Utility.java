package cn.welvimex.tech.activity.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.welvimex.tech.persistence.model.Purchase;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Utility {
	/**
	 * Today's date as yyyyMMdd, the key a purchase is stored under and the history screen matches
	 * on.
	 */
	public static String newObjectDay() {
		return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
	}

	/**
	 * A file-name-safe id: the time to the millisecond (yyyyMMddHHmmssSSS) followed by 4 random
	 * digits, 21 characters in all.
	 */
	public static String newObjectId() {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date())
				+ String.format("%04d", new Random().nextInt(10000));
	}

	/** An 11-digit mainland mobile number; "" is false. */
	public static boolean isPhoneNum(String phone) {
		return phone.matches("^1[3-9]\\d{9}$");
	}

	/** A PRC ID number: 15 digits, or 17 digits and a check digit or X. */
	public static boolean isIDNum(String number) {
		return number.matches("^(\\d{15}|\\d{17}[\\dXx])$");
	}

	public static boolean isEmail2(String email) {
		return email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}

	public static boolean isEmpty(String s) {
		return TextUtils.isEmpty(s);
	}

	/**
	 * Masks the five characters before the last four with "*****", by position: String.replace
	 * would mask every equal run of digits too. Null or shorter than nine characters is returned
	 * unchanged.
	 */
	public static String replace5Number(String cardNo) {
		if (cardNo == null || cardNo.length() < 9) {
			return cardNo;
		}
		int len = cardNo.length();
		return cardNo.substring(0, len - 9) + "*****" + cardNo.substring(len - 4);
	}

	/** Sorts the list in place, newest first, and returns it. */
	public static List<Purchase> sortPurchaseList(List<Purchase> list) {
		Collections.sort(list, new PurchaseComparator());
		return list;
	}

	/** {width, height} of the screen in pixels. */
	public static int[] getScreenWidthHeigth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[]{dm.widthPixels, dm.heightPixels};
	}
}
