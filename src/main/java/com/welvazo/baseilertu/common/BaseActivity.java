/*
 * Sets up each signed-in screen in onCreate: shared preferences, a DataManager, the subclass
 * layout and a custom title bar filled from the subclass hooks. The top-left button goes back by
 * default, and the top-right one is set up only when a subclass returns a listener for it. Between
 * onStart and onStop, a subclass whose registerGMS returns true holds a LocationClient, and
 * onConnected stores the client's last location in the location field.
 */
package com.welvazo.baseilertu.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.welvazo.baseilertu.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

/**
 * A screen of the signed-in app: its layout under a title bar with the title and the top-left and
 * top-right buttons. A screen whose registerGMS() is true gets the current location and then
 * onConnected().
 */
public abstract class BaseActivity extends Activity implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	protected SharedPreferences preferences;
	protected DataManager dataManager;
	protected Location location;
	protected View topRightNav;
	private LocationClient locationClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same file that BaseTab reads, so screens and tabs see the same stored values.
		preferences = getSharedPreferences("pref_ilu", MODE_PRIVATE);
		dataManager = new DataManager(this);

		// A window feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(getLayoutId());
		// The title layout is in place only after this call, so the title and button views are
		// looked up below it.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.tab_nav);

		((TextView) findViewById(R.id.view_title)).setText(getActivityTitle());

		// A subclass returns null here to skip setting up the top-left button.
		View.OnClickListener topLeftListener = getTopLeftListener();
		if (topLeftListener != null) {
			TextView tvTopLeft = (TextView) findViewById(R.id.tv_topleft);
			tvTopLeft.setText(R.string.back);
			tvTopLeft.setVisibility(View.VISIBLE);
			findViewById(R.id.ln_view_topleft).setOnClickListener(topLeftListener);
		}

		topRightNav = findViewById(R.id.view_topright);
		View.OnClickListener topRightListener = getTopRightListener();
		if (topRightListener != null) {
			// The subclass icon is set as the button's background, not as an image.
			topRightNav.setBackgroundResource(getTopRightIconResourceId());
			topRightNav.setVisibility(View.VISIBLE);
			topRightNav.setOnClickListener(topRightListener);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (registerGMS()) {
			locationClient = new LocationClient(this, this, this);
			locationClient.connect();
		}
	}

	@Override
	protected void onStop() {
		// Null when registerGMS was false, since the client is made only then.
		if (locationClient != null) {
			locationClient.disconnect();
		}
		super.onStop();
	}

	protected abstract int getLayoutId();

	protected abstract String getActivityTitle();

	public View.OnClickListener getTopLeftListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		};
	}

	public View.OnClickListener getTopRightListener() {
		return null;
	}

	public int getTopRightIconResourceId() {
		return 0;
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
