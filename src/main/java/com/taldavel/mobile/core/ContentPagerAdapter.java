/*
 * Supplies a pager with fragments built by reflection, one per entry in the names list, with page
 * titles taken from the titles list at the same position. A name can be a fragment class name or a
 * component path. Each page gets its own copy of the shared argument bundle, plus routing keys
 * when its name is redirected to a host fragment.
 */
package com.taldavel.mobile.core;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.taldavel.mobile.util.LogFile;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class ContentPagerAdapter extends FragmentStatePagerAdapter
{
    private ArrayList<String> _fragmentNames;
    private ArrayList<String> _titles;
    private Bundle _arguments;


    ContentPagerAdapter(FragmentManager fm, ArrayList<String> fragmentNames, ArrayList<String> titles, Bundle arguments)
    {
        super(fm);

        this._fragmentNames = fragmentNames;
        this._titles = titles;

        // The caller's bundle is copied, so later changes to it do not reach the pages.
        if (arguments == null)
            this._arguments = new Bundle();
        else
            this._arguments = new Bundle(arguments);
    }

    ////////////////////////////////////////
    // Interface

    @Override
    public int getCount()
    {
        return _fragmentNames.size();
    }

    @Override
    public Fragment getItem(int position)
    {
        try
        {
            String fragmentName = this._fragmentNames.get(position); // Class name of Fragment to host, or path of component to host.
            // Making a fresh copy for each page keeps the routing keys added below out of the
            // shared bundle and the other pages.
            Bundle fragArguments = new Bundle(_arguments);   // Used to pass arguments to the hosted fragment.

            // The prefix test ignores case. After this rewrite the name no longer starts with /,
            // so at most one of the two redirects applies.
            if ( fragmentName.toLowerCase().startsWith("mobile.androidos.views."))
            {
                // Names beginning with mobile.androidos.views. are hosted by DNHostFragment.
                fragArguments.putString("fragmentClassName", fragmentName);
                fragArguments.putBoolean("retainViewModel", true);
                fragArguments.putBoolean("delayInitialUpdateUntilVisible", true);
                fragmentName = "com.taldavel.mobile.dotnet.DNHostFragment";
            }
            if ( fragmentName.toLowerCase().startsWith("/"))
            {
                // Paths beginning with / are hosted as components by ScopedFragment.
                fragArguments.putString("componentName", fragmentName);
                fragmentName = "mobile.androidos.views.ScopedFragment";
            }

            // The class needs a public no-argument constructor; any failure is logged and the page
            // gets null.
            Class fragClass = Class.forName(fragmentName);
            Constructor ctor = fragClass.getConstructor();
            Fragment frag = (Fragment) ctor.newInstance();
            frag.setArguments(fragArguments);

            return frag;

        }
        catch (Exception ex)
        {
            LogFile.e(ex);
        }

        return null;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // The titles list must hold at least as many entries as there are fragment names.
        return this._titles.get(position);
    }

}
