/*
 * Models a tb_CostCode row, which sync XML calls an activity: a default name with Spanish and
 * French variants, an ID number, a color, a type and user-defined fields. Static finders set a
 * guid on a new instance and call hydrate to load it. insertNew and save write it back by updating
 * first and inserting only if no row matched, and Udf.set stores the UDFs under the same guid. The
 * static title, subtitle and description helpers choose between number and localized name using
 * EntityViewSettings.ShowOrder and LanguageId. toXmlAll gathers changed and extra cost codes into
 * one activities element.
 */
package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;

import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.Guid;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CostCode extends BasicEntity {

    private String _idNumber;
    private String _name;
    private String _nameSpanish;
    private String _nameFrench;
    /**
     * Packed color int stored in the Color column. insertNew uses Color.BLACK and clear resets it
     * to 0.
     */
    private int _color;
    private ArrayList<Udf> _udfs;
    private String _type;

    public CostCode() {
        super();
        clear();
    }

    /**
     * Returns null when no row has this guid, because hydrate reports whether a row was found.
     */
    public static CostCode fetchWithGuid(DataContext dc, String guid) {
        CostCode ret = new CostCode();
        ret.setGuid(guid);
        if (ret.hydrate(dc)) {
            return ret;
        }
        return null;
    }

    // Looks up a cost code matching both name and number (nulls compare equal)
    public static CostCode fetchWithName(DataContext dc, String name,
                                         String number) {
        CostCode ret = null;
        String guid = null;
        String sql = "SELECT Guid, Name, IdNumber FROM tb_CostCode";
        Cursor c = dc.select(sql);
        // Every row is scanned in Java so that a null name or number can match a NULL column. guid
        // is reset on each miss, so after the loop it is non-null only if the break was taken.
        while (!c.isAfterLast()) {
            guid = FormatSql.stringFromSql(c, 0);
            String sqlName = FormatSql.stringFromSql(c, 1);
            String sqlNumber = FormatSql.stringFromSql(c, 2);
            if (Misc.stringsAreSameWithNulls(name, sqlName)
                    && Misc.stringsAreSameWithNulls(number, sqlNumber)) {
                break;
            }
            guid = null;
            c.moveToNext();
        }
        c.close();

        // A match is reloaded by guid so that the result carries all columns and UDFs, not only
        // the three scanned here.
        if (guid != null) {
            return fetchWithGuid(dc, guid);
        }
        return ret;
    }

    /**
     * Return the first cost code in the database.
     *
     * @param dc
     * @return CostCode instance or null if none exist
     */
    public static CostCode getFirst(DataContext dc) {
        CostCode costCode = null;
        // Only four columns are read, so comments, color, dates, type and UDFs stay unset on the
        // result. Without ORDER BY, the database decides which row comes first.
        String sql = "SELECT Status, Guid, IdNumber, Name FROM tb_CostCode LIMIT 1";
        Cursor c = dc.select(sql);
        if (c.getCount() > 0) {
            costCode = new CostCode();
            costCode.resetStatusFromDb(FormatSql.intFromSql(c, 0));
            costCode.setGuid(FormatSql.stringFromSql(c, 1));
            costCode.setIdNumber(FormatSql.stringFromSql(c, 2));
            costCode.setName(FormatSql.stringFromSql(c, 3));
        }
        c.close();
        return costCode;
    }

    public static String getListSubtitle(EntityViewSettings evs, String name,
            String spanishName, String frenchName, String idNumber) {
        String ret = getSubtitleInternal(evs, name, spanishName, frenchName,
                idNumber);
        // An empty subtitle becomes "(no ID)". This happens for ShowOrder 0 or 1, or for ShowOrder
        // 2 or 3 when there is no number.
        if (ret.length() == 0) {
            ret = "(no ID)";
        }
        return ret;
    }

    public static String getListTitle(EntityViewSettings evs, String name,
            String spanishName, String frenchName, String idNumber) {
        return getTitleInternal(evs, name, spanishName, frenchName, idNumber);
    }

    /**
     * Returns the "localized" cost code title. If the current language is Spanish or French,
     * we want to use the appropriate name IF it's set, otherwise we just
     * return the default name.
     * @param evs EntityViewSettings
     * @param name Default cost code name
     * @param spanishName Spanish cost code name
     * @param frenchName French cost code name
     * @return Appropriate name for the current language
     */
    private static String getLocalizedName(final EntityViewSettings evs,
            final String name, final String spanishName,
            final String frenchName) {
        // Language 1 is Spanish, 2 is French
        if (evs.LanguageId == 1 && spanishName != null) {
            return spanishName;
        }
        if (evs.LanguageId == 2 && frenchName != null) {
            return frenchName;
        }
        return name;
    }

    private static String getSubtitleInternal(EntityViewSettings evs,
            String name, String spanishName, String frenchName, String idNumber) {
        String ret = "";
        // ShowOrder 0 and 1 show no second line. 3 shows the localized name and 2 shows the
        // number, each only when a number exists. Any other value yields "".
        if (evs.ShowOrder == 1 || evs.ShowOrder == 0) {
            ret = "";
        } else if (evs.ShowOrder == 3) {
            if (idNumber != null) {
                ret = getLocalizedName(evs, name, spanishName, frenchName);
            }
        } else if (evs.ShowOrder == 2) {
            if (idNumber != null) {
                ret = idNumber;
            }
        }
        return ret;
    }

    private static String getTitleInternal(EntityViewSettings evs, String name,
            String spanishName, String frenchName, String idNumber) {
        String ret = "";
        // Example with number "42" and name "Paint": ShowOrder 1 or 3 gives "42", while any other
        // order gives "Paint". With no number, every order falls back to the localized name.
        if (evs.ShowOrder == 1 || evs.ShowOrder == 3) {
            // Show number if defined
            if (idNumber != null) {
                ret = idNumber;
            } else {
                // If no number, fall back on name
                ret = getLocalizedName(evs, name, spanishName, frenchName);
            }
        } else {
            // Other orders show the name as title
            ret = getLocalizedName(evs, name, spanishName, frenchName);
        }
        return ret;
    }

    public static CostCode insertNew(DataContext dc, String name,
            String nameSpanish, String nameFrench, String idNumber,
            String comments, String createdByGuid, ArrayList<Udf> udfs) {
        // Persisted at once with a fresh guid, newly-created status, black color, and created and
        // modified dates both set to now. save inserts because no row has the new guid yet.
        CostCode ret = new CostCode();
        ret.resetStatusNewlyCreated();
        ret.setComments(comments);
        ret.setGuid(Guid.newGuid());
        ret.setIdNumber(idNumber);
        ret.setName(name);
        ret.setNameSpanish(nameSpanish);
        ret.setNameFrench(nameFrench);
        ret.setColor(Color.BLACK);
        ret.setCreatedDate(new Date());
        ret.setModifiedDate(new Date());
        ret.setCreatedByGuid(createdByGuid);
        ret.setUdfs(udfs);
        ret.save(dc);
        return ret;
    }

    public static void remove(DataContext dc, ArrayList<String> guids) {
        // Each guid is removed separately: its row is deleted and a null UDF list is passed to
        // Udf.set.
        for (int i = 0; i < guids.size(); i++) {
            remove(dc, guids.get(i));
        }
    }

    /**
     * Return all cost code data since the last successful sync operation.
     *
     * @param dc
     * @param additionalNonNewGuids
     *            GUIDs not in "new" or "modified" status to be synced.
     * @return true if any cost code was written
     */
    public static boolean toXmlAll(DataContext dc, StringBuffer sb,
            ArrayList<String> additionalNonNewGuids) {
        // Set only when an activity element is written. It can stay false after the wrapper was
        // emitted, if every guid was the clock-out guid or was not found.
        boolean groupAdded = false;
        ArrayList<String> guids = dc.fetchSyncNeededGuids("CostCode");
        // The closing check sees the same emptiness as this one. When guids is non-empty both
        // checks pass, and otherwise the first loop never shrinks additionalNonNewGuids, so the
        // tags always pair.
        if (guids.size() > 0 || additionalNonNewGuids.size() > 0) {
            sb.append("<activities schemaID=\"100\">");
        }
        for (int i = 0; i < guids.size(); i++) {
            String guid = guids.get(i);
            if (guid.equals(Constants.GUID_CLOCK_OUT)) {
                continue;
            }
            CostCode instance = CostCode.fetchWithGuid(dc, guid);
            if (instance == null) {
                LogFile.e("COST:ToXmlAll:NotFound:" + guid);
                continue;
            }
            instance.toXml(sb);
            // Removing the guid keeps a code that was already written in full from being written
            // again in minimal form below. This changes the caller's list.
            additionalNonNewGuids.remove(guid);
            groupAdded = true;
        }
        // See if there are any other cost codes we need to include
        for (int i = 0; i < additionalNonNewGuids.size(); i++) {
            String guid = additionalNonNewGuids.get(i);
            if (guid.equals(Constants.GUID_CLOCK_OUT)) {
                continue;
            }
            CostCode instance = CostCode.fetchWithGuid(dc, guid);
            if (instance == null) {
                LogFile.e("COST:ToXmlAll:NotFound:" + guid);
                continue;
            }
            // Codes with no pending change of their own are sent with only guid, description and
            // number.
            instance.toMinimalXml(sb);
            groupAdded = true;
        }
        if (guids.size() > 0 || additionalNonNewGuids.size() > 0) {
            sb.append("</activities>");
        }
        return groupAdded;
    }

    @Override
    public void clear() {
        // Resets inherited fields too, so the constructor starts from a fully empty state.
        _status = 0;
        _guid = null;
        _comments = null;
        _idNumber = null;
        _name = null;
        _nameSpanish = null;
        _nameFrench = null;
        _color = 0;
        _createdDate = null;
        _modifiedDate = null;
        _createdByGuid = null;
        _udfs = null;
        _type = null;
    }

    @Override
    public void dehydrate() {
        // Only the comments are dropped; all other fields stay loaded.
        _comments = null;
    }

    @Override
    public String[] formatForList(EntityViewSettings evs) {
        return formatForList(evs, _name, _nameSpanish, _nameFrench, _idNumber);
    }

    public Integer getColor() {
        return _color;
    }

    @Override
    public String getDescription(EntityViewSettings evs) {
        return getDescription(evs, _name, _nameSpanish, _nameFrench, _idNumber);
    }

    @Override
    public void save(DataContext dc) {
        // Column E5 holds the French name and E6 the type. hydrate reads them back in matching
        // positions.
        ContentValues cv = new ContentValues();
        cv.put("Status", _status);
        cv.put("Comments", _comments);
        cv.put("IdNumber", _idNumber);
        cv.put("Name", _name);
        cv.put("NameSpanish", _nameSpanish);
        cv.put("E5", _nameFrench);
        cv.put("Color", _color);
        cv.put("CreatedDate", FormatSql.getDateTimeLong(_createdDate));
        cv.put("ModifiedDate", FormatSql.getDateTimeLong(_modifiedDate));
        cv.put("CreatedByGuid", _createdByGuid);
        cv.put("E6", _type);

        String guid = _guid;
        // The update runs first and the insert only when no row matched, so save serves both new
        // and existing codes. Guid goes into the values only for the insert, because the update
        // selects the row by it.
        int rowsAffected = dc.update("tb_CostCode", cv, "Guid = ?",
                new String[] { guid });
        if (rowsAffected == 0) {
            cv.put("Guid", guid);
            dc.insert("tb_CostCode", cv);
        }
        // UDFs are written after the row on both paths, keyed by the same guid.
        Udf.set(dc, _udfs, _guid);
    }

    public void setColor(Integer value) {
        _color = value;
    }

    /*
     * Writes only the basic activity data.
     */
    public void toMinimalXml(StringBuffer sb) {
        // Unlike toXml, this writes no dates, creator, color, comment or languages, and
        // description comes before number.
        sb.append("<activity guid=\"" + getGuid() + "\">");
        sb.append("<description>" + Misc.encodeForXml(getName())
                + "</description>");
        if (getIdNumber() != null) {
            sb.append("<number>" + Misc.encodeForXml(getIdNumber())
                    + "</number>");
        }
        sb.append("</activity>");
    }

    public void toXml(StringBuffer sb) {
        // Attributes appear only for non-null values. Text content goes through Misc.encodeForXml,
        // while guids are written as they are.
        sb.append("<activity guid=\"" + getGuid() + "\"");
        if (getCreatedDate() != null) {
            sb.append(" createdDate=\""
                    + Misc.formatUtcDateForXml(getCreatedDate()) + "\"");
        }
        if (getModifiedDate() != null) {
            sb.append(" modifiedDate=\""
                    + Misc.formatUtcDateForXml(getModifiedDate()) + "\"");
        }
        if (getCreatedByGuid() != null) {
            sb.append(" createdByGuid=\"" + getCreatedByGuid() + "\"");
        }
        sb.append(">");
        // number
        if (getIdNumber() != null) {
            sb.append("<number>" + Misc.encodeForXml(getIdNumber())
                    + "</number>");
        }
        // description
        sb.append("<description>" + Misc.encodeForXml(getName())
                + "</description>");
        // color
        if (getColor() != null) {
            sb.append("<color>" + getColor() + "</color>");
        }
        // comment
        if (getComments() != null) {
            sb.append("<comment>" + Misc.encodeForXml(getComments())
                    + "</comment>");
        }
        // languages (if needed)
        if (getNameSpanish() != null || getNameFrench() != null) {
            sb.append("<languages>");
            if (getNameSpanish() != null) {
                sb.append(String.format(Locale.US, "<language id=\"1\">%s</language>",
                        Misc.encodeForXml(getNameSpanish())));
            }
            if (getNameFrench() != null) {
                sb.append(String.format(Locale.US, "<language id=\"2\">%s</language>",
                        Misc.encodeForXml(getNameFrench())));
            }
            sb.append("</languages>");
        }
        sb.append("</activity>");
    }

    public static String[] formatForList(EntityViewSettings evs, String name,
            String nameSpanish, String nameFrench, String idNumber) {
        // With subtitles off, a single entry combines title and subtitle the way getDescription
        // does.
        if (!evs.getShowSubtitle()) {
            String[] ret = new String[1];
            ret[0] = getDescription(evs, name, nameSpanish, nameFrench,
                    idNumber);
            return ret;
        }
        String title = getListTitle(evs, name, nameSpanish, nameFrench,
                idNumber);
        String subtitle = getListSubtitle(evs, name, nameSpanish, nameFrench,
                idNumber);

        String[] ret;
        // getListSubtitle replaces an empty subtitle with "(no ID)", so with subtitles on the
        // result normally has two entries.
        if (subtitle != null) {
            ret = new String[2];
            ret[0] = title;
            ret[1] = subtitle;
        } else {
            ret = new String[1];
            ret[0] = title;
        }
        return ret;
    }

    private static String getDescription(EntityViewSettings evs, String name,
            String nameSpanish, String nameFrench, String idNumber) {
        String ret;
        String title = getTitleInternal(evs, name, nameSpanish, nameFrench,
                idNumber);
        String subtitle = getSubtitleInternal(evs, name, nameSpanish,
                nameFrench, idNumber);

        // Example: ShowOrder 3 with number "42" and name "Paint" gives "42 (Paint)". ShowOrder 1
        // gives just "42" because its subtitle is empty.
        if (subtitle.length() == 0) {
            ret = title;
        } else {
            ret = title + " (" + subtitle + ")";
        }
        return ret;
    }

    public static void remove(DataContext dc, String guid) {
        // After the row is deleted, the guid's UDFs are set from a null list.
        dc.delete("tb_CostCode", "Guid = ?", new String[] { guid });
        Udf.set(dc, null, guid);
    }

    @Override
    public boolean hydrate(DataContext dc) {
        // The column order fixes the indexes read below, so it must stay in step with the columns
        // save writes.
        String sql = "SELECT Status,Comments,IdNumber,Name,NameSpanish,E5,Color,CreatedDate,ModifiedDate,CreatedByGuid,E6 FROM tb_CostCode WHERE Guid = ?";
        Cursor c = dc.select(sql, new String[] { _guid });
        boolean ret = false;
        if (c != null) {
            if (c.getCount() > 0) {
                ret = true;
                _status = FormatSql.intFromSql(c, 0);
                _comments = FormatSql.stringFromSql(c, 1);
                _idNumber = FormatSql.stringFromSql(c, 2);
                _name = FormatSql.stringFromSql(c, 3);
                _nameSpanish = FormatSql.stringFromSql(c, 4);
                _nameFrench = FormatSql.stringFromSql(c, 5);
                _color = FormatSql.intFromSql(c, 6);
                _createdDate = FormatSql.dateTimeFromSql(c, 7);
                _modifiedDate = FormatSql.dateTimeFromSql(c, 8);
                _createdByGuid = FormatSql.stringFromSql(c, 9);
                _type = FormatSql.stringFromSql(c, 10);
            }
            c.close();
        }
        // UDFs are fetched even when no row was found, so a failed hydrate still replaces _udfs.
        _udfs = Udf.get(dc, _guid);
        return ret;
    }

    public static CostCode fetchWithName(DataContext dc, String name) {
        CostCode ret = null;
        String guid = null;
        // Matches the name exactly. If several rows share it, the first row the cursor yields is
        // used.
        String sql = "SELECT Guid FROM tb_CostCode WHERE Name = ?";
        Cursor c = dc.select(sql, new String[] { name });
        if (c.getCount() > 0) {
            guid = FormatSql.stringFromSql(c, 0);
        }
        c.close();
        if (guid != null) {
            ret = fetchWithGuid(dc, guid);
        }
        return ret;
    }

    public String getIdNumber() {
        return _idNumber;
    }

    public String getName() {
        return _name;
    }

    public String getNameFrench() {
        return _nameFrench;
    }

    public String getNameSpanish() {
        return _nameSpanish;
    }

    public String getType() {
        return _type;
    }

    public void setIdNumber(String value) {
        _idNumber = value;
    }

    public void setName(String value) {
        _name = value;
    }

    public void setNameFrench(String value) {
        _nameFrench = value;
    }

    public void setNameSpanish(String value) {
        _nameSpanish = value;
    }

    public void setType(String value) {
        _type = value;
    }

    public void setUdfs(ArrayList<Udf> udfs) {
        _udfs = udfs;
    }

}
