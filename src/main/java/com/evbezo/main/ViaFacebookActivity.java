/*
 * Lists the user's Facebook friends and posts an invite to the feed of the friend chosen. onStart
 * either loads friends from an open Session or starts a login behind a progress dialog; the login
 * callback loads friends once the session is open, or finishes the screen if it closes. Friends
 * arrive asynchronously into _users, which ListAdapter reads on every row bind. Each row's invite
 * button builds feed parameters from the shared profile and agency info and hands them to
 * ExuroMarketApp.PublishToFeed.
 */
package com.evbezo.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Request.GraphUserListCallback;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.OpenRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.evbezo.libs.R;

import java.util.ArrayList;
import java.util.List;

public class ViaFacebookActivity extends Activity implements View.OnClickListener {
	/**
	 * Progress dialog shown during login; the login callback, loadFriends and getView each dismiss
	 * it after a null check.
	 */
	private Dialog dialog;
	private LayoutInflater li;
	private ListAdapter adapter;
    /**
     * Null until the friends request completes; getCount treats null as an empty list.
     */
    private List<GraphUser> _users = null;
	/**
	 * First line of the invite description, followed by MainActivity.app_link.
	 */
	private String mMessage = "I'd like to invite you to find your dream home.";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.send_via_facebook);

        initUIComponents();
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs on every start, so coming back to this screen requests friends again whenever a
		// session is open.
		if (Session.getActiveSession() != null && !Session.getActiveSession().isClosed()) {
			loadFriends();
        } else {
        	loginFacebook();
        }
	}
	
	private void loginFacebook(){
		dialog = ProgressDialog.show(this, "", "Loading...");
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
		
		List<String> permissions = new ArrayList<String>();
        permissions.add("email");

        openActiveSession(this, true, new Session.StatusCallback() {
            public void call(Session session, SessionState state, Exception exception) {
                // An opened session drops the dialog and loads friends; any other state only
                // dismisses the dialog, and a closed state also finishes the screen.
                if (session.isOpened()) {
                    Log.e("session opened", "true");
                    
                    if(dialog != null){
                    	dialog.dismiss();
            	        dialog.cancel();
            	        dialog = null;
                    }
                    
                    loadFriends();
                } 
                else{
                	if(dialog != null){
                		dialog.dismiss();
                	}
                	
                	if(state.isClosed()){
                		finish();
                	}
                }
            }
        }, permissions);
	}
	
	/**
	 * Builds a fresh Session each time; with allowLoginUI true it is made active and opened for
	 * read, otherwise only when a cached token was loaded.
	 */
	private static Session openActiveSession(Activity activity, boolean allowLoginUI,
            StatusCallback callback, List<String> permissions) {
        OpenRequest openRequest = new OpenRequest(activity).setPermissions(permissions).setCallback(callback);
        Session session = new Session.Builder(activity).build();
        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
            Session.setActiveSession(session);
            session.openForRead(openRequest);
            return session;
        }
        return null;
    }
	
	private void loadFriends(){
		if(dialog != null){
        	dialog.dismiss();
        }
		
		Session session = Session.getActiveSession();
        if (session.isOpened()) {
	        Request friendRequest = Request.newMyFriendsRequest(session, new GraphUserListCallback() {
				@Override
				public void onCompleted(List<GraphUser> users, Response response) {
					// The list is replaced as a whole by the response, then the adapter is told to
					// redraw.
					_users = users;
    				adapter.notifyDataSetChanged();
				}
	        });
	        Bundle params = new Bundle();
	        // Only id, name and photo are requested for each friend.
	        params.putString("fields", "id,name,photo");
	        friendRequest.setParameters(params);
	        friendRequest.executeAsync();
        }
	}
	
	public void initUIComponents() {
    	ImageView ivHome = (ImageView)findViewById(R.id.ivToMain);
    	ivHome.setOnClickListener(this);
    	
    	TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
    	txtTitle.setText("Invite via Facebook");
    	
    	li =(LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	adapter = new ListAdapter();
	    ListView mlv = (ListView) findViewById(R.id.listFriends);
	    mlv.setAdapter(adapter);
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Every result goes to the active Session, which completes the login started in
	    // loginFacebook.
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		int vid = v.getId();
    	if(vid == R.id.ivToMain){
    		onBackPressed();
    	}
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}
	
	public class ListAdapter extends BaseAdapter{
		@Override 
	    public int getCount() { 
	    	return _users == null ? 0 : _users.size(); 
	    } 
	    
	    @Override 
	    public Object getItem(int position) {
	    	return null; 
	    } 
	
	    @Override 
	    public long getItemId(int position) {
	    	return 0; 
	    } 
	    
	    @Override 
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	LinearLayout barView = null;
	    	if(convertView == null){
	    		// Inflates a row only when there is no recycled view; the dialog is dismissed only
	    		// when a row is reused.
	    		barView = (LinearLayout) li.inflate(R.layout.contact_list_item, null);
	    	}
	    	else{
	    		barView = (LinearLayout)convertView;
	    		
	    		if(dialog != null){
	            	dialog.dismiss();
	            }
	    	}
	    	
	    	ImageView ivAvatar = (ImageView)barView.findViewById(R.id.ivAvatar);
	    	// Rows show only the friend's name; the avatar view is hidden.
	    	ivAvatar.setVisibility(View.GONE);
	    	
	    	TextView txtTitle = (TextView)barView.findViewById(R.id.txtName);
	    	txtTitle.setText(_users.get(position).getName());
	    	
	    	Button btnInvite = (Button)barView.findViewById(R.id.btnInvite);
	    	// The position is stored on the button and read back on click, so a recycled row
	    	// always invites the user it was last bound to.
	    	btnInvite.setTag(position);
	    	btnInvite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer)v.getTag();
					GraphUser user = _users.get(pos);
					
					Bundle params = new Bundle();
			        // Joining with an empty string turns a null id into the text "null" rather
			        // than passing null.
			        params.putString("from", "" + ExuroMarketApp.g_facebookinfo.getid());
			        params.putString("to", user.getId());
			        params.putString("caption", ExuroMarketApp.getInstance().agencyInfo.appname);
			        // The message and the app link, each followed by a newline.
			        params.putString("description",  String.format("%s\n%s\n", mMessage, MainActivity.app_link));
			        params.putString("link", ExuroMarketApp.getInstance().agencyInfo.android_short_url.shorturl);
			        params.putString("name", "Dear " + user.getName());
			        
			        ExuroMarketApp.PublishToFeed(ViaFacebookActivity.this, params);
				}
			});
	    	
	    	return barView;
	    } 
	}
}
