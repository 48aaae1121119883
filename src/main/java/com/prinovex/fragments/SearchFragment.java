/*
 * Runs a property search screen that shows one result set three ways: as map markers, as large
 * photo cards and as a compact list. Searches start from map camera moves, from GPS fixes that
 * recenter the map, and from typed text that is geocoded first; each search posts the center and
 * filter values to the agency API. The reply replaces the shared results, and the marker and
 * property maps are rebuilt from it. Both list adapters read those results, and the static
 * SearchDetailFragment.property carries the chosen property to the detail, share, calculator and
 * favorite actions. A favorite tap shows a badge that a timer clears about two seconds after the
 * server confirms.
 */
package com.prinovex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prinovex.constants.Constants;
import com.prinovex.data.AgencyInfo;
import com.prinovex.data.FavoriteResult;
import com.prinovex.data.Property;
import com.prinovex.data.SearchResult;
import com.prinovex.http.AsyncHttpTask;
import com.prinovex.listener.GeocodeFromName;
import com.prinovex.utils.GPSHandler;
import com.prinovex.utils.UIDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evbezo.libs.R;
import com.evbezo.main.ContactRealtorActivity;
import com.evbezo.main.ExuroMarketApp;
import com.evbezo.main.FilterSelectActivity;
import com.evbezo.main.MainActivity;
import com.evbezo.main.MortgageCalcActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Property search screen with map, large and list views.
 */

public class SearchFragment extends Fragment implements View.OnClickListener, GoogleMap.OnMarkerClickListener, 
															GoogleMap.OnInfoWindowClickListener,
															GoogleMap.OnCameraChangeListener {
    // GPS related codes
    public static final int GPS_REFRESH_MIN_TIME = 30*1000;
    /**
     * Passed with GPS_REFRESH_MIN_TIME (30*1000, so 30000) to the GPS handler's getLocation in
     * onActivityCreated.
     */
    public static final int GPS_REFRESH_MIN_DISTANCE = 1000;
    /**
     * Written by gotLocation, which may store null; the navigation button does nothing while this
     * is null.
     */
    private Location mLatestLocation = null;
    
    /**
     * Shared by both adapters and the marker loop; SearchProc replaces the whole object on each
     * successful reply rather than merging into it.
     */
    private SearchResult results = new SearchResult();
    
    /**
     * Assigned in setUpMapIfNeeded and left unassigned when the Play services check fails;
     * gotLocation checks it for null before moving the camera.
     */
    public static GoogleMap mMap;
    /**
     * Kept in step with mObjectToMarkerMap: both are cleared together in setUpMap and searchHouse
     * and filled together in showSearchResult. This direction serves info windows and info window
     * clicks.
     */
    protected HashMap<Marker, Property> mMarkerToObjectMap = new HashMap<Marker, Property>();
    /**
     * Reverse lookup used by the map buttons in both adapters and by showMap(Property); lookups
     * depend on Property's own equality.
     */
    protected HashMap<Property, Marker> mObjectToMarkerMap = new HashMap<Property, Marker>();
    
    private LargeAdapter largeAdapter;
    private ListAdapter listAdapter;
    /**
     * Replaced with a fresh adapter after every result set and set on the map again.
     */
    protected MapInfoWindowAdapter mMapinfoAdapter;
    /**
     * Found in initUI, which has to run before setUpMapIfNeeded reads it.
     */
    protected SupportMapFragment mMapFragment;
    
    /**
     * Used by both adapters to inflate rows, so it must be set in onCreateView before any list is
     * bound.
     */
    private LayoutInflater li = null;
    /**
     * Center of the last search; null until the first camera change or geocode result, and
     * searchHouse skips when it is null or exactly (0, 0).
     */
    private LatLng curPos;
    
    /**
     * Set true when a search request starts and cleared when SearchProc delivers its reply, so
     * camera moves during a request start no second one.
     */
    private boolean bSearching = false;
    /**
     * Cached in onCreateView and used by FavoriteProc to show its alerts.
     */
    private MainActivity activity = null;
    
    private ViewGroup mRootView;
    
    /**
     * Default camera center, used with zoom 11 in setUpMap before any location fix.
     */
    private final double defaultLat = 37.7833;
    private final double defaultLng = -122.4167;
    
    private ListView lvLarge;
    private ListView lvList;
    /**
     * True only from a typed search until the next showSearchResult finishes; only then may an
     * address match zoom the map to level 20.
     */
    private boolean bSearch = false;
	/**
	 * Compared case-insensitively with each new marker's office name and reset to empty once one
	 * matches.
	 */
	public static String officeName = "";
    
	public SearchFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root is inflated without a parent and kept in mRootView, where every later
        // findViewById in this class looks.
        mRootView = (ViewGroup)li.inflate(R.layout.activity_search, null);
        // Cached before onActivityCreated runs.
        activity = ((MainActivity)getActivity());
		return mRootView;		
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        
		// initUI must come first because it finds mMapFragment, which setUpMapIfNeeded below
		// reads.
		initUI();
		showMap();

        // The location request starts before the map is set up, so a fix can arrive while mMap is
        // still null; gotLocation handles that.
        ExuroMarketApp.getInstance().gpsHandler.getLocation(
                 getActivity(), 
                 mLocationUpdateListener, 
                 GPS_REFRESH_MIN_TIME, 
                 GPS_REFRESH_MIN_DISTANCE,                  
                 true);
        
		// Checks if Google Play services is available.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
            // If Google Play services is not available, a dialog is created with a message and a button that opens the Play Store to download Google Play services.
        	Dialog dialog = GooglePlayServicesUtil.getErrorDialog(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()), getActivity(), 0);
            // In this branch setUpMapIfNeeded is not called, so no listeners are registered and no
            // search runs from this fragment's camera.
            dialog.show();            
        } else {
            // Registers the camera listener; the first camera move then starts the first search.
            setUpMapIfNeeded();
        }
    }
	
    /**
	 * Obtains the map from the {@link SupportMapFragment} and sets it up if it is available.
     */
    private void setUpMapIfNeeded() {
        // Try to obtain the map from the SupportMapFragment.
        mMap = mMapFragment.getMap();
        // Check if we were successful in obtaining the map.
        if (mMap != null)
            setUpMap();
    }

    /**
	 * Registers the map listeners, resets the markers and moves the camera to the default position.
     * <p/>
     * This should only be called when we are sure that {@link #mMap} is not null.
     */
    private void setUpMap() {
    	mMap.getUiSettings().setZoomControlsEnabled(false);
        // Turns on the map's built-in my-location layer, separate from the GPS handler's fixes
        // used by the navigation button.
        mMap.setMyLocationEnabled(true);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
        // The camera listener drives searching: onCameraChange starts a search whenever the center
        // moves more than a mile.
        mMap.setOnCameraChangeListener(this);
        
        // Clears the map and both lookup maps together so no stale marker resolves to a property.
        mMap.clear();
        mMarkerToObjectMap.clear();
    	mObjectToMarkerMap.clear();
    	
        mMapinfoAdapter = new MapInfoWindowAdapter();
		mMap.setInfoWindowAdapter(mMapinfoAdapter);
        // With curPos still null, the camera change from this move makes onCameraChange run the
        // first search around the default center.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(defaultLat, defaultLng), 11f));
    }

	private void initUI() {
		// Define Avatar, company name
		ImageView ivAvatar = (ImageView)mRootView.findViewById(R.id.ivSearchAvatar);
		AgencyInfo agencyInfo = ExuroMarketApp.getInstance().agencyInfo;
		// A null return leaves the avatar blank and starts GetImageTask, whose result
		// avatarHandler sets later.
		Drawable d = ExuroMarketApp.LoadImageFromWebOperations(agencyInfo.logo, true);
		if (d != null) {    				
			ivAvatar.setBackgroundDrawable(d);
			}
		else {
			ivAvatar.setBackgroundDrawable(null);
			new ExuroMarketApp.GetImageTask(agencyInfo.logo, 0, avatarHandler).execute();	
			}	
		TextView textName = (TextView)mRootView.findViewById(R.id.txtName);
		textName.setText(agencyInfo.appname);
		
		// Help info
		ImageView ivHelp = (ImageView)mRootView.findViewById(R.id.ivHelp);
		ivHelp.setOnClickListener(this);
		
		// Call Search
		ImageView ivSearch = (ImageView)mRootView.findViewById(R.id.ivSearch);
		ivSearch.setOnClickListener(this);
		
		// EditText keyboard return
		EditText edtSearch = (EditText)mRootView.findViewById(R.id.edtSearch);
		// Lets the keyboard's search action do what the search icon does; other actions return
		// false so the default handling still runs.
		edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
	           boolean handled = false;
	           if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	        	   hideKeyboard();
	        	   performSearch();
	               handled = true;
	           }
	           return handled;
	        }
	    });
		
		// Large list
		lvLarge = (ListView)mRootView.findViewById(R.id.listLarge);
		largeAdapter = new LargeAdapter();
		lvLarge.setAdapter(largeAdapter);
		
		lvList = (ListView)mRootView.findViewById(R.id.listList);
		listAdapter = new ListAdapter();
		lvList.setAdapter(listAdapter);
		
		// Starts with the filter badge hidden; setFiltered is public so the activity can turn it
		// on.
		setFiltered(false);
		
		// Navigations
		ImageView ivNavigation = (ImageView)mRootView.findViewById(R.id.ivNavigation);
		ivNavigation.setOnClickListener(this);
		
		// Call Buttons
		LinearLayout llContact = (LinearLayout)mRootView.findViewById(R.id.llContact);
		llContact.setOnClickListener(this);
		TextView tvContact = (TextView)llContact.findViewById(R.id.txtContact);
		String btntitle = "Contact Me";
		// Uses the agency's button title when it is non-empty, otherwise the default "Contact Me".
		if (agencyInfo.btntitle.length() > 0)
			btntitle = agencyInfo.btntitle;
		tvContact.setText(btntitle);
		
		// Looked up by id in this fragment's manager; setUpMapIfNeeded reads it right after initUI
		// returns.
		mMapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.map);
	}
	
	public void setFiltered(boolean bFiltered)
	{
		ImageView ivFilterOn = (ImageView)mRootView.findViewById(R.id.ivFilterOn);
		// INVISIBLE rather than GONE keeps the badge's space in the layout, so the header does not
		// shift when filtering toggles.
		if (bFiltered)
			ivFilterOn.setVisibility(View.VISIBLE);
		else
			ivFilterOn.setVisibility(View.INVISIBLE);
	}
	
	private void performSearch()
	{
		EditText edtSearch = (EditText)mRootView.findViewById(R.id.edtSearch);
		String search = edtSearch.getText().toString();
		// An empty query returns before bSearch is set, so no request and no zoom change follow.
		if (search.length() == 0)
			return;
		
		// Sets the flag that lets showSearchResult zoom to an address match. The search text is
		// encoded into the geocode URL.
		bSearch = true;
		// Uri.encode percent-encodes the query, so "12 Main St" becomes "12%20Main%20St" in the
		// address parameter.
		String url = String.format("http://maps.googleapis.com/maps/api/geocode/json?address=%s&sensor=false", Uri.encode(search));
		// The geocode result comes back through mGeoHandler, which reads the static
		// GeocodeFromName.geoCode.
		new GeocodeFromName(getActivity(), url, String.class, false, mGeoHandler).execute();
	}

	public void enableKeyboard(boolean bFlag)
	{
		// Returns quietly when called before onCreateView has built the view.
		if (mRootView == null)
			return;
		
		EditText edtSearch = (EditText)mRootView.findViewById(R.id.edtSearch);
		// Enables or disables the search field itself; it does not show or hide the soft keyboard.
		edtSearch.setEnabled(bFlag);
	}
	
	public void hideKeyboard()
	{
		final EditText edtSearch = (EditText)mRootView.findViewById(R.id.edtSearch);
		// The field's window token identifies the window whose soft keyboard should close.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ivHelp) {
			ImageView ivHelp = (ImageView)mRootView.findViewById(R.id.ivHelp);
			// GONE removes the help overlay for the rest of this view's life; nothing here shows
			// it again.
			ivHelp.setVisibility(View.GONE);
		}		
		else if (id == R.id.ivSearch) {
			hideKeyboard();
			performSearch();
		}
		else if (id == R.id.llContact ) {
	 			Intent intent = new Intent(getActivity(), ContactRealtorActivity.class);
	 			getActivity().startActivity(intent);
	 			getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
		else if (id == R.id.ivNavigation) {
			// Without a GPS fix the navigation button does nothing.
			if (mLatestLocation == null)
				return;
			
			double latitude = mLatestLocation.getLatitude(); 
	        double longitude = mLatestLocation.getLongitude();
	        LatLng latLng = new LatLng(latitude, longitude);
	        // Centering first and then animating the zoom to 11 over 1000 ms; the camera change
	        // may trigger a search if the fix is over a mile from curPos.
	        mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
			mMap.animateCamera(CameraUpdateFactory.zoomTo(11), 1000, null);
		}
	}
	
	/**
	 * Binds each result to a large card with a photo pager and buttons for favorite, map, share
	 * and detail.
	 */
	public class LargeAdapter extends BaseAdapter
    {
        public LargeAdapter()
        {            
        }
    	
    	@Override
    	public int getCount() {
    		return results.rets.size();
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
    		// Rows are reused, so every listener below is set again on each bind to capture this
    		// row's position.
    		if(convertView == null) {
    			view = (LinearLayout)li.inflate(R.layout.search_large_item, null);
    			}
    		else {
    			view = (LinearLayout)convertView;
    			}
    		final Property property = results.rets.get(position);
    		final int idx = position;
    		
    		// badge shown while the property is being favorited
			ImageView ivFavorited = (ImageView)view.findViewById(R.id.ivFavorited);
			// bFavoriting is set by showFavorited and cleared by timerHandler, so the badge shows
			// for about two seconds after a confirmed favorite.
			if (property.bFavoriting)
				ivFavorited.setVisibility(View.VISIBLE);
			else
				ivFavorited.setVisibility(View.GONE);
			
    		ViewPager pager = (ViewPager) view.findViewById(R.id.viewPager);
    		// A new pager adapter is built on each bind from the property's large image path,
    		// image count and row index.
    		LargeImageAdapter adapter = new LargeImageAdapter(getActivity(), property.LargeImagePath, property.ImageCount, idx);
    		pager.setOffscreenPageLimit(0);  // numbers of render forward and backward
    		pager.setAdapter(adapter);
    		
    		TextView textName = (TextView)view.findViewById(R.id.txtName);
    		textName.setText(String.format("%s, %s", property.FullStreetAddress, property.City));
    		
    		TextView textRooms = (TextView)view.findViewById(R.id.txtRoomCount);
    		// Both counts print with one decimal, so 3 bedrooms and 2 baths read "Bedroom - 3.0
    		// Bathroom - 2.0".
    		textRooms.setText(String.format("Bedroom - %.1f Bathroom - %.1f", Double.valueOf(property.BedroomsTotal), Double.valueOf(property.BathsTotal)));
    		
    		TextView textPrice = (TextView)view.findViewById(R.id.txtPrice);
    		// The cast to long drops any fraction before formatting, so 450000.75 is shown as
    		// 450000.
    		textPrice.setText("Price - " + Constants.currencyFormat.format((long)property.ListPrice));
    		
    		final LinearLayout llFavor = (LinearLayout)view.findViewById(R.id.llFavor);
    		llFavor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					// Type 0 makes showFavorited and timerHandler refresh the large list rather
					// than the compact one.
					nFavorType = 0;					
					// Stored before the request because showFavorited reads this property when the
					// server confirms.
					SearchDetailFragment.property = results.rets.get(idx);
					doFavorite(results.rets.get(idx).propertyId);
				}
    		});
    		
    		final LinearLayout llMap = (LinearLayout)view.findViewById(R.id.llMap);
    		llMap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Switches to the map frame, sets MainActivity.nShowType to 1 and calls
					// showSearch, then opens this property's marker if one is mapped.
					showMap();
					MainActivity.nShowType = 1;
					((MainActivity)getActivity()).showSearch();
					Marker marker = mObjectToMarkerMap.get(results.rets.get(idx));
					// No marker is found if the results were rebuilt after this row was bound; the
					// camera then stays put.
					if (marker != null) {
						marker.showInfoWindow();						
						mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 1000, null);
					}
				}
    		});
    		
    		final LinearLayout llShare = (LinearLayout)view.findViewById(R.id.llShare);
    		llShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only stores the property and calls the activity's onShare.
					SearchDetailFragment.property = results.rets.get(idx);
					((MainActivity)getActivity()).onShare();
				}
    		});
    		
    		view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                { 
                	// Tapping anywhere else on the card opens the detail screen for this property.
                	SearchDetailFragment.property = results.rets.get(idx); 
                	((MainActivity)getActivity()).showDetail();
                }
            });
    		return view;
    	}
    }
	
	/**
	 * Binds each result to a compact row with a thumbnail and buttons for favorite, map, mortgage
	 * calculator, share and detail.
	 */
	public class ListAdapter extends BaseAdapter
    {
        public ListAdapter()
        {
             
        }
    	
    	@Override
    	public int getCount() {
    		return results.rets.size();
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
    		if(convertView == null) {
    			view = (LinearLayout)li.inflate(R.layout.search_list_item, null);
    			}
    		else {
    			view = (LinearLayout)convertView;
    			}
    		Property property = results.rets.get(position);
    		
    		ImageView ivFavorited = (ImageView)view.findViewById(R.id.ivFavorited);
			if (property.bFavoriting)
				ivFavorited.setVisibility(View.VISIBLE);
			else
				ivFavorited.setVisibility(View.GONE);
    		
    		ImageView ivThumb = (ImageView) view.findViewById(R.id.ivThumb);
    		// A non-null drawable ends any pending download; a null one starts one fetch per
    		// property.
    		Drawable d = ExuroMarketApp.LoadImageFromWebOperations(property.Image, true);
    		if (d != null) {
    			// not downloading
    			property.bListDownloading = false;
    			ivThumb.setImageDrawable(d);
    			}
        	else
        	{
        		ivThumb.setImageDrawable(null);
        		// bListDownloading stops a second GetImageTask for the same thumbnail while rows
        		// rebind during the first download.
        		if (property.bListDownloading == false)
        		{
        			property.bListDownloading = true;
        			// The row position goes as the message code; ListHandler refreshes the whole
        			// list when the image arrives.
        			new ExuroMarketApp.GetImageTask(property.Image, position, ListHandler).execute();
        		}
        	}
    		
    		TextView textName = (TextView)view.findViewById(R.id.txtAddress);
    		textName.setText(property.FullStreetAddress);
    		
    		TextView textPrice = (TextView)view.findViewById(R.id.txtPrice);
    		textPrice.setText("Price - " + Constants.currencyFormat.format((long)property.ListPrice));
    		
    		TextView textRooms = (TextView)view.findViewById(R.id.txtBedBath);
    		textRooms.setText(String.format("Bedroom - %.1f Bathroom - %.1f", Double.valueOf(property.BedroomsTotal), Double.valueOf(property.BathsTotal)));    
    		
    		final int idx = position;
    		ImageView ivFavor = (ImageView) view.findViewById(R.id.ivFavorite);
    		ivFavor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Type 1 makes the favorite refresh target the compact list.
					nFavorType = 1;
					SearchDetailFragment.property = results.rets.get(idx);
					doFavorite(results.rets.get(idx).propertyId);
				}
    		});
    		
    		ImageView ivMap = (ImageView) view.findViewById(R.id.ivMap);
    		ivMap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMap();
					MainActivity.nShowType = 1;
					((MainActivity)getActivity()).showSearch();
					Marker marker = mObjectToMarkerMap.get(results.rets.get(idx));
					if (marker != null) {
						marker.showInfoWindow();						
						mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 1000, null);
					}
				}
    		});
    		
    		ImageView ivCalc = (ImageView) view.findViewById(R.id.ivCalc);
    		ivCalc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), MortgageCalcActivity.class);            		
					SearchDetailFragment.property = results.rets.get(idx);
					// Passes "mode" true to the calculator, which reads the property from
					// SearchDetailFragment.property.
					intent.putExtra("mode", true);
					getActivity().startActivity(intent);
		 			getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				}
    		});
    		
    		ImageView ivShare = (ImageView) view.findViewById(R.id.ivShare);
    		ivShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SearchDetailFragment.property = results.rets.get(idx);
					((MainActivity)getActivity()).onShare();
				}
    		});
    		
    		view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                { 
                	SearchDetailFragment.property = results.rets.get(idx); 
                	((MainActivity)getActivity()).showDetail();
                }
            });
    		
    		return view;
    	}
    	
    	/**
    	 * Each finished thumbnail refreshes the whole list, so getView runs again and asks
    	 * LoadImageFromWebOperations for the image.
    	 */
    	final Handler ListHandler = new Handler ()
		 {
			 @Override public void handleMessage(android.os.Message msg)
			 {
			      int nIdx = msg.what;
			      Drawable d = (Drawable) msg.obj;
			      listAdapter.notifyDataSetChanged();
			 }
 		};		    	
    }

	/**
	 * Draws info windows into one reused view. Since getInfoWindow returns a view, the map uses it
	 * for the whole window and getInfoContents is not called. The map draws the window as a
	 * snapshot, so a thumbnail that arrives later shows only after mapHandler calls showInfoWindow
	 * again.
	 */
	class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		// re-shows the open info window once its thumbnail has been downloaded
		final Handler mapHandler = new Handler ()
		 {
			 @Override public void handleMessage(android.os.Message msg)
			 {
			      int nIdx = msg.what;
			      Drawable d = (Drawable) msg.obj;
			      
			      // The message code is the property id passed to GetImageTask; the loop stops at
			      // the first property with that id.
			      for(Map.Entry<Property, Marker> entry : mObjectToMarkerMap.entrySet()) {
			    	  Property property = entry.getKey();
			    	  if (property.propertyId != nIdx)
			    		  continue;
			    	  
			    	  Marker marker = entry.getValue();
			    	  // Reopens the window only if that marker is still the last one rendered, so
			    	  // a late image does not pop up a window the user has moved away from.
			    	  if (marker != null && marker.equals(oldMarker)) {
			    		  marker.showInfoWindow();
			    	  }
			    	  break;
			      }		     
			 }
		};		    	

        /**
         * Inflated once in the constructor and refilled for every marker, so only one info
         * window's content exists at a time.
         */
        private final View mWindow;

        MapInfoWindowAdapter() {
        	mWindow = getActivity().getLayoutInflater().inflate(R.layout.search_map_info_bubble, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            render(marker, mWindow);
            return mWindow;
        }
        
        
        @Override
        public View getInfoContents(Marker marker) {
        	render(marker, mWindow);
            return mWindow;
        }

        private void render(Marker marker, View view) {
        	// Markers with no mapped property are not rendered, and the view is returned as last
        	// drawn.
        	Property markerInfo = mMarkerToObjectMap.get(marker);
            if (markerInfo != null)
        	{
            	// Recorded so mapHandler can tell whether the window awaiting a thumbnail is still
            	// the one open.
            	oldMarker = marker;
                render(markerInfo, view);
        	}
        }
        
        private void render(Property property, View view) {
        	if (property == null)
    			return;
    		
    		ImageView ivThumb = (ImageView) view.findViewById(R.id.ivThumb);
    		// When the image is missing, bDownloading is set and a fetch starts, keyed by
    		// propertyId for mapHandler.
    		Drawable d = ExuroMarketApp.LoadImageFromWebOperations(property.Image, true);
    		if (d != null) {
    			property.bDownloading = false;
    			ivThumb.setImageDrawable(d);
    			}
        	else {
        		ivThumb.setImageDrawable(null);
        		property.bDownloading = true;
        		new ExuroMarketApp.GetImageTask(property.Image, (int)property.propertyId, mapHandler).execute();
        	}
    		
    		TextView tvBuilding = (TextView)view.findViewById(R.id.txtAddress);
    		tvBuilding.setText(property.FullStreetAddress + ", " + property.City);
    		
    		TextView tvPrice = (TextView)view.findViewById(R.id.txtPrice);
    		tvPrice.setText(Constants.currencyFormat.format((long)property.ListPrice));
    		
    		TextView tvBedBath = (TextView)view.findViewById(R.id.txtBedBath);
    		// Raw concatenation, so the values print in their default string form, unlike the
    		// one-decimal format in the lists.
    		tvBedBath.setText("Beds " + property.BedroomsTotal + " Baths " + property.BathsTotal);
    		
    		TextView txtSqft = (TextView)view.findViewById(R.id.txtSqft);
    		txtSqft.setText("Sqft " + property.BuildingSize);
        }
    }
	 
	 /**
	  * Last marker whose info window was rendered; read by mapHandler.
	  */
	 private static Marker oldMarker = null;
	 
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Tapping an info window opens the detail screen for that marker's property; a marker with
		// no property is only logged.
		Property markerInfo = mMarkerToObjectMap.get(marker);
		if (markerInfo == null)
			Log.e("error", "marker info is null");
		else {
			SearchDetailFragment.property = markerInfo;
			((MainActivity)getActivity()).showDetail();
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false keeps the map's default marker tap handling, which centers the marker
		// and opens its info window.
		return false;
	}

	public void showMap()
	{
		// Exactly one of the three frames is visible at a time; this one does not refresh the
		// adapters because markers are rebuilt in showSearchResult.
		final FrameLayout flMap = (FrameLayout)mRootView.findViewById(R.id.flMap);
		flMap.setVisibility(View.VISIBLE);
		
		final FrameLayout flLarge = (FrameLayout)mRootView.findViewById(R.id.flLarge);
		flLarge.setVisibility(View.GONE);
		
		final FrameLayout flList = (FrameLayout)mRootView.findViewById(R.id.flList);
		flList.setVisibility(View.GONE);
	}

	public void showLarge()
	{
		final FrameLayout flMap = (FrameLayout)mRootView.findViewById(R.id.flMap);
		flMap.setVisibility(View.GONE);
		
		final FrameLayout flLarge = (FrameLayout)mRootView.findViewById(R.id.flLarge);
		flLarge.setVisibility(View.VISIBLE);
		
		final FrameLayout flList = (FrameLayout)mRootView.findViewById(R.id.flList);
		flList.setVisibility(View.GONE);
		
		// Refreshed on showing because results may have changed while the frame was hidden.
		largeAdapter.notifyDataSetChanged();
	}
	
	public void showList()
	{
		final FrameLayout flMap = (FrameLayout)mRootView.findViewById(R.id.flMap);
		flMap.setVisibility(View.GONE);
		
		final FrameLayout flLarge = (FrameLayout)mRootView.findViewById(R.id.flLarge);
		flLarge.setVisibility(View.GONE);

		final FrameLayout flList = (FrameLayout)mRootView.findViewById(R.id.flList);
		flList.setVisibility(View.VISIBLE);

		// Refreshed on showing for the same reason as showLarge.
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Looks up the marker for this property. If there is none, it falls back to the first marker
	 * from the same listing office. If none matches either, it pans to the property and leaves
	 * officeName set, so that showSearchResult opens the matching marker after the camera change
	 * triggers a search.
	 */
	public void showMap(Property property)
	{
		Marker marker = mObjectToMarkerMap.get(property);
		
		if (marker == null)
		{	
			boolean bfound = false;
			for(Map.Entry<Property, Marker> entry : mObjectToMarkerMap.entrySet()) {
		    	  Property element = entry.getKey();
		    	  // Picks the first office match in HashMap order, which is not the result order.
		    	  if (element.ListOfficeName.equalsIgnoreCase(property.ListOfficeName)) {
		    		  marker = entry.getValue();
		    		  bfound = true;		    		  
		        	  showMarker(marker);
		        	  break;
		    	  }
			}
			
			if (!bfound) {
				LatLng newcenter  = new LatLng(property.latitude, property.longitude);
				officeName = property.ListOfficeName;
				// The camera move searches only if the new center is over a mile from curPos;
				// otherwise officeName stays pending until a later search.
				mMap.animateCamera(CameraUpdateFactory.newLatLng(newcenter), 1000, null);
			}
			return;
		}
		
		showMarker(marker);
	}
	
	public void showMarker(Marker marker)
	{
		// A null marker is ignored, so callers need not check.
		if (marker != null) {
			marker.showInfoWindow();
			mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 1000, null);
		}
	}
	
	public void goDetail(int idx)
	{
		// Opens the detail screen for the result at that index.
		SearchDetailFragment.property = results.rets.get(idx);
		((MainActivity)getActivity()).showDetail();
	}
	
	public void searchHouse()
	{
		// Returns while a request is in flight, which bSearching marks.
		if (bSearching == true)
			return;
		
		if (curPos == null || (curPos.latitude == 0 && curPos.longitude == 0))
			return;
		
		bSearching = true;
		
		// Markers are cleared before the request is sent, so the map stays empty until the reply
		// arrives or the request fails.
		mMap.clear();
		mMarkerToObjectMap.clear();
    	mObjectToMarkerMap.clear();
		
		String url = String.format("%s?action=%s", ExuroMarketApp.getInstance().agencyInfo.apiurl, "search_house");		
		
		// Holds 30 name and value pairs: names at even indexes and their values at the next odd
		// index.
		String[] param  = new String[60];
        
		param[0] = "appcode"; param[1] = ExuroMarketApp.getInstance().getVALUE_APP_CODE();
		param[2] = "userid"; param[3] = "" + ExuroMarketApp.getInstance().userInfo.userid;
		param[4] = "securitykey"; param[5] = ExuroMarketApp.getInstance().userInfo.securitykey;
		param[6] = "s_round"; param[7] = "1";
		String sortfield = "nearby";
		String sortdirection = "ASC";
		MainActivity activity = (MainActivity)getActivity();
		// Unfiltered searches sort by "nearby" ascending. Filtered ones map the sort type to a
		// field, and sort_value 0 flips the direction, so price sorting with sort_value 0 sends
		// sort_field=price and sort_direction=DESC.
		if (activity.bFiltered) {
			switch (FilterSelectActivity.sort_type) {
			 case FilterSelectActivity.SORT_TYPE_PRICE:
				 sortfield = "price";
				 break;
			 case FilterSelectActivity.SORT_TYPE_SQUAREFEET:
				 sortfield = "s_size";
				 break;
			 case FilterSelectActivity.SORT_TYPE_LOTSIZE:
				 sortfield = "bsize";
				 break;
			 default:
				 break;
			}
			
			if (FilterSelectActivity.sort_type != FilterSelectActivity.SORT_TYPE_NONE) {
				if (FilterSelectActivity.sort_value == 0)
					sortdirection = "DESC";
			}
		}
		param[8] = "sort_field"; param[9] = sortfield;
		param[10] = "sort_direction"; param[11] = sortdirection;
		param[12] = "s_key"; param[13] = "";
		param[14] = "latitude"; param[15] = "" + curPos.latitude;
		param[16] = "longitude"; param[17] = "" + curPos.longitude;
		// status
		param[18] = "status";
		// Unfiltered searches ask only for "Active" listings.
		if (activity.bFiltered)
			param[19] = FilterSelectActivity.getStatus();
		else
			param[19] = "Active";
		// price
		param[20] = "max_home_price";
		param[22] = "min_home_price";
		// Each range is sent only when filtering is on and isRangeZero says that range is set;
		// otherwise both bounds go as empty strings.
		if (activity.bFiltered && !FilterSelectActivity.isRangeZero(0)) {
			param[21] = FilterSelectActivity.getMaxPrice();
			param[23] = FilterSelectActivity.getMinPrice();
		}
		else {
			param[21] = "";
			param[23] = "";
		}
		// bedroom
		param[24] = "max_bedroom";
		param[26] = "min_bedroom";
		
		if (activity.bFiltered && !FilterSelectActivity.isRangeZero(1)) {
			param[25] = FilterSelectActivity.getMaxBedroom();
			param[27] = FilterSelectActivity.getMinBedroom();
		}
		else {
			param[25] = "";
			param[27] = "";
		}
		// bathroom
		param[28] = "max_bathroom";
		// The maximum bathroom value is always empty; only the minimum is sent, when the filter's
		// flagwheels[2][0] is nonzero.
		param[29] = "";
		param[30] = "min_bathroom";
		if (activity.bFiltered && FilterSelectActivity.flagwheels[2][0] != 0)
			param[31] = FilterSelectActivity.getMinBathroom();
		else
			param[31] = "";
		// square feet
		param[32] = "max_square_feet";
		param[34] = "min_square_feet";
		// Range index 3 is square feet, 4 is lot size and 5 is year built; the same empty-string
		// fallback applies.
		if (activity.bFiltered && !FilterSelectActivity.isRangeZero(3)) {
			param[33] = FilterSelectActivity.getMaxSquare();
			param[35] = FilterSelectActivity.getMinSquare();
		}
		else {
			param[33] = "";
			param[35] = "";
		}
		// lot size
		param[36] = "max_lot_size";
		param[38] = "min_lot_size";
		if (activity.bFiltered && !FilterSelectActivity.isRangeZero(4)) {
			param[37] = FilterSelectActivity.getMaxLot();
			param[39] = FilterSelectActivity.getMinLot();
		}
		else {
			param[37] = "";
			param[39] = "";
		}
		// Year Built
		param[40] = "max_year_built";
		param[42] = "min_year_built";
		if (activity.bFiltered && !FilterSelectActivity.isRangeZero(5)) {
			param[41] = FilterSelectActivity.getMaxYear();
			param[43] = FilterSelectActivity.getMinYear();
		}
		else {
			param[41] = "";
			param[43] = "";
		}
		// Property type
		param[44] = "property_sub_type";
		// Property sub type comes from the filter only when filtering is on.
		if (activity.bFiltered)
			param[45] = FilterSelectActivity.getHouseType();
		else
			param[45] = "";
		// NorthEast / SouthWest
		param[46] = "ne_lat"; param[47] = "";
		// Bounds, city, zip and street are always sent empty, so the search is centered on the
		// latitude and longitude pairs alone.
		param[48] = "ne_long"; param[49] = "";
		param[50] = "sw_lat"; param[51] = "";
		param[52] = "sw_long"; param[53] = "";		
		param[54] = "city"; param[55] = "";
		param[56] = "zip_code"; param[57] = "";		
		param[58] = "street_address"; param[59] = "";
				
		// Shows a "Searching..." progress; the reply is handled by SearchProc.onProgressUpdate.
		new SearchProc(getActivity(), url, "Searching...", null, param, true).execute();
	}
	
	final Handler avatarHandler = new Handler ()
	{
		 @Override public void handleMessage(android.os.Message msg)
		 {
		      int nIdx = msg.what;
		      Drawable d = (Drawable) msg.obj;
		      ImageView ivAvatar = (ImageView)mRootView.findViewById(R.id.ivSearchAvatar);
		      // Sets the downloaded agency logo as the avatar background; the message code is not
		      // used.
		      ivAvatar.setBackgroundDrawable(d);
		 }
 	};
 	
 	/**
 	 * Sends the search and applies its reply to the shared results and the map.
 	 */
 	private class SearchProc extends AsyncHttpTask<SearchResult> {

 		public SearchProc(Context context, String reqUrl, String msg, 
 				String filepath, 
 				String[] postDataPair, boolean bProgress) {
 			super(context, reqUrl, SearchResult.class, msg, filepath, postDataPair, bProgress);
 		}
 		
 		@Override
 		protected void onProgressUpdate(Object... objects) {
 			super.onProgressUpdate(objects);
 			// Cleared before any check so that an error or null reply still lets the next camera
 			// move search again.
 			bSearching = false;
 			
 			SearchResult result = (SearchResult)objects[0];
 			if (result != null) {
 				// An error status shows the server's message and leaves the old results in place,
 				// though their markers were already cleared.
 				if (result.status.equalsIgnoreCase("error")) {
 					// Show message
 					UIDialog.showAlert(getActivity(), "Error", result.msg);
 					}
 				else {
 					// The new result set replaces the old one before the markers and lists are
 					// rebuilt from it.
 					results = result;
 					
 					showSearchResult();
 					}
 				}
 			}

 		@Override
 		protected void onPostExecute(SearchResult result) {
 			// All result handling happens in onProgressUpdate.
 			super.onPostExecute(result);
 			}
 		}

	final Handler mGeoHandler = new Handler ()
	 {
		 @Override public void handleMessage(android.os.Message msg)
		 {
	        // A null geocode shows a "No search result!" dialog, and the camera and curPos stay
	        // unchanged.
	        if (GeocodeFromName.geoCode == null) {
	       	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
	    	    alertDialogBuilder.setTitle("Information");
	    	    alertDialogBuilder.setMessage("No search result!");
	    	    alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() { 
	    	    	public void onClick(DialogInterface dialog, int id) { 
	    	    	} 
	    	    });

	    	    AlertDialog alertDialog = alertDialogBuilder.create();
	    	    alertDialog.show();
	        	return;
	        }
	         double latitude = GeocodeFromName.geoCode.latitude;
	         double longitude = GeocodeFromName.geoCode.longitude;
	         LatLng newcenter = new LatLng(latitude, longitude);
	         // Centers on the geocoded point and then animates the zoom to 11 over 1000 ms.
	         mMap.moveCamera(CameraUpdateFactory.newLatLng(newcenter));
	         mMap.animateCamera(CameraUpdateFactory.zoomTo(11), 1000, null);
	         
	         // curPos is set before searching, so the camera changes from this move are near zero
	         // distance and start no second search.
	         curPos = newcenter;
	         searchHouse();
		 }
 	};
	
 	private void showSearchResult()
 	{
 		EditText edtSearch = (EditText)mRootView.findViewById(R.id.edtSearch);
		String search = edtSearch.getText().toString();
 		
 		// move the first exact address or zip code match to the top
 		int i;
 		// For example, a search of "94110" moves only the first property whose ZipCode matches to
 		// index 0.
 		for (i = 0; i < results.rets.size(); i++) {
 			Property property = results.rets.get(i);
 			String address = property.FullStreetAddress + " " + property.City;
 			
 			if (property.FullStreetAddress.equalsIgnoreCase(search) ||
 				property.ZipCode.equalsIgnoreCase(search) ||
 				address.equalsIgnoreCase(search)) {
 				results.rets.remove(i);
 				results.rets.add(0, property);
 				break;
 			}
 		}
 		
		for (i = 0; i < results.rets.size(); i++) {
			// Each marker takes its office name as title and its icon from the listing status.
			Marker marker = mMap.addMarker(new MarkerOptions().title(results.rets.get(i).ListOfficeName)
        		.position(new LatLng(results.rets.get(i).latitude, results.rets.get(i).longitude))
        		.icon(getBitmapDescription(results.rets.get(i).ListingStatus)));
			
			mMarkerToObjectMap.put(marker, results.rets.get(i));
			mObjectToMarkerMap.put(results.rets.get(i), marker);
			
			// officeName is set by showMap(Property) when no marker for that office exists yet.
			// The first marker in the new results with that office name opens its info window, and
			// the name is then cleared so it fires only once.
			if (results.rets.get(i).ListOfficeName.equalsIgnoreCase(officeName))
			{
				officeName = "";
				marker.showInfoWindow();
			}
			
			
			String address = results.rets.get(i).FullStreetAddress + " " + results.rets.get(i).City;
			// A zip or city match zooms to 13 whatever the source of the search; every match moves
			// the camera again, so the last match in the list sets the view.
			if (results.rets.get(i).ZipCode.equalsIgnoreCase(search) ||
				results.rets.get(i).City.equalsIgnoreCase(search)) {
				mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(results.rets.get(i).latitude, results.rets.get(i).longitude)));
				mMap.animateCamera(CameraUpdateFactory.zoomTo(13), 1000, null);
			} else if (bSearch && (results.rets.get(i).FullStreetAddress.equalsIgnoreCase(search) ||
									address.equalsIgnoreCase(search)) ) {
				mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(results.rets.get(i).latitude, results.rets.get(i).longitude)));				
				Log.e("ZOOM", "-------------- full street zoom ---------------");
				mMap.animateCamera(CameraUpdateFactory.zoomTo(20), 1000, null);
			} else if (GeocodeFromName.geoCode != null && bSearch) {
				// Coordinates match when they agree to three decimals: 37.78331 and 37.78349 both
				// give "37.783", while 37.7841 gives "37.784" and fails.
				String curLat = String.format("%.3f", GeocodeFromName.geoCode.latitude);
				String curLng = String.format("%.3f", GeocodeFromName.geoCode.longitude);
				String propertyLat = String.format("%.3f", results.rets.get(i).latitude);
				String propertyLng = String.format("%.3f", results.rets.get(i).longitude);
				if (curLat.equalsIgnoreCase(propertyLat) && curLng.equalsIgnoreCase(propertyLng)) {
					mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(results.rets.get(i).latitude, results.rets.get(i).longitude)));
					Log.e("ZOOM", "-------------- latitude longitude zoom ---------------");
					mMap.animateCamera(CameraUpdateFactory.zoomTo(20), 1000, null);
				}
			}			
		}		
		
		// Reset so later camera-driven searches skip the address zoom cases.
		bSearch = false;
		mMapinfoAdapter = new MapInfoWindowAdapter();
		mMap.setInfoWindowAdapter(mMapinfoAdapter);
		
		// Both lists return to the top, where the best address match was moved.
		lvLarge.smoothScrollToPosition(0);
		largeAdapter.notifyDataSetChanged();
		lvList.smoothScrollToPosition(0);
		listAdapter.notifyDataSetChanged();
 	}
 	
 	private BitmapDescriptor getBitmapDescription(String status)
 	{
 		int nResId;
		// Status matches ignore case; any status other than "Active" or "Back Up Offer" gets the
		// third pin.
		if (status.equalsIgnoreCase("Active"))
			nResId = R.drawable.pin_sold;
		else if (status.equalsIgnoreCase("Back Up Offer"))
			nResId = R.drawable.pin_backup;
		else
			nResId = R.drawable.pin_pending;
		return BitmapDescriptorFactory.fromResource(nResId);
 	}

	@Override
	public void onCameraChange(CameraPosition position) {
		Log.e("Exuro", "" + position.target.latitude + " " + position.target.longitude);
		
		if (curPos != null) {   			
			
			// great-circle distance in miles
			double fLat1 = curPos.latitude / 180 * Math.PI;
			double fLon1 = curPos.longitude / 180 * Math.PI;
			double fLat2 = position.target.latitude / 180 * Math.PI;
			double fLon2 = position.target.longitude / 180 * Math.PI;
			double distance = 3959 * Math.acos(Math.cos(fLat1) * Math.cos(fLat2) * Math.cos(fLon2 - fLon1)
					+
					Math.sin(fLat1) * Math.sin(fLat2));

			// When the two points coincide, rounding can push the acos argument just above 1 and
			// give NaN; NaN > 1 is false, so no search runs.
			if (distance > 1) {
        		curPos = position.target;
        		searchHouse();
        		}
    	}
    	else
    	{
    		// The first camera change always searches, which is how the initial results load.
    		curPos = position.target;
    		searchHouse();
    	}
	}

	// ---------------------
	// for favorite
	private class FavoriteProc extends AsyncHttpTask<FavoriteResult> {

 		/**
 		 * Sends the favorite request; its result is handled in onProgressUpdate.
 		 */
 		public FavoriteProc(Context context, String reqUrl, String msg, 
 				String filepath, 
 				String[] postDataPair, boolean bProgress) {
 			super(context, reqUrl, FavoriteResult.class, msg, filepath, postDataPair, bProgress);
 		}
 		
 		@Override
 		protected void onProgressUpdate(Object... objects) {
 			super.onProgressUpdate(objects);
 			
 			FavoriteResult result = (FavoriteResult)objects[0];
 			// A null result shows "Login Failed."; a non-success status shows the server's
 			// message, and only success marks the favorite.
 			if (result == null) {
 				UIDialog.showAlert(activity, "Error", "Login Failed.");
 				} 			
 			else if (result.status.equalsIgnoreCase("success") == false) {
 				// Show message
 				UIDialog.showAlert(activity, "Error", result.msg);
 				}
 			else {
 				showFavorited();
 				} 				
 			}

 		@Override
 		protected void onPostExecute(FavoriteResult result) {
 			super.onPostExecute(result);
 			}
 		}
 	
 	/**
 	 * Set by the row that was tapped; the most recent tap decides which adapter showFavorited and
 	 * timerHandler refresh.
 	 */
 	private int nFavorType = 0;
 	/**
 	 * Posts four pairs: app code, user id, security key and the property id formatted as a
 	 * decimal.
 	 */
 	public void doFavorite(long nPid)
 	{
        String url = String.format("%s?action=%s", ExuroMarketApp.getInstance().agencyInfo.apiurl, "set_favourite");
        
        String[] param  = {	"appcode", ExuroMarketApp.getInstance().getVALUE_APP_CODE(), 
        					"userid", String.format("%d", ExuroMarketApp.getInstance().userInfo.userid),
        					"securitykey", ExuroMarketApp.getInstance().userInfo.securitykey,
							"pid", String.format("%d", nPid)
							};
						
		new FavoriteProc(getActivity(), url, "Favoriting...", null, param, true).execute();
 	}
 	
 	private void showFavorited()
 	{
 		// Turns on the badge for the property that the tap stored before the request.
 		SearchDetailFragment.property.bFavoriting = true;
 		
 		// add to favorites if not already present
 		int nSize = ExuroMarketApp.getInstance().listFavorites.size();
 		boolean bFound = false;
 		// Compares by propertyId, so a property already in the app's favorites, even as another
 		// object, is not added twice.
 		for (int i = 0;i < nSize; i ++)
 		{
 			if (SearchDetailFragment.property.propertyId == 
 				ExuroMarketApp.getInstance().listFavorites.get(i).propertyId) {
 				
 				bFound = true;
 				break;
 			}
 		}
 		
 		if (!bFound)
 			ExuroMarketApp.getInstance().listFavorites.add(SearchDetailFragment.property);
 		
 		if (nFavorType == 0)
			largeAdapter.notifyDataSetChanged();
		else if (nFavorType == 1)
			listAdapter.notifyDataSetChanged();

 		   // A new Timer each time; the task built just below takes this timer, so earlier timers
 		   // keep their own tasks.
 		   timer = new Timer();
	    	// The task first runs after 2000 ms with a 1000 ms period, but its handler cancels the
	    	// task's own timer on the first message, so it effectively fires once.
	    	timer.schedule(new firstTask(), 2000, 1000);
 	}
 	
 	class firstTask extends TimerTask {
 		// the property whose badge this task clears, and the timer that runs it
 		private final Property property = SearchDetailFragment.property;
 		/**
 		 * Read while the task is built, after showFavorited has assigned the new timer, so each
 		 * task holds the timer that runs it.
 		 */
 		private final Timer timer = SearchFragment.this.timer;

        public void run() {
              // Runs on the timer's thread, so it posts itself to timerHandler, bound to the
              // thread that created the fragment, where views can be updated.
              timerHandler.obtainMessage(0, this).sendToTarget();
        }
 	}

 	private Timer timer;
   final Handler timerHandler = new Handler() {
   	@Override
   	public void handleMessage(Message msg) {
   		// Cancel and purge on the main thread stop the repeating task after its first run. Each
   		// task carries its own timer and property, so a second favorite before then leaves the
   		// first one's to be cleared too.
   		firstTask task = (firstTask) msg.obj;
   		task.timer.cancel();
        task.timer.purge();

        // Clears the badge only for the task's own property; a refresh then hides it if that row
        // is visible.
        task.property.bFavoriting = false;
   		if (nFavorType == 0)
 			largeAdapter.notifyDataSetChanged();
 		else if (nFavorType == 1)
 			listAdapter.notifyDataSetChanged();
   		}
   };
   
   private GPSHandler.OnLocationUpdateListener mLocationUpdateListener = 
           new GPSHandler.OnLocationUpdateListener() {
       
        @Override
        public void onCancel() {
             
        }
        
        @Override
        public Location gotLocation(Location location) {
            // Stored even when null, which turns the navigation button off again.
            mLatestLocation = location;
            // The map is null when Google Play services could not set it up.
            if (mLatestLocation != null && mMap != null) {
            	double latitude = mLatestLocation.getLatitude(); 
    	        double longitude = mLatestLocation.getLongitude();
    	        LatLng newcenter = new LatLng(latitude, longitude);
    	        // Recenters at zoom 11 on each fix; the camera change searches when the fix is
    	        // more than a mile from curPos.
    	        mMap.moveCamera(CameraUpdateFactory.newLatLng(newcenter));
    			mMap.animateCamera(CameraUpdateFactory.zoomTo(11), 1000, null);
            }
            
            return null;
        }
    };
}
