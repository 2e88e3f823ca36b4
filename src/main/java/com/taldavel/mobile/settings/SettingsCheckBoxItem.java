/*
 * Checkbox list row whose state is an int; the adapter checks the box only for 1. getSelected and
 * setSelected go through the restore/store hooks, so as written a read always yields 0.
 */
package com.taldavel.mobile.settings;

import android.content.Context;

class SettingsCheckBoxItem extends SettingsItem
{
    SettingsCheckBoxItem( String title )
    {
        super(title);
    }

    public int getSelected()
    {
        return internalRestoreValue();
    }

    @Override
    public int internalRestoreValue()
    {
        return 0;
    }

    public void setSelected(int i, Context context)
    {
        internalStoreValue(i, context);
    }

    @Override
    public void internalStoreValue(int i, Context context)
    {
        // Besides delegating, the inherited store only records a settings analytics update; no
        // value is kept.
        super.internalStoreValue(i, context);
    }
}
