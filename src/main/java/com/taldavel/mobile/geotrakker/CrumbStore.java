/*
 * Keeps crumbs in a local SQLite table, tb_Crumb. Each row holds a new GUID, the creation date,
 * the employee GUID, the kind and the location as XML text. create adds a row, while getAllGuids,
 * getWithGuids and removeWithGuids work on lists of GUIDs, so a caller can take a batch of GUIDs,
 * load those crumbs and later delete exactly that batch while newer rows stay. getUnsentCrumbCount
 * counts every row. All public methods are synchronized on the store and open and close the
 * database themselves, so no connection is held between calls.
 */
package com.taldavel.mobile.geotrakker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.util.Guid;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;

import java.util.ArrayList;
import java.util.Date;

public class CrumbStore 
{

	/**
	 * SQLiteOpenHelper calls onCreate only when the database file does not exist yet, so the table
	 * is built once per install.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper 
	{
		// Constructs ------------------------------------------------------------------------------------------------------------
		
		DatabaseHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		// SQLiteOpenHelper overrides --------------------------------------------------------------------------------------------

		@Override
		public void onCreate(	SQLiteDatabase db)
		{
			LogFile.i("CRMS:CreatedDatabase");
			// SQLite's type affinity rules accept the SQL Server style type names. Guid is the
			// primary key, so an insert with an existing Guid fails.
			db.execSQL(SQL_CRUMB_CREATE_TABLE);
		}
		
		@Override
		public void onUpgrade(	SQLiteDatabase db, 
													int oldVersion, 
													int newVersion) 
		{
		}	
	}

	// Class variables -------------------------------------------------------------------------------------------------------
	
	// Database information
	private static final String DATABASE_NAME = "em_crumb_db";
	private static final int DATABASE_VERSION = 1;

	// Table creation SQL statement
	static String SQL_CRUMB_CREATE_TABLE = 		
		"CREATE TABLE tb_Crumb (" +
			"Guid UNIQUEIDENTIFIER PRIMARY KEY NOT NULL, " + 
			"CreatedDate DATETIME DEFAULT NULL, " +
			"CreatedByGuid UNIQUEIDENTIFIER DEFAULT NULL, " +
			"Kind INT DEFAULT NULL, " +
			"Location NVARCHAR(4000) DEFAULT NULL)";
	
	// Constructors ----------------------------------------------------------------------------------------------------------
	
	public CrumbStore(Context context)
	{
		// Only builds the helper; the database file is not opened until a method needs it.
		mDatabaseHelper = new DatabaseHelper(context);
	}

	// Members ---------------------------------------------------------------------------------------------------------------
	
	private DatabaseHelper mDatabaseHelper;
	
	// Methods ---------------------------------------------------------------------------------------------------------------
	
	public synchronized void create(
		String employeeGuid, 
		int kind, 
		Date createdDate,
		Location location)
	{
		// The database is opened on every call and closed when done; calls are synchronized.
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
    	    	
	   	// Set fields
    	ContentValues values = new ContentValues();
        
        // A fresh GUID on each call, so calling create twice with the same data stores two rows.
        values.put("Guid", Guid.newGuid());
        values.put("CreatedDate", FormatSql.getDateTimeLong(createdDate));
        values.put("CreatedByGuid", employeeGuid);
        values.put("Kind", kind);
        // The location is stored as XML text, and getWithGuids returns that same string in Crumb.
        values.put("Location", LocationHelper.toXml(location, true));
        
        long rowId = db.insert("tb_Crumb", null, values);
        
    	// insert returns -1 on failure, such as a constraint violation; the failure is only logged
    	// and the caller is not told.
    	if (rowId < 0)
        {
    		LogFile.e("CRMS:InsertRowFail");
        }
    	
    	mDatabaseHelper.close();
	}

	public synchronized ArrayList<String> getAllGuids(int count)
	{
		// The database is opened on every call and closed when done; calls are synchronized.
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
    	
    	ArrayList<String> crumbGuids = new ArrayList<String>();
    	
    	// count goes straight into the LIMIT clause. With no ORDER BY, which rows come back is up
    	// to SQLite.
    	Cursor cursor = db.rawQuery("SELECT Guid from tb_Crumb LIMIT " + count, null);
           
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop does not
        // run and an empty list is returned.
        cursor.moveToFirst();
        
        while(!cursor.isAfterLast()) 
        {
        	String crumbGuid = FormatSql.stringFromSql(cursor, 0);
        	crumbGuids.add(crumbGuid);
        	cursor.moveToNext();
        }
        
        cursor.close();
        mDatabaseHelper.close();
        
        return crumbGuids;
	}
	
	public synchronized int getUnsentCrumbCount()
	{
		// The database is opened on every call and closed when done; calls are synchronized.
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
    	
    	// COUNT(*) always yields exactly one row, so reading the first row is valid even on an
    	// empty table, giving 0.
    	Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM tb_Crumb", null);
           
        // Load first answer
        cursor.moveToFirst();
        int count = FormatSql.intFromSql(cursor, 0);

        // Clean up
        cursor.close();
        mDatabaseHelper.close();
        
       	return count;
	}
	
	public synchronized ArrayList<Crumb> getWithGuids(ArrayList<String> crumbGuids) 
	{
		// The database is opened on every call and closed when done; calls are synchronized.
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
    	
		ArrayList<Crumb> crumbs = new ArrayList<Crumb>();
		
		// One query per GUID, so the result keeps the order of crumbGuids.
		for (String crumbGuid : crumbGuids)
		{		
			Cursor cursor = db.rawQuery("SELECT Guid, CreatedDate, CreatedByGuid, Kind, Location from tb_Crumb WHERE Guid = ?",
				new String[] { crumbGuid });
	           
			cursor.moveToFirst();
	        
			// A GUID with no row is skipped, so the result can be shorter than the input: three
			// GUIDs with one already deleted give two crumbs.
			if (cursor.getCount() > 0)
			{
				String guid = FormatSql.stringFromSql(cursor, 0);
				Date createdDate = FormatSql.dateTimeFromSql(cursor, 1);
				String createdByGuid = FormatSql.stringFromSql(cursor, 2);
				int kind = FormatSql.intFromSql(cursor, 3);
				String location = FormatSql.stringFromSql(cursor, 4);
		      	            		      
				Crumb crumb = new Crumb(guid, 
					createdDate,
					createdByGuid,
					kind,
					location);
				crumbs.add(crumb);
			}
		      
			cursor.close();
		}
		
	    mDatabaseHelper.close();
	        
        return crumbs;
	}    

	public synchronized void removeWithGuids(ArrayList<String> crumbGuids) 
	{
		// The database is opened on every call and closed when done; calls are synchronized.
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
    	    	
		// Deletes one GUID at a time; a GUID with no row deletes nothing and is not reported.
		for (String crumbGuid : crumbGuids)
		{
			db.execSQL("DELETE FROM tb_Crumb WHERE Guid = " + FormatSql.stringToSql(crumbGuid));
		}	
		
	    mDatabaseHelper.close();
	}
}
