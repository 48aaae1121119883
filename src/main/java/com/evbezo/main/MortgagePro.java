/*
 * Shows an agency contact screen filled from the shared agency info held by ExuroMarketApp's
 * singleton, and turns taps on its rows into other screens or outside apps. init fills the texts
 * and the logo. When the logo is not ready at once, GetImageTask loads it in the background and
 * posts the Drawable to handler, which sets it on the avatar. onClick picks a helper by view id,
 * and the helpers start email, dial, SMS, browser, map or calculator activities. The office row
 * starts a geocode request, and mGeoHandler then reads the static GeocodeFromName.geoCode result,
 * so directOffice has to run before that handler gets a message.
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
import android.widget.Toast;

import com.prinovex.data.AgencyInfo;
import com.prinovex.listener.GeocodeFromName;
import com.prinovex.utils.UIDialog;
import com.evbezo.libs.R;

public class MortgagePro extends Activity implements View.OnClickListener{
	/**
	 * Receives the logo fetched by GetImageTask in init; msg.obj must hold a Drawable, which
	 * becomes the avatar background.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Drawable d = (Drawable)msg.obj;
			ImageView ivAvatar = (ImageView)findViewById(R.id.ivAvatar);
			ivAvatar.setBackgroundDrawable(d);
		}
	};
	/**
	 * Runs when GeocodeFromName, started in directOffice, posts back; it ignores msg and reads the
	 * static geoCode field, so the outcome depends on what that shared field holds at this moment.
	 */
	Handler mGeoHandler = new Handler() {
		public void handleMessage(Message msg) {			
			// Builds a geo URI from the coordinates GeocodeFromName stored, with the agency's
			// directions text in parentheses as the pin label, e.g. "geo:0,0?q=40.1,-75.2 (Main
			// St)", the label encoded. geoCode is null when the text was not found or the request
			// failed.
			if (GeocodeFromName.geoCode == null) {
				UIDialog.showAlert(MortgagePro.this, "Information", "No search result!");
				return;
			}
			String uri = "geo:0,0?q=" + GeocodeFromName.geoCode.latitude + "," + GeocodeFromName.geoCode.longitude + " (" + Uri.encode(ExuroMarketApp.getInstance().agencyInfo.ma_directions) + ")";
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
			// Setting the class name sends the intent straight to the Maps activity instead of
			// letting the system choose a handler.
			intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
			startActivity(intent);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Portrait is fixed, so rotation does not recreate the activity and rerun init.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_mortgage_pro);	
		
		init();
	}

	public void init(){
		ImageView ivMain = (ImageView)findViewById(R.id.ivToMain);
		ivMain.setOnClickListener(this);

		AgencyInfo agencyInfo = ExuroMarketApp.getInstance().agencyInfo;
		ImageView ivAvatar = (ImageView)findViewById(R.id.ivAvatar);
		// A non-null Drawable is shown at once; on null the avatar is cleared and GetImageTask
		// fetches the logo, reporting back through handler.
		Drawable d = ExuroMarketApp.LoadImageFromWebOperations(agencyInfo.ma_logo, true);
		if (d != null) {
			ivAvatar.setBackgroundDrawable(d);
		} else {
			ivAvatar.setBackgroundDrawable(null);                        			
			new ExuroMarketApp.GetImageTask(agencyInfo.ma_logo, 0, handler).execute();
		}
		
		TextView textName = (TextView)findViewById(R.id.tvTitle);
		textName.setText(agencyInfo.ma_title);
		
		TextView textTitle = (TextView)findViewById(R.id.tvSubtitle);
		textTitle.setText(agencyInfo.ma_subtitle);
		
		TextView txtEmail = (TextView)findViewById(R.id.tvEMail);
		txtEmail.setText(agencyInfo.ma_email);
		
		TextView txtPhone = (TextView)findViewById(R.id.tvPhone);
		txtPhone.setText(agencyInfo.ma_phone);
		
		LinearLayout llMyMortgage = (LinearLayout)findViewById(R.id.llMyMortgage);
		llMyMortgage.setOnClickListener(this);	
		
		LinearLayout llMortgageCalc = (LinearLayout)findViewById(R.id.llMortgageCalc);
		llMortgageCalc.setOnClickListener(this);	
		
		LinearLayout llEMail = (LinearLayout)findViewById(R.id.llEMail);
		llEMail.setOnClickListener(this);	
		
		LinearLayout llWebsite = (LinearLayout)findViewById(R.id.llWebsite);
		llWebsite.setOnClickListener(this);	
		
		LinearLayout llPhone = (LinearLayout)findViewById(R.id.llPhone);
		llPhone.setOnClickListener(this);	
		
		LinearLayout llFacebook = (LinearLayout)findViewById(R.id.llFacebook);
		llFacebook.setOnClickListener(this);	
		
		LinearLayout llLinkedIn = (LinearLayout)findViewById(R.id.llLinkedIn);
		llLinkedIn.setOnClickListener(this);	
		
		LinearLayout llYoutube= (LinearLayout)findViewById(R.id.llYoutube);
		llYoutube.setOnClickListener(this);	
		
		LinearLayout llOffice= (LinearLayout)findViewById(R.id.llOffice);
		llOffice.setOnClickListener(this);	
	}

	@Override
	public void onClick(View view) {		
		// The back icon and every row share this listener; the view id picks the action, and an id
		// that matches no branch does nothing.
		int viewId = view.getId();
		
		if(viewId == R.id.ivToMain) {			
			onBackPressed();
		}
		else if(viewId == R.id.llMyMortgage) {			
			goMyMortgage();
		}
		else if(viewId == R.id.llMortgageCalc) {			
			goMortgageCalc();
		}
		else if(viewId == R.id.llEMail) {			
			sendEmail();
		}
		else if(viewId== R.id.llWebsite) {			
			// sendWebSite serves the website, Facebook, LinkedIn and YouTube rows, each passing
			// its own agency field.
			sendWebSite(ExuroMarketApp.getInstance().agencyInfo.ma_website);
		}
		else if(viewId == R.id.llPhone) {			
			contactViaPhone();
		}
		else if(viewId== R.id.llFacebook) {			
			sendWebSite(ExuroMarketApp.getInstance().agencyInfo.ma_facebook);
		}
		else if(viewId== R.id.llLinkedIn) {			
			sendWebSite(ExuroMarketApp.getInstance().agencyInfo.ma_linkedin);
		}
		else if(viewId== R.id.llYoutube) {			
			sendWebSite(ExuroMarketApp.getInstance().agencyInfo.ma_youtube);
		}		
		else if(viewId == R.id.llOffice) {			
			directOffice();
		}		
	}

	@Override
	public void onBackPressed() {
		
		// Sets MainActivity's static bShowMenu before finishing, then slides this screen out to
		// the left.
		MainActivity.bShowMenu = true;
		finish();		
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	private void goMyMortgage() {
		
		Intent intent = new Intent(this, MortgageProMy.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);	
	}

	private void goMortgageCalc() {
		
		Intent intent = new Intent(this, MortgageProCalcActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);	
	}

	private void sendEmail() {
		// ma_email must be non-null for length(); an empty address gives an alert instead of a
		// chooser.
		if (ExuroMarketApp.getInstance().agencyInfo.ma_email.length()==0) {
			UIDialog.showAlert(this, "Email", "There is no email for this person!");
		} else {
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto", ExuroMarketApp.getInstance().agencyInfo.ma_email, null));              
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, ExuroMarketApp.getInstance().agencyInfo.email);
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			try {
				// The chooser wraps the mailto ACTION_SENDTO intent, so only apps that handle
				// mailto are offered; if none can, the exception becomes a short toast.
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void sendPhone() {
		if (ExuroMarketApp.getInstance().agencyInfo.ma_phone.length()==0) {
			UIDialog.showAlert(this, "Phone", "There is no phone number for this person!");
			return;
		}
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		// ACTION_DIAL with a tel URI opens a dialer with the number filled in and does not place
		// the call itself.
		callIntent.setData(Uri.parse("tel://" + ExuroMarketApp.getInstance().agencyInfo.ma_phone));		
		startActivity(Intent.createChooser(callIntent, "Invite"));
	}
	
	private void contactViaPhone() {		
		// Offers calling or texting the agency number; picking an item runs that helper and then
		// dismisses the dialog.
		final CharSequence[] choices = new CharSequence[] {"Phone", "SMS"};
        int selected = 1; // does not matter since we re-create it every time
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(choices, selected, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Index 0 is "Phone" and index 1 is "SMS", matching the order of the choices array.
			if (which == 0) {
				sendPhone();
			} else if (which == 1) {
				sendSMS();
			}
			dialog.dismiss();
			}
        });
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	private void sendSMS() {
		if (ExuroMarketApp.getInstance().agencyInfo.ma_phone.length()==0) {
			UIDialog.showAlert(this, "Phone", "There is no phone number for this person!");
			return;
		}
		// An sms URI built from the phone number opens a messaging app addressed to it.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", ExuroMarketApp.getInstance().agencyInfo.ma_phone, null));
		startActivity(intent);
	}
	
	private void sendWebSite(String url) {
		if (url==null || url.length()==0) {
			return;
		}		
		if (!url.contains("http")) {
			url = "http://" + url;
		}
	    Intent i = new Intent(Intent.ACTION_VIEW);
	    i.setData(Uri.parse(url));
	    startActivity(i);
	}
	
	private void directOffice() {
		// The directions text is encoded into the query, so spaces, "&" and "#" reach the geocode
		// request as part of the address.
		String url = String.format("http://maps.googleapis.com/maps/api/geocode/json?address=%s&sensor=false",
				Uri.encode(ExuroMarketApp.getInstance().agencyInfo.ma_directions));
		// The geocode result reaches mGeoHandler, which opens the map or shows a no-result alert.
		new GeocodeFromName(this, url, String.class, false, mGeoHandler).execute();
	}
}
