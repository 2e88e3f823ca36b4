/*
 * Wraps one SQLite helper, shared process-wide, with typed query and write calls, then builds
 * entity-specific SQL on top of them for sync bookkeeping and cleanup. Every table is named "tb_"
 * plus an entity name, has a Guid column, and keeps flags in an integer Status column: the code
 * ORs in 2, sets or clears 4 (rows with 4 set are the ones fetched as needing sync), and filters
 * on 32. Higher-level methods read Guid lists through select cursors and hand them to the entity
 * classes' remove and fetch methods. The sync cleanup step also calls into a bridge object on the
 * main thread and waits for it.
 */
package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class DataContext {



	//#region Construction

	public DataContext(Context context)
		{
			// The helper is static, so only the first DataContext created builds it; contexts
			// passed to later constructors are ignored.
			if (_dataContextHelper == null)
			{
				// The application context is stored rather than the caller's, because the static
				// helper outlives any single activity.
				_dataContextHelper = new DataContextHelper(context.getApplicationContext());
			}
		}

	//#endregion

	private static DataContextHelper _dataContextHelper; // yup - this is going to be static

	public void open()
		{
		}

	public void close()
		{
		}

	//#region Transactions

	public void beginTransaction()
		{
			_dataContextHelper.beginTransaction();
		}

	public void endTransaction()
		{
			_dataContextHelper.endTransaction();
		}

	//#endregion

	//#region Helper wrappers

	public Cursor select(String query)
		{
			return _dataContextHelper.query(query);
		}

	public Cursor select(String query, String[] selectionArgs)
		{
			return _dataContextHelper.query(query, selectionArgs);
		}

	public void execWrite(String query)
		{
			_dataContextHelper.execWrite(query);
		}

	public void execWrite(String query, String[] bindArgs)
		{
			_dataContextHelper.execWrite(query, bindArgs);
		}


	public long insert(String table, ContentValues values)
		{
			return _dataContextHelper.insert(table, values);
		}

	public int update(String table, ContentValues values, String where, String[] whereArgs)
		{
			return _dataContextHelper.update(table, values, where, whereArgs);
		}
	
	public long delete(String table, String where, String[] whereArgs)
	{
		return _dataContextHelper.delete(table, where, whereArgs);
	}

	public void yield()
	{
		_dataContextHelper.yield();
	}

	//#endregion

	//#region Custom SQL

	public ArrayList<String> fetchGuids(String objectName)
		{
			String stat = "SELECT Guid FROM tb_" + objectName;
			Cursor cursor = select(stat);
			ArrayList<String> list = new ArrayList<String>();
			// The loop reads from the cursor's current position and never calls moveToFirst, so it
			// relies on select returning a cursor already on its first row.
			while (!cursor.isAfterLast())
			{
				String guid = FormatSql.stringFromSql(cursor, 0);
				list.add(guid);
				cursor.moveToNext();
			}
			cursor.close();
			
			return list;
		}

	public void setEntityWithGuidNotWritable(int entityType, String guid)
	{
		String entityName = null;

		// Only codes 1 to 4 map to a table name; any other code reaches the string overload with a
		// null name.
		switch (entityType)
		{
			case 1:
				entityName = "Employee";
				break; 
			case 2:
				entityName = "Jobsite";
				break; 
			case 3:
				entityName = "CostCode";
				break;             
			case 4:
				entityName = "Equipment";
				break; 
		}

		setEntityWithGuidNotWritable(entityName, guid);
	}

	public void setEntityWithGuidNotWritable(String entityName, String guid)
	{
		// A null guid is a no-op rather than an UPDATE matching nothing.
		if (guid == null)
		{
			return;
		}

		// ORing in 2 keeps the other flags; e.g. Status 5 becomes 7, and running it again leaves
		// 7.
		String statement = "UPDATE tb_" + entityName + " SET Status=(Status | 2) WHERE Guid=?";
		String[] args = {guid};
		execWrite(statement, args);
	}
	public void setEntityStatusWithGuidsNotWritable(String entityName, ArrayList<String> guids)
	{
		// Each guid is its own UPDATE, so a list of n guids costs n statements unless the caller
		// wraps them in a transaction.
		for (String guid : guids)
		{
			String statement = "UPDATE tb_" + entityName + " SET Status=(Status | 2) WHERE Guid=?";
			String[] args = {guid};
			execWrite(statement,args);
		}
	}

	public int getCount(String objectName)
	{
		String stat = "SELECT COUNT(*) FROM tb_" + objectName;
		Cursor cursor = select(stat);
		int count = FormatSql.intFromSql(cursor, 0);
		cursor.close();
		return count;
	}

	public void setEntityStatusWithGuidsSynced(String entityName, ArrayList<String> guids)
	{
		for (String guid : guids)
		{
			// "& ~4" clears only bit 4: Status 7 becomes 3, and Status 3 stays 3.
			String statement = "UPDATE tb_" + entityName + " SET Status=(Status & ~4) WHERE Guid=?";
			String[] args = {guid};
			execWrite(statement,args);
		}
	}
	public void setEntityStatusSyncedAndNotWritable(String entityName)
	{
		// Both statements have no WHERE clause, so every row in the table is marked.
		String statement = "UPDATE tb_" + entityName + " SET Status=(Status | 2)";
		String statement2 = "UPDATE tb_" + entityName + " SET Status=(Status & ~4)";
		execWrite(statement);
		execWrite(statement2);
	}
	public void setEntityStatusWithGuidsSyncedAndNotWritable(String entityName, ArrayList<String> guids)
	{
		if (guids == null)
			return;
		
		for (String guid : guids)
		{
			String statement = "UPDATE tb_" + entityName + " SET Status=(Status | 2) WHERE Guid=?";
			String[] args = {guid};
			execWrite(statement,args);
			statement = "UPDATE tb_" + entityName + " SET Status=(Status & ~4) WHERE Guid=?";
			execWrite(statement,args);
		}
	}

	public void setEntityStatusNotSynced(String entityName, Date startDate, Date endDate)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("UPDATE tb_" + entityName + " SET Status=(Status | 4)");
		// Only rows with bit 32 set are flagged for sync again.
		builder.append(String.format(Locale.US, " WHERE ((Status & %d) = %d)", 32, 32));
		// Both dates must be set for the range to apply; if either is null, every bit-32 row in
		// the table is flagged. Both bounds are exclusive.
		if (startDate != null && endDate != null)
		{
			builder.append(" AND (CreatedDate > " + FormatSql.getDateTimeLong(startDate) +
					" AND CreatedDate < " + FormatSql.getDateTimeLong(endDate) + ")");
		}
		String statement = builder.toString();
		execWrite(statement);
	}

	public boolean checkEntityWithGuidExists(String entityName, String guid)
	{
		String statement = "SELECT COUNT(*) FROM tb_" + entityName + " WHERE Guid = ?";
		String[] selectionArgs = {guid};
		Cursor cursor = select(statement, selectionArgs);
		int count = FormatSql.intFromSql(cursor, 0);
		cursor.close();
		return (count > 0);
	}

	public static void removeSynced(DataContext context, int daysToSave)
	{
		// A row counts as synced when bit 4 is clear, the reverse of the test in
		// fetchSyncNeededGuids.
		String statusClause = String.format(Locale.US, "(Status & %d) <> %d", 4, 4);
		Date createdBefore = null;
		String createdBeforeStr = null;

		// With daysToSave of zero or less there is no age cutoff, and every synced row of the
		// handled tables is removed.
		if (daysToSave > 0)
		{
			Calendar cal = Calendar.getInstance(); // gets current date
			long millis = cal.getTime().getTime();
			// The 24L forces long arithmetic: 25 days is 2,160,000,000 ms, which would overflow an
			// int (maximum 2,147,483,647).
			millis -= (daysToSave * 24L * 60 * 60 * 1000);
			createdBefore = new Date(millis);
			createdBeforeStr = FormatSql.dateTimeToSql(createdBefore);
		}

		// known event
		{
			String statement = String.format(Locale.US, "SELECT Guid FROM tb_KnownEvent WHERE %s", statusClause);
			if (createdBeforeStr != null)
			{
				// Known events are aged by TouchDate, while the other tables use CreatedDate.
				statement = String.format(Locale.US, "%s AND TouchDate < %s", statement, createdBeforeStr);
			}
			ArrayList<String> guids = DataContext.getGuidsForQuery(context, statement, null);
			KnownEvent.remove(context, guids);
		}

		// field note
		{
			String statement = String.format(Locale.US, "SELECT Guid FROM tb_FieldNote WHERE %s", statusClause);
			if (createdBeforeStr != null)
			{
				statement = String.format(Locale.US, "%s AND CreatedDate < %s", statement, createdBeforeStr);
			}
			ArrayList<String> guids = DataContext.getGuidsForQuery(context, statement, null);
			FieldNote.remove(context, guids);
		}

		// tb_Session
		{
			try {
				// The bridge call is posted to the main looper and this thread blocks until it
				// finishes, so this method must not run on the main thread, or the wait would stop
				// the very looper that has to run the task.
				CountDownLatch countDownLatch = new CountDownLatch(1);
				//noinspection ResultOfMethodCallIgnored
				new Handler(Looper.getMainLooper()).post(() -> {
					DNBridgeHolder.getBridge().removeSyncedSessions();
					countDownLatch.countDown();
				});
				countDownLatch.await();
			} catch (Exception e) {
				// Exceptions are logged instead of rethrown, so the data type item cleanup below
				// still runs.
				LogFile.e(e);
			}
		}

		// data type item
		{
			String statement = String.format(Locale.US, "SELECT Guid FROM tb_DataTypeItem WHERE %s", statusClause);
			if (createdBeforeStr != null)
			{
				statement = String.format(Locale.US, "%s AND CreatedDate < %s", statement, createdBeforeStr);
			}
			// Only items of these four data types are deleted; synced items of any other type are
			// kept regardless of age.
			statement += " AND (";
			statement += "DataTypeGuid = " + FormatSql.stringToSql(Constants.GUID_DATA_TYPE_AWA_EVENT);
			statement += "OR DataTypeGuid = " + FormatSql.stringToSql(Constants.GUID_DATA_TYPE_TRAVEL_REPORT);
			statement += "OR DataTypeGuid = " + FormatSql.stringToSql(Constants.GUID_DATA_TYPE_INJURY_REPORT);
			statement += "OR DataTypeGuid = " + FormatSql.stringToSql(Constants.GUID_DATA_TYPE_MATERIAL_USAGE);
			statement += ")";
			ArrayList<String> guids = DataContext.getGuidsForQuery(context, statement, null);
			DataTypeItem.remove(context, guids);
		}
	}

	public static void removeUnassignedPolicyGroups(DataContext context)
	{
		// Selects policy groups that no employee references through its E6 column.
		String statement = "SELECT Guid FROM tb_PolicyGroup pg WHERE NOT EXISTS (SELECT 1 FROM tb_Employee e WHERE e.E6 = pg.Guid)";
		ArrayList<String> guids = DataContext.getGuidsForQuery(context, statement, null);
		for (String guid : guids)
		{
			PolicyGroup.remove(context, guid);
		}
		String report = String.format("SYNC:DelEPG:%d", guids.size());
		LogFile.i(report);
	}

	//#endregion

	//#region Public

	public ArrayList<String> fetchSyncNeededGuids(String entityName)
	{
		return fetchSyncNeededGuids(entityName, null);
	}

	public ManagedObject fetchEntityWithGuid(String entityName, String guid)
	{
		// Matching is by exact, case-sensitive name; an unknown name returns null, and a null name
		// throws on equals.
		if (entityName.equals("Employee"))
		{
			return Employee.fetchWithGuid(this, guid);
		}
		else if (entityName.equals("Jobsite"))
		{
			return Jobsite.fetchWithGuid(this,guid);
		}
		else if (entityName.equals("CostCode"))
		{
			return CostCode.fetchWithGuid(this, guid);
		}
		else if (entityName.equals("Equipment"))
		{
			return Equipment.fetchWithGuid(this,guid);
		}
		else if (entityName.equals("EquipmentType"))
		{
			return EquipmentType.fetchWithGuid(this,guid);
		}
		else if (entityName.equals("Group"))
		{
			return Group.fetchWithGuid(this,guid);
		}
		else if (entityName.equals("FieldNote"))
		{
			return FieldNote.fetchWithGuid(this,guid);
		}
		else if (entityName.equals("KnownEvent"))
		{
			return KnownEvent.fetchWithGuid(this,guid);
		}
		else if (entityName.equals("DataTypeItem"))
		{
			return DataTypeItem.fetchWithGuid(this,guid);
		}
		else if (entityName.equals("DataTypeField"))
		{
			return DataTypeField.fetchWithGuid(this,guid);
		}
		else if (entityName.equals("DataType"))
		{
			return DataType.fetchWithGuid(this, guid);
		}
		else if (entityName.equals("Storyboard"))
		{
			return Storyboard.fetchWithGuid(this, guid);
		}
		return null;
	}

	public static ArrayList<String> fetchCurtainedEmployeeGuids(DataContext context, Context androidContext)
	{
		// The join from Misc narrows the employee rows; the Guid is aliased as _id.
		String statement = "SELECT e.Guid as _id FROM tb_Employee e " + Misc.getEmployeeViewsetJoin(context, androidContext, "e.Guid");
		Cursor cursor = context.select(statement);
		ArrayList<String> guids = new ArrayList<>();
		
		while (!cursor.isAfterLast())
		{
			String guid = FormatSql.stringFromSql(cursor, 0);
			guids.add(guid);
			cursor.moveToNext();
		}
		
		cursor.close();
		return guids;
	}


	public static ArrayList<String> getGuidsForQuery(DataContext context, String statement, String[] args)
	{
		ArrayList<String> guids = new ArrayList<>();

		Cursor cursor = context.select(statement, args);

		// Unlike the isAfterLast loops, this reads exactly getCount rows, but it also assumes the
		// cursor starts on the first row. An empty result gives an empty list, not null.
		int count = cursor.getCount();
		if (count > 0)
		{
			for (int i = 0; i < count; i++)
			{
				String guid = FormatSql.stringFromSql(cursor, 0);
				guids.add(guid);
				cursor.moveToNext();
			}
		}
		cursor.close();

		return guids;
	}

	//#endregion

	//#region Private

	private ArrayList<String> fetchSyncNeededGuids(String entityName, String createdByGuid)
	{
		StringBuilder builder = new StringBuilder();

		builder.append("SELECT Guid FROM tb_" + entityName + " WHERE ");

		builder.append(String.format(Locale.US, " (Status & %d) = %d ", 4, 4));
		// The public overload always passes null here, so its query returns every row with bit 4
		// set regardless of creator.
		if (createdByGuid != null)
		{
			builder.append(" AND CreatedByGuid = ");
			// The creator guid is put into the SQL text through stringToSql rather than bound as
			// an argument.
			builder.append(FormatSql.stringToSql(createdByGuid));
		}

		String statement = builder.toString();
			
		Cursor cursor = select(statement);
		ArrayList<String> list = new ArrayList<String>();
		while (!cursor.isAfterLast())
		{
			String guid = FormatSql.stringFromSql(cursor, 0);
			list.add(guid);
			cursor.moveToNext();
		}
		cursor.close();
			
		return list;
	}

	//#endregion
}
