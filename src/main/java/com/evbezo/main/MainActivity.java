package com.evbezo.main;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.evbezo.libs.R;
import com.facebook.Session;
import com.google.android.gms.maps.SupportMapFragment;
import com.prinovex.constants.Constants;
import com.prinovex.data.Property;
import com.prinovex.fragments.AgencyFragment;
import com.prinovex.fragments.CalcFragment;
import com.prinovex.fragments.MortgageFragment;
import com.prinovex.fragments.SearchDetailFragment;
import com.prinovex.fragments.SearchFragment;

/**
 * The main screen after sign-in: the search with its map, large and list views, the listing
 * detail, and a menu that opens the filters and the other screens.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Set in onCreate. ExuroMarketApp.shareFacebook posts through it.
	 */
	public static MainActivity g_Instance = null;
	/** Set by screens opened from the menu when they close, so the menu shows again. */
	public static boolean bShowMenu = false;
	public static String app_link = "";
	/** The search view to show: 1 map, 2 large, 3 list. */
	public static int nShowType = 1;
	public boolean bFiltered = false;
	public SearchFragment searchFragment;

	private static final int REQUEST_FILTER = 1;
	/**
	 * Keep this order: onClick maps indexes 2 to 7 (price through year built) to range filters 0
	 * to 5.
	 */
	private static final int[] MENU_IDS = { R.id.menuType, R.id.menuStatus, R.id.menuPrice, R.id.menuBedrooms,
			R.id.menuBathrooms, R.id.menuSquareFeet, R.id.menuLotSize, R.id.menuYearBuilt, R.id.menuMortgage,
			R.id.menuAgency, R.id.menuMortgagePro, R.id.menuAboutMe, R.id.menuInviteContacts,
			R.id.menuInviteFacebook, R.id.menuProfile };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_main);

		g_Instance = this;
		// agencyInfo must be loaded before this screen opens. The share text ends with this link.
		app_link = ExuroMarketApp.getInstance().agencyInfo.android_url;

		// The map fragment goes into the search layout's R.id.map, where SearchFragment looks it up.
		searchFragment = new SearchFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.flContent, searchFragment)
				.add(R.id.map, new SupportMapFragment()).commit();

		findViewById(R.id.ivMenu).setOnClickListener(this);
		findViewById(R.id.btnMap).setOnClickListener(this);
		findViewById(R.id.btnLarge).setOnClickListener(this);
		findViewById(R.id.btnList).setOnClickListener(this);
		// Every id here must exist in activity_main, or findViewById returns null and this throws.
		for (int id : MENU_IDS)
			findViewById(id).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before the menu is shown, so the menu opens only once per return.
		if (bShowMenu) {
			bShowMenu = false;
			showMenu(true);
		}
		// A request from the calculator forces the map view (nShowType 1) and shows
		// CalcFragment.property on it.
		if (CalcFragment.bShowMap) {
			CalcFragment.bShowMap = false;
			nShowType = 1;
			showSearch();
			searchFragment.showMap(CalcFragment.property);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked. Only the filter request, with bFiltered set, reruns the
		// search.
		if (requestCode == REQUEST_FILTER && bFiltered) {
			searchFragment.setFiltered(true);
			searchFragment.searchHouse();
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open menu before it leaves the screen.
		if (findViewById(R.id.svMenu).getVisibility() == View.VISIBLE)
			showMenu(false);
		else
			super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ivMenu) {
			showMenu(findViewById(R.id.svMenu).getVisibility() != View.VISIBLE);
			return;
		}
		// Every click except the menu icon closes the menu first.
		showMenu(false);
		if (id == R.id.btnMap || id == R.id.btnLarge || id == R.id.btnList) {
			nShowType = id == R.id.btnMap ? 1 : id == R.id.btnLarge ? 2 : 3;
			showSearch();
		} else if (id == R.id.menuType || id == R.id.menuStatus) {
			// The list filters are 0 for type and 1 for status.
			showFilter(true, id == R.id.menuType ? 0 : 1);
		} else if (id == R.id.menuMortgage) {
			showFragment(new MortgageFragment());
		} else if (id == R.id.menuAgency) {
			showFragment(new AgencyFragment());
		} else if (id == R.id.menuMortgagePro) {
			showScreen(MortgagePro.class);
		} else if (id == R.id.menuAboutMe) {
			showScreen(AboutMeActivity.class);
		} else if (id == R.id.menuInviteContacts) {
			showScreen(ContactActivity.class);
		} else if (id == R.id.menuInviteFacebook) {
			showScreen(ViaFacebookActivity.class);
		} else if (id == R.id.menuProfile) {
			showScreen(ProfileActivity.class);
		} else {
			// the six range filters, in the order of their menu rows (price first)
			for (int i = 2; i < 8; i++) {
				if (MENU_IDS[i] == id)
					showFilter(false, i - 2);
			}
		}
	}

	private void showMenu(boolean bShow) {
		findViewById(R.id.svMenu).setVisibility(bShow ? View.VISIBLE : View.GONE);
		// The keyboard is off while the menu covers the search.
		searchFragment.enableKeyboard(!bShow);
	}

	private void showFilter(boolean bList, int idx) {
		Intent intent = new Intent(this, FilterSelectActivity.class);
		intent.putExtra("list", bList);
		intent.putExtra("idx", idx);
		startActivityForResult(intent, REQUEST_FILTER);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	private void showScreen(Class<?> screen) {
		startActivity(new Intent(this, screen));
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	/**
	 * Shows fragment in place of the search, on the back stack, so Back returns to the search.
	 */
	private void showFragment(Fragment fragment) {
		FragmentManager manager = getSupportFragmentManager();
		// Clearing the stack first keeps at most one fragment above the search. Opening several
		// menu screens in a row does not stack them up.
		manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// Hiding instead of replacing keeps the search fragment and its map alive.
		manager.beginTransaction().hide(searchFragment).add(R.id.flContent, fragment).addToBackStack(null).commit();
	}

	/**
	 * Returns to the search and shows the view that nShowType selects.
	 */
	public void showSearch() {
		// Popping the stack brings back the hidden search fragment.
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		if (nShowType == 1)
			searchFragment.showMap();
		else if (nShowType == 2)
			searchFragment.showLarge();
		else
			searchFragment.showList();
	}

	public void showDetail() {
		showFragment(new SearchDetailFragment());
	}

	/**
	 * Shares SearchDetailFragment.property: on Facebook while a session is open, otherwise through
	 * the apps that can send text.
	 */
	public void onShare() {
		Session session = Session.getActiveSession();
		// Any open Facebook session takes the Facebook path. Otherwise the text share is used.
		if (session != null && session.isOpened()) {
			ExuroMarketApp.shareFacebook();
			return;
		}
		Property property = SearchDetailFragment.property;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, ExuroMarketApp.getInstance().agencyInfo.appname);
		// For example: "12 Oak St, Springfield\n$250,000\n" followed by app_link.
		intent.putExtra(Intent.EXTRA_TEXT, String.format("%s, %s\n%s\n%s", property.FullStreetAddress, property.City,
				Constants.currencyFormat.format((long) property.ListPrice), app_link));
		startActivity(Intent.createChooser(intent, "Share via"));
	}
}
