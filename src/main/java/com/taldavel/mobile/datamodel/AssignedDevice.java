/*
 * Records which device, identified by serial number and a numeric type, is issued to an entity,
 * and when it was issued and returned; rows live in tb_AssignedDevice. Static helpers read all
 * rows for an entity or one row by guid, find the active assignment for a serial at a clock-in
 * time, replace an entity's whole set, and update status bits for a type. The instance save writes
 * one row. The static toXml emits only entries whose inherited status reports them as not synced.
 */
package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import com.taldavel.mobile.util.Guid;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import java.util.ArrayList;
import java.util.Date;

public class AssignedDevice extends ManagedObject {
	/**
	 * toXml writes type 1 as "clock" and any other value as "keytab"; insertNew always uses 1.
	 */
	private int _type;
	private String _guid;
	private String _serialNumber;
	private String _entityGuid;
	private String _costCodeGuid;
	private Date _issuedDate;
	private Date _returnedDate;
	
	public AssignedDevice() {
		// _status is inherited from ManagedObject and starts at 0 here.
		this._status = 0;

		_type = 0;
		_guid = null;
		_serialNumber = null;
		_entityGuid = null;
		_costCodeGuid = null;
		_issuedDate = null;
		_returnedDate = null;
	}
	
	/**
	 * Keeps one entry per serial number, the one with the latest issued date. For example, serial
	 * A issued at 10 followed by serial A issued at 20 leaves only the second. On equal dates the
	 * first one seen stays. A null list, or one with fewer than two entries, is returned as the
	 * same object; otherwise a new list is built. Serial numbers and issued dates must be
	 * non-null; any exception is logged and the partly built list is returned.
	 */
	public static ArrayList<AssignedDevice> eraseOld(ArrayList<AssignedDevice> assignedDevices) {
		if (assignedDevices == null || assignedDevices.size() < 2)
			return assignedDevices;
		
		ArrayList<AssignedDevice> newSet = new ArrayList<AssignedDevice>();

		try {

			for (int i = 0; i < assignedDevices.size(); i++) {
				AssignedDevice nextAssignedDevice = assignedDevices.get(i);
	
				boolean foundSerial = false;
	
				for (int j = 0; j < newSet.size(); j++) {
					AssignedDevice second = newSet.get(j);
	
					if (second.getSerialNumber().equals(nextAssignedDevice.getSerialNumber())) {
						if (nextAssignedDevice.getIssuedDate().getTime() > second.getIssuedDate().getTime()) {
							// The older entry is removed and the newer one is appended at the end,
							// so the output order can differ from the input order.
							newSet.remove(j);
							newSet.add(nextAssignedDevice);
							foundSerial = true;
							break;
						}

						// The incoming entry has an issued date that is not later, so it is
						// dropped.
						foundSerial = true;
					}
				}
	
				if (!foundSerial) {
					newSet.add(nextAssignedDevice);
				}
			}
		
		}
		catch (Exception e) {
			LogFile.e(e);
		}

		return newSet;
	}

	/**
	 * Returns null when no row has that guid. The guid is taken from the parameter rather than
	 * from a column.
	 */
	public static AssignedDevice fetchWithGuid(DataContext db, String guidAssignedDevice) {
		Cursor cursor = db.select("SELECT Status,Type,SerialNumber,CostCodeGuid,IssuedDate,ReturnedDate,EntityGuid FROM tb_AssignedDevice WHERE Guid = ?", new String[] { guidAssignedDevice });
		
		AssignedDevice assignedDevice = null;
		
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				assignedDevice = new AssignedDevice();
				
				assignedDevice.setGuid(guidAssignedDevice);
				assignedDevice.resetStatusFromDb(FormatSql.intFromSql(cursor, 0));
				assignedDevice.setType(FormatSql.intFromSql(cursor, 1));
				assignedDevice.setSerialNumber(FormatSql.stringFromSql(cursor, 2));
				assignedDevice.setCostCodeGuid(FormatSql.stringFromSql(cursor, 3));
				assignedDevice.setIssuedDate(FormatSql.dateTimeFromSql(cursor, 4));
				assignedDevice.setReturnedDate(FormatSql.dateTimeFromSql(cursor, 5));
				assignedDevice.setEntityGuid(FormatSql.stringFromSql(cursor, 6));
			}
			
			cursor.close();
		}
		
		return assignedDevice;
	}

	/**
	 * Builds the SQL by concatenation: the column name as given, the serial quoted by
	 * FormatSql.stringToSql, the type, and the time. An assignment is active when it was issued
	 * strictly before clockInTime and has no returned date. Returns that column from the first row
	 * found, or null if there is none. columnList is only ever one of the three names the public
	 * wrappers pass.
	 */
	private static String findActiveAssignedDevice(String columnList, DataContext db, String serialNumber, Date clockInTime, int type) {
		Cursor cursor = db.select("SELECT " + columnList + " FROM tb_AssignedDevice WHERE SerialNumber = " + FormatSql.stringToSql(serialNumber) + " AND Type = " + type + " AND IssuedDate < " + FormatSql.dateTimeToSql(clockInTime) + " AND ReturnedDate IS NULL");
	
		String result = null;
	
		if (cursor.getCount() > 0) {
			result = FormatSql.stringFromSql(cursor, 0);
		}
		
		cursor.close();
	
		return result;
	}

	public static String findActiveAssignedDeviceCostCodeGuid(DataContext db, String serialNumber, Date clockInTime, int type) {
		return findActiveAssignedDevice("CostCodeGuid", db, serialNumber, clockInTime, type);
	}

	public static String findActiveAssignedDeviceEntityGuid(DataContext db, String serialNumber, Date clockInTime, int type) {
		return findActiveAssignedDevice("EntityGuid", db, serialNumber, clockInTime, type);
	}

	public static String findActiveAssignedDeviceGuid(DataContext db, String serialNumber, Date clockInTime, int type) {
		return findActiveAssignedDevice("Guid", db, serialNumber, clockInTime, type);
	}

	/**
	 * Returns null, not an empty list, when the entity has no rows. Each row is read before
	 * calling moveToNext, which relies on the cursor starting at the first row. The entity guid
	 * comes from the parameter.
	 */
	public static ArrayList<AssignedDevice> get(DataContext db, String guidEntity) {
		Cursor cursor = db.select("SELECT Status,Type,Guid,SerialNumber,CostCodeGuid,IssuedDate,ReturnedDate FROM tb_AssignedDevice WHERE EntityGuid = ?", new String[] { guidEntity });
		
		ArrayList<AssignedDevice> assignedDevices = null;
		
		if (cursor != null) {
			int count = cursor.getCount();
			
			if (count > 0) {
				assignedDevices = new ArrayList<AssignedDevice>();
				
				for (int i = 0; i < count; i++) {
					AssignedDevice assignedDevice = new AssignedDevice();
					
					assignedDevice.resetStatusFromDb(FormatSql.intFromSql(cursor, 0));
					assignedDevice.setType(FormatSql.intFromSql(cursor, 1));
					assignedDevice.setGuid(FormatSql.stringFromSql(cursor, 2));
					assignedDevice.setSerialNumber(FormatSql.stringFromSql(cursor, 3));
					assignedDevice.setCostCodeGuid(FormatSql.stringFromSql(cursor, 4));
					assignedDevice.setIssuedDate(FormatSql.dateTimeFromSql(cursor, 5));
					assignedDevice.setReturnedDate(FormatSql.dateTimeFromSql(cursor, 6));
					assignedDevice.setEntityGuid(guidEntity);
					
					assignedDevices.add(assignedDevice);
					
					cursor.moveToNext();
				}
			}
			
			cursor.close();
		}
		
		return assignedDevices;
	}

	/**
	 * Lists the distinct entity guids that hold at least one unreturned device, reading until
	 * isAfterLast.
	 */
	public static ArrayList<String> getGuidsWithActiveAssignments(DataContext db) {
		ArrayList<String> guids = new ArrayList<String>();
		
		Cursor cursor = db.select("SELECT DISTINCT EntityGuid FROM tb_AssignedDevice WHERE ReturnedDate IS NULL");
		
		while (!cursor.isAfterLast()) {
			guids.add(FormatSql.stringFromSql(cursor, 0));
			
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return guids;
	}
	
	/**
	 * Returns true as soon as any entry has no returned date. A null list, or one where every
	 * device is returned, gives false.
	 */
	public static boolean hasActiveAssignedDevice(ArrayList<AssignedDevice> assignedDevices) {
		if (assignedDevices == null)
			return false;
		
		for (AssignedDevice nextAssignedDevice : assignedDevices) {
			Date returned = nextAssignedDevice.getReturnedDate();
			
			if (returned == null) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Inserts a new clock-type assignment with a fresh guid and a newly-created status, issued at
	 * clockInTime and not yet returned. Passing false to save forces an insert.
	 */
	public static void insertNew(DataContext db, String guidEntity, String serialNumber, Date clockInTime) {
		AssignedDevice assignedDevice = new AssignedDevice();

		assignedDevice.setGuid(Guid.newGuid());
		assignedDevice.resetStatusNewlyCreated();
		assignedDevice.setType(1); // clock
		assignedDevice.setSerialNumber(serialNumber);
		assignedDevice.setEntityGuid(guidEntity);
		assignedDevice.setIssuedDate(clockInTime);
		assignedDevice.save(db, false);
	}

	/**
	 * Replaces the entity's rows: it first deletes every row for guidEntity, then inserts each
	 * item. A null list just clears them. Each item's own entity guid is the one stored.
	 */
	public static void set(DataContext db, ArrayList<AssignedDevice> assignedDevices, String guidEntity) {
		db.delete("tb_AssignedDevice", "EntityGuid = ?", new String[] { guidEntity });
		
		if (assignedDevices != null) {
			for (AssignedDevice nextAssignedDevice : assignedDevices) {
				nextAssignedDevice.save(db, false);
			}
		}
	}

	/**
	 * For every row of the given type, the first statement sets the value-2 bit of Status and the
	 * second clears the value-4 bit. The type is bound as a string argument.
	 */
	public static void setStatusSyncedAndNotWritable(DataContext db, int typeFilter) {
		db.execWrite("UPDATE tb_AssignedDevice SET Status=(Status | 2) WHERE Type = ?", new String[] { String.valueOf(typeFilter) });
		db.execWrite("UPDATE tb_AssignedDevice SET Status=(Status & ~4) WHERE Type = ?", new String[] { String.valueOf(typeFilter) });
	}
	
	/**
	 * The opening tag is written just before the first unsynced entry, so nothing at all is
	 * appended when no entry is unsynced.
	 */
	public static void toXml(ArrayList<AssignedDevice> assignedDevices, StringBuffer sb) {
		if (assignedDevices == null)
			return;
		
		boolean applyTag = false;
		
		int count = assignedDevices.size();
		
		for (int i = 0; i < count; i++) {
			AssignedDevice assignedDevice = assignedDevices.get(i);
			
			if (assignedDevice.isNotSynced()) {
				if (!applyTag) {
					applyTag = true;
					
					sb.append("<assignedDevices>");
				}
				
				sb.append(assignedDevice.toXml());
			}
		}

		if (applyTag) {
			sb.append("</assignedDevices>");
		}
	}
	
	/**
	 * With insertIfNotFound true, it tries an UPDATE by guid first and inserts only if no row
	 * changed. With false it always inserts. Guid is added only for the insert because the update
	 * uses it as the key. CreatedDate is set to the current time on every save, updates included.
	 */
	public void save(DataContext db, boolean insertIfNotFound) {
		ContentValues contentValues = new ContentValues();
		
		contentValues.put("Status", _status);
		contentValues.put("CreatedDate", new Date().getTime());

		contentValues.put("Type", _type);
		contentValues.put("SerialNumber", _serialNumber);
		contentValues.put("EntityGuid", _entityGuid);
		contentValues.put("CostCodeGuid", _costCodeGuid);
		contentValues.put("IssuedDate", FormatSql.getDateTimeLong(_issuedDate));
		contentValues.put("ReturnedDate", FormatSql.getDateTimeLong(_returnedDate));
		
		long results = 0;
		
		if (insertIfNotFound) {
			results = db.update("tb_AssignedDevice", contentValues, "Guid = ?", new String[] { _guid });
		}
		
		if (results == 0) {
			contentValues.put("Guid", _guid);
			
			db.insert("tb_AssignedDevice", contentValues);
		}   
	}

	/**
	 * The activityGuid attribute carries the cost code guid and is left out when that is null.
	 * returnedDate appears only once the device has been returned.
	 */
	public String toXml() {
		StringBuilder sb = new StringBuilder();

		sb.append("<assignedDevice type=\"" + ((getType() == 1) ? "clock" : "keytab") + "\" ");

		if (getCostCodeGuid() != null)
			sb.append("activityGuid=\"" + getCostCodeGuid() + "\" ");
		
		sb.append("issuedDate=\"" + Misc.formatDateForXml(getIssuedDate()) + "\" ");
		
		if (getReturnedDate() != null)
			sb.append("returnedDate=\"" + Misc.formatDateForXml(getReturnedDate()) + "\" ");
		
		sb.append(">").append(getSerialNumber()).append("</assignedDevice>");
		
		return sb.toString();
	}
	
	public String getCostCodeGuid() {
		return _costCodeGuid;
	}

	public String getEntityGuid() {
		return _entityGuid;
	}

	public String getGuid() {
		return _guid;
	}

	public Date getIssuedDate() {
		return _issuedDate;
	}

	private Date getReturnedDate() {
		return _returnedDate;
	}

	public String getSerialNumber() {
		return _serialNumber;
	}

	public int getType() {
		return _type;
	}

	public void setCostCodeGuid(String activityGuid) {
		this._costCodeGuid = activityGuid;
	}

	public void setEntityGuid(String entityGuid) {
		this._entityGuid = entityGuid;
	}

	public void setGuid(String guid) {
		this._guid = guid;
	}

	public void setIssuedDate(Date issuedDate) {
		this._issuedDate = issuedDate;
	}

	public void setReturnedDate(Date returnedDate) {
		this._returnedDate = returnedDate;
	}

	public void setSerialNumber(String serialNumber) {
		this._serialNumber = serialNumber;
	}

	public void setType(int type) {
		this._type = type;
	}
}
