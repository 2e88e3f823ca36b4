/*
 * Lists the material items of one budget with the material name and number, last change time and a
 * used-against-total percentage; clicking a row does nothing. createMaterialsUsageCursor gathers
 * the rows with two queries, and createListCursor wraps them in a MatrixCursor for
 * SearchableListFragment. createListItemView lays out each row according to the entity view
 * settings. The budget guid comes from the storyboardContext bundle read from the activity intent
 * in onCreate.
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

import com.taldavel.mobile.common.SearchableListFragment;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.DataTypeItem;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;
import java.util.Date;

public class BudgetItemMaterialListFragment extends SearchableListFragment
{
	private Bundle _storyboardContext;

	/**
	 * Returns an empty list when budgetGuid is null. Otherwise it builds one String[8] per item:
	 * the item guid, the material name and number, the date, then Used and Total filled by the
	 * second query, and a fixed data type guid in every row.
	 */
	public static ArrayList<String[]> createMaterialsUsageCursor(Context context, DataContext dataContext, String budgetGuid, String searchString)
	{
		ArrayList<String[]> returnValue = new ArrayList<String[]>();

		if(budgetGuid != null)
		{
			String subSearchString;
			if (searchString == null) {
				subSearchString = "";
			} else {
				// Escape quotes so the search text stays inside the SQL literal
				subSearchString = "AND mm.Value LIKE '%" + searchString.replace("'", "''") + "%'";
			}
			// m holds the guid of a linked item; mm and mn read two fields of that linked item,
			// which fill MaterialName and MaterialNumber. Rows are ordered by the mm value, and
			// the search filters on it.
			String subSql = "SELECT i.Guid, i.ModifiedDate, i.CreatedDate, mm.Value, mn.Value " +
					"FROM tb_DataTypeItem i " +
					"INNER JOIN tb_DataTypeValue b ON i.Guid = b.DataTypeItemGuid " +
					"INNER JOIN tb_DataTypeValue m ON i.Guid = m.DataTypeItemGuid " +
					"LEFT OUTER JOIN tb_DataTypeValue mm ON m.Value = mm.DataTypeItemGuid " +
					"LEFT OUTER JOIN tb_DataTypeValue mn ON (m.Value == mn.DataTypeItemGuid AND mn.DataTypeFieldGuid='4627377C-869B-4645-901F-DA0C2D4977EE') " +
					"WHERE b.DataTypeFieldGuid='ED9E45F3-E299-4221-9452-481CDE86978A' " +
					"AND m.DataTypeFieldGuid='E388E3CC-72EC-4C2E-9473-26122191DFF8' " +
					"AND mm.DataTypeFieldGuid='4393254D-A009-4CA6-9A52-A9B1112866B6' " +
					"AND b.Value=" + FormatSql.stringToSql(budgetGuid)
					+ subSearchString
					+ " ORDER BY mm.Value";
			Cursor cursor = dataContext.select(subSql);
			while(!cursor.isAfterLast())
			{
				String itemGuid = FormatSql.stringFromSql(cursor, 0);
				String materialName = FormatSql.stringFromSql(cursor, 3);
				String materialNumber = FormatSql.stringFromSql(cursor, 4);
				
				// Falls back to the creation date when there is no modified date; if both are
				// missing the date stays null.
				Date modifiedDate = FormatSql.dateTimeFromSql(cursor, 1);
				if(modifiedDate == null)
					modifiedDate = FormatSql.dateTimeFromSql(cursor, 2);
				String niceDate = null;
				if(modifiedDate != null)
					niceDate = Misc.getNiceTimeUtc(modifiedDate.getTime(), context);
				
				// _id is the row index; positions 5 and 6 stay null when no value is found.
				String[] data = new String[] { 
						String.valueOf(returnValue.size()), 
						itemGuid, 
						materialName, 
						materialNumber, 
						niceDate,
						null, 
						null, 
						"60570B80-5166-4EB1-BA8F-1DD4D8A6572B" 
				};
				returnValue.add(data);

				cursor.moveToNext();
			}
			cursor.close();
			
			// Fetch actual/estimated values
			subSql = "SELECT v.DataTypeItemGuid, v.DataTypeFieldGuid, v.Value " +
					"FROM tb_DataTypeValue v " +
					"WHERE v.DataTypeFieldGuid='32058728-6A7C-4519-8527-D55D665F7DEF' " +
					"OR v.DataTypeFieldGuid='ECD325B3-5F79-44BC-813A-8A103371492D'";
			// Reads these two fields for every item in the table. Only value rows whose item guid
			// is in returnValue are kept, and the first matching list row receives each value.
			cursor = dataContext.select(subSql);
			while(!cursor.isAfterLast())
			{
				String itemGuid = FormatSql.stringFromSql(cursor, 0);
				String guid = FormatSql.stringFromSql(cursor, 1);
				
				for(String[] data: returnValue)
				{
					if(data[1].equals(itemGuid))
					{
						// Only two fields are selected, so the else branch receives the 32058728
						// field as Total.
						if(guid.equals("ECD325B3-5F79-44BC-813A-8A103371492D"))
							data[5] = FormatSql.stringFromSql(cursor, 2);
						else
							data[6] = FormatSql.stringFromSql(cursor, 2);
						break;
					}
				}
				
				cursor.moveToNext();
			}
			cursor.close();
		}

		return returnValue;
	}

	@Override
	protected Cursor createListCursor()
	{
		// Empty search text becomes null, so no LIKE filter is added.
		String searchString = Misc.nullIfEmpty(this.getSearchText());
		
		String budgetGuid = _storyboardContext.getString("budgetGuid");

		ArrayList<String[]> list = createMaterialsUsageCursor(getContext(), getDataContext(), budgetGuid, searchString); 

		// Column order must follow the arrays built in createMaterialsUsageCursor.
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "ItemGuid", "MaterialName", 
				"MaterialNumber", "UpdatedDate", "Used", "Total", "DataType" });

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

        String materialName = FormatSql.stringFromSql(listCursor, 2);
        String materialNumber = FormatSql.stringFromSql(listCursor, 3);
        String lastUpdated = FormatSql.stringFromSql(listCursor, 4);
        String actual = FormatSql.stringFromSql(listCursor, 5);
        String estimated = FormatSql.stringFromSql(listCursor, 6);

        // The length of the array returned by formatForList decides between the 2-line and the
        // 3-line layout.
        String[] displayFields = DataTypeItem.formatForList(AppSettings.getEntityViewSettings(getContext(), 5), materialName, materialNumber);
        
        if(convertView == null)
        {
			LayoutInflater inflater = this.getActivity().getLayoutInflater();
        	// The layout is chosen only at inflation, so a recycled view keeps the layout it was
        	// first created with.
        	if(displayFields.length == 1)
        		convertView = inflater.inflate(R.layout.common_list_item_2_line, null);
        	else
        		convertView = inflater.inflate(R.layout.common_list_item_3_line, null);
        	
        	// The percentage area is added once per inflated view, and only when the bundle
        	// carries budgetGuid.
        	if(_storyboardContext.containsKey("budgetGuid"))
        	{
	           	LinearLayout rightArea = (LinearLayout)convertView.findViewById(R.id.LinearLayoutRight);
	           	rightArea.setVisibility(View.VISIBLE);
	        	View rightAreaExtra = inflater.inflate(R.layout.common_percentage, null);
	        	rightArea.addView(rightAreaExtra);
        	}

        }   

        TextView textView = (TextView)convertView.findViewById(R.id.ListItemTitle);
        textView.setText(displayFields[0]);

		// With one display field the date goes in the subtitle. With more, the second field takes
		// the subtitle and the date moves to the detail line.
		if(displayFields.length == 1)
		{
			textView = (TextView)convertView.findViewById(R.id.ListItemSubtitle);
	        textView.setText(lastUpdated);
		}
		else
		{
			textView = (TextView)convertView.findViewById(R.id.ListItemSubtitle);
	        textView.setText(displayFields[1]);
			
			textView = (TextView)convertView.findViewById(R.id.ListItemDetail);
	        textView.setText(lastUpdated);
		}
		
        LinearLayout rightArea = (LinearLayout)convertView.findViewById(R.id.LinearLayoutRight);
        
        textView = (TextView)rightArea.findViewById(R.id.TextViewPercentage);
        // Formats the percentage from the Used and Total columns.
        textView.setText(Misc.displayTextForPercentage(actual, estimated));

        return convertView;
	}
	
	@Override  
	public void onCreate(Bundle savedInstanceState)
	{  
		super.onCreate(savedInstanceState);
		getActivity().setTitle("Materials Budget Items");        
		Intent intent = getActivity().getIntent();
		_storyboardContext = intent.getBundleExtra("storyboardContext");
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		((TextView)rootView.findViewById(android.R.id.empty)).setText(this.getEmptyListText());
		this.setEnabled(false);

		return rootView;
	}
	
	/**
	 * Rows take no action when clicked.
	 */
	@Override
	public void onListItemClick(ListView list, View view, int position, long id) 
	{
		
	}  

	@Override
	public void onStart() 
	{
		super.onStart();
		// Logged on each start of the fragment.
		AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_BUDGET_MATERIAL_USAGE);
	}
}
