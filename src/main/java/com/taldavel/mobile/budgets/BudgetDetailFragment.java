/*
 * Shows a summary of one budget: the jobsite name, the budget name, a labor completion percentage
 * and the last refresh time, plus two buttons that open the labor and material item lists. The
 * budget guid comes from the storyboardContext bundle in the hosting activity's intent. onCreate
 * reads that bundle and onCreateView uses it, so onCreate must run first. The percentage is built
 * from two SQL sums over the items whose value matches this budget guid. Both sums are read while
 * one DataContext is open, and it is closed before the view is returned.
 */
package com.taldavel.mobile.budgets;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.DataTypeValue;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

public class BudgetDetailFragment extends Fragment 
{
	/**
	 * Bundle taken from the activity intent; it supplies budgetGuid and is handed unchanged to
	 * StoryboardContext.showSpecificPage by both button handlers.
	 */
	private Bundle _storyboardContext;

	private void onButonMaterialClick()
	{
		StoryboardContext.showSpecificPage(_storyboardContext, this, Constants.GUID_STORYBOARD_PAGE_PRODUCTIVITY_BUDGET_ITEM_MATERIAL_LIST);
	}
	
	private void onButtonLaborClick()
	{
		StoryboardContext.showSpecificPage(_storyboardContext, this, Constants.GUID_STORYBOARD_PAGE_PRODUCTIVITY_BUDGET_ITEM_LABOR_LIST);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps _storyboardContext across configuration changes instead of
        // reading the intent again in a new fragment.
        setRetainInstance(true);
        Intent intent = getActivity().getIntent();
        // Precondition: the intent must carry a storyboardContext extra, because onCreateView
        // calls getString on it without a null check.
        _storyboardContext = intent.getBundleExtra("storyboardContext");

    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

    	getActivity().setTitle("Budgets");

    	View rootView = inflater.inflate(R.layout.budget_detail, container, false);
    	
    	String budgetGuid = _storyboardContext.getString("budgetGuid");
    	
    	DataContext dataContext = new DataContext(getContext());
    	// Opened once for the jobsite, name and usage lookups, and closed only after the
    	// completion percentage is computed; every query in between depends on it.
    	dataContext.open();
    	
    	// Jobsite
		Jobsite jobsite = Jobsite.fetchWithGuid(dataContext, DataTypeValue.valueWithItemAndFieldGuid(dataContext, budgetGuid, "A0136B25-0933-4C41-BA6A-82AB684A404E"));
    	// The budget's value for one field serves as the jobsite guid; when no jobsite matches it,
    	// the label shows Unavailable.
    	String jobsiteName;
    	if(jobsite != null)
        	jobsiteName  = jobsite.getDescription(AppSettings.getEntityViewSettings(this.getContext(), 2));
    	else
    		jobsiteName = "Unavailable";
	    ((TextView)rootView.findViewById(R.id.TextViewJobsiteName)).setText(jobsiteName);

	    // Budget name
	    String budgetName = DataTypeValue.valueWithItemAndFieldGuid(dataContext, budgetGuid, "B6FD5635-A808-4642-ACC9-73CCB3A12E15");
	    ((TextView)rootView.findViewById(R.id.TextViewBudgetName)).setText(budgetName);
	
	    // Labor items usage
	    String subSql = "SELECT u.Value " +
	    		"FROM tb_DataTypeItem i " +
				"INNER JOIN tb_DataTypeValue u ON i.Guid = u.DataTypeItemGuid " +
	    		"INNER JOIN tb_DataTypeValue b ON i.Guid = b.DataTypeItemGuid " +
	    		"INNER JOIN tb_DataTypeValue a ON i.Guid = a.DataTypeItemGuid " +
	    		"WHERE u.DataTypeFieldGuid='ECD325B3-5F79-44BC-813A-8A103371492D' " +
	    		"AND b.DataTypeFieldGuid='ED9E45F3-E299-4221-9452-481CDE86978A' " +
	    		"AND a.DataTypeFieldGuid='EB1772BB-0D61-40D7-8ECE-C85763766075' " + 
	    		"AND b.Value=" + FormatSql.stringToSql(budgetGuid);
    	// Selects value u for every item whose b value equals budgetGuid and that also has an a
    	// value; the three self-joins on tb_DataTypeValue each pick one field of the same item.
    	Cursor cursor = dataContext.select(subSql);
    	// Sums column 0 over all rows. A value that fails to parse, including null, throws inside
    	// the try and adds nothing, so the rows "10", "abc" and "20" give 30.
    	double totalUsed = 0;
    	// The loop reads from the current position without moveToFirst, so it relies on select
    	// returning a cursor already on its first row.
    	while(!cursor.isAfterLast())
    	{
    		String used = FormatSql.stringFromSql(cursor, 0);
    		try {
    			totalUsed += Double.parseDouble(used);
    		}
    		catch (Exception e) {
				
			}
    		cursor.moveToNext();
    	}
    	cursor.close();
    	// Same query with a different u field; its sum becomes the denominator of the completion
    	// ratio.
    	subSql = "SELECT u.Value " +
	    		"FROM tb_DataTypeItem i " +
				"INNER JOIN tb_DataTypeValue u ON i.Guid = u.DataTypeItemGuid " +
	    		"INNER JOIN tb_DataTypeValue b ON i.Guid = b.DataTypeItemGuid " +
	    		"INNER JOIN tb_DataTypeValue a ON i.Guid = a.DataTypeItemGuid " +
	    		"WHERE u.DataTypeFieldGuid='32058728-6A7C-4519-8527-D55D665F7DEF' " +
	    		"AND b.DataTypeFieldGuid='ED9E45F3-E299-4221-9452-481CDE86978A' " +
	    		"AND a.DataTypeFieldGuid='EB1772BB-0D61-40D7-8ECE-C85763766075' " + 
	    		"AND b.Value=" + FormatSql.stringToSql(budgetGuid);
    	cursor = dataContext.select(subSql);
    	double totalEstimate = 0;
    	while(!cursor.isAfterLast())
    	{
    		String estimate = FormatSql.stringFromSql(cursor, 0);
    		try {
    			totalEstimate += Double.parseDouble(estimate);
    		}
    		catch (Exception e) {
				
			}
    		cursor.moveToNext();
    	}
    	cursor.close();
    	// Ratio turned into a percent: used 30 over total 40 gives 0.75, then 75. A zero total
    	// with a positive used value gives positive infinity; 0/0 gives NaN, which the int cast
    	// below turns into 0.
    	double labor = totalUsed / totalEstimate;
    	labor = labor * 100;

    	TextView view;
	    view = (TextView)rootView.findViewById(R.id.TextViewLaborCompletion);
	    view.setText(null);
	    // Infinity is shown as -%. Any other value is truncated by the int cast, so 66.7 displays
	    // as 66%.
	    if (labor == Double.POSITIVE_INFINITY)
		    view.setText("-%");
	    else
	    	view.setText(String.valueOf((int)labor) + "%");

	    // Closed after both sums are read; the remaining label reads AppSettings rather than the
	    // database.
	    dataContext.close();
	    
	    view = (TextView)rootView.findViewById(R.id.TextViewLastUpdatedLabel);
	    view.setText(null);
	    // Shows the app's last refresh time, not a time stored on the budget.
	    view.setText("updated " + Misc.getNiceTimeUtc(AppSettings.getLastRefreshDate(this.getContext()), this.getContext()));
	    
        ((Button)rootView.findViewById(R.id.ButtonLabor)).setOnClickListener(
                (View button) -> {BudgetDetailFragment.this.onButtonLaborClick();}
        );

        ((Button)rootView.findViewById(R.id.ButtonMaterial)).setOnClickListener(
                (View button) -> {BudgetDetailFragment.this.onButonMaterialClick();}
        );
	    
        return rootView;
    }

	@Override
	public void onStart() 
	{
		super.onStart();
        // Logged in onStart, so the event fires each time the fragment starts, not once per
        // creation.
        AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_BUDGET_DETAIL);
	}
}
