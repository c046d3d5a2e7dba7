/*
 * Abstract list fragment that shows a RecyclerView, optionally wrapped in a pull-to-refresh
 * layout, and turns the events of its adapter and request handler into hooks for subclasses.
 * onInitGui builds the views, then calls onInitAdapter, which must assign m_adapter, and then
 * loadAdapter, which attaches that adapter and calls its get(). The inner adapter routes doGet to
 * doGetExplicit, and its adapterhdr handler routes request lifecycle and JSON key callbacks to the
 * onRequest and onJSON hooks. A pull gesture clears the list and fetches again. setProgressState
 * switches the progress view and an empty-result message using the shared isOnFirstLoad flag, and
 * the scroll listener keeps m_scrolling in step with the scroll gesture.
 */
package com.ixralor.goods;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public abstract class fragmentList_rv extends FragmentAttachable implements AdapterView.OnItemClickListener {

    private final logger.incLogger m_incLogger = new logger.incLogger();
    /**
     * Stays null unless isScrollSwipeEnabled returned true when onInitGui ran, which is why the
     * show and hide helpers check it for null.
     */
    protected SwipeRefreshLayout m_swipeRefreshLayout = null;
    /**
     * Container for the non-scrollable header, the list and the empty-result message: the inner
     * layout of the swipe root, or the inflated root itself when swipe is off.
     */
    public LinearLayout m_rootView;
    /**
     * True from the first drag or settle state until the list goes idle again; only the scroll
     * listener writes it.
     */
    private boolean m_scrolling = false;
    protected adapter m_adapter;
    protected RecyclerView m_listView;
    private int m_listCtrlId = -1;
    private String m_token;
    private int[] m_to = null;
    private String[] m_from = null;
    /**
     * Replaced only by the constructors that take a flags argument.
     */
    private int m_flags = 4;
    /**
     * Every one of these values makes onInitGui build the same RecyclerView with a
     * LinearLayoutManager.
     */
    enum viewtype {
        LIST, GRID, RECYCLEVIEW
    }
    private viewtype m_viewtype = viewtype.LIST;

    /**
     * The token-based constructors keep this default when they are given a null screen name.
     */
    private AppGoods.analyticsScreenName m_screenname = AppGoods.analyticsScreenName.undefined;
    private Parcelable m_listViewState = null;
    /**
     * Created once and attached to the swipe layout each time onInitGui builds it.
     */
    private SwipeRefresh m_swipeRefreshListener = new SwipeRefresh();
    protected boolean m_needsRefreshing = false;
    protected boolean m_updateImgWhenIdle = true;
    protected boolean m_animationEnabled = false;
    protected  boolean m_animationNewOnly = false;

    /**
     * Stores the request token and the from/to arrays, which pair data keys with view ids by
     * index; the view type stays LIST and the flags keep their default.
     */
    public fragmentList_rv(AppGoods.analyticsScreenName screenName, String token, int listCtrlId, String[] from, int[] to) {
        if (screenName != null) {
            m_screenname = screenName;
        }
        m_token = token;
        m_from = from;
        m_to = to;
        m_listCtrlId = listCtrlId;
    }
    /**
     * The transition name and URI go into fields inherited from FragmentAttachable, while token,
     * from, to and the list control id keep their defaults.
     */
    public fragmentList_rv(AppGoods.analyticsScreenName screenName, String transitionName, Uri transitionUri, viewtype viewtype) {
        this.m_screenname = screenName;
        m_transitionName = transitionName;
        m_transitionUri = transitionUri;
        m_viewtype = viewtype;
    }
    protected String getToken() {
        return m_token;
    }
    protected void setToken(String token) {
        m_token = token;
    }
    protected adapter<?> getAdapter() {
        return m_adapter;
    }
    /**
     * Attaches the adapter to the RecyclerView before calling its get(), so m_listView must
     * already exist; onInitGui creates it just before this call.
     */
    protected void loadAdapter(adapter adapter) {
        m_listView.setAdapter(adapter);
        adapter.get();
    }
    /**
     * This accessor and the two below it delegate to the adapter, so they throw
     * NullPointerException until onInitAdapter has assigned m_adapter.
     */
    protected List<Map<String, Object>> getData() {
        return getAdapter().getData();
    }
    protected Map<String, Object> getData(int position) {
        return getAdapter().getData(position);
    }
    protected controller.pakhandler getHdr() {
        return getAdapter().getHdr();
    }
    public int[] getTo() {
        return m_to;
    }
    public void setTo(int[] to) {
        m_to = to;
    }
    public String[] getFrom() {
        return m_from;
    }
    public void setFrom(String[] from) {
        m_from = from;
    }
    //=======================================================================================================
    //                                      ON LOAD/REFRESH CONTROLS
    //=======================================================================================================

    private boolean isOnFirstLoad = true;
    protected void setUpdateImgWhenIdle(boolean value) {
        m_updateImgWhenIdle = value;
    }
    protected boolean getUpdateImgWhenIdle() {
        return m_updateImgWhenIdle;
    }
    protected void setNeedsRefreshing(boolean needsRefreshing) {
        m_needsRefreshing = needsRefreshing;
    }
    protected boolean getNeedsRefreshing() {
        return m_needsRefreshing;
    }

    //=======================================================================================================
    //                                      PUBLIC CONSTRUCTOR
    //=======================================================================================================
    public fragmentList_rv(AppGoods.analyticsScreenName screenName, String token,
                           int listCtrlId, String[] from, int[] to, int flags) {
        // Chains to the five-argument constructor first, then overrides the default flags.
        this(screenName, token, listCtrlId, from, to);
        m_flags = flags;
    }
    public fragmentList_rv(AppGoods.analyticsScreenName screenName, String token, int listCtrlId, String[] from, int[] to, int flags, viewtype viewtype) {
        this(screenName, token, listCtrlId, from, to, flags);
        m_viewtype = viewtype;
    }
    public fragmentList_rv(AppGoods.analyticsScreenName screenName, String token, int listCtrlId, String[] from, int[] to, viewtype viewtype) {
        this(screenName, token, listCtrlId, from, to);
        m_viewtype = viewtype;
    }

    public AppGoods.analyticsScreenName getListTypeName() {
        return m_screenname;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A non-null bundle means the fragment is being recreated, so the screen name is reported
        // only on the first creation.
        if (savedInstanceState == null) {
            AppGoods.sendScreenName(getListTypeName());
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Returns the superclass view unchanged; the list hierarchy itself comes from onInitGui.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }

    //=======================================================================================================
    //                                        CONTEXT MENU OVERRIDES
    //=======================================================================================================
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // When the menu info is an AdapterContextMenuInfo, its position is used to look up the
        // row data.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Without menu info the position becomes -1 and data stays null, so the subclass hook
        // below is skipped.
        int infoPosition = info != null ? info.position : -1;
        Map<String, Object> data = info != null ? getAdapter().getData(infoPosition) : null;

        // The base menu is inflated before the subclass hook runs, so the hook can add to or
        // change those items.
        m_act.getMenuInflater().inflate(R.menu.menu_comment, menu);

        if (data != null) {
            onCreateContextMenuExplicit(menu, data);
        }

        // Puts the child position the view holds in the RecyclerView next to the position from the
        // menu info, so a mismatch shows up in the log.
        String s = String.format("LONGCLICKED ITEM POSITION: %d; view=%s; infoPosition=%d",
                util.getChildPosition(m_listView, v), v, infoPosition);
        logger.e(s);
    }
        //=======================================================================================================
        //                                         ON PAUSE
        //=======================================================================================================
    @Override
    public void onPause() {
        super.onPause();
        // Clears the refreshing spinner so it does not stay visible while the fragment is paused.
        if (isScrollSwipeEnabled()) {
            hideSwipeRefreshBar();
        }
    }
    //=======================================================================================================
    //                                         ON RESUME
    //=======================================================================================================
    @Override
    public void onViewStateRestored (Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }
    @Override
    public void onResume() {

        super.onResume();
    }

    protected boolean isScrolling() {
        return m_scrolling;
    }
    protected boolean isLoading() {
        return getAdapter().isLoading();
    }
    //=======================================================================================================
    //                                     ON REFRESH LAYOUT
    //=======================================================================================================
    protected void onRefresh() {
        // The backing list is cleared before the notify, so the RecyclerView redraws empty while
        // get() requests the data again.
        getAdapter().getList().clear();
        getAdapter().notifyDataSetChanged();
        getAdapter().get();
    }



    /**
     * Must assign m_adapter, because onInitGui passes getAdapter() straight to loadAdapter, which
     * calls get() on it.
     */
    protected abstract void onInitAdapter();
    protected abstract View setFooterView();
    protected abstract View setHeaderView();
    protected abstract View setNonScrollableHeaderView ();              // non-scrollable surface on top of listview
    protected abstract void doGetExplicit();
    protected abstract boolean adapterSetViewValue(View view, Object data, String textRepresentation);
    protected abstract boolean adapterOnBindView(View view, Object data, Map<String, Object> map, int position, int what, int count);
    protected abstract void adapterSetImageViewValue(ImageView view, Object data);
    protected abstract void adapterOnAfterGetView(int position, View view, adapterLoadOnDemand_rv_viewHolder adapterLoadOnDemand_rvViewHolder, ViewGroup parent);
    protected abstract void adapterOnSubViewCreated(View view, int groupFlags);
    /**
     * Should return the same value for the fragment's whole life: onInitGui creates
     * m_swipeRefreshLayout only when it is true, and the scroll listener uses that layout whenever
     * it is true.
     */
    protected abstract boolean isScrollSwipeEnabled();
    protected abstract void onStartRefreshing();
    protected abstract void onRequestTimeout(controller.pakkage pkg);
    protected abstract void onRequestRefused(controller.pakkage pkg);
    protected abstract void onError(controller.pakkage pkg);
    protected abstract void onCanceled(controller.pakkage pkg);
    protected abstract void onRequestCompleted(controller.pakkage pkg);
    /**
     * This hook and the three below it default to no-ops, so subclasses override only the request
     * events they care about.
     */
    protected void onRequestSending(controller.pakkage pkg) {}
    protected void onRequestProgresses(controller.pakkage pkg, int current, int total) {}
    protected void onJSONKeyChanged(controller.pakkage pkg, String key, Object srcValue, Object destValue) {}
    protected void onJSONKeyNull(controller.pakkage pkg, String key, Object srcValue) {}
    protected abstract void onCreateContextMenuExplicit(ContextMenu menu, Map<String, Object> data);
    protected abstract void onItemClick(AdapterView<?> parent, View view, Map<String, Object> data, int position, long id);


    @Override
    protected View onInitGui(LayoutInflater inflater) {

        View rootOfListFragment;
        if (isScrollSwipeEnabled()) {
            // Inflated with no parent, so the fragment container gives the returned root its
            // layout parameters later.
            rootOfListFragment = m_act.getLayoutInflater().inflate(R.layout.swipe_refresh_root, null);
            m_swipeRefreshLayout = (SwipeRefreshLayout) rootOfListFragment.findViewById(R.id.swipe_container);
            // Tints the spinner with the action bar color.
            m_swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.appActionBar));
            m_rootView = (LinearLayout) rootOfListFragment.findViewById(R.id.root_on_swipe_refresh);
            m_swipeRefreshLayout.setOnRefreshListener(m_swipeRefreshListener);
        } else {
            rootOfListFragment = m_act.getLayoutInflater().inflate(R.layout.layout_root_view, null);
            m_rootView = (LinearLayout) rootOfListFragment;
        }
        View nonScrollableHeaderView = setNonScrollableHeaderView();
        if (nonScrollableHeaderView != null) {
            // Index 0 keeps the header above the list and outside the RecyclerView, so it does not
            // scroll with the items.
            m_rootView.addView(nonScrollableHeaderView, 0);
        }
        if (m_listView != null) {
            // A rebuild creates a new RecyclerView, so the old one is unregistered first; the new
            // one is not registered, so long-click menus need setListLongClickable(true) again.
            unregisterForContextMenu(m_listView);
        }
        // Each view type gets a new RecyclerView with the scroll listener attached.
        switch (m_viewtype) {
            case LIST:
            case GRID:
            case RECYCLEVIEW:
                m_listView = new RecyclerView(m_act);
                m_listView.addOnScrollListener(new scrollListener());
                break;
        }
        // The scroll listener casts the layout manager to LinearLayoutManager, so a different
        // manager type here would break that cast.
        m_listView.setLayoutManager(new LinearLayoutManager(m_act));
        onInitAdapter();
        loadAdapter(getAdapter());
        // Added after the optional header, so the list sits below it.
        m_rootView.addView(m_listView);

        // addView has already given the list LinearLayout parameters at this point; before addView
        // getLayoutParams would return null and the cast would fail.
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams)m_listView.getLayoutParams();
        // set height of list view to WRAP_CONTENT
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        m_listView.setLayoutParams(params);
        return rootOfListFragment;
    }

    /**
     * Turns RecyclerView scroll states into paired onScrollStart and onScrollStop calls and gates
     * the pull-to-refresh gesture to the top of the list.
     */
    private class scrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Example: a drag that starts with item 0 first visible enables swipe, so pulling down
            // refreshes; a drag with item 5 first visible disables it. The enable check runs only
            // when a gesture begins (m_scrolling false).
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    // Only a transition out of a scroll fires onScrollStop, so repeated idle
                    // states do not call it twice.
                    if (m_scrolling) {
                        m_scrolling = false;
                        onScrollStop();
                    }
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    if (!m_scrolling && isScrollSwipeEnabled()) {
                        int firstVisibleItem = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                        boolean topOfList = firstVisibleItem == 0;
                        m_swipeRefreshLayout.setEnabled(topOfList);
                    }
                    // fall through
                case RecyclerView.SCROLL_STATE_SETTLING:
                    if (!m_scrolling) {
                        m_scrolling = true;
                        onScrollStart();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    protected void showSwipeRefreshBar() {
        if (isScrollSwipeEnabled()) {
            if (m_swipeRefreshLayout != null) {
                // setRefreshing runs from the layout's message queue rather than right away, so a
                // call made before layout still shows the spinner.
                m_swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        m_swipeRefreshLayout.setRefreshing(true);
                    }
                });
            }
        }
    }
    protected void hideSwipeRefreshBar() {
        if (isScrollSwipeEnabled()) {
            if (m_swipeRefreshLayout != null) {
                // Hiding runs at once, unlike showing, which is posted.
                m_swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    private class SwipeRefresh implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // Clears the list and starts the fetch before telling the subclass, so
            // onStartRefreshing sees the emptied adapter.
            fragmentList_rv.this.onRefresh();

            onStartRefreshing();
        }
    }

    /**
     * Needs the m_listView that onInitGui creates, and must be called again after every onInitGui
     * because each call replaces the list.
     */
    public void setListLongClickable(boolean longClickable) {
        if (longClickable) {
            registerForContextMenu(m_listView);
        } else {
            unregisterForContextMenu(m_listView);
        }
    }



    protected void onScrollStart() {

    }
    protected void onScroll() {

    }
    protected void onScrollStop() {

    }

    @Override
    protected void onInitState(Bundle savedInstanceState) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Turns the position into that row's data map before calling the subclass overload.
        onItemClick(parent, view, getData(position), position, id);
    }

    /**
     * Returns obj0 only when it is a fragmentList.dataContainer; any other package, or a null one,
     * gives null, so the lock and unlock helpers below do nothing for it.
     */
    protected fragmentList.dataContainer getDataContainerFromPak(controller.pakkage pkg) {
        if (pkg != null && pkg.getObj0() != null) {
            if (pkg.getObj0() instanceof fragmentList.dataContainer) {
                return (fragmentList.dataContainer) pkg.getObj0();
            }
        }
        return null;
    }
    protected void lockDataContainerInPak(controller.pakkage pkg) {
        fragmentList.dataContainer data =  getDataContainerFromPak(pkg);
        if (data != null) {
            data.lock();
        }
    }
    protected void unlockDataContainerInPak(controller.pakkage pkg) {
        fragmentList.dataContainer data =  getDataContainerFromPak(pkg);
        if (data != null) {
            data.unlock();
        }
    }


    public View getViewAt(int position) {
        // Runs the same layout manager lookup as isViewVisible, so the result is null whenever the
        // item at that position is not laid out.
        return isViewVisible(position)
                ? m_listView.getLayoutManager().findViewByPosition(position)
                : null;      // item at the requested position
    }
    /**
     * Represens states for refreshing lists via enabling/disabling swipe and showing/hiding screen related messages
     */
    enum progressState {
        PENDING, SUCCESS, EMPTY_RESULT
    }
    public void setProgressState(progressState state) {
        // Message id 0 means no empty-result text is shown, because only ids above zero are used.
        setProgressState(state, 0);
    }
    public void refreshProgress() {
        // Re-arms first-load mode so that the next EMPTY_RESULT may show its message again.
        isOnFirstLoad = true;
    }
    public void setProgressState(progressState state, int emptyResultMessage) {

        // Both root layouts must contain a view with this id; every state below changes its
        // visibility without a null check.
        View progressView = m_rootView.findViewById(R.id.searchItemProgress);

        switch (state) {
            // PENDING shows the swipe spinner when swipe is on and the progress view when it is
            // off, and removes any earlier empty-result message by its tag.
            case PENDING:
                showSwipeRefreshBar();
                if (!isScrollSwipeEnabled()) {
                    progressView.setVisibility(View.VISIBLE);
                }
                final View searchSystemTextView = m_rootView.findViewWithTag("SYSTEM_SEARCH_MESSAGE");
                if (searchSystemTextView != null) {
                    m_rootView.removeView(searchSystemTextView);
                }
                break;
            case SUCCESS:
                // After the first success, later empty results only hide the progress view and add
                // no message.
                if (isOnFirstLoad) {
                    isOnFirstLoad = false;
                }
                progressView.setVisibility(View.GONE);
                break;
            case EMPTY_RESULT:
                // Example: the first load comes back empty with a message id, so a tagged
                // list_item view with centered gray text is added; if a SUCCESS came first, an
                // empty result shows nothing until refreshProgress.
                if (isOnFirstLoad) {
                    progressView.setVisibility(View.GONE);
                    if (emptyResultMessage > 0) {
                        complexView emptyText = new complexView(m_act, R.layout.list_item);
                        // This tag is how the PENDING case finds the message and removes it before
                        // the next load.
                        emptyText.setTag("SYSTEM_SEARCH_MESSAGE");
                        m_rootView.addView(emptyText);
                        TextView tv = (TextView) m_rootView.findViewById(R.id.tvtest);
                        tv.setGravity(Gravity.CENTER);
                        tv.setText(getString(emptyResultMessage));
                        tv.setTextColor(Color.parseColor (getResources().getString(R.color.appGray)));
                    }
                } else {
                    progressView.setVisibility(View.GONE);
                }
                break;
        }
    }
    public boolean isViewVisible(int position) {

        // The position is an adapter position. The result is true whenever the item at that
        // position is laid out.
        View child = m_listView.getLayoutManager().findViewByPosition(position);
        return (child != null);
    }

    /**
     * Adapter base that connects adapterLoadOnDemand_rv to the fragment's abstract hooks; each
     * constructor installs an adapterhdr, so getHdr returns that handler.
     */
    protected abstract class adapter<T extends adapterLoadOnDemand_rv_viewHolder>  extends adapterLoadOnDemand_rv<T> {

        @Override
        protected void onSubViewCreated(View subView, int groupFlags) {

            // The superclass setup runs before the fragment hook, so the hook works on a sub-view
            // that is already prepared.
            super.onSubViewCreated(subView, groupFlags);
            adapterOnSubViewCreated(subView, groupFlags);
        }

        @Override
        public void doGet() {
            // Fetching is delegated to the fragment, so a subclass defines its request in
            // doGetExplicit, not in the adapter.
            doGetExplicit();
        }

        public adapter(Context context, List<Map<String, Object>> data, SimpleAdapter.ViewBinder viewbinder, int resource, String[] from, int[] to, int flags) {

            super(context, data, viewbinder, resource, from, to, flags);
            // m_hdr is inherited from the adapter base; replacing it here sends every request
            // callback through the fragment.
            m_hdr = new adapterhdr();
        }
        public adapter(Context context, List<Map<String, Object>> data, SimpleAdapter.ViewBinder viewbinder, int resource, String[] from, int[] to) {

            super(context, data, viewbinder, resource, from, to);
            m_hdr = new adapterhdr();
        }

        /**
         * Each callback forwards to the fragment hook of the same role; key-not-found goes to
         * onJSONKeyNull and key-found goes to onJSONKeyChanged.
         */
        public class adapterhdr extends controller.pakhandler {

            @Override
            public void onJSONKeyNotFound(controller.pakkage pkg, String key, Object srcObj) {
                // Receives only the source value, since no destination value exists when the key
                // is missing.
                fragmentList_rv.this.onJSONKeyNull(pkg, key, srcObj);
            }

            @Override
            public void onJSONKeyFound(controller.pakkage pkg, String key, Object srcObj, Object destObj) {
                fragmentList_rv.this.onJSONKeyChanged(pkg, key, srcObj, destObj);
            }

            @Override
            protected void onCompleted(controller.pakkage pkg) {

                fragmentList_rv.this.onRequestCompleted(pkg);
            }

            @Override
            protected void onSending(controller.pakkage pkg) {
                fragmentList_rv.this.onRequestSending(pkg);
            }

            @Override
            protected void onProgress(controller.pakkage pkg, int current, int total) {
                fragmentList_rv.this.onRequestProgresses(pkg, current, total);
            }

            @Override
            protected void onTimeout(controller.pakkage pkg) {
                fragmentList_rv.this.onRequestTimeout(pkg);
            }

            @Override
            protected void onRefused(controller.pakkage pkg) {
                fragmentList_rv.this.onRequestRefused(pkg);
            }

            @Override
            protected void onError(controller.pakkage pkg) {
                fragmentList_rv.this.onError(pkg);
            }

            @Override
            protected void onCanceled(controller.pakkage pkg) {
                fragmentList_rv.this.onCanceled(pkg);
            }
        }

    }
}
