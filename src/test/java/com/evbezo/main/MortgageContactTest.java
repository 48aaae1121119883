/*
 * Covers the screens reached from the menu, the agency screen and the main screen's contact row,
 * all after signing in as demo. Fragments are read from flContent after idling the looper,
 * activities through follow. Started intents are read as short strings such as "chooser SENDTO
 * mailto:x" and compared field by field with the loaded AgencyInfo. Mortgage scenarios are saved,
 * reloaded through restart, tapped to fill the fields and swiped to delete, and each change is
 * checked in ExuroMarketApp.listMortgage. The calculators are checked against worked payments.
 */
package com.evbezo.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.evbezo.libs.R;
import com.prinovex.data.AgencyInfo;
import com.prinovex.data.MortgageInfo;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

/** Mortgage scenarios, the agency, Mortgage Pro, Contact realtor and About me, from the menu. */
public class MortgageContactTest extends AppTestBase {
	/**
	 * Signs in fresh, opens the slide menu and taps the given row.
	 */
	private static MainActivity menu(int row) {
		MainActivity main = signIn("demo", "demo123");
		main.findViewById(R.id.ivMenu).performClick();
		main.findViewById(row).performClick();
		return main;
	}

	private static View fragment(MainActivity main) {
		// Idling lets the fragment transaction the menu row queued take effect before flContent is
		// looked up.
		shadowOf(main.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.flContent).getView();
	}

	/** The texts of the views ids in o (a view or an activity), joined by spaces. */
	private static String texts(Object o, int... ids) {
		// A window's decor view lets one findViewById path serve both activities and fragment
		// views.
		View v = o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : (View) o;
		String s = "";
		for (int id : ids)
			s += " " + ((TextView) v.findViewById(id)).getText();
		// Each text was added with a leading space, which this drops; it needs at least one id,
		// since substring(1) on "" throws.
		return s.substring(1);
	}

	/** Types into the down payment, years and rate fields. */
	private static void type(View v, String... values) {
		// Fills only as many fields as values are given, in this order; later fields keep their
		// text.
		int[] ids = { R.id.edtDownPayment, R.id.edtYears, R.id.edtRate };
		for (int i = 0; i < values.length; i++)
			((EditText) v.findViewById(ids[i])).setText(values[i]);
	}

	/** Touches the first saved scenario's row down at x 100 and up at upX. */
	private static void touch(View v, float upX) {
		ListView list = (ListView) v.findViewById(R.id.listRates);
		View row = list.getAdapter().getView(0, null, list);
		// Down at x 100 and up at upX: upX 100 is a tap with no movement, 250 is a 150 px swipe
		// right, and -100 is a 200 px swipe left.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, upX, 10, 0));
	}

	/** The next intent a started, as "action data", unwrapped from a chooser as "chooser action data". */
	private static String started(Activity a) {
		Intent in = shadowOf(a).getNextStartedActivity();
		String pre = "";
		// Mail and dial intents come wrapped in a chooser, so the inner intent is read and the
		// result is marked "chooser ".
		if (Intent.ACTION_CHOOSER.equals(in.getAction())) {
			in = in.getParcelableExtra(Intent.EXTRA_INTENT);
			pre = "chooser ";
		}
		return pre + in.getAction().replace("android.intent.action.", "") + " " + in.getScheme() + ":"
				+ in.getData().getSchemeSpecificPart();
	}

	/** The email, phone/SMS, link and office rows of a contact screen. */
	private static void checkRows(Activity a, int emailRow, String email, String phone, String geo, Object... links) {
		a.findViewById(emailRow).performClick();
		assertEquals("chooser SENDTO mailto:" + email, started(a));
		// In the phone row's dialog, item 0 dials through a chooser and item 1 opens SMS directly.
		for (int i = 0; i < 2; i++) {
			a.findViewById(R.id.llPhone).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			assertEquals(i == 0 ? "chooser DIAL tel://" + phone : "VIEW sms:" + phone, started(a));
		}
		// links holds pairs of row id and expected address, each checked as a VIEW intent.
		for (int i = 0; i < links.length; i += 2) {
			a.findViewById((Integer) links[i]).performClick();
			assertEquals("VIEW " + links[i + 1], started(a));
		}
		a.findViewById(R.id.llOffice).performClick();
		// The office row geocodes first, so this waits for the intent; peeking leaves it queued
		// for started() below.
		waitUntil("the map", () -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals("com.google.android.maps.MapsActivity",
				shadowOf(a).peekNextStartedActivity().getComponent().getClassName());
		assertEquals("VIEW geo:0,0?q=" + geo, started(a));
		List<Map<String, String>> geocodes = server.requests("geocode");
		// The label in the geo query must match the address sent in the last geocode request.
		assertTrue(geo.endsWith("(" + geocodes.get(geocodes.size() - 1).get("address") + ")"));
	}

	/** The app starts again and loads the saved scenarios. */
	private static ExuroMarketApp restart() {
		ExuroMarketApp app = ExuroMarketApp.getInstance();
		// Emptying the in-memory list before onCreate means whatever it holds afterwards was
		// loaded from what was saved.
		app.listMortgage.clear();
		app.onCreate();
		return app;
	}

	@Test
	@Config(qualifiers = "de-rDE") // a locale that writes 6,500: a loaded rate still reads
	public void mortgageScenariosAreSavedOnceKeptAndLoadedOrSwipedAway() {
		MainActivity main = menu(R.id.menuMortgage);
		View v = fragment(main);
		// A lone point in the down payment reads as $0.
		type(v, ".", "30", "6.5");
		((EditText) v.findViewById(R.id.edtRate)).getText().insert(3, "."); // a second point
		// Index 3 falls right after "6.5", and the field keeps the extra point as typed.
		assertEquals("$0 6.5.%", texts(v, R.id.edtDownPayment, R.id.edtRate));
		type(v, "20000", "30", "6.5");
		assertEquals("$20,000 6.5%", texts(v, R.id.edtDownPayment, R.id.edtRate));
		v.findViewById(R.id.ivSave).performClick();
		// A second save of the same values must not add a row: after restart the list has exactly
		// one.
		v.findViewById(R.id.ivSave).performClick();
		ExuroMarketApp app = restart();
		main.findViewById(R.id.ivMenu).performClick();
		main.findViewById(R.id.menuMortgage).performClick();
		v = fragment(main);
		assertEquals(1, ((ListView) v.findViewById(R.id.listRates)).getAdapter().getCount());
		// A tap loads the saved scenario into the fields, and a 150 px swipe right removes it; the
		// empty list after restart shows the removal was saved.
		touch(v, 100);
		assertEquals("$20,000 30 6.5%", texts(v, R.id.edtDownPayment, R.id.edtYears, R.id.edtRate));
		touch(v, 250);
		assertEquals(0, app.listMortgage.size());
		assertEquals(0, restart().listMortgage.size());
	}

	@Test
	public void agencyScreenShowsTheAgencyAndOpensMortgagePro() {
		MainActivity main = menu(R.id.menuAgency);
		View v = fragment(main);
		AgencyInfo ai = ExuroMarketApp.getInstance().agencyInfo;
		assertEquals(String.join(" ", ai.appname, ai.subtitle, ai.email, ai.phone, ai.twitter, ai.facebook),
				texts(v, R.id.txtName, R.id.txtTitle, R.id.txtEmail, R.id.txtContact, R.id.txtTwitter, R.id.txtFacebook));
		// The logo is loaded in the background, so the screen is first drawn without it.
		waitUntil("the logo", () -> v.findViewById(R.id.ivAvatar).getBackground() != null);
		v.findViewById(R.id.llMortgage).performClick();
		follow(main, MortgagePro.class);
	}

	@Test
	@Config(qualifiers = "de-rDE") // a locale that writes 4,500: a loaded rate still reads
	public void mortgageProContactsTheAdviserAndCalculates() {
		MortgagePro pro = follow(menu(R.id.menuMortgagePro), MortgagePro.class);
		AgencyInfo ai = ExuroMarketApp.getInstance().agencyInfo;
		assertEquals(String.join(" ", ai.ma_title, ai.ma_subtitle, ai.ma_email, ai.ma_phone),
				texts(pro, R.id.tvTitle, R.id.tvSubtitle, R.id.tvEMail, R.id.tvPhone));
		checkRows(pro, R.id.llEMail, ai.ma_email, ai.ma_phone, "37.7952,-122.4028 (" + ai.ma_directions + ")",
				R.id.llWebsite, ai.ma_website, R.id.llFacebook, ai.ma_facebook, R.id.llLinkedIn, ai.ma_linkedin,
				R.id.llYoutube, ai.ma_youtube);

		pro.findViewById(R.id.llMortgageCalc).performClick();
		MortgageProCalcActivity calc = follow(pro, MortgageProCalcActivity.class);
		EditText rate = (EditText) calc.findViewById(R.id.edtRate);
		String[] alerts = { "Loan Amount", "Interest Rate", "Mortgage Term" };
		int[] ids = { R.id.edtLoanAmount, R.id.edtRate, R.id.edtYears };
		String[] values = { "300000", "6", "30" };
		((EditText) calc.findViewById(R.id.edtDownPayment)).setText("60000");
		// Each done press alerts the first empty field, loan amount, then rate, then term; that
		// field is filled before the next press.
		for (int i = 0; i < 3; i++) {
			rate.onEditorAction(EditorInfo.IME_ACTION_DONE);
			assertEquals(alerts[i] + " Text Field", latestAlert());
			((EditText) calc.findViewById(ids[i])).setText(values[i]);
		}
		rate.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// 300,000 less 60,000 down (20%) leaves 240,000 at 6% / 12 = 0.5% a month over 360 months:
		// about 1,438.92 a month and 518,011.6 in all, shown as $1,438 and 518,011.
		assertEquals("$300,000 20% $1,438 360 518,011", texts(calc, R.id.edtLoanAmount, R.id.btnDownPayment,
				R.id.txtPaymentperMonths, R.id.txtMonths, R.id.txtTotal));
		// A bare point counts as no rate, so the rate alert comes back.
		rate.setText(".");
		rate.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Interest Rate Text Field", latestAlert());
		((EditText) calc.findViewById(R.id.edtLoanAmount)).setText(".");
		assertEquals("$0", texts(calc, R.id.edtLoanAmount));

		pro.findViewById(R.id.llMyMortgage).performClick();
		MortgageProMy my = follow(pro, MortgageProMy.class);
		View m = my.getWindow().getDecorView();
		// The same input checks as the mortgage fragment, on the my-mortgage screen.
		type(m, ".", "15", "4.5");
		((EditText) m.findViewById(R.id.edtRate)).getText().insert(3, ".");
		assertEquals("$0 4.5.%", texts(m, R.id.edtDownPayment, R.id.edtRate));
		type(m, "50000", "15", "4.5");
		m.findViewById(R.id.ivSave).performClick();
		m.findViewById(R.id.ivSave).performClick();
		// Changing all three fields first shows that the tap below restores the saved values.
		type(m, "1", "2", "3");
		touch(m, 100);
		assertEquals("$50,000 15 4.5%", texts(m, R.id.edtDownPayment, R.id.edtYears, R.id.edtRate));
		List<MortgageInfo> saved = ExuroMarketApp.getInstance().listMortgage;
		assertEquals(1, saved.size());
		// A 200 px swipe left removes the scenario too, and restart confirms it stays gone.
		touch(m, -100);
		assertEquals(0, saved.size());
		assertEquals(0, restart().listMortgage.size());

		pro.findViewById(R.id.llMortgageCalc).performClick();
		calc = follow(pro, MortgageProCalcActivity.class);
		((EditText) calc.findViewById(R.id.edtLoanAmount)).setText("300000");
		((EditText) calc.findViewById(R.id.edtRate)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The fields come in with the scenario loaded above: 300,000 less 50,000 is 250,000 at
		// 4.5% over 15 × 12 = 180 months, about 1,912.48 a month, shown as $1,912.
		assertEquals("$50,000 4.500 $1,912 180", texts(calc, R.id.edtDownPayment, R.id.edtRate,
				R.id.txtPaymentperMonths, R.id.txtMonths));
	}

	@Test
	public void contactRealtorReachesTheAgency() {
		MainActivity main = signIn("demo", "demo123");
		main.findViewById(R.id.llContact).performClick();
		ContactRealtorActivity cr = follow(main, ContactRealtorActivity.class);
		AgencyInfo ai = ExuroMarketApp.getInstance().agencyInfo;
		assertEquals(String.join(" ", ai.appname, ai.subtitle, ai.email, ai.phone),
				texts(cr, R.id.txtName, R.id.txtSubTitle, R.id.txtEmail, R.id.txtPhone));
		checkRows(cr, R.id.llEmail, ai.email, ai.phone, "37.7912,-122.3925 (" + ai.office_address + ")",
				R.id.llWebsite, ai.website, R.id.llTwitter, ai.twitter, R.id.llFacebook, ai.facebook,
				R.id.llLinkedIn, ai.linkedin, R.id.llYoutube, ai.youtube);
		// An address the geocoder finds nothing for gives the "No search result!" alert and starts
		// no map.
		ai.office_address = "Nowhere Lane";
		cr.findViewById(R.id.llOffice).performClick();
		waitUntil("the answer", () -> "No search result!".equals(latestAlert()));
		assertNull(shadowOf(cr).getNextStartedActivity());
		// An empty agency email gives an alert instead of a mail chooser.
		ai.email = "";
		cr.findViewById(R.id.llEmail).performClick();
		assertEquals("There is no email for this person!", latestAlert());
		assertNull(shadowOf(cr).getNextStartedActivity());
	}

	@Test
	public void aboutMeShowsTheAgencyAndLeadsToContact() {
		MainActivity main = menu(R.id.menuAboutMe);
		AboutMeActivity about = follow(main, AboutMeActivity.class);
		AgencyInfo ai = ExuroMarketApp.getInstance().agencyInfo;
		assertEquals(String.join(" ", ai.appname, ai.subtitle, ai.about),
				texts(about, R.id.txtName, R.id.txtDesc, R.id.txtAbout));
		waitUntil("the logo", () -> ((ImageView) about.findViewById(R.id.ivAvatar)).getDrawable() != null);
		about.findViewById(R.id.txtContact).performClick();
		follow(about, ContactRealtorActivity.class);
		// and from a listing's detail
		main.findViewById(R.id.btnList).performClick();
		ListView list = (ListView) main.findViewById(R.id.listList);
		list.getAdapter().getView(0, null, list).performClick();
		fragment(main).findViewById(R.id.llAgent).performClick();
		follow(main, AboutMeActivity.class);
	}
}
