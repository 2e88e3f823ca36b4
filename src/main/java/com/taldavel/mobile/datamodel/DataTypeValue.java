/*
 * Keeps one value per item and field in tb_DataTypeValue, keyed by the pair of item guid and field
 * guid. Static helpers read an item's values as a map from field guid to value, read a single
 * value, test case-insensitively whether a value exists, and write a value through a short-lived
 * instance whose save updates first and inserts when no row matches. Saving a null or empty value
 * deletes the row instead of storing it.
 */
package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Dictionary;
import java.util.Hashtable;

public class DataTypeValue extends ManagedObject {

    //region Constructors

    private String _dataTypeFieldGuid;
    private String _dataTypeItemGuid;
    private String _value;

    public DataTypeValue() {
        super();
        clear();
    }
    //endregion

    //region Public static methods

    public static Dictionary<String, String> valuesForItemGuid(DataContext dc, String guid) {
        // Keyed by field guid; rows with a null Value are skipped, and a null cursor or no rows
        // gives an empty map. If two rows share a field guid, the later one replaces the earlier.
        Dictionary<String, String> result = new Hashtable<>();

        String sql = "SELECT Value, DataTypeFieldGuid FROM tb_DataTypeValue WHERE DataTypeItemGuid = ?";
        Cursor c = dc.select(sql, new String[]{guid});
        if (c != null) {
            if (c.getCount() > 0) {
                while (!c.isAfterLast()) {
                    String value = FormatSql.stringFromSql(c, 0);
                    String dataTypeFieldGuid = FormatSql.stringFromSql(c, 1);
                    if (value != null) {
                        result.put(dataTypeFieldGuid, value);
                    }
                    c.moveToNext();
                }
            }
            c.close();
        }

        return result;
    }


    /**
     * Returns the first matching row's value, or null when no row matches or the cursor is null.
     */
    public static String valueWithItemAndFieldGuid(DataContext dc, String itemGuid, String fieldGuid) {
        String value = null;
        String sql = "SELECT Value FROM tb_DataTypeValue WHERE DataTypeItemGuid = ? AND DataTypeFieldGuid = ?";
        Cursor c = dc.select(sql, new String[]{itemGuid, fieldGuid});
        if (c != null) {
            if (c.getCount() > 0) {
                value = FormatSql.stringFromSql(c, 0);
            }
            c.close();
        }
        return value;
    }

    public static boolean valueWithFieldGuidExists(DataContext dc, String fieldGuid, String value) {
        boolean result = false;
        // LOWER on both sides makes the match case-insensitive, so "Steel" finds a stored "STEEL"
        // in the same field.
        String sql = "SELECT Value FROM tb_DataTypeValue WHERE DataTypeFieldGuid = ? AND LOWER(Value) = LOWER(?)";
        String[] values = new String[]{fieldGuid, value};
        Cursor c = dc.select(sql, values);
        if (c != null) {
            if (c.getCount() > 0) {
                result = true;
            }
            c.close();
        }
        return result;
    }

    public static void insertOrUpdate(DataContext dc, String itemGuid, String fieldGuid, String value) {
        // A new instance holds only the key pair and the value; its Status is whatever clear()
        // left.
        DataTypeValue dtv = new DataTypeValue();
        dtv.setDataTypeItemGuid(itemGuid);
        dtv.setDataTypeFieldGuid(fieldGuid);
        dtv.setValue(value);
        dtv.save(dc);
    }

    //endregion

    //region Methods

    public void save(DataContext dc) {
        // A null or empty value removes the row for this item and field, so clearing a field
        // deletes it instead of storing "".
        if (this._value == null || this._value.length() == 0) {
            dc.delete(
                "tb_DataTypeValue",
                "DataTypeItemGuid = ? AND DataTypeFieldGuid = ?",
                new String[]{_dataTypeItemGuid, _dataTypeFieldGuid});
        } else {
            ContentValues values = new ContentValues();
            values.put("Status", _status);
            values.put("Value", this._value);

            // The update matches on the key pair; only when nothing matches are the key columns
            // added and a row inserted.
            if (dc.update("tb_DataTypeValue", values, "DataTypeItemGuid = ? AND DataTypeFieldGuid = ?", new String[]{_dataTypeItemGuid, _dataTypeFieldGuid}) == 0) {
                values.put("DataTypeItemGuid", this._dataTypeItemGuid);
                values.put("DataTypeFieldGuid", this._dataTypeFieldGuid);
                dc.insert("tb_DataTypeValue", values);
            }
        }
    }

    @Override
    public void clear() {
        super.clear();
        _dataTypeItemGuid = null;
        _dataTypeFieldGuid = null;
        _value = null;
    }

    //endregion

    //region Getters and setters

    public String getDataTypeItemGuid() {
        return _dataTypeItemGuid;
    }

    public String getValue() {
        return _value;
    }

    public void setDataTypeFieldGuid(String value) {
        _dataTypeFieldGuid = value;
    }

    public void setDataTypeItemGuid(String value) {
        _dataTypeItemGuid = value;
    }

    public void setValue(String value) {
        _value = value;
    }

    //endregion
}
