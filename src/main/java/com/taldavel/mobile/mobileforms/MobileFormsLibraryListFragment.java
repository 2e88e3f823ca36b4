/*
 * Lists the storyboards whose E1 column is 1, sorted by E5 and optionally filtered by the search
 * text on E5. Tapping a row loads that storyboard, parses its pages XML into a bundle and opens
 * the first page through StoryboardContext. SearchableListFragment supplies the search text, data
 * context, adapter and restartCursor, while this class supplies the query, the row views and the
 * empty text. A broadcast receiver, registered in onResume and unregistered in onPause, rebuilds
 * the list when a forms-list-changed or sync-complete broadcast arrives.
 */
package com.taldavel.mobile.mobileforms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavel.mobile.common.SearchableListFragment;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.Storyboard;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

//-----------------------------------------------------------------------------
//=================
//Class Declaration
//=================
public class MobileFormsLibraryListFragment extends SearchableListFragment {

    //==================
    //Instance Variables
    //==================
    private BroadcastReceiver _receiver;

    //=================
    //Protected methods
    //=================

    @Override
    protected String getEmptyListText() {
        // Shown in the android.R.id.empty view, which onCreateView sets.
        return "There are no forms available";
    }

    /**
     * Column 0 is the storyboard Guid aliased as _id, the column name Android cursor adapters
     * require, and onListItemClick reads it back; column 1 is the name shown in each row.
     */
    @Override
    protected Cursor createListCursor() {

        // -- Read the search.
        String searchString = Misc
                .nullIfEmpty(super.getSearchText());

        // --Build SQL for retrieving the list.
        StringBuffer sql = new StringBuffer(
                "SELECT s.Guid as _id, s.E5 " +
                        " FROM tb_Storyboard s" +
                        " WHERE s.E1 = 1 ");

        // --Search
        if (searchString != null) {
            sql.append(" AND s.E5 LIKE "
                    + FormatSql.stringToSqlLike(searchString));
        }

        // --Sort by name
        sql.append(" ORDER BY s.E5");

        // --Get the cursor.
        DataContext dataContext = super.getDataContext();
        // The cursor uses the base class's data context, which this method neither opens nor
        // closes.
        Cursor cursor = dataContext.select(sql.toString());

        return cursor;
    }

    @Override
    protected View createListItemView(View viewToReuse, Object itemData, int position) {

        // Retrieve record data.
        Cursor recordCursor = (Cursor) itemData;
        // Index 1 is s.E5, the second column of the SELECT.
        String name = FormatSql.stringFromSql(recordCursor, 1);

        // Create or reuse view?
        View view = null;
        // A recycled row is reused and only its title is rebound, so each row always shows the
        // name for its current position.
        if (viewToReuse != null) {
            view = viewToReuse;
        } else {
            view = getActivity().getLayoutInflater().inflate(
                    R.layout.common_list_item_1_line, null);
        }

        // Name
        TextView textViewName = view.findViewById(R.id.ListItemTitle);
        textViewName.setText(name);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request code 19 are deliberately ignored; every other code goes to the base
        // class.
        switch(requestCode) {
            case 19:
                // Nothing to do for now.
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Relies on the base layout containing a TextView with id android.R.id.empty.
        TextView emptyText = view.findViewById(android.R.id.empty);
        emptyText.setText(getEmptyListText());

        return view;
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {

        try {
            // The adapter item is the cursor moved to the tapped row, so column 0 gives that
            // storyboard's Guid.
            Cursor recordData = (Cursor) getListAdapter().getItem(position);

            // Open the selected form.
            String sbGuid = FormatSql.stringFromSql(recordData, 0);

            Bundle scriptBundle = new Bundle();
            // The library flag and the employee details go into the bundle before the page
            // elements are added.
            scriptBundle.putBoolean("library", true);

            scriptBundle.putString("employeeGuid", AppSettings.getEmployeeGuid(getContext()));
            scriptBundle.putString("employeeName", AppSettings.getEmployeeName(getContext()));

            DataContext dataContext = new DataContext(getContext());
            // The data context stays open only for the fetch and is closed before the XML is
            // parsed.
            dataContext.open();
            Storyboard storyboard = Storyboard.fetchWithGuid(dataContext, sbGuid);
            dataContext.close();
            XmlElement rootElement = StoryboardContext.parsePagesXml(storyboard.getPages(), sbGuid);
            // Each child of the pages root element is added to the bundle, and showNextPageOrClose
            // then uses that bundle with "next" to open the first page.
            for(XmlElement e : rootElement.getChildren()) {
                StoryboardContext.addPageElement(scriptBundle, e);
            }

            // Request and open the first page.
            StoryboardContext.showNextPageOrClose(scriptBundle, getContext(), this, null, "next");

        } catch (Exception ex) {
            // Any failure, including a storyboard that cannot be found, is logged and shown as
            // error 112 instead of crashing the list.
            LogFile.e("Error:112");
            LogFile.e(ex);
            Misc.showErrorMessage(getActivity(),112);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pairs with the registration in onResume; each resume creates a new receiver, so the
        // previous one must be unregistered here.
        getActivity().unregisterReceiver(_receiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register broadcast receiver.
        _receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context,
                                  Intent intent) {
                // Rebuilds the list through the base class whenever the forms list changes or a
                // sync completes.
                restartCursor();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.taldavel.mobile.mobileformslistchanged");
        intentFilter.addAction("com.taldavel.mobile.net.Synchronizer.COMPLETE");
        // On API 33 and later the export flag is passed explicitly; older versions use the
        // two-argument overload, which has no such flag.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(_receiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            getActivity().registerReceiver(_receiver, intentFilter);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_FORM_LIST);
    }
}
// -----------------------------------------------------------------------------
