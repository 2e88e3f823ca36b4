/*
 * Stores data type items in tb_DataTypeItem and their field values in tb_DataTypeValue, and writes
 * groups of items out as XML. insertNew builds an item and saves it, fetchWithGuid hydrates one by
 * guid, and toXmlForGuids groups guids by data type before calling toXml on each hydrated item.
 * save and hydrate use the same columns, with the creation location kept as XML in column E5.
 * Removing an item also deletes its value rows, and markAsEdited sets the status that
 * getCurtainedUnsentCount counts. The static formatForList and getDescription build list text from
 * an id and a name, chosen by EntityViewSettings.ShowOrder.
 */
package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import com.taldavel.mobile.util.Guid;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

public class DataTypeItem extends BasicEntity {

    /**
     * Location where the item was created; stored as XML in E5 and written to XML output as a
     * pipe-delimited createdAt attribute.
     */
    private Location _createdAt;
    private String _createdByStoryboardGuid;
    /**
     * Guid of the data type this item belongs to; toXmlForGuids groups items by this value.
     */
    private String _dataTypeGuid;

    public DataTypeItem() {
        super();
        // clear() resolves to this class's override, so these fields start null as well as
        // whatever BasicEntity's clear resets.
        clear();
    }

    //region Public static methods

    public static void markAsEdited(DataContext dc, String guid) {
        ContentValues values = new ContentValues();
        // Status is set to exactly 4, which replaces any other bits; getCurtainedUnsentCount
        // counts rows where (Status & 4) = 4, so an edited item shows up there.
        values.put("Status", 4);
        values.put("ModifiedDate", FormatSql.getDateTimeLong(new Date()));
        int rowsAffected = dc.update(
            "tb_DataTypeItem", values, "Guid = ?", new String[]{guid});

        // Zero rows means no item has this guid; the failure is only logged, never thrown.
        if (rowsAffected == 0) {
            LogFile.e("DTIT:MarkEditFail");
        }
    }

    public static void remove(DataContext dc, String guid) {
        // The item row is deleted first and then every value row pointing at it, so no values
        // outlive their item.
        dc.delete(
            "tb_DataTypeItem",
            "Guid = ?",
            new String[]{guid});

        removeValues(dc, guid);
    }

    public static void remove(DataContext dc, ArrayList<String> guids) {
        for (int i = 0; i < guids.size(); i++) {
            remove(dc, guids.get(i));
        }
    }

    public static void removeValues(DataContext dc, String guid) {
        dc.delete(
            "tb_DataTypeValue",
            "DataTypeItemGuid = ?",
            new String[]{guid});
    }

    public static void removeItemsWithRelatedGuid(DataContext dc, String selectedGuid, String relatedGuid) {
        // Remove every item of data type selectedGuid that has a related field value equal to relatedGuid
        String sql = "SELECT DataTypeItemGuid FROM tb_DataTypeValue v INNER JOIN tb_DataTypeFieldRelation r " +
            "ON v.DataTypeFieldGuid = r.DataTypeFieldGuid WHERE v.Value = ? AND r.DataTypeGuid = ?";
        String[] values = new String[]{relatedGuid, selectedGuid};
        ArrayList<String> guids = new ArrayList<>();
        // The join keeps only value rows whose field has a relation row for selectedGuid; the
        // owning item guid of each match is collected.
        Cursor c = dc.select(sql, values);
        if (c.getCount() > 0) {
            while (!c.isAfterLast()) {
                guids.add(FormatSql.stringFromSql(c, 0));
                c.moveToNext();
            }
        }
        // All guids are gathered and the cursor is closed before any delete runs, so rows are not
        // removed while the result is still being read.
        c.close();

        // Each item is removed along with its values; a guid listed twice is simply deleted twice,
        // and the second delete affects nothing.
        remove(dc, guids);
    }

    public static String getUnitOfMeasurementForUsageItem(String dataTypeItemGuid, DataContext dc) {
        // Get the materialguid from the usage item guid
        Dictionary<String, String> values = DataTypeValue.valuesForItemGuid(dc, dataTypeItemGuid);
        // Null when the usage item has no stored non-null value for this field, because
        // valuesForItemGuid skips null values.
        String materialGuid = values.get("91CC2AD1-519B-405F-B9CA-8B199364D3F3");// material DataTypeFieldGuid

        // If no material guid set the units as "actual"
        if (materialGuid != null) {
            return getUnitOfMeasurementForMaterial(materialGuid, dc);
        }

        return "actual";
    }

    public static String getUnitOfMeasurementForMaterial(String materialGuid, DataContext dc) {
        // Two hops: one field of the material item holds the guid of a second item, whose own
        // values are then read.
        Dictionary<String, String> values = DataTypeValue.valuesForItemGuid(dc, materialGuid);
        Dictionary<String, String> values2 = DataTypeValue.valuesForItemGuid(dc, values.get("B54DC4BB-8B19-4763-8AEF-89F058FE0316"));//material type hardcoded datatypefieldguid

        String unitOfMeasurement = null;

        // An empty map means the second item has no values, so null is returned; a present map may
        // still lack the units field, which also gives null. Callers therefore get null rather
        // than "actual" when this chain is incomplete.
        if (values2.size() > 0) {
            unitOfMeasurement = values2.get("9AFB6157-92F7-4BCA-8C5E-454ECC83A3E9");//units of measurement hardcoded datatypefieldguid
        }

        return unitOfMeasurement;
    }

    public static DataTypeItem fetchWithGuid(DataContext dc, String guid) {
        DataTypeItem dti = new DataTypeItem();
        dti.setGuid(guid);

        // hydrate returns false when no row has this guid, so callers get null rather than an
        // empty item.
        return dti.hydrate(dc) ? dti : null;
    }

    public static void toXmlForGuids(DataContext dc, ArrayList<String> guids, StringBuffer sb) {
        // Guids are grouped by data type so that each type gets one dataItems element. Example:
        // guids A, B, C with A and C of type T1 and B of type T2 give a T1 group holding A and C
        // and a T2 group holding B.
        Dictionary<String, ArrayList<String>> dataTypeToItemGuids = fetchDataTypesOfItemGuids(dc, guids);

        // With an empty guid list nothing at all is appended, not even an empty dataTypeItems
        // element.
        if (dataTypeToItemGuids.size() > 0) {
            sb.append("<dataTypeItems schemaID=\"100\">");
            // Hashtable key enumeration has no fixed order, so the groups may come out in a
            // different order from the guids passed in.
            Enumeration<String> ets = dataTypeToItemGuids.keys();
            while (ets.hasMoreElements()) {
                String typeGuid = ets.nextElement();
                sb.append("<dataItems dataTypeGuid=\"").append(typeGuid).append("\">");
                ArrayList<String> itemGuids = dataTypeToItemGuids.get(typeGuid);
                for (String itemGuid : itemGuids) {
                    // Each item is fetched again by guid; one that cannot be hydrated is skipped,
                    // and toXml leaves out items that have no value rows.
                    DataTypeItem dti = DataTypeItem.fetchWithGuid(dc, itemGuid);
                    if (dti != null) {
                        dti.toXml(sb, dc);
                    }
                }
                sb.append("</dataItems>");
            }
            sb.append("</dataTypeItems>");
        }
    }

    public static DataTypeItem insertNew(DataContext dc, String dataTypeGuid, String createdByGuid, String createdByStoryboardGuid, Location location) {

        DataTypeItem dti = new DataTypeItem();
        // The item gets a guid from Guid.newGuid and the current time as its created date; save
        // inserts the row because its update finds no match for that guid.
        dti.resetStatusNewlyCreated();
        dti.setGuid(Guid.newGuid());
        dti.setDataTypeGuid(dataTypeGuid);
        dti.setCreatedDate(new Date());
        dti.setCreatedByGuid(createdByGuid);
        dti.setCreatedByStoryboardGuid(createdByStoryboardGuid);
        dti.setCreatedAt(location);
        dti.save(dc);

        return dti;
    }

    public static int getCurtainedUnsentCount(DataContext dc, Context appContext) {
        // Counts items with the edited status bit (4) set, limited to the employee viewset
        String sql = "SELECT COUNT(*) FROM tb_DataTypeItem i" + Misc.getEmployeeViewsetJoin(dc, appContext, "i.CreatedByGuid");
        // Bitwise test: a Status of 4, 5 or 12 is counted, while 0, 1 or 8 is not.
        sql += " WHERE (i.Status & 4) = 4";
        Cursor c = dc.select(sql);
        // COUNT(*) without GROUP BY always yields exactly one row, so column 0 is read directly.
        int count = FormatSql.intFromSql(c, 0);
        c.close();

        return count;
    }

    /**
     * Returns a single line when subtitles are off and one or two lines when they are on. Example
     * with id "17" and name "Pump": ShowOrder 3 gives "Pump" then "17", ShowOrder 2 gives "17"
     * then "Pump", and ShowOrder 0 gives the single line "17".
     */
    public static String[] formatForList(EntityViewSettings fv, String id, String name) {
        String[] value;
        if (!fv.getShowSubtitle()) {
            value = new String[]{getDescription(fv, id, name)};
        } else {
            String title = getListTitle(fv, id, name);
            String subtitle = getListSubtitle(fv, id, name);

            if (subtitle != null) {
                value = new String[]{title, subtitle};
            } else {
                value = new String[]{title};
            }
        }
        return value;
    }

    public static String getDescription(EntityViewSettings fv, String id, String name) {
        String title = getTitleInternal(fv, id, name);
        String subTitle = getSubtitleInternal(fv, id, name);

        // The subtitle is added in parentheses only when it is non-empty. Example with id "17" and
        // name "Pump": ShowOrder 2 gives "17 (Pump)" and ShowOrder 1 gives "Pump".
        if (subTitle.length() != 0) {
            title = title + " (" + subTitle + ")";
        }
        return title;
    }

    //endregion

    //region Methods

    @Override
    public boolean hydrate(DataContext dc) {
        // Columns are read back by position, so this SELECT order must stay in step with the
        // indices used below.
        String sql = "SELECT Status,Guid,DataTypeGuid,CreatedDate,CreatedByGuid,CreatedByStoryboardGuid,ModifiedDate,E5 FROM " +
            "tb_DataTypeItem";
        sql += " WHERE Guid = ?";
        String[] values = new String[]{_guid};
        Cursor c = dc.select(sql, values);
        // A null cursor counts as not found and leaves the fields untouched.
        if (c == null) return false;

        boolean result = false;

        if (c.getCount() > 0) {
            result = true;

            _status = FormatSql.intFromSql(c, 0);
            _guid = FormatSql.stringFromSql(c, 1);
            _dataTypeGuid = FormatSql.stringFromSql(c, 2);
            _createdDate = FormatSql.dateTimeFromSql(c, 3);
            _createdByGuid = FormatSql.stringFromSql(c, 4);
            _createdByStoryboardGuid = FormatSql.stringFromSql(c, 5);
            _modifiedDate = FormatSql.dateTimeFromSql(c, 6);

            _createdAt = LocationHelper.fromXml(FormatSql.stringFromSql(c, 7));
        }

        c.close();

        return result;
    }

    @Override
    public void save(DataContext dc) {
        ContentValues values = new ContentValues();
        values.put("Status", this._status);
        values.put("DataTypeGuid", this._dataTypeGuid);
        values.put("CreatedDate", FormatSql.getDateTimeLong(this._createdDate));
        values.put("CreatedByGuid", this._createdByGuid);
        values.put("CreatedByStoryboardGuid", this._createdByStoryboardGuid);
        values.put("ModifiedDate", FormatSql.getDateTimeLong(this._modifiedDate));
        values.put("E5", LocationHelper.toXml(this._createdAt, false));

        // The update runs first; only when no row has this guid is the Guid column added and a row
        // inserted, so save serves both new and existing items.
        if (dc.update("tb_DataTypeItem", values, "Guid = ?", new String[]{_guid}) == 0) {
            values.put("Guid", this._guid);
            dc.insert("tb_DataTypeItem", values);
        }
    }

    @Override
    public void dehydrate() {

    }

    @Override
    public void clear() {
        super.clear();

        _createdByStoryboardGuid = null;
        _dataTypeGuid = null;
        _createdAt = null;
    }

    @Override
    public String[] formatForList(EntityViewSettings fv) {
        return null;
    }

    @Override
    public String getDescription(EntityViewSettings fv) {
        return null;
    }

    private static String getListSubtitle(EntityViewSettings fv, String id, String name) {
        String value = getSubtitleInternal(fv, id, name);
        // An empty subtitle is shown as "(no ID)", for example ShowOrder 3 with a null name.
        return value.length() == 0 ? "(no ID)" : value;
    }

    private static String getListTitle(EntityViewSettings fv, String id, String name) {
        return getTitleInternal(fv, id, name);
    }

    /**
     * Subtitle by ShowOrder: 0 and 1 give none, 2 gives the name, and 3 gives the id only when a
     * name exists, since the name is the title then; any other value gives "".
     */
    private static String getSubtitleInternal(EntityViewSettings fv, String id, String name) {
        String value = "";

        switch (fv.ShowOrder) {
            case 0:
            case 1:
                value = "";
                break;
            case 2:
                value = name != null ? name : "";
                break;
            case 3:
                if (name != null) {
                    value = id;
                } else {
                    value = "";
                }
                break;
        }
        return value;
    }

    /**
     * Title by ShowOrder: 0 and 2 show the id, while 1 and 3 show the name and fall back to the
     * id; any other value keeps the id.
     */
    private static String getTitleInternal(EntityViewSettings fv, String id, String name) {
        String value = id;

        switch (fv.ShowOrder) {
            case 0:
            case 2:
                value = id;
                break;
            case 1:
            case 3:
                value = name != null ? name : id;
                break;
        }
        return value;
    }

    /**
     * All fetches run inside one transaction; the result maps each data type guid to the item
     * guids of that type, with each list kept in input order.
     */
    private static Dictionary<String, ArrayList<String>> fetchDataTypesOfItemGuids(DataContext dc, ArrayList<String> itemGuids) {
        Dictionary<String, ArrayList<String>> dataTypeToItemGuids = new Hashtable<>();

        dc.beginTransaction();
        for (String guid : itemGuids) {
            DataTypeItem dti = (DataTypeItem) dc.fetchEntityWithGuid("DataTypeItem", guid);
            String dataTypeGuid = dti.getDataTypeGuid();
            ArrayList<String> itemGuids2 = dataTypeToItemGuids.get(dataTypeGuid);
            if (itemGuids2 == null) {
                itemGuids2 = new ArrayList<>();
                dataTypeToItemGuids.put(dataTypeGuid, itemGuids2);
            }
            itemGuids2.add(guid);
        }
        dc.endTransaction();

        return dataTypeToItemGuids;
    }

    public void toXml(StringBuffer sb, DataContext dc) {
        String sql = "SELECT DataTypeFieldGuid,Value FROM tb_DataTypeValue WHERE DataTypeItemGuid = ?";

        Cursor c = dc.select(sql, new String[]{_guid});

        // The item's value rows are read first; an item with none is logged with its type and
        // created date and emits no XML.
        if (c.getCount() > 0) {
            // Optional attributes appear only when set; the location is written pipe-delimited
            // instead of the XML form used for storage.
            sb.append("<dataItem guid=\"" + getGuid() + "\"");
            if (getCreatedDate() != null) {
                sb.append(" createdDate=\"" + Misc.formatUtcDateForXml(getCreatedDate()) + "\"");
            }
            if (getModifiedDate() != null) {
                sb.append(" modifiedDate=\"" + Misc.formatUtcDateForXml(getModifiedDate()) + "\"");
            }
            if (getCreatedByGuid() != null) {
                sb.append(" createdByGuid=\"" + getCreatedByGuid() + "\"");
            }
            if (getCreatedByStoryboardGuid() != null) {
                sb.append(" createdByStoryboardGuid=\"" + getCreatedByStoryboardGuid() + "\"");
            }

            if (getCreatedAt() != null) {
                sb.append(" createdAt=\"" + LocationHelper.toPipeDelimited(getCreatedAt(), true) + "\"");
            }
            sb.append(">");
            sb.append("<values>");

            while (!c.isAfterLast()) {
                sb.append("<value dataTypeFieldGuid=\"" + FormatSql.stringFromSql(c, 0) + "\">");
                // Field values go through Misc.encodeForXml before being written as element text.
                sb.append(Misc.encodeForXml(FormatSql.stringFromSql(c, 1)));
                sb.append("</value>");
                c.moveToNext();
            }
            sb.append("</values>");
            sb.append("</dataItem>");
        } else {
            LogFile.e("DTIT:NoValues:Type=" + getDataTypeGuid() + ":Created=" + Misc.formatUtcDateForXml(getCreatedDate()));
        }
        c.close();
    }


    //endregion

    //region Getters and setters

    private Location getCreatedAt() {
        return _createdAt;
    }

    private String getCreatedByStoryboardGuid() {
        return _createdByStoryboardGuid;
    }

    private String getDataTypeGuid() {
        return _dataTypeGuid;
    }

    private void setCreatedAt(Location value) {
        _createdAt = value;
    }

    private void setCreatedByStoryboardGuid(String value) {
        _createdByStoryboardGuid = value;
    }

    public void setDataTypeGuid(String value) {
        _dataTypeGuid = value;
    }

    //endregion
}
