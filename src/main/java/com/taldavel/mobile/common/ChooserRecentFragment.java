package com.taldavel.mobile.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.taldavel.mobile.datamodel.BasicEntity;
import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The "Recents" page of the chooser menu (ChooserDefaultFragment). It lists the signed-in
 * employee's recently chosen employees, locations and cost codes, limited to the kinds the page
 * allows (restrictedTypes), and returns a choice in the storyboard context the same way
 * ChooserFragment does. Opened with request code 19.
 */
public class ChooserRecentFragment extends ListFragment {
    // Entity kinds, as stored in tb_RecentEntity.EntityType
    private final static int ENTITY_KIND_EMPLOYEE = 1;
    private final static int ENTITY_KIND_JOBSITE = 2;
    private final static int ENTITY_KIND_COST_CODE = 3;

    // Request code of a following storyboard page.
    private final static int REQUEST_CODE_CHOOSER = 19;

    private Bundle _storyboardContext;
    private String _pageGuid;
    private Boolean _returnEmployeeDetail;

    private class Item {
        private String _guid;
        private int _kind;
        private String _title;
        private String _subtitle;

        Item(String guid, int kind, String[] labels) {
            _guid = guid;
            _kind = kind;
            _title = labels[0];
            _subtitle = (labels.length > 1) ? labels[1] : null;
        }

        String getGuid() { return _guid; }
        int getKind() { return _kind; }
        String getTitle() { return _title; }
        String getSubtitle() { return _subtitle; }
    }

    /**
     * List adapter for the recent items.
     */
    private class RecentListAdapter extends BaseAdapter {
        private Activity _activity;
        private List<Item> _items;

        RecentListAdapter(List<Item> items, Activity activity) {
            super();
            _activity = activity;
            _items = items;
        }

        public int getCount() {
            return _items.size();
        }

        public Object getItem(int position) {
            return _items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = _activity.getLayoutInflater().inflate(R.layout.common_list_item_2_line_icon, null);
            }

            TextView lblTitle = (TextView) convertView.findViewById(R.id.ListItemTitle);
            lblTitle.setText(_items.get(position).getTitle());
            TextView lblSubtitle = (TextView) convertView.findViewById(R.id.ListItemSubtitle);
            if (_items.get(position).getSubtitle() != null) {
                lblSubtitle.setText(_items.get(position).getSubtitle());
                lblSubtitle.setVisibility(View.VISIBLE);
            } else {
                lblSubtitle.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * True when the page lets this kind be chosen. Without restrictedTypes every kind is allowed;
     * otherwise only "employee", "location" or "costcode" (ignoring case), as in the chooser menu.
     */
    private boolean kindAllowed(int kind) {
        String restrictedTypes = _storyboardContext.getString("restrictedTypes");
        if (restrictedTypes == null || restrictedTypes.length() == 0)
            return true;
        switch (kind) {
            case ENTITY_KIND_EMPLOYEE:
                return restrictedTypes.equalsIgnoreCase("employee");
            case ENTITY_KIND_JOBSITE:
                return restrictedTypes.equalsIgnoreCase("location");
            case ENTITY_KIND_COST_CODE:
                return restrictedTypes.equalsIgnoreCase("costcode");
            default:
                return false;
        }
    }

    /**
     * Resolves the recents, in recents order. Entities that no longer exist are skipped, and
     * employees outside the signed-in employee's viewset are left out.
     */
    private List<Item> loadItems() {
        List<Item> items = new ArrayList<Item>();

        DataContext dataContext = new DataContext(getContext());
        dataContext.open();

        String employeeGuid = AppSettings.getEmployeeGuid(getContext());
        // With timeCardsOnly only employees whose entry method is time cards are kept.
        List<RecentEntity> recents = RecentsHelper.getRecents(employeeGuid, dataContext, _storyboardContext.getBoolean("timeCardsOnly"));
        ArrayList<String> curtainedEmployeeGuids = DataContext.fetchCurtainedEmployeeGuids(dataContext, getContext());

        for (RecentEntity recent : recents) {
            int kind = recent.getEntityType();
            if (!kindAllowed(kind))
                continue;

            BasicEntity entity = null;
            switch (kind) {
                case ENTITY_KIND_EMPLOYEE:
                    if (curtainedEmployeeGuids.contains(recent.getEntityGuid()))
                        entity = Employee.fetchWithGuid(dataContext, recent.getEntityGuid());
                    break;
                case ENTITY_KIND_JOBSITE:
                    entity = Jobsite.fetchWithGuid(dataContext, recent.getEntityGuid());
                    break;
                case ENTITY_KIND_COST_CODE:
                    entity = CostCode.fetchWithGuid(dataContext, recent.getEntityGuid());
                    break;
                default:
                    break;
            }

            if (entity != null) {
                String[] labels = entity.formatForList(AppSettings.getEntityViewSettings(getContext(), kind));
                items.add(new Item(entity.getGuid(), kind, labels));
            }
        }

        dataContext.close();
        return items;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A later page finished with a choice: pass it up and close this page too.
        if ((requestCode == REQUEST_CODE_CHOOSER) && (resultCode == Activity.RESULT_OK)) {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Storyboard support
        Intent intent = getActivity().getIntent();
        _storyboardContext = intent.getBundleExtra("storyboardContext");
        _pageGuid = intent.getStringExtra("pageGuid");
        _returnEmployeeDetail = _storyboardContext.getBoolean("returnEmployeeDetail", false);

        getActivity().setTitle(DNBridgeHolder.getBridge().localize("Recents"));

        setListAdapter(new RecentListAdapter(loadItems(), getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.common_list, container, false);
        return rootView;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Item item = (Item) getListView().getItemAtPosition(position);
        String employeeGuid = AppSettings.getEmployeeGuid(getContext());

        DataContext dataContext = new DataContext(getContext());
        dataContext.open();

        switch (item.getKind()) {
            case ENTITY_KIND_EMPLOYEE:
                Employee employee = Employee.fetchWithGuid(dataContext, item.getGuid());
                String employeeName;
                if (_returnEmployeeDetail)
                    employeeName = Misc.employeeToString(employee);
                else
                    employeeName = employee.getDescription(AppSettings.getEntityViewSettings(getContext(), ENTITY_KIND_EMPLOYEE));
                _storyboardContext.putString("employeeName", employeeName);
                _storyboardContext.putString("employeeGuid", employee.getGuid());
                // Pages that take several employees read the "employees" bundle, as after "Me".
                Bundle employees = new Bundle();
                employees.putString(employee.getGuid(), employeeName);
                _storyboardContext.putBundle("employees", employees);
                RecentsHelper.setRecent(employeeGuid, employee, dataContext);
                break;
            case ENTITY_KIND_JOBSITE:
                Jobsite jobsite = Jobsite.fetchWithGuid(dataContext, item.getGuid());
                if (jobsite.getIdNumber() != null)
                    _storyboardContext.putString("jobsiteNumber", jobsite.getIdNumber());
                _storyboardContext.putString("jobsiteName", jobsite.getDescription(AppSettings.getEntityViewSettings(getContext(), ENTITY_KIND_JOBSITE)));
                _storyboardContext.putString("jobsiteGuid", jobsite.getGuid());
                // A later cost code chooser curtains its list with this key.
                _storyboardContext.putString("curtainJobsiteGuid", jobsite.getGuid());
                RecentsHelper.setRecent(employeeGuid, jobsite, dataContext);
                _storyboardContext.putString("FF7DE920-0357-4245-9E75-8B7CB4CF5296", jobsite.getGuid());
                break;
            case ENTITY_KIND_COST_CODE:
                CostCode costCode = CostCode.fetchWithGuid(dataContext, item.getGuid());
                _storyboardContext.putString("activityName", costCode.getDescription(AppSettings.getEntityViewSettings(getContext(), ENTITY_KIND_COST_CODE)));
                _storyboardContext.putString("activityGuid", costCode.getGuid());
                RecentsHelper.setRecent(employeeGuid, costCode, dataContext);
                break;
            default:
                break;
        }

        dataContext.close();

        StoryboardContext.showNextPageOrClose(_storyboardContext, getContext(), this, _pageGuid, "next");
    }
}
