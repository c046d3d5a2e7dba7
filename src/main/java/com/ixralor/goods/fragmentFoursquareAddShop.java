/*
 * Provides a form for adding a new shop as a Foursquare venue: a name field, a category picked
 * from a context menu, an address line and a map where a tap sets the coordinates. The coordinates
 * live as strings in m_lat and m_lng; the constructor, restored state, map taps and location fixes
 * fill them, and each tap fills the address field through getAddress. Tapping the action-bar
 * button runs save, which validates the form and starts SendTask; its background step calls
 * postData to POST to the venues/add endpoint. On success the venue is stored through
 * protocol.setNewShop and the screen closes. A 409 "Found duplicates" reply opens a dialog that
 * can either open a listed candidate or resend with the ignore-duplicates key.
 */
package com.ixralor.goods;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.buchandersenn.android_permission_manager.callbacks.OnPermissionGrantedCallback;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the location listener so checkTracker can feed it fixes, the permission-result
 * callback so results reach locationManager, and OnMapReadyCallback, although initMap registers
 * its own anonymous map callback.
 */
public class fragmentFoursquareAddShop extends FragmentAttachable implements interfaces.locationListener, FragmentCompat.OnRequestPermissionsResultCallback, OnMapReadyCallback {
	
	/**
	 * Bundle keys for the only state kept across recreation: the two coordinate strings. Name,
	 * category and address are not saved.
	 */
	private static final String	BUNDLE_FF_ADD_LAT = "BUNDLE_FF_ADD_LAT";
	private static final String	BUNDLE_FF_ADD_LNG = "BUNDLE_FF_ADD_LNG";
	
	private LinearLayout	m_root = null;
	private EditText		m_shopName = null;
	private TextView		m_shopCategory = null;
	private TextView		m_shopAddress = null;
	
	/**
	 * Set only in onContextItemSelected; save refuses to send while it is still null or empty.
	 */
	private String 			m_categoryId = null;
	
	/**
	 * Coordinates kept as the decimal strings from String.valueOf, so they can go into the Bundle
	 * and the request URL as they are.
	 */
	private String			m_lat = null;
	private String			m_lng = null;
	
	private static final String	GOOGLE_API = "http://maps.googleapis.com/maps/api/geocode/json?latlng=";

	/**
	 * One listener serves both the category text and the action-bar button; it tells them apart by
	 * their Integer tags.
	 */
	private FoursquareClickListener m_foursquareClickListener = new FoursquareClickListener();
	
	/**
	 * Foursquare category ids, index-matched to the foursquareCategories labels, because
	 * context-menu item ids are the label indexes.
	 */
	String[]	menuItemsID = null;

	GoogleMap		map;
	CameraUpdate	cameraUpdate;
	private util.ExtMapView	m_mapView;
	
	/**
	 * The current tap marker; it is removed before a new one is added, so at most one marker
	 * shows.
	 */
	private Marker	lastMarker = null;
	
	public fragmentFoursquareAddShop(){}
	
	/**
	 * Stays true from the start of a request until SendTask.onPostExecute, so repeated taps on the
	 * add button do not send twice.
	 */
	private boolean	onSave = false;
	
	/**
	 * Address handed in by the caller; onInitGui shows it once and then clears it, so a later GUI
	 * rebuild looks the address up from the coordinates.
	 */
	private String	last_address = null;
	public fragmentFoursquareAddShop(String _lat, String _lng, String address){
		m_lat = _lat;
		m_lng = _lng;
		last_address = address;
	}
	
	@Override
	public void onMapReady(GoogleMap _map) {
		// This override also stores the map, but initMap's anonymous callback is the one handed to
		// getMapAsync.
		map = _map;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Forwards permission results to locationManager, which also handles the checkPermission
		// request made in initMap.
		locationManager.onRequestPermissionsResult(m_act, requestCode, permissions, grantResults);
	}

	@Override
	protected void onInitState(Bundle savedInstanceState) {
		// Restored values replace any coordinates from the constructor; a missing key leaves the
		// current value alone.
		if(null != savedInstanceState){
			if(savedInstanceState.containsKey(BUNDLE_FF_ADD_LAT)){
				m_lat = savedInstanceState.getString(BUNDLE_FF_ADD_LAT);
			}
			if(savedInstanceState.containsKey(BUNDLE_FF_ADD_LNG)){
				m_lng = savedInstanceState.getString(BUNDLE_FF_ADD_LNG);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Null coordinates are skipped, and onInitState checks containsKey, so an unset coordinate
		// stays null after restore.
		if(null != m_lat){
			savedInstanceState.putString(BUNDLE_FF_ADD_LAT, m_lat);
		}
		if(null != m_lng){
			savedInstanceState.putString(BUNDLE_FF_ADD_LNG, m_lng);
		}
	}
	
	@Override
	protected View onInitGui(LayoutInflater inflater) {
		// Builds the form from complexView rows stacked in m_root: header, name, header, category,
		// header, address, then the map.
		View rootView = inflater.inflate(R.layout.layout, null);
		
		m_root = (LinearLayout) rootView.findViewById(R.id.Root);
		
		complexView descHeaderView = new complexView(m_act, R.layout.list_header);
		descHeaderView.setValue(R.string.foursqShopTitle, 0);
		m_root.addView(descHeaderView);
		
		complexView shopNameView = new complexView(m_act, R.layout.list_item_edittext);
		m_shopName = (EditText) shopNameView.findViewById(R.id.et);
		m_shopName.setBackground(null);
		// The keyboard request is delayed 200 ms, so it runs after the EditText has been attached
		// and can take input.
		m_shopName.postDelayed(new Runnable() {
			
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager)  m_act.getSystemService(Activity.INPUT_METHOD_SERVICE);
		    	inputMethodManager.showSoftInput(m_shopName, InputMethodManager.SHOW_IMPLICIT);
			}
			
		}, 200);
		m_root.addView(shopNameView);
		
		complexView shopCategoryHeaderView = new complexView(m_act, R.layout.list_header);
		shopCategoryHeaderView.setValue(R.string.foursqShopCategory, 0);
		m_root.addView(shopCategoryHeaderView);
		
		complexView shopCategoryView = new complexView(m_act, R.layout.list_item);
		m_shopCategory = (TextView) shopCategoryView.findViewById(R.id.tvtest);
		m_shopCategory.setTextColor(m_act.getResources().getColor(R.color.appRed));
		m_shopCategory.setText(R.string.foursqShopCategorySet);
		// The view gets a context menu, its click handler opens that menu, and its tag makes both
		// onCreateContextMenu and the listener recognise it.
		registerForContextMenu(m_shopCategory);
		m_shopCategory.setOnClickListener(m_foursquareClickListener);
		m_shopCategory.setTag(R.string.foursqShopCategorySet);
		m_root.addView(shopCategoryView);
		
		complexView shopAddressHeaderView = new complexView(m_act, R.layout.list_header);
		shopAddressHeaderView.setValue(R.string.foursqShopAddress, 0);
		m_root.addView(shopAddressHeaderView);
		
		complexView shopAddressView = new complexView(m_act, R.layout.list_item);
		m_shopAddress  = (TextView) shopAddressView.findViewById(R.id.tvtest);
		if(null != last_address){
			m_shopAddress.setText(last_address);
		}
		m_shopAddress.setBackground(null);
		m_root.addView(shopAddressView);

		// getMapView must run before initMap, because it creates m_mapView, which initMap uses at
		// once.
		m_root.addView(getMapView(inflater));
		initMap();
		
		// With a supplied address, no lookup is made and the field is cleared for later rebuilds;
		// without one, the address is looked up from m_lat/m_lng.
		if(null != last_address){
			last_address = null;
		}else{
			getAddress();
		}
		
		menuItemsID = getResources().getStringArray(R.array.foursquareCategoriesID);
	
		return rootView;
	}
	
	private void getAddress(){
		// Turns the coordinate strings into a Location and asks util.getAddressByLocation to fill
		// the address field. Unparseable input leaves both values at 0, and any value exactly 0
		// (for example lat "0") ends the method without a lookup.
		if(null != m_lat && null != m_lng){
			Location t_location = new Location("dummy");
			double lng = 0;
			double lat = 0;
			try{
				lng = Double.valueOf(m_lng);
				lat = Double.valueOf(m_lat);
			}catch(Exception e){}
			if(0 == lng || 0 == lat){
				return;
			}
			t_location.setLongitude(lng);
			t_location.setLatitude(lat);
			// The callback only acts on a JSONObject; it takes formatted_address and writes it
			// into m_shopAddress. Any other object, or a missing field, leaves the text unchanged.
			interfaces.callback address = new interfaces.callback() {
				
				@Override
				public void call(Object obj) {
					if(null != obj && obj instanceof JSONObject){
						String address = (String) util.getShitFromJsonObj((JSONObject) obj, "formatted_address", String.class, null);
						if(null != address){
							m_shopAddress.setText(address);
						}
					}
				}
			};
			util.getAddressByLocation(m_act, t_location, address);
		}
	}
	
	private void initMap(){
		// Any failure from MapsInitializer is swallowed, so the steps below still run.
		try {
			MapsInitializer.initialize(m_act);
		} catch (Exception e){}
		// The MapView is driven by hand: onCreate here, onResume at the end of the ready callback
		// and in onResume, onPause and onDestroy in the fragment callbacks.
		m_mapView.onCreate(null);
		m_mapView.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap _googleMap) {
				UiSettings s = _googleMap.getUiSettings();
				if (null != s) {
					s.setMyLocationButtonEnabled(false);
				}
				GoogleMap googleMap = _googleMap;
				map = _googleMap;
				// The my-location layer is turned on only after locationManager reports the
				// permission granted; a SecurityException is just printed.
				OnPermissionGrantedCallback onPermissionGrantedCallback = new OnPermissionGrantedCallback() {
					@Override
					public void onPermissionGranted() {
						// Permission granted!
						try {
							googleMap.setMyLocationEnabled(true);
						} catch (SecurityException e) {
							e.printStackTrace();
						}

					}

				};
				locationManager.checkPermission(m_act, m_rootView, onPermissionGrantedCallback);
				// Each tap swaps the single marker, stores the tapped point as strings (for
				// example 48.1 and 11.5 become "48.1" and "11.5") and refreshes the address from
				// it.
				googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					
					@Override
					public void onMapClick(LatLng latLng) {
						if(null != lastMarker){
							lastMarker.remove();
						}
						lastMarker = googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
						m_lat = String.valueOf(latLng.latitude);
						m_lng = String.valueOf(latLng.longitude);
						getAddress();
					}
				});
				// With known coordinates the camera moves to them at zoom 16; otherwise the
				// location listener is registered and onLocation centres the map on the next fix.
				if(null != m_lat && null != m_lng){
					double lat = Double.parseDouble(m_lat);
					double lng = Double.parseDouble(m_lng);
					cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 16);
			        googleMap.animateCamera(cameraUpdate);
				}else{
					checkTracker();
				}
				m_mapView.onResume();
			}
		});
	}

	@Override
	public void onLocation(Location location) {
		Double lat = location.getLatitude();
		Double lng = location.getLongitude();
		if(null != lat & null != lng){
			m_lat = String.valueOf(lat);
			m_lng = String.valueOf(lng);
			double nlat = Double.parseDouble(m_lat);
			double nlng = Double.parseDouble(m_lng);
			cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(nlat, nlng), 16);
	        map.animateCamera(cameraUpdate);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The location listener and MapView are paused together; onResume resumes only the
		// MapView.
		locationManager.removeListener(this);
		if (null != m_mapView) {
			m_mapView.onPause();
		}
		if (null != m_mapView && null != map) {
			// The my-location layer is switched off only when neither fine nor coarse location
			// permission is held at this point.
			if (ActivityCompat.checkSelfPermission(m_act, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(m_act, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				map.setMyLocationEnabled(false);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the listener again in case the fragment is destroyed without a pause having
		// removed it.
		locationManager.removeListener(this);
		if (null != m_mapView) {
			m_mapView.onDestroy();
		}
	}
	
	private void checkTracker(){
		locationManager.addListener(this, true, m_act);
    }
	
	/**
	 * Wraps a new ExtMapView in an inflated LinearLayout; the map height is 300 raw pixels and its
	 * width fills the parent.
	 */
	private View getMapView(LayoutInflater inflater){
		LinearLayout p;
		p = (LinearLayout) inflater.inflate(R.layout.linear_layout, null);
		m_mapView = new util.ExtMapView(m_act);
		ViewGroup.LayoutParams mvlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300);
		m_mapView.setLayoutParams(mvlp);
		p.addView(m_mapView);
		return p;
	}
	
	@Override
	public void onSaveState(Bundle bundle) {}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Builds the menu only for the view tagged with the category string id. Each item's id and
		// order equal its index in foursquareCategories, which onContextItemSelected uses to index
		// menuItemsID.
		if(null != v.getTag() && v.getTag() instanceof Integer && (Integer) v.getTag() == R.string.foursqShopCategorySet){
			menu.setHeaderTitle(getString(R.string.foursqShopCategory));
			String[] menuItems = getResources().getStringArray(R.array.foursquareCategories);
			int n = menuItems.length;
			for (int i = 0; i < n; i++) {
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // The item id indexes menuItemsID, so both string arrays must hold the same categories in
	    // the same order. Choosing turns the label from the red prompt colour to black.
	    m_shopCategory.setText(item.getTitle());
	    m_shopCategory.setTextColor(Color.BLACK);
	    m_categoryId = menuItemsID[item.getItemId()];
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The title and action-bar button are set on every resume, so they return after another
		// screen has replaced them.
		m_act.setAppTitle(R.string.foursqAddShop);
		setABRight();
		if (null != m_mapView) {
			m_mapView.onResume();
		}
	}
	
	private void setABRight() {
		// The button carries the foursqShopAdd tag, which FoursquareClickListener maps to save.
		TextView right = new TextView(m_act);
		right.setTag(R.string.foursqShopAdd);
		right.setText(R.string.foursqShopAdd);
		right.setTextColor(Color.WHITE);
		right.setTextSize(17);
		right.setOnClickListener(m_foursquareClickListener);
		m_act.setABRightView(right);
	}
	
	
	
	/**
	 * Checks name, then address, then category, showing one toast for the first empty field and
	 * stopping. The coordinates are not checked and are sent as they are. onSave is set just
	 * before the task starts, and SendTask clears it when the task finishes.
	 */
	private void save() {
		if (!onSave) {
			String categoryId = m_categoryId;
			String shopName = m_shopName.getText().toString();
			String address = m_shopAddress.getText().toString();
			String lat = m_lat;
			String lng = m_lng;
			if (!util.isStrNotEmpty(shopName)) {
				util.showToast(getResources().getString(R.string.foursqEmptyName), Toast.LENGTH_SHORT);
				return;
			}
			if (!util.isStrNotEmpty(address)) {
				util.showToast(getResources().getString(R.string.foursqEmptyAddress), Toast.LENGTH_SHORT);
				return;
			}
			if (!util.isStrNotEmpty(categoryId)) {
				util.showToast(getResources().getString(R.string.foursqEmptyCategory), Toast.LENGTH_SHORT);
				return;
			}
			String[] params = { categoryId, shopName, address, lat, lng };
			onSave = true;
			new SendTask().execute(params);
		}
	}
	
	
	/**
	 * Carries postData's outcome: the raw response body (left null if the request failed) and
	 * whether the app credentials rather than a user token were used.
	 */
	private class cont {
		String res = null;
		boolean isPublic = false;
	}

	/**
	 * Runs on SendTask's worker thread. It builds the request URL, posts it and returns the body.
	 * On an error status it reads the error stream instead, and either posts the duplicates dialog
	 * to the main thread or shows a toast.
	 */
	public cont postData(String categoryId, String shopName, String _address, String lat, String lng, String duplicateKey) {
		URL url = null;
		HttpURLConnection connection = null;
		int responseCode = -1;
		cont result = new cont();
		try {
			String address = URLEncoder.encode(_address, "UTF-8");
			String baseUrl = "https://api.foursquare.com/v2/venues/add";
			StringBuilder sb = new StringBuilder(baseUrl);
			String token = sqlcontroller.getFQAToken();
			boolean isPublic = true;
			// With no stored user token the request signs with the app's client id and secret and
			// counts as public; otherwise the user's OAuth token is sent and isPublic becomes
			// false.
			if (!util.isStrNotEmpty(token)) {
				sb.append(String.format("?%s=%s&%s=%s", "client_id", social.getFqKey(), "client_secret", social.getFqSecret()));
			} else {
				sb.append(String.format("?%s=%s", "oauth_token", token));
				isPublic = false;
			}
			result.isPublic = isPublic;

			// Name and address are URL-encoded; the category id, the user token and the ll pair
			// (lat + "," + lng, for example "48.1,11.5") are inserted unchanged.
			sb.append(String.format("&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s", "m", "foursquare", "v", "20150401", "primaryCategoryId", categoryId, "foreignCreatorKey", sqlcontroller.getUsertoken(), "name", URLEncoder.encode(shopName, "UTF-8"), "address", address, "ll", lat + "," + lng));
			String finalURL = sb.toString();
			//duplicates
			if(util.isStrNotEmpty(duplicateKey)){
				// Appended only on the resend from the duplicates dialog, with the key the server
				// returned in its 409 reply.
				finalURL += "&ignoreDuplicates=true&ignoreDuplicatesKey="+duplicateKey;
			}
			// The finished URL passes through AppGoods.localUrl before the connection is opened.
			url = new URL(AppGoods.localUrl(finalURL));
			connection = (HttpURLConnection) url.openConnection();
			// Let's write to the output connection...
			connection.setDoOutput(true);
			// Post required
			connection.setRequestMethod("POST");
			// the query carries the client secret or the user's token, so only the endpoint is logged
			logger.d(String.format("url: %s", baseUrl), true);
			// Parse the output
			responseCode = connection.getResponseCode();
			// HttpURLConnection throws from getInputStream for error statuses, so those replies
			// reach the catch block, where the error stream is read.
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuffer buf = new StringBuffer();
			String line = null;
			while ((line = reader.readLine()) != null) {
				buf.append(line);
			}
			reader.close();
			String retJson = buf.toString();
			result.res = retJson;
		} catch (Exception e) {
			logger.e(String.format("EXCEPTION! Statuscode: %d", responseCode));
			e.printStackTrace();
			if (null != connection) {
				try {
					// The error body is read in the same line-by-line way; result.res stays null,
					// so SendTask sees no response object.
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
					StringBuffer buf = new StringBuffer();
					String line = null;
					while ((line = reader.readLine()) != null) {
						buf.append(line);
					}
					reader.close();
					String retJson = buf.toString();
					logger.e(String.format("ERROR: \n%s", retJson), true);
					try{
						JSONObject o = new JSONObject(retJson);
						int code = util.getIntFromJsonObj(o, "meta/code", -1);
						String errorDetail = util.getStrFromJsonObj(o, "meta/errorDetail", null);
						String errorType = util.getStrFromJsonObj(o, "meta/errorType", null);
						String errorMessage= util.getStrFromJsonObj(o, "meta/errorMessage", null);
						
						// The duplicates key and candidate list are read before the code check, so
						// the dialog closures can capture them.
						final String duplicatesKey = util.getStrFromJsonObj(o, "response/ignoreDuplicatesKey", null);
						final JSONArray duplicatesArr = util.getArrFromJsonObj(o, "response/candidateDuplicateVenues", null);
						// Only a meta code of 409 with that exact errorDetail opens the dialog. It
						// is built on the main thread, because this code runs in the background
						// task.
						if(409 == code && "Found duplicates".equals(errorDetail)){
							util.executeOnMainThread(new Runnable() {
								@Override
							    public void run() {
									AlertDialog.Builder b = new AlertDialog.Builder(m_act);
									
									LinearLayout linearLayoutTop = new LinearLayout(m_act);
									linearLayoutTop.setOrientation(LinearLayout.VERTICAL);
									//desc
									TextView description = new TextView(m_act);
									String desc = getString(R.string.foursqAddShopDuplicateDesc);
									description.setText(util.fromHtml(String.format(desc, getString(R.string.foursqShopAdd))));
									LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
									lp.setMargins(util.getDP(m_act, 10), util.getDP(m_act, 5), 10, 0);
									description.setLayoutParams(lp);
									linearLayoutTop.addView(description);
									
									final ScrollView sw = new ScrollView(m_act);
									LinearLayout.LayoutParams mwlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
									mwlp.setMargins(0, util.getDP(m_act, 10), 0, 0);
									sw.setLayoutParams(mwlp);
									linearLayoutTop.addView(sw);
									final LinearLayout linearLayoutInner = new LinearLayout(m_act);
									linearLayoutInner.setOrientation(LinearLayout.VERTICAL);
									sw.addView(linearLayoutInner);
									//items				
									int n = duplicatesArr.length();
									
									
									
									// The positive button starts a new SendTask with six
									// parameters, so doInBackground picks up the duplicates key.
									// It skips save and its validation and reuses the values of
									// this request.
									b.setPositiveButton(R.string.foursqShopAdd, new DialogInterface.OnClickListener() {
							               	public void onClick(DialogInterface dialog, int whichButton) {
							               		util.executeOnMainThread(new Runnable() {
						                      	  
						                      	  public void run() {
						                      		  String[] params = { categoryId, shopName, _address, lat, lng, duplicatesKey };
						      						  util.executeAsyncTask(new SendTask(), params);
						                      	  }
						                     });
							               		
							               	}
							        });
							        
							        // Cancel only closes the dialog; nothing is sent again.
							        b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							               	public void onClick(DialogInterface dialog, int whichButton) {
							               		dialog.dismiss();
							               	}
								    });
									
									b.setTitle(R.string.foursqAddShopDuplicateTitle);
									
									// One row per candidate venue object; entries that are not
									// objects are skipped. Each row keeps its venue JSON as its
									// tag for the click handler.
									for(int i = 0; i < n; i++){
										JSONObject shop = duplicatesArr.optJSONObject(i);
										if(null != shop){
											double shopLat = (Double) util.getShitFromJsonObj(shop, "location/lat",Double.class, -1);
											double shopLng = (Double) util.getShitFromJsonObj(shop, "location/lng",Double.class, -1);
											int checkins = util.getIntFromJsonObj(shop, "stats/checkinsCount", -1);
											
											View v = m_act.getLayoutInflater().inflate(R.layout.list_item_shops, null);
											TextView t = (TextView) v.findViewById(R.id.tvName);
											t.setText(util.getShitFromJsonObj(shop, "name", String.class, null));
											
											TextView tvAddress = (TextView) v.findViewById(R.id.tvLocation);
											String city = (String) util.getShitFromJsonObj(shop, "location/city", String.class, null);
											String addressStr = (String) util.getShitFromJsonObj(shop, "location/address", String.class, null);
											String country = (String) util.getShitFromJsonObj(shop, "location/country", String.class, null);
											// Builds "city, country", or just the part that
											// exists; for example city only gives "Berlin". It is
											// shown only when the venue has no street address.
											String locationStr = "";
											if(null != city){
												locationStr+=city;
											}
											if(null != country){
												if(0 < locationStr.length()){
													locationStr += ", "+country;
												}else{
													locationStr += country;
												}
											}
											if(null == addressStr){
												addressStr = locationStr;
											}
											tvAddress.setText(addressStr);
											TextView tvDist = (TextView) v.findViewById(R.id.tvDist);
											// Distance from the coordinates entered in this form
											// to the candidate, using util.calcDistance and
											// formatted by util.getFormattedDistance.
											String formated = util.getFormattedDistance(m_act, util.calcDistance(shopLat, shopLng, Double.valueOf(lat), Double.valueOf(lng)));
											tvDist.setText(formated);
											
											TextView tvCheckin = (TextView) v.findViewById(R.id.tvStat_icon);
											// The icon appears only for a count of zero or more;
											// the text below shows the count, which is -1 when
											// missing.
											if(-1 < checkins){
												tvCheckin.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
												tvCheckin.setText(getString(R.string.icon_male));
											}else{
												tvCheckin.setText(null);
											}
											t = (TextView) v.findViewById(R.id.tvStat_text);
											t.setText(String.valueOf(checkins));
											
											LinearLayout lnlRoot = (LinearLayout) v.findViewById(R.id.lnlRoot);								
											linearLayoutInner.addView(v);
											v.setTag(shop);
										}
									}
									//end items
									b.setView(linearLayoutTop);
									final AlertDialog.Builder finalBuilder = b;
									// The dialog is created first so its instance exists when the
									// row handlers close it; then one listener is set on every row
									// in the inner layout.
									util.executeOnMainThread(new Runnable() {
								   	  	public void run() {
								   	  		//create dialog so we got access to the views
								   	  		final AlertDialog dlg = finalBuilder.create();
								   	  		//add on click handlers
								   	  		View.OnClickListener oc = new View.OnClickListener() {
												
												@Override
												public void onClick(View v) {
													// Picking a candidate opens fragmentTags for that
													// existing venue instead of creating a new one, then
													// closes the dialog.
													JSONObject obj = (JSONObject) v.getTag();
													String id = (String) util.getShitFromJsonObj(obj, "id", String.class, null);
													String name = (String) util.getShitFromJsonObj(obj, "name", String.class, null);
													double lat = (Double) util.getShitFromJsonObj(obj, "location/lat",Double.class, -1);
													double lng = (Double) util.getShitFromJsonObj(obj, "location/lng",Double.class, -1);
													String address = (String) util.getShitFromJsonObj(obj, "location/address", String.class, null);
													util.jsonBuilder shop = new util.jsonBuilder().put(protocol.key.NAME, name).put(protocol.key.ID, id).put(protocol.key.GEO_LAT, lat).put(protocol.key.GEO_LONG, lng).put(protocol.key.ADDRESS, address);
													fragmentTags tags = new fragmentTags(shop.getObj());
													m_act.showFragment(tags);
													dlg.dismiss();
												}
											};
											int duplicateCnt = linearLayoutInner.getChildCount();
											for(int i = 0; i < duplicateCnt; i++){
												View c = linearLayoutInner.getChildAt(i);
												c.setOnClickListener(oc);
											}
											
											dlg.show();
								   	  	}
								   	});
							    }
							});
						}else {
							// Every other error shows the code, type, detail and message in a long
							// toast, passing the info.isDebug() flag to util.showToast.
							util.showToast(m_act, String.format("code: %d\nerrorType: %s\nerrorDetail: %s\nerrorMessage: %s", code, errorType, errorDetail, errorMessage), Toast.LENGTH_LONG, info.isDebug());
						}
					}catch(JSONException e1){}
				} catch (Exception iox) {
					iox.printStackTrace();
				}
			}
		}
		// A failed request still returns a cont: res is null and isPublic is set if the failure
		// came after the credentials were chosen.
		return result;
	}

	/**
	 * Reports a failed create: the errorDetail text goes to analytics, a toast and
	 * protocol.sendError. The public or personal action is chosen from how the request was signed.
	 * With a null response object it does nothing.
	 */
	private void showError(JSONObject result, cont res) {
		if (null != result && null != res) {
			AppGoods.analyticsEventAction action;
			String msg = util.getStrFromJsonObj(result, "meta/errorDetail", null);
			if (res.isPublic) {
				action = AppGoods.analyticsEventAction.FOURSQUARE_ERROR_CREATE_SHOP;
			} else {
				action = AppGoods.analyticsEventAction.FOURSQUARE_ERROR_CREATE_SHOP_PERSONAL;
			}
			AppGoods.sendEvent(AppGoods.analyticsEventCategory.FOURSQUARE, action, msg);
			util.showToast(getString(R.string.shopFoursquare) + msg, Toast.LENGTH_SHORT);
			protocol.sendError(m_act, action.name, msg);
		}
	}
	
	/**
	 * Takes the five form values, plus an optional duplicates key, as String parameters. It shows
	 * a progress dialog, posts in the background, and saves or reports the result on the main
	 * thread.
	 */
	private class SendTask extends AsyncTask<String, Void, JSONObject> {

		/**
		 * Set in doInBackground and read in onPostExecute, so showError knows whether the request
		 * was public.
		 */
		private cont result;

		@Override
		protected void onPreExecute() {
			guiFactory.showProgressDialog(m_act);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject resObj = null;
			String 	categoryId 	= params[0];
			String 	shopName 	= params[1];
			String 	address 		= params[2];
			String	lat			= params[3];
			String 	lng 			= params[4];
			String duplicateKey = null;
			// A sixth parameter exists only on the resend from the duplicates dialog.
			if(5<params.length){
				duplicateKey = params[5];
			}
			
			result = postData(categoryId, shopName, address, lat, lng, duplicateKey);
			String	res		= result.res;
			if (null != res && null != res) {
				try {
					resObj = new JSONObject(res);
				} catch (Exception e) {
					return resObj;
				}
				try {
					util.printJSON(resObj, info.DEBUG_FQ_ADDSHOP);
				} catch (Exception e) {}
			}
			return resObj;
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			super.onPostExecute(res);
			guiFactory.hideProgressDialog();
			if (null != res) {
				
				logger.test(res.toString());
				
				// Venue fields are read from the success reply; coordinates default to 0 when
				// missing.
				String id = (String) util.getShitFromJsonObj(res, "response/venue/id", String.class, null);
				String name = (String) util.getShitFromJsonObj(res, "response/venue/name", String.class, null);
				double lat = (Double) util.getShitFromJsonObj(res, "response/venue/location/lat",Double.class, (double)0);
				double lng = (Double) util.getShitFromJsonObj(res, "response/venue/location/lng",Double.class, (double)0);
				String address = (String) util.getShitFromJsonObj(res, "response/venue/location/address", String.class, null);
				
				if (util.isStrNotEmpty(name)) {
					// If the reply lacks a coordinate, the form's own coordinates are used; a
					// parse failure keeps the zeros.
					if(0 == lat || 0 == lng){
						try {
							lat = Double.parseDouble(m_lat);
							lng = Double.parseDouble(m_lng);
						} catch (Exception ex) {}
					}
					// The venue is stored with the generated flag set to 1, then the list toast is
					// shown and back navigation closes the form.
					util.jsonBuilder builder = new util.jsonBuilder().put(protocol.key.NAME, name).put(protocol.key.ID, id).put(protocol.key.GEO_LAT, lat).put(protocol.key.GEO_LONG, lng).put(protocol.key.GENERATED, Integer.valueOf(1)).put(protocol.key.ADDRESS, address);
					//insert the new shop into db...
					controller.pakhandler h = new controller.pakhandler();
					protocol.setNewShop(h, builder.getObj());
					util.showToast_AddToLists(m_act, getString(R.string.foursqAdded));
					m_act.onBackPressed();
				} else {
					showError(res, result);
					//error
				}
			} else {
				showError(res, result);
			}
			// Cleared after every outcome, so the add button works again after a failure.
			onSave = false;
		}
	}
	
	/**
	 * Handles both tagged views: the add button saves and the category row opens its context menu.
	 * Views without an Integer tag, or with any other tag, are ignored.
	 */
	private class FoursquareClickListener implements View.OnClickListener {

		@Override
		public void onClick(View _v) {
			if (null != _v.getTag() && _v.getTag() instanceof Integer) {
				int id = (Integer) _v.getTag();
				switch(id){
				case R.string.foursqShopAdd:
					save();
					break;
				case R.string.foursqShopCategorySet:
					m_act.openContextMenu(_v);
					break;
				}
			}
		}
	}
}
