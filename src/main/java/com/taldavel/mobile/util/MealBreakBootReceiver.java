/*
 * Logs the boot broadcast and passes the context to MealBreakNotifier.handleDeviceBoot.
 */
package com.taldavel.mobile.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MealBreakBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogFile.i("MBBR:Boot");
        MealBreakNotifier.handleDeviceBoot(context);
    }
}
