/*
 * Collects a user name and password, or a Facebook login, and signs the user in against the
 * agency's API. Password login is checked locally and posted by LoginProc. On success the typed
 * credentials are saved through ExuroMarketApp.saveAccount before MainActivity replaces this
 * screen, and LandingActivity reads the same saved values for automatic login. Facebook login
 * opens a read session for email, fills the shared g_facebookinfo record from the Graph user and
 * hands off to FacebookLoginProc.
 */
package com.evbezo.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.prinovex.data.SignupResult;
import com.prinovex.http.AsyncHttpTask;
import com.prinovex.utils.UIDialog;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.evbezo.libs.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public class LoginActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.activity_login);

		init();
		printHashKey();
	}

	private void init() {
		ImageView ivHome = (ImageView) findViewById(R.id.ivHome);
		ivHome.setOnClickListener(this);

		ImageButton ibLogin = (ImageButton) findViewById(R.id.btnLogin);
		ibLogin.setOnClickListener(this);
		
		ImageButton ibFacebook = (ImageButton) findViewById(R.id.btnFacebook);
		ibFacebook.setOnClickListener(this);

		EditText edtUserName = (EditText) findViewById(R.id.edtUser);
		// The fields are prefilled from the saved account, so the last accepted credentials are
		// ready to submit again.
		edtUserName.setText(ExuroMarketApp.getInstance().loadUserName());

		EditText edtPassword = (EditText) findViewById(R.id.edtPassword);
		edtPassword.setText(ExuroMarketApp.getInstance().loadPassword());
	}

	@Override
	public void onBackPressed() {
		finish();
		// Uses the left slide pair, whereas forward navigation in these activities uses slide_in
		// and slide_out.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	@Override
	public void onClick(View v) {
		int nId = v.getId();
		if (nId == R.id.ivHome) {
			// The home image behaves exactly like the back key.
			onBackPressed();
		} else if (nId == R.id.btnLogin) {
			doLogin();
		} else if(nId == R.id.btnFacebook) {
			loginFacebook();
		}
	}

	private void doLogin() {

		EditText edtUserName = (EditText) findViewById(R.id.edtUser);
		String username = edtUserName.getText().toString();
		// The checks run in order and stop at the first empty field. For example, an empty name
		// with a filled password shows only the user name alert and sends nothing.
		if (username.length() == 0) {
			UIDialog.showAlert(LoginActivity.this, "Login", "Please enter your user name.");
			return;
		}

		EditText edtPassword = (EditText) findViewById(R.id.edtPassword);
		String password = edtPassword.getText().toString();
		if (password.length() == 0) {
			UIDialog.showAlert(LoginActivity.this, "Login", "Please enter password.");
			return;
		}

		// Uses the same endpoint as LandingActivity.doLogin, but with the typed values instead of
		// the stored ones.
		String url = String.format("%s?action=%s", ExuroMarketApp.getInstance().agencyInfo.apiurl, "login");
		String[] param = { 
				"username", username, 
				"password", password, 
				"appcode", ExuroMarketApp.getInstance().getVALUE_APP_CODE() };
		new LoginProc(this, url, "Loging in...", null, param, true).execute();
	}
	
	private void loginFacebook() {
        List<String> permissions = Arrays.asList("email");

        openActiveSession(LoginActivity.this, true, new Session.StatusCallback() {

            @Override
            public void call(Session session, SessionState state,Exception exception) {

                if (session.isOpened()) {
                    Log.e("sessionopened", "true");
                    if (ExuroMarketApp.bHasPublishPermission) {
                        ExuroMarketApp.shareFacebook();
                    }else{
                        // There is no bFacebookLoggedIn check here, unlike in LandingActivity, so
                        // each open-state callback without publish permission requests the
                        // profile.
                        Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

                                    @Override
                                    public void onCompleted(GraphUser user,Response response) {

                                        if (user != null) {
                                        	ExuroMarketApp.g_facebookinfo.setfirst_name(user.getFirstName());
                                        	ExuroMarketApp.g_facebookinfo.setlast_name(user.getLastName());
                                        	ExuroMarketApp.g_facebookinfo.setid(user.getId());
                                        	// A missing email property is replaced by a fixed
                                        	// fallback address, where LandingActivity stores an
                                        	// empty string.
                                        	ExuroMarketApp.g_facebookinfo.setemail(user.getProperty("email")==null?"contact@placeholder.example":user.getProperty("email").toString());
                                        	ExuroMarketApp.g_facebookinfo.setname(user.getName());                                            
            
                                            ExuroMarketApp.getInstance().FacebookLoginProc(LoginActivity.this);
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
	 * For each signing signature it takes the SHA digest, Base64-encodes it with the default flags
	 * (which end the text with a newline) and logs it at debug level. A missing package or
	 * algorithm is ignored and nothing is logged.
	 */
	public void printHashKey() {
	    try {
	        final String PACKAGE_NAME = getApplicationContext()
	                .getPackageName();
	        PackageInfo info = getPackageManager().getPackageInfo(PACKAGE_NAME,
	                PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            String hashKey = new String(Base64.encode(md.digest(), 0));
	            Log.d("TEMPTAGHASH KEY:", hashKey);
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	    } catch (NoSuchAlgorithmException e) {
	    }
	}
	
	private static Session openActiveSession(Activity activity,
            boolean allowLoginUI, Session.StatusCallback callback,
            List<String> permissions) {
        Session.OpenRequest openRequest = new Session.OpenRequest(activity)
                .setPermissions(permissions).setCallback(callback);
        Session session = new Session.Builder(activity).build();
        // && binds before ||, so when allowLoginUI is true, as it is when loginFacebook calls
        // this, the session is always made active and opened.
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
        
        // The null check skips forwarding when no session has been set as active.
        if(Session.getActiveSession() != null){
            Session session = Session.getActiveSession();
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }

	/**
	 * Handles the reply to the typed-credential login from doLogin.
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
				UIDialog.showAlert(LoginActivity.this, "Error", "Login Failed.");
			} else if (result.status.equalsIgnoreCase("error")) {
				UIDialog.showAlert(LoginActivity.this, "Error", result.msg);
			} else {
				ExuroMarketApp.getInstance().userInfo = result.userinfo;
				ExuroMarketApp.getInstance().setLoginCount();
				ExuroMarketApp.getInstance().setFacebookLoginFlag(false);
				
				// The credentials are read again from the fields when the reply arrives, not when
				// the request was sent, and they are saved only after the server accepts the
				// login.
				EditText edtUserName = (EditText) findViewById(R.id.edtUser);
				String username = edtUserName.getText().toString();
				
				EditText edtPassword = (EditText) findViewById(R.id.edtPassword);
				String password = edtPassword.getText().toString();
				
				ExuroMarketApp.getInstance().saveAccount(username, password);
				
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
				// Finishing first keeps this screen off the back stack under MainActivity.
				LoginActivity.this.finish();
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			}
		}

		/**
		 * The result is handled in onProgressUpdate; this override only passes it to the base
		 * class.
		 */
		@Override
		protected void onPostExecute(SignupResult result) {
			super.onPostExecute(result);
		}
	}
	
}
