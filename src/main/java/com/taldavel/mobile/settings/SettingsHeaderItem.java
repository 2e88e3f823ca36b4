/*
 * Title-only list row that the adapter draws as a section heading.
 */
package com.taldavel.mobile.settings;

class SettingsHeaderItem extends SettingsItem
{
   SettingsHeaderItem( String title )
   {
      super(title);
   }
}
