/*
 * Signs a user in, or skips straight to MainTab when a user name is already stored. signIn escapes
 * the entered credentials into a message built from Constants.OLD_MSG and sends it through a
 * RequestTask, whose reply comes back to onRequestCompleted. A reply with an errorDesc element is
 * shown through Utils.alertError; otherwise the first user element is stored, push registration
 * starts and Splash takes over. Other buttons open ResetPassword and SignUp.
 */
package com.welvazo.baseilertu.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.welvazo.baseilertu.AppConstants;
import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.DataManager;
import com.welvazo.baseilertu.common.GuestActivity;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.push.PushUtils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SignIn extends GuestActivity implements AsyncListener {

	SharedPreferences preferences;
	EditText txtUsername, txtPassword;
	AlertDialog mAlertDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = getSharedPreferences("pref_ilu", MODE_PRIVATE);

		// A non-empty stored user name means a session exists, so this goes straight to MainTab
		// and finishes; onCreate still continues to the field lookups below.
		if (!preferences.getString("pref_user_name", "").equals("")) {
			Intent intent = new Intent(this, MainTab.class);
			startActivity(intent);
			finish();
		}

		txtUsername = (EditText)findViewById(R.id.signin_txtUsername);
		txtPassword = (EditText)findViewById(R.id.signin_txtPassword);
	}

	public void signIn(View view) {
		// Username and password are HTML-escaped before being placed into the shared message
		// template; language and country default to en-US and TH.
		String msg = String.format(Constants.OLD_MSG, "ilertu.user-sign-in",
				Utils.getDeviceId(this), TextUtils.htmlEncode(txtUsername.getText().toString()),
				TextUtils.htmlEncode(txtPassword.getText().toString()), preferences.getString("pref_language", "en-US"),
				preferences.getString("pref_country", "TH"), "", AppConstants.APP_ID, "");
		RequestTask task = new RequestTask(this, this);
		task.execute("https://api.example/hybrid/user/sign-in", msg);
	}

	public void resetPassword(View view) {
		Intent intent = new Intent(this, ResetPassword.class);
		startActivity(intent);
	}

	public void signUp(View view) {
		Intent intent = new Intent(this, SignUp.class);
		startActivity(intent);
	}

	@Override
	public void onRequestCompleted(String results) {
		if (results != null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(new InputSource(new StringReader(results)));

				// Check errors
				if (document.getElementsByTagName("errorDesc").getLength() > 0) {
					Utils.alertError(this, document, mAlertDialog);
				} else {
					// Save user info
					NodeList listOfItems = document.getElementsByTagName("user");
					int totalElements = listOfItems.getLength();
					// If the response has neither errorDesc nor user, nothing happens and the
					// screen stays as it is.
					if (totalElements > 0) {
						Element user = (Element)listOfItems.item(0);
						DataManager dataManager = new DataManager(this);
						// The first user element is saved to preferences and the DataManager,
						// which is closed before push registration and the switch to Splash.
						Utils.saveInformation(user, preferences, this, dataManager, true, null);
						dataManager.close();

						PushUtils pushUtil = new PushUtils(this);
						pushUtil.register();

						Intent myIntent = new Intent(this, Splash.class);
						startActivity(myIntent);
						finish();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public View.OnClickListener getTopLeftListener() {
		return null;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_signin;
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.sign_in);
	}

}
