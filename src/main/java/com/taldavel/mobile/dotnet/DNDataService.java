/*
 * Static bridge between the local database and a host UI layer: it reads employees, jobsites
 * (locations), cost codes, equipment, groups, recents, expenses, field notes and device
 * assignments into plain info objects, and writes back new employees, expenses, field notes and
 * jobsite addresses. Most methods build their own DataContext from the application context,
 * assemble a SQL string from the shared column-list helpers at the bottom plus sort and viewset
 * fragments, walk the cursor into a list and close it. Viewset filtering is done either with the
 * join from Misc.getEmployeeViewsetJoin or with a tb_IncludedEntity join that is added only when
 * the given entity has included entries. Writes tied to a jobsite first record a SiteHubFeedEvent
 * and then queue a SendSiteHubEventsOperation on NetworkScheduler. Dates cross this boundary as
 * strings written by formatRoundTripDate and read back by convertDateFromString.
 */
package com.taldavel.mobile.dotnet;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.CoreApplication;
import com.taldavel.mobile.common.RecentEntity;
import com.taldavel.mobile.common.RecentsHelper;
import com.taldavel.mobile.datamodel.Address;
import com.taldavel.mobile.datamodel.AssignedDevice;
import com.taldavel.mobile.datamodel.BasicEntity;
import com.taldavel.mobile.datamodel.Contact;
import com.taldavel.mobile.datamodel.ContactInformation;
import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.DataTypeItem;
import com.taldavel.mobile.datamodel.DataTypeValue;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.EntityViewSettings;
import com.taldavel.mobile.datamodel.Equipment;
import com.taldavel.mobile.datamodel.FieldNote;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.Group;
import com.taldavel.mobile.datamodel.IncludedEntity;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.KnownEvent;
import com.taldavel.mobile.datamodel.ManagedObject;
import com.taldavel.mobile.datamodel.Media;
import com.taldavel.mobile.datamodel.SiteHubFeedEvent;
import com.taldavel.mobile.geotrakker.CrumbHolder;
import com.taldavel.mobile.geotrakker.CrumbResponseHandler;
import com.taldavel.mobile.geotrakker.CrumbService;
import com.taldavel.mobile.geotrakker.CrumbStore;
import com.taldavel.mobile.mobileforms.GetNetworkTimeAsync;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.synchronization.HttpRequest;
import com.taldavel.mobile.synchronization.NetworkScheduler;
import com.taldavel.mobile.synchronization.RequestWriter;
import com.taldavel.mobile.synchronization.operations.SendSiteHubEventsOperation;
import com.taldavel.mobile.util.Base64;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.Guid;
import com.taldavel.mobile.util.ImageUtil;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobile.util.SupportCodeHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * All members are static, so callers use the class directly and no instance state is shared
 * between calls.
 */
public class DNDataService {

    // *************** C R U M B | S T U F F ***********************************************************************************************************************************************************
	public static String 						SUPPORT_SEND_CRUMBS = "11146";
	

	// *************** E M P L O Y E E S p u b l i c | s t a t i c *************************************************************************************************************************
	
	public static boolean		    AddEmployee(EmployeeDetailsInfo employeeDetailsInfo) {
		
		// Each setContact call is keyed by contact type, so the record gets at most one home
		// phone, one mobile and one email; null inputs are left out entirely. Both phone numbers
		// pass through Misc.FormatPhoneNumber, while the email is stored exactly as given.
		ContactInformation ci = new ContactInformation();
		Contact c;

		if (employeeDetailsInfo.HomePhone != null) { 
			c = new Contact();
			c.setInfo(Misc.FormatPhoneNumber(employeeDetailsInfo.HomePhone));
			ci.setContact(Contact.TYPE_PHONE, c);
		}
		
		if (employeeDetailsInfo.MobilePhone != null) {
			c = new Contact();
			c.setInfo(Misc.FormatPhoneNumber(employeeDetailsInfo.MobilePhone));
			ci.setContact(Contact.TYPE_MOBILE, c);
		}
		
		if (employeeDetailsInfo.Email != null) {
			c = new Contact();
			c.setInfo(employeeDetailsInfo.Email);
			ci.setContact(Contact.TYPE_EMAIL, c);
		}
		
		// The address always gets a fresh guid and is always passed to insertNew, even when every
		// field from the input is null.
		Address a = new Address();
		a.setGuid(Guid.newGuid());
		a.setAddress1(employeeDetailsInfo.Address1);
		a.setAddress2(employeeDetailsInfo.Address2);
		a.setCity(employeeDetailsInfo.City);
		a.setState(employeeDetailsInfo.State);
		a.setZip(employeeDetailsInfo.Zip);
		
		byte[] inexactPhoto = null;
		// The context is opened before the photo is decoded, so a photo that fails to decode ends
		// the call with false before any row is inserted.
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		dc.open();
		
		// Resize image if employee has one.
		if (employeeDetailsInfo.PhotoPath != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A 32 KB scratch buffer (32 × 1024 = 32,768 bytes) is handed to the decoder for its
			// temporary storage.
			options.inTempStorage = new byte[32 * 1024];
			Bitmap bmp = BitmapFactory.decodeFile(employeeDetailsInfo.PhotoPath, options);
   			if (bmp == null) {
	   			LogFile.e("DNDS:AddEmployee: decoded bitmap file image was null");
   				return false;
   			}
   			// The photo is shrunk to the field-note photo size first and then encoded, so the
   			// stored bytes are not the original file.
   			inexactPhoto = ImageUtil.encodeBitmapForInternalStorage(ImageUtil.resizeBitmapForFieldNotePhoto(bmp));	
		}
		
		Date hireDate = null;
		if (employeeDetailsInfo.HireDate != null){
			// convertDateFromString throws a RuntimeException on text it can't parse, so a
			// malformed hire or birth date ends the call with that exception instead of returning
			// false.
			hireDate = convertDateFromString(employeeDetailsInfo.HireDate);
		}
		
		Date birthDate = null;
		if (employeeDetailsInfo.BirthDate != null){
			birthDate = convertDateFromString(employeeDetailsInfo.BirthDate);
		}
		
		// The PIN is stored Base64-encoded, and the current user's employee guid is passed as the
		// creating employee.
		BasicEntity BE = Employee.insertNew(dc, employeeDetailsInfo.Id, employeeDetailsInfo.FirstName, employeeDetailsInfo.MiddleName, employeeDetailsInfo.LastName, employeeDetailsInfo.Suffix, employeeDetailsInfo.Number,
							   Base64.encodeString(employeeDetailsInfo.Pin), hireDate, birthDate, employeeDetailsInfo.LanguageId, employeeDetailsInfo.Comments, ci, a, null, AppSettings.getEmployeeGuid(CoreApplication.getApplicationContext()),
							  inexactPhoto, null, null);
		
		// Add to viewset if current user is in an employee viewset
		String employeeGuid = AppSettings.getEmployeeGuid(CoreApplication.getApplicationContext());
		// The new employee is added to the current user's viewset only when that user already has
		// included entries; a user with no entries sees every employee anyway, so nothing needs
		// adding.
		if (employeeGuid != null && IncludedEntity.entityHasIncluded(dc, employeeGuid)){
			IncludedEntity.add(dc, employeeGuid, BE.getGuid());
		}
		
		dc.close();
		return true;
	}

	/**
	 * Marks each guid as recent for the current user after fetching it as the entity type given by
	 * the code; a code outside 1 to 4 matches no case and records nothing. Guids are processed in
	 * list order.
	 */
	public static void		    AddRecentEntities(int entityType, ArrayList<String> guids) {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		// 1 = employee, 2 = jobsite, 3 = cost code, 4 = equipment
		switch (entityType) {
    	case 1:
    		Employee e;
    		for(String guid:guids){
    			e = Employee.fetchWithGuid(dc, guid);
    			// The current user's guid is read again for each item, so all items go to the same
    			// user's recents list.
    			RecentsHelper.setRecent(AppSettings.getEmployeeGuid(CoreApplication.getApplicationContext()), e, dc);
    		}
    		break;
    	case 2:
    		Jobsite jobsite;
    		for(String guid:guids){
    			jobsite = Jobsite.fetchWithGuid(dc, guid);
    			RecentsHelper.setRecent(AppSettings.getEmployeeGuid(CoreApplication.getApplicationContext()), jobsite, dc);
    		}
    		break;
    	case 3:
    		CostCode costCode;
    		for(String guid:guids){
    			costCode = CostCode.fetchWithGuid(dc, guid);
    			RecentsHelper.setRecent(AppSettings.getEmployeeGuid(CoreApplication.getApplicationContext()), costCode, dc);
    		}
    		break;
    	case 4:
    		Equipment equipment;
    		for(String guid:guids){
    			equipment = Equipment.fetchWithGuid(dc, guid);
    			RecentsHelper.setRecent(AppSettings.getEmployeeGuid(CoreApplication.getApplicationContext()), equipment, dc);
    		}
    		break;
		}
	}
	
	/**
	 * Returns true unless employeeGuid has included entries and id is not among them. For example,
	 * an employee with no entries sees everything (true); one whose entries are A and B gets false
	 * for C.
	 */
	public static boolean	    EmployeeViewsetIncludesEmployee(String employeeGuid, String id) {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		dc.open();
		boolean included = true;
		if (IncludedEntity.entityHasIncluded(dc, employeeGuid)) {
			if (!IncludedEntity.entityIncludesEntity(dc, employeeGuid, id)) {
				included = false;
			}
		}
		dc.close();
		return included;
	}

	/**
	 * Counts the employees that survive the current user's viewset join. A result above 1 means
	 * the user can see at least one employee besides a single visible record; 0 or 1 both give
	 * false.
	 */
	public static boolean	    EmployeeViewsetIncludesOthers() {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		dc.open();
		// The join text starts with a space or is empty, so it can be appended directly after the
		// table alias.
		Cursor c = dc.select("SELECT COUNT(*) FROM tb_Employee e" + Misc.getEmployeeViewsetJoin(dc, CoreApplication.getApplicationContext(), "e.Guid"));
		int count = FormatSql.intFromSql(c, 0);
		c.close();
		dc.close();
		
		if (count > 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * AppSettings.getSortSql is appended straight after the column list, so it has to supply the
	 * SortValue column used by ORDER BY; the second argument picks the entity kind (3 for cost
	 * codes, matching the 1 to 4 codes used elsewhere in this class). Any exception is logged and
	 * turns into an empty list, and the finally block closes the context on every path.
	 */
	public static ArrayList<CostCodeInfo> FetchAllCostCodes() {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		try {
			dc.open();
			String sql = "SELECT " + getCostCodeQueryColumnNames() + AppSettings.getSortSql(CoreApplication.getApplicationContext(), 3)
					+ " FROM tb_CostCode a ORDER BY SortValue";
			return FetchCostCodes(dc, sql);
		} catch (Exception ex) {
			LogFile.e(ex);
			return new ArrayList<CostCodeInfo>();
		} finally {
			dc.close();
		}
	}

	public static ArrayList<EmployeeInfo> FetchAllEmployees() {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		try {
			dc.open();
			// The column helpers all begin with a space, so "SELECT" with no trailing space still
			// produces valid SQL.
			String sql = "SELECT" + getEmployeeQueryColumnNames() + AppSettings.getSortSql(CoreApplication.getApplicationContext(), 1)
					+ " FROM tb_Employee e ORDER BY SortValue";
			return FetchEmployees(dc, sql);
		} catch (Exception ex) {
			LogFile.e(ex);
			return new ArrayList<EmployeeInfo>();
		} finally {
			dc.close();
		}
	}

	public static ArrayList<EquipmentInfo> FetchAllEquipment() {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		try {
			dc.open();
			String sql = "SELECT " + getEquipmentQueryColumnNames() + AppSettings.getSortSql(CoreApplication.getApplicationContext(), 4)
					+ " FROM tb_Equipment q ORDER BY SortValue";
			return FetchEquipment(dc, sql);
		} catch (Exception ex) {
			LogFile.e(ex);
			return new ArrayList<EquipmentInfo>();
		} finally {
			dc.close();
		}
	}

	public static ArrayList<LocationInfo> FetchAllLocations() {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		try {
			dc.open();
			String sql = "SELECT " + getLocationQueryColumnNames() + AppSettings.getSortSql(CoreApplication.getApplicationContext(), 2)
					+ " FROM tb_Jobsite j ORDER BY SortValue";
			return FetchLocations(dc, sql);
		} catch (Exception ex) {
			LogFile.e(ex);
			return new ArrayList<LocationInfo>();
		} finally {
			dc.close();
		}
	}

	/**
	 * The entity is loaded and the context closed before conversion, so FromCostCode only works
	 * with the already-loaded object; an unknown guid gives null.
	 */
	public static CostCodeDetailsInfo FetchCostCode(String costCodeId) {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		dc.open();
		CostCode costCode = (CostCode) dc.fetchEntityWithGuid("CostCode", costCodeId);
		dc.close();
		if (costCode == null) return null;
		return CostCodeDetailsInfo.FromCostCode(costCode); 
	}

	/**
	 * Runs two queries. The first counts members per group across every tb_GroupMember row,
	 * whatever the group kind. The second lists groups of kind 3 (cost code) that have at least
	 * one member row, filtered further by Group.getGroupWhereClause. Each result then gets its
	 * count as quantity, or -1 when the group is absent from the count map.
	 */
	public static ArrayList<GroupInfo> FetchCostCodeGroups() {
		ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
		Cursor c;
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		HashMap<String, Integer> groupCounts = new HashMap<String, Integer>();
		
		// groupCounts is created empty just above, so this block runs on every call.
		if (groupCounts.size() == 0) {
    		c = dc.select("select GroupGuid, count(*) from tb_GroupMember Group By GroupGuid");
    		String groupGuid;
    		Integer count;
        	// The loop starts from the cursor's current position without calling moveToFirst, so
        	// it depends on dc.select returning a cursor already placed on its first row.
        	for(; !c.isAfterLast(); c.moveToNext()) {
        		groupGuid = FormatSql.stringFromSql(c, 0);
        		count = FormatSql.intFromSql(c, 1);
        		groupCounts.put(groupGuid, count);
        	}
        	c.close();
    	}

		// The inner join yields one row per member, and DISTINCT folds these back to one row per
		// group. The order is ListPosition first, then Name for ties.
		StringBuilder sbQuery = new StringBuilder(	"SELECT DISTINCT g.Guid as _id, g.Name, g.Kind, g.ListPosition FROM "
													+ "tb_GroupMember m INNER JOIN tb_Group g ON m.GroupGuid = g.Guid WHERE g.Kind = 3");
		
		String where = Group.getGroupWhereClause(CoreApplication.getApplicationContext(), dc, 3);
		if (where != null) sbQuery.append(" AND " + where);
		sbQuery.append(" ORDER BY g.ListPosition, g.Name");
		
		String netGuid;
		String name;
		c = dc.select(sbQuery.toString());
		while (!c.isAfterLast()) {
			GroupInfo info = new GroupInfo();
			netGuid = FormatSql.stringFromSql(c, 0);
			name = FormatSql.stringFromSql(c, 1);
			if (groupCounts.containsKey(netGuid)) {
				info.setName(name + " (" + groupCounts.get(netGuid) + ")");
				info.setQuantity(groupCounts.get(netGuid));
			} else {
				info.setName(name);
				info.setQuantity(-1);
			}
			info.setGroupId(netGuid);
			info.setName(name);
			groups.add(info);
			c.moveToNext();
		}
		c.close();
		return groups;
	}

	/**
	 * Same as FetchCostCodeGroups, except that the member counts are limited to members included
	 * in employeeGuid's viewset when it has one. The group list query itself is unchanged, so only
	 * the quantities differ. For example, a group with 5 members, 2 of them included, reports
	 * quantity 2.
	 */
	public static ArrayList<GroupInfo> FetchCostCodeGroupsInViewset(String employeeGuid) {
		ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
		Cursor c;
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		HashMap<String, Integer> groupCounts = new HashMap<String, Integer>();
		boolean viewsetPresent = false;
		
		viewsetPresent = IncludedEntity.entityHasIncluded(dc, employeeGuid);
		
		if (groupCounts.size() == 0) {
    		StringBuilder sb = new StringBuilder();
    		if (viewsetPresent) {
    			sb.append("select GroupGuid, count(*) from tb_GroupMember gm");
    			// stringToSql renders the guid as a SQL literal, so it can be concatenated into
    			// the join condition.
    			sb.append(" INNER JOIN tb_IncludedEntity ie ON (ie.EntityGuid = " + FormatSql.stringToSql(employeeGuid));
    			sb.append(" AND ie.IncludedGuid = gm.MemberGuid )");
    			sb.append(" Group By GroupGuid");
    		} else {
    			sb.append("select GroupGuid, count(*) from tb_GroupMember gm Group By GroupGuid");
    		}
    		String query = sb.toString();
    		c = dc.select(query);
    		String groupGuid;
    		Integer count;
        	for(; !c.isAfterLast(); c.moveToNext()) {
        		groupGuid = FormatSql.stringFromSql(c, 0);
        		count = FormatSql.intFromSql(c, 1);
        		groupCounts.put(groupGuid, count);
        	}
        	c.close();
    	}

		StringBuilder sbQuery = new StringBuilder(	"SELECT DISTINCT g.Guid as _id, g.Name, g.Kind, g.ListPosition FROM "
													+ "tb_GroupMember m INNER JOIN tb_Group g ON m.GroupGuid = g.Guid WHERE g.Kind = 3");
		
		String where = Group.getGroupWhereClause(CoreApplication.getApplicationContext(), dc, 3);
		if (where != null) sbQuery.append(" AND " + where);
		sbQuery.append(" ORDER BY g.ListPosition, g.Name");
		
		String netGuid;
		String name;
		c = dc.select(sbQuery.toString());
		while (!c.isAfterLast()) {
			GroupInfo info = new GroupInfo();
			netGuid = FormatSql.stringFromSql(c, 0);
			name = FormatSql.stringFromSql(c, 1);
			if (groupCounts.containsKey(netGuid)) {
				info.setName(name + " (" + groupCounts.get(netGuid) + ")");
				info.setQuantity(groupCounts.get(netGuid));
			} else {
				info.setName(name);
				info.setQuantity(-1);
			}
			info.setGroupId(netGuid);
			info.setName(name);
			groups.add(info);
			c.moveToNext();
		}
		c.close();
		return groups;
	}

	/**
	 * Reads columns by position, so the SELECT must begin with getCostCodeQueryColumnNames in its
	 * fixed order: _id, Name, IdNumber, then E6, which becomes Type. The trailing SortValue column
	 * is ignored. An empty result returns a new empty list after closing the cursor.
	 */
	private static ArrayList<CostCodeInfo> FetchCostCodes(
			DataContext dc, String sql) {

		Cursor c = dc.select(sql.toString());
		if (!c.moveToFirst()) {
			c.close();
			return new ArrayList<CostCodeInfo>();
		}

		ArrayList<CostCodeInfo> costCodes = new ArrayList<CostCodeInfo>();
		while (!c.isAfterLast()) {
			CostCodeInfo costCode = new CostCodeInfo();

			String costCodeId = FormatSql.stringFromSql(c, 0);
			String costCodeName = FormatSql.stringFromSql(c, 1);
			String costCodeNumber = FormatSql.stringFromSql(c, 2);
			String costCodeType = FormatSql.stringFromSql(c, 3);

			costCode.Id = costCodeId;
			costCode.Name = costCodeName;
			costCode.Number = costCodeNumber;
			costCode.Type = costCodeType;

			costCodes.add(costCode);

			c.moveToNext();
		}
		c.close();

		return costCodes;
	}

	/**
	 * Inner-joins group membership to cost codes for one group. DISTINCT folds duplicate member
	 * rows, and the sort fragment still supplies SortValue.
	 */
	public static ArrayList<CostCodeInfo> FetchCostCodesInGroup(String groupGuid) {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		try {
			dc.open();

			String sql = "SELECT DISTINCT " + getCostCodeQueryColumnNames()
					+ AppSettings.getSortSql(CoreApplication.getApplicationContext(), 3) + " FROM "
					+ "tb_GroupMember g INNER JOIN tb_CostCode"
					+ " a ON g.MemberGuid = a.Guid" + " AND g.GroupGuid = "
					+ FormatSql.stringToSql(groupGuid) + " ORDER BY SortValue";

			return FetchCostCodes(dc, sql);
		} catch (Exception ex) {
			LogFile.e(ex);
			return new ArrayList<CostCodeInfo>();
		} finally {
			dc.close();
		}
	}

	/**
	 * Adds the included-entity join only when employeeGuid has included entries; otherwise the
	 * result equals FetchCostCodesInGroup for the same group.
	 */
	public static ArrayList<CostCodeInfo> FetchCostCodesInGroupInViewset(String groupGuid, String employeeGuid) {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		try {
			dc.open();

			StringBuilder sb = new StringBuilder();
			sb.append("SELECT DISTINCT " + getCostCodeQueryColumnNames() + AppSettings.getSortSql(CoreApplication.getApplicationContext(), 3))
			.append(" FROM ").append("tb_GroupMember").append(" g INNER JOIN ").append("tb_CostCode").append(" a ON g.MemberGuid = a.Guid")
			.append(" AND g.GroupGuid = ").append(FormatSql.stringToSql(groupGuid));
			
			// The join sits after the group condition and before ORDER BY, because SQL requires
			// joins ahead of the ordering clause.
			if (IncludedEntity.entityHasIncluded(dc, employeeGuid)) {
				sb.append(" INNER JOIN tb_IncludedEntity ie ON (ie.EntityGuid = " + FormatSql.stringToSql(employeeGuid));
				sb.append(" AND ie.IncludedGuid = a.Guid )");
			}
			sb.append(" ORDER BY SortValue");
			String sql = sb.toString();
			
			return FetchCostCodes(dc, sql);
		} catch (Exception ex) {
			LogFile.e(ex);
			return new ArrayList<CostCodeInfo>();
		} finally {
			dc.close();
		}
	}

	/**
	 * Returns all cost codes, or only those included for employeeGuid when that employee has
	 * included entries, sorted by the kind-3 sort value.
	 */
	public static ArrayList<CostCodeInfo> FetchCostCodesInViewset(String employeeGuid) {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		try {
			dc.open();
			Context ctx = CoreApplication.getApplicationContext();
			
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT" + getCostCodeQueryColumnNames() + AppSettings.getSortSql(ctx, 3))
			.append(" FROM ").append("tb_CostCode").append(" a");

			if (IncludedEntity.entityHasIncluded(dc, employeeGuid)) {
				sb.append(" INNER JOIN tb_IncludedEntity ie ON (ie.EntityGuid = " + FormatSql.stringToSql(employeeGuid));
				sb.append(" AND ie.IncludedGuid = a.Guid )");
			}
			sb.append(" ORDER BY SortValue");
			String sql = sb.toString();
			
			return FetchCostCodes(dc, sql);
		} catch (Exception ex) {
			LogFile.e(ex);
			return new ArrayList<CostCodeInfo>();
		} finally {
			dc.close();
		}
	}

	/**
	 * Looks up by guid and converts after closing the context; an unknown guid returns null.
	 */
	public static EmployeeDetailsInfo FetchEmployee(String employeeId) {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		dc.open();
		Employee employee = (Employee) dc.fetchEntityWithGuid("Employee", employeeId);
		dc.close();
		if (employee == null) return null;
		return EmployeeDetailsInfo.FromEmployee(employee); 
	}

	/**
	 * Works like the other group fetchers for kind 1 (employee groups), and also drops any group
	 * whose member count is 0.
	 */
	public static ArrayList<GroupInfo> FetchEmployeeGroups() {
		ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
		Cursor c;
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		HashMap<String, Integer> groupCounts = new HashMap<String, Integer>();
		
		if (groupCounts.size() == 0) {
    		c = dc.select("select GroupGuid, count(*) from tb_GroupMember m Group By m.GroupGuid");
    		String groupGuid;
    		Integer count;
        	for(; !c.isAfterLast(); c.moveToNext()) {
        		groupGuid = FormatSql.stringFromSql(c, 0);
        		count = FormatSql.intFromSql(c, 1);
        		groupCounts.put(groupGuid, count);
        	}
        	c.close();
    	}

		StringBuilder sbQuery = new StringBuilder(	"SELECT DISTINCT g.Guid as _id, g.Name, g.Kind, g.ListPosition FROM "
													+ "tb_GroupMember m INNER JOIN tb_Group g ON m.GroupGuid = g.Guid WHERE g.Kind = 1");
		
		String where = Group.getGroupWhereClause(CoreApplication.getApplicationContext(), dc, 1);
		if (where != null) sbQuery.append(" AND " + where);
		sbQuery.append(" ORDER BY g.ListPosition, g.Name");
		
		String netGuid;
		String name;
		c = dc.select(sbQuery.toString());
		while (!c.isAfterLast()) {
			GroupInfo info = new GroupInfo();
			netGuid = FormatSql.stringFromSql(c, 0);
			name = FormatSql.stringFromSql(c, 1);
			if (groupCounts.containsKey(netGuid)) {
				// The cursor is advanced before continue; otherwise the while loop would read the
				// same row again forever.
				if (groupCounts.get(netGuid) == 0) {
					c.moveToNext();
					continue;
				}
				info.setName(name + " (" + groupCounts.get(netGuid) + ")");
				info.setQuantity(groupCounts.get(netGuid));
			} else {
				info.setName(name);
				info.setQuantity(-1);
			}
			info.setGroupId(netGuid);
			info.setName(name);
			groups.add(info);
			c.moveToNext();
		}
		c.close();
		return groups;
	}

	/**
	 * Finds columns by name rather than position, so the SELECT must use the aliases from
	 * getEmployeeQueryColumnNames; the column order and any extra sort column don't matter. The
	 * EntryMethod value is passed as a string to setEntryMethod.
	 */
	private static ArrayList<EmployeeInfo> FetchEmployees(DataContext dc,
			String sql) {
		Cursor c = dc.select(sql.toString());
		int columnId = c.getColumnIndex("_id");
		int columnFirstName = c.getColumnIndex("FirstName");
		int columnMiddleName = c.getColumnIndex("MiddleName");
		int columnLastName = c.getColumnIndex("LastName");
		int columnSuffix = c.getColumnIndex("Suffix");
		int columnIdNumber = c.getColumnIndex("IdNumber");
		int columnIsPhotoIdentificationRequired = c.getColumnIndex("EntryMethod");
		// moveToFirst both checks for rows and positions the cursor for the do-while loop that
		// follows.
		if (!c.moveToFirst()) {
			c.close();
			return new ArrayList<EmployeeInfo>();
		}

		ArrayList<EmployeeInfo> employees = new ArrayList<EmployeeInfo>();
		do {
			String empId = c.getString(columnId);
			String firstName = c.getString(columnFirstName);
			String middleName = c.getString(columnMiddleName);
			String lastName = c.getString(columnLastName);
			String suffix = c.getString(columnSuffix);
			String idNumber = c.getString(columnIdNumber);
			String isPhotoIdentificationRequired = c.getString(columnIsPhotoIdentificationRequired);
			
			EmployeeInfo employee = new EmployeeInfo();
			employee.setEmployeeId(empId);
			employee.setFirstName(firstName);
			employee.setMiddleName(middleName);
			employee.setLastName(lastName);
			employee.setSuffix(suffix);
			employee.setIdNumber(idNumber);
			employee.setEntryMethod(isPhotoIdentificationRequired);

			employees.add(employee);
		} while (c.moveToNext());
		c.close();

		return employees;
	}

	/**
	 * Returns, for each visible employee, the latest known event from the last 12 hours, unless
	 * that event is a clock-out or uses a cost code of type "timestamp". Each result records
	 * whether the event is a meal break and whether the employee has a meal policy.
	 */
	public static ArrayList<KnownEventInfo> FetchEmployeesClockedInWithMealBreak() {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		ArrayList<KnownEventInfo> knownEvents = new ArrayList<KnownEventInfo>();
		
		// Get the cutoff date for the algorithm
		long now = System.currentTimeMillis();
		// (24 × 60) / 2 = 720 minutes, and 720 × 60 × 1000 = 43,200,000 ms, so the cutoff is 12
		// hours before now.
		now -= ((24 * 60) / 2) * 60 * 1000;
		Date cutoff = new Date(now);
		String sql = "SELECT k.EmployeeGuid"
				+ ", k.JobsiteGuid"
				+ ", j.Name as JobSiteName"
				+ ", k.CostCodeGuid"
				+ ", c.Name as CostCodeName, c.E6 as CostCodeType"
				+ ", k.TouchDate"
				+ ", " + getEmployeeQueryColumnNames() + " FROM tb_KnownEvent k";
		// The viewset join is keyed on the event's employee, so events for employees outside the
		// current user's viewset are dropped.
		sql += Misc.getEmployeeViewsetJoin(dc, CoreApplication.getApplicationContext(), "k.EmployeeGuid");
		sql += " LEFT JOIN tb_Jobsite j ON k.JobsiteGuid = j.Guid";
		sql += " LEFT JOIN tb_CostCode c ON k.CostCodeGuid = c.Guid";
		sql += " LEFT JOIN tb_Employee e ON k.EmployeeGuid = e.Guid";
		sql += " WHERE k.TouchDate > " + FormatSql.dateTimeToSql(cutoff);
		sql += " ORDER BY k.TouchDate DESC";

		Cursor c = dc.select(sql);
		
    	int colIndexEmployeeGuid = c.getColumnIndex("EmployeeGuid");
    	int colIndexJobSiteName = c.getColumnIndex("JobSiteName");
    	int colIndexCostCodeGuid = c.getColumnIndex("CostCodeGuid");
    	int colIndexCostCodeName = c.getColumnIndex("CostCodeName");
    	int colIndexTouchDate = c.getColumnIndex("TouchDate");
    	int colIndexCostCodeType = c.getColumnIndex("CostCodeType");
    	
    	int columnFirstName = c.getColumnIndex("FirstName");
		int columnMiddleName = c.getColumnIndex("MiddleName");
		int columnLastName = c.getColumnIndex("LastName");
		int columnSuffix = c.getColumnIndex("Suffix");
		int columnIdNumber = c.getColumnIndex("IdNumber");
		
		String employeeGuid = null;
		ArrayList<String> processedEmployeeGuids = new ArrayList<String>();
    	
		try {
			// Returning here still runs the finally block, which closes both the cursor and the
			// context.
			if (!c.moveToFirst()) return knownEvents;
			
			do {
				employeeGuid = c.getString(colIndexEmployeeGuid);
				String costCodeGuid = c.getString(colIndexCostCodeGuid);
				
				// First occurrence of this employee is the most recent.
				if (processedEmployeeGuids.contains(employeeGuid)) continue;
				processedEmployeeGuids.add(employeeGuid);
				
				// The employee is marked as processed before this check, so a clock-out as the
				// latest event hides that employee's older events too.
				if (costCodeGuid.equals(Constants.GUID_CLOCK_OUT)) continue;
				
				String firstName = c.getString(columnFirstName);
				String middleName = c.getString(columnMiddleName);
				String lastName = c.getString(columnLastName);
				String suffix = c.getString(columnSuffix);
				String idNumber = c.getString(columnIdNumber);
				
				String jobsiteName = c.getString(colIndexJobSiteName);
				String costCodeName = c.getString(colIndexCostCodeName);
				Date touchDate = FormatSql.dateTimeFromSql(c, colIndexTouchDate);
				String costCodeType = c.getString(colIndexCostCodeType);

				// Timestamp-type cost codes are not ongoing work, so an employee whose latest
				// event uses one is left out.
				if (costCodeType != null && costCodeType.equals("timestamp")) continue;
				
				EmployeeInfo ei = new EmployeeInfo();
				ei.setEmployeeId(employeeGuid);
				ei.setFirstName(firstName);
				ei.setMiddleName(middleName);
				ei.setLastName(lastName);
				ei.setSuffix(suffix);
				ei.setIdNumber(idNumber);

				// The fourth argument is true only when the cost code is the meal-break constant;
				// the fifth is true when Employee.getMealPolicy finds a policy for this employee.
				KnownEventInfo kei = new KnownEventInfo(ei, jobsiteName, costCodeName, formatRoundTripDate(touchDate), 
									  costCodeGuid.equals(Constants.GUID_COST_CODE_MEAL_BREAK), Employee.getMealPolicy(dc, employeeGuid) != null);
				    
				knownEvents.add(kei);
			}
			while (c.moveToNext());
		} finally {
			c.close();
			dc.close();
		}
		return knownEvents;
        }

	/**
	 * Lists the members of one group that are employees, sorted by the kind-1 sort value; DISTINCT
	 * removes repeated member rows.
	 */
	public static ArrayList<EmployeeInfo> FetchEmployeesInGroup(String groupGuid) {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		try {
			dc.open();

			Context ctx = CoreApplication.getApplicationContext();
			String sql = "SELECT DISTINCT " + getEmployeeQueryColumnNames()
					+ AppSettings.getSortSql(ctx, 1)
					+ " FROM tb_GroupMember g INNER JOIN tb_Employee"
					+ " e ON g.MemberGuid = e.Guid" + " AND g.GroupGuid = "
					+ FormatSql.stringToSql(groupGuid) + " ORDER BY SortValue";
			
			return FetchEmployees(dc, sql);
		} catch (Exception ex) {
			LogFile.e(ex);
			return new ArrayList<EmployeeInfo>();
		} finally {
			dc.close();
		}
	}

	/**
	 * Lists every employee visible through the current user's viewset join, sorted by SortValue.
	 */
	public static ArrayList<EmployeeInfo> FetchEmployeesInViewset() {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		try {
			dc.open();
			Context ctx = CoreApplication.getApplicationContext();
			String sql = "SELECT" + getEmployeeQueryColumnNames() + AppSettings.getSortSql(ctx, 1)
					+ " FROM tb_Employee e" + Misc.getEmployeeViewsetJoin(dc, ctx, "e.Guid") + " ORDER BY SortValue";

			return FetchEmployees(dc, sql);
		} catch (Exception ex) {
			LogFile.e(ex);
			return new ArrayList<EmployeeInfo>();
		} finally {
			dc.close();
		}
	}

	// *************** E Q U I P M E N T p u b l i c | s t a t i c *************************************************************************************************************************

	public static EquipmentDetailsInfo FetchEquipment(String equipmentId) {
		// Loads one equipment record by guid and converts it after closing the context; null when
		// the guid is unknown.
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		dc.open();
		Equipment equipment = (Equipment) dc.fetchEntityWithGuid("Equipment", equipmentId);
		dc.close();
		if (equipment == null) return null;
		return EquipmentDetailsInfo.FromEquipment(equipment); 
	}

	/**
	 * DataContext.getCount takes the entity name, not a table name.
	 */
	public static int FetchEquipmentCount() {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		dc.open();
		int count = dc.getCount("Equipment");
		dc.close();
		return count;
	}

	/**
	 * Group listing for kind 4 (equipment), built the same way as FetchCostCodeGroups.
	 */
	public static ArrayList<GroupInfo> FetchEquipmentGroups() {
		ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
		Cursor c;
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		HashMap<String, Integer> groupCounts = new HashMap<String, Integer>();
		
		if (groupCounts.size() == 0) {
    		c = dc.select("select GroupGuid, count(*) from tb_GroupMember Group By GroupGuid");
    		String groupGuid;
    		Integer count;
        	for(; !c.isAfterLast(); c.moveToNext()) {
        		groupGuid = FormatSql.stringFromSql(c, 0);
        		count = FormatSql.intFromSql(c, 1);
        		groupCounts.put(groupGuid, count);
        	}
        	c.close();
    	}

		StringBuilder sbQuery = new StringBuilder(	"SELECT DISTINCT g.Guid as _id, g.Name, g.Kind, g.ListPosition FROM "
													+ "tb_GroupMember m INNER JOIN tb_Group g ON m.GroupGuid = g.Guid WHERE g.Kind = 4");
		
		String where = Group.getGroupWhereClause(CoreApplication.getApplicationContext(), dc, 4);
		if (where != null) sbQuery.append(" AND " + where);
		sbQuery.append(" ORDER BY g.ListPosition, g.Name");
		
		String netGuid;
		String name;
		c = dc.select(sbQuery.toString());
		while (!c.isAfterLast()) {
			GroupInfo info = new GroupInfo();
			netGuid = FormatSql.stringFromSql(c, 0);
			name = FormatSql.stringFromSql(c, 1);
			if (groupCounts.containsKey(netGuid)) {
				info.setName(name + " (" + groupCounts.get(netGuid) + ")");
				info.setQuantity(groupCounts.get(netGuid));
			} else {
				info.setName(name);
				info.setQuantity(-1);
			}
			info.setGroupId(netGuid);
			info.setName(name);
			groups.add(info);
			c.moveToNext();
		}
		c.close();
		return groups;
	}

	/**
	 * Reads positions 0 to 2 (_id, Name, IdNumber), so the query must start with
	 * getEquipmentQueryColumnNames.
	 */
	private static ArrayList<EquipmentInfo> FetchEquipment(
			DataContext dc, String sql) {

		Cursor c = dc.select(sql.toString());
		if (!c.moveToFirst()) {
			c.close();
			return new ArrayList<EquipmentInfo>();
		}

		ArrayList<EquipmentInfo> equipment = new ArrayList<EquipmentInfo>();
		while (!c.isAfterLast()) {
			EquipmentInfo equip = new EquipmentInfo();

			String equipmentId = FormatSql.stringFromSql(c, 0);
			String equipmentName = FormatSql.stringFromSql(c, 1);
			String equipmentNumber = FormatSql.stringFromSql(c, 2);

			equip.Id = equipmentId;
			equip.Name = equipmentName;
			equip.Number = equipmentNumber;

			equipment.add(equip);

			c.moveToNext();
		}
		c.close();

		return equipment;
	}
	
	/**
	 * Equipment members of one group, joined through tb_GroupMember under alias q so the
	 * q-prefixed column list resolves.
	 */
	public static ArrayList<EquipmentInfo> FetchEquipmentInGroup(String groupGuid) {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		try {
			dc.open();
			
			String sql = "SELECT DISTINCT " + getEquipmentQueryColumnNames()
					+ AppSettings.getSortSql(CoreApplication.getApplicationContext(), 4)
					+ " FROM tb_GroupMember g INNER JOIN tb_Equipment"
					+ " q ON g.MemberGuid = q.Guid" + " AND g.GroupGuid = "
					+ FormatSql.stringToSql(groupGuid) + " ORDER BY SortValue";

			return FetchEquipment(dc, sql);
		} catch (Exception ex) {
			LogFile.e(ex);
			return new ArrayList<EquipmentInfo>();
		} finally {
			dc.close();
		}
	}
    
    // *************** G R O U P p u b l i c | s t a t i c *************************************************************************************************************************************
    
    public static GroupInfo FetchGroup(String groupGuid) {
		// Returns null for an unknown guid; otherwise the group is converted after the context is
		// closed.
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		dc.open();
		Group group = (Group) dc.fetchEntityWithGuid("Group", groupGuid);
		dc.close();
		if (group == null) return null;
		return GroupInfo.FromGroup(group); 
	}

	// *************** L O C A T I O N S p u b l i c | s t a t i c *************************************************************************************************************************

    public static LocationDetailsInfo FetchLocation(String locationId) {
		// Locations in this API are Jobsite entities; the guid is looked up as a Jobsite and
		// converted to LocationDetailsInfo.
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		dc.open();
		Jobsite jobsite = (Jobsite) dc.fetchEntityWithGuid("Jobsite", locationId);
		dc.close();
		if (jobsite == null) return null;
		return LocationDetailsInfo.FromJobsite(jobsite); 
	}

	/**
	 * Counts Jobsite rows, the table behind locations.
	 */
	public static int FetchLocationCount() {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		dc.open();
		int count = dc.getCount("Jobsite");
		dc.close();
		return count;
	}

	/**
	 * Group listing for kind 2 (jobsite groups), built the same way as the other group fetchers.
	 */
	public static ArrayList<GroupInfo> FetchLocationGroups() {
		ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
		Cursor c;
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		HashMap<String, Integer> groupCounts = new HashMap<String, Integer>();
		
		if (groupCounts.size() == 0) {
    		c = dc.select("select GroupGuid, count(*) from tb_GroupMember Group By GroupGuid");
    		String groupGuid;
    		Integer count;
        	for(; !c.isAfterLast(); c.moveToNext()) {
        		groupGuid = FormatSql.stringFromSql(c, 0);
        		count = FormatSql.intFromSql(c, 1);
        		groupCounts.put(groupGuid, count);
        	}
        	c.close();
    	}

		StringBuilder sbQuery = new StringBuilder(	"SELECT DISTINCT g.Guid as _id, g.Name, g.Kind, g.ListPosition FROM "
													+ "tb_GroupMember m INNER JOIN tb_Group g ON m.GroupGuid = g.Guid WHERE g.Kind = 2");
		
		String where = Group.getGroupWhereClause(CoreApplication.getApplicationContext(), dc, 2);
		if (where != null) sbQuery.append(" AND " + where);
		sbQuery.append(" ORDER BY g.ListPosition, g.Name");
		
		String netGuid;
		String name;
		c = dc.select(sbQuery.toString());
		while (!c.isAfterLast()) {
			GroupInfo info = new GroupInfo();
			netGuid = FormatSql.stringFromSql(c, 0);
			name = FormatSql.stringFromSql(c, 1);
			if (groupCounts.containsKey(netGuid)) {
				info.setName(name + " (" + groupCounts.get(netGuid) + ")");
				info.setQuantity(groupCounts.get(netGuid));
			} else {
				info.setName(name);
				info.setQuantity(-1);
			}
			info.setGroupId(netGuid);
			info.setName(name);
			groups.add(info);
			c.moveToNext();
		}
		c.close();
		return groups;
	}
    
    /**
     * Reads only positions 0 to 2 (_id, Name, IdNumber) into each LocationInfo.
     */
    private static ArrayList<LocationInfo> FetchLocations(
			DataContext dc, String sql) {

		Cursor c = dc.select(sql.toString());
		if (!c.moveToFirst()) {
			c.close();
			return new ArrayList<LocationInfo>();
		}

		ArrayList<LocationInfo> locations = new ArrayList<LocationInfo>();
		while (!c.isAfterLast()) {
			LocationInfo loc = new LocationInfo();

			String locationId = FormatSql.stringFromSql(c, 0);
			String locationName = FormatSql.stringFromSql(c, 1);
			String locationNumber = FormatSql.stringFromSql(c, 2);

			loc.Id = locationId;
			loc.Name = locationName;
			loc.Number = locationNumber;

			locations.add(loc);

			c.moveToNext();
		}
		c.close();

		return locations;
	}
    
    /**
     * Jobsite members of one group, sorted by the kind-2 sort value.
     */
    public static ArrayList<LocationInfo> FetchLocationsInGroup(String groupGuid) {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		try {
			dc.open();
			
			String sql = "SELECT DISTINCT " + getLocationQueryColumnNames()
					+ AppSettings.getSortSql(CoreApplication.getApplicationContext(), 2)
					+ " FROM tb_GroupMember g INNER JOIN tb_Jobsite"
					+ " j ON g.MemberGuid = j.Guid" + " AND g.GroupGuid = "
					+ FormatSql.stringToSql(groupGuid) + " ORDER BY SortValue";
					
			return FetchLocations(dc, sql);
		} catch (Exception ex) {
			LogFile.e(ex);
			return new ArrayList<LocationInfo>();
		} finally {
			dc.close();
		}
	}

	/**
	 * Builds an info object for the employee's latest known event. If there is no event, it
	 * returns null right after closing the context.
	 */
	public static KnownEventInfo FetchMostRecentEventForEmployee(String employeeId) {
		KnownEventInfo kei;
		
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		
		KnownEvent ke = KnownEvent.getMostRecentEvent(dc, employeeId, null);
		if (ke == null) {
			dc.close();
			return null;
		}
		
		try {
			dc.open();
			
			Employee employee;
			String jobId = null;
			String jobName = null;
			String ccId = null;
			String ccName = null;
			
			employee = (Employee)dc.fetchEntityWithGuid("Employee", employeeId);
			
			dc.close();
			
			// The jobsite name is formatted through the kind-2 view settings; when the jobsite is
			// missing, both the name and the id stay null.
			if (ke.getJobsiteGuid() != null) {
				Jobsite js = Jobsite.fetchWithGuid(dc, ke.getJobsiteGuid());
				if (js != null) {
					jobName = js.getDescription(AppSettings.getEntityViewSettings(CoreApplication.getApplicationContext(), 2));
					jobId = js.getGuid();
				}
			}
			ccId = ke.getCostCodeGuid();
			// The name is looked up only for real cost codes. For the meal-break and clock-out
			// guids, ccId keeps the guid while ccName stays null, so callers can tell these cases
			// apart by id.
			if ((ke.getCostCodeGuid() != null) && (!ke.getCostCodeGuid().equals(Constants.GUID_COST_CODE_MEAL_BREAK)) && (!ke.getCostCodeGuid().equals(Constants.GUID_CLOCK_OUT))) {
				CostCode c = CostCode.fetchWithGuid(dc, ke.getCostCodeGuid());
				if (c != null) {
					ccName = c.getDescription(AppSettings.getEntityViewSettings(CoreApplication.getApplicationContext(), 3));
				}
			}
			
			// The touch date goes out in the round-trip string form that convertDateFromString can
			// read back.
			kei = new KnownEventInfo(EmployeeInfo.FromEmployee(employee), jobName, jobId, ccName, ccId, formatRoundTripDate(ke.getTouchDate()));
			
		} finally {
			dc.close();
		}
		
		return kei;
	}

	/**
	 * Walks every recent entry for the current user and keeps those that resolve as a CostCode, so
	 * entries of other kinds drop out because no CostCode with that guid exists. The result keeps
	 * the order of the recents list.
	 */
	public static ArrayList<CostCodeInfo> FetchRecentCostCodes() {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		try {
			dc.open();

			ArrayList<CostCodeInfo> codes = new ArrayList<CostCodeInfo>();
			CostCode costCode;
			List<RecentEntity> recents = RecentsHelper.getRecents(AppSettings.getEmployeeGuid(CoreApplication.getApplicationContext()), dc);
			Iterator<RecentEntity> i = recents.iterator();
			while (i.hasNext()) {
				RecentEntity next = i.next();
				@SuppressWarnings("unused")
				int key = next.getEntityType();
				costCode = (CostCode) dc.fetchEntityWithGuid("CostCode", next.getEntityGuid());
				if (costCode != null) codes.add(CostCodeInfo.FromCostCode(costCode));
			}

			return codes;
		} catch (Exception ex) {
			LogFile.e(ex);
			return new ArrayList<CostCodeInfo>();
		} finally {
			dc.close();
		}
	}

	/**
	 * Like FetchRecentCostCodes, but each entry must also pass LocationViewsetIncludesCostCode
	 * with the given employeeGuid. That check opens its own DataContext for every entry.
	 */
	public static ArrayList<CostCodeInfo> FetchRecentCostCodesInViewset(String employeeGuid) {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		try {
			dc.open();
			
			ArrayList<CostCodeInfo> codes = new ArrayList<CostCodeInfo>();
			CostCode costCode;
			List<RecentEntity> recents = RecentsHelper.getRecents(AppSettings.getEmployeeGuid(CoreApplication.getApplicationContext()), dc);
			Iterator<RecentEntity> i = recents.iterator();
			while (i.hasNext()) {
				RecentEntity next = i.next();
				@SuppressWarnings("unused")
				int key = next.getEntityType();
				if (LocationViewsetIncludesCostCode(employeeGuid, next.getEntityGuid())) {
					costCode = (CostCode) dc.fetchEntityWithGuid("CostCode", next.getEntityGuid());
					if (costCode != null) codes.add(CostCodeInfo.FromCostCode(costCode));
				}
			}

			return codes;
		} catch (Exception ex) {
			LogFile.e(ex);
			return new ArrayList<CostCodeInfo>();
		} finally {
			dc.close();
		}		
	}

	/**
	 * Keeps the recent entries that resolve as an Employee, in recents order.
	 */
	public static ArrayList<EmployeeInfo> FetchRecentEmployees() {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		try {
			dc.open();

			ArrayList<EmployeeInfo> employees = new ArrayList<EmployeeInfo>();
			Employee employee;
			List<RecentEntity> recents = RecentsHelper.getRecents(AppSettings.getEmployeeGuid(CoreApplication.getApplicationContext()), dc);
			Iterator<RecentEntity> i = recents.iterator();
			while (i.hasNext()) {
				RecentEntity next = i.next();
				@SuppressWarnings("unused")
				int key = next.getEntityType();
				employee = (Employee) dc.fetchEntityWithGuid("Employee", next.getEntityGuid());
				if (employee != null) employees.add(EmployeeInfo.FromEmployee(employee));
			}

			return employees;
		} catch (Exception ex) {
			LogFile.e(ex);
			return new ArrayList<EmployeeInfo>();
		} finally {
			dc.close();
		}
	}

	/**
	 * Resolves each recent entry by its stored type and returns guid, description and kind,
	 * stopping once maxRecents items are collected. For example, with maxRecents 3 and recents
	 * [employee not in the curtained list, jobsite, cost code, equipment, jobsite], the result is
	 * jobsite, cost code, equipment.
	 */
	public static ArrayList<RecentEntityInfo> FetchRecentEntities(int maxRecents) {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		ArrayList<RecentEntityInfo> entities = new ArrayList<RecentEntityInfo>();
		List<RecentEntity> recents = RecentsHelper.getRecents(AppSettings.getEmployeeGuid(CoreApplication.getApplicationContext()), dc);
		
		// Employee recents are kept only when the guid appears in this list; other kinds are not
		// checked against it.
		ArrayList<String> curtainedEmployeeGuids = DataContext.fetchCurtainedEmployeeGuids(dc, CoreApplication.getApplicationContext());
		
		for (RecentEntity next : recents) {
			
			String entityGuid = null;
			String entityDescription = null;
			int entityKind = 0;
			int entityType = next.getEntityType();
			
			// 1 = employee, 2 = jobsite, 3 = cost code, 4 = equipment
			switch (entityType) {
			case 1:
				if (!curtainedEmployeeGuids.contains(next.getEntityGuid())) continue;
				Employee employee = (Employee)dc.fetchEntityWithGuid("Employee", next.getEntityGuid());
				if (employee == null) continue;
				entityGuid = employee.getGuid();
				entityKind = 1;
				entityDescription = employee.getDescription(AppSettings.getEntityViewSettings(CoreApplication.getApplicationContext(), 1));
				break;
			case 2:
				Jobsite jobsite = (Jobsite)dc.fetchEntityWithGuid("Jobsite", next.getEntityGuid());
				if (jobsite == null) continue;
				entityGuid = jobsite.getGuid();
				entityKind = 2;
				entityDescription = jobsite.getDescription(AppSettings.getEntityViewSettings(CoreApplication.getApplicationContext(), 2));
				break;
			case 3:
				CostCode costCode = (CostCode)dc.fetchEntityWithGuid("CostCode", next.getEntityGuid());
				if (costCode == null) continue;
				entityGuid = costCode.getGuid();
				entityKind = 3;
				entityDescription = costCode.getDescription(AppSettings.getEntityViewSettings(CoreApplication.getApplicationContext(), 3));
				break;
			case 4:
				Equipment equipment = (Equipment)dc.fetchEntityWithGuid("Equipment", next.getEntityGuid());
				if (equipment == null) continue;
				entityGuid = equipment.getGuid();
				entityKind = 4;
				entityDescription = equipment.getDescription(AppSettings.getEntityViewSettings(CoreApplication.getApplicationContext(), 4));
				break;
			}
    		
    		// entityKind stays 0 for a type outside 1 to 4, so such entries are never added.
    		if(entityKind != 0) entities.add(new RecentEntityInfo(entityGuid, entityDescription, entityKind));
    		long count = entities.stream().count();

    		// The test is for equality after each add, so a maxRecents of 0 or less never matches
    		// and every resolvable entry is returned.
    		if (count == maxRecents) break;    		
		}
		
		return entities;
	}
	
	/**
	 * Keeps the recent entries that resolve as Equipment, in recents order.
	 */
	public static ArrayList<EquipmentInfo> FetchRecentEquipment() {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		try {
			dc.open();

			ArrayList<EquipmentInfo> equipment = new ArrayList<EquipmentInfo>();
			Equipment e;
			List<RecentEntity> recents = RecentsHelper.getRecents(AppSettings.getEmployeeGuid(CoreApplication.getApplicationContext()), dc);
			Iterator<RecentEntity> i = recents.iterator();
			while (i.hasNext()) {
				RecentEntity next = i.next();
				@SuppressWarnings("unused")
				int key = next.getEntityType();
				e = (Equipment) dc.fetchEntityWithGuid("Equipment", next.getEntityGuid());
				if (e != null) equipment.add(EquipmentInfo.FromEquipment(e));
			}

			return equipment;
		} catch (Exception ex) {
			LogFile.e(ex);
			return new ArrayList<EquipmentInfo>();
		} finally {
			dc.close();
		}
	}

	/**
	 * Keeps the recent entries that resolve as a Jobsite, converted to LocationInfo.
	 */
	public static ArrayList<LocationInfo> FetchRecentLocations() {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		try {
			dc.open();

			ArrayList<LocationInfo> locations = new ArrayList<LocationInfo>();
			Jobsite jobsite;
			List<RecentEntity> recents = RecentsHelper.getRecents(AppSettings.getEmployeeGuid(CoreApplication.getApplicationContext()), dc);
			Iterator<RecentEntity> i = recents.iterator();
			while (i.hasNext()) {
				RecentEntity next = i.next();
				@SuppressWarnings("unused")
				int key = next.getEntityType();
				jobsite = (Jobsite) dc.fetchEntityWithGuid("Jobsite", next.getEntityGuid());
				if (jobsite != null) locations.add(LocationInfo.FromJobsite(jobsite));
			}

			return locations;
		} catch (Exception ex) {
			LogFile.e(ex);
			return new ArrayList<LocationInfo>();
		} finally {
			dc.close();
		}
	}

	/**
	 * Returns the value stored for one field of one data-type item, as returned by
	 * DataTypeValue.valueWithItemAndFieldGuid.
	 */
	public static String FetchValueForDataTypeItem(String itemGuid, String dataTypeFieldGuid) {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		dc.open();
		String value = DataTypeValue.valueWithItemAndFieldGuid(dc, itemGuid, dataTypeFieldGuid);
		dc.close();
		return value;
	}

	/**
	 * Returns "Name (member count)" for crewGuid only when that group is among those allowed by
	 * the kind-1 group where clause; otherwise it returns null.
	 */
	public static String		GetCrewNameInViewset(String crewGuid) {
		String name = null;
		
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		String groupWhere = Group.getGroupWhereClause(CoreApplication.getApplicationContext(), dc, 1);
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT g.Guid FROM ").append("tb_Group").append(" g");
		
		// With no where clause, every group in tb_Group is a candidate, whatever its kind.
		if (groupWhere != null) sb.append(" WHERE ").append(groupWhere);
		String query = sb.toString();
		
		for (String groupGuid : DataContext.getGuidsForQuery(dc, query, null)) {
			// The match ignores case, so guids differing only in letter case still match; the loop
			// stops after the first match even when the fetch returns null.
			if (!groupGuid.equalsIgnoreCase(crewGuid)) continue;
			Group g = Group.fetchWithGuid(dc, crewGuid);
			if (g != null) {
				name = g.getName() + " (" + g.getMemberGuids().size() + ")";
			}
			break;
		}
		return name;
	}

	/**
	 * Fetches one day of location crumbs for an employee from the cloud service. It returns null
	 * when either argument is null or when any step fails, and a list (possibly empty) on success.
	 */
	public static ArrayList<CrumbInfo>			GetCrumbs(String employeeId, LocalDate day) {
		
		ArrayList<CrumbInfo> crumbs = null;

		if (employeeId == null || day == null) return crumbs;
		
		// The day begins at local midnight and ends a fixed 86,400,000 ms later (24 × 60 × 60 ×
		// 1000).
		Date dayBegin = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
		Date dayEnd = new Date();
		dayEnd.setTime(dayBegin.getTime() + (24* 60 * 60 * 1000));
		
		StringBuffer nrg = new StringBuffer();
		try {
			String request = RequestWriter.getCrumbHistoryXml(CoreApplication.getApplicationContext(), employeeId, dayBegin, dayEnd);
			nrg.append(request);
			
			final String url = AppSettings.getCloudServiceUrl(CoreApplication.getApplicationContext());
	        HttpRequest r = new HttpRequest();
	       
	        final ArrayList<String> responses = new ArrayList<String>();  
	        // The request is asynchronous, and the latch turns it into a blocking call. await has
	        // no timeout, so this method returns only after the callback has run.
	        final CountDownLatch latch = new CountDownLatch(1);
	       
	        // The callback stores the status code first and the body second, which is why they are
	        // read back as index 0 and index 1.
	        r.soapAsync(CoreApplication.getApplicationContext(), url, (code, body) -> {
	                    responses.add(String.valueOf(code));
	                    responses.add(body);
	                    latch.countDown();
	            }, nrg, "SyncXml");

	        latch.await();
	        int errorCode = Integer.parseInt(responses.get(0));
			String response = responses.get(1);
			
			// Any non-zero code is turned into an exception, so it takes the same
			// log-and-return-null path as parse failures.
			if (errorCode != 0) throw new Exception("Http Error");
			CrumbResponseHandler responseHandler = new CrumbResponseHandler();
            responseHandler.parse(response);
	        ArrayList<CrumbHolder> crumbHolders = responseHandler.getCrumbs();
	        
	        CrumbInfo crumb;
	        crumbs = new ArrayList<CrumbInfo>();
	        // Only latitude, longitude and kind are copied from each parsed crumb.
	        for (CrumbHolder h : crumbHolders) {
	        	crumb = new CrumbInfo();
	        	crumb.latitude = h.latitude;
	        	crumb.longitude = h.longitude;
	        	crumb.kind = h.kind;
	        	
	        	crumbs.add(crumb);
	        }
	        new File(response).delete();
	        
		} catch (Exception ex) {
			LogFile.e(ex);
		}
		
		return crumbs;
	}

	/**
	 * Returns the count of crumbs that CrumbStore still holds as unsent.
	 */
	public static int			GetUnsentCrumbCount() {		
		CrumbStore store = new CrumbStore(CoreApplication.getApplicationContext());
		int unsentCount = store.getUnsentCrumbCount();
		
		return unsentCount;
	}

	public static void			HandleSupportCode(String supportCode) {

		// compareTo returning 0 means the strings are equal. Any other code is ignored, and a null
		// code throws.
		if (supportCode.compareTo(SUPPORT_SEND_CRUMBS) == 0) {
			SupportCodeHelper.onSendCrumbs();
			return;
		}
	}

	/**
	 * True when the meal-break count query finds at least one joined row for a visible employee.
	 */
	public static boolean   	HasAtLeastOneEmployeeInViewsetInMealBreakPolicy() {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		dc.open();
		Cursor c = dc.select(getMealBreakQuery(CoreApplication.getApplicationContext(), dc));
		int intFromSql = FormatSql.intFromSql(c, 0);
		c.close();
		dc.close();
		
		if (intFromSql > 0) return true;
		return false;
	}

	/**
	 * Reports whether crumbing is enabled for the current employee, as decided by CrumbService.
	 */
	public static boolean		IsGeoTrakkerEnabled() {		
		boolean crumbingEnabled = CrumbService.isCrumbingEnabledForEmployee(CoreApplication.getApplicationContext());

		return crumbingEnabled;
	}

	/**
	 * Checks the enabled flag first, so this returns false while crumbing is disabled, even if the
	 * engine is running.
	 */
	public static boolean		IsGeoTrakkerEngineRunning() {
		if (!CrumbService.isCrumbingEnabledForEmployee(CoreApplication.getApplicationContext())) return false;
				
		return CoreApplication.getCoreApplication().crumbEngineIsRunning();
	}

	/**
	 * Same rule as EmployeeViewsetIncludesEmployee: the check returns true unless locationGuid has
	 * included entries that leave out id.
	 */
	public static boolean       LocationViewsetIncludesCostCode(String locationGuid, String id) {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		dc.open();
		boolean included = true;
		if (IncludedEntity.entityHasIncluded(dc, locationGuid)) {
			if (!IncludedEntity.entityIncludesEntity(dc, locationGuid, id)) {
				included = false;
			}
		}
		dc.close();
		return included;
	}

	public static void	        PerformClockFor(Fragment f, String locationGuid) {
		// Hands the fragment and jobsite guid to DNHostFragment, which presents the clock-for
		// screen.
		DNHostFragment.presentClockFor(f, locationGuid);
	}

	public static void		    PerformClockIn(Fragment f, String employeeGuid) {
		// Hands the fragment and employee guid to DNHostFragment, which presents the clock-in
		// screen.
		DNHostFragment.presentClockIn(f, employeeGuid);
	}

	public static void			SendJobClockCollectionToSiteHub(String locationGuid, Date touchDate, String employeeGuid, int managedObjectStatus) {
		Context ctx = CoreApplication.getApplicationContext();
		// The event is recorded with the last known accurate location before the send operation is
		// queued, so the queued send has it to deliver.
		SiteHubFeedEvent.addJobClockCollect(	ctx, locationGuid, touchDate, 
												LocationHelper.getLastKnownAccurateLocation(ctx), 
												employeeGuid, managedObjectStatus);
		
		NetworkScheduler.getInstance().addOperation(new SendSiteHubEventsOperation(ctx));
	}

	public static boolean	    ThereAreNonEmptyGroupsWithKind(int kind) {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		// Builds a context without calling open and lets Group.thereAreNonEmptyGroupsWithKind
		// answer for the given kind.
		return Group.thereAreNonEmptyGroupsWithKind(dc, CoreApplication.getApplicationContext(), kind);
	}
	
	/**
	 * Replaces the jobsite's address fields, reusing its Address or creating one with a new guid,
	 * then marks the jobsite modified and not synced before saving. Any exception, including one
	 * from an unknown guid, is logged, and the finally block still closes the context.
	 */
	public static void          UpdateLocationAddress(String locationGuid, String address1, String address2, String city, String state, String zip, Double latitude, Double longitude) {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		
		try {
			dc.open();
			
			Jobsite jobsite = (Jobsite)dc.fetchEntityWithGuid("Jobsite", locationGuid);
			
			Address address;
			if (jobsite.getAddress() == null) {
				address = new Address();
				address.setGuid(Guid.newGuid());
			} else {
				address = jobsite.getAddress();
			}
			Location l = null;
			// A point is set only when both coordinates are given; otherwise the address location
			// is set to null, which clears any earlier point.
			if (latitude != null && longitude != null) {
				l = new Location("Unknown");
				l.setLatitude(latitude);
				l.setLongitude(longitude);
			}
			address.setAddress1(address1);
			address.setAddress2(address2);
			address.setCity(city);
			address.setState(state);
			address.setZip(zip);
			address.setLocation(l);
			jobsite.setAddress(address);
			jobsite.setModifiedDate(Calendar.getInstance().getTime());
			// Flagging the jobsite as not synced is what marks the edited record as pending for
			// sync.
			jobsite.updateStatusNotSynced();
			jobsite.save(dc);
		} catch (Exception ex) {
			LogFile.e(ex);
		} finally {
			dc.close();
		}
		
		return;
	}

	/**
	 * True when the current user's employee record has a meal policy.
	 */
	public static boolean       UserHasMealPolicy() {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		dc.open();
		boolean hasPolicy = Employee.getMealPolicy(dc, AppSettings.getEmployeeGuid(CoreApplication.getApplicationContext())) != null;
		dc.close();
		return hasPolicy;
	}

	/**
	 * Creates an expense as a data-type item created by the current user, then stores each field
	 * as a separate value keyed by a field guid. The same field guids are used by fetchExpenses
	 * and updateUnsentExpense. The method always returns true.
	 */
	public static boolean       addNewExpense(ExpenseInfo expense) {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		
		BasicEntity be = DataTypeItem.insertNew(dc, Constants.GUID_DATA_TYPE_EXPENSE_USAGE, AppSettings.getEmployeeGuid(CoreApplication.getApplicationContext()), null, LocationHelper.getLastKnownAccurateLocation(CoreApplication.getApplicationContext()));

		// The date text is parsed and rewritten with Misc.formatDateForXml before it is stored, so
		// the stored form differs from the input string.
		Date d = convertDateFromString(expense.date);
		String gmtDate = Misc.formatDateForXml(d);
		DataTypeValue.insertOrUpdate(dc, be.getGuid(), "465D22BC-550E-46E6-A1E6-9C8BCD241A33", gmtDate);
		
		DataTypeValue.insertOrUpdate(dc, be.getGuid(), "F2101373-EC0D-49BA-B8A5-D314C5A63A91", expense.amount);
		
		// Comments are skipped only when they equal ""; a null comment is not equal to "", so it
		// still goes to insertOrUpdate.
		if(!"".equals(expense.comments))
			DataTypeValue.insertOrUpdate(dc, be.getGuid(), "784E1DC2-446F-4CBD-8E8E-61C7BD5C7E2B", expense.comments);
		
		DataTypeValue.insertOrUpdate(dc, be.getGuid(), "A5F1505D-4E1D-4913-825A-531B2FBF8152", expense.employeeId);
		
		// A non-empty location id also creates a feed event and queues a send. Without one, the
		// expense stays local with no location value.
		if(!"".equals(expense.locationId)){
			DataTypeValue.insertOrUpdate(dc, be.getGuid(), "9CF43C9F-3F66-4499-A5DA-108D7D326CBC", expense.locationId);
			
			String amount = expense.amount;
			try {
				// The feed shows the amount as short currency; if the amount doesn't parse as a
				// number, the raw text is sent instead and the error is logged.
				amount = Misc.formatCurrencyShort(Double.parseDouble(amount));
			} catch (Exception ex) {
				LogFile.e(ex);
			}
			
			SiteHubFeedEvent.addExpenseCreate(	CoreApplication.getApplicationContext(), expense.locationId, new Date(),
												LocationHelper
												.getLastKnownAccurateLocation(CoreApplication.getApplicationContext()),
												expense.employeeId,
												amount,
												expense.typeId);
			
			NetworkScheduler.getInstance().addOperation(new SendSiteHubEventsOperation(CoreApplication.getApplicationContext()));
		}
		
		DataTypeValue.insertOrUpdate(dc, be.getGuid(), "3510A2A5-5680-4E08-8203-FF8F0751E3B3", expense.typeId);
		
		return true;
	}

	/**
	 * Saves a field note with its photos and recordings, returning false for null input or when
	 * any media file fails to load. Media is read before the insert, so a failure leaves no
	 * partial note.
	 */
	public static boolean       addNewFieldNote(FieldNoteInfo fieldNote) {
		
		if (fieldNote == null) return false;
		
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		dc.open();
		
		Location location = LocationHelper.getLastKnownAccurateLocation(CoreApplication.getApplicationContext());
		String employeeGuid = AppSettings.getEmployeeGuid(CoreApplication.getApplicationContext());
		
		ArrayList<Media> photos = new ArrayList<Media>();
		if (fieldNote.photoPaths.stream().count() > 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// As in AddEmployee, the decoder gets a 32 KB scratch buffer, here shared by all
			// photos.
			options.inTempStorage = new byte[32 * 1024];
			
			for (String fn : fieldNote.photoPaths) {
				Bitmap bmp = BitmapFactory.decodeFile(fn, options);
				 if (bmp == null) {
		    			LogFile.e("DNDS:addNewFieldNote: decoded bitmap file image was null");
		    			return false;
		    		}
				 // Resize image file.
				 Bitmap inexactBmp = ImageUtil.resizeBitmapForFieldNotePhoto(bmp);
				 
				 // Media kind 2 = photo
				 Media m = new Media(Guid.newGuid(), 2, 	ImageUtil.encodeBitmapForInternalStorage(inexactBmp), 
						 																		null, 						new Date());
				 photos.add(m);
			}
		}
		
		ArrayList<Media> recordings = new ArrayList<Media>();
		if (fieldNote.recordingPaths.stream().count() > 0) {
			for (String rp : fieldNote.recordingPaths) {
				try {
					File audioFile = new File(rp);
					// The file length is cast to int, and the whole file is read into one array of
					// that size.
					int size = (int) audioFile.length();
					byte[] audioBytes = new byte[size];
					
					 BufferedInputStream buf = new BufferedInputStream(Files.newInputStream(audioFile.toPath()));
					 buf.read(audioBytes, 0, size);
					 buf.close();
					
					// Media kind 1 = audio
					Media m = new Media(Guid.newGuid(), 1, audioBytes, null, new Date());
					recordings.add(m);
				} catch (Exception ex) {
					LogFile.e(ex);
					return false;
				}
			}
		}
		
		FieldNote.insertNew(dc, employeeGuid, fieldNote.entityId, fieldNote.kind, fieldNote.note, location, photos, recordings);
		
		// Send if associated with a location.
		if (fieldNote.kind.intValue() == 2) {
			// Create SH item and add to update task.
			byte[] photoData = null;
			if (photos.size() > 0) photoData = photos.get(0).getData();
			SiteHubFeedEvent.addFieldNote(CoreApplication.getApplicationContext(), fieldNote.entityId, new Date(), location, employeeGuid, fieldNote.note, photoData);
			
			NetworkScheduler.getInstance().addOperation(new SendSiteHubEventsOperation(CoreApplication.getApplicationContext()));
    	}
		
		dc.close();
		
		return true;
	}
	
	/**
	 * Asks the network for the current time on a single worker thread and waits at most 3 seconds.
	 * If no time comes back, it returns true and gives the device the benefit of the doubt.
	 */
	public static boolean       compareNetworkTime(int maxDiffMinutes) {
		
		GetNetworkTimeAsync task = new GetNetworkTimeAsync(CoreApplication.getApplicationContext());
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(task);
		executor.shutdown();
		try {
		    // After the timeout, shutdownNow interrupts the worker; task.getResult is read either
		    // way and may be null.
		    if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
		        executor.shutdownNow();
		    } 
		} catch (InterruptedException e) {
			LogFile.e("DNDS:compareNetworkTime:" + e);
		}
		
		Date networkDate = task.getResult();
		if (networkDate != null) {
			Date deviceDate = Date.from(Instant.now());
			long diff = networkDate.getTime() - deviceDate.getTime();
			TimeUnit tu = TimeUnit.MINUTES;
			// TimeUnit.convert truncates toward zero. With maxDiffMinutes 5, a 359,999 ms lead (5
			// min 59.999 s) becomes 5 and passes, while 360,000 ms becomes 6 and fails.
			long diffMinutes = tu.convert(diff, TimeUnit.MILLISECONDS);
	
			if ( (diffMinutes < -maxDiffMinutes) || (diffMinutes > maxDiffMinutes) ) return false;			
		}
		return true;
	}

	// *********** D A T E s T U F F *************************************************************************************************************************************************

	public static Date			convertDateFromString(String dateInString) {
		
		// Parses in the device's default time zone with no offset in the pattern; a null argument
		// throws before parsing.
		Date date;
		
		// The seven-digit fraction counts ticks of 100 ns, as formatRoundTripDate writes it, so
		// only its first three digits, the milliseconds, are read.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");
		
		try {
 
			// The regex keeps the first three fraction digits, so ".1234567" becomes ".123" and is
			// read as 123 ms. Untrimmed, the seven digits would be read as 1,234,567 ms, about
			// 20.6 minutes.
			date = formatter.parse(dateInString.replaceFirst("(\\.\\d{3})\\d+", "$1"));
			return date;
 
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}
	
	// *************** E X P E N S E s *******************************************************************************************************************************************************************
	
	public static boolean       deleteUnsentExpense(String expenseGuid) {
		// Removes the item through DataTypeItem.remove and reports true without checking whether
		// the guid existed.
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		DataTypeItem.remove(dc, expenseGuid);
		return true;
	}
	
	/**
	 * Never returns null: when no row matches, the caller gets a new, blank ExpenseInfo.
	 */
	public static ExpenseInfo   fetchExpense(String expenseGuid) {
		ArrayList<ExpenseInfo> expenses = fetchExpenses(expenseGuid);
		long count = expenses.stream().count();
		return ((count > 0) ? expenses.get(0) : new ExpenseInfo());
	}
	
	/**
	 * Expense types are the data-type items that have a value for the type-name field; that value
	 * is both the display name and, lowercased, the sort key. Position 0 is the item guid and
	 * position 1 the name.
	 */
	public static ArrayList<ExpenseTypeInfo> fetchExpenseTypes() {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		
		ArrayList<ExpenseTypeInfo> expenseTypes = new ArrayList<ExpenseTypeInfo>();
		
		String fGuid = FormatSql.stringToSql("E7D49417-11EB-460D-9638-28C5B0860C6A");
		String where = " WHERE et.DataTypeFieldGuid=" + FormatSql.stringToSql("8B0D2A3E-8369-4783-A69A-67FDD07468FA");
		String sql = "SELECT et.DataTypeItemGuid"
				+ " as _id, et.Value"
				+ ", etn.Value, LOWER(et.Value) AS SortValue"
				+ " FROM tb_DataTypeValue et LEFT OUTER JOIN tb_DataTypeValue etn ON"
				+ " et.DataTypeItemGuid = etn.DataTypeItemGuid AND etn.DataTypeFieldGuid = " + fGuid
				+ where + " ORDER BY SortValue";
		
		Cursor c = dc.select(sql);
		
		while(!c.isAfterLast()){
			ExpenseTypeInfo et = new ExpenseTypeInfo();
			et.id = FormatSql.stringFromSql(c, 0);
			et.name = FormatSql.stringFromSql(c, 1);
			expenseTypes.add(et);
			c.moveToNext();
		}
		
		c.close();
		return expenseTypes;
	}
	
	public static ArrayList<ExpenseInfo> fetchExpenses() {
		// The empty string means "no guid filter" to the private overload.
		return fetchExpenses("");
	}
	
	/**
	 * Returns one ExpenseInfo per usage item that has both an amount value and a date value,
	 * newest date first. The other fields come from left outer joins, so a missing one comes back
	 * null instead of dropping the row.
	 */
	private static ArrayList<ExpenseInfo> fetchExpenses(String expenseGuid) {
		
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		
		ArrayList<ExpenseInfo> expenses = new ArrayList<ExpenseInfo>();
		StringBuilder sb = new StringBuilder();
		// The type name takes two hops: the usage's type-guid value points at a type item, and
		// that item's name-field value is read.
		sb.append("SELECT usage.Guid"
				+ ", usage.Status"
				+ ", valueExpenseDate.Value"
				+ ", valueAmount.Value"
				+ ", jobsite.Name"
				+ ", valueExpenseTypeName.Value"
				+ ", employee.Guid"
				+ ", valueComments.Value"
				+ ", jobsite.Guid"
				+ ", valueExpenseTypeName.DataTypeItemGuid"
				+ " FROM tb_DataTypeItem usage INNER JOIN tb_DataTypeValue valueAmount ON usage.Guid = valueAmount.DataTypeItemGuid INNER JOIN tb_DataTypeValue valueExpenseDate ON usage.Guid = valueExpenseDate.DataTypeItemGuid" 
				+ " LEFT OUTER JOIN tb_DataTypeValue valueJobsite ON (valueJobsite.DataTypeFieldGuid='9CF43C9F-3F66-4499-A5DA-108D7D326CBC' AND valueJobsite.DataTypeItemGuid = usage.Guid)"
				+ " LEFT OUTER JOIN tb_Jobsite jobsite ON valueJobsite.Value = jobsite.Guid"
				+ " LEFT OUTER JOIN tb_DataTypeValue valueEmployee ON (valueEmployee.DataTypeFieldGuid='A5F1505D-4E1D-4913-825A-531B2FBF8152' AND valueEmployee.DataTypeItemGuid = usage.Guid)"
				+ " LEFT OUTER JOIN tb_Employee employee ON valueEmployee.Value = employee.Guid"
				+ " LEFT OUTER JOIN tb_DataTypeValue valueExpenseTypeGuid ON (valueExpenseTypeGuid.DataTypeFieldGuid='3510A2A5-5680-4E08-8203-FF8F0751E3B3' AND valueExpenseTypeGuid.DataTypeItemGuid = usage.Guid)"
				+ " LEFT OUTER JOIN tb_DataTypeValue valueComments ON (valueComments.DataTypeFieldGuid='784E1DC2-446F-4CBD-8E8E-61C7BD5C7E2B' AND valueComments.DataTypeItemGuid = usage.Guid)"
				+ " LEFT OUTER JOIN tb_DataTypeValue valueExpenseTypeName ON (valueExpenseTypeName.DataTypeFieldGuid='8B0D2A3E-8369-4783-A69A-67FDD07468FA' AND valueExpenseTypeName.DataTypeItemGuid = valueExpenseTypeGuid.Value)"
				);
		
		// Must check to see if the creating employee gets filtered out by a viewset
		sb.append(Misc.getEmployeeViewsetJoin(dc, CoreApplication.getApplicationContext(), "usage.CreatedByGuid"));
		
		// These conditions turn the two inner joins into "has an amount and has a date" filters
		// for the usage item.
		sb.append(" WHERE valueAmount.DataTypeFieldGuid = 'F2101373-EC0D-49BA-B8A5-D314C5A63A91'" 
				+ " AND  valueExpenseDate.DataTypeFieldGuid = '465D22BC-550E-46E6-A1E6-9C8BCD241A33'");
		
		// Single quotes in the guid are doubled so the value stays inside its SQL string literal.
		if(!"".equals(expenseGuid))
			sb.append(" AND usage.Guid = '" + String.valueOf(expenseGuid).replace("'", "''") + "'");
				
		// The dates are ordered as stored strings, so the ordering is by text, not by parsed time.
		sb.append(" ORDER BY valueExpenseDate.Value DESC");
		
		Cursor c = dc.select(sb.toString()); 
		
		while(!c.isAfterLast()){
			ExpenseInfo expense = new ExpenseInfo();
			// The select positions are not in field order: 6 is the employee guid, 7 the comments,
			// 8 the jobsite guid and 9 the type guid.
			expense.guid = FormatSql.stringFromSql(c, 0);
			// The status code is turned into sent = not isNotSynced.
			expense.sent = !ManagedObject.isNotSynced(FormatSql.intFromSql(c, 1));
			expense.date = FormatSql.stringFromSql(c, 2);
			expense.amount = FormatSql.stringFromSql(c, 3);
			expense.locationName = FormatSql.stringFromSql(c, 4);
			expense.locationId = FormatSql.stringFromSql(c, 8);
			expense.typeName = FormatSql.stringFromSql(c, 5);
			expense.typeId = FormatSql.stringFromSql(c, 9);
			expense.comments = FormatSql.stringFromSql(c, 7);
			expense.employeeId = FormatSql.stringFromSql(c, 6);
			// The employee is fetched once per row to build a display name with the kind-1 view
			// settings; if no employee is found, the name stays unset.
			Employee e = Employee.fetchWithGuid(dc, expense.employeeId);
			if (e != null) expense.employeeName = e.getDescription(AppSettings.getEntityViewSettings(CoreApplication.getApplicationContext(), 1));
			
			expenses.add(expense);
			c.moveToNext();
		}
		
		c.close();
		return expenses;
	}	
   
	
	// *************** F I E L D N O T E s *******************************************************************************************************************************************
	
	public static ArrayList<FieldNoteInfo> fetchFieldNotes() {
		// Gathers field notes attached to employees, jobsites, cost codes and equipment with one
		// UNION query, newest first, then adds each note's photos and recordings as Base64
		// strings.
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		ArrayList<FieldNoteInfo> fieldNoteInfos = new ArrayList<FieldNoteInfo>();
		StringBuffer sb = new StringBuffer();
		// Each UNION branch must return the same 11 columns, so branches fill unused name slots
		// with '' aliases. Positions 5 to 9 therefore mean different things depending on the note
		// kind.
		sb.append("SELECT f.Status"
				+ ", f.Comments"
				+ ", f.Guid AS _id"
				+ ", f.Kind"
				+ ", f.CreatedDate"
				+ ", e.FirstName"
				+ ", e.MiddleName"
				+ ", e.LastName"
				+ ", e.Suffix"
				+ ", e.IdNumber"
				+ ", f.AssocGuid"
				+ " FROM tb_FieldNote f"
				+ " INNER JOIN tb_Employee e ON f.AssocGuid = e.Guid");
		
			// Filter out notes whose creator is outside the viewset
			sb.append(Misc.getEmployeeViewsetJoin(dc, CoreApplication.getApplicationContext(), "f.CreatedByGuid"));
			
			// Each branch is its own SELECT, so the viewset join has to be appended to each one
			// separately. UNION also drops rows that are identical across all 11 columns.
			sb.append(" UNION SELECT f.Status"
						+ ", f.Comments"
						+ ", f.Guid AS _id"
						+ ", f.Kind"
						+ ", f.CreatedDate"
						+ ", j.Name"
						+ ", '' AS Dummy1"
						+ ", '' AS Dummy2"
						+ ", '' AS Dummy3"
						+ ", j.IdNumber"
						+ ", '' AS Dummy4"
						+ " FROM tb_FieldNote f"
						+ " INNER JOIN tb_Jobsite j ON f.AssocGuid = j.Guid");
				
				// Filter out notes whose creator is outside the viewset
				sb.append(Misc.getEmployeeViewsetJoin(dc, CoreApplication.getApplicationContext(), "f.CreatedByGuid"));
				
				sb.append(" UNION SELECT f.Status"
						+ ", f.Comments"
						+ ", f.Guid AS _id"
						+ ", f.Kind"
						+ ", f.CreatedDate"
						+ ", a.Name"
						+ ", a.NameSpanish"
						+ ", a.E5 AS Dummy2"
						+ ", '' AS Dummy3"
						+ ", a.IdNumber"
						+ ", '' AS Dummy4"
						+ " FROM tb_FieldNote f"
						+ " INNER JOIN tb_CostCode a ON f.AssocGuid = a.Guid");
				
				// Filter out notes whose creator is outside the viewset
				sb.append(Misc.getEmployeeViewsetJoin(dc, CoreApplication.getApplicationContext(), "f.CreatedByGuid"));
				
				sb.append(" UNION SELECT f.Status"
						+ ", f.Comments"
						+ ", f.Guid AS _id"
						+ ", f.Kind"
						+ ", f.CreatedDate"
						+ ", e.Name"
						+ ", '' AS Dummy1"
						+ ", '' AS Dummy2"
						+ ", '' AS Dummy3"
						+ ", e.IdNumber"
						+ ", '' AS Dummy4"
						+ " FROM tb_FieldNote f"
						+ " INNER JOIN tb_Equipment e ON f.AssocGuid = e.Guid");
				
				// Filter out notes whose creator is outside the viewset
				sb.append(Misc.getEmployeeViewsetJoin(dc, CoreApplication.getApplicationContext(), "f.CreatedByGuid"));
				// This ORDER BY comes after the last branch and applies to the combined result.
				sb.append(" ORDER BY f.CreatedDate DESC");

				Cursor c = dc.select(sb.toString()); 
		
		while(!c.isAfterLast()){
			FieldNoteInfo fieldNote = new FieldNoteInfo();
			fieldNote.photosBase64 = new ArrayList<String>();
			fieldNote.recordingsBase64 = new ArrayList<String>();
			fieldNote.sent = !ManagedObject.isNotSynced(FormatSql.intFromSql(c, 0));
			fieldNote.note = FormatSql.stringFromSql(c, 1);
			fieldNote.id = FormatSql.stringFromSql(c, 2);
			fieldNote.kind = FormatSql.intFromSql(c, 3);
			fieldNote.createdDateTime = formatRoundTripDate(FormatSql.dateTimeFromSql(c, 4));
			fieldNote.entityId = FormatSql.stringFromSql(c, 10);
			
			// The kind chooses how positions 5 to 9 are read. Kinds 1 to 4 match the branch order
			// above, and any other kind leaves entityName unset.
			switch (fieldNote.kind) {
				case 1:
					String empFirstName = FormatSql.stringFromSql(c, 5);
					String empMiddleName = FormatSql.stringFromSql(c, 6);
					String empLastName = FormatSql.stringFromSql(c,  7);
					String empSuffix = FormatSql.stringFromSql(c, 8);
					String empIdNumber = FormatSql.stringFromSql(c, 9);
					
					// formatForList returns an array, and only its first element is used as the
					// display name.
					fieldNote.entityName = Employee.formatForList(AppSettings.getEntityViewSettings(CoreApplication.getApplicationContext(), 1), 
																						empFirstName, empMiddleName, empLastName, empSuffix, empIdNumber)[0];
					break;
				case 2:
					String jobName = FormatSql.stringFromSql(c, 5);
					String jobIdNumber = FormatSql.stringFromSql(c, 9);
					
					fieldNote.entityName = Jobsite.formatForList(AppSettings.getEntityViewSettings(CoreApplication.getApplicationContext(), 2), 
																				     jobName, jobIdNumber)[0];
					break;
				case 3:
					String costCodeFirstName = FormatSql.stringFromSql(c, 5);
					String costCodeMiddleName = FormatSql.stringFromSql(c, 6);
					String costCodeLastName = FormatSql.stringFromSql(c,  7);
					String costCodeIdNumber = FormatSql.stringFromSql(c, 9);
					
					fieldNote.entityName = CostCode.formatForList(AppSettings.getEntityViewSettings(CoreApplication.getApplicationContext(), 3), 
																						costCodeFirstName, costCodeMiddleName, costCodeLastName, costCodeIdNumber)[0];
					break;
				case 4:
					String equipFirstName = FormatSql.stringFromSql(c, 5);
					String equipIdNumber = FormatSql.stringFromSql(c, 9);
					
					fieldNote.entityName = Equipment.formatForList(AppSettings.getEntityViewSettings(CoreApplication.getApplicationContext(), 4), 
																						equipFirstName, equipIdNumber)[0];
					break;
				default:
			}
			
			// Media kind 2 = photo, 1 = audio
			ArrayList<Media> photos = Media.get(dc, fieldNote.id, 2);
			if (photos != null && photos.size() > 0) {
				// This uses the standard java.util.Base64 encoder, not the app's own Base64 class
				// imported above.
				for (Media p : photos) fieldNote.photosBase64.add(java.util.Base64.getEncoder().encodeToString(p.getData()));
			}
			
			ArrayList<Media> recordings = Media.get(dc, fieldNote.id, 1);
			if (recordings != null && recordings.size() > 0) {
				for (Media r : recordings) fieldNote.recordingsBase64.add(java.util.Base64.getEncoder().encodeToString(r.getData()));
			}
			
			fieldNoteInfos.add(fieldNote);
			
			c.moveToNext();
		}
		
		
		c.close();
		return fieldNoteInfos;
	}
	
	// *************** A S S I G N e d D e v i c e | S T U F F *******************************************************************************************************************************
	
	public static ArrayList<String>				fetchGuidsWithActiveAssignments() {
		// Returns whatever AssignedDevice.getGuidsWithActiveAssignments finds for a new, unopened
		// context.
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		ArrayList<String> entityGuids = AssignedDevice.getGuidsWithActiveAssignments(dc);
		return entityGuids;
	}
	
	/**
	 * Lists every device row for the employee, with serial, issue date and cost code. The query
	 * has no ReturnedDate condition, so returned devices are included too. An exception is logged,
	 * and whatever was collected up to that point is returned.
	 */
	public static ArrayList<KeytabInfo>			fetchKeytabsForEmployee(String employeeGuid) {
		ArrayList<KeytabInfo> deviceInfos = new ArrayList<KeytabInfo>();
		
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		try {
			// The bridge's keytab-set updater is re-initialised as a side effect before the query
			// runs.
			DNBridgeHolder.getBridge().initKeytabSetUpdater();
			Cursor c = dc.select("SELECT SerialNumber, IssuedDate, CostCodeGuid"
												+ " FROM tb_AssignedDevice"
												+ " WHERE EntityGuid = " + FormatSql.stringToSql(employeeGuid));
			while (!c.isAfterLast()) {
				KeytabInfo info = new KeytabInfo();
				info.setSerial(FormatSql.stringFromSql(c, 0));
				info.setIssued(formatRoundTripDate(FormatSql.dateTimeFromSql(c, 1)));
				info.setCostCodeGuid(FormatSql.stringFromSql(c, 2));
				deviceInfos.add(info);
				c.moveToNext();
			}
			c.close();
		} catch (Exception e) {
			LogFile.e(e);
		}
		
		
		return deviceInfos;
	}
	
	public static String						formatRoundTripDate(Date dt) {
		// Formats in the device's default time zone and writes no offset; the literal '0000' pads
		// the three millisecond digits out to seven.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'0000'");
        // The seven-digit fraction counts ticks of 100 ns, so 45 ms appears as 0450000.
        // convertDateFromString reads the same form back.
        return format.format(dt);
	}
	
	/**
	 * Counts joined rows for visible employees whose E6 value names a policy group that has a meal
	 * policy. Employees without one drop out of the inner joins, and an employee whose group has
	 * several meal policies is counted once per policy.
	 */
	private static String				getMealBreakQuery(Context ctx, DataContext dc) {
		String query = "SELECT COUNT(*) FROM tb_Employee e" + Misc.getEmployeeViewsetJoin(dc, ctx, "e.Guid")
						+ " INNER JOIN tb_PolicyGroup pg ON pg.Guid = e.E6"
						+ " INNER JOIN tb_MealPolicy mp ON mp.PolicyGroupGuid = pg.Guid";
				
				return query;
	}
		
	/**
	 * Rebuilds the bridge's job-clock list in three steps: init, one add per unreturned device
	 * assigned to a jobsite, then commit. If anything throws, the error is logged and the commit
	 * is skipped.
	 */
	public static void							updateJobClocks(Context ctx, DataContext dc) {
		try {
			DNBridgeHolder.getBridge().initJobClocksUpdater();
			Cursor c;
			
			StringBuilder sb = new StringBuilder("SELECT DISTINCT ");
			sb.append("a.").append("SerialNumber").append(", ");
			sb.append("a.").append("IssuedDate").append(", ");
			sb.append("s.").append("Guid").append(", ");
			sb.append("s.").append("Name").append(", ");
			sb.append("s.").append("IdNumber").append(", ");
			sb.append("s.").append("Flags");
			sb.append(" FROM ").append("tb_AssignedDevice").append(" a ");
			sb.append("INNER JOIN ").append("tb_Jobsite").append(" s ON a.").append("EntityGuid").append(" = s.").append("Guid").append(" ");
			// ReturnedDate IS NULL keeps only devices still out.
			sb.append("WHERE ").append("ReturnedDate").append(" IS NULL");

			c = dc.select(sb.toString());			
			while (!c.isAfterLast()) {
				String serial = FormatSql.stringFromSql(c, 0);
				Date issuedDate = FormatSql.dateTimeFromSql(c, 1);
				String locationGuid = FormatSql.stringFromSql(c, 2);
				String locationName = FormatSql.stringFromSql(c, 3);
				String locationIdNumber = FormatSql.stringFromSql(c, 4);
				
				EntityViewSettings evs = AppSettings.getEntityViewSettings(ctx, 2);
				// The description uses the kind-2 view settings and the issue date uses the
				// round-trip string form.
				DNBridgeHolder.getBridge().jobClocksUpdaterAdd(locationGuid, Jobsite.getDescription(evs, locationName, locationIdNumber), formatRoundTripDate(issuedDate), serial);
				c.moveToNext();
			}
			c.close();
			DNBridgeHolder.getBridge().jobClocksUpdaterCommit();
		} catch (Exception e) {
			LogFile.e(e);
		}
	}
	
	/**
	 * Same init, add, commit cycle as updateJobClocks, but for unreturned devices assigned to
	 * employees, described with the kind-1 view settings.
	 */
	public static void							updateKeytabSets(Context ctx, DataContext dc) {
		try {
			DNBridgeHolder.getBridge().initKeytabSetUpdater();
			Cursor c;
			
			StringBuilder sb = new StringBuilder("SELECT DISTINCT ");
			sb.append("a.").append("SerialNumber").append(", ");
			sb.append("a.").append("IssuedDate").append(", ");
			sb.append("e.").append("Guid").append(", ");
			sb.append("e.").append("FirstName").append(", ");
			sb.append("e.").append("MiddleName").append(", ");
			sb.append("e.").append("LastName").append(", ");
			sb.append("e.").append("Suffix").append(", ");
			sb.append("e.").append("IdNumber");
			sb.append(" FROM ").append("tb_AssignedDevice").append(" a ");
			sb.append("INNER JOIN ").append("tb_Employee").append(" e ON a.").append("EntityGuid").append(" = e.").append("Guid").append(" ");
			sb.append("WHERE ").append("ReturnedDate").append(" IS NULL");

			c = dc.select(sb.toString());			
			while (!c.isAfterLast()) {
				String serial = FormatSql.stringFromSql(c, 0);
				Date issuedDate = FormatSql.dateTimeFromSql(c, 1);
				String employeeGuid = FormatSql.stringFromSql(c, 2);
				String firstName = FormatSql.stringFromSql(c, 3);
				String middleName = FormatSql.stringFromSql(c, 4);
				String lastName = FormatSql.stringFromSql(c, 5);
				String suffix = FormatSql.stringFromSql(c, 6);
				String idNumber = FormatSql.stringFromSql(c, 7);
				
				EntityViewSettings evs = AppSettings.getEntityViewSettings(ctx, 1);
				DNBridgeHolder.getBridge().keytabSetUpdaterAdd(Employee.getDescription(evs, firstName, middleName, lastName, suffix, idNumber), serial, formatRoundTripDate(issuedDate), employeeGuid);
				c.moveToNext();
			}
			c.close();
			DNBridgeHolder.getBridge().keytabSetUpdaterCommit();
		} catch (Exception e) {
			LogFile.e(e);
		}
	}
    
    /**
     * Overwrites every stored field of an existing expense, including empty comments and location.
     * Unlike addNewExpense, it creates no feed event and queues no send, and it always returns
     * true.
     */
    public static boolean		updateUnsentExpense(ExpenseInfo expense) {
    	DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		
		BasicEntity be = DataTypeItem.fetchWithGuid(dc, expense.guid);

		// The date goes through the same parse-and-reformat as addNewExpense, so an unparsable
		// date throws here.
		Date d = convertDateFromString(expense.date);
		String gmtDate = Misc.formatDateForXml(d);
		DataTypeValue.insertOrUpdate(dc, be.getGuid(), "465D22BC-550E-46E6-A1E6-9C8BCD241A33", gmtDate);
	
		DataTypeValue.insertOrUpdate(dc, be.getGuid(), "A5F1505D-4E1D-4913-825A-531B2FBF8152", expense.employeeId);
		DataTypeValue.insertOrUpdate(dc, be.getGuid(), "9CF43C9F-3F66-4499-A5DA-108D7D326CBC", expense.locationId);
		DataTypeValue.insertOrUpdate(dc, be.getGuid(), "3510A2A5-5680-4E08-8203-FF8F0751E3B3", expense.typeId);
		DataTypeValue.insertOrUpdate(dc, be.getGuid(), "F2101373-EC0D-49BA-B8A5-D314C5A63A91", expense.amount);
		DataTypeValue.insertOrUpdate(dc, be.getGuid(), "784E1DC2-446F-4CBD-8E8E-61C7BD5C7E2B", expense.comments);
		
		return true;
	}
	
	/**
	 * Same check as the no-argument UserHasMealPolicy, but for a given employee guid.
	 */
	public static boolean       UserHasMealPolicy(String employeeGuid) {
		DataContext dc = new DataContext(CoreApplication.getApplicationContext());
		dc.open();
		boolean hasPolicy = Employee.getMealPolicy(dc, employeeGuid) != null;
		dc.close();
		return hasPolicy;
	}

	/**
	 * FetchCostCodes reads these columns by position, so their order is part of the contract. The
	 * alias a must match the FROM clause of every caller.
	 */
	private static String getCostCodeQueryColumnNames() {
		String c =	" a.Guid as _id,"
				+
					" a.Name,"
				+ 
					" a.IdNumber,"
				+ 
					" a.E6";
		return c;
	}

	/**
	 * The aliases matter: FetchEmployees and FetchEmployeesClockedInWithMealBreak find these
	 * columns by name. Callers must alias tb_Employee as e.
	 */
	private static String getEmployeeQueryColumnNames() {
		String c =	" e.Guid as _id,"
							+
								" e.FirstName as FirstName,"
							+ 
								" e.MiddleName as MiddleName,"
							+ 
								" e.LastName as LastName,"
							+ 
								" e.Suffix as Suffix,"
							+ 
								" e.IdNumber as IdNumber,"
							+ 
								" e.EntryMethod as EntryMethod";

		return c;
	}
	
	/**
	 * Positional reads in FetchEquipment rely on this order; callers alias tb_Equipment as q.
	 */
	private static String getEquipmentQueryColumnNames() {
		String c =	" q.Guid as _id,"
				+
					" q.Name,"
				+ 
					" q.IdNumber";

		return c;
	}
	
	/**
	 * The first three columns feed FetchLocations by position; callers alias tb_Jobsite as j.
	 */
	private static String getLocationQueryColumnNames() {
		String c =	" j.Guid as _id,"
				+
					" j.Name,"
				+
					" j.IdNumber,"
				+
					" j.Latitude,"
				+
					" j.Longitude,"
				+
					" j.Radius";

		return c;
	}
}
