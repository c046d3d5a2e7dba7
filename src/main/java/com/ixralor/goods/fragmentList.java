/*
 * An abstract fragment that builds a scrolling list or grid screen, optionally wrapped in a
 * pull-to-refresh container, and feeds it from an on-demand adapter. Subclasses fill in abstract
 * hooks for binding row views, fetching data, handling clicks and context menus, and reacting to
 * request callbacks. onInitGui creates the views and adapter and then loads the adapter. A pull to
 * refresh clears the rows and calls doGet, which runs the subclass's doGetExplicit. Request events
 * return through the adapter's handler to the onRequest hooks, and subclasses report the outcome
 * with setProgressState. m_listView is only assigned in onInitGui, so lifecycle and view lookups
 * that touch it rely on that having run.
 */
package com.ixralor.goods;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class fragmentList extends FragmentAttachable implements AdapterView.OnItemClickListener
{
   enum viewtype
   {
      LIST,
      GRID,
   }
   
   enum progressState
   {
      PENDING,
      SUCCESS,
      EMPTY_RESULT,
   }
   
   private final logger.incLogger m_incLogger = new logger.incLogger();
   public LinearLayout m_rootView;
   protected adapter m_adapter;
   protected AbsListView m_listView;

   protected SwipeRefreshLayout m_swipeRefreshLayout = null;
   protected viewBinder m_viewBinder = new viewBinder();
   private boolean m_scrolling = false;
   /**
    * Layout resource id for each row, passed to the adapter as its resource; -1 until a
    * constructor sets it.
    */
   private int m_listCtrlId = -1;
   /**
    * Row view ids that receive the values stored under the matching m_from keys, paired by
    * position as in SimpleAdapter.
    */
   private int[] m_to = null;
   private String[] m_from = null;
   /**
    * Passed unchanged as the adapter's last constructor argument (fieldIdForItemValue); only the
    * flags constructors change it.
    */
   private int m_flags = 4;
   private viewtype m_viewtype = viewtype.LIST;
   private AppGoods.analyticsScreenName m_screenname = AppGoods.analyticsScreenName.undefined;
   /**
    * Scroll state captured in onPause and applied again in onResume, so the list reopens at the
    * same position.
    */
   private Parcelable m_listViewState = null;
   private SwipeRefresh m_swipeRefreshListener = new SwipeRefresh();
   private String m_token;
   protected boolean m_needsRefreshing = false;
   protected boolean m_updateImgWhenIdle = true;
   protected boolean m_animationEnabled = false;
   protected boolean m_animationNewOnly = false;

   /**
    * True until the first SUCCESS state; while it is true, an EMPTY_RESULT shows the empty-result
    * message. refreshProgress sets it back to true.
    */
   private boolean isOnFirstLoad = true;

   protected String getToken()
   {
      return m_token;
   }

   protected void setToken(final String token)
   {
      m_token = token;
   }

   protected adapter getAdapter()
   {
      return m_adapter;
   }

   /**
    * The adapter is attached to the view before get is called on it, so the view is already bound
    * to whatever the adapter produces.
    */
   protected void loadAdapter(final adapter adapter)
   {
      m_listView.setAdapter(adapter);
      adapter.get();
   }

   protected List<Map<String, Object>> getData()
   {
      return getAdapter().getData();
   }

   protected Map<String, Object> getData(int idx)
   {
      return getAdapter().getData(idx);
   }

   protected controller.pakhandler getHdr()
   {
      return getAdapter().getHdr();
   }

   public int[] getTo()
   {
      return m_to;
   }

   public void setTo(final int[] to)
   {
      m_to = to;
   }

   public String[] getFrom()
   {
      return m_from;
   }

   public void setFrom(final String[] from)
   {
      m_from = from;
   }

   protected void setUpdateImgWhenIdle(boolean v)
   {
      m_updateImgWhenIdle = v;
   }

   protected boolean getUpdateImgWhenIdle()
   {
      return m_updateImgWhenIdle;
   }

   protected void setNeedsRefreshing(boolean v)
   {
      m_needsRefreshing = v;
   }

   protected boolean getNeedsRefreshing()
   {
      return m_needsRefreshing;
   }

   public fragmentList(AppGoods.analyticsScreenName screenName, String token, int listCtrlId, String[] from, int[] to)
   {
      super();

      // A null screen name leaves the default undefined value, so getListTypeName never returns
      // null.
      if(screenName != null)
      {
         m_screenname = screenName;
      }
      m_token = token;
      m_from = from;
      m_to = to;
      m_listCtrlId = listCtrlId;
   }

   public fragmentList(AppGoods.analyticsScreenName screenName, String token, int listCtrlId, String[] from, int[] to, int flags)
   {
      // This chains through the transition constructor with no transition, and the flags are set
      // only after that chain returns.
      this(screenName, token, listCtrlId, from, to, null, null);
      m_flags = flags;
   }

   public fragmentList(AppGoods.analyticsScreenName screenName, String token, int listCtrlId, String[] from, int[] to, int flags, final viewtype viewtype)
   {
      // Flags are applied by the six-argument constructor first, and then the view type overrides
      // the LIST default.
      this(screenName, token, listCtrlId, from, to, flags);
      m_viewtype = viewtype;
   }

   public fragmentList(AppGoods.analyticsScreenName screenName, String token, int listCtrlId, String[] from, int[] to, final Uri transitionUri, final String tansitionName)
   {
      this(screenName, token, listCtrlId, from, to);

      // Only this constructor chain sets the transition uri and name; every other constructor
      // either skips them or passes nulls.
      m_transitionUri = transitionUri;
      m_transitionName = tansitionName;
   }

   public fragmentList(AppGoods.analyticsScreenName screenName, String token, int listCtrlId, String[] from, int[] to, final viewtype viewtype)
   {
      // The transition fields stay null, and m_flags keeps its default.
      this(screenName, token, listCtrlId, from, to, null, null);
      m_viewtype = viewtype;
   }

   public AppGoods.analyticsScreenName getListTypeName()
   {
      return m_screenname;
   }

   /**
    * When this returns true, the layout is wrapped in a SwipeRefreshLayout, and the refresh bar
    * replaces the inline progress view.
    */
   protected abstract boolean isScrollSwipeEnabled();

   @Override
   protected void onInitState(final Bundle savedInstanceState)
   {
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // The screen name is reported only on a fresh creation, so recreating the fragment from
      // saved state does not report it a second time.
      if (savedInstanceState == null)
      {
         AppGoods.sendScreenName(getListTypeName());
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState)
   {
      final View view = super.onCreateView(inflater, container, savedInstanceState);
      return view;
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v,
                                   ContextMenu.ContextMenuInfo menuInfo)
   {
      // List positions count header views first, so they are shifted into data indices. With one
      // header, position 0 gives -1 (no data) and position 3 gives data row 2.
      int i = ((AdapterView.AdapterContextMenuInfo) menuInfo).position - getHeaderCount();
      Map<String, Object> info = i >= 0 ? getAdapter().getData(i) : null;

      MenuInflater inflater = m_act.getMenuInflater();
      // The shared menu is always inflated, but only a data row gets the subclass hook;
      // long-pressing a header shows the base menu alone.
      inflater.inflate(R.menu.menu_comment, menu);

      if (info != null)
      {
         onCreateContextMenuExplicit(menu, info);
      }

      int listIdx = util.getChildPosition(m_listView, v);
      logger.e(String.format("LONGCLICKED ITEM POSITION: %d; view=%s; infoPosition=%d", listIdx, v, i));
   }

   protected abstract void onCreateContextMenuExplicit(ContextMenu menu, Map<String, Object> info);

   @Override
   public void onPause()
   {
      super.onPause();

      // The refresh spinner is stopped before the list state is saved, so it is not left spinning
      // while the fragment is paused.
      if (isScrollSwipeEnabled())
      {
         hideSwipeRefreshBar();
      }
      m_listViewState = m_listView.onSaveInstanceState();
   }

   @Override
   public void onViewStateRestored(Bundle savedInstanceState)
   {
      super.onViewStateRestored(savedInstanceState);
   }

   @Override
   public void onResume()
   {
      super.onResume();

      // The saved state is null until the first onPause, so a first resume leaves the scroll
      // position untouched.
      if (m_listViewState != null)
         m_listView.onRestoreInstanceState(m_listViewState);
   }

   protected boolean isScrolling()
   {
      return m_scrolling;
   }

   protected boolean isLoading()
   {
      return getAdapter().isLoading();
   }

   protected abstract void doGetExplicit();

   /**
    * The row list is emptied before the reload so that new results replace the old rows instead of
    * being appended to them. doGet goes straight to the subclass's doGetExplicit.
    */
   protected void onRefresh()
   {
      getAdapter().getList().clear();
      getAdapter().doGet();
   }

   @Override
   protected View onInitGui(LayoutInflater inflater)
   {
      View retView = null;

      if (isScrollSwipeEnabled())
      {
         // The swipe layout holds an inner LinearLayout that serves as m_rootView, so the headers
         // and the list are added inside the refresh container.
         retView = m_act.getLayoutInflater().inflate(R.layout.swipe_refresh_root, null);

         m_swipeRefreshLayout = (SwipeRefreshLayout) retView.findViewById(R.id.swipe_container);
         m_swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.appActionBar));
         m_rootView = (LinearLayout) retView.findViewById(R.id.root_on_swipe_refresh);
         m_swipeRefreshLayout.setOnRefreshListener(m_swipeRefreshListener);
      }
      else
      {
         retView = m_act.getLayoutInflater().inflate(R.layout.layout_root_view, null);
         m_rootView = (LinearLayout) retView;
      }

      View header = setNonScrollableHeaderView();

      // Index 0 places this header above the list, outside the scrolling area, because the list
      // itself is added at the end.
      if (header != null)
         m_rootView.addView(header, 0);

      // When the GUI is rebuilt, the old list is taken off context-menu registration before a new
      // one replaces it; setListLongClickable registers the new one.
      if (m_listView != null)
         unregisterForContextMenu(m_listView);

      switch (m_viewtype)
      {
         case GRID:
            m_listView = new GridView(m_act);
            // Specify the column width to be the minimum pixel size
            ((GridView) m_listView).setColumnWidth(util.getDP(m_act, 100));
            // Indicate that the columns should stretch to fill the screen
            ((GridView) m_listView).setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            ((GridView) m_listView).setNumColumns(GridView.AUTO_FIT);

            break;
         case LIST:
         {
            // An anonymous ListView that wraps each draw and measure pass in perf-logger start and
            // stop calls, so their cost shows up under the fragmentList.ListView label.
            m_listView = new ListView(m_act)
            {
               @Override
               protected void onDraw(Canvas canvas)
               {
                  AppGoods.getPerfLogger().start("onDraw", "fragmentList.ListView");
                  super.onDraw(canvas);
                  AppGoods.getPerfLogger().stop("onDraw", "fragmentList.ListView");
               }

               @Override
               protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
               {
                  AppGoods.getPerfLogger().start("onMeasure", "fragmentList.ListView");
                  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                  AppGoods.getPerfLogger().stop("onMeasure", "fragmentList.ListView");
               }
            };

            // Header and footer views are added before loadAdapter sets the adapter, which older
            // ListView versions require. The GRID branch gets neither, so getHeaderCount returns 0
            // for it.
            View headerView = setHeaderView();
            if (headerView != null)
            {
               ((ListView) m_listView).addHeaderView(headerView);
            }

            View footerView = setFooterView();
            if (footerView != null)
            {
               ((ListView) m_listView).addFooterView(footerView);
            }

            ((ListView) m_listView).setDivider(null);

            break;
         }
      }

      m_listView.setOnScrollListener(
         new AbsListView.OnScrollListener()
         {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
               // The scrolling flag is true during touch scrolling and flinging, and false once
               // the list is idle. Other scroll states leave it unchanged.
               switch (scrollState)
               {
                  case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                     m_scrolling = false;
                     onScrollStop();
                     break;
                  case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                  case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                     m_scrolling = true;
                     onScrollStart();
                     break;
               }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
               fragmentList.this.onScroll();

               if (isScrollSwipeEnabled())
               {
                  // The top offset of the first child is 0 when there are no children. If the
                  // first item is partly scrolled off, for example with its top at -12, the offset
                  // is negative.
                  int topRowVerticalPosition =
                  (m_listView == null || m_listView.getChildCount() == 0) ?
                  0 : m_listView.getChildAt(0).getTop();

                  // Enable or disable the SwipeContainer when the first item of the ListView is visible
                  m_swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
               }
            }
         });

      // The adapter starts with an empty list. Rows arrive later through the subclass's loading
      // code, and onRefresh clears this same list again.
      List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

      m_adapter = new adapter(m_act, list, m_viewBinder, m_listCtrlId, getFrom(), getTo(), m_flags);
      // The subclass hook runs after the adapter exists but before it is attached and loaded, so
      // it can configure m_adapter.
      onInitAdapter();

      loadAdapter(m_adapter);

      m_rootView.addView(m_listView);
      // LinearLayout gives the list LinearLayout params when it is added, so the cast holds only
      // after addView. The height is then set to wrap its content.
      LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) m_listView.getLayoutParams();
      lParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
      m_listView.setLayoutParams(lParams);

      return retView;
   }

   protected abstract void onInitAdapter();

   protected abstract View setHeaderView();

   protected abstract View setFooterView();

   protected abstract View setNonScrollableHeaderView();

   public AbsListView getListView()
   {
      return m_listView;
   }

   protected ViewGroup getRoot()
   {
      return m_rootView;
   }

   protected void onScrollStart()
   {

   }

   protected void onScroll()
   {

   }

   protected void onScrollStop()
   {

   }

   protected void setGrayBackgroundToListView()
   {
      if (m_swipeRefreshLayout != null)
         m_swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.appHeaderBG));
   }

   protected void showSwipeRefreshBar()
   {
      // The refresh state is posted to the layout instead of being set at once, so it takes effect
      // after the view has been laid out.
      if (isScrollSwipeEnabled() && m_swipeRefreshLayout != null)
         m_swipeRefreshLayout.post(
            new Runnable()
            {
               @Override
               public void run()
               {
                  m_swipeRefreshLayout.setRefreshing(true);
               }
            });
   }

   protected void hideSwipeRefreshBar()
   {
      if (isScrollSwipeEnabled() && m_swipeRefreshLayout != null)
         m_swipeRefreshLayout.setRefreshing(false);
   }

   public void setListClickable(boolean val)
   {
      // Passing this sends item clicks through onItemClick below, which converts the position into
      // a data row before calling the subclass.
      if (val)
         m_listView.setOnItemClickListener(this);
      else
         m_listView.setOnItemClickListener(null);
   }

   public void setListLongClickable(boolean val)
   {
      if (val)
         registerForContextMenu(m_listView);
      else
         unregisterForContextMenu(m_listView);
   }

   protected abstract boolean adapterSetViewValue(View view, Object data, String textRepresentation);

   protected abstract void adapterSetImageViewValue(ImageView imageView, Object data);

   protected abstract void adapterOnSubViewCreated(View subView, int idx);

   protected abstract boolean adapterOnBindView(View view, Object data, Map<String, Object> valueMap, int id, int flag, int idx);

   protected abstract void adapterOnAfterGetView(int position, View view, adapterLoadOnDemand.viewHolder holder, ViewGroup parent);

   protected abstract void onItemClick(AdapterView<?> l, View v, Map<String, Object> info, int position, long id);

   @Override
   public void onItemClick(AdapterView<?> l, View v, int position, long id)
   {
      // This applies the same header shift as the context menu. A click on a header reaches the
      // subclass with info set to null and the raw list position.
      int idx = position - getHeaderCount();
      Map<String, Object> info = idx >= 0 ? getData(idx) : null;
      onItemClick(l, v, info, position, id);
   }

   private int getHeaderCount()
   {
      // Only ListView has header views in this fragment, so the grid variant always reports zero.
      return (m_listView instanceof ListView) ? ((ListView) m_listView).getHeaderViewsCount() : 0;
   }

   protected void onJSONKeyChanged(final controller.pakkage pak, final String key, final Object oldval, final Object newval)
   {

   }

   protected void onJSONKeyNull(final controller.pakkage pak, final String key, final Object val)
   {
   }

   protected abstract void onRequestCompleted(final controller.pakkage pak);

   protected abstract void onStartRefreshing();

   protected void onRequestSending(final controller.pakkage pak)
   {

   }

   protected void onRequestProgresses(final controller.pakkage pak, int done, int total)
   {

   }

   protected abstract void onRequestTimeout(final controller.pakkage pak);

   protected abstract void onRequestRefused(final controller.pakkage pak);

   protected abstract void onError(final controller.pakkage pak);

   protected abstract void onCanceled(final controller.pakkage pak);

   protected dataContainer getDataContainerFromPak(final controller.pakkage pak)
   {
      // This returns the package's first object only when it is a dataContainer; a null package, a
      // null object or another type yields null.
      dataContainer retDC = null;

      if (pak != null)
      {
         if (pak.getObj0() != null)
         {
            if (pak.getObj0() instanceof dataContainer)
            {
               retDC = (dataContainer) pak.getObj0();
            }
         }
      }

      return retDC;
   }

   protected void lockDataContainerInPak(final controller.pakkage pak)
   {
      // Lock and unlock do nothing when the package carries no dataContainer, so callers do not
      // need to check first.
      dataContainer dc = getDataContainerFromPak(pak);
      if (dc != null)
      {
         dc.lock();
      }
   }

   protected void unlockDataContainerInPak(final controller.pakkage pak)
   {
      dataContainer dc = getDataContainerFromPak(pak);
      if (dc != null)
      {
         dc.unlock();
      }
   }

   public View getViewAt(int i)
   {
      View retView = null;
      StringBuilder sb = null;

      if (isViewVisible(i))
      {
         // Only visible rows have child views, so the list position is converted to a child index
         // by subtracting the first visible position. For example, position 12 with position 10
         // first gives child 2.
         int fvPos = m_listView.getFirstVisiblePosition();
         int idx = i - fvPos;

         retView = m_listView.getChildAt(idx);

         // A visible position with no child is logged only in debug builds; the caller still
         // receives null.
         if (retView == null && info.isDebug())
         {
            sb = new StringBuilder();
            sb.append(String.format("VIEW NOT FOUND; "));
            sb.append(String.format("idx=%d; ", i));
            sb.append(String.format("firstVisiblePos=%d; ", fvPos));
            sb.append(String.format("idxPos=%d", idx));
            logger.e(sb.toString(), info.isDebug());
         }
      }
      else
      {
         retView = null;
      }

      return retView;
   }

   public View getSubViewAt(int idx, int id)
   {
      View retView = null;

      View view = getViewAt(idx);
      if (view != null)
      {
         Object tag = view.getTag();

         // Only rows tagged by adapterLoadOnDemand have a view holder. Any other tag, or no tag,
         // yields null.
         if (tag != null && tag instanceof adapterLoadOnDemand.adapterViewTag)
         {
            adapterLoadOnDemand.adapterViewTag vTag = (adapterLoadOnDemand.adapterViewTag) tag;
            adapterLoadOnDemand.viewHolder vh = vTag.vh;
            View currView = null;

            // This is a linear search through the holder's bound views, and the first one whose id
            // matches is returned. If no view matches, the result is null.
            for (int ii = 0, iLen = vh.to.length; ii < iLen; ii++)
            {
               currView = vh.to[ii];

               if (currView.getId() == id)
               {
                  retView = currView;
                  break;
               }
            }
         }
      }

      return retView;
   }

   public void setProgressState(final progressState newState)
   {
      // Zero means no empty-result message, because EMPTY_RESULT shows text only for ids above
      // zero.
      setProgressState(newState, 0);
   }

   public void refreshProgress()
   {
      isOnFirstLoad = true;
   }

   public void setProgressState(final progressState newState, final int emptyResultTextId)
   {
      // The inline progress view is looked up in the root and used only when swipe refresh is off,
      // so non-swipe layouts must contain searchItemProgress.
      final View progressBar = m_rootView.findViewById(R.id.searchItemProgress);

      switch (newState)
      {
         case PENDING:
            showSwipeRefreshBar();
            if (!isScrollSwipeEnabled())
               progressBar.setVisibility(View.VISIBLE);

            // Starting a new load removes any empty-result message added by an earlier
            // EMPTY_RESULT, so stale "no data" text does not stay on screen during the load.
            View viewFound = m_rootView.findViewWithTag("SYSTEM_SEARCH_MESSAGE");
            if (viewFound != null)
            {
               m_rootView.removeView(viewFound);
            }

            break;
         case SUCCESS:
            if (isOnFirstLoad)
            {
               isOnFirstLoad = false;
            }

            hideSwipeRefreshBar();
            if (!isScrollSwipeEnabled())
               progressBar.setVisibility(View.GONE);
            break;
         case EMPTY_RESULT:
            // When it is not the first load, this case falls through to default and only hides the
            // progress indicators. A later empty page therefore keeps the rows already shown.
            if (isOnFirstLoad)
            {
               hideSwipeRefreshBar();
               if (!isScrollSwipeEnabled())
                  progressBar.setVisibility(View.GONE);

               if (emptyResultTextId > 0)
               {
                  // The message view is tagged so that the next PENDING state can find and remove
                  // it. It is added at the end of the root, below the list.
                  complexView view = new complexView(m_act, R.layout.list_item);
                  view.setTag("SYSTEM_SEARCH_MESSAGE");
                  m_rootView.addView(view);

                  final TextView txtNoData = (TextView) m_rootView.findViewById(R.id.tvtest);
                  txtNoData.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                  txtNoData.setText(getString(emptyResultTextId));
                  // The colour resource is read as a string and parsed, so it has to resolve to a
                  // colour text that Color.parseColor accepts.
                  txtNoData.setTextColor(Color.parseColor(getResources().getString(R.color.appGray)));
               }
               break;
            }
         default:
            hideSwipeRefreshBar();
            if (!isScrollSwipeEnabled())
               progressBar.setVisibility(View.GONE);

            break;
      }
   }

   public boolean isViewVisible(int i)
   {
      int fvPos = m_listView.getFirstVisiblePosition();
      int lvPos = m_listView.getLastVisiblePosition();

      // Both bounds are inclusive and are given in list positions, which include header views. For
      // example, with rows 10 to 15 visible, positions 10 and 15 both count as visible.
      return (i >= fvPos && i <= lvPos);
   }

   private class SwipeRefresh implements SwipeRefreshLayout.OnRefreshListener
   {
      public SwipeRefresh()
      {

      }

      @Override
      public void onRefresh()
      {
         // The subclass is told first, and then the fragment clears the rows and starts a new
         // fetch through onRefresh.
         onStartRefreshing();

         // Reset all the data in this adapter
         fragmentList.this.onRefresh();
      }
   }

   /**
    * Routes the adapter's per-view binding to the fragment's abstract adapterSetViewValue and
    * adapterSetImageViewValue, so subclasses decide how each value is shown.
    */
   public class viewBinder extends interfaces.viewBinderDelayedImageBinding
   {

      @Override
      public boolean setViewValue(View view, Object data, String textRepresentation)
      {
         return adapterSetViewValue(view, data, textRepresentation);
      }

      @Override
      void setImageViewValue(ImageView imageView, Object data)
      {
         adapterSetImageViewValue(imageView, data);
      }
   }

   /**
    * The on-demand adapter installs its own request handler, and it routes fetching, view creation
    * and binding back into the fragment's abstract hooks.
    */
   protected class adapter extends adapterLoadOnDemand
   {
      public adapter(Context context, List<Map<String, Object>> data, SimpleAdapter.ViewBinder viewBinder, int resource, String[] from, int[] to)
      {
         super(context, data, viewBinder, resource, from, to);
         // The handler created here is the one getHdr returns, so requests sent with it report
         // back to this fragment's callbacks.
         m_hdr = new adapterhdr();
      }

      public adapter(Context context, List<Map<String, Object>> data, SimpleAdapter.ViewBinder viewBinder, int resource, String[] from, int[] to, int fieldIdForItemValue)
      {
         super(context, data, viewBinder, resource, from, to, fieldIdForItemValue);
         m_hdr = new adapterhdr();
      }

      @Override
      public void doGet()
      {
         doGetExplicit();
      }

      @Override
      protected void onSubViewCreated(View subView, int idx)
      {
         super.onSubViewCreated(subView, idx);
         adapterOnSubViewCreated(subView, idx);
      }

      @Override
      protected void onAfterGetView(int position, View view, viewHolder holder, ViewGroup parent)
      {
         super.onAfterGetView(position, view, holder, parent);
         adapterOnAfterGetView(position, view, holder, parent);
      }

      @Override
      public boolean onBindView(View view, Object data, Map<String, Object> valueMap, int id, int flag, int idx)
      {
         return adapterOnBindView(view, data, valueMap, id, flag, idx);
      }

      /**
       * Relays every request lifecycle and JSON key event to the matching fragment method. Key
       * changes, missing keys, sending and progress go to overridable no-op methods; the other
       * events go to the abstract ones.
       */
      public class adapterhdr extends controller.pakhandler
      {
         @Override
         public void onJSONKeyFound(final controller.pakkage pak, final String key, final Object oldval, final Object newval)
         {
            fragmentList.this.onJSONKeyChanged(pak, key, oldval, newval);
         }

         @Override
         public void onJSONKeyNotFound(final controller.pakkage pak, final String key, final Object val)
         {
            fragmentList.this.onJSONKeyNull(pak, key, val);
         }

         @Override
         protected void onCompleted(final controller.pakkage pak)
         {
            fragmentList.this.onRequestCompleted(pak);
         }

         @Override
         protected void onSending(final controller.pakkage pak)
         {
            fragmentList.this.onRequestSending(pak);
         }

         @Override
         protected void onProgress(final controller.pakkage pak, final int done, final int total)
         {
            fragmentList.this.onRequestProgresses(pak, done, total);
         }

         @Override
         protected void onTimeout(final controller.pakkage pak)
         {
            fragmentList.this.onRequestTimeout(pak);
         }

         @Override
         protected void onRefused(final controller.pakkage pak)
         {
            fragmentList.this.onRequestRefused(pak);
         }

         @Override
         protected void onError(final controller.pakkage pak)
         {
            fragmentList.this.onError(pak);
         }

         @Override
         protected void onCanceled(final controller.pakkage pak)
         {
            fragmentList.this.onCanceled(pak);
         }
      }

   }

   /**
    * A synchronized holder for a payload, an index and two keys, carried in a request package.
    * Each method locks on the instance, so reads and writes from different threads see each
    * other's values. The lock flag is only a marker that callers set and check; it does not block
    * access.
    */
   public static class dataContainer<dataType, key0Type, key1Type>
   {
      private boolean lock = false;
      private boolean dataWasSet = false;
      private int index;
      private dataType data;
      private key0Type key0;
      private key1Type key1;

      public synchronized void lock()
      {
         lock = true;
      }

      public synchronized void unlock()
      {
         lock = false;
      }

      public synchronized boolean isLocked()
      {
         return lock;
      }

      /**
       * Each setter returns this so that calls can be chained, for example
       * setI(3).setKey0(k).setData(d).
       */
      public synchronized dataContainer<dataType, key0Type, key1Type> setI(int i)
      {
         index = i;
         return this;
      }

      public synchronized dataContainer<dataType, key0Type, key1Type> setKey0(key0Type k0)
      {
         key0 = k0;
         return this;
      }

      public synchronized dataContainer<dataType, key0Type, key1Type> setKey1(key1Type k1)
      {
         key1 = k1;
         return this;
      }

      public synchronized dataContainer<dataType, key0Type, key1Type> setData(dataType d)
      {
         data = d;
         // Storing null still marks the data as set, so a later getData logs the data-lost error.
         dataWasSet = true;
         return this;
      }

      public synchronized key0Type getKey0()
      {
         return key0;
      }

      public synchronized key1Type getKey1()
      {
         return key1;
      }

      public synchronized dataType getData()
      {
         // An error is logged only when data was set and is now null. A container that was never
         // given data returns null without logging.
         if (dataWasSet && data == null)
         {
            logger.e(String.format("DATA HAS BEEN LOST!!!"), true);
         }

         return data;
      }

      public synchronized int getI()
      {
         return index;
      }
   }
}
