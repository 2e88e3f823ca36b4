package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * One user-defined field value (tb_Udf) that sync attaches to an Employee, CostCode or Jobsite.
 * Guid is the UDF definition, OwnerGuid the entity holding the value.
 */
public class Udf {
	private String _guid;
	private String _ownerGuid;
	private String _value;

	public Udf() {
	}

	/**
	 * Loads every value stored for the owner. Returns null when the owner has none.
	 */
	public static ArrayList<Udf> get(DataContext dataContext, String ownerGuid) {
		ArrayList<Udf> udfs = null;

		Cursor cursor = dataContext.select("SELECT Guid, Value FROM tb_Udf WHERE OwnerGuid = ?", new String[] {ownerGuid});
		if (cursor != null) {
			int numRows = cursor.getCount();
			if (numRows > 0) {
				udfs = new ArrayList<Udf>();
				for (int i = 0; i < numRows; ++i) {
					Udf udf = new Udf();
					udf.setOwnerGuid(ownerGuid);
					udf.setGuid(FormatSql.stringFromSql(cursor, 0));
					udf.setValue(FormatSql.stringFromSql(cursor, 1));
					udfs.add(udf);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}

		return udfs;
	}

	/**
	 * Replaces all values stored for the owner with the given list. A null list only clears them.
	 */
	public static void set(DataContext dataContext, ArrayList<Udf> udfs, String ownerGuid) {
		dataContext.delete("tb_Udf", "OwnerGuid = ?", new String[] {ownerGuid});

		if (udfs == null) {
			return;
		}

		for (Udf udf : udfs) {
			ContentValues values = new ContentValues();
			values.put("OwnerGuid", ownerGuid);
			values.put("Guid", udf.getGuid());
			values.put("Value", udf.getValue());
			dataContext.insert("tb_Udf", values);
		}
	}

	public String getGuid() {
		return _guid;
	}

	public String getOwnerGuid() {
		return _ownerGuid;
	}

	public String getValue() {
		return _value;
	}

	public void setGuid(String guid) {
		_guid = guid;
	}

	public void setOwnerGuid(String ownerGuid) {
		_ownerGuid = ownerGuid;
	}

	public void setValue(String value) {
		_value = value;
	}
}
