package com.taldavel.mobile.jobclockreader;

import android.os.Bundle;

import com.taldavel.mobile.dotnet.DNHostFragment;

/**
 * Hosts the identifying screen. DNNavigationHelper presents it by name in a
 * FragmentContainerActivity.
 */
public class DNIdentifyingFragment extends DNHostFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	// DNHostFragment overrides
	// ------------------------------------------------------------------------------------------------
	//
	@Override
	protected String getHostedClassName()
	{
		return "mobile.androidos.views.IdentifyingFragment";
	}
}
