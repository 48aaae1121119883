/*
 * Drives the two invite screens that the main menu opens, after signing in as demo. The first test
 * registers the Contacts provider below under the contacts authority, so the contact screen lists
 * its two people. It then checks each row's Email/SMS choice against the sent SMS, the mail intent
 * and the no-phone alert. The second test writes a Facebook account file, names it in the
 * facebook.account property, and checks that inviting a friend posts to that friend's feed through
 * Request.posted.
 */
package com.evbezo.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.widget.*;

import com.evbezo.libs.R;
import com.facebook.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

/** Inviting the device's contacts and the Facebook friends. */
public class InviteTest extends AppTestBase {
	/** Stands in for the device's contacts: Ann with a phone and a photo, Tom with an email. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static, so it gathers the URI of every photo load across all rows; the test compares it
		 * as a set, so a row that loads its photo twice still counts once.
		 */
		static List<String> photos = new ArrayList<>();

		/**
		 * Answers by path: /contacts lists Ann (id 1, has_phone_number "1") and Tom (id 2, "0").
		 * Any other path, such as the phone or email data, gets data1 to data3 columns and at most
		 * one row, picked by whether the selection starts with contact_id=1 once its spaces are
		 * removed.
		 */
		public Cursor query(Uri uri, String[] p, String sel, String[] a, String o) {
			boolean ann = sel != null && sel.replace(" ", "").startsWith("contact_id=1");
			String path = uri.getPath();
			if (path.equals("/contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
				c.addRow(new Object[] { 1, "Ann Lee", "1" });
				c.addRow(new Object[] { 2, "Tom Kay", "0" });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { "data1", "data2", "data3" });
			// A row is added only when ann differs from the emails test: Ann gets her number on a
			// phone query and Tom his address on an email query, while Ann's email and Tom's phone
			// queries come back empty.
			if (ann != path.endsWith("emails"))
				c.addRow(new Object[] { ann ? "4155550111" : "tom@example.com", 1, null });
			return c;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		/** Records the photos the rows load. */
		public AssetFileDescriptor openTypedAssetFile(Uri uri, String type, Bundle opts) throws FileNotFoundException {
			photos.add(uri.toString());
			// Throwing leaves the row with no loaded image, but only after its URI has been
			// recorded for the test.
			throw new FileNotFoundException();
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/**
	 * Signs in fresh, opens the slide menu and taps the given row, returning the main screen that
	 * started the next activity.
	 */
	private static MainActivity menu(int row) {
		MainActivity main = signIn("demo", "demo123");
		main.findViewById(R.id.ivMenu).performClick();
		main.findViewById(row).performClick();
		return main;
	}

	@Test
	public void contactsAreListedAndInvitedBySmsOrMail() throws Exception {
		// Registered under the real contacts authority, so the app's contact queries reach this
		// provider.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		ContactActivity ca = follow(menu(R.id.menuInviteContacts), ContactActivity.class);
		waitUntil("the contacts", () -> listCount(ca, R.id.listContacts) == 2);
		ListView list = (ListView) ca.findViewById(R.id.listContacts);
		LinearLayout ann = (LinearLayout) list.getAdapter().getView(0, null, list);
		LinearLayout tom = (LinearLayout) list.getAdapter().getView(1, null, list);
		assertEquals("Ann Lee", ((TextView) ann.findViewById(R.id.txtName)).getText().toString());
		assertEquals("Tom Kay", ((TextView) tom.findViewById(R.id.txtName)).getText().toString());
		// Ann's row shows her photo
		assertEquals(Collections.singleton("content://com.android.contacts/contacts/1/photo"),
				new HashSet<>(Contacts.photos));

		// both have an email and a phone field (empty when missing), so each invite asks Email or SMS
		ann.findViewById(R.id.btnInvite).performClick();
		// Item 1 of the Email/SMS choice is SMS; item 0 is Email.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("4155550111 " + MainActivity.app_link, sms.getDestinationAddress() + " " + sms.getText());
		// Firing the SMS's sent intent with RESULT_OK stands for a delivery report; the "SMS is
		// sent" alert is expected only after it.
		sms.getSentIntent().send(ca, Activity.RESULT_OK, null);
		waitUntil("the sent SMS", () -> "SMS is sent".equals(latestAlert()));

		tom.findViewById(R.id.btnInvite).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The mail is started inside a chooser, so the mail intent itself is the chooser's
		// EXTRA_INTENT.
		Intent mail = shadowOf(ca).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("tom@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(MainActivity.app_link));
		// Tom has no phone to text
		tom.findViewById(R.id.btnInvite).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("There is no phone number for this person!", latestAlert());
		// The same params object as before means no second SMS went out for Tom.
		assertSame(sms, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void facebookFriendsAreInvitedOnTheirFeed() throws Exception {
		// with no account the screen closes
		MainActivity main = menu(R.id.menuInviteFacebook);
		// setUp cleared facebook.account, so with no account the Facebook screen finishes as soon
		// as it starts.
		assertTrue(follow(main, ViaFacebookActivity.class).isFinishing());
		Path account = Files.createTempFile("fb", ".json");
		// The account file holds the signed-in user and one friend, id 2001, who becomes the only
		// row.
		Files.write(account, "{\"id\":\"1001\",\"name\":\"Jane Doe\",\"friends\":[{\"id\":\"2001\",\"name\":\"Bob Roe\"}]}"
				.getBytes());
		System.setProperty("facebook.account", account.toString());
		main.findViewById(R.id.ivMenu).performClick();
		main.findViewById(R.id.menuInviteFacebook).performClick();
		ViaFacebookActivity fb = follow(main, ViaFacebookActivity.class);
		waitUntil("the friends", () -> listCount(fb, R.id.listFriends) == 1);
		ListView list = (ListView) fb.findViewById(R.id.listFriends);
		LinearLayout bob = (LinearLayout) list.getAdapter().getView(0, null, list);
		assertEquals("Bob Roe", ((TextView) bob.findViewById(R.id.txtName)).getText().toString());
		bob.findViewById(R.id.btnInvite).performClick();
		// setUp clears Request.posted, so index 0 is this invite; its graph path is the friend's
		// id plus /feed.
		Request post = Request.posted.get(0);
		assertEquals("2001/feed", post.getGraphPath());
		assertTrue(post.getParameters().getString("description").contains(MainActivity.app_link));
	}
}
