/*
 * Runs a screen where a user records a clock-in or clock-out on behalf of one employee or a whole
 * crew. onCreate restores the most recent choices from AppSettings into the fields. onStart checks
 * those choices against the database, refreshes each button label and starts a handler that
 * redraws the date, time and location status every five seconds until onStop. The selection
 * buttons open storyboard pages, and onActivityResult applies the returned choices and saves them
 * back to AppSettings. Tapping Go or Stop runs the device time checks, fieldsOkay, the crew size
 * limits and an optional crew review before performEvent bundles every choice and opens the
 * comment and confirmation pages.
 */
package com.taldavel.mobile.pocketclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.taldavel.mobile.common.DatePickerDialogFragment;
import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.common.TimeCheckFragment;
import com.taldavel.mobile.common.TimePickerDialogFragment;
import com.taldavel.mobile.datamodel.AppModule;
import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.Equipment;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.Group;
import com.taldavel.mobile.datamodel.IncludedEntity;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the screen for clock-for.
 */
public class ClockInForFragment extends Fragment
  implements TimePickerDialogFragment.TimePickerListener,
             DatePickerDialogFragment.DatePickerListener,
             SimpleDialogFragment.SimplePositiveNegativeDialogFragmentListener {

  /**
   * Click target wired in onCreateView. The view argument is ignored and the work is passed to the
   * matching onButton method, as in each of the tap handlers below.
   */
  private void onEmployeeButtonTapped(View v) {
    onButtonEmployeeClick();
  }

  private void onJobsiteButtonTapped(View v) {
    onButtonJobsiteClick();
  }

  private void onCostCodeButtonTapped(View v) {
    onButtonCostCodeClick();
  }

  /**
   * Last step after validation, reached from onClockEventClick or from the positive button of the
   * crew size dialog. A chosen crew with the crew-confirmation setting at 1 opens the crew review
   * fragment, and the event resumes in onResultCrewConfirm with the reviewed member list.
   * Otherwise performEvent runs at once with a null list, which makes performEvent load the crew
   * members itself.
   */
  private void continueEvent() {
    // If this is a crew and allow-crew-confirm is 1, then show the confirm page.
    if (mChosenCrewGuid != null && AppSettings.getShowCrewConfirmation(getContext()) == 1) {
      Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
      intent.putExtra("fragmentClassName",
          "com.taldavel.mobile.pocketclock.ClockInReviewCrewFragment");
      intent.putExtra("groupGuid", mChosenCrewGuid);
      intent.putExtra("clockingIn", _isClockingIn);
      // Request code 5 must match the case in onActivityResult that sends the reply to
      // onResultCrewConfirm.
      startActivityForResult(intent, 5);  // Get result back in onActivityResult.
    } else {
      // Otherwise, just do it.
      performEvent(_isClockingIn, null);
    }
  }

  /**
   * Counts every pair of equal words across the two arrays, ignoring case, so repeated words count
   * more than once. For example, {"North","Crew"} against {"north","north","yard"} gives 2. Both
   * arrays and their elements must be non-null.
   */
  public static int countWordMatches(String[] words, String[] againstWords) {
    int matches = 0;
    for (String word : words) {
      for (String obj : againstWords) {
        if (word.toLowerCase().equals(obj.toLowerCase())) matches++;
      }
    }
    return matches;
  }

  private void onEquipmentButtonTapped(View v) {
    onButtonEquipmentClick();
  }

  private void onDateButtonTapped(View v) {
    onButtonDateClick();
  }

  private void onTimeButtonTapped(View v) {
    onButtonTimeClick();
  }

  /**
   * Finds the first missing choice in the order employee or crew, then jobsite, then cost code,
   * shows one dialog naming it and returns false. A cost code is required only for clock-in. A
   * jobsite is required for clock-in, and for clock-out only when the ask-out-jobsite setting is
   * 1. When every choice is present, it then checks the event time against a window that runs from
   * two weeks back up to now.
   */
  private boolean fieldsOkay(boolean clockingIn) {
    boolean needToChooseEmployee = (mChosenEmployeeGuid == null && mChosenCrewGuid == null);
    boolean needToChooseJobsite = (mChosenJobsiteGuid == null && clockingIn);
    boolean needToChooseCostCode = (mChosenCostCodeGuid == null && clockingIn);

    // If clock-out and ask-out-location is 1, then a jobsite must be selected.
    if (AppSettings.getAskOutJobsite(getContext()) == 1 && mChosenJobsiteGuid == null &&
        !clockingIn) {
      needToChooseJobsite = true;
    }

    if (needToChooseEmployee || needToChooseJobsite || needToChooseCostCode) {
      String msg;
      if (needToChooseEmployee) {
        msg = DNBridgeHolder.getBridge().localize("Choose employee or crew");
      } else if (needToChooseJobsite) {
        msg = DNBridgeHolder.getBridge().localize("Choose location");
      } else {
        msg = DNBridgeHolder.getBridge().localize("Choose cost code");
      }

      SimpleDialogFragment.newInstance(msg)
                          .show(getFragmentManager(), null);

      return false;
    }

    // Check the date...
    Date timeOfEvent = (mChosenDate == 0) ? new Date() : new Date(mChosenDate);

    // Cannot be more than two weeks in the past or in the future.
    long oneSecond = 1000;  // Milliseconds.
    // One day is 86,400,000 ms, so twoWeeks is 1,209,600,000 ms.
    long oneDay = oneSecond * 60 * 60 * 24;
    long twoWeeks = oneDay * 14;
    Date now = Calendar.getInstance().getTime();

    // The bound is exactly 14 days before now: 13 days back passes, while 14 days and a minute
    // back is rejected.
    if (timeOfEvent.getTime() < now.getTime() - twoWeeks) {
      SimpleDialogFragment.newInstance(DNBridgeHolder.getBridge().localize("Cannot clock in or " +
                                                             "out more than 2 weeks in the past"))
                          .show(getFragmentManager(), null);
      return false;
    }

    // Any time after now is rejected. A time picked within the current minute still passes,
    // because the pickers set the seconds to zero.
    if (timeOfEvent.getTime() > now.getTime()) {
      SimpleDialogFragment.newInstance(DNBridgeHolder.getBridge().localize("Cannot clock in or " +
                                                             "out in the future"))
                          .show(getFragmentManager(), null);
      return false;
    }

    return true;
  }

  /**
   * Returns the jobsite whose name shares the most words with the given name, as counted by
   * countWordMatches. Because the comparison is strict, the earlier jobsite wins a tie. The list
   * must hold at least one entry. The caller passes the crew's group name. For example, "Crew 12
   * Main Street" scores 1 against "Oak Ave 12" and 3 against "Main Street 12", so the second is
   * returned.
   */
  public static Jobsite findBestMatch(String employeeName, List<Jobsite> jobsites) {
    String[] words = employeeName.split(" ");

    Jobsite currentJobsite = jobsites.get(0);
    int currentMatches;
    int newMatches;

    for (int i = 1; i < jobsites.size(); i++) {
      Jobsite tempJobsite = jobsites.get(i);
      // The current best's score is counted again on each pass rather than kept from the last one.
      currentMatches = countWordMatches(words, currentJobsite.getName().split(" "));
      newMatches = countWordMatches(words, tempJobsite.getName().split(" "));
      if (newMatches > currentMatches) currentJobsite = tempJobsite;
    }

    return currentJobsite;
  }

  /**
   * Returns the jobsites whose IdNumber appears anywhere inside groupName, in cursor order. The
   * test is a plain substring test, so IdNumber "1" also matches a group named "Crew 12". The
   * caller opens and closes dataContext; this method closes only its own cursor.
   */
  public static List<Jobsite> findMatchingJobsites(String groupName,
                                                   DataContext dataContext) {
    List<String> matchingJobsiteGuids = new ArrayList<>();

    // Every jobsite row is read and filtered here in Java. The loop starts at the cursor's current
    // position, so it relies on select returning the cursor already on its first row.
    String q = "SELECT Guid, IdNumber FROM tb_Jobsite";
    Cursor c = dataContext.select(q);

    while (!c.isAfterLast()) {
      String jobsiteGuid = FormatSql.stringFromSql(c, 0);
      String idNumber = FormatSql.stringFromSql(c, 1);

      if (idNumber != null && groupName.contains(idNumber)) {
        matchingJobsiteGuids.add(jobsiteGuid);
      }

      c.moveToNext();
    }

    // The cursor is closed before the entity fetches below run a separate lookup for each matched
    // guid.
    c.close();

    List<Jobsite> jobsites = new ArrayList<Jobsite>();
    for (String guid : matchingJobsiteGuids) {
      jobsites.add((Jobsite)dataContext.fetchEntityWithGuid("Jobsite", guid));
    }

    return jobsites;
  }

  /**
   * Sets the direction before the shared handler runs. continueEvent and the crew size dialog read
   * this field later.
   */
  private void onClockInTapped(View v) {
    _isClockingIn = true;
    onClockEventClick();
  }

  /**
   * Builds the equipment button label by joining the bundle's values (display names stored under
   * equipment guid keys) with ", ", in key iteration order. A null bundle gives the localized
   * choose prompt and an empty bundle gives "Unknown".
   */
  private String getEquipmentsName() {
    if (_chosenEquipments == null) {
      return DNBridgeHolder.getBridge().localize("Choose equipment");
    }

    StringBuilder sb = new StringBuilder();

    for (Iterator<String> i = _chosenEquipments.keySet().iterator(); i.hasNext();) {
      String e = i.next();
      if (sb.length() > 0) sb.append(", ");
      sb.append(_chosenEquipments.getString(e));
    }

    return (sb.length() == 0) ?
           DNBridgeHolder.getBridge().localize("Unknown") :
           sb.toString();
  }

  private void onClockOutTapped(View v) {
    _isClockingIn = false;
    onClockEventClick();
  }

  /**
   * Reports whether groupGuid is among the groups selected by the group where clause for kind 1,
   * comparing guids without regard to case. When the where clause is null, every group in tb_Group
   * is considered.
   */
  public static boolean isCrewVisible(Context context, DataContext dataContext,
                                      String groupGuid) {
    boolean result = false;

    String whereClause = Group.getGroupWhereClause(context, dataContext, 1);

    String query = "SELECT g.Guid FROM tb_Group g";
    if (whereClause != null) query += " WHERE " + whereClause;
    List<String> groupGuids = DataContext.getGuidsForQuery(dataContext, query, null);

    for (String guid : groupGuids) {
      if (guid.equalsIgnoreCase(groupGuid)) {
        result = true;
        break;
      }
    }

    return result;
  }

  /**
   * Reports whether employeeGuid is among the employees that remain after the view-set join from
   * Misc is appended to the query, comparing guids without regard to case.
   */
  private boolean isEmployeeVisible(DataContext dataContext, String employeeGuid) {
    boolean result = false;

    String query = "SELECT e.Guid FROM tb_Employee e";
    String viewSetClause = Misc.getEmployeeViewsetJoin(dataContext, getContext(), "e.Guid");
    query += viewSetClause;

    List<String> employeeGuids = DataContext.getGuidsForQuery(dataContext, query, null);

    for (String guid : employeeGuids) {
      if (guid.equalsIgnoreCase(employeeGuid)) {
        result = true;
        break;
      }
    }

    return result;
  }

  /**
   * Opens the cost code storyboard page. onResultStoryboard later reads the pick from the
   * activityGuid and activityName keys.
   */
  private void onButtonCostCodeClick() {
    Bundle params = new Bundle();

    // The current jobsite is passed only when one is chosen; otherwise the curtainJobsiteGuid key
    // is left out.
    if (mChosenJobsiteGuid != null) {
      // Pass the chosen jobsite for the curtain.
      params.putString("curtainJobsiteGuid", mChosenJobsiteGuid);
    }

    StoryboardContext.addPage(params, Constants.GUID_STORYBOARD_PAGE_COST_CODE);
    params.putBoolean("stickyGroups", true);

    StoryboardContext.showNextPageOrClose(params, getContext(), this, null, "next");
  }

  /**
   * Starts the date picker at the chosen date, or at today when none is set. Calendar.MONTH is
   * zero-based and goes to the picker unchanged; onDateSet writes it back unchanged.
   */
  private void onButtonDateClick() {
    Calendar calendar = Calendar.getInstance();
    if (mChosenDate != 0) calendar.setTime(new Date(mChosenDate));

    DatePickerDialogFragment.newInstance(this,
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DATE))
                            .show(getFragmentManager(), "eventDate");
  }

  /**
   * Opens the employee page with group choice allowed. onResultStoryboard handles an employee pick
   * through employeeGuid and employeeName, and a crew pick through groupGuid and groupName.
   */
  private void onButtonEmployeeClick() {
    Bundle params = new Bundle();

    StoryboardContext.addPage(params, Constants.GUID_STORYBOARD_PAGE_EMPLOYEE);
    params.putBoolean("stickyGroups", true);
    params.putBoolean("allowChooseGroup", true);

    StoryboardContext.showNextPageOrClose(params, getContext(), this, null, "next");
  }

  /**
   * Opens the equipment page for multiple picks and passes the current guid-to-name bundle when
   * there is one. The returned "equipments" bundle replaces the whole selection in
   * onResultStoryboard.
   */
  private void onButtonEquipmentClick() {
    Bundle params = new Bundle();

    StoryboardContext.addPage(params, Constants.GUID_STORYBOARD_PAGE_EQUIPMENT);
    params.putBoolean("stickyGroups", true);
    params.putBoolean("multipleEquipment", true);
    if (_chosenEquipments != null) {
      params.putBundle("previouslyChosenGuids", _chosenEquipments);
    }

    StoryboardContext.showNextPageOrClose(params, getContext(), this, null, "next");
  }

  /**
   * Opens the jobsite page. The pick returns as jobsiteGuid and jobsiteName and is applied through
   * selectJobsite.
   */
  private void onButtonJobsiteClick() {
    Bundle params = new Bundle();

    StoryboardContext.addPage(params, Constants.GUID_STORYBOARD_PAGE_JOBSITE);
    params.putBoolean("stickyGroups", true);

    StoryboardContext.showNextPageOrClose(params, getContext(), this, null, "next");
  }

  /**
   * Starts the time picker at the chosen time, or at now, using the 24-hour HOUR_OF_DAY value.
   * onTimeSet receives the result.
   */
  private void onButtonTimeClick() {
    Calendar calendar = Calendar.getInstance();
    if (mChosenDate != 0) calendar.setTime(new Date(mChosenDate));

    TimePickerDialogFragment.newInstance(this,
        calendar.get(Calendar.HOUR_OF_DAY),
        calendar.get(Calendar.MINUTE)).show(getFragmentManager(), "eventTime");
  }

  /**
   * Runs its checks in a fixed order and stops at the first that fails: device clock, time zone,
   * clock-in time (for clock-in only), required fields and date window, then the crew size limits.
   */
  private void onClockEventClick() {
    LogFile.i("CIFF:Ev:" + _isClockingIn);

    if (!TimeCheckFragment.deviceClockOkay(getActivity())) {
      return;
    }
    if (!TimeCheckFragment.timeZoneOkay(getContext(), getActivity())) {
      return;
    }
    if (_isClockingIn && !TimeCheckFragment.clockInTimeOkay(getContext(), getActivity())) {
      return;
    }

    // Check that the user entered the right info.
    if (!fieldsOkay(_isClockingIn)) {
      return;
    }

    // If it's a crew and size limits are active.
    if (mChosenCrewGuid != null && AppSettings.getShowCrewConfirmation(getContext()) == 0) {
      DataContext dataContext = new DataContext(getContext());
      dataContext.open();
      Group group = (Group)dataContext.fetchEntityWithGuid("Group", mChosenCrewGuid);
      dataContext.close();

      // A limit or warning of 0 turns that check off. For example, with a limit of 20 and a
      // warning of 10, a crew of 25 is blocked, a crew of 15 brings up the confirm dialog and a
      // crew of 8 goes straight on.
      int count = group.getMemberGuids().size();
      int limitSize = AppSettings.getCrewSizeLimit(getContext());
      if (limitSize > 0 && count > limitSize) {
        Misc.showMessage(getActivity(),
            DNBridgeHolder.getBridge().localize("Crews may not be over {0} employees",
                String.valueOf(limitSize)));
        return;
      }

      int warnSize = AppSettings.getCrewSizeWarning(getContext());
      if (warnSize > 0 && count > warnSize) {
        String msg;

        if (_isClockingIn) {
          msg = DNBridgeHolder.getBridge().localize("Are you sure you want to clock in a crew " +
                                                    "with {0} employees?",
                                                    String.valueOf(count));
        } else {
          msg = DNBridgeHolder.getBridge().localize("Are you sure you want to clock out a crew " +
                                                    "with {0} employees?",
                                                    String.valueOf(count));
        }

        // The dialog tag "confirmSize" sends a positive tap to continueEvent. _isClockingIn still
        // holds the direction from the original tap, so the same direction is used.
        SimpleDialogFragment.newInstance(this, msg,
                                       "Continue",
                                       "Cancel")
                            .show(getFragmentManager(), "confirmSize");
        return;
      }
    }

    // Get through all that validation?  Then continue the event.
    continueEvent();
  }

  /**
   * Resumes an event after the crew review screen. It uses the clockingIn flag echoed back in the
   * result, not the field, and passes the reviewed employee guids to performEvent. Any result
   * other than RESULT_OK drops the event.
   */
  private void onResultCrewConfirm(int resultCode, Intent intent) {
    if (resultCode != Activity.RESULT_OK) {
      return;
    }

    Bundle bundle = intent.getExtras();
    boolean wasClockingIn = bundle.getBoolean("clockingIn");
    ArrayList<String> employeeGuids = bundle.getStringArrayList("guids");

    performEvent(wasClockingIn, employeeGuids);
  }

  /**
   * Applies every selection found in one storyboard result and saves each one to AppSettings so
   * that onCreate restores it next time. A selection is applied only when both its guid and its
   * name keys are present. The employee block runs before the group block, so if a result carries
   * both, the crew wins and the employee guid is cleared.
   */
  private void onResultStoryboard(int resultCode, Intent intent) {
    if (resultCode != Activity.RESULT_OK) {
      return;
    }

    Bundle bundle = intent.getExtras();
    // The choices are read from the nested storyboardContext bundle, not from the top-level
    // extras.
    bundle = bundle.getBundle("storyboardContext");
    if (bundle.getString("tag") != null) {
      if (bundle.getString("tag").equalsIgnoreCase("clock-event")) {
      }
    }

    if (bundle.getString("employeeGuid") != null && bundle.getString("employeeName") != null) {
      Button button = (Button)getView().findViewById(R.id.ButtonEmployee);
      mChosenEmployeeGuid = bundle.getString("employeeGuid");
      mChosenCrewGuid = null;
      button.setText(bundle.getString("employeeName"));
      button.setTextColor(Color.BLACK);
      // Saving an employee also clears the saved crew, so the next onCreate restores only one of
      // the two.
      AppSettings.setClockForMostRecentEmployeeGuid(getContext(), bundle.getString("employeeGuid"));
      AppSettings.setClockForMostRecentEmployeeGroupGuid(getContext(), null);
    }

    if (bundle.getString("jobsiteGuid") != null && bundle.getString("jobsiteName") != null) {
      String guid = bundle.getString("jobsiteGuid");
      String name = bundle.getString("jobsiteName");
      AppSettings.setClockForMostRecentJobsiteGuid(getContext(), guid);
      // selectJobsite may clear the chosen cost code if the new jobsite does not include it.
      selectJobsite(guid, name, bundle.getString("jobsiteGuid"));
    }

    if (bundle.getString("activityGuid") != null && bundle.getString("activityName") != null) {
      Button button = (Button)getView().findViewById(R.id.ButtonCostCode);
      mChosenCostCodeGuid = bundle.getString("activityGuid");
      button.setText(bundle.getString("activityName"));
      button.setTextColor(Color.BLACK);
      AppSettings.setClockForMostRecentCostCodeGuid(getContext(),
                                                    bundle.getString("activityGuid"));
    }

    // An empty equipments bundle means the user cleared the selection. The button turns gray, the
    // field becomes null and the saved guids are removed.
    if (bundle.getBundle("equipments") != null) {
      Bundle equipmentBundle = bundle.getBundle("equipments");
      Button button = (Button)getView().findViewById(R.id.ButtonEquipment);

      if (equipmentBundle.size() > 0) {
        button.setTextColor(Color.BLACK);
        _chosenEquipments = equipmentBundle;
      } else {
        button.setTextColor(Color.GRAY);
        _chosenEquipments = null;
      }

      button.setText(getEquipmentsName());

      if (equipmentBundle.size() == 0) {
        AppSettings.setClockForMostRecentEquipmentGuids(getContext(), null);
      } else {
        // Only the keys (equipment guids) are saved. onCreate looks up the display names again
        // from the database.
        ArrayList<String> guids = new ArrayList<>();

        for (String guid : equipmentBundle.keySet()) {
          guids.add(guid);
        }

        AppSettings.setClockForMostRecentEquipmentGuids(getContext(),
            Misc.serializeGuids(guids));
      }
    }

    // Choosing a crew clears the employee, both in the fields and in the saved settings.
    if (bundle.getString("groupGuid") != null && bundle.getString("groupName") != null) {
      Button button = (Button)getView().findViewById(R.id.ButtonEmployee);
      mChosenCrewGuid = bundle.getString("groupGuid");
      mChosenEmployeeGuid = null;
      button.setText(bundle.getString("groupName"));
      button.setTextColor(Color.BLACK);
      AppSettings.setClockForMostRecentEmployeeGroupGuid(getContext(), bundle.getString("groupGuid"));
      AppSettings.setClockForMostRecentEmployeeGuid(getContext(), null);

      // If enable-crew-location-auto-select is active:
      // a) find crew name matches against all jobsites
      // b) select the best match (if any)
      if (AppSettings.getEnableCrewLocationAutoSelect(getContext()) == 1) {
        DataContext dataContext = new DataContext(getContext());
        dataContext.open();
        Group group = (Group)dataContext.fetchEntityWithGuid("Group", mChosenCrewGuid);
        List<Jobsite> matchingJobsites = findMatchingJobsites(group.getName(),
            dataContext);
        // The context closes after the jobsites are fetched. The group and jobsite objects are
        // used afterwards only through their getters.
        dataContext.close();

        if (matchingJobsites.size() != 0) {
          if (matchingJobsites.size() == 1) {
            Jobsite jobsite = matchingJobsites.get(0);
            selectJobsite(jobsite.getGuid(),
                          Jobsite.getDescription(AppSettings.getEntityViewSettings(getContext(), 2),
                                                 jobsite.getName(),
                                                 jobsite.getIdNumber()),
                          jobsite.getGuid());
          } else {
            Jobsite bestMatch = findBestMatch(group.getName(), matchingJobsites);
            selectJobsite(bestMatch.getGuid(),
                          Jobsite.getDescription(AppSettings.getEntityViewSettings(getContext(), 2),
                                                 bestMatch.getName(),
                                                 bestMatch.getIdNumber()),
                          bestMatch.getGuid());
          }
        }
      }
    }
  }

  /**
   * Collects every choice into a storyboard bundle tagged clock-event and opens the next page: the
   * optional comment page, then the confirmation page. The display names come from the button
   * text, so the labels must match the chosen guids. A clock-out sends Constants.GUID_CLOCK_OUT as
   * the activity guid with a null name.
   */
  private void performEvent(boolean isClockingIn, ArrayList<String> employeeGuids) {
    // Grab variables for the widget.
    Date timeOfEvent = (mChosenDate == 0) ? new Date() : new Date(mChosenDate);
    String activityName, activityGuid;

    if (isClockingIn) {
      Button button = (Button) getView().findViewById(R.id.ButtonCostCode);
      activityGuid = mChosenCostCodeGuid;
      activityName = button.getText().toString();
    } else {
      activityName = null;
      activityGuid = Constants.GUID_CLOCK_OUT;
    }

    String jobLocationName = null;
    if (mChosenJobsiteGuid != null)
      jobLocationName = ((Button) getView().findViewById(R.id.ButtonJobsite)).getText()
          .toString();

    // A crew with no reviewed list has its members fetched here, as group kind 1. For a single
    // employee, employeeGuids stays null and that guid travels under employeeGuid.
    if (mChosenEmployeeGuid == null && employeeGuids == null) {
      DataContext dataContext = new DataContext(getContext());
      dataContext.open();
      employeeGuids = Group.fetchMemberGuids(dataContext, 1, mChosenCrewGuid);
      dataContext.close();
    }

    String employeeName = ((Button) getView().findViewById(R.id.ButtonEmployee)).getText()
        .toString();

    if (mChosenEmployeeGuid != null) {
      LogFile.i("CIFF:Emp:" + mChosenEmployeeGuid);
    } else {
      LogFile.i("CIFF:Emp:None");
    }

    if (mChosenCrewGuid != null) {
      LogFile.i("CIFF:Crw:" + mChosenCrewGuid);
    } else {
      LogFile.i("CIFF:Crw:None");
    }

    // These all get passed as part of the storyboard context for the
    // clock-event phase to use.
    Bundle params = new Bundle();
    params.putString("tag", "clock-event");

    params.putString("clock-for", "true");

    params.putLong("dateTime", timeOfEvent.getTime());
    // The timeout is 5 * 60 * 1000 = 300,000 ms after the current wall-clock time. Both timeout
    // and startTime are independent of dateTime, which may lie up to two weeks in the past.
    params.putLong("timeout", System.currentTimeMillis() + 5 * 60 * 1000);  // 5 minutes.
    params.putLong("startTime", System.currentTimeMillis());

    params.putString("employeeName", employeeName);
    params.putString("employeeGuid", mChosenEmployeeGuid);
    params.putStringArrayList("employeeGuids", employeeGuids);
    if (mChosenCrewGuid != null) params.putString("crewGuid", mChosenCrewGuid);

    params.putString("jobsiteName", jobLocationName);
    params.putString("jobsiteGuid", mChosenJobsiteGuid);
    params.putString("activityName", activityName);
    params.putString("activityGuid", activityGuid);
    params.putBundle("equipments", _chosenEquipments);

    if (AppSettings.getAllowGroupClockEventComment(getContext()) == 1) {
      // Add the comment page if appropriate.
      int allowCommentPrompt = AppSettings.getAllowGroupClockEventCommentPrompt(getContext());

      // Prompt value 1 adds the comment page for both directions, 2 for clock-in only and 3 for
      // clock-out only. Any other value adds none. The allow-comment setting must also be 1.
      if ((isClockingIn && allowCommentPrompt == 2) ||
          (!isClockingIn && allowCommentPrompt == 3) ||
          allowCommentPrompt == 1) {
        StoryboardContext.addPage(params, Constants.GUID_STORYBOARD_PAGE_COMMENT);
      }
    }

    // The confirmation page is added in every case, after the comment page when there is one.
    StoryboardContext.addPage(params, Constants.GUID_STORYBOARD_PAGE_CONFIRMATION);
    params.putString("analyticsFeature", AnalyticsHelper.ANALYTICS_FEATURE_CLOCK_FOR);

    StoryboardContext.showNextPageOrClose(params, getContext(), this, null, "next");
  }

  /**
   * Sets the chosen jobsite and its label. If a cost code is chosen and the jobsite guid given as
   * the third argument has an include list that does not contain that cost code, the cost code is
   * reset to the gray prompt. A jobsite with no included entities keeps any cost code. Every
   * caller passes the same guid as the first and third arguments.
   */
  private void selectJobsite(String jobsiteGuid, String jobsiteName, String newJobsiteGuid) {
    mChosenJobsiteGuid = jobsiteGuid;

    Button button = (Button) getView().findViewById(R.id.ButtonJobsite);
    button.setText(jobsiteName);
    button.setTextColor(Color.BLACK);

    // If the cost code guid is set, check whether joins are active, and then clear the
    // cost code name if they don't join
    if (mChosenCostCodeGuid != null) {
      DataContext dataContext = new DataContext(getContext());
      dataContext.open();

      if (IncludedEntity.entityHasIncluded(dataContext, newJobsiteGuid) &&
          !IncludedEntity.entityIncludesEntity(dataContext, newJobsiteGuid,
                                               mChosenCostCodeGuid)) {
        // Didn't join.
        button = (Button)getView().findViewById(R.id.ButtonCostCode);
        button.setText(DNBridgeHolder.getBridge().localize("Choose cost code"));
        button.setTextColor(Color.GRAY);
        mChosenCostCodeGuid = null;
      }

      dataContext.close();
    }
  }

  /**
   * Reconciles the cost code choice with the database on each onStart. With 0 cost codes it clears
   * the choice and shows a red, non-focusable notice. With exactly 1 it forces that cost code,
   * ignoring any saved guid. With more than 1 it keeps the saved guid only if it still exists, and
   * otherwise falls back to the default cost code or the gray prompt.
   */
  private void setActivityLabel() {
    DataContext dataContext = new DataContext(getContext());
    dataContext.open();
    Button button;
    button = (Button) getView().findViewById(R.id.ButtonCostCode);

    int count = dataContext.getCount("CostCode");

    if (count == 0) {
      mChosenCostCodeGuid = null;
      button.setText(DNBridgeHolder.getBridge().localize("No cost codes available"));
      button.setTextColor(Color.RED);
      button.setFocusable(false);
    }

    if (count == 1) {
      CostCode activity = CostCode.getFirst(dataContext);
      mChosenCostCodeGuid = activity.getGuid();
      button.setText(activity.getName());
      button.setTextColor(Color.BLACK);
      button.setFocusable(false);
    }

    if (count > 1) {
      // Even if the activity guid is saved, it may no longer exist.
      // At this point we need to confirm it still exists before we
      // prepopulate.

      if (mChosenCostCodeGuid != null) {
        CostCode activity = CostCode.fetchWithGuid(dataContext,
            mChosenCostCodeGuid);

        if (activity != null) {
          button.setText(activity.getDescription(AppSettings.getEntityViewSettings(
              getContext(), 3)));
        } else {
          // Kill it, as it's literally not in the database.
          mChosenCostCodeGuid = null;
        }
      }

      // The default cost code guid is taken from the settings as stored, without checking that it
      // exists in the database.
      if (mChosenCostCodeGuid == null) {
        // So now we know the activity name is empty, and the guid is empty, so use the
        // default cost code if active, otherwise the gray choose-one text.
        if (AppSettings.getDefaultCostCodeActive(getContext()) == 1) {
          mChosenCostCodeGuid = AppSettings.getDefaultCostCodeGuid(getContext());
          button.setText(AppSettings.getDefaultCostCodeName(getContext()));
          button.setTextColor(Color.BLACK);
        } else {
          button.setText(DNBridgeHolder.getBridge().localize("Choose cost code"));
          button.setTextColor(Color.GRAY);
        }
      }

      button.setFocusable(true);
    }

    dataContext.close();
  }

  /**
   * Reconciles the employee and crew choice with the database. With 0 employees both choices are
   * cleared. With 1 employee that employee is forced in, but only if the view set shows them;
   * otherwise the red notice appears. With more than 1, the saved crew is checked first and then
   * the saved employee, each for visibility and existence. If both survive, the employee text is
   * written last.
   */
  private void setEmployeeCrewLabel() {
    DataContext dataContext = new DataContext(getContext());
    dataContext.open();
    Button button;
    button = (Button) getView().findViewById(R.id.ButtonEmployee);

    int employees = dataContext.getCount("Employee");

    if (employees == 0) {
      mChosenEmployeeGuid = null;
      mChosenCrewGuid = null;
      button.setText(DNBridgeHolder.getBridge().localize("No employees available"));
      button.setTextColor(Color.RED);
      button.setFocusable(false);
    }

    if (employees == 1) {
      Employee employee = Employee.getFirst(dataContext);

      if (isEmployeeVisible(dataContext, employee.getGuid())) {
        mChosenEmployeeGuid = employee.getGuid();
        mChosenCrewGuid = null;

        button.setText(employee.getDescription(AppSettings.getEntityViewSettings(
            getContext(), 1)));
        button.setTextColor(Color.BLACK);
        button.setFocusable(false);
      } else {
        mChosenEmployeeGuid = null;
        mChosenCrewGuid = null;
        button.setText(DNBridgeHolder.getBridge().localize("No employees available"));
        button.setTextColor(Color.RED);
        button.setFocusable(false);
      }
    }

    if (employees > 1) {
      // Even if the employee guid is saved, it may no longer exist.  At
      // this point we need to confirm it still exists before we prepopulate.

      if (mChosenCrewGuid != null) {
        if (isCrewVisible(getContext(), dataContext, mChosenCrewGuid)) {
          Group group = Group.fetchWithGuid(dataContext, mChosenCrewGuid);

          if (group != null) {
            int count = group.getMemberGuids().size();

            // The crew label shows the group name with its member count in parentheses, for
            // example "Crew A (6)".
            button.setText(group.getName() + " (" + count + ")");

          } else {
            // Kill it, as it's literally not in the database.
            mChosenCrewGuid = null;
          }
        } else {
          mChosenCrewGuid = null;
        }
      }

      if (mChosenEmployeeGuid != null) {
        if (isEmployeeVisible(dataContext, mChosenEmployeeGuid)) {
          Employee employee = Employee.fetchWithGuid(dataContext, mChosenEmployeeGuid);

          if (employee != null) {
            button.setText(employee.getDescription(AppSettings.getEntityViewSettings(
                getContext(), 1)));
          } else {
            // Kill it, as it's literally not in the database.
            mChosenEmployeeGuid = null;
          }
        } else {
          mChosenEmployeeGuid = null;
        }
      }

      if (mChosenEmployeeGuid == null && mChosenCrewGuid == null) {
        // So now we know the employee name is empty, and the guid is empty, so just
        // set to the gray choose-one text.
        if (Group.thereAreNonEmptyGroupsWithKind(dataContext, getContext(), 1)) {
          button.setText(DNBridgeHolder.getBridge().localize("Choose employee or crew"));
        } else {
          button.setText(DNBridgeHolder.getBridge().localize("Choose employee"));
        }
        button.setTextColor(Color.GRAY);
        button.setFocusable(true);
      }
    }

    dataContext.close();
  }

  /**
   * Clears the equipment selection when no equipment exists. Otherwise it drops saved guids that
   * are no longer in the database and refreshes the label. This runs only when the equipment
   * button is in the layout.
   */
  private void setEquipmentLabel() {
    DataContext dataContext = new DataContext(getContext());
    dataContext.open();
    Button button = (Button) getView().findViewById(R.id.ButtonEquipment);

    int count = dataContext.getCount("Equipment");

    if (count == 0) {
      _chosenEquipments = null;

      button.setText(DNBridgeHolder.getBridge().localize("No equipment available"));
      button.setTextColor(Color.GRAY);

      button.setFocusable(false);
    } else {
      // Even if the equipment guid is saved, it may no longer exist.
      // At this point we need to confirm it still exists before we
      // prepopulate.

      if (_chosenEquipments != null) {
        // Missing guids are collected first and removed in a second loop, so the key set is not
        // changed while it is being iterated.
        List<String> guidsToRemove = new ArrayList<>();

        // Confirm each is still set.
        for (String guid : _chosenEquipments.keySet()) {
          Equipment equipment = Equipment.fetchWithGuid(dataContext, guid);
          if (equipment == null) guidsToRemove.add(guid);
        }

        for (String guid : guidsToRemove) {
          _chosenEquipments.remove(guid);
        }

        // If all of them were removed, drop the bundle.
        if (_chosenEquipments.size() == 0) {
          // After pruning, an empty bundle becomes null, so the check below shows the gray prompt
          // instead of "Unknown".
          _chosenEquipments = null;
        }

        button.setText(getEquipmentsName());
        button.setTextColor(Color.BLACK);
      }

      if (_chosenEquipments == null) {
        button.setText(getEquipmentsName());
        button.setTextColor(Color.GRAY);
      }

      button.setFocusable(true);
    }

    dataContext.close();
  }

  /**
   * Reconciles the jobsite choice with the database, the same way setActivityLabel does for cost
   * codes. With 0 jobsites it shows a red notice, with 1 it forces that jobsite, and with more
   * than 1 it keeps the saved guid if it exists and otherwise falls back to the default jobsite or
   * the gray prompt.
   */
  private void setJobsiteLabel() {
    DataContext dataContext = new DataContext(getContext());
    dataContext.open();
    Button button = (Button) getView().findViewById(R.id.ButtonJobsite);

    int count = dataContext.getCount("Jobsite");

    if (count == 0) {
      mChosenJobsiteGuid = null;
      button.setText(DNBridgeHolder.getBridge().localize("No locations available"));
      button.setTextColor(Color.RED);
      button.setFocusable(false);
    }

    if (count == 1) {
      Jobsite jobsite = Jobsite.getFirst(dataContext);
      mChosenJobsiteGuid = jobsite.getGuid();
      button.setText(jobsite.getName());
      button.setTextColor(Color.BLACK);
      button.setFocusable(false);
    }

    if (count > 1) {
      if (mChosenJobsiteGuid != null) {
         // Even if the jobsite guid is saved, it may no longer exist.
         // At this point we need to confirm it still exists before we prepopulate.

         Jobsite jobsite = Jobsite.fetchWithGuid(dataContext, mChosenJobsiteGuid);

         if (jobsite != null) {
            button.setText(jobsite.getDescription(AppSettings.getEntityViewSettings(
                getContext(), 2)));
         } else {
          // Kill it, as it's literally not in the database.
          mChosenJobsiteGuid = null;
        }
      }

      if (mChosenJobsiteGuid == null) {
        // So now we know the jobsite name is empty, and the guid is empty, so use the
        // default jobsite if active, otherwise the gray choose-one text.
        if (AppSettings.getDefaultJobsiteActive(getContext()) == 1) {
          // The default jobsite guid is taken from the settings without checking the database, and
          // the include check in selectJobsite does not run here.
          mChosenJobsiteGuid = AppSettings.getDefaultJobsiteGuid(getContext());
          button.setText(AppSettings.getDefaultJobsiteName(getContext()));
          button.setTextColor(Color.BLACK);
        } else {
          button.setText(DNBridgeHolder.getBridge().localize("Choose location"));
          button.setTextColor(Color.GRAY);
        }
      }

      button.setFocusable(true);
    }

    dataContext.close();
  }

  /**
   * Writes the date and time labels using the device's date and 12/24-hour formats, and sets the
   * location status icon. While mChosenDate is 0 the labels show the current time, so the
   * five-second runnable keeps them moving with the clock until the user picks a date or time.
   */
  private void updateDateTimeAndLocationStatus(View view, Activity barActivity) {
    Date date = (mChosenDate == 0) ? Calendar.getInstance().getTime() : new Date(mChosenDate);

    DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(barActivity);
    DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(barActivity);

    Button button;
    button = (Button) view.findViewById(R.id.ButtonDate);
    button.setText((dateFormat.format(date)));

    button = (Button) view.findViewById(R.id.ButtonTime);
    String time = timeFormat.format(date);
    button.setText(time);

    ((ImageView) view.findViewById(R.id.ImageViewFix))
        .setImageBitmap(LocationHelper.bitmapForLocationStatus(barActivity));
  }

  /**
   * Implements the handler for a result when the user finishes a selection.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Code 5 comes from the crew review started in continueEvent. Code 19 is treated as a
    // storyboard result. Any other code goes to the superclass.
    switch (requestCode) {
      case 5: onResultCrewConfirm(resultCode, intent); break;
      case 19: onResultStoryboard(resultCode, intent); break;
      default: super.onActivityResult(requestCode, resultCode, intent); break;
    }
  }

  /**
   * Restores the most recent clock-for choices.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A retained instance keeps its fields, including the choices and mChosenDate, across
    // configuration changes, so the restore below runs only when a new instance is created.
    setRetainInstance(true);

    // The no-argument Handler binds to the looper of the thread running onCreate, which is the
    // main thread, so the runnable can update views.
    _updateTimeHandler = new Handler();

    // Both the employee and the crew guid are restored. onResultStoryboard saves null for
    // whichever one was not chosen, so normally only one is set.
    mChosenEmployeeGuid = AppSettings.getClockForMostRecentEmployeeGuid(getContext());
    mChosenCrewGuid = AppSettings.getClockForMostRecentEmployeeGroupGuid(getContext());
    mChosenJobsiteGuid = AppSettings.getClockForMostRecentJobsiteGuid(getContext());
    mChosenCostCodeGuid = AppSettings.getClockForMostRecentCostCodeGuid(getContext());

    // Transform the stored serialized guids to a bundle to use internally here.
    String guids = AppSettings.getClockForMostRecentEquipmentGuids(getContext());

    // Rebuilds the guid-to-name equipment bundle from the saved guids and skips any guid that no
    // longer exists. If all of them are gone, an empty bundle is left, and setEquipmentLabel in
    // onStart turns it into null and the gray prompt.
    if (guids != null) {
      DataContext dataContext = new DataContext(getContext());
      dataContext.open();

      Bundle bundle = new Bundle();
      List<String> equipmentGuids = Misc.deserializeGuids(guids);

      if (equipmentGuids != null) {
        for (String guid : equipmentGuids) {
          Equipment equipment = Equipment.fetchWithGuid(dataContext, guid);
          // Skip equipment that no longer exists.
          if (equipment == null) continue;
          bundle.putString(guid, equipment.getDescription(
              AppSettings.getEntityViewSettings(getContext(), 4)));
        }
      }

      dataContext.close();
      _chosenEquipments = bundle;
    }
  }

  /**
   * Inflates the layout and connects each button to its handler. The equipment button is hidden
   * when the application mask lacks the equipment module; a view set to GONE is still found by
   * findViewById. The date and time buttons respond only for users with the clock-in-for-any
   * security option. For other users mChosenDate stays 0, so their events always use the current
   * time.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View view;
    view = inflater.inflate(R.layout.pocketclock_clock_for, container, false);

    View.OnClickListener buttonClickListener = v -> onEmployeeButtonTapped(v);
    ((Button)view.findViewById(R.id.ButtonEmployee)).setOnClickListener(buttonClickListener);

    buttonClickListener = v -> onJobsiteButtonTapped(v);
    ((Button)view.findViewById(R.id.ButtonJobsite)).setOnClickListener(buttonClickListener);

    buttonClickListener = v -> onCostCodeButtonTapped(v);
    ((Button)view.findViewById(R.id.ButtonCostCode)).setOnClickListener(buttonClickListener);

    Button equipmentButton = (Button) view.findViewById(R.id.ButtonEquipment);
    if (AppModule.hasEquipment(AppSettings.getEmployeeApplicationMask(getContext()))) {
      buttonClickListener = v -> onEquipmentButtonTapped(v);
      equipmentButton.setOnClickListener(buttonClickListener);
    } else {
      equipmentButton.setVisibility(View.GONE);
    }

    Button dateButton = (Button) view.findViewById(R.id.ButtonDate);
    Button timeButton = (Button) view.findViewById(R.id.ButtonTime);

    if (SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionClockInForAny, getContext())) {
      buttonClickListener = v -> onDateButtonTapped(v);
      dateButton.setOnClickListener(buttonClickListener);

      buttonClickListener = v -> onTimeButtonTapped(v);
      timeButton.setOnClickListener(buttonClickListener);
    } else {
      dateButton.setClickable(false);
      timeButton.setClickable(false);
    }

    Button inButton = (Button)view.findViewById(R.id.ButtonClockIn);
    inButton.setText(DNBridgeHolder.getBridge().localize("Go").toUpperCase());
    buttonClickListener = v -> onClockInTapped(v);
    inButton.setOnClickListener(buttonClickListener);

    Button outButton = (Button)view.findViewById(R.id.ButtonClockOut);
    outButton.setText(DNBridgeHolder.getBridge().localize("Stop").toUpperCase());
    buttonClickListener = v -> onClockOutTapped(v);
    outButton.setOnClickListener(buttonClickListener);

    // Any non-zero language setting narrows the Go and Stop labels to 75% horizontal scale.
    if (AppSettings.getEmployeeLanguage(getContext()) != 0) {
      // For languages other than the default, scale down the text in both buttons.
      inButton.setTextScaleX(0.75f);
      outButton.setTextScaleX(0.75f);
    }

    return view;
  }

  /**
   * Implements the handler for when the Date picker has a date set.
   */
  @Override
  public void onDateSet(String whichPicker, int year, int month, int day) {
    // Ignore the callback if the fragment is no longer attached.
    if (!isAdded()) {
      return;
    }

    // Starts from the chosen date or from now and replaces only the year, month and day, keeping
    // the hour and minute. Seconds are set to zero. For example, a time of 14:37:52 today with
    // yesterday picked becomes 14:37:00 yesterday.
    Calendar workingDate = Calendar.getInstance();
    if (mChosenDate != 0) workingDate.setTime(new Date(mChosenDate));
    workingDate.set(Calendar.YEAR, year);
    workingDate.set(Calendar.MONTH, month);
    workingDate.set(Calendar.DATE, day);
    workingDate.set(Calendar.SECOND, 0);
    mChosenDate = workingDate.getTimeInMillis();

    updateDateTimeAndLocationStatus(getView(), getActivity());
  }

  /**
   * Implements the handler for the negative button.  Do nothing here.
   */
  @Override
  public void onSimpleDialogNegativeButtonTap(String tag) {
  }

  /**
   * Implements the handler for the positive button.  On okay, continue
   * the event.
   */
  @Override
  public void onSimpleDialogPositiveButtonTap(String tag) {
    // Only the crew size dialog uses a positive tap here. Taps from dialogs with other tags are
    // ignored.
    if (tag.equals("confirmSize")) {
      continueEvent();
    }
  }

  /**
   * Implements the handlers when we begin to display the screen.
   */
  @Override
  public void onStart() {
    super.onStart();

    AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_CLOCK_FOR);

    // Labels are refreshed from the database each time the screen starts, so choices restored in
    // onCreate or kept across a restart are checked again.
    updateDateTimeAndLocationStatus(getView(), getActivity());

    setEmployeeCrewLabel();
    setJobsiteLabel();
    setActivityLabel();
    if (getView().findViewById(R.id.ButtonEquipment) != null) {
      setEquipmentLabel();
    }

    // Posting with no delay draws the time at once. The runnable then reposts itself every five
    // seconds until onStop removes it.
    _updateTimeHandler.postDelayed(_updateTimeRunnable, 0 /** Now. **/);
  }

  /**
   * Implements the handlers when we end the display of the screen.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Removing the callbacks ends the self-reposting chain, so a later onStart does not start a
    // second one.
    _updateTimeHandler.removeCallbacks(_updateTimeRunnable);
  }

  /**
   * Implements the handler when the time is set from the enter-time dialog.
   */
  @Override
  public void onTimeSet(String whichPicker, int hour, int minute) {
    // Ignore the callback if the fragment is no longer attached.
    if (!isAdded()) {
      return;
    }

    // Starts from the chosen date or from now and replaces only the hour and minute, keeping the
    // date. Seconds are set to zero, which keeps a time picked in the current minute from counting
    // as the future in fieldsOkay.
    Calendar workingDate = Calendar.getInstance();
    if (mChosenDate != 0) workingDate.setTime(new Date(mChosenDate));
    workingDate.set(Calendar.HOUR_OF_DAY, hour);
    workingDate.set(Calendar.MINUTE, minute);
    workingDate.set(Calendar.SECOND, 0);
    mChosenDate = workingDate.getTimeInMillis();

    updateDateTimeAndLocationStatus(getView(), getActivity());
  }

  /**
   * True after a Go tap and false after a Stop tap. It is read by continueEvent and the crew size
   * dialog path.
   */
  private boolean _isClockingIn;
  /**
   * Maps equipment guids to display names. Null means no equipment is chosen; the label code does
   * not keep an empty bundle.
   */
  private Bundle _chosenEquipments;

  private Handler _updateTimeHandler;
  /**
   * Each run redraws the status only while the fragment has both a view and an activity, then
   * schedules itself again five seconds later.
   */
  private Runnable _updateTimeRunnable = new Runnable() {
    @Override
    public void run() {
      View view = getView();

      Activity activity = getActivity();
      if (view != null && activity != null) {
        updateDateTimeAndLocationStatus(view, activity);
      }

      _updateTimeHandler.postDelayed(_updateTimeRunnable,
          5 * 1000 /** Every 5 seconds. **/);
    }
  };

  /**
   * The employee guid and the crew guid are alternatives: each code path that sets one clears the
   * other.
   */
  private String mChosenEmployeeGuid;
  private String mChosenCrewGuid;
  private String mChosenJobsiteGuid;
  private String mChosenCostCodeGuid;

  /**
   * Event time in epoch milliseconds. A value of 0 means no date or time was picked, so the
   * current time is used.
   */
  private long mChosenDate;
}
