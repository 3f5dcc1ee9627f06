/*
 * Runs one request off the main thread. onPreExecute may show a blocking progress dialog, and
 * doInBackground posts params[1] to the URL in params[0] through Utils when a connection exists.
 * onPostExecute then closes the dialog and passes the result to the listener.
 */
package com.welvazo.baseilertu.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.welvazo.baseilertu.R;

/**
 * Posts an XML message (execute(url, msg)) and hands the reply, or null when it could not be had,
 * to the listener on the main thread.
 */
public class RequestTask extends AsyncTask<String, Void, String> {
	private Context context;
	private AsyncListener listener;
	private boolean showProgressDialog = true;
	private ProgressDialog progressDialog;

	public RequestTask(Context context, AsyncListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void setShowProgressDialog(boolean showProgressDialog) {
		this.showProgressDialog = showProgressDialog;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Only an Activity can host a dialog; the false argument keeps the user from cancelling
		// it.
		if (showProgressDialog && context instanceof Activity) {
			progressDialog = ProgressDialog.show(context, null, context.getString(R.string.loading), true, false);
		}
	}

	@Override
	protected String doInBackground(String... params) {
		// With no connection, the listener gets null and no request is sent.
		if (!Utils.checkConnection(context)) {
			return null;
		}
		return Utils.sendRequest(params[0], params[1]);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (progressDialog != null && progressDialog.isShowing()) {
			// Guarded because the screen may have gone away while the request ran.
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (listener != null) {
			listener.onRequestCompleted(result);
		}
	}
}
