/*
 * Collects sign-up details in a portrait form, optionally prefilled from a Facebook profile, and
 * posts them with an optional avatar image to the agency API's signup action. Taps on the home
 * icon, done button, avatar, terms, privacy and Facebook link all go through one onClick switch on
 * view id. Picking an avatar records a cache file Uri in tempFileUri, which setAvatar later uses
 * for the preview and doSignup uses as the upload path. The Facebook path fills the form from the
 * shared profile, sets bFacebookLogin and hands this activity to the app's Facebook login. On a
 * successful signup, SignUpProc reads that flag to decide whether to store the typed username and
 * password.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.prinovex.data.SignupResult;
import com.prinovex.http.AsyncHttpTask;
import com.prinovex.utils.UIDialog;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.evbezo.libs.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SignUpActivity extends Activity implements View.OnClickListener {

    /**
     * Set true by updateInfo and cleared at the start of each doSignup; read when a signup
     * succeeds to choose between setting the Facebook login flag and saving the typed credentials.
     */
    private boolean bFacebookLogin = false;

    /**
     * Request code for the image picker; onActivityResult tests it first, so a result with any
     * other request code falls through to the Facebook branch.
     */
    static private int MSG_CHOOSE_PHOTO = 0;        
    /**
     * Only its hashCode is used, as the cache file's name, so the file on disk is named by that
     * number rather than by this text.
     */
    private static final String TEMP_PHOTO_FILE = "avatar.jpg";
    /**
     * Set each time the avatar picker is opened, before any result comes back; doSignup sends its
     * path whenever it is non-null.
     */
    private Uri tempFileUri;

    /**
     * returnType marks a pending Facebook login so onActivityResult forwards the result to the
     * active Session; it goes back to RETURN_NONE once a RESULT_OK result has been forwarded.
     */
    public static int RETURN_FACEBOOK = 1;
    public static int RETURN_NONE = -1;
    public int returnType = RETURN_NONE;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_sign_up);
        
        // Must run after setContentView, because findViewById only finds views once the layout is
        // inflated.
        init();
    }
    
    @SuppressWarnings("deprecation")
    private void init(){
        ImageView ivHome = (ImageView)findViewById(R.id.ivHome);
        ivHome.setOnClickListener(this);

        Button btnSignUp = (Button)findViewById(R.id.btnDone);
        btnSignUp.setOnClickListener(this);

        initUI();
	}

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if(viewId == R.id.ivHome){
            onBackPressed();
		}else if(viewId == R.id.btnDone){
			doSignup();
		}
		else if (viewId == R.id.ivAvatar) {
			// Asks for any image type, with crop extras telling the picker to write a JPEG to a
			// file this activity chooses: the external cache when external storage is mounted,
			// otherwise the internal cache.
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.putExtra("crop", "true");
			File directory = null;
			if (android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				directory = getExternalCacheDir();
			} else {
				directory = getCacheDir();
			}

			// mkdirs creates the cache directory, along with any missing parents, if it is not
			// there yet.
			if (!directory.exists()) {
				directory.mkdirs();
			}
			File file = new File(directory, String.valueOf(TEMP_PHOTO_FILE
					.hashCode()));
			// Kept in a field because the picker's result intent is never read; setAvatar and
			// doSignup find the image only through this Uri.
			tempFileUri = Uri.fromFile(file);
			intent.putExtra("output", tempFileUri);
			intent.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, MSG_CHOOSE_PHOTO);
		}else if(viewId == R.id.txtTerms){
            Intent intent = new Intent(this, TermsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
        else if(viewId == R.id.txtPrivacy){
            Intent intent = new Intent(this, PrivacyActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }else if(viewId == R.id.txtFacebook){
            // Set before the login starts so the result that comes back through onActivityResult
            // is routed to the Facebook Session.
            returnType = RETURN_FACEBOOK;
            loginFacebook();
        }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Photo results are matched by request code first; any other result reaches the Session
        // only while a Facebook login is pending, and only when it is RESULT_OK, so any other
        // result leaves returnType set.
        if (requestCode == MSG_CHOOSE_PHOTO) {
            if (resultCode == RESULT_OK) {
                setAvatar();
            }
        }
        else if(returnType == RETURN_FACEBOOK){
            if (resultCode == RESULT_OK) {
                returnType = RETURN_NONE;
                Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
            }
        }
    }
	
    private void initUI(){
        ImageView ivAvatar = (ImageView)findViewById(R.id.ivAvatar);
        ivAvatar.setOnClickListener(this);

        EditText edtEmail = (EditText)findViewById(R.id.edtEmail);
        edtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the email keyboard, or any key-down event delivered with the action,
                // submits the form; returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    doSignup();
                    return true;
                }
                return false;
            }
        });

        TextView textTerms = (TextView)findViewById(R.id.txtTerms);
        // setPaintFlags replaces all paint flags with only the underline flag.
        textTerms.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        textTerms.setOnClickListener(this);

        TextView textPrivacy = (TextView)findViewById(R.id.txtPrivacy);
        textPrivacy.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        textPrivacy.setOnClickListener(this);

        TextView txtFacebook = (TextView)findViewById(R.id.txtFacebook);
        txtFacebook.setOnClickListener(this);
	}
    
    /**
     * Opens a new Session asking for the email permission; once it opens, a me-request fetches the
     * profile, and a non-null user is copied into the shared ExuroMarketApp.g_facebookinfo before
     * updateInfo fills the form from it.
     */
    private void loginFacebook(){
        List<String> permissions = new ArrayList<String>();
        permissions.add("email");

        openActiveSession(this, true, new Session.StatusCallback() {
            public void call(Session session, SessionState state, Exception exception) {
                // The callback can fire on several state changes; only an opened session triggers
                // the profile request.
                if (session.isOpened()) {
                    Log.e("sessionopened", "true");

                    Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            // If we have a successful login
                            if (user != null) {
                                ExuroMarketApp.g_facebookinfo.setfirst_name(user.getFirstName());
                                ExuroMarketApp.g_facebookinfo.setlast_name(user.getLastName());
                                ExuroMarketApp.g_facebookinfo.setid(user.getId());
                                ExuroMarketApp.g_facebookinfo.setemail(user.getProperty("email").toString());
                                ExuroMarketApp.g_facebookinfo.setname(user.getName());

                                Log.e("facebookid", user.getId());
                                Log.e("firstName", user.getFirstName());
                                Log.e("lastName", user.getLastName());
                                Log.e("email", user.getProperty("email").toString());

                                updateInfo();
                            }
                        }
                    });
                }
            }
        }, permissions);
    }

    /**
     * Builds a fresh Session instead of reusing the active one; with allowLoginUI true, as
     * loginFacebook passes, it is made active and opened for read, and null comes back only when
     * login UI is disallowed and no cached token was loaded.
     */
    private static Session openActiveSession(
            Activity activity,
            boolean allowLoginUI,
            Session.StatusCallback callback,
            List<String> permissions) {

        Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback);
        Session session = new Session.Builder(activity).build();
        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
            Session.setActiveSession(session);
            session.openForRead(openRequest);
            return session;
        }
        return null;
    }    
    
    /**
     * Copies the shared profile into the form, joining first and last names with one space (first
     * "A", last "B" gives "A B"), and empties the phone field, so doSignup rejects the form until
     * a phone number is typed.
     */
    public void updateInfo(){
        EditText edtUserName = (EditText)findViewById(R.id.edtUser);
        edtUserName.setText(ExuroMarketApp.g_facebookinfo.getname());

        EditText edtName = (EditText)findViewById(R.id.edtName);
        edtName.setText(ExuroMarketApp.g_facebookinfo.getfirst_name() + " " + ExuroMarketApp.g_facebookinfo.getlast_name());

        EditText edtEmail = (EditText)findViewById(R.id.edtEmail);
        edtEmail.setText(ExuroMarketApp.g_facebookinfo.getemail());

        EditText edtPhone = (EditText)findViewById(R.id.edtPhone);
        edtPhone.setText("");

        bFacebookLogin = true;
        // The flag is set before FacebookLoginProc runs, so it is already true for anything that
        // call triggers.
        ExuroMarketApp.getInstance().FacebookLoginProc(this);
    }
    
    /**
     * Checks username, password, full name, email and phone in that order; the first empty field
     * raises its alert and stops, so only one message shows at a time. Lengths are not trimmed, so
     * spaces alone pass.
     */
    public void doSignup(){	
        bFacebookLogin = false;
        EditText edtUserName = (EditText)findViewById(R.id.edtUser);
        String username = edtUserName.getText().toString();
        if(username.length() == 0){
            UIDialog.showAlert(this, "Signup", "Please enter your user name.");
            return;
        }

        EditText edtPassword = (EditText)findViewById(R.id.edtPassword);
        String password = edtPassword.getText().toString();
        if(password.length() == 0){
            UIDialog.showAlert(this, "Signup", "Please enter password.");
            return;
        }

        EditText edtName = (EditText)findViewById(R.id.edtName);
        String name = edtName.getText().toString();
        if(name.length() == 0){
            UIDialog.showAlert(this, "Signup", "Please enter your full name.");
            return;
        }

        EditText edtEmail = (EditText)findViewById(R.id.edtEmail);
        String email = edtEmail.getText().toString();
        if(email.length() == 0){
            UIDialog.showAlert(this, "Signup", "Please enter your email.");
            return;
        }

        EditText edtPhone = (EditText)findViewById(R.id.edtPhone);
        String phone = edtPhone.getText().toString();
        if(phone.length() == 0){
            UIDialog.showAlert(this, "Signup", "Please insert phone number.");
            return;
        }

        // For an apiurl X the request goes to X?action=signup.
        String url = String.format("%s?action=%s", ExuroMarketApp.getInstance().agencyInfo.apiurl, "signup");
        // Alternating names and values: each field name is followed by its value.
        String[] param = {
                "appcode", ExuroMarketApp.getInstance().getVALUE_APP_CODE(),
                "username", username,
                "password", password,
                "email", email,
                "fullname", name,
                "phone", phone
        };

        // The avatar path is included only once the picker has been opened; otherwise null goes as
        // the file.
        String filePath = null;
        if(tempFileUri != null)
            filePath = tempFileUri.getPath();

        // The request runs asynchronously; its outcome is handled in SignUpProc.onProgressUpdate,
        // not here.
        SignUpProc task = new SignUpProc(SignUpActivity.this, url, "Signing up...", filePath, param, true);
        task.execute();
    }
    
    /**
     * Parses the response into SignupResult and handles it in onProgressUpdate, which reads the
     * parsed result from the first progress value; onPostExecute adds nothing to the base class.
     */
    private class SignUpProc extends AsyncHttpTask<SignupResult> {

        public SignUpProc(Context context, String reqUrl, String msg, String filepath, String[] postDataPair, boolean bProgress) {
            super(context, reqUrl, SignupResult.class, msg, filepath, postDataPair, bProgress);
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);

            SignupResult res = (SignupResult)values[0];

            if (res == null) {
                UIDialog.showAlert(SignUpActivity.this, "Error", "Signup Failed.");
            }
            else {
                // The status is compared case-insensitively, so "Error" or "ERROR" shows the
                // server's msg; any other status counts as success.
                if(res.status.equalsIgnoreCase("error")){
                    UIDialog.showAlert(SignUpActivity.this, "Error", res.msg);
                }
                else{
                    // On success the returned userinfo becomes the app-wide user and the login
                    // count is updated before the Facebook flag is chosen.
                    ExuroMarketApp.getInstance().userInfo = res.userinfo;
                    ExuroMarketApp.getInstance().setLoginCount();

                    if(bFacebookLogin)
                        ExuroMarketApp.getInstance().setFacebookLoginFlag(true);
                    else{
                        ExuroMarketApp.getInstance().setFacebookLoginFlag(false);

                        // Username and password are read back from the form fields for
                        // saveAccount.
                        EditText edtUserName = (EditText)findViewById(R.id.edtUser);
                        String username = edtUserName.getText().toString();

                        EditText edtPassword = (EditText)findViewById(R.id.edtPassword);
                        String password = edtPassword.getText().toString();
                        ExuroMarketApp.getInstance().saveAccount(username, password);
                    }

                    Intent intent = new Intent(SignUpActivity.this, MainActivity.class);
                    intent.putExtra("type", "signup");
                    // finish runs before startActivity so this screen leaves the back stack;
                    // MainActivity receives type set to signup.
                    finish();
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
            }

        }

        @Override
        protected void onPostExecute(SignupResult res) {
            super.onPostExecute(res);
        }
    }
    
    /**
     * Created as a field, so it is bound to the thread that builds the activity; it expects
     * msg.obj to be a Drawable and sets it as the avatar background.
     */
    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Drawable avatar = (Drawable) msg.obj;
            ImageView ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
            ivAvatar.setBackgroundDrawable(avatar);
        }
    };
    
    /**
     * Loads the image straight from the cache file through tempFileUri, fitted inside the view;
     * called only after the picker returns RESULT_OK.
     */
    public void setAvatar(){
        ImageView ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
        ivAvatar.setScaleType(ScaleType.FIT_CENTER);
        ivAvatar.setImageURI(tempFileUri);
    }

}
