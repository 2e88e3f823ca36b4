/*
 * Hosts the welcome screen and starts device setup when the hosted view sends
 * COMMAND_SETUP_CONNECT, opening SetupActivationCodeFragment in a FragmentContainerActivity. When
 * that activity finishes with RESULT_OK, the ContentActivity switches to the login content.
 */
package com.taldavel.mobile.setup;

import android.app.Activity;
import android.content.Intent;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.dotnet.DNHostFragment;

public class SetupWelcomeFragment extends DNHostFragment{

    private void onCommandSetupConnect() {
        Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
        intent.putExtra("fragmentClassName", "com.taldavel.mobile.setup.SetupActivationCodeFragment");
        startActivityForResult(intent, 0);
    }

    /**
     * The base class gets the first chance at each command. The action is then matched ignoring
     * case, and an unmatched action returns false.
     */
    protected boolean onHostedCommand(Intent intent) {
        if(!super.onHostedCommand(intent)) {
            String action = intent.getStringExtra("action");
            if(action.equalsIgnoreCase("COMMAND_SETUP_CONNECT")) {
                onCommandSetupConnect();
                return true;
            }
            return false;
        }
        return true;
    }

    public void onActivityResult (int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(resultCode == Activity.RESULT_OK) {
            ContentActivity context = (ContentActivity)(getActivity());
            context.showContent("login", false);
        }
    }

    protected String getHostedClassName() {
        return "mobile.androidos.views.WelcomeFragment";
    }
}
