/*
 * Shows the agency's contact card from the shared AgencyInfo in ExuroMarketApp and turns each row
 * into an outgoing action. init fills the views and hides social rows whose link is null or empty.
 * It loads the logo at once or through GetImageTask, whose result arrives in handler. onClick
 * routes each row id to email, a phone/SMS choice, a browser link or the office map. The map takes
 * two steps: directOffice starts a GeocodeFromName request, and its completion reaches
 * mGeoHandler, which reads the static GeocodeFromName.geoCode and opens a map view.
 */
package com.evbezo.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinovex.data.AgencyInfo;
import com.prinovex.listener.GeocodeFromName;
import com.prinovex.utils.UIDialog;
import com.evbezo.libs.R;

public class ContactRealtorActivity extends Activity implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.activity_contact_realtor);
		
		this.init();
	}

	public void init() {
	    ImageView ivMain = (ImageView) findViewById(R.id.ivToMain);
	    ivMain.setOnClickListener(this);
	    
	    AgencyInfo agencyInfo = ExuroMarketApp.getInstance().agencyInfo;
	    
	    ImageView ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
	    // A non-null drawable is shown at once; otherwise the background is cleared and
	    // GetImageTask fetches the logo, posting it to handler.
	    Drawable d = ExuroMarketApp.LoadImageFromWebOperations(agencyInfo.logo, true);
	    if(d != null) {
	    	ivAvatar.setBackgroundDrawable(d);
	    }
	    else {
	    	ivAvatar.setBackgroundDrawable(null);
	    	new ExuroMarketApp.GetImageTask(agencyInfo.logo, 0, handler).execute();
	    }
	    
	    TextView textName = (TextView) findViewById(R.id.txtName);
	    textName.setText(agencyInfo.appname);
	    
	    TextView textTitle = (TextView) findViewById(R.id.txtSubTitle);
	    textTitle.setText(agencyInfo.subtitle);
	    
	    TextView txtEmail = (TextView) findViewById(R.id.txtEmail);
	    txtEmail.setText(agencyInfo.email);
	    TextView txtPhone = (TextView) findViewById(R.id.txtPhone);
	    txtPhone.setText(agencyInfo.phone);

	    LinearLayout llEmail = (LinearLayout) findViewById(R.id.llEmail);
	    llEmail.setOnClickListener(this);
	    LinearLayout llPhone = (LinearLayout) findViewById(R.id.llPhone);
	    llPhone.setOnClickListener(this);
	    LinearLayout llWebsite = (LinearLayout) findViewById(R.id.llWebsite);
	    llWebsite.setOnClickListener(this);
	    
	    // Only the website and social rows can be hidden; the email, phone and office rows always
	    // stay visible.
	    if(ExuroMarketApp.getInstance().agencyInfo.website == null || ExuroMarketApp.getInstance().agencyInfo.website.length() == 0) {
	    	llWebsite.setVisibility(View.GONE);
	    }
	    
	    LinearLayout llTwitter = (LinearLayout) findViewById(R.id.llTwitter);
	    llTwitter.setOnClickListener(this);
	    if(ExuroMarketApp.getInstance().agencyInfo.twitter == null || ExuroMarketApp.getInstance().agencyInfo.twitter.length() == 0) {
	    	llTwitter.setVisibility(View.GONE);
	    }
	    LinearLayout llFacebook = (LinearLayout) findViewById(R.id.llFacebook);
	    llFacebook.setOnClickListener(this);
	    if(ExuroMarketApp.getInstance().agencyInfo.facebook == null || ExuroMarketApp.getInstance().agencyInfo.facebook.length() == 0) {
	    	llFacebook.setVisibility(View.GONE);
	    }
	    LinearLayout llLinkedIn = (LinearLayout) findViewById(R.id.llLinkedIn);
	    llLinkedIn.setOnClickListener(this);
	    if(ExuroMarketApp.getInstance().agencyInfo.linkedin == null || ExuroMarketApp.getInstance().agencyInfo.linkedin.length() == 0) {
	    	llLinkedIn.setVisibility(View.GONE);
	    }
	    LinearLayout llYoutube = (LinearLayout) findViewById(R.id.llYoutube);
	    llYoutube.setOnClickListener(this);
	    if(ExuroMarketApp.getInstance().agencyInfo.youtube == null || ExuroMarketApp.getInstance().agencyInfo.youtube.length() == 0) {
	    	llYoutube.setVisibility(View.GONE);
	    }

	    LinearLayout llOffice = (LinearLayout) findViewById(R.id.llOffice);
	    llOffice.setOnClickListener(this);
	}

	/**
	 * Expects msg.obj to hold the Drawable from GetImageTask; a null obj leaves the avatar with no
	 * background.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;

			Drawable d = (Drawable) msg.obj;
			ImageView ivAvatar = (ImageView) ContactRealtorActivity.this.findViewById(R.id.ivAvatar);
			ivAvatar.setBackgroundDrawable(d);
		}
	};
	
	@Override
	public void onClick(View v) {
		// Each clickable row has its own id, and the link rows all share sendWebSite with a
		// different AgencyInfo field.
		int id = v.getId();
		if(id == R.id.ivToMain) {
			onBackPressed();
		}
		else if(id == R.id.llEmail) {
			sendEmail();
		}
		else if(id == R.id.llPhone) {
			contactViaPhone();
		}
		else if(id == R.id.llWebsite) {
			sendWebSite(ExuroMarketApp.getInstance().agencyInfo.website);
		}
		else if(id == R.id.llTwitter) {
			sendWebSite(ExuroMarketApp.getInstance().agencyInfo.twitter);
		}
		else if(id == R.id.llFacebook) {
			sendWebSite(ExuroMarketApp.getInstance().agencyInfo.facebook);
		}
		else if(id == R.id.llLinkedIn) {
			sendWebSite(ExuroMarketApp.getInstance().agencyInfo.linkedin);
		}
		else if(id == R.id.llYoutube) {
			sendWebSite(ExuroMarketApp.getInstance().agencyInfo.youtube);
		}
		else if(id == R.id.llOffice) {
			directOffice();
		}
	}

	@Override
	public void onBackPressed() {
        this.finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	private void sendEmail() {
		// An empty address shows an alert instead of opening a mail app.
		if(ExuroMarketApp.getInstance().agencyInfo.email.length() == 0) {
			UIDialog.showAlert(this, "Email", "There is no email for this person!");
		}
		else {
		    // ACTION_SENDTO with a mailto URI limits handlers to mail apps; if none exists, the
		    // exception is caught and nothing is shown.
		    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", ExuroMarketApp.getInstance().agencyInfo.email, null));
	
		    try {
		        startActivity(Intent.createChooser(intent, "Send mail..."));
		    }
		    catch(ActivityNotFoundException ex) {
		    }
		}
	}
	
	private void sendPhone() {
		if(ExuroMarketApp.getInstance().agencyInfo.phone.length() == 0) {
			UIDialog.showAlert(this, "Phone", "There is no phone number for this person!");
			return;
		}

        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel://" + ExuroMarketApp.getInstance().agencyInfo.phone));
        this.startActivity(Intent.createChooser(callIntent, "Invite"));
	}

	private void contactViaPhone() {
		String[] choices = { "Phone", "SMS" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// SMS starts checked, but either choice acts only when tapped, and the dialog then closes.
		builder.setSingleChoiceItems(choices, 1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0) {
					sendPhone();
				}
				else if(which == 1) {
					sendSMS();
				}
				
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void sendSMS() {
		if(ExuroMarketApp.getInstance().agencyInfo.phone.length() == 0) {
			UIDialog.showAlert(this, "Phone", "There is no phone number for this person!");
			return;
		}

	    // Opens the messaging app addressed to the agency number with no prefilled text.
	    this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", ExuroMarketApp.getInstance().agencyInfo.phone, null)));
	}

	private void sendWebSite(String url) {
		if(url != null && url.length() != 0) {
			if(url.contains("http") == false) {
				url = "http://" + url;
			}

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}
	}

    /**
     * Runs on the main thread when GeocodeFromName reports back. It builds a geo: URI with the
     * coordinates as the query and the encoded office address in parentheses as the label.
     */
    Handler mGeoHandler = new Handler() {
		public void handleMessage(Message msg) {	
			// Reads the coordinates from GeocodeFromName's static geoCode, which is null when the
			// address was not found or the request failed.
			if (GeocodeFromName.geoCode == null) {
				UIDialog.showAlert(ContactRealtorActivity.this, "Information", "No search result!");
				return;
			}
			String uri = "geo:0,0?q=" + GeocodeFromName.geoCode.latitude + "," + GeocodeFromName.geoCode.longitude + " (" + Uri.encode(ExuroMarketApp.getInstance().agencyInfo.office_address) + ")";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	
			// Pins the intent to that one package and activity instead of letting the system pick
			// a handler.
			intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
			ContactRealtorActivity.this.startActivity(intent);
		}
	};
	
	private void directOffice() {
		// The address is encoded into the query string.
		String url = String.format("http://maps.googleapis.com/maps/api/geocode/json?address=%s&sensor=false", Uri.encode(ExuroMarketApp.getInstance().agencyInfo.office_address));
		// The request and its parsing happen inside GeocodeFromName, which signals completion
		// through mGeoHandler after setting geoCode.
		new GeocodeFromName(this, url, String.class, false, mGeoHandler).execute();
	}
}
