/*
 * Changes the signed-in user's password. changePassword checks the three fields locally and only
 * then sends an XML request with the old and new passwords. onRequestCompleted stores the password
 * from the reply in preferences and shows a dialog whose OK button closes the screen.
 */
package com.welvazo.baseilertu.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.BaseActivity;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ChangePassword extends BaseActivity implements AsyncListener {

	AlertDialog mAlertDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void changePassword(View view) {
		String currentPassword = ((EditText) findViewById(R.id.changepassword_txtCurrentPass)).getText().toString();
		String newPassword = ((EditText) findViewById(R.id.changepassword_txtNewPass)).getText().toString();
		String confirmPassword = ((EditText) findViewById(R.id.changepassword_txtConfirmPass)).getText().toString();
		
		
		// The checks run in order and only the first failure is shown: current empty, then new
		// empty, then mismatch; for example, current "a", new "b" and confirm "c" reports the
		// mismatch.
		if(currentPassword.equals("")) {
			Utils.alert(ChangePassword.this, getString(R.string.current_password_empty), mAlertDialog);
		} else if(newPassword.equals("")) {
			Utils.alert(ChangePassword.this, getString(R.string.new_password_empty), mAlertDialog);
		} else if(!newPassword.equals(confirmPassword)) {
			Utils.alert(ChangePassword.this, getString(R.string.confirm_password_mismatched), mAlertDialog);
		} else {
			String strXml = "";
			// The user id comes from preferences and falls back to 0 when none is stored.
			strXml += "\t<user id=\"" + preferences.getLong("pref_user_id", 0L) + "\">";
			strXml += "\t\t<changedPassword>";
			// Both passwords are escaped so characters such as < or & keep the XML well formed.
			strXml += "\t\t\t<newPassword>" + TextUtils.htmlEncode(newPassword) + "</newPassword>";
			strXml += "\t\t\t<oldPassword>" + TextUtils.htmlEncode(currentPassword) + "</oldPassword>";
			strXml += "\t\t</changedPassword>";
			strXml += "\t</user>";
			String msg = Utils.generateOldRequest("ilertu.user-password-change",
					ChangePassword.this, preferences, strXml);
			RequestTask task = new RequestTask(this, this);
			task.execute("https://rest.example/hybrid/user/password/change", msg);
		}
		
	}

	@Override
	protected int getLayoutId() {
		
		return R.layout.act_changepassword;
	}

	@Override
	protected String getActivityTitle() {
		
		return getString(R.string.change_password);
	}

	@Override
	public void onRequestCompleted(String result) {
		if (result != null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder;
			Document document;
			try {
				builder = factory.newDocumentBuilder();
				document = builder.parse(new InputSource(new StringReader(
						result)));
				// This reply marks a failure with an error element, unlike the errorDesc check on
				// the other screens in this package.
				if (document.getElementsByTagName("error").getLength() > 0) {
					Utils.alertError(ChangePassword.this, document,
							mAlertDialog);
				} else {
					NodeList listOfItems = document.getElementsByTagName("user");
					int totalElements = listOfItems.getLength();
					if (totalElements > 0) {		
						Element element = (Element)listOfItems.item(0);
						// Reads the first password child of the first user element; if that child
						// is absent the call throws, the outer catch logs it, and nothing is saved
						// or shown.
						String value = element.getElementsByTagName("password").item(0).getTextContent();
						SharedPreferences.Editor editor = preferences.edit();
						// Saves the value from the reply as pref_password, so the stored password
						// matches what the server returned.
						editor.putString("pref_password", value);
						// apply writes in the background and does not block the UI thread.
						editor.apply();
						// The dialog is not cancelable, so only OK closes it, and OK also finishes
						// the screen.
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								ChangePassword.this);
						alertDialogBuilder
								.setMessage(R.string.password_changed)
								.setCancelable(false)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
												ChangePassword.this.finish();
											}
										});

						mAlertDialog = alertDialogBuilder.create();
						mAlertDialog.show();
			        }

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
