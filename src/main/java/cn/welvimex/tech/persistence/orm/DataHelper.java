/*
 * Opens the local SQLite database through OrmLite and manages its one table of purchases. onCreate
 * builds the table the first time the database is opened, and onUpgrade drops and rebuilds it.
 * getPurchaseDao hands out one cached DAO until close clears it.
 */
package cn.welvimex.tech.persistence.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.welvimex.tech.persistence.model.Purchase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DataHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "pos.db";
	/**
	 * Raising this number makes the helper run onUpgrade on the next open, which drops the table
	 * and every purchase stored in it.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * DAO for Purchase rows keyed by a String id. It is created lazily by getPurchaseDao and reset
	 * by close.
	 */
	private Dao<Purchase, String> purchaseDao = null;

	public DataHelper(Context context, String databaseFile, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
		super(context, DATABASE_NAME, factory, DATABASE_VERSION);
	}

	public DataHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Purchase.class);
		} catch (SQLException e) {
			// The failure is logged but not rethrown, so opening the database still goes ahead
			// without the table.
			Log.e(DataHelper.class.getName(), "Create database failure!", e);
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The true flag tells TableUtils to ignore errors, so a table that is already missing
			// does not stop the rebuild.
			TableUtils.dropTable(connectionSource, Purchase.class, true);
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			Log.e(DataHelper.class.getName(), "Update database failure!", e);
			e.printStackTrace();
		}

	}

	@Override
	public void close() {
		super.close();
		// Cleared so that the next getPurchaseDao call asks OrmLite for a fresh DAO instead of
		// reusing one tied to the closed helper.
		purchaseDao = null;
	}

	public Dao<Purchase, String> getPurchaseDao() throws SQLException {
		// The DAO is looked up only on the first call after construction or close; later calls
		// return the same instance.
		if (purchaseDao == null) {
			purchaseDao = getDao(Purchase.class);
		}
		return purchaseDao;
	}
}
