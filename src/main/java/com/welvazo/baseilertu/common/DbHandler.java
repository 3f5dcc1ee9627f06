/*
 * Opens the app's SQLite database through a single process-wide SQLiteOpenHelper and names the
 * five tables DataManager queries. onCreate builds the tables; onUpgrade and clearData drop all
 * five and rebuild them empty, so a version change discards all stored data. copyDB copies the
 * database file into the app's external files folder and reports the result with a toast.
 */
package com.welvazo.baseilertu.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DbHandler extends SQLiteOpenHelper {

	private final String TAG = "DbHandler";

	private static final String DB_NAME = "policeiludb";
	private static final int DB_VERSION = 1;
	private static DbHandler instance;

	public static final String TB_USER = "user";
	/**
	 * "group" is an SQL keyword, so the name is bracketed, and the constant is pasted into queries
	 * with the brackets.
	 */
	public static final String TB_GROUP = "[group]";
	public static final String TB_GROUP_USER = "group_user";
	public static final String TB_CONVERSATION = "conversation";
	public static final String TB_CHAT_MESSAGE = "chat_message";

	private DbHandler(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static DbHandler getInstance(Context context) {
		// Built on the application context, so the singleton holds no Activity.
		if (instance == null)
			instance = new DbHandler(context.getApplicationContext());

		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		Log.i(TAG, "onCreate");

		// A failing statement skips the remaining CREATEs and the error is only printed.
		try {
			// Only chat_message has a primary key; for the other tables DataManager's
			// select-before-insert keeps ids unique.
			String query = "CREATE TABLE IF NOT EXISTS " + TB_USER + " (id INTEGER, email TEXT, first_name TEXT, last_name TEXT, tel_no TEXT, is_active INT, user_type INT, image_url TEXT, image_path TEXT)";
			db.execSQL(query);

			query = "CREATE TABLE IF NOT EXISTS " + TB_GROUP + " (id INTEGER, group_name TEXT, group_type TEXT, total_member INT, image_url TEXT, image_path TEXT)";
			db.execSQL(query);

			query = "CREATE TABLE IF NOT EXISTS " + TB_GROUP_USER + " (group_id INTEGER, user_id INTEGER, FOREIGN KEY(group_id) REFERENCES " + TB_GROUP + "(id), FOREIGN KEY(user_id) REFERENCES " + TB_USER
					+ "(id))";
			db.execSQL(query);

			query = "CREATE TABLE IF NOT EXISTS " + TB_CONVERSATION + " (id INTEGER, conversation_type TEXT, total_new_message INT, last_message TEXT, last_recieved TEXT)";
			db.execSQL(query);

			// INTEGER PRIMARY KEY aliases the rowid, so an insert without id gets an assigned id
			// that saveMessage reads back.
			query = "CREATE TABLE IF NOT EXISTS " + TB_CHAT_MESSAGE
					+ " (id INTEGER PRIMARY KEY, message_id TEXT, conversation_id INTEGER, conversation_type TEXT, message_type TEXT, message_status INTEGER, message TEXT, image_url TEXT, image_path TEXT, sender_id INTEGER, send_time TEXT)";
			db.execSQL(query);

			Log.i(TAG, "DB created");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "onUpgrade");

		db.execSQL("DROP TABLE IF EXISTS " + TB_CONVERSATION);
		db.execSQL("DROP TABLE IF EXISTS " + TB_CHAT_MESSAGE);
		db.execSQL("DROP TABLE IF EXISTS " + TB_GROUP_USER);
		db.execSQL("DROP TABLE IF EXISTS " + TB_USER);
		db.execSQL("DROP TABLE IF EXISTS " + TB_GROUP);

		Log.i(TAG, "Tables deleted");

		onCreate(db);
	}

	/**
	 * Same drop-and-recreate as onUpgrade, run on demand against the writable database.
	 */
	public void clearData() {
		Log.i(TAG, "clearData");
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TB_CONVERSATION);
		db.execSQL("DROP TABLE IF EXISTS " + TB_CHAT_MESSAGE);
		db.execSQL("DROP TABLE IF EXISTS " + TB_GROUP_USER);
		db.execSQL("DROP TABLE IF EXISTS " + TB_USER);
		db.execSQL("DROP TABLE IF EXISTS " + TB_GROUP);

		Log.i(TAG, "Tables deleted");

		onCreate(db);
	}

	public static void copyDB(Context context) {
		try {
			File db = context.getDatabasePath(DbHandler.DB_NAME);

			FileInputStream input = new FileInputStream(db);

			// This replaces any earlier copy in the app's own folder on external storage.
			String path = context.getExternalFilesDir(null) + "/policeiludb.db";
			File f = new File(path);

			// An earlier copy is deleted before writing.
			if (f.exists())
				f.delete();

			OutputStream output = new FileOutputStream(path);

			byte[] buffer = new byte[1024];
			int length;

			// FileInputStream.read returns -1 at end of file, which ends the copy loop.
			while ((length = input.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}

			output.flush();
			output.close();
			input.close();

			// Toast.makeText needs a thread with a Looper, so copyDB is to be called from the main
			// thread.
			Toast.makeText(context, "Backup successful!", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "Error occurred! View stack trace for more details!", Toast.LENGTH_LONG).show();
		}
	}
}
