/*
 * Turns raw site-feed records into display rows for a feed list. populate walks the incoming
 * records, picks a builder by exact event-type string and appends the built row to _items; records
 * with any other type produce no row. Each builder gives the record's generic custom fields a
 * per-type meaning. It resolves the employee, and for clock events the cost code or group, through
 * the data context, then sets message, initials, initials colour and a relative time string. Rows
 * pile up across populate calls until clear is called.
 */
package com.taldavel.mobile.sitehub;

import android.content.Context;

import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.DataTypeValue;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.EntityViewSettings;
import com.taldavel.mobile.datamodel.Group;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Base64;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import java.util.ArrayList;
import java.util.Locale;

public class SiteHubFeedListDataModel
{
	/**
	 * Shared output of every populate call; items() hands out this same list object, so callers
	 * see later clear and populate changes.
	 */
	private ArrayList<SiteHubFeedListItem> _items = new ArrayList<SiteHubFeedListItem>();
	
	/**
	 * Expense row: custom1 is the employee guid, custom2 the jobsite name placed as right-side
	 * text, and custom3 the guid passed with a constant field guid to DataTypeValue to read the
	 * expense value.
	 */
	private SiteHubFeedListItem createExpenseEventViewItem(Context context, DataContext dataContext, SiteHubFeedDataModelItem modelItem)
	{
		SiteHubFeedListItem viewItem = new SiteHubFeedListItem();
		
		viewItem.setEventType(modelItem.getEventType());
		viewItem.setVersion(modelItem.getVersion());
		viewItem.setDateString(Misc.getTimeSince(modelItem.getDateTime()));
		
		String employeeGuid = modelItem.getCustom1();
		String jobsiteName = modelItem.getCustom2();
		String fieldValueGuid = modelItem.getCustom3();

		viewItem.setRightSideText(jobsiteName);
		
		Employee employee = Employee.fetchWithGuid(dataContext, employeeGuid);
		
		// Fallback name and initials keep the row displayable when the employee guid resolves to
		// nothing.
		String employeeName = "An employee";
		String employeeInitials = "AN";
		
		if (employee != null)
		{
			EntityViewSettings entityViewSettings = AppSettings.getEntityViewSettings(context, 1);
			
			// getDescription receives the settings with ShowOrder forced to 0 and NameOrder to 1,
			// whatever values AppSettings returned.
			entityViewSettings.ShowOrder = 0;
			entityViewSettings.NameOrder = 1;
			
			employeeName = employee.getDescription(entityViewSettings);
			// Initials are the uppercased first letters of first and last name, e.g. "dana kerr"
			// gives "DK".
			employeeInitials = employee.getFirstName().toUpperCase().substring(0, 1);
			employeeInitials += employee.getLastName().toUpperCase().substring(0, 1);
		}
		
		viewItem.setEmployeeName(employeeName);
		viewItem.setEmployeeInitials(employeeInitials);
		viewItem.setInitialsColor("blue");
		
		String message = String.format(Locale.US, "%s reported an expense", employeeName);
		
		String expenseValue = DataTypeValue.valueWithItemAndFieldGuid(dataContext, fieldValueGuid, "8B0D2A3E-8369-4783-A69A-67FDD07468FA");
		
		// With no expense value the message stays "X reported an expense"; otherwise the value is
		// appended lowercased, e.g. "Fuel" gives "X reported an expense for fuel".
		if (expenseValue != null)
		{
			message = String.format(Locale.US, "%s for %s", message, expenseValue.toLowerCase());
		}
		
		viewItem.setMessage(message);
		
		return viewItem;
	}
	
	/**
	 * Field-note row: custom2 is the note text and custom3 a base64 thumbnail; the message puts
	 * the employee name and the note on separate lines.
	 */
	private SiteHubFeedListItem createFieldNoteEventViewItem(Context context, DataContext dataContext, SiteHubFeedDataModelItem modelItem)
	{
		SiteHubFeedListItem viewItem = new SiteHubFeedListItem();
		
		viewItem.setEventType(modelItem.getEventType());
		viewItem.setVersion(modelItem.getVersion());
		viewItem.setDateString(Misc.getTimeSince(modelItem.getDateTime()));
		
		String employeeGuid = modelItem.getCustom1();
		String noteText = modelItem.getCustom2();
		String thumbnailImageDataBase64 = modelItem.getCustom3();
		
		Employee employee = Employee.fetchWithGuid(dataContext, employeeGuid);
		
		String employeeName = "An employee";
		String employeeInitials = "AN";
		
		if (employee != null)
		{
			EntityViewSettings entityViewSettings = AppSettings.getEntityViewSettings(context, 1);
			
			entityViewSettings.ShowOrder = 0;
			entityViewSettings.NameOrder = 1;
			
			employeeName = employee.getDescription(entityViewSettings);
			employeeInitials = employee.getFirstName().toUpperCase().substring(0, 1);
			employeeInitials += employee.getLastName().toUpperCase().substring(0, 1);
		}
		
		viewItem.setEmployeeName(employeeName);
		viewItem.setEmployeeInitials(employeeInitials);
		viewItem.setInitialsColor("blue");

		viewItem.setMessage(String.format("%s:\n%s", employeeName, noteText));
		
		// A decoding failure is only logged, so the note row is still returned, just without image
		// bytes.
		try
		{
			viewItem.setImageBytes(Base64.decode(thumbnailImageDataBase64));
		}
		catch (Exception e)
		{
			LogFile.e(e);
		}
		
		return viewItem;
	}
	
	/**
	 * Job-clock-collect row: custom2 carries the record count as text, and the message is only the
	 * count phrase, with the employee shown through the name and initials fields.
	 */
	private SiteHubFeedListItem createJobClockCollectEventViewItem(Context context, DataContext dataContext, SiteHubFeedDataModelItem modelItem)
	{
		SiteHubFeedListItem viewItem = new SiteHubFeedListItem();
		
		viewItem.setEventType(modelItem.getEventType());
		viewItem.setVersion(modelItem.getVersion());
		viewItem.setDateString(Misc.getTimeSince(modelItem.getDateTime()));
		
		String employeeGuid = modelItem.getCustom1();
		String recordCount = modelItem.getCustom2();
		
		Employee employee = Employee.fetchWithGuid(dataContext, employeeGuid);
		
		String employeeName = "An employee";
		String employeeInitials = "AN";
		
		if (employee != null)
		{
			EntityViewSettings entityViewSettings = AppSettings.getEntityViewSettings(context, 1);
			
			entityViewSettings.ShowOrder = 0;
			entityViewSettings.NameOrder = 1;
			
			employeeName = employee.getDescription(entityViewSettings);
			employeeInitials = employee.getFirstName().toUpperCase().substring(0, 1);
			employeeInitials += employee.getLastName().toUpperCase().substring(0, 1);
		}
		
		viewItem.setEmployeeName(employeeName);
		viewItem.setEmployeeInitials(employeeInitials);
		viewItem.setInitialsColor("blue");
		
		// Exactly "1" reads "a record"; any other text is used as is, e.g. "12" gives "12
		// records".
		String recordsDescription = recordCount.equalsIgnoreCase("1") ? "a record" : String.format(Locale.US, "%s records", recordCount);

		viewItem.setMessage(recordsDescription);
		
		return viewItem;
	}
	
	/**
	 * Single clock row: custom2 holds either Constants.GUID_CLOCK_OUT or the guid of the cost code
	 * clocked into.
	 */
	private SiteHubFeedListItem createSingleClockEventViewItem(Context context, DataContext dataContext, SiteHubFeedDataModelItem modelItem)
	{
		SiteHubFeedListItem viewItem = new SiteHubFeedListItem();
		
		viewItem.setEventType(modelItem.getEventType());
		viewItem.setVersion(modelItem.getVersion());
		viewItem.setDateString(Misc.getTimeSince(modelItem.getDateTime()));
		
		String employeeGuid = modelItem.getCustom1();
		String costCodeGuid = modelItem.getCustom2();
		
		Employee employee = Employee.fetchWithGuid(dataContext, employeeGuid);
		
		String employeeName = "An employee";
		String employeeInitials = "AN";
		
		if (employee != null)
		{
			EntityViewSettings entityViewSettings = AppSettings.getEntityViewSettings(context, 1);
			
			entityViewSettings.ShowOrder = 0;
			entityViewSettings.NameOrder = 1;
			
			employeeName = employee.getDescription(entityViewSettings);
			employeeInitials = employee.getFirstName().toUpperCase().substring(0, 1);
			employeeInitials += employee.getLastName().toUpperCase().substring(0, 1);
		}
		
		viewItem.setEmployeeInitials(employeeInitials);
		viewItem.setEmployeeName(employeeName);
		
		// A clock-out gets red initials and skips the cost-code lookup; clock-ins are green.
		if (costCodeGuid.equals(Constants.GUID_CLOCK_OUT))
		{
			viewItem.setInitialsColor("red");
			viewItem.setMessage(String.format("%s clocked out", employeeName));
		}
		else
		{
			viewItem.setInitialsColor("green");
			
			String costCodeDescription = null;
			
			CostCode costCode = CostCode.fetchWithGuid(dataContext, costCodeGuid);
			
			if (costCode != null)
			{
				EntityViewSettings entityViewSettings = AppSettings.getEntityViewSettings(context, 3);
				
				entityViewSettings.ShowOrder = 0;
				entityViewSettings.NameOrder = 1;
				
				costCodeDescription = costCode.getDescription(entityViewSettings);
			}
			
			// An unresolved cost code, or one whose description is "In" in any case, gives plain
			// "X clocked in"; otherwise e.g. "X clocked in for Framing".
			if ((costCodeDescription == null) || (costCodeDescription.equalsIgnoreCase("In")))
			{
				viewItem.setMessage(String.format("%s clocked in", employeeName));
			}
			else
			{
				viewItem.setMessage(String.format("%s clocked in for %s", employeeName, costCodeDescription));
			}
		}
		
		return viewItem;
	}
	
	/**
	 * Crew clock row: custom1 is the employee who acted, custom2 the group guid, custom3 the crew
	 * size text and custom4 the cost code guid or the clock-out constant.
	 */
	private SiteHubFeedListItem createCrewClockEventViewItem(Context context, DataContext dataContext, SiteHubFeedDataModelItem modelItem)
	{
		SiteHubFeedListItem viewItem = new SiteHubFeedListItem();
		
		viewItem.setEventType(modelItem.getEventType());
		viewItem.setVersion(modelItem.getVersion());
		viewItem.setDateString(Misc.getTimeSince(modelItem.getDateTime()));
		
		String employeeGuid = modelItem.getCustom1();
		String groupGuid = modelItem.getCustom2();
		String crewSize = modelItem.getCustom3();
		String costCodeGuid = modelItem.getCustom4();
		
		Employee employee = Employee.fetchWithGuid(dataContext, employeeGuid);
		
		String employeeName = "An employee";
		String employeeInitials = "AN";
		
		if (employee != null)
		{
			EntityViewSettings entityViewSettings = AppSettings.getEntityViewSettings(context, 1);
			
			entityViewSettings.ShowOrder = 0;
			entityViewSettings.NameOrder = 1;
			
			employeeName = employee.getDescription(entityViewSettings);
			employeeInitials = employee.getFirstName().toUpperCase().substring(0, 1);
			employeeInitials += employee.getLastName().toUpperCase().substring(0, 1);
		}
		
		viewItem.setEmployeeInitials(employeeInitials);
		viewItem.setEmployeeName(employeeName);

		String groupName = null;
		
		// groupName stays null when the guid is null or no group matches, and the messages then
		// fall back to "a crew" wording.
		if (groupGuid != null)
		{
			Group group = Group.fetchWithGuid(dataContext, groupGuid);
			
			if (group != null)
			{
				groupName = group.getName();
			}
		}
		
		if (costCodeGuid.equals(Constants.GUID_CLOCK_OUT))
		{
			if (groupName == null)
			{
				viewItem.setMessage(employeeName + " clocked out a crew");
			}
			else if (groupName.toLowerCase().contains("crew"))
			{
				viewItem.setMessage(groupName + " (" + crewSize + ") clocked out by " + employeeName);
			}
			else
			{
				viewItem.setMessage(groupName + " crew (" + crewSize + ") clocked out by " + employeeName);
			}
			
			viewItem.setInitialsColor("red");
		}
		else
		{
			String message = null;
			
			if (groupName == null)
			{
				message = employeeName + " clocked in a crew";
			}
			else if (groupName.toLowerCase().contains("crew"))
			{
				message = groupName + " (" + crewSize + ") clocked in by " + employeeName;
			}
			else
			{
				message = groupName + " crew (" + crewSize + ") clocked in by " + employeeName;
			}
			
			String costCodeDescription = null;
			
			CostCode costCode = CostCode.fetchWithGuid(dataContext, costCodeGuid);
			
			if (costCode != null)
			{
				EntityViewSettings entityViewSettings = AppSettings.getEntityViewSettings(context, 3);
				
				entityViewSettings.ShowOrder = 0;
				entityViewSettings.NameOrder = 1;
				
				costCodeDescription = costCode.getDescription(entityViewSettings);
			}
			
			// Same "In" rule as single clock-ins; a real cost code is appended as " for
			// <description>".
			if ((costCodeDescription == null) || (costCodeDescription.equalsIgnoreCase("In")))
			{
				viewItem.setMessage(message);
			}
			else
			{
				viewItem.setMessage(String.format(Locale.US, "%s for %s", message, costCodeDescription));
			}
			
			viewItem.setInitialsColor("green");
		}
		
		return viewItem;
	}
	
	/**
	 * populate only appends, so callers clear first when rebuilding the feed instead of extending
	 * it.
	 */
	public void clear()
	{
		_items.clear();
	}
	
	public int count()
	{
		return _items.size();
	}
	
	/**
	 * Returns the live backing list rather than a copy.
	 */
	public ArrayList<SiteHubFeedListItem> items()
	{
		return _items;
	}
	
	/**
	 * Each type string is tested in its own if, but the five strings differ, so a record yields at
	 * most one row; output keeps the input order.
	 */
	public void populate(ArrayList<SiteHubFeedDataModelItem> modelItems, DataContext dataContext, Context context)
	{
		for (SiteHubFeedDataModelItem modelItem : modelItems)
		{
			if (modelItem.getEventType().equals("SINGLECLOCKEVENT"))
			{
				SiteHubFeedListItem viewItem = createSingleClockEventViewItem(context, dataContext, modelItem);
				
				_items.add(viewItem);
			}

			if (modelItem.getEventType().equals("CREWCLOCKEVENT"))
			{
				SiteHubFeedListItem viewItem = createCrewClockEventViewItem(context, dataContext, modelItem);
				
				_items.add(viewItem);
			}
			
			if (modelItem.getEventType().equals("FIELDNOTECREATE"))
			{
				SiteHubFeedListItem viewItem = createFieldNoteEventViewItem(context, dataContext, modelItem);
				
				_items.add(viewItem);
			}

			if (modelItem.getEventType().equals("EXPENSECREATE"))
			{
				SiteHubFeedListItem viewItem = createExpenseEventViewItem(context, dataContext, modelItem);
				
				_items.add(viewItem);
			}

			if (modelItem.getEventType().equals("JOBCLOCKCOLLECT"))
			{
				SiteHubFeedListItem viewItem = createJobClockCollectEventViewItem(context, dataContext, modelItem);
				
				_items.add(viewItem);
			}
		}
	}
}
