/*
 * Builds the settings screen as a list of header, spinner, checkbox and button items, grouped into
 * General, Employees, Locations, Cost Codes, Equipment and Materials sections. Each item reads its
 * value from AppSettings and writes changes straight back. reloadListAdapter runs on every
 * onStart, so security options, feature flags and module checks are checked again and subtitles
 * refreshed each time the screen starts. A checkbox tap toggles in place and a button tap runs the
 * item's OnClick. A spinner tap opens a MenuDialog whose result returns through onActivityResult
 * with request code 24 and the list position; menuItemSelected then stores the choice, calls
 * saveChanges and redraws the list.
 */
package com.taldavel.mobile.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.common.MenuDialog;
import com.taldavel.mobile.datamodel.AppModule;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;

/**
 * The fragment keeps no fields of its own. All state lives in the adapter's items and in
 * AppSettings, so rebuilding the adapter in reloadListAdapter loses nothing the user has chosen.
 */
public class SettingsFragment extends ListFragment
{
    /**
     * Appends the Cost Codes header, the Show and Sort by spinners and, for roles with the
     * edit-defaults option, a Default button. The order of the add calls is the order the rows
     * appear on screen.
     */
    private void addCostCodeSection(ArrayList<SettingsItem> settingsItemList)
    {
        settingsItemList.add(new SettingsHeaderItem("Cost Codes"));

        // The chosen index (0 to 3) is stored unchanged through setCostCodeShow, so reordering
        // this choices array would change what each stored value means.
        SettingsSpinnerItem displayOption = new SettingsSpinnerItem("Show", new String[]{"Name", "ID", "Name then ID", "ID then Name"})
        {
            @Override
            public String getSubtitle()
            {
                String subtitle = "";
                // The subtitle repeats the label of the selected choice; an index outside 0 to 3
                // matches no case and leaves the subtitle empty.
                switch (this.getSelectedChoice())
                {
                    case 0:
                        subtitle = "Name";
                        break;
                    case 1:
                        subtitle = "ID";
                        break;
                    case 2:
                        subtitle = "Name then ID";
                        break;
                    case 3:
                        subtitle = "ID then Name";
                        break;
                }
                return subtitle;
            }

            @Override
            public int internalRestoreValue()
            {
                // No translation is needed here: the stored value is used directly as the selected
                // index, because internalStoreValue below writes the index as is.
                return AppSettings.getCostCodeShow(getContext());
            }

            @Override
            public void internalStoreValue(int selected, Context context)
            {
                // The base class's store step runs first, and only then is the same index written
                // to AppSettings, using the fragment's own context.
                super.internalStoreValue(selected, context);

                AppSettings.setCostCodeShow(getContext(), selected);
            }

            @Override
            public void saveChanges()
            {
                // After a new choice is stored, applyCostCodeDisplayChange opens a DataContext and
                // has AppSettings update the stored default cost code so it follows the new
                // display setting.
                applyCostCodeDisplayChange();
            }

        };

        settingsItemList.add(displayOption);


        // This spinner shows two choices, but the values it persists are 0 and 2, so the UI index
        // and the stored value differ for the second entry.
        SettingsSpinnerItem sortOption = new SettingsSpinnerItem("Sort by", new String[]{"Name", "ID"})
        {
            @Override
            public String getSubtitle()
            {
                String subtitle = "";
                switch (this.getSelectedChoice())
                {
                    case 0:
                        subtitle = "Name";
                        break;
                    case 1:
                        subtitle = "ID";
                        break;
                }
                return subtitle;
            }

            @Override
            public int internalRestoreValue()
            {
                int value = AppSettings.getCostCodeSortBy(getContext());
                int retVal = 0;
                // Maps the stored value to a UI index: stored 0 gives index 0 (Name) and stored 2
                // gives index 1 (ID). Any other stored value, such as 1, matches no case and falls
                // back to index 0.
                switch (value)
                {
                    case 0:
                        retVal = 0;
                        break;
                    case 2:
                        retVal = 1;
                        break;
                }
                return retVal;

            }

            @Override
            public void internalStoreValue(int selected, Context context)
            {
                super.internalStoreValue(selected, context);

                int value = 0;
                // This is the inverse of internalRestoreValue: index 0 stores 0 and index 1 stores
                // 2. For example, choosing ID writes 2, which restore reads back as index 1, so
                // the spinner reopens on the same choice.
                switch (selected)
                {
                    case 0:
                        value = 0;
                        break;
                    case 1:
                        value = 2;
                        break;
                }
                AppSettings.setCostCodeSortBy(getContext(), value);

            }

            @Override
            public void saveChanges()
            {
                // Sort changes trigger the same default cost code refresh as display changes.
                applyCostCodeDisplayChange();
            }

        };

        settingsItemList.add(sortOption);

        // The Default button is added only when the role has the edit-defaults option. Because the
        // list is rebuilt in onStart, a change of role shows up the next time the screen starts.
        if(SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionEditDefaults, getContext()))
        {
            settingsItemList.add(new SettingsButtonItem("Default")
            {
                @Override
                public void OnClick()
                {

                    // Opens the defaults screen inside FragmentContainerActivity, naming the
                    // fragment by its class-name string. startActivity is not called for a result,
                    // so the new default reaches this list only because onStart rebuilds the list
                    // when the user comes back.
                    Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
                    intent.putExtra("fragmentClassName", "com.taldavel.mobile.settings.DefaultsFragment");
                    // The Locations section launches the same defaults screen with entityKind 2.
                    // Here the value is 3.
                    intent.putExtra("entityKind", 3);
                    startActivity(intent);
                }

                public String getSubtitle()
                {
                    // Shows "Off" unless the default cost code flag is exactly 1; in that case the
                    // stored default name is shown instead.
                    String subtitle = "Off";
                    if (AppSettings.getDefaultCostCodeActive(getContext()) == 1)
                    {
                        subtitle = AppSettings.getDefaultCostCodeName(getContext());
                    }
                    return subtitle;

                }
            });
        }
    }

    /**
     * The Employees section is always added. Its three spinners all call
     * applyEmployeeDisplayChange on save, so a change to order, display or sort refreshes the
     * stored employee name.
     */
    private void addEmployeeSection(ArrayList<SettingsItem> settingsItemList)
    {
        settingsItemList.add(new SettingsHeaderItem("Employees"));
        // The order index (0 or 1) is stored and restored unchanged, so the array order defines
        // the stored meaning.
        SettingsSpinnerItem displayOrder = new SettingsSpinnerItem("Display order", new String[]{"Last, First", "First, Last"})
        {
            @Override
            public String getSubtitle()
            {
                String subtitle = "";
                switch (this.getSelectedChoice())
                {
                    case 0:
                        subtitle = "Last, First";
                        break;
                    case 1:
                        subtitle = "First Last";
                        break;
                }
                return subtitle;
            }

            @Override
            public int internalRestoreValue()
            {
                return AppSettings.getEmployeeDisplayOrder(getContext());
            }

            @Override
            public void internalStoreValue(int selected, Context context)
            {
                super.internalStoreValue(selected, context);

                // Persists the raw index through setEmployeeDisplayOrder after the base store
                // step.
                AppSettings.setEmployeeDisplayOrder(getContext(), selected);
            }

            @Override
            public void saveChanges()
            {
                // Opens a short-lived DataContext and asks AppSettings to update the employee name
                // so it matches the new display order.
                applyEmployeeDisplayChange();
            }
        };

        settingsItemList.add(displayOrder);

        // Uses the same four display choices as the other sections; the index is stored directly
        // through setEmployeeShow.
        SettingsSpinnerItem displayOption = new SettingsSpinnerItem("Show", new String[]{"Name", "ID", "Name then ID", "ID then Name"})
        {
            @Override
            public String getSubtitle()
            {
                String subtitle = "";
                switch (this.getSelectedChoice())
                {
                    case 0:
                        subtitle = "Name";
                        break;
                    case 1:
                        subtitle = "ID";
                        break;
                    case 2:
                        subtitle = "Name then ID";
                        break;
                    case 3:
                        subtitle = "ID then Name";
                        break;
                }
                return subtitle;
            }

            @Override
            public int internalRestoreValue()
            {
                return AppSettings.getEmployeeShow(getContext());
            }

            @Override
            public void internalStoreValue(int selected, Context context)
            {
                super.internalStoreValue(selected, context);

                AppSettings.setEmployeeShow(getContext(), selected);
            }

            @Override
            public void saveChanges()
            {
                // Display changes refresh the stored employee name in the same way as order
                // changes.
                applyEmployeeDisplayChange();
            }

        };
        settingsItemList.add(displayOption);


        // Unlike the other Sort by spinners, this one has three choices and stores the index
        // directly, with no 0/2 remapping. Stored 2 means ID here.
        SettingsSpinnerItem sortOption = new SettingsSpinnerItem("Sort by", new String[]{"Last Name", "First Name", "ID"})
        {
            @Override
            public String getSubtitle()
            {
                String subtitle = "";
                switch (this.getSelectedChoice())
                {
                    case 0:
                        subtitle = "Last Name";
                        break;
                    case 1:
                        subtitle = "First Name";
                        break;
                    case 2:
                        subtitle = "ID";
                        break;
                }
                return subtitle;
            }

            @Override
            public int internalRestoreValue()
            {
                // The stored value is returned as the index. A stored value above 2 matches no
                // subtitle case, so the subtitle would be empty.
                return AppSettings.getEmployeeSortBy(getContext());
            }

            @Override
            public void internalStoreValue(int selected, Context context)
            {
                super.internalStoreValue(selected, context);

                AppSettings.setEmployeeSortBy(getContext(), selected);
            }

            @Override
            public void saveChanges()
            {
                // Sort changes also refresh the stored employee name through
                // applyEmployeeDisplayChange.
                applyEmployeeDisplayChange();
            }

        };

        settingsItemList.add(sortOption);
    }

    /**
     * The whole Equipment section, header included, is added only when the UseEquipment setting is
     * exactly 1. Any other value omits it entirely.
     */
    private void addEquipmentSection(ArrayList<SettingsItem> settingsItemList)
    {
        if(AppSettings.getUseEquipment(getContext()) == 1)
        {
            settingsItemList.add(new SettingsHeaderItem("Equipment"));

            // Neither equipment spinner overrides saveChanges. A choice made through
            // menuItemSelected is stored, but only the base saveChanges runs; no DataContext
            // refresh follows.
            SettingsSpinnerItem displayOption = new SettingsSpinnerItem("Show", new String[]{"Name", "ID", "Name then ID", "ID then Name"})
            {
                @Override
                public String getSubtitle()
                {
                    String subtitle = "";
                    switch (this.getSelectedChoice())
                    {
                        case 0:
                            subtitle = "Name";
                            break;
                        case 1:
                            subtitle = "ID";
                            break;
                        case 2:
                            subtitle = "Name then ID";
                            break;
                        case 3:
                            subtitle = "ID then Name";
                            break;
                    }
                    return subtitle;
                }

                @Override
                public int internalRestoreValue()
                {
                    return AppSettings.getEquipmentShow(getContext());
                }

                @Override
                public void internalStoreValue(int selected, Context context)
                {
                    super.internalStoreValue(selected, context);

                    // Writes the raw 0 to 3 index through setEquipmentShow.
                    AppSettings.setEquipmentShow(getContext(), selected);
                }
            };
            settingsItemList.add(displayOption);


            SettingsSpinnerItem sortOption = new SettingsSpinnerItem("Sort by", new String[]{"Name", "ID"})
            {
                @Override
                public String getSubtitle()
                {
                    String subtitle = "";
                    switch (this.getSelectedChoice())
                    {
                        case 0:
                            subtitle = "Name";
                            break;
                        case 1:
                            subtitle = "ID";
                            break;
                    }
                    return subtitle;
                }

                @Override
                public int internalRestoreValue()
                {
                    int value = AppSettings.getEquipmentSortBy(getContext());
                    int retVal = 0;
                    // Uses the same stored-to-index mapping as the cost code sort: 0 gives index
                    // 0, 2 gives index 1, and any other value gives 0.
                    switch (value)
                    {
                        case 0:
                            retVal = 0;
                            break;
                        case 2:
                            retVal = 1;
                            break;
                    }
                    return retVal;

                }


                @Override
                public void internalStoreValue(int selected, Context context)
                {
                    super.internalStoreValue(selected, context);

                    int value = 0;
                    // Index 1 (ID) is written as 2 and index 0 as 0, matching the restore mapping
                    // above.
                    switch (selected)
                    {
                        case 0:
                            value = 0;
                            break;
                        case 1:
                            value = 2;
                            break;
                    }
                    AppSettings.setEquipmentSortBy(getContext(), value);
                }

            };

            settingsItemList.add(sortOption);
        }
    }

    /**
     * The General header is always added. Every General item except Notifications requires the
     * edit-settings option, so a role without it and without the notification options sees a
     * header with no rows under it.
     */
    private void addGeneralSection(ArrayList<SettingsItem> settingsItemList)
    {
        settingsItemList.add(new SettingsHeaderItem("General"));

        if(SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionEditSettings, getContext()))
        {
            settingsItemList.add(new SettingsButtonItem("Account")
            {
                @Override
                public void OnClick()
                {
                    // The auth token is read on each click rather than cached, so the message
                    // reflects the current activation state. Nothing is shown when there is no
                    // token.
                    String authToken = AppSettings.getCloudServiceAuthToken(getContext());
                    if(authToken != null)
                    {
                        Misc.showMessage(getActivity(), "This device is already activated");
                    }
                }

                @Override
                public String getSubtitle()
                {
                    String subtitle;
                    String authToken = AppSettings.getCloudServiceAuthToken(getContext());
                    // Shows "activated" when an auth token is stored; otherwise it falls back to
                    // the stored cloud service email.
                    if(authToken != null)
                    {
                        subtitle = "activated";
                    }
                    else
                    {
                        subtitle = AppSettings.getCloudServiceEmail(getContext());
                    }
                    return subtitle;
                }

            });

            // For checkbox items, getSelected returning 1 means on. onListItemClick toggles
            // between 1 and 0 and calls setSelected, which leads to the store override below.
            settingsItemList.add(new SettingsCheckBoxItem("Crew confirmation")
            {
                @Override
                public String getSubtitle()
                {
                    String retVal;
                    if (getSelected() == 1)
                    {
                        retVal = "Confirmation will be shown";
                    }
                    else
                    {
                        retVal = "Confirmation will not be shown";
                    }
                    return retVal;
                }

                @Override
                public int internalRestoreValue()
                {
                    // Returns the stored value as the checkbox state; any value other than 1
                    // displays as unchecked.
                    return AppSettings.getShowCrewConfirmation(getContext());
                }

                @Override
                public void internalStoreValue(int selected, Context context)
                {
                    super.internalStoreValue(selected, context);

                    AppSettings.setShowCrewConfirmation(getContext(), selected);
                }
            });

            // The Sync spinner lists its choices in a UI order that does not match the stored
            // frequency codes, so both restore and store translate between the two.
            settingsItemList.add(new SettingsSpinnerItem("Sync", new String[]{"Each day", "Every 2 hours", "Every 4 hours", "Manual"})
            {
                @Override
                public String getSubtitle()
                {
                    String subtitle = "";
                    switch (this.getSelectedChoice())
                    {
                        case 0:
                            subtitle = "Automatically sync each day";
                            break;
                        case 1:
                            subtitle = "Automatically sync every 2 hours";
                            break;
                        case 2:
                            subtitle = "Automatically sync every 4 hours";
                            break;
                        case 3:
                            subtitle = "Sync manually";
                            break;
                    }
                    return subtitle;
                }

                @Override
                public int internalRestoreValue()
                {
                    int value = AppSettings.getSyncFrequency(getContext());
                    // Maps stored code to UI index: 0 gives 3 (Manual), 1 gives 0 (Each day), 2
                    // gives 2 (Every 4 hours) and 3 gives 1 (Every 2 hours). Any other stored code
                    // returns index 0.
                    switch (value)
                    {
                        case 0:
                            return 3;
                        case 1:
                            return 0;
                        case 2:
                            return 2;
                        case 3:
                            return 1;
                    }
                    return 0;
                }

                @Override
                public void internalStoreValue(int selected, Context context)
                {
                    super.internalStoreValue(selected, context);

                    // Starts at 1, the Each day code, so an index outside 0 to 3 stores Each day.
                    // Example: choosing Every 2 hours (index 1) writes 3, and restore maps 3 back
                    // to index 1.
                    int value = 1;
                    switch (selected)
                    {
                        case 0:
                            value = 1;
                            break;
                        case 1:
                            value = 3;
                            break;
                        case 2:
                            value = 2;
                            break;
                        case 3:
                            value = 0;
                            break;
                    }
                    AppSettings.setSyncFrequency(getContext(), value);

                }
            });

            // Checkbox for choosing a location at clock out; it is stored through
            // setAskOutJobsite.
            settingsItemList.add(new SettingsCheckBoxItem("Ask for out location")
            {
                @Override
                public String getSubtitle()
                {
                    String retVal;
                    if (getSelected() == 1)
                    {
                        retVal = "Choose a location when clocking out";
                    }
                    else
                    {
                        retVal = "Do not choose a location when clocking out";
                    }
                    return retVal;
                }

                @Override
                public int internalRestoreValue()
                {
                    return AppSettings.getAskOutJobsite(getContext());
                }

                @Override
                public void internalStoreValue(int selected, Context context)
                {
                    super.internalStoreValue(selected, context);

                    AppSettings.setAskOutJobsite(getContext(), selected);
                }

            });

            // Add "Require fix for clock in/out" setting
            settingsItemList.add(new SettingsCheckBoxItem("Require fix for clock in/out")
            {
                @Override
                public String getSubtitle()
                {
                    String retVal;
                    if (getSelected() == 1)
                    {
                        retVal = "A GPS fix is required to clock in/out";
                    }
                    else
                    {
                        retVal = "A GPS fix is not required to clock in/out";
                    }
                    return retVal;
                }

                @Override
                public int internalRestoreValue()
                {
                    return AppSettings.getRequireFix(getContext());
                }

                @Override
                public void internalStoreValue(int selected, Context context)
                {
                    super.internalStoreValue(selected, context);

                    AppSettings.setRequireFix(getContext(), selected);
                }

            });

            // Add "Require location" setting
            settingsItemList.add(new SettingsCheckBoxItem("Require Location for clock in/out")
            {
                @Override
                public String getSubtitle()
                {
                    String retVal;
                    if (getSelected() == 1)
                    {
                        retVal = "Location must be turned on to clock in/out";
                    }
                    else
                    {
                        retVal = "Location is not required to be on to clock in/out";
                    }
                    return retVal;
                }

                @Override
                public int internalRestoreValue()
                {
                    return AppSettings.getRequireLocationServices(getContext());
                }

                @Override
                public void internalStoreValue(int selected, Context context)
                {
                    super.internalStoreValue(selected, context);

                    AppSettings.setRequireLocationServices(getContext(), selected);
                }

            });

            // Persisted through setSendAfterClockIn. The subtitle switches between "sent" and "not
            // sent" on the same 1/0 state.
            settingsItemList.add(new SettingsCheckBoxItem("Send after clock in/out")
            {
                @Override
                public String getSubtitle()
                {
                    String retVal;
                    if (getSelected() == 1)
                    {
                        retVal = "Records are sent after clock in/out";
                    }
                    else
                    {
                        retVal = "Records are not sent after clock in/out";
                    }
                    return retVal;
                }

                @Override
                public int internalRestoreValue()
                {
                    return AppSettings.getSendAfterClockIn(getContext());
                }

                @Override
                public void internalStoreValue(int selected, Context context)
                {
                    super.internalStoreValue(selected, context);

                    AppSettings.setSendAfterClockIn(getContext(), selected);
                }
            });


            // The subtitle wording limits the effect to standard employees; the value is persisted
            // through setAutoLogout.
            settingsItemList.add(new SettingsCheckBoxItem("Log out after clock in/out")
            {
                @Override
                public String getSubtitle()
                {
                    String retVal;
                    if (getSelected() == 1)
                    {
                        retVal = "Standard employees are logged out";
                    }
                    else
                    {
                        retVal = "Standard employees are not logged out";
                    }
                    return retVal;
                }

                @Override
                public int internalRestoreValue()
                {
                    return AppSettings.getAutoLogout(getContext());
                }

                @Override
                public void internalStoreValue(int selected, Context context)
                {
                    super.internalStoreValue(selected, context);

                    AppSettings.setAutoLogout(getContext(), selected);
                }
            });

            // The clock comment spinner appears only when the AllowClockEventComment setting is
            // exactly 1. Its chosen index (Off, On, In Only, Out Only) is stored unchanged as the
            // prompt setting.
            int propertyValue = AppSettings.getAllowClockEventComment(getContext());
            if(propertyValue == 1)
            {
                settingsItemList.add(new SettingsSpinnerItem("Clock in/out comments", new String[]{"Off", "On", "In Only", "Out Only"})
                {
                    @Override
                    public String getSubtitle()
                    {
                        String subtitle = "";
                        switch (this.getSelectedChoice())
                        {
                            case 0:
                                subtitle = "Off";
                                break;
                            case 1:
                                subtitle = "On";
                                break;
                            case 2:
                                subtitle = "In Only";
                                break;
                            case 3:
                                subtitle = "Out Only";
                                break;
                        }
                        return subtitle;
                    }

                    @Override
                    public int internalRestoreValue()
                    {
                        return AppSettings.getAllowClockEventCommentPrompt(getContext());
                    }

                    @Override
                    public void internalStoreValue(int selected, Context context)
                    {
                        super.internalStoreValue(selected, context);

                        AppSettings.setAllowClockEventCommentPrompt(getContext(), selected);
                    }
                });
            }

            // propertyValue is reused for the next gate. The crew comment spinner appears only
            // when the group comment setting is 1, and it mirrors the clock comment spinner with
            // its own stored prompt value.
            propertyValue = AppSettings.getAllowGroupClockEventComment(getContext());
            if(propertyValue == 1)
            {
                settingsItemList.add(new SettingsSpinnerItem("Crew clock in/out comments", new String[]{"Off", "On", "In Only", "Out Only"})
                {
                    @Override
                    public String getSubtitle()
                    {
                        String subtitle = "";
                        switch (this.getSelectedChoice())
                        {
                            case 0:
                                subtitle = "Off";
                                break;
                            case 1:
                                subtitle = "On";
                                break;
                            case 2:
                                subtitle = "In Only";
                                break;
                            case 3:
                                subtitle = "Out Only";
                                break;
                        }
                        return subtitle;
                    }

                    @Override
                    public int internalRestoreValue()
                    {
                        return AppSettings.getAllowGroupClockEventCommentPrompt(getContext());
                    }

                    @Override
                    public void internalStoreValue(int selected, Context context)
                    {
                        super.internalStoreValue(selected, context);

                        AppSettings.setAllowGroupClockEventCommentPrompt(getContext(), selected);
                    }
                });
            }

            // The clock in confirmation checkbox is added only when the pocket clock setting is 1.
            // It shares its subtitle wording with the crew confirmation item but stores a separate
            // value.
            propertyValue = AppSettings.getEnablePocketClock(getContext());
            if(propertyValue == 1)
            {
                settingsItemList.add(new SettingsCheckBoxItem("Clock in confirmation")
                {
                    @Override
                    public String getSubtitle()
                    {
                        String retVal;
                        if (getSelected() == 1)
                        {
                            retVal = "Confirmation will be shown";
                        }
                        else
                        {
                            retVal = "Confirmation will not be shown";
                        }
                        return retVal;
                    }

                    @Override
                    public int internalRestoreValue()
                    {
                        return AppSettings.getShowEmployeeConfirmation(getContext());
                    }

                    @Override
                    public void internalStoreValue(int selected, Context context)
                    {
                        super.internalStoreValue(selected, context);

                        AppSettings.setShowEmployeeConfirmation(getContext(), selected);
                    }
                });
            }
        }

        // The Notifications button sits outside the edit-settings block. It needs the time-off
        // feature flag to be 1 and either the view or the edit notification option, so view-only
        // roles still get the entry.
        if(AppSettings.getFeatureFlagTimeOff(getContext()) == 1)
        {
            if(SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionNotificationViewSettings, getContext()) ||
                    SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionNotificationEditSettings, getContext()))
            {
                settingsItemList.add(new SettingsButtonItem("Notifications")
                {
                    @Override
                    public void OnClick()
                    {
                        // Hands the notification settings route and the current activity to the
                        // bridge, which presents that component.
                        DNBridgeHolder.getBridge().presentBlazorComponent("/notificationsettings", getActivity());
                    }

                    @Override
                    public String getSubtitle()
                    {
                        return "Configure notifications";
                    }
                });
            }
        }
    }

    /**
     * The Locations section is always added. Its Show and Sort by spinners call
     * applyJobsiteDisplayChange on save, and a Default button is added for roles that can edit
     * defaults.
     */
    private void addJobsiteSection(ArrayList<SettingsItem> settingsItemList)
    {
        settingsItemList.add(new SettingsHeaderItem("Locations"));

        SettingsSpinnerItem displayOption = new SettingsSpinnerItem("Show", new String[]{"Name", "ID", "Name then ID", "ID then Name"})
        {
            @Override
            public String getSubtitle()
            {
                String subtitle = "";
                switch (this.getSelectedChoice())
                {
                    case 0:
                        subtitle = "Name";
                        break;
                    case 1:
                        subtitle = "ID";
                        break;
                    case 2:
                        subtitle = "Name then ID";
                        break;
                    case 3:
                        subtitle = "ID then Name";
                        break;
                }
                return subtitle;
            }

            @Override
            public int internalRestoreValue()
            {
                // The stored value is used directly as the selected index, matching the raw write
                // in internalStoreValue.
                return AppSettings.getJobsiteShow(getContext());
            }

            @Override
            public void internalStoreValue(int selected, Context context)
            {
                super.internalStoreValue(selected, context);

                AppSettings.setJobsiteShow(getContext(), selected);
            }

            @Override
            public void saveChanges()
            {
                // Refreshes the stored default location through a short-lived DataContext so it
                // follows the new display setting.
                applyJobsiteDisplayChange();
            }

        };
        settingsItemList.add(displayOption);


        SettingsSpinnerItem sortOption = new SettingsSpinnerItem("Sort by", new String[]{"Name", "ID"})
        {
            @Override
            public String getSubtitle()
            {
                String subtitle = "";
                switch (this.getSelectedChoice())
                {
                    case 0:
                        subtitle = "Name";
                        break;
                    case 1:
                        subtitle = "ID";
                        break;
                }
                return subtitle;
            }

            @Override
            public int internalRestoreValue()
            {
                int value = AppSettings.getJobsiteSortBy(getContext());
                int retVal = 0;
                // Stored 0 gives index 0 and stored 2 gives index 1. Any other value falls back to
                // Name, the same as the cost code and equipment sorts.
                switch (value)
                {
                    case 0:
                        retVal = 0;
                        break;
                    case 2:
                        retVal = 1;
                        break;
                }
                return retVal;

            }

            @Override
            public void internalStoreValue(int selected, Context context)
            {
                super.internalStoreValue(selected, context);

                int value = 0;
                // Index 1 (ID) is stored as 2, so a restore after the save returns index 1.
                switch (selected)
                {
                    case 0:
                        value = 0;
                        break;
                    case 1:
                        value = 2;
                        break;
                }
                AppSettings.setJobsiteSortBy(getContext(), value);

            }

            @Override
            public void saveChanges()
            {
                applyJobsiteDisplayChange();
            }

        };

        settingsItemList.add(sortOption);
        // Gated on the same edit-defaults option as the cost code Default button.
        if(SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionEditDefaults, getContext()))
        {
            settingsItemList.add(new SettingsButtonItem("Default")
            {
                @Override
                public void OnClick()
                {

                    Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
                    intent.putExtra("fragmentClassName", "com.taldavel.mobile.settings.DefaultsFragment");
                    // Opens the same defaults screen as the cost code Default button, but with
                    // entityKind 2 instead of 3.
                    intent.putExtra("entityKind", 2);
                    startActivity(intent);
                }

                public String getSubtitle()
                {
                    String subtitle = "Off";
                    // Shows "Off" unless the default location flag is exactly 1; in that case the
                    // stored default location name is shown.
                    if (AppSettings.getDefaultJobsiteActive(getContext()) == 1)
                    {
                        subtitle = AppSettings.getDefaultJobsiteName(getContext());
                    }
                    return subtitle;

                }
            });
        }

    }

    private void addMaterialSection(ArrayList<SettingsItem> settingsItemList)
    {
        // The Materials section appears when the employee application mask includes either
        // productivity or materials. The mask is read from AppSettings once for each check.
        if(AppModule.hasProductivity(AppSettings.getEmployeeApplicationMask(getContext())) || AppModule.hasMaterials
                (AppSettings.getEmployeeApplicationMask(getContext())))
        {
            settingsItemList.add(new SettingsHeaderItem("Materials"));

            // The material spinners, like the equipment ones, do not override saveChanges, so
            // saving a choice triggers no DataContext refresh.
            SettingsSpinnerItem displayOption = new SettingsSpinnerItem("Show", new String[]{"Name", "ID", "Name then ID", "ID then Name"})
            {
                @Override
                public String getSubtitle()
                {
                    String subtitle = "";
                    switch (this.getSelectedChoice())
                    {
                        case 0:
                            subtitle = "Name";
                            break;
                        case 1:
                            subtitle = "ID";
                            break;
                        case 2:
                            subtitle = "Name then ID";
                            break;
                        case 3:
                            subtitle = "ID then Name";
                            break;
                    }
                    return subtitle;
                }

                @Override
                public int internalRestoreValue()
                {
                    return AppSettings.getMaterialShow(getContext());
                }

                @Override
                public void internalStoreValue(int selected, Context context)
                {
                    super.internalStoreValue(selected, context);

                    AppSettings.setMaterialShow(getContext(), selected);
                }
            };
            settingsItemList.add(displayOption);


            SettingsSpinnerItem sortOption = new SettingsSpinnerItem("Sort by", new String[]{"Name", "ID"})
            {
                @Override
                public String getSubtitle()
                {
                    String subtitle = "";
                    switch (this.getSelectedChoice())
                    {
                        case 0:
                            subtitle = "Name";
                            break;
                        case 1:
                            subtitle = "ID";
                            break;
                    }
                    return subtitle;
                }

                @Override
                public int internalRestoreValue()
                {
                    int value = AppSettings.getMaterialSortBy(getContext());
                    int retVal = 0;
                    // Same stored-to-index mapping as the other two-choice sorts: 0 gives index 0,
                    // 2 gives index 1, and anything else gives 0.
                    switch (value)
                    {
                        case 0:
                            retVal = 0;
                            break;
                        case 2:
                            retVal = 1;
                            break;
                    }
                    return retVal;

                }


                @Override
                public void internalStoreValue(int selected, Context context)
                {
                    super.internalStoreValue(selected, context);

                    int value = 0;
                    // Writes 2 for ID and 0 for Name, so the stored values match the other
                    // two-choice sort settings.
                    switch (selected)
                    {
                        case 0:
                            value = 0;
                            break;
                        case 1:
                            value = 2;
                            break;
                    }
                    AppSettings.setMaterialSortBy(getContext(), value);
                }

            };

            settingsItemList.add(sortOption);
        }
    }

    /**
     * Each apply method opens a fresh DataContext, runs one AppSettings update that needs it, then
     * closes it. open must come before the update call, and nothing is kept open between saves.
     */
    private void applyCostCodeDisplayChange()
    {
        DataContext dataCtx = new DataContext(getContext());
        dataCtx.open();

        AppSettings.updateDefaultCostCode(getContext(), dataCtx);

        dataCtx.close();
    }

    /**
     * Same open, update, close pattern, here refreshing the stored employee name after any of the
     * three employee spinners changes.
     */
    private void applyEmployeeDisplayChange()
    {
        DataContext dataCtx = new DataContext(getContext());
        dataCtx.open();

        AppSettings.updateEmployeeName(getContext(), dataCtx);

        dataCtx.close();
    }

    /**
     * Same pattern for locations, recomputing the stored default location.
     */
    private void applyJobsiteDisplayChange()
    {
        DataContext dataCtx = new DataContext(getContext());
        dataCtx.open();

        AppSettings.updateDefaultJobsite(getContext(), dataCtx);

        dataCtx.close();
    }

    /**
     * position is the adapter index that onListItemClick passed to MenuDialog and that came back
     * in the result, so the cast relies on the list being the one that produced that position.
     */
    private void menuItemSelected(int selectedIndex, int position)
    {
        SettingsSpinnerItem settingsItem = (SettingsSpinnerItem) getListAdapter().getItem(position);
        // Stores the new index through the item, then saveChanges runs any section-specific
        // refresh. notifyDataSetChanged redraws the rows so the subtitle shows the new choice.
        settingsItem.setSelectedChoice(selectedIndex, getContext());
        settingsItem.saveChanges();

        ((SettingsListAdapter) getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Only results tagged 24 are handled, the request code set by setTargetFragment when a
     * spinner's MenuDialog is opened.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 24 is the request code used for the spinner's MenuDialog
        if (requestCode == 24)
        {
            // A missing extra reads as 0, which would select the first choice of the item at
            // position 0.
            int selectedIndex = data.getIntExtra("selectedIndex", 0);
            int position = data.getIntExtra("extra", 0);
            menuItemSelected(selectedIndex, position);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The super call's result is discarded; the fragment's view is the common_list layout
        // inflated without attaching it to the container.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.common_list, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Dispatches on the item's runtime type. Header items match none of the branches, so
        // tapping a header does nothing.
        SettingsItem settingItem = (SettingsItem) getListAdapter().getItem(position);
        if (settingItem instanceof SettingsButtonItem)
        {
            SettingsButtonItem buttonItem = (SettingsButtonItem) settingItem;
            buttonItem.OnClick();
        }
        else if (settingItem instanceof SettingsCheckBoxItem)
        {
            SettingsCheckBoxItem settingsCheckBox = (SettingsCheckBoxItem) settingItem;
            // Checkbox rows are updated in place: the item's value is flipped between 1 and 0 and
            // the row's CheckBox and subtitle TextView are set directly, with no adapter refresh.
            CheckBox itemCheckBox = v.findViewById(R.id.ListItemCheckBox);
            if (settingsCheckBox.getSelected() == 1)
            {
                settingsCheckBox.setSelected(0, getContext());
                itemCheckBox.setChecked(false);
            }
            else
            {
                settingsCheckBox.setSelected(1, getContext());
                itemCheckBox.setChecked(true);
            }
            TextView txtSubTitle = v.findViewById(R.id.ListItemSubtitle);
            txtSubTitle.setText(settingsCheckBox.getSubtitle());
        }
        else if (settingItem instanceof SettingsSpinnerItem)
        {
            SettingsSpinnerItem settingsSpinnerItem = (SettingsSpinnerItem) settingItem;

            // The dialog receives the choices, the current index and the row position; it returns
            // the position as the "extra" value read in onActivityResult.
            MenuDialog frag = new MenuDialog();
            // Targeting this fragment with request code 24 is what routes the dialog's result back
            // to onActivityResult.
            frag.setTargetFragment(this, 24);
            frag.setup(settingsSpinnerItem.getChoices(), settingsSpinnerItem.getSelectedChoice(), position);
            frag.show(getFragmentManager(), null);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Records a view of the settings feature with AnalyticsHelper each time the fragment
        // starts, then rebuilds the list.
        AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_SETTINGS);

        reloadListAdapter();
    }

    /**
     * The list is rebuilt from scratch with a new adapter, so every visibility gate and subtitle
     * is evaluated again. The section calls below fix the on-screen order: General, Employees,
     * Locations, Cost Codes, Equipment, Materials.
     */
    public void reloadListAdapter()
    {
        ArrayList<SettingsItem> settingsItemList = new ArrayList<>();

        addGeneralSection(settingsItemList);
        addEmployeeSection(settingsItemList);
        addJobsiteSection(settingsItemList);
        addCostCodeSection(settingsItemList);
        addEquipmentSection(settingsItemList);
        addMaterialSection(settingsItemList);

        SettingsListAdapter adapter = new SettingsListAdapter(getActivity(), settingsItemList);
        this.setListAdapter(adapter);

    }
}
