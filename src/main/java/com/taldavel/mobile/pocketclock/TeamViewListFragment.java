/*
 * Lists the team members the user may see, each row showing a name and how long ago the punch was,
 * and hands the tapped member's employee guid back to the caller. Each start rebuilds the adapter
 * from the shared model's curtained items, so the list reflects whatever the last population left
 * there. A tap puts the guid in the result intent under "employeeGuid", sets RESULT_OK and
 * finishes the hosting activity.
 */
package com.taldavel.mobile.pocketclock;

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

import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;
import java.util.List;

public class TeamViewListFragment extends ListFragment
{
    /**
     * Adapter over a fixed list snapshot that does not watch the model, so later populations
     * appear only after reloadListAdapter builds a new adapter.
     */
    class TeamViewListAdapter extends BaseAdapter
    {
        private Activity                mActivity;
        private List<TeamViewDataModelItem> mItems;

        public TeamViewListAdapter(Activity a, List<TeamViewDataModelItem> items)
        {
            mActivity = a;
            mItems = items;
        }

        @Override
        public int getCount()
        {
            return mItems.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The row position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TeamViewDataModelItem item = mItems.get(position);
            // Each call inflates a fresh row and does not use convertView.
            View view = mActivity.getLayoutInflater().inflate(R.layout.common_list_item_2_line, null);

            TextView textViewMain = view.findViewById(R.id.ListItemTitle);
            TextView textViewSubtitle = view.findViewById(R.id.ListItemSubtitle);

            textViewMain.setText(item.getEmployeeName());
            // The subtitle shows the punch time as a relative time, and a null date would throw
            // here.
            textViewSubtitle.setText(Misc.getNiceTime(item.getDate().getTime(), getContext()));

            return view;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.common_list, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // The adapter's getItem returns the TeamViewDataModelItem at that position, so the cast
        // holds.
        TeamViewDataModelItem item = (TeamViewDataModelItem)getListAdapter().getItem(position);

        Intent result = new Intent();
        result.putExtra("employeeGuid", item.getEmployeeGuid());
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        reloadListAdapter();
    }

    public void reloadListAdapter()
    {
        // Curtained filtering opens the database on each reload and runs on the calling thread.
        ArrayList<TeamViewDataModelItem> items = TeamViewDataModel.getInstance().curtainedItems(getContext());
        setListAdapter(new TeamViewListAdapter(getActivity(), items));
    }
}
