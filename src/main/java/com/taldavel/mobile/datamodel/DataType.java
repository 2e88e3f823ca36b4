/*
 * Maps one row of tb_DataType to an object holding its status, name and creation date. Load a row
 * with fetchWithGuid, which sets the guid and hydrates; store it with save, which updates the row
 * or inserts it when none exists. Removing a data type also removes its fields and, through them,
 * their relations.
 */
package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

public class DataType extends BasicEntity {
	private String _name;

	public DataType() {
		clear();
	}

	/**
	 * Returns null when no row has this guid, so a non-null result has always been hydrated.
	 */
	public static DataType fetchWithGuid(DataContext dataContext, String guid) {
		DataType entity = new DataType();
		entity.setGuid(guid);
		return entity.hydrate(dataContext) ? entity : null;
	}

	/**
	 * Removes each guid in turn with the single-guid remove, so each removal cascades to fields
	 * and relations.
	 */
	public static void remove(DataContext dataContext, ArrayList<String> guids) {
		for (int i=0;i<guids.size();i++) {
			remove(dataContext, guids.get(i));
		}
	}

	@Override
	public void clear() {
		super.clear();
		_name = null;
	}

	@Override
	public void dehydrate() {
		// Nothing to do
	}

	@Override
	public String[] formatForList(EntityViewSettings settings) {
		return null;
	}

	@Override
	public String getDescription(EntityViewSettings settings) {
		return _name;
	}

	public String getName() {
		return _name;
	}

	@Override
	public boolean hydrate(DataContext dataContext) {
		boolean success = false;
		// This column order fixes the indexes 0 to 2 read below.
		final String query = "SELECT Status,Name,CreatedDate FROM tb_DataType" +
				" WHERE Guid = ?";
		Cursor cursor = dataContext.select(query, new String[] {_guid});
		if (cursor != null) {
			if ((cursor.getCount()) > 0) {
				_status = FormatSql.intFromSql(cursor, 0);
				_name = FormatSql.stringFromSql(cursor, 1);
				_createdDate = FormatSql.dateTimeFromSql(cursor, 2);
				success = true;
			}
			cursor.close();
		}
		return success;
	}

	/**
	 * The field guids are looked up after the type row is deleted. This still works because fields
	 * live in tb_DataTypeField, matched by DataTypeGuid.
	 */
	public static void remove(DataContext dataContext, String guid) {
		dataContext.delete("tb_DataType", "Guid = ?", new String[] {guid});
		// Remove all the data type fields (and relations) belonging to this data type
		final String query = "SELECT Guid FROM tb_DataTypeField WHERE DataTypeGuid = ?";
		for (String dataTypeFieldGuid : DataContext.getGuidsForQuery(dataContext, query, new String[] {guid})) {
			DataTypeField.remove(dataContext, dataTypeFieldGuid);
		}
	}

	@Override
	public void save(DataContext dataContext) {
		ContentValues values = new ContentValues();
		values.put("Status", _status);
		values.put("Name", _name);
		values.put("CreatedDate", FormatSql.getDateTimeLong(_createdDate));
		// Upsert: an update that matched no row means the guid is new, so the Guid column is added
		// and the row is inserted.
		int id = dataContext.update("tb_DataType", values, "Guid = ?", new String[] {_guid});
		if (id == 0) {
			values.put("Guid", _guid);
			dataContext.insert("tb_DataType", values);
		}
	}

	public void setName(String name) {
		_name = name;
	}
}
