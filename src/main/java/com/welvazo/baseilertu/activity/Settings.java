/*
 * Shows a settings list with three entries, notification settings, tell a friend and language, and
 * reacts to taps on them. SettingsAdapter binds each Setting row and dispatches a tap by its id,
 * either opening NotificationSettings or calling tellAFriend or selectLanguage. Both of those
 * build an AlertDialog kept in mAlertDialog, which onPause dismisses. Choosing a language saves
 * its tag in preferences, switches the default locale and restarts from Splash.
 */
package com.welvazo.baseilertu.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.adapter.CustomAdapter;
import com.welvazo.baseilertu.common.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Settings extends BaseActivity {

	Context context;
	AlertDialog mAlertDialog;
	/**
	 * Locale tags filled by selectLanguage in the same order as the displayed names, so a dialog
	 * index maps straight to a tag.
	 */
	String[] locales;
	ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		// Each Setting pairs one of the int constants with its label; the id, not the list
		// position, decides what a tap does.
		List<Setting> settings = new ArrayList<Setting>();
		settings.add(new Setting(NOTIFICATION, getString(R.string.notification)));
		settings.add(new Setting(TELL_A_FRIEND, getString(R.string.tell_a_friend)));
		settings.add(new Setting(LANGUAGE, getString(R.string.language)));

		mListView = (ListView) findViewById(R.id.lv_settings);
		mListView.setAdapter(new SettingsAdapter(this, settings));

	}

	/**
	 * Adapter over the fixed settings list; row views are recycled through a holder stored in the
	 * view tag.
	 */
	private class SettingsAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;
		private List<Setting> items = new ArrayList<Setting>();
		private class SettingViewHolder {
			TextView name;
		}

		public SettingsAdapter(Context context, List<Setting> items) {
			this.layoutInflater = LayoutInflater.from(context);
			this.items = items;
		}

		public int getCount() {
			return this.items.size();
		}

		public Setting getItem(int position) {
			return this.items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			final Setting item = this.items.get(position);
			SettingViewHolder holder;

			// A new row is inflated only when no recycled view is offered; otherwise the holder
			// saved in its tag avoids another findViewById.
			if (convertView == null) {
				convertView = this.layoutInflater.inflate(R.layout.lv_settings, parent, false);
				holder = new SettingViewHolder();

				holder.name = (TextView) convertView.findViewById(R.id.setting_title);
				convertView.setTag(holder);
			} else {
				holder = (SettingViewHolder) convertView.getTag();
			}

			holder.name.setText(item.getName());

			// The listener is set again on each bind because a recycled row may have belonged to
			// another position.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					switch (item.getId()) {
						case NOTIFICATION:
							Intent intent = new Intent(Settings.this, NotificationSettings.class);
							startActivity(intent);
							break;
						case TELL_A_FRIEND:
							tellAFriend();
							break;
						case LANGUAGE:
							selectLanguage();
							break;
					}
				}
			});

			return convertView;
		}
	}

	/**
	 * Item order matters: the dialog's which index 0, 1 and 2 selects SMS, email and cancel below.
	 */
	public void tellAFriend() {
		CustomAdapter.Item[] items = { new CustomAdapter.Item(getString(R.string.sms),
									   R.drawable.via_sms),
									   new CustomAdapter.Item(getString(R.string.email),
									   R.drawable.via_email),
									   new CustomAdapter.Item(getString(R.string.cancel),
									   0) };

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.tell_a_friend));
		alertDialogBuilder.setAdapter(CustomAdapter.getAdapter(this, items), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
					case 0:
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.putExtra("sms_body", getString(R.string.tell_a_friend_message));
						intent.setType("vnd.android-dir/mms-sms");
						startActivity(intent);
						break;
					case 1:
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("plain/text");
						// Targets the Gmail compose activity by class name; if starting it throws
						// ActivityNotFoundException, a toast is shown instead.
						emailIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.tell_a_friend_subject));
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.tell_a_friend_message));

						try {
							startActivity(Intent.createChooser(emailIntent, "Send"));
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(Settings.this, getString(R.string.no_email_client), Toast.LENGTH_SHORT).show();
						}
						break;
					case 2:
						dialog.cancel();
						break;
				}
			}
		});

		mAlertDialog = alertDialogBuilder.create();
		mAlertDialog.show();
	}

	/**
	 * Kept as a field so the radio-button listener and the OK listener share the chosen index; it
	 * also keeps its last value when the stored language matches no entry.
	 */
	int languageIndex = 0;
	public void selectLanguage() {
		// Preferences come from the base class; en-US is assumed when nothing is stored.
		String currentLanguage = preferences.getString("pref_language", "en-US");
		Language[] temp = Language.values();
		String[] languages = new String[temp.length];
		locales = new String[temp.length];

		for (int i = 0; i < temp.length; i++) {
			languages[i] = temp[i].getLanguage();
			locales[i] = temp[i].getLocaleFormat();
			// For example a stored en-US matches en_US at index 0, so English is preselected.
			if (temp[i].getLocaleFormat().equals(currentLanguage)) languageIndex = i;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.please_select))
						  .setSingleChoiceItems(languages, languageIndex, new DialogInterface.OnClickListener() {
						   	public void onClick(DialogInterface dialog, int which) {
						   		languageIndex = which;
						   	}
						  });

		mAlertDialog = alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						   	public void onClick(DialogInterface dialog, int which) {
						   		mAlertDialog.dismiss();
						   	}
						  })
						  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						   	public void onClick(DialogInterface dialog, int which) {
						   		// A tag such as th-TH splits into th and TH, giving Locale(th,
						   		// TH); a tag without a dash gets an empty country.
						   		String[] tag = locales[languageIndex].split("-");
						   		Locale locale = new Locale(tag[0], tag.length > 1 ? tag[1] : "");
								Locale.setDefault(locale);
								Configuration config = new Configuration();
								config.locale = locale;
								// Updating the base context resources changes which strings load
								// from here on, and the stored tag is what this dialog and the
								// request builders read as pref_language.
								getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

								SharedPreferences.Editor editor = preferences.edit();
								editor.putString("pref_language", locales[languageIndex]);
								editor.apply();

						   		dialog.dismiss();

								// CLEAR_TOP returns the app to Splash under the new locale, and
								// finish keeps this screen from being left behind.
								Intent intent = new Intent(Settings.this, Splash.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
						   	}
						  })
						  .create();

		mAlertDialog.show();
	}

	public class Setting {

		private int id;
		private String name;

		public Setting(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int getId() { return this.id; }
		public void setId(int id) { this.id = id; }

		public String getName() { return this.name; }
		public void setName(String name) { this.name = name; }

	}

	/**
	 * Display names for the language dialog; each constant's name with the underscore turned into
	 * a dash gives the tag stored as pref_language, e.g. en_US becomes en-US.
	 */
	public enum Language {
		en_US("English"),
		th_TH("ไทย");

		private String text;

		Language(String text) {
			this.text = text;
		}

		public String getLanguage() {
			return text;
		}

		public String getLocaleFormat() {
			return this.name().replace('_', '-');
		}

	}

	/**
	 * These must stay final with constant values so the switch in getView can use them as case
	 * labels.
	 */
	private final int NOTIFICATION = 0;
	private final int TELL_A_FRIEND = 1;
	private final int LANGUAGE = 2;

	@Override
	protected int getLayoutId() {
		return R.layout.act_settings;
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.settings);
	}

	@Override
	public void onPause() {
		// Dismissing here keeps an open dialog from outliving the paused screen.
		if (mAlertDialog != null) mAlertDialog.dismiss();
		super.onPause();
	}

}
