/*
 * Holds the numeric codes and string keys that other classes share: app ids, ARGB colors, activity
 * request and result codes, error and status codes, menu ids, GUID strings, unit factors and small
 * enumerations. Nothing here runs. Every member is a static field that callers read directly as
 * Constants.NAME. The int, long and double fields and the two broadcast strings are static final
 * with constant values, so the compiler copies their values into each class that reads them. The
 * other String fields are not final, so they are read at run time.
 */
package com.taldavel.mobile.util;

/**
 * Only static fields are declared here. With no constructor written, Java supplies a public
 * no-argument one, so an instance can be created, but it carries no state of its own.
 */
public class Constants
	{
	public final static int APP_ID_TALDAVEL_MOBILE = 1;
	public final static int APP_ID_POCKETCLOCK = 2;
	public final static int APP_ID_JOBCLOCK_READER = 3;
	
	public final static int AWS_ENVIRONMENT_PRODUCTION = 0;

	/**
	 * Colors are packed ARGB ints with alpha in the top byte. A top byte of 0xFF makes the color
	 * fully opaque. COLOR_CLEAR has 0x00 there, so it is fully transparent whatever the other
	 * bytes hold.
	 */
	public static final int COLOR_CLEAR = 0x00000000; // 0%
	public static final int COLOR_BLACK = 0xFF000000; // 100%
	public static final int COLOR_WHITE = 0xFFFFFFFF; // 100%
	public static final int COLOR_GRAY = 0xFF888888; // 100%
	public static final int COLOR_DARK_GRAY = 0xFF444444; // 100%
	public static final int COLOR_LIGHT_GRAY = 0xFFeeeeee; // 100%
	public static final int COLOR_RED = 0xFFFF0000; // 100%
	public static final int COLOR_GREEN = 0xFF00C300; // 100%
	public static final int COLOR_BLUE = 0xFF6BAEF4; // 100%
	/**
	 * These two colors also start with 0xFF, so they are opaque like the colors above.
	 */
	public static final int COLOR_DARK_BLUE = 0xFF0065ce;
	public static final int COLOR_LIGHT_BLUE = 0xFFCEE7FF;
	
	/**
	 * Android defines RESULT_OK as -1, RESULT_CANCELED as 0 and RESULT_FIRST_USER as 1, so a
	 * result code of 2 cannot be mistaken for any of them.
	 */
	public static final int RESULT_CLOSE = 2;
	
	/**
	 * A request code tells a caller which started activity a result belongs to, so the codes must
	 * stay distinct. All values here differ: 3 and 5 are unused, and REQUEST_PHOTO_CAMERA sits far
	 * outside the sequence. Android returns a result only for a non-negative request code.
	 */
	public static final int REQUEST_ACCOUNT=1;
	public static final int REQUEST_ADD_VIEW=2;
	public static final int REQUEST_CONFIRMATION=4;
	public static final int REQUEST_DATE_TIME_CHOOSER=6;
	public static final int REQUEST_DETAIL_VIEW=7;
	public static final int REQUEST_EDIT_VIEW=8;
	public static final int REQUEST_MAP=9;
	public static final int REQUEST_PHOTO_GALLERY=10;
	public static final int REQUEST_PHOTO_CAMERA=3023;
	public static final int REQUEST_REARRANGE=11;
	public static final int REQUEST_SPEAK=12;
	public static final int REQUEST_VIEW_PHOTO=13;		
	public static final int REQUEST_VOICE=14;
	public static final int REQUEST_ABOUT=15;
	public static final int REQUEST_MANAGE=16;
	public static final int REQUEST_SUPPORT=17;
	public static final int REQUEST_ENABLE_BT = 18;
	public static final int REQUEST_STORYBOARD=19;
	public static final int REQUEST_STORYBOARD_ADD=20;
	public static final int REQUEST_CORRECT_JOBCLOCK_TIME=21;
	public static final int REQUEST_CHOICE=22;
	public static final int REQUEST_LIST=23;
	public static final int REQUEST_DIALOG=24;
	
	/**
	 * These are integer truth values: 0 means no and 1 means yes.
	 */
	public static final int NO = 0;
	public static final int YES = 1;

	public static final int MEDIA_KIND_AUDIO=1;
	public static final int MEDIA_KIND_PHOTO=2;
	// System.
	
	public static final int ERROR_NONE = 0;
	
	/**
	 * Error codes are grouped by hundreds: the 100s here, the 200s below, and 400 to 500 for HTTP.
	 * All ERROR_ values are distinct, which a switch over them requires, because duplicate case
	 * labels do not compile.
	 */
	public static final int ERROR_CONNECT_FAILED = 100;
	public static final int ERROR_XML_PARSE = 103;
	public static final int ERROR_UNKNOWN = 104;
	public static final int ERROR_XML_WRITE = 105;
	public static final int ERROR_SAVING = 106;
	public static final int ERROR_TIMED_OUT = 108;
	public static final int ERROR_ACTIVATION_CODE_NOT_FOUND = 109;
	public static final int ERROR_ACTIVATION_CODE_EXPIRED = 110;
	public static final int ERROR_SYNC_IN_PROGRESS = 111;
	public static final int ERROR_INVALID_FORM=112;
	public static final int ERROR_UNRECOGNIZED_XML=113;
	public static final int ERROR_EMPTY_RESPONSE=114;
	public static final int ERROR_COMPANY_ACCOUNT_DISABLED = 220;
	public static final int ERROR_USER_ACCOUNT_DISABLED = 221;

	/**
	 * This code fills the gap between 100 and 103, although it is declared apart from its
	 * neighbours.
	 */
	public static final int ERROR_NO_COVERAGE = 102;

	public static final int ERROR_LOGIN_FAILED = 200;
	public static final int ERROR_ADDING_ACTIVITY = 201;
	public static final int ERROR_NO_ACTIVITY_XML = 202;
	public static final int ERROR_MISSING_PACKET_SECTION = 203;
	public static final int ERROR_WITH_REFRESH = 204;
	public static final int ERROR_OLD_REFRESH = 205;
	public static final int ERROR_CRUMB_ERROR = 206;
	
	public static final int STATUS_NONE = 0;
	/**
	 * STATUS_CRUMBS_ADDED takes 207, the number between ERROR_CRUMB_ERROR and ERROR_XSD_EXCEPTION,
	 * so it matches no error code. It is a plain code, not a bit. 207 is 0xCF, which includes the
	 * bits 0x002, 0x004, 0x008 and 0x040, so a mask test on a value holding it would also report
	 * those flags.
	 */
	public static final int STATUS_CRUMBS_ADDED = 207;
	public static final int STATUS_DEACTIVATED = 0x010;  // 0b_0_0001_0000 0x010
	/**
	 * The STATUS_ flags from 0x002 to 0x040 are single bits, so they combine with | and are tested
	 * with &. For example, STATUS_NOTSYNCED | STATUS_HIDDEN is 0x044. Then (0x044 & STATUS_HIDDEN)
	 * != 0 is true, while 0x044 & STATUS_DEACTIVATED is 0.
	 */
	public static final int STATUS_NOTWRITABLE = 0x002;  
	public static final int STATUS_NOTSYNCED = 0x004;
	public static final int STATUS_DEVICE_CREATED = 0x020;
	public static final int STATUS_IN_LAST_SYNC = 0x008;
	public static final int STATUS_HIDDEN = 0x040;

	public static final int ERROR_XSD_EXCEPTION = 208;

	public static final int ERROR_MISSING_SCHEMA_ID = 209;
	public static final int ERROR_MISSING_COMMAND_SECTION = 210;
	public static final int ERROR_MISSING_AUTH_SECTION = 211;
	public static final int ERROR_MISSING_DEVICE_SECTION = 212;
	public static final int ERROR_MISSING_APP_SECTION = 213;
	public static final int ERROR_PACKET_VALIDATION = 214;
	public static final int ERROR_UNKNOWN_SERVER_ERROR = 215;
	public static final int ERROR_NO_REFRESH_FILE=216;
	public static final int ERROR_PARAMETER=217;
	public static final int ERROR_COMPRESSION_INVALID_XML=218;
	public static final int ERROR_IP_NOT_PERMITTED=219;
	
	/**
	 * These values equal the standard HTTP status codes 400 Bad Request, 404 Not Found, 413
	 * Payload Too Large and 500 Internal Server Error, so a response status compares with them
	 * directly.
	 */
	public static final int ERROR_HTTP_INVALID_REQUEST = 400;
	public static final int ERROR_HTTP_NOT_FOUND = 404;
	public static final int ERROR_HTTP_TOO_MUCH_DATA = 413;		
	public static final int ERROR_HTTP_SERVER_ERROR = 500;

	// Menu.
	public static final int MENU_SUPPORT=1;
	/**
	 * Menu ids start at 1. Android's Menu.NONE is 0, so no id here equals the value that means no
	 * particular item.
	 */
	public static final int MENU_HELP=2;
	public static final int MENU_CHECK_FOR_UPDATE=3;
	public static final int MENU_ABOUT=4;
	public static final int MENU_SYNC=5;
	public static final int MENU_EDIT=6;
	public static final int MENU_DELETE=7;
	public static final int MENU_ADD=8;
	public static final int MENU_RENAME=9;
	public static final int MENU_SAVE=10;
	public static final int MENU_REARRANGE=11;
	public static final int MENU_SET_LOCATION=12;
	public static final int MENU_SHOW_MAP=13;
	public static final int MENU_NAVIGATE_TO=14;
	public static final int MENU_SEARCH=15;
	public static final int MENU_BACK=16;
	public static final int MENU_CLEAR=17;
	public static final int MENU_SHOW_ALL=18;
	public static final int MENU_ACTIVE_ONLY=19;
	
	/**
	 * The list colors alias the base colors above. Both are compile-time constants, so an edit to
	 * a base color reaches these aliases on the next compile.
	 */
	public static final int LIST_TITLE_COLOR = COLOR_BLACK;
	public static final int LIST_SUBTITLE_COLOR = COLOR_GRAY;
	public static final int LIST_BACKGROUND_HILIGHT_COLOR = COLOR_DARK_BLUE;
	public static final int LIST_TEXT_HILIGHT_COLOR = COLOR_LIGHT_BLUE;
	
	public static final int KNOWN_EVENT_FLAG_NONE=0;
	/**
	 * This flag is a single bit. It can be OR-ed into a flag word and tested with (flags &
	 * KNOWN_EVENT_FLAG_CLOCK_FOR) != 0, whereas KNOWN_EVENT_FLAG_NONE sets no bit.
	 */
	public static final int KNOWN_EVENT_FLAG_CLOCK_FOR =0x01;
	
	public static final int ASSIGNED_DEVICE_JOBCLOCK=1;
	public static final int ASSIGNED_DEVICE_KEYTAB=2;

	public final static int SORT_LAST_NAME = 0;
	public final static int SORT_FIRST_NAME = 1;
	public final static int SORT_ID = 2;
	
	public final static int SHOW_NAME = 0;
	public final static int SHOW_ID = 1;
	public final static int SHOW_NAME_THEN_ID = 2;
	public final static int SHOW_ID_THEN_NAME = 3;

	/**
	 * These are property keys, not GUIDs, and a key matches only by its exact text. Editing a
	 * value here produces a different key.
	 */
	public static String ENTITY_DISPLAY_PROPERTY_SHOW_ORDER = "showOrder";
	public static String ENTITY_DISPLAY_PROPERTY_LANGUAGE = "languague";
	public static String ENTITY_DISPLAY_PROPERTY_NAME_ORDER = "nameOrder";
	public static String ENTITY_DISPLAY_PROPERTY_SORT_BY = "sortBy";

	/**
	 * GUID strings are compared as text, and String.equals is case-sensitive. Some values here mix
	 * lower-case hex digits, such as "487b" in GUID_NONE, so a caller whose GUID may differ in
	 * case needs equalsIgnoreCase to match them.
	 */
	public static String GUID_NONE = "7A8C0EC0-F75E-487b-A6EE-AB32B8E4C6BD";
	public static String GUID_ALL = "AE9BB60A-06B1-419c-9520-FAE1ED668B67";
	public static String GUID_THIS_GROUP = "3736BA23-B91D-4156-92AC-45FF79B556A9";
	public static String GUID_EMPTY="00000000-0000-0000-0000-000000000000";
	public static String GUID_DATA_TYPE_TRAVEL_REPORT = "11312F1C-C2E1-4654-941A-B8E7FCC05761";
	public static String GUID_DATA_TYPE_AWA_EVENT = "29B57F38-97E7-4568-8360-B29E82EF2278";
	public static String GUID_DATA_TYPE_JOBSITE = "A9DECBC7-ADC8-45B0-B346-85A655D6458F";
	public static String GUID_DATA_TYPE_INJURY_REPORT = "03B143C0-6732-402C-B6E7-75AC8E6BC3F6";
	public static String GUID_DATA_TYPE_RAW_EVENT = "2687919B-2C2B-49C6-9C59-0B7C67DBCB08";
	public static String GUID_DATA_TYPE_MATERIAL_USAGE = "B73B2508-CF8D-47F6-9493-F2080384481D";
	public static String GUID_DATA_TYPE_EXPENSE_USAGE = "8D99B694-D462-4333-9881-79718B1846A7";
	public static String GUID_DATA_TYPE_BUDGET = "D57D330D-2530-4598-9CC2-DFC95759D5E1";
	public static String GUID_DATA_TYPE_AWA = "FD1379D7-3AE2-4F81-8FA6-C0BBC71F3AC0";

	// These are just for CLOCKING IN AND OUT	
	public static String GUID_CLOCK_IN = "9AE187D8-BD76-4099-9472-2057E21202A4";
	public static String GUID_CLOCK_OUT = "3E7CE3DD-CA59-4878-840B-FCA2ABB43411";
	public static String GUID_COST_CODE_MEAL_BREAK = "5F6659D5-783A-469F-AF1A-17A192DE9E0C";
	
	/**
	 * The four storyboard data-type GUIDs hold the same text as GUID_DATA_TYPE_AWA, _AWA_EVENT,
	 * _TRAVEL_REPORT and _INJURY_REPORT above. A comparison against either name of a pair matches
	 * the same string. Because the fields are not final, each pair stays equal only while both
	 * copies are left unchanged.
	 */
	public static String GUID_STORYBOARD_AWA_DATA_TYPE = "FD1379D7-3AE2-4F81-8FA6-C0BBC71F3AC0";
	public static String GUID_STORYBOARD_AWA_EVENT_DATA_TYPE = "29B57F38-97E7-4568-8360-B29E82EF2278";
	public static String GUID_STORYBOARD_TRAVEL_REPORT_DATA_TYPE = "11312F1C-C2E1-4654-941A-B8E7FCC05761";
	public static String GUID_STORYBOARD_INJURY_EVENT_DATA_TYPE = "03B143C0-6732-402C-B6E7-75AC8E6BC3F6";
	public static String GUID_STORYBOARD_PAGE_MATERIAL = "4E665F1B-EFBA-4974-A506-0D9B79A6FD9A";
	/**
	 * The group "8fB6" mixes cases, so only an exact-case or case-insensitive comparison matches
	 * this GUID.
	 */
	public static String GUID_STORYBOARD_PAGE_EQUIPMENT = "FECC8fB6-3BEB-46D6-8958-0F57DCE4DCC1";
	public static String GUID_STORYBOARD_PAGE_JOBSITE = "62A50BA5-D220-4C9E-BC05-88641813162B";
	public static String GUID_STORYBOARD_PAGE_COST_CODE = "8101453B-DAC7-4DC3-A987-7AE908B5E3EC";
	public static String GUID_STORYBOARD_PAGE_EXPENSE_TYPE = "78DA1485-83AA-4274-AB3D-EFC45BC83A53";

	public static String GUID_STORYBOARD_BUDGETS_MODULE = "9755D0A4-578D-4ADE-B564-DFBB40A0C019";
	
	public static String GUID_STORYBOARD_PAGE_EMPLOYEE = "07C73EAC-2F57-418B-9770-D864B374A1CC";
	public static String GUID_STORYBOARD_PAGE_ENTITY = "11169B10-7516-11E1-B0C4-0800200C9A66";
	public static String GUID_STORYBOARD_PAGE_CREW_CONFIRM = "E7A7E2A3-D4A0-4958-B9FF-37CCD8524030";
	public static String GUID_STORYBOARD_PAGE_CONFIRMATION = "7DDB0BA1-B11D-43E5-81E3-E9E2982828A6";
	public static String GUID_STORYBOARD_PAGE_CONFIRM_CLOCK_IN = "1EA9100F-7031-432C-9234-B108F3723BF9";
	public static String GUID_STORYBOARD_PAGE_NETWORK_TIME_RESTRICTION_POST = "B99E21C3-1F2B-4DBB-AEB7-B7B478144E50";
	public static String GUID_STORYBOARD_PAGE_MEALBREAK_WARNING = "650587D2-687D-4AA6-8951-AB8FC4F17C24";
	public static String GUID_STORYBOARD_PAGE_GEOFENCE_RESTRICTION_PRE = "44FA0AA3-96E9-4F9F-A652-73B2517DF695";
	public static String GUID_STORYBOARD_PAGE_NETWORK_TIME_WARNING = "B7EC6459-838E-449F-8782-42D57A612BC6";
	public static String GUID_STORYBOARD_PAGE_GEOFENCE_WARNING = "0A4D1C96-65B0-480F-A94C-F5DFEFDE9CC4";
	public static String GUID_STORYBOARD_PAGE_COMMENT = "E9CF365F-8C73-476C-8A4A-165CAE0D2D81";
	public static String GUID_STORYBOARD_PAGE_GEOFENCE_RESTRICTION_POST = "0DD28BC8-59F0-43C3-B063-2DAB35C78E6B";
	public static String GUID_STORYBOARD_PAGE_NETWORK_TIME_RESTRICTION_PRE = "29BA7988-8B85-4BCB-BDEF-F477CAD866E1";
	public static String GUID_STORYBOARD_PAGE_PRODUCTIVITY_BUDGET_DETAIL = "81FA9814-0BEE-4E7D-8532-58D1385C2F3A";
	public static String GUID_STORYBOARD_PAGE_PRODUCTIVITY_BUDGET_LIST = "597EFA77-5FF7-40B6-B22A-B20EFDE6328F";
	public static String GUID_STORYBOARD_PAGE_CAMERA = "32F92862-A6F5-49A8-A4B6-1056CB2380D8";

	public static String GUID_STORYBOARD_PAGE_PRODUCTIVITY_BUDGET_ITEM_LABOR_LIST = "DAE67257-E7F9-44E7-99EC-E8B1E35A53D7";
	public static String GUID_STORYBOARD_PAGE_PRODUCTIVITY_BUDGET_ITEM_MATERIAL_LIST = "988C6FE5-83D9-436E-A977-CBF28BC92D4B";
	
	public static String GUID_STORYBOARD_AWA_DATA_TYPE_FIELD_NAME = "8EDAD418-F638-40D9-8EB1-A2055683B05B";
	public static String GUID_STORYBOARD_AWA_DATA_TYPE_FIELD_LOCATION_GUID = "71490B0D-ED34-4722-B75F-E553365A7C38";
	public static String GUID_STORYBOARD_CLOCK_EVENT_ADDON = "1E21B9A8-916D-49C8-A152-E10ED773DEA8";
	public static String GUID_STORYBOARD_PAGE_CHOOSER_KNOWN_EVENT_GUID = "9BF23845-BDCE-4721-8D03-A5057889B652";

	public static String STORYBOARD_NAME = "BD0E8D2A-DF32-4911-9D59-7FF61521D3D4";
	public static String GUID_ADD = "7A6B8A00-46A1-4BFF-9E8A-A6CAA8E3DD5E";


	/**
	 * Entity kinds run from 1 to 6 with no 0, so an int field left at its default of 0 matches
	 * none of them.
	 */
	public final static int ENTITY_EMPLOYEE = 1;
	public final static int ENTITY_JOBSITE = 2;
	public final static int ENTITY_COSTCODE = 3;
	public final static int ENTITY_EQUIPMENT = 4;
	public final static int ENTITY_MATERIAL = 5;
	public final static int ENTITY_EXPENSE_TYPE = 6;

	
	/**
	 * Multiply meters by METERS_TO_FEET to get feet: 400 m gives about 1312.3 ft. Multiply meters
	 * per second by MPS_TO_MPH to get miles per hour: 10 m/s gives about 22.37 mph.
	 */
	public final static double METERS_TO_FEET = 3.2808399;
	public final static double MPS_TO_MPH = 2.2369363; 
	
	public static String SUPPORT_TEL = "555-010-0100";
	
	/**
	 * The language, sync-frequency, entry-method and name-order groups each count up from 0.
	 * Values repeat across groups, so a value means something only together with the setting it
	 * belongs to.
	 */
	public static final int LANGUAGE_ENGLISH = 0;
	public static final int LANGUAGE_SPANISH = 1;
	public static final int LANGUAGE_FRENCH = 2;

	public static final int SYNC_FREQUENCY_MANUAL = 0;
	public static final int SYNC_FREQUENCY_DAILY = 1;
	public static final int SYNC_FREQUENCY_FOUR_HOUR = 2;
	public static final int SYNC_FREQUENCY_TWO_HOUR = 3;

	public static final int ENTRY_METHOD_TIMECARDS = 0;
	public static final int ENTRY_METHOD_TIMESHEETS = 1;
	/**
	 * ENTRY_METHOD_MULTIPLE stands at 100, well apart from the single methods 0 and 1.
	 */
	public static final int ENTRY_METHOD_MULTIPLE = 100;

	public static final int NAME_LAST_THEN_FIRST = 0;
	public static final int NAME_FIRST_THEN_LAST = 1;
	
	public static final int CRUMBING_SEND_15_MINUTES = 0;
	public static final int CRUMBING_SEND_HOUR=1;
	
	public static final int MOBILE_LATEST_TIMERECORD_OFFSET=60;
	
	// Group Policy Items
	public static final int POLICY_GROUP_KIND_EMPLOYEE=1;
	public static final int POLICY_GROUP_KIND_JOBSITE=2;
	public static final int POLICY_GROUP_KIND_ACTIVITY=3;
	
	
	public static final int VIEWSET_UNKNOWN=0;
	public static final int VIEWSET_EVERYONE=1;
	public static final int VIEWSET_LIMITED_SELF=2;
	public static final int VIEWSET_LIMITED_SELECTED=3;
	public static final int VIEWSET_LIMITED_GROUP=4;
	
	/**
	 * By METERS_TO_FEET, 400 m is about 1312 ft, and 300 seconds is five minutes. The seconds
	 * value is a long, so multiplying it by 1000 for millisecond comparisons stays in long
	 * arithmetic.
	 */
	public static final double MIN_GPS_ACCURACY_METERS = 400.0;
	public static final long MIN_GPS_ACCURACY_SECONDS = 300;
	
	/**
	 * CRUMB_KIND_UNKNOWN, like VIEWSET_UNKNOWN, SYNC_PHASE_UNKNOWN and SERVICE_UNKNOWN below, is
	 * 0, the default of an int field. A kind that was never assigned therefore reads as unknown.
	 */
	public static final int CRUMB_KIND_UNKNOWN = 0;
	public static final int CRUMB_KIND_POSITION=1;
	public static final int CRUMB_KIND_CLOCK_IN = 2;
	public static final int CRUMB_KIND_CLOCK_OUT=3;
	public static final int CRUMB_KIND_LOG_IN=4;
	public static final int CRUMB_KIND_LOG_OUT = 5;
	public static final int CRUMB_KIND_SHUTDOWN_BATTERY = 6;
	public static final int CRUMB_KIND_SHUTDOWN_KILL = 7;
	
	/**
	 * These use the same 0 and 1 as NO and YES.
	 */
	public static final int CLOCK_EVENT_COMMENT_FALSE=0;
	public static final int CLOCK_EVENT_COMMENT_TRUE=1;
	
	/**
	 * These prompt settings are plain codes, not bits. PROMPT_IN | PROMPT_OUT is 2 | 3 = 3, which
	 * is PROMPT_OUT, not PROMPT_BOTH (1).
	 */
	public static final int CLOCK_EVENT_COMMENT_PROMPT_NONE=0;
	public static final int CLOCK_EVENT_COMMENT_PROMPT_BOTH=1;
	public static final int CLOCK_EVENT_COMMENT_PROMPT_IN=2;
	public static final int CLOCK_EVENT_COMMENT_PROMPT_OUT=3;

	public static final int DEFAULT_MAX_CONTIGUOUS_TIMEBLOCK=8;
	
	/**
	 * Broadcast actions match only by exact string, so a sending intent and a receiving
	 * IntentFilter must both use these values. Unlike the GUID strings, these two fields are
	 * final.
	 */
	public static final String BROADCAST_ACTION_SYNC_COMPLETED = "com.taldavel.mobile.net.Synchronizer.COMPLETE";
	public static final String BROADCAST_ACTION_SITEHUB_ADDRESS_ADDED = "com.taldavel.mobile.net.SiteHub.AddressAdded";

	public static final int DEFAULT_TIMESPAN=14;

	public static final int JOBCLOCK_KIND_EX=2;	
	public static final int JOBCLOCK_KIND_HORNET=3;
	
	public static final int SYNC_PHASE_UNKNOWN = 0;
	public static final int SYNC_PHASE_SEND = 1;
	public static final int SYNC_PHASE_RECEIVE = 2;
	
	/**
	 * 235 falls in the 200s error range, after ERROR_USER_ACCOUNT_DISABLED's 221, and repeats no
	 * other ERROR_ value.
	 */
	public static final int ERROR_SEGMENTED_PIN_NOT_FOUND = 235;
	
	public static final int SERVICE_UNKNOWN = 0;
	public static final int SERVICE_CLOUD_SERVICE = 1;
	public static final int SERVICE_TIME_SUMMIT_CONNECT = 2;
	
	}
