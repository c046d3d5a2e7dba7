/*
 * Lets the user find shops near a position through Foursquare, list them by distance under a map,
 * and pick one. A search either asks Foursquare for venues by name around the current start point
 * (PLACE), or first geocodes the typed address through the Google geocoding service and then
 * explores venues around the first hit (ADDRESS). Each request runs in an AsyncTask stamped with
 * mTaskID, and only a response whose stamp still matches reaches onRequestCompleted. That method
 * parses the response into adapter rows and m_targets, then redraws the map through addMapView.
 * Panning the map is debounced by MapUpdateListenTask and reruns the search at the new camera
 * centre, while location updates from locationManager reset the start point to the user's own
 * position. Choosing a row either returns the venue to the previous screen through the activity
 * bundle or opens a tags screen for it.
 */
package com.ixralor.goods;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.buchandersenn.android_permission_manager.PermissionManager;
import com.github.buchandersenn.android_permission_manager.callbacks.OnPermissionGrantedCallback;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

@SuppressWarnings("ResourceType")
public class fragmentFoursquare extends fragmentList
  implements interfaces.locationListener, FragmentCompat.OnRequestPermissionsResultCallback,
             OnMapReadyCallback {
  private final PermissionManager permissionManager = PermissionManager.create(m_act);

  /**
   * Sent as the categoryId parameter of both the explore and the search request, so both ask only
   * for venues of that one category.
   */
  private final String fs_id = "4d4b7105d754a06378d81259";
  /**
   * Sent as the v parameter of every Foursquare request built here.
   */
  private final String fs_v = "20140224";
  CameraUpdate cameraUpdate;
  /**
   * Set once the GoogleMap is ready, by addMapView's callback or by onMapReady, and null before
   * that; methods that draw markers or move the camera need it non-null.
   */
  GoogleMap map;
  private String m_goodName;
  private LinearLayout m_mapRootView;
  private util.ExtMapView m_mapView;
  /**
   * Centre of the next Foursquare request, kept as text because it goes straight into the ll
   * parameter. Location updates, geocoding results, an address picked through onResume and map
   * panning all move it.
   */
  private String fs_start_lat = null;
  private String fs_start_lng = null;
  /**
   * The user's own position, used for the red marker and for row distances; unlike fs_start_lat
   * and fs_start_lng, panning and geocoding do not move it.
   */
  private String my_lat = null;
  private String my_lng = null;
  /**
   * Radius parameter of the nearby explore request, far smaller than fs_radius_search, which is
   * used for name searches (350 against 100000).
   */
  private int fs_radius = 350;
  private int fs_radius_search = 100000;
  private TextView tvAddShop = null;
  private final String fs_host_query =
    "https://api.foursquare.com/v2/venues/search?";
  /**
   * Limit parameter shared by the explore and the search request.
   */
  private final String fs_query_limit = "50";
  private final String fs_host =
    "https://api.foursquare.com/v2/venues/explore?intent=checkin&";
  /**
   * Response header names read in foursquare.doInBackground, and reused as stat names when
   * onFoursquareError reports rate limits.
   */
  public static final String RATELIMIT_LIMIT_NAME =
    "X-RateLimit-Limit";
  public static final String RATELIMIT_REMAINING_NAME =
    "X-RateLimit-Remaining";
  public static final String RATELIMIT_RESET_NAME =
    "X-RateLimit-Reset";
  /**
   * Keys used both in the request Bundle handed to the tasks and in the row maps the adapter
   * binds.
   */
  private final String KEY_INDEX = "KEY_INDEX";
  private final String KEY_ID = "KEY_ID";
  private final String KEY_SEARCHTEXT = "KEY_SEARCHTEXT";
  private final String KEY_SEARCHTEXT_ORIG = "KEY_SEARCHTEXT_ORIG";
  private final String KEY_NAME = "KEY_NAME";
  private final String KEY_ISPUBLIC = "KEY_ISPUBLIC";
  private final String KEY_RATELIMIT_LIMIT = "KEY_RATELIMIT_LIMIT";
  private final String KEY_RATELIMIT_REMAINING = "KEY_RATELIMIT_REMAINING";
  private final String KEY_RATELIMIT_RESET = "KEY_RATELIMIT_RESET";
  private final String KEY_LAT = "KEY_LAT";
  private final String KEY_LNG = "KEY_LNG";
  private final String KEY_DIST = "KEY_DIST";
  private final String KEY_CITY = "KEY_CITY";
  private final String KEY_COUNTRY = "KEY_COUNTRY";
  private final String KEY_LOCATION = "KEY_LOCATION";
  private final String KEY_STAT = "KEY_STAT";
  private final String KEY_PHONE = "KEY_PHONE";
  private final String KEY_ADDRESS = "KEY_ADDRESS";
  private String m_choosen_address = null;
  private final String KEY_POS = "KEY_POS";
  /**
   * Value stored under "ID" in the bundle that OnItemChoise hands back in SHOP_PICKER mode.
   */
  private final int KEY_BUNDLE = 123124;
  private EditText m_searchEdit = null;
  /**
   * True until addMapView first sets up the map view; getMyLocation and foursquare.onPreExecute
   * check it to know whether that setup has happened.
   */
  private boolean mapOnUpdate = true;
  private fragmentType m_fragmentType = fragmentType.SHOP_PICKER;
  /**
   * Venue positions collected by the latest parse and drawn as markers by addMapView; each parse
   * and each reset replaces the list rather than adding to it.
   */
  private List<Target> m_targets = new ArrayList<>();
  private View m_pb = null;
  private LinearLayout m_rootPricePicker = null;
  private String m_gToken = null;
  private TextView m_currencyTv = null;
  private View m_logo = null;
  private TextView m_tvNotFound = null;
  private View m_roundedPBar = null;
  private LinearLayout m_searchView = null;
  private final String TAG_CURRENCY = "PRICE_PICKER";
  private Marker m_positionMarker = null;
  private String m_search_string = null;
  private String m_currentTask = null;
  /**
   * Stamp of the newest request. Each task compares its own stamp with this value and drops its
   * result when a newer request has started since.
   */
  private long mTaskID = 0;
  /**
   * Limits the Foursquare error toast to one per run of failures; onRequestCompleted clears it on
   * the next successful response.
   */
  private boolean isErrorShown = false;
  private Spinner m_sp = null;
  private final String BUNDLE_SHOP_LIST_TYPE = "BUNDLE_SHOP_LIST_TYPE";
  private final String BUNDLE_SHOP_LIST_GNAME = "BUNDLE_SHOP_LIST_GNAME";
  private final String BUNDLE_SHOP_LIST_TOKEN = "BUNDLE_SHOP_LIST_TOKEN";
  private final String BUNDLE_SHOP_LIST_LAT = "BUNDLE_SHOP_LIST_LAT";
  private final String BUNDLE_SHOP_LIST_LNG = "BUNDLE_SHOP_LIST_LNG";
  private final String BUNDLE_SHOP_LIST_LAT_MY = "BUNDLE_SHOP_LIST_LAT_MY";
  private final String BUNDLE_SHOP_LIST_LNG_MY = "BUNDLE_SHOP_LIST_LNG_MY";
  /**
   * The BUNDLE_SHOP_LIST_* keys pair what onSaveInstanceState writes with what onInitState reads
   * back.
   */
  private final String BUNDLE_SHOP_LIST_FILTER = "BUNDLE_SHOP_LIST_FILTER";
  private final String BUNDLE_SHOP_LIST_POSITION =
    "BUNDLE_SHOP_LIST_POSITION";
  private final String BUNDLE_SHOP_LIST_STR = "BUNDLE_SHOP_LIST_STR";
  /**
   * Keys read from the activity bundle in onResume, to take over a latitude, longitude and address
   * chosen on another screen.
   */
  private final String KEY_G_API_LAT = "KEY_G_API_LAT";
  private final String KEY_G_API_LNG = "KEY_G_API_LNG";
  private final String KEY_G_API_ADDR = "KEY_G_API_ADDR";
  /**
   * Spinner index kept in step with m_filter: 0 for PLACE, 1 for ADDRESS.
   */
  private int m_position = 0;
  private geoType m_filter = geoType.PLACE;
  /**
   * Stamp of the latest qualifying camera move while a MapUpdateListenTask runs; the task waits
   * until this value stops changing.
   */
  private long m_mapTaskId = 0;
  private AsyncTask<Long, Void, Void> m_mapTask = null;
  /**
   * Baseline for deciding whether a pan is large enough to search again; null means the next
   * camera change only records a new baseline.
   */
  private CameraPosition m_CameraPosition = null;
  boolean first = false;
  /**
   * Set when a row's map icon moves the camera, so that the camera listener does not take the
   * resulting change for a user pan.
   */
  private boolean isOnMapUpdate = false;

  /**
   * Starts with no fragment type and no start position; onInitState may restore both.
   */
  public fragmentFoursquare() {
    this(null);
  }

  /**
   * The id array lists the row child views that adapterOnBindView fills for each item.
   */
  public fragmentFoursquare(fragmentType type) {
    super(AppGoods.analyticsScreenName.SHOPSLIST, null, R.layout.list_item_shops,
          null, new int[] {
            R.id.tvName,
            R.id.tvLocation,
            R.id.tvDist,
            R.id.tvStat_icon,
            R.id.tvStat_text,
            R.id.lnlRoot,
            R.id.iv
          }, 2, viewtype.LIST);
    m_fragmentType = type;
    fs_start_lat = null;
    fs_start_lng = null;
  }

  /**
   * Starts the search at the given position and also takes that position as the user's own.
   */
  public fragmentFoursquare(String lat, String lng, fragmentType fragmentType) {
    super(AppGoods.analyticsScreenName.SHOPSLIST, null, R.layout.list_item_shops,
          null, new int[] {
            R.id.tvName,
            R.id.tvLocation,
            R.id.tvDist,
            R.id.tvStat_icon,
            R.id.tvStat_text,
            R.id.lnlRoot,
            R.id.iv
          }, 2, viewtype.LIST);
    m_fragmentType = fragmentType;
    fs_start_lat = lat;
    fs_start_lng = lng;
    my_lat = fs_start_lat;
    my_lng = fs_start_lng;
  }

  /**
   * Restores what onSaveInstanceState wrote. Each key is read only when present, so a field keeps
   * its constructor value otherwise.
   */
  @Override
  protected void onInitState(Bundle data) {
    super.onInitState(data);
    if (data != null) {
      if (data.containsKey(BUNDLE_SHOP_LIST_TOKEN)) {
        m_gToken = data.getString(BUNDLE_SHOP_LIST_TOKEN);
      }
      if (data.containsKey(BUNDLE_SHOP_LIST_GNAME)) {
        m_goodName = data.getString(BUNDLE_SHOP_LIST_GNAME);
      }
      if (data.containsKey(BUNDLE_SHOP_LIST_LAT)) {
        fs_start_lat = data.getString(BUNDLE_SHOP_LIST_LAT);
      }
      if (data.containsKey(BUNDLE_SHOP_LIST_LNG)) {
        fs_start_lng = data.getString(BUNDLE_SHOP_LIST_LNG);
      }
      if (data.containsKey(BUNDLE_SHOP_LIST_TYPE)) {
        m_fragmentType = (fragmentType) data.getSerializable(BUNDLE_SHOP_LIST_TYPE);
      }
      if (data.containsKey(BUNDLE_SHOP_LIST_POSITION)) {
        m_position = data.getInt(BUNDLE_SHOP_LIST_POSITION);
      }
      if (data.containsKey(BUNDLE_SHOP_LIST_FILTER)) {
        m_filter = (geoType) data.getSerializable(BUNDLE_SHOP_LIST_FILTER);
      }
      if (data.containsKey(BUNDLE_SHOP_LIST_STR)) {
        m_search_string = data.getString(BUNDLE_SHOP_LIST_STR);
      }
      if (data.containsKey(BUNDLE_SHOP_LIST_LNG_MY)) {
        my_lng = data.getString(BUNDLE_SHOP_LIST_LNG_MY);
      }
      if (data.containsKey(BUNDLE_SHOP_LIST_LAT_MY)) {
        my_lat = data.getString(BUNDLE_SHOP_LIST_LAT_MY);
      }
    }
  }

  @Override
  public void onSaveState(Bundle outState) {

  }

  /**
   * Nullable fields are written only when set, which matches the containsKey checks in
   * onInitState; m_position and m_filter are always written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (m_fragmentType != null) {
      outState.putSerializable(BUNDLE_SHOP_LIST_TYPE, m_fragmentType);
    }
    if (m_gToken != null) {
      outState.putString(BUNDLE_SHOP_LIST_TOKEN, m_gToken);
    }
    if (m_goodName != null) {
      outState.putString(BUNDLE_SHOP_LIST_GNAME, m_goodName);
    }
    if (fs_start_lat != null) {
      outState.putString(BUNDLE_SHOP_LIST_LAT, fs_start_lat);
    }
    if (fs_start_lng != null) {
      outState.putString(BUNDLE_SHOP_LIST_LNG, fs_start_lng);
    }
    if (my_lat != null) {
      outState.putString(BUNDLE_SHOP_LIST_LAT_MY, my_lat);
    }
    if (my_lng != null) {
      outState.putString(BUNDLE_SHOP_LIST_LNG_MY, my_lng);
    }
    outState.putInt(BUNDLE_SHOP_LIST_POSITION, m_position);
    outState.putSerializable(BUNDLE_SHOP_LIST_FILTER, m_filter);
    if (m_search_string != null) {
      outState.putString(BUNDLE_SHOP_LIST_STR, m_search_string);
    }
  }

  /**
   * Stores the ready map so that marker and camera calls can use it.
   */
  @Override
  public void onMapReady(GoogleMap googleMap) {
    map = googleMap;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }


  /**
   * MapsInitializer.initialize runs before any MapView is created; an exception from it is caught
   * and the view is returned anyway.
   */
  @Override
  protected View onInitGui(LayoutInflater inflater) {
    View rootView = super.onInitGui(inflater);
    setListClickable(true);
    setHasOptionsMenu(true);
    try {
      MapsInitializer.initialize(getActivity());
    }
    catch (Exception e) {

    }
    return rootView;
  }

  /**
   * Asks for location permission, registers this fragment with locationManager so that updates
   * arrive in onLocation, and switches the list to its pending state.
   */
  private void checkTracker() {
    OnPermissionGrantedCallback onGranted = new OnPermissionGrantedCallback() {
      @Override
      public void onPermissionGranted() {
      }
    };
    locationManager.checkPermission(m_act, m_rootView, onGranted);
    locationManager.addListener(this, true, m_act);
    setProgressState(progressState.PENDING);
  }

  /**
   * A location update becomes both the search centre and the own position. It resets the mode to
   * PLACE, clears the markers and redraws the own marker when the map exists, then reruns the
   * stored text search or the nearby query.
   */
  @Override
  public void onLocation(Location location) {
    Double lat = location.getLatitude();
    Double lng = location.getLongitude();
    Boolean isLocation = (lng != null) & (lat != null);
    if (isLocation) {
      fs_start_lat = String.valueOf(lat);
      fs_start_lng = String.valueOf(lng);
      my_lat = fs_start_lat;
      my_lng = fs_start_lng;
      // m_filter is set to PLACE before the spinner moves to 0, so the spinner listener sees no
      // change and does not call checkTracker a second time.
      m_filter = geoType.PLACE;
      m_position = 0;
      m_sp.setSelection(m_position);
      // Before the map is ready there is nothing to draw; addMapView's ready callback places the
      // own marker later.
      if (map != null) {
        map.clear();
        m_targets = new ArrayList<>();
        updateMyPosition(my_lat, my_lng);
      }
      if (util.isStrNotEmpty(m_search_string)) {
        searchVoid(m_search_string);
      }
      else {
        //location is not null
        getShopsOnLocation();
      }
    }
  }

  /**
   * Builds the fixed search bar: a spinner that chooses PLACE or ADDRESS, and a single-line field
   * whose search key starts the search.
   */
  @Override
  protected View setNonScrollableHeaderView() {
    m_searchView =
      (LinearLayout) m_act.getLayoutInflater().inflate(R.layout.item_shop_search_picker, null);

    LinearLayout container = (LinearLayout) m_searchView.findViewById(R.id.spinnerLayout);
    m_sp = new Spinner(m_act);
    // The order of these labels fixes the positions the listener handles: 0 is PLACE and 1 is
    // ADDRESS.
    String[] spValues = new String[] { getString(R.string.place), getString(R.string.address) };
    m_sp.setAdapter(new SpinnerAdapter(m_act, spValues));
    m_sp.setSelection(m_position);
    m_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
          case 0:
            // Only a real change acts. Switching to PLACE restarts location tracking, because name
            // searches run around the current position; switching to ADDRESS only changes the
            // filter, and the next search geocodes the text.
            if (m_filter != geoType.PLACE) {
              checkTracker();
              m_filter = geoType.PLACE;
              m_position = position;
            }
            break;
          case 1:
            if (m_filter != geoType.ADDRESS) {
              m_filter = geoType.ADDRESS;
              m_position = position;
            }
            break;
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
    container.addView(m_sp);
    m_searchEdit = (EditText) m_searchView.findViewById(R.id.clearable_edit);
    m_searchEdit.setHint(R.string.shopHint);
    m_searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    m_searchEdit.setSingleLine(true);

    m_searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Other editor actions return false, leaving them unconsumed.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          String inputStr = String.valueOf(v.getText());
          // Clearing the camera baseline makes the next camera move only record a position rather
          // than start a pan search, and a previously picked address no longer applies to the new
          // text.
          m_CameraPosition = null;
          m_search_string = inputStr;
          m_choosen_address = null;
          switch (m_filter) {
            case ADDRESS:
              searchVoid(inputStr);
              break;
            case PLACE:
              checkTracker();
              searchVoid(inputStr);
              break;
            default:
              break;
          }
          return true;
        }
        return false;
      }
    });
    return m_searchView;
  }

  /**
   * Hides the keyboard and, for text of at least two characters, clears the list and dispatches by
   * m_filter: ADDRESS geocodes the text, PLACE queries Foursquare by name. For example "ab" is
   * searched, while "a" or null only shows the too-short message.
   */
  private void searchVoid(String str) {
    hideKeyboard(m_act, m_searchEdit);
    if ((str != null) && (2 <= str.length())) {
      clearAdapter();
      switch (m_filter) {
        case ADDRESS:
          // googleAPI with ADDRESS
          getByAdress(str);
          break;
        case PLACE:
          // get on location and then get by text
          get(str);
          break;
        default:
          break;
      }
    }
    else {
      util.showStringTooShort(2);
    }
  }

  @Override
  protected View setHeaderView() {
    return getMapView();
  }

  /**
   * The map view is 300 pixels high, with the pending row above it; the whole header stays hidden
   * until addMapView shows it with the first result.
   */
  private View getMapView() {
    m_mapRootView =
      (LinearLayout) m_act.getLayoutInflater().inflate(R.layout.linear_layout, null);
    m_mapView = new util.ExtMapView(m_act);
    m_mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
    m_pb = m_act.getLayoutInflater().inflate(R.layout.search_item_pending, null);
    m_pb.setVisibility(View.GONE);
    m_mapRootView.addView(m_pb);
    m_mapRootView.addView(m_mapView);
    m_mapRootView.setVisibility(View.GONE);
    return m_mapRootView;
  }

  /**
   * Closes the soft keyboard through the window token of the given view.
   */
  private void hideKeyboard(Context context, View view) {
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  @Override
  protected void onError(controller.pakkage pak) {

  }

  @Override
  protected void onRequestRefused(controller.pakkage pak) {

  }

  @Override
  protected void onRequestTimeout(controller.pakkage pak) { }

  /**
   * Called for each bound child view of a row; the view id decides which row value it shows. Only
   * the row root and the map icon get listeners, and each one captures this row's map.
   */
  @Override
  protected boolean adapterOnBindView(View view, Object data,
                                      Map<String, Object> item, int columnCount, int col, int row) {
    // tv stays null for the image view and the row root, and those cases never use it.
    TextView tv = null;
    if (view instanceof TextView) {
      tv = (TextView) view;
    }
    String name = util.getShitFromMap(item, KEY_NAME, null);
    String location = util.getShitFromMap(item, KEY_LOCATION, null);
    String dist = util.getShitFromMap(item, KEY_DIST, null);
    String stat = util.getShitFromMap(item, KEY_STAT, null);
    switch (view.getId()) {
      case R.id.iv:
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(new OnMapUpdate(item));
        break;
      case R.id.lnlRoot:
        view.setOnClickListener(new OnItemChoise(item));
        break;
      case R.id.tvName:
        tv.setText(name);
        break;
      case R.id.tvLocation:
        tv.setText(location);
        break;
      case R.id.tvDist:
        tv.setText(dist);
        break;
      // The icon appears only for rows whose check-in count was found, matching the count shown in
      // tvStat_text.
      case R.id.tvStat_icon:
        if (stat != null) {
          tv.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
          tv.setText(getString(R.string.icon_male));
        }
        else {
          tv.setText(null);
        }
        break;
      case R.id.tvStat_text:
        tv.setText(stat);
        break;
    }
    return false;
  }

  @Override
  protected boolean adapterSetViewValue(View arg0, Object arg1, String arg2) {
    return false;
  }

  @Override
  protected void adapterSetImageViewValue(ImageView view, Object data) {
  }

  @Override
  protected void adapterOnSubViewCreated(View subView, int count) {

  }

  @Override
  protected void adapterOnAfterGetView(int count, View view,
                                       adapterLoadOnDemand.viewHolder holder, ViewGroup parent) {
  }

  @Override
  protected void onItemClick(AdapterView<?> parent, View view,
                             Map<String, Object> resultItem, int position, long id) {
  }

  /**
   * Adds an always-visible action view drawn with the icon font; tapping it calls getMyLocation
   * through OnMyLocation.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    super.onCreateOptionsMenu(menu, menuInflater);
    TextView icon = new TextView(m_act);
    icon.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
    icon.setText(R.string.icon_location_cross);
    icon.setPadding(2, 2, 20, 2);
    icon.setTextSize(20f);
    icon.setTextColor(Color.WHITE);
    icon.setOnClickListener(new OnMyLocation());
    menu.add(0, Menu.FIRST, 1, "2")
        .setActionView(icon)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  }

  @Override
  protected void onCreateContextMenuExplicit(ContextMenu menu, Map<String, Object> item) {

  }

  /**
   * Reloads around the current centre: it repeats the stored text search if there is one,
   * otherwise it runs the nearby query; without a centre the map and footer are hidden.
   */
  @Override
  protected void doGetExplicit() {
    if (isHasLocation()) {
      if (util.isStrNotEmpty(m_search_string)) {
        searchVoid(m_search_string);
      }
      else {
        getShopsOnLocation();
      }
    }
    else {
      setVisibilityToHeaders(View.GONE);
    }
  }

  @Override
  protected void onStartRefreshing() {

  }

  @Override
  protected boolean isScrollSwipeEnabled() {
    return false;
  }

  /**
   * True only when both coordinates are non-null and non-empty; requests build their ll parameter
   * from these strings.
   */
  private boolean isHasLocation() {
    return ((fs_start_lng != null) && (fs_start_lat != null) &&
            (fs_start_lng.length() > 0) && (fs_start_lat.length() > 0));
  }

  /**
   * Stores the text so that later reloads repeat it, resets the markers, and searches by name only
   * when a centre is known; empty text does nothing.
   */
  private void get(String str) {
    if ((str != null) && (str.length() > 0)) {
      m_search_string = str;
      m_targets = new ArrayList<>();
      if (isHasLocation()) {
        getShopsOnLocation_SearchName(str);
      }
      else {
        setVisibilityToHeaders(View.GONE);
      }
    }
  }

  /**
   * Entry point for each Foursquare response that foursquare.onPostExecute did not drop as stale.
   * The Bundle in obj0 is the request bundle, now carrying the rate-limit headers, which are only
   * logged here. A success goes to getResult, anything else to onFoursquareError, and the rounded
   * progress bar is hidden in both cases.
   */
  @Override
  protected void onRequestCompleted(controller.pakkage pak) {
    if (isAdded()) {
      Bundle bundle = (Bundle) pak.getObj0();
      boolean isPublic = bundle.getBoolean(KEY_ISPUBLIC);
      String reset = bundle.getString(KEY_RATELIMIT_RESET);
      String remain = bundle.getString(KEY_RATELIMIT_REMAINING);
      String limit = bundle.getString(KEY_RATELIMIT_LIMIT);
      logger.d(String.format(isPublic ? "PUBLIC FOURSQUARE LIMIT: %s" : "PERSONAL FOURSQUARE LIMIT: %s", limit), info.DEBUG_FQ_LIMITS);
      logger.d(String.format(isPublic ? "PUBLIC FOURSQUARE REMAINING: %s" : "PERSONAL FOURSQUARE REMAINING: %s", remain), info.DEBUG_FQ_LIMITS);
      logger.d(String.format(!isPublic ? "PERSONAL FOURSQUARE RESET: %s" : "PUBLIC FOURSQUARE RESET: %s", reset), info.DEBUG_FQ_LIMITS);
      // The reset header is parsed with Long.valueOf, so when it is present it has to be numeric
      // text.
      if (util.isStrNotEmpty(reset)) {
        String readbleReset = util.getFormattedDateTimeMs(Long.valueOf(reset), m_act);
        String now = util.getFormattedDateTimeMs(util.now(), m_act);
        logger.d(String.format("   reset: %s", readbleReset), info.DEBUG_FQ_LIMITS);
        logger.d(String.format("   now  : %s", now), info.DEBUG_FQ_LIMITS);
      }
      if (isSuccessResponse(pak)) {
        isErrorShown = false;
        getResult(pak);
        m_roundedPBar.setVisibility(View.GONE);
      }
      else {
        onFoursquareError(pak);
        m_roundedPBar.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Picks the parser by the layout of the response, because the search and explore endpoints nest
   * venues differently.
   */
  private void getResult(controller.pakkage pak) {
    if (isOnSearch(pak)) {
      onRequestCompleted_search(pak);
    }
    else {
      onRequestCompleted_foursquare(pak);
    }
  }

  /**
   * A top-level response/venues array marks a search-endpoint response; a response without it goes
   * to the explore parser.
   */
  private boolean isOnSearch(controller.pakkage pak) {
    boolean res = false;
    JSONObject json = pak.getResponse();
    if (json != null) {
      JSONArray venuesArr =
        (JSONArray) util.getShitFromJsonObj(json, "response/venues", JSONArray.class, null);
      res = (venuesArr != null);
    }
    return res;
  }

  /**
   * Shows the error detail in a toast at most once until a success, sends an analytics event and
   * an error report typed as public or personal, and for public requests also sends the rate-limit
   * headers as stat logs.
   */
  private void onFoursquareError(controller.pakkage pak) {
    JSONObject response = pak.getResponse();
    Bundle bundle = (Bundle) pak.getObj0();
    // errorType falls back to "-1", so the block below runs whether or not the meta object holds
    // an errorType.
    String errorType = util.getStrFromJsonObj(response, "meta/errorType", "-1");
    String errorDetail = util.getStrFromJsonObj(response, "meta/errorDetail", null);
    if (util.isStrNotEmpty(errorType)) {
      boolean isPublic = bundle.getBoolean(KEY_ISPUBLIC);
      String reset = bundle.getString(KEY_RATELIMIT_RESET);
      String remain = bundle.getString(KEY_RATELIMIT_REMAINING);
      String limit = bundle.getString(KEY_RATELIMIT_LIMIT);
      if (util.isStrNotEmpty(errorDetail) && !isErrorShown) {
        isErrorShown = true;
        util.showToast(getString(R.string.shopFoursquare) + errorDetail, Toast.LENGTH_LONG);
      }
      AppGoods.analyticsEventAction etype = isPublic ? AppGoods.analyticsEventAction.FOURSQUARE_ERROR
                                                     : AppGoods.analyticsEventAction.FOURSQUARE_ERROR_PERSONAL;
      AppGoods.sendEvent(AppGoods.analyticsEventCategory.FOURSQUARE, etype, errorDetail);
      protocol.sendError(m_act, etype.name, errorDetail);
      if (isPublic) {
        if (util.isStrNotEmpty(reset)) {
          protocol.sendStatLog(RATELIMIT_RESET_NAME, reset);
        }
        if (util.isStrNotEmpty(limit)) {
          protocol.sendStatLog(RATELIMIT_LIMIT_NAME, limit);
        }
        if (util.isStrNotEmpty(remain)) {
          protocol.sendStatLog(RATELIMIT_REMAINING_NAME, remain);
        }
      }
    }
  }

  /**
   * A response fails only when its meta object holds an errorType other than "-1"; a missing meta
   * object or a missing errorType both give true, because the fallback "-1" is the success value.
   */
  private boolean isSuccessResponse(controller.pakkage pak) {
    boolean res = true;
    JSONObject json = pak.getResponse();
    json = (JSONObject) util.getShitFromJsonObj(json, "meta", JSONObject.class, null);
    if (json != null) {
      res = "-1".equals(util.getStrFromJsonObj(json, "errorType", "-1"));
    }
    return res;
  }

  /**
   * Parses an explore response. The items of each group become rows appended to the adapter's list
   * and, when both coordinates are present, map targets. Distances are recomputed from the own
   * position when it is known. Afterwards the list is sorted, the map redrawn and the headers
   * shown, or the not-found state is shown instead.
   */
  protected void onRequestCompleted_foursquare(controller.pakkage pakkage) {
    JSONObject json = pakkage.getResponse();
    List<Map<String, Object>> data = getAdapter().getList();
    m_targets = new ArrayList<>();
    if (json != null) {
      // totalResults falls back to -1, so a missing count is handled like zero results.
      if (((Integer) util.getShitFromJsonObj(json, "response/totalResults", Integer.class, -1)) > 0) {
        boolean isResult = true;
        try {
          jsonLoop : {
            JSONArray grps =
              (JSONArray) util.getShitFromJsonObj(json, "response/groups", JSONArray.class, null);
            if (grps != null) {
              int grpsCount = grps.length();
              for (int j = 0; j < grpsCount; j++) {
                JSONObject grp = (JSONObject) grps.get(j);
                JSONArray venues =
                  (JSONArray) util.getShitFromJsonObj(grp, "items", JSONArray.class, null);
                if (venues != null) {
                  int count = venues.length();
                  // k starts at this group's venue count, so with 3 venues the rows get KEY_POS
                  // values 3, 4 and 5.
                  int k = count;
                  for (int i = 0; i < count; i++) {
                    Map<String, Object> item = new HashMap<>();
                    // KEY_INDEX is the list size before this row is added, so it matches the row's
                    // place in data until sortList reorders the list.
                    item.put("KEY_INDEX", data.size());

                    JSONObject obj = (JSONObject) venues.get(i);
                    String id = (String) util.getShitFromJsonObj(obj, "venue/id", String.class, null);
                    item.put(KEY_ID, id);

                    String name = (String) util.getShitFromJsonObj(obj, "venue/name", String.class, null);
                    item.put(KEY_NAME, name);

                    Double lat = (Double) util.getShitFromJsonObj(obj, "venue/location/lat", Double.class, -1);
                    item.put(KEY_LAT, lat);

                    Double lng = (Double) util.getShitFromJsonObj(obj, "venue/location/lng", Double.class, -1);
                    item.put(KEY_LNG, lng);

                    String phoneNum = (String) util.getShitFromJsonObj(obj, "venue/contact/phone", String.class, null);
                    item.put(KEY_PHONE, phoneNum);

                    String addr = (String) util.getShitFromJsonObj(obj, "venue/location/address", String.class, null);
                    item.put(KEY_ADDRESS, addr);

                    int visits = (Integer) util.getShitFromJsonObj(obj, "venue/stats/checkinsCount", Integer.class, -1);
                    if (visits > -1) {
                      item.put(KEY_STAT, String.valueOf(visits));
                    }

                    int dist = (Integer) util.getShitFromJsonObj(obj, "venue/location/distance", Integer.class, -1);
                    // When the own position is known, the rounded result of util.calcDistance to
                    // it replaces the location/distance value from the API.
                    if ((my_lat != null) && (my_lng != null)) {
                      double latD = Double.parseDouble(my_lat);
                      double lngD = Double.parseDouble(my_lng);
                      Integer distInKm = (int) Math.round(util.calcDistance(lat, lng, latD, lngD));
                      if (distInKm != null) {
                        dist = distInKm;
                      }
                    }
                    // int_dist is the sort key read by sortList, and it is stored only when a
                    // distance is known.
                    if (dist > -1) {
                      String distStr = util.getFormattedDistance(m_act, dist);
                      item.put(KEY_DIST, distStr);
                      item.put("int_dist", dist);
                    }
                    // Only venues with both coordinates present get a map marker. The row is added
                    // either way.
                    Boolean isLatLng = (lat != -1) & (lng != -1);
                    if (isLatLng) {
                      Target target = new Target();
                      target.setLat(lat);
                      target.setLng(lng);
                      target.setName(name);
                      m_targets.add(target);
                    }
                    String city = (String) util.getShitFromJsonObj(obj, "venue/location/city", String.class, null);
                    item.put(KEY_CITY, city);

                    String country = (String) util.getShitFromJsonObj(obj, "venue/location/country", String.class, null);
                    item.put(KEY_COUNTRY, country);

                    // The location text joins city and country, so city Oslo and country Norway
                    // give "Oslo, Norway"; either one alone is used as it is, and a street
                    // address, when present, is shown instead of both.
                    String location = "";
                    if (city != null) {
                      location += city;
                    }
                    if (country != null) {
                      if (location.length() > 0) {
                        location += ", " + country;
                      }
                      else {
                        location += country;
                      }
                    }
                    item.put(KEY_LOCATION, addr != null ? addr : location);
                    item.put(KEY_POS, k++);
                    data.add(item);
                  }
                }
                else {
                  // One group without items marks the whole response as empty, even when earlier
                  // groups already added rows.
                  isResult = false;
                }
              }
            }
            else {
              isResult = false;
            }
          }
        }
        catch (Exception ex) {
          // Any exception during parsing, such as a cast of an unexpected JSON value, also ends in
          // the not-found state.
          ex.printStackTrace();
          isResult = false;
        }
        finally {
          // finally runs after both a full parse and an exception, so the UI is updated on either
          // path.
          if (isAdded()) {
            if (isResult) {
              sortList(data);
              getAdapter().setList(data);
              getAdapter().setMoredata(false);
              addMapView();
              getAdapter().notifyDataSetChanged();
              setVisibilityToHeaders(View.VISIBLE);
              setProgressState(progressState.SUCCESS);
              m_tvNotFound.setVisibility(View.GONE);
            }
            else {
              setProgressState(progressState.EMPTY_RESULT, R.string.notFound);
              m_tvNotFound.setVisibility(View.VISIBLE);
              getAdapter().notifyDataSetChanged();
              setVisibilityToHeaders(View.GONE);
            }
          }
        }
      }
      else {
        if (isAdded()) {
          setProgressState(progressState.EMPTY_RESULT, R.string.notFound);
          m_tvNotFound.setVisibility(View.VISIBLE);
          getAdapter().notifyDataSetChanged();
          setVisibilityToHeaders(View.GONE);
        }
      }
    }
  }

  /**
   * Orders rows by ascending int_dist, nearest venue first. Both values are unboxed for compareTo,
   * so every compared row needs int_dist set.
   */
  private void sortList(List<Map<String, Object>> data) {
    Collections.sort(data, new Comparator<Map<String, Object>>() {
      @Override
      public int compare(final Map<String, Object> lhs,
                         final Map<String, Object> rhs) {
        Integer a = (Integer) lhs.get("int_dist");
        Integer b = (Integer) rhs.get("int_dist");
        return a.compareTo(b);
      }
    });
  }

  /**
   * Parses a search response, whose venues sit directly in response/venues without a venue
   * wrapper, into rows and targets as the explore parser does; it formats distances itself and
   * treats any non-empty array as a result.
   */
  private void onRequestCompleted_search(controller.pakkage pakkage) {
    JSONObject json = pakkage.getResponse();
    List<Map<String, Object>> data = getAdapter().getList();
    m_targets = new ArrayList<>();
    boolean isResult = false;
    boolean isAddItems = false;
    if (json != null) {
      JSONArray arr =
        (JSONArray) util.getShitFromJsonObj(json, "response/venues", JSONArray.class, null);
      if (arr != null) {
        int count = arr.length();
        isAddItems = getAdapter().getList().size() + count < 0;
        isResult = (count > 0);
        // pos starts at the venue count, so KEY_POS runs count, count + 1 and so on.
        int pos = count;
        for (int i = 0; i < count; i++) {
          JSONObject o = null;
          o = arr.optJSONObject(i);
          Map<String, Object> m = new HashMap<>();
          m.put("KEY_INDEX", data.size());

          String id = (String) util.getShitFromJsonObj(o, "id", String.class, null);
          m.put(KEY_ID, id);

          String name = (String) util.getShitFromJsonObj(o, "name", String.class, null);
          m.put(KEY_NAME, name);

          Double lat = (Double) util.getShitFromJsonObj(o, "location/lat", Double.class, -1);
          m.put(KEY_LAT, lat);

          Double lng = (Double) util.getShitFromJsonObj(o, "location/lng", Double.class, -1);
          m.put(KEY_LNG, lng);

          String addr = (String) util.getShitFromJsonObj(o, "location/address", String.class, null);
          m.put(KEY_ADDRESS, addr);

          String phone = (String) util.getShitFromJsonObj(o, "contact/phone", String.class, null);
          m.put(KEY_PHONE, phone);

          int stat = (Integer) util.getShitFromJsonObj(o, "stats/checkinsCount", Integer.class, -1);
          if (stat > -1) {
            m.put(KEY_STAT, String.valueOf(stat));
          }
          Boolean isLatLng = (lng != -1) & (lat != -1);
          if (isLatLng) {
            Target target = new Target();
            target.setLat(lat);
            target.setLng(lng);
            target.setName(name);
            m_targets.add(target);
          }

          int dist = (Integer) util.getShitFromJsonObj(o, "location/distance", Integer.class, -1);
          if (util.isStrNotEmpty(my_lat) && util.isStrNotEmpty(my_lng)) {
            double latD = Double.parseDouble(my_lat);
            double lngD = Double.parseDouble(my_lng);
            Integer distInKm = (int) Math.round(util.calcDistance(lat, lng, latD, lngD));
            if (distInKm != null) {
              dist = distInKm;
            }
          }
          // Distances of 1000 and more are shown in whole kilometres rounded half up, smaller ones
          // in metres: 1499 gives 1 and 1500 gives 2 with the shopKM unit, while 640 gives 640
          // with shopM. A rounded value of 0 leaves KEY_DIST unset, but int_dist is still stored
          // for sorting.
          if (dist > -1) {
            int metersInKM = 1000;
            int rounded;
            String str = "";
            if (dist >= metersInKM) {
              float km = dist / 1000.f;
              rounded = Math.round(km);
              str = " " + getString(R.string.shopKM);
            }
            else {
              rounded = Math.round(dist);
              str = " " + getString(R.string.shopM);
            }
            m.put("int_dist", dist);
            str = String.valueOf(rounded) + str;
            if (rounded != 0) {
              m.put(KEY_DIST, str);
            }
          }
          String city = (String) util.getShitFromJsonObj(o, "location/city", String.class, null);
          m.put(KEY_CITY, city);

          String country = (String) util.getShitFromJsonObj(o, "location/country", String.class, null);
          m.put(KEY_COUNTRY, country);

          String location = "";
          if (city != null) {
            location += city;
          }
          if (country != null) {
            if (location.length() > 0) {
              location += ", " + country;
            }
            else {
              location += country;
            }
          }
          m.put(KEY_LOCATION, addr != null ? addr : location);
          m.put(KEY_POS, pos++);
          data.add(m);
        }
      }
    }
    // Same outcome handling as the explore parser, except that the adapter's more-data flag takes
    // isAddItems.
    if (isAdded()) {
      if (isResult) {
        sortList(data);
        getAdapter().setList(data);
        getAdapter().setMoredata(isAddItems);
        addMapView();
        setVisibilityToHeaders(View.VISIBLE);
        setProgressState(progressState.SUCCESS);
        m_tvNotFound.setVisibility(View.GONE);
      }
      else {
        setProgressState(progressState.EMPTY_RESULT, R.string.notFound);
        m_tvNotFound.setVisibility(View.VISIBLE);
        getAdapter().notifyDataSetChanged();
        setVisibilityToHeaders(View.GONE);
      }
    }
  }

  /**
   * Clears the list and asks the explore endpoint for venues of the fs_id category within
   * fs_radius of the current centre. The centre must be set, because its text goes into ll as it
   * is.
   */
  private void getShopsOnLocation() {
    clearAdapter();
    String url = fs_host + "offset=0" + "&ll=" +
                 fs_start_lat + "," +
                 fs_start_lng + "&categoryId=" + fs_id +
                 "&" + "v=" + fs_v +
                 "&" + "radius=" + String.valueOf(fs_radius) +
                 "&" + "limit=" + fs_query_limit;

    startFoursquareRequest(null, null, url);
  }

  /**
   * Request stamps are the current wall-clock time in milliseconds.
   */
  private Long getID() {
    return System.currentTimeMillis();
  }

  /**
   * Geocodes the typed address through the Google geocoding endpoint in the app language.
   * googleAPI.onPostExecute then moves the centre to the result and runs the nearby query, or
   * opens a picker when several places match.
   */
  private void getByAdress(String addr) {
    String addressEncoded = addr;
    // UTF-8 is a charset that every Java platform must support, so the raw-text fallback is not
    // reached in practice.
    try {
      addressEncoded = URLEncoder.encode(addr, "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    // Geocoding shares mTaskID with Foursquare requests, so starting either one makes a running
    // request of the other kind stale.
    long id = mTaskID = getID();
    String request = "http://maps.googleapis.com/maps/api/geocode/json?address=" +
                     addressEncoded + "&language=" +
                     AppGoods.getLang().toLowerCase(Locale.getDefault());
    m_currentTask = request;
    Bundle bundle = new Bundle();
    bundle.putString(KEY_NAME, request);
    bundle.putLong(KEY_ID, id);
    bundle.putString(KEY_SEARCHTEXT, addressEncoded);
    bundle.putString(KEY_SEARCHTEXT_ORIG, addr);
    googleAPI task = new googleAPI();
    task.execute(bundle);
  }

  /**
   * Empties the shared row list and shows the rounded progress bar; setFooterView must have run
   * first, because m_roundedPBar is created there.
   */
  private void clearAdapter() {
    if (getAdapter().getList().size() > 0) {
      getAdapter().getList().clear();
    }
    m_roundedPBar.setVisibility(View.VISIBLE);
    getAdapter().notifyDataSetChanged();
  }

  /**
   * Queries the search endpoint by name within the wider fs_radius_search; ll is appended only
   * when both centre coordinates are non-empty.
   */
  private void getShopsOnLocation_SearchName(String search) {
    String addressEncoded = search;
    try {
      addressEncoded = URLEncoder.encode(search, "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    String url = fs_host_query + "offset=0" + "&query=" + addressEncoded +
                 "&" + "limit=" + fs_query_limit +
                 "&categoryId=" + fs_id +
                 "&" + "v=" + fs_v +
                 "&" + "radius=" + String.valueOf(fs_radius_search);

    if (util.isStrNotEmpty(fs_start_lat) && util.isStrNotEmpty(fs_start_lng)) {
      url += "&ll=" + fs_start_lat + "," + fs_start_lng;
    }
    startFoursquareRequest(addressEncoded, search, url);
  }

  /**
   * Adds credentials, stamps the request and runs it on a foursquare task. A stored personal token
   * is used when there is one; otherwise the app's client id and secret are sent and the request
   * is marked public, which sets the analytics type and the rate-limit logging on error. The
   * bundle travels through the task to onRequestCompleted.
   */
  private void startFoursquareRequest(String encoded, String orig, String url) {
    long id = mTaskID = getID();
    boolean isPublic = false;
    String token = sqlcontroller.getFQAToken();
    if (util.isStrNotEmpty(token)) {
      url += "&oauth_token=" + token;
    }
    else {
      url += "&client_id=" + social.getFqKey() + "&client_secret=" + social.getFqSecret();
      isPublic = true;
    }
    m_currentTask = url;
    Bundle bundle = new Bundle();
    bundle.putString(KEY_NAME, url);
    if (util.isStrNotEmpty(encoded)) {
      bundle.putString(KEY_SEARCHTEXT, encoded);
    }
    if (util.isStrNotEmpty(orig)) {
      bundle.putString(KEY_SEARCHTEXT_ORIG, orig);
    }
    bundle.putLong(KEY_ID, id);
    bundle.putBoolean(KEY_ISPUBLIC, isPublic);
    foursquare task = new foursquare();
    task.execute(bundle);
  }
  /**
   * The map is set up only on the first result, when mapOnUpdate is still true. Later results
   * reuse the map, replace the venue markers and move the camera.
   */
  private void addMapView() {
    if (mapOnUpdate) {
      mapOnUpdate = false;
      m_mapRootView.setVisibility(View.VISIBLE);
      // MapView.onCreate has to run before getMapAsync; passing null gives it no saved state.
      m_mapView.onCreate(null);
      m_mapView.getMapAsync(new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
          map = googleMap;
          // The built-in my-location button is turned off, and the own-position layer is switched
          // on only once permission is granted; a SecurityException from that call is caught and
          // printed.
          map.getUiSettings().setMyLocationButtonEnabled(false);
          OnPermissionGrantedCallback onGranted = new OnPermissionGrantedCallback() {
            @Override
            public void onPermissionGranted() {
              try {
                map.setMyLocationEnabled(true);
              }
              catch (SecurityException e) {
                e.printStackTrace();
              }
            }
          };
          locationManager.checkPermission(m_act, m_rootView, onGranted);

          if (!m_targets.isEmpty()) {
            for (Target target : m_targets) {
              double lat = target.getLat();
              double lng = target.getLng();
              Marker m = map.addMarker(new MarkerOptions()
                                         .position(new LatLng(lat, lng)).title(
                                          target.getName()));
              m.setIcon(BitmapDescriptorFactory.fromBitmap(sharedStuff.getGMapMarker()));
            }
          }
          // Pan handling: the first change after a reset only records a baseline. Later changes
          // that leave the baseline's 1/30 degree cell update the baseline and either start a
          // MapUpdateListenTask or, while one is still running, renew m_mapTaskId so that it keeps
          // waiting. A change right after a row's map icon was tapped is skipped once by clearing
          // isOnMapUpdate.
          map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
              if (!isOnMapUpdate) {
                if (m_CameraPosition != null) {
                  boolean isValidNow = isValidPosition(position);
                  if (isValidNow) {
                    m_CameraPosition = position;
                    if ((m_mapTask == null) || (m_mapTask.isCancelled()) ||
                        (m_mapTask.getStatus() == AsyncTask.Status.FINISHED)) {
                      Long[] params = new Long[] { getID() };
                      m_mapTask = new MapUpdateListenTask().execute(params);
                    }
                    else {
                      m_mapTaskId = getID();
                    }
                  }
                }
                else {
                  m_CameraPosition = position;
                }
              }
              else {
                isOnMapUpdate = false;
              }
            }
          });
          // Tracking starts, and the own marker and camera go to my_lat and my_lng, or to
          // fs_start_lat and fs_start_lng inside updateMyPosition; one of the two pairs must be
          // set, or parseDouble throws.
          checkTracker();
          updateMyPosition(my_lat, my_lng);
        }
      });
    }
    else {
      if (map == null) {
        // The pending map-ready callback draws m_targets as they stand when the map becomes ready.
        return;
      }
      // map.clear also removes the own-position marker, so its position is read first and the
      // marker is added again, which keeps a single own marker across redraws.
      LatLng ownPosition = (m_positionMarker != null) ? m_positionMarker.getPosition() : null;
      map.clear();
      m_positionMarker = null;
      if (ownPosition != null) {
        m_positionMarker = map.addMarker(new MarkerOptions()
                                           .position(ownPosition)
                                           .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                                           .title(getString(R.string.gpsMySelf)));
      }

      if (!m_targets.isEmpty()) {
        for (Target target : m_targets) {
          double lat = target.getLat();
          double lng = target.getLng();
          Marker m = map.addMarker(new MarkerOptions()
                                     .position(new LatLng(lat, lng)).title(target.getName()));
          m.setIcon(BitmapDescriptorFactory.fromBitmap(sharedStuff.getGMapMarker()));
        }
        // The camera moves to the search centre at zoom 13 only when there are venue markers; an
        // empty result leaves the camera where it was.
        if ((fs_start_lat != null) && (fs_start_lng != null)) {
          double lat = Double.parseDouble(fs_start_lat);
          double lng = Double.parseDouble(fs_start_lng);
          cameraUpdate = CameraUpdateFactory.newLatLngZoom(
            new LatLng(lat, lng), 13);
          map.animateCamera(cameraUpdate);
          m_mapView.onResume();
        }
      }
    }
  }

  /**
   * Passes the permission result on to locationManager, which handles the requests made in
   * checkTracker and addMapView.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    locationManager.onRequestPermissionsResult(m_act, requestCode, permissions, grantResults);
  }

  // the camera counts as moved only if it left the current 1/30 degree cell
  private boolean isValidPosition(CameraPosition position) {
    // Worked example: latitude 52.01 gives 1560.3, rounded to 1560, and 52.03 gives 1560.9,
    // rounded to 1561, so a move between them counts; a move from 52.01 to 52.015 (1560.45,
    // rounded to 1560) does not. m_CameraPosition must be non-null here.
    double multi = 30;
    long latFrom = Math.round(position.target.latitude * multi);
    long latTo = Math.round(m_CameraPosition.target.latitude * multi);
    long lngFrom = Math.round(position.target.longitude * multi);
    long lngTo = Math.round(m_CameraPosition.target.longitude * multi);
    return (latFrom != latTo) || (lngFrom != lngTo);
  }

  /**
   * Shows the map view and animates to zoom 15 on the point, then resumes the MapView; map must
   * already be set.
   */
  private void updateMap(double lat, double lng) {
    m_mapView.setVisibility(View.VISIBLE);
    cameraUpdate = CameraUpdateFactory.newLatLngZoom(
      new LatLng(lat, lng), 15);
    map.animateCamera(cameraUpdate);
    m_mapView.onResume();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    locationManager.removeListener(this);
  }

  /**
   * Cancelling the debounce task stops a pan search from running after the pause, and the location
   * listener is removed. The own-position layer is switched off only when neither fine nor coarse
   * location permission is granted.
   */
  @Override
  public void onPause() {
    super.onPause();
    if (m_mapTask != null) {
      m_mapTask.cancel(true);
    }
    if ((m_mapView != null) && (map != null)) {
      if ((ActivityCompat.checkSelfPermission(getContext(), ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
          // Permissions for FINE are not granted, check coarse instead
          && (ActivityCompat.checkSelfPermission(m_act, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
        map.setMyLocationEnabled(false);
      }
    }
    locationManager.removeListener(this);
  }

  @Override
  protected void onCanceled(controller.pakkage pakkage) {
    unlockDataContainerInPak(pakkage);
  }

  @Override
  protected void onInitAdapter() {

  }

  private void showCameraPreview() {
  }

  /**
   * Sets the title from the fragment type, then either takes a position from the activity bundle
   * or refreshes around the own position.
   */
  @Override
  public void onResume() {
    super.onResume();
    setProgressState(progressState.EMPTY_RESULT);
    if (isAdded()) {
      if (m_fragmentType != null) {
        switch (m_fragmentType) {
          case SEARCH:
            m_act.setAppTitle(R.string.titleShops);
            break;
          case SHOP_PICKER:
            m_act.setAppTitle(R.string.titleIBought);
            break;
        }
      }

      Bundle args = m_act.getBundle();
      if (args != null) {
        // addr holds the value stored under KEY_G_API_LAT, which is the latitude. With both
        // coordinates present, the centre moves there, the address fills the search field and the
        // nearby query runs.
        String addr = args.getString(KEY_G_API_LAT);
        String lng = args.getString(KEY_G_API_LNG);
        String address = args.getString(KEY_G_API_ADDR);
        if ((addr != null) && (lng != null)) {
          m_roundedPBar.setVisibility(View.VISIBLE);
          fs_start_lat = addr;
          fs_start_lng = lng;
          m_choosen_address = address;
          m_searchEdit.setText(m_choosen_address);
          getShopsOnLocation();
        }
        // The bundle is cleared after it is read, so the next resume does not use it again; when
        // the bundle lacks coordinates, nothing is loaded on this resume.
        m_act.setBundle(null);
      }
      else {
        getMyLocation();
      }
    }
  }

  /**
   * Builds the footer from a not-found text and the logo block, which holds the rounded progress
   * bar and the add-shop link. These views have to exist before any request, because clearAdapter
   * and the result handlers use them without null checks.
   */
  @Override
  protected View setFooterView() {
    LinearLayout root = new LinearLayout(m_act);
    root.setOrientation(LinearLayout.VERTICAL);
    m_logo = m_act.getLayoutInflater().inflate(R.layout.item_center_image, null);
    m_logo.setVisibility(View.GONE);
    m_roundedPBar = m_logo.findViewById(R.id.progressBar);
    tvAddShop = (TextView) m_logo.findViewById(R.id.tvAddShop);
    tvAddShop.setOnClickListener(new AddShopClicker());
    tvAddShop.setVisibility(View.VISIBLE);
    m_tvNotFound = new TextView(m_act);
    m_tvNotFound.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    m_tvNotFound.setText(R.string.notFound);
    m_tvNotFound.setTextColor(ContextCompat.getColor(m_act, R.color.appGrayLight));
    m_tvNotFound.setVisibility(View.GONE);
    root.addView(m_tvNotFound);
    root.addView(m_logo);
    return root;
  }

  /**
   * The marker and camera use the given position, or fs_start_lat and fs_start_lng when it is not
   * known. Any earlier own-position marker is removed first, so only one is shown.
   */
  private void updateMyPosition(String latStr, String lngStr) {
    double lat = Double.parseDouble((latStr != null) ? latStr : fs_start_lat);
    double lng = Double.parseDouble((lngStr != null) ? lngStr : fs_start_lng);
    LatLng latLng = new LatLng(lat, lng);
    if (m_positionMarker != null) {
      m_positionMarker.remove();
      m_positionMarker = null;
    }
    // map must already be set at this point; the red marker is the single own-position marker that
    // addMapView keeps across redraws.
    m_positionMarker = map.addMarker(new MarkerOptions()
                                         .position(latLng)
                                         .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                                         .title(getString(R.string.gpsMySelf)));
    // updateMap first shows the view and starts a zoom-15 animation; the zoom-13 update right
    // after it is the last one issued on the map.
    updateMap(lat, lng);
    cameraUpdate = CameraUpdateFactory.newLatLngZoom(
      new LatLng(lat, lng), 13);
    map.animateCamera(cameraUpdate);
    m_mapView.onResume();
  }

  /**
   * Always restarts tracking and clears the search text. Only after the map view has been set up,
   * and with an own position known, does it also reset the list, spinner and markers and run the
   * nearby query around that position.
   */
  protected void getMyLocation() {
    checkTracker();
    m_searchEdit.setText("");
          // & binds tighter than &&, so this reads !mapOnUpdate && (my_lat != null & my_lng !=
          // null), and the two null checks are evaluated together without short-circuit.
          boolean isValid = (!mapOnUpdate) &&
                            (my_lat != null) & (my_lng != null);
          if (isValid) {
            getAdapter().getList().clear();
            m_filter = geoType.PLACE;
            m_position = 0;
            m_sp.setSelection(m_position);
            map.clear();
            m_targets = new ArrayList<>();
            checkTracker();
            updateMyPosition(my_lat, my_lng);
            fs_start_lat = my_lat;
            fs_start_lng = my_lng;
            getShopsOnLocation();
          }
  }

  /**
   * Opens the add-shop screen with the current centre and the chosen address, which is null unless
   * onResume set it and no typed search has cleared it since.
   */
  private class AddShopClicker
    implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      m_act.showFragment(new fragmentFoursquareAddShop(fs_start_lat, fs_start_lng,
                                                       m_choosen_address));
    }
  }

  /**
   * Showing waits 200 ms and then scrolls the list to the top, and it also cancels a pending pan
   * task because a result has just been shown; hiding takes effect at once.
   */
  private void setVisibilityToHeaders(int visibility) {
    if (visibility == View.VISIBLE) {
      if (m_mapTask != null) {
        m_mapTask.cancel(true);
      }
    }
    if (m_mapView != null) {
      if (visibility == View.VISIBLE) {
        m_mapView.postDelayed(new Runnable() {
          @Override
          public void run() {
            m_mapView.setVisibility(visibility);
            m_mapView.requestLayout();
            m_listView.setSelection(0);
          }
        }, 200);
      }
      else {
        m_mapView.setVisibility(visibility);
      }
    }
    if (m_logo != null) {
      if (visibility == View.VISIBLE) {
        m_logo.postDelayed(new Runnable() {
          @Override
          public void run() {
            m_logo.setVisibility(View.VISIBLE);
          }
        }, 200);
      }
      else {
        m_logo.setVisibility(visibility);
      }
    }
  }

  /**
   * Debounces pans by checking once a second, and ends after a full second in which m_mapTaskId
   * did not change. Started with stamp T while m_mapTaskId is still 0, the first check sees 0,
   * stores it and waits again; the second check matches, so it ends after about 2 seconds. A pan
   * in between renews m_mapTaskId, which restarts the wait.
   */
  class MapUpdateListenTask extends AsyncTask<Long, Void, Void> {
    @Override
    protected Void doInBackground(Long... params) {
      do {
        try {
          Thread.sleep(1000);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
        if (m_mapTaskId == params[0]) {
          break;
        }
        params[0] = m_mapTaskId;
      } while (!isCancelled());
      return null;
    }

    /**
     * Moves the search centre to the camera target and reruns the search: the stored text search
     * in PLACE mode, otherwise the nearby query. Clearing m_CameraPosition makes the next camera
     * change a new baseline, so the camera move caused by the new result does not start another
     * search.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      if (!isCancelled() && isAdded() && (m_CameraPosition != null)) {
        String latS = String.valueOf(m_CameraPosition.target.latitude);
        String lngS = String.valueOf(m_CameraPosition.target.longitude);
        fs_start_lat = latS;
        fs_start_lng = lngS;
        if (m_filter == geoType.PLACE) {
          if ((m_search_string != null) && (m_search_string.length() > 0)) {
            searchVoid(m_search_string);
          }
          else {
            getShopsOnLocation();
          }
        }
        else {
          getShopsOnLocation();
        }
        m_CameraPosition = null;
      }
    }
  }
  /**
   * Position and title of one venue marker.
   */
  private class Target {
    private double lat;
    private double lng;
    private String name;

    public double getLat() {
      return lat;
    }

    public void setLat(double lat) {
      this.lat = lat;
    }

    public double getLng() {
      return lng;
    }

    public void setLng(double lng) {
      this.lng = lng;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }
  }
  /**
   * Centres the map on the row's venue and scrolls the list to the top; isOnMapUpdate makes the
   * camera listener skip the move this causes. The row must hold Double values under KEY_LAT and
   * KEY_LNG.
   */
  private class OnMapUpdate
    implements View.OnClickListener {
    private Map<String, Object> item = null;

    public OnMapUpdate(Map<String, Object> item) {
      this.item = item;
    }

    @Override
    public void onClick(View v) {
      double lat = (Double) item.get(KEY_LAT);
      double lng = (Double) item.get(KEY_LNG);
      isOnMapUpdate = true;
      m_listView.setSelection(0);
      updateMap(lat, lng);
    }
  }
  /**
   * Stores a non-null location as both the own position and the search centre.
   */
  private class locationCallback
    implements interfaces.callback {
    @Override
    public void call(Object locationObj) {
      if (locationObj != null) {
        Location location = (Location) locationObj;
        my_lat = fs_start_lat = String.valueOf(location.getLatitude());
        my_lng = fs_start_lng = String.valueOf(location.getLongitude());
      }
    }
  }

  /**
   * Chooses what OnItemChoise does with a picked row and which title onResume sets.
   */
  enum fragmentType {
    SHOP_PICKER,
    SEARCH
  }

  /**
   * Runs one Foursquare GET off the main thread and returns its JSON. params is the request
   * bundle: the rate-limit headers are added to it, and it becomes the package's obj0.
   */
  private class foursquare extends AsyncTask<Bundle, Void, JSONObject> {
    private long id = 0;
    private Bundle params = null;

    @Override
    protected void onPreExecute() {
      // The pending state is shown here only after addMapView has set up the map view.
      if (!mapOnUpdate) {
        setProgressState(progressState.PENDING);
      }
      super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(Bundle... bundle) {
      HttpURLConnection urlConnection = null;
      params = bundle[0];
      id = params.getLong(KEY_ID);
      JSONObject json = null;
      String url = params.getString(KEY_NAME);
      // credentials are masked before the url goes to the log
      String logUrl = url != null ? url.replaceAll("(oauth_token|client_secret)=[^&]*", "$1=***") : null;
      int responseCode = -1;
      String result = null;
      logger.d(String.format("getting Foursquare shit\nURL: %s\nsearchStr: %s", logUrl, params.getString(KEY_SEARCHTEXT_ORIG)), info.DEBUG_FOURSQUARE_REQUESTS);
      BufferedReader in = null;
      try {
        URL obj = new URL(AppGoods.localUrl(url));
        urlConnection = (HttpURLConnection) obj.openConnection();
        urlConnection.setRequestMethod("GET");
        // For an HTTP status of 400 or above, the error body is read instead, so its meta error
        // reaches onFoursquareError.
        responseCode = urlConnection.getResponseCode();
        in = new BufferedReader(
          new InputStreamReader(
            (responseCode >= 400) ? urlConnection.getErrorStream() : urlConnection.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();
        // Lines are joined without their line breaks, which JSON parsing does not need.
        while ((inputLine = in.readLine()) != null) {
          response.append(inputLine);
        }
        in.close();
        result = response.toString();
        // Only the first value of each rate-limit header is kept.
        Map<String, List<String>> map = urlConnection.getHeaderFields();
        List<String> limit = map.get(RATELIMIT_LIMIT_NAME);
        List<String> remaining = map.get(RATELIMIT_REMAINING_NAME);
        List<String> reset = map.get(RATELIMIT_RESET_NAME);
        if ((limit != null) && (limit.size() > 0)) {
          params.putString(KEY_RATELIMIT_LIMIT, limit.get(0));
        }
        if ((remaining != null) && (remaining.size() > 0)) {
          params.putString(KEY_RATELIMIT_REMAINING, remaining.get(0));
        }
        if ((reset != null) && (reset.size() > 0)) {
          params.putString(KEY_RATELIMIT_RESET, reset.get(0));
        }
      }
      catch (Exception ex) {
        // Any failure here leaves result null, so the task returns null and onPostExecute only
        // logs it.
        logger.e(String.format("EXCEPTION! Statuscode: %d", responseCode));
        ex.printStackTrace();
        logger.e(String.format("URL: %s", logUrl));
      }
      finally {
        if (in != null) {
          try {
            in.close();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
        if (urlConnection != null) {
          urlConnection.disconnect();
        }
      }
      // An empty or non-JSON body gives null.
      try {
        if (util.isStrNotEmpty(result)) {
          json = new JSONObject(result);
        }
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
      return json;
    }

    @Override
    protected void onPostExecute(JSONObject o) {
      if (isAdded()) {
        // A newer request has replaced this one, so its result is dropped.
        if (id != mTaskID) {
          o = null;
        }
        if (o != null) {
          util.printJSON(o, "FOURSQUARE response", info.DEBUG_FOURSQUARE_REQUESTS);
          controller.pakkage pakkage = new controller.pakkage(new JSONObject());
          pakkage.setObj0(params);
          pakkage.addResponse(o, true);
          JSONArray arr =
            (JSONArray) util.getShitFromJsonObj(o, "response/venues", JSONArray.class, null);
          String orig = params.getString(KEY_SEARCHTEXT_ORIG);
          // Only name searches carry the original text, so only they send a search log, with the
          // number of venues returned.
          if (util.isStrNotEmpty(orig) && (arr != null)) {
            int count = arr.length();
            protocol.sendSearchLog(orig, protocol.searchLogType.geoname, count);
          }
          onRequestCompleted(pakkage);
        }
        else {
          logger.e("FOURSQUARE response is null!", info.DEBUG_FOURSQUARE_REQUESTS);
        }
      }
      super.onPostExecute(o);
    }
  }
  /**
   * Runs one geocoding request off the main thread and applies the first result as the new search
   * centre.
   */
  private class googleAPI extends AsyncTask<Bundle, Void, JSONObject> {
    private long id = 0;
    private String m_request;
    private String searchText;
    private String searchTextOrig;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(Bundle... bundle) {
      Bundle params = bundle[0];
      id = params.getLong(KEY_ID);
      JSONObject json = null;
      m_request = params.getString(KEY_NAME);
      String result = util.makeRequest(m_request);
      searchText = params.getString(KEY_SEARCHTEXT);
      searchTextOrig = params.getString(KEY_SEARCHTEXT_ORIG);
      // Checked before parsing to skip work for a replaced request, and again in onPostExecute
      // because a newer request may start while this one is running.
      if (id != mTaskID) {
        return null;
      }
      try {
        if (result != null) {
          json = new JSONObject(result);
        }
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
      return json;
    }

    @Override
    protected void onPostExecute(JSONObject o) {
      if (id != mTaskID) {
        o = null;
      }
      if (o != null) {
        String status = util.getStrFromJsonObj(o, "status", null);
        if (util.isStrNotEmpty(status)) {
          if ("OK".equals(status)) {
            JSONArray arr = (JSONArray) util.getShitFromJsonObj(o, "results", JSONArray.class, null);
            if (arr != null) {
              // Only the first result's coordinates are read. With exactly one result the nearby
              // query runs at once; with more, the centre is already set to the first result while
              // fragmentGApiPicker opens with the whole array.
              JSONObject item = arr.optJSONObject(0);
              String addr = util.getStringFromShit(item, "geometry/location/lat");
              String lng = util.getStringFromShit(item, "geometry/location/lng");
              boolean isResult = false;
              int count = arr.length();
              if ((addr != null) && (lng != null)) {
                isResult = true;
              }
              if (isResult) {
                fs_start_lat = addr;
                fs_start_lng = lng;
                if (count == 1) {
                  getShopsOnLocation();
                }
                else {
                  m_roundedPBar.setVisibility(View.GONE);
                  fragmentGApiPicker picker = new fragmentGApiPicker(arr);
                  m_act.showFragment(picker);
                }
                protocol.sendSearchLog(searchTextOrig, protocol.searchLogType.geoaddr, count);
              }
            }
            else {
              logger.e(String.format("GOOGLEAPI returned null results (or zero)!\nresponse: %s", o.toString()), info.DEBUG_FOURSQUARE_REQUESTS);
            }
          }
          else if ("ZERO_RESULTS".equals(status)) {
            // No match shows the not-found state; any other status is reported through
            // protocol.sendError.
            setProgressState(progressState.EMPTY_RESULT, R.string.notFound);
            m_tvNotFound.setVisibility(View.VISIBLE);
            getAdapter().notifyDataSetChanged();
          }
          else {
            protocol.sendError(getActivity(), "Geolocation (latlng to addr) resolve error", status);
          }
        }
      }
      else {
        logger.e(String.format("GOOGLEAPI responded null!\nrequest:\n%s", m_request), info.DEBUG_FOURSQUARE_REQUESTS);
      }
      util.printJSON(o, "GOOGLEAPI response", info.DEBUG_FOURSQUARE_REQUESTS);
      super.onPostExecute(o);
    }
  }
  /**
   * Menu action view handler that reloads around the own position.
   */
  private class OnMyLocation
    implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      getMyLocation();
    }
  }
  /**
   * SHOP_PICKER returns the row's id, name, coordinates and address to the previous screen through
   * the activity bundle and goes back; SEARCH opens fragmentTags with the same values as JSON.
   * m_fragmentType must be non-null here, because a switch on a null enum throws.
   */
  private class OnItemChoise
    implements View.OnClickListener {
    private Map<String, Object> item = null;

    public OnItemChoise(Map<String, Object> item) {
      this.item = item;
    }

    @Override
    public void onClick(View v) {

      switch (m_fragmentType) {
        case SHOP_PICKER:
          Bundle bundle = new Bundle();
          bundle.putString(KEY_ID, (String) item.get(KEY_ID));
          bundle.putString(KEY_NAME, (String) item.get(KEY_NAME));
          bundle.putDouble(KEY_LAT, (Double) item.get(KEY_LAT));
          bundle.putDouble(KEY_LNG, (Double) item.get(KEY_LNG));
          bundle.putString(KEY_ADDRESS, (String) item.get(KEY_ADDRESS));
          bundle.putInt("ID", KEY_BUNDLE);
          m_act.setBundle(bundle);
          m_act.onBackPressed();
          break;
        case SEARCH:
          String id = (String) item.get(KEY_ID);
          String shopName = (String) item.get(KEY_NAME);
          Double lat = (Double) item.get(KEY_LAT);
          Double lng = (Double) item.get(KEY_LNG);
          String addr = (String) item.get(KEY_ADDRESS);
          util.jsonBuilder json = new util.jsonBuilder()
            .put(protocol.key.NAME, shopName)
            .put(protocol.key.ID, id)
            .put(protocol.key.GEO_LAT, lat)
            .put(protocol.key.GEO_LONG, lng)
            .put(protocol.key.ADDRESS, addr);
          fragmentTags fragmentTags = new fragmentTags(json.getObj());
          m_act.showFragment(fragmentTags);
          break;
      }
    }
  }

  /**
   * Search mode: PLACE asks Foursquare by name around the centre, while ADDRESS geocodes the text
   * first and then explores around the result.
   */
  enum geoType {
    PLACE,
    ADDRESS
  }

}
