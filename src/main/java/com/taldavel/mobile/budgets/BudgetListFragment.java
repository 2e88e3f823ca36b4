/*
 * Shows a searchable list of budgets and opens storyboard pages for the one the user taps.
 * createListCursor builds the rows from two queries on tb_DataTypeValue: the first pairs each
 * budget item with its jobsite name, and the second fills in budget names. The rows are then
 * sorted and wrapped in a MatrixCursor, whose columns are read back by index in createListItemView
 * and onListItemClick. A Bundle is created in onCreate from the budgets module pages XML and
 * shared by every navigation. Clicks and storyboard results put GUIDs into that Bundle, and
 * onStart clears them again.
 */
package com.taldavel.mobile.budgets;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavel.mobile.common.SearchableListFragment;
import com.taldavel.mobile.datamodel.DataTypeValue;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.mobileforms.XmlElement;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BudgetListFragment extends SearchableListFragment
{
  /**
   * Created in onCreate with the parsed "pages" element, so each later method assumes onCreate has
   * run; onStart removes the per-selection GUID keys.
   */
  private Bundle _storyboardContext;

  /**
   * Only RESULT_OK is handled. The returned storyboard context must carry both jobsiteGuid and
   * jobsiteName, or nothing is opened; only the GUID is copied into the shared context before
   * showing the material list page.
   */
  private void onResultStoryboard(int resultCode, Intent intent)
  {
    switch (resultCode)
    {
      case Activity.RESULT_OK:
        final Bundle bundle = intent.getExtras().getBundle("storyboardContext");
        if (bundle.getString("jobsiteGuid") == null || bundle.getString("jobsiteName") == null)
          break;
        _storyboardContext.putString("jobsiteGuid", bundle.getString("jobsiteGuid"));
        StoryboardContext.showSpecificPage(_storyboardContext, this, Constants.GUID_STORYBOARD_PAGE_PRODUCTIVITY_BUDGET_ITEM_MATERIAL_LIST);
        break;
    }
  }

  /**
   * Reads the asset in chunks of up to 1024 bytes and appends each chunk as a String. On any
   * exception it logs the error and returns whatever text was read so far, which is an empty
   * string if open failed.
   */
  private String readAssetXmlFile(String filename)
  {
    StringBuilder ret = new StringBuilder();
    InputStream inputStream = null;
    try
    {
      inputStream = getContext().getAssets().open(filename);
      for (;;)
      {
        byte[] buffer = new byte[1024];
        int count = inputStream.read(buffer, 0, 1024);
        if (count <= 0)
          break;
        ret.append(new String(buffer, 0, count));
      }
      inputStream.close();
    }
    catch (Exception e)
    {
      LogFile.e(e);
    }
    finally
    {
      if (inputStream != null)
      {
        try
        {
          inputStream.close();
        }
        catch (IOException e)
        {
          LogFile.e(e);
        }
      }
    }
    return ret.toString();
  }

  /**
   * Column order in each String[] row matches the MatrixCursor columns built below: index 0 is the
   * row's position in the list (used as _id), 1 is the item GUID, 2 is the jobsite name, 3 is the
   * budget name and 4 is the data type GUID.
   */
  @Override
  protected Cursor createListCursor()
  {
    ArrayList<String[]> rows = new ArrayList<>();
    String nameClause = Misc.nullIfEmpty(getSearchText());
    if (nameClause != null)
      // single quotes are doubled so the search text stays inside the SQL literal
      nameClause = "AND j.Name LIKE '%" + nameClause.replace("'", "''") + "%'";
    else
      nameClause = "";
    // The field values are matched against tb_Jobsite.Guid, and the LEFT OUTER JOIN keeps items
    // whose jobsite row is missing; those items get a null name, which is replaced by
    // "Unavailable" below.
    String sql = "SELECT v.DataTypeItemGuid, j.Name"
        + " FROM tb_DataTypeValue v"
        + " LEFT OUTER JOIN tb_Jobsite j ON v.Value = j.Guid"
        + " WHERE v.DataTypeFieldGuid='A0136B25-0933-4C41-BA6A-82AB684A404E' " + nameClause;
    String[] newRow;
    Cursor cursor = getDataContext().select(sql);
    while (!cursor.isAfterLast())
    {
      String ditemguid = FormatSql.stringFromSql(cursor, 0);
      String jobsiteName = FormatSql.stringFromSql(cursor, 1);
      if (jobsiteName == null)
        jobsiteName = "Unavailable";
      newRow = new String[5];
      newRow[0] = String.valueOf(rows.size());
      newRow[1] = ditemguid;
      newRow[2] = jobsiteName;
      // Placeholder kept for any item the second query finds no name value for.
      newRow[3] = "Unknown Budget";
      newRow[4] = Constants.GUID_DATA_TYPE_BUDGET;
      rows.add(newRow);
      cursor.moveToNext();
    }
    cursor.close();
    // Second pass: each name value is matched to its row by a linear scan over rows on the item
    // GUID, so it costs rows times values comparisons; a value whose GUID has no row is ignored,
    // and only the first matching row is updated.
    sql = "SELECT v.DataTypeItemGuid, v.Value FROM tb_DataTypeValue v WHERE v.DataTypeFieldGuid='B6FD5635-A808-4642-ACC9-73CCB3A12E15'";
    cursor = getDataContext().select(sql);
    while (!cursor.isAfterLast())
    {
      String ditemguid = FormatSql.stringFromSql(cursor, 0);
      for (String[] row : rows)
      {
        if (row[1].equals(ditemguid))
        {
          row[3] = FormatSql.stringFromSql(cursor, 1);
          break;
        }
      }
      cursor.moveToNext();
    }
    cursor.close();
    // Sorting happens after _id was assigned, so _id reflects query order, not display order.
    Collections.sort(rows, new RowComparator());
    // createListItemView reads columns 2 and 3, and onListItemClick reads 1 and 4, so these
    // positions must stay in step with the newRow indices.
    MatrixCursor ret = new MatrixCursor(new String[]{"_id", "DataTypeItemGuid", "JobsiteName", "BudgetName", "DataTypeGuid"});
    for (String[] row : rows)
      ret.addRow(row);
    return ret;
  }

  @Override
  protected View createListItemView(View view, Object data, int position)
  {
    Cursor cursor = (Cursor)data;
    String jobsiteName = FormatSql.stringFromSql(cursor, 2);
    String budgetName = FormatSql.stringFromSql(cursor, 3);
    // A recycled view is reused as is; only a null view inflates the two-line layout.
    if (view == null)
      view = getActivity().getLayoutInflater().inflate(R.layout.common_list_item_2_line, null);
    ((TextView)view.findViewById(R.id.ListItemTitle)).setText(jobsiteName);
    ((TextView)view.findViewById(R.id.ListItemSubtitle)).setText(budgetName);
    return view;
  }

  @Override
  protected String getEmptyListText()
  {
    return "There are no budgets";
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    // Request code 19 is routed to onResultStoryboard; every other code goes to the base class.
    switch (requestCode)
    {
      case 19:
        onResultStoryboard(resultCode, intent);
        break;
      default:
        super.onActivityResult(requestCode, resultCode, intent);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The pages XML is parsed once per fragment creation and stored as a Parcelable under "pages"
    // for StoryboardContext.showSpecificPage.
    XmlElement pagesXml = StoryboardContext.parsePagesXml(readAssetXmlFile("module_budgets.xml"), Constants.GUID_STORYBOARD_BUDGETS_MODULE);
    _storyboardContext = new Bundle();
    _storyboardContext.putParcelable("pages", pagesXml);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    ((TextView)view.findViewById(android.R.id.empty)).setText(getEmptyListText());
    return view;
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onListItemClick(ListView l, View v, int position, long id)
  {
    Cursor cursor = (Cursor)getListAdapter().getItem(position);
    String budgetGuid = FormatSql.stringFromSql(cursor, 1);
    String dataTypeGuid = FormatSql.stringFromSql(cursor, 4);
    // Rows built by createListCursor always carry GUID_DATA_TYPE_BUDGET in column 4. In that case
    // the jobsite GUID is looked up again from the same field the list query joined on.
    if (dataTypeGuid.equals(Constants.GUID_DATA_TYPE_BUDGET))
    {
      _storyboardContext.putString("budgetGuid", budgetGuid);
      String jobsiteGuid = DataTypeValue.valueWithItemAndFieldGuid(getDataContext(), budgetGuid, "A0136B25-0933-4C41-BA6A-82AB684A404E");
      _storyboardContext.putString("jobsiteGuid", jobsiteGuid);
      StoryboardContext.showSpecificPage(_storyboardContext, this, Constants.GUID_STORYBOARD_PAGE_PRODUCTIVITY_BUDGET_DETAIL);
    }
    else
    {
      _storyboardContext.putString("jobsiteGuid", budgetGuid);
      StoryboardContext.showSpecificPage(_storyboardContext, this, Constants.GUID_STORYBOARD_PAGE_PRODUCTIVITY_BUDGET_ITEM_MATERIAL_LIST);
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();
    AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_BUDGET_LIST);
    // Clearing these keys each time the list becomes visible keeps a previous selection from
    // leaking into the next page opened.
    _storyboardContext.remove("budgetGuid");
    _storyboardContext.remove("jobsiteGuid");
  }

  /**
   * Sorts by jobsite name and then budget name. The two are joined before comparing, so rows
   * ("Alpha","Roof") and ("Alpha","Base") compare as "AlphaRoof" and "AlphaBase", and the Base row
   * comes first.
   */
  private class RowComparator implements Comparator<String[]>
  {
    public int compare(String[] row1, String[] row2)
    {
      return (row1[2] + row1[3]).compareTo(row2[2] + row2[3]);
    }
  }
}
