/*
 * Persists field notes in tb_FieldNote, each tied by AssocGuid and Kind to an employee, jobsite,
 * cost code or equipment record, with photo and recording Media owned by the note's Guid.
 * insertNew builds and saves a note, hydrate and save read and upsert the row plus both media
 * lists, and remove deletes all three. For sync, toXmlAll fetches the notes needing sync and
 * writes each through toXml and addContentXml into a shared StringBuffer. It also collects the
 * associated entity guids into caller-supplied lists by kind.
 */
package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;

import com.taldavel.mobile.util.Base64;
import com.taldavel.mobile.util.Guid;
import com.taldavel.mobile.util.ImageUtil;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FieldNote extends BasicEntity {

	/**
	 * Kind values. clear sets -1, FormatSql.intFromSql also yields -1 for a NULL Kind column, and
	 * getNameOfKind maps it to "unknown".
	 */
	static final private int ENTITY_NOT_DEFINED = -1;
	static final private int ASSOC_TYPE_EMPLOYEE = 1;
	static final private int ASSOC_TYPE_JOBSITE = 2;
	static final private int ASSOC_TYPE_COSTCODE = 3;
	static final private int ASSOC_TYPE_EQUIPMENT = 4;

	private String _assocGuid;
	private int _kind;
	private Location _location;
	private ArrayList<Media> _photos;
	private ArrayList<Media> _recordings;

	public FieldNote() {
		clear();
	}

	/**
	 * Returns null when no row has this guid, because hydrate then reports failure.
	 */
	public static FieldNote fetchWithGuid(DataContext db, String guid) {
		FieldNote ret = new FieldNote();
		ret.setGuid(guid);
		if (ret.hydrate(db))
			return ret;
		return null;
	}

	public static int getCurtainedUnsentCount(DataContext db,
											  Context context) {
		int nCount = 0;
		// field notes are curtained by their creator
		String sSql = "SELECT COUNT(*) FROM tb_FieldNote f" +
				Misc.getEmployeeViewsetJoin(db, context, "f.CreatedByGuid");
		// Counts notes whose Status has the bit with value 4 set, limited by the employee viewset
		// join on the creator column.
		Cursor cur = db.select(sSql + " WHERE (f.Status & 4) = 4");
		nCount = FormatSql.intFromSql(cur, 0);
		cur.close();
		return nCount;
	}

	/**
	 * Insert and save a new field note, then mark its associated entity as not writable.
	 */
	public static FieldNote insertNew(DataContext db,
									  String empGuid,
									  String assocGuid,
									  int kind,
									  String comments,
									  Location location,
									  ArrayList<Media> photos,
									  ArrayList<Media> recordings) {

		FieldNote fn = new FieldNote();
		fn.setGuid(Guid.newGuid());
		fn.resetStatusNewlyCreated();
		fn.setCreatedDate(new Date());
		fn.setModifiedDate(new Date());
		fn.setCreatedByGuid(empGuid);
		fn.setAssocGuid(assocGuid);
		fn.setKind(kind);
		fn.setComments(comments);
		fn.setLocation(location);
		fn.setPhotos(photos);
		fn.setRecordings(recordings);
		// save already marks the associated entity not writable by numeric kind. The switch below
		// also does it by type name for the four known kinds, and any other kind skips it.
		fn.save(db);
		switch (kind) {
			case ASSOC_TYPE_EMPLOYEE: db.setEntityWithGuidNotWritable("Employee", assocGuid); break;
			case ASSOC_TYPE_JOBSITE: db.setEntityWithGuidNotWritable("Jobsite", assocGuid); break;
			case ASSOC_TYPE_COSTCODE: db.setEntityWithGuidNotWritable("CostCode", assocGuid); break;
			case ASSOC_TYPE_EQUIPMENT: db.setEntityWithGuidNotWritable("Equipment", assocGuid); break;
		}
		return fn;

	}

	/**
	 * Logs the count only for a non-empty list; each guid goes through the single-guid remove.
	 */
	public static void remove(DataContext db, ArrayList<String> fieldNotes) {
		if (fieldNotes.size() > 0)
			LogFile.i("FLDN:removing:" + fieldNotes.size());
		for (String guid : fieldNotes)
			remove(db, guid);
	}

	/**
	 * With no photos or recordings, emits one fieldNote element under the note's own guid.
	 * Otherwise the note itself is not emitted: each medium becomes its own fieldNote carrying the
	 * medium's guid, the shared comment and location, and one base64 blob, so 1 recording and 2
	 * photos yield 3 elements, recordings first.
	 */
	private void toXml(StringBuffer sb) {
		boolean onePass = true;
		if (_recordings != null && _recordings.size() > 0)
			onePass = false;
		if (_photos != null && _photos.size() > 0)
			onePass = false;

		if (onePass) {
			addContentXml(sb, getGuid(), getCreatedDate());
			sb.append("</fieldNote>");
		}

		if (_recordings != null && _recordings.size() > 0) {
			for (Media mediaRec : _recordings) {
				Date dteEmbedded = mediaRec.getCreatedDate();
				// A medium without its own created date inherits the note's, which then feeds both
				// date attributes.
				if (dteEmbedded == null)
					dteEmbedded = getCreatedDate();
				addContentXml(sb, mediaRec.getGuid(), dteEmbedded);
				sb.append("<blobs><blob mimeType=\"audio/amr\">");
				sb.append(Base64.encodeBytes(mediaRec.getData()));
				sb.append("</blob></blobs>");
				sb.append("</fieldNote>");
			}
		}

		if (_photos != null && _photos.size() > 0) {
			for (Media mediaRec : _photos) {
				Date dteEmbedded = mediaRec.getCreatedDate();
				if (dteEmbedded == null)
					dteEmbedded = getCreatedDate();
				addContentXml(sb, mediaRec.getGuid(), dteEmbedded);
				Bitmap bmp;
				// A photo with an attached Media has that medium's data composited with it before
				// re-encoding; otherwise the stored bytes are only decoded.
				if (mediaRec.getMedia() != null)
					bmp = ImageUtil.compositeBitmaps(mediaRec.getData(), mediaRec.getMedia().getData());
				else
					bmp = ImageUtil.decodeBitmap(mediaRec.getData());
				byte[] bmpByteArray = ImageUtil.encodeBitmapForTransmission(bmp);
				sb.append("<blobs><blob mimeType=\"image/jpg\">");
				sb.append(Base64.encodeBytes(bmpByteArray));
				sb.append("</blob></blobs>");
				sb.append("</fieldNote>");
			}
		}
	}

	public static ArrayList<String> toXmlAll(DataContext db,
			StringBuffer sb,
			ArrayList<String> empGuids,
			ArrayList<String> jobGuids,
			ArrayList<String> ccyGuids,
			ArrayList<String> eqpGuids) {

		ArrayList<String> guidList = new ArrayList<String>();
		ArrayList<String> guids = db.fetchSyncNeededGuids("FieldNote");
		// The wrapper is opened and closed only when at least one note needs sync, so an empty run
		// adds nothing to sb.
		if (guids.size() > 0)
			sb.append("<fieldNotes schemaID=\"100\">");
		for (int x = 0; x < guids.size(); x++) {
			// The cap is checked before each note is written, so the buffer can exceed 2097152
			// characters by one note's XML. Skipped notes stay out of the returned list, so it
			// reports only the guids that were written.
			if (sb.length() > 2097152) {
				LogFile.i(String.format(Locale.US, "FLDN:ActivityXMLCapped:%d/%d", x, guids.size()));
				break;
			}
			FieldNote fn = fetchWithGuid(db, guids.get(x));
			fn.toXml(sb);
			// also track the entities the field notes are associated with
			switch (fn.getKind()) {
				case ASSOC_TYPE_EMPLOYEE:
					// contains keeps each associated guid at most once in the caller's list,
					// including guids already there on entry.
					if (!empGuids.contains(fn.getAssocGuid()))
						empGuids.add(fn.getAssocGuid());
					break;
				case ASSOC_TYPE_JOBSITE:
					if (!jobGuids.contains(fn.getAssocGuid()))
						jobGuids.add(fn.getAssocGuid());
					break;
				case ASSOC_TYPE_COSTCODE:
					if (!ccyGuids.contains(fn.getAssocGuid()))
						ccyGuids.add(fn.getAssocGuid());
					break;
				case ASSOC_TYPE_EQUIPMENT:
					if (!eqpGuids.contains(fn.getAssocGuid()))
						eqpGuids.add(fn.getAssocGuid());
					break;
			}
			guidList.add(fn.getGuid());
		}
		if (guids.size() > 0)
			sb.append("</fieldNotes>");
		return guidList;
	}

	/**
	 * Opens a fieldNote element without closing it; callers append any blobs and then the closing
	 * tag. The same dteEmbedded supplies both the UTC and the local created dates, createdByGuid
	 * is omitted when null, and location is appended only when set.
	 */
	public void addContentXml(StringBuffer sb, String sGuid, Date dteEmbedded) {
		sb.append("<fieldNote guid=\"" + sGuid + "\"");
		sb.append(" assocGuid=\"" + getAssocGuid() + "\"");
		sb.append(" createdDate=\"" + Misc.formatUtcDateForXml(dteEmbedded) + "\"");
		sb.append(" localCreatedDate=\"" + Misc.formatDateForXml(dteEmbedded) + "\"");
		if (this.getCreatedByGuid() != null)
			sb.append(" createdByGuid=\"" + this.getCreatedByGuid() + "\"");
		sb.append(" type=\"" + getNameOfKind(this.getKind()) + "\"");
		sb.append(">");
		sb.append("<comment>");
		sb.append(Misc.encodeForXml(this.getComments()));
		sb.append("</comment>");
		if (getLocation() != null)
			sb.append(LocationHelper.toXml(getLocation(), true));
	}

	// interface implementations ==========================================================================================

	@Override
	public void clear() {
		_status = 0;
		_guid = null;
		_assocGuid = null;
		_kind = ENTITY_NOT_DEFINED;
		_comments = null;
		_location = null;
		_createdDate = null;
		_modifiedDate = null;
		_createdByGuid = null;
		_photos = null;
		_recordings = null;
	}

	@Override
	public void dehydrate() {
		// Releases only the media lists; the guid and scalar fields stay, so hydrate can reload
		// the lists.
		_photos = null;
		_recordings = null;
	}

	@Override
	public boolean hydrate(DataContext db) {
		boolean bSuccess = false;
		Cursor cur = db.select("SELECT Status,CreatedDate,ModifiedDate,CreatedByGuid,AssocGuid,"
				+ "Kind,Comments,Location"
				+ " FROM tb_FieldNote"
				+ " WHERE Guid = ?", new String[] { _guid });
		if (cur != null) {
			if (cur.getCount() > 0) {
				bSuccess = true;
				// Column indexes follow the SELECT order, so adding or moving a column means
				// updating this sequence.
				int x = 0;
				_status = FormatSql.intFromSql(cur, x++);
				_createdDate = FormatSql.dateTimeFromSql(cur, x++);
				_modifiedDate = FormatSql.dateTimeFromSql(cur, x++);
				_createdByGuid = FormatSql.stringFromSql(cur, x++);
				_assocGuid = FormatSql.stringFromSql(cur, x++);
				_kind = FormatSql.intFromSql(cur, x++);
				_comments = FormatSql.stringFromSql(cur, x++);
				String sLoc = FormatSql.stringFromSql(cur, x++);
				_location = LocationHelper.fromXml(sLoc);
				// Media owner type 2 holds photos and type 1 holds recordings, matching save and
				// remove.
				_photos = Media.get(db, _guid, 2);
				_recordings = Media.get(db, _guid, 1);
			}
			cur.close();
		}
		return bSuccess;
	}

	@Override
	public void save(DataContext db) {
		ContentValues cv = new ContentValues();
		cv.put("Status", _status);
		cv.put("AssocGuid", _assocGuid);
		cv.put("Kind", _kind);
		cv.put("Comments", _comments);
		// Location is stored as XML text, which hydrate parses back with LocationHelper.fromXml.
		cv.put("Location", LocationHelper.toXml(_location, false));
		cv.put("CreatedDate", FormatSql.getDateTimeLong(_createdDate));
		cv.put("ModifiedDate", FormatSql.getDateTimeLong(_modifiedDate));
		cv.put("CreatedByGuid", _createdByGuid);
		// Upsert: update by Guid first, and insert with the Guid column added only when no row
		// matched.
		int nRows = db.update("tb_FieldNote", cv, "Guid = ?", new String[] { _guid });
		if (nRows == 0) {
			cv.put("Guid", _guid);
			db.insert("tb_FieldNote", cv);
		}
		Media.set(db, _photos, _guid, 2);
		Media.set(db, _recordings, _guid, 1);
		db.setEntityWithGuidNotWritable(_kind, _assocGuid);
	}

	static public void remove(DataContext db, String guid) {
		db.delete("tb_FieldNote", "Guid = ?", new String[] { guid });
		// Deletes both media kinds owned by this guid along with the row.
		Media.removeWithOwnerGuid(db, guid, 2);
		Media.removeWithOwnerGuid(db, guid, 1);
	}

	private String getNameOfKind(int nKind) {
		switch (nKind) {
			case ASSOC_TYPE_EMPLOYEE: return "employee";
			case ASSOC_TYPE_JOBSITE: return "jobsite";
			case ASSOC_TYPE_COSTCODE: return "costCode";
			case ASSOC_TYPE_EQUIPMENT: return "equipment";
		}
		return "unknown";
	}

	@Override
	public String getDescription(EntityViewSettings evs) {
		return null;
	}

	@Override
	public String[] formatForList(EntityViewSettings evs) {
		return null;
	}

	// getters and setters

	public String getAssocGuid() { return _assocGuid; }
	public int getKind() { return _kind; }
	public Location getLocation() { return _location; }
	public ArrayList<Media> getPhotos() { return _photos; }
	public ArrayList<Media> getRecordings() { return _recordings; }

	public void setAssocGuid(String val) { _assocGuid = val; }
	public void setKind(int val) { _kind = val; }
	public void setLocation(Location val) { _location = val; }
	public void setPhotos(ArrayList<Media> val) { _photos = val; }
	public void setRecordings(ArrayList<Media> val) { _recordings = val; }

}
