/*
 * Builds XML audit records that describe a change to, or the deletion of, a known event, stores
 * each one in tb_Audit, and later bundles stored records by guid. insertKnownEventChange and
 * insertKnownEventDelete take the event's current values as the "old" side and hand them to
 * contentForKnownEventFields together with the new values (null for a delete). Each then inserts
 * the resulting string under a fresh guid. toXmlForGuids reads stored content back inside an
 * <audits> wrapper, and removeForGuids deletes rows by guid. The instance fields and accessors are
 * not used by any of the static methods.
 */
package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Guid;
import com.taldavel.mobile.util.Misc;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Audit extends ManagedObject {
	private String _content;
	private String _entityGuid;
	private String _guid;
	
	/**
	 * Returns the Content of the row with that guid, or null if there is none. The loop keeps the
	 * last row it reads, starting from the cursor's initial position.
	 */
	public static String contentForAudit(DataContext db, String auditGuid) {
		Cursor cursor = db.select("SELECT Content FROM tb_Audit WHERE Guid = ?", new String[] { auditGuid });
		
		String xml = null;
		
		for (; !cursor.isAfterLast(); cursor.moveToNext()) {
			xml = cursor.getString(0);
		}
		
		cursor.close();
		
		return xml;
	}
	
	/**
	 * Produces an <audit> element with type 1, the current user's guid from AppSettings, and a UTC
	 * creation time. Its children are auditEmployee, auditSite, auditActivity, auditEquips,
	 * auditComment and auditDate. Touch dates use the non-UTC formatter. Every old or new
	 * attribute is left out when its value is null or empty, except oldEmployeeGuid, which is
	 * always written.
	 */
	public static String contentForKnownEventFields(String knownEventGuid, String oldEmployeeGuid, String newEmployeeGuid, String oldJobsiteGuid, String newJobsiteGuid, String oldActivityGuid, String newActivityGuid, ArrayList<String> oldEquipmentGuids, ArrayList<String> newEquipmentGuids, Date oldTouchDate, Date newTouchDate, String oldComments, String newComments, Context context) {
		StringBuilder sb = new StringBuilder();
		
		sb.append(String.format(Locale.US, "<audit entityGUID=\"%s\"", knownEventGuid)); 
		sb.append(String.format(Locale.US, " type=\"%d\"", 1));
		sb.append(String.format(Locale.US, " createdByGUID=\"%s\"", AppSettings.getEmployeeGuid(context)));
		sb.append(String.format(Locale.US, " createdDate=\"%s\"", Misc.formatUtcDateForXml(new Date())));

		// now we start child elements
		sb.append(String.format(Locale.US, " >")); 
		
		// employee info
		sb.append(String.format(Locale.US, "<auditEmployee oldGUID=\"%s\" ", oldEmployeeGuid));
		if (newEmployeeGuid != null) sb.append(String.format(Locale.US, " newGUID=\"%s\"", newEmployeeGuid));
		sb.append(" />");
		
		// jobsite info
		sb.append(String.format(Locale.US, "<auditSite"));
		if (oldJobsiteGuid != null && oldJobsiteGuid.length() > 0) sb.append(String.format(Locale.US, " oldGUID=\"%s\"", oldJobsiteGuid));
		if (newJobsiteGuid != null && newJobsiteGuid.length() > 0) sb.append(String.format(Locale.US, " newGUID=\"%s\"", newJobsiteGuid));
		sb.append(String.format(Locale.US, " />"));

		// cost code info
		sb.append(String.format(Locale.US, "<auditActivity"));
		if (oldActivityGuid != null && oldActivityGuid.length() > 0) sb.append(String.format(Locale.US, " oldGUID=\"%s\"", oldActivityGuid));
		if (newActivityGuid != null && newActivityGuid.length() > 0) sb.append(String.format(Locale.US, " newGUID=\"%s\"", newActivityGuid));
		sb.append(String.format(Locale.US, " />"));
		
		// equipment.... 'old' and 'new' could be of different lengths
		sb.append(String.format(Locale.US, "<auditEquips>")); 
		int oldSize = (oldEquipmentGuids != null) ? oldEquipmentGuids.size() : 0;
		int newSize = (newEquipmentGuids != null) ? newEquipmentGuids.size() : 0;
		// Equipment is paired by position. For example, old [A,B] and new [C] give one auditEquip
		// with oldGUID A and newGUID C, then one with only oldGUID B.
		int totalSize = Math.max(oldSize, newSize);
		for (int equipIdx = 0; equipIdx < totalSize; equipIdx++) {
			sb.append(String.format(Locale.US, "<auditEquip")); 
			if (oldSize > equipIdx) sb.append(String.format(Locale.US, " oldGUID=\"%s\"", oldEquipmentGuids.get(equipIdx)));
			if (newSize > equipIdx) sb.append(String.format(Locale.US, " newGUID=\"%s\"", newEquipmentGuids.get(equipIdx)));
			sb.append(String.format(Locale.US, " />"));
		}			
		sb.append(String.format(Locale.US, "</auditEquips>"));
		
		// list the existing and new comments. Value content must be xml encoded. Both are optional.
		sb.append(String.format(Locale.US, "<auditComment"));
		if (oldComments != null && oldComments.length() > 0) sb.append(String.format(Locale.US, " oldString=\"%s\"", Misc.encodeForXml(oldComments)));
		if (newComments != null && newComments.length() > 0) sb.append(String.format(Locale.US, " newString=\"%s\"", Misc.encodeForXml(newComments)));
		sb.append(String.format(Locale.US, " />"));
		
		// event touch times
		sb.append(String.format(Locale.US, "<auditDate"));
		if (oldTouchDate != null) sb.append(String.format(Locale.US, " oldDate=\"%s\"", Misc.formatDateForXml(oldTouchDate)));
		if (newTouchDate != null) sb.append(String.format(Locale.US, " newDate=\"%s\"", Misc.formatDateForXml(newTouchDate)));
		sb.append(String.format(Locale.US, " />")); 

		// close child elements
		sb.append(String.format(Locale.US, "</audit>"));

		
		return sb.toString();
	}
	
	/**
	 * Which guids are returned is decided by DataContext.fetchGuids for the "Audit" name.
	 */
	public static ArrayList<String> guidsToSync(DataContext db) {
		return db.fetchGuids("Audit");
	}

	/**
	 * The employee is passed as both old and new, so a change audit never records an employee
	 * change. The row is stored with Status 0, and the new audit guid is returned to the caller.
	 */
	public static String insertKnownEventChange(DataContext db, KnownEvent event, String newJobsiteGuid, String newActivityGuid, ArrayList<String> newEquipmentGuids, Date newTouchDate, String newComments, Context context) {
		String contents = 
				contentForKnownEventFields(
						event.getGuid(), 
						event.getEmployeeGuid(), event.getEmployeeGuid(), // old and new employee
						event.getJobsiteGuid(), newJobsiteGuid, 
						event.getCostCodeGuid(), newActivityGuid,
						event.getEquipmentGuids(), newEquipmentGuids,
						event.getTouchDate(), newTouchDate,
						event.getComments(), newComments,
						context);

		String auditGuid = Guid.newGuid();

		ContentValues contentValues = new ContentValues();

		contentValues.put("Status", 0);
		contentValues.put("EntityGuid", event.getGuid());
		contentValues.put("Guid", auditGuid);
		contentValues.put("Content", contents);
		
		db.insert("tb_Audit", contentValues);

		return auditGuid;
	}

	/**
	 * Every new value is null, so the XML carries only old attributes, and each auditEquip holds
	 * only an oldGUID.
	 */
	public static String insertKnownEventDelete(DataContext db, KnownEvent event, Context context) {
		String contents = 
				contentForKnownEventFields(
						event.getGuid(), 
						event.getEmployeeGuid(), null, // old and new employee
						event.getJobsiteGuid(), null, 
						event.getCostCodeGuid(), null,
						event.getEquipmentGuids(), null,
						event.getTouchDate(), null,
						event.getComments(), null,
						context);

		String auditGuid = Guid.newGuid();
		
		ContentValues contentValues = new ContentValues();
		
		contentValues.put("Status", 0);
		contentValues.put("EntityGuid", event.getGuid());
		contentValues.put("Guid", auditGuid);
		contentValues.put("Content", contents);

		db.insert("tb_Audit", contentValues);
		
		return auditGuid;
	}

	/**
	 * Issues one delete per guid; a null or empty list does nothing.
	 */
	public static void removeForGuids(DataContext db, ArrayList<String> guids) {
		if (guids == null || guids.size() == 0)
			return;

		for (String guid : guids) {
			db.delete("tb_Audit", "Guid = ?", new String[] { guid });
		}
	}
	
	/**
	 * Returns false and appends nothing for a null or empty list. Otherwise it appends the wrapper
	 * with each stored content in list order and returns true.
	 */
	public static boolean toXmlForGuids(DataContext db, ArrayList<String> guids, StringBuffer sb) {
		if (guids == null || guids.size() == 0)
			return false;

		sb.append("<audits>");

		for (String guid : guids) {
			sb.append(contentForAudit(db, guid));
		}

		sb.append("</audits>");
		
		return true;
	}
	
	public String getContent() {
		return _content;
	}

	public String getEntityGuid() {
		return _entityGuid;
	}

	public String getGuid() {
		return _guid;
	}

	public void setContent(String content) {
		this._content = content;
	}

	public void setEntityGuid(String entityGuid) {
		this._entityGuid = entityGuid;
	}

	public void setGuid(String guid) {
		this._guid = guid;
	}
}
