/*
 * Gives the DNHostFragment base the class name string it asks for through getHostedClassName, and
 * turns on the options menu during onCreate.
 */
package com.taldavel.mobile.schedule;

import android.os.Bundle;

import com.taldavel.mobile.dotnet.DNHostFragment;

public class ScheduleFragmentHost extends DNHostFragment
{
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected String getHostedClassName()
    {
        return "mobile.androidos.views.ScheduleFragment";
    }
}
