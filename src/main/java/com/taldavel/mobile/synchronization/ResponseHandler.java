/*
 * Parses a sync response XML file with SAX and turns each recognised element into calls on the
 * static ResponseData methods, which build records in the DataContext and read settings. The
 * handler keeps a slash-separated path of the open elements under the jobClockNET root and matches
 * it exactly on every start and end event. Two parallel stacks hold, per open element, the object
 * its children work on and the StringBuffer that collects its text. A caller sets the delegate and
 * total byte count, calls parse once, then reads the error code, counts, settings and packet
 * details through the getters. Packet contents are skipped when the packet's createdDate equals
 * the stored last refresh date, unless its segmentID differs from the stored one.
 */
package com.taldavel.mobile.synchronization;

import android.content.Context;

import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobile.util.Tuple;
import com.taldavel.mobile.util.TupleList;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Only mStartMs is reset in startDocument, so a second parse on the same instance starts with the
 * first run's path, stacks, messages, counters, byte totals and packet flag.
 */
public class ResponseHandler extends DefaultHandler
{
	/**
	 * Progress callback invoked synchronously from startElement, on whatever thread is running
	 * parse, at most about once per second.
	 */
	public interface ResponseHandlerDelegate
	{
		/**
		 * currentBlock runs from 1 up to totalBlocks, both counted in 10240-byte blocks of the
		 * estimated input size.
		 */
		void responseHandlerUpdate(long currentBlock, long totalBlocks);
	}

	/**
	 * One entry per open element at or below the root while that element is being processed; each
	 * entry is the object a ResponseData start handler returned, the parent's entry passed down
	 * unchanged, or a fresh placeholder Object, so null is never pushed.
	 */
	private Stack<Object> mElementStack = new Stack<Object>();
	/**
	 * Holds one StringBuffer per entry in mElementStack; the two are pushed together in
	 * startElement and popped together in endElement, so their depths must always match.
	 */
	private Stack<Object> mCharacterStack = new Stack<Object>();
	/**
	 * Starts true, becomes false when the packet's createdDate equals the last refresh date, and
	 * is forced back to true when the segmentID changes; while false, every element strictly below
	 * /jobClockNET/packet is tracked in the path only.
	 */
	private boolean mProcessPacket = true;
	/**
	 * Wall-clock start of the parse, used only for the total time logged in endDocument.
	 */
	private long mStartMs = 0;
	/**
	 * Holds values like "/jobClockNET/packet/sites"; it is empty until the root element opens and
	 * again after the root closes.
	 */
	private String mXpath = new String();
	private DataContext mDataContext = null;
	/**
	 * Zero means success; otherwise it holds the last non-235 server error code, 113 when no root
	 * element was seen, or 103 when parsing threw.
	 */
	private int mErrorCode = 0;
	/**
	 * Filled by ResponseData.startMessagesMessage; getInfoMessages joins their values.
	 */
	private TupleList mInfoMessages = new TupleList();
	/**
	 * Each tuple's Name is parsed as an integer in endDocument, so a non-numeric name throws
	 * there.
	 */
	private TupleList mErrorMessages = new TupleList();
	private Context mContext;

	/**
	 * Text of the companyGuid element; stays null if the response has none.
	 */
	private String mCompanyGuid;
	private Date mPacketCreatedDate = null;
	/**
	 * Passed to each record start handler (activities, data items, employees, equipment, groups,
	 * sites) so they can tally what was received.
	 */
	private SyncCounts mReceiveCounts = new SyncCounts();
	/**
	 * Set only when the packet's segmentID differs from the stored one, otherwise it stays null.
	 */
	private String mNewSegmentId;
	/**
	 * Set when any element named jobClockNET starts, at any depth; endDocument uses it to tell an
	 * empty or foreign document from a real response.
	 */
	private boolean mContainsJobClockElement = false;

	// timings
	private long mTimeStartEmployeesMs = 0;
	/**
	 * Each start stamp is taken when its section element opens and turned into whole seconds when
	 * the same section closes.
	 */
	private long mTimeStartJobsitesMs = 0;
	private long mTimeStartCostCodesMs = 0;
	private long mTimeStartEquipmentMs = 0;
	private long mTimeStartGroupsMs = 0;
	private long mTimeStartDataTypeItemsMs = 0;
	/**
	 * These stay 0 when their section is absent or skipped, since the end branches only run for
	 * processed packets.
	 */
	private long mTimeEmployeesSec = 0;
	private long mTimeJobsitesSec = 0;
	private long mTimeCostCodesSec = 0;
	private long mTimeEquipmentSec = 0;
	private long mTimeGroupsSec = 0;
	private long mTimeDataTypeItemsSec = 0;

	// progress variables
	private long mPreviousProgressUpdate;

	// settings
	private TupleList mSettings;
	/**
	 * Passed only to the emSettings end handler.
	 */
	private boolean mApplyDefaults;

	// progress handler
	private ResponseHandlerDelegate mDelegate;

	// parsing group related variables
	private boolean mParsingEmployeeHasIncludedGroups;

	/**
	 * Appends one segment, for example "" plus "jobClockNET" gives "/jobClockNET", and
	 * "/jobClockNET" plus "packet" gives "/jobClockNET/packet".
	 */
	private void addToXpath(String element)
	{
		mXpath = String.format(Locale.US, "%s/%s", mXpath, element);
	}

	/**
	 * Strips the last segment and its slash: for "/jobClockNET/packet" and "packet" it cuts 19 -
	 * (6 + 1) = 12 characters, leaving "/jobClockNET". An empty path is left unchanged.
	 */
	private void removeFromXpath(String element) throws SAXException
	{
		if (mXpath.length() == 0)
		{
			return;
		}
		
		// A mismatch means start and end events fell out of step; the SAXException aborts xr.parse
		// and parse() then records error 103 if no code is set yet.
		if (mXpath.endsWith(element) == false)
		{
			throw new SAXException(String.format(Locale.US, 
				"XPath error: [%s], [%s]", mXpath, element));
		}

		mXpath = mXpath.substring(0, mXpath.length() - (element.length() + 1));
	}

	/**
	 * Runs after the last element; leftover stack entries or path segments are only logged, not
	 * treated as errors.
	 */
	@Override
	public void endDocument()
	{
		if (mElementStack.size() > 0)
		{
			LogFile.e(String.format(Locale.US, 
				"RSHA:ElementStackNotEmpty:%d", mElementStack.size()));
		}

		if (mCharacterStack.size() > 0)
		{
			LogFile.e(String.format(Locale.US, 
				"RSHA:CharacterStackNotEmpty:%d",
				mCharacterStack.size()));
		}

		if (mXpath.length() > 0)
		{
			LogFile.e(String.format(Locale.US, "RSHA:PathNotEmpty:%s", 
				mXpath));
		}

		// dump some timing information about the parsing process
		LogFile.i(String.format(Locale.US, 
			"RSHA:Parse:%ds(E:%ds,J:%ds,A:%ds,G:%ds,D:%ds,Q:%ds)",
			Misc.elapsedSeconds(mStartMs), mTimeEmployeesSec,
			mTimeJobsitesSec, mTimeCostCodesSec, mTimeGroupsSec,
			mTimeDataTypeItemsSec, mTimeEquipmentSec));

		// Error messages are applied in document order, so the last non-235 code wins: messages
		// 201 then 235 then 305 leave 305, and 201 then 235 leaves 201.
		for (Tuple tErrorMessage : mErrorMessages)
		{
			LogFile.e(tErrorMessage.Value);
			// A non-numeric tuple name throws NumberFormatException here, which escapes to parse()
			// and becomes 103 if no code was set earlier in this loop.
			int iErrorCode = Integer.parseInt(tErrorMessage.Name);

			// error code 235 is logged but not reported as the error code
			if (iErrorCode != 235)
			{
				mErrorCode = iErrorCode;
			}
		}

		// 113 is used only when no server error was recorded and no jobClockNET element was ever
		// opened.
		if ((mErrorCode == 0) && (mContainsJobClockElement == false))
		{
			mErrorCode = 113;
		}
	}

	/**
	 * The path still ends with the closing element here, so the exact-path branches see the same
	 * path startElement saw for this element. Only the first matching branch runs, and the
	 * storyboard page check after the chain runs independently.
	 */
	@SuppressWarnings("ConstantConditions")
	@Override
	public void endElement(String namespaceURI, String localName,
		String qName) throws SAXException
	{
		// Elements outside the root never touched the stacks or the path, so there is nothing to
		// undo.
		if (mXpath.startsWith("/jobClockNET") == false)
		{
			return;
		}

		// skip the packet contents when the packet is not being processed
		if ((mProcessPacket == false) && 
			(mXpath.startsWith("/jobClockNET/packet/")))
		{
			// startElement pushed nothing for these elements, so only the path is unwound.
			// /jobClockNET/packet itself has no trailing slash, so it is pushed and popped
			// normally even when skipped.
			removeFromXpath(localName);
			return;
		}

		// After this pop, mElementStack.peek() returns the parent's object, which is how the
		// languages, udfs, pages and policy setting branches reach the record that encloses them.
		Object dataElement = mElementStack.pop();
		StringBuffer characters = (StringBuffer)mCharacterStack.pop();
		// Holds all text appended since this element opened, including text that follows any
		// closed children.
		String value = characters.toString();

		if (mXpath.equals("/jobClockNET/messages/message"))
		{
			// Message data was captured into the info or error lists at start time; this adds the
			// element's text.
			ResponseData.endMessagesMessage(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/companyGuid"))
		{
			mCompanyGuid = value;
		}
		else if (mXpath.equals("/jobClockNET/packet/activities"))
		{
			// Closing a section element only records how long that section took; its records were
			// finished one by one at their own end events.
			mTimeCostCodesSec = Misc.elapsedSeconds(mTimeStartCostCodesMs);
		}
		else if (mXpath.equals("/jobClockNET/packet/activities/activity"))
		{
			// Ends one cost-code record after all its child elements have filled it in.
			ResponseData
				.endPacketActivitiesActivity(dataElement, mDataContext);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/activities/activity/color"))
		{
			ResponseData
				.endPacketActivitiesActivityColor(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/activities/activity/comment"))
		{
			ResponseData.endAnyComment(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/activities/activity/description"))
		{
			ResponseData
				.endPacketActivitiesActivityDescription(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/activities/activity/languages"))
		{
			// Receives the languages collection just popped and, via peek, the activity that owns
			// it.
			ResponseData
				.endPacketActivitiesActivityLanguages(dataElement,
					mElementStack.peek());
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/activities/activity/languages/language"))
		{
			ResponseData
				.endPacketActivitiesActivityLanguagesLanguage(dataElement,
					value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/activities/activity/number"))
		{
			ResponseData
				.endPacketActivitiesActivityNumber(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/activities/activity/udfs/udf"))
		{
			ResponseData.endAnyUdfsUdf(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/activities/activity/udfs"))
		{
			// Hands the collected udf entries to the enclosing activity, which sits on top of the
			// stack once udfs is popped.
			ResponseData
				.endAnyUdfs(dataElement, mElementStack.peek(), mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/application"))
		{
			// Application data is complete only once name, version and saasApp have ended, so the
			// Context-aware handler runs last.
			ResponseData.endPacketApplication(dataElement, mContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/application/name"))
		{
			ResponseData.endPacketApplicationName(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/application/version"))
		{
			ResponseData.endPacketApplicationVersion(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/application/saasApp"))
		{
			ResponseData.endPacketApplicationSaasApp(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/dataTypeItems"))
		{
			mTimeDataTypeItemsSec =
				Misc.elapsedSeconds(mTimeStartDataTypeItemsMs);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/dataTypeItems/dataItems/dataItem"))
		{
			// Each data item is handed to the DataContext only after its value children have
			// ended.
			ResponseData.endPacketDataTypeItemsDataItemsDataItem(dataElement,
				mDataContext);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/dataTypeItems/dataItems/dataItem/values/value"))
		{
			ResponseData.endPacketDataTypeItemsDataItemsDataItemValuesValue(
				dataElement, value, mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/dataTypes/dataType"))
		{
			ResponseData.endPacketDataTypesDataType(dataElement, mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/dataTypes/dataType/field"))
		{
			ResponseData
				.endPacketDataTypesDataTypeField(dataElement, mDataContext);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/dataTypes/dataType/field/relations/relation"))
		{
			ResponseData.endPacketDataTypesDataTypeFieldRelationsRelation(
				dataElement, mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/daylightSavingsTime"))
		{
			// The start, end and delta children fill the object first; the parent end applies it
			// with both contexts.
			ResponseData
				.endPacketDaylightSavingsTime(dataElement, mDataContext,
					mContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/daylightSavingsTime/start"))
		{
			ResponseData.endPacketDaylightSavingsTimeStart(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/daylightSavingsTime/end"))
		{
			ResponseData.endPacketDaylightSavingsTimeEnd(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/daylightSavingsTime/delta"))
		{
			ResponseData.endPacketDaylightSavingsTimeDelta(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/employees"))
		{
			mTimeEmployeesSec = Misc.elapsedSeconds(mTimeStartEmployeesMs);
		}
		else if (mXpath.equals("/jobClockNET/packet/employees/employee"))
		{
			// Ends one employee after every child element has been applied.
			ResponseData
				.endPacketEmployeesEmployee(dataElement, mDataContext,
					mContext);
			// Resets the per-employee flag so the next employee's includedEmployee elements are
			// processed again unless that employee also lists includedGroup elements.
			mParsingEmployeeHasIncludedGroups = false;
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/address/address1"))
		{
			// Address children have no start branch, so dataElement is the address object they
			// inherited from their parent.
			ResponseData.endAnyAddressAddress1(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/address/address2"))
		{
			ResponseData.endAnyAddressAddress2(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/address/city"))
		{
			ResponseData.endAnyAddressCity(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/address/country"))
		{
			ResponseData.endAnyAddressCountry(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/address/geoCoordinate/latitude"))
		{
			ResponseData.endAnyAddressLatitude(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/address/geoCoordinate/longitude"))
		{
			ResponseData.endAnyAddressLongitude(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/address/radius"))
		{
			ResponseData.endAnyAddressRadius(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/address/state"))
		{
			ResponseData.endAnyAddressState(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/address/zip"))
		{
			ResponseData.endAnyAddressZip(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/assignedDevices/assignedDevice"))
		{
			ResponseData.endPacketEmployeesEmployeeAssignedDevicesAssignedDevice(
				dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/comment"))
		{
			ResponseData.endAnyComment(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/contactInformation/contact"))
		{
			ResponseData.endAnyContact(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/dateOfBirth"))
		{
			ResponseData.endPacketEmployeesEmployeeDateOfBirth(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/firstName"))
		{
			ResponseData.endPacketEmployeesEmployeeFirstName(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/hireDate"))
		{
			ResponseData.endPacketEmployeesEmployeeHireDate(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/languageID"))
		{
			ResponseData.endPacketEmployeesEmployeeLanguageId(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/lastName"))
		{
			ResponseData.endPacketEmployeesEmployeeLastName(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/middleName"))
		{
			ResponseData.endPacketEmployeesEmployeeMiddleName(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/employees/employee/number"))
		{
			ResponseData.endPacketEmployeesEmployeeNumber(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/entryMethod"))
		{
			ResponseData.endPacketEmployeesEmployeeEntryMethod(dataElement,  value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/photo"))
		{
			ResponseData.endPacketEmployeesEmployeePhoto(dataElement,  value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/pin"))
		{
			ResponseData.endPacketEmployeesEmployeePin(dataElement,  value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/suffix"))
		{
			ResponseData.endPacketEmployeesEmployeeSuffix(dataElement,  value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/udfs/udf"))
		{
			ResponseData.endAnyUdfsUdf(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/employees/employee/udfs"))
		{
			// Same pattern as for activities: the udf list is popped and the enclosing employee is
			// peeked.
			ResponseData
				.endAnyUdfs(dataElement, mElementStack.peek(), mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/equipment"))
		{
			mTimeEquipmentSec = Misc.elapsedSeconds(mTimeStartEquipmentMs);
		}
		else if (mXpath.equals("/jobClockNET/packet/equipment/equip"))
		{
			ResponseData.endPacketEquipmentEquip(dataElement, mDataContext);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/equipment/equip/alternateID"))
		{
			ResponseData.endPacketEquipmentEquipAlternateId(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/equipment/equip/comment"))
		{
			ResponseData.endAnyComment(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/equipment/equip/description"))
		{
			ResponseData.endPacketEquipmentEquipDescription(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/equipment/equip/name"))
		{
			ResponseData.endPacketEquipmentEquipName(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/equipment/equip/number"))
		{
			ResponseData.endPacketEquipmentEquipNumber(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/equipment/equip/photos/photo"))
		{
			ResponseData.endPacketEquipmentEquipPhotosPhoto(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/equipment/equip/siteGuid"))
		{
			ResponseData.endPacketEquipmentEquipSiteGuid(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/equipment/equip/type"))
		{
			// Equipment type gets the DataContext, unlike the other equip fields, which take only
			// the text.
			ResponseData.endPacketEquipmentEquipType(dataElement, value,
				mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/groups"))
		{
			mTimeGroupsSec = Misc.elapsedSeconds(mTimeStartGroupsMs);
		}
		else if (mXpath.equals("/jobClockNET/packet/groups/group"))
		{
			ResponseData.endPacketGroupsGroup(dataElement, mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/groups/group/name"))
		{
			ResponseData.endPacketGroupsGroupName(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/settings"))
		{
			// The handler's return value becomes the settings list exposed through getSettings; it
			// stays null if no settings element ends.
			mSettings = ResponseData.endPacketSettings(dataElement, mContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/settings/setting"))
		{
			ResponseData.endPacketSettingsSetting(dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/settings/setting/emMobileConfig/emSettings"))
		{
			// The applyDefaults flag given to parse reaches settings handling only through this
			// call.
			ResponseData.endPacketSettingsSettingMobileConfigSettings(
				dataElement, value, mApplyDefaults, mContext);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/settings/setting/emMobileConfig/emSettings/emSetting"))
		{
			ResponseData.endPacketSettingsSettingMobileConfigSettingsSetting(
				dataElement, value);
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/settings/setting/emMobileConfig/emConfigs"))
		{
			// nothing to do at the end of the configs list
		}
		else if (mXpath.equals(
			"/jobClockNET/packet/settings/setting/emMobileConfig/emConfigs/emConfig"))
		{
			ResponseData
				.endPacketSettingsSettingMobileConfigConfigsConfig(dataElement,
					value);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites"))
		{
			mTimeJobsitesSec = Misc.elapsedSeconds(mTimeStartJobsitesMs);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site"))
		{
			ResponseData.endPacketSitesSite(dataElement, mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/address/address1"))
		{
			ResponseData.endAnyAddressAddress1(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/address/address2"))
		{
			ResponseData.endAnyAddressAddress2(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/address/city"))
		{
			ResponseData.endAnyAddressCity(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/address/country"))
		{
			ResponseData.endAnyAddressCountry(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/address/geoCoordinate/latitude"))
		{
			ResponseData.endAnyAddressLatitude(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/address/geoCoordinate/longitude"))
		{
			ResponseData.endAnyAddressLongitude(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/address/radius"))
		{
			ResponseData.endAnyAddressRadius(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/address/state"))
		{
			ResponseData.endAnyAddressState(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/address/zip"))
		{
			ResponseData.endAnyAddressZip(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/assignedDevices/assignedDevice"))
		{
			ResponseData.endPacketSitesSiteAssignedDevicesAssignedDevice(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/comment"))
		{
			ResponseData.endAnyComment(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/contactInformation/contact"))
		{
			ResponseData.endAnyContact(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/contactName"))
		{
			ResponseData.endPacketSitesSiteContactName(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/name"))
		{
			ResponseData.endPacketSitesSiteName(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/number"))
		{
			ResponseData.endPacketSitesSiteNumber(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/udfs/udf"))
		{
			ResponseData.endAnyUdfsUdf(dataElement, value);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/udfs"))
		{
			// Site udfs are attached to the site that is now on top of the stack.
			ResponseData
				.endAnyUdfs(dataElement, mElementStack.peek(), mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/storyboards/storyboard"))
		{
			ResponseData.endPacketStoryboardsStoryboard(dataElement, mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/storyboards/storyboard/pages"))
		{
			// The pages object is popped and the storyboard that owns it is peeked.
			ResponseData.endPacketStoryboardsStoryboardPages(dataElement, mDataContext, mElementStack.peek());
		}
		else if (mXpath.equals("/jobClockNET/packet/system/licenses"))
		{
			ResponseData.endPacketSystemLicenses(dataElement, mContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/employeePolicyGroups/policyGroup/policy/settings/setting"))
		{
			// The popped setting is attached to the policy below it, read through peek.
			ResponseData.endPacketEmployeePolicyGroupsPolicyGroupPolicySettingsSetting(dataElement, value, mElementStack.peek());
		}
		else if (mXpath.equals("/jobClockNET/packet/employeePolicyGroups/policyGroup"))
		{
			ResponseData.endPacketEmployeePolicyGroupsPolicyGroup(dataElement, mDataContext);
		}

		// storyboard pages and everything below them
		if (mXpath.startsWith("/jobClockNET/packet/storyboards/storyboard/pages/page"))
		{
			// Runs for the page element and every descendant, alongside any exact-path branch, and
			// gets localName so the handler knows which element ended; text reaching it was
			// XML-encoded in characters.
			ResponseData.endPacketStoryboardsStoryboardPagesPage(dataElement, value, localName);
		}

		// Done last so every handler above matched against the path of the element that is
		// closing.
		removeFromXpath(localName);
	}

	/**
	 * Joins every info message value with no separator; returns an empty string when there were
	 * none.
	 */
	public String getInfoMessages()
	{
		StringBuffer infoMessageBuilder = new StringBuffer();

		for (Tuple tInfoMessage : mInfoMessages)
		{
			infoMessageBuilder.append(tInfoMessage.Value);
		}

		return infoMessageBuilder.toString();
	}

	@Override
	public void startDocument()
	{
		// Only the timing start is reset here; the other fields keep their values from
		// construction or an earlier parse.
		mStartMs = System.currentTimeMillis();
	}

	/* Progress */
	private long currentBytes, totalBytes;

	/***************************************************************************
	 * startElement
	 **************************************************************************/
	@Override
	public void startElement(String namespaceURI, String localName,
		String qName, Attributes attributes) throws SAXException
	{
		// progress estimate: opening tag
		currentBytes += localName.length() + 2;
		// attributes
		for (int i = 0; i < attributes.getLength(); i++)
		{
			// Estimates the element's byte size from its names and attributes with fixed
			// allowances for markup: <site id="7"></site> counts (4 + 2) + (2 + 2) + (1 + 3) + (4
			// + 3) = 21 against 20 real characters. Every element counts, including those outside
			// the root or in a skipped packet.
			currentBytes += attributes.getLocalName(i).length() + 2;
		}

		// values
		for (int i = 0; i < attributes.getLength(); i++)
		{
			currentBytes += attributes.getValue(i).length() + 3;
		}

		// closing tag
		currentBytes += localName.length() + 3;
		// progress is reported in blocks of 10 KB, at most once per second
		long totalBlocks = (long)Math.ceil(totalBytes / 10240.);
		// With totalBytes 25000 there are ceil(2.44) = 3 blocks; at currentBytes 12000 this gives
		// 12000 / 10240 + 1 = 2. The +1 makes the first block report as 1, and the min caps
		// overshoot because the estimate can exceed the file size.
		long currentBlocks = Math.min(totalBlocks, currentBytes / 10240 + 1);
		// Inputs of 10240 bytes or less, or a totalBytes left at 0 because setTotalBytes was never
		// called, give at most one block, so there is neither a progress report nor a yield.
		if (totalBlocks > 1) {
			// mPreviousProgressUpdate starts at 0, so the first eligible element reports
			// immediately and later reports wait more than 1000 ms.
			if (System.currentTimeMillis() - mPreviousProgressUpdate > 1000) {
				// Needs mDataContext, which parse sets before parsing starts.
				mDataContext.yield();
				if (mDelegate != null) {
					mDelegate.responseHandlerUpdate(currentBlocks, totalBlocks);
				}
				mPreviousProgressUpdate = System.currentTimeMillis();
			}
		}
		
		// Checked before the path test so even a nested or misplaced jobClockNET element prevents
		// the 113 code in endDocument.
		if (localName.equals("jobClockNET")) {
			mContainsJobClockElement = true;
		}
		
		// Elements before the root are ignored until the root opens and starts the path.
		if ((mXpath.startsWith("/jobClockNET") == false) &&
			(localName.equals("jobClockNET") == false))
		{
			return;
		}
		
		addToXpath(localName);

		// The path is extended before this check so endElement can unwind it; no stack entries are
		// pushed, which matches the early returns in endElement and characters.
		if ((mProcessPacket == false) && 
			(mXpath.startsWith("/jobClockNET/packet/")))
		{
			return;
		}

		// grab the peeked data element, if it exists pass it into the element
		// handler. elements without a handler inherit the parent's data
		// element so it is passed down to their children.
		Object peekedElement = null;

		if (mElementStack.empty() == false)
		{
			peekedElement = mElementStack.peek();
		}

		// Elements with no branch share their parent's object: an employee's address/city has no
		// start handler, so at its end it receives the address object pushed for its parent.
		Object dataElement = peekedElement;

		// Whether the packet is processed is decided here, before any of its children start, so
		// every later event sees the final mProcessPacket value.
		if (mXpath.equals("/jobClockNET/packet"))
		{
			// get the created date from the packet
			mPacketCreatedDate = Misc.parseUtcDateTimeString(
				attributes.getValue("createdDate"));

			// skip the packet if it was created at the last refresh date
			long lastRefreshDate = AppSettings.getLastRefreshDate(mContext);
			LogFile.i("RSHA:Cur:" + 
				Misc.formatDateForXml(new Date(lastRefreshDate)) + ":Ava:" +
				Misc.formatDateForXml(mPacketCreatedDate));
			
			// Exact millisecond equality with the stored refresh date is what marks the packet as
			// already applied.
			if (mPacketCreatedDate.getTime() == lastRefreshDate)
			{
				mProcessPacket = false;
				LogFile.i("RSHA:Ig");
			}
			
			// Both IDs go through Misc.emptyIfNull before the case-insensitive comparison below.
			String segmentId = Misc.emptyIfNull(attributes.getValue("segmentID"));
			String currentSegmentId = Misc.emptyIfNull(AppSettings.getSegmentId(mContext));
			
			// A changed segment overrides the date check: even a packet with a matching
			// createdDate is processed, and the new ID is kept for getNewSegmentId.
			if (segmentId.equalsIgnoreCase(currentSegmentId) == false)
			{
				mProcessPacket = true;
				mNewSegmentId = segmentId;
				LogFile.i(String.format(Locale.US, "RSHA:SegCh:Pre:%s->%s",
					currentSegmentId, segmentId));
			}
		}
		else if (mXpath.equals("/jobClockNET/messages/message"))
		{
			// The handler receives both message lists and decides which one the message belongs
			// to.
			dataElement =
				ResponseData.startMessagesMessage(attributes, mInfoMessages,
					mErrorMessages);
		}
		else if (mXpath.equals("/jobClockNET/packet/activities"))
		{
			// Section elements only stamp a start time; they keep the parent's object, so their
			// children see it through peek.
			mTimeStartCostCodesMs = System.currentTimeMillis();
		}
		else if (mXpath.equals("/jobClockNET/packet/activities/activity"))
		{
			// Record elements create their object from attributes, the DataContext and the shared
			// receive counts, rather than from the parent.
			dataElement =
				ResponseData.startPacketActivitiesActivity(attributes,
					mDataContext, mReceiveCounts);
		}
		else if (mXpath.equals("/jobClockNET/packet/activities/activity/aliases/alias"))
		{
			dataElement =
				ResponseData.startPacketActivitiesActivityAliasesAlias(attributes,
					peekedElement, mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/activities/activity/languages"))
		{
			dataElement = ResponseData.startPacketActivitiesActivityLanguages();
		}
		else if (mXpath.equals("/jobClockNET/packet/activities/activity/languages/language"))
		{
			dataElement = ResponseData.startPacketActivitiesActivityLanguagesLanguage(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/activities/activity/udfs/udf"))
		{
			dataElement = ResponseData.startAnyUdfsUdf(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/activities/activity/udfs"))
		{
			dataElement = ResponseData.startAnyUdfs();
		}
		else if (mXpath.equals("/jobClockNET/packet/application"))
		{
			dataElement = ResponseData.startPacketApplication();
		}
		else if (mXpath.equals("/jobClockNET/packet/application/name"))
		{
			dataElement = ResponseData.startPacketApplicationName(peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/application/version"))
		{
			dataElement = ResponseData.startPacketApplicationVersion(peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/application/saasApp"))
		{
			dataElement = ResponseData.startPacketApplicationSaasApp(peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/dataTypes/dataType"))
		{
			dataElement = ResponseData.startPacketDataTypesDataType(attributes);
		}
		else if (mXpath.equals("/jobClockNET/packet/dataTypes/dataType/field"))
		{
			dataElement = ResponseData.startPacketDataTypesDataTypeField(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/dataTypes/dataType/field/relations/relation"))
		{
			dataElement = ResponseData.startPacketDataTypesDataTypeFieldRelationsRelation(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/dataTypeItems"))
		{
			mTimeStartDataTypeItemsMs = System.currentTimeMillis();
		}
		else if (mXpath.equals("/jobClockNET/packet/dataTypeItems/dataItems"))
		{
			dataElement = ResponseData.startPacketDataTypeItemsDataItems(attributes);
		}
		else if (mXpath.equals("/jobClockNET/packet/dataTypeItems/dataItems/dataItem"))
		{
			dataElement = ResponseData.startPacketDataTypeItemsDataItemsDataItem(attributes, peekedElement, mDataContext, mReceiveCounts);
		}
		else if (mXpath.equals("/jobClockNET/packet/dataTypeItems/dataItems/dataItem/aliases/alias"))
		{
			dataElement = ResponseData.startPacketDataTypeItemsDataItemsDataItemAliasesAlias(attributes, peekedElement, mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/dataTypeItems/dataItems/dataItem/values/value"))
		{
			dataElement = ResponseData.startPacketDataTypeItemsDataItemsDataItemValuesValue(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/daylightSavingsTime"))
		{
			dataElement = ResponseData.startPacketDaylightSavingsTime(attributes, mContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/employees"))
		{
			mTimeStartEmployeesMs = System.currentTimeMillis();
		}
		else if (mXpath.equals("/jobClockNET/packet/employees/employee"))
		{
			dataElement = ResponseData.startPacketEmployeesEmployee(attributes, mDataContext, mReceiveCounts);
		}
		else if (mXpath.equals("/jobClockNET/packet/employees/employee/address"))
		{
			dataElement = ResponseData.startPacketEmployeesEmployeeAddress(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/employees/employee/address/geoCoordinate"))
		{
			dataElement = ResponseData.startAnyAddressGeoCoordinate(attributes, peekedElement, mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/employees/employee/aliases/alias"))
		{
			dataElement = ResponseData.startPacketEmployeesEmployeeAliasesAlias(attributes, peekedElement, mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/employees/employee/assignedDevices/assignedDevice"))
		{
			dataElement = ResponseData.startPacketEmployeesEmployeeAssignedDevicesAssignedDevice(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/employees/employee/contactInformation"))
		{
			dataElement = ResponseData.startPacketEmployeesEmployeeContactInformation(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/employees/employee/contactInformation/contact"))
		{
			dataElement = ResponseData.startAnyContactInformationContact(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/employees/employee/defaultMobileLocation"))
		{
			dataElement = 
				ResponseData.startPacketEmployeesEmployeeDefaultMobileLocation(  
					attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/employees/employee/defaultMobileCostCode"))
		{
			dataElement = 
				ResponseData.startPacketEmployeesEmployeeDefaultMobileCostCode(  
					attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/employees/employee/security/roles/role"))
		{
			dataElement = ResponseData.startPacketEmployeesEmployeeSecurityRolesRole(attributes, peekedElement, mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/employees/employee/includedEmployees/includedEmployee") && (mParsingEmployeeHasIncludedGroups == false))
		{
			dataElement = ResponseData.startPacketEmployeesEmployeeIncludedEmployeesIncludedEmployee(attributes, peekedElement, mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/employees/employee/includedGroups/includedGroup"))
		{
			dataElement = ResponseData.startPacketEmployeesEmployeeIncludedGroupsIncludedGroup(attributes, peekedElement, mDataContext);
			// Set after the handler call; endPacketEmployeesEmployee clears it again.
			mParsingEmployeeHasIncludedGroups = true;
		}
		else if (mXpath.equals("/jobClockNET/packet/employees/employee/udfs/udf"))
		{
			dataElement = ResponseData.startAnyUdfsUdf(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/employees/employee/udfs"))
		{
			dataElement = ResponseData.startAnyUdfs();
		}
		else if (mXpath.equals("/jobClockNET/packet/employees/employee/policyGroup"))
		{
			dataElement = ResponseData.startPacketEmployeesEmployeePolicyGroup(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/equipment"))
		{
			mTimeStartEquipmentMs = System.currentTimeMillis();
		}
		else if (mXpath.equals("/jobClockNET/packet/equipment/equip"))
		{
			dataElement = ResponseData.startPacketEquipmentEquip(attributes, mDataContext, mReceiveCounts);
		}
		else if (mXpath.equals("/jobClockNET/packet/equipment/equip/aliases/alias"))
		{
			dataElement = ResponseData.startPacketEquipmentEquipAliasesAlias(attributes, peekedElement, mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/equipment/equip/type"))
		{
			dataElement = ResponseData.startPacketEquipmentEquipType(attributes, peekedElement, mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/groups"))
		{
			mTimeStartGroupsMs = System.currentTimeMillis();
		}
		else if (mXpath.equals("/jobClockNET/packet/groups/group"))
		{
			dataElement = ResponseData.startPacketGroupsGroup(attributes, mDataContext, mReceiveCounts, mContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/groups/group/aliases/alias"))
		{
			dataElement = ResponseData.startPacketGroupsGroupAliasesAlias(attributes, peekedElement, mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/groups/group/members/member"))
		{
			dataElement = ResponseData.startPacketGroupsGroupMembersMember(attributes, peekedElement, mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/security/roles/role"))
		{
			dataElement = ResponseData.startPacketSecurityRolesRole(attributes, mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/settings"))
		{
			// Settings start from the parent's object, unlike record elements, which build fresh
			// objects.
			dataElement = ResponseData.startPacketSettings(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/settings/setting"))
		{
			dataElement = ResponseData.startPacketSettingsSetting(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/settings/setting/emMobileConfig/emSettings"))
		{
			dataElement = ResponseData.startPacketSettingsSettingMobileConfigSettings(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/settings/setting/emMobileConfig/emSettings/emSetting"))
		{
			dataElement = ResponseData.startPacketSettingsSettingMobileConfigSettingsSetting(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/settings/setting/emMobileConfig/emConfigs"))
		{
			dataElement = ResponseData.startPacketSettingsSettingMobileConfigConfigs(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/settings/setting/emMobileConfig/emConfigs/emConfig"))
		{
			dataElement = ResponseData.startPacketSettingsSettingMobileConfigConfigsConfig(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites"))
		{
			mTimeStartJobsitesMs = System.currentTimeMillis();
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site"))
		{
			dataElement = ResponseData.startPacketSitesSite(attributes, mDataContext, mReceiveCounts);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/address"))
		{
			dataElement = ResponseData.startPacketSitesSiteAddress(attributes, peekedElement, mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/aliases/alias"))
		{
			dataElement = ResponseData.startPacketSitesSiteAliasesAlias(attributes, peekedElement, mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/address/geoCoordinate"))
		{
			dataElement = ResponseData.startAnyAddressGeoCoordinate(attributes, peekedElement, mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/assignedDevices/assignedDevice"))
		{
			dataElement = ResponseData.startPacketSitesSiteAssignedDevicesAssignedDevice(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/contactInformation"))
		{
			dataElement = ResponseData.startPacketSitesSiteContactInformation(attributes, peekedElement, mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/contactInformation/contact"))
		{
			dataElement = ResponseData.startAnyContactInformationContact(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/includedCostCodes/includedCostCode"))
		{
			dataElement = ResponseData.startPacketSitesSiteIncludedCostCodesIncludedCostCode(attributes, peekedElement, mDataContext);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/udfs/udf"))
		{
			dataElement = ResponseData.startAnyUdfsUdf(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/sites/site/udfs"))
		{
			dataElement = ResponseData.startAnyUdfs();
		}
		else if (mXpath.equals("/jobClockNET/packet/storyboards/storyboard"))
		{
			dataElement = ResponseData.startPacketStoryboardsStoryboard(attributes);
		}
		else if (mXpath.equals("/jobClockNET/packet/storyboards/storyboard/pages"))
		{
			dataElement = ResponseData.startPacketStoryboardsStoryboardPages(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/system/licenses"))
		{
			dataElement = ResponseData.startPacketSystemLicenses(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/system/licenses/license"))
		{
			dataElement = ResponseData.startPacketSystemLicensesLicense(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/employeePolicyGroups/policyGroup"))
		{
			dataElement = ResponseData.startPacketEmployeePolicyGroupsPolicyGroup(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/employeePolicyGroups/policyGroup/policy"))
		{
			dataElement = ResponseData.startPacketEmployeePolicyGroupsPolicyGroupPolicy(attributes, peekedElement);
		}
		else if (mXpath.equals("/jobClockNET/packet/employeePolicyGroups/policyGroup/policy/settings/setting"))
		{
			dataElement = ResponseData.startPacketEmployeePolicyGroupsPolicyGroupPolicySettingsSetting(attributes, peekedElement);
		}

		// storyboard pages and everything below them
		if (mXpath.startsWith("/jobClockNET/packet/storyboards/storyboard/pages/page"))
		{
			// Overrides any object chosen above for the page element and all its descendants.
			dataElement = ResponseData.startPacketStoryboardsStoryboardPagesPage(attributes, peekedElement, localName);
		}

		// A placeholder keeps both stacks the same depth even when a handler returns null, so
		// endElement can always pop.
		if (dataElement == null)
		{
			dataElement = new Object();
		}
		
		// Pushed only for processed elements inside the root, matching the pops in endElement.
		mElementStack.push(dataElement);
		mCharacterStack.push(new StringBuffer());
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// progress estimate
		currentBytes += length;
		// Text counts toward progress even outside the root or in a skipped packet, but only text
		// inside a processed element is stored.
		if (mXpath.startsWith("/jobClockNET") == false)
			return;

		if ((mProcessPacket == false) && 
			(mXpath.startsWith("/jobClockNET/packet/")))
		{
			return;
		}

		// append the new values in
		StringBuffer subString = (StringBuffer)mCharacterStack.peek();

		// SAX may split one text node over several calls, so each piece is appended to the
		// innermost open element's buffer; page text is encoded with Misc.encodeForXml first,
		// other text is kept as received.
		if (mXpath.startsWith("/jobClockNET/packet/storyboards/storyboard/pages/page")) {
			subString.append(Misc.encodeForXml(new String(ch, start, length)));
		}
		else
		{
			subString.append(ch, start, length);
		}
		return;
	}

	/***************************************************************************
	 * parse
	 **************************************************************************/
	public void parse(String fileName, DataContext context, Context ctx, 
		boolean applyDefaults)
	{
		// These must be set before xr.parse runs, since startElement uses mDataContext for
		// yielding and mContext for the refresh date and segment ID.
		mDataContext = context;
		mContext = ctx;
		mApplyDefaults = applyDefaults;
		
		InputStream inputStream = null;

		try
		{
			// Get an XMLReader (a raw SAX parser) from SAXParserFactory
			XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			
			// Assign the DefaultHandler subclass (this subclass!)
			xr.setContentHandler(this);

			// never resolve external entities
			xr.setEntityResolver(new EntityResolver()
			{
				// Every external entity resolves to empty input, so DOCTYPE references never read
				// other files or URLs.
				@Override
				public InputSource resolveEntity(String publicId, String systemId)
				{
					return new InputSource(new StringReader(""));
				}
			});
			
			// Opening the file inside the try means a missing file also ends up as error 103.
			inputStream = new BufferedInputStream(new FileInputStream(fileName));
			xr.parse(new InputSource(inputStream));
		}
		catch (Exception e)
		{
			// Failures never escape parse; callers must check getErrorCode. A code already set
			// before the failure, such as a server error applied in endDocument, is kept.
			if (mErrorCode == 0)
			{
				mErrorCode = 103;
			}
			LogFile.e(e);
		}
		catch (Error e)
		{
			// Errors such as OutOfMemoryError are also caught and reported as 103 instead of
			// propagating.
			if (mErrorCode == 0)
			{
				mErrorCode = 103;
			}
			
			LogFile.e(e);
		}
		finally
		{
			// The stream is closed whether parsing succeeded or not, and a failure to close is
			// ignored.
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	public String getCompanyGuid()
	{
		return mCompanyGuid;
	}

	/**
	 * False only when the packet's createdDate matched the last refresh date and its segment ID
	 * did not change; true when no packet element appeared.
	 */
	public boolean getDidProcessPacket()
	{
		return mProcessPacket;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}

	/**
	 * Null unless the packet's segmentID differed from the stored one.
	 */
	public String getNewSegmentId()
	{
		return mNewSegmentId;
	}

	public Date getPacketCreatedDate()
	{
		// Null when the response had no packet element.
		return mPacketCreatedDate;
	}

	public SyncCounts getReceiveCounts()
	{
		return mReceiveCounts;
	}

	public TupleList getSettings()
	{
		// Null unless a settings element under the packet ended and its handler returned a list.
		return mSettings;
	}
	
	/**
	 * Must be set before parse to receive updates; null disables the callback but not the
	 * throttled yields.
	 */
	public void setDelegate(ResponseHandlerDelegate delegate) {
		mDelegate = delegate;
	}
	
	/**
	 * Expected to be the input size in bytes, for example the file length; setting it after parse
	 * starts changes the block count mid-parse.
	 */
	public void setTotalBytes(long bytes) {
		totalBytes = bytes;
	}
}
