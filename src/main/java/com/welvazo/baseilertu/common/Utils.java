/*
 * Shared helpers for the app's server calls and screens. generateRequest and generateOldRequest
 * fill XML request templates with the signed-in user's stored credentials, locale settings and the
 * device id from getDeviceId. sendRequest posts such a body and returns the reply text, and
 * callers check checkConnection before it. saveInformation stores the signed-in user's record and
 * preferences after login, including the pref_user_id that the sync code reads; the rest are small
 * intent, dialog, path and display helpers.
 */
package com.welvazo.baseilertu.common;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.welvazo.baseilertu.AppConstants;
import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.entity.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Utils {
	/**
	 * Fills Constants.MSG with the nine values in the order listed below. User name and password
	 * are HTML-encoded so characters such as & or < cannot break the XML; language and country
	 * fall back to en-US and TH when unset.
	 */
	public static String generateRequest(String method, Context context, SharedPreferences preferences, String datetime, String filter) {
		/*
		1. app id
		2. method
		3. device id
		4. username
		5. password
		6. language
		7. country 
		8. last updated date
		9. filter
		 */
		String msg =
				String.format(Constants.MSG, AppConstants.APP_ID, 
						method, Utils.getDeviceId(context),
						TextUtils.htmlEncode(preferences.getString("pref_user_name", "")),
						TextUtils.htmlEncode(preferences.getString("pref_password", "")),
						preferences.getString("pref_language", "en-US"),
						preferences.getString("pref_country", "TH"),
						datetime, filter);
		
		return msg;
	}
	
	/**
	 * Same fields for the older template, in its order: method, device id, user name, password,
	 * language, country, an empty string, app id, then filter.
	 */
	public static String generateOldRequest(String method, Context context, SharedPreferences preferences, String filter) {
		String msg =
				String.format(Constants.OLD_MSG, method, getDeviceId(context), 
						TextUtils.htmlEncode(preferences.getString("pref_user_name", "")),
						TextUtils.htmlEncode(preferences.getString("pref_password", "")),
						preferences.getString("pref_language", "en-US"),
						preferences.getString("pref_country", "TH"),
						"", AppConstants.APP_ID, filter);
		
		return msg;
	}

	/**
	 * Returns the DATA column of the first row, or null when the query gives no cursor or no rows;
	 * the cursor is closed either way.
	 */
	public static String getPathFromURI(Context context, Uri contentUri) {
		String path = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				path = cursor.getString(column_index);
			}
			cursor.close();
		}
		return path;
	}
	
	/**
	 * The dialog cannot be dismissed by back or outside taps; only OK closes it.
	 */
	public static void alert(Context context, String message, AlertDialog alert) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        alertDialogBuilder.create().show();
    }
	
	/**
	 * Shows only the first errorDesc, and nothing when the document has none.
	 */
	public static void alertError(Context context, Document document, AlertDialog alert) {
		NodeList listOfItems = document.getElementsByTagName("errorDesc");
		if (listOfItems.getLength() > 0) {
			String message = listOfItems.item(0).getTextContent();
			alert(context, message, alert);
		}
	}
	
	/**
	 * ACTION_CALL places the call directly instead of opening the dialer.
	 */
	public static void makeCall(Context context, String telNo) {
		Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + telNo));
		context.startActivity(intent);
	}
	
	public static void sendEmail(Context context,  String email) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.tell_a_friend_subject));
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.tell_a_friend_message));
		try {
			// If no activity can be started, the exception is caught and a toast is shown instead.
			context.startActivity(Intent.createChooser(intent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context, context.getString(R.string.no_email_client),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Returns true if Wi-Fi, mobile or the active network reports connected, checked in that
	 * order; false if none does, the service is missing or any call throws.
	 */
	public static boolean checkConnection(Context context) {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo info = null;
			if (connectivity != null) {
				// if wifi is enable
				info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (info != null && info.isConnected()) {
					return true;
				}

				// if 3G is enable
				info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (info != null && info.isConnected()) {
					return true;
				}

				info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					return true;
				}

				return false;
			} 
			else {
				return false;
			}
		} 
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * POSTs msg as text/xml and returns the reply, or null on any failure, which is logged.
	 * readLine drops line breaks, so a two-line reply comes back as one joined line.
	 */
	public static String sendRequest(String url, String msg) {
		String responseXML = null;
		URL aURL = null;
		try {
			// Create the connection to the servlet
			aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			HttpURLConnection httpConn = (HttpURLConnection) conn;

			// Write the XML request.
			byte[] requestXML = msg.getBytes();
			// Content-Length is the byte count of the encoded body, not its character count: a
			// Thai character takes three bytes in UTF-8.
			httpConn.setRequestProperty("Content-Length",
					String.valueOf(requestXML.length));
			httpConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			httpConn.setRequestMethod("POST");
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			OutputStream out = httpConn.getOutputStream();
			out.write(requestXML);
			out.close();
			InputStreamReader isr =	new InputStreamReader(httpConn.getInputStream());
			BufferedReader br = new BufferedReader(isr);
			String tempResponse = "";
			String temp;
			while ((temp = br.readLine()) != null) {
				tempResponse += temp;
			}
			responseXML = tempResponse;
			br.close();
			isr.close();
		} 
		catch (MalformedURLException mre) {
			Log.w("SendRequest",
					"Error in postRequest(): Secure Service Required");
		} 
		catch (Exception e) {
			Log.w("SendRequest", "Error in postRequest(): " + e.getMessage());
		}
		return responseXML;
	}
	
	/**
	 * Stores the signed-in user from the server's user element. On login the existing database is
	 * cleared first. The user is saved as UserType.Me, and id, name, password, phone and image URL
	 * go to preferences; then the profile picture is stored at 128x128 under a path built from the
	 * id and the URL's extension.
	 */
	public static void saveInformation(Element user, SharedPreferences preferences, Context context, 
			DataManager dataManager, boolean isLogin, Bitmap profilePicture) {
		
		SharedPreferences.Editor editor = preferences.edit();
		// delete old db database
		if (isLogin) {
			File dbFile = context.getDatabasePath("policeiludb");
	        if (dbFile.exists()) {
	        	DbHandler dbHandler;
	        	dbHandler = DbHandler.getInstance(context);
	        	dbHandler.clearData();
	        }
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		
		String imagesFolder = Utils.getInternalPath(context, "user_images");
		
        long userId = Long.parseLong(user.getAttribute("id"));
        String userName = user.getElementsByTagName("username").item(0).getTextContent();
        String firstName = user.getElementsByTagName("given").item(0).getTextContent();
        String lastName = user.getElementsByTagName("family").item(0).getTextContent();
        String password = user.getElementsByTagName("password").item(0).getTextContent();
        String telNo = user.getElementsByTagName("phone").item(0).getTextContent();
        String imageUrl = user.getElementsByTagName("sourceImageUrl").item(0).getTextContent();
        // imageResource
        String imgExtension = MimeTypeMap.getFileExtensionFromUrl(imageUrl);
        // Example: user 42 with an image URL ending in .png gives the images folder path plus
        // /42.png.
        String imagePath = imagesFolder + "/" + String.valueOf(userId) + "." + imgExtension;
        User u = new User(userId, userName, firstName, lastName, telNo, User.UserType.Me, 
        		true, imageUrl, imagePath);
        
        dataManager.saveUser(u);
        editor.putLong("pref_user_id", userId);
        editor.putString("pref_user_name", userName);
        editor.putString("pref_password", password);
        editor.putString("pref_user_tel_no", telNo);
        editor.putString("pref_user_image", imageUrl);
        editor.apply();
        
        // remove cache
        CacheUtils.removeBitmapFromMemCache("u_" + userId);
        if (profilePicture != null) {
        	Bitmap bitmap = ImageUtils.saveBitmap(profilePicture, 128, 128, imagePath);
        	CacheUtils.addBitmapToMemoryCache("u_" + userId, bitmap);
        }
        else {
			LoadImageTask task = new LoadImageTask();
			task.setPath(imagePath, 128, 128);
			task.setCacheKey("u_" + userId);
			task.execute(imageUrl);
        }
	}
	
	/**
	 * getDir creates the private folder if needed and returns it.
	 */
	public static String getInternalPath(Context context, String subFolder) {
		File directory = context
				.getApplicationContext().getDir(subFolder, Context.MODE_PRIVATE);
		return directory.getAbsolutePath();
	}
	
	/**
	 * With both names present this gives "First Last"; otherwise the plain concatenation returns
	 * whichever is set, or an empty string. Example: first Ann, last empty gives Ann.
	 */
	public static String getUserName(User user) {
		if (!user.getLastName().isEmpty()
				&& !user.getFirstName().isEmpty()) {
			return user.getFirstName() + " " + user.getLastName();
		}
		return user.getLastName() + user.getFirstName();
	}
	
	/**
	 * The badge text caps at 99+: 150 shows as 99+; zero or negative hides the view.
	 */
	public static void setNewNotification(TextView tv, int total) {
		if (total > 0) {
			String text = String.valueOf(total);
			if (total > 99)
				text = "99+";
			tv.setText(text);
			tv.setVisibility(View.VISIBLE);
		}
		else {
			tv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns an id kept in the pref_ilu preferences so later calls give the same value. The first
	 * call builds a UUID: most significant half from the Android ID's hash, least significant half
	 * from the device id hash shifted up 32 bits OR'd with the SIM serial hash kept to 32 bits. A
	 * null value becomes the text null through string concatenation.
	 */
	public static String getDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("pref_ilu", Context.MODE_PRIVATE);
        String uniqueID = preferences.getString("pref_device_id", null);
        if (uniqueID == null) {
	        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	        final String tmDevice, tmSerial, androidId;
	        tmDevice = "" + tm.getDeviceId();
	        tmSerial = "" + tm.getSimSerialNumber();
	        androidId = "" + Settings.Secure.getString(context.getContentResolver(),
	                Settings.Secure.ANDROID_ID);
	    
	        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
	        uniqueID = deviceUuid.toString();
	        SharedPreferences.Editor editor = preferences.edit();
	        editor.putString("pref_device_id", uniqueID);
	        editor.apply();
        }
        return uniqueID;
    }
}
