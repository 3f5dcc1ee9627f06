/*
 * Gives each tab screen the shared preferences, a DataManager and the signed-in user when its view
 * is made. On each resume it pushes its title and both title-bar buttons into the hosting MainTab,
 * using overridable hooks that default to no listener, no icon and no text. A tab whose
 * registerGMS returns true holds a LocationClient from onStart to onStop, and onConnected stores
 * the client's last location.
 */
package com.welvazo.baseilertu.common;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvazo.baseilertu.activity.MainTab;
import com.welvazo.baseilertu.entity.User;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

/**
 * A screen that MainTab stacks in a tab. When shown it puts its title and its top-left and
 * top-right buttons in MainTab's title bar.
 */
public abstract class BaseTab extends Fragment implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	protected SharedPreferences preferences;
	protected DataManager dataManager;
	protected User me;
	protected Location location;
	protected MainTab mActivity;
	private LocationClient locationClient;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host must be a MainTab, or this cast fails.
		mActivity = (MainTab) getActivity();
		// Mode 0 is MODE_PRIVATE, and this is the same file that BaseActivity opens.
		preferences = mActivity.getSharedPreferences("pref_ilu", 0);
		dataManager = new DataManager(mActivity);
		// User id 0 is passed when no id has been stored.
		me = dataManager.getUser(preferences.getLong("pref_user_id", 0));
		// False because the fragment's container attaches the returned view itself.
		return inflater.inflate(getLayoutId(), container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (registerGMS()) {
			locationClient = new LocationClient(getActivity(), this, this);
			locationClient.connect();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so a tab brought back to the front takes the title bar back from
		// the tab shown before it.
		mActivity.setTabTitle(getTabTitle());
		// The text forms also clear the text that an earlier tab left.
		if (getTopLeftText() != null) {
			mActivity.setTopLeftListener(getTopLeftListener(), android.R.color.transparent,
					getTopLeftIconResourceId(), getTopLeftText());
		} else {
			// First resets the listener, background, icon and text, then sets only the listener
			// and icon.
			mActivity.setTopLeftListener(null, 0, 0, null);
			mActivity.setTopLeftListener(getTopLeftListener(), getTopLeftIconResourceId());
		}
		if (getTopRightText() != null) {
			mActivity.setTopRightListener(getTopRightListener(), android.R.color.transparent,
					getTopRightIconResourceId(), getTopRightText());
		} else {
			mActivity.setTopRightListener(null, 0, 0, null);
			mActivity.setTopRightListener(getTopRightListener(), getTopRightIconResourceId());
		}
	}

	@Override
	public void onStop() {
		// Null unless registerGMS was true at onStart.
		if (locationClient != null) {
			locationClient.disconnect();
		}
		super.onStop();
	}

	protected abstract int getLayoutId();

	protected abstract String getTabTitle();

	public View.OnClickListener getTopLeftListener() {
		return null;
	}

	public int getTopLeftIconResourceId() {
		return 0;
	}

	public String getTopLeftText() {
		return null;
	}

	public View.OnClickListener getTopRightListener() {
		return null;
	}

	public int getTopRightIconResourceId() {
		return 0;
	}

	public String getTopRightText() {
		return null;
	}

	/**
	 * @return true when the tab handled the back key itself.
	 */
	public boolean onBackPressed() {
		return false;
	}

	public boolean registerGMS() {
		return false;
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		// May be null when no location is known yet.
		location = locationClient.getLastLocation();
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}
}
