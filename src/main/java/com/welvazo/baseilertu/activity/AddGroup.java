/*
 * Creates a group from a name and an optional picture. changeImage picks a temp file and offers
 * the image sources. onActivityResult sends a camera shot, or a gallery copy, to cropping in that
 * same file, then decodes the crop into mBitmap. addGroup encodes mBitmap as Base64 PNG inside an
 * XML request, and onRequestCompleted stores the returned group and closes the screen with
 * RESULT_OK.
 */
package com.welvazo.baseilertu.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.BaseActivity;
import com.welvazo.baseilertu.common.ImageUtils;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AddGroup extends BaseActivity implements AsyncListener{
	
	/**
	 * The picture to upload; it stays null until a crop finishes, and while it is null the request
	 * carries an empty imageSource.
	 */
	Bitmap mBitmap;
	ImageView mImageView;
	EditText mEditText;
	/**
	 * Shared target for the camera, the gallery copy and the crop, so each step reads what the
	 * step before it wrote.
	 */
	private File tempFile;
	AlertDialog mAlertDialog;

	@Override
	protected int getLayoutId() {
		return R.layout.act_addgroup;
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.add_group);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		mImageView = (ImageView)findViewById(R.id.addgroup_imageViewPhoto);
		mEditText = (EditText)findViewById(R.id.addgroup_txtGroupId);
		// Restoring the file matters because onActivityResult reads tempFile when a recreated
		// screen comes back from the camera.
		if (savedInstanceState != null) tempFile = (File) savedInstanceState.getSerializable("temp_file");
	}
	
	public void changeImage(View view) {
		
		// The file is chosen before the chooser opens because the camera writes to its Uri.
		tempFile = ImageUtils.getTempFile();
		Uri fileUri = Uri.fromFile(tempFile);
		ImageUtils.showImageOptions(AddGroup.this, mAlertDialog, fileUri);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera or crop screen may outlive this screen, so the file they write is kept.
		outState.putSerializable("temp_file", tempFile);
	}
	
	public void addGroup(View view) {
		
		String strBitmap = "";
		if (mBitmap != null) {
			try {
				ByteArrayOutputStream byteaOutputStream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 100 has no effect on the output.
				mBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteaOutputStream);
				byte[] byteaImage = byteaOutputStream.toByteArray();
				// Base64.DEFAULT inserts line breaks into the encoded text, and it goes into the
				// XML as is.
				strBitmap = Base64.encodeToString(byteaImage, Base64.DEFAULT);
			} catch (Exception ex) {
				ex.printStackTrace();
				// If encoding fails for any reason, the group is still sent, but with no image.
				strBitmap = "";
			}
		}
		// The name is escaped so characters such as < or & do not break the XML body.
		String message = "<groupname>" + TextUtils.htmlEncode(mEditText.getText().toString()) + "</groupname>";
		message += "\t\t<image>";
		message += "\t\t\t<imageSource>" + strBitmap + "</imageSource>";
		message += "\t\t</image>";
		message += "<grouptype>T</grouptype>";
		String msg = Utils.generateRequest("shoplomo.group-add",
				AddGroup.this, preferences, "", message);
		RequestTask task = new RequestTask(this, this);
		task.execute("https://rest.example/v3_shoplomo/group/add", msg);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		
		// Only a cancelled result is ignored, so a dismissed picker or camera leaves everything as
		// it was.
		if(resultCode != RESULT_CANCELED) {
	        switch(requestCode) {
	        case ImageUtils.PICK_FROM_CAMERA:
	        	// The camera has already written into tempFile, so the flow goes straight to
	        	// cropping.
	        	ImageUtils.cropImage(AddGroup.this, tempFile);
	        	break;
	        case ImageUtils.PICK_FROM_GALLERY:
	        	try {
		    		// Gallery content is opened through the content resolver and copied into
		    		// tempFile, so the crop works on a local file just as it does on the camera
		    		// path.
		    		InputStream is = getContentResolver().openInputStream(imageReturnedIntent.getData());          
		            if(is != null) {
		            	FileOutputStream fs = new FileOutputStream(tempFile);
						ImageUtils.copyStream(is, fs);
						fs.close();
						is.close();
						ImageUtils.cropImage(AddGroup.this, tempFile);
		            }
	        	} catch (Exception ex){
	        		ex.printStackTrace();
	        	}	        	
	        	break;
	        case ImageUtils.CROP_FROM_CAMERA:
	        	// Decodes the cropped file and shows it as is, and keeps the result of resizeImage
	        	// with 600 and 600 for upload.
	        	Bitmap photo = BitmapFactory.decodeFile(tempFile.getPath());
	            mImageView.setImageBitmap(photo);
	            mBitmap = ImageUtils.resizeImage(photo, 600, 600);
	            // The temp file is removed once its pixels are in memory.
	            if(tempFile.exists()) tempFile.delete();
	            break;
	        }

	    }
	}

	@Override
	public void onRequestCompleted(String result) {
		if (result != null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			Document document;
			try {
				builder = factory.newDocumentBuilder();
		        document = builder.parse(new InputSource(new StringReader(result)));
				if (document.getElementsByTagName("errorDesc").getLength() > 0) {
					Utils.alertError(AddGroup.this, document, mAlertDialog);
				} else {
					NodeList listOfItems = document.getElementsByTagName("V3group");
					int totalElements = listOfItems.getLength();
					// Only the first V3group is saved; if there is none, the screen stays open and
					// shows nothing.
					if (totalElements > 0) {		
						Element element = (Element)listOfItems.item(0);
						dataManager.saveGroup(element);
						Intent intent = new Intent();
						// RESULT_OK tells the opening screen that a group was added.
						setResult(RESULT_OK, intent);
						AddGroup.this.finish();
			        }
	
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
	}
	
	@Override
	public View.OnClickListener getTopLeftListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				AddGroup.this.finish();
			}
		};
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mAlertDialog != null) mAlertDialog.dismiss();
	}

}
