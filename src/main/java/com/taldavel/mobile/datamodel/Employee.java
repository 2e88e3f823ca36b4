/*
 * Maps one employee record between an in-memory object, the tb_Employee table, list display
 * strings and sync XML. Instances are filled by hydrate, which fetchWithGuid calls. They are
 * written back by save, which updates by Guid, inserts when no row matched, and then hands the
 * assigned devices and user-defined fields to AssignedDevice.set and Udf.set. Most static lookups
 * query tb_Employee directly and pass the Guid they find to fetchWithGuid for a full load. Titles,
 * subtitles and descriptions all go through getTitleInternal, getSubtitleInternal and formatName,
 * steered by the ShowOrder and NameOrder fields of EntityViewSettings. toXmlAll writes full XML
 * for employees flagged as needing sync and a shorter form for the rest of a caller-given subset.
 */
package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.taldavel.mobile.CoreApplication;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Base64;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.Guid;
import com.taldavel.mobile.util.ImageUtil;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import java.util.ArrayList;
import java.util.Date;

public class Employee extends BasicEntity
{
	private Address             _address             = null;
	/**
	 * Persisted in column E1; anyEmployeeHasEquipment tests bit 0x02 of that column.
	 */
	private long                _applicationMask     = 0L;
	private Date                _birthDate           = null;
	private ContactInformation  _contactInformation  = null;
	private String              _defaultCostCode     = null;
	private String              _defaultLocation     = null;
	/**
	 * determineEntryMethod ignores the value -1, and checkEntryMethodsInViewset groups rows by
	 * this column.
	 */
	private int                 _entryMethod         = 0;
	private String              _firstName           = null;
	private Date                _hireDate            = null;
	private String              _idNumber            = null;
	/**
	 * Stays null until hydrate, setKeytabAssignments or addAssignedDevice fills it; save passes it
	 * as is to AssignedDevice.set under this employee's Guid.
	 */
	private ArrayList<AssignedDevice> _keytabAssignments = null;
	private int                 _language            = 0;
	private String              _lastName            = null;
	private String              _middleName          = null;
	/**
	 * Raw bytes as kept in the Photo column; toXml decodes them and re-encodes them through
	 * ImageUtil before sending.
	 */
	private byte[]              _photo               = null;
	/**
	 * Saved to the Pin column exactly as held, while fetchWithPin searches that column for the
	 * Base64 encoding of its argument, so a PIN lookup matches only rows whose stored value is
	 * already in that encoded form.
	 */
	private String              _pin                 = null;
	/**
	 * Stored in column E4.
	 */
	private String              _securityRoleGuid    = null;
	/**
	 * Loaded by hydrate from the Permissions column; outside hydrate and clear it is set only
	 * through the private setSecurityRoleMask.
	 */
	private long                _securityRoleMask    = 0L;
	private String              _suffix              = null;
	private ArrayList<Udf>      _udfs                = null;
	/**
	 * Kept as text and stored in column E5.
	 */
	private String              _wage                = null;

	/**
	 * save stamps every row with this value in the Version column; hydrate falls back to the
	 * separate address and contact tables for rows whose Version is lower.
	 */
	private static final int VERSION_WITH_ADDRESS_AND_CONTACT = 1;
	
	// Constructor
	public Employee()
	{
		super();
		
		// Sets every field to its empty default, including fresh empty ContactInformation and
		// Address objects, so a new instance can be saved without taking the null branches in
		// save.
		clear();
	}

	
	// Public methods
	public static boolean anyEmployeeHasEquipment(DataContext dc)
	{
		// E1 holds the application mask written by save; LIMIT 1 stops at the first row with bit
		// 0x02 set, since only existence matters.
		String sql = "SELECT E1 FROM tb_Employee WHERE E1 & 0x02 = 0x02 LIMIT 1";
		
		Cursor cursor = dc.select(sql);
		boolean found = (cursor.getCount() > 0);
		cursor.close();
		
		return found;
	}
	
	/**
	 * Counts employees by entry method within the join that Misc.getEmployeeViewsetJoin builds,
	 * and reduces the counts to one code. The code is 100 when rows with entry method 1 and rows
	 * with another method both exist, 1 when only entry method 1 rows exist, and 0 otherwise. With
	 * bExcludeCurrent true, the employee whose Guid AppSettings holds is left out. Any exception
	 * is logged and the result stays 0.
	 */
	public static int checkEntryMethodsInViewset(DataContext dc, Boolean bExcludeCurrent)
	{
		int result = 0;

		try
		{
			// The data context is opened here and closed in the finally block, so it is released
			// even when the query throws.
			dc.open();
			
			Context context = CoreApplication.getApplicationContext();
			
			String tables = "e.EntryMethod, Count(*)"; 
			// Whatever AppSettings.getSortSql returns for 1 is placed between the selected columns
			// and FROM, followed by the join on e.Guid.
			tables += AppSettings.getSortSql(context, 1);
			tables += " FROM tb_Employee e" +
				   Misc.getEmployeeViewsetJoin(dc, context, "e.Guid");
			
			String where = "";
			if(bExcludeCurrent) 
			{
				where = " WHERE e.Guid != " + FormatSql.stringToSql(AppSettings.getEmployeeGuid(context));
			}

			// GROUP BY EntryMethod yields one row per distinct entry method, carrying that
			// method's count.
			String sql = "SELECT "+ tables + where + " GROUP BY e.EntryMethod";
			
			Cursor cursor = dc.select(sql);

			int nCountManualEmployee = 0;
			int nCountKioskEmployeee = 0;
			
			while(!cursor.isAfterLast())
			{
				int nEntryMethod = FormatSql.intFromSql(cursor, 0);
				int count = FormatSql.intFromSql(cursor, 1);
				
				// Entry method 1 is counted on its own, and every other value, including 0, goes
				// to the second counter. Each group assigns rather than adds, so the second
				// counter holds the count of the last such group read.
				if(nEntryMethod == 1)
				{
					nCountKioskEmployeee = count;
				}
				else
				{
					nCountManualEmployee = count;
				}				
				
				cursor.moveToNext();
			}

			cursor.close();
			
			// Example: groups (0, 3) and (1, 2) give counts 3 and 2, so the result is 100; only
			// (1, 2) gives 1; only (0, 3), or no rows at all, gives 0.
			if((nCountManualEmployee > 0) && (nCountKioskEmployeee > 0))
			{
				result = 100;
			}
			else if(nCountKioskEmployeee > 0) 
			{
				result = 1;
			}
			else
			{
				result = 0;
			}
		}
		catch(Exception e)
		{
			LogFile.e(e);
		}
		finally
		{
			dc.close();
		}
		
		return result;
	}
	
	/* Determine the view set type from the entity's included groups and included entities */
	public static int determineViewset(DataContext dc, String guid)
	{
		int viewset;
		
		if(IncludedGroup.entityHasIncluded(dc, guid))
		{
			viewset = 4;
		}
		else
		{
			int numberIncluded = IncludedEntity.entityIncludedCount(dc, guid);
			
		    switch(numberIncluded)
		    {
		        case 0:
		        	viewset = 1;
		        	break;
		        
		        case 1:
		        	viewset = 2;
		        	break;
		        
		        default:
		        	viewset = 3;
		        	break;
		    }
		}
		
		return viewset;
	}

	/**
	 * Returns a fully hydrated employee, or null when no tb_Employee row has this Guid; hydrate
	 * still queries devices and udfs before null is returned.
	 */
	public static Employee fetchWithGuid(DataContext dc, String guid)
	{
		Employee employee = new Employee();
		
		employee.setGuid(guid);
		boolean bFound = employee.hydrate(dc);
		return (bFound) ? employee : null;
	}
	
	/**
	 * Scans every row in Java instead of filtering in SQL, comparing all five name and ID fields
	 * with Misc.stringsAreSameWithNulls. The first matching row wins and is reloaded in full
	 * through fetchWithGuid; the method returns null when nothing matches.
	 */
	public static Employee fetchWithName(DataContext dc, String firstName, String middleName, String lastName, String suffix, String idNumber)
	{
		Employee employee = null;
		String guid = null;
		String sql;
		
		sql = "SELECT Guid, FirstName, MiddleName, LastName, Suffix, IdNumber FROM tb_Employee";

		Cursor cursor = dc.select(sql);

		while(!cursor.isAfterLast())
		{
			guid                  = FormatSql.stringFromSql(cursor, 0);
			String compFirstName  = FormatSql.stringFromSql(cursor, 1);
			String compMiddleName = FormatSql.stringFromSql(cursor, 2);
			String compLastName   = FormatSql.stringFromSql(cursor, 3);
			String compSuffix     = FormatSql.stringFromSql(cursor, 4);
			String compIdNumber   = FormatSql.stringFromSql(cursor, 5);

			if
			(
				Misc.stringsAreSameWithNulls(firstName,  compFirstName) &&
				Misc.stringsAreSameWithNulls(middleName, compMiddleName) &&
				Misc.stringsAreSameWithNulls(lastName,   compLastName) &&
				Misc.stringsAreSameWithNulls(suffix,     compSuffix) &&
				Misc.stringsAreSameWithNulls(idNumber,   compIdNumber)
			)
			{
				break;
			}

			// Clearing guid before moving on leaves it null after the loop when no row matched, so
			// only a match that breaks out keeps its Guid.
			guid   = null;
			cursor.moveToNext();
		}

		cursor.close();

		if(guid != null)
		{
			employee = Employee.fetchWithGuid(dc, guid);
		}
		
		return employee;
	}

	/**
	 * A null pin returns null without any query; when the encoded PIN exists, only one row's Guid
	 * is read and loaded.
	 */
	public static Employee fetchWithPin(DataContext dc, String pin)
	{
		Employee employee = null;
		
		if(pin != null)
		{

			String sql;
			
			sql = "SELECT Guid FROM tb_Employee WHERE Pin = ?";
			
			// The Pin column is compared against the Base64 encoding of the input, not against the
			// plain text.
			String encodedPin = Base64.encodeString(pin);
	
			Cursor cursor = dc.select(sql, new String[] {encodedPin});
			
			if(cursor.getCount() > 0)
			{
				String guid = FormatSql.stringFromSql(cursor, 0);
				employee = Employee.fetchWithGuid(dc, guid);
			}
	
			cursor.close();
		}
		
		return employee;
	}
	
	/**
	 * Asks AssignedDevice for the Guid of the entity holding an active assignment of deviceId at
	 * the given date, passing 2 as the last argument, then loads that employee. Returns null when
	 * no assignment is found or the employee row is missing.
	 */
	public static Employee findEmployeeWithKeytab(DataContext dc, String deviceId, Date date)
	{
		Employee employee = null;

		String guid = AssignedDevice.findActiveAssignedDeviceEntityGuid(dc, deviceId, date, 2);
		
		if(guid != null)
		{
			employee = Employee.fetchWithGuid(dc, guid);
		}
		
		return employee;
	}
	
	/**
	 * Counts rows whose E6 column, written by save from _policyGroupGuid, equals the given group
	 * Guid; used only by the log summary.
	 */
	private static int getCountInPolicyGroup(DataContext dc, String policyGroupGuid)
	{
		int count = 0;
		
		String sql = "SELECT COUNT(*) FROM tb_Employee WHERE E6 = ?";
	
		Cursor cursor = dc.select(sql, new String[] {policyGroupGuid});
		
		count = FormatSql.intFromSql(cursor, 0);
		
		cursor.close();
		
		return count;
	}
	
	/**
	 * Builds a partial employee from whichever row the unordered query returns first, filling only
	 * status, Guid, names and ID number. Address, contact, devices and udfs keep their cleared
	 * defaults, so saving this object as is would write those defaults over the stored row.
	 */
	public static Employee getFirst(DataContext dc)
	{
		Employee employee = null;
		String sql;
		
		sql = "SELECT Status, Guid, FirstName, MiddleName, LastName, Suffix, IdNumber FROM tb_Employee LIMIT 1";

		Cursor cursor = dc.select(sql);
		
		if(cursor.getCount() > 0)
		{
			employee = new Employee();
			
			employee.resetStatusFromDb(FormatSql.intFromSql(cursor, 0));
			
			employee.setGuid(       FormatSql.stringFromSql(cursor, 1));
			employee.setFirstName(  FormatSql.stringFromSql(cursor, 2));
			employee.setMiddleName( FormatSql.stringFromSql(cursor, 3));
			employee.setLastName(   FormatSql.stringFromSql(cursor, 4));
			employee.setSuffix(     FormatSql.stringFromSql(cursor, 5));
			employee.setIdNumber(   FormatSql.stringFromSql(cursor, 6));
		}
		
		cursor.close();
		return employee;
	}

	private static String getFormattedName(EntityViewSettings settings, String firstName, String middleName, String lastName, String suffix)
	{
		return formatName(settings, firstName, middleName, lastName, suffix);
	}
		
	/**
	 * Substitutes "(no ID)" whenever getSubtitleInternal yields an empty string, so the subtitle
	 * handed to formatForList is never empty.
	 */
	private static String getListSubtitle(EntityViewSettings settings, String firstName, String middleName, String lastName, String suffix, String idNumber)
	{
		String subtitle = getSubtitleInternal(settings, firstName, middleName, lastName, suffix, idNumber);
		if(subtitle.length() == 0)
		{
			subtitle = "(no ID)";
		}
		
		return subtitle;
	}
		
	private static String getListTitle(EntityViewSettings settings, String firstName, String middleName, String lastName, String suffix, String idNumber)
	{
		return getTitleInternal(settings, firstName, middleName, lastName, suffix, idNumber);
	}

	/**
	 * Loads the employee and its policy group, then returns the first policy whose Guid equals
	 * Policy.POLICY_TYPE_MEAL ignoring case, cast to MealPolicy. Returns null when the employee,
	 * its group Guid, the group or a matching policy is missing.
	 */
	public static MealPolicy getMealPolicy(DataContext dc, String employeeGuid)
	{
		MealPolicy mealPolicy = null;
		
		Employee employee = fetchWithGuid(dc, employeeGuid);
		
		if(employee != null && employee.getPolicyGroupGuid() != null)
		{
			PolicyGroup policyGroup = PolicyGroup.fetchWithGuid(dc, employee.getPolicyGroupGuid());		
			
			if(policyGroup != null)
			{
				for(Policy policy: policyGroup.getPolicies())
				{
					if(policy.getGuid().equalsIgnoreCase(Policy.POLICY_TYPE_MEAL))
					{
						mealPolicy = (MealPolicy) policy;
						break;
					}
				}
			}
		}
		
		return mealPolicy;
	}
	
	/**
	 * ShowOrder 2 puts the ID number in the subtitle. ShowOrder 3 puts the formatted name there,
	 * but only when an ID number exists, because without one getTitleInternal already shows the
	 * name as the title. Every other ShowOrder gives an empty string; the result is never null.
	 */
	private static String getSubtitleInternal(EntityViewSettings settings, String firstName, String middleName, String lastName, String suffix, String idNumber)
	{
		String subtitle = "";
        switch(settings.ShowOrder)
        {
			case 2:
				if(idNumber != null)
				{
					subtitle = idNumber;
				}
				break;
			
			case 3:
				if(idNumber != null)
				{
					subtitle = getFormattedName(settings, firstName, middleName, lastName, suffix);
				}
				break;

			case 0:
			case 1:
			default:
				break;
        }
        
        return subtitle;
	}
	
	/**
	 * ShowOrder 1 and 3 use the ID number as the title, falling back to the formatted name when
	 * there is none; any other ShowOrder uses the name. Example: ShowOrder 3, ID "42" and name
	 * "Doe, John" give the title "42" and the subtitle "Doe, John".
	 */
	private static String getTitleInternal(EntityViewSettings settings, String firstName, String middleName, String lastName, String suffix, String idNumber)
	{
		String title = "";
        switch(settings.ShowOrder)
        {
			case 1:
			case 3:
				if(idNumber != null)
				{
					title = idNumber;
				}
				else
				{
					title = getFormattedName(settings, firstName, middleName, lastName, suffix);
				}
				break;
			
			default:
				title = getFormattedName(settings, firstName, middleName, lastName, suffix);
				break;
        }
        
        return title;
	}
	
	/**
	 * The list passed on is still null when the employee was neither hydrated nor given
	 * assignments.
	 */
	private boolean hasActiveAssignments()
	{
		return AssignedDevice.hasActiveAssignedDevice(getKeytabAssignments());
	}

	/**
	 * LENGTH of a NULL Pin is NULL, so both empty and null PINs are left out of the count.
	 */
	public static Boolean havePins(DataContext dc)
	{
		int count = 0;
		
		String sql = "SELECT COUNT(*) FROM tb_Employee WHERE LENGTH(Pin) > 0";
		Cursor cursor = dc.select(sql);
		count = FormatSql.intFromSql(cursor, 0);
		cursor.close();
		
		return (count > 0);
	}

	/**
	 * Creates, fills and immediately saves a new employee. A null guid is replaced with a fresh
	 * one, the created and modified dates are both set to now, the security role is cleared and
	 * both masks are zero. Entry method, default location and default cost code keep the defaults
	 * set by clear.
	 */
	public static Employee insertNew(
		DataContext               dc,
		String                    guid,
		String                    firstName,
		String                    middleName,
		String                    lastName,
		String                    suffix,
		String                    idNumber,
        String                    pin,
        Date                      hireDate,
        Date                      birthDate,
        int                       language,
        String                    comment,
        ContactInformation        contactInformation,
        Address                   address,
        ArrayList<AssignedDevice> keytabAssignments,
        String                    createdByGuid,
		byte[]                    photo,
		String                    wage,
		ArrayList<Udf>            udfs
	)
	{
		Employee employee = new Employee();
		
		employee.resetStatusNewlyCreated();

		employee.setComments(comment);
        
		if(guid == null)
		{
			guid = Guid.newGuid();
		}
		employee.setGuid(guid);
		employee.setIdNumber(idNumber);
        
		employee.setFirstName(firstName);
		employee.setMiddleName(middleName);
		employee.setLastName(lastName);
		employee.setSuffix(suffix);

        employee.setLanguage(language);

        employee.setSecurityRoleGuid(null);
        employee.setSecurityRoleMask(0L);
        employee.setApplicationMask(0L);

        employee.setHireDate(hireDate);
        employee.setBirthDate(birthDate);

        employee.setPin(pin);

        employee.setContactInformation(contactInformation);
        
        employee.setAddress(address);

        employee.setKeytabAssignments(keytabAssignments);

        employee.setCreatedDate(new Date());

        employee.setModifiedDate(new Date());
        employee.setCreatedByGuid(createdByGuid);

		employee.setPhoto(photo);
		employee.setWage(wage);
		employee.setUdfs(udfs);
		
        // save updates by Guid first, so passing the Guid of an existing row overwrites that row
        // instead of adding a new one.
        employee.save(dc);

        return employee;
	}

	/**
	 * Looks only at the most recent tb_KnownEvent by TouchDate. Returns 1 when that event has a
	 * cost code other than Constants.GUID_CLOCK_OUT, and 0 when it carries the clock-out code, has
	 * no cost code, or no events exist.
	 */
	public static int isClockedIn(DataContext dc, String employeeGuid)
	{
		int result = 0;
		String costCodeGuid;
		
        String sql = "SELECT CostCodeGuid FROM tb_KnownEvent WHERE EmployeeGuid = ? ORDER BY TouchDate DESC LIMIT 1";
        Cursor cursor = dc.select(sql, new String[] {employeeGuid});

        if (cursor.getCount() == 0)
        {
    		costCodeGuid = null;
        }
        else
        {
    		costCodeGuid = FormatSql.stringFromSql(cursor, 0);
        }

        cursor.close();
        
		// String.equals is case-sensitive, so the clock-out Guid must match exactly.
		if(costCodeGuid != null && !costCodeGuid.equals(Constants.GUID_CLOCK_OUT))
		{
			result = 1;
		}
		
		return result;
	}

	/**
	 * Deletes each Guid in turn through the single-Guid remove, which also clears its devices and
	 * udfs; an empty list does nothing.
	 */
	public static void remove(DataContext dc, ArrayList<String> guids)
	{
		for(int i=0; i < guids.size(); i++)
		{
			remove(dc, guids.get(i));
		}
	}
	
	/**
	 * Wraps the output in one employees element, opened only when at least one Guid needs sync or
	 * the subset is non-empty. Sync-needed employees get full XML and are removed from the
	 * caller's subset, so the list passed in is changed; the remaining subset Guids get minimal
	 * XML. Example: sync-needed [A, B] and subset [B, C] write A and B in full, shrink the subset
	 * to [C], and write C minimally. Returns true when any employee was written.
	 */
	public static boolean toXmlAll(DataContext dc, StringBuffer xml, ArrayList<String> subset)
	{
		boolean anythingFound = false;
		
		ArrayList<String> guids = dc.fetchSyncNeededGuids("Employee");

		if(guids.size() > 0 || subset.size() > 0)
		{
			xml.append("<employees schemaID=\"100\">");
		}
		
		// Provide full details for syncneeded entities
		for(int i=0; i < guids.size(); i++)
		{
			String guid = guids.get(i);
			
			// A Guid without a row is logged and skipped, but the wrapper element has already been
			// opened.
			Employee e = Employee.fetchWithGuid(dc, guid);
			
			if(e == null)
			{
				LogFile.e("EMPL:ToXmlAll:NotFound:"+guid);
			}
			else
			{
				e.toXml(xml);
				// Because subset holds Strings, this resolves to remove(Object) and drops the
				// first equal Guid, which keeps that employee from also being written minimally.
				subset.remove(guid);
				
				anythingFound = true;
			}
		}

		// Provide "minimal" details for loaded entities
		for(int i=0; i < subset.size(); i++)
		{
			String guid = subset.get(i);
			
			Employee e = Employee.fetchWithGuid(dc, guid);
			
			if(e == null)
			{
				LogFile.e("EMPL:ToXmlAll:NotFound:"+guid);
			}
			else
			{
				e.toMinimalXml(xml);

				anythingFound = true;
			}
		}
		
		// The closing test balances the opening one: when sync-needed Guids exist, both tests are
		// true; when none exist, the subset was not shrunk, so the two tests agree.
		if(guids.size() > 0 || subset.size() > 0)
		{
			xml.append("</employees>");
		}
		
		return anythingFound;
	}

    /**
     * Logs each employee's description with its policy group Guid. Then, for each policy group, it
     * logs the group's employee count and its policies, and for meal policies every meal setting.
     * It changes no data.
     */
    public static void writePolicyGroupAssignmentsToLog(Context context, DataContext dc)
    {
    	LogFile.i("Employee Policy Groups:");
    	
        EntityViewSettings employeeSettings = AppSettings.getEntityViewSettings(context, 1);

        for(String guid: dc.fetchGuids("Employee"))
        {
        	Employee employee = (Employee) dc.fetchEntityWithGuid("Employee", guid);
        	LogFile.i(String.format("Assignment: %s = %s", employee.getDescription(employeeSettings), employee.getPolicyGroupGuid()));
        }
        
        for(String groupGuid: dc.fetchGuids("PolicyGroup"))
        {
        	PolicyGroup policyGroup = PolicyGroup.fetchWithGuid(dc, groupGuid);
        	int countInGroup = Employee.getCountInPolicyGroup(dc, policyGroup.getPolicyGroupGuid());
        	LogFile.i(String.format("Policy Group (%s, employees:%d, policies:%d)", policyGroup.getPolicyGroupGuid(), countInGroup, policyGroup.getPolicies().size()));
        	
        	for(Policy policy: policyGroup.getPolicies())
        	{
        		LogFile.i(String.format("Policy: (%s)", policy.getGuid()));
                
                if(policy instanceof MealPolicy)
                {
                	MealPolicy mealPolicy = (MealPolicy) policy;
                	LogFile.i(String.format("Setting: ClockInEarlyBehavior = %s", mealPolicy.getClockInEarlyBehavior()));
                	LogFile.i(String.format("Setting: ClockInEarlyMessage = %s", mealPolicy.getClockInEarlyMessage()));
                	LogFile.i(String.format("Setting: MealBreakDuration = %s", mealPolicy.getMealBreakDuration()));
                	LogFile.i(String.format("Setting: MealBreakTimeWorkedMinimum = %s", mealPolicy.getMealBreakTimeWorkedMinimum()));
                	LogFile.i(String.format("Setting: NotifyBeforeBreak = %s", mealPolicy.getNotifyBeforeBreak()));
                	LogFile.i(String.format("Setting: NotifyBeforeBreakEnd = %s", mealPolicy.getNotifyBeforeBreakEnd()));
                	LogFile.i(String.format("Setting: NotifyBeforeBreakEndTime = %s", mealPolicy.getNotifyBeforeBreakEndTime()));
                	LogFile.i(String.format("Setting: NotifyBeforeBreakTime = %s", mealPolicy.getNotifyBeforeBreakTime()));
                	LogFile.i(String.format("Setting: SpecifyMealBreakDuration = %s", mealPolicy.getSpecifyMealBreakDuration()));
                }
        	}
        }   	
    }
	
	// Public methods (Overrides)
	@Override
	public void clear()
	{
		_status = 0;

		_comments         = null;
		_guid             = null;
        _idNumber         = null;
        _firstName        = null;
        _middleName       = null;
        _lastName         = null;
        _suffix           = null;
        _language         = 0;
        _securityRoleGuid = null;
        _securityRoleMask = 0L;
        _applicationMask  = 0L;
        _hireDate         = null;
        _birthDate        = null;
        _pin              = null;
        // Empty objects rather than null keep save on the branch that writes address and contact
        // columns.
        _contactInformation = new ContactInformation();
        _address          = new Address();
        _photo            = null;
        _keytabAssignments = null;

        _createdDate      = null;
        _modifiedDate     = null;
        _createdByGuid    = null;

        _wage             = null;
        _udfs             = null;
        
        // Fields below are not in server schema
        _entryMethod = 0;
        _defaultLocation = null;
        _defaultCostCode = null;
	}

	/**
	 * Nulls the comments, contact, address and photo while keeping names and IDs. Saving a
	 * dehydrated employee leaves the address and contact columns out of the values and logs
	 * errors, while Comments and Photo are written as null; call hydrate again before saving.
	 */
	@Override
	public void dehydrate()
	{
		_comments           = null;
		_contactInformation = null;
		_address            = null;
		_photo              = null;
	}
	
	/**
	 * Returns the stored entry method only when AppSettings.getFeatureFlagTimesheets reports a
	 * non-zero value and the stored method is not -1; otherwise it returns 0. Example: flag 2 with
	 * method 1 gives 1, and flag 0 gives 0 whatever the method.
	 */
	public int determineEntryMethod(Context context)
	{
		int entryMethod = 0;
		
		int apiVersion = AppSettings.getFeatureFlagTimesheets(context);
		
		if(apiVersion != 0 && getEntryMethod() != -1)
		{
			entryMethod = getEntryMethod();
		}
		
		return entryMethod;
	}
	
	@Override
	public String[] formatForList(EntityViewSettings settings)
	{
		return formatForList(settings, _firstName, _middleName, _lastName, _suffix, _idNumber);
	}

	@Override
	public String getDescription(EntityViewSettings settings)
	{
		return getDescription(settings, _firstName, _middleName, _lastName, _suffix, _idNumber);
	}
	
	/**
	 * Returns 1 when the employee has an active keytab assignment, otherwise -1.
	 */
	public int getListImageIndex()
	{
		int imageIndex = -1;
		
		if(hasActiveAssignments())
		{
			imageIndex = 1;
		}
		
		return imageIndex;
	}
	
	/**
	 * Updates by Guid first and inserts only when no row changed, adding the Guid column just for
	 * the insert; _guid must be set. Permissions is always written as 0. Version is set to
	 * VERSION_WITH_ADDRESS_AND_CONTACT, so hydrate later reads address and contact from this row
	 * instead of the older tables.
	 */
	@Override
	public void save(DataContext dc)
	{
		ContentValues values = new ContentValues();
		values.put("Status",           _status);
		values.put("Comments",         _comments);
		values.put("IdNumber",         _idNumber);
		values.put("FirstName",        _firstName);
		values.put("MiddleName",       _middleName);
		values.put("LastName",         _lastName);
		values.put("Suffix",           _suffix);
		values.put("HireDate",         FormatSql.getDateTimeLong(_hireDate));
		values.put("BirthDate",        FormatSql.getDateTimeLong(_birthDate));
		values.put("Language",         _language);
		values.put("Permissions",      0);
		values.put("E4",               _securityRoleGuid);
		values.put("E1",               _applicationMask);
		values.put("Pin",              _pin);
		values.put("Photo",            _photo);
		values.put("CreatedDate",      FormatSql.getDateTimeLong(_createdDate));
		values.put("ModifiedDate",     FormatSql.getDateTimeLong(_modifiedDate));
		values.put("CreatedByGuid",    _createdByGuid);
		values.put("E5",               _wage);
		values.put("Version",          VERSION_WITH_ADDRESS_AND_CONTACT);
		values.put("E6",               _policyGroupGuid);
		values.put("EntryMethod",      _entryMethod);
		values.put("DefaultLocation",  _defaultLocation);
		values.put("DefaultCostCode",  _defaultCostCode);
		
		if(_address == null)
		{
			LogFile.e("Saving employee with null address");
		}
		else
		{
			values.put("AddressGuid", _address.getGuid());
			values.put("Address1",    _address.getAddress1());
			values.put("Address2",    _address.getAddress2());
			values.put("City",        _address.getCity());
			values.put("State",       _address.getState());
			values.put("Zip",         _address.getZip());
			values.put("Country",     _address.getCountry());
			values.put("Radius",      _address.getRadius());
			// Location is stored as the text LocationHelper.toXml produces, and hydrate reads it
			// back with LocationHelper.fromXml.
			values.put("Location",    LocationHelper.toXml(_address.getLocation(),false));
		}
		
		if(_contactInformation == null)
		{
			LogFile.e("Saving employee with null contact information");
		}
		else
		{
			// The keys "email", "phone" and "mobile" map to the Email, HomePhone and MobilePhone
			// columns; hydrate builds contacts under the same keys.
			values.put("Email",       _contactInformation.getContactInfo("email"));
			values.put("HomePhone",   _contactInformation.getContactInfo("phone"));
			values.put("MobilePhone", _contactInformation.getContactInfo("mobile"));
		}

		int rowCount = dc.update("tb_Employee", values, "Guid = ?", new String[]{_guid});
		
		if(rowCount == 0)
		{
			values.put("Guid", _guid);
			dc.insert("tb_Employee", values);
		}
		
		// Runs on every save, updates included, after the row write: the in-memory lists, possibly
		// null, go to the same set calls that remove makes with null.
		AssignedDevice.set(dc, _keytabAssignments, _guid);
		Udf.set(dc, _udfs, _guid);
	}

	/**
	 * Writes only the Guid, the names and the ID number; toXmlAll uses it for subset employees
	 * that do not need sync. First and last name elements are always written, while middle name,
	 * suffix and number appear only when non-null.
	 */
	public void toMinimalXml(StringBuffer xml)
	{
		xml.append("<employee guid=\"" + getGuid() + "\">");
			
		xml.append("<firstName>" + Misc.encodeForXml(getFirstName()) + "</firstName>");
		
		if(getMiddleName() != null)
		{
			xml.append("<middleName>" + Misc.encodeForXml(getMiddleName()) + "</middleName>");
		}
		
		xml.append("<lastName>" + Misc.encodeForXml(getLastName()) + "</lastName>");
		
		if(getSuffix() != null)
		{
			xml.append("<suffix>" + Misc.encodeForXml(getSuffix()) + "</suffix>");
		}
		
		if(getIdNumber() != null)
		{
			xml.append("<number>" + Misc.encodeForXml(getIdNumber()) + "</number>");
		}
		
		xml.append("</employee>");
	}
	
	/**
	 * Full sync form. Created, modified and creator attributes come first, then number, names,
	 * PIN, language, comment, dates, address, contact, photo and device assignments. Each optional
	 * part is written only when non-null, and the Guid attribute is written without XML encoding.
	 */
	public void toXml(StringBuffer xml)
	{
		xml.append("<employee guid=\"" + getGuid() + "\"");
		
		if(getCreatedDate() != null)
		{
			xml.append(" createdDate=\"" + Misc.formatUtcDateForXml(getCreatedDate()) + "\"");
		}

		if(getModifiedDate() != null)
		{
			xml.append(" modifiedDate=\"" + Misc.formatUtcDateForXml(getModifiedDate()) + "\"");
		}

		if(getCreatedByGuid() != null)
		{
			xml.append(" createdByGuid=\"" + getCreatedByGuid() + "\"");
		}

		xml.append(">");

		if(getIdNumber() != null)
		{
			xml.append("<number>" + Misc.encodeForXml(getIdNumber()) + "</number>");
		}
		
		xml.append("<firstName>" + Misc.encodeForXml(getFirstName()) + "</firstName>");
		
		if(getMiddleName() != null)
		{
			xml.append("<middleName>" + Misc.encodeForXml(getMiddleName()) + "</middleName>");
		}
		
		xml.append("<lastName>" + Misc.encodeForXml(getLastName()) + "</lastName>");
		
		if(getSuffix() != null)
		{
			xml.append("<suffix>" + Misc.encodeForXml(getSuffix()) + "</suffix>");
		}
		
		if(getPin() != null)
		{
			xml.append("<pin>" + Misc.encodeForXml(getPin()) + "</pin>");
		}
		
		xml.append("<languageID>" + getLanguage() + "</languageID>");
		
		if(getComments() != null)
		{
			xml.append("<comment>" + Misc.encodeForXml(getComments()) + "</comment>");
		}
		
		if(getHireDate() != null)
		{
			xml.append("<hireDate>" + Misc.formatDateMDYForXml(getHireDate()) + "</hireDate>");
		}
		
		if(getBirthDate() != null)
		{
			xml.append("<dateOfBirth>" + Misc.formatDateMDYForXml(getBirthDate()) + "</dateOfBirth>");
		}
		
		if(getAddress() != null)
		{
			xml.append(getAddress().toXml());
		}
		
		if(getContactInformation() != null)
		{
			xml.append(getContactInformation().toXml());
		}
		
		if(getPhoto() != null)
		{
			// The stored bytes are decoded to a bitmap and re-encoded by ImageUtil before Base64,
			// so the XML carries the re-encoded image rather than the stored bytes.
			byte[] jpegBytes = ImageUtil.encodeBitmapForTransmission(ImageUtil.decodeBitmap(getPhoto()));
			
			xml.append("<photo mimeType=\"image/jpg\">");
			xml.append(Base64.encodeBytes(jpegBytes));
			xml.append("</photo>");
		}
		
		AssignedDevice.toXml(getKeytabAssignments(), xml);

		xml.append("</employee>");
	}
	
	
	// Public static helpers
	public static String[] formatForList(EntityViewSettings settings, String firstName, String middleName, String lastName, String suffix, String idNumber)
	{
		// Without subtitles, returns one line holding the combined description; with subtitles,
		// returns the title and subtitle as two lines. Example: ShowOrder 2, ID "42" and name
		// "Doe, John" give ["Doe, John", "42"]; ShowOrder 0 gives ["Doe, John", "(no ID)"].
		String[] lines;
		
		if(!settings.getShowSubtitle())
		{
			lines = new String[1];
			lines[0] = getDescription(settings, firstName, middleName, lastName, suffix, idNumber);
		}
		else
		{
			String listTitle    = getListTitle(settings, firstName, middleName, lastName, suffix, idNumber);
			String listSubtitle = getListSubtitle(settings, firstName, middleName, lastName, suffix, idNumber);
	
			if(listSubtitle != null)
			{
				lines = new String[2];
				lines[0] = listTitle;
				lines[1] = listSubtitle;
			}
			else
			{
				lines = new String[1];
				lines[0] = listTitle;
			}
		}
		
		return lines;
	}
	
	/**
	 * The title is followed by the subtitle in parentheses when there is one. Example: ShowOrder
	 * 3, ID "42", first name "John", last name "Doe" and NameOrder 0 give "42 (Doe, John)";
	 * ShowOrder 0 gives just "Doe, John".
	 */
	public static String getDescription(EntityViewSettings settings, String firstName, String middleName, String lastName, String suffix, String idNumber)
	{
		String title    = getTitleInternal(settings, firstName, middleName, lastName, suffix, idNumber);
		String subtitle = getSubtitleInternal(settings, firstName, middleName, lastName, suffix, idNumber);
		String s = title;
		
		if(subtitle.length() != 0)
		{
			s += " (" + subtitle + ")";
		}
		
		return s;
	}
	
	/**
	 * Creates the list on first use, so adding works whether or not assignments were loaded.
	 */
	public void addAssignedDevice(AssignedDevice assignedDevice)
	{
		if(_keytabAssignments == null)
		{
			_keytabAssignments = new ArrayList<AssignedDevice>();
		}
		
		_keytabAssignments.add(assignedDevice);
	}

	/**
	 * Returns a new array on each call, empty rather than null when no udfs are set.
	 */
	public Udf[] getUdfs()
	{
		Udf[] udfList;
		
		if(_udfs != null)
		{
			udfList = _udfs.toArray(new Udf[0]);
		}
		else
		{
			udfList = new Udf[0];
		}

		return udfList;
	}

	/**
	 * Deletes the employee row, then clears its device assignments and udfs by passing null lists
	 * to the same set methods that save uses.
	 */
	public static void remove(DataContext dc, String employeeId)
	{
		dc.delete("tb_Employee", "Guid = ?", new String[] {employeeId});
		
		AssignedDevice.set(dc, null, employeeId);
		Udf.set(dc, null, employeeId);
	}
	
	
	/**
	 * Fills every persisted field from the row matching _guid, which must be set first, and
	 * returns whether that row exists.
	 */
	@Override
	public boolean hydrate(DataContext dc)
	{
		boolean bFound = false;
		int version = 0;
		
		String sql = "SELECT Status,Comments,IdNumber,FirstName,MiddleName,LastName,Suffix,HireDate,BirthDate,Language,E4,Permissions,E1,Pin,Photo,CreatedDate,ModifiedDate,CreatedByGuid,E5,Version,AddressGuid,Address1,Address2,City,State,Zip,Country,Radius,Location,Email,HomePhone,MobilePhone,E6,EntryMethod,DefaultCostCode,DefaultLocation FROM tb_Employee WHERE Guid = ?";

		Cursor cursor = dc.select(sql, new String[] { _guid });

		if(cursor != null)
		{
			if(cursor.getCount() > 0)
			{
	            _status = FormatSql.intFromSql(cursor,    0);
	            _comments = FormatSql.stringFromSql(cursor, 1);
	            _idNumber = FormatSql.stringFromSql(cursor, 2);
	            _firstName = FormatSql.stringFromSql(cursor, 3);
	            _middleName = FormatSql.stringFromSql(cursor, 4);
	            _lastName = FormatSql.stringFromSql(cursor, 5);
	            _suffix = FormatSql.stringFromSql(cursor, 6);
	            _hireDate = FormatSql.dateTimeFromSql(cursor, 7);
	            _birthDate = FormatSql.dateTimeFromSql(cursor, 8);
	            _language = FormatSql.intFromSql(cursor, 9);
	            _securityRoleGuid = FormatSql.stringFromSql(cursor, 10);
	            _securityRoleMask = FormatSql.intFromSql(cursor, 11);
	            _applicationMask = FormatSql.intFromSql(cursor, 12);
	            _pin = FormatSql.stringFromSql(cursor, 13);
	            _photo = FormatSql.bytesFromSql(cursor, 14);
	            _createdDate = FormatSql.dateTimeFromSql(cursor, 15);
	            _modifiedDate = FormatSql.dateTimeFromSql(cursor, 16);
	            _createdByGuid = FormatSql.stringFromSql(cursor, 17);
	            _wage = FormatSql.stringFromSql(cursor, 18);
	            
	            // version stays 0 when the row is missing or the cursor is null, so the old-table
	            // lookups below also run for missing rows.
	            version = FormatSql.intFromSql(cursor, 19);
	            
	            // Address and contact are built from this row's own columns here, and are replaced
	            // below when Version predates them.
	            _address = new Address();
	            _address.setGuid(FormatSql.stringFromSql(cursor, 20));
	            _address.setAddress1(FormatSql.stringFromSql(cursor, 21));
	            _address.setAddress2(FormatSql.stringFromSql(cursor, 22));
	            _address.setCity(FormatSql.stringFromSql(cursor, 23));
	            _address.setState(FormatSql.stringFromSql(cursor, 24));
	            _address.setZip(FormatSql.stringFromSql(cursor, 25));
	            _address.setCountry(FormatSql.stringFromSql(cursor, 26));
	            _address.setRadius(FormatSql.doubleFromSql(cursor, 27));
	            _address.setLocation(LocationHelper.fromXml(FormatSql.stringFromSql(cursor, 28)));

	            _contactInformation = new ContactInformation();
	            _contactInformation.setContact("email",   new Contact(FormatSql.stringFromSql(cursor, 29)));
	            _contactInformation.setContact("phone",   new Contact(FormatSql.stringFromSql(cursor, 30)));
	            _contactInformation.setContact("mobile",  new Contact(FormatSql.stringFromSql(cursor, 31)));

	            _policyGroupGuid = FormatSql.stringFromSql(cursor, 32);
	            _entryMethod = FormatSql.intFromSql(cursor, 33);
	            _defaultCostCode = FormatSql.stringFromSql(cursor, 34);
	            _defaultLocation = FormatSql.stringFromSql(cursor, 35);
	            
	            bFound = true;
			}
			
			cursor.close();
		}

		// Older rows keep address and contact information in separate tables
		if(version < VERSION_WITH_ADDRESS_AND_CONTACT)
		{
			_address = Address.getOLD(dc, _guid);
			_contactInformation = ContactInformation.getOLD(dc, _guid);
		}
		
		// Devices and udfs are loaded on every call, whether or not the row was found, overwriting
		// any lists held in memory.
		_keytabAssignments = AssignedDevice.get(dc, _guid);

		_udfs = Udf.get(dc, _guid);
		
		return bFound;
	}

	/**
	 * Null parts are treated as empty strings. NameOrder 0 gives last name, suffix, a comma, then
	 * first and middle, with the comma only when a last name exists: "Doe", "Jr.", "John", "Q"
	 * give "Doe Jr., John Q", and a missing last name gives "John". Any other NameOrder gives
	 * "John Q Doe Jr.", and its space before the last name is always added, so an empty last name
	 * leaves a trailing space.
	 */
	public static String formatName(EntityViewSettings settings, String firstName, String middleName, String lastName, String suffix)
	{
		if(firstName  == null) firstName  = "";
		if(lastName   == null) lastName   = "";
		if(middleName == null) middleName = "";
		if(suffix     == null) suffix     = "";

		StringBuffer name = new StringBuffer();
		
        if(settings.NameOrder == 0)
        {
        	// "Doe Jr., John"
            name.append(lastName);
            
            if(suffix.length() > 0)
            {
            	name.append(" " + suffix);
            }
            
            if(lastName.length() > 0)
            {
            	name.append(", ");
            }
            
            name.append(firstName);
            
            if(middleName.length() > 0)
            {
            	name.append(" " + middleName);
            }
        }
        else
        {
        	// "John Doe Jr."
            name.append(firstName);
            
            if(middleName.length() > 0)
            {
            	name.append(" " + middleName);
            }
           
            name.append(" ");
            
            name.append(lastName);

            if(suffix.length() > 0)
            {
            	name.append(" " + suffix);
            }
        }
        
		return name.toString();
	}
	

	// Getters/Setters
	public Address getAddress()
	{
		return _address;
	}

	public long getApplicationMask()
	{
		return _applicationMask;
	}

	public Date getBirthDate()
	{
		return _birthDate;
	}

	public ContactInformation getContactInformation()
	{
		return _contactInformation;
	}

	public String getDefaultCostCode()
	{
		return _defaultCostCode;
	}

	public String getDefaultLocation()
	{
		return _defaultLocation;
	}
	
	public int getEntryMethod()
	{
		return _entryMethod;
	}

	public String getFirstName()
	{
		return _firstName;
	}

	public Date getHireDate()
	{
		return _hireDate;
	}
	
	public String getIdNumber()
	{
		return _idNumber;
	}

	public ArrayList<AssignedDevice> getKeytabAssignments()
	{
		return _keytabAssignments;
	}

	public int getLanguage()
	{
		return _language;
	}

	public String getLastName()
	{
		return _lastName;
	}

	public String getMiddleName()
	{
		return _middleName;
	}
	
	public byte[] getPhoto()
	{
		return _photo;
	}

	public String getPin()
	{
		return _pin;
	}

	public String getSecurityRoleGuid()
	{
		return _securityRoleGuid;
	}

	public long getSecurityRoleMask()
	{
		return _securityRoleMask;
	}

	public String getSuffix()
	{
		return _suffix;
	}
	
	public String getWage()
	{
		return _wage;
	}
	
	public void setAddress(Address address)
	{
		_address = address;
	}
	
	public void setApplicationMask(long value)
	{
		_applicationMask = value;
	}

	public void setBirthDate(Date value)
	{
		_birthDate = value;
	}

	public void setContactInformation(ContactInformation value)
	{
		_contactInformation = value;
	}

	public void setDefaultCostCode(String value)
	{
		_defaultCostCode = value;
	}

	public void setDefaultLocation(String value)
	{
		_defaultLocation = value;
	}
	
	public void setEntryMethod(int value)
	{
		_entryMethod = value;
	}

	public void setFirstName(String value)
	{
		_firstName = value;
	}

	public void setHireDate(Date value)
	{
		_hireDate = value;
	}
	
	public void setIdNumber(String value)
	{
		_idNumber = value;
	}

	/**
	 * Keeps the given list itself, so later addAssignedDevice calls append to the caller's list.
	 */
	public void setKeytabAssignments(ArrayList<AssignedDevice> value)
	{
		_keytabAssignments = value;
	}

	public void setLanguage(int value)
	{
		_language = value;
	}

	public void setLastName(String value)
	{
		_lastName = value;
	}

	public void setMiddleName(String value)
	{
		_middleName = value;
	}
	
	public void setPhoto(byte[] value)
	{
		_photo = value;
	}

	public void setPin(String value)
	{
		_pin = value;
	}

	public void setSecurityRoleGuid(String value)
	{
		_securityRoleGuid = value;
	}

	/**
	 * Private, so apart from hydrate and clear, only insertNew sets this mask.
	 */
	private void setSecurityRoleMask(long value)
	{
		_securityRoleMask = value;
	}

	public void setSuffix(String value)
	{
		_suffix = value;
	}

	/**
	 * Keeps the list reference; getUdfs copies it into an array.
	 */
	public void setUdfs(ArrayList<Udf> value)
	{
		_udfs = value;
	}

	public void setWage(String wage)
	{
		_wage = wage;
	}
}
