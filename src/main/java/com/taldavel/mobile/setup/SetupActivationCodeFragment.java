package com.taldavel.mobile.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.synchronization.SyncDialogFragment;
import com.taldavel.mobile.synchronization.Synchronizer;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.time.LocalDateTime;

/**
 * Setup screen that collects an activation code and nickname, posts the activation, then starts
 * provisioning.
 */
public class SetupActivationCodeFragment extends SetupSyncFragment {

    //region Helpers

    public static JsonObject getJsonForActivation(Context context, String activationCode, String deviceName) {

        //Get required items.
        String deviceId = AppSettings.getInstallId(context);
        String version = Misc.appVersion(context);
        String apiKey = "<API_KEY>";
        String deviceType = "Android";

        //Create the json string to be returned.
        JsonObject json = new JsonObject();
        // The code is sent as typed and trimmed, dashes included.
        json.addProperty("activationCode", activationCode);
        json.addProperty("deviceId", deviceId);
        json.addProperty("apiKey", apiKey);
        json.addProperty("mobileDeviceType", deviceType);
        json.addProperty("deviceVersion", version);
        json.addProperty("deviceName", deviceName);
        // This path also appears in the URL built in performActivation; keep the two in step.
        json.addProperty("url", "/api/v4/DeviceActivation");

        //Return the json.
        return json;
    }

    /**
     * Keeps only the characters of original that appear in charactersToRemove and drops the rest,
     * preserving order: ("ab-c", "abc") gives "abc".
     */
    private static String removeCharactersInSet(String original, String charactersToRemove) {

        //Build character array.
        char[] charactersToRemoveArray = charactersToRemove.toCharArray();

        //Loop through the input string, one character at a time, comparing each character against each character in the strings array.
        //Only characters found in the set are kept.
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < original.length(); i++) {

            boolean remove = false;

            for(int j = 0; j < charactersToRemoveArray.length; j++) {
                // The comparison is case-sensitive, so uppercase input is dropped unless
                // lowercased first.
                if( charactersToRemoveArray[j] == original.charAt(i) ) {
                    remove = true;
                }
            }

            if(remove == true) {
                result.append(original.charAt(i));
            }
        }

        //Return the result.
        return result.toString();
    }

    /**
     * "ybnd-rfg8-ejkm" gives "ybndrfg8ejkm", since dashes are not in the alphabet.
     */
    public static String removeInvalidBase32Characters(String input) {
        //Keep only characters from this base 32 alphabet.
        return removeCharactersInSet(input, "ybndrfg8ejkmcpqxot1uwisza345h769");
    }

    //endregion Helpers

    // region TALDAVEL

    private void onButtonActivateClick(View view) {
        performActivation();
    }

    private void performActivation() {
        //Ensure that an internet connection is available.
        if(!Misc.haveInternet(getContext())) {
            String message = "TaldaVel Mobile requires an internet connection. Establish a connection and try again.";
            SimpleDialogFragment.newInstance(message).show(getFragmentManager(), null);
            return;
        }

        //Ensure that activation code and nickname entered.
        String activationCode = Misc.nullIfEmpty(((EditText)getView().findViewById(R.id.EditTextActivationCodeValue)).getText().toString().trim());
        String nickname = Misc.nullIfEmpty(((EditText)getView().findViewById(R.id.EditTextNicknameValue)).getText().toString().trim());
        // Dashes and other characters outside the alphabet are not counted, so "ybnd-rfg8-ejkm"
        // has a valid length of 12.
        boolean validActivationCodeLength = activationCode != null && removeInvalidBase32Characters(activationCode).length() == 12;
        if(nickname == null || !validActivationCodeLength) {
            Misc.showMessage(getActivity(), "Enter a Company Setup Code and a nickname for this device");
            return;
        }

        //Store the nickname.
        AppSettings.setCloudServiceNickname(getContext(), nickname);

        //Clear any prior username and password.
        AppSettings.setCloudServiceEmail(getContext(), null);
        AppSettings.setCloudServicePassword(getContext(), null);

        //Create JSON for POST body to perform the re-activation.
        JsonObject json = getJsonForActivation(getContext(), activationCode, nickname);

        //To be safe, encode activation code.
        try {
            URLEncoder.encode(activationCode, "UTF-8");
        }
        catch (Exception e) {
            LogFile.e(e);
        }

        //Build the activation URL.
        String url = AppSettings.getV4ApiUrl(getContext()) + "/api/v4/DeviceActivation";

        //Create dialog fragment to handle the activation.
        SetupActivationCodeCheckDialog activationCodeCheckDialog = new SetupActivationCodeCheckDialog();
        // 24 must match the request code checked in onActivityResult.
        activationCodeCheckDialog.setTargetFragment(this, 24);
        activationCodeCheckDialog.setup(json.toString(), url);
        activationCodeCheckDialog.show(getFragmentManager(), null);
    }

    private void checkCompleted(int errorCode, String authToken, String companyName, String companyCode) {
        // The token is stored even on failure, when it is null.
        AppSettings.setCloudServiceAuthToken(this.getContext(), authToken);
        if (errorCode == 0) {
            AppSettings.setCompanyName(this.getContext(), companyName);
            AppSettings.setCompanyCode(this.getContext(), companyCode);
            AppSettings.setCompanyNameLastUpdateAttempt(this.getContext(), LocalDateTime.now());

            //Launch the SyncDialogFragment.
            SyncDialogFragment syncDialogFragment = new SyncDialogFragment();
            syncDialogFragment.show(getFragmentManager(), null);
            // The provisioning result comes back through the sync-complete broadcast to
            // provisionComplete.
            Synchronizer.provisionNoNetworkCheck(getContext(), syncDialogFragment);
        }
        else {
            //Display an error dialog.
            String errorMessage = Misc.generateErrorMessage(errorCode);
            SimpleDialogFragment.newInstance(errorMessage).show(getFragmentManager(), null);
        }
    }

    // endregion TALDAVEL

    // region Fragment Members

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        //Set the activity title.
        getActivity().setTitle("TaldaVel Mobile");

        View root = inflater.inflate(R.layout.setup_activation_code, container, false);

        //Setup event handlers
        Button button;
        button = root.findViewById(R.id.ButtonActivate);
        button.setOnClickListener(this::onButtonActivateClick);

        //Add the masked field formatting.
        EditText editTextActivationCode = root.findViewById(R.id.EditTextActivationCodeValue);
        editTextActivationCode.addTextChangedListener(new ActivationCodeTextWatcher(editTextActivationCode));

        //Since we're still on this screen, create the install id now.
        AppSettings.getInstallId(getContext());

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        TextView tv = getView().findViewById(R.id.TextViewServerKind);
        Context context = getContext();
        String environmentName = AppSettings.getEnvironmentName(context);
        if(environmentName.equals("PROD")) {
            tv.setVisibility(View.GONE);
        }
        else {
            tv.setText(environmentName);
            tv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent intent) {
        //Handle the result from the SetupActivationCodeCheckDialog.
        if( requestCode == 24) {
            // A missing errorCode extra defaults to 0 and is treated as success.
            checkCompleted(intent.getIntExtra("errorCode", 0), intent.getStringExtra("authToken"), intent.getStringExtra("companyName"), intent.getStringExtra("companyCode"));
        }
    }

    @Override
    public void provisionComplete(Integer errorCode, Integer syncPhase, String responseMessages) {

        if (errorCode == 0) {
            // Service type 2 is set only on successful provisioning, before the base class
            // continues setup.
            AppSettings.setServiceType(getContext(), 2);
        }

        super.provisionComplete(errorCode, syncPhase, responseMessages);
    }

    // endregion Fragment Members
}
