/*
 * Starts the app by applying the saved language as the default locale, putting three default
 * bitmaps into the memory cache, and then choosing the next screen. With a saved user name it runs
 * the user, group and message syncs in turn, starting each one from the previous one's callback,
 * and opens MainTab after the last one finishes. Otherwise it opens SignIn. In both cases the
 * splash finishes itself.
 */
package com.welvazo.baseilertu.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.BaseILertU;
import com.welvazo.baseilertu.common.CacheUtils;
import com.welvazo.baseilertu.common.DataManager;
import com.welvazo.baseilertu.common.SyncUtils;

import java.util.Locale;

public class Splash extends Activity {

	/**
	 * A new instance is created on each onResume and closed on each onPause; the sync helper keeps
	 * the instance that was current when initApp ran.
	 */
	private DataManager dataManager;
	private SharedPreferences preferences;
	private TextView info;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.act_splash);

		info = (TextView) findViewById(R.id.splash_info);
		preferences = getSharedPreferences("pref_ilu", MODE_PRIVATE);
		dataManager = new DataManager(this);

		initApp();
	}

	private void initApp() {
		// Change locale
		String[] tag = preferences.getString("pref_language", "en-US").split("-");
		Locale locale = new Locale(tag[0], tag.length > 1 ? tag[1] : "");
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// Updating the base context's resources makes later string lookups here, such as the info
		// text, use the new locale.
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		// Each default bitmap is decoded only when the cache lacks it, so a repeat launch reuses
		// any bitmap the cache still holds.
		if (CacheUtils.getBitmapFromMemCache("default_icon") == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noimg);
			CacheUtils.addBitmapToMemoryCache("default_icon", bitmap);
		}

		if (CacheUtils.getBitmapFromMemCache("default_user") == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_user);
			CacheUtils.addBitmapToMemoryCache("default_user", bitmap);
		}

		if (CacheUtils.getBitmapFromMemCache("default_group") == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_group);
			CacheUtils.addBitmapToMemoryCache("default_group", bitmap);
		}

		// Check whether a user name is saved
		String authen = preferences.getString("pref_user_name", "");
		// An empty value, which is also the default for a missing key, means no user is signed in.
		if (!authen.equals("")) {
			// Load the data
			info.setText(R.string.init_data);

			final SyncUtils syncUtils = new SyncUtils(this, preferences, dataManager);

			// Start loading
			syncUtils.syncUser(new SyncUtils.SyncCallback() {

				@Override
				public void onSyncFinished(Object... params) {
					// Group sync starts only after user sync calls back, and message sync only
					// after group sync; the callback params are ignored at every step.
					syncUtils.syncGroup(new SyncUtils.SyncCallback() {

						@Override
						public void onSyncFinished(Object... params) {
							syncUtils.syncMessage(new SyncUtils.SyncCallback() {

								@Override
								public void onSyncFinished(Object... params) {
									Intent intent = new Intent(Splash.this, MainTab.class);
									startActivity(intent);

									// Finishing after starting MainTab keeps the splash out of the
									// back stack.
									finish();
								}
							}, (BaseILertU) getApplication());
						}
					});
				}
			});
		} else { // Goto SignIn Screen
			Intent intent = new Intent(this, SignIn.class);
			startActivity(intent);

			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any activity result reruns the whole of initApp: the locale, the cache checks and the
		// routing.
		initApp();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with the close in onPause.
		dataManager = new DataManager(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		dataManager.close();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
