/*
 * Relays in-app broadcasts with the action "analytics" to App Center Analytics, each as an event
 * with a single property/value pair read from the intent's string extras. getInstance creates the
 * single instance lazily, and start registers a new non-exported receiver on the given context
 * each time it is called.
 */
package com.taldavel.mobile.dotnet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.microsoft.appcenter.analytics.Analytics;

import java.util.HashMap;

public class DNAnalyticsRelay {
    public static DNAnalyticsRelay getInstance() {
        if (_instance == null) {
            _instance = new DNAnalyticsRelay();
        }
        return _instance;
    }

    public void start(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("analytics");

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String event = intent.getStringExtra("event");
                String property = intent.getStringExtra("property");
                String value = intent.getStringExtra("value");
                // The "event" extra is the event name, and "property" and "value" together form
                // its only property entry.
                Analytics.trackEvent(event, new HashMap<String, String>() {{
                    put(property, value);
                }});
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(context, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private static DNAnalyticsRelay _instance;
}
