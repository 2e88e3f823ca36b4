/*
 * Turns a parsed XML sync response into stored entities and app settings through static start/end
 * handler pairs. A start method gets an element's attributes and returns the object that nested
 * handlers and the matching end method receive. An end method gets that object plus the element's
 * text. Entity packets (cost codes, employees, equipment, groups, jobsites, data types,
 * storyboards) build a model object at start, fill it from child elements, then validate it and
 * either save it to the DataContext or remove it by guid. Settings, licenses, messages and
 * daylight-saving data are collected as name/value TupleLists and applied to AppSettings when
 * their element closes.
 */
package com.taldavel.mobile.synchronization;

import android.content.Context;
import android.location.Location;

import com.taldavel.mobile.datamodel.Address;
import com.taldavel.mobile.datamodel.AssignedDevice;
import com.taldavel.mobile.datamodel.BasicEntity;
import com.taldavel.mobile.datamodel.Contact;
import com.taldavel.mobile.datamodel.ContactInformation;
import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.DataType;
import com.taldavel.mobile.datamodel.DataTypeField;
import com.taldavel.mobile.datamodel.DataTypeFieldRelation;
import com.taldavel.mobile.datamodel.DataTypeItem;
import com.taldavel.mobile.datamodel.DataTypeValue;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.Equipment;
import com.taldavel.mobile.datamodel.EquipmentType;
import com.taldavel.mobile.datamodel.Group;
import com.taldavel.mobile.datamodel.IncludedEntity;
import com.taldavel.mobile.datamodel.IncludedGroup;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.MealPolicy;
import com.taldavel.mobile.datamodel.Media;
import com.taldavel.mobile.datamodel.Policy;
import com.taldavel.mobile.datamodel.PolicyGroup;
import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobile.datamodel.Storyboard;
import com.taldavel.mobile.datamodel.Udf;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Base64;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.Guid;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobile.util.Tuple;
import com.taldavel.mobile.util.TupleList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Every handler passes its state as Object, so casts such as Object to ArrayList<Udf> are
 * unchecked; the annotation silences those warnings for the whole class.
 */
@SuppressWarnings("unchecked")
public class ResponseData {

	/**
	 * Shared by the employee and jobsite device handlers, which then add the guid, device type and
	 * owning entity guid. Only the dates and the optional cost code guid come from attributes
	 * here.
	 */
	private static AssignedDevice createAssignedDevice(Attributes attributes) {

		AssignedDevice device = new AssignedDevice();
		device.updateStatusNotWritable();

		String activityGuid = attributes.getValue("activityGuid");
		// activityGuid is optional; when it is absent, no cost code guid is set on the new device.
		if ( activityGuid != null )
			device.setCostCodeGuid(activityGuid);
		// issuedDate is read with parseDateTimeString, not with the parseUtcDateTimeString used
		// for createdDate attributes elsewhere in this class.
		device.setIssuedDate(Misc.parseDateTimeString(attributes.getValue("issuedDate")));
		String returnedDate = attributes.getValue("returnedDate");
		// returnedDate is parsed only when the attribute is present, so a device without one keeps
		// no returned date.
		if ( returnedDate != null )
			device.setReturnedDate(Misc.parseDateTimeString(returnedDate));

		return device;
	}

	//#region AnyAddress

	public static Object startAnyAddressGeoCoordinate(Attributes attributes, Object parent, DataContext dc) {
		// Returns the Address itself, so the Latitude, Longitude and Radius handlers nested inside
		// the geo-coordinate element receive the Address directly; no separate coordinate object
		// is built.
		return parent;
	}

	public static void endAnyAddressAddress1(Object address, String value) {
		((Address)address).setAddress1(value);
	}

	public static void endAnyAddressAddress2(Object address, String value) {
		((Address)address).setAddress2(value);
	}

	public static void endAnyAddressCity(Object address, String value) {
		((Address)address).setCity(value);
	}

	public static void endAnyAddressState(Object address, String value) {
		((Address)address).setState(value);
	}

	public static void endAnyAddressZip(Object address, String value) {
		((Address)address).setZip(value);
	}

	public static void endAnyAddressCountry(Object address, String value) {
		((Address)address).setCountry(value);
	}

	/**
	 * Latitude and longitude arrive as separate elements, so each handler reuses the Address's
	 * existing Location and creates one only if none exists yet; in either order both values end
	 * up on the same Location.
	 */
	public static void endAnyAddressLatitude(Object address, String value) {
		Address a = (Address)address;
		// An empty or missing value leaves the Location untouched; text that is not a number makes
		// Double.parseDouble throw NumberFormatException and aborts the parse.
		if ( value != null && value.length() > 0) {
			double lat = Double.parseDouble(value);
			Location l = a.getLocation();
			if ( l == null )
				l = new Location("XMLRefresh");
			l.setLatitude(lat);
			// Accuracy is set to 0 on every write, so the value is the same whether latitude or
			// longitude arrived last.
			l.setAccuracy(0.0f);
			a.setLocation(l);
		}
	}

	public static void endAnyAddressLongitude(Object address, String value) {
		Address a = (Address)address;
		if ( value != null && value.length() > 0) {
			double lon = Double.parseDouble(value);
			Location l = a.getLocation();
			if ( l == null )
				l = new Location("XMLRefresh");
			l.setLongitude(lon);
			l.setAccuracy(0.0f);
			a.setLocation(l);
		}
	}

	/**
	 * The radius is applied only for non-empty text; for example "150.5" becomes 150.5 through
	 * Double.valueOf, and non-numeric text throws.
	 */
	public static void endAnyAddressRadius(Object address, String value) {
		Address a = (Address)address;
		if ( value != null && value.length() > 0) {
			double r = Double.valueOf(value);
			a.setRadius(r);
		}
	}

	//#endregion AnyAddress

	//#region AnyContactInformationContact

	public static Object startAnyContactInformationContact(Attributes attributes, Object parent) {
		// The parent is the ContactInformation created by the employee or jobsite
		// contact-information start handler.
		ContactInformation contactInformation = (ContactInformation)parent;

		// set the type attribute
		Contact contact = new Contact();
		String type = attributes.getValue("type");
		// The contact is stored under its type attribute before its text is known. endAnyContact
		// later fills in the info on this same object, so the stored entry ends up holding the
		// value.
		contactInformation.setContact(type, contact);

		return contact;
	}

	public static void endAnyContact(Object contact, String value) {
		((Contact)contact).setInfo(value);
	}

	//#endregion AnyContactInformationContact

	//#region AnyAssignedDevice

	public static void endAnyAssignedDevice(Object assignedDevice, String value) {
		((AssignedDevice)assignedDevice).setSerialNumber(value.toUpperCase(Locale.getDefault()));
	}

	//#endregion AnyAssignedDevice

	//#region AnyComment

	public static void endAnyComment(Object entity, String value) {
		((BasicEntity)entity).setComments(value);
	}

	//#endregion AnyComment

	//#region AnyUdfs

	public static Object startAnyUdfs() {
		// A fresh list for each Udfs element collects the Udf children; endAnyUdfs then stamps
		// owner guids on them and attaches the list.
		return new ArrayList<Udf>();
	}

	/**
	 * Each udf joins the list as soon as it opens, carrying its guid attribute, and is returned so
	 * that endAnyUdfsUdf can set its text as the value.
	 */
	public static Object startAnyUdfsUdf(Attributes attributes, Object udfs) {

		Udf udf = new Udf();
		udf.setGuid(attributes.getValue("guid"));
		((ArrayList<Udf>)udfs).add(udf);

		return udf;
	}

	public static void endAnyUdfsUdf(Object udf, String value) {
		Udf udfValue = (Udf)udf;
		udfValue.setValue(value);
	}

	/**
	 * Runs after all Udf children have closed, so every collected value receives the parent's guid
	 * as its owner.
	 */
	public static void endAnyUdfs(Object udfs, Object parent, DataContext dc) {

		BasicEntity entity = (BasicEntity)parent;
		// The parent must be a BasicEntity. Its guid comes from the entity's start handler, so it
		// is already set when the nested Udfs element closes.
		String parentGuid = entity.getGuid();

		ArrayList<Udf> udfValues = (ArrayList<Udf>)udfs;
		for (Udf udfValue : udfValues)
			udfValue.setOwnerGuid(parentGuid);

		// Only Employee, CostCode and Jobsite parents receive the list. For any other BasicEntity
		// parent the owner guids are still set, but the list is not attached to anything.
		if ( parent instanceof Employee ) {
			Employee e = (Employee)parent;
			e.setUdfs(udfValues);
		}

		if ( parent instanceof CostCode ) {
			CostCode a = (CostCode)parent;
			a.setUdfs(udfValues);
		}

		if ( parent instanceof Jobsite ) {
			Jobsite s = (Jobsite)parent;
			s.setUdfs(udfValues);
		}
	}

	//#endregion AnyUdfs

	//#region Messages

	public static Object startMessagesMessage(Attributes attributes, TupleList messages, TupleList errors) {
		// Always create a tuple object
		String name = attributes.getValue("id");
		// The tuple's name is the message id, and its value starts as the section attribute, which
		// may be null.
		String value = attributes.getValue("section");
		Tuple message = new Tuple(name, value);

		// Save as an error or a normal message depending on the type
		String type = attributes.getValue("type");
		// Only the exact string "Error" routes a message to errors; any other type, including
		// "error" in a different case, is treated as a normal message.
		if ( type.equals("Error") )
			errors.add(message);
		else
			messages.add(message);
		return message;
	}

	/**
	 * Combines the section and the element text. A null section leaves just the text; otherwise
	 * the result reads "section: text", so section "Login" with text "Bad PIN" gives "Login: Bad
	 * PIN".
	 */
	public static void endMessagesMessage(Object message, String value) {
		Tuple t = (Tuple)message;
		String v = t.Value;
		if ( v == null )
			t.Value = value;
		else
			t.Value = String.format(Locale.US, "%s: %s", v, value);
	}

	//#endregion Messages

	//#region PacketActivitiesActivity

	public static Object startPacketActivitiesActivity(Attributes attributes, DataContext dc, SyncCounts syncCounts) {

		String guid = attributes.getValue("guid");
		// createdDate is read as a UTC date-time string, as it is for every entity packet in this
		// class.
		Date createdDate = Misc.parseUtcDateTimeString(attributes.getValue("createdDate"));

		CostCode a;

		// The clock-out guid is compared case-insensitively. That entry becomes a deactivated
		// CostCode with no created date, status or type, is not counted in syncCounts, and is
		// removed rather than saved at end.
		if ( guid.equalsIgnoreCase(Constants.GUID_CLOCK_OUT) ) {
			a = new CostCode();
			a.setGuid(guid);
			a.updateStatusDeactivated();
		}
		else {
			a = new CostCode();

			// The count is taken before status is read, so deactivated activities are included in
			// the total.
			syncCounts.Activity += 1;

			a.setGuid(guid);
			a.setCreatedDate(createdDate);
			a.resetStatusReceivedInSync();
			String status = attributes.getValue("status");
			// Only a status that parses to 0 deactivates the activity. A missing or empty status
			// leaves it active, and non-numeric text makes Integer.parseInt throw.
			if ( (status != null) && (status.length() > 0) && (Integer.parseInt(status) == 0) )
				a.updateStatusDeactivated();
			String type = attributes.getValue("type");
			a.setType(type);
		}

		return a;
	}

	/**
	 * Deletes any stored cost code whose guid matches the alias, while this activity keeps its own
	 * guid. The activity is returned unchanged so the following handlers still receive it.
	 */
	public static Object startPacketActivitiesActivityAliasesAlias(Attributes attributes, Object activity, DataContext dc) {
		// If the entity with the alias guid exists, delete it
		String aliasGuid = attributes.getValue("guid");
		if ( dc.checkEntityWithGuidExists("CostCode", aliasGuid) )
			CostCode.remove(dc, aliasGuid);
		return activity;
	}

	public static Object startPacketActivitiesActivityLanguages() {
		return new TupleList();
	}

	/**
	 * Each Language child becomes a Tuple keyed by its id attribute, with a null value that the
	 * end handler replaces with the element text.
	 */
	public static Object startPacketActivitiesActivityLanguagesLanguage(Attributes attributes, Object languages) {
		String name = attributes.getValue("id");
		Tuple l = new Tuple(name, null);
		((TupleList)languages).add(l);
		return l;
	}

	public static void endPacketActivitiesActivityLanguagesLanguage(Object language, String value) {

		Tuple l = (Tuple)language;
		l.Value = value;
	}

	/**
	 * Only ids "1" and "2" are used, for the Spanish and French names; any other id is collected
	 * but ignored. If an id appears twice, the later text wins.
	 */
	public static void endPacketActivitiesActivityLanguages(Object languages, Object activity) {
		CostCode a = (CostCode)activity;
		for ( Tuple language : (TupleList)languages ) {
			if ( language.Name.equals("1") )
				a.setNameSpanish(language.Value);
			if ( language.Name.equals("2") )
				a.setNameFrench(language.Value);
		}
	}

	public static void endPacketActivitiesActivityNumber(Object activity, String value) {
		((CostCode)activity).setIdNumber(value);
	}

	public static void endPacketActivitiesActivityDescription(Object activity, String value) {
		((CostCode)activity).setName(value);
	}

	/**
	 * The color text must be a decimal integer; Integer.valueOf throws NumberFormatException
	 * otherwise.
	 */
	public static void endPacketActivitiesActivityColor(Object activity, String value) {
		((CostCode)activity).setColor(Integer.valueOf(value));
	}

	/**
	 * Validation runs before the deactivated check, so even a deactivated or clock-out activity
	 * needs a Description element, or the whole parse fails with a SAXException.
	 */
	public static void endPacketActivitiesActivity(Object object, DataContext dc) throws SAXException {

		CostCode a = (CostCode)object;

		if ( a.getGuid() == null )
			throw new SAXException("Activity is missing guid");

		if ( a.getName() == null )
			throw new SAXException("Activity is missing name (" + a.getGuid() + ")");

		// A deactivated activity is removed by guid instead of being saved, which also deletes any
		// copy stored by an earlier sync.
		if ( a.isDeactivated() )
			CostCode.remove(dc, a.getGuid());
		else
			a.save(dc);
	}

	//#endregion PacketActivitiesActivity

	//#region PacketApplication

	public static Object startPacketApplication() {
		// The Application element's children are collected as name, version and saasApp tuples and
		// read together when the element closes.
		return new TupleList();
	}

	/**
	 * The tuple joins the list at open with a null value, so a Name element with no text leaves
	 * the name null in the log line.
	 */
	public static Object startPacketApplicationName(Object application) {
		Tuple t = new Tuple("name", null);
		((TupleList)application).add(t);
		return t;
	}

	public static void endPacketApplicationName(Object nameObj, String name) {

		Tuple t = (Tuple)nameObj;
		t.Value = name;
	}

	public static Object startPacketApplicationSaasApp(Object application) {
		Tuple t = new Tuple("saasApp", null);
		((TupleList)application).add(t);
		return t;
	}

	public static void endPacketApplicationSaasApp(Object saasAppObj, String saasApp) {
		Tuple t = (Tuple)saasAppObj;
		t.Value = saasApp;
	}

	public static Object startPacketApplicationVersion(Object application) {
		Tuple t = new Tuple("version", null);
		((TupleList)application).add(t);
		return t;
	}

	public static void endPacketApplicationVersion(Object versionObj, String version) {
		Tuple t = (Tuple)versionObj;
		t.Value = version;
	}

	/**
	 * Looks up the three tuples by name. A missing one yields null, which String.format writes as
	 * "null" in the RESP:App log entry.
	 */
	public static void endPacketApplication(Object application, Context appCtx) throws SAXException {

		TupleList tuples = (TupleList)application;

		String name = tuples.valueForName("name");
		String version = tuples.valueForName("version");
		String saasApp = tuples.valueForName("saasApp");
		// saasApp "true" in any case stores 1 and replaces the logged name with "SaaS"; "false"
		// stores 0; any other or missing value leaves the stored flag as it was.
		if ( saasApp != null && saasApp.equalsIgnoreCase("true") ) {
			AppSettings.setIsSaasApp(appCtx, 1);
			name = "SaaS";
		}
		if ( saasApp != null && saasApp.equalsIgnoreCase("false") )
			AppSettings.setIsSaasApp(appCtx, 0);

		// Log the application name and version from the response
		LogFile.i(String.format(Locale.US, "RESP:App:%s:%s", name, version));
	}

	//#endregion PacketApplication

	//#region DataTypeItems

	public static Object startPacketDataTypeItemsDataItems(Attributes attributes) {
		// The data type guid itself becomes the current object, so each DataItem child receives it
		// as its parent.
		String dataTypeGuid = attributes.getValue("dataTypeGuid");
		return dataTypeGuid;
	}

	/**
	 * parent is the dataTypeGuid string returned by the DataItems start handler, not a model
	 * object.
	 */
	public static Object startPacketDataTypeItemsDataItemsDataItem(Attributes attributes, Object parent, DataContext dc, SyncCounts syncCounts) {

		String dataTypeGuid = (String)parent;
		String guid = attributes.getValue("guid");
		Date createdDate = Misc.parseUtcDateTimeString(attributes.getValue("createdDate"));

		DataTypeItem item = new DataTypeItem();

		// Counted before status is read, so deactivated items are included.
		syncCounts.DataTypeItem += 1;

		item.setGuid(guid);
		item.setDataTypeGuid(dataTypeGuid);
		item.resetStatusReceivedInSync();
		item.setCreatedDate(createdDate);
		String status = attributes.getValue("status");
		if ( status != null && status.length() > 0 && Integer.parseInt(status) == 0 )
			item.updateStatusDeactivated();

		// Stored values for this item are deleted when the item opens, before its Value children
		// are saved, so the value set is replaced rather than merged. This also happens when the
		// item later turns out to be deactivated.
		DataTypeItem.removeValues(dc, item.getGuid());

		return item;
	}

	/**
	 * Values are not attached to the item object. Each one is saved by itself when its element
	 * closes and is linked only through the item guid.
	 */
	public static Object startPacketDataTypeItemsDataItemsDataItemValuesValue(Attributes attributes, Object parent) {
		DataTypeItem item = (DataTypeItem)parent;
		String dataTypeFieldGuid = attributes.getValue("dataTypeFieldGuid");
		DataTypeValue value = new DataTypeValue();
		value.setDataTypeFieldGuid(dataTypeFieldGuid);
		value.setDataTypeItemGuid(item.getGuid());
		value.resetStatusReceivedInSync();
		return value;
	}

	/**
	 * Each value is saved as soon as its element closes, before the enclosing item is saved or
	 * removed at the item's close.
	 */
	public static void endPacketDataTypeItemsDataItemsDataItemValuesValue(Object value, String text, DataContext dc) throws SAXException {
		DataTypeValue dataTypeValue = (DataTypeValue)value;
		dataTypeValue.setValue(text);
		// The item guid is copied from the parent item's guid attribute, so a null here means the
		// DataItem element carried no guid.
		if ( dataTypeValue.getDataTypeItemGuid() == null )
			throw new SAXException("DataTypeValue is missing guid");
		dataTypeValue.save(dc);
	}

	public static void endPacketDataTypeItemsDataItemsDataItem(Object item, DataContext dc) throws SAXException {

		if ( ((DataTypeItem)item).getGuid() == null )
			throw new SAXException("DataTypeItem is missing guid");

		if ( ((DataTypeItem)item).isDeactivated() )
			DataTypeItem.remove(dc, ((DataTypeItem)item).getGuid());
		else
			((DataTypeItem)item).save(dc);
	}

	//#region DataTypeItemAliasesAlias

	public static Object startPacketDataTypeItemsDataItemsDataItemAliasesAlias(Attributes attributes, Object dataItem, DataContext dc) {
		// If the entity with the alias guid exists, delete it
		String aliasGuid = attributes.getValue("guid");
		// Deletes a stored data type item whose guid matches the alias and returns the current
		// item unchanged.
		if ( dc.checkEntityWithGuidExists("DataTypeItem", aliasGuid) )
			DataTypeItem.remove(dc, aliasGuid);
		return dataItem;
	}

	//#endregion DataTypeItemAliasesAlias

	//#endregion DataTypeItems

	//#region DataTypes

	public static Object startPacketDataTypesDataType(Attributes attributes) {

		// Unlike the other entity packets, data types take their name from an attribute rather
		// than a child element, and they are not counted in syncCounts.
		String guid = attributes.getValue("guid");
		Date createdDate = Misc.parseUtcDateTimeString(attributes.getValue("createdDate"));
		String name = attributes.getValue("name");

		DataType dataType = new DataType();
		dataType.setGuid(guid);
		dataType.setName(name);
		dataType.resetStatusReceivedInSync();
		dataType.setCreatedDate(createdDate);
		String status = attributes.getValue("status");
		if ( status != null && status.length() > 0 && Integer.parseInt(status) == 0 )
			dataType.updateStatusDeactivated();

		return dataType;
	}

	/**
	 * Each field takes the enclosing DataType's guid, so fields link to their type without needing
	 * an attribute of their own.
	 */
	public static Object startPacketDataTypesDataTypeField(Attributes attributes, Object parent) {

		DataType dataType = (DataType)parent;
		String guid = attributes.getValue("guid");
		Date createdDate = Misc.parseUtcDateTimeString(attributes.getValue("createdDate"));
		String name = attributes.getValue("name");

		DataTypeField field = new DataTypeField();
		field.setGuid(guid);
		field.setDataTypeGuid(dataType.getGuid());
		field.setName(name);
		field.resetStatusReceivedInSync();
		field.setCreatedDate(createdDate);
		String status = attributes.getValue("status");
		if ( status != null && status.length() > 0 && Integer.parseInt(status) == 0 )
			field.updateStatusDeactivated();

		return field;
	}

	/**
	 * The relation ties this field to the data type named by the relation's own dataTypeGuid
	 * attribute; the field guid comes from the enclosing field object.
	 */
	public static Object startPacketDataTypesDataTypeFieldRelationsRelation(Attributes attributes, Object parent) {

		DataTypeField dataTypeField = (DataTypeField)parent;
		String dataTypeGuid = attributes.getValue("dataTypeGuid");

		DataTypeFieldRelation dataTypeFieldRelation = new DataTypeFieldRelation();
		dataTypeFieldRelation.setDataTypeGuid(dataTypeGuid);
		dataTypeFieldRelation.setDataTypeFieldGuid(dataTypeField.getGuid());
		dataTypeFieldRelation.resetStatusReceivedInSync();

		return dataTypeFieldRelation;
	}

	/**
	 * Both guids are required, and the relation is stored with set rather than save.
	 */
	public static void endPacketDataTypesDataTypeFieldRelationsRelation(Object dataTypeFieldRelation, DataContext dc) throws SAXException {

		if ( ((DataTypeFieldRelation)dataTypeFieldRelation).getDataTypeFieldGuid() == null )
			throw new SAXException("DataTypeFieldRelation is missing data type field guid");

		if ( ((DataTypeFieldRelation)dataTypeFieldRelation).getDataTypeGuid() == null )
			throw new SAXException("DataTypeFieldRelation is missing data type guid");

		((DataTypeFieldRelation)dataTypeFieldRelation).set(dc);
	}

	/**
	 * A field is stored when its element closes, which comes before the enclosing DataType closes,
	 * so fields reach the DataContext before their type does.
	 */
	public static void endPacketDataTypesDataTypeField(Object dataTypeField, DataContext dc) throws SAXException {

		if ( ((DataTypeField)dataTypeField).getGuid() == null )
			throw new SAXException("DataTypeField is missing guid");

		// Save
		if ( ((DataTypeField)dataTypeField).isDeactivated() )
			DataTypeField.remove(dc, ((DataTypeField)dataTypeField).getGuid());
		else
			((DataTypeField)dataTypeField).save(dc);
	}

	/**
	 * A deactivated data type is removed by guid; otherwise it is saved once all its fields have
	 * been handled.
	 */
	public static void endPacketDataTypesDataType(Object dataType, DataContext dc) throws SAXException {

		if ( ((DataType)dataType).getGuid() == null )
			throw new SAXException("DataType is missing guid");

		// Save
		if ( ((DataType)dataType).isDeactivated() )
			DataType.remove(dc, ((DataType)dataType).getGuid());
		else
			((DataType)dataType).save(dc);
	}

	//#endregion DataTypes

	//#region PacketDaylightSavingsTime

	public static Object startPacketDaylightSavingsTime(Attributes attributes, Context appCtx) {

		// follow "true" in any case stores 1, any other value stores 0, and a missing attribute
		// leaves the setting unchanged.
		String follow = attributes.getValue("follow");
		if ( follow != null ) {
			if ( follow.equalsIgnoreCase("true") )
				AppSettings.setDaylightSavingsFollowSettingValue(appCtx, 1);
			else
				AppSettings.setDaylightSavingsFollowSettingValue(appCtx, 0);
		}
		// The Delta, End and Start children add tuples to this list, and the end handler reads
		// them back by name.
		return new TupleList();
	}

	public static void endPacketDaylightSavingsTimeDelta(Object tl, String value) {
		Tuple t = new Tuple("delta", value);
		((TupleList)tl).add(t);
	}

	public static void endPacketDaylightSavingsTimeEnd(Object tl, String value) {
		Tuple t = new Tuple("end", value);
		((TupleList)tl).add(t);
	}

	public static void endPacketDaylightSavingsTimeStart(Object tl, String value) {
		Tuple t = new Tuple("start", value);
		((TupleList)tl).add(t);
	}

	/**
	 * Start and end are parsed as UTC date-time strings and stored; the delta text is stored as an
	 * integer.
	 */
	public static void endPacketDaylightSavingsTime(Object tl, DataContext dc, Context appCtx) {
		TupleList dst = (TupleList)tl;

		if ( dst.hasName("follow") ) {
			String value = dst.valueForName("follow");
			if ( value.equalsIgnoreCase("true") )
				Jobsite.applyDaylightSavingsFollowFlag(dc, 1);
			else
				Jobsite.applyDaylightSavingsFollowFlag(dc, 0);
		}

		String dstStart = dst.valueForName("start");
		Date start = Misc.parseUtcDateTimeString(dstStart);
		AppSettings.setDaylightSavingsStart(appCtx, start);

		String dstEnd = dst.valueForName("end");
		Date end = Misc.parseUtcDateTimeString(dstEnd);
		AppSettings.setDaylightSavingsEnd(appCtx, end);

		String delta = dst.valueForName("delta");
		// Integer.parseInt turns, for example, "60" into 60; a missing or non-numeric delta throws
		// and aborts the parse.
		int dstDelta = Integer.parseInt(delta);
		AppSettings.setDaylightSavingsDelta(appCtx, dstDelta);
	}

	//#endregion PacketDaylightSavingsTime

	//#region PacketEmployeePolicyGroupsPolicyGroup

	public static Object startPacketEmployeePolicyGroupsPolicyGroup(Attributes attributes, Object parent) {

		// Every policy group built here has kind 1 and starts with an empty policy list, which the
		// policy handler fills.
		String policyGroupGuid = attributes.getValue("guid");

		PolicyGroup pg = new PolicyGroup();
		pg.setPolicyGroupGuid(policyGroupGuid);
		pg.setKind(1);
		pg.setPolicies(new ArrayList<Policy>());

		return pg;
	}

	public static Object startPacketEmployeePolicyGroupsPolicyGroupPolicy(Attributes attributes, Object parent) {

		String policyGuid = attributes.getValue("guid");

		PolicyGroup pg = (PolicyGroup)parent;

		// Only a policy whose guid matches the meal policy type, compared case-insensitively,
		// becomes a MealPolicy and joins the group. It is also returned so that its Setting
		// children can configure it.
		if ( policyGuid.equalsIgnoreCase(Policy.POLICY_TYPE_MEAL) ) {

			MealPolicy p = new MealPolicy();
			p.setGuid(policyGuid);
			p.setPolicyGroupGuid(pg.getPolicyGroupGuid());
			pg.getPolicies().add(p);
			return p;
		} else {
			// Unknown policies get an empty guid and are not added to the group
			Policy p = new Policy();
			p.setGuid("00000000-0000-0000-0000-000000000000");
			p.setPolicyGroupGuid(pg.getPolicyGroupGuid());
			return p;
		}
	}

	/**
	 * The setting's name attribute becomes the current object. The end handler receives that name,
	 * the element text and the enclosing policy.
	 */
	public static Object startPacketEmployeePolicyGroupsPolicyGroupPolicySettingsSetting(Attributes attributes, Object policy) {
		return attributes.getValue("name");
	}

	/**
	 * Setting names are compared case-insensitively and unknown names are ignored. Integer
	 * settings throw on non-numeric text, and boolean ones use Boolean.parseBoolean, so "1" or
	 * "yes" gives false.
	 */
	public static Object endPacketEmployeePolicyGroupsPolicyGroupPolicySettingsSetting(Object settingNameObj, String settingValue, Object policyObj) {
		Policy p = (Policy)policyObj;
		if ( p.getGuid().equalsIgnoreCase(Policy.POLICY_TYPE_MEAL) ) {
			MealPolicy m = (MealPolicy)p;
			String name = (String)settingNameObj;
			if ( name.equalsIgnoreCase("ClockInEarlyBehavior") )
				m.setClockInEarlyBehavior(settingValue);
			else if ( name.equalsIgnoreCase("ClockInEarlyMessage") )
				m.setClockInEarlyMessage(settingValue);
			else if ( name.equalsIgnoreCase("MealBreakDuration") )
				m.setMealBreakDuration(Integer.parseInt(settingValue));
			else if ( name.equalsIgnoreCase("MealBreakTimeWorkedMinimum") )
				m.setMealBreakTimeWorkedMinimum(Integer.parseInt(settingValue));
			else if ( name.equalsIgnoreCase("NotifyBeforeBreak") )
				m.setNotifyBeforeBreak(Boolean.parseBoolean(settingValue));
			else if ( name.equalsIgnoreCase("NotifyBeforeBreakEnd") )
				m.setNotifyBeforeBreakEnd(Boolean.parseBoolean(settingValue));
			else if ( name.equalsIgnoreCase("NotifyBeforeBreakEndTime") )
				m.setNotifyBeforeBreakEndTime(Integer.parseInt(settingValue));
			else if ( name.equalsIgnoreCase("NotifyBeforeBreakTime") )
				m.setNotifyBeforeBreakTime(Integer.parseInt(settingValue));
			else if ( name.equalsIgnoreCase("SpecifyMealBreakDuration") )
				m.setSpecifyMealBreakDuration(Boolean.parseBoolean(settingValue));
		}
		// The name is returned unchanged; nothing further is built from it.
		return settingNameObj;
	}

	/**
	 * The group is saved only at its close, after every Policy child has been added to its list.
	 */
	public static Object endPacketEmployeePolicyGroupsPolicyGroup(Object policyGroup, DataContext dc) {
		((PolicyGroup)policyGroup).save(dc);
		return policyGroup;
	}

	//#endregion PacketEmployeePolicyGroupsPolicyGroup

	//#region PacketEmployees

	public static Object startPacketEmployeesEmployee(Attributes attributes, DataContext dc, SyncCounts syncCounts) {

		String guid = attributes.getValue("guid");
		Date createdDate = Misc.parseUtcDateTimeString(attributes.getValue("createdDate"));
		String wage = attributes.getValue("wage");
		// A present mask goes through parseLongOrZero, and a missing attribute gives 0.
		long applicationMask = (attributes.getValue("applicationMask") != null) ? Misc.parseLongOrZero(attributes.getValue("applicationMask")) : 0;

		Employee employee = new Employee();

		// Counted before status is read, so deactivated employees are included.
		syncCounts.Employee += 1;

		employee.setGuid(guid);
		employee.setCreatedDate(createdDate);
		employee.resetStatusReceivedInSync();
		employee.setApplicationMask(applicationMask);
		employee.setWage(wage);
		String status = attributes.getValue("status");
		if ( status != null && status.length() > 0 && Integer.parseInt(status) == 0 )
			employee.updateStatusDeactivated();

		// Explicit defaults on the new object: language 0 and no security role unless a LanguageId
		// element or a matching Role element follows.
		employee.setLanguage(0);
		employee.setSecurityRoleGuid(null);

		// Stored included employees and groups for this employee are cleared at open and re-added
		// one by one by the nested handlers, so afterwards the stored lists match this response
		// exactly. The clearing happens even if the employee ends up deactivated or fails
		// validation.
		IncludedEntity.clear(dc, employee.getGuid());
		IncludedGroup.clear(dc, employee.getGuid());

		return employee;
	}

	/**
	 * The address takes its guid attribute and becomes the current object, so the AnyAddress
	 * handlers fill it.
	 */
	public static Object startPacketEmployeesEmployeeAddress(Attributes attributes, Object parent) {
		Employee employee = (Employee)parent;
		Address address = new Address();
		address.setGuid(attributes.getValue("guid"));
		employee.setAddress(address);
		return address;
	}

	//#region EmployeeAliasesAlias

	public static Object startPacketEmployeesEmployeeAliasesAlias(Attributes attributes, Object employee, DataContext dc) {
		// If the entity with the alias guid exists, delete it
		String aliasGuid = attributes.getValue("guid");
		if ( dc.checkEntityWithGuidExists("Employee", aliasGuid) )
			Employee.remove(dc, aliasGuid);
		return employee;
	}

	//#endregion EmployeeAliasesAlias

	//#region EmployeeAssignedDevicesAssignedDevice

	public static Object startPacketEmployeesEmployeeAssignedDevicesAssignedDevice(Attributes attributes, Object parent) {
		// Each sync gives the device a new random guid. Type 2 marks employee devices; the jobsite
		// handler uses 1.
		AssignedDevice device = createAssignedDevice(attributes);
		Employee employee = (Employee)parent;
		device.setGuid(Guid.newGuid());
		device.setType(2);
		device.setEntityGuid(employee.getGuid());
		employee.addAssignedDevice(device);
		return device;
	}

	public static void endPacketEmployeesEmployeeAssignedDevicesAssignedDevice(Object assignedDevice, String value) {
		endAnyAssignedDevice(assignedDevice, value);
	}

	//#endregion EmployeeAssignedDevicesAssignedDevice

	//#region EmployeeContactInformation

	public static Object startPacketEmployeesEmployeeContactInformation(Attributes attributes, Object parent) {
		// The ContactInformation becomes the current object so that its Contact children are
		// stored on it by type.
		Employee employee = (Employee)parent;
		ContactInformation contactInformation = new ContactInformation();
		employee.setContactInformation(contactInformation);
		return contactInformation;
	}

	//#endregion EmployeeContactInformation

	//#region EmployeeDefaultMobileCostCode

	public static Object startPacketEmployeesEmployeeDefaultMobileCostCode(Attributes attributes, Object object) {
		// Only the guid attribute is recorded, and the employee itself is returned, so nested
		// content goes to the employee.
		Employee employee = (Employee)object;
		employee.setDefaultCostCode(attributes.getValue("guid"));
		return employee;
	}

	//#endregion EmployeeDefaultMobileCostCode

	//#region EmployeeDefaultMobileLocation

	public static Object startPacketEmployeesEmployeeDefaultMobileLocation(Attributes attributes, Object object) {
		// As with the default cost code, only the guid is stored and the employee stays the
		// current object.
		Employee employee = (Employee)object;
		employee.setDefaultLocation(attributes.getValue("guid"));
		return employee;
	}

	//#endregion EmployeeDefaultMobileLocation

	//#region EmployeeIncludedEmployees

	public static Object startPacketEmployeesEmployeeIncludedEmployeesIncludedEmployee(Attributes attributes, Object employee, DataContext dc) {
		// The link is written to the DataContext at once, not held on the employee until it is
		// saved.
		Employee e = (Employee)employee;
		String includedEmployeeGuid = attributes.getValue("guid");
		IncludedEntity.add(dc, e.getGuid(), includedEmployeeGuid);
		return employee;
	}

	//#endregion EmployeeIncludedEmployees

	//#region EmployeeIncludedGroups

	public static Object startPacketEmployeesEmployeeIncludedGroupsIncludedGroup(Attributes attributes, Object employee, DataContext dc) {
		// Group links are stored immediately, the same way as included employees.
		Employee e = (Employee)employee;
		String includedGroupGuid = attributes.getValue("guid");
		IncludedGroup.add(dc, e.getGuid(), includedGroupGuid);
		return employee;
	}

	//#endregion EmployeeIncludedGroups

	//#region EmployeePolicyGroup

	public static Object startPacketEmployeesEmployeePolicyGroup(Attributes attributes, Object object) {
		Employee employee = (Employee)object;
		employee.setPolicyGroupGuid(attributes.getValue("guid"));
		return employee;
	}

	//#endregion EmployeePolicyGroup

	//#region EmployeeSecurityRolesRole

	public static Object startPacketEmployeesEmployeeSecurityRolesRole(Attributes attributes, Object object, DataContext dc) {
		// Roles are filtered by uiGroupGuid. A role without that attribute, or with exactly the
		// guid compared here (case-sensitive), sets the employee's role, and any other role leaves
		// it untouched. If several roles match, the last one wins.
		String uiGroupGuid = attributes.getValue("uiGroupGuid");
		if ( uiGroupGuid != null && !uiGroupGuid.equals("EE5FEE3A-542C-414B-A3C6-E282437352C0") )
			return object;
		Employee employee = (Employee)object;
		employee.setSecurityRoleGuid(attributes.getValue("guid"));
		return employee;
	}

	//#endregion EmployeeSecurityRolesRole

	public static void endPacketEmployeesEmployeeFirstName(Object employee, String value)
	{
		((Employee)employee).setFirstName(value);
	}

	public static void endPacketEmployeesEmployeeMiddleName(Object employee, String value)
	{
		((Employee)employee).setMiddleName(value);
	}

	public static void endPacketEmployeesEmployeeLastName(Object employee, String value)
	{
		((Employee)employee).setLastName(value);
	}

	public static void endPacketEmployeesEmployeeSuffix(Object employee, String value)
	{
		((Employee)employee).setSuffix(value);
	}

	public static void endPacketEmployeesEmployeeNumber(Object employee, String value)
	{
		((Employee)employee).setIdNumber(value);
	}

	/**
	 * Birth and hire dates use date-only parsing, not the date-time parsing used for created
	 * dates.
	 */
	public static void endPacketEmployeesEmployeeDateOfBirth(Object employee, String value)
	{
		((Employee)employee).setBirthDate(Misc.parseDateOnlyString(value));
	}

	public static void endPacketEmployeesEmployeeHireDate(Object employee, String value)
	{
		((Employee)employee).setHireDate(Misc.parseDateOnlyString(value));
	}

	public static void endPacketEmployeesEmployeePin(Object employee, String value)
	{
		((Employee)employee).setPin(value);
	}

	/**
	 * The entry method must be integer text; Integer.parseInt throws otherwise.
	 */
	public static void endPacketEmployeesEmployeeEntryMethod(Object employee, String value)
	{
		((Employee)employee).setEntryMethod(Integer.parseInt(value));
	}

	public static void endPacketEmployeesEmployeeLanguageId(Object employee, String value)
	{
		((Employee)employee).setLanguage(Integer.parseInt(value));
	}

	/**
	 * The photo is Base64 text. If decoding throws IOException, the photo is set to null, the
	 * error is logged, and parsing continues.
	 */
	public static void endPacketEmployeesEmployeePhoto(Object employee, String value)
	{
		byte[] byteImage;
		try {
			byteImage = Base64.decode(value);
		} catch ( IOException e ) {
			byteImage = null;
			LogFile.e(e);
		}
		((Employee)employee).setPhoto(byteImage);
	}

	/**
	 * Checks guid, then last name, then first name, and throws on the first one missing. The
	 * logged-in employee check runs after either the save or the remove, so AppSettings is
	 * refreshed even for a just-removed employee.
	 */
	public static void endPacketEmployeesEmployee(Object employee, DataContext dc, Context appCtx) throws SAXException
	{
		Employee e = (Employee)employee;
		if ( e.getGuid() == null )
			throw new SAXException("Employee is missing guid");
		if ( e.getLastName() == null )
			throw new SAXException("Employee is missing last name (" + e.getGuid() + ")");
		if ( e.getFirstName() == null )
			throw new SAXException("Employee is missing first name (" + e.getGuid() + ")");

		// Save
		if ( e.isDeactivated() )
			Employee.remove(dc, e.getGuid());
		else
			e.save(dc);

		// If this is the currently logged in employee, store the updated object in the app settings
		if ( ((Employee)employee).getGuid().equals(AppSettings.getEmployeeGuid(appCtx)) )
			AppSettings.setCurrentEmployee(appCtx, e, dc);
	}

	//#endregion PacketEmployees

	//#region PacketEquipment

	public static Object startPacketEquipmentEquip(Attributes attributes, DataContext dc, SyncCounts syncCounts) {

		// Equipment entries are counted in syncCounts and carry their rate as an attribute.
		String guid = attributes.getValue("guid");
		Date createdDate = Misc.parseUtcDateTimeString(attributes.getValue("createdDate"));
		String rateString = attributes.getValue("rate");
		// The rate stays null when the attribute is missing or empty; for example "12.5" becomes
		// 12.5.
		Double rate = null;
		if ( rateString != null && rateString.length() > 0 )
			rate = Double.valueOf(rateString);

		Equipment equipment = new Equipment();

		syncCounts.Equipment += 1;

		equipment.setGuid(guid);
		equipment.setCreatedDate(createdDate);
		equipment.resetStatusReceivedInSync();
		equipment.setRate(rate);
		String status = attributes.getValue("status");
		if ( status != null && status.length() > 0 && Integer.parseInt(status) == 0 )
			equipment.updateStatusDeactivated();

		return equipment;
	}

	//#region EquipmentAliasesAlias

	public static Object startPacketEquipmentEquipAliasesAlias(Attributes attributes, Object equipment, DataContext dc) {
		// If the entity with the alias guid exists, delete it
		String aliasGuid = attributes.getValue("guid");
		if ( dc.checkEntityWithGuidExists("Equipment", aliasGuid) )
			Equipment.remove(dc, aliasGuid);
		return equipment;
	}

	//#endregion EquipmentAliasesAlias

	//#region EquipmentType

	public static Object startPacketEquipmentEquipType(Attributes attributes, Object equipmentObject, DataContext dc) {

		// Records the type guid on the equipment, then returns the EquipmentType from
		// insertOrCreate as the current object, so the element text becomes that type's name.
		String equipmentTypeGuid = attributes.getValue("guid");
		Equipment equipment = (Equipment)equipmentObject;
		equipment.setEquipmentTypeGuid(equipmentTypeGuid);

		return EquipmentType.insertOrCreate(dc, equipmentTypeGuid);
	}

	/**
	 * The type is saved when its own element closes, whether or not the enclosing equipment is
	 * later saved or removed.
	 */
	public static void endPacketEquipmentEquipType(Object equipmentType, String value, DataContext dc) throws SAXException {

		EquipmentType et = (EquipmentType)equipmentType;
		et.setName(value);

		if ( et.getGuid() == null )
			throw new SAXException("Equipment type is missing guid");

		if ( et.getName() == null )
			throw new SAXException("Equipment type is missing name (" + et.getGuid() + ")");

		et.save(dc);
	}

	//#endregion EquipmentType

	public static void endPacketEquipmentEquipNumber(Object equipment, String value) {
		((Equipment)equipment).setIdNumber(value);
	}

	public static void endPacketEquipmentEquipAlternateId(Object equipment, String value) {
		((Equipment)equipment).setAlternateIdNumber(value);
	}

	public static void endPacketEquipmentEquipName(Object equipment, String value) {
		((Equipment)equipment).setName(value);
	}

	public static void endPacketEquipmentEquipDescription(Object equipment, String value) {
		((Equipment)equipment).setDetails(value);
	}

	public static void endPacketEquipmentEquipSiteGuid(Object equipment, String value) {
		((Equipment)equipment).setJobsiteGuid(value);
	}

	/**
	 * Each Photo replaces the photo list with a single Media that holds the decoded bytes, a new
	 * guid, kind 2, the equipment guid and the current time, so with several Photo elements only
	 * the last survives. A decode failure is logged and leaves the list unchanged.
	 */
	public static void endPacketEquipmentEquipPhotosPhoto(Object equipment, String value) {

		try {
			byte[] bytes = Base64.decode(value);
			if ( bytes != null ) {
				Equipment equip = (Equipment)equipment;
				ArrayList<Media> photos = new ArrayList<Media>();
				photos.add(new Media(Guid.newGuid(), 2, bytes, equip.getGuid(), new Date()));
				equip.setPhotos(photos);
			}
		} catch (IOException e) {
			LogFile.e(e);
		}
	}

	/**
	 * Guid and name are both required; deactivated equipment is removed by guid, and other
	 * equipment is saved.
	 */
	public static void endPacketEquipmentEquip(Object equipment, DataContext dc) throws SAXException {

		if ( ((Equipment)equipment).getGuid() == null )
			throw new SAXException("Equipment is missing guid");

		if ( ((Equipment)equipment).getName() == null )
			throw new SAXException("Equipment is missing name (" + ((Equipment)equipment).getGuid() + ")");

		// Save
		if ( ((Equipment)equipment).isDeactivated() )
			Equipment.remove(dc, ((Equipment)equipment).getGuid());
		else
			((Equipment)equipment).save(dc);
	}

	//#endregion PacketEquipment

	//#region PacketGroups

	public static Object startPacketGroupsGroup(Attributes attributes, DataContext dc, SyncCounts syncCounts, Context appCtx) {
		// Groups are counted like the other entity packets, but createdDate and listPosition are
		// optional here.
		String guid = attributes.getValue("guid");
		String createdDateStr = attributes.getValue("createdDate");
		Date createdDate = null;
		// A missing or empty createdDate leaves the created date null instead of parsing it.
		if ( createdDateStr != null && createdDateStr.length() > 0 )
			createdDate = Misc.parseUtcDateTimeString(attributes.getValue("createdDate"));
		String listPositionStr = attributes.getValue("listPosition");
		int listPosition = 0;
		// listPosition defaults to 0; non-numeric text makes Integer.parseInt throw.
		if ( listPositionStr != null && listPositionStr.length() > 0 )
			listPosition = Integer.parseInt(listPositionStr);

		Group group = new Group();

		syncCounts.Group += 1;

		group.setGuid(guid);
		group.setCreatedDate(createdDate);
		group.resetStatusReceivedInSync();
		group.setListPosition(listPosition);
		String type = attributes.getValue("type");
		// Maps the type string to a numeric kind: employee 1, site 2, activity 3, equipment 4. The
		// member handler relies on these same numbers, and an unrecognized type sets no kind.
		if ( type.equals("employee") )
			group.setKind(1);
		else if ( type.equals("site") )
			group.setKind(2);
		else if ( type.equals("activity") )
			group.setKind(3);
		else if ( type.equals("equipment") )
			group.setKind(4);

		String usedInViewsetStr = attributes.getValue("usedInViewset");
		boolean usedInViewset = false;
		// Only "true" in any case counts; a missing attribute means the group is not used in a
		// viewset.
		if ( usedInViewsetStr != null && usedInViewsetStr.equalsIgnoreCase("true") )
			usedInViewset = true;

		String status = attributes.getValue("status");
		// Status 0 deactivates the group unless it is used in a viewset, in which case it is
		// marked hidden instead. For example, status "0" with usedInViewset "TRUE" gives a hidden
		// group.
		if ( status != null && status.length() > 0 && Integer.parseInt(status) == 0 )
			if ( !usedInViewset )
				group.updateStatusDeactivated();
			else
				group.updateStatusHidden(); // Hidden groups

		return group;
	}

	//#region GroupAliasesAlias

	public static Object startPacketGroupsGroupAliasesAlias(Attributes attributes, Object group, DataContext dc) {
		// If the entity with the alias guid exists, delete it
		String aliasGuid = attributes.getValue("guid");
		if ( dc.checkEntityWithGuidExists("Group", aliasGuid) )
			Group.remove(dc, aliasGuid);
		return group;
	}

	//#endregion GroupAliasesAlias

	public static Object startPacketGroupsGroupMembersMember(Attributes attributes, Object group, DataContext dc) {

		// The kind selects the entity table, and a member guid is kept only if that entity is
		// already stored. Members are therefore lost unless their employees, jobsites, cost codes
		// or equipment were processed earlier. A kind outside 1 to 4 drops every member.
		Group g = (Group)group;
		String memberGuid = attributes.getValue("guid");
		String memberEntityName = null;

		switch ( g.getKind() ) {
			case 1:
				memberEntityName = "Employee";
				break;
			case 2:
				memberEntityName = "Jobsite";
				break;
			case 3:
				memberEntityName = "CostCode";
				break;
			case 4:
				memberEntityName = "Equipment";
				break;
			default:
				break;
		}

		if ( memberEntityName != null && dc.checkEntityWithGuidExists(memberEntityName, memberGuid) == true )
			g.getMemberGuids().add(memberGuid);

		return group;
	}

	public static void endPacketGroupsGroupName(Object group, String value) {
		((Group)group).setName(value);
	}

	/**
	 * Guid and name are required (the messages say "Group type"); deactivated groups are removed,
	 * and other groups are saved with their collected member guids.
	 */
	public static void endPacketGroupsGroup(Object group, DataContext dc) throws SAXException {

		if ( ((Group)group).getGuid() == null )
			throw new SAXException("Group type is missing guid");

		if ( ((Group)group).getName() == null )
			throw new SAXException("Group type is missing name (" + ((Group)group).getGuid() + ")");

		// Save
		if ( ((Group)group).isDeactivated() )
			Group.remove(dc, ((Group)group).getGuid());
		else
			((Group)group).save(dc);
	}

	//#endregion PacketGroups

	//#region PacketSecurityRoles

	public static Object startPacketSecurityRolesRole(Attributes attributes, DataContext dc)
	{
		// The role is stored at once through SecurityRole.set and returned as the current object.
		String roleGuid = attributes.getValue("guid");
		String summationMaskStr = attributes.getValue("summationMask");
		// A missing mask gives 0; a present one must be a long integer, or Long.parseLong throws.
		long summationMask = (summationMaskStr != null) ? Long.parseLong(summationMaskStr) : 0;
		SecurityRole role = SecurityRole.set(dc, roleGuid, summationMask);
		return role;
	}

	//#endregion PacketSecurityRoles

	//#region PacketSettings

	public static Object startPacketSettings(Attributes attributes, Object parent)
	{
		// Collects each Setting child as a name/value tuple; endPacketSettings applies the known
		// names.
		return new TupleList();
	}

	/**
	 * Applies the top-level settings it recognizes and returns the same list, unchanged, to the
	 * caller.
	 */
	public static TupleList endPacketSettings(Object object, Context appCtx)
	{
		TupleList tl = (TupleList)object;

		// Loop over all the name/value pairs
		for ( Tuple t : tl ) {

			// Exactly "1" stores 1; any other value, including "true", stores 0.
			if ( t.Name.equals("SyncGroups") ) {
				if ( t.Value.equals("1") )
					AppSettings.setLastSyncWithGroups(appCtx, 1);
				else
					AppSettings.setLastSyncWithGroups(appCtx, 0);
			}

			// Divides the integer by 100000 and multiplies by 1.6093472, so 50000 becomes 0.5 and
			// then 0.8046736, which is stored. Any failure, such as non-numeric text, is swallowed
			// and leaves the stored radius unchanged.
			if ( t.Name.equals("GeoFenceRadiusDefault") ) {
				try {
					int n = Integer.parseInt(t.Value);
					float miles = (n / 100000.0f);
					float km = miles * 1.6093472f; // kilometers per mile
					AppSettings.setGeoFenceRadiusDefault(appCtx, km);
				}
				catch (Exception e) {}
			}
			// The value is stored as received, and only when Misc.isDayOfWeek accepts it.
			if (t.Name.equals("StartPayWeek")) {
				if (Misc.isDayOfWeek(t.Value))
					AppSettings.setStartDayOfWeek(appCtx, t.Value);
			}
		}

		return tl;
	}

	// Setting

	public static Object startPacketSettingsSetting(Attributes attributes, Object parent)
	{
		// Each Setting becomes a tuple keyed by its name attribute, with its value filled in at
		// close.
		Tuple t = new Tuple(attributes.getValue("name"), null);
		((TupleList)parent).add(t);
		return t;
	}

	public static void endPacketSettingsSetting(Object setting, String value)
	{
		Tuple t = (Tuple)setting;
		t.Value = value;
	}

	// SettingMobileConfigSettings

	public static Object startPacketSettingsSettingMobileConfigSettings(Attributes attributes, Object parent)
	{
		// A separate list collects the MobileConfigSettings children;
		// endPacketSettingsSettingMobileConfigSettings applies them.
		return new TupleList();
	}

	// SettingMobileConfigSettingsSetting

	public static Object startPacketSettingsSettingMobileConfigSettingsSetting(Attributes attributes, Object parent)
	{
		// Same pattern as top-level settings: the name comes from the attribute and the value from
		// the element text.
		Tuple t = new Tuple(attributes.getValue("name"), null);
		((TupleList)parent).add(t);
		return t;
	}

	public static void endPacketSettingsSettingMobileConfigSettingsSetting(Object setting, String value)
	{
		Tuple t = (Tuple)setting;
		t.Value = value;
	}

	/**
	 * When applyConfigs is false, the settings are collected but nothing is written to
	 * AppSettings.
	 */
	public static void endPacketSettingsSettingMobileConfigSettings(Object settings, String name, boolean applyConfigs, Context appCtx)
	{
		if ( applyConfigs ) {

			TupleList tl = (TupleList)settings;

			// Loop over all the name/value pairs
			for ( Tuple t : tl ) {

				// Both name and value are lower-cased, so keys and literal values match without
				// regard to case. Values stored as text below are therefore stored in lower
				// case, except the URLs, which keep their original case.
				String tn = t.Name.toLowerCase();
				String tv = t.Value.toLowerCase();

				// Each true/false flag below follows the same rule: "true" stores 1, "false"
				// stores 0, and any other value leaves the stored setting unchanged.
				if ( tn.equals("company-can-use-time-off-mobile") ) {
					if ( tv.equals("true") )
						AppSettings.setFeatureFlagTimeOff(appCtx, 1);
					else if ( tv.equals("false") )
						AppSettings.setFeatureFlagTimeOff(appCtx, 0);
				}

				if ( tn.equals("company-can-use-schedulesv2") ) {
					if ( tv.equals("true") )
						AppSettings.setFeatureFlagSchedules(appCtx, 1);
					else if ( tv.equals("false") )
						AppSettings.setFeatureFlagSchedules(appCtx, 0);
				}

				if ( tn.equals("company-can-use-daily-approvals") ) {
					if ( tv.equals("true") )
						AppSettings.setFeatureFlagDailyApprovals(appCtx, 1);
					else if ( tv.equals("false") )
						AppSettings.setFeatureFlagDailyApprovals(appCtx, 0);
				}

				if ( tn.equals("company-can-use-timesheets") ) {
					if ( tv.equals("true") )
						AppSettings.setFeatureFlagTimesheets(appCtx, 1);
					else if ( tv.equals("false") )
						AppSettings.setFeatureFlagTimesheets(appCtx, 0);
				}

				if ( tn.equals("overridedefaultlocationcostcode") ) {
					if ( tv.equals("true") )
						AppSettings.setOverrideDefaultLocationCostCode(appCtx, 1);
					else if ( tv.equals("false") )
						AppSettings.setOverrideDefaultLocationCostCode(appCtx, 0);
				}

				if ( tn.equals("enablecrewlocationautoselect") ) {
					if ( tv.equals("true") )
						AppSettings.setEnableCrewLocationAutoSelect(appCtx, 1);
					else if ( tv.equals("false") )
						AppSettings.setEnableCrewLocationAutoSelect(appCtx, 0);
				}

				if ( tn.equals("requirecommentifprompted") ) {
					if ( tv.equals("true") )
						AppSettings.setRequireCommentIfPrompted(appCtx, 1);
					else if ( tv.equals("false") )
						AppSettings.setRequireCommentIfPrompted(appCtx, 0);
				}

				if ( tn.equals("groupclockeventcomment") ) {
					if ( tv.equals("true") )
						AppSettings.setAllowGroupClockEventComment(appCtx, 1);
					else if ( tv.equals("false") )
						AppSettings.setAllowGroupClockEventComment(appCtx, 0);
				}

				// Prompt values map none to 0, both to 1, in to 2 and out to 3; an unrecognized
				// value leaves the setting unchanged.
				if ( tn.equals("groupclockeventcommentprompt") ) {
					if ( tv.equals("none") )
						AppSettings.setAllowGroupClockEventCommentPrompt(appCtx, 0);
					else if ( tv.equals("both") )
						AppSettings.setAllowGroupClockEventCommentPrompt(appCtx, 1);
					else if ( tv.equals("in") )
						AppSettings.setAllowGroupClockEventCommentPrompt(appCtx, 2);
					else if ( tv.equals("out") )
						AppSettings.setAllowGroupClockEventCommentPrompt(appCtx, 3);
				}

				if ( tn.equals("clockeventcomment") ) {
					if ( tv.equals("true") )
						AppSettings.setAllowClockEventComment(appCtx, 1);
					else if ( tv.equals("false") )
						AppSettings.setAllowClockEventComment(appCtx, 0);
				}

				// Uses the same none/both/in/out numbering as the group comment prompt.
				if ( tn.equals("clockeventcommentprompt") ) {
					if ( tv.equals("none") )
						AppSettings.setAllowClockEventCommentPrompt(appCtx, 0);
					else if ( tv.equals("both") )
						AppSettings.setAllowClockEventCommentPrompt(appCtx, 1);
					else if ( tv.equals("in") )
						AppSettings.setAllowClockEventCommentPrompt(appCtx, 2);
					else if ( tv.equals("out") )
						AppSettings.setAllowClockEventCommentPrompt(appCtx, 3);
				}

				if ( tn.equals("defaultlocationactive") ) {
					if ( tv.equals("true") )
						AppSettings.setDefaultJobsiteActive(appCtx, 1);
					else if ( tv.equals("false") )
						AppSettings.setDefaultJobsiteActive(appCtx, 0);
				}

				// The guid is first lower-cased by the loop and then upper-cased with the default
				// locale, so it is stored in upper case whatever case it arrived in.
				if ( tn.equals("defaultlocationguid")) {
					tv = tv.toUpperCase(Locale.getDefault());
					AppSettings.setDefaultJobsiteGuid(appCtx, tv);
				}

				// The default location name is stored in its lower-cased form.
				if ( tn.equals("defaultlocationname") )
					AppSettings.setDefaultJobsiteName(appCtx, tv);

				if ( tn.equals("defaultcostcodeactive") ) {
					if ( tv.equals("true") )
						AppSettings.setDefaultCostCodeActive(appCtx, 1);
					else if ( tv.equals("false") )
						AppSettings.setDefaultCostCodeActive(appCtx, 0);
				}

				if ( tn.equals("defaultcostcodeguid") ) {
					tv = tv.toUpperCase(Locale.getDefault());
					AppSettings.setDefaultCostCodeGuid(appCtx, tv);
				}

				if ( tn.equals("defaultcostcodename") )
					AppSettings.setDefaultCostCodeName(appCtx, tv);

				// default stores 0 and extended stores 1; other values change nothing.
				if ( tn.equals("loglevel") ) {
					if ( tv.equals("default") )
						AppSettings.setLogLevel(appCtx, 0);
					else if ( tv.equals("extended") )
						AppSettings.setLogLevel(appCtx, 1);
				}

				// URLs are checked and stored from the original-case t.Value, and only when
				// Misc.isUrl accepts them.
				if ( tn.equals("currentprivacypolicyurl") ) {
					if ( Misc.isUrl(t.Value) )
						AppSettings.setPrivacyPolicyUrl(appCtx, t.Value);
				}

				if ( tn.equals("onlinehelpurl") ) {
					if (Misc.isUrl(t.Value))
						AppSettings.setOnlineHelpUrl(appCtx, t.Value);
				}

				// The timeout must be integer text; Integer.parseInt throws on anything else.
				if ( tn.equals("cloudservicetimeout") )
					AppSettings.setCloudServiceTimeout(appCtx, Integer.parseInt(tv));

				if ( tn.equals("disableflash") ) {
					if ( tv.equals("true") )
						AppSettings.setDisableFlash(appCtx, 1);
					else if ( tv.equals("false") )
						AppSettings.setDisableFlash(appCtx, 0);
				}

				if ( tn.equals("crewconfirmation") ) {
					if ( tv.equals("true") )
						AppSettings.setShowCrewConfirmation(appCtx, 1);
					else if ( tv.equals("false") )
						AppSettings.setShowCrewConfirmation(appCtx, 0);
				}

				// The codes are not in frequency order: daily 1, 4hour 2, 2hour 3, manual 0. Any
				// change must keep these exact numbers.
				if ( tn.equals("sync") ) {
					if ( tv.equals("daily") )
						AppSettings.setSyncFrequency(appCtx, 1);
					else if ( tv.equals("2hour") )
						AppSettings.setSyncFrequency(appCtx, 3);
					else if ( tv.equals("4hour") )
						AppSettings.setSyncFrequency(appCtx, 2);
					else if ( tv.equals("manual") )
						AppSettings.setSyncFrequency(appCtx, 0);
				}

				if ( tn.equals("askforoutlocation") ) {
					if ( tv.equals("true") )
						AppSettings.setAskOutJobsite(appCtx, 1);
					else if ( tv.equals("false") )
						AppSettings.setAskOutJobsite(appCtx, 0);
				}

				if ( tn.equals("requirefix") ) {
					if ( tv.equals("true") )
						AppSettings.setRequireFix(appCtx, 1);
					else if ( tv.equals("false") )
						AppSettings.setRequireFix(appCtx, 0);
				}

				if ( tn.equals("requirelocationservices") ) {
					if ( tv.equals("true") )
						AppSettings.setRequireLocationServices(appCtx, 1);
					else if ( tv.equals("false") )
						AppSettings.setRequireLocationServices(appCtx, 0);
				}

				if ( tn.equals("sendafterclockin") ) {
					if ( tv.equals("true") )
						AppSettings.setSendAfterClockIn(appCtx, 1);
					else if ( tv.equals("false") )
						AppSettings.setSendAfterClockIn(appCtx, 0);
				}

				if ( tn.equals("autologout") ) {
					if ( tv.equals("true") )
						AppSettings.setAutoLogout(appCtx, 1);
					else if ( tv.equals("false") )
						AppSettings.setAutoLogout(appCtx, 0);
				}

				// firstlast stores 1 and lastfirst stores 0.
				if ( tn.equals("employeedisplayorder") ) {
					if ( tv.equals("firstlast") )
						AppSettings.setEmployeeDisplayOrder(appCtx, 1);
					else if ( tv.equals("lastfirst") )
						AppSettings.setEmployeeDisplayOrder(appCtx, 0);
				}

				// name 0, id 1, nameid 2, idname 3; locationshow and costcodeshow use the same
				// numbering.
				if ( tn.equals("employeeshow") ) {
					if ( tv.equals("name") )
						AppSettings.setEmployeeShow(appCtx, 0);
					else if ( tv.equals("id") )
						AppSettings.setEmployeeShow(appCtx, 1);
					else if ( tv.equals("nameid") )
						AppSettings.setEmployeeShow(appCtx, 2);
					else if ( tv.equals("idname") )
						AppSettings.setEmployeeShow(appCtx, 3);
				}

				if ( tn.equals("employeesortby") ) {
					if ( tv.equals("last") )
						AppSettings.setEmployeeSortBy(appCtx, 0);
					else if ( tv.equals("first") )
						AppSettings.setEmployeeSortBy(appCtx, 1);
					else if ( tv.equals("id") )
						AppSettings.setEmployeeSortBy(appCtx, 2);
				}

				if ( tn.equals("locationshow") ) {
					if ( tv.equals("name") )
						AppSettings.setJobsiteShow(appCtx, 0);
					else if ( tv.equals("id") )
						AppSettings.setJobsiteShow(appCtx, 1);
					else if ( tv.equals("nameid") )
						AppSettings.setJobsiteShow(appCtx, 2);
					else if ( tv.equals("idname") )
						AppSettings.setJobsiteShow(appCtx, 3);
				}

				// Location and cost-code sorting use 0 for name and 2 for id, while employee
				// sorting uses 1 for first name.
				if ( tn.equals("locationsortby") ) {
					if ( tv.equals("name") )
						AppSettings.setJobsiteSortBy(appCtx, 0);
					else if ( tv.equals("id") )
						AppSettings.setJobsiteSortBy(appCtx, 2);
				}

				if ( tn.equals("costcodeshow") ) {
					if ( tv.equals("name") )
						AppSettings.setCostCodeShow(appCtx, 0);
					else if ( tv.equals("id") )
						AppSettings.setCostCodeShow(appCtx, 1);
					else if ( tv.equals("nameid") )
						AppSettings.setCostCodeShow(appCtx, 2);
					else if ( tv.equals("idname") )
						AppSettings.setCostCodeShow(appCtx, 3);
				}

				if ( tn.equals("costcodesortby") ) {
					if ( tv.equals("name") )
						AppSettings.setCostCodeSortBy(appCtx, 0);
					else if ( tv.equals("id") )
						AppSettings.setCostCodeSortBy(appCtx, 2);
				}

				if ( tn.equals("employeeconfirmation") ) {
					if ( tv.equals("true") )
						AppSettings.setShowEmployeeConfirmation(appCtx, 1);
					else if ( tv.equals("false") )
						AppSettings.setShowEmployeeConfirmation(appCtx, 0);
				}

				if ( tn.equals("supportphone") ) {
					// Not stored
				}

				if ( tn.equals("errormessage100r") ) {
					// Not stored
				}

				if ( tn.equals("errormessage100s") ) {
					// Not stored
				}

				if ( tn.equals("errormessage108r") ) {
					// Not stored
				}

				if ( tn.equals("errormessage108s") ) {
					// Not stored
				}

				if ( tn.equals("enableclockinrecentlocations") ) {
					// Not stored
				}

				if ( tn.equals("enableclockinrecentcostcodes") ) {
					// Not stored
				}

				// The crew size limit and warning values must be integer text, or Integer.parseInt
				// throws.
				if ( tn.equals("crewsizelimit") ) {
					AppSettings.setCrewSizeLimit(appCtx, Integer.parseInt(tv));
				}

				if ( tn.equals("crewsizewarning") ) {
					AppSettings.setCrewSizeWarning(appCtx, Integer.parseInt(tv));
				}

				if ( tn.equals("stickylocations") ) {
					if ( tv.equals("true") )
						AppSettings.setStickyLocationsEnabled(appCtx, 1);
					else if ( tv.equals("false") )
						AppSettings.setStickyLocationsEnabled(appCtx, 0);
				}

				// The restricted field note types, time zones, clock-in time and face-front cost
				// codes are stored as the lower-cased text, without further parsing.
				if ( tn.equals("restrictedfieldnotetypes") ) {
					AppSettings.setRestrictedFieldNoteTypes(appCtx, tv);
				}

				if ( tn.equals("segmentationenabled") ) {
					if ( tv.equals("true") )
						AppSettings.setSegmentationEnabled(appCtx, 1);
					else if ( tv.equals("false") )
						AppSettings.setSegmentationEnabled(appCtx, 0);
				}

				if ( tn.equals("restrictedtimezones") ) {
					AppSettings.setRestrictedTimeZones(appCtx, tv);
				}

				if ( tn.equals("restrictedclockintime") ) {
					AppSettings.setRestrictedClockInTime(appCtx, tv);
				}

				if ( tn.equals("facefrontcostcodes") ) {
					AppSettings.setFaceFrontCostCodes(appCtx, tv);
				}
			}
		}
	}

	// SettingMobileConfigConfigs

	public static Object startPacketSettingsSettingMobileConfigConfigs(Attributes atts, Object parent) {
		return new TupleList();
	}

	/**
	 * The name argument is not consulted; only the collected tuples decide the result.
	 */
	public static boolean endPacketSettingsSettingMobileConfigConfigs(Object configs, String name) {

		// The last RequirePruning entry decides the result
		boolean requirePruning = false;

		// Loop over all the name/value pairs
		for ( Tuple t : (TupleList)configs ) {

			// The name must match exactly, while the value is compared after lower-casing. Each
			// occurrence is logged, not just the one that takes effect.
			if ( t.Name.equals("RequirePruning") ) {
				LogFile.i(String.format(Locale.US, "RESP:RequirePruning:%s", t.Value));
				requirePruning = t.Value.toLowerCase().equals("true");
			}
		}

		return requirePruning;
	}

	// SettingMobileConfigConfigsConfig

	public static Object startPacketSettingsSettingMobileConfigConfigsConfig(Attributes attributes, Object parent)
	{
		// Each Config child becomes a tuple keyed by its name attribute, with a value filled in at
		// close.
		Tuple t = new Tuple(attributes.getValue("name"), null);
		((TupleList)parent).add(t);
		return t;
	}

	public static void endPacketSettingsSettingMobileConfigConfigsConfig(Object config, String value)
	{
		Tuple t = (Tuple)config;
		t.Value = value;
	}

	//#endregion PacketSettings

	//#region PacketSites

	public static Object startPacketSitesSite(Attributes attributes, DataContext dc, SyncCounts syncCounts) {

		// Each Site opens a Jobsite that is counted in syncCounts and carries its daylight-saving
		// flag as an attribute.
		String guid = attributes.getValue("guid");
		Date createdDate = Misc.parseUtcDateTimeString(attributes.getValue("createdDate"));
		String followsDst = attributes.getValue("followsDST");
		boolean fDst = false;
		// compareTo needs an exact match, so "true" gives 1 while "True" or a missing attribute
		// gives 0.
		if ( followsDst != null && followsDst.compareTo("true") == 0 )
			fDst = true;

		Jobsite jobsite = new Jobsite();

		syncCounts.Jobsite += 1;

		// Device assignments already stored for this guid are loaded before any AssignedDevice
		// children are added, so the jobsite starts from the stored list and the end handler works
		// on the combined set.
		jobsite.setJobClockAssignments(AssignedDevice.get(dc, guid));
		jobsite.setGuid(guid);
		jobsite.setFollowsDst(fDst ? 1 : 0);
		jobsite.setCreatedDate(createdDate);
		jobsite.resetStatusReceivedInSync();
		String status = attributes.getValue("status");
		if ( status != null && status.length() > 0 && Integer.parseInt(status) == 0 )
			jobsite.updateStatusDeactivated();

		// Stored included cost codes for this jobsite are cleared at open and re-added by the
		// nested handlers, so afterwards they match this response.
		IncludedEntity.clear(dc, jobsite.getGuid());

		return jobsite;
	}

	public static Object startPacketSitesSiteAddress(Attributes attributes, Object site, DataContext dc) {
		Jobsite jobsite = (Jobsite)site;
		Address address = new Address();
		address.setGuid(attributes.getValue("guid"));
		jobsite.setAddress(address);
		return address;
	}

	//#region JobsiteAliasesAlias

	public static Object startPacketSitesSiteAliasesAlias(Attributes attributes, Object jobsite, DataContext dc) {
		// If the entity with the alias guid exists, delete it
		String aliasGuid = attributes.getValue("guid");
		if ( dc.checkEntityWithGuidExists("Jobsite", aliasGuid) )
			Jobsite.remove(dc, aliasGuid);
		return jobsite;
	}

	//#endregion JobsiteAliasesAlias

	//#region JobsiteAssignedDevicesAssignedDevice

	public static Object startPacketSitesSiteAssignedDevicesAssignedDevice(Attributes attributes, Object parent) {
		// Type 1 marks jobsite devices, and each gets a new random guid, as employee devices do.
		AssignedDevice device = createAssignedDevice(attributes);
		Jobsite jobsite = (Jobsite)parent;
		device.setGuid(Guid.newGuid());
		device.setType(1);
		device.setEntityGuid(jobsite.getGuid());
		jobsite.addAssignedDevice(device);
		return device;
	}

	public static void endPacketSitesSiteAssignedDevicesAssignedDevice(Object assignedDevice, String value) {
		endAnyAssignedDevice(assignedDevice, value);
	}

	//#endregion JobsiteAssignedDevicesAssignedDevice

	//#region JobsiteContactInformation

	public static Object startPacketSitesSiteContactInformation(Attributes attributes, Object site, DataContext dc) {
		Jobsite jobsite = (Jobsite)site;
		ContactInformation contactInformation = new ContactInformation();
		jobsite.setContactInformation(contactInformation);
		return contactInformation;
	}

	//#endregion JobsiteContactInformation

	//#region JobsiteIncludedCostCodes

	public static Object startPacketSitesSiteIncludedCostCodesIncludedCostCode(Attributes attributes, Object site, DataContext dc) {
		// The included cost code is written to the DataContext immediately, keyed by the jobsite
		// guid.
		Jobsite j = (Jobsite)site;
		String includedActivityGuid = attributes.getValue("guid");
		IncludedEntity.add(dc, j.getGuid(), includedActivityGuid);
		return site;
	}

	//#endregion JobsiteIncludedCostCodes

	public static void endPacketSitesSiteName(Object site, String value) {
		((Jobsite)site).setName(value);
	}

	public static void endPacketSitesSiteNumber(Object jobsite, String value) {
		((Jobsite)jobsite).setIdNumber(value);
	}

	public static void endPacketSitesSiteContactName(Object site, String value) {
		((Jobsite)site).setContactName(value);
	}

	/**
	 * After guid and name are checked, removeOldAssignments and removeAssignmentsFromOthers run
	 * before the save-or-remove branch, so they run for deactivated jobsites too.
	 */
	public static void endPacketSitesSite(Object site, DataContext dc) throws SAXException {

		if ( ((Jobsite)site).getGuid() == null )
			throw new SAXException("Jobsite is missing guid");

		if ( ((Jobsite)site).getName() == null )
			throw new SAXException("Jobsite is missing name (" + ((Jobsite)site).getGuid() + ")");

		((Jobsite)site).removeOldAssignments();
		((Jobsite)site).removeAssignmentsFromOthers(dc);

		// Save
		if ( ((Jobsite)site).isDeactivated() )
			Jobsite.remove(dc, ((Jobsite)site).getGuid());
		else
			((Jobsite)site).save(dc);
	}

	//#endregion PacketSites

	//#region PacketStoryboards

	public static Object startPacketStoryboardsStoryboard(Attributes attributes) {

		// Storyboards are not counted in syncCounts; their name and flags come later from the
		// Pages element.
		String guid = attributes.getValue("guid");
		Date createdDate = Misc.parseUtcDateTimeString(attributes.getValue("createdDate"));

		Storyboard storyboard = new Storyboard();
		storyboard.setGuid(guid);
		storyboard.resetStatusReceivedInSync();
		storyboard.setCreatedDate(createdDate);
		String status = attributes.getValue("status");
		if ( status != null && status.length() > 0 && Integer.parseInt(status) == 0 )
			storyboard.updateStatusDeactivated();

		return storyboard;
	}

	/**
	 * Sets name, library and clock from the Pages attributes; a flag is true only for "true" in
	 * any case, and a missing one is false. Returns a StringBuffer that becomes the current object
	 * so the page handlers can rebuild the XML as text. For example, name="Main" library="TRUE"
	 * gives library true, clock false and a buffer starting <pages name="Main" library="TRUE">.
	 */
	public static Object startPacketStoryboardsStoryboardPages(Attributes attributes, Object storyboard) {

		String name = attributes.getValue("name");
		String libStr = attributes.getValue("library");
		{
			libStr = (libStr != null) ? libStr.toLowerCase() : "";
		}
		String clockStr = attributes.getValue("clock");
		{
			clockStr = (clockStr != null) ? clockStr.toLowerCase() : "";
		}

		boolean isLibrary = libStr.equals("true");
		boolean isClock = clockStr.equals("true");

		Storyboard a = (Storyboard)storyboard;
		a.setName(name);
		a.setLibrary(isLibrary);
		a.setClock(isClock);

		// Create a string builder for the storyboard pages
		StringBuffer sb = new StringBuffer();

		// Start the pages tag
		sb.append("<pages");

		// Add the pages attributes
		for ( int i = 0; i < attributes.getLength(); i++ ) {
			// Attribute names are copied as they are, and values are XML-encoded so quotes or
			// ampersands stay valid inside the double-quoted attribute.
			String attName = attributes.getLocalName(i);
			String attValue = attributes.getValue(i);
			attValue = Misc.encodeForXml(attValue);
			sb.append(" " + attName + "=\"" + attValue + "\"");
		}

		sb.append(">");

		return sb;
	}

	/**
	 * elementPrefix supplies the tag name, so this handler writes each page under whatever element
	 * name the caller passes, with its attributes encoded the same way.
	 */
	public static Object startPacketStoryboardsStoryboardPagesPage(Attributes attributes, Object storyboard, String elementPrefix) {

		StringBuffer sb = (StringBuffer)storyboard;

		// Start the page tag
		sb.append("<" + elementPrefix);

		// Add the page attributes
		for ( int i = 0; i < attributes.getLength(); i++ ) {
			String attName = attributes.getLocalName(i);
			String attValue = attributes.getValue(i);
			attValue = Misc.encodeForXml(attValue);
			sb.append(" " + attName + "=\"" + attValue + "\"");
		}
		sb.append(">");
		return sb;
	}

	/**
	 * inner is appended without encoding, and the tag is closed with the same prefix; a null inner
	 * produces an empty element.
	 */
	public static void endPacketStoryboardsStoryboardPagesPage(Object storyboard, String inner, String elementPrefix) {

		StringBuffer sb = (StringBuffer)storyboard;
		if ( inner != null )
			sb.append(inner);
		sb.append("</" + elementPrefix + ">");
	}

	/**
	 * The third argument is the Storyboard. The finished pages text is set on it here and saved
	 * when the storyboard element closes.
	 */
	public static void endPacketStoryboardsStoryboardPages(Object storyboard, DataContext dc, Object object) throws SAXException {

		// Close the pages element
		StringBuffer sb = ((StringBuffer)storyboard).append("</pages>");
		((Storyboard)object).setPages(sb.toString());
	}

	/**
	 * Only the guid is required; a deactivated storyboard is removed, and any other is saved with
	 * its pages text.
	 */
	public static void endPacketStoryboardsStoryboard(Object storyboard, DataContext dc) throws SAXException {

		if ( ((Storyboard)storyboard).getGuid() == null )
			throw new SAXException("Storyboard is missing guid");

		// Save
		if ( ((Storyboard)storyboard).isDeactivated() )
			Storyboard.remove(dc, ((Storyboard)storyboard).getGuid());
		else
			((Storyboard)storyboard).save(dc);
	}

	//#endregion PacketStoryboards

	//#region PacketSystemLicenses

	public static Object startPacketSystemLicenses(Attributes attributes, Object parent) {
		return new TupleList();
	}

	public static Object startPacketSystemLicensesLicense(Attributes attributes, Object parent) {
		// The name is the application attribute, and the value starts as the count attribute but
		// is replaced by the element text at close. Only the names are used afterwards.
		Tuple l = new Tuple(attributes.getValue("application"), attributes.getValue("count"));
		((TupleList)parent).add(l);
		return l;
	}

	public static void endPacketSystemLicensesLicense(Object license, String value) {
		Tuple t = (Tuple)license;
		t.Value = value;
	}

	/**
	 * The reader flag is 1 if either of the first two license names is present, and the pocket
	 * clock flag is 1 if either of the other two is present. Both flags are written every time, so
	 * a license missing from the response turns its feature off.
	 */
	public static void endPacketSystemLicenses(Object licenses, Context appCtx) {
		TupleList t = (TupleList)licenses;
		boolean jobClockExAvailable = t.hasName("JobClock/EX");
		boolean jobClockHornetAvailable = t.hasName("JobClock Hornet");
		boolean pocketClockGpsForAndroidAvailable = t.hasName("PocketClock/GPS for Android");
		boolean taldaVelMobileAvailable = t.hasName("TaldaVel Mobile");

		if ( jobClockExAvailable || jobClockHornetAvailable )
			AppSettings.setEnableJobClockReader(appCtx, 1);
		else
			AppSettings.setEnableJobClockReader(appCtx, 0);

		if ( pocketClockGpsForAndroidAvailable || taldaVelMobileAvailable )
			AppSettings.setEnablePocketClock(appCtx, 1);
		else
			AppSettings.setEnablePocketClock(appCtx, 0);
	}

	//#endregion PacketSystemLicenses
}
