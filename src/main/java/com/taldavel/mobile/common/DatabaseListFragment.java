package com.taldavel.mobile.common;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import androidx.fragment.app.ListFragment;

import com.taldavel.mobile.datamodel.DataContext;

/**
 * Base for lists built from a database cursor. The fragment holds a DataContext from onStart to
 * onStop; outside that window getDataContext() is null. Subclasses supply the cursor
 * (createListCursor) and one row view per item (createListItemView).
 */
public abstract class DatabaseListFragment extends ListFragment
{
    private DataContext _dataContext;
    /**
     * When false every row is disabled, so taps on a read-only list are ignored.
     */
    private boolean _enabled = true;

    /**
     * Builds the cursor the list is shown from. May return null when there is no data context.
     */
    protected abstract Cursor createListCursor();

    /**
     * Builds or refills the view of one row. item is the cursor moved to that row (or whatever
     * the adapter's getItem returns for it).
     */
    protected abstract View createListItemView(View convertView, Object item, int position);

    public DataContext getDataContext()
    {
        return _dataContext;
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    public void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        _dataContext = new DataContext(getContext());
        _dataContext.open();

        // The adapter must exist when onStart returns; subclasses read it right after.
        startAdapter();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        closeAdapter();

        if (_dataContext != null)
        {
            _dataContext.close();
            _dataContext = null;
        }
    }

    /**
     * Re-runs the query, after a search, filter or data change. The old cursor is closed.
     */
    public void restartCursor()
    {
        closeAdapter();
        startAdapter();
    }

    /**
     * Creates the list adapter from a fresh cursor.
     */
    protected void startAdapter()
    {
        setListAdapter(new BaseListAdapter(getContext(), createListCursor()));
    }

    private void closeAdapter()
    {
        ListAdapter adapter = getListAdapter();
        if (adapter instanceof IManageResources)
        {
            ((IManageResources)adapter).close();
        }
    }

    ////////////////////////////////////////
    // Nested Types

    /**
     * Adapter over the list cursor. getItem returns the cursor moved to the row; each row view
     * comes from createListItemView.
     */
    public class BaseListAdapter extends BaseAdapter implements IManageResources
    {
        private Cursor _cursor;
        private int _rowIDColumn;

        public BaseListAdapter(Context context, Cursor cursor)
        {
            super();
            _cursor = cursor;
            _rowIDColumn = (cursor != null) ? cursor.getColumnIndex("_id") : -1;
        }

        public int getCount()
        {
            if (_cursor == null)
                return 0;
            return _cursor.getCount();
        }

        /**
         * Every row returns the same cursor moved to a new row, so callers must read the columns
         * they need before the next getItem or getItemId moves it again.
         */
        public Object getItem(int position)
        {
            if (_cursor == null)
                return null;
            _cursor.moveToPosition(position);
            return _cursor;
        }

        /**
         * The _id column when the query has one, otherwise the position.
         */
        public long getItemId(int position)
        {
            if (_cursor == null)
                return position;
            if (_rowIDColumn == -1)
                return position;
            _cursor.moveToPosition(position);
            return _cursor.getLong(_rowIDColumn);
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            return createListItemView(convertView, getItem(position), position);
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return DatabaseListFragment.this.isEnabled();
        }

        @Override
        public boolean isEnabled(int position)
        {
            return DatabaseListFragment.this.isEnabled();
        }

        // IManageResources
        public void close()
        {
            if (_cursor != null)
            {
                _cursor.close();
                _cursor = null;
                notifyDataSetInvalidated();
            }
        }
    }
}
