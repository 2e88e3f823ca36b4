/*
 * Maps numbered security options to bit flags in a role's summation mask, and stores one mask per
 * role Guid in the tb_SecurityRole table. Each permission has two numbers: a Mask constant giving
 * its bit position, and a SecurityOption id that callers pass in. hasSecurityOption converts an
 * option id into one or more bit tests against the current employee's mask, which it reads from
 * AppSettings rather than from a SecurityRole instance. The static get and set methods read and
 * replace a role's row through a DataContext, and they are the only code here that fills the
 * private mask field.
 */
package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.LogFile;

/**
 * Holds a role's Guid and its 64-bit permission mask; instances come only from the static get and
 * set factories, since the mask setter is private.
 */
public class SecurityRole extends ManagedObject
{
	/**
	 * Each mask is a single bit, 2 raised to a whole exponent; every power of two from 2^0 to 2^52
	 * is exact in a double, so the cast to long yields exactly that bit.
	 */
	public static final long MaskReserved1 = (long)Math.pow(2, ((double)0));  		//1,
	public static final long MaskEditJobsite = (long)Math.pow(2, ((double)3));  	//8,
	/**
	 * Bit positions do not follow the order of declaration: EditEquipment is bit 1, EditEmployee
	 * bit 2 and EditJobsite bit 3, so look at the exponent, not the order of the lines, when
	 * adding a mask.
	 */
	public static final long MaskEditEmployee = (long)Math.pow(2, ((double)2));  	//4,
	public static final long MaskEditEquipment = (long)Math.pow(2, ((double)1)); //2,
	public static final long MaskEditActivity = (long)Math.pow(2, ((double)4)); 	//16,
	public static final long MaskReserved3 = (long)Math.pow(2, ((double)7)); 		//128,
	public static final long MaskClockInFor = (long)Math.pow(2, ((double)6)); 		//64,
	public static final long MaskClockInForAny = (long)Math.pow(2, ((double)8)); 	//256,
	public static final long MaskReadHistory = (long)Math.pow(2, ((double)9)); 		//512,
	public static final long MaskEditHistory = (long)Math.pow(2, ((double)10)); 	//1024,
	public static final long MaskReadWhosHere = (long)Math.pow(2, ((double)11)); 	//2048,
	public static final long MaskEditGroup = (long)Math.pow(2, ((double)12)); 		//4096,
	public static final long MaskEditFieldNote = (long)Math.pow(2, ((double)13)); 	//8192,
	public static final long MaskManage = (long)Math.pow(2, ((double)14)); 			//16384,
	public static final long MaskReserved4 = (long)Math.pow(2, ((double)15)); 		//32768,
	public static final long MaskReadEmployee = (long)Math.pow(2, ((double)16)); 	//65536,
	public static final long MaskReadJobsite = (long)Math.pow(2, ((double)17)); 	//131072,
	public static final long MaskReadActivity = (long)Math.pow(2, ((double)18)); 	//262144,
	public static final long MaskFaceFront = (long)Math.pow(2, ((double)19)); 		//524288,
	public static final long MaskGeoTrakkerViewOwn = (long)Math.pow(2, ((double)21)); 		//2097152,
	public static final long MaskGeoTrakkerViewOthers = (long)Math.pow(2, ((double)22)); 	//4194304,
	public static final long MaskViewSiteHub = (long)Math.pow(2, ((double)23)); 			//8388608,
	public static final long MaskViewSiteHubWages = (long)Math.pow(2, ((double)24)); 		//16777216,
	public static final long MaskViewTimeCard = (long)Math.pow(2, ((double)25));			//33554432,
	public static final long MaskViewElapsedTime = (long)Math.pow(2, ((double)26))

            ;//67108864,
	public static final long MaskApproveOwnTime = (long)Math.pow(2, ((double)27)); 	//134217728,
	public static final long MaskApproveWithExceptions = (long)Math.pow(2, ((double)28)); 	//268435456,
	public static final long MaskGeofenceWarning = (long)Math.pow(2, ((double)30)); 	//1073741824,
	/**
	 * From bit 31 upward (2147483648 here) a mask no longer fits in an int, which is why the
	 * masks, the stored SummationMask and the mask tests all use long.
	 */
	public static final long MaskGeofenceWarningComment = (long)Math.pow(2, ((double)31)); 	//2147483648,
	/**
	 * Exponents 5, 20 and 29 are not given to any constant in this class, and exponent 32
	 * continues the clock-in geofence set that bits 30 and 31 begin.
	 */
	public static final long MaskGeofenceRestriction = (long)Math.pow(2, ((double)32)); 	//4294967296,
	public static final long MaskGeofenceClockOutWarning = (long)Math.pow(2, ((double)33));
	public static final long MaskGeofenceClockOutWarningComment = (long)Math.pow(2, ((double)34));
	public static final long MaskGeofenceClockOutRestriction = (long)Math.pow(2, ((double)35));
	public static final long MaskEditTimeCard = (long)Math.pow(2, ((double)36));
	public static final long MaskDeleteTimeCard = (long)Math.pow(2, ((double)37));
	public static final long MaskSupervisorApprove = (long)Math.pow(2, ((double)38));
	public static final long MaskSupervisorApproveWithEx = (long)Math.pow(2, ((double)39));
	public static final long MaskTimeOffRequest = (long)Math.pow(2, ((double)40));
	public static final long MaskTimeOffApprove = (long)Math.pow(2, ((double)41));
	public static final long MaskTimeOffApproveSelf = (long)Math.pow(2, ((double)42));
	public static final long MaskNotificationViewSettings = (long)Math.pow(2, ((double)43));
	public static final long MaskNotificationEditSettings = (long)Math.pow(2, ((double)44));
	public static final long MaskSchedulesView = (long)Math.pow(2, ((double)45));
	public static final long MaskSchedulesClockIn = (long)Math.pow(2, ((double)46));
	public static final long MaskNetworkTimeClockInWarn = (long)Math.pow(2, ((double)47));
	public static final long MaskNetworkTimeClockInComment = (long)Math.pow(2, ((double)48));
	public static final long MaskNetworkTimeClockInRestrict = (long)Math.pow(2, ((double)49));
	public static final long MaskNetworkTimeClockOutWarn = (long)Math.pow(2, ((double)50));
	public static final long MaskNetworkTimeClockOutComment = (long)Math.pow(2, ((double)51));
	/**
	 * Bit 52 is the highest mask defined; a new mask would take exponent 53 or above, or one of
	 * the exponents not given to any constant.
	 */
	public static final long MaskNetworkTimeClockOutRestrict= (long)Math.pow(2, ((double)52));

	/**
	 * Key of the role's row in tb_SecurityRole, used as the only WHERE argument by get and set.
	 */
	private String _guid;
	/**
	 * Bitwise OR of every Mask constant the role grants; it stays 0 when get finds no row.
	 */
	private long   _summationMask;

	/**
	 * Option ids are separate from bit positions and are only mapped to masks inside
	 * hasSecurityOption; for example EditEmployee is id 1 but bit 2 (value 4), and EditEquipment
	 * is id 50 but bit 1 (value 2).
	 */
	public static final int SecurityOptionEditEmployee        = 1;
	public static final int SecurityOptionEditJobsite         = 2;
	public static final int SecurityOptionEditEquipment       = 50;
	public static final int SecurityOptionEditActivity        = 3;
	public static final int SecurityOptionClockInFor          = 7;
	public static final int SecurityOptionClockInForAny       = 8;
	public static final int SecurityOptionReadEmployee        = 4;
	public static final int SecurityOptionReadJobsite         = 5;
	public static final int SecurityOptionReadActivity        = 6;
	public static final int SecurityOptionReadHistory         = 9;
	public static final int SecurityOptionEditHistory         = 10;
	public static final int SecurityOptionReadWhosHere        = 11;
	public static final int SecurityOptionEditGroup           = 12;
	public static final int SecurityOptionEditFieldNote       = 13;
	public static final int SecurityOptionFaceFront           = 14;
	/**
	 * Ids 16 to 19 (ChangeClock, EditSettings, EditDefaults, Manage) all map to the single
	 * MaskManage bit, so they cannot be granted one at a time.
	 */
	public static final int SecurityOptionChangeClock         = 16;
	public static final int SecurityOptionEditSettings        = 17;
	public static final int SecurityOptionEditDefaults        = 18;
	public static final int SecurityOptionManage              = 19;
	public static final int SecurityOptionGeoTrakkerViewOwn   = 20;
	public static final int SecurityOptionGeoTrakkerViewOthers= 21;
	public static final int SecurityOptionViewSiteHub         = 22;
	public static final int SecurityOptionViewSiteHubWages    = 23;
	public static final int SecurityOptionViewTimeCard        = 24;
	public static final int SecurityOptionViewElapsedTime     = 25;
	public static final int SecurityOptionApproveOwnTime      = 26;
	public static final int SecurityOptionGeofenceClockInWarning = 27;
	public static final int SecurityOptionGeofenceClockInWarningComment = 28;
	public static final int SecurityOptionGeofenceClockInRestriction = 29;
	public static final int SecurityOptionGeofenceClockOutWarning = 30;
	public static final int SecurityOptionGeofenceClockOutWarningComment= 31;
	public static final int SecurityOptionGeofenceClockOutRestriction= 32;
	public static final int SecurityOptionEditTimeCard        = 33;
	public static final int SecurityOptionDeleteTimeCard      = 34;
	public static final int SecurityOptionSupervisorApprove   = 35;
	public static final int SecurityOptionSupervisorApproveWithExceptions = 36;
	public static final int SecurityOptionTimeOffRequest      = 37;
	public static final int SecurityOptionTimeOffApprove      = 38;
	public static final int SecurityOptionTimeOffApproveSelf  = 39;
	public static final int SecurityOptionNotificationViewSettings = 40;
	public static final int SecurityOptionNotificationEditSettings = 41;
	public static final int SecurityOptionSchedulesView			= 42;
	public static final int SecurityOptionSchedulesClockIn		= 43;
	public static final int SecurityOptionNetworkTimeClockInWarn= 44;
	public static final int SecurityOptionNetworkTimeClockInComment= 45;
	public static final int SecurityOptionNetworkTimeClockInRestrict= 46;
	public static final int SecurityOptionNetworkTimeClockOutWarn= 47;
	public static final int SecurityOptionNetworkTimeClockOutComment= 48;
	public static final int SecurityOptionNetworkTimeClockOutRestrict= 49;

	/**
	 * Returns true when the two values share any set bit. With a one-bit mask this is a plain flag
	 * test: summationMask 10 (binary 1010) and MaskEditJobsite 8 give 10 & 8 = 8, which is not 0,
	 * so the result is true.
	 */
	private static boolean valueHasBit(long summationMask, long maskValue)
	{
		return (summationMask & maskValue) != 0;
	}
	
	/**
	 * Always returns a new role carrying the given Guid; if no row matches, the status stays at
	 * the ManagedObject default and the mask stays 0.
	 */
	public static SecurityRole get(DataContext dataContext, String guid)
	{
		SecurityRole securityRole = new SecurityRole();
		securityRole.setGuid(guid);
		// Column order matters: index 0 is Status and index 1 is SummationMask, matching the reads
		// below.
		Cursor c = dataContext.select("SELECT Status, SummationMask FROM tb_SecurityRole WHERE Guid = ?", new String[] {guid});
		// Only when the query returned a row are the status and mask overwritten from the
		// database; resetStatusFromDb is used for the status rather than a plain setter.
		if (c.getCount() > 0) {
			securityRole.resetStatusFromDb(FormatSql.intFromSql(c, 0));
			securityRole.setSummationMask(FormatSql.longFromSql(c, 1));
		}
		// The cursor is closed whether or not a row was found, before the role is returned.
		c.close();
		
		return securityRole;
	}
	
	/**
	 * Replaces the role's stored row: any existing rows for the Guid are deleted first, and then
	 * one fresh row is inserted, so calling this twice for the same Guid leaves a single row
	 * holding the latest mask.
	 */
	public static SecurityRole set(DataContext dataContext, String guid, long summationMask) 
	{
		String[] args = new String[1];
		args[0] = guid;
		// Deleting before inserting keeps the rows for this Guid at one after each call; without
		// it, each call would add another row, and get would then see more than one match.
		dataContext.delete("tb_SecurityRole", "Guid = ?", args);
		
		SecurityRole securityRole = new SecurityRole();
		securityRole.setGuid(guid);
		securityRole.setSummationMask(summationMask);
		
		ContentValues values = new ContentValues();
		// The status written is whatever a newly built ManagedObject reports, not a value loaded
		// from the database.
		values.put("Status", securityRole.getStatus());
		values.put("Guid", securityRole.getGuid());
		values.put("SummationMask", securityRole.getSummationMask());
		
		// The returned object matches the inserted row, so callers can use it without calling get.
		dataContext.insert("tb_SecurityRole", values);
		return securityRole;
	}

	public String getGuid() {
		return _guid;
	}
	public long getSummationMask() {
		return _summationMask;
	}

	/**
	 * Public, unlike the mask setter, so a Guid can be assigned without changing the mask.
	 */
	public void setGuid(String _guid) {
		this._guid = _guid;
	}
	
	/**
	 * Returns whether the current employee's security mask grants the given option.
	 * @param securityOption one of the SecurityOption constants
	 * @param context context used to read the employee settings
	 * @return true if the option is granted
	 */
	public static boolean hasSecurityOption(int securityOption, Context context)
	{
		// The mask is read from the employee settings on every call, so a role saved with set has
		// no effect here until AppSettings holds the new mask.
		long summationMask = AppSettings.getEmployeeSecurityMask(context);
		// Starts as false so the default branch for an unknown option id denies it.
		boolean hasOption = false;
		switch(securityOption)
		{
		case SecurityRole.SecurityOptionEditEmployee:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskEditEmployee);
			break;
		case SecurityRole.SecurityOptionEditJobsite:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskEditJobsite);
			break;
		case SecurityRole.SecurityOptionEditEquipment:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskEditEquipment);
			break;
		case SecurityRole.SecurityOptionEditActivity:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskEditActivity);
			break;
		case SecurityRole.SecurityOptionEditHistory:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskEditHistory);
			break;
		// An edit bit also grants the matching read option: a mask of 4 (EditEmployee only) makes
		// ReadEmployee true even though bit 16 (65536) is clear. The jobsite, activity and history
		// read cases below follow the same rule.
		case SecurityRole.SecurityOptionReadEmployee:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskReadEmployee) 
					|| SecurityRole.valueHasBit(summationMask, SecurityRole.MaskEditEmployee);
			break;
		case SecurityRole.SecurityOptionReadJobsite:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskReadJobsite)
					|| SecurityRole.valueHasBit(summationMask, SecurityRole.MaskEditJobsite);
			break;
		case SecurityRole.SecurityOptionReadActivity:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskReadActivity)
					|| SecurityRole.valueHasBit(summationMask, SecurityRole.MaskEditActivity);
			break;
		// ClockInForAny also grants ClockInFor, but not the other way round: a mask of 256 passes
		// both checks, while a mask of 64 passes only ClockInFor.
		case SecurityRole.SecurityOptionClockInFor:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskClockInFor) 
				|| SecurityRole.valueHasBit(summationMask, SecurityRole.MaskClockInForAny);
			break;
		case SecurityRole.SecurityOptionClockInForAny:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskClockInForAny);
			break;
		case SecurityRole.SecurityOptionReadHistory:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskReadHistory)
					|| SecurityRole.valueHasBit(summationMask, SecurityRole.MaskEditHistory);
			break;
		case SecurityRole.SecurityOptionReadWhosHere:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskReadWhosHere);
			break;
		case SecurityRole.SecurityOptionEditGroup:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskEditGroup);
			break;
		case SecurityRole.SecurityOptionEditFieldNote:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskEditFieldNote);
			break;
		case SecurityRole.SecurityOptionFaceFront:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskFaceFront);
			break;
		// These four cases fall through to one test, so each of them is true exactly when bit 14
		// (16384) is set.
		case SecurityRole.SecurityOptionChangeClock:
		case SecurityRole.SecurityOptionEditSettings:
		case SecurityRole.SecurityOptionEditDefaults:
		case SecurityRole.SecurityOptionManage:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskManage);
			break;
		// Either the ViewOwn bit alone is enough, or the Manage bit together with an application
		// mask that AppModule.hasCrumbing accepts; the application mask is read only when the
		// Manage bit is set, because && short-circuits.
		case SecurityRole.SecurityOptionGeoTrakkerViewOwn:
			// Manage also grants this option when the application mask includes crumbing
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskGeoTrakkerViewOwn) || 
					(SecurityRole.valueHasBit(summationMask, SecurityRole.MaskManage)
							&& AppModule.hasCrumbing(AppSettings.getEmployeeApplicationMask(context)));
			break;
		case SecurityRole.SecurityOptionGeoTrakkerViewOthers:
			// Manage also grants this option when the application mask includes crumbing
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskGeoTrakkerViewOthers) || 
					(SecurityRole.valueHasBit(summationMask, SecurityRole.MaskManage)
							&& AppModule.hasCrumbing(AppSettings.getEmployeeApplicationMask(context)));
			break;
		// The ReadWhosHere bit also grants SiteHub viewing, so a mask of 2048 with bit 23 clear
		// still returns true.
		case SecurityRole.SecurityOptionViewSiteHub:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskViewSiteHub)
						|| SecurityRole.valueHasBit(summationMask, SecurityRole.MaskReadWhosHere);
			break;
		case SecurityRole.SecurityOptionViewSiteHubWages:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskViewSiteHubWages);
			break;
		case SecurityRole.SecurityOptionViewElapsedTime:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskViewElapsedTime);
			break;
		case SecurityRole.SecurityOptionViewTimeCard:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskViewTimeCard);
			break;
		case SecurityRole.SecurityOptionGeofenceClockInRestriction:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskGeofenceRestriction);
			break;
		// WarningComment tests only its own bit, while the plain Warning case below accepts either
		// bit, so a mask holding only bit 31 passes both options.
		case SecurityRole.SecurityOptionGeofenceClockInWarningComment:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskGeofenceWarningComment);
			break;
		case SecurityRole.SecurityOptionGeofenceClockInWarning:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskGeofenceWarning) ||
					SecurityRole.valueHasBit(summationMask, SecurityRole.MaskGeofenceWarningComment);
			break;
		// The ApproveWithExceptions bit (268435456) also grants plain ApproveOwnTime approval.
		case SecurityRole.SecurityOptionApproveOwnTime:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskApproveOwnTime) ||
					SecurityRole.valueHasBit(summationMask, SecurityRole.MaskApproveWithExceptions);
			break;
		// Clock-out geofence and network-time cases each test only their own bit, with no bit
		// granting another.
		case SecurityRole.SecurityOptionGeofenceClockOutWarning:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskGeofenceClockOutWarning);
			break;
		case SecurityRole.SecurityOptionGeofenceClockOutWarningComment:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskGeofenceClockOutWarningComment);
			break;
		case SecurityRole.SecurityOptionGeofenceClockOutRestriction:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskGeofenceClockOutRestriction);
			break;
		case SecurityRole.SecurityOptionNetworkTimeClockInWarn:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskNetworkTimeClockInWarn);
			break;
		case SecurityRole.SecurityOptionNetworkTimeClockInComment:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskNetworkTimeClockInComment);
			break;
		case SecurityRole.SecurityOptionNetworkTimeClockInRestrict:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskNetworkTimeClockInRestrict);
			break;
		case SecurityRole.SecurityOptionNetworkTimeClockOutWarn:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskNetworkTimeClockOutWarn);
			break;
		case SecurityRole.SecurityOptionNetworkTimeClockOutComment:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskNetworkTimeClockOutComment);
			break;
		case SecurityRole.SecurityOptionNetworkTimeClockOutRestrict:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskNetworkTimeClockOutRestrict);
			break;
		case SecurityRole.SecurityOptionEditTimeCard:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskEditTimeCard);
			break;
		case SecurityRole.SecurityOptionDeleteTimeCard:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskDeleteTimeCard);
			break;
		case SecurityRole.SecurityOptionSupervisorApprove:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskSupervisorApprove);
			break;	
		case SecurityRole.SecurityOptionSupervisorApproveWithExceptions:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskSupervisorApproveWithEx);
			break;	
		case SecurityRole.SecurityOptionTimeOffRequest:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskTimeOffRequest);
			break;	
		case SecurityRole.SecurityOptionTimeOffApprove:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskTimeOffApprove);
			break;	
		case SecurityRole.SecurityOptionTimeOffApproveSelf:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskTimeOffApproveSelf);
			break;	
		case SecurityRole.SecurityOptionNotificationViewSettings:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskNotificationViewSettings);
			break;		
		case SecurityRole.SecurityOptionNotificationEditSettings:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskNotificationEditSettings);
			break;		
		case SecurityRole.SecurityOptionSchedulesView:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskSchedulesView);
			break;		
		case SecurityRole.SecurityOptionSchedulesClockIn:
			hasOption = SecurityRole.valueHasBit(summationMask, SecurityRole.MaskSchedulesClockIn);
			break;							
		// An id with no case here is logged with its numeric value and returns false, so a new
		// SecurityOption constant needs its own case to be granted at all.
		default:
			LogFile.e("SCRL:UnknownSecurityOption:" + securityOption);
			break;
		}
		return hasOption;
	}
	
	/**
	 * Private so that only get and set assign the mask, keeping an instance's mask equal to what
	 * was read from or written to tb_SecurityRole.
	 */
	private void setSummationMask(long _summationMask) {
		this._summationMask = _summationMask;
	}
}
