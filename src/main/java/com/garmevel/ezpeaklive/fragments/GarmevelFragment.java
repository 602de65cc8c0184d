package com.garmevel.ezpeaklive.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

import com.garmevel.ezpeaklive.Link;
import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.MainViewModel;
import com.garmevel.ezpeaklive.customviews.StatusbarView;

/**
 * Base fragment. It caches the activity, view model and link when the activity is created, and
 * logs each lifecycle change. On resume it reapplies the display timeout, sends a screen view
 * event and sets the status bar title.
 */
public class GarmevelFragment extends Fragment {

	// Title shown in the status bar
	String _title;

	// Name used for tracking
	String _trackingTitle;

	// Cache references to these objects for convenience
	// MainActivity is the App's Activity
	// MainViewModel is for logging and tracking
	// link is a reference to the data stack used throughout the app
	// TAG is the name of the current fragment
	MainActivity _activity;
	MainViewModel _mainViewModel;
	Link _link;
	/**
	 * getClass gives the runtime subclass, for example "SupportFragment". Field initializers run
	 * before the constructor body, so TAG is already set when it is copied into _title.
	 */
	final String TAG = getClass().getSimpleName();


	public GarmevelFragment() {
		// Subclass constructors run after this one and overwrite both defaults.
		_title = TAG;
		_trackingTitle = "undefined";
	}

	// Override in subclasses that should show the back button
	public boolean shouldShowBackButton() {
		return false;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		MainViewModel.i.log(Log.VERBOSE, TAG, String.format("Fragment state change: \"%s\" activity created (savedInstanceState = %s)", _title, savedInstanceState != null ? "true" : "false"));

		// garmevelAssert still evaluates its argument, so these assignments happen even though
		// nothing is checked.
		garmevelAssert((_activity = MainActivity.i) != null);
		garmevelAssert((_mainViewModel = MainViewModel.i) != null);

		// Explicit guard, because a failed assertion does not stop execution.
		if (_mainViewModel != null) _link = _mainViewModel.link;
		garmevelAssert(_link != null);
	}

	public void onStart() {
		super.onStart();

		garmevelAssert(_activity != null);
		garmevelAssert(_mainViewModel != null);
		garmevelAssert(_link != null);

		MainViewModel.i.log(Log.VERBOSE, TAG, "Fragment state change: \"" + _title + "\" start");
	}

	public void onResume() {
		super.onResume();

		garmevelAssert(_activity != null);
		garmevelAssert(_mainViewModel != null);
		garmevelAssert(_link != null);

		// Apply settings to the App that may have changed in the preferences menu
		_activity.applyDisplayTimeoutSetting();

		MainViewModel.i.log(Log.VERBOSE, TAG, "onResume called");
		MainViewModel.i.log(Log.VERBOSE, TAG, "Fragment state change: \"" + _title + "\" resumed");

		// The event is sent only with a non-empty tracking title and when analytics is available.
		// The default "undefined" still sends.
		if (_trackingTitle != null && _trackingTitle.length() > 0 && _mainViewModel.firebaseAnalytics != null) {
			_mainViewModel.sendEventWithCategory("screen view", _trackingTitle, TAG, null);
		}

		// Set the title of the app's "status bar"
		if (StatusbarView.i != null) StatusbarView.i.setTitle(_title);

		// Determine what features should be available for the current fragment
		_activity.updateStatusbarMode();
	}

	public void onPause() {
		super.onPause();

		garmevelAssert(_activity != null);
		garmevelAssert(_mainViewModel != null);
		garmevelAssert(_link != null);

		MainViewModel.i.log(Log.VERBOSE, TAG, "Fragment state change: \"" + _title + "\" pause");
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		MainViewModel.i.log(Log.VERBOSE, TAG, "Fragment state change: \"" + _title + "\" save instance state");
	}

	public void onStop() {
		super.onStop();

		garmevelAssert(_activity != null);
		garmevelAssert(_mainViewModel != null);
		garmevelAssert(_link != null);

		MainViewModel.i.log(Log.VERBOSE, TAG, "Fragment state change: \"" + _title + "\" stop");
	}

	public void onDetach() {
		super.onDetach();

		garmevelAssert(_activity == null);
		garmevelAssert(_mainViewModel != null);
		garmevelAssert(_link != null);

		MainViewModel.i.log(Log.VERBOSE, TAG, "Fragment state change: \"" + _title + "\" detached");
	}

	public void onDestroyView() {
		super.onDestroyView();

		garmevelAssert(_activity != null);
		garmevelAssert(_mainViewModel != null);
		garmevelAssert(_link != null);

		MainViewModel.i.log(Log.VERBOSE, TAG, "Fragment state change: \"" + _title + "\" destroyed view");
	}

	public void onDestroy() {
		super.onDestroy();

		garmevelAssert(_activity != null);
		garmevelAssert(_mainViewModel != null);
		garmevelAssert(_link != null);

		// Cleared here. backButtonTouched checks for null, so it does nothing after this point.
		_activity = null;

		MainViewModel.i.log(Log.VERBOSE, TAG, "Fragment state change: \"" + _title + "\" destroyed");
	}


	public void backButtonTouched() {
		if (_activity != null) {
			_activity.updateStatusbarMode();
		}
	}

	public void onLowMemory() {
		super.onLowMemory();
		MainViewModel.i.log(Log.VERBOSE, TAG, "Fragment state change: \"" + _title + "\" low memory");
	}

	// Assertions are not checked
	void garmevelAssert(boolean assertion) {
	}
}
