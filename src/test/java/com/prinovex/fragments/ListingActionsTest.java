/*
 * Signs in as the demo user and drives the actions on the first search row, listing 1004, against
 * the test server, checking both what reaches the server and what the screens show. Helpers open a
 * row from the plain or large list, wait for the detail fragment to fill, find the map's shown
 * info window and build a MortgageInfo scenario. Tests put that scenario into the static
 * ExuroMarketApp.curMortgage before opening the detail or calculator, since the detail's estimate
 * and the calculator's fields follow it. Server request counts are taken before an action so only
 * that action's requests are compared, and ShadowAlertDialog.reset() keeps one expected alert
 * apart from the next.
 */
package com.prinovex.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evbezo.libs.R;
import com.evbezo.main.*;
import com.facebook.Request;
import com.facebook.Session;
import com.prinovex.data.MortgageInfo;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** A listing's detail, favourite, share and calculator. */
public class ListingActionsTest extends AppTestBase {
	/** Shows the search view of button (btnLarge or btnList) and returns its first row (1004). */
	private static View firstRow(MainActivity main, int button, int list) {
		// The click switches the search view to that list; rows appear only once the adapter has
		// data, so the helper waits for a child instead of reading one at once.
		main.findViewById(button).performClick();
		ListView lv = (ListView) main.findViewById(list);
		waitUntil("the rows", () -> lv.getChildCount() > 0);
		return lv.getChildAt(0);
	}

	/** The detail the main screen shows in place of the search, once it has loaded. */
	private static View detail(MainActivity main) {
		// Runs the main looper's queued work, such as the fragment swap the row click posted, so
		// flContent already holds the detail fragment when it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		View d = main.getSupportFragmentManager().findFragmentById(R.id.flContent).getView();
		// The address fills in only after the listing's data arrives; when the server refuses, it
		// stays empty and this wait would not end, which is why the refusal test reads the
		// fragment directly.
		waitUntil("the detail", () -> text(d, R.id.txtAddress).length() > 0);
		return d;
	}

	/** The marker's info window shown in the map, or null. */
	private static View infoWindow(MainActivity main) {
		// Looks for the thumbnail inside the map fragment's view, where a shown info window is
		// placed; no thumbnail means no window. The thumbnail's direct parent is taken as the
		// window, the view that carries the click listener.
		View thumb = main.getSupportFragmentManager().findFragmentById(R.id.map).getView().findViewById(R.id.ivThumb);
		return thumb == null ? null : (View) thumb.getParent();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Counts the badge as shown only when VISIBLE; INVISIBLE and GONE both read as no badge.
	 */
	private static boolean badge(View root) {
		return root.findViewById(R.id.ivFavorited).getVisibility() == View.VISIBLE;
	}

	/**
	 * The rate is a percentage as typed, so 6 means 6 %, and years is the loan term.
	 */
	private static MortgageInfo scenario(int down, float rate, int years) {
		MortgageInfo m = new MortgageInfo();
		m.nDownPayment = down;
		m.nRate = rate;
		m.nYears = years;
		return m;
	}

	@Test
	public void detailShowsTheListingFromTheServer() {
		MainActivity main = signIn("demo", "demo123");
		// Down 15,000 on the 415,000 price leaves a 400,000 loan; at 0.5 % a month over 360 months
		// that is 400,000 × 0.005 / (1 − 1.005^−360) ≈ 2,398.2, shown as $2,398.
		ExuroMarketApp.curMortgage = scenario(15000, 6, 30);
		// Taken before the tap so the check below proves that opening the detail adds exactly one
		// view on the server.
		int views = server.viewCount(1004);
		firstRow(main, R.id.btnList, R.id.listList).performClick();
		View d = detail(main);
		assertEquals(views + 1, server.viewCount(1004));
		assertEquals("1200 Gough Street", text(d, R.id.txtAddress));
		assertEquals("$415,000", text(d, R.id.txtPrice));
		assertEquals("Beds - 0.0", text(d, R.id.txtBed));
		assertEquals("Baths - 1.0", text(d, R.id.txtBath));
		assertEquals("Sqft - 480", text(d, R.id.txtSqft));
		assertEquals("Lot - 15,200", text(d, R.id.txtLot));
		assertTrue(text(d, R.id.txtContent).startsWith("Efficient studio apartment"));
		assertTrue(text(d, R.id.txtContent).contains("an easy \"starter home\" close")); // sent in curly quotes
		assertEquals("$2,398", text(d, R.id.txtMortgage)); // 400,000 at 6 % over 30 years

		// The thumbnail opens the photo viewer; this listing has two photos, so the pager must
		// build two pages and its adapter must count two.
		d.findViewById(R.id.ivThumb).performClick();
		ViewPager pager = (ViewPager) follow(main, PhotoShowActivity.class).findViewById(R.id.viewPager);
		waitUntil("a page per photo", () -> pager.getChildCount() == 2);
		assertEquals(2, pager.getAdapter().getCount());
		// The agent block must lead to the agent's profile screen.
		d.findViewById(R.id.llAgent).performClick();
		follow(main, AboutMeActivity.class);
	}

	@Test
	public void detailEstimateWithoutScenarioOrAboveThePrice() {
		MainActivity main = signIn("demo", "demo123");
		firstRow(main, R.id.btnList, R.id.listList).performClick();
		// No scenario is set before this first tap, so curMortgage must be unset when the test
		// starts; without one the estimate stays empty.
		assertEquals("", text(detail(main), R.id.txtMortgage));
		// A 500,000 down payment exceeds the 415,000 price, which would give a negative loan; the
		// estimate shows $0 instead.
		ExuroMarketApp.curMortgage = scenario(500000, 6, 30);
		firstRow(main, R.id.btnList, R.id.listList).performClick();
		assertEquals("$0", text(detail(main), R.id.txtMortgage));
	}

	@Test
	public void favouriteCountsOncePerUser() {
		MainActivity main = signIn("demo", "demo123");
		// Baseline, so the final count checks only this test's four taps.
		int sent = server.requests("set_favourite").size();
		// First of four favourite taps, each on a different control: plain row, large row, detail
		// and calculator.
		firstRow(main, R.id.btnList, R.id.listList).findViewById(R.id.ivFavorite).performClick();
		ListView list = (ListView) main.findViewById(R.id.listList);
		waitUntil("the list row's badge", () -> badge(list.getChildAt(0)));
		assertTrue(server.isFavourite(1004, 1));
		// The badge shows only for a while; waiting for it to go keeps the next badge wait from
		// passing on this one.
		waitUntil("the badge to go", () -> !badge(list.getChildAt(0)));
		firstRow(main, R.id.btnLarge, R.id.listLarge).findViewById(R.id.llFavor).performClick();
		ListView large = (ListView) main.findViewById(R.id.listLarge);
		waitUntil("the large row's badge", () -> badge(large.getChildAt(0)));
		// Opens the detail from the large row that is already favourited.
		large.getChildAt(0).performClick();
		View d = detail(main);
		d.findViewById(R.id.llFavor).performClick();
		waitUntil("the detail's badge", () -> badge(d));
		d.findViewById(R.id.ivCalc).performClick();
		View calc = follow(main, MortgageCalcActivity.class).getWindow().getDecorView();
		calc.findViewById(R.id.ivFavor).performClick();
		waitUntil("the calculator's badge", () -> badge(calc));
		// Each tap sends its own request, yet the server counts the listing once and the app keeps
		// a single favourite, so repeated favourites by one user do not add up.
		assertEquals(sent + 4, server.requests("set_favourite").size());
		assertEquals(1, server.favouriteCount(1004));
		assertEquals(1, ExuroMarketApp.getInstance().listFavorites.size());
		assertEquals(1004, ExuroMarketApp.getInstance().listFavorites.get(0).propertyId);
	}

	@Test
	public void favouriteRefusalIsReported() {
		MainActivity main = signIn("demo", "demo123");
		// A security key the server does not accept makes both the favourite and the detail
		// request fail with the server's message.
		ExuroMarketApp.getInstance().userInfo.securitykey = "stale";
		View row = firstRow(main, R.id.btnList, R.id.listList);
		row.findViewById(R.id.ivFavorite).performClick();
		waitUntil("the favourite's refusal", () -> "Invalid security key.".equals(latestAlert()));
		// The refusal leaves no local favourite and no badge on the row.
		assertTrue(ExuroMarketApp.getInstance().listFavorites.isEmpty());
		assertFalse(badge(row));
		// Clears Robolectric's record of the last alert, so the next wait needs a new alert and
		// cannot pass on the first refusal.
		ShadowAlertDialog.reset();
		row.performClick();
		waitUntil("the detail's refusal", () -> "Invalid security key.".equals(latestAlert()));
		// The detail() helper would wait forever here because the address never fills, so the
		// fragment's view is read directly and must still be blank.
		assertEquals("", text(main.getSupportFragmentManager().findFragmentById(R.id.flContent).getView(), R.id.txtAddress));
	}

	@Test
	public void favouritesInQuickSuccessionEachEnd() {
		MainActivity main = signIn("demo", "demo123");
		// Called only to show the plain list and wait for its rows; rows 0 and 1 are then used.
		firstRow(main, R.id.btnList, R.id.listList);
		ListView list = (ListView) main.findViewById(R.id.listList);
		list.getChildAt(0).findViewById(R.id.ivFavorite).performClick();
		waitUntil("the first badge", () -> badge(list.getChildAt(0)));
		list.getChildAt(1).findViewById(R.id.ivFavorite).performClick();
		waitUntil("the second badge", () -> badge(list.getChildAt(1)));
		// Each favourite first runs alone to its end, so any trouble below comes only from the
		// overlap.
		waitUntil("both badges to go", () -> !badge(list.getChildAt(0)) && !badge(list.getChildAt(1)));
		// two taps before either answer: each closes its own progress dialog
		list.getChildAt(0).findViewById(R.id.ivFavorite).performClick();
		list.getChildAt(1).findViewById(R.id.ivFavorite).performClick();
		// Passes only when no dialog shown during the test is still showing, so each tap's
		// progress dialog must have been dismissed.
		waitUntil("the dialogs to close", () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	@Test
	public void shareGoesToFacebookWhenOpenElseToTheChooser() throws Exception {
		MainActivity main = signIn("demo", "demo123");
		// With no Facebook session open, sharing starts a chooser around an ACTION_SEND whose text
		// is the address with city, the price and the store link.
		firstRow(main, R.id.btnList, R.id.listList).findViewById(R.id.ivShare).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("1200 Gough Street, San Francisco\n$415,000\n"
				+ "https://play.google.com/store/apps/details?id=com.evbezo.bayview", send.getStringExtra(Intent.EXTRA_TEXT));

		// Session reads its account from the file named by the facebook.account property and opens
		// at once, with no login screen.
		File f = File.createTempFile("fbaccount", ".json");
		Files.write(f.toPath(), "{\"id\":\"1001\",\"name\":\"Jane Doe\"}".getBytes());
		System.setProperty("facebook.account", f.getPath());
		Session s = new Session.Builder(main).build();
		Session.setActiveSession(s);
		s.openForRead(new Session.OpenRequest(main));
		// This share goes through the map: show listing 1004's marker window, tap it to open the
		// detail, then share from the detail.
		main.findViewById(R.id.btnMap).performClick();
		main.searchFragment.mMarkerToObjectMap.entrySet().stream().filter(e -> e.getValue().propertyId == 1004)
				.findFirst().get().getKey().showInfoWindow();
		infoWindow(main).performClick();
		detail(main).findViewById(R.id.llShare).performClick();
		// With the session open, no activity is started; instead exactly one POST to me/feed is
		// recorded, named after the address, with the price leading the description.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(1, Request.posted.size());
		Request r = Request.posted.get(0);
		assertEquals("me/feed", r.getGraphPath());
		assertEquals("1200 Gough Street, San Francisco", r.getParameters().getString("name"));
		assertTrue(r.getParameters().getString("description").startsWith("$415,000"));
	}

	@Test
	@Config(qualifiers = "de-rDE") // a locale that writes 6,000: the scenario's rate still reads
	public void calculatorForAListing() {
		MainActivity main = signIn("demo", "demo123");
		// Down 215,000 on 415,000 leaves 200,000; 215,000 / 415,000 ≈ 0.518 shows as 51%, so the
		// percentage is cut off, not rounded.
		ExuroMarketApp.curMortgage = scenario(215000, 6, 30);
		firstRow(main, R.id.btnList, R.id.listList).findViewById(R.id.ivCalc).performClick();
		MortgageCalcActivity calc = follow(main, MortgageCalcActivity.class);
		View c = calc.getWindow().getDecorView();
		assertEquals("$415,000", text(c, R.id.edtLoanAmount));
		assertEquals("51%", text(c, R.id.btnDownPayment));
		((EditText) c.findViewById(R.id.edtRate)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("$1,199", text(c, R.id.txtPaymentperMonths)); // 200,000 at 6 % over 30 years
		// 30 years × 12 gives 360 months; the total is the unrounded payment times the months,
		// 1,199.10 × 360 ≈ 431,676, not 1,199 × 360 = 431,640.
		assertEquals("360", text(c, R.id.txtMonths));
		assertEquals("431,676", text(c, R.id.txtTotal));

		EditText down = (EditText) c.findViewById(R.id.edtDownPayment);
		// 83,000 / 415,000 = 0.20 updates the label to 20% as the text changes, with no key press.
		down.setText("83000");
		assertEquals("20%", text(c, R.id.btnDownPayment));
		down.setText("500000");
		// A down payment above the price is refused on Enter with an alert, and the label falls to
		// 0%.
		down.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("Cash is king, but lower your down payment!", latestAlert());
		assertEquals("0%", text(c, R.id.btnDownPayment));

		// The map button starts the main screen and finishes the calculator; the resumed main
		// screen must show this listing's info window with the map visible.
		c.findViewById(R.id.ivMap).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(calc).getNextStartedActivity().getComponent().getClassName());
		assertTrue(calc.isFinishing());
		new Instrumentation().callActivityOnResume(main); // the system brings the main screen back
		waitUntil("the info window", () -> infoWindow(main) != null);
		assertEquals("1200 Gough Street, San Francisco", text(infoWindow(main), R.id.txtAddress));
		assertEquals(View.VISIBLE, main.findViewById(R.id.flMap).getVisibility());
	}

	@Test
	public void calculatorAsksForMissingFields() {
		MainActivity main = signIn("demo", "demo123");
		// No scenario is set here, so the calculator opens with rate and term empty, which the
		// alerts below depend on.
		firstRow(main, R.id.btnList, R.id.listList).findViewById(R.id.ivCalc).performClick();
		View c = follow(main, MortgageCalcActivity.class).getWindow().getDecorView();
		EditText rate = (EditText) c.findViewById(R.id.edtRate);
		// Done on an empty rate names the rate field as missing.
		rate.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Interest Rate Text Field", latestAlert());
		ShadowAlertDialog.reset();
		// A lone dot is no number and is treated like an empty rate.
		rate.setText(".");
		rate.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Interest Rate Text Field", latestAlert());
		EditText price = (EditText) c.findViewById(R.id.edtLoanAmount);
		// The price field reformats as it changes; a dot alone reads as zero and shows $0.
		price.setText(".");
		assertEquals("$0", price.getText().toString());
		// With a rate given, the missing term is reported next, and no monthly payment appears.
		rate.setText("6");
		rate.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Mortgage Term Text Field", latestAlert());
		assertEquals("", text(c, R.id.txtPaymentperMonths));
	}
}
