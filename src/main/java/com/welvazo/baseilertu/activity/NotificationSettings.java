package com.welvazo.baseilertu.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.BaseActivity;

public class NotificationSettings extends BaseActivity {
	
	RelativeLayout layoutSound;
	RelativeLayout layoutVibrate;
	RelativeLayout layoutLED;
	
	ImageView imgSound;
	ImageView imgVibate;
	ImageView imgLED;
	
	boolean wSound;
	boolean wVibrate;
	boolean wLED;
	
	@Override
    public void onCreate (Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
		layoutSound = (RelativeLayout) findViewById(R.id.noti_sound);
		layoutVibrate = (RelativeLayout) findViewById(R.id.noti_vibrate);
		layoutLED = (RelativeLayout) findViewById(R.id.noti_led);
		
		imgSound = (ImageView) findViewById(R.id.noti_sound_selected);
		imgVibate = (ImageView) findViewById(R.id.noti_vibrate_selected);
		imgLED = (ImageView) findViewById(R.id.noti_led_selected);
		
		wSound = preferences.getBoolean("pref_notification_sound", true);
		wVibrate = preferences.getBoolean("pref_notification_vibrate", true);
		wLED = preferences.getBoolean("pref_notification_led", true);
		
		if(wSound)
		{
			imgSound.setVisibility(View.VISIBLE);
		}
		else
		{
			imgSound.setVisibility(View.INVISIBLE);
		}
		if(wVibrate)
		{
			imgVibate.setVisibility(View.VISIBLE);
		}
		else
		{
			imgVibate.setVisibility(View.INVISIBLE);
		}
		if(wLED)
		{
			imgLED.setVisibility(View.VISIBLE);
		}
		else
		{
			imgLED.setVisibility(View.INVISIBLE);
		}
		
		final SharedPreferences.Editor editor = preferences.edit();
		layoutSound.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
				wSound = !wSound;
				if(wSound)
				{
					imgSound.setVisibility(View.VISIBLE);
				}
				else
				{
					imgSound.setVisibility(View.INVISIBLE);
				}
				editor.putBoolean("pref_notification_sound", wSound);
				editor.apply();
				
			}
		});
		layoutVibrate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
				wVibrate = !wVibrate;
				if(wVibrate)
				{
					imgVibate.setVisibility(View.VISIBLE);
				}
				else
				{
					imgVibate.setVisibility(View.INVISIBLE);
				}
				editor.putBoolean("pref_notification_vibrate", wVibrate);
				editor.apply();
				
			}
		});
		layoutLED.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
				wLED = !wLED;
				if(wLED)
				{
					imgLED.setVisibility(View.VISIBLE);
				}
				else
				{
					imgLED.setVisibility(View.INVISIBLE);
				}
				editor.putBoolean("pref_notification_led", wLED);
				editor.apply();
				
			}
		});
		
    }
	
	@Override
	protected int getLayoutId() {
		return R.layout.act_notification_settings;
	}
	
	@Override
	protected String getActivityTitle() {
		return getString(R.string.notification);
	}
	
	
	
}
