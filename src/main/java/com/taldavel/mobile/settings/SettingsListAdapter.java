/*
 * Feeds the settings rows to a list view. For each position it picks a layout by the row's runtime
 * type and binds the title, the subtitle and, for checkbox rows, the checked state. The adapter
 * reads the caller's list directly for its count and items.
 */
package com.taldavel.mobile.settings;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taldavel.mobilelib.R;

import java.util.ArrayList;

class SettingsListAdapter extends BaseAdapter
{
   private ArrayList<SettingsItem> mItems;
   private Activity mActivity;

   SettingsListAdapter( Activity activity, ArrayList<SettingsItem> items )
   {
      mActivity = activity;
      mItems = items;
   }

   @Override
   public int getCount()
   {
      return mItems.size();
   }

   @Override
   public Object getItem(int i)
   {
      return mItems.get(i);
   }

   @Override
   public long getItemId(int i)
   {
      // The position itself is the id, so ids follow list order rather than the items.
      return i;
   }

   @Override
   public View getView( int position, View convertView, ViewGroup parent )
   {
      SettingsItem item = mItems.get(position);
      View view = convertView;
      // A new row is inflated on every call and convertView is never reused. An item of a type not
      // matched below gets convertView back unchanged.
      LayoutInflater inflater = mActivity.getLayoutInflater();

      if  (item instanceof SettingsButtonItem)
      {
         view = inflater.inflate(R.layout.common_list_item_2_line, null);
         TextView textViewTitle = (TextView)view.findViewById(R.id.ListItemTitle);
         TextView textViewSubtitle = (TextView)view.findViewById(R.id.ListItemSubtitle);
         textViewTitle.setText(item.getTitle());
         textViewSubtitle.setText(item.getSubtitle());
      }
      else if ( item instanceof SettingsCheckBoxItem )
      {
         view = inflater.inflate(R.layout.common_list_item_checkbox_2_line, null );
         TextView textViewTitle = (TextView)view.findViewById(R.id.ListItemTitle);
         TextView textViewSubtitle = (TextView)view.findViewById(R.id.ListItemSubtitle);
         textViewTitle.setText(item.getTitle());
         textViewSubtitle.setText(item.getSubtitle());

         SettingsCheckBoxItem cbItem = (SettingsCheckBoxItem)item;
         CheckBox checkboxItem = (CheckBox)view.findViewById(R.id.ListItemCheckBox);
         // Only the value 1 checks the box; 0 and any other value leave it unchecked.
         if (cbItem.getSelected() == 1)    // item is CheckBox Item, not boolean
         {
            checkboxItem.setChecked(true);
         }
         else
         {
            checkboxItem.setChecked(false);
         }
      }
      else if ( item instanceof SettingsHeaderItem )
      {
         view = inflater.inflate(R.layout.common_list_item_heading, null );
         TextView textViewTitle = (TextView)view.findViewById(R.id.ListItemTitle);
         textViewTitle.setText(item.getTitle());
      }
      else if ( item instanceof SettingsSpinnerItem )
      {
         // Only the title and subtitle are bound here; the item's choices are not put into the
         // row.
         view = inflater.inflate(R.layout.common_list_item_spinner_2_line, null );
         TextView textViewTitle = (TextView)view.findViewById(R.id.ListItemTitle);
         TextView textViewSubtitle = (TextView)view.findViewById(R.id.ListItemSubtitle);
         textViewTitle.setText(item.getTitle());
         textViewSubtitle.setText(item.getSubtitle());
      }

      return view;
   }
}
