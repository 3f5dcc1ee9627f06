/*
 * Collects sign-up details from a form, builds an XML request from them and posts it through
 * RequestTask, then handles the XML reply in onRequestCompleted. The profile photo comes from a
 * gallery pick or a camera shot written to tempFile, which is cropped and decoded back into
 * profilePicture for signUp to base64-encode. The birthday comes from a date dialog whose values
 * are kept in mYear, mMonth and mDay and shown as dd/MM/yyyy. When the reply holds a user element,
 * the account is saved, push registration starts and MainTab opens.
 */
package com.welvazo.baseilertu.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvazo.baseilertu.AppConstants;
import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.DataManager;
import com.welvazo.baseilertu.common.GuestActivity;
import com.welvazo.baseilertu.common.ImageUtils;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.push.PushUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SignUp extends GuestActivity implements AsyncListener {

	SharedPreferences preferences;
	AlertDialog mAlertDialog;
	/**
	 * Empty when the first spinner row is chosen, otherwise that row's text; it is written into
	 * the request as is.
	 */
	String gender;
	/**
	 * The date the picker opens on: today until a date is picked, then the picked date. mMonth is
	 * zero-based, as in Calendar.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * Passed to showDialog; onCreateDialog builds the date picker without checking the id.
	 */
	private static final int DATE_DIALOG_ID = 0;

	ImageView imgProfile;
	EditText txtBirthday;
	Spinner spinnerGender;
	/**
	 * The resized crop result. It stays null until a crop completes, which makes signUp send
	 * postType 2 with an empty image source.
	 */
	Bitmap profilePicture = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same preferences file Splash reads; the request's language and country come from
		// here.
		preferences = getSharedPreferences("pref_ilu", MODE_PRIVATE);

		txtBirthday = (EditText) findViewById(R.id.signup_txtBirthday);
		imgProfile = (ImageView) findViewById(R.id.signup_imageViewPhoto);
		spinnerGender = (Spinner) findViewById(R.id.signup_spinnerGender);
		// Restoring tempFile lets a crop result that arrives after the screen is recreated still
		// find its file.
		if (savedInstanceState != null) tempFile = (File) savedInstanceState.getSerializable("temp_file");

		// Load default image from resource
		Bitmap cameraIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_camera);
		imgProfile.setImageDrawable(ImageUtils.getRoundedBitmap(SignUp.this, cameraIcon));

		// get the current date
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		// Until a date is picked, the field shows this hint and signUp sends an empty birthday.
		txtBirthday.setHint(getString(R.string.birthday_hint));
		// show the date picker when the birthday field is touched
		txtBirthday.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				// Android creates a managed dialog once through onCreateDialog and reuses it on
				// later calls with the same id.
				showDialog(DATE_DIALOG_ID);
				// Returning false lets the EditText still handle the touch itself.
				return false;
			}
		});

		spinnerGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// A restored spinner reports its selection while measuring, before its row exists.
				if (parent.getChildAt(0) != null) ((TextView) parent.getChildAt(0)).setTextSize(14f);

				// Position 0 counts as no choice.
				if (pos == 0) {
					gender = "";
				} else {
					gender = parent.getItemAtPosition(pos).toString();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
	}

	/**
	 * The View parameter lets this be bound as a click handler; it just delegates.
	 */
	public void signUp(View view) {
		signUp();
	}

	public void signUp() {
		String password = ((EditText) findViewById(R.id.signup_txtPassword)).getText().toString();
		String confirm = ((EditText) findViewById(R.id.signup_txtConfirmPassword)).getText().toString();

		// This is the only check made before sending; every other field goes as typed.
		if (!password.equals(confirm)) {
			Utils.alert(SignUp.this, getString(R.string.confirm_password_mismatched), mAlertDialog);
		} else {
			// Typed fields pass through TextUtils.htmlEncode, so characters such as < and & become
			// entities and the XML stays well formed.
			String msg = "";
			msg += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
			msg += "<lertParams type=\"ilertu.user-sign-up\">";
			msg += "	<common>";
			msg += "		<device>";
			msg += "			<deviceType>ad</deviceType>";
			msg += "			<deviceId>" + Utils.getDeviceId(SignUp.this) + "</deviceId>";
			msg += "			<currentVersion>" + Constants.DEVICE_VERSION + "</currentVersion>";
			msg += "		</device>";
			msg += "		<lastedUpdateDate/>";
			msg += "		<appId>" + AppConstants.APP_ID + "</appId>";
			// The defaults en-US and TH apply when no preference has been saved.
			msg += "		<language>" + preferences.getString("pref_language", "en-US") + "</language>";
			msg += "		<country>" + preferences.getString("pref_country", "TH") + "</country>";
			msg += "	</common>";
			msg += "	<user>";
			msg += "		<idCard></idCard>";
			msg += "		<name>";
			msg += "			<given>" + TextUtils.htmlEncode(((EditText) findViewById(R.id.signup_txtFirstName)).getText().toString()) + "</given>";
			msg += "			<family>" + TextUtils.htmlEncode(((EditText) findViewById(R.id.signup_txtLastName)).getText().toString()) + "</family>";
			msg += "		</name>";
			msg += "		<gender>" + gender + "</gender>";
			msg += "		<phone>" + TextUtils.htmlEncode(((EditText) findViewById(R.id.signup_txtMobileNo)).getText().toString()) + "</phone>";
			// This is the displayed dd/MM/yyyy text, or an empty string if no date was picked,
			// because the hint is not part of the text.
			msg += "		<birthday>" + TextUtils.htmlEncode(((EditText) findViewById(R.id.signup_txtBirthday)).getText().toString()) + "</birthday>";
			msg += "		<authen>";
			msg += "			<username>" + TextUtils.htmlEncode(((EditText) findViewById(R.id.signup_txtEmail)).getText().toString()) + "</username>";
			msg += "			<password>" + TextUtils.htmlEncode(password) + "</password>";
			msg += "		</authen>";
			if (profilePicture != null) {
				String imgBase64;
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value of 100 has no effect.
					profilePicture.compress(Bitmap.CompressFormat.PNG, 100, bytes);
					imgBase64 = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
				} catch(Exception ex) {
					ex.printStackTrace();
					imgBase64 = "";
				}
				msg += "		<image>";
				msg += "			<imageSource>" + imgBase64 + "</imageSource>";
				msg += "			<postType>1</postType>";
				msg += "		</image>";
			} else {
				msg += "		<image>";
				msg += "			<imageSource></imageSource>";
				msg += "			<postType>2</postType>"; // Default image
				msg += "		</image>";
			}
			msg += "	</user>";
			msg += "	</lertParams>";

			// The second this is the AsyncListener, so the reply arrives in onRequestCompleted.
			RequestTask task = new RequestTask(this, this);
			task.execute("https://api.example/hybrid/user/sign-up", msg);
		}
	}

	/**
	 * The file the camera or gallery image is written to before cropping; each changeImage
	 * replaces it with a new one.
	 */
	private File tempFile;

	public void changeImage(View view) {
		tempFile = ImageUtils.getTempFile();
		// The Uri goes to the image options so a camera shot can be written straight into
		// tempFile.
		Uri uri = Uri.fromFile(tempFile);
		ImageUtils.showImageOptions(this, mAlertDialog, uri);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera or crop screen may outlive this screen, so the file they write is kept.
		outState.putSerializable("temp_file", tempFile);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A gallery pick or a camera photo leads to a crop, and the crop's result is kept. Any
		// result other than canceled is handled.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
				case ImageUtils.PICK_FROM_GALLERY:
					try {
						// The picked content is copied into tempFile so the crop step can always
						// work on a file.
						InputStream inputStream = getContentResolver().openInputStream(data.getData());
						if (inputStream != null) {
							FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
							ImageUtils.copyStream(inputStream, fileOutputStream);
							fileOutputStream.close();
							inputStream.close();

							// Crop image
							ImageUtils.cropImage(this, tempFile);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case ImageUtils.PICK_FROM_CAMERA:
					// Crop image
					ImageUtils.cropImage(this, tempFile);
					break;
				case ImageUtils.CROP_FROM_CAMERA:
					// The crop wrote its output back into tempFile, which is decoded here.
					Bitmap photo = BitmapFactory.decodeFile(tempFile.getPath());

					imgProfile.setImageDrawable(ImageUtils.getRoundedBitmap(this, photo));

					// Resize image will be send
					profilePicture = ImageUtils.resizeImage(photo, 600, 600);

					// The file is removed once decoded; the next changeImage creates a new one.
					if (tempFile.exists()) {
						tempFile.delete();
					}
					break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		DatePickerDialog datePickerDialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
		// Capping at the current time stops a future birthday from being picked.
		datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
		return datePickerDialog;
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
		}
	};

	private void updateDisplay() {
		// For example, day 5, month index 2 and year 1990 give "05/03/1990"; one is added because
		// Calendar months start at 0.
		txtBirthday.setText(new StringBuilder().append(padZero(mDay)).append("/").append(padZero(mMonth + 1))
				.append("/").append(mYear));
	}

	/**
	 * Pads only one-character values: 7 gives "07" and 12 stays "12".
	 */
	public String padZero(int value) {
		if (String.valueOf(value).length() == 1) {
			return "0" + String.valueOf(value);
		} else {
			return String.valueOf(value);
		}
	}

	@Override
	public void onRequestCompleted(String results) {
		// A null reply is ignored and no message is shown.
		if (results != null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references in the reply are not expanded while it is parsed.
			factory.setExpandEntityReferences(false);
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(new InputSource(new StringReader(results)));
				// An error element anywhere in the reply takes precedence over any user element.
				if (document.getElementsByTagName("error").getLength() > 0) {
					// Show message error
					Utils.alertError(SignUp.this, document, mAlertDialog);
				} else {
					NodeList listOfItems = document.getElementsByTagName("user");
					int totalElements = listOfItems.getLength();
					// A reply with neither an error nor a user element does nothing.
					if (totalElements > 0) {
						Element user = (Element) listOfItems.item(0);
						// sign in with new account
						DataManager dataManager = new DataManager(this);
						// profilePicture is passed even when it is null.
						Utils.saveInformation(user, preferences, this, dataManager, true, profilePicture);
						dataManager.close();

						// Register notification
						PushUtils pushUtil = new PushUtils(this);
						pushUtil.register();

						// SignUp is not finished here, so it stays on the back stack behind
						// MainTab.
						Intent myIntent = new Intent(this, MainTab.class);
						startActivity(myIntent);
					}
				}
			} catch (Exception e) {
				// Parse and save failures are only logged, with no message to the user.
				e.printStackTrace();
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_signup;
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.sign_up);
	}
}
