/*
 * Base for the settings list rows. It holds a title and gives an empty subtitle. Value reads and
 * writes go through internalRestoreValue and internalStoreValue, which subclasses may override.
 */
package com.taldavel.mobile.settings;

import android.content.Context;

import com.taldavel.mobile.util.AnalyticsHelper;

abstract class SettingsItem
{
    private String _title;

    SettingsItem( String title )
    {
        _title = title;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getSubtitle()
    {
        return "";
    }

    public int internalRestoreValue()
    {
        return 0;
    }

    /**
     * The base store records a settings analytics update and discards the value i; saveChanges
     * does nothing.
     */
    public void internalStoreValue(int i, Context context)
    {
        AnalyticsHelper.update(context, AnalyticsHelper.ANALYTICS_FEATURE_SETTINGS, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
    }

    public void saveChanges()
    {
    }
}
