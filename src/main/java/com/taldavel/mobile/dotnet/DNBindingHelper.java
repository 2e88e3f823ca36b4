package com.taldavel.mobile.dotnet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taldavel.mobile.util.LogFile;

import java.util.Hashtable;

/**
 * Helps Blazor components get bindings to push property changes
 */
public class DNBindingHelper {

    private Activity _activity;
    private BroadcastReceiver _receiver;
    private String _senderId;

    /**
     * Keyed by property name, with one action per name. Binding the same name again replaces the
     * earlier action. Hashtable rejects null names and null actions.
     */
    private Hashtable<String, BindAction> _bindings;

    // Apply a called action in the bind action, when a corresponding property change notification is received
    public void bind(String propertyName, BindAction a) {
        _bindings.put(propertyName, a);
    }

    // As a possibly useful shortcut, allow text views to be bound directly
    public void bindText(String propertyName, TextView textView) {
        // Shows the broadcast string exactly as received.
        _bindings.put(propertyName, textView::setText);
    }

    // As a possibly useful shortcut, allow views to be bound directly
    public void bindVisibility(String propertyName, View view) {
        _bindings.put(propertyName, (b) -> {
            // Only the exact string "True" shows the view. Any other value, including "true",
            // hides it with GONE, so it takes no layout space.
            if(b.equals("True")) view.setVisibility(View.VISIBLE);
            else view.setVisibility(View.GONE);
        });
    }

    // Remove all bindings in preparation for a new bind activity (e.g. in response to navigation)
    public void removeAll() {
        _bindings.clear();
    }

    // Start listening for notifications
    public void start() {

        // Register for 'binding property changed' broadcast
        IntentFilter filter = new IntentFilter();
        // Every helper registers for this same action, so onReceive filters by sender id.
        filter.addAction("BindingService");

        // RECEIVER_NOT_EXPORTED, through ContextCompat on every API level, stops other apps from
        // delivering to this receiver.
        ContextCompat.registerReceiver(_activity, _receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    // Stop listening
    public void stop() {
        // Pair with start() on the same attached activity.
        _activity.unregisterReceiver(_receiver);
    }

    // Attach to a new activity context
    public void attach(Activity activity) {
        // start() and stop() go through this activity, so attach before start and stay attached
        // until stop.
        _activity = activity;
    }

    // Detach from any activity context
    public void detach() {
        _activity = null;
    }

    /**
     * Bindings start empty. One receiver is built here and reused across start/stop cycles.
     */
    DNBindingHelper(String senderId) {
        _senderId = senderId;
        _bindings = new Hashtable<String,BindAction>();

        _receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // All helpers see every BindingService broadcast, so messages from other senders
                // are ignored.
                String senderId = intent.getStringExtra("binding.senderId");
                if(senderId == null || !senderId.equals(_senderId)) return;
                String changedPropertyName = intent.getStringExtra("binding.name");
                String changedPropertyValue = intent.getStringExtra("binding.value");

                // See if the binding is relevant to this helper
                BindAction a = _bindings.get(changedPropertyName);
                // Changes for names with no binding are logged and dropped.
                if(a == null) {
                    LogFile.d("DNBH:Property change notification for unbound property: " + changedPropertyName);
                    return;
                }

                // Apply the request updated property value
                a.apply(changedPropertyValue);
            }
        };
    }

    // BindActions receive the changed property value
    @FunctionalInterface
    public interface BindAction {
        /**
         * Receives the new value as the string carried in the broadcast.
         */
        void apply(String value);
    }

}
