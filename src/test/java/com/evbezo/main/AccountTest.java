/*
 * Robolectric tests for launch, sign-in, sign-up, Facebook login and the profile screen, driven by
 * clicks and editor actions on the real activities. Each test checks what the test server recorded
 * (request counts per action and the stored accounts) and what ExuroMarketApp saved in its
 * preferences. restart() clears only in-memory state, so a second launch shows what the app does
 * from saved preferences alone.
 */
package com.evbezo.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.evbezo.libs.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** Launch, sign-in, sign-up, Facebook login and profile. */
@Config(shadows = AccountTest.FileImageDecoder.class)
public class AccountTest extends AppTestBase {
	/** Robolectric's ImageDecoder cannot read a file (ImageView.setImageURI); this reads it as a stream. */
	@Implements(ImageDecoder.class)
	public static class FileImageDecoder extends ShadowImageDecoder {
		/**
		 * Only on API 31 and above; the file descriptor is read as a stream with a 4096-byte
		 * scratch buffer.
		 */
		@Implementation(minSdk = 31)
		protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean anim, ImageDecoder.Source src) {
			return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[4096], src);
		}
	}

	/**
	 * The order matches the positional arguments of fill() and the alert texts in
	 * checkEmptyFields; fill with fewer values leaves the later fields untouched.
	 */
	private static final int[] FIELDS = { R.id.edtUser, R.id.edtPassword, R.id.edtName, R.id.edtPhone, R.id.edtEmail };
	private byte[] avatar;

	/** Forgets what lives only in memory, as a new start of the app's process does. */
	private static void restart() {
		// The preferences are kept, so the saved account, the login count and the Facebook flag
		// carry over to the next launch.
		ExuroMarketApp app = ExuroMarketApp.getInstance();
		app.agencyInfo = null;
		app.userInfo = null;
		app.bFacebookLoggedIn = false;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void fill(Activity a, String... values) {
		for (int i = 0; i < values.length; i++)
			((TextView) a.findViewById(FIELDS[i])).setText(values[i]);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Gives the Facebook stand-in the account id/name Jane Doe. */
	private static void facebook(String id) throws Exception {
		// Writing a new file and property replaces the account used by any later Facebook login in
		// the same test.
		Path p = Files.createTempFile("fb", ".json");
		Files.write(p, ("{\"id\":\"" + id + "\",\"name\":\"Jane Doe\",\"first_name\":\"Jane\",\"last_name\":\"Doe\","
				+ "\"email\":\"jane@example.com\"}").getBytes());
		System.setProperty("facebook.account", p.toString());
	}

	private static SignUpActivity openSignUp() {
		LandingActivity landing = launch();
		click(landing, R.id.ivCreate);
		return follow(landing, SignUpActivity.class);
	}

	/** Signs up user from Landing with a 3x2 avatar picked; returns the main screen. */
	private MainActivity signUp(String user) throws Exception {
		SignUpActivity s = openSignUp();
		fill(s, user, "pw1", "New Bie", "415-555-0199", user + "@mail.example");
		click(s, R.id.ivAvatar);
		// The picker request carries an "output" Uri; the test writes the PNG at that path and
		// answers with an empty Intent, so the screen must read the image from the output file.
		Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri out = pick.getParcelableExtra("output");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 3x2 bitmap, so the profile test can recognise this avatar by its intrinsic width of 3.
		Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		avatar = png.toByteArray();
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			f.write(avatar);
		}
		shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent());
		assertNotNull(((ImageView) s.findViewById(R.id.ivAvatar)).getDrawable());
		click(s, R.id.btnDone);
		// Sign-up answers asynchronously; the screen finishes only once the server has accepted
		// it.
		waitUntil("the sign-up", s::isFinishing);
		return follow(s, MainActivity.class);
	}

	private static ProfileActivity openProfile(MainActivity main) {
		click(main, R.id.ivMenu);
		click(main, R.id.menuProfile);
		return follow(main, ProfileActivity.class);
	}

	/** Each empty field, submitted with submit, shows its alert and sends nothing. */
	private static void checkEmptyFields(Activity a, Runnable submit) {
		String[] alerts = { "Please enter your user name.", "Please enter password.", "Please enter your full name.",
				"Please insert phone number.", "Please enter your email." };
		// The request count is taken before the loop and compared after it, proving no empty field
		// sent a sign-up.
		int sent = server.requests("signup").size();
		for (int i = 0; i < FIELDS.length; i++) {
			// All five fields are refilled before blanking one, so only field i is empty and
			// alerts[i] is the expected message.
			fill(a, "x", "x", "x", "x", "x");
			((TextView) a.findViewById(FIELDS[i])).setText("");
			submit.run();
			assertEquals(alerts[i], latestAlert());
		}
		assertEquals(sent, server.requests("signup").size());
	}

	@Test
	public void launchShowsAgencyThenSignsInAgainWithSavedAccount() {
		LandingActivity landing = launch();
		assertEquals("Bayview Realty", text(landing, R.id.txtName));
		assertEquals("Homes across the Bay", text(landing, R.id.txtTitle));
		assertEquals(View.VISIBLE, landing.findViewById(R.id.linearSign).getVisibility());
		ImageView logo = (ImageView) landing.findViewById(R.id.ivThumb);
		waitUntil("the logo", () -> logo.getDrawable() != null);
		assertFalse(landing.isFinishing());

		// A successful sign-in raises the login count above zero, which the next launch reads as
		// the signal to sign in by itself.
		signIn("demo", "demo123");
		int logins = server.requests("login").size();
		restart();
		LandingActivity again = launch();
		waitUntil("the sign-in again", again::isFinishing);
		follow(again, MainActivity.class);
		// Exactly one more login, using the saved password, shows the relaunch signed in from
		// preferences.
		assertEquals(logins + 1, server.requests("login").size());
		assertEquals("demo123", server.requests("login").get(logins).get("password"));
	}

	@Test
	public void launchWithoutServerAlerts() throws Exception {
		int port;
		// Port 0 takes a free port and the socket closes at once, so nothing listens there and
		// every connection through the proxy fails.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setProperty("http.proxyPort", String.valueOf(port));
		try {
			LandingActivity landing = follow(Robolectric.buildActivity(com.velleria.main.MainActivity.class).setup().get(),
					LandingActivity.class);
			waitUntil("the alert", () -> "Server connection failed.".equals(latestAlert()));
			assertNotEquals(View.VISIBLE, landing.findViewById(R.id.linearSign).getVisibility());
		} finally {
			// Pointing the proxy back at the test server keeps later tests working even when this
			// one fails.
			System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		}
	}

	@Test
	public void signInSavesAccount() {
		signIn("demo", "demo123");
		assertEquals("demo", ExuroMarketApp.getInstance().loadUserName());
		assertEquals("demo123", ExuroMarketApp.getInstance().loadPassword());
		assertEquals(1, ExuroMarketApp.getInstance().userInfo.userid);
	}

	@Test
	public void signInShowsServerMessageAndAsksForUserName() {
		LandingActivity landing = launch();
		click(landing, R.id.ivSignIn);
		LoginActivity login = follow(landing, LoginActivity.class);
		fill(login, "demo", "wrong");
		click(login, R.id.btnLogin);
		waitUntil("the answer", () -> "Invalid user name or password.".equals(latestAlert()));
		int logins = server.requests("login").size();
		// An empty user name is rejected locally: the alert appears with no new login request, and
		// the earlier failed login saved no account.
		fill(login, "", "demo123");
		click(login, R.id.btnLogin);
		assertEquals("Please enter your user name.", latestAlert());
		assertEquals(logins, server.requests("login").size());
		assertFalse(login.isFinishing());
		assertEquals("", ExuroMarketApp.getInstance().loadUserName());
	}

	@Test
	public void signUpWithAvatarCreatesAccount() throws Exception {
		signUp("newbie");
		Map<String, Object> a = server.account("newbie");
		assertEquals("pw1", a.get("password"));
		assertEquals("New Bie", a.get("fullname"));
		assertEquals("415-555-0199", a.get("phone"));
		assertEquals("newbie@mail.example", a.get("email"));
		assertArrayEquals(avatar, server.avatarBytes("newbie"));
		assertEquals("newbie", ExuroMarketApp.getInstance().loadUserName());
	}

	@Test
	public void signUpLinksShowTermsAndPrivacy() {
		SignUpActivity s = openSignUp();
		click(s, R.id.txtTerms);
		assertTrue(text(follow(s, TermsActivity.class), R.id.txtContent).startsWith("By using this app you agree"));
		click(s, R.id.txtPrivacy);
		assertTrue(text(follow(s, PrivacyActivity.class), R.id.txtContent).startsWith("We collect only the details"));
	}

	@Test
	public void formsAlertOnTakenNameAndEmptyFields() {
		SignUpActivity s = openSignUp();
		// The user name "demo" already exists on the server, so the server's alert comes back and
		// the screen stays open.
		fill(s, "demo", "other", "Dup", "1", "d@mail.example");
		click(s, R.id.btnDone);
		waitUntil("the answer", () -> "That user name is taken.".equals(latestAlert()));
		assertFalse(s.isFinishing());
		checkEmptyFields(s, () -> click(s, R.id.btnDone));
		// Next on the email field comes with no key event and does not sign up
		ShadowAlertDialog.reset();
		((TextView) s.findViewById(R.id.edtEmail)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertNull(latestAlert());

		ProfileActivity p = openProfile(signIn("demo", "demo123"));
		TextView email = (TextView) p.findViewById(R.id.edtEmail);
		// On the profile, Done on the email field submits the form, so each empty field must stop
		// that path as well.
		checkEmptyFields(p, () -> email.onEditorAction(EditorInfo.IME_ACTION_DONE));
		// The stored full name is unchanged, so none of the empty-field submissions reached the
		// server.
		assertEquals("Dana Demo", server.account("demo").get("fullname"));
	}

	@Test
	public void facebookFromLandingSignsInThenAgainByItself() throws Exception {
		facebook("7001");
		LandingActivity landing = launch();
		click(landing, R.id.btnFacebook);
		waitUntil("the Facebook sign-in", landing::isFinishing);
		follow(landing, MainActivity.class);
		assertEquals("7001", server.account("Jane Doe").get("facebookid"));
		assertEquals("jane@example.com", server.account("Jane Doe").get("email"));

		// After a Facebook sign-in the Facebook flag is saved, so the relaunch sends one more
		// facebook_login and no password login.
		int fb = server.requests("facebook_login").size(), logins = server.requests("login").size();
		restart();
		LandingActivity again = launch();
		waitUntil("the Facebook sign-in again", again::isFinishing);
		follow(again, MainActivity.class);
		assertEquals(fb + 1, server.requests("facebook_login").size());
		assertEquals(logins, server.requests("login").size());
	}

	@Test
	public void facebookFromLoginSignsInOnlyWithAnAccount() throws Exception {
		LandingActivity landing = launch();
		click(landing, R.id.btnFacebook);
		click(landing, R.id.ivSignIn);
		LoginActivity login = follow(landing, LoginActivity.class);
		// With no Facebook account set up, neither the Landing nor the Login tap starts another
		// screen.
		click(login, R.id.btnFacebook);
		waitUntil("idle", () -> true);
		assertNull(shadowOf(landing).getNextStartedActivity());
		assertNull(shadowOf(login).getNextStartedActivity());

		facebook("7002");
		click(login, R.id.btnFacebook);
		waitUntil("the Facebook sign-in", login::isFinishing);
		follow(login, MainActivity.class);
		// The last facebook_login request carries the newly given id, not an earlier one.
		assertEquals("7002", server.requests("facebook_login").get(server.requests("facebook_login").size() - 1)
				.get("facebookid"));
	}

	@Test
	public void facebookLinksFillSignUpAndProfileForms() throws Exception {
		facebook("7003");
		SignUpActivity s = openSignUp();
		fill(s, "", "", "", "415-555-0100");
		click(s, R.id.txtFacebook);
		// The link overwrites user name and full name with the profile's name and clears the phone
		// number typed before it, then goes on to sign in.
		waitUntil("the form", () -> text(s, R.id.edtEmail).equals("jane@example.com"));
		assertEquals("Jane Doe", text(s, R.id.edtUser));
		assertEquals("Jane Doe", text(s, R.id.edtName));
		assertEquals("", text(s, R.id.edtPhone));
		waitUntil("the Facebook sign-in", s::isFinishing);

		ProfileActivity p = openProfile(follow(s, MainActivity.class));
		fill(p, "x", "x", "x", "1", "x");
		click(p, R.id.txtFacebook);
		waitUntil("the form", () -> text(p, R.id.edtEmail).equals("jane@example.com"));
		assertEquals("Jane Doe", text(p, R.id.edtUser));
		assertEquals("Jane Doe", text(p, R.id.edtName));
		assertEquals("", text(p, R.id.edtPhone));
	}

	@Test
	public void profileShowsUserAndDoneSendsChanges() throws Exception {
		ProfileActivity p = openProfile(signUp("profiler"));
		assertEquals("profiler", text(p, R.id.edtUser));
		// The profile form is filled from the signed-in user, including the password given at
		// sign-up.
		assertEquals("pw1", text(p, R.id.edtPassword));
		assertEquals("New Bie", text(p, R.id.edtName));
		assertEquals("415-555-0199", text(p, R.id.edtPhone));
		assertEquals("profiler@mail.example", text(p, R.id.edtEmail));
		View av = p.findViewById(R.id.ivAvatar);
		// The avatar arrives later as the view's background; its width of 3 matches the bitmap
		// uploaded at sign-up.
		waitUntil("the avatar", () -> av.getBackground() != null && av.getBackground().getIntrinsicWidth() == 3);

		fill(p, "profiler", "pw1", "Pro Filer", "415-555-0111", "pro@mail.example");
		((TextView) p.findViewById(R.id.edtEmail)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitUntil("the update", () -> "Pro Filer".equals(server.account("profiler").get("fullname")));
		assertEquals("415-555-0111", server.account("profiler").get("phone"));
		assertEquals("pro@mail.example", server.account("profiler").get("email"));
	}
}
