/*
 * Lists the labor items of one budget with their cost code name, last change time and used, total
 * and estimated-percentage values, and lets the user set the estimated percentage.
 * createListCursor wraps the rows from createLaborUsageCursor in a MatrixCursor for
 * SearchableListFragment, and createListItemView renders each row. A click opens
 * NumberPickerDialog with request code 24. onActivityResult passes the chosen value to
 * numberPicked, which stores it as a fraction and calls restartCursor. The budget guid comes from
 * the storyboardContext bundle read in onCreate.
 */
package com.taldavel.mobile.budgets;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.taldavel.mobile.common.NumberPickerDialog;
import com.taldavel.mobile.common.SearchableListFragment;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.DataTypeItem;
import com.taldavel.mobile.datamodel.DataTypeValue;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;
import java.util.Date;

public class BudgetItemLaborListFragment extends SearchableListFragment
{
	private Bundle _storyboardContext;

	/**
	 * Builds one String[7] per item in two passes: first the items tied to budgetGuid with their
	 * names and dates, then numeric field values matched onto those rows by item guid. The array
	 * positions match the MatrixCursor columns in createListCursor, so the two must change
	 * together.
	 */
	public static ArrayList<String[]> createLaborUsageCursor(Context context, DataContext dataContext, String budgetGuid, String searchString) 
	{
		ArrayList<String[]> returnValue = new ArrayList<String[]>();

		String searchClause;
		// A null search adds no filter; createListCursor turns empty text into null. Escaping
		// doubles quotes, so O'Neil becomes O''Neil inside the literal.
		if (searchString == null) {
			searchClause = "";
		} else {
			// Escape quotes so the search text stays inside the SQL literal
			searchClause = " AND cc.Name LIKE '%" + searchString.replace("'", "''") + "%' ";
		}
	    // Items must have a non-empty c value. The LEFT join keeps items whose c value matches no
	    // cost code, leaving cc.Name null, and rows are ordered by cost code name.
	    String sql = "SELECT i.Guid, i.ModifiedDate, i.CreatedDate, cc.Name " +
	    		"FROM tb_DataTypeItem i " +
	    		"INNER JOIN tb_DataTypeValue b ON i.Guid = b.DataTypeItemGuid " +
	    		"INNER JOIN tb_DataTypeValue c ON (i.Guid = c.DataTypeItemGuid AND LENGTH(c.Value) > 0) " +
	    		"LEFT OUTER JOIN tb_CostCode cc ON c.Value = cc.Guid " +
	    		"WHERE b.DataTypeFieldGuid='ED9E45F3-E299-4221-9452-481CDE86978A' " +
	    		"AND c.DataTypeFieldGuid='EB1772BB-0D61-40D7-8ECE-C85763766075' " +
	    		"AND b.Value=" + FormatSql.stringToSql(budgetGuid) 
	    		+ searchClause
	    		+ " ORDER BY cc.Name";
	    Cursor cursor = dataContext.select(sql);
    	while(!cursor.isAfterLast())
	    {
	    	String costCodeRef = FormatSql.stringFromSql(cursor, 0);

	    	String costCodeName = FormatSql.stringFromSql(cursor, 3);
	    	// A null name from the LEFT join is shown as Unavailable.
	    	if(costCodeName == null)
	    		costCodeName = "Unavailable";
	    	
	    	// Falls back to the creation date when there is no modified date; if both are missing
	    	// the subtitle stays null.
	    	Date modifiedDate = FormatSql.dateTimeFromSql(cursor, 1);
	    	if(modifiedDate == null)
	    		modifiedDate = FormatSql.dateTimeFromSql(cursor, 2);
	    	String niceDate = null;
	    	if(modifiedDate != null)
	    		niceDate = Misc.getNiceTimeUtc(modifiedDate.getTime(), context);
	    	
	    	// Index 0 is the running row count and becomes _id. Indexes 4 to 6 are filled by the
	    	// second pass and stay null if the item has no such value.
	    	String[] data = new String[] { 
		    	String.valueOf(returnValue.size()),
		    	costCodeRef,
		    	costCodeName,
		    	niceDate,
		    	null,
		    	null,
		    	null
	    	};
	        returnValue.add(data);

	        cursor.moveToNext();
	    }
    	cursor.close();
    	
    	// Loads the values of three fields for every item in the table, not only this budget's;
    	// value rows whose item guid is not in returnValue match nothing and are dropped.
    	String inSql = "SELECT v.DataTypeItemGuid, v.DataTypeFieldGuid, v.Value " +
    			"FROM tb_DataTypeValue v " +
    			"WHERE v.DataTypeFieldGuid='32058728-6A7C-4519-8527-D55D665F7DEF' " +
    			"OR v.DataTypeFieldGuid='ECD325B3-5F79-44BC-813A-8A103371492D' " +
    			"OR v.DataTypeFieldGuid='4F847AA5-41F0-4576-BC74-C738EB5113D4'";
    	cursor = dataContext.select(inSql);
		while(!cursor.isAfterLast())
    	{
    		String costCodeRef = FormatSql.stringFromSql(cursor, 0);
    		String dataTypeFieldguid = FormatSql.stringFromSql(cursor, 1);
	    	
    		// Linear search over the list for each value row; break stops at the first row with
    		// that item guid.
    		for(String[] data: returnValue)
    		{
    			if(data[1].equals(costCodeRef))
    			{
    				// ECD325B3 goes to Used (4), 32058728 to Total (5), and the remaining selected
    				// field to Estimated (6). If an item has several values for one field, the
    				// last one read wins.
    				if(dataTypeFieldguid.equals("ECD325B3-5F79-44BC-813A-8A103371492D"))
    					data[4] = FormatSql.stringFromSql(cursor, 2);
    				else if(dataTypeFieldguid.equals("32058728-6A7C-4519-8527-D55D665F7DEF"))
	    				data[5] = FormatSql.stringFromSql(cursor, 2);
    				else
    					data[6] = FormatSql.stringFromSql(cursor, 2);
    				break;
    			}
    		}
	    	
	    	cursor.moveToNext();
    	}
		cursor.close();
    	
    	return returnValue;
	}
	
	private void numberPicked(String percent, String budgetItemRef)
	{
		// Converts a whole percent into the stored fraction, so "75" is stored as "0.75";
		// onListItemClick performs the reverse conversion.
		double intPercent = Double.parseDouble(percent);
		intPercent /= 100;
	    DataTypeValue.insertOrUpdate(this.getDataContext(), budgetItemRef, "4F847AA5-41F0-4576-BC74-C738EB5113D4", String.valueOf(intPercent));
	    // restartCursor runs after both writes, so the refreshed list reflects the new value.
	    DataTypeItem.markAsEdited(this.getDataContext(), budgetItemRef);
	    this.restartCursor();
	    
        AnalyticsHelper.update(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_BUDGET_LABOR, AnalyticsHelper.ANALYTICS_PROPERTY_ESTIMATE);
	}
	
    @Override
	protected Cursor createListCursor()
	{
    	// Empty search text becomes null, so no LIKE clause is added.
    	String searchString = Misc.nullIfEmpty(this.getSearchText());
    	
    	String budgetGuid = _storyboardContext.getString("budgetGuid");

    	ArrayList<String[]> list = createLaborUsageCursor(getContext(), getDataContext(), budgetGuid, searchString);    	

		// Column order must match the String[] layout built in createLaborUsageCursor; _id is the
		// row index.
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "DataTypeItemGuid", "CostCodeName", "UpdatedDate", "Used", "Total", "Estimated" });

    	for(String[] data: list)
    		cursor.addRow(data);

       	return cursor;
	}
	
	@Override
	protected String getEmptyListText() {
		return "There are no budget items";
	}
	
	@Override
	protected View createListItemView(View convertView, Object cursor, int position)
	{
		Cursor listCursor = (Cursor)cursor;

        String costCodeName = FormatSql.stringFromSql(listCursor, 2);
        String updatedDate = FormatSql.stringFromSql(listCursor, 3);
        String actual = FormatSql.stringFromSql(listCursor, 4);
        String estimated = FormatSql.stringFromSql(listCursor, 5);
        String intEstimatedPercentage = FormatSql.stringFromSql(listCursor, 6);

        // Counts are truncated for the label, so "12.7" and "40" show as 12/40; a missing value
        // counts as 0.
        int actualInt = actual == null ? 0 : (int)Double.parseDouble(actual);
        int estimatedInt = estimated == null ? 0 : (int)Double.parseDouble(estimated);
        
        // The percentage extra is added only when a view is first inflated. Recycled views already
        // contain it, and adding it again would duplicate it.
        if(convertView == null)
        {
			LayoutInflater inflater = getActivity().getLayoutInflater();
           	convertView = inflater.inflate(R.layout.common_list_item_2_line, null);
           	LinearLayout rightArea = (LinearLayout)convertView.findViewById(R.id.LinearLayoutRight);
           	rightArea.setVisibility(View.VISIBLE);
        	View rightAreaExtra = inflater.inflate(R.layout.common_percentage_extra, null);
        	rightArea.addView(rightAreaExtra);
            
        }   

        TextView textView = (TextView)convertView.findViewById(R.id.ListItemTitle);
        textView.setText(costCodeName);

		textView = (TextView)convertView.findViewById(R.id.ListItemSubtitle);
        textView.setText(updatedDate);
		
        LinearLayout rightArea = (LinearLayout)convertView.findViewById(R.id.LinearLayoutRight);
        
    	textView = (TextView)rightArea.findViewById(R.id.TextViewPercentageActual);
    	// Used-against-total percentage; the stored estimated fraction is formatted separately
    	// below.
    	textView.setText(Misc.displayTextForPercentage(actual, estimated));

        textView = (TextView)rightArea.findViewById(R.id.TextViewPercentageEstimated);
    	textView.setText(Misc.displayTextForPercentage(intEstimatedPercentage));
    	
	    textView = (TextView)rightArea.findViewById(R.id.TextViewActual);
    	textView.setText(Integer.toString(actualInt) + "/" + Integer.toString(estimatedInt));

        return convertView;
	}
	
	@Override  
    public void onCreate(Bundle savedInstanceState) 
    {  
        super.onCreate(savedInstanceState);
        getActivity().setTitle("Budgets");        
        Intent intent = getActivity().getIntent();
        _storyboardContext = intent.getBundleExtra("storyboardContext");
    }	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        ((TextView)rootView.findViewById(android.R.id.empty)).setText(this.getEmptyListText());
        
        return rootView;
    }
    
    @Override
    public void onListItemClick(ListView list, View view, int position, long id) 
    {
    	// Reads the item guid and the stored fraction from the clicked row of the MatrixCursor.
    	Cursor listCursor = (Cursor)this.getListAdapter().getItem(position);
    	String budgetItemRef = FormatSql.stringFromSql(listCursor, 1);
    	String estimatedPercentageComplete = FormatSql.stringFromSql(listCursor, 6);
    	
    	// Converts the stored fraction back to a whole percent, so "0.75" gives 75. A null or
    	// unparsable value throws inside the try and leaves 0.
    	double intPercentage = 0;
    	try {
    		intPercentage = Double.parseDouble(estimatedPercentageComplete);
    		intPercentage *= 100;
    	}
    	catch (Exception e) {
			
		}
    	
		DialogFragment newFragment = new NumberPickerDialog();
		// Request code 24 must equal the one checked in onActivityResult. The item guid is sent as
		// tag and comes back with the result.
		newFragment.setTargetFragment(this, 24);
		Bundle args = new Bundle();
    	args.putString("tag", budgetItemRef);
		// A three-digit limit admits values up to 100.
		args.putInt("maxLength", 3);
		args.putString("title", "Estimated Complete");
		args.putString("value", String.valueOf((int)intPercentage));
		ArrayList<String> options = new ArrayList<String>();
		options.add("percent");
		args.putStringArrayList("options", options);
		newFragment.setArguments(args);
		newFragment.show(getFragmentManager(), "numberPicker");
    }  
    
    @Override  
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Only results for request 24 are handled; value and tag are read from the returned intent
    	// and passed to numberPicked.
    	if(requestCode == 24)
    	{
    		String percent = data.getStringExtra("value");
    		String tag = data.getStringExtra("tag");
    		this.numberPicked(percent, tag);
    	}
	}

	@Override
	public void onStart() 
	{
		super.onStart();
        // Logged on each start of the fragment.
        AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_BUDGET_LABOR);
	}
}
