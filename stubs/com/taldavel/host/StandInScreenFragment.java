package com.taldavel.host;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.UUID;

/**
 * Stand-in for the .NET host's screens (mobile.androidos.views.*Fragment, assembly
 * Mobile.Android.App) that StandInBridge.createScreen returns. The real ones are managed screens
 * with a view model; this one is a plain fragment that shows the screen's name in a TextView
 * tagged TAG_SCREEN, and carries the id that StandInBridge.viewModelGetId reports for it.
 * DNHostFragment replaces the arguments after creation, so the name and the id are kept in
 * fields and in the saved state.
 */
public class StandInScreenFragment extends Fragment {

    public static final String TAG_SCREEN = "standInScreen";

    private static final String STATE_SCREEN_NAME = "standIn.screenName";
    private static final String STATE_VIEW_MODEL_ID = "standIn.viewModelId";

    private String _screenName;
    private String _viewModelId;

    public StandInScreenFragment() {
        super();
    }

    public static StandInScreenFragment newInstance(String screenName) {
        StandInScreenFragment fragment = new StandInScreenFragment();
        fragment._screenName = screenName;
        fragment._viewModelId = UUID.randomUUID().toString();
        return fragment;
    }

    public String getScreenName() {
        return _screenName;
    }

    public String getViewModelId() {
        return _viewModelId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            _screenName = savedInstanceState.getString(STATE_SCREEN_NAME);
            _viewModelId = savedInstanceState.getString(STATE_VIEW_MODEL_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView textView = new TextView(inflater.getContext());
        textView.setTag(TAG_SCREEN);
        textView.setText(_screenName);
        return textView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SCREEN_NAME, _screenName);
        outState.putString(STATE_VIEW_MODEL_ID, _viewModelId);
    }
}
