/*
 * Checks the main screen after sign-in. The first test walks the map/large/list buttons and every
 * slide-menu row, checking where each row goes: a filter picker for a result, a fragment in
 * flContent, or another activity. The second test picks one value in each filter picker, returns
 * to the main screen and reads the next search_house request from the test server to check that
 * the value was sent. It also checks that the filter icon shows and that the price filter narrows
 * the list.
 */
package com.evbezo.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evbezo.libs.R;
import com.prinovex.fragments.AgencyFragment;
import com.prinovex.fragments.MortgageFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;

public class MainScreenTest extends AppTestBase {
	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void viewButtonsSwitchViewsAndMenuOpensEachScreen() {
		MainActivity main = signIn("demo", "demo123");
		// buttons[b] shows views[(b + 1) % 3]: btnLarge (b 0) shows flLarge, btnList (b 1) shows
		// flList, and btnMap (b 2) shows flMap again, which is also the screen at sign-in.
		int[] views = { R.id.flMap, R.id.flLarge, R.id.flList }, buttons = { R.id.btnLarge, R.id.btnList, R.id.btnMap };
		assertTrue(shown(main, R.id.flMap));
		for (int b = 0; b < 3; b++) {
			main.findViewById(buttons[b]).performClick();
			for (int v = 0; v < 3; v++)
				assertEquals(v == (b + 1) % 3, shown(main, views[v]));
		}
		main.findViewById(R.id.ivMenu).performClick();
		assertTrue(shown(main, R.id.svMenu));
		main.findViewById(R.id.ivMenu).performClick();
		assertFalse(shown(main, R.id.svMenu));

		// Rows 0 to 7 open the filter picker, and rows 8 to 14 pair with screens[i - 8]: two
		// fragments, then two activities checked by going back, then three activities that are
		// only checked as started.
		int[] rows = { R.id.menuType, R.id.menuStatus, R.id.menuPrice, R.id.menuBedrooms, R.id.menuBathrooms,
				R.id.menuSquareFeet, R.id.menuLotSize, R.id.menuYearBuilt, R.id.menuMortgage, R.id.menuAgency,
				R.id.menuMortgagePro, R.id.menuAboutMe, R.id.menuInviteContacts, R.id.menuInviteFacebook,
				R.id.menuProfile };
		Class<?>[] screens = { MortgageFragment.class, AgencyFragment.class, MortgagePro.class, AboutMeActivity.class,
				ContactActivity.class, ViaFacebookActivity.class, ProfileActivity.class };
		Instrumentation system = new Instrumentation();
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(R.id.ivMenu).performClick();
			main.findViewById(rows[i]).performClick();
			// Runs any work the row posted to the main looper before the menu is checked as
			// closed.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(shown(main, R.id.svMenu));
			if (i < 8) {
				Intent filter = shadowOf(main).getNextStartedActivityForResult().intent;
				assertEquals(FilterSelectActivity.class.getName(), filter.getComponent().getClassName());
				// The default is the opposite of the expected value, so a missing "list" extra
				// fails for both kinds of row.
				assertEquals(i < 2, filter.getBooleanExtra("list", i >= 2));
				// Type and Status use idx 0 and 1, and the wheel rows restart at 0: menuBedrooms,
				// at i 3, sends idx 1.
				assertEquals(i < 2 ? i : i - 2, filter.getIntExtra("idx", -1));
			} else if (i < 10) {
				assertEquals(screens[i - 8], main.getSupportFragmentManager().findFragmentById(R.id.flContent).getClass());
				assertTrue(main.searchFragment.isHidden());
			} else if (i < 12) {
				Activity screen = follow(main, (Class<? extends Activity>) screens[i - 8]);
				screen.onBackPressed();
				assertTrue(screen.isFinishing());
				// Pausing and resuming main stands for returning from the closed screen; the menu
				// is then open again, so tapping ivMenu closes it and the next row's tap opens it.
				system.callActivityOnPause(main);
				system.callActivityOnResume(main);
				assertTrue(shown(main, R.id.svMenu));
				main.findViewById(R.id.ivMenu).performClick();
			} else
				assertEquals(screens[i - 8].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/**
	 * The addresses on every row of the list view, built fresh with getView so no row needs to be
	 * on screen.
	 */
	private static Set<String> listed(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.listList);
		Set<String> out = new HashSet<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtAddress)).getText().toString());
		return out;
	}

	@Test
	public void eachFilterIsSentWithTheNextSearch() {
		MainActivity main = signIn("demo", "demo123");
		assertFalse(main.bFiltered);
		assertFalse(shown(main, R.id.ivFilterOn));
		// menu row, picker, item tapped, field sent, value sent
		Object[][] rows = { { R.id.menuPrice, R.id.wheelView2, 19, "max_home_price", "500000" },
				{ R.id.menuType, R.id.listFilter, 3, "property_sub_type", "CO" },
				{ R.id.menuStatus, R.id.listFilter, 1, "status", "Pending, Back Up Offer" },
				{ R.id.menuBedrooms, R.id.wheelView1, 2, "min_bedroom", "2" },
				{ R.id.menuBathrooms, R.id.wheelView, 3, "min_bathroom", "2" },
				{ R.id.menuSquareFeet, R.id.wheelView1, 3, "min_square_feet", "1000" },
				{ R.id.menuLotSize, R.id.wheelView2, 7, "max_lot_size", "1 Acre" },
				{ R.id.menuYearBuilt, R.id.wheelView1, 5, "min_year_built", "1990" } };
		for (Object[] row : rows) {
			main.findViewById(R.id.ivMenu).performClick();
			main.findViewById((Integer) row[0]).performClick();
			Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
			// Built from the very intent main started, as the system would start it.
			FilterSelectActivity filter = Robolectric.buildActivity(FilterSelectActivity.class, intent).setup().get();
			ViewGroup picker = (ViewGroup) filter.findViewById((Integer) row[1]);
			// The picker fills its choices later, so this waits until a child exists at the index
			// about to be tapped.
			waitUntil("the choices", () -> picker.getChildCount() > (Integer) row[2]);
			main.bFiltered = false; // each kind of choice marks the search as filtered
			picker.getChildAt((Integer) row[2]).performClick();
			assertTrue(main.bFiltered);
			filter.findViewById(R.id.ivToMain).performClick();
			assertTrue(filter.isFinishing());
			int searches = server.requests("search_house").size();
			// A canceled result still starts a new search; counting the requests first lets the
			// wait tell the new one from earlier ones.
			shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
			// The loading dialog must also be closed, so the results have been applied before the
			// checks below.
			waitUntil("the search", () -> server.requests("search_house").size() > searches
					&& !ShadowDialog.getLatestDialog().isShowing());
			List<Map<String, String>> sent = server.requests("search_house");
			assertEquals(row[4], sent.get(sent.size() - 1).get(row[3]));
			assertTrue(shown(main, R.id.ivFilterOn));
			// Price is the first row, so at this point only the 500000 cap applies, and the list
			// holds just these two addresses.
			if (row[0].equals(R.id.menuPrice))
				assertEquals(new HashSet<>(Arrays.asList("1200 Gough Street", "420 Mission Bay Boulevard North")),
						listed(main));
		}
	}
}
