/*
 * Holds one menu entry's title, its ITEM_ id from ModuleListAdapter and its icon bitmap, all fixed
 * when constructed and exposed only through getters.
 */
package com.taldavel.mobile.core;

import android.graphics.Bitmap;

public class ModuleListItem
{
    private String _title;
    private int _id;
    private Bitmap _bitmap;

    ModuleListItem(String title, int id, Bitmap bitmap)
    {
        this._title = title;
        this._id = id;
        this._bitmap = bitmap;
    }

    public Bitmap getBitmap()
    {
        return this._bitmap;
    }

    public int getId()
    {
        return this._id;
    }

    public String getTitle()
    {
        return this._title;
    }
}
