/*
 * Sends a password-reset request for the entered email and reports the outcome. resetPassword
 * assembles an XML message from the device id, app id, stored language and country and the escaped
 * email, then hands it to a RequestTask that calls back onRequestCompleted with the response text.
 * That callback parses the reply as XML, passes any error element to Utils.alertError, and
 * otherwise shows a confirmation dialog whose OK opens SignIn. The preferences field set in
 * onCreate is used by both steps.
 */
package com.welvazo.baseilertu.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.welvazo.baseilertu.common.GuestActivity;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ResetPassword extends GuestActivity implements
		AsyncListener {

	EditText txtEmail;
	AlertDialog mAlertDialog;
	SharedPreferences preferences;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Opens the same private preference file the sign-in screen uses; resetPassword later
        // reads the language and country from it, so this must run first.
        preferences = getSharedPreferences("pref_ilu", MODE_PRIVATE);
        txtEmail = (EditText)findViewById(R.id.forgotpassword_txtEmail);
     }
	
	/**
	 * Takes a View so it can serve as a click handler; the request is sent asynchronously and the
	 * reply arrives later in onRequestCompleted.
	 */
	public void resetPassword(View view) {
		String msg = "";
		msg += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		msg += "<lertParams type=\"ilertu.user-password-reset\">";
		msg += "	<common>";
		msg += "		<device>";
		msg += "			<deviceType>ad</deviceType>";
		msg += "			<deviceId>" + Utils.getDeviceId(this) + "</deviceId>";
		msg += "			<currentVersion>" + Constants.DEVICE_VERSION + "</currentVersion>";
		msg += "		</device>";
		msg += "		<authen/>";
		msg += "		<lastedUpdateDate/>";
		msg += "		<appId>" + AppConstants.APP_ID + "</appId>";
		// Falls back to en-US and TH when no preference has been stored.
		msg += "		<language>" + preferences.getString("pref_language", "en-US") + "</language>";
		msg += "		<country>" + preferences.getString("pref_country", "TH") + "</country>";
		msg += "	</common>";
		msg += "	<user>";
		msg += "		<authen>";
		// Escape user input so it cannot break the XML message
		msg += "			<email>" + TextUtils.htmlEncode(txtEmail.getText().toString()) + "</email>";
		msg += "		</authen>";
		msg += "		<idCard></idCard>";
		msg += "	</user>";
		msg += "</lertParams>";
		RequestTask task = new RequestTask(this, this);
		task.execute("https://api.example/hybrid/user/password/reset", msg);
	}

	@Override
	public void onRequestCompleted(String results) {
		// A null result skips all handling, so no dialog appears; a parse failure is only printed.
		if (results != null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(new InputSource(new StringReader(results)));

				// Check errors
				if (document.getElementsByTagName("error").getLength() > 0) {
					Utils.alertError(this, document, mAlertDialog);
				} else {
					// Cancel is disabled so the user can leave only through OK, which opens SignIn
					// without finishing this screen.
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setMessage(R.string.password_reset)
							.setCancelable(false)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											Intent intent = new Intent(ResetPassword.this, SignIn.class);
											startActivity(intent);
										}
									});
					mAlertDialog = alertDialogBuilder.create();
					mAlertDialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_resetpassword;
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.reset_password);
	}
}
