/*
 * Shows one storyboard page as a searchable list of data-type items, using the page definition
 * found in the storyboard context bundle from the host activity's intent. onCreateView scans the
 * page's fields: navigation fields become buttons, and the list field's attributes decide what
 * createListCursor queries and what happens on a choice. Picking a row stores its item guid in the
 * shared context under the list's value guid and moves on through
 * StoryboardContext.showNextPageOrClose. The optional add row opens an add fragment instead, and
 * its result re-enters that same path. An OK result from a later page is passed back, and this
 * activity finishes.
 */
package com.taldavel.mobile.mobileforms;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.common.SearchableListFragment;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.DataTypeField;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class StoryboardPageListFragment extends SearchableListFragment
{
	/**
	 * Shared bundle of storyboard state; moveToNextPage writes the chosen item into it before
	 * passing it on to the next page.
	 */
	private Bundle mStoryboardContext;
	private String mPageGuid;
	/**
	 * The fields from here to mActionType stay null until onCreateView finds a "list" field, and
	 * only the first such field is read.
	 */
	private String mDataTypeGuid;
	private String mDataTypeFieldGuid;
	private String mFilterGuid;
	private String mFilterDataTypeFieldGuid;
	private String mValueGuid;
	private String mAllowAdd;
	private String mAddType;
	private String mAddLength;
	private String mActionType;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 20 matches the add activity started in moveToAddPage, code 19 results go to
		// onActivityResultStoryboard, and any other code is left to the base class.
		switch (requestCode)
		{
			case 19:
			{
				onActivityResultStoryboard(resultCode, data);
				break;
			}
			case 20:
			{
				onActivityResultStoryboardAdd(resultCode, data);
				break;
			}
			default:
			{
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Both values come from the host activity's intent, so onCreate must run before
		// onCreateView, which looks up the page with them.
		Intent intent = getActivity().getIntent();
		mStoryboardContext = intent.getBundleExtra("storyboardContext");
		mPageGuid = intent.getStringExtra("pageGuid");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View listView = super.onCreateView(inflater, container, savedInstanceState);

		// Set the empty text here.
		TextView tv = (TextView)listView.findViewById(android.R.id.empty);
		tv.setText(getEmptyListText());

		// Find the page element
		XmlElement pageElement = StoryboardContext.getPageElementForGuid(mStoryboardContext, mPageGuid);

		// Find the navigation fields
		ArrayList<XmlElement> navigationFieldElements = new ArrayList<XmlElement>();
		// The page must have a "fields" child, since getChild returns null when none matches and
		// the loop would then fail.
		XmlElement fieldsElement = pageElement.getChild("fields");
		for (XmlElement fieldElement : fieldsElement.getChildren())
		{
			String fieldTypeName = fieldElement.getAttribute("type");
			// The scan stops at the first list field, so only navigation fields placed before it
			// get buttons.
			if (fieldTypeName.equals("navigation"))
			{
				navigationFieldElements.add(fieldElement);
			}
			if (fieldTypeName.equals("list"))
			{
				mDataTypeGuid = fieldElement.getAttribute("dataTypeGuid");
				mDataTypeFieldGuid = fieldElement.getAttribute("dataTypeFieldGuid");
				mFilterGuid = fieldElement.getAttribute("filterGuid");
				mFilterDataTypeFieldGuid = fieldElement.getAttribute("filterDataTypeFieldGuid");
				mValueGuid = fieldElement.getAttribute("valueGuid");
				mAllowAdd = fieldElement.getAttribute("allowAdd");
				mAddType = fieldElement.getAttribute("addType");
				mAddLength = fieldElement.getAttribute("addLength");
				XmlElement actionsElement = fieldElement.getChild("actions");
				if (actionsElement != null)
				{
					Iterator<XmlElement> actionIterator = actionsElement.getChildren().iterator();
					// Only the first action's type is kept; it decides how moveToNextPage
					// continues.
					if (actionIterator.hasNext())
					{
						XmlElement actionElement = actionIterator.next();
						mActionType = actionElement.getAttribute("type");
					}
				}
				LogFile.i("SBPL:Type:" + mDataTypeGuid + ":" + mDataTypeFieldGuid + ":" + mFilterGuid);
				break;
			}
		}

		// Create them
		createNavigationFields(listView, navigationFieldElements);

		// Get the title (which is language dependent)
		XmlElement titleElement = pageElement.getChild("titles");
		// The title text is picked by the employee's language setting.
		String title = StoryboardContext.findLocalizedString(titleElement, AppSettings.getEmployeeLanguage(getContext()));

		// Use the title to set the title on the action bar
		getActivity().setTitle(title);

		return listView;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id)
	{
		// The adapter item is the cursor moved to this row; column 0 is the _id alias, which holds
		// the item guid.
		Cursor cursor = (Cursor)getListAdapter().getItem(position);
		String dataTypeItemGuid = FormatSql.stringFromSql(cursor, 0);

		// Only the synthetic row that createListCursor adds carries Constants.GUID_ADD.
		if (dataTypeItemGuid.equals(Constants.GUID_ADD))
		{
			moveToAddPage(dataTypeItemGuid);
		}
		else
		{
			moveToNextPage(dataTypeItemGuid);
		}
	}

	private void onActivityResultStoryboard(int resultCode, Intent data)
	{
		// Forwarding the data and finishing unwinds the page chain; any other result keeps this
		// list on screen.
		if (resultCode == Activity.RESULT_OK)
		{
			// Pass the result back to the calling activity
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
	}

	private void onActivityResultStoryboardAdd(int resultCode, Intent data)
	{
		switch (resultCode)
		{
			case Activity.RESULT_OK:
			{
				// The add page returns the guid of the item it created, which is then handled as
				// if that row had been tapped.
				String dataTypeItemGuid = data.getStringExtra("dataTypeItemGuid");
				moveToNextPage(dataTypeItemGuid);
				break;
			}
		}
	}

	private void moveToAddPage(String dataTypeItemGuid)
	{
		// Get the label and the field to handle the add operation
		if (mDataTypeFieldGuid == null)
		{
			// Only logged; the lookup below still runs with the null guid.
			LogFile.e("SBPL:DataTypeFieldGuidNull");
		}
		DataContext dataContext = new DataContext(getContext());
		// A short-lived DataContext is opened and closed around this single fetch, apart from the
		// one the list query uses.
		dataContext.open();
		DataTypeField dataTypeField = DataTypeField.fetchWithGuid(dataContext, mDataTypeFieldGuid);
		dataContext.close();
		// Without the field there is no label for the add screen, so nothing is started.
		if (dataTypeField == null)
		{
			LogFile.e("SBPL:DataTypeFieldNull:" + mDataTypeFieldGuid);
			return;
		}

		// Start the add activity
		Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
		// The add fragment gets the same context and page, the list's type, field and filter
		// settings, and the field's name as its label.
		intent.putExtra("fragmentClassName", "com.taldavel.mobile.mobileforms.StoryboardPageAddFragment");
		intent.putExtra("storyboardContext", mStoryboardContext);
		intent.putExtra("pageGuid", mPageGuid);
		intent.putExtra("dataTypeGuid", mDataTypeGuid);
		intent.putExtra("dataTypeFieldGuid", mDataTypeFieldGuid);
		intent.putExtra("filterGuid", mFilterGuid);
		intent.putExtra("filterDataTypeFieldGuid", mFilterDataTypeFieldGuid);
		intent.putExtra("label", dataTypeField.getName());
		intent.putExtra("addType", mAddType);
		intent.putExtra("addLength", mAddLength);
		// Request code 20 sends the result to onActivityResultStoryboardAdd.
		startActivityForResult(intent, 20);
	}

	private void moveToNextPage(String dataTypeItemGuid)
	{
		// Later pages can read the selection from the context under the list field's valueGuid.
		mStoryboardContext.putString(mValueGuid, dataTypeItemGuid);
		// Uses the action type taken from the list field's first action.
		StoryboardContext.showNextPageOrClose(mStoryboardContext, getContext(), this, mPageGuid, mActionType);
	}

	@Override
	protected String getEmptyListText()
	{
		return "There are no items";
	}

	/*
	 *  Query the values of the list's data type field, newest items first
	 *  The cursor's first column (_id) is the guid of the dataTypeItem, the second is the value shown
	 *  When adding is allowed, an extra "New" row with the add guid is put in front
	 */
	@Override
	protected Cursor createListCursor()
	{
		StringBuffer cursorQuery = new StringBuffer();
		// An empty search text counts as no search, so the LIKE clause is left out.
		String searchText = Misc.nullIfEmpty(getSearchText());

		// SortValue is the item's modified date, or its created date when it was never modified.
		cursorQuery.append("SELECT v.DataTypeItemGuid AS _id, v.Value, COALESCE(i.ModifiedDate, i.CreatedDate) AS SortValue");
		cursorQuery.append(" FROM tb_DataTypeValue v INNER JOIN tb_DataTypeItem i ON v.DataTypeItemGuid = i.Guid");
		cursorQuery.append(" WHERE DataTypeFieldGuid = " + FormatSql.stringToSql(mDataTypeFieldGuid));
		if (searchText != null)
		{
			cursorQuery.append(" AND Value LIKE " + FormatSql.stringToSqlLike(searchText));
		}
		// The filter is applied only when both the filter value and its field are set.
		if (mFilterGuid != null && mFilterDataTypeFieldGuid != null)
		{
			// Resolve the filter setting against the storyboard context
			mFilterGuid = StoryboardContext.convertValue(mFilterGuid, mStoryboardContext, getContext());
			// Keeps only items that also have a value equal to the resolved filter in the filter
			// field.
			cursorQuery.append(" AND DataTypeItemGuid IN ( SELECT v.DataTypeItemGuid FROM tb_DataTypeValue v WHERE v.Value = "
				+ FormatSql.stringToSql(mFilterGuid) + " AND DataTypeFieldGuid = " + FormatSql.stringToSql(mFilterDataTypeFieldGuid) + " )");
		}
		cursorQuery.append(" ORDER BY SortValue DESC");
		// Adding is enabled only by the exact string "true".
		if (mAllowAdd != null && mAllowAdd.equals("true"))
		{
			// Because ORDER BY comes after the UNION, it sorts the combined rows, and the add
			// row's SortValue of the current time places it above items with earlier dates.
			cursorQuery.insert(0, "SELECT " + FormatSql.stringToSql(Constants.GUID_ADD) + " as _id, '" + DNBridgeHolder.getBridge().localize("New")
				+ "' as Value, '" + FormatSql.dateTimeToSql(new Date()) + "' AS SortValue UNION ");
		}
		DataContext dataContext = getDataContext();
		return dataContext.select(cursorQuery.toString());
	}

	/*
	 * Convert the cursor to a view on the display
	 */
	@Override
	protected View createListItemView(View convertView, Object item, int position)
	{
		Cursor cursor = (Cursor)item;
		// Column 1 is v.Value, the text shown in the row.
		String valueField = FormatSql.stringFromSql(cursor, 1);

		View listItemView;
		// Reuses the recycled row view when the list supplies one, so a row layout is inflated
		// only when none exists.
		if (convertView == null)
		{
			listItemView = getActivity().getLayoutInflater().inflate(R.layout.common_list_item_1_line, null);
		}
		else
		{
			listItemView = convertView;
		}

		TextView titleText = (TextView)listItemView.findViewById(R.id.ListItemTitle);
		titleText.setText(valueField);

		return listItemView;
	}

	private void createNavigationFields(View view, ArrayList<XmlElement> navigationFields)
	{
		// This bar holds the navigation buttons and is hidden when the page has none.
		LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.LinearLayoutListSaveCancel);

		if (navigationFields.size() == 0)
		{
			linearLayout.setVisibility(View.GONE);
		}
		else
		{
			linearLayout.setVisibility(View.VISIBLE);
			// Clears whatever the bar held before the page's buttons are added.
			linearLayout.removeAllViews();
			for (XmlElement xmlElement : navigationFields)
			{
				String pageGuid = xmlElement.getAttribute("guid");
				XmlElement titleElement = xmlElement.getChild("texts");
				String label = StoryboardContext.findLocalizedString(titleElement, AppSettings.getEmployeeLanguage(getContext()));

				Button button = (Button)getActivity().getLayoutInflater().inflate(R.layout.form_item_navigation_button, null);

				button.setText(label);
				// The tag holds the target page guid, which onNavigationClick only logs.
				button.setTag(pageGuid);
				// Zero width with weight 1 makes every button take an equal share of the bar.
				linearLayout.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

				XmlElement actionsElement = xmlElement.getChild("actions");
				if (actionsElement != null)
				{
					// Each action sets the listener again and replaces the one before, so the last
					// action wins: with actions "a" then "b", a click passes "b". A button with no
					// actions gets no listener.
					for (XmlElement actionXmlElement : actionsElement.getChildren())
					{
						String actionType = actionXmlElement.getAttribute("type");
						button.setOnClickListener((view1) -> onNavigationClick(view1, actionType));
					}
				}
			}
		}
	}

	private void onNavigationClick(View view, String actionType)
	{
		// Navigation goes by this page's guid and the action type, not by the button's tag.
		LogFile.i("SBPL:Click:" + (String)view.getTag() + ":" + actionType);
		// Move on to the next page
		StoryboardContext.showNextPageOrClose(mStoryboardContext, getContext(), this, mPageGuid, actionType);
	}
}
