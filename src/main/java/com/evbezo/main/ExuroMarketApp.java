package com.evbezo.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.evbezo.libs.R;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.prinovex.constants.Constants;
import com.prinovex.data.AgencyInfo;
import com.prinovex.data.MortgageInfo;
import com.prinovex.data.Property;
import com.prinovex.data.SignupResult;
import com.prinovex.data.UserInfo;
import com.prinovex.fragments.SearchDetailFragment;
import com.prinovex.http.AsyncHttpTask;
import com.prinovex.http.DownloadTask;
import com.prinovex.http.Json;
import com.prinovex.listener.FaceBookInfo;
import com.prinovex.utils.GPSHandler;
import com.prinovex.utils.UIDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app singleton: the agency and the signed-in user, the saved account, flags and mortgage
 * scenarios (kept in SharedPreferences), the favourites, and the image cache in the "Exuro" folder
 * that DownloadTask fills.
 */
public class ExuroMarketApp extends Application {
	/**
	 * Set only in onCreate, so getInstance returns null until the Application object has been
	 * created.
	 */
	private static ExuroMarketApp instance;

	public static MortgageInfo curMortgage = null;
	public static FaceBookInfo g_facebookinfo = new FaceBookInfo();
	public static boolean bHasPublishPermission = false;

	public AgencyInfo agencyInfo;
	public UserInfo userInfo;
	public ArrayList<MortgageInfo> listMortgage = new ArrayList<MortgageInfo>();
	public ArrayList<Property> listFavorites = new ArrayList<Property>();
	public GPSHandler gpsHandler = new GPSHandler();
	public boolean bFacebookLoggedIn = false;

	private String VALUE_APP_CODE;
	private String fbApplicationId;
	private SharedPreferences prefs;

	public static ExuroMarketApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// All the account, flag and mortgage methods below read or write prefs, so none of them
		// may run before onCreate.
		prefs = getSharedPreferences("exuro", MODE_PRIVATE);
		try {
			// A missing key reads as "[]", so the first start gives an empty list. If the stored
			// text fails to deserialize, the exception is printed and the list stays empty.
			listMortgage.addAll(Arrays.asList(Json.Deserialize(prefs.getString("mortgages", "[]"), MortgageInfo[].class)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getVALUE_APP_CODE() {
		return VALUE_APP_CODE;
	}

	public void setVALUE_APP_CODE(String value) {
		VALUE_APP_CODE = value;
	}

	public void setFBApplicationId(String id) {
		fbApplicationId = id;
	}

	public void saveAccount(String username, String password) {
		prefs.edit().putString("username", username).putString("password", password).commit();
	}

	public String loadUserName() {
		return prefs.getString("username", "");
	}

	public String loadPassword() {
		return prefs.getString("password", "");
	}

	/**
	 * Counts the logins; once there has been one, the landing screen signs in again by itself.
	 */
	public void setLoginCount() {
		// Each call adds one. Nothing here lowers the count, so once it reaches 1 getAutoLoginFlag
		// stays true.
		prefs.edit().putInt("logincount", prefs.getInt("logincount", 0) + 1).commit();
	}

	public boolean getAutoLoginFlag() {
		return prefs.getInt("logincount", 0) > 0;
	}

	public void setFacebookLoginFlag(boolean bFacebook) {
		prefs.edit().putBoolean("facebooklogin", bFacebook).commit();
	}

	public boolean getFacebookLoginFlag() {
		return prefs.getBoolean("facebooklogin", false);
	}

	public void saveMortgage() {
		try {
			// Writes the whole list over the previous value. If serialization fails, the exception
			// is printed and the list stored earlier is kept.
			prefs.edit().putString("mortgages", Json.Serialize(listMortgage)).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The image of url from the download cache, or null when it has not been downloaded yet. Every
	 * caller reads the cache only (bFromCache true); GetImageTask fills it.
	 */
	public static Drawable LoadImageFromWebOperations(String url, boolean bFromCache) {
		// The file name must be built the same way DownloadTask names what it writes, or cached
		// images are never found.
		File file = new File(new File(Environment.getExternalStorageDirectory(), "Exuro"),
				DownloadTask.getFileNameFromUrl(url));
		// Returns null for a missing file or a directory, so no decode is attempted on them.
		return file.isFile() ? Drawable.createFromPath(file.getPath()) : null;
	}

	/**
	 * Downloads url into the cache, then posts a message to the handler with what = idx and obj =
	 * the image.
	 */
	public static class GetImageTask extends DownloadTask {
		private String url;
		private int idx;
		private Handler handler;

		public GetImageTask(String url, int idx, Handler handler) {
			// Uses instance as the context, so the Application must already exist.
			super(instance, url);
			this.url = url;
			this.idx = idx;
			this.handler = handler;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Reads the file on every progress report; obj is null while nothing is at the cache
			// path yet.
			handler.sendMessage(handler.obtainMessage(idx, LoadImageFromWebOperations(url, true)));
		}
	}

	/**
	 * Signs the Facebook profile in g_facebookinfo in to the agency server, then opens the main
	 * screen in place of the activity.
	 */
	public void FacebookLoginProc(final Activity activity) {
		// agencyInfo must already be loaded; the request goes to its apiurl.
		String url = String.format("%s?action=%s", agencyInfo.apiurl, "facebook_login");
		String[] param = { "appcode", getVALUE_APP_CODE(),
				"facebookid", g_facebookinfo.getid(),
				"username", g_facebookinfo.getname(),
				"fullname", g_facebookinfo.getfirst_name() + " " + g_facebookinfo.getlast_name(),
				"email", g_facebookinfo.getemail() };
		new AsyncHttpTask<SignupResult>(activity, url, SignupResult.class, "Loging in...", null, param, true) {
			@Override
			protected void onProgressUpdate(Object... objects) {
				super.onProgressUpdate(objects);

				SignupResult result = (SignupResult) objects[0];
				// A null result counts as a failed login. Any status other than "error", in any
				// case, counts as success.
				if (result == null) {
					UIDialog.showAlert(activity, "Error", "Login Failed.");
				} else if (result.status.equalsIgnoreCase("error")) {
					UIDialog.showAlert(activity, "Error", result.msg);
				} else {
					userInfo = result.userinfo;
					// The count and the Facebook flag make the landing screen sign in again
					// through Facebook on the next start.
					setLoginCount();
					setFacebookLoginFlag(true);
					bFacebookLoggedIn = true;

					// Finishing first keeps the sign-in screen out of the back stack behind the
					// main screen.
					activity.finish();
					activity.startActivity(new Intent(activity, MainActivity.class));
					activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				}
			}
		}.execute();
	}

	/**
	 * Posts params to the feed of the user named by its "to" entry, or to the signed-in user's own
	 * feed when there is none.
	 */
	public static void PublishToFeed(final Activity activity, Bundle params) {
		String to = params.getString("to");
		// With no "to" entry the post goes to "me", the signed-in user's own feed.
		new Request(Session.getActiveSession(), (to == null ? "me" : to) + "/feed", params, HttpMethod.POST,
				new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						Toast.makeText(activity, "Posted to Facebook.", Toast.LENGTH_SHORT).show();
					}
				}).executeAsync();
	}

	/**
	 * Posts the listing in SearchDetailFragment.property to the signed-in user's feed.
	 */
	public static void shareFacebook() {
		// Needs SearchDetailFragment.property and MainActivity.g_Instance to be set, and
		// agencyInfo to be loaded.
		Property property = SearchDetailFragment.property;
		Bundle params = new Bundle();
		params.putString("name", property.FullStreetAddress + ", " + property.City);
		params.putString("caption", instance.agencyInfo.appname);
		params.putString("description", String.format("%s\n%s\n",
				Constants.currencyFormat.format((long) property.ListPrice), MainActivity.app_link));
		params.putString("link", instance.agencyInfo.android_short_url.shorturl);
		PublishToFeed(MainActivity.g_Instance, params);
	}
}
