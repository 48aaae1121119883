/*
 * Checks when the search screen asks the test server for listings and what it shows. The first
 * test follows the search sent during sign-in: its eight listings as map markers and in both the
 * large and plain lists, the marker's info window, and the taps that open a listing's detail. The
 * second follows new searches after a large enough map move, a GPS fix, a typed address, an
 * address with no result and the navigation button. Each test takes the server's request counts
 * first and compares only what its own steps add, with searchedAt() reading the coordinates of the
 * latest search.
 */
package com.prinovex.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evbezo.libs.R;
import com.evbezo.main.AppTestBase;
import com.evbezo.main.MainActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.prinovex.data.Property;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

public class SearchTest extends AppTestBase {
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The position of the last search the server received, as "lat,lng". */
	private static String searchedAt() {
		// Each entry holds one request's parameters, oldest first; with no search recorded,
		// get(-1) throws.
		List<Map<String, String>> s = server.requests("search_house");
		return s.get(s.size() - 1).get("latitude") + "," + s.get(s.size() - 1).get("longitude");
	}

	@Test
	public void firstPositionSearchesNearbyListingsShownOnMapAndLists() {
		// Counted before signIn so the search sent during sign-in is the one added.
		int n = server.requests("search_house").size();
		MainActivity main = signIn("demo", "demo123");
		SearchFragment search = main.searchFragment;
		assertEquals(n + 1, server.requests("search_house").size());
		// The first search goes out at this starting position, before any GPS fix is given.
		assertEquals("37.7833,-122.4167", searchedAt());
		assertEquals("Active", server.requests("search_house").get(n).get("status"));
		// Markers are compared as a set, so their order is free; the list order is checked only
		// for row 0.
		List<Long> near = Arrays.asList(1004L, 1001L, 1009L, 1002L, 1011L, 1012L, 1007L, 1008L);
		Set<Long> marked = new HashSet<>();
		Marker gough = null;
		for (Map.Entry<Marker, Property> e : search.mMarkerToObjectMap.entrySet()) {
			marked.add(e.getValue().propertyId);
			// Each marker sits at its listing's latitude, within 1e-9.
			assertEquals(e.getValue().latitude, e.getKey().getPosition().latitude, 1e-9);
			if (e.getValue().propertyId == 1004)
				gough = e.getKey();
		}
		assertEquals(new HashSet<>(near), marked);
		ListView large = (ListView) main.findViewById(R.id.listLarge), list = (ListView) main.findViewById(R.id.listList);
		assertEquals(8, large.getAdapter().getCount());
		assertEquals(8, list.getAdapter().getCount());
		// Both lists hold the same listings in the same order: a large row's name is the plain
		// row's address plus the city.
		for (int i = 0; i < 8; i++)
			assertEquals(text(large.getAdapter().getView(i, null, large), R.id.txtName),
					text(list.getAdapter().getView(i, null, list), R.id.txtAddress) + ", San Francisco");
		assertEquals("1200 Gough Street", text(list.getAdapter().getView(0, null, list), R.id.txtAddress));

		gough.showInfoWindow();
		// the window shown in the map's view is the one that takes clicks
		View window = main.getSupportFragmentManager().findFragmentById(R.id.map).getView().findViewById(R.id.txtAddress);
		// Climbs from the address text to the nearest ancestor with a click listener, the window
		// view the map wires to the info-window click.
		while (!window.hasOnClickListeners())
			window = (View) window.getParent();
		assertEquals("1200 Gough Street, San Francisco", text(window, R.id.txtAddress));
		assertEquals("$415,000", text(window, R.id.txtPrice));
		// The window puts beds and baths on one line without dashes, unlike the detail's separate
		// fields.
		assertEquals("Beds 0.0 Baths 1.0", text(window, R.id.txtBedBath));
		assertEquals("Sqft 480", text(window, R.id.txtSqft));
		window.performClick();
		// The fragment swap happens after the click returns, so it is waited for.
		waitUntil("the detail", () -> main.getSupportFragmentManager()
				.findFragmentById(R.id.flContent) instanceof SearchDetailFragment);
		// SearchDetailFragment.property is static and holds the listing the detail shows.
		assertEquals(1004, SearchDetailFragment.property.propertyId);

		// a tap on a photo page of a large row opens that row's detail
		main.findViewById(R.id.btnLarge).performClick();
		// Builds the large row at index 1, listing 1001, and taps its first photo page.
		ViewPager pager = (ViewPager) large.getAdapter().getView(1, null, large).findViewById(R.id.viewPager);
		((View) pager.getAdapter().instantiateItem(pager, 0)).performClick();
		waitUntil("the row's detail", () -> SearchDetailFragment.property.propertyId == 1001);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof SearchDetailFragment);
	}

	@Test
	public void mapMovesTypedAddressesAndGpsSearchAgain() {
		MainActivity main = signIn("demo", "demo123");
		SearchFragment search = main.searchFragment;
		// Baselines for search and geocode requests, so later counts are relative to them.
		int n = server.requests("search_house").size(), g = server.requests("geocode").size();
		// 0.01 degrees of latitude is about 0.7 miles: no search; 0.02 is about 1.4 miles: a search
		SearchFragment.mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(37.7933, -122.4167)));
		// The map posts its camera change to the main looper, so that post must run before
		// checking that no search went out.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(n, server.requests("search_house").size());
		// This move is also only 0.01 degrees from the previous camera but 0.02 from the last
		// search, so the new search shows distance is measured from the last searched point.
		SearchFragment.mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(37.8033, -122.4167)));
		waitUntil("the second search", () -> server.requests("search_house").size() == n + 1);
		assertEquals("37.8033,-122.4167", searchedAt());
		// Waiting for markers lets this search's answer land before the next step starts another.
		waitUntil("its result", () -> search.mMarkerToObjectMap.size() > 0);

		// Robolectric's location manager delivers this fix as if from GPS, and a search follows at
		// its coordinates.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.7745);
		fix.setLongitude(-122.4345);
		shadowOf(lm).simulateLocation(fix);
		waitUntil("the search at the fix", () -> server.requests("search_house").size() == n + 2);
		assertEquals("37.7745,-122.4345", searchedAt());
		waitUntil("its result", () -> search.mMarkerToObjectMap.size() > 0);

		EditText edt = (EditText) main.findViewById(R.id.edtSearch);
		// The typed address goes to the server's geocode first, and the search runs at the
		// position it returns.
		edt.setText("1440 Broadway Oakland");
		main.findViewById(R.id.ivSearch).performClick();
		waitUntil("the address search", () -> server.requests("search_house").size() == n + 3);
		assertEquals("1440 Broadway Oakland", server.requests("geocode").get(g).get("address"));
		assertEquals("37.804,-122.2705", searchedAt());
		waitUntil("its result", () -> search.mMarkerToObjectMap.size() > 0);

		// An address with no geocode result gives an alert and no search: two geocode requests in
		// all and still n + 3 searches.
		edt.setText("Nowhere Lane & 2nd Street #4");
		edt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil("the answer", () -> "No search result!".equals(latestAlert()));
		assertEquals(g + 2, server.requests("geocode").size());
		assertEquals("Nowhere Lane & 2nd Street #4", server.requests("geocode").get(g + 1).get("address"));
		assertEquals(n + 3, server.requests("search_house").size());

		// The navigation button searches again at the last GPS fix, not at the typed address.
		main.findViewById(R.id.ivNavigation).performClick();
		waitUntil("the search back at the fix", () -> server.requests("search_house").size() == n + 4);
		assertEquals("37.7745,-122.4345", searchedAt());
	}
}
