/*
 * Runs one HTTP call in the background and turns the reply into a T. onPreExecute clears the
 * static UIDialog.isCanceledLoading flag and can show a cancellable progress dialog whose cancel
 * sets that flag. doInBackground sends a POST when post data pairs are given and a GET otherwise.
 * It returns the raw text when T is String and a Jackson-mapped object for any other T. Every
 * return path first publishes progress, which dismisses the dialog on the main thread.
 */
package com.prinovex.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.prinovex.utils.UIDialog;

public class AsyncHttpTask< T > extends AsyncTask< Void, Object, T > {

	private String requestUrl;
	private Class< T > resultType;
	private String[] _postDataPair;
	private String _filepath;
	private Context _context;
	/**
	 * Each task's own progress dialog, which it dismisses when it publishes progress.
	 */
	private ProgressDialog dialog;
	public boolean bShowProgress = false;
	private String strMsg;

	public AsyncHttpTask(Context context, String reqUrl, Class< T > responseType, String msg, String filepath, String[] postDataPair, boolean bProgress) {
		_context = context;
		requestUrl = reqUrl;
		resultType = responseType;
		_filepath = filepath;
		_postDataPair = postDataPair;
		bShowProgress = bProgress;
		strMsg = msg;
	}

	/**
	 * No post data is stored here, so a task built this way always sends a GET, with "Loading..."
	 * as its message.
	 */
	public AsyncHttpTask(Context context, String reqUrl, Class< T > responseType, boolean bProgress) {
		_context = context;
		requestUrl = reqUrl;
		resultType = responseType;
		bShowProgress = bProgress;
		strMsg = "Loading...";

	}

	@Override
	public void onPreExecute() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		UIDialog.isCanceledLoading = false;

		if (bShowProgress) {
			dialog = ProgressDialog.show(_context, "", strMsg, true);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					UIDialog.isCanceledLoading = true;
					Log.e("", "AsyncHttpTask onCancel: ");
				}
			});
		}
	}

	@Override
	protected T doInBackground(Void... params) {

		T result = null;
		// Only spaces are encoded; "a b" becomes "a%20b".
		requestUrl = requestUrl.replace(" ", "%20");
		try {
			String type = resultType.getName();
			String response;
			if (_postDataPair != null) {
				response = Http.Post(requestUrl, _filepath, _postDataPair);
			} else {
				response = Http.Request(requestUrl);
			}

			// a cancelled load is dropped, except for house searches
			if (UIDialog.isCanceledLoading && (requestUrl.indexOf("search_house") <= 0)) {
				this.publishProgress(result);
				return result;
			}

			// An empty reply gives null rather than an empty T.
			if (response.length() == 0) {
				this.publishProgress(result);
				return null;
			}
			// Curly double quotes inside a text value become escaped plain ones, so the JSON stays
			// well formed and the text reads with plain quotes.
			response = response.replace("“", "\\\"").replace("”", "\\\"");
			Log.v("Exuro", response);
			if (result instanceof String) {
				result = (T) response;
			} else if (type.equals(String.class.getName())) {
				result = (T) response;
			} else {
				// Bad JSON or a network failure throws, is caught below, and leaves result null.
				result = Json.Deserialize(response, resultType);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.publishProgress(result);
		return result;
	}

	/**
	 * Any exception from dismiss is ignored, and the field is cleared so a second progress call
	 * does nothing.
	 */
	protected void onProgressUpdate(Object... values) {
		try {
			if (null != dialog) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Empty here, so the result reaches a caller only through an override of this method or
	 * AsyncTask.get().
	 */
	@Override
	protected void onPostExecute(T result) {

	}

}
