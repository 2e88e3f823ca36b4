/*
 * Persists equipment records in tb_Equipment, along with the photos stored as media owned by each
 * record, and serializes them to XML for sync. Static helpers look a record up by guid or by name
 * and ID number, create and save a new one, remove one, or write every record that needs syncing.
 * A lookup builds an empty instance with only its guid set, and hydrate then fills it from the
 * database. save works as an upsert, writes the photos, and flags the linked jobsite. The list and
 * description formatters choose title and subtitle text by switching on the view settings'
 * ShowOrder value.
 */
package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.taldavel.mobile.util.Base64;
import com.taldavel.mobile.util.Guid;
import com.taldavel.mobile.util.ImageUtil;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import java.util.ArrayList;
import java.util.Date;

public class Equipment extends BasicEntity {

	private String			_name;
	private String			_details;
	private String			_idNumber;
	private String			_alternateIdNumber;
	private String			_jobsiteGuid;
	private Double			_rate;
	private String			_equipmentTypeGuid;
	/**
	 * Set by hydrate through Media.get with owner kind 2, and written back by save through
	 * Media.set with the same kind; dehydrate nulls it.
	 */
	private ArrayList<Media> _photos;

	public String getAlternateIdNumber() {
		return _alternateIdNumber;
	}

	public String getDetails() {
		return _details;
	}

	public String getEquipmentTypeGuid() {
		return _equipmentTypeGuid;
	}

	/**
	 * Returns null when hydrate finds no row, so callers never see a half-filled object.
	 */
	public static Equipment fetchWithGuid(DataContext dataContext, String guid) {
		Equipment obj = new Equipment();
		obj.setGuid(guid);
		boolean found = obj.hydrate(dataContext);
		return (found ? obj : null);
	}

	/**
	 * Scans every row and stops at the first one whose name and ID number both match under
	 * Misc.stringsAreSameWithNulls, then reloads it by guid so photos and all other columns are
	 * filled. Returns null when the cursor is null or no row matches.
	 */
	public static Equipment fetchWithName(DataContext dataContext, String name, String idNumber) {
		String guid = null;
		Cursor cursor = dataContext.select("SELECT Guid, Name, IdNumber FROM tb_Equipment");
		if (cursor != null) {
			// The loop reads from the cursor's position as select returns it, advancing only after
			// a row fails to match.
			while (!cursor.isAfterLast()) {
				String guidFromRow = FormatSql.stringFromSql(cursor, 0);
				String nameFromRow = FormatSql.stringFromSql(cursor, 1);
				String idNumberFromRow = FormatSql.stringFromSql(cursor, 2);
				if (Misc.stringsAreSameWithNulls(name, nameFromRow) && Misc.stringsAreSameWithNulls(idNumber, idNumberFromRow)) {
					guid = guidFromRow;
					break;
				}

				cursor.moveToNext();
			}

			cursor.close();
		}

		Equipment obj = null;
		if (guid != null) {
			// A second query is needed because the scan reads only three columns.
			obj = fetchWithGuid(dataContext, guid);
		}

		return obj;
	}

	/**
	 * Optional attributes and child elements are written only when non-null, but the name element
	 * is always written. The dataContext argument is not read here.
	 */
	public void toXml(StringBuffer stringBuffer, DataContext dataContext) {
		stringBuffer.append("<equip guid=\"" + getGuid() + "\"");
		if (getCreatedDate() != null) stringBuffer.append(" createdDate=\"" + Misc.formatUtcDateForXml(getCreatedDate()) + "\"");
		if (getModifiedDate() != null) stringBuffer.append(" modifiedDate=\"" + Misc.formatUtcDateForXml(getModifiedDate()) + "\"");
		if (getCreatedByGuid() != null) stringBuffer.append(" createdByGuid=\"" + getCreatedByGuid() + "\"");
		if (getRate() != null) stringBuffer.append(" rate=\"" + Misc.formatCurrencyForXml(getRate()) + "\"");

        stringBuffer.append(">");

		stringBuffer.append("<name>" + Misc.encodeForXml(getName()) + "</name>");
		if (getIdNumber() != null)
			stringBuffer.append("<number>" + Misc.encodeForXml(getIdNumber()) + "</number>");
		if (getDetails() != null)
			stringBuffer.append("<description>" + Misc.encodeForXml(getDetails()) + "</description>");
		if (getComments() != null)
			stringBuffer.append("<comment>" + Misc.encodeForXml(getComments()) + "</comment>");
		if (getJobsiteGuid() != null) stringBuffer.append("<siteGuid>" + Misc.encodeForXml(getJobsiteGuid()) + "</siteGuid>");
		if (getEquipmentTypeGuid() != null) stringBuffer.append("<type guid=\"" + Misc.encodeForXml(getEquipmentTypeGuid()) + "\"></type>" );
		if (getAlternateIdNumber() != null)
			stringBuffer.append("<alternateID>" + Misc.encodeForXml(getAlternateIdNumber()) + "</alternateID>");

		// include photos
		if (_photos != null && 0 < _photos.size()) {
			stringBuffer.append("<photos>");
			for (Media media : _photos) {
				// get the bitmap for each photo so it can be transmitted
				Bitmap bitmap = ImageUtil.decodeBitmap(media.getData());
				byte[] bitmapBytes = ImageUtil.encodeBitmapForTransmission(bitmap);
				stringBuffer.append("<photo mimeType=\"image/jpg\">");
				stringBuffer.append(Base64.encodeBytes(bitmapBytes));
				stringBuffer.append("</photo>");
			}
			stringBuffer.append("</photos>");
		}

        stringBuffer.append("</equip>");
	}

	public void toMinimalXml(StringBuffer stringBuffer) {
		stringBuffer.append("<equip guid=\"" + getGuid() + "\">");
		stringBuffer.append("<name>" + Misc.encodeForXml(getName()) + "</name>");
		if (getIdNumber() != null) stringBuffer.append("<number>" + Misc.encodeForXml(getIdNumber()) + "</number>");
		stringBuffer.append("</equip>");
	}

	/**
	 * Writes one equipment section holding full XML for each record flagged for sync and minimal
	 * XML for the caller's extra guids. The caller's list is changed in place, since guids written
	 * in full are removed from it. Returns true only if at least one record was found and written;
	 * the wrapper tags depend only on the list sizes.
	 */
	public static boolean toXmlAll(DataContext dataContext, StringBuffer stringBuffer, ArrayList<String> alreadyMinimalGuids) {
		// get guids that need to be added to xml
		ArrayList<String> guids = dataContext.fetchSyncNeededGuids("Equipment");

		boolean anyToSync = false;

		// if any guids to sync or alreadyMinimalGuids
		if (0 < guids.size() || 0 < alreadyMinimalGuids.size())
			stringBuffer.append("<equipment schemaID=\"100\">"); // the first section

		// write xml for sync-required guids
		for (int index = 0; index < guids.size(); ++index) {
            final String guid = guids.get(index);
            final Equipment equipment = Equipment.fetchWithGuid(dataContext, guid);
            if (equipment == null) {
                LogFile.e("EQPT:ToXmlAll:NotFound:" + guid);
            }
            else {
                equipment.toXml(stringBuffer, dataContext);
                // Removing the guid keeps the minimal pass below from writing the same record a
                // second time.
                alreadyMinimalGuids.remove(guid);
                anyToSync = true;
            }
		}

		// write minimal xml for guids that are just here to fill in the xmlRequest
		for (int index = 0; index < alreadyMinimalGuids.size(); ++index) {
            String guid = alreadyMinimalGuids.get(index);
            Equipment equipment = Equipment.fetchWithGuid(dataContext, guid);
            if (equipment == null) {
                LogFile.e("EQPT:ToXmlAll:NotFound:" + guid);
            }
            else {
                equipment.toMinimalXml(stringBuffer);
                anyToSync = true;
            }
		}

		// if any guids to sync or alreadyMinimalGuids
		if (0 < guids.size() || 0 < alreadyMinimalGuids.size())
			stringBuffer.append("</equipment>"); // end the first section

		return anyToSync;
	}

	/**
	 * Deletes the row first and then the media it owns under owner kind 2.
	 */
	public static void remove(DataContext dataContext, String guid) {
		dataContext.delete("tb_Equipment", "Guid = ?", new String[] {guid});
		Media.removeWithOwnerGuid(dataContext, guid, 2);
	}

	public static void remove(DataContext dataContext, ArrayList<String> guids) {
		for (int index = 0; index < guids.size(); ++index)
			remove(dataContext, guids.get(index));
	}

	/**
	 * Gives the record a fresh guid, sets its created and modified dates to now, and saves it at
	 * once, so the returned object already exists in the database.
	 */
	public static Equipment insertNew(DataContext dataContext, String name, String idNumber, String details, String jobsiteGuid, String equipmentTypeGuid,
			String alternateIdNumber, Double rate, String comments, String createdByEmployeeGuid, ArrayList<Media> photos) {
		Equipment obj = new Equipment();
		obj.resetStatusNewlyCreated();
		obj.setComments(comments);
		obj.setGuid(Guid.newGuid());
		obj.setIdNumber(idNumber);
		obj.setName(name);
		obj.setDetails(details);
		obj.setJobsiteGuid(jobsiteGuid);
		obj.setEquipmentTypeGuid(equipmentTypeGuid);
		obj.setAlternateIdNumber(alternateIdNumber);
		obj.setRate(rate);
		obj.setCreatedDate(new Date());
		obj.setModifiedDate(new Date());
		obj.setCreatedByGuid(createdByEmployeeGuid);
		obj.setPhotos(photos);

		obj.save(dataContext);

		return obj;
	}

	public Equipment() {
		// Starts every field at null or zero, so a new instance has no guid until one is set.
		clear();
	}

	public int getListImageIndex() {
		return -1;
	}

	@Override
	public String[] formatForList(EntityViewSettings viewSettings) {
		return formatForList(viewSettings, _name, _idNumber);
	}

	/**
	 * With subtitles hidden, returns one combined description; otherwise returns a title and a
	 * subtitle. getListSubtitle replaces an empty subtitle with "(no ID)", so that branch yields
	 * two entries.
	 */
	public static String[] formatForList(EntityViewSettings viewSettings, String name, String idNumber) {
		String[] desc;
		if (!viewSettings.getShowSubtitle()) {
			desc = new String[] {getDescription(viewSettings, name, idNumber)};
		}
		else {
			String title = getListTitle(viewSettings, name, idNumber);
			String subtitle = getListSubtitle(viewSettings, name, idNumber);
			desc = (subtitle != null ? new String[] {title, subtitle} : new String[] {title});
		}

		return desc;
	}

	private static String getListTitle(EntityViewSettings viewSettings, String name, String idNumber) {
		return getTitleInternal(viewSettings, name, idNumber);
	}

	/**
	 * With ShowOrder 1 or 3, the ID number leads and falls back to the name when it is null. With
	 * name "Crane" and ID "C-7", the title is "C-7". ShowOrder 0, 2 and any other value use the
	 * name.
	 */
	private static String getTitleInternal(EntityViewSettings viewSettings, String name, String idNumber) {
		String title;
		switch (viewSettings.ShowOrder) {
		case 3:
		case 1:
			title = (idNumber != null ? idNumber : name);
			break;

		case 0:
		case 2:
		default:
			title = name;
			break;
		}
		return title;
	}

	private static String getListSubtitle(EntityViewSettings viewSettings, String name, String idNumber) {
		final String subtitle = getSubtitleInternal(viewSettings, name, idNumber);
		return (subtitle.length() == 0 ? "(no ID)" : subtitle);
	}

	/**
	 * Never returns null. ShowOrder 3 gives the name only when an ID number exists, and ShowOrder
	 * 2 gives the ID number or "". All other values give "".
	 */
	private static String getSubtitleInternal(EntityViewSettings viewSettings, String name, String idNumber) {
		String title;
		switch (viewSettings.ShowOrder) {
		case 3:
			title = (idNumber != null ? name : "");
			break;

		case 0:
		case 1:
			title = "";
			break;

		case 2:
			title = (idNumber == null ? "" : idNumber);
			break;

		default:
			title = "";
			break;
		}
		return title;
	}

	@Override
	public String getDescription(EntityViewSettings viewSettings) {
		return getDescription(viewSettings, _name, _idNumber);
	}

	/**
	 * Traced for name "Crane" and ID "C-7": ShowOrder 3 gives "C-7 (Crane)", ShowOrder 2 gives
	 * "Crane (C-7)", ShowOrder 1 gives "C-7", and ShowOrder 0 gives "Crane".
	 */
	private static String getDescription(EntityViewSettings viewSettings, String name, String idNumber) {
		final String title = getTitleInternal(viewSettings, name, idNumber);
		final String subtitle = getSubtitleInternal(viewSettings, name, idNumber);
		String fullDesc = (subtitle.length() == 0 ? title : title + " (" + subtitle + ")");
		return fullDesc;
	}

	@Override
	public boolean hydrate(DataContext dataContext) {
		boolean found = false;
		Cursor cursor = dataContext.select("SELECT Status,Comments,IdNumber,Name,Details,JobsiteGuid,EquipmentTypeGuid,AlternateIdNumber,Rate,CreatedDate,ModifiedDate,CreatedByGuid FROM tb_Equipment WHERE Guid = ?", new String[] {_guid});
		if (cursor == null) return false;

		if (cursor.getCount() > 0) {
			found = true;
			_status = FormatSql.intFromSql(cursor, 0);
			_comments = FormatSql.stringFromSql(cursor, 1);
			_idNumber = FormatSql.stringFromSql(cursor, 2);
			_name = FormatSql.stringFromSql(cursor, 3);
			_details = FormatSql.stringFromSql(cursor, 4);
			_jobsiteGuid = FormatSql.stringFromSql(cursor, 5);
			_equipmentTypeGuid = FormatSql.stringFromSql(cursor, 6);
			_alternateIdNumber = FormatSql.stringFromSql(cursor, 7);
			_rate = FormatSql.doubleFromSql(cursor, 8);
			_createdDate = FormatSql.dateTimeFromSql(cursor, 9);
			_modifiedDate = FormatSql.dateTimeFromSql(cursor, 10);
			_createdByGuid = FormatSql.stringFromSql(cursor, 11);

			_photos = Media.get(dataContext, _guid, 2);
		}

		cursor.close();

		return found;
	}

	@Override
	public void save(DataContext dataContext) {
		ContentValues values = new ContentValues();
		values.put("Status", _status);
		values.put("Comments", _comments);
		values.put("IdNumber", _idNumber);
		values.put("Name", _name);
		values.put("Details", _details);
		values.put("JobsiteGuid", _jobsiteGuid);
		values.put("EquipmentTypeGuid", _equipmentTypeGuid);
		values.put("AlternateIdNumber", _alternateIdNumber);
		values.put("Rate", _rate);
		values.put("CreatedDate", FormatSql.getDateTimeLong(_createdDate));
		values.put("ModifiedDate", FormatSql.getDateTimeLong(_modifiedDate));
		values.put("CreatedByGuid", _createdByGuid);
		// Updates first and inserts only when no row had this guid, so saving the same object
		// twice never creates a duplicate.
		final int numRows = dataContext.update("tb_Equipment", values, "Guid = ?", new String[] {_guid});
		if (numRows == 0) {
			values.put("Guid", _guid);
			dataContext.insert("tb_Equipment", values);
		}

		// save photos
		Media.set(dataContext, _photos, _guid, 2);

		// Runs on every save, including when _jobsiteGuid is null.
		dataContext.setEntityWithGuidNotWritable(2, _jobsiteGuid); // flag jobsite as not writable
	}

	@Override
	public void dehydrate() {
		_photos = null;
		_comments = null;
	}

	@Override
	public void clear() {
		_status = 0;
		_guid = null;
		_comments = null;
		_idNumber = null;
		_name = null;
		_details = null;
		_jobsiteGuid = null;
		_equipmentTypeGuid = null;
		_alternateIdNumber = null;
		_rate = null;
		_createdDate = null;
		_modifiedDate = null;
		_createdByGuid = null;
		_photos = null;
	}

	public String getIdNumber() {
		return _idNumber;
	}

	public String getName() {
		return _name;
	}

	public String getJobsiteGuid() {
		return _jobsiteGuid;
	}

	public Double getRate() {
		return _rate;
	}

	public ArrayList<Media> getPhotos() {
		return _photos;
	}

	public void setPhotos(ArrayList<Media> photos) {
		_photos = photos;
	}

	public void setAlternateIdNumber(String alternateIdNumber) {
		_alternateIdNumber = alternateIdNumber;
	}

	public void setDetails(String details) {
		_details = details;
	}

	public void setEquipmentTypeGuid(String equipmentTypeGuid) {
		_equipmentTypeGuid = equipmentTypeGuid;
	}

	public void setIdNumber(String idNumber) {
		_idNumber = idNumber;
	}

	public void setJobsiteGuid(String jobsiteGuid) {
		_jobsiteGuid = jobsiteGuid;
	}

	public void setName(String name) {
		_name = name;
	}

	public void setRate(Double rate) {
		_rate = rate;
	}
}
