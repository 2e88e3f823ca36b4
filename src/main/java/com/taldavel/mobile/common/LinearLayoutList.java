package com.taldavel.mobile.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A non-scrolling, ListView-like list for use inside a scrolling card: one child view per adapter
 * item, rebuilt whenever the adapter's data changes. A tap on a row is reported to the item click
 * listener with a null parent.
 */
public class LinearLayoutList extends LinearLayout
{
    private ListAdapter _adapter;
    private AdapterView.OnItemClickListener _onItemClickListener;

    private final DataSetObserver _dataSetObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            rebuildChildren();
        }

        @Override
        public void onInvalidated()
        {
            rebuildChildren();
        }
    };

    public LinearLayoutList(Context context)
    {
        super(context);
        setOrientation(VERTICAL);
    }

    public LinearLayoutList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ListAdapter getAdapter()
    {
        return _adapter;
    }

    public void setAdapter(ListAdapter adapter)
    {
        if (_adapter != null)
        {
            _adapter.unregisterDataSetObserver(_dataSetObserver);
        }

        _adapter = adapter;

        if (_adapter != null)
        {
            _adapter.registerDataSetObserver(_dataSetObserver);
        }

        rebuildChildren();
    }

    /**
     * Number of adapter items, 0 without an adapter.
     */
    public int getCount()
    {
        return (_adapter != null) ? _adapter.getCount() : 0;
    }

    public Object getItemAtPosition(int position)
    {
        return (_adapter != null) ? _adapter.getItem(position) : null;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
    {
        _onItemClickListener = listener;
    }

    private void rebuildChildren()
    {
        removeAllViews();

        if (_adapter == null)
        {
            return;
        }

        for (int i = 0; i < _adapter.getCount(); i++)
        {
            final int position = i;
            View child = _adapter.getView(position, null, this);
            child.setOnClickListener(v -> {
                if (_onItemClickListener != null)
                {
                    _onItemClickListener.onItemClick(null, v, position, _adapter.getItemId(position));
                }
            });
            addView(child);
        }
    }
}
