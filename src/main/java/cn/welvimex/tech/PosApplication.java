/*
 * Application subclass that holds shared state for the whole app: a list of live activities, a
 * lazily opened ORMLite helper, the "posShare" preferences, an amount string and a MapleApi
 * reference. onCreate stores the instance, opens the preferences and configures the image loader.
 * exit tears the app down in order: it confirms any pending MapleApi transaction, finishes the
 * tracked activities, deletes the project folder and ends the process. onTerminate releases the
 * database helper through destroyDataHelper.
 */
package cn.welvimex.tech;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.activity.util.SDCardFileUtils;
import cn.welvimex.tech.controller.Constant;
import cn.welvimex.tech.persistence.orm.DataHelper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.cylalix.suppaymaplelib.MapleApi;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PosApplication extends Application {
	private List<Activity> activityList = new LinkedList<Activity>();
	private static PosApplication instance;
	public static DataHelper dataHelper;
	public static SharedPreferences mPref;
	private String amount;
	private MapleApi mapleApi;

	public MapleApi getMapleApi() {
		return mapleApi;
	}

	public void setMapleApi(MapleApi mapleApi) {
		this.mapleApi = mapleApi;
	}

	/**
	 * Returns the object that onCreate stored. If called before onCreate, it builds a new
	 * PosApplication with `new` instead.
	 */
	public static PosApplication getInstance() {
		if (instance == null) {
			instance = new PosApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		// Destroyed screens leave the list, so it holds only live ones.
		for (Iterator<Activity> it = activityList.iterator(); it.hasNext();) {
			if (it.next().isDestroyed()) {
				it.remove();
			}
		}
		activityList.add(activity);
	}

	/**
	 * System.exit(0) must come last because nothing after it runs. The MapleApi call therefore
	 * happens before any screen closes or files are removed.
	 */
	public void exit() {
		if (mapleApi != null) {
			mapleApi.confirmTransaction();
		}
		for (Activity activity : activityList) {
			activity.finish();
		}
		Logs.v("devtag", "------PosApplication------exit()--");
		SDCardFileUtils.delFolder(Constant.PROJECT_FOLDER_PATH);
		System.exit(0);
	}

	/**
	 * Synchronized, so callers on other threads, such as MenuActivity's cleanup thread, share one
	 * helper instead of each opening their own.
	 */
	public synchronized static DataHelper getDataHelper(Context c) {
		if (dataHelper == null) {
			dataHelper = OpenHelperManager.getHelper(c, DataHelper.class);
		}
		return dataHelper;
	}

	public static void destroyDataHelper() {
		if (dataHelper != null) {
			// Release balances the getHelper call, and setting the field to null makes the next
			// getDataHelper open a fresh helper.
			OpenHelperManager.releaseHelper();
			dataHelper = null;
			Logs.v("run null dataHelper");
		}
	}

	@Override
	public void onTerminate() {
		destroyDataHelper();
		super.onTerminate();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Logs.v("devtag", "------PosApplication------onCreate--");
		mPref = getSharedPreferences("posShare", Context.MODE_PRIVATE);
		initImageLoader(getApplicationContext());
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public static void initImageLoader(Context context) {
		// Loader threads run two steps below normal priority, and only one size of each image is
		// kept in memory. Disk cache files are named by MD5. LIFO order means the newest requests
		// load first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);

	}
}
