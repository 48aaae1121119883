package com.evbezo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.Request;
import com.facebook.Session;
import com.prinovex.fragments.CalcFragment;
import com.prinovex.listener.GeocodeFromName;
import com.prinovex.utils.UIDialog;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubserver.AgencyServer;

/**
 * Runs the app from its launcher under Robolectric, with the replacement server on this machine
 * standing in for every http:// address the app names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static AgencyServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the real one is read back through getPort.
		server = AgencyServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Signs the app's package as an installed app is (LoginActivity prints its key hash), and
	 * resets the app's statics, which outlive one test in Robolectric's sandbox.
	 */
	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0a1b2c3d") };
		// Cleared so that only a test that sets facebook.account sees a Facebook account.
		System.clearProperty("facebook.account");
		Session.setActiveSession(null);
		// Request.posted is static and tests read index 0, so it must start empty.
		Request.posted.clear();
		ExuroMarketApp.curMortgage = null;
		ExuroMarketApp.bHasPublishPermission = false;
		MainActivity.bShowMenu = false;
		MainActivity.nShowType = 1;
		CalcFragment.bShowMap = false;
		GeocodeFromName.geoCode = null;
		UIDialog.isCanceledLoading = false;
		// The flag arrays are static; filling them in place zeroes the same arrays the app holds.
		for (int[] flags : FilterSelectActivity.flagFilters)
			Arrays.fill(flags, 0);
		for (int[] flags : FilterSelectActivity.flagwheels)
			Arrays.fill(flags, 0);
		FilterSelectActivity.sort_type = FilterSelectActivity.SORT_TYPE_NONE;
		FilterSelectActivity.sort_value = 0;
	}

	/** Lets background work and the main looper run until cond holds. */
	protected static void waitUntil(String what, BooleanSupplier cond) {
		// The deadline is 15 s. Idling the main looper before each check lets posted callbacks
		// run, and the 10 ms sleep lets background threads progress.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			// The condition is checked once more before the deadline is, so one that turns true at
			// the deadline still passes.
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts the activity that from started last, as the system would. */
	protected static <T extends Activity> T follow(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the recorded intent, so each start can be followed once.
		// When nothing was started the intent is null and the next line throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Building from the recorded intent hands its extras to the new activity; setup runs its
		// lifecycle up to resume.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the app from its launcher and waits for the landing screen to load the agency. */
	protected static LandingActivity launch() {
		// The launcher is com.velleria.main.MainActivity, not the MainActivity of this package.
		Activity launcher = Robolectric.buildActivity(com.velleria.main.MainActivity.class).setup().get();
		LandingActivity landing = follow(launcher, LandingActivity.class);
		// The landing screen counts as loaded once the app singleton holds agencyInfo.
		waitUntil("the agency", () -> ExuroMarketApp.getInstance().agencyInfo != null);
		return landing;
	}

	/** Signs in from the landing screen and waits for the main screen's first search. */
	protected static MainActivity signIn(String username, String password) {
		LandingActivity landing = launch();
		landing.findViewById(com.evbezo.libs.R.id.ivSignIn).performClick();
		LoginActivity login = follow(landing, LoginActivity.class);
		((EditText) login.findViewById(com.evbezo.libs.R.id.edtUser)).setText(username);
		((EditText) login.findViewById(com.evbezo.libs.R.id.edtPassword)).setText(password);
		login.findViewById(com.evbezo.libs.R.id.btnLogin).performClick();
		// A finishing LoginActivity marks a completed sign-in, after which it has started
		// MainActivity.
		waitUntil("the sign-in", login::isFinishing);
		MainActivity main = follow(login, MainActivity.class);
		waitUntil("the first search", () -> listCount(main, com.evbezo.libs.R.id.listList) > 0);
		return main;
	}

	protected static int listCount(Activity activity, int listId) {
		return ((ListView) activity.findViewById(listId)).getAdapter().getCount();
	}

	protected static String latestAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert dialog has been shown.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}
}
