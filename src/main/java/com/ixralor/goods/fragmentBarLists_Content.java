/*
 * Shows the items of one shopping list in a list view where each row is a three-page horizontal
 * pager. Swiping to the left page buys or un-buys the item, the middle page shows it, and the
 * right page offers edit and remove. initViews reads the items from ListProvider as a JSONArray,
 * initData turns them into row maps and adapterOnBindView draws them; every change is written back
 * through ListProvider.putObject, after which the whole list is rebuilt by initViews. A header
 * switcher picks category order or name order, and a footer offers buy-all, cancel-all and, when
 * the list tracks prices, a total for bought items. Icons load on demand through dataContainer
 * tokens whose lock stops repeat requests until onRequestCompleted delivers the bitmap, and
 * onResume/onPause register and unregister the fragment with ListProvider.
 */
package com.ixralor.goods;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixralor.goods.listsprovider.ListProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fragmentBarLists_Content extends fragmentList implements interfaces.syncUpdate {
    /**
     * Keys of the per-row maps built in initData and read back in binding and in the click
     * handlers; KEY_JSON holds the item's own JSONObject, so edits made to it are what get written
     * back to ListProvider.
     */
    private static final String KEY_PTOKEN = "key_ptoken";
    private static final String KEY_EAN = "key_ean";
    private static final String KEY_HEADER = "key_header";
    private static final String KEY_NAME = "key_name";
    private static final String KEY_PRICE = "key_price";
    private static final String KEY_HEADER_SHOW = "key_header_show";
    private static final String KEY_INDEX = "key_index";
    private static final String KEY_JSON = "key_json";
    private static final String KEY_ID = "key_id";
    private static final String KEY_SUBTYPE = "key_subtype";
    private static final String KEY_DESC = "key_desc";
    private static final String KEY_CNT = "key_cnt";
    private static final String KEY_TCNT = "key_tcnt";
    private static final String KEY_ST = "key_st";
    private static final String KEY_SWIPE_STATE = "KEY_SWIPE_STATE";

    /**
     * Values stored under KEY_SWIPE_STATE: 0 keeps the row on its middle page, 1 reopens the
     * right-hand menu page when the row is bound again.
     */
    private static final int SWIPE_CLOSED = 0;
    private static final int SWIPE_OPENED = 1;

    /**
     * The list document; initViews reads its title, id and add_price flag from its "lh" object,
     * and it is kept as a string across instance-state saves.
     */
    private JSONObject m_jObject = null;
    private String m_title = null;

    /**
     * The switcher's view ids double as the sort-mode values, so SwitcherListener can switch on
     * the clicked view's id and adapterOnBindView on SWITCHER_STATE with the same case labels.
     */
    private final int SWITCHER_CATEGORY = R.id.tv_slider_left;
    private final int SWITCHER_LIST = R.id.tv_slider_rigth;
    /**
     * These match the item's "st" field: 0 means not yet bought, 1 means bought.
     */
    private final int STATE_CANCEL = 0;
    private final int STATE_BUY = 1;
    private int SWITCHER_STATE = SWITCHER_CATEGORY;
    /**
     * Adapter index of the row whose menu page was opened last; it starts at 0 and only
     * updateSwipeState moves it.
     */
    private int CURRENT_SWIPE = 0;

    private TextView m_switcher_byCategory = null;
    private TextView m_switcher_byList = null;

    private SwipeClicker mSwipeClicker = new SwipeClicker();

    private SwitcherListener m_swListener = new SwitcherListener();
    private UnLockTask m_task;

    /**
     * Id of the shown list, read from "lh/id" on each initViews; used to load rows, to open the
     * search screen and for ListProvider's visible-fragment registration.
     */
    private String m_idl = null;
    /**
     * Copy of "lh/add_price"; when true, buying opens the purchase screen instead of animating the
     * row away.
     */
    private boolean addPrice = false;
    // footer will be shown only if list size > 0
    private View footerRoot = null;
    // total price
    private TextView tvTotalPrice = null;
    /**
     * Currency of the last item in a load whose price had a non-empty "v"; it is appended to the
     * footer total.
     */
    private String currency = null;
    /**
     * Sum of count times price over bought items, reset at the start of each initData and rescaled
     * for display by setPriceView.
     */
    private double totalPrice = 0;

    /**
     * The no-argument form leaves m_jObject null; restoreState fills it in from saved state.
     */
    public fragmentBarLists_Content() {
        this(null);
    }

    public fragmentBarLists_Content(JSONObject jObject) {
        // Passes the row layout and the ids of the row's sub-views; those ids match the cases
        // handled in adapterOnBindView and the pager set up in adapterOnSubViewCreated.
        super(AppGoods.analyticsScreenName.LISTS_ADDITIONAL, null, R.layout.bl_content_item, null, new int[]{R.id.pager, R.id.page_two, R.id.page_one, R.id.page_zerro, R.id.page_two_sub1, R.id.page_two_sub2, R.id.tv_head, R.id.iv, R.id.tv_name, R.id.tv_price, R.id.tvSub_zerro, R.id.tvSub_zerro, R.id.tv_desc, R.id.tv_cnt}, 2, viewtype.LIST);
        m_jObject = jObject;
    }

    /**
     * Key under which the list JSON is kept as a string across recreation.
     */
    private final String BUNDLE_BLC_JSON = "BUNDLE_BLC_JSON";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is written when no list was given, so restoreState then finds no key and
        // m_jObject stays null.
        if (m_jObject != null) {
            outState.putString(BUNDLE_BLC_JSON, m_jObject.toString());
        }
    }

    /**
     * restore state if needed
     *
     * @param savedInstanceState
     */
    private void restoreState(Bundle savedInstanceState) {
        // Runs from onInitState; a string that fails to parse is logged and leaves m_jObject
        // unchanged.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(BUNDLE_BLC_JSON)) {
                try {
                    m_jObject = new JSONObject(savedInstanceState.getString(BUNDLE_BLC_JSON));
                } catch (JSONException e) {
                    logger.test(e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * update selected item in ListProvider
     *
     * @param map
     */
    private void updateItem(Map<String, Object> map, boolean isBuy) {
        // Changes the row's own JSON in place: "st" from isBuy, "u" to a fresh timestamp and
        // "modified" to 1, then sends it to ListProvider as a one-element array. The adapter list
        // is then cleared and initViews rebuilds every row from ListProvider, so headers, order
        // and total reflect the new state.
        JSONObject jo = (JSONObject) map.get(KEY_JSON);
        try {
            if (isBuy) {
                jo.put("st", 1);
            } else {
                jo.put("st", 0);
            }
            jo.put("u", ListProvider.getTimeStamp());
            jo.put("modified", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray ja = new JSONArray();
        ja.put(jo);
        ListProvider.putObject(ja);
        getAdapter().getList().clear();
        getAdapter().notifyDataSetChanged();
        initViews();
    }

    /**
     * buy item; opens the purchase screen if the list tracks prices
     */
    private void buyItem(Swipe pager, Map<String, Object> map, View v) {
        // With prices tracked, the item is marked bought and stored at once, then the purchase
        // screen opens with the same JSON; the rows here are not rebuilt at this point. Without
        // prices the row slides out and updateItem stores the change once the animation ends.
        if (addPrice) {
            JSONObject jo = (JSONObject) map.get(KEY_JSON);
            JSONArray ja = new JSONArray();
            try {
                jo.put("st", 1);
                jo.put("u", ListProvider.getTimeStamp());
                jo.put("modified", 1);
                ja.put(jo);
                ListProvider.putObject(ja);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            fragmentPurchase frag = new fragmentPurchase(jo);
            m_act.showFragment(frag);
        } else {
            purchaseAnimation(pager, map, v, true);
        }
    }

    /**
     * animate the row out, then update the purchase state of the item
     *
     * @param pager
     * @param map
     * @param view
     */
    private void purchaseAnimation(final Swipe pager, final Map<String, Object> map, View view, final boolean isPurchase) {
        // Slides the given view out over 500 ms. After that same delay the pager returns to its
        // middle page and updateItem stores the state and reloads the list, so the reload and
        // rebinding start only once the slide has finished.
        Animation slide = AnimationUtils.loadAnimation(m_act, android.R.anim.slide_out_right);
        slide.setDuration(500);
        view.startAnimation(slide);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(1, true);
                updateItem(map, isPurchase);
            }
        }, slide.getDuration());
    }

    /**
     * cancel item without fragment purchase
     */
    private void cancelItem(Swipe pager, Map<String, Object> map, View v) {
        // Same path as a buy without prices, with isPurchase false so that "st" becomes 0.
        purchaseAnimation(pager, map, v, false);
    }

    private void removeItem(Map<String, Object> map, View view) throws JSONException {
        // Marks the item deleted ("d" true) with a fresh timestamp and sends it to ListProvider,
        // then moves the header flag in the adapter list and animates the row away. Nothing
        // happens when the row map carries no JSON.
        JSONObject jo = util.getShitFromMap(map, KEY_JSON, null);
        if (jo != null) {
            jo.put("d", true);
            jo.put("u", ListProvider.getTimeStamp());
            jo.put("modified", 1);
            JSONArray ja = new JSONArray();
            ja.put(jo);
            ListProvider.putObject(ja);
            List<Map<String, Object>> list = getAdapter().getList();
            int length = list.size() - 1;
            int index = list.indexOf(map);
            // If the removed row carries the category header and is not the last row, the header
            // passes to the next row when that row has none. Example: for rows [A with header, A],
            // removing the first sets the header on the second.
            if (util.getShitFromMap(map, KEY_HEADER_SHOW, true) && (index < length)) {
                Map<String, Object> mapNext = list.get(index + 1);

                // we have others items in this category - mark next item as header item
                if (!util.getShitFromMap(mapNext, KEY_HEADER_SHOW, true)) {
                    mapNext.put(KEY_HEADER_SHOW, true);
                    getAdapter().getList().set(index + 1, mapNext);
                }
            }
            // close swipe menu
            closeSwipe(view);
            removeAnimation(map, view);
        }
    }

    /**
     * remove item row after animation;
     */
    private void removeAnimation(final Map<String, Object> map, View view) {
        // Animates the row around the tapped menu item (the view's grandparent) for 300 ms. It
        // then drops the map from the adapter and rebuilds the rows from ListProvider with
        // initViews.
        Animation slide = AnimationUtils.loadAnimation(m_act, android.R.anim.slide_out_right);
        slide.setDuration(300);
        ((View) view.getParent().getParent()).startAnimation(slide);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getAdapter().getList().remove(map);
                getAdapter().notifyDataSetChanged();
                initViews();
            }
        }, slide.getDuration());
    }

    /**
     * show more info
     *
     * @param map
     */
    private void aboutItem(Map<String, Object> map) {
        // Items of subtype "g" or "e" open the goods screen for the id; any other subtype, or none
        // at all, opens the tag screen with the PROIZ attribute type.
        String type = util.getShitFromMap(map, KEY_SUBTYPE, null);
        String id = util.getShitFromMap(map, KEY_ID, null);
        if (type != null) {
            // the product with unique code
            if (type.equals("g") || type.equals("e")) {
                FragmentGoods frg = new FragmentGoods(id);
                m_act.showFragment(frg);
            } else {
                // the product without unique code
                fragmentTags frg = new fragmentTags(id, protocol.attrType.PROIZ);
                m_act.showFragment(frg);
            }
        } else {
            // type is missed - try to show item
            fragmentTags frg = new fragmentTags(id, protocol.attrType.PROIZ);
            m_act.showFragment(frg);
        }
    }

    private void closeSwipe(View view) {
        // Climbs the ancestors of view until one contains a pager and moves that pager to its
        // middle page, which closes either side page; view itself is not searched.
        View parent = (View) view.getParent();
        ViewPager pager = (ViewPager) parent.findViewById(R.id.pager);
        if (pager != null) {
            pager.setCurrentItem(1);
        } else {
            closeSwipe(parent);
        }
    }

    /**
     * get a view that displays the data at the specified position in the data set
     * if the item us onscreen return the item's view, otherwise return a newly
     * inflated view
     *
     * @param position wanted
     * @param listView where search
     * @return the view at the specified position or null.
     */
    public View getViewByPosition(int position, ListView listView) {
        // The visible range spans the attached children, e.g. with first visible position 4 and 6
        // children the last one is 9.
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (position < firstListItemPosition || position > lastListItemPosition) {
            // Off screen, the adapter builds a new view for the position that is not attached to
            // the list.
            return listView.getAdapter().getView(position, null, listView);
        } else {
            final int childIndex = position - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }
    /**
     * create viewpager inside a list
     */
    @Override
    protected void adapterOnSubViewCreated(View view, int id) {
        // Only the pager sub-view is set up. Its three pages are already children of the pager in
        // the row layout, so instantiateItem just finds them by id and destroyItem never removes
        // them.
        if (view.getId() == R.id.pager) {
            final Swipe pager = (Swipe) view;
            // initialize viewpager
            pager.setAdapter(new PagerAdapter() {
                @Override
                public Object instantiateItem(View container, int position) {
                    // Page 0 is the buy/cancel page, 1 the row content and 2 the edit/remove menu;
                    // a position outside 0–2 keeps id 0.
                    int id = 0;
                    switch (position) {
                        case 0:
                            id = R.id.page_zerro;
                            break;
                        case 1:
                            id = R.id.page_one;
                            break;
                        case 2:
                            id = R.id.page_two;
                            break;
                    }
                    return pager.findViewById(id);
                }

                @Override
                public void destroyItem(View container, int pos, Object obj) {
                    // do nothing
                }

                @Override
                public boolean isViewFromObject(View arg0, Object arg1) {
                    return arg0 == (View) arg1;
                }

                @Override
                public int getCount() {
                    return 3;
                }

                @Override
                public float getPageWidth(int position) {
                    // The side pages take 80% of the pager width, so while one is open a fifth of
                    // the middle page stays in view.
                    if (position != 1) {
                        return .8f;
                    } else {
                        return 1f;
                    }
                }
            });
            // set default page
            pager.setCurrentItem(1);
            // stop refresh by pull we we are on touch
            // touch events we make possible to other listeners
            pager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Pull-to-refresh is switched off while the pager is touched, so a horizontal
                    // swipe is not taken as a refresh. It is switched back on at ACTION_UP or
                    // ACTION_CANCEL. Returning false lets the pager still handle the event.
                    m_swipeRefreshLayout.setEnabled(false);
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // restore refresh action
                        m_swipeRefreshLayout.setEnabled(true);
                    }
                    return false;
                }
            });
        }
    }

    private void updateItemState(Swipe pager, int position) {
        // Runs when the buy/cancel page is reached. An "st" of 0 buys the item and any other value
        // cancels it; the pager itself is the view animated out.
        Map<String, Object> map = getAdapter().getList().get(position);
        int pos = util.getShitFromMap(map, KEY_ST, 0);
        // select pagview item depending to current state of item
        if (pos == STATE_CANCEL) {
            // we making item in purchase
            buyItem(pager, map, pager);
        } else {
            // item is already purchased
            cancelItem(pager, map, pager);
        }
    }

    private void addCross() {
        // Builds the action-bar icon. Tapping it opens the search screen for the current list if
        // ListProvider still reports m_idl as valid; otherwise it shows a toast and leaves this
        // screen.
        TextView tv = new TextView(m_act);
        tv.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
        tv.setTextSize(22);
        tv.setText(R.string.icon_cross);
        tv.setPadding(5, 2, 20, 2);
        tv.setTextColor(Color.WHITE);
        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setTextColor(Color.WHITE);
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (m_idl != null) {
                    if (m_idl != null) {
                        if (ListProvider.isValidList(m_idl)) {
                            fragmentBarLists_search frag = new fragmentBarLists_search(m_idl);
                            m_act.showFragment(frag);
                        } else {
                            // not valid list - show allert
                            util.showToast_Custom(m_act, m_act.getString(R.string.shAllertListRemoved), R.string.icon_unhappy);
                            m_act.onBackPressed();
                        }
                    }
                }
            }
        });
        m_act.setABRightView(tv);
    }

    @Override
    public void onResume() {
        // Rebuilds the action-bar icon and reloads the rows each time the fragment returns, then
        // registers it with ListProvider. getContent runs first, so m_idl already holds the id
        // read from the list document when it is passed along.
        super.onResume();
        if (isAdded()) {
            addCross();
            getContent();
        }
        ListProvider.setReferenceToVisibleFragment(this, m_idl);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the fragment from ListProvider and cancels a running UnLockTask, so its
        // result does not reload a paused screen.
        ListProvider.setReferenceToVisibleFragment(null, null);
        if (m_task != null) {
            m_task.cancel(true);
        }
    }

    private void initViews() {
        if (isAdded()) {
            // Reads the title, id and price flag anew on each call, then feeds either the
            // category-ordered or the name-ordered array for m_idl to initData. It does nothing
            // while the fragment is not attached.
            m_title = (String) util.getShitFromJsonObj(m_jObject, "lh/n", String.class, null);
            m_act.setAppTitleDefaultCase(m_title);
            m_idl = (String) util.getShitFromJsonObj(m_jObject, "lh/id", String.class, null);
            addPrice = (Boolean) util.getShitFromJsonObj(m_jObject, "lh/add_price", Boolean.class, false);
            switch (SWITCHER_STATE) {
                case SWITCHER_CATEGORY:
                    initData(ListProvider.getLBArray(m_idl));
                    break;
                case SWITCHER_LIST:
                    initData(ListProvider.getLBArray_sortedByName(m_idl));
                    break;
            }
            setProgressState(progressState.SUCCESS);
        }
    }

    private void initData(JSONArray array_tmp) {
        // The total restarts here, so each rebuild sums only the current load; when array_tmp is
        // null only the footer visibility is updated.
        totalPrice = 0;
        getAdapter().getList().clear();
        if (array_tmp != null && isAdded()) {
            int total = array_tmp.length();
            String category = null;
            List<Map<String, Object>> list = getAdapter().getList();
            // flag indicates that first header item should be shown
            boolean firstHeaderShown = false;
            for (int i = 0; i < total; i++) {
                int textRes;
                boolean header_show;
                int listLen = list.size();
                JSONObject jo = array_tmp.optJSONObject(i);
                String name = (String) util.getShitFromJsonObj(jo, "obj/n", String.class, null);
                // Each row gets its own icon token holding the item's "obj/ptoken" JSON and the
                // number listLen + 1, one past the row's index; onRequestCompleted later uses that
                // number to find the row on screen.
                dataContainer ptoken = new dataContainer()
                        .setKey1((JSONObject) util.getShitFromJsonObj(jo, "obj/ptoken", JSONObject.class, null))
                        .setI(listLen + 1).setKey0(KEY_PTOKEN);
                String id = (String) util.getShitFromJsonObj(jo, "obj/id", String.class, null);
                String subtype = (String) util.getShitFromJsonObj(jo, "obj/t", String.class, null);
                String desc = (String) util.getShitFromJsonObj(jo, "desc", String.class, null);
                String cnt = (String) util.getShitFromJsonObj(jo, "cnt", String.class, null);
                // "techcnt" is a count in thousandths, defaulting to 1000: 1500 becomes 1.5 and
                // the default becomes 1.0.
                int tcnt = (Integer) util.getShitFromJsonObj(jo, "techcnt", Integer.class, 1000);
                double techcnt = tcnt / 1000.0f;
                int st = (Integer) util.getShitFromJsonObj(jo, "st", Integer.class, 0);
                // get price witch is in current lidt or is a result of purchase(in case if item was purchased, but list is not updated)
                JSONObject jPrice;

                // The list's own price wins; a price recorded by a purchase ("obj/pur/pr") is the
                // fallback.
                jPrice = util.getJsonFromJsonObj(jo, "obj/pr", null);
                if (jPrice == null) {
                    jPrice = util.getJsonFromJsonObj(jo, "obj/pur/pr", null);
                }
                String price = converter.priceFromString(jPrice, true);

                String category_new = (String) util.getShitFromJsonObj(jo, "lg_name", String.class, null);
                // check if null
                if (category_new == null) {
                    category_new = m_act.getString(R.string.blistsOther);
                }
                // currency follows the last non-empty "v" seen, across bought and unbought items
                // alike.
                String currency_tmp = (String) util.getShitFromJsonObj(jPrice, "v", String.class, null);
                if (util.isStrNotEmpty(currency_tmp)) {
                    currency = currency_tmp;
                }

                // Only bought items add to the total, as count times price "c"; an integer "c"
                // takes precedence over a double one. Example: techcnt 1.5 with c 200 adds 300.
                // Items with no currency or with no readable "c" (-1) add nothing.
                if (st == 1) {
                    int cv = (Integer) util.getShitFromJsonObj(jPrice, "c", Integer.class, -1);
                    double cd = (Double) util.getShitFromJsonObj(jPrice, "c", Double.class, -1.0);

                    if (cv != -1) {
                        cd = (double) Math.round(cv);
                    }

                    if (currency_tmp != null && cd != -1.0d) {
                        totalPrice += techcnt * cd;
                    }
                }

                // An unbought item shows a header whenever its category differs from the previous
                // unbought item's, e.g. categories A, A, B give true, false, true; only unbought
                // items move `category`. Among bought items only the first gets a header, which
                // binding draws with empty text as a divider.
                if (st == 0) {
                    if (category == null || (!category.equals(category_new))) {
                        category = category_new;
                        header_show = true;
                    } else {
                        header_show = false;
                    }
                } else {
                    if (!firstHeaderShown) {
                        firstHeaderShown = true;
                        header_show = true;
                    } else {
                        header_show = false;
                    }
                }

                textRes = 0;
                Map<String, Object> map = new HashMap<>();
                // there is no product name
                boolean isEan = true;
                if (name == null) {
                    name = (String) util.getShitFromJsonObj(jo, "obj/ean", String.class, null);
                    if (name != null) {
                        name = "EAN: " + name;
                        isEan = false;
                    }
                }
                if (subtype != null && subtype.equals("s")) {
                    isEan = false;
                }

                map.put(KEY_EAN, isEan);
                // Every row starts with its swipe menu closed.
                map.put(KEY_SWIPE_STATE, textRes);
                map.put(KEY_HEADER, category_new);
                map.put(KEY_NAME, name);
                map.put(KEY_PRICE, price);
                map.put(KEY_PTOKEN, ptoken);
                map.put(KEY_HEADER_SHOW, header_show);
                map.put(KEY_INDEX, i);
                map.put(KEY_JSON, jo);
                map.put(KEY_ID, id);
                map.put(KEY_SUBTYPE, subtype);
                map.put(KEY_DESC, desc);
                map.put(KEY_CNT, cnt);
                map.put(KEY_TCNT, techcnt);
                map.put(KEY_ST, st);
                list.add(map);
            }
            // Once the rows are built, the adapter is told there is no more data to page in and
            // the refresh spinner is hidden before the total is drawn.
            getAdapter().setList(list);
            getAdapter().setMoredata(false);
            getAdapter().notifyDataSetChanged();
            // hide refresh bar
            hideSwipeRefreshBar();
            setPriceView();
        }
        // The footer is hidden for an empty list, which includes the case where array_tmp was
        // null.
        if (isAdded()) {
            // show footer only if list size > 0
            if (getAdapter().getList().isEmpty()) {
                footerRoot.setVisibility(View.GONE);
            } else {
                footerRoot.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setPriceView() {
        if (tvTotalPrice != null) {
            // Rescales the raw total by 1000 and keeps two decimals: 12345 becomes round(1234.5) =
            // 1235 and then 12.35, while 12000 becomes 12.0, whose trailing ".0" is cut to "12".
            // The currency is appended when known, and the field keeps the rescaled value until
            // the next initData resets it.
            totalPrice = Math.round(totalPrice / 10);
            totalPrice = totalPrice / 100;

            String stotalPrice = String.valueOf(totalPrice);
            if (stotalPrice != null && stotalPrice.length() > 0) {
                int len = stotalPrice.length();
                if (len > 2) {
                    if (stotalPrice.charAt(len - 1) == '0') {
                        if (stotalPrice.charAt(len - 2) == '.') {
                            stotalPrice = stotalPrice.substring(0, len - 2);
                        }
                    }
                }
            } else {
                stotalPrice = "0";
            }
            stotalPrice = util.isStrNotEmpty(currency) ? stotalPrice + " " + currency : stotalPrice;
            tvTotalPrice.setText(stotalPrice);
        }
    }

    @Override
    protected View setHeaderView() {
        // Inflates the sort switcher and routes both of its tabs to the shared SwitcherListener.
        LayoutInflater inflater = (LayoutInflater) m_act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.list_switcher_item, null);
        m_switcher_byCategory = (TextView) root.findViewById(R.id.tv_slider_left);
        m_switcher_byCategory.setOnClickListener(m_swListener);
        m_switcher_byList = (TextView) root.findViewById(R.id.tv_slider_rigth);
        m_switcher_byList.setOnClickListener(m_swListener);
        return root;
    }

    @Override
    protected View setFooterView() {
        LayoutInflater inflater = (LayoutInflater) m_act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // footerRoot is kept so initData can hide the footer for an empty list. The left tab asks
        // to buy all items and the right one to cancel all, each through a confirmation dialog.
        footerRoot = inflater.inflate(R.layout.bl_summary, null);

        TextView tvBuyAll = (TextView) footerRoot.findViewById(R.id.tv_slider_left);
        TextView tvBuyClear = (TextView) footerRoot.findViewById(R.id.tv_slider_rigth);
        tvTotalPrice = (TextView) footerRoot.findViewById(R.id.tv_total_price);

        tvBuyClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(false);
            }
        });

        tvBuyAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(true);
            }
        });

        // if no price for total - hide price view
        boolean addPrice = (Boolean) util.getShitFromJsonObj(m_jObject, "lh/add_price", Boolean.class, false);
        if (!addPrice) {
            footerRoot.findViewById(R.id.ll_summary).setVisibility(View.GONE);
        }

        return footerRoot;
    }

    private void showDialog(final boolean isBuy) {
        // Confirms a bulk change; only the positive button calls updateAll, and the negative one
        // just closes the dialog.
        String message = isBuy ? m_act.getString(R.string.blistsBuyAll) : m_act.getString(R.string.blistsCancelAll);
        AlertDialog.Builder builder = new AlertDialog
                .Builder(m_act)
                .setMessage(message)
                .setPositiveButton(m_act.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateAll(isBuy);
                    }
                })
                .setNegativeButton(m_act.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updateAll(boolean isBuy) {
        // Gathers every row whose "st" differs from the target state and marks it with the target
        // "st", a fresh timestamp and "modified", then sends all of them to ListProvider as one
        // array. If no row needed a change, nothing is stored and the list is not reloaded. A
        // JSONException stops the gathering, but rows already collected are still stored.
        JSONArray ja = new JSONArray();
        List<Map<String, Object>> list = getAdapter().getList();
        if (list != null) {
            try {
                final int size = list.size();
                Map<String, Object> map;
                int stateNew = isBuy ? STATE_BUY : STATE_CANCEL;
                for (int i = 0; i < size; i++) {
                    map = list.get(i);
                    int state = util.getShitFromMap(map, KEY_ST, 0);
                    if (state != stateNew) {
                        JSONObject jo = (JSONObject) map.get(KEY_JSON);
                        jo.put("u", ListProvider.getTimeStamp());
                        jo.put("modified", 1);
                        if (isBuy) {
                            jo.put("st", 1);
                        } else {
                            jo.put("st", 0);
                        }
                        ja.put(jo);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (ja.length() > 0) {
            ListProvider.putObject(ja);
            getAdapter().getList().clear();
            getAdapter().notifyDataSetChanged();
            initViews();
        }
    }

    @Override
    protected boolean adapterOnBindView(View view, Object data, Map<String, Object> map, int columnIndex, int viewIndex, final int position) {
        // Called per sub-view of a row: it reads the row's values once and then switches on the
        // view id. The header is upper-cased with Locale.ROOT, so it does not depend on the device
        // language. KEY_HEADER always holds a string because initData falls back to blistsOther.
        AppGoods.getPerfLogger().start("prepare", "barListsContent.bindView");
        dataContainer ptoken = util.getShitFromMap(map, KEY_PTOKEN, null);
        Bitmap bitmap = null;
        if (ptoken != null) {
            bitmap = (Bitmap) ptoken.getData();
        }

        String name = util.getShitFromMap(map, KEY_NAME, null);
        String price = util.getShitFromMap(map, KEY_PRICE, null);
        // declare data
        final boolean headerShow = util.getShitFromMap(map, KEY_HEADER_SHOW, true);
        final String headerName = ((String) util.getShitFromMap(map, KEY_HEADER, null)).toUpperCase(Locale.ROOT);
        final imageViewLoadable iv = view instanceof imageViewLoadable ? (imageViewLoadable) view : null;
        final TextView tv = view instanceof TextView ? (TextView) view : null;

        int id = view.getId();
        final String desc = util.getShitFromMap(map, KEY_DESC, null);
        final String cnt = util.getShitFromMap(map, KEY_CNT, null);
        double tcnt = util.getShitFromMap(map, KEY_TCNT, 1.0d);
        final int stView = util.getShitFromMap(map, KEY_SWIPE_STATE, 0);
        int state = util.getShitFromMap(map, KEY_ST, 0);

        // Bought rows draw an empty header, so the bought block sits under a blank divider instead
        // of a category name.
        String headerNameT = headerName;
        if (state == 1) {
            headerNameT = "";
        }
        AppGoods.getPerfLogger().stop("prepare", "barListsContent.bindView");
        switch (id) {
            case R.id.pager:
                AppGoods.getPerfLogger().start("pager", "barListsContent.bindView");
                final Swipe pager = (Swipe) view;
                // pager page listener to switch page position
                final Map<String, Object> finalMap = map;
                // A new page listener is set on each bind so it captures this row's map and
                // position. Reaching page 0 buys or cancels the item, page 2 records the menu as
                // open and page 1 records it as closed.
                pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int arg0) {
                        AppGoods.getPerfLogger().start("onPageSelected", "fragmentBarLists_content");
                        // buy or cancel item
                        if (arg0 == 0) {
                            updateItemState(pager, position);
                        }
                        // swipe menu opened
                        else if (arg0 == 2) {
                            updateSwipeState(finalMap);
                        } else if (arg0 == 1) {
                            setClosedSwipeState(finalMap);
                        }
                        AppGoods.getPerfLogger().stop("onPageSelected", "fragmentBarLists_content");
                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                    }
                });
                // Restores the stored page, so a recycled row view shows the menu open only for
                // the row that opened it.
                if (stView == SWIPE_CLOSED) {
                    pager.setCurrentItem(1);
                } else {
                    pager.setCurrentItem(2);
                }
                AppGoods.getPerfLogger().stop("pager", "barListsContent.bindView");
                break;
            case R.id.tv_head:
                AppGoods.getPerfLogger().start("tv_head", "barListsContent.bindView");
                // In category mode the header follows the flag from initData. In name mode
                // unbought rows never show a header, and only a bought row flagged by initData
                // shows the blank divider.
                switch (SWITCHER_STATE) {
                    case SWITCHER_CATEGORY:
                        if (headerShow) {
                            tv.setVisibility(View.VISIBLE);
                            tv.setText(headerNameT);
                        } else {
                            tv.setVisibility(View.GONE);
                        }
                        break;
                    case SWITCHER_LIST:
                        if (state == 0) {
                            tv.setVisibility(View.GONE);
                        } else {
                            if (headerShow) {
                                tv.setVisibility(View.VISIBLE);
                                tv.setText("");
                            } else {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        break;
                    default:
                        break;
                }
                AppGoods.getPerfLogger().stop("tv_head", "barListsContent.bindView");
                break;
            // load icon from web
            case R.id.iv:
                AppGoods.getPerfLogger().start("iv", "barListsContent.bindView");
                // The image and background are cleared first because row views are reused. A
                // cached bitmap is shown at once; otherwise, if the token is free and has ptoken
                // JSON, it is locked and the icon is requested. While the token stays locked the
                // view shows the loading colour, and a rebind issues no second request.
                iv.setImageBitmap(null);
                util.setBackground(iv, null);
                // image previously loaded to ptoken
                if (bitmap != null) {
                    iv.setImageBitmap(bitmap);
                    // load image
                } else if (ptoken != null) {
                    // image is loading
                    if (!ptoken.isLocked() && ptoken.getKey1() != null) {
                        ptoken.lock();
                        protocol.getIconFromPtoken(new controller.pakdep(m_act), (JSONObject) ptoken.getKey1(), getHdr(), 0, false, ptoken);
                    }
                    if (ptoken.isLocked()) {
                        iv.setBackgroundColor(getResources().getColor(R.color.iconLoading));
                    }
                }
                AppGoods.getPerfLogger().stop("iv", "barListsContent.bindView");
                break;
            case R.id.tv_desc:
                AppGoods.getPerfLogger().start("tv_desc", "barListsContent.bindView");
                // show product description
                if (desc != null) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(desc);
                } else {
                    tv.setVisibility(View.GONE);
                }
                AppGoods.getPerfLogger().stop("tv_desc", "barListsContent.bindView");
                break;
            // amount
            case R.id.tv_cnt:
                AppGoods.getPerfLogger().start("tv_cnt", "barListsContent.bindView");
                // For bought items the technical count is shown with two decimals in the default
                // locale unless it is exactly 1.0, e.g. 1.5 shows as 1.50. Unbought items show the
                // list's own "cnt" text when it is not empty.
                if (1 == state) {
                    // technical amount 1000
                    if (1.0d != tcnt) {
                        tv.setVisibility(View.VISIBLE);
                        tv.setText(String.format("%.2f", tcnt));
                    } else {
                        tv.setVisibility(View.GONE);
                    }
                } else if (util.isStrNotEmpty(cnt)) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(cnt);
                } else {
                    tv.setVisibility(View.GONE);
                }
                AppGoods.getPerfLogger().stop("tv_cnt", "barListsContent.bindView");
                break;
            case R.id.tv_name:
                AppGoods.getPerfLogger().start("tv_name", "barListsContent.bindView");
                // show stroke-through text for done items
                if (state == 0 || name == null) {
                    tv.setText(name);
                } else {
                    SpannableStringBuilder spanBuilder = new SpannableStringBuilder(name);
                    spanBuilder.setSpan(new StrikethroughSpan(), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv.setText(spanBuilder);
                }
                AppGoods.getPerfLogger().stop("tv_name", "barListsContent.bindView");
                break;
            case R.id.tv_price:
                AppGoods.getPerfLogger().start("tv_price", "barListsContent.bindView");
                if (price != null) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(price);
                } else {
                    tv.setVisibility(View.GONE);
                }
                AppGoods.getPerfLogger().stop("tv_price", "barListsContent.bindView");
                break;
            // set text Buy/Cancel to buttons
            case R.id.tvSub_zerro:
                AppGoods.getPerfLogger().start("tvSub_zerro", "barListsContent.bindView");
                // The buy/cancel page reads "buy" for unbought items and "cancel" for bought ones,
                // and page_zerro is coloured green or red to match.
                if (state == 0) {
                    tv.setText(R.string.flc_buy);
                } else {
                    tv.setText(R.string.flc_cancel);
                }
                AppGoods.getPerfLogger().stop("tvSub_zerro", "barListsContent.bindView");
                break;
            // left(Green) swipe menu
            case R.id.page_zerro:
                AppGoods.getPerfLogger().start("page_zerro", "barListsContent.bindView");
                if (state == 0) {
                    view.setBackgroundColor(getResources().getColor(R.color.appGreen));
                } else {
                    view.setBackgroundColor(getResources().getColor(R.color.appRed));
                }
                AppGoods.getPerfLogger().stop("page_zerro", "barListsContent.bindView");
                break;
            case R.id.page_two_sub1:
                AppGoods.getPerfLogger().start("page_two_sub1", "barListsContent.bindView");
                // Each of the two menu pages and the content page carries a TagContainer, stored
                // under the view's own id, with the row map and an action. SwipeClicker reads it
                // back the same way: page_two_sub1 edits, page_two_sub2 removes and page_one asks
                // for details.
                TagContainer container = new TagContainer();
                container.type = swipeType.EDIT;
                container.map = map;
                view.setTag(view.getId(), container);
                view.setOnClickListener(mSwipeClicker);
                AppGoods.getPerfLogger().stop("page_two_sub1", "barListsContent.bindView");
                break;
            case R.id.page_two_sub2:
                AppGoods.getPerfLogger().start("page_two_sub2", "barListsContent.bindView");
                container = new TagContainer();
                container.type = swipeType.REMOVE;
                container.map = map;
                view.setTag(view.getId(), container);
                view.setOnClickListener(mSwipeClicker);
                AppGoods.getPerfLogger().stop("page_two_sub2", "barListsContent.bindView");
                break;
            case R.id.page_one:
                AppGoods.getPerfLogger().start("page_one", "barListsContent.bindView");
                container = new TagContainer();
                container.type = swipeType.READ;
                container.map = map;
                view.setTag(view.getId(), container);
                view.setOnClickListener(mSwipeClicker);
                AppGoods.getPerfLogger().stop("page_one", "barListsContent.bindView");
                break;
            default:
        }
        return false;
    }

    /**
     * in this class the logo is saved by ref
     */
    @Override
    protected void adapterSetImageViewValue(ImageView iv, Object arg1) {
    }

    /**
     * is overriden
     */
    @Override
    protected boolean adapterSetViewValue(View view, Object arg1, String arg2) {
        return false;
    }

    @Override
    protected void adapterOnAfterGetView(int pos, View conView, adapterLoadOnDemand.viewHolder vh, ViewGroup arg3) {

    }

    /**
     * Actions carried by TagContainer; SwipeClicker's switch acts on REMOVE, EDIT and READ, and
     * other values fall through without action.
     */
    enum swipeType {
        REMOVE, EDIT, READ, BUY, CANCEL, OPEN
    }

    ;

    /**
     * Links a clicked page view to its row map and to the action it triggers.
     */
    private class TagContainer {
        Map<String, Object> map;
        swipeType type;
    }

    /**
     * Own implementation of click listener swipe menu items in the list
     */
    private class SwipeClicker implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Views without a TagContainer under their own id are ignored. REMOVE deletes the
            // item, and an exception there is printed while the row stays. EDIT closes the menu
            // and then opens the change screen for the item's JSON. READ opens details only when
            // KEY_EAN is true.
            Object tag = view.getTag(view.getId());
            if (tag != null && tag instanceof TagContainer) {
                TagContainer container = (TagContainer) tag;
                Map<String, Object> map = container.map;
                swipeType type = container.type;
                final boolean isInvalidName = util.getShitFromMap(map, KEY_EAN, false);
                switch (type) {
                    case REMOVE:
                        try {
                            removeItem(map, view);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case EDIT:
                        closeSwipe(view);
                        JSONObject jo = (JSONObject) map.get(KEY_JSON);
                        fragmentBarLists_Change fragment = new fragmentBarLists_Change(jo, false);
                        m_act.showFragment(fragment);
                        break;
                    case READ:
                        if (isInvalidName) {
                            aboutItem(map);
                        }
                        break;
                }
            }
        }

        ;
    }

    /**
     * class for list switcher(by category/by list)
     */
    private class SwitcherListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Gives the chosen tab the action-bar colour and the other black, stores the mode and
            // reloads from ListProvider in the new order; a click from any other id changes
            // nothing but still notifies the adapter.
            switch (v.getId()) {
                case SWITCHER_CATEGORY:
                    m_switcher_byCategory.setTextColor(m_act.getResources().getColor(R.color.appActionBar));
                    m_switcher_byList.setTextColor(Color.BLACK);
                    SWITCHER_STATE = SWITCHER_CATEGORY;
                    initViews();
                    break;
                case SWITCHER_LIST:
                    m_switcher_byList.setTextColor(m_act.getResources().getColor(R.color.appActionBar));
                    m_switcher_byCategory.setTextColor(Color.BLACK);
                    SWITCHER_STATE = SWITCHER_LIST;
                    initViews();
                    break;
                default:
            }
            getAdapter().notifyDataSetChanged();
        }
    }

    ;

    private void setClosedSwipeState(Map<String, Object> map) {
        // Sets the row's swipe state to closed and writes the map back at its current index.
        List<Map<String, Object>> list = getAdapter().getList();
        int pos = list.indexOf(map);
        map.put(KEY_SWIPE_STATE, 0);
        list.set(pos, map);
        getAdapter().setList(list);
    }

    /**
     * store each open swipe menu
     *
     * @param map
     */
    private void updateSwipeState(Map<String, Object> map) {
        // Marks the row as opened and, if another row was opened last and that index still exists,
        // closes that row both in its map and, when it is on screen, on its pager. Example: with
        // the menu open at row 2, opening row 5 sets row 2 to 0, moves its pager to page 1 and
        // sets CURRENT_SWIPE to 5.
        List<Map<String, Object>> list = getAdapter().getList();
        int pos = list.indexOf(map);
        int size = list.size();
        // set state opened for current swipe menu
        map.put(KEY_SWIPE_STATE, 1);
        // close last open swipe menu
        if (CURRENT_SWIPE != pos) {
            if (CURRENT_SWIPE < size) {
                Map<String, Object> map_from = list.get(CURRENT_SWIPE);
                map_from.put(KEY_SWIPE_STATE, 0);
                list.set(CURRENT_SWIPE, map_from);
                updateLastSwipe(CURRENT_SWIPE);
            }
        }
        // update item inside list
        list.set(pos, map);
        CURRENT_SWIPE = pos;
        getAdapter().setList(list);
    }

    /**
     * update last swipe
     */
    private void updateLastSwipe(int pos) {
        // Only a pager on screen is moved; off-screen rows take their page from the map when next
        // bound. The child read is pos - start + 1, so with first visible position 3 the row at
        // index 5 is child 3.
        int start = m_listView.getFirstVisiblePosition();
        int end = m_listView.getLastVisiblePosition();
        if (pos >= start && pos <= end) {
            View wrapper = m_listView.getChildAt(pos - start + 1);
            if (wrapper != null) {
                View view = wrapper.findViewById(R.id.pager);
                if (view != null) {
                    ((Swipe) view).setCurrentItem(1);
                }
            }
        }
    }

    @Override
    protected void onItemClick(AdapterView<?> arg0, View arg1, Map<String, Object> arg2, int position, long id) {

    }

    @Override
    protected void onCreateContextMenuExplicit(ContextMenu cm, Map<String, Object> map) {

    }

    @Override
    protected void onInitAdapter() {

    }

    @Override
    protected void onInitState(Bundle savedInstanceState) {
        // Restores the list JSON before anything else reads m_jObject.
        restoreState(savedInstanceState);
    }

    @Override
    protected View setNonScrollableHeaderView() {
        return null;
    }

    @Override
    protected boolean isScrollSwipeEnabled() {
        return true;
    }

    @Override
    protected void onStartRefreshing() {
    }

    private void getContent() {
        // Sets the list background, then rebuilds the rows through initViews.
        setGrayBackgroundToListView();
        initViews();
    }

    @Override
    public void onSaveState(Bundle outState) {
    }

    @Override
    protected void doGetExplicit() {

    }

    @Override
    protected void onRequestCompleted(final controller.pakkage pk) {
        // Handles only successful icon responses while attached. The token is unlocked at once and
        // the response is decoded by util.imageLoaderJson, whose callback stores the bitmap on the
        // token and puts it on the row if that row is visible.
        if (isAdded() && protocol.isActionEqual(pk, protocol.actions.ICON_GET) && protocol.isErrorCodeOk(pk)) {
            final dataContainer ptoken = (dataContainer) pk.getObj0();
            ptoken.unlock();
            interfaces.callback cb = new interfaces.callback() {
                @Override
                public void call(Object obj) {
                    // do not update image while fling
                    if (!isAdded() || (getUpdateImgWhenIdle() && isScrolling())) {
                        setNeedsRefreshing(true);
                        return;
                    }
                    // show the loaded bitmap
                    if (obj != null && obj instanceof Bitmap) {
                        Bitmap bitmap = (Bitmap) obj;
                        ptoken.setData(bitmap);
                        ptoken.unlock();
                        // getI returns the number stored in initData (row index plus one), which
                        // isViewVisible and getSubViewAt use to locate the row.
                        int i = ptoken.getI();
                        // if required view is visible - show image
                        if (isViewVisible(i)) {
                            View view = getSubViewAt(i, R.id.iv);
                            if (view != null) {
                                imageViewLoadable iv = (imageViewLoadable) view;
                                iv.setImageBitmap(bitmap);
                                util.setBackground(iv, null);
                            }
                        }
                    }
                }
            };

            if (isAdded()) {
                new util.imageLoaderJson(cb, 0, getResources()).executeAsyncTask(pk.getResponse());
            }
        }
    }


    @Override
    protected void onRequestRefused(controller.pakkage p) {

    }

    @Override
    protected void onRequestTimeout(controller.pakkage p) {

    }

    @Override
    protected void onError(controller.pakkage p) {

    }

    @Override
    protected void onCanceled(controller.pakkage p) {

    }

    @Override
    public void updateGuiOnSync() {
        // On a sync callback the rows are rebuilt from ListProvider, but only while the fragment
        // is attached.
        if (isAdded()) {
            getContent();
        }
    }

    @Override
    protected void onRefresh() {
        // Asks ListProvider to update and starts an UnLockTask unless one is already running; the
        // task reloads the rows once ListProvider is no longer locked.
        ListProvider.sendRequestToUpdate(false);
        if (m_task == null || m_task.getStatus() != AsyncTask.Status.RUNNING) {
            m_task = new UnLockTask();
            m_task.execute();
        }
    }

    @Override
    protected void onScrollStop() {
        // update images in case if they did not have time to refresh
        logger.autoLogger.incCounter("fragHist.onScrollStop", true);
        // Rebinds the rows once scrolling ends if an icon arrived during the scroll.
        if (getUpdateImgWhenIdle()) {
            if (getNeedsRefreshing()) {
                getAdapter().notifyDataSetChanged();
                setNeedsRefreshing(false);
            }
        }
    }

    private class UnLockTask extends AsyncTask<String, Void, JSONArray> {
        @Override
        protected JSONArray doInBackground(String... params) {
            // Polls ListProvider.isLocked every 100 ms until it clears or the task is cancelled;
            // it returns no data.
            while (ListProvider.isLocked) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isCancelled()) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONArray response) {
            super.onPostExecute(response);
            // The refresh bar is always hidden here; the rows are reloaded only if the fragment is
            // still attached and the task was not cancelled.
            hideSwipeRefreshBar();
            if (isAdded() && !isCancelled()) {
                initViews();
            }
        }

        ;
    }
}
