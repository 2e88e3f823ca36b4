/*
 * Holds one pairing of a data type field guid with a data type guid and writes it to
 * tb_DataTypeFieldRelation. Set both guids, then call set, which adds the pair only when it is not
 * already stored.
 */
package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

public class DataTypeFieldRelation extends ManagedObject {
	private String _dataTypeFieldGuid;
	private String _dataTypeGuid;

	public DataTypeFieldRelation() {
		clear();
	}

	@Override
	public void clear() {
		super.clear();
		_dataTypeFieldGuid = null;
		_dataTypeGuid = null;
	}

	public String getDataTypeFieldGuid() {
		return _dataTypeFieldGuid;
	}

	public String getDataTypeGuid() {
		return _dataTypeGuid;
	}

	/**
	 * Counts rows matching both guids, and a count of 0 leads to an insert, so calling set again
	 * for the same pair adds no duplicate. Existing rows are never updated, so a changed status is
	 * not written for a pair already stored.
	 */
	public void set(DataContext dataContext) {
		final String query = "SELECT COUNT(*) FROM tb_DataTypeFieldRelation WHERE DataTypeFieldGuid = ? AND DataTypeGuid = ?";
		Cursor cursor = dataContext.select(query, new String[] {_dataTypeFieldGuid, _dataTypeGuid});
		int count = 0;
		if (cursor.getCount() > 0) {
			count = FormatSql.intFromSql(cursor, 0);
		}
		cursor.close();
		if (count == 0) {
			// Insert the pair
			ContentValues values = new ContentValues();
			values.put("Status", _status);
			values.put("DataTypeFieldGuid", _dataTypeFieldGuid);
			values.put("DataTypeGuid", _dataTypeGuid);
			dataContext.insert("tb_DataTypeFieldRelation", values);
		}
	}

	public void setDataTypeFieldGuid(String guid) {
		_dataTypeFieldGuid = guid;
	}

	public void setDataTypeGuid(String guid) {
		_dataTypeGuid = guid;
	}
}
