/*
 * Lists the device's contacts and lets the user invite each one by email or SMS. On creation a
 * ProgressTask reads every contact off the UI thread into loadedContacts. When it finishes, it
 * copies them into contacts, which ListAdapter renders, and refreshes the list. Each row's Invite
 * button carries its row index, and sendInvite picks email or SMS from the fields that contact
 * has. SMS sends show a progress dialog that a one-shot receiver closes on the sent result; the
 * dialog and bShow fields are shared between sendSMS and that receiver.
 */
package com.evbezo.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinovex.data.ContactData;
import com.prinovex.utils.UIDialog;
import com.evbezo.libs.R;

import java.util.ArrayList;

public class ContactActivity extends Activity implements View.OnClickListener {
    
	/**
	 * Backing list for ListAdapter; it is filled only on the UI thread in onPostExecute, so the
	 * adapter never sees a half-read list.
	 */
	private ArrayList<ContactData> contacts = new ArrayList<ContactData>();
	/**
	 * Filled by readContacts on the worker thread and handed over to contacts once the task
	 * completes.
	 */
	private ArrayList<ContactData> loadedContacts = new ArrayList<ContactData>();
	private ProgressDialog progressDialog;
	private LayoutInflater li;
	private ListAdapter listAdapter;
	/**
	 * Used only as the email body prefix; the SMS text is just MainActivity.app_link.
	 */
	private final String INVITE_MESSAGE = "I'd like to invite you to find your dream home.\n";
	private Dialog dialog;
	/**
	 * True while the SMS progress dialog is open; the receiver checks and clears it so a send
	 * result is reported at most once.
	 */
	private boolean bShow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.activity_invite_contact);
		
		this.init();
	}

	private void init() {
	    ImageView ivHome = (ImageView) this.findViewById(R.id.ivHome);
	    ivHome.setOnClickListener(this);
	    
		Button btnDone = (Button) this.findViewById(R.id.btnDone);
	    btnDone.setVisibility(View.GONE);
	    TextView txtTop = (TextView) this.findViewById(R.id.txtTop);
	    txtTop.setText("Invite Friends");
	    
		// Starting the task before listAdapter is assigned still works, because onPostExecute is
		// posted to the UI thread and cannot run until init and onCreate have returned.
		new ProgressTask().execute();
	    li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    ListView listContacts = (ListView) this.findViewById(R.id.listContacts);
	    listAdapter = new ListAdapter();
	    listContacts.setAdapter(listAdapter);
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog = ProgressDialog.show(ContactActivity.this, "", "Loading...");
			
			readContacts();
			contacts.addAll(loadedContacts);
			
			progressDialog.dismiss();
		}
	};

	/**
	 * Runs on the AsyncTask worker thread, so it must not touch views or the adapter's contacts; it
	 * appends to loadedContacts, which onPostExecute moves into contacts before notifyDataSetChanged.
	 */
	private void readContacts() {
		ContentResolver cr = this.getContentResolver();
		// Queries all columns of every contact; each row then costs one to three further queries
		// for phones, emails and the photo check.
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				ContactData contactData = new ContactData();
				// The id is pasted straight into the selection strings of the phone, email and
				// photo queries below.
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				
				contactData.name = name;
				
				// the column holds "1" or "0"
				String hasPhone = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				if ("1".equals(hasPhone)) {
					// load phones
					Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
					if (pCur != null) {
						// Each phone row overwrites the last, so a contact with several numbers
						// keeps the number from the final row.
						while (pCur.moveToNext()) {
							String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							contactData.phone = phone;
						}
						pCur.close();
					}
				}

				Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
				if (emailCur != null) {
					// As with phones, contactData.email ends up holding the address from the last
					// email row; a contact with no email rows keeps null.
					while (emailCur.moveToNext()) {
						String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
						String emailType = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA2));
						int type = emailCur.getInt(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA2));
						String customLabel = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA3));
						CharSequence emailTypeLabel = ContactsContract.CommonDataKinds.Email.getTypeLabel(getResources(), type, customLabel);
					
						contactData.email = email;
					}
					emailCur.close();
				}

				// Null when the contact has no photo row, which makes setImageURI show no image
				// for that row.
				contactData.image = getPhotoUri(id);
				loadedContacts.add(contactData);
			}
		}

		cur.close();
		
		System.out.println(" number of contacts = " + loadedContacts.size());
	}	

	/**
	 * Builds the contact's photo sub-URI and returns it only when a Data row with the photo MIME
	 * type exists for that contact; otherwise it returns null. For id "42" the result is the
	 * contact URI with 42 appended, followed by the "photo" directory. A non-numeric id makes
	 * Long.parseLong throw NumberFormatException.
	 */
	public Uri getPhotoUri(String id) {
		Uri uri = null;
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
		Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

        ContentResolver cr = this.getContentResolver();
		// check whether the contact has a photo row
		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.CONTACT_ID + "=" + id + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);

		if (cur != null) {
			// moveToFirst fails only on an empty cursor, meaning no photo row; the cursor is
			// closed on both branches.
			if (!cur.moveToFirst()) {
				cur.close();
			} else {
				cur.close();
				uri = photoUri;
			}
		}

		return uri;
	}

	/**
	 * idx is the list position taken from the Invite button's tag. Email only goes to sendEmail
	 * and phone only goes to sendSMS. Having both, or neither, opens the chooser; with neither,
	 * either choice ends in a "no phone" alert or a mail intent with a null address.
	 */
	private void sendInvite(final int idx) {
		if(contacts.get(idx).email == null && contacts.get(idx).phone != null) {
			sendSMS(contacts.get(idx).phone);
		}
		else if(contacts.get(idx).email != null && contacts.get(idx).phone == null) {
			sendEmail(contacts.get(idx).email);
		}
		else {
			String[] options = { "Email", "SMS" };
	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Item 1 (SMS) starts checked, but nothing is sent until an item is tapped; each tap
			// acts at once and closes the dialog.
			builder.setSingleChoiceItems(options, 1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(which == 0) {
						sendEmail(contacts.get(idx).email);
					}
					else if(which == 1) {
						sendSMS(contacts.get(idx).phone);
					}
					
					dialog.dismiss();
				}
			});
	
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	private void sendEmail(String email) {
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    // This MIME type steers the chooser toward mail apps.
	    intent.setType("message/rfc822");
	    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
	    intent.putExtra(Intent.EXTRA_SUBJECT, ExuroMarketApp.getInstance().agencyInfo.appname);
	    // INVITE_MESSAGE already ends in a newline, so the body is the invite line, a blank line,
	    // then the app link.
	    intent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n%s\n", INVITE_MESSAGE, MainActivity.app_link));
	    try {
	        startActivity(Intent.createChooser(intent, "Send mail..."));
	    }
	    catch(ActivityNotFoundException ex) {
	        Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
	    }
	}

	private void sendSMS(String phone) {
		// Catches both null and "" phones, which can reach here through the Email/SMS chooser.
		if (TextUtils.isEmpty(phone)) {
			UIDialog.showAlert(this, "Phone", "There is no phone number for this person!");
			return;
		}
		SmsManager smsManager = SmsManager.getDefault();
		PendingIntent pendingIntentSent = PendingIntent.getBroadcast(this,
				0, new Intent("SMS_SENT"), 0);
		PendingIntent pendingIntentDelivered = PendingIntent.getBroadcast(this,
				0, new Intent("SMS_DELIVERED"), 0);
		
		// The text is only the app link; delivery reports go to the SMS_DELIVERED broadcast, which
		// nothing here listens for.
		smsManager.sendTextMessage(phone, null, MainActivity.app_link,
				pendingIntentSent, pendingIntentDelivered);

		// Kept in the field so the receiver below can dismiss it.
		dialog = ProgressDialog.show(this, "", "SMS is sending");
		bShow = true;

		// A new receiver is registered on every send and unregisters itself on the first
		// SMS_SENT broadcast it gets.
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Unregistering first limits this receiver to a single SMS_SENT broadcast.
				unregisterReceiver(this);
				if (bShow) {
					bShow = false;
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
					// Result codes not listed here still close the dialog but show no alert.
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						UIDialog.showAlert(context, "", "SMS is sent");
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						UIDialog.showAlert(context, "", "Generic failure");
						break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						UIDialog.showAlert(context, "", "No service");
						break;
					case SmsManager.RESULT_ERROR_NULL_PDU:
						UIDialog.showAlert(context, "", "Null PDU");
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						UIDialog.showAlert(context, "", "Radio off");
						break;
					}
				}
			}
		}, new IntentFilter("SMS_SENT"));
	}
	
	@Override
	public void onBackPressed() {
        this.finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	@Override
	public void onClick(View v) {
		int nId = v.getId();
		if(nId == R.id.ivHome) {
			onBackPressed();
		}
	}

	/**
	 * Reads contacts directly, so callers must call notifyDataSetChanged after changing that list;
	 * getItem and getItemId are not used by this screen.
	 */
	public class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return contacts.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view = null;
			// Recycled rows are reused as is; every field below is reset on each bind, so no stale
			// data carries over.
			if(convertView == null) {
				view = (LinearLayout) li.inflate(R.layout.contact_list_item, null);  
			}
			else {
				view = (LinearLayout) convertView;
			}
			
			ImageView ivThumb = (ImageView) view.findViewById(R.id.ivAvatar);
			ivThumb.setImageURI(contacts.get(position).image);
			TextView textName = (TextView) view.findViewById(R.id.txtName);
			textName.setText(contacts.get(position).name);
			
			Button btnInvite = (Button) view.findViewById(R.id.btnInvite);
			// The listener reads the tag at click time, so a recycled row invites the contact at
			// its current position, not its first one.
			btnInvite.setTag(Integer.valueOf(position));
			btnInvite.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int tag = (Integer) v.getTag();
					sendInvite(tag);
				}
			});
			
			return view;
		}
	}

	
	/**
	 * Loads contacts with a progress dialog: onPreExecute shows it, doInBackground fills
	 * loadedContacts, onPostExecute publishes them.
	 */
	private class ProgressTask extends AsyncTask<String, Void, Boolean> {

	    private ProgressDialog dialog;

	    @Override
	    protected void onPreExecute() {
	        dialog =  new ProgressDialog(ContactActivity.this);
	        dialog.setMessage("Loading...");
	        // Back can cancel the dialog, but that only hides it; the task keeps reading contacts.
	        dialog.setCancelable(true);
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.show();
	    }

	    @Override
	    protected void onPostExecute(final Boolean success) {
	        // The check covers the case where the user has already cancelled the dialog.
	        if(dialog.isShowing()) {
	            dialog.dismiss();
	        }

            // Appends to whatever contacts already holds, then notifies the list so it re-reads
            // getCount.
            contacts.addAll(loadedContacts);
            listAdapter.notifyDataSetChanged();
	    }

	    @Override
	    protected Boolean doInBackground(final String... args) {
		    readContacts();
	    	
	        return true;
	    }
	}
}
