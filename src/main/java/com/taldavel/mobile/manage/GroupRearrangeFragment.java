package com.taldavel.mobile.manage;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavel.mobile.common.DatabaseListFragment;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.Group;
import com.taldavel.mobilelib.R;

/**
 * Reorders the groups of one kind by swapping the stored ListPosition of neighbouring rows.
 */
public class GroupRearrangeFragment extends DatabaseListFragment {

    private int mGroupCount;
    private int mGroupKind;
    private int mPreviousRow;
    private int mSelectedPosition;

    /**
     * The swap goes through a parking value of -1. For source 3 and target 2: the row at 3 becomes
     * -1, the row at 2 becomes 3, then the row at -1 becomes 2. Only rows of
     * mGroupKind are matched, as each kind numbers its positions on its own.
     */
    private void onButtonMoveClick(int sourcePosition, int targetPosition) {
        //Swap the two rows
        String sql = "UPDATE tb_Group SET ListPosition = -1 WHERE ListPosition = ? AND Kind = ?";
        getDataContext().execWrite(sql, new String[] {
            String.valueOf(sourcePosition), String.valueOf(mGroupKind)
        });

        sql = "UPDATE tb_Group SET ListPosition = ? WHERE ListPosition = ? AND Kind = ?";
        getDataContext().execWrite(sql, new String[] {
            String.valueOf(sourcePosition), String.valueOf(targetPosition), String.valueOf(mGroupKind)
        });

        sql = "UPDATE tb_Group SET ListPosition = ? WHERE ListPosition = -1 AND Kind = ?";
        getDataContext().execWrite(sql, new String[] {
            String.valueOf(targetPosition), String.valueOf(mGroupKind)
        });

        restartCursor();
    }

    /**
     * When showing, only the buttons that fit listPosition and mGroupCount appear. When hiding,
     * both become INVISIBLE and listPosition is not read.
     */
    private void setRowButtonVisibility(View listItemView, boolean visible, int listPosition) {
        ImageButton buttonMoveUp = (ImageButton) listItemView.findViewById(R.id.ImageButtonMoveUp);
        ImageButton buttonMoveDown = (ImageButton) listItemView
            .findViewById(R.id.ImageButtonMoveDown);
        if (visible) {
            // The first row gets no up button and the last row no down button.
            if (listPosition > 0) {
                buttonMoveUp.setVisibility(View.VISIBLE);
            }
            if (listPosition < mGroupCount - 1) {
                buttonMoveDown.setVisibility(View.VISIBLE);
            }
        } else {
            buttonMoveUp.setVisibility(View.INVISIBLE);
            buttonMoveDown.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected Cursor createListCursor() {
        //Build the select clause
        StringBuilder select = new StringBuilder("SELECT Guid AS _id, Name, ListPosition FROM tb_Group g WHERE g.Kind = " + mGroupKind);
        String where = Group.getGroupWhereClause(getContext(), getDataContext(), mGroupKind);
        if (where != null) {
            select.append(" AND " + where);
        }
        select.append(" ORDER BY ListPosition, Name");

        //Get the cursor
        Cursor cursor = getDataContext().select(select.toString());
        return cursor;
    }

    @Override
    protected View createListItemView(View convertView, Object item, final int position) {
        //Get info about this row
        Cursor cursor = (Cursor) item;
        String name = FormatSql.stringFromSql(cursor, 1);
        // The move uses the stored ListPosition plus or minus 1, so it reaches the neighbouring
        // row only when positions run without gaps.
        final int listPosition = FormatSql.intFromSql(cursor, 2);

        //Create new view
        View listItemView;
        // A fresh row is inflated every time and convertView is never reused, so no listener or
        // visibility carries over from another row.
        listItemView = getActivity().getLayoutInflater()
            .inflate(R.layout.common_list_item_rearrange, null);

        //Title
        TextView textViewTitle = (TextView) listItemView.findViewById(R.id.ListItemTitle);
        textViewTitle.setText(name);

        //Button - move up button
        ImageButton buttonMoveUp = (ImageButton) listItemView.findViewById(R.id.ImageButtonMoveUp);
        if (position > 0) {
            //Listen for button taps
            buttonMoveUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Selection follows the moved row to its new adapter position, so its buttons
                    // show again after the reload.
                    mSelectedPosition = position - 1;
                    mPreviousRow = mSelectedPosition;
                    onButtonMoveClick(listPosition, listPosition - 1);
                }
            });

            //Show the button (if it is supposed to be visible)
            if (mSelectedPosition == position) {
                buttonMoveUp.setVisibility(View.VISIBLE);
            }
        } else {
            //Keep the button invisible rather than gone so that the row doesn't get resized
            buttonMoveUp.setVisibility(View.INVISIBLE);
        }

        //Button - move down button
        ImageButton buttonMoveDown = (ImageButton) listItemView
            .findViewById(R.id.ImageButtonMoveDown);
        // mGroupCount is set in onStart; the last row never gets a down button.
        if (position < mGroupCount - 1) {
            //Listen for button taps
            buttonMoveDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSelectedPosition = position + 1;
                    mPreviousRow = mSelectedPosition;
                    onButtonMoveClick(listPosition, listPosition + 1);
                }
            });

            //Show the button (if it is supposed to be visible)
            if (mSelectedPosition == position) {
                buttonMoveDown.setVisibility(View.VISIBLE);
            }
        } else {
            //Keep the button invisible rather than gone so that the row doesn't get resized
            buttonMoveDown.setVisibility(View.INVISIBLE);
        }

        return listItemView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getActivity().getIntent();
        mGroupKind = intent.getIntExtra("groupKind", 0);

        // -1 means no row is selected, so no row shows buttons at first.
        mSelectedPosition = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        getActivity().setTitle(getScreenTitle());

        View view = inflater.inflate(R.layout.common_list, container, false);


        //Set Empty To We Have No Data Message
        TextView textView = (TextView) view.findViewById(android.R.id.empty);
        if (mGroupKind == 1) {
            textView.setText("There are no crews");
        } else {
            textView.setText("There are no groups");
        }

        //Header text
        TextView textViewHeader = (TextView) view.findViewById(R.id.TextViewListHeader);
        textViewHeader.setText("Tap a row to move it up or down");
        textViewHeader.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The count is refreshed on each start and drives the last-row checks.
        mGroupCount = Group.getGroupCount(getDataContext(), getContext(), mGroupKind);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        //Hide the move buttons from the previously selected row
        if (mPreviousRow != -1) {
            // This converts the adapter position to a child index. Only on-screen rows have child
            // views; rows off screen are rebuilt without buttons anyway.
            int mPreviousListRow = mPreviousRow - l.getFirstVisiblePosition();
            if (mPreviousListRow >= 0 && mPreviousListRow < l.getChildCount()) {
                setRowButtonVisibility(l.getChildAt(mPreviousListRow), false, -1);
            }
        }

        //Show the move buttons on this row
        setRowButtonVisibility(v, true, position);
        mPreviousRow = position;
        mSelectedPosition = position;
    }

    private String getScreenTitle() {
        switch (mGroupKind) {
            case 3:
                return "Cost Codes Groups";
            case 1:
                return "Crews";
            case 2:
                return "Location Groups";
            default:
                return "";
        }
    }
}
