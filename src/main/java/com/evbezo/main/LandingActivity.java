/*
 * Shows the agency's branded landing screen and sends the user to sign-up, password login or
 * Facebook login. On creation it posts the app code to the agency service. The parsed agency
 * record is stored on the app singleton, fills in the name, subtitle and logo, and may then start
 * an automatic login. The logo comes from ExuroMarketApp.LoadImageFromWebOperations when that
 * returns a drawable; otherwise a background GetImageTask delivers it through handler. A
 * successful server login replaces this screen with MainActivity.
 */
package com.evbezo.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinovex.data.AgencyInfo;
import com.prinovex.data.AgencyInfoResult;
import com.prinovex.data.SignupResult;
import com.prinovex.http.AsyncHttpTask;
import com.prinovex.utils.UIDialog;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.evbezo.libs.R;

import java.util.ArrayList;
import java.util.List;

public class LandingActivity extends Activity implements View.OnClickListener {
	private TextView textName, textTitle;

	/**
	 * This handler is created on the thread that builds the activity, so handleMessage runs on the
	 * UI thread. It expects msg.obj to be the Drawable loaded by the GetImageTask that showInfo
	 * starts, and puts it into the thumbnail.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Drawable d = (Drawable) msg.obj;
			ImageView imgThumbnail = (ImageView) findViewById(R.id.ivThumb);
			imgThumbnail.setImageDrawable(d);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activity_landing);

		// init must run before loadAgency, because the agency callback calls showInfo, which
		// writes to the text fields that init looks up.
		init();
		loadAgency();
	}

	private void init() {
		textName = (TextView) findViewById(R.id.txtName);
		textTitle = (TextView) findViewById(R.id.txtTitle);
		ImageView ivCreate = (ImageView) findViewById(R.id.ivCreate);
		ivCreate.setOnClickListener(this);
		ImageView ivSignIn = (ImageView) findViewById(R.id.ivSignIn);
		ivSignIn.setOnClickListener(this);
		ImageButton btnFacebook = (ImageButton) findViewById(R.id.btnFacebook);
		btnFacebook.setOnClickListener(this);

		LinearLayout linearButtons = (LinearLayout) findViewById(R.id.linearButtons);
		// The button row starts hidden and showInfo reveals linearSign instead, yet btnSignIn and
		// btnSignUp still get listeners so onClick handles them whenever they are shown.
		linearButtons.setVisibility(View.GONE);

		Button btnSignin = (Button) findViewById(R.id.btnSignIn);
		btnSignin.setOnClickListener(this);

		Button btnSignup = (Button) findViewById(R.id.btnSignUp);
		btnSignup.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		// finish alone would only close this screen; System.exit(0) then ends the whole process,
		// which discards singleton state such as agencyInfo.
		finish();
		System.exit(0);
	}

	@Override
	public void onClick(View v) {
		int nId = v.getId();
		// The image and button versions of each action share one branch, so either view id opens
		// the same screen with the same slide animation.
		if (nId == R.id.ivCreate || nId == R.id.btnSignUp) {
			Intent intent = new Intent(this, SignUpActivity.class);
			intent.putExtra("type", "signup");
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		} else if (nId == R.id.ivSignIn || nId == R.id.btnSignIn) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		} else if (nId == R.id.btnFacebook) {
			loginFacebook();
		}
	}

	public void loadAgency() {
		String url = String.format("%s%s",
				"http://agency-service.example/rets-agency/mobile_service.php?action=", "getagency");
		// Parameters are laid out as alternating name and value entries; here only the app code is
		// sent.
		String[] param = { "appcode", ExuroMarketApp.getInstance().getVALUE_APP_CODE() };
		// No file path is given and the progress flag is true. The reply is handled in
		// LoadAgencyInfo.onProgressUpdate, which calls showInfo on success.
		new LoadAgencyInfo(this, url, "Loading...", null, param, true).execute();
	}

	private void showInfo() {
		// agencyInfo has just been set by LoadAgencyInfo, which is the only caller of showInfo.
		AgencyInfo agencyInfo = ExuroMarketApp.getInstance().agencyInfo;
		textName.setText(agencyInfo.appname);
		textTitle.setText(agencyInfo.subtitle);

		LinearLayout linearSign = (LinearLayout) findViewById(R.id.linearSign);
		linearSign.setVisibility(View.VISIBLE);

		ImageView imgThumbnail = (ImageView) findViewById(R.id.ivThumb);
		Drawable d = ExuroMarketApp.LoadImageFromWebOperations(agencyInfo.logo, true);
		// A non-null drawable is shown at once; otherwise the thumbnail is cleared and the image
		// is fetched by GetImageTask, whose result arrives through handler.
		if (d != null) {
			imgThumbnail.setVisibility(View.VISIBLE);
			imgThumbnail.setImageDrawable(d);
		} else {
			imgThumbnail.setImageDrawable(null);
			new ExuroMarketApp.GetImageTask(agencyInfo.logo, 0, handler).execute();
		}

		// Automatic login only runs once the agency data is known, because doLogin builds its URL
		// from agencyInfo.apiurl. The Facebook flag chooses between the Facebook flow and the
		// stored username and password.
		if (ExuroMarketApp.getInstance().getAutoLoginFlag()) {

			if (ExuroMarketApp.getInstance().getFacebookLoginFlag()) {
				loginFacebook();
			} else {
				doLogin();
			}
		}
	}

	private void doLogin() {
		String url = String.format("%s?action=%s", ExuroMarketApp.getInstance().agencyInfo.apiurl, "login");
		String[] param = { 
				"appcode", ExuroMarketApp.getInstance().getVALUE_APP_CODE(), 
				"username",	ExuroMarketApp.getInstance().loadUserName(), 
				"password",	ExuroMarketApp.getInstance().loadPassword() };
		// The credentials come from ExuroMarketApp's stored account, which LoginActivity saves
		// after its own successful login.
		new LoginProc(this, url, "Loging in...", null, param, true).execute();
	}

	private void loginFacebook() {
        List<String> permissions = new ArrayList<String>();
        permissions.add("email");

        openActiveSession(this, true, new Session.StatusCallback() {

            @Override
            public void call(Session session, SessionState state,Exception exception) {

                // Work is done only when the session is open; other states, including failures
                // passed in exception, are ignored.
                if (session.isOpened()) {
                    Log.e("sessionopened", "true");
                    // When publish permission is already granted, the open session is used to
                    // share instead of fetching the profile.
                    if (ExuroMarketApp.bHasPublishPermission) {
                        ExuroMarketApp.shareFacebook();
                    } else {
                    	// Returns early once the app records a Facebook login, so a later state
                    	// change on an open session does not fetch the profile and log in again.
                    	if (ExuroMarketApp.getInstance().bFacebookLoggedIn) {
                    		return;
                    	}
                        // Requests the current Graph user. The callback fills the shared
                        // g_facebookinfo record before FacebookLoginProc runs, so that call sees
                        // the new values.
                        Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

                                    @Override
                                    public void onCompleted(GraphUser user,Response response) {

                                        if (user != null) {
                                        	ExuroMarketApp.g_facebookinfo.setfirst_name(user.getFirstName());
                                        	ExuroMarketApp.g_facebookinfo.setlast_name(user.getLastName());
                                        	ExuroMarketApp.g_facebookinfo.setid(user.getId());
                                        	// A missing email property becomes an empty string,
                                        	// where LoginActivity stores a fixed fallback address
                                        	// instead.
                                        	ExuroMarketApp.g_facebookinfo.setemail(user.getProperty("email")==null?"":user.getProperty("email").toString());
                                        	ExuroMarketApp.g_facebookinfo.setname(user.getName());

                                            Log.e("facebookid", user.getId());                      
                                            Log.e("firstName", user.getFirstName());
                                            Log.e("lastName", user.getLastName());
                                                                                     
                                            ExuroMarketApp.getInstance().FacebookLoginProc(LandingActivity.this);
                                        }
                                    }
                                });
                    }
                }
            }
        },
                permissions);
    }
     
    /**
     * Builds a new session for the activity, makes it the active session and opens it for read
     * with the given permissions and callback.
     */
    private static Session openActiveSession(Activity activity,
            boolean allowLoginUI, Session.StatusCallback callback,
            List<String> permissions) {
        Session.OpenRequest openRequest = new Session.OpenRequest(activity)
                .setPermissions(permissions).setCallback(callback);
        Session session = new Session.Builder(activity).build();
        // Because && binds tighter than ||, the session opens when it has a cached token or when
        // allowLoginUI is true. The only call here passes true, so the session is opened every
        // time and null is never returned.
        if ((session != null) && session.getState().equals(SessionState.CREATED_TOKEN_LOADED)
                || (allowLoginUI)) {
            Session.setActiveSession(session);
            session.openForRead(openRequest);
            return session;
        }
        return null;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Session session = Session.getActiveSession();
        // Passes the activity result to the active session so the SDK can finish a login started
        // by openForRead.
        session.onActivityResult(this, requestCode, resultCode, data);

    }
    
	private class LoadAgencyInfo extends AsyncHttpTask<AgencyInfoResult> {

		public LoadAgencyInfo(Context context, String reqUrl, String msg,
				String filepath, String[] postDataPair, boolean bProgress) {
			super(context, reqUrl, AgencyInfoResult.class, msg,
					filepath, postDataPair, bProgress);
		}

		@Override
		protected void onProgressUpdate(Object... objects) {
			super.onProgressUpdate(objects);

			// The parsed result arrives as the first progress value. A null result is treated as a
			// connection failure and leaves the screen without agency data.
			AgencyInfoResult result = (AgencyInfoResult) objects[0];
			if (result == null) {
				UIDialog.showAlert(LandingActivity.this, "Error", "Server connection failed.");
			} else {
				// The result is stored on the singleton before showInfo runs, because showInfo
				// reads it from there and not from result.
				ExuroMarketApp.getInstance().agencyInfo = result.agency;
				showInfo();
			}
		}

		/**
		 * The result is handled in onProgressUpdate; this override only passes it to the base
		 * class.
		 */
		@Override
		protected void onPostExecute(AgencyInfoResult result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Handles the automatic login reply. Unlike LoginActivity's version it saves no account, since
	 * the credentials it sent came from that store.
	 */
	private class LoginProc extends AsyncHttpTask<SignupResult> {

		public LoginProc(Context context, String reqUrl, String msg, String filepath,
				String[] postDataPair, boolean bProgress) {
			super(context, reqUrl, SignupResult.class, msg, filepath, postDataPair, bProgress);
		}

		@Override
		protected void onProgressUpdate(Object... objects) {
			super.onProgressUpdate(objects);

			SignupResult result = (SignupResult) objects[0];
			if (result == null) {
				UIDialog.showAlert(LandingActivity.this, "Error", "Login Failed.");
			} else if (result.status.equalsIgnoreCase("error")) {
				UIDialog.showAlert(LandingActivity.this, "Error", result.msg);
			} else {
				ExuroMarketApp.getInstance().userInfo = result.userinfo;
				ExuroMarketApp.getInstance().setLoginCount();
				// Clearing the Facebook flag makes the next automatic login in showInfo use
				// password login.
				ExuroMarketApp.getInstance().setFacebookLoginFlag(false);

				Intent intent = new Intent(LandingActivity.this, MainActivity.class);
				// Finishing before starting MainActivity removes this screen from the back stack,
				// so pressing back in MainActivity does not return here.
				LandingActivity.this.finish();
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			}
		}

		@Override
		protected void onPostExecute(SignupResult result) {
			super.onPostExecute(result);
		}
	}
	
}
