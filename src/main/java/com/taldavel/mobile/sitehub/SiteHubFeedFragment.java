/*
 * Shows the site hub feed for the jobsite guid in the fragment arguments as a clickable list that
 * refreshes on a timer. Each UpdateTask runs on a Timer thread and fills the shared
 * SiteHubFeedDataModel through populateSync. It turns the cached items into display rows with
 * SiteHubFeedListDataModel, posts them to the main thread through _handler, and schedules the next
 * pass 60 seconds later. onStart starts refreshing at once, while onStop sets _stopped and cancels
 * the timer, so callbacks that arrive later return early. The list shows up to _limit rows plus a
 * more row; tapping that row raises the limit by ten and refreshes at once.
 */
package com.taldavel.mobile.sitehub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.common.LinearLayoutList;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.ImageUtil;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SiteHubFeedFragment extends Fragment implements AdapterView.OnItemClickListener {

    private DataContext _dataContext;
    /**
     * Bound to the thread that ran onCreate and used to move view updates off the timer thread.
     */
    private Handler _handler;
    /**
     * Holds at most one pending pass; performUpdate replaces it and cancelUpdate drops it.
     */
    private Timer _timer;
    /**
     * Volatile because onStop sets it on the main thread while the timer thread reads it.
     */
    private volatile boolean _stopped;
    /**
     * Number of rows shown before the more row. It starts at ten, grows by ten per tap, and is
     * also passed to populateSync as the paging threshold.
     */
    private int _limit;

    /**
     * Keeps the first limit rows of the list and adds a trailing more row when some rows were cut
     * off.
     */
    private class FeedListAdapter extends BaseAdapter {

        private Activity _activity;
        private List<SiteHubFeedListItem> _items;
        private boolean _showMoreButton;

        FeedListAdapter(Activity activity, List<SiteHubFeedListItem> list, int limit) {

            _activity = activity;
            _items = new ArrayList<SiteHubFeedListItem>();

            // For example, with limit 10 and 14 rows, rows 0 to 9 are kept and _showMoreButton is
            // true, so getCount returns 11.
            for (int i = 0; i < Math.min(limit, list.size()); i++)
                _items.add(list.get(i));

            _showMoreButton = _items.size() < list.size();
        }

        // Only the known event types with a version of zero or less are valid.
        private boolean isEventValid(SiteHubFeedListItem item) {

            boolean valid = false;

            if (item.getEventType().equals("SINGLECLOCKEVENT")) {
                if (item.getVersion() <= 0)
                    valid = true;
            }
            if (item.getEventType().equals("CREWCLOCKEVENT")) {
                if (item.getVersion() <= 0)
                    valid = true;
            }
            if (item.getEventType().equals("FIELDNOTECREATE")) {
                if (item.getVersion() <= 0)
                    valid = true;
            }
            if (item.getEventType().equals("EXPENSECREATE")) {
                if (item.getVersion() <= 0)
                    valid = true;
            }
            if (item.getEventType().equals("JOBCLOCKCOLLECT")) {
                if (item.getVersion() <= 0)
                    valid = true;
            }

            return valid;
        }

        /**
         * Adds one position for the more row when rows were cut off.
         */
        public int getCount() {

            if (_showMoreButton)
                return _items.size() + 1;
            else
                return _items.size();
        }

        /**
         * Valid only for positions of real rows; the more row's position lies past the end of
         * _items.
         */
        public Object getItem(int position) {

            return _items.get(position);
        }

        public long getItemId(int position) {

            return position;
        }

        /**
         * Every call inflates a fresh row and never reuses convertView. Image bytes are decoded
         * again on each bind.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = _activity.getLayoutInflater();

            // Only the position after the last kept row gets here, and that position exists only
            // while _showMoreButton is true.
            if (position > _items.size() - 1) {

                View rowView = inflater.inflate(R.layout.sitehub_list_item_feed_more, null);

                return rowView;

            } else {

                SiteHubFeedListItem item = _items.get(position);

                // Events that are not valid are not shown.
                //
                if (!isEventValid(item))
                    return null;

                View rowView = inflater.inflate(R.layout.sitehub_list_item_feed, null);

                TextView titleView = (TextView) rowView.findViewById(R.id.ListItemTitle);
                titleView.setText( item.getMessage() );

                TextView subtitleView = (TextView) rowView.findViewById(R.id.ListItemSubtitle);
                if (item.getDateString() != null)
                    subtitleView.setText(item.getDateString());
                else
                    subtitleView.setVisibility(LinearLayout.GONE);

                TextView sideView = (TextView) rowView.findViewById(R.id.TextViewSide);
                if (item.getRightSideText() != null)
                    sideView.setText(item.getRightSideText());
                else
                    sideView.setVisibility(LinearLayout.GONE);

                ImageView imageView = (ImageView)rowView.findViewById(R.id.ImageViewSide);
                if (item.getImageBytes() != null) {
                    Bitmap bitmap = ImageUtil.decodeBitmap(item.getImageBytes());
                    imageView.setImageBitmap(bitmap);
                } else
                    imageView.setVisibility(LinearLayout.GONE);

                TextView initialsView = (TextView) rowView.findViewById(R.id.TextViewInitials);
                initialsView.setText(item.getEmployeeInitials());

                View circleView = rowView.findViewById(R.id.ViewCircle);
                // Colour names are compared without regard to case; a name that matches none of
                // the checks keeps the layout's default background.
                if (item.getInitialsColor().equalsIgnoreCase("red"))
                    circleView.setBackgroundResource(R.drawable.circle_red);
                if (item.getInitialsColor().equalsIgnoreCase("green"))
                    circleView.setBackgroundResource(R.drawable.circle_green);
                if (item.getInitialsColor().equalsIgnoreCase("blue"))
                    circleView.setBackgroundResource(R.drawable.circle_orange);

                return rowView;
            }
        }

        boolean isShowingMoreButton() {

            return _showMoreButton;
        }
    }

    /**
     * One refresh pass, run on the Timer's background thread. Without internet it only schedules
     * the next pass. With internet it populates the model synchronously, and the callback, still
     * on this thread, builds the display rows, posts them to the main thread and reschedules.
     */
    private class UpdateTask extends TimerTask {

        private void showLoading() {

            View view = getView();
            if (view != null) showLoadingView(view);
        }

        @Override
        public void run() {

            Context context = getContext();

            // A detached fragment has no context, so the pass ends without scheduling another.
            if (context == null) return;

            boolean internet = Misc.haveInternet(context);
            if (!internet) {

                // Tries again after the normal delay while the fragment is started.
                if (!_stopped) performUpdate(false);
                return;
            }

            // Without arguments there is no jobsite guid, so no further pass is scheduled.
            if (getArguments() == null) return;

            String locationGuid = getArguments().getString("jobsiteGuid");

            SiteHubFeedDataModel model = SiteHubFeedDataModel.getInstance();
            // The spinner shows only on the first load after a reset, so periodic refreshes update
            // the list in place.
            if (!model.isPopulated()) {
                _handler.post(() -> {
                    showLoading();
                });
            }

            // The callback ignores its success flag and rebuilds the list from whatever the model
            // holds.
            model.populateSync(locationGuid, _limit, context, (success) -> {

                if (_stopped) return;

                // Built on the timer thread so that the main thread only has to swap in the
                // adapter.
                SiteHubFeedListDataModel listModel = new SiteHubFeedListDataModel();
                listModel.populate(
                        SiteHubFeedDataModel.getInstance().items(),
                        SiteHubFeedFragment.this._dataContext,
                        context);

                _handler.post(() -> {
                    showResults(listModel);
                });

                // Schedules the next pass 60 seconds later, replacing _timer from inside its own
                // task.
                performUpdate(false);
            });
        }

        private void showResults(SiteHubFeedListDataModel model) {

            // The view may be gone by the time the posted work runs.
            if (getContext() == null || getView() == null) return;

            showListView(getView());

            reloadListAdapter(model.items());
        }
    }

    private void cancelUpdate() {

        // Timer.cancel drops any scheduled task; a task that is already running finishes.
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    private void showListView(View view) {

        view.findViewById(R.id.LinearLayoutProgressBar).setVisibility(LinearLayout.GONE);
        view.findViewById(R.id.LinearLayoutHere).setVisibility(LinearLayout.VISIBLE);
    }

    /**
     * Also hides the empty message so that it never shows together with the spinner.
     */
    private void showLoadingView(View view) {

        view.findViewById(R.id.LinearLayoutProgressBar).setVisibility(LinearLayout.VISIBLE);
        view.findViewById(R.id.TextViewEmpty).setVisibility(TextView.GONE);
        view.findViewById(R.id.LinearLayoutHere).setVisibility(LinearLayout.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Opened in onStart and closed in onStop, matching the period when updates run.
        _dataContext = new DataContext(getContext());

        _handler = new Handler();
        _limit = 10;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.sitehub_feedlist, container, false);

        ((LinearLayoutList)rootView.findViewById(R.id.LinearLayoutHere)).setOnItemClickListener(this);

        // The spinner stays until the first UpdateTask posts its results.
        showLoadingView(rootView);

        return rootView;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        LinearLayoutList listView = (LinearLayoutList)getView().findViewById(R.id.LinearLayoutHere);
        FeedListAdapter listAdapter = (FeedListAdapter) listView.getAdapter();

        // The last position is the more row only while the adapter shows one.
        if (listAdapter.isShowingMoreButton() && position == listView.getCount() - 1) {

            AnalyticsHelper.tap(
                    getContext(),
                    AnalyticsHelper.ANALYTICS_FEATURE_SITEHUB_FEED_CARD,
                    AnalyticsHelper.ANALYTICS_PROPERTY_MORE_BUTTON);

            // Cancels first so that the pending 60-second pass does not run alongside the
            // immediate one.
            cancelUpdate();
            showLoadingView(getView());

            // For example, after one tap _limit is 20, so populateSync pages back until more than
            // 20 items are held and the adapter shows up to 20 rows.
            _limit += 10;
            performUpdate(true);

        } else {

            SiteHubFeedListItem item = (SiteHubFeedListItem)listView.getItemAtPosition(position);

            if (item.getEventType().equals("FIELDNOTECREATE")) {
                if (item.getImageBytes() != null) {
                    try {
                        Intent photoIntent = new Intent(getActivity(), FragmentContainerActivity.class);
                        photoIntent.putExtra("fragmentClassName", "com.taldavel.mobile.common.PhotoViewFragment");
                        photoIntent.putExtra("photoBytes", item.getImageBytes());
                        startActivityForResult(photoIntent, 13);
                    } catch (Exception ex) {
                        com.taldavel.mobile.util.LogFile.e(ex);
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        _dataContext.open();
        _stopped = false;
        // Skips starting when a timer already exists or when no arguments were set.
        if (_timer == null && getArguments() != null)
            performUpdate(true);
    }

    @Override
    public void onStop() {

        super.onStop();

        // onStart restarts the timer once a jobsite has been set.
        _stopped = true;
        // Runs after _stopped is set, so a pass already running sees the flag and does not
        // reschedule from its callback.
        cancelUpdate();

        _dataContext.close();
    }

    /**
     * Replaces any pending pass; an immediate pass runs at once, and any other after 60,000 ms.
     */
    public void performUpdate(boolean immediate) {

        cancelUpdate();

        _timer = new Timer();
        if (immediate)
            _timer.schedule(new UpdateTask(), 0);
        else
            _timer.schedule(new UpdateTask(), 60000);
    }

    /**
     * Rows are capped at the current _limit. The empty message shows only when the adapter has no
     * positions, which happens only when there are no rows. Any exception, such as one from a view
     * that is gone, is logged and the list is left as it was.
     */
    public void reloadListAdapter(List<SiteHubFeedListItem> items){

        try {

            FeedListAdapter listAdapter = new FeedListAdapter(getActivity(), items, _limit);
            ((LinearLayoutList)getView().findViewById(R.id.LinearLayoutHere)).setAdapter(listAdapter);

            if (listAdapter.getCount() == 0)
                getView().findViewById(R.id.TextViewEmpty).setVisibility(TextView.VISIBLE);
            else
                getView().findViewById(R.id.TextViewEmpty).setVisibility(TextView.GONE);

        } catch (Exception ex) {

            LogFile.e(ex);
        }
    }

    /**
     * Empties the list and shows the empty message, while the shared model keeps its items.
     */
    public void reset() {

        reloadListAdapter(new ArrayList<SiteHubFeedListItem>());
    }
}
