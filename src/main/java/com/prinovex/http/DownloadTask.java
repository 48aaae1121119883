/*
 * Downloads one URL or a list of URLs on a background thread into an Exuro folder at the root of
 * external storage. Each file is named from the last path segment of its URL. A file already
 * present with the length the server reports is not fetched again. Each finished or
 * already-present file publishes progress: the execute arguments in single mode, the list index in
 * list mode. setStop may be called from another thread; the volatile flag is read between
 * 1024-byte chunks, and stopping deletes the partial file and skips the rest of the list.
 */
package com.prinovex.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask extends AsyncTask<Integer, Integer, Void> {
	String downUrl = null;
	String[] listUrl = null;
	volatile boolean bStopFlag = false;
	Context context;

	public DownloadTask(Context context, String url) {
		this.context = context;
		downUrl = url;
	}

	public DownloadTask(Context context, String[] url) {
		this.context = context;
		listUrl = url;
	}

	public void setStop() {
		bStopFlag = true;
	}

	@Override
	protected void onPreExecute() {

	}

	public static String getFileNameFromUrl(String strUrl) {
		strUrl = strUrl.replace("%20", "");
		if (!strUrl.equals("")) {
			int nPos = strUrl.lastIndexOf('/');
			if (nPos != -1) {
				strUrl = strUrl.substring(nPos + 1);
			}
		}
		return strUrl;
	}

	@Override
	protected Void doInBackground(Integer... arg0) {
		try {
			if (downUrl != null) {
				URL url = new URL(downUrl);
				URLConnection connection = url.openConnection();
				connection.connect();
				// getContentLength is -1 when the server sends no length; no existing file has
				// that length, so the file is fetched again.
				int lengthOfFile = connection.getContentLength();
				Log.d("ANDRO_ASYNC", "Lenght of file: " + lengthOfFile);

				String sdPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath();

				File dir = new File(sdPath, "Exuro");
				// mkdir makes only the Exuro folder, so the external storage root must already
				// exist.
				if (!dir.exists())
					dir.mkdir();

				String filepath = getFileNameFromUrl(downUrl);
				File file = new File(dir, filepath);
				// skip the download when a file of the same size is already there
				if (file.exists() && file.length() == lengthOfFile) {
					publishProgress(arg0);
				} else {
					InputStream input = new BufferedInputStream(url.openStream());
					OutputStream output = new FileOutputStream(file.getPath());
					byte data[] = new byte[1024];

					long total = 0;
					int count = 0;
					while ((count = input.read(data)) != -1) {
						if (bStopFlag == true) {
							output.flush();
							output.close();
							input.close();
							file.delete();
							return null;
						}
						total += count;
						output.write(data, 0, count);
					}
					output.flush();
					output.close();
					input.close();

					publishProgress(arg0);
				}
			} else if (listUrl != null) {
				for (int i = 0; i < listUrl.length; i++) {
					URL url = new URL(listUrl[i]);
					URLConnection connection = url.openConnection();
					connection.connect();

					int lengthOfFile = connection.getContentLength();
					// Lengths of 0 or below skip the URL without publishing progress, which also
					// keeps the percentage below from dividing by zero.
					if (lengthOfFile <= 0) {
						System.out.print("invalid file length");
						continue;
					}
					Log.d("ANDRO_ASYNC", "Lenght of file: " + lengthOfFile);

					String sdPath = Environment.getExternalStorageDirectory()
							.getAbsolutePath();

					File dir = new File(sdPath, "Exuro");
					if (!dir.exists())
						dir.mkdir();

					String filepath = getFileNameFromUrl(listUrl[i]);
					File file = new File(dir, filepath);
					if (file.exists() && file.length() == lengthOfFile) {
						publishProgress(i);
					} else {
						InputStream input = new BufferedInputStream(
								url.openStream());
						OutputStream output = new FileOutputStream(
								file.getPath());
						byte data[] = new byte[1024];

						long total = 0;
						int count = 0;
						while ((count = input.read(data)) != -1) {
							if (bStopFlag == true) {
								output.flush();
								output.close();
								input.close();
								file.delete();
								return null;
							}
							total += count;
							Log.d("%Percentage%",
									"" + (int) ((total * 100) / lengthOfFile));
							output.write(data, 0, count);
						}
						output.flush();
						output.close();
						input.close();
						publishProgress(i);
					}
				}
			}
		} catch (Exception e) {
			// The one try covers the whole list, so an exception on one URL ends the ones after
			// it.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {

	}

	@Override
	protected void onPostExecute(Void arg0) {

	}
}
