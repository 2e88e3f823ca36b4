/*
 * List row with a title and subtitle whose OnClick hook is empty.
 */
package com.taldavel.mobile.settings;

class SettingsButtonItem extends SettingsItem
{
    SettingsButtonItem( String title )
    {
        super(title);
    }

    public void OnClick() {}
}
