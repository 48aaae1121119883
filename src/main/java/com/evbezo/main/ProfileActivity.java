/*
 * Profile screen that fills its fields from the app's stored user info, lets the user pick an
 * avatar image and pull name and email from a Facebook login, and submits everything as a signup
 * request. Picking an avatar starts a content chooser that writes to a cache file whose Uri is
 * kept in tempFileUri; onActivityResult then shows that image, and doSignup later sends its path.
 * Facebook login opens a session, fetches the user and copies the fields through updateInfo.
 * Pressing done on the email field runs doSignup, which validates the fields and posts them
 * through SignUpProc, whose onProgressUpdate stores the returned user and login data.
 */
package com.evbezo.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinovex.data.SignupResult;
import com.prinovex.http.AsyncHttpTask;
import com.prinovex.utils.UIDialog;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.Builder;
import com.facebook.Session.OpenRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.evbezo.libs.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProfileActivity extends Activity implements OnClickListener {

	/**
	 * Request code that onActivityResult uses to tell the photo chooser's result apart from the
	 * Facebook session's.
	 */
	private static int MSG_CHOOSE_PHOTO = 0;
	public static int RETURN_FACEBOOK = 1;
	public static int RETURN_NONE = -1;

	/**
	 * Only its hashCode is used, as the name of the cache file for the picked avatar.
	 */
	private static final String TEMP_PHOTO_FILE = "avatar.jpg";
	/**
	 * Set when the chooser is launched; setAvatar displays it, and doSignup sends its path, or
	 * null if no photo was picked.
	 */
	private Uri tempFileUri;

	/**
	 * Read by SignUpProc on success to choose between marking the account as a Facebook login and
	 * saving the typed username and password.
	 */
	private boolean bFacebookLogin = false;

	/**
	 * onActivityResult forwards a result to the Facebook session only while this is
	 * RETURN_FACEBOOK, and then resets it to RETURN_NONE.
	 */
	public int returnType = RETURN_NONE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_account_setting);

		init();
	}

	private void init() {
		Button btn;
		ImageView img;
		TextView txt;

		img = (ImageView) findViewById(R.id.ivHome);
		img.setOnClickListener(this);

		btn = (Button) findViewById(R.id.btnDone);
		// The Done button is hidden; signup is triggered from the email field's keyboard action
		// instead.
		btn.setVisibility(View.GONE);

		txt = (TextView) findViewById(R.id.txtTop);
		txt.setText("Profile");

		initUI();

	}

	@Override
	public void onBackPressed() {

		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	@Override
	public void onClick(View v) {
		int nId = v.getId();

		if (nId == R.id.ivHome) {
			onBackPressed();
		}

		else if (nId == R.id.ivAvatar) {
			Intent pickPhoto = new Intent();
			pickPhoto.setType("image/*");
			// Asks the chooser to crop and to write the JPEG result to tempFileUri through
			// EXTRA_OUTPUT, so the image is read back from that file rather than from the returned
			// Intent.
			pickPhoto.putExtra("crop", "true");

			File cacheDir;
			// The external cache is used when external storage is mounted, otherwise the app's
			// internal cache.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED))
				cacheDir = getExternalCacheDir();
			else
				cacheDir = getCacheDir();

			if (!cacheDir.exists())
				cacheDir.mkdirs();

			// The file name is fixed, so each new pick overwrites the previous avatar file.
			File imgFile = new File(cacheDir, String.valueOf(TEMP_PHOTO_FILE
					.hashCode()));

			tempFileUri = Uri.fromFile(imgFile);

			pickPhoto.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
			pickPhoto.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());
			pickPhoto.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(pickPhoto, MSG_CHOOSE_PHOTO);
		}

		else if (nId == R.id.txtTerms) {
			Intent intent = new Intent(this, TermsActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}

		else if (nId == R.id.txtPrivacy) {
			Intent intent = new Intent(this, PrivacyActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}

		else if (nId == R.id.txtFacebook) {
			loginFacebook();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The photo result returns here on any result code; a cancelled pick leaves the current
		// avatar unchanged.
		if (requestCode == MSG_CHOOSE_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				setAvatar();
			}
			return;
		}

		if (returnType == RETURN_FACEBOOK) {
			if (resultCode == Activity.RESULT_OK) {
				returnType = RETURN_NONE;

				// Relies on openActiveSession having made the session active beforehand.
				Session.getActiveSession().onActivityResult(this, requestCode,
						resultCode, data);
			}
		}

	}

	private void initUI() {
		Drawable d;

		ImageView ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
		ivAvatar.setOnClickListener(this);
		// An empty avatar string skips loading and leaves the view as the layout defines it.
		if (ExuroMarketApp.getInstance().userInfo.avatar.length() != 0) {
			// Tries to get the image right away; when that yields null, GetImageTask loads it in
			// the background and hands the Drawable to handler.
			d = ExuroMarketApp.LoadImageFromWebOperations(
					ExuroMarketApp.getInstance().userInfo.avatar, true);

			if (d != null) {
				ivAvatar.setVisibility(View.VISIBLE);
				ivAvatar.setBackgroundDrawable(d);
			} else {
				ivAvatar.setBackgroundDrawable(null);
				new ExuroMarketApp.GetImageTask(
						ExuroMarketApp.getInstance().userInfo.avatar, 0,
						handler).execute();
			}
		}

		EditText edtUserName = (EditText) findViewById(R.id.edtUser);
		edtUserName.setText(ExuroMarketApp.getInstance().userInfo.username);

		EditText edtPassword = (EditText) findViewById(R.id.edtPassword);
		// The password comes from loadPassword, not from userInfo.
		edtPassword.setText(ExuroMarketApp.getInstance().loadPassword());

		EditText edtPhone = (EditText) findViewById(R.id.edtPhone);
		edtPhone.setText(ExuroMarketApp.getInstance().userInfo.phone);

		EditText edtEmail = (EditText) findViewById(R.id.edtEmail);
		edtEmail.setText(ExuroMarketApp.getInstance().userInfo.email);
		edtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Runs on the Done action or on any key-down event, such as Enter from a hardware
				// keyboard, so pressing Enter in the email field submits the form.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
					doSignup();
					handled = true;
				}
				return handled;
			}
		});

		EditText edtName = (EditText) findViewById(R.id.edtName);
		edtName.setText(ExuroMarketApp.getInstance().userInfo.fullname);

		TextView textTerms = (TextView) findViewById(R.id.txtTerms);
		textTerms.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		textTerms.setOnClickListener(this);

		TextView textPrivacy = (TextView) findViewById(R.id.txtPrivacy);
		textPrivacy.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		textPrivacy.setOnClickListener(this);

		TextView txtFacebook = (TextView) findViewById(R.id.txtFacebook);
		txtFacebook.setOnClickListener(this);
	}

	/**
	 * Receives the Drawable loaded by GetImageTask as msg.obj and sets it as the avatar
	 * background.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Drawable d = (Drawable) msg.obj;

			ImageView ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
			ivAvatar.setBackgroundDrawable(d);
		}
	};

	/**
	 * Requests only the email permission; once the session is open, a me-request fetches the user,
	 * and updateInfo copies the fields into the form.
	 */
	private void loginFacebook() {

		List<String> permissions = new ArrayList<String>();
		permissions.add("email");

		openActiveSession(ProfileActivity.this, true, new StatusCallback() {
			@Override
			public void call(Session session, SessionState state,
					Exception exception) {

				if (session.isOpened()) {
					Log.e("sessionopened", "true");

					Request.executeMeRequestAsync(session,
							new Request.GraphUserCallback() {

								@Override
								public void onCompleted(GraphUser user,
										Response response) {

									try {
										if (user != null) {
											ExuroMarketApp.g_facebookinfo
													.setfirst_name(user
															.getFirstName());
											ExuroMarketApp.g_facebookinfo
													.setlast_name(user
															.getLastName());
											ExuroMarketApp.g_facebookinfo
													.setid(user.getId());
											// A user with no email property gets an empty string
											// rather than null.
											ExuroMarketApp.g_facebookinfo
													.setemail(user
															.getProperty(
																	"email") == null ? ""
															: user.getProperty(
																	"email")
																	.toString());
											ExuroMarketApp.g_facebookinfo
													.setname(user.getName());
											updateInfo();

										}
									} catch (Exception e) {
										Log.e("facebookid",
												"exception onCompleted : " + e);
										e.printStackTrace();
									}
								}

							});
				}
			}
		}, permissions);

	}

	/**
	 * Builds a new session on each call and opens it for reading when it already holds a cached
	 * token or when login UI is allowed; loginFacebook passes true, so its session is always
	 * opened. The session is made active before opening so that onActivityResult can reach it
	 * through getActiveSession. Returns null when the session is not opened.
	 */
	private static Session openActiveSession(Activity activity,
			boolean allowLoginUI, StatusCallback callback,
			List<String> permissions) {
		OpenRequest openRequest = new OpenRequest(activity)
				.setPermissions(permissions).setCallback(callback);
		Session session = new Builder(activity).build();
		if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())
				|| allowLoginUI) {
			Session.setActiveSession(session);
			session.openForRead(openRequest);
			return session;
		}
		return null;
	}

	/**
	 * Fills the form from g_facebookinfo: the user name gets the full Facebook name, and the name
	 * field gets first plus last name. The phone field is cleared, so doSignup asks for a phone
	 * number before it can submit.
	 */
	public void updateInfo() {
		EditText edtUserName = (EditText) findViewById(R.id.edtUser);
		edtUserName.setText(ExuroMarketApp.g_facebookinfo.getname());

		EditText edtName = (EditText) findViewById(R.id.edtName);
		edtName.setText(ExuroMarketApp.g_facebookinfo.getfirst_name() + " "
				+ ExuroMarketApp.g_facebookinfo.getlast_name());

		EditText edtEmail = (EditText) findViewById(R.id.edtEmail);
		edtEmail.setText(ExuroMarketApp.g_facebookinfo.getemail());

		EditText edtPhone = (EditText) findViewById(R.id.edtPhone);
		edtPhone.setText("");

		bFacebookLogin = true;
	}

	/**
	 * Checks user name, password, full name, email and phone in that order; the first empty one
	 * shows an alert and stops. Otherwise it posts to the agency's apiurl followed by
	 * "?action=signup".
	 */
	public void doSignup() {

		this.bFacebookLogin = false;

		EditText edtUserName = (EditText) findViewById(R.id.edtUser);
		String username = edtUserName.getText().toString();
		if (username.length() == 0) {
			UIDialog.showAlert(ProfileActivity.this, "Signup",
					"Please enter your user name.");
			return;
		}

		EditText edtPassword = (EditText) findViewById(R.id.edtPassword);
		String password = edtPassword.getText().toString();
		if (password.length() == 0) {
			UIDialog.showAlert(ProfileActivity.this, "Signup",
					"Please enter password.");
			return;
		}

		EditText edtName = (EditText) findViewById(R.id.edtName);
		String name = edtName.getText().toString();
		if (name.length() == 0) {
			UIDialog.showAlert(ProfileActivity.this, "Signup",
					"Please enter your full name.");
			return;
		}

		EditText edtEmail = (EditText) findViewById(R.id.edtEmail);
		String email = edtEmail.getText().toString();
		if (email.length() == 0) {
			UIDialog.showAlert(ProfileActivity.this, "Signup",
					"Please enter your email.");
			return;
		}

		EditText edtPhone = (EditText) findViewById(R.id.edtPhone);
		String phone = edtPhone.getText().toString();
		if (phone.length() == 0) {
			UIDialog.showAlert(ProfileActivity.this, "Signup",
					"Please insert phone number.");
			return;
		}

		String url = String.format("%s?action=%s",
				ExuroMarketApp.getInstance().agencyInfo.apiurl, "signup");
		// Alternating key and value entries, starting with the app code.
		String[] param = new String[] { "appcode",
				ExuroMarketApp.getInstance().getVALUE_APP_CODE(), "username",
				username, "password", password, "email", email, "fullname",
				name, "phone", phone, };
		// With no picked photo, the path passed on is null.
		String avatarPath = tempFileUri == null ? null : tempFileUri.getPath();
		new SignUpProc(ProfileActivity.this, url, "Signing up...", avatarPath, param,
				true).execute();
	}

	public void setAvatar() {
		ImageView ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
		ivAvatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ivAvatar.setImageURI(tempFileUri);
	}

	/**
	 * Parses the response into SignupResult; the outcome is handled in onProgressUpdate, where
	 * progress[0] carries the parsed result, while onPostExecute only calls the superclass.
	 */
	private class SignUpProc extends AsyncHttpTask<SignupResult> {

		public SignUpProc(Context context, String reqUrl, String msg,
				String filepath, String[] postDataPair, boolean bProgress) {
			super(context, reqUrl, SignupResult.class, msg, filepath,
					postDataPair, bProgress);
		}

		@Override
		protected void onProgressUpdate(Object... progress) {
			super.onProgressUpdate(progress);
			SignupResult result = (SignupResult) progress[0];

			// A null result means no usable response; a status of "error" in any letter case shows
			// the server's msg, and any other status counts as success.
			if (result == null) {
				UIDialog.showAlert(ProfileActivity.this, "Error",
						"Signup Failed.");
			} else if (result.status.equalsIgnoreCase("error")) {
				UIDialog.showAlert(ProfileActivity.this, "Error", result.msg);
			} else {
				// On success, the returned user replaces the stored user info, and then
				// setLoginCount is called.
				ExuroMarketApp.getInstance().userInfo = result.userinfo;
				ExuroMarketApp.getInstance().setLoginCount();
				if (bFacebookLogin)
					ExuroMarketApp.getInstance().setFacebookLoginFlag(true);
				else {
					// For a non-Facebook signup, the username and password are reread from the
					// fields and saved with saveAccount.
					ExuroMarketApp.getInstance().setFacebookLoginFlag(false);
					EditText edtUserName = (EditText) findViewById(R.id.edtUser);
					String username = edtUserName.getText().toString();
					EditText edtPassword = (EditText) findViewById(R.id.edtPassword);
					String password = edtPassword.getText().toString();
					ExuroMarketApp.getInstance().saveAccount(username, password);
				}
			}
		}

		@Override
		protected void onPostExecute(SignupResult result) {
			super.onPostExecute(result);
		}
	}
}
