/*
 * Sends a request to join a group by the name typed by the user and closes with result code 1419
 * once the reply carries no errorDesc element. The reply comes back to onRequestCompleted, which
 * parses it as XML with DOCTYPE declarations turned off where the parser allows. The top-left
 * button closes the screen with RESULT_CANCELED instead.
 */
package com.welvazo.baseilertu.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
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
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class JoinGroup extends BaseActivity implements AsyncListener {

	AlertDialog mAlertDialog;
	EditText mEditText;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEditText = (EditText) findViewById(R.id.joingroup_txtGroupId);
	}

	public void joinGroup(View view) {
		// The typed name is escaped before it goes into the XML, and the group type is always sent
		// as T.
		String content = ("<groupname>" + escapeXml(mEditText.getText()) + "</groupname>");
		content += "<grouptype>T</grouptype>";
		
		String msg = Utils.generateRequest("shoplomo.group-join", this, preferences, "", content);

		RequestTask task = new RequestTask(this, this);
		task.execute("https://api.example/v3_shoplomo/group/join", msg);

	}

	/** Escapes user-entered text so it can be placed inside the request XML. */
	private static String escapeXml(CharSequence text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	@Override
	public void onRequestCompleted(String results) {
		if (results != null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();

				InputSource inputSource = new InputSource(new StringReader(
						results));
				Document document = builder.parse(inputSource);
				// This screen checks for an errorDesc element, while the profile screen checks for
				// error.
				if (document.getElementsByTagName("errorDesc").getLength() > 0) {
					Utils.alertError(this, document, mAlertDialog);
				} else {
					Intent intent = new Intent();
					// The caller tells a successful join apart from the top-left cancel by this
					// code, 1419, rather than RESULT_OK.
					setResult(1419, intent);
					finish();
				}

			} catch (Exception e) {
				// A reply that cannot be parsed is only logged, and the screen stays open.
				e.printStackTrace();
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_joingroup;
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.join_group);
	}
	
	public View.OnClickListener getTopLeftListener(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		};
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismisses an error dialog this screen has shown when it is paused.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
	}

}
