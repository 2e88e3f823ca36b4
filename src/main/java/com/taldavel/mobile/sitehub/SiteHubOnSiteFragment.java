/*
 * Lists the employees currently working at a jobsite, with their combined wage, and refreshes the
 * list on a timer. onStart resets the shared SiteHubOnsiteDataModel display limit to 5 and starts
 * an immediate update. UpdateTask runs on the timer thread, calls the model's populateSync, posts
 * the UI update to the main thread through the Handler, and schedules the next run 60 seconds
 * later unless the fragment is stopped. onStop sets the stopped flag and cancels the timer.
 * Tapping the trailing "more" row raises the limit by 5 and refreshes at once.
 */
package com.taldavel.mobile.sitehub;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taldavel.mobile.common.LinearLayoutList;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SiteHubOnSiteFragment extends Fragment
        implements AdapterView.OnItemClickListener {

    /**
     * Delay in milliseconds before the next refresh, used after each completed update and after a
     * check finds no Internet connection.
     */
    private final Integer slowMilliseconds = 60000;

    private Timer _timer;
    /**
     * Volatile because onStart and onStop write it on the main thread while UpdateTask reads it on
     * the timer thread.
     */
    private volatile boolean _stopped;
    /**
     * Created in onCreate on the main thread, so the work it posts from the timer thread runs on
     * the main thread.
     */
    private Handler _handler;

    private DataContext _dataContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _dataContext = new DataContext(getContext());
        _handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.sitehub_onsite, container, false);

        // Make this fragment listen for click events on our custom list view
        LinearLayoutList custListView = (LinearLayoutList) view.findViewById(R.id.LinearLayoutHere);
        custListView.setOnItemClickListener(this);

        // The fragment starts in the loading state; the list only appears after UpdateTask's first
        // results are posted.
        showLoadingView(view);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        LinearLayoutList custListView = (LinearLayoutList) getView().findViewById(R.id.LinearLayoutHere);
        // The count includes the "more" row when the model shows it; 5 names plus that row give 6,
        // so a tap at index 5 is the row.
        int itemCount = custListView.getCount();

        OnsiteListAdapter adapter = (OnsiteListAdapter) custListView.getAdapter();

        if (adapter.isShowingMoreButton() && i == itemCount - 1) {
            // The user tapped on the "Show More Results" item at the bottom
            AnalyticsHelper.tap(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_SITEHUB_ONSITE_CARD, AnalyticsHelper.ANALYTICS_PROPERTY_MORE_BUTTON);

            // The pending timer is cancelled first, so a scheduled refresh cannot post results
            // over the loading view shown next.
            cancelUpdate();
            showLoadingView(getView());

            SiteHubOnsiteDataModel model = SiteHubOnsiteDataModel.getInstance();
            // The new limit applies on the next populate; 5 becomes 10, then 15 on a further tap.
            model._displayLimit += 5;

            performUpdate(true);

        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Because this runs on every start, leaving and returning to the fragment shows 5 names
        // again.
        SiteHubOnsiteDataModel.getInstance()._displayLimit = 5;  // reset the display limit (for "more results") when fragment is viewed

        _dataContext.open();
        _stopped = false;
        // Refreshes stopped in onStop start again once a jobsite has been set.
        if (_timer == null && getArguments() != null)
            performUpdate(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        _stopped = true;
        cancelUpdate();

        _dataContext.close();
    }

    public void performUpdate(boolean runImmediately) {
        // Cancelling first means each call leaves only the new Timer pending. This is also called
        // from the timer thread, inside the task that the cancelled timer is running.
        cancelUpdate();

        _timer = new Timer();
        if (runImmediately)
            _timer.schedule(new UpdateTask(), 0);
        else
            _timer.schedule(new UpdateTask(), this.slowMilliseconds);
    }

    public void reset() {
        ArrayList<SiteHubOnsiteDataModelItem> emptyArray = new ArrayList<SiteHubOnsiteDataModelItem>();
        // An empty list and zero wage show the empty text, hide the wage row and set the header to
        // "ON SITE NOW".
        reloadListAdapter(emptyArray, 0);
    }

    private void cancelUpdate() {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    private void showLoadingView(View view) {
        view.findViewById(R.id.LinearLayoutProgressBar).setVisibility(View.VISIBLE);
        // The list and wage rows are hidden as well; reloadListAdapter decides their visibility
        // again once results arrive.
        view.findViewById(R.id.TextViewEmpty).setVisibility(View.GONE);      // hide the "nobody is on-site" text until we're done
        view.findViewById(R.id.LinearLayoutHere).setVisibility(View.GONE);
        view.findViewById(R.id.LinearLayoutWageRate).setVisibility(View.GONE);
    }

    private void showListView(View view) {
        // The empty text and wage row are left as showLoadingView set them; reloadListAdapter,
        // called right after, sets both.
        view.findViewById(R.id.LinearLayoutProgressBar).setVisibility(View.GONE);
        view.findViewById(R.id.LinearLayoutHere).setVisibility(View.VISIBLE);
    }

    public void reloadListAdapter(List<SiteHubOnsiteDataModelItem> items, double combinedWage) {
        try {
            // A fresh adapter is built on each reload, so its count and "more" row follow the
            // model's current state.
            OnsiteListAdapter adapter = new OnsiteListAdapter(getActivity(), items);
            LinearLayoutList custListView = (LinearLayoutList) getView().findViewById(R.id.LinearLayoutHere);
            custListView.setAdapter(adapter);

            // getCount includes the "more" row, so zero means no names and no "more" row.
            if (adapter.getCount() == 0) {
                getView().findViewById(R.id.TextViewEmpty).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.LinearLayoutWageRate).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.TextViewEmpty).setVisibility(View.GONE);

                // Security option 23 allows viewing the combined wage rate
                boolean canViewRate = SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionViewSiteHubWages, getContext());

                // The wage row needs both a positive total and the wage security option; a total
                // of 0 hides it even with permission.
                if (combinedWage > 0 && canViewRate) {
                    getView().findViewById(R.id.LinearLayoutWageRate).setVisibility(View.VISIBLE);
                    TextView wageView = (TextView) getView().findViewById(R.id.TextViewWageRate);
                    wageView.setText(Misc.formatCurrencyShort(combinedWage));
                } else {
                    getView().findViewById(R.id.LinearLayoutWageRate).setVisibility(View.GONE);
                }
            }

            // Regardless of on-site count, adjust the header title at most ONE time

            TextView headerTitleTextView = (TextView) getView().findViewById(R.id.TextViewOnSite);

            // For two or more rows the header uses the model's full total, not the row count; 5
            // names out of 8 matches give 6 rows and "8 EMPLOYEES".
            int onSiteCount = adapter.getCount();

            if (onSiteCount == 0) {
                headerTitleTextView.setText("ON SITE NOW");
            } else if (onSiteCount == 1) {
                headerTitleTextView.setText("ON SITE NOW (1 EMPLOYEE)");
            } else {
                headerTitleTextView.setText("ON SITE NOW (" + SiteHubOnsiteDataModel.getInstance()._totalToDisplay + " EMPLOYEES)");
            }
        } catch (Exception e) {
            // If anything goes wrong trying to reload the data set, log it but don't actually crash!
            LogFile.e(e);
        }
    }

    /**
     * Rows are the model items in order, followed by one "more" row when the shared model's flag
     * is set.
     */
    class OnsiteListAdapter extends BaseAdapter {

        private Activity mActivity;
        private List<SiteHubOnsiteDataModelItem> mItems;

        OnsiteListAdapter(Activity activity, List<SiteHubOnsiteDataModelItem> items) {
            super();
            this.mActivity = activity;
            this.mItems = items;
        }

        @Override
        public int getCount() {
            SiteHubOnsiteDataModel model = SiteHubOnsiteDataModel.getInstance();

            if (model._displayShowMoreButton) {
                return mItems.size() + 1;
            } else {
                return mItems.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = mActivity.getLayoutInflater();

            // A new row is inflated for every position and the recycled view passed in is not
            // reused.
            convertView = inflater.inflate(R.layout.sitehub_list_item_onsite, null);

            // Positions past the last item can only be the trailing "more" row, which gets its own
            // layout.
            if (position > mItems.size() - 1) {
                if (SiteHubOnsiteDataModel.getInstance()._displayShowMoreButton) {
                    convertView = inflater.inflate(R.layout.sitehub_list_item_feed_more, null);
                }

                return convertView;
            }

            SiteHubOnsiteDataModelItem listItem = mItems.get(position);

            TextView title = (TextView) convertView.findViewById(R.id.ListItemTitle);
            title.setText(listItem.getEmployeeName());

            return convertView;
        }

        boolean isShowingMoreButton() {
            SiteHubOnsiteDataModel model = SiteHubOnsiteDataModel.getInstance();

            return model._displayShowMoreButton;
        }
    }

    private class UpdateTask extends TimerTask {

        /**
         * The success flag is not checked; on failure populateSync keeps its previous items, so
         * the last results are shown again and the next refresh is still scheduled.
         */
        private void onPopulated(SiteHubOnsiteDataModel model, boolean success) {

            // This runs on the timer thread, so the UI update is posted
            // to the main thread's message queue
            _handler.post(() -> showResults(model));

            // This runs on the timer thread, so it reads the volatile _stopped flag set by onStop.
            if (!_stopped) performUpdate(false);  // in 60 seconds
        }

        private void showLoading() {
            View view = getView();
            if (view != null) showLoadingView(view);
        }

        private void showResults(SiteHubOnsiteDataModel model) {

            // Results that arrive after the view is destroyed are dropped.
            if (getView() != null) {
                showListView(getView());
                // Reads the singleton, which is the same object as the model passed in.
                reloadListAdapter(SiteHubOnsiteDataModel.getInstance().items(), model.getCombinedWage());
            }
        }

        @Override
        public void run() {
            Context context = getContext();
            // A detached fragment has no context; returning without rescheduling ends the refresh
            // chain.
            if (context == null) {
                return;
            }

            // Without a connection, just try again later
            if (!Misc.haveInternet(context)) {
                if (!_stopped) performUpdate(false);
                return;
            }

            // No jobsite GUID ends the chain without scheduling another run.
            if (getArguments() == null) {
                return;
            }

            String jobsiteGuid = getArguments().getString("jobsiteGuid");

            SiteHubOnsiteDataModel model = SiteHubOnsiteDataModel.getInstance();
            // The loading view appears only before the model's first successful populate; later
            // refreshes keep the previous list on screen.
            if (!model.isPopulated()) {
                _handler.post(() -> showLoading());
            }

            // populateSync blocks this timer thread, and onPopulated is called from within it.
            model.populateSync(jobsiteGuid, context, (success) ->
                    onPopulated(model, success));

        }
    }
}
