/*
 * Collects string constants used as notification names, data keys and fixed action values. They
 * are grouped into command, navigation, chooser, crew and group, and analytics sets.
 */
package com.taldavel.mobile.dotnet;

public class NotificationServiceKeys
{
    public static final String CommandNotificationNameKey = "command";
    /**
     * Has the same value, viewModelId, as NavigationDataViewModelIdKey, and the two action keys
     * are both "action". A map written with one set of constants is therefore read the same way
     * with the other.
     */
    public static final String CommandDataViewModelIdKey = "viewModelId";
    public static final String CommandDataActionKey = "action";
    
    /**
     * These are values placed under CommandDataActionKey, not keys themselves.
     */
    public static final String CommandDataActionSyncValue = "sync";
    public static final String CommandDataActionSignInValue = "signIn";

    public static final String NavigationNotificationNameKey = "navigation";
    public static final String NavigationDataViewModelIdKey = "viewModelId";
    public static final String NavigationDataActionKey = "action";
    public static final String NavigationDataActionPresentValue = "present";
    public static final String NavigationDataScreenKey = "screen";
    public static final String NavigationDataExtrasKey = "extras";

    public static final String ChooserLocationIdKey = "locationId";
    public static final String ChooserLocationNameKey = "locationName";
    public static final String ChooserCostCodeIdKey = "costCodeId";
    public static final String ChooserCostCodeNameKey = "costCodeName";
    /**
     * The string value decides the key, not the constant name, and this one is plural as
     * employeeIds. The employee and equipment id and name keys are plural, while the location and
     * cost-code ones are singular.
     */
    public static final String ChooserEmployeeIdKey = "employeeIds";
    public static final String ChooserEmployeeNameKey = "employeeNames";
    public static final String ChooserEquipmentIdKey = "equipmentGuids";
    public static final String ChooserEquipmentNameKey = "equipmentNames";

    public static final String GroupMember = "groupMember";
    public static final String CrewId = "crewId";
    public static final String CrewName = "crewName";
    public static final String GroupGuid = "groupGuid";
    public static final String GroupName = "groupName";

    public static final String AnalyticsNotificationNameKey = "analytics";
    public static final String AnalyticsDataEventKey = "event";
    public static final String AnalyticsDataPropertyKey = "property";
    public static final String AnalyticsDataValueKey = "value";
    
}
