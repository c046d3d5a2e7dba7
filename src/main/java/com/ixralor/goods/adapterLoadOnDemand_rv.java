/*
 * Base RecyclerView adapter over a list of string-keyed maps that asks for more rows as the user
 * scrolls toward the end. onBindViewHolder checks whether the bound position is near the end. If
 * no load is running and more data is flagged, getNext moves the offset on by 25, and get sets
 * m_loading and calls the subclass's doGet. Within this class m_loading goes false again only in
 * setMoredata, so later pages are requested only after that call. All reads and swaps of the list
 * reference go through m_listMutex.
 */
package com.ixralor.goods;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * 
 *         Подгрузка списка по требованию - автоматически, по прокрутке списка
 */
public abstract class adapterLoadOnDemand_rv<T extends adapterLoadOnDemand_rv_viewHolder> extends RecyclerView.Adapter<T> {

  /**
   * Set true by get; while it stays true, onBindViewHolder requests no further page.
   */
  protected boolean m_loading = false;

  // @param viewbinder
  // Интерфейс для доступа к созданным элементам в адаптере.
  public adapterLoadOnDemand_rv(Context ctx, List<Map<String, Object>> list, SimpleAdapter.ViewBinder viewbinder, int resource, String[] from, int[] to) {
    m_ctx = ctx;
    synchronized (m_listMutex) {
      m_list = list;
    }

    if(viewbinder != null)
      m_viewBinder = viewbinder;

    m_resId = resource;
    m_from = from;
    m_to = to;
  }

  /**
   * Same as the first constructor, except that the caller's flags replace FLAGS_DEFAULT; flags
   * without FLAG_SETUP_IVL1 skip image view setup.
   */
  public adapterLoadOnDemand_rv(Context ctx, List<Map<String, Object>> list, SimpleAdapter.ViewBinder viewbinder, int resource, String[] from, int[] to, int flags) {
    m_ctx = ctx;
    synchronized (m_listMutex) {
      m_list = list;
    }

    if(viewbinder != null)
      m_viewBinder = viewbinder;

    m_resId = resource;
    m_from = from;
    m_to = to;

    m_flags = flags;
  }

  /**
   * Bits combined in m_flags; FLAGS_DEFAULT lacks FLAG_LOAD_ON_LAST, so by default loading starts
   * 17 rows before the end.
   */
  final static int FLAG_CUSTOM_MAPPING = 2;
  final static int FLAG_SETUP_IVL1 = 4;
  final static int FLAG_LOAD_ON_LAST = 0x0010;

  final static int FLAGS_DEFAULT = FLAG_SETUP_IVL1;

  private Context m_ctx = null;
  private List<Map<String, Object>> m_list = null;
  private Object m_listMutex = new Object();

  protected List<Map<String, Object>> getList() {
    synchronized (m_listMutex) {
      return m_list;
    }
  }

  protected void setList(List<Map<String, Object>> list) {
    synchronized (m_listMutex) {
      m_list = list;
    }
  }

  @Override
  public int getItemCount() {
    synchronized (m_listMutex) {
      // A null list counts as empty, which makes onBindViewHolder return at once.
      return m_list != null ? m_list.size() : 0;
    }
  }

  private boolean m_moredata = false;

  public boolean hasMoredata() {
    return m_moredata;
  }

  public boolean isLoading() {
    return m_loading;
  }

  /**
   * Clearing m_loading here is what lets the next bind near the end request another page.
   */
  public void setMoredata(boolean moredata) {
    this.m_moredata = moredata;
    m_loading = false;
  }

  protected controller.pakhandler m_hdr = null;

  public controller.pakhandler getHdr() {
    return m_hdr;
  }

  public void setHdr(controller.pakhandler hdr) {
    // Callbacks and messages still queued on the previous handler are removed before it is
    // replaced.
    if(m_hdr != null)
      m_hdr.removeCallbacksAndMessages(null);
    this.m_hdr = hdr;
  }

  public List<Map<String, Object>> getData() {
    synchronized (m_listMutex) {
      return m_list;
    }
  }

  public Map<String, Object> getData(int pos) {
    synchronized (m_listMutex) {
      return m_list != null && m_list.size() > pos ? m_list.get(pos) : null;
    }
  }

  private SimpleAdapter.ViewBinder m_viewBinder = null;
  private int m_resId = -1;
  private String[] m_from = null;
  private int[] m_to = null;

  abstract public void bindData(T holder, int position);

  private int m_scrollState = -1;
  private boolean m_delayedImageLoading = true;
  private int m_firstVisibleItem = -1;
  private int m_visibleItemCount = -1;
  private int m_totalItemCount = -1;
  private int m_firstVisibleItemCur = -1;
  private int m_visibleItemCountCur = -1;
  private int m_totalItemCountCur = -1;
  private boolean m_scrollSaved = false;
  private int m_flags = FLAGS_DEFAULT;

  public int getScrollState() {
    return m_scrollState;
  }

  // Bitmaps may be loaded when delayed loading is off, or the list is not scrolling (unknown or idle state)
  public boolean mayLoadBitmapsSafely() {
    return !m_delayedImageLoading || -1 == m_scrollState || m_scrollState == 0;
  }

  protected void onSubViewCreated(View v, int position) {
    if(util.ifInt(m_flags & FLAG_SETUP_IVL1))
      if(v instanceof imageViewLoadable) {
        setupIVL((imageViewLoadable) v);
      }
  }

  private void setupIVL(imageViewLoadable iv) {
    if(iv != null) {
      iv.setTrackVisibility(false);

      iv.setPtokenDependant(true);
    }
  }

  protected void onAfterGetView(int position, View v, adapterLoadOnDemand_rv_viewHolder vh, ViewGroup parent) {
  }

  protected int[] getTo() {
    return m_to;
  }

  protected String[] getFrom() {
    return m_from;
  }

  protected String m_searchStr = null;
  protected int m_offset = -1;

  public void get() {
    m_loading = true;
    doGet();
  }

  public void getNext() {
    incOffset();
    get();
  }

  public void get(String searchStr) {
    synchronized (m_listMutex) {
      if(util.isStrNotEmpty(searchStr)) {
        // A search string that passes isStrNotEmpty restarts paging: offset 0, emptied list, first
        // page requested, views refreshed; otherwise nothing changes.
        m_offset = 0;
        m_searchStr = searchStr;

        // getList takes m_listMutex again on the same thread; Java monitors are reentrant, so this
        // does not block.
        getList().clear();

        get();
        notifyDataSetChanged();
      }
    }
  }

  public void incOffset() {
    // Pages step by 25: from the initial -1 the first getNext gives 24; after a search reset to 0
    // they give 25, 50 and so on.
    m_offset += 25;
  }

  public abstract void doGet();

  public long getIncOffsetDate(String key) {
    // Reads key from the last row and returns it only when it is a Long; an empty or null list, or
    // a missing or non-Long value, gives -1. With 3 rows, row 2 is read.
    int lastPos = getData() != null ? getData().size() : -1;
    return lastPos > 0 ? (getData(lastPos - 1).get(key) != null && getData(lastPos - 1).get(key) instanceof Long ? (Long) getData(lastPos - 1)
        .get(key) : -1) : -1;
  }

  private int m_resIdLoading = R.layout.search_item_pending;
  private View m_viewLoading = null;

  private logger.incLogger m_incLogger = new logger.incLogger();

  public View getLoadingView() {
    // Each call builds a new blank View and overwrites m_viewLoading.
    m_viewLoading = new View(m_ctx);

    return m_viewLoading;
  }

  class adapterViewTag {
    adapterLoadOnDemand_rv_viewHolder vh;
    Object obj;
  }

  @Override
  public void onBindViewHolder(final T holder, int position) {
    if(getItemCount() <= 0)
      return;

    // Request the next page either at the last item or when close to the end of the list
    boolean positionToLoadMore = util.hasFlag(m_flags, FLAG_LOAD_ON_LAST) ? position >= (getItemCount() - 1)
        : (position >= getItemCount() - 17);

    if(positionToLoadMore && !m_loading && m_moredata)
      logger.e(String.format("[%d] GETTING HISTORY... positionToLoadMore=%s; (!m_loading || m_moredata)=%s; all=%s", position, positionToLoadMore,
          (!m_loading || m_moredata), positionToLoadMore && (!m_loading || m_moredata)), true);

    // All three conditions must hold, so a load in progress or setMoredata(false) stops further
    // requests.
    if(positionToLoadMore && !m_loading && m_moredata) {
      getNext();
    }

    // The position is stored on the holder before the subclass's bindData runs.
    holder.position = position;
    bindData(holder, position);
  }
}
