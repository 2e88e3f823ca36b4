/*
 * Logs a boot marker when its broadcast arrives and does nothing else.
 */
package com.taldavel.mobile.geotrakker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldavel.mobile.util.LogFile;

public class CrumbBootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		LogFile.i("CRMB:Boot");
	}
}
