/*
 * Keeps equipment types, each a guid and a name, in tb_EquipmentType. A type is read singly by
 * guid through hydrate, read in bulk by getList, or saved as an upsert. insertOrCreate returns
 * either a cleared existing instance or a new one carrying only the guid, for the caller to fill
 * and save. removeUnusedTypes deletes types that no tb_Equipment row points to.
 */
package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Equipment types used in the application.
 */
public class EquipmentType extends BasicEntity {
	private String	_name;

	public String getName() {
		return _name;
	}

	public static EquipmentType fetchWithGuid(DataContext dataContext, String guid) {
		EquipmentType obj = new EquipmentType();
		obj.setGuid(guid);
		boolean found = obj.hydrate(dataContext);
		return (found ? obj : null);
	}

	/**
	 * Reads getCount rows and advances the cursor once per row. Returns an empty list, never null,
	 * when the cursor is null or the table is empty.
	 */
	public static ArrayList<EquipmentType> getList(DataContext dataContext) {
		ArrayList<EquipmentType> values = new ArrayList<EquipmentType>();

		// Get the list of equipment types
		Cursor cur = dataContext.select("SELECT Guid, Name FROM tb_EquipmentType");
		if (cur != null) {
			int numRows = cur.getCount();
			if (numRows > 0) {
				for (int i = 0; i < numRows; ++i) {
					EquipmentType equipmentType = new EquipmentType();
					equipmentType.setGuid(FormatSql.stringFromSql(cur, 0));
					equipmentType.setName(FormatSql.stringFromSql(cur, 1));
					values.add(equipmentType);
					cur.moveToNext();
				}
			}
			cur.close();
		}

		return values;
	}

	/**
	 * Return the EquipmentType with the specified guid, cleared, if found in the database. If
	 * not found, then an empty object is returned with its guid set.
	 */
	public static EquipmentType insertOrCreate(DataContext dataContext, String guid) {
		// Lookup goes through the data context's generic guid fetch, so the cast relies on it
		// returning an EquipmentType for the "EquipmentType" key.
		EquipmentType type = (EquipmentType)dataContext.fetchEntityWithGuid("EquipmentType", guid);
		if (type == null) {
			type = new EquipmentType();
			type.setGuid(guid);
		}
		else {
			// clear only nulls the name, so the guid and status survive for the following save.
			type.clear();
		}
		return type;
	}

	/**
	 * Remove all equipment type entities that are not referenced by any Equipment objects
	 */
	public static void removeUnusedTypes(DataContext dataContext) {
		// The correlated NOT EXISTS removes a type when no equipment row's EquipmentTypeGuid
		// equals its guid, so equipment with a null type protects nothing.
		final String cmd = "DELETE FROM tb_EquipmentType"
				+ " WHERE NOT EXISTS"
				+ "(SELECT 1 FROM tb_Equipment"
				+ " WHERE tb_EquipmentType.Guid = tb_Equipment.EquipmentTypeGuid)";
		dataContext.execWrite(cmd);
	}

	// ----------------INSTANCE METHODS ---------------------------------------

	@Override
	public void clear() {
		_name = null;
	}

	@Override
	public String[] formatForList(EntityViewSettings viewSettings) {
		return new String[] {getName()};
	}

	@Override
	public String getDescription(EntityViewSettings viewSettings) {
		return getName();
	}

	@Override
	public boolean hydrate(DataContext dataContext) {
		boolean found = false;
		// A null cursor or zero rows returns false and leaves the name as it was.
		Cursor cursor = dataContext.select("SELECT Name FROM tb_EquipmentType WHERE Guid = ?", new String[] {_guid});
		if (cursor == null) return false;

		if (cursor.getCount() > 0) {
			found = true;
			_name = FormatSql.stringFromSql(cursor, 0);
		}

		cursor.close();

		return found;
	}

	@Override
	public void save(DataContext dataContext) {
		ContentValues values = new ContentValues();
		values.put("Status", _status);
		values.put("Name", _name);
		// Upsert: the Guid column is added only for the insert, after the update touched no row.
		final int numRows = dataContext.update("tb_EquipmentType", values, "Guid = ?", new String[] {_guid});
		if (numRows == 0) {
			values.put("Guid", _guid);
			dataContext.insert("tb_EquipmentType", values);
		}
	}

	@Override
	public void dehydrate() {
		// nothing to do
	}

	public void setName(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return getName();
	}
}
