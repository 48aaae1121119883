/*
 * Shows the agency profile held in ExuroMarketApp's agencyInfo: its logo, app name, subtitle and
 * about text. The logo is first asked of LoadImageFromWebOperations; when that gives no drawable,
 * a GetImageTask is started with this screen's handler, which later sets the image. The back arrow
 * and the back button both close the screen with a slide-left animation, and the contact text
 * opens ContactRealtorActivity with a slide-in.
 */
package com.evbezo.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinovex.data.AgencyInfo;
import com.evbezo.libs.R;

public class AboutMeActivity extends Activity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.activity_about_me);
		
		init();
	}
	
	public void init(){
        ImageView ivMain = (ImageView) findViewById(R.id.ivToMain);
        ivMain.setOnClickListener(this);
        
    	TextView txtContact = (TextView) findViewById(R.id.txtContact);
        txtContact.setOnClickListener(this);
        
        // agencyInfo must already be set on the app singleton before this screen opens, since its
        // fields are read with no null check.
        AgencyInfo agencyInfo = ExuroMarketApp.getInstance().agencyInfo;
        
        ImageView ivAvatar = (ImageView)findViewById(R.id.ivAvatar);
        Drawable d = ExuroMarketApp.LoadImageFromWebOperations(agencyInfo.logo, true);
        if(d!= null){
        	ivAvatar.setImageDrawable(d);
        }else{
        	// Clearing the view leaves the avatar empty until the download posts its drawable to
        	// the handler.
        	ivAvatar.setImageDrawable(null);
        	// The 0 comes back as msg.what; the handler does not use it, because this screen loads
        	// only one image.
        	new ExuroMarketApp.GetImageTask(agencyInfo.logo,0,handler).execute();
        }
        
        TextView textName = (TextView)findViewById(R.id.txtName);
        textName.setText(agencyInfo.appname);
        
        TextView textTitle = (TextView)findViewById(R.id.txtDesc);
        textTitle.setText(agencyInfo.subtitle);
        
        TextView textAbout = (TextView)findViewById(R.id.txtAbout);
        textAbout.setText(agencyInfo.about);
        
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if(id == R.id.ivToMain){
			this.onBackPressed();
		}else if(id == R.id.txtContact){
			Intent intent = new Intent(this, ContactRealtorActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Sets MainActivity.bShowMenu before finishing, so the main screen shows its menu again.
		MainActivity.bShowMenu = true;
		
		finish();
		
		// Placed after finish() so it sets the closing animation.
		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
	}

    // shows the avatar once it has been downloaded
    final Handler handler = new Handler() {
        // Runs on the main thread, because the Handler is created while the activity is
        // constructed; msg.obj must be a Drawable.
        @Override
        public void handleMessage(Message msg) {
            int index = msg.what;
            Drawable d = (Drawable)msg.obj;
            
            ImageView ivAvatar = (ImageView)findViewById(R.id.ivAvatar);
            ivAvatar.setImageDrawable(d);
        }
	};
}
