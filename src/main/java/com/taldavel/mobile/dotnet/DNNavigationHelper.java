package com.taldavel.mobile.dotnet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.util.LogFile;

/**
 * Listens for .NET navigation notifications for one sender, and dismisses the current activity
 * or presents a new screen from the owning fragment accordingly.
 */
public class DNNavigationHelper {

    private Activity _activity;
    private Fragment _fragment;
    private BroadcastReceiver _receiver;
    private String _senderId;

    // Start listening for notifications
    public void start() {

        // Register for navigation broadcast
        IntentFilter filter = new IntentFilter();
        // Every navigation helper shares this action name, so onReceive filters by sender id.
        filter.addAction("NavigationService");

        // RECEIVER_NOT_EXPORTED, through ContextCompat on every API level, keeps delivery limited to
        // this app.
        ContextCompat.registerReceiver(_activity, _receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    // Stop listening
    public void stop() {
        // Pair with start() on the same attached activity.
        _activity.unregisterReceiver(_receiver);
    }

    // Attach to a new activity context
    public void attach(Activity activity) {
        _activity = activity;
    }

    // Detach from any activity context
    public void detach() {
        _activity = null;
    }

    /**
     * Presented screens are launched from this fragment, so their results return to it.
     */
    DNNavigationHelper(String senderId, Fragment fragment) {
        _senderId = senderId;
        _fragment = fragment;

        _receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts from other senders are ignored.
                if(!intent.getStringExtra("navigation.senderId").equals(_senderId)) return;
                String name = intent.getStringExtra("navigation.screen");
                String command = intent.getStringExtra("navigation.command");

                // Commands other than dismiss and present are logged here and otherwise ignored.
                LogFile.d("DNNH:Received:navigation.command=" + command + ", navigation.screen=" + name);

                // Dismiss this activity, handing the screen name and extras back as the result
                if(command.equals("dismiss")) {
                    // The result must be set before finish() so the caller receives the screen
                    // name and extras.
                    Intent result = new Intent();
                    result.putExtra("screen", name);
                    result.putExtra("extras", intent.getStringExtra("extras"));
                    _activity.setResult(Activity.RESULT_OK, result);
                    _activity.finish();
                }

                // Present the named screen in a new container activity
                if(command.equals("present")) {
                    // The fragment class is chosen by screen name. Any other name leaves
                    // fragmentClassName unset.
                    Intent present = new Intent(_activity, FragmentContainerActivity.class);
                    present.putExtra("extras", intent.getStringExtra("extras"));

                    if(name.equals("Collecting"))
                        present.putExtra("fragmentClassName", "com.taldavel.mobile.jobclockreader.DNCollectingFragment");

                    if(name.equals("Identifying"))
                        present.putExtra("fragmentClassName", "com.taldavel.mobile.jobclockreader.DNIdentifyingFragment");

                    if(name.equals("CollectionDetail"))
                        present.putExtra("fragmentClassName", "com.taldavel.mobile.jobclockreader.DNCollectionDetailFragment");

                    // Request code 0. The result comes back through this fragment's
                    // onActivityResult.
                    _fragment.startActivityForResult(present, 0);
                }
            }
        };
    }

}
