/*
 * Adds a search bar to a database-backed list: an options-menu item shows or hides it, and each
 * change to its text stores the text and calls restartCursor so subclasses can filter by
 * getSearchText. Text can also come from the system speech recognizer, launched with request code
 * 12, whose first result is written into the same field. Hiding the bar clears the text, which
 * restarts the cursor again with an empty search, and the empty-list message switches between "No
 * matches" and the subclass's getEmptyListText.
 */
package com.taldavel.mobile.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.util.DefaultTextWatcher;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SearchableListFragment extends DatabaseListFragment { 
   private String _searchText;
   private boolean _searchActive;

   /**
    * Shown as the empty-list message whenever the search bar is hidden.
    */
   protected abstract String getEmptyListText();

   public String getSearchText() { return _searchText; }
   public boolean getSearchActive() { return _searchActive; }

   @Override 
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      _searchActive = false;
      _searchText = null;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);

      final View view = inflater.inflate(R.layout.common_list, container, false);

      // Enable options menu
      setHasOptionsMenu(true);

      // Setup search
      LinearLayout searchLayout = (LinearLayout) view.findViewById(R.id.LinearLayoutListSearch);
      EditText editTextListSearch = (EditText) view.findViewById(R.id.EditTextListSearch);
      editTextListSearch.setHint(DNBridgeHolder.getBridge().localize("Search"));
      // The saved flag and text restore the bar's state when the view is rebuilt.
      if (!_searchActive) {
         searchLayout.setVisibility(View.GONE);
      } else {
         searchLayout.setVisibility(View.VISIBLE);
         editTextListSearch.setText(_searchText);
      }
      editTextListSearch.addTextChangedListener(new DefaultTextWatcher() {
         @Override
         public void afterTextChanged(Editable editable) {
            // Edits made while getDataContext() is null are ignored, leaving _searchText unchanged
            // and the cursor alone.
            if (getDataContext() == null) {
               return;
            }

            _searchText = editable.toString();
            restartCursor();
         }
      });

      // Setup search button instances
      boolean voiceActive = true;
      // The speak button is shown only when some installed activity handles
      // ACTION_RECOGNIZE_SPEECH; otherwise it is disabled and removed from the layout.
      PackageManager packageManager = getActivity().getPackageManager();
      List<ResolveInfo> activities = packageManager.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
      if (activities.size() == 0 ) {
         voiceActive = false;
      }

      android.widget.Button button = (android.widget.Button)view.findViewById(R.id.ButtonListSearchSpeak);
      button.setText(DNBridgeHolder.getBridge().localize("Speak"));
      if (voiceActive) {
         button.setOnClickListener((View v) -> { onButtonSpeakClick(); });
      } else { 
         button.setEnabled(false);
         button.setVisibility(View.GONE);
      }

      button = (android.widget.Button)view.findViewById(R.id.ButtonListSearchClear);
      button.setOnClickListener((View v) -> { onButtonClearClick(); });
      button.setText(DNBridgeHolder.getBridge().localize("Clear"));

      return view;
   }

   @Override 
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Code 12 matches the request started in onButtonSpeakClick; any other code goes to the
      // parent class.
      switch (requestCode) {
      case 12:
         onActivityResultSpeak(resultCode, data);
         break;
      default:
         super.onActivityResult(requestCode, resultCode, data);
         break;
      }
   }

   @Override 
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      // Item id 15 is the one onOptionsItemSelected checks for.
      final MenuItem searchMenuItem = menu.add(0, 15, 0, DNBridgeHolder.getBridge().localize("Search"));
      searchMenuItem.setIcon(Misc.getDrawableOfColor(getContext(), R.drawable.ic_search_24, ContextCompat.getColor(getContext(), R.color.inactiveTabText)));
      searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
   }

   @Override 
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
      case 15:
         onSearchRequested();
         return true;
      default:
         // Other item ids return false so they can be handled elsewhere.
         return false;
      }
   }

   /**
    * The toggle follows the bar's current visibility rather than _searchActive; both are updated
    * together here.
    */
   protected void onSearchRequested() {
      LinearLayout searchLayout = (LinearLayout) getView().findViewById(R.id.LinearLayoutListSearch);

      if (searchLayout.getVisibility() != View.VISIBLE) {
         // Set the flag
         _searchActive = true;

         // Make it visible
         searchLayout.setVisibility(View.VISIBLE);
         TextView emptyView = (TextView) getView().findViewById(android.R.id.empty);
         emptyView.setText(DNBridgeHolder.getBridge().localize("No matches"));

         EditText editText = (EditText) getView().findViewById(R.id.EditTextListSearch);
         editText.requestFocus();

         // Show soft keyboard
         InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
         inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
      } else 
      {
         // Set the flag
         _searchActive = false;

         // Make it invisible
         searchLayout.setVisibility(View.GONE);

         // Clearing before the bar hides makes the text watcher restart the cursor with an empty
         // search, so the list is no longer filtered.
         onButtonClearClick();

         // Hide soft keyboard
         InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
         inputManager.hideSoftInputFromWindow(searchLayout.getApplicationWindowToken(), 0);

         TextView emptyView = (TextView) getView().findViewById(android.R.id.empty);
         emptyView.setText(this.getEmptyListText());
      }
   }

   /**
    * setText("") fires afterTextChanged, so _searchText becomes an empty string rather than null
    * and the cursor restarts.
    */
   private void onButtonClearClick() {
      ((EditText) getView().findViewById(R.id.EditTextListSearch)).setText("");
   }

   private void onButtonSpeakClick() {
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      startActivityForResult(intent, 12);
   }

   /**
    * Only RESULT_OK is handled, and the first recognized phrase is used. Writing it into the field
    * runs the same text watcher as typing.
    */
   private void onActivityResultSpeak(int resultCode, Intent data) {
      switch (resultCode) {
      case Activity.RESULT_OK:
         ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
         if (text.size() > 0) {
            ((EditText)getView().findViewById(R.id.EditTextListSearch)).setText(text.get(0));
         }
         break;
      default:
         break;
      }
   }
}
