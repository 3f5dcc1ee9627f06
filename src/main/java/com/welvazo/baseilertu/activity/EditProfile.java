/*
 * Shows and edits the signed-in user's profile: on start it requests the stored profile and fills
 * the form, and a button sends the edited fields back as an XML request. Both requests go through
 * RequestTask, and their replies come back to onRequestCompleted, which uses currentTask to decide
 * whether to fill the form or to save the result and close. A new photo comes from the camera or
 * the gallery, is cropped through tempFile, then shown rounded and kept in profilePicture for the
 * next update. The birthday field opens a date picker whose choice is written back as dd/MM/yyyy.
 */
package com.welvazo.baseilertu.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.BaseActivity;
import com.welvazo.baseilertu.common.ImageUtils;
import com.welvazo.baseilertu.common.LoadImageTask;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class EditProfile extends BaseActivity implements AsyncListener{
	
	Spinner spinnerGender;
	ImageView imgProfile;
	EditText txtBirthday;
	
	/**
	 * Value sent as the gender element: the chosen spinner entry's text, or "" while the first
	 * spinner entry is selected.
	 */
	String gender;
	/**
	 * Stays null until a cropped photo arrives; the update request uses it to choose between
	 * uploading an image and sending an empty one.
	 */
	Bitmap profilePicture = null;
	
	AlertDialog mAlertDialog;
	
	/**
	 * Starts at 0, the same value as GET_PROFILE, so the reply to the request made from onCreate
	 * is read as a profile load without this field being set; only updateProfile changes it.
	 */
	int currentTask;
	private static final int GET_PROFILE = 0;
	private static final int UPDATE_PROFILE = 1;
	ArrayAdapter<CharSequence> spinnerAdapter;
	
	/**
	 * The only id passed to showDialog; onCreateDialog builds a date picker without looking at the
	 * id.
	 */
	static final int DATE_DIALOG_ID = 0;
	
	/**
	 * One file shared by the camera, gallery copy and crop steps; it is saved in the instance
	 * state so a recreated screen still knows where the picture was written.
	 */
	private File tempFile;
	/**
	 * Date the picker opens on: today's date from onCreate until the user picks one; mMonth is
	 * zero-based as Calendar and DatePicker report it.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	 	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imgProfile = (ImageView) findViewById(R.id.profile_imageViewPhoto);
		// Restored before any result arrives, because onActivityResult reads tempFile for every
		// image step.
		if (savedInstanceState != null) tempFile = (File) savedInstanceState.getSerializable("temp_file");
		
		Bitmap icon = BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_camera);
		imgProfile.setImageDrawable(ImageUtils.getRoundedBitmap(this, icon));
		
		txtBirthday = (EditText) findViewById(R.id.profile_txtBirthday);
		
		spinnerGender = (Spinner) findViewById(R.id.profile_spinnerGender);
		spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.genders,
	            android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerGender.setAdapter(spinnerAdapter);
		
		spinnerGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// A restored spinner reports its selection while measuring, before its row exists.
				if (parent.getChildAt(0) != null) ((TextView) parent.getChildAt(0)).setTextSize(14);
				// The first spinner entry stands for "no gender", so it maps to an empty string.
				if (pos == 0) {
					gender = "";
				} else {
					gender = parent.getItemAtPosition(pos).toString();
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		
		final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
		txtBirthday.setHint(getString(R.string.birthday_hint));
		
		txtBirthday.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the touch still reach the field after the date dialog is
				// requested.
				v.performClick();
				showDialog(DATE_DIALOG_ID);
				return false;
			}
			
	    });
		
		// Runs with currentTask still 0, so the reply fills the form.
		getProfile();
	}
	
	public void signUp(View view){
		Intent intent = new Intent(EditProfile.this, MainTab.class);
		startActivity(intent);
	}
	
	public void changeImage(View view) {
		// A fresh temp file is made for each image change, and the camera is given its Uri as the
		// output target.
		tempFile = ImageUtils.getTempFile();
		Uri outputUri = Uri.fromFile(tempFile);
		ImageUtils.showImageOptions(this, mAlertDialog, outputUri);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera or crop screen may outlive this screen, so the file they write is kept.
		outState.putSerializable("temp_file", tempFile);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled camera, gallery or crop step leaves the current picture and tempFile
		// unchanged.
		if (resultCode == RESULT_CANCELED) {
			return;
		}

		switch (requestCode) {

		// picture taken with the camera
		case ImageUtils.PICK_FROM_CAMERA:
			// The camera has already written to tempFile, so cropping starts from that file.
			ImageUtils.cropImage(this, tempFile);
			break;
		// picture chosen from a file
		case ImageUtils.PICK_FROM_GALLERY:
			try {
				// The gallery returns a content Uri; its bytes are copied into tempFile so the
				// crop step reads the same file as after a camera shot. Any failure is only logged
				// and no crop starts.
				InputStream inputStream = getContentResolver().openInputStream(
						data.getData());
				if (inputStream != null) {
					FileOutputStream fileOutputStream = new FileOutputStream(
							tempFile);
					ImageUtils.copyStream(inputStream, fileOutputStream);
					fileOutputStream.close();
					inputStream.close();
					ImageUtils.cropImage(this, tempFile);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// cropped picture
		case ImageUtils.CROP_FROM_CAMERA:
			// The crop result is read from tempFile; the rounded copy is only for display, while
			// the 600 by 600 resize is what gets uploaded.
			Bitmap photo = BitmapFactory.decodeFile(tempFile.getPath());
	    	imgProfile.setImageDrawable(ImageUtils.getRoundedBitmap(this, photo));
			profilePicture = ImageUtils.resizeImage(photo, 600, 600);
			
			// The file is removed once decoded, so a later change needs a new temp file from
			// changeImage.
			if (tempFile.exists()) {
				tempFile.delete();
			}
			
			break;
		}
	}
	
	public void getProfile(){
		// The profile request carries no body content; the user comes from the stored preferences.
		String msg = Utils.generateOldRequest("ilertu.user-get", this, preferences, "");
		
		RequestTask task = new RequestTask(this, this);
		task.execute("https://api.example/hybrid/user/get", msg);
	}
	
	public void updateProfile(View view){
		String content = "";
    	
    	// The user id falls back to 0 if none is stored in the preferences.
    	content += "	<user id=\"" + preferences.getLong("pref_user_id", 0) + "\">";
    	content += "		<idCard></idCard>";
    	content += "		<name>";
    	content += "			<given>" + escapeXml(((EditText) findViewById(R.id.profile_txtFirstName)).getText()) + "</given>";
    	content += "			<family>" + escapeXml(((EditText) findViewById(R.id.profile_txtLastName)).getText()) + "</family>";
    	content += "		</name>";
    	content += "		<gender>" + gender + "</gender>";
    	content += "		<phone>" + escapeXml(((EditText) findViewById(R.id.profile_txtMobileNo)).getText()) + "</phone>";
    	content += "		<birthday>" + escapeXml(txtBirthday.getText()) + "</birthday>";
    	
    	// With a new photo the request carries it as Base64 PNG with postType 1; without one it
    	// sends an empty source with postType 2.
    	if (profilePicture != null) {
			String imgBase64 = "";
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				profilePicture.compress(Bitmap.CompressFormat.PNG, 100, baos);
				// If compressing throws, imgBase64 stays "" while postType 1 is still sent.
				imgBase64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
    		
    		content += "		<image>";
        	content += "			<imageSource>" + imgBase64 + "</imageSource>";
        	content += "			<postType>1</postType>";
        	content += "		</image>";
		}
    	else{
    		content += "		<image>";
        	content += "			<imageSource></imageSource>";
        	content += "			<postType>2</postType>";
        	content += "		</image>";
    	}
    	
    	content += "	</user>";
    	
		String msg = Utils.generateOldRequest("ilertu.user-update", this, preferences, content);
		
		RequestTask task = new RequestTask(this, this);
		// Set before execute so the reply is handled as an update.
		currentTask = UPDATE_PROFILE;
		task.execute("https://api.example/hybrid/user/update", msg);
	}

	/** Escapes user-entered text so it can be placed inside the request XML. */
	private static String escapeXml(CharSequence text) {
		// The ampersand is replaced first so the entities added by later replacements are not
		// escaped again; for example a<b&c becomes a&lt;b&amp;c.
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	@Override
	public void onRequestCompleted(String results) {
		
		if (results != null) {
			if (currentTask == GET_PROFILE || currentTask == UPDATE_PROFILE) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					// Rejects any DOCTYPE in the reply; if the parser lacks this feature, parsing
					// goes on without it.
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// feature not supported by this parser
				}
				try {
					DocumentBuilder builder = factory.newDocumentBuilder();
					
					InputSource inputSource = new InputSource(new StringReader(results));
                	Document document = builder.parse(inputSource);
                	// An error element anywhere in the reply is shown as an alert, and the form is
                	// left as it is.
                	if (document.getElementsByTagName("error").getLength() > 0) {
						Utils.alertError(this, document, mAlertDialog);
					}
					else{
						NodeList listOfItems = document.getElementsByTagName("user");
						int totalElements = listOfItems.getLength();
						if (totalElements > 0) {
							
							if (currentTask == GET_PROFILE) {
								// Only the birthday and image are read in their own try blocks; a
								// missing email, given, family, phone or gender tag throws, and
								// the outer catch skips the rest of the fields.
								Element userElement = (Element) listOfItems.item(0);
								String birthday = "";
								try{
									birthday = userElement.getElementsByTagName("birthday").item(0).getTextContent();
								}
								catch(Exception e){
									e.printStackTrace();
								}
								txtBirthday.setText(birthday);
								
								try {
									String imageUrl = userElement.getElementsByTagName("sourceImageUrl").item(0).getTextContent();
									// The image loads in the background and replaces the camera
									// icon only if a bitmap comes back.
									LoadImageTask loadImageTask = new LoadImageTask(){
								    	@Override
								    	public void onPostExecute(Bitmap result) {
								    		if (result != null) {
								    			imgProfile.setImageDrawable(ImageUtils.getRoundedBitmap(EditProfile.this, result));
											}
								    	}
								    };
								    loadImageTask.execute(imageUrl);
								}
								catch(Exception e){
									e.printStackTrace();
								}
								((EditText) findViewById(R.id.profile_txtEmail)).setText(userElement.getElementsByTagName("email").item(0).getTextContent());
								
								((EditText) findViewById(R.id.profile_txtFirstName)).setText(userElement.getElementsByTagName("given").item(0).getTextContent());
								
								((EditText) findViewById(R.id.profile_txtLastName)).setText(userElement.getElementsByTagName("family").item(0).getTextContent());
								((EditText) findViewById(R.id.profile_txtMobileNo)).setText(userElement.getElementsByTagName("phone").item(0).getTextContent());
								
								gender = userElement.getElementsByTagName("gender").item(0).getTextContent();
								// An empty gender selects the placeholder entry; otherwise the
								// entry whose text matches the server value is selected.
								if (gender == null || gender.equals("")) {
									spinnerGender.setSelection(0);
								}
								else{
									spinnerGender.setSelection(spinnerAdapter.getPosition(gender));
								}
							}
							else{
								Element userElement = (Element) listOfItems.item(0);
								// The reply's user element is saved together with the uploaded
								// bitmap, if any.
								Utils.saveInformation(userElement, preferences, this, dataManager, false, profilePicture);
								 
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
								// The dialog cannot be dismissed by going back, so the only way
								// out is OK, which closes the screen.
								alertDialogBuilder
									.setMessage(R.string.profile_updated)
									.setCancelable(false)
									.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											finish();
										}
									});
						
						 
								mAlertDialog = alertDialogBuilder.create();
								mAlertDialog.show();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_editprofile;
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.profile);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
    	DatePickerDialog datePickerDialog = new DatePickerDialog(this,
    	mDateSetListener, mYear, mMonth, mDay);

    	// Dates after today cannot be picked.
    	datePickerDialog.getDatePicker().setMaxDate((new Date()).getTime());

    	return datePickerDialog;
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener =
	    new DatePickerDialog.OnDateSetListener() {

	        public void onDateSet(DatePicker view, int year, 
	                              int monthOfYear, int dayOfMonth) {
	            // The picked date is kept so the dialog reopens on it, then shown in the field.
	            mYear = year;
	            mMonth = monthOfYear;
	            mDay = dayOfMonth;
	            updateDisplay();
	        }
	    };
	    
	/**
	 * The zero-based month is shifted by one; for example day 3, month 0, year 1990 gives
	 * 03/01/1990.
	 */
	private void updateDisplay() {
    	txtBirthday.setText(
            new StringBuilder()
                    .append(padZero(mDay)).append("/")
                    .append(padZero(mMonth + 1)).append("/")
                    .append(mYear));
	}
    
    /**
     * Pads one-character numbers only: 5 becomes 05, while 12 stays 12.
     */
    public String padZero(int num) {
    	if ((String.valueOf(num)).length() == 1) {
			return "0" + String.valueOf(num);
		}
    	return String.valueOf(num);
    }

	@Override
	public void onPause() {
		super.onPause();
		// Dismisses any error or success dialog this screen has shown when it is paused.
		if(mAlertDialog != null){
			mAlertDialog.dismiss();
		}
	}
	
}
