/*
 * Opens and versions the app's SQLite database and wraps its common operations so that callers get
 * a result or a sentinel value instead of an exception. Every wrapper goes through
 * getWritableDatabase, so the first call opens the file. Depending on the stored version, that
 * first open runs onCreate for a new database or onUpgrade for an older one. The wrappers log
 * their failures and turn them into -1, null or a silent no-op, so callers must check return
 * values rather than catch exceptions. beginTransaction and endTransaction are meant to be called
 * as a pair around a batch of writes.
 */
package com.taldavel.mobile.datamodel;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.LogFile;

public class DataContextHelper extends SQLiteOpenHelper {
	/**
	 * Schema version handed to SQLiteOpenHelper. Raising it makes onUpgrade run on existing
	 * installs, so each increase needs a matching block in onUpgrade, and the new tables or
	 * columns must also be added to onCreate.
	 */
	private static final int DATABASE_VERSION = 15;
	public static final String DATABASE_NAME = "em_sqlite_db";
	private Context _context;

	/**
	 * Package-private, so only code in this package can construct it. The shutdown receiver is
	 * registered on the application context rather than the passed one, so it does not depend on
	 * the lifetime of the caller's context.
	 */
	DataContextHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		LogFile.i("DTCH:Created");
		_context = context;
		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_SHUTDOWN);
		Context appContext = context.getApplicationContext();
		appContext.registerReceiver(new ShutdownBroadcastReceiver(), f);
	}

	/**
	 * Opens a transaction on the writable database. Errors, such as the database failing to open,
	 * are only logged.
	 */
	public void beginTransaction() {
		try {
			getWritableDatabase().beginTransaction();
		} catch (Exception e) {
			LogFile.e(e);
		}
	}

	/**
	 * Returns the number of rows removed, 0 when none matched, or -1 when the delete threw. This
	 * lets callers tell a failure from an empty match.
	 */
	public int delete(String table, String whereClause, String[] whereArgs) {
		int rowsDeleted = -1;
		try {
			rowsDeleted = getWritableDatabase().delete(table, whereClause, whereArgs);
		} catch (Exception e) {
			LogFile.e(e);
		}
		return rowsDeleted;
	}

	/**
	 * Marks the transaction successful before ending it, so everything written since
	 * beginTransaction is committed.
	 */
	public void endTransaction() {
		try {
			getWritableDatabase().setTransactionSuccessful();
			getWritableDatabase().endTransaction();
		} catch (Exception e) {
			LogFile.e(e);
		}
	}

	/**
	 * Runs a statement that returns no rows, such as DDL or a bulk write. Any SQL error is logged
	 * and swallowed.
	 */
	public void execWrite(String query) {
		try {
			getWritableDatabase().execSQL(query);
		} catch (Exception e) {
			LogFile.e(e);
		}
	}

	/**
	 * Same as the single-argument form, with each ? placeholder bound from args in order.
	 */
	public void execWrite(String query, String[] args) {
		try {
			getWritableDatabase().execSQL(query, args);
		} catch (Exception e) {
			LogFile.e(e);
		}
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file does not yet exist. It builds the
	 * full version 15 schema in one pass, so onUpgrade never runs for a fresh install.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		LogFile.i("DTCH:OnCreate");
		// A nonzero last sync date means the app has synced before, so the data from that sync is
		// not in this new database. This is only logged as an error, and creation continues.
		if (AppSettings.getLastSyncDate(_context) != 0) {
			LogFile.e("DTCH:DatabaseCreatedAfterSync");
		}
		db.execSQL(Sql.SQL_EMPLOYEE_CREATE_TABLE);
		db.execSQL(Sql.SQL_ASSIGNED_DEVICE_CREATE_TABLE);
		db.execSQL(Sql.SQL_ADDRESS_CREATE_TABLE);
		db.execSQL(Sql.SQL_CONTACT_INFORMATION_CREATE_TABLE);
		db.execSQL(Sql.SQL_JOBSITE_CREATE_TABLE);
		db.execSQL(Sql.SQL_COST_CODE_CREATE_TABLE);
		db.execSQL(Sql.SQL_GROUP_CREATE_TABLE);
		db.execSQL(Sql.SQL_GROUP_MEMBER_CREATE_TABLE);
		db.execSQL(Sql.SQL_KNOWN_EVENT_CREATE_TABLE);
		db.execSQL(Sql.SQL_FIELD_NOTE_CREATE_TABLE);
		db.execSQL(Sql.SQL_SESSION_CREATE_TABLE);
		db.execSQL(Sql.SQL_RAW_EVENT_CREATE_TABLE);
		db.execSQL(Sql.SQL_MEDIA_CREATE_TABLE);
		db.execSQL(Sql.SQL_USAGE_STAT_CREATE_TABLE);
		db.execSQL(Sql.SQL_SECURITY_CREATE_TABLE);
		db.execSQL(Sql.SQL_EQUIPMENT_CREATE_TABLE);
		db.execSQL(Sql.SQL_EQUIPMENT_TYPE_CREATE_TABLE);
		db.execSQL(Sql.SQL_DATATYPE_CREATE_TABLE);
		db.execSQL(Sql.SQL_DATATYPE_FIELD_CREATE_TABLE);
		db.execSQL(Sql.SQL_DATATYPE_FIELD_RELATION_CREATE_TABLE);
		db.execSQL(Sql.SQL_DATATYPE_ITEM_CREATE_TABLE);
		db.execSQL(Sql.SQL_DATATYPE_VALUE_CREATE_TABLE);
		db.execSQL(Sql.SQL_STORYBOARD_CREATE_TABLE);
		db.execSQL(Sql.SQL_SECURITY_ROLE_CREATE_TABLE);
		db.execSQL(Sql.SQL_INCLUDED_ENTITY_CREATE_TABLE);
		db.execSQL(Sql.SQL_EMPLOYEE_STATE_CREATE_TABLE);
		db.execSQL(Sql.SQL_SITEHUB_FEED_CREATE_TABLE);
		db.execSQL(Sql.SQL_UDF_CREATE_TABLE);
		db.execSQL(Sql.SQL_AUDIT_CREATE_TABLE);
		db.execSQL(Sql.SQL_RECENT_ENTITY_CREATE_TABLE);
		db.execSQL(Sql.SQL_INCLUDED_GROUP_CREATE_TABLE);
		db.execSQL(Sql.SQL_POLICY_GROUP_CREATE_TABLE);
		db.execSQL(Sql.SQL_MEAL_POLICY_CREATE_TABLE);
		// Clears the stored last refresh date so that it no longer refers to data this empty
		// database does not hold.
		if (_context != null) {
			AppSettings.setLastRefreshDate(_context, null);
		}
	}

	/**
	 * Called when the stored version is lower than DATABASE_VERSION. The checks are independent
	 * and cumulative, so every block from oldVersion upward runs in order. For example, upgrading
	 * from 12 runs the 12, 13 and 14 blocks: it creates the policy group and meal policy tables,
	 * then adds EntryMethod, DefaultLocation and DefaultCostCode to tb_Employee.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogFile.i("DTCH:OnUpgrade:" + oldVersion + "->" + newVersion);
		if (oldVersion <= 1) {
			db.execSQL(Sql.SQL_EQUIPMENT_CREATE_TABLE);
			db.execSQL(Sql.SQL_EQUIPMENT_TYPE_CREATE_TABLE);
		}
		if (oldVersion <= 2) {
			db.execSQL(Sql.SQL_DATATYPE_CREATE_TABLE);
			db.execSQL(Sql.SQL_DATATYPE_FIELD_CREATE_TABLE);
			db.execSQL(Sql.SQL_DATATYPE_FIELD_RELATION_CREATE_TABLE);
			db.execSQL(Sql.SQL_DATATYPE_ITEM_CREATE_TABLE);
			db.execSQL(Sql.SQL_DATATYPE_VALUE_CREATE_TABLE);
			db.execSQL(Sql.SQL_STORYBOARD_CREATE_TABLE);
		}
		if (oldVersion <= 3) {
			db.execSQL(Sql.SQL_SECURITY_ROLE_CREATE_TABLE);
			db.execSQL(Sql.SQL_INCLUDED_ENTITY_CREATE_TABLE);
		}
		if (oldVersion <= 4) {
			db.execSQL(Sql.SQL_EMPLOYEE_STATE_CREATE_TABLE);
		}
		if (oldVersion <= 5) {
			db.execSQL(Sql.SQL_SITEHUB_FEED_CREATE_TABLE);
		}
		// When upgrading from 5 or lower, the block above creates the table and this block drops
		// and recreates it at once. Either way, the table ends up as SQL_SITEHUB_FEED_CREATE_TABLE
		// defines it.
		if (oldVersion <= 6) {
			db.execSQL(Sql.SQL_SITEHUB_FEED_DROP_TABLE);
			db.execSQL(Sql.SQL_SITEHUB_FEED_CREATE_TABLE);
		}
		if (oldVersion <= 7) {
			db.execSQL(Sql.SQL_UDF_CREATE_TABLE);
		}
		if (oldVersion <= 8) {
			db.execSQL(Sql.SQL_AUDIT_CREATE_TABLE);
		}
		// Adds the same thirteen address and contact columns to both tb_Employee and tb_Jobsite.
		// Existing rows get Version 0 and NULL for the rest.
		if (oldVersion <= 9) {
			db.execSQL("ALTER TABLE tb_Employee ADD COLUMN Version INT DEFAULT 0");
			db.execSQL("ALTER TABLE tb_Employee ADD COLUMN AddressGuid UNIQUEIDENTIFIER DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Employee ADD COLUMN Address1 NVARCHAR DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Employee ADD COLUMN Address2 NVARCHAR DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Employee ADD COLUMN City NVARCHAR DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Employee ADD COLUMN State NVARCHAR DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Employee ADD COLUMN Zip NVARCHAR DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Employee ADD COLUMN Country NVARCHAR DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Employee ADD COLUMN Radius FLOAT DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Employee ADD COLUMN Location NVARCHAR DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Employee ADD COLUMN Email NVARCHAR DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Employee ADD COLUMN HomePhone NVARCHAR DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Employee ADD COLUMN MobilePhone NVARCHAR DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Jobsite ADD COLUMN Version INT DEFAULT 0");
			db.execSQL("ALTER TABLE tb_Jobsite ADD COLUMN AddressGuid UNIQUEIDENTIFIER DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Jobsite ADD COLUMN Address1 NVARCHAR DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Jobsite ADD COLUMN Address2 NVARCHAR DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Jobsite ADD COLUMN City NVARCHAR DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Jobsite ADD COLUMN State NVARCHAR DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Jobsite ADD COLUMN Zip NVARCHAR DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Jobsite ADD COLUMN Country NVARCHAR DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Jobsite ADD COLUMN Radius FLOAT DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Jobsite ADD COLUMN Location NVARCHAR DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Jobsite ADD COLUMN Email NVARCHAR DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Jobsite ADD COLUMN HomePhone NVARCHAR DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Jobsite ADD COLUMN MobilePhone NVARCHAR DEFAULT NULL");
		}
		if (oldVersion <= 10) {
			db.execSQL(Sql.SQL_RECENT_ENTITY_CREATE_TABLE);
		}
		if (oldVersion <= 11) {
			db.execSQL(Sql.SQL_INCLUDED_GROUP_CREATE_TABLE);
		}
		if (oldVersion <= 12) {
			db.execSQL(Sql.SQL_POLICY_GROUP_CREATE_TABLE);
			db.execSQL(Sql.SQL_MEAL_POLICY_CREATE_TABLE);
		}
		if (oldVersion <= 13) {
			db.execSQL("ALTER TABLE tb_Employee ADD COLUMN EntryMethod SMALLINT DEFAULT 0");
		}
		if (oldVersion <= 14) {
			db.execSQL("ALTER TABLE tb_Employee ADD COLUMN DefaultLocation UNIQUEIDENTIFIER DEFAULT NULL");
			db.execSQL("ALTER TABLE tb_Employee ADD COLUMN DefaultCostCode UNIQUEIDENTIFIER DEFAULT NULL");
		}
	}

	/**
	 * Runs a read and moves the cursor to its first row so callers can read columns at once. An
	 * empty result still returns a cursor with count 0, while an error returns null. The caller
	 * owns the returned cursor and must close it.
	 */
	public Cursor query(String query) {
		try {
			Cursor cursor = getWritableDatabase().rawQuery(query, null);
			cursor.moveToFirst();
			return cursor;
		} catch (Exception e) {
			LogFile.e(e);
			return null;
		}
	}

	/**
	 * Same as the single-argument form, with each ? placeholder bound from args in order.
	 */
	public Cursor query(String query, String[] args) {
		try {
			Cursor cursor = getWritableDatabase().rawQuery(query, args);
			cursor.moveToFirst();
			return cursor;
		} catch (Exception e) {
			LogFile.e(e);
			return null;
		}
	}

	/**
	 * Returns the new row id, or -1 when SQLite rejected the row or the call threw. A rejected row
	 * is also logged with the table name.
	 */
	public long insert(String table, ContentValues values) {
		long id = -1;
		try {
			id = getWritableDatabase().insert(table, null, values);
			if (id < 0) {
				LogFile.e("DTCH:RowInsertFail::" + table);
			}
		} catch (Exception e) {
			LogFile.e(e);
		}
		return id;
	}

	/**
	 * Returns the number of rows changed, 0 when no row matched the where clause, or -1 when the
	 * update threw.
	 */
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		int rowsUpdated = -1;
		try {
			rowsUpdated = getWritableDatabase().update(table, values, whereClause, whereArgs);
		} catch (Exception e) {
			LogFile.e(e);
		}
		return rowsUpdated;
	}

	/**
	 * If another thread is waiting for the database during a long transaction, this lets it run
	 * and then sleeps 100 ms before resuming. Unlike the other wrappers, this method does not
	 * catch exceptions.
	 */
	public void yield() {
		getWritableDatabase().yieldIfContendedSafely(100);
	}

	/**
	 * Its filter subscribes only to the shutdown broadcast, and it only logs that broadcast.
	 */
	private class ShutdownBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SHUTDOWN)) {
				LogFile.i("DTCH:Shutdown");
			}
		}
	}
}
