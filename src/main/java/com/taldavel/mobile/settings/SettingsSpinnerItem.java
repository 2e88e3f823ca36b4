/*
 * List row that offers a fixed array of choices. The selected index is read and written through
 * the inherited restore/store hooks, so as written it reads 0.
 */
package com.taldavel.mobile.settings;

import android.content.Context;

class SettingsSpinnerItem extends SettingsItem
{
    private String[] mChoices;

    SettingsSpinnerItem( String title, String[] choices )
    {
        super(title);
        mChoices = choices;
    }

    public int getSelectedChoice()
    {
        return internalRestoreValue();
    }

    public void setSelectedChoice(int i, Context context)
    {
        internalStoreValue(i, context);
    }

    /**
     * Returns the array reference the constructor received.
     */
    public String[] getChoices()
    {
        return mChoices;
    }
}
