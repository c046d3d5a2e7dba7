/*
 * Shows a price form above a list of earlier used shops, lets the user enter a price, pick a shop
 * and a currency, and submit the result. The constructor used picks the mode: a good name and
 * token, or a JSON list entry that sets isFromLists and adds a quantity field with a live total.
 * setHeaderView builds the form through getPricePickerView, and doGetExplicit starts location
 * tracking and fills the list from ListProvider.getShops. Each location fix rebuilds the list
 * sorted by distance. A shop comes either from tapping a list row (a local shop) or from
 * fragmentFoursquare, whose result onResume reads from the activity bundle. OnFinish validates the
 * input, then hands it to formAndSaveLB, savePriceAndShop_foursquare or savePriceAndShop_local,
 * and goes back.
 */
package com.ixralor.goods;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.buchandersenn.android_permission_manager.callbacks.OnPermissionGrantedCallback;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.ixralor.goods.listsprovider.ListProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements interfaces.locationListener so that onLocation receives fixes once checkTracker has
 * registered this fragment with locationManager.
 */
public class fragmentPurchase extends fragmentList implements interfaces.locationListener {

    CameraUpdate cameraUpdate;
    GoogleMap map;

    /**
     * Start coordinates handed to fragmentFoursquare and used as the fallback position when
     * saving; they begin as empty strings and are restored in onInitState.
     */
    private String fs_start_lat = "";
    private String fs_start_lng = "";

    /**
     * Keys of each row map built from shop JSON; KEY_ID, KEY_NAME, KEY_ADDRESS, KEY_LAT and
     * KEY_LNG are also the keys onResume reads from the bundle the shop picker leaves on the
     * activity.
     */
    private final String KEY_ID = "KEY_ID";
    private final String KEY_NAME = "KEY_NAME";
    private final String KEY_LAT = "KEY_LAT";
    private final String KEY_LNG = "KEY_LNG";
    private final String KEY_DIST = "KEY_DIST";
    private final String KEY_LOCATION = "KEY_LOCATION";
    private final String KEY_STAT = "KEY_STAT";
    private final String KEY_ADDRESS = "KEY_ADDRESS";
    private final String KEY_GEO = "KEY_GEO";
    /**
     * onResume accepts the activity bundle as a shop choice only when its int "ID" equals this
     * value.
     */
    private final int KEY_BUNDLE = 123124;

    /**
     * Created in getPricePickerView; m_valueEditText and m_totalTextView are created only in list
     * mode and stay null otherwise.
     */
    private EditText m_priceEditText = null;
    private EditText m_valueEditText = null;
    private TextView m_totalTextView = null;

    /**
     * The chosen shop: OnItemChoise sets only id and name, while onResume sets all five;
     * coordinates of 0 are treated as absent by formAndSaveLB and getPoint.
     */
    private String m_shopID = null;
    private String m_shopName = null;
    private String m_shopAddress = null;
    private double m_shop_LAT = 0;
    private double m_shop_LNG = 0;

    private TextView m_tvShop = null;
    private LinearLayout m_rootPricePicker = null;
    private String m_gToken = null;
    private TextView m_currencyTv = null;

    /**
     * m_isChoosedShop gates OnFinish; m_isLocalShop is true after a list row is tapped and false
     * after a picker result, and it decides which save path and JSON shape is used.
     */
    private boolean m_isChoosedShop = false;
    private int m_lastShops_off = 0;
    /**
     * String form of the last fix, null until onLocation runs; isOnLocation tests these before
     * getShopsLast sorts by distance.
     */
    private String m_position_LAT = null;
    private String m_position_LNG = null;
    private boolean m_isLocalShop = false;
    /**
     * Set as the tag of the currency row and compared with == in onCreateContextMenu, so the match
     * relies on this same String object being used on both sides.
     */
    private final String TAG_CURRENCY = "PRICE_PICKER";
    private String m_search_string = null;
    /**
     * The list entry JSON: in list mode it supplies the initial name, price, currency and
     * quantity, and formAndSaveLB later writes into it and sends it.
     */
    private JSONObject m_lb = null;
    private boolean isFromLists = false;

    /**
     * Bundle keys used by onSaveInstanceState and read back by onInitState.
     */
    private final String BUNDLE_SHOP_LIST_GNAME = "BUNDLE_SHOP_LIST_GNAME";
    private final String BUNDLE_SHOP_LIST_TOKEN = "BUNDLE_SHOP_LIST_TOKEN";
    private final String BUNDLE_SHOP_LIST_LAT = "BUNDLE_SHOP_LIST_LAT";
    private final String BUNDLE_SHOP_LIST_LNG = "BUNDLE_SHOP_LIST_LNG";
    private final String BUNDLE_SHOP_LIST_STR = "BUNDLE_SHOP_LIST_STR";
    private final String BUNDLE_SHOP_LIST_LB = "BUNDLE_SHOP_LIST_LB";
    private final String BUNDLE_SHOP_LIST_FROM_LISTS = "BUNDLE_SHOP_LIST_FROM_LISTS";
    /**
     * Set in getPricePickerView (entry currency or the default) and appended by setTotal after the
     * total.
     */
    private String currency = null;
    private String m_goodName;


    /**
     * Good mode: passes the row layout and bound view ids to fragmentList; isFromLists stays
     * false, so no quantity or total rows are built.
     */
    public fragmentPurchase(String goodName, String goodToken) {
        super(AppGoods.analyticsScreenName.SHOPSLIST, null, R.layout.list_item_shops_local, null, new int[]{R.id.tvName, R.id.tvLocation, R.id.lnlRoot}, 2, viewtype.LIST);
        m_goodName = goodName;
        m_gToken = goodToken;
    }

    /**
     * List mode: the good name is taken later from key "n" of the entry by initData, and m_gToken
     * stays null.
     */
    public fragmentPurchase(JSONObject listsBundleObj) {
        super(AppGoods.analyticsScreenName.SHOPSLIST, null, R.layout.list_item_shops_local, null, new int[]{R.id.tvName, R.id.tvLocation, R.id.lnlRoot}, 2, viewtype.LIST);
        m_lb =  listsBundleObj;
        isFromLists = true;
    }

    /**
     * Delegates with nulls; the fields are then filled from saved state in onInitState.
     */
    public fragmentPurchase() {
        this(null, null);
    }

    /**
     * Each field is restored only when its key is present, so values set by a constructor survive
     * a bundle that lacks them; a list entry that fails to parse is logged and leaves m_lb
     * unchanged.
     */
    @Override
    protected void onInitState(Bundle savedInstanceState) {
        super.onInitState(savedInstanceState);
        if (savedInstanceState != null) {
            if(savedInstanceState.containsKey(BUNDLE_SHOP_LIST_TOKEN)) {
                m_gToken = savedInstanceState.getString(BUNDLE_SHOP_LIST_TOKEN);
            }
            if(savedInstanceState.containsKey(BUNDLE_SHOP_LIST_GNAME)) {
                m_goodName = savedInstanceState.getString(BUNDLE_SHOP_LIST_GNAME);
            }
            if(savedInstanceState.containsKey(BUNDLE_SHOP_LIST_LAT)) {
                fs_start_lat = savedInstanceState.getString(BUNDLE_SHOP_LIST_LAT);
            }
            if(savedInstanceState.containsKey(BUNDLE_SHOP_LIST_LNG)) {
                fs_start_lng = savedInstanceState.getString(BUNDLE_SHOP_LIST_LNG);
            }
            if(savedInstanceState.containsKey(BUNDLE_SHOP_LIST_STR)) {
                m_search_string = savedInstanceState.getString(BUNDLE_SHOP_LIST_STR);
            }
            if(savedInstanceState.containsKey(BUNDLE_SHOP_LIST_LB)) {
                try {
                    m_lb = new JSONObject(savedInstanceState.getString(BUNDLE_SHOP_LIST_LB));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(savedInstanceState.containsKey(BUNDLE_SHOP_LIST_FROM_LISTS)) {
                isFromLists = savedInstanceState.getBoolean(BUNDLE_SHOP_LIST_FROM_LISTS);
            }
        }
    }

    /**
     * Null fields are skipped because onInitState checks containsKey; m_lb is stored as its JSON
     * text and parsed again on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(m_gToken != null) bundle.putString(BUNDLE_SHOP_LIST_TOKEN, m_gToken);
        if(m_goodName != null) bundle.putString(BUNDLE_SHOP_LIST_GNAME, m_goodName);
        if(fs_start_lat != null) bundle.putString(BUNDLE_SHOP_LIST_LAT, fs_start_lat);
        if(fs_start_lng != null) bundle.putString(BUNDLE_SHOP_LIST_LNG, fs_start_lng);

        bundle.putBoolean(BUNDLE_SHOP_LIST_FROM_LISTS, isFromLists);
        if(m_search_string != null) bundle.putString(BUNDLE_SHOP_LIST_STR, m_search_string);
        if(m_lb != null) bundle.putString(BUNDLE_SHOP_LIST_LB, m_lb.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Stops location callbacks while paused; checkTracker is the place that registers the listener
     * again.
     */
    @Override
    public void onPause() {
        super.onPause();
        locationManager.removeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        locationManager.removeListener(this);
    }

    /**
     * Stores the fix as strings and rebuilds the list, which getShopsLast now sorts by distance
     * because isOnLocation becomes true.
     */
    @Override
    public void onLocation(Location loc) {
        Double lat = loc.getLatitude();
        Double lng = loc.getLongitude();
        if (lat != null & lng != null) {
            m_position_LAT = String.valueOf(lat);
            m_position_LNG = String.valueOf(lng);

            getShopsLast();
        }
    }

    /**
     * The permission callback does nothing, and the listener is added right after the permission
     * check, whatever its outcome.
     */
    private void checkTracker(){
        OnPermissionGrantedCallback onPermissionGrantedCallback = new OnPermissionGrantedCallback() {
            @Override
            public void onPermissionGranted() {
            }
        };

        locationManager.checkPermission(m_act, m_rootView, onPermissionGrantedCallback);
        locationManager.addListener(this, false, m_act);

    }

    /**
     * Enables row clicks so OnItemChoise can fire, and enables the options menu.
     */
    @Override
    protected View onInitGui(LayoutInflater Inflater) {
        View v = super.onInitGui(Inflater);
        setListClickable(true);
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    protected View setNonScrollableHeaderView() {
        return null;
    }

    /**
     * The form is the list header and is returned invisible; getShopsLast or
     * onRequestCompleted_host makes it visible.
     */
    @Override
    protected View setHeaderView() {
        return getPricePickerView();
    }

    @Override
    protected View setFooterView() {
        return null;
    }

    @Override
    protected void onInitAdapter() {

    }

    @Override
    public void onSaveState(Bundle outState) {

    }

    /**
     * In list mode the name from the entry key "n" replaces any constructor value; it runs first
     * in getPricePickerView so the title row uses it.
     */
    private void initData() {
        if (isFromLists) m_goodName = (String) util.getShitFromJsonObj(m_lb, "n");
    }

    /**
     * Parses with a default of 0 and scales by 1000; for example "2.5" gives 2500, which the
     * caller divides back to 2.5, and an unparsable string gives 0.
     */
    private double getNumberValue(String sValue) {
        double value = util.parseDouble(sValue, 0);
        return value * 1000;
    }

    /**
     * Returns the first substring matching regEx, or null when nothing matches.
     */
    private String findString(String str, String regEx) {
        String result = null;
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        if (m.find()) {
            result = m.group();
        }
        return result;
    }

    /**
     * Computes price times quantity rounded to two decimals; an empty string or a lone "." or ","
     * counts as 0. For example, "0.333" and "3" give 0.999, which rounds to 1.00; String.format
     * uses the default locale, so the decimal separator can be a comma.
     */
    private void setTotal(String sX, String sY) {
        double total = 0;

        double x = (util.isStrNotEmpty(sX) && !".".equals(sX) && !",".equals(sX) && sX.length() > 0 ? Double.parseDouble(sX) : 0);
        double y = (util.isStrNotEmpty(sY) && !".".equals(sY) && !",".equals(sY) && sY.length() > 0 ? Double.parseDouble(sY) : 0);
        total = (float) Math.round((x * y) * 100) / 100f;
        m_totalTextView.setText(String.format("%.2f", total) + " " + currency);
    }

    /**
     * Adds rows in a fixed order: title, price, then quantity and total in list mode only, then
     * shop, currency, the apply button and the "last shops" heading.
     */
    private View getPricePickerView() {
        initData();
        m_rootPricePicker = (LinearLayout) m_act.getLayoutInflater().inflate(R.layout.linear_layout, null);
        complexView cv = null;

        //header
        cv = new complexView(m_act, R.layout.list_header, 16);
        cv.setValue(m_goodName, 0);
        m_rootPricePicker.addView(cv);

        //price
        cv = new complexView(m_act, R.layout.list_item_with_edittext_right, 4);
        cv.setValue(R.string.shopPrice, 0);
        m_priceEditText = (EditText) cv.findViewById(R.id.et);
        m_priceEditText.setHint("");
        // Accepts unsigned decimal input only, so typed values never carry a sign.
        m_priceEditText.setKeyListener(DigitsKeyListener.getInstance(false, true));
        m_rootPricePicker.addView(cv);

        //value
        double value = 0;
        float price = 0;
        if (isFromLists) {
            // The entry price is stored as an integer scaled by 1000; for example 12500 becomes
            // 12.5.
            int pCoins = (int) util.getShitFromJsonObj(m_lb, "obj/pr/c", Integer.class, 0);
            price = (float) pCoins / 1000;
            String sCurrency = (String) util.getShitFromJsonObj(m_lb, "obj/pr/v", String.class, null);
            String valueStr = (String) util.getShitFromJsonObj(m_lb, "cnt", String.class, null);
            value = getNumberValue(valueStr) / 1000;
            // A missing, unparsable or zero quantity is shown as 1, so the initial total equals
            // the price.
            if(value == 0) value = 1;
            // The price is prefilled only when the entry has a currency; otherwise the price field
            // stays empty and the default currency is used.
            if (sCurrency != null && sCurrency.length() > 0) {
                m_priceEditText.setText(String.valueOf(price));
                currency = sCurrency;
            } else {
                currency = getDefaultCurrency();
            }

        }

        if (isFromLists) {
            cv = new complexView(m_act, R.layout.list_item_with_edittext_right, 4);
            cv.setValue(R.string.shopValue, 0);
            m_valueEditText = (EditText) cv.findViewById(R.id.et);
            m_valueEditText.setHint("");
            m_valueEditText.setKeyListener(DigitsKeyListener.getInstance(false, true));
            m_rootPricePicker.addView(cv);
            // Shows the double as text, so a quantity of 1 appears as "1.0".
            m_valueEditText.setText(String.valueOf(value));

            //total
            cv = new complexView(m_act, R.layout.list_item_with_text_right, 4);
            cv.setValue(R.string.shopTotal, 0);
            m_totalTextView = (TextView) cv.findViewById(R.id.tvText);
            m_totalTextView.setTextColor(Color.BLACK);
            m_rootPricePicker.addView(cv);

            // The watchers are attached after both fields are filled, so the fills do not call
            // setTotal; the call below computes the first total explicitly.
            m_priceEditText.addTextChangedListener(new priceWatcher());
            m_valueEditText.addTextChangedListener(new valueWatcher());

            setTotal(String.valueOf(price), String.valueOf(value));
        }

        //shop
        cv = new complexView(m_act, R.layout.list_item_with_text_right, 4);
        cv.setValue(R.string.shopShop, 0);
        cv.setValue(R.string.shopShopChoice, 1);
        m_tvShop = (TextView) cv.findViewById(R.id.tvText);
        m_tvShop.setTextColor(getResources().getColor(R.color.appRed));
        // Opens fragmentFoursquare at the start coordinates; its choice comes back through the
        // activity bundle that onResume reads.
        m_tvShop.setOnClickListener(new ShopPicker());
        m_rootPricePicker.addView(cv);

        //currency
        cv = new complexView(m_act, R.layout.list_item_with_text_right, 4);
        cv.setValue(R.string.shopCurrency, 0);
        m_currencyTv = (TextView) cv.findViewById(R.id.tvText);
        // In list mode the currency is fixed by the entry and the row stays inert; otherwise a tap
        // or long press opens the currency context menu.
        m_currencyTv.setText(isFromLists ? currency : getDefaultCurrency());
        if (!isFromLists) {
            m_currencyTv.setTextColor(Color.BLACK);
            cv.setOnClickListener(new OnCurrencyChange());
            cv.setTag(TAG_CURRENCY);
            registerForContextMenu(cv);
        }
        m_rootPricePicker.addView(cv);

        //finish
        cv = new complexView(m_act, R.layout.list_item_with_text_right, 4);
        cv.setValue("", 0);
        cv.setValue(getString(R.string.shopApply), 1);
        TextView btn = (TextView) cv.findViewById(R.id.tvText);
        btn.setTextColor(getResources().getColor(R.color.appActionBar));
        btn.setTypeface(null, Typeface.BOLD);
        btn.setOnClickListener(new OnFinish());
        m_rootPricePicker.addView(cv);

        //last shops
        cv = new complexView(m_act, R.layout.list_header, 16);
        cv.setValue(R.string.shopLast, 0);
        m_rootPricePicker.addView(cv);
        // Kept hidden until the shop list has been loaded or a request has completed.
        m_rootPricePicker.setVisibility(View.INVISIBLE);

        return m_rootPricePicker;
    }

    /**
     * Reads KEY_CURRENCY from the activity's private preferences, falling back to the literal
     * default.
     */
    private String getDefaultCurrency() {
        SharedPreferences settingsPrefs = m_act.getPreferences(Context.MODE_PRIVATE);
        String CurrencyPref = settingsPrefs.getString("KEY_CURRENCY", "руб");
        return CurrencyPref;
    }

    /**
     * Opens the context menu on a plain tap, in addition to the long press that
     * registerForContextMenu enables.
     */
    private class OnCurrencyChange implements OnClickListener{

        @Override
        public void onClick(View v) {
                m_act.openContextMenu(v);
        }
    }

    /**
     * Only the currency row adds items; each item id and order equals its index in the currency
     * array.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
        if(v.getTag() == TAG_CURRENCY) {
            menu.setHeaderTitle(getString(R.string.shopCurrencyMenu));
            String[] currency = getCurrency();
            for (int i = 0; i < currency.length; i++) {
                menu.add(0, i, i, currency[i]);
            }
        }
    }

    /**
     * Any selected context item sets the currency text, and returning true marks the selection as
     * handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        m_currencyTv.setText(item.getTitle());
        m_currencyTv.setTextColor(Color.BLACK);
        return true;
    }

    private String[] getCurrency(){
        return getResources().getStringArray(R.array.currency);
    }

    private class ShopPicker implements OnClickListener {

        @Override
        public void onClick(View v) {
            fragmentFoursquare fragment = new fragmentFoursquare(fs_start_lat, fs_start_lng, fragmentFoursquare.fragmentType.SHOP_PICKER);
            m_act.showFragment(fragment);
        }
    }

    /**
     * Checks run in order: a shop is chosen, the price parses to non-zero, and in list mode the
     * quantity parses to non-zero; each failure shows a toast and returns before saving. The price
     * is sent scaled by 1000, so "12.5" becomes 12500.0, and the currency is whatever the currency
     * row shows.
     */
    private class OnFinish implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (!m_isChoosedShop) {
                Toast.makeText(m_act, getString(R.string.shopAllertShop), Toast.LENGTH_SHORT).show();
                return;
            }

            String stringPrice = m_priceEditText.getText().toString();
            if (stringPrice != null && stringPrice.length() != 0) {
                double dPrice = util.parseDouble(stringPrice, 0);
                if (dPrice == 0) {
                    Toast.makeText(m_act, getString(R.string.shopAllertPrice), Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(m_act, getString(R.string.shopAllertPrice), Toast.LENGTH_LONG).show();
                return;
            }
            if (isFromLists) {
                String stringValue = m_valueEditText.getText().toString();
                if (stringValue != null && stringValue.length() != 0) {
                    double dStringValue = util.parseDouble(stringValue, 0);
                    if (dStringValue == 0) {
                        Toast.makeText(m_act, getString(R.string.shopAllertValue), Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(m_act, getString(R.string.shopAllertValue), Toast.LENGTH_LONG).show();
                    return;
                }
            }

            double price = util.parseDouble(stringPrice, 0) * 1000;
            String currency = m_currencyTv.getText().toString();

            if (isFromLists) {
                formAndSaveLB(price, currency);
            } else {
                if (!m_isLocalShop) {
                    savePriceAndShop_foursquare(price, currency);
                } else {
                    savePriceAndShop_local(price, currency);
                }
            }

            // Leaves the screen after the save call, whichever path was taken.
            m_act.onBackPressed();
        }
    }

    /**
     * Writes into m_lb: obj.pr and pur.pr get the new price, pur gets the shop, and st, u, self
     * and techcnt are set; the entry is then wrapped in a one-element array for
     * ListProvider.putObject. An exception is only logged and can leave m_lb partly updated.
     */
    private void formAndSaveLB(double price, String currency) {
        JSONObject pricesObj = null;
        JSONObject fqObj = null;
        JSONObject purchObj = null;
        JSONArray pakObj = null;

        // The quantity defaults to 1 when unparsable and is scaled by 1000; for example "2" gives
        // 2000.0.
        double i_value = util.parseDouble(m_valueEditText.getText().toString(), 1) * 1000;

        try {
            pricesObj = new JSONObject();
            pricesObj.put(protocol.key.C.str, price);
            pricesObj.put(protocol.key.V.str, currency);

            //prices
            JSONObject objObj = (JSONObject) util.getShitFromJsonObj(m_lb, "obj", JSONObject.class, null);
            // Keeps any other keys already under "obj" and replaces only "pr".
            if (objObj == null) objObj = new JSONObject();
            objObj.put("pr", pricesObj);
            m_lb.put("obj", objObj);

            //purch
            purchObj = new JSONObject();
            purchObj.put("pr", pricesObj);
            if (!m_isLocalShop) {
                //shop
                fqObj = new JSONObject();
                fqObj.put("id", m_shopID);
                fqObj.put("name", m_shopName);
                fqObj.put("address", m_shopAddress);
                // Coordinates are written only when both are non-zero, so a picker choice without
                // a location omits geo_lat and geo_long.
                if (0 != m_shop_LAT && 0 != m_shop_LNG) {
                    fqObj.put("geo_lat", m_shop_LAT);
                    fqObj.put("geo_long", m_shop_LNG);
                }
                purchObj.put("fq", fqObj);

            } else {
                // A local shop is identified by its row token (the "ut" value) under the protocol
                // TOKEN key instead of an fq object.
                purchObj.put(protocol.key.TOKEN.str, m_shopID);
            }
            m_lb.put("pur", purchObj);

            m_lb.put("st", 1);
            m_lb.put("u", ListProvider.getTimeStamp());
            m_lb.put("self", 1);
            m_lb.put("techcnt",  i_value);

            pakObj = new JSONArray();
            pakObj.put(m_lb);
            ListProvider.putObject(pakObj);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a Point with coordinates in [lat, lng] order, or returns null when either coordinate
     * is 0 or building fails.
     */
    private JSONObject getPoint() {
        JSONObject point = null;
        if (0 != m_shop_LAT && 0 != m_shop_LNG) {
            point = new JSONObject();
            try {
                point.put("type", "Point");
                JSONArray coordinates = new JSONArray();
                coordinates.put(m_shop_LAT);
                coordinates.put(m_shop_LNG);
                point.put("coordinates", coordinates);
            } catch (JSONException e) {
                e.printStackTrace();
                point = null;
            }
        }
        return point;
    }

    /**
     * Uses the live fix first and falls back to the start coordinates; if parsing fails, for
     * example on the empty start strings, the geo object is left out and null is passed.
     */
    private void savePriceAndShop_local(double price, String currency) {
        util.jsonBuilder price_json = new util.jsonBuilder().put(protocol.key.C, price).put(protocol.key.V, currency);

        JSONArray coordinates = new JSONArray();
        String lat = null;
        String lng = null;
        if (m_position_LAT != null && m_position_LNG != null) {
            lat = m_position_LAT;
            lng = m_position_LNG;
        } else {
            if (fs_start_lat != null && fs_start_lng != null) {
                lat = fs_start_lat;
                lng = fs_start_lng;
            }
        }
        if (lat != null && lng != null) {
            try {
                double latDouble = Double.parseDouble(lat);
                double lngDouble = Double.parseDouble(lng);
                coordinates.put(latDouble);
                coordinates.put(lngDouble);
            } catch (Exception e) {
                coordinates = null;
            }
        } else {
            coordinates = null;
        }
        util.jsonBuilder geo_json = null;
        if (coordinates != null) {
            geo_json = new util.jsonBuilder().put(protocol.key.TYPE, "Point").put(protocol.key.COORDINATES, coordinates);
        }
        // Sends the good token and the local shop token together with the price object.
        protocol.setPriceAndShop_local(getHdr(), m_gToken, m_shopID, price_json.getObj(), (geo_json != null ? geo_json.getObj() : null));
    }

    /**
     * Sends the picker shop's name, id, coordinates and address. Unlike the local variant, a parse
     * failure is only logged, which leaves the array holding whatever was added before it; the geo
     * object is always built, with coordinates set to null when no position is known.
     */
    private void savePriceAndShop_foursquare(double price, String currency) {
        util.jsonBuilder price_json = new util.jsonBuilder().put(protocol.key.C, price).put(protocol.key.V, currency);
        util.jsonBuilder fq_json = new util.jsonBuilder().put(protocol.key.NAME, m_shopName).put(protocol.key.ID, m_shopID).put(protocol.key.GEO_LAT, m_shop_LAT).put(protocol.key.GEO_LONG, m_shop_LNG).put(protocol.key.ADDRESS, m_shopAddress);

        JSONArray coordinates = new JSONArray();
        String lat = null;
        String lng = null;
        if (m_position_LAT != null && m_position_LNG != null) {
            lat = m_position_LAT;
            lng = m_position_LNG;
        } else {
            if (fs_start_lat != null && fs_start_lng != null) {
                lat = fs_start_lat;
                lng = fs_start_lng;
            }
        }
        if (lat != null && lng != null) {
            try {
                double latDouble = Double.parseDouble(lat);
                double lngDouble = Double.parseDouble(lng);
                coordinates.put(latDouble);
                coordinates.put(lngDouble);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            coordinates = null;
        }
        util.jsonBuilder geo_json = new util.jsonBuilder().put(protocol.key.TYPE, "Point").put(protocol.key.COORDINATES, coordinates);

        protocol.setPriceAndShop(getHdr(), m_gToken, price_json.getObj(), fq_json.getObj(), geo_json.getObj());
    }

    @Override
    protected boolean adapterSetViewValue(View view, Object data, String textRepresentation) {
        return false;
    }

    /**
     * Each case fills one view of the row from that row's map; the text cases cast nothing and use
     * tv, which is non-null only when the bound view is a TextView.
     */
    @Override
    protected boolean adapterOnBindView(View view, Object data, Map<String,Object> data_map, int pos, int numColumn, int id) {
        TextView tv = null;
        if (view instanceof TextView) tv = (TextView)view;
        String name = util.getShitFromMap(data_map, KEY_NAME, null);
        String location = util.getShitFromMap(data_map, KEY_LOCATION, null);
        String distance = util.getShitFromMap(data_map, KEY_DIST, null);
        String stat = util.getShitFromMap(data_map, KEY_STAT, null);

        switch (view.getId()) {
            case R.id.tvName: {
                tv.setText(name);
                break;
            }
            case R.id.tvLocation: {
                tv.setText(location);
                break;
            }
            case R.id.tvStat_icon: {
                if(stat != null) {
                    // When a stat value is present, the icon view switches to the AWESOME font and
                    // shows the male glyph; otherwise it is blanked.
                    tv.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
                    tv.setText(getString(R.string.icon_male));
                } else {
                    tv.setText(null);
                }
                break;
            }
            case R.id.tvStat_text: {
                tv.setText(stat);
                break;
            }
            case R.id.tvDist: {
                tv.setText(distance);
                break;
            }
            // Binds the click to this row's own map, so the selection reflects the row that was
            // tapped.
            case R.id.lnlRoot: {
                view.setOnClickListener(new OnItemChoise(data_map));
                break;
            }
        }
        return false;
    }

    @Override
    protected void adapterOnAfterGetView (int pos, View view, adapterLoadOnDemand.viewHolder h, ViewGroup v) {

    }

    @Override
    protected void adapterOnSubViewCreated (View subView, int id) {

    }

    @Override
    protected void onItemClick(AdapterView<?> parent, View view, Map<String, Object> item, int position, long id) {

    }

    @Override
    protected void onCreateContextMenuExplicit (ContextMenu menu, Map<String, Object> data_map) {
    }

    @Override
    protected void adapterSetImageViewValue(ImageView v, Object data) {
    }

    @Override
    protected void onCanceled(controller.pakkage pak) {
        unlockDataContainerInPak(pak);
    }

    /**
     * Tapping a row makes it the chosen local shop, with the id taken from the row's "ut" token,
     * and scrolls to the top where the form is.
     */
    private class OnItemChoise implements OnClickListener {
        private Map<String, Object>  m = null;

        public OnItemChoise(Map<String, Object> data_map) {
            m = data_map;
        }

        @Override
        public void onClick(View view) {
            m_shopID = (String) m.get(KEY_ID);
            m_shopName = (String) m.get(KEY_NAME);
            m_isLocalShop = true;
            m_isChoosedShop = true;
            m_tvShop.setText(m_shopName);
            m_tvShop.setTextColor(Color.BLACK);
            m_listView.smoothScrollToPosition(0);
        }
    }

    @Override
    protected void onStartRefreshing() {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected boolean isScrollSwipeEnabled() {
        return false;
    }

    /**
     * Starts location tracking, then fills the list from the local cache at once; without a fix
     * yet the list keeps cache order.
     */
    @Override
    protected void doGetExplicit() {
        checkTracker();
        getShopsLast();
    }

    /**
     * Runs only while attached, because the handler touches views and resources.
     */
    @Override
    protected void onRequestCompleted(controller.pakkage pak) {
        if (isAdded()) onRequestCompleted_host(pak);
    }

    /**
     * Shows the form and the success state before any check, then handles only a PROFILE_GET reply
     * with an OK code. Unlike getShopsLast, it appends rows from "purch_shops" (keys "addr", "nn",
     * "ut") to the current list without clearing it, and it takes the more-data flag from the
     * reply. Exceptions are swallowed.
     */
    protected void onRequestCompleted_host(controller.pakkage pak) {
        List<Map<String, Object>> l = null;
        JSONObject response = pak.getResponse();
        m_rootPricePicker.setVisibility(View.VISIBLE);
        setProgressState(progressState.SUCCESS);

        if (!protocol.isActionEqual(pak, protocol.actions.PROFILE_GET)) return;
        if (!protocol.isErrorCodeOk(pak)) return;

        boolean moredata = (boolean) util.getShitFromJsonObj(response, "purch_shops_moredata", Boolean.class, false);
        JSONArray profiles = (JSONArray) util.getShitFromJsonObj(response, "purch_shops", JSONArray.class, null);
        if (profiles == null) return;

        try {
            l = fragmentPurchase.this.getAdapter().getList();
            int n = profiles.length();
            for (int i = 0; i < n; i++) {
                Map<String, Object> item = new HashMap<String, Object>();
                JSONObject jobj = (JSONObject) profiles.get(i);

                String locationStr = (String) util.getShitFromJsonObj(jobj, "addr", String.class, null);
                String nameStr = (String) util.getShitFromJsonObj(jobj, "nn", String.class, null);
                String tokenStr = (String) util.getShitFromJsonObj(jobj, "ut", String.class, null);

                item.put(KEY_LOCATION, locationStr);
                item.put(KEY_NAME, nameStr);
                item.put(KEY_ID, tokenStr);

                l.add(item);
            }
            fragmentPurchase.this.getAdapter().setList(l);
            m_lastShops_off = fragmentPurchase.this.getAdapter().getList().size();
            fragmentPurchase.this.getAdapter().setMoredata(moredata);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onRequestTimeout(controller.pakkage pak) {

    }

    @Override
    protected void onRequestRefused(controller.pakkage pak) {

    }

    @Override
    protected void onError(controller.pakkage pak) {
    }

    /**
     * Clears the adapter list and rebuilds it from the cached shops, reading fields under
     * "u_str/". The list is sorted by distance when a fix exists, and more-data is off; when the
     * cache returns null, the list is left as it was, but the form still becomes visible.
     */
    private void getShopsLast() {
        List<Map<String, Object>> listOut = null;
        setProgressState(progressState.SUCCESS);
        JSONArray shops = ListProvider.getShops();
        m_rootPricePicker.setVisibility(View.VISIBLE);

        if (shops == null) return;

        try {
            List<Map<String,Object>> list = getAdapter().getList();
            list.clear();
            int n = shops.length();
            for (int i=0; i<n; i++) {
                Map<String, Object> item = new HashMap<String, Object>();
                JSONObject jobj = (JSONObject) shops.get(i);
                item.put(KEY_LOCATION, util.getShitFromJsonObj(jobj, "u_str/addr", String.class, null));
                item.put(KEY_GEO, util.getShitFromJsonObj(jobj, "u_str/geo", JSONObject.class, null));
                item.put(KEY_NAME, util.getShitFromJsonObj(jobj, "u_str/nn", String.class, null));
                item.put(KEY_ID, util.getShitFromJsonObj(jobj, "u_str/ut", String.class, null));
                list.add(item);
            }
            listOut = list;
            if (isOnLocation()) {
                listOut = sortShops(list);
            }
            getAdapter().setList(listOut);
            m_lastShops_off = fragmentPurchase.this.getAdapter().getList().size();
            fragmentPurchase.this.getAdapter().setMoredata(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isStrEmpty(String str){
        return (str == null || str.length() <= 0);
    }

    /**
     * True only when both position strings are non-null and non-empty, which also guarantees that
     * sortShops has text to parse.
     */
    private boolean isOnLocation() {
        return (!isStrEmpty(m_position_LAT) && !isStrEmpty(m_position_LNG));
    }

    /**
     * Shops without a two-element coordinate array get a distance of 0 and so sort first;
     * Collections.sort is stable, so equal distances keep cache order. An empty input gives an
     * empty list.
     */
    private List<Map<String, Object>> sortShops(List<Map<String, Object>> listInOut) {
        ArrayList<compareObject> list = new ArrayList<compareObject>();

        double currentPositionLat = Double.parseDouble(m_position_LAT);
        double currentPositionLon = Double.parseDouble(m_position_LNG);

        if(!listInOut.isEmpty()) {
            int n = listInOut.size();
            for (int i=0; i<n; i++) {
                double dist = 0;
                Map<String, Object> map = listInOut.get(i);
                JSONObject geo = util.getShitFromMap(map, fragmentPurchase.this.KEY_GEO, null);
                JSONArray jarr = (JSONArray) util.getShitFromJsonObj(geo, "coordinates", JSONArray.class, null);
                if ((jarr != null) && (jarr.length() == 2)) {
                    // coordinates are stored as [lng, lat]
                    double lat = jarr.optDouble(1);
                    double lng = jarr.optDouble(0);
                    dist = fragmentPurchase.this.getDistance(lat, lng, currentPositionLat, currentPositionLon);
                }
                compareObject comparer = new compareObject();
                comparer.dist = dist;
                comparer.map = map;
                list.add(comparer);
            }
            Collections.sort(list, new Comparator<compareObject>(){
                @Override
                public int compare(compareObject arg0, compareObject arg1) {
                    return Double.compare(arg0.dist, arg1.dist);
                }
            });
        }

        int n = list.size();
        List<Map<String, Object>> listOut = new ArrayList<Map<String, Object>>();
        for (int i=0; i<n; i++) {
            listOut.add(list.get(i).map);
        }
        return listOut;
    }

    /**
     * Pairs a row map with its distance so the rows can be sorted by distance.
     */
    private class compareObject {
        public Map<String, Object> map;
        public double dist;
    }

    // Haversine distance in km; degrees are converted to radians with pi taken as 3.14
    private double getDistance(Double lat1, Double lng1, Double lat2, Double lng2) {
        if (lat1 != null && lng1 != null && lng2 != null && lat2 != null){
            double latDistance = (lat1 - lat2) * 0.017444444444444446;
            double lonDistance = (lng1 - lng2) * 0.017444444444444446;
            double a = Math.pow(Math.sin(latDistance / 2), 2) + Math.cos(lat1 * 0.017444444444444446) * Math.cos(lat2 * 0.017444444444444446) * Math.pow(Math.sin(lonDistance / 2), 2);
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
            return 6376.5 * c;
        }
        return 0;
    }

    /**
     * Sets the title, then consumes the activity bundle once: a bundle with the matching ID
     * supplies a picker shop and sets the remote-shop mode, and the bundle is cleared in every
     * case. Missing coordinates read as 0.0, which later means no location.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isAdded()) {
            Bundle bundle = m_act.getBundle();
            m_act.setAppTitle(R.string.titleShops);
            if (bundle != null) {
                if (bundle.getInt("ID") == KEY_BUNDLE) {
                    m_shopID = bundle.getString(KEY_ID);
                    m_shopName = bundle.getString(KEY_NAME);
                    m_shopAddress = bundle.getString(KEY_ADDRESS);
                    m_shop_LAT = bundle.getDouble(KEY_LAT);
                    m_shop_LNG = bundle.getDouble(KEY_LNG);
                    m_tvShop.setText(m_shopName);
                    m_tvShop.setTextColor(Color.BLACK);
                    m_isChoosedShop = true;
                    m_isLocalShop = false;
                }
                m_act.setBundle(null);
            }
        }
    }

    /**
     * Recomputes the total from the current price text and the new quantity text.
     */
    private class valueWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            String x = m_priceEditText.getText().toString();
            String y = s.toString();

            setTotal(x, y);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    /**
     * Attached only in list mode, so m_valueEditText is present whenever this runs.
     */
    private class priceWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable arg) {
            String y = m_valueEditText.getText().toString();
            String x = arg.toString();

            setTotal(x, y);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }
}
