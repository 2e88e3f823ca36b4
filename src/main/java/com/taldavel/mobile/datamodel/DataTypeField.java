/*
 * Maps one row of tb_DataTypeField: a named, sized field with a field type id, belonging to a data
 * type through DataTypeGuid. Rows are loaded and stored the same way DataType does it:
 * fetchWithGuid hydrates by guid, and save updates or inserts. Removing a field also deletes every
 * relation row in tb_DataTypeFieldRelation that points to it.
 */
package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

public class DataTypeField extends BasicEntity {
	private String _dataTypeGuid;
	private int _fieldTypeId;
	private String _name;
	private int _size;

	public DataTypeField() {
		clear();
	}

	/**
	 * Returns null when no row has this guid.
	 */
	public static DataTypeField fetchWithGuid(DataContext dataContext, String guid) {
		DataTypeField entity = new DataTypeField();
		entity.setGuid(guid);
		return entity.hydrate(dataContext) ? entity : null;
	}

	@Override
	public void clear() {
		super.clear();
		_dataTypeGuid = null;
		// Both numbers default to zero until a row is hydrated or a setter runs.
		_fieldTypeId = 0;
		_name = null;
		_size = 0;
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

	public int getSize() {
		return _size;
	}

	@Override
	public boolean hydrate(DataContext dataContext) {
		boolean success = false;
		// This column order fixes the indexes 0 to 5 read below.
		final String query = "SELECT Status,DataTypeGuid,FieldTypeId,Name,Size,CreatedDate FROM tb_DataTypeField" +
				" WHERE Guid = ?";
		Cursor cursor = dataContext.select(query, new String[] {_guid});
		// A failed select returns false early and leaves the fields unchanged.
		if (cursor == null) {
			return success;
		}
		if ((cursor.getCount()) > 0) {
			_status = FormatSql.intFromSql(cursor, 0);
			_dataTypeGuid = FormatSql.stringFromSql(cursor, 1);
			_fieldTypeId = FormatSql.intFromSql(cursor, 2);
			_name = FormatSql.stringFromSql(cursor, 3);
			_size = FormatSql.intFromSql(cursor, 4);
			_createdDate = FormatSql.dateTimeFromSql(cursor, 5);
			success = true;
		}
		cursor.close();
		return success;
	}

	/**
	 * Deletes the field row, then every relation whose DataTypeFieldGuid equals this guid.
	 * Relations are matched only on the field guid, not on the data type.
	 */
	public static void remove(DataContext dataContext, String guid) {
		dataContext.delete("tb_DataTypeField", "Guid = ?", new String[] {guid});
		// Remove all the data type field relations belonging to this data type field
		dataContext.delete("tb_DataTypeFieldRelation", "DataTypeFieldGuid = ?", new String[] {guid});
	}

	@Override
	public void save(DataContext dataContext) {
		ContentValues values = new ContentValues();
		values.put("Status", _status);
		values.put("DataTypeGuid", _dataTypeGuid);
		values.put("FieldTypeId", _fieldTypeId);
		values.put("Name", _name);
		values.put("Size", _size);
		values.put("CreatedDate", FormatSql.getDateTimeLong(_createdDate));
		// Tries an update first. When no row matched, the guid is new, so the row is inserted with
		// Guid added.
		int id = dataContext.update("tb_DataTypeField", values, "Guid = ?", new String[] {_guid});
		if (id == 0) {
			values.put("Guid", _guid);
			dataContext.insert("tb_DataTypeField", values);
		}
	}

	public void setDataTypeGuid(String guid) {
		_dataTypeGuid = guid;
	}

	public void setName(String name) {
		_name = name;
	}

	public void setSize(int size) {
		_size = size;
	}
}
