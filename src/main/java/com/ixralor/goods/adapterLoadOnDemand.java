/*
 * Backs a ListView with a list of row maps that grows page by page. getView inflates or recycles a
 * row and caches its subviews in a tag holder. It then binds each m_from key to the matching m_to
 * view through the subclass's onBindView and the ViewBinder. Once scrolling reaches a threshold
 * row and more data is expected, getNext steps the offset and calls the subclass's doGet, and one
 * blank row is counted while loading. A scroll listener records where a touch scroll began so
 * that, once the list goes idle, rows that scrolled in are bound again.
 */
package com.ixralor.goods;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public abstract class adapterLoadOnDemand extends SimpleAdapter
{
	private Context m_ctx = null;
	/**
	 * Shared row data; every read and write in this class happens inside m_listMutex.
	 */
	private List<Map<String, Object>> m_list = null;
	private Object m_listMutex = new Object();
	/**
	 * If either this or m_loading is true, getCount adds one position for the loading row.
	 */
	private boolean m_moredata = false;
	protected boolean m_loading = false;
	private int m_resId = -1;
	private String[] m_from = null;
	private int[] m_to = null;
	protected controller.pakhandler m_hdr = null;
	private ViewBinder m_viewBinder = null;
	protected String m_searchStr = null;
	/**
	 * Starts at -1; get(String) resets it to 0 and incOffset steps it by 25, so pages go 0, 25,
	 * 50.
	 */
	protected int m_offset = -1;
	private int m_resIdLoading = R.layout.search_item_pending;
	private View m_viewLoading = null;
	private logger.incLogger m_incLogger = new logger.incLogger();
	/**
	 * Stays -1 until the listener reports a state, and mayLoadBitmapsSafely treats -1 like idle.
	 */
	private int m_scrollState = -1;
	private boolean m_delayedImageLoading = true;
	/**
	 * Snapshot from the first onScroll of a touch scroll; the Cur fields below always hold the
	 * latest onScroll values.
	 */
	private int m_firstVisibleItem = -1;
	private int m_visibleItemCount = -1;
	private int m_totalItemCount = -1;
	private int m_firstVisibleItemCur = -1;
	private int m_visibleItemCountCur = -1;
	private int m_totalItemCountCur = -1;
	/**
	 * Set once the snapshot is taken and cleared when scrolling goes idle, so each touch scroll
	 * saves a fresh snapshot.
	 */
	private boolean m_scrollSaved = false;
	private scrollListener m_listenerScroll = new scrollListener();
	private int m_flags = FLAGS_DEFAULT;
	
	static final int FLAG_CUSTOM_MAPPING = 2;
	/**
	 * Uses the same bit as FLAG_SETUP_IVL1, so by default only imageViewLoadable setup is on,
	 * without custom mapping or load-on-last.
	 */
	static final int FLAGS_DEFAULT = 4;
	// load next page on the last item
	static final int FLAG_LOAD_ON_LAST = 16;
	static final int FLAG_SETUP_IVL1 = 4;
	
	/**
	 * Hands the list to SimpleAdapter and keeps the same reference, so until setList swaps it,
	 * super.getCount() counts exactly these rows. A null viewBinder leaves the binder null, and
	 * bindView then binds nothing.
	 */
	public adapterLoadOnDemand(Context context, List<Map<String, Object>> data, ViewBinder viewBinder, int resId, String[] from,
		int[] to)
	{
		super(context, data, resId, from, to);
		
		m_ctx = context;
		synchronized( m_listMutex )
		{
			m_list = data;
		}
		
		if( viewBinder != null )
		{
			m_viewBinder = viewBinder;
		}
		
		m_resId = resId;
		m_from = from;
		m_to = to;
		
		setViewBinder( m_viewBinder );
	}
	
	/**
	 * Same as the constructor above, but replaces the default flags.
	 */
	public adapterLoadOnDemand(Context context, List<Map<String, Object>> data, ViewBinder viewBinder, int resId, String[] from,
		int[] to, int flags)
	{
		super(context, data, resId, from, to);
		
		m_ctx = context;
		synchronized( m_listMutex )
		{
			m_list = data;
		}
		
		if( viewBinder != null )
		{
			m_viewBinder = viewBinder;
		}
		
		m_resId = resId;
		m_from = from;
		m_to = to;
		m_flags = flags;
		
		setViewBinder( m_viewBinder );
	}
	
	protected List<Map<String, Object>> getList()
	{
		synchronized( m_listMutex )
		{
			return m_list;
		}
	}
	
	protected void setList( List<Map<String, Object>> data )
	{
		synchronized( m_listMutex )
		{
			m_list = data;
		}
	}
	
	public boolean hasMoredata()
	{
		return m_moredata;
	}
	
	public boolean isLoading()
	{
		return m_loading;
	}
	
	/**
	 * Clearing m_loading lets getViewInternal start the next fetch; with moredata false, the extra
	 * row also leaves the count.
	 */
	public void setMoredata( boolean moredata )
	{
		m_moredata = moredata;
		m_loading = false;
	}
	
	/**
	 * Without this call m_scrollState stays -1, images are always bound at once, and the idle
	 * rebind never runs.
	 */
	public void watchScrollState( ListView listView )
	{
		if( listView != null )
		{
			listView.setOnScrollListener( m_listenerScroll );
			m_delayedImageLoading = true;
		}
	}
	
	public abstract void doGet();
	
	@Override
	public int getItemViewType( int position )
	{
		// The loading row sits at the base count; -1 is ListView's ignore type, so its view is not
		// recycled into data rows.
		if( position == super.getCount() ) return -1;
		
		return super.getItemViewType( position );
	}
	
	@Override
	public int getViewTypeCount()
	{
		// One extra type for the loading row.
		return super.getViewTypeCount() + 1;
	}
	
	@Override
	public Object getItem( int position )
	{
		synchronized( m_listMutex )
		{
			logger.e( String.format( "GETITEM: pos=%d", position ) );
			
			// The loading row lies past the list, so it yields null.
			if( position >= m_list.size() ) return null;
			
			return m_list.get( position );
		}
	}
	
	@Override
	public int getCount()
	{
		synchronized( m_listMutex )
		{
			// With 25 rows and more data expected this reports 26, the last position being the
			// loading row.
			return (m_list != null ? m_list.size() : 0) + (m_loading || m_moredata ? 1 : 0);
		}
	}
	
	public controller.pakhandler getHdr()
	{
		return m_hdr;
	}
	
	public void setHdr( controller.pakhandler hdr )
	{
		// Clears the previous handler's queued callbacks and messages before it is replaced.
		if( m_hdr != null )
		{
			m_hdr.removeCallbacksAndMessages( null );
		}
		
		m_hdr = hdr;
	}
	
	public List<Map<String, Object>> getData()
	{
		synchronized( m_listMutex )
		{
			return m_list;
		}
	}
	
	public Map<String, Object> getData( int i )
	{
		synchronized( m_listMutex )
		{
			Map<String, Object> data = null;
			
			// A null list or an index past the end gives null instead of throwing.
			if( m_list != null && m_list.size() > i )
			{
				data = m_list.get( i );
			}
			
			return data;
		}
	}
	
	public int getScrollState()
	{
		return m_scrollState;
	}
	
	public boolean mayLoadBitmapsSafely()
	{
		// Images bind now when delayed loading is off, no scroll state has been seen yet, or the
		// list is idle; during touch scroll or fling they wait.
		if( !m_delayedImageLoading || -1 == m_scrollState
			|| AbsListView.OnScrollListener.SCROLL_STATE_IDLE == m_scrollState )
		{
			return true;
		}
		return false;
	}
	
	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		View view = null;
		AppGoods.getPerfLogger().start( "getView", "adapterLoadOnDemand" );
		view = getViewInternal( position, convertView, parent );
		adapterViewTag avt = (adapterViewTag) view.getTag();
		AppGoods.getPerfLogger().stop( "getView", "adapterLoadOnDemand" );
		
		// The loading row's plain View has no tag, so avt is null there; this guard keeps that row
		// from being bound.
		if( super.getCount() > position )
		{
			bindView( avt.vh, position );
		}
		
		return view;
	}
	
	protected View getViewInternal( int position, View convertView, ViewGroup parent )
	{
		View view = null;
		
		// Load next fragment
		if( position >= (util.hasFlag( m_flags, FLAG_LOAD_ON_LAST ) ? (super.getCount() - 1) : (super.getCount() - 17))
			&& !m_loading
			&& m_moredata )
		{
			getNext();
		}
		
		// The position just past the data is the loading row.
		if( super.getCount() == position )
		{
			view = getLoadingView();
		}
		else
		{
			viewHolder vh = null;
			
			if( convertView == null )
			{
				view = ((LayoutInflater) m_ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE )).inflate( m_resId, null );
				vh = new viewHolder();
				int subViewsCount = 0;
				vh.position = position;
				// Holder slots follow m_to order, so slot i always pairs with m_from[i] during
				// binding.
				subViewsCount = m_to.length;
				vh.to = new View[ subViewsCount ];
				
				for( int i = 0; i < subViewsCount; i++ )
				{
					View subView = view.findViewById( m_to[ i ] );
					vh.to[ i ] = subView;
					onSubViewCreated( subView, position );
				}
				
				adapterViewTag avt = new adapterViewTag();
				avt.vh = vh;
				view.setTag( avt );
			}
			else
			{
				// Recycled rows reuse the holder from their tag; vh.position keeps the row the
				// view was first created for.
				view = convertView;
				adapterViewTag avt = (adapterViewTag) view.getTag();
				vh = avt.vh;
			}
			
			// Hook for subclasses, called for data rows only, before binding.
			onAfterGetView( position, view, vh, parent );
		}
		
		return view;
	}
	
	public abstract boolean onBindView( View view, Object data, Map<String, Object> original,
		int id, int idx, int position );
	
	protected void onAfterGetView( int position, View view, viewHolder vh, ViewGroup parent )
	{
		
	}
	
	protected void onSubViewCreated( View subview, int position )
	{
		// Only subviews of type imageViewLoadable are set up, and only when the FLAG_SETUP_IVL1
		// bit is set.
		if( util.ifInt( m_flags & FLAG_SETUP_IVL1 ) )
		{
			if( subview != null )
			{
				if( subview instanceof imageViewLoadable )
				{
					setupIVL( (imageViewLoadable) subview );
				}
			}
		}
	}
	
	private void setupIVL( imageViewLoadable subview )
	{
		if( subview != null )
		{
			subview.setTrackVisibility( false );
			subview.setPtokenDependant( true );
		}
	}
	
	protected int[] getTo()
	{
		return m_to;
	}
	
	protected String[] getFrom()
	{
		return m_from;
	}
	
	private void bindView( viewHolder vh, int position )
	{
		// Binds every subview of one row, one index at a time.
		for( int i = 0, end = m_to.length; i < end; i++ )
		{
			bindView( vh.to[ i ], i, position );
		}
	}
	
	private void bindView( View subview, int idx, int position )
	{
		if( subview != null )
		{
			Map<String, Object> original = getData( position );
			int id = m_to[ idx ];
			// Under FLAG_CUSTOM_MAPPING no value is looked up, so onBindView must read the
			// original map itself.
			Object data = util.ifInt( m_flags & FLAG_CUSTOM_MAPPING ) ? null : original.get( m_from[ idx ] );
			String text;
			
			if( data == null )
			{
				text = "";
			}
			else
			{
				text = data.toString();
			}
			
			// toString may itself return null, so the binder always gets non-null text.
			if( text == null )
			{
				text = "";
			}
			
			if( getViewBinder() != null )
			{
				AppGoods.getPerfLogger().start( "onBindView", "adapterLoadOnDemand.bindView" );
				boolean bound = onBindView( subview, data, original, id, idx, position );
				AppGoods.getPerfLogger().stop( "onBindView", "adapterLoadOnDemand.bindView" );
				
				// onBindView returning true asks for the standard ViewBinder step as well.
				if( bound )
				{
					AppGoods.getPerfLogger().start( "viewBinder.setViewValue", "adapterLoadOnDemand.bindView" );
					getViewBinder().setViewValue( subview, data, text );
					AppGoods.getPerfLogger().stop( "viewBinder.setViewValue", "adapterLoadOnDemand.bindView" );
				}
				
				if( subview instanceof ImageView )
				{
					// Images from the delayed binder are set only when mayLoadBitmapsSafely allows
					// it; otherwise the idle rebind in scrollListener covers them later.
					if( mayLoadBitmapsSafely() && getViewBinder() instanceof interfaces.viewBinderDelayedImageBinding )
					{
						AppGoods.getPerfLogger().start( "delayedImageBinding", "adapterLoadOnDemand.bindView" );
						((interfaces.viewBinderDelayedImageBinding) getViewBinder()).setImageViewValue(
							(ImageView) subview, data );
						AppGoods.getPerfLogger().stop( "delayedImageBinding", "adapterLoadOnDemand.bindView" );
					}
				}
			}
		}
	}
	
	public void get()
	{
		// Set before doGet, so getCount shows the loading row at once and getViewInternal cannot
		// start a second fetch.
		m_loading = true;
		doGet();
	}
	
	public void getNext()
	{
		incOffset();
		get();
	}
	
	public void get( String searchStr )
	{
		synchronized( m_listMutex )
		{
			// Empty search strings are ignored; a new search restarts at offset 0 with an empty
			// list, all while the list lock is held.
			if( util.isStrNotEmpty( searchStr ) )
			{
				m_offset = 0;
				m_searchStr = searchStr;
				m_list.clear();
				get();
				notifyDataSetChanged();
			}
		}
	}
	
	public void incOffset()
	{
		m_offset += 25;
	}
	
	public long getIncOffsetDate( String key )
	{
		// Returns the Long stored under key in the last row; an empty or null list, a missing key
		// or a value of another type yields -1.
		long li = -1;
		int count = getData() != null ? getData().size() : -1;
		
		// check if we have last item
		if( count > 0 )
		{
			Map<String, Object> data = getData( count - 1 );
			
			// check what we have in given key
			Object olastDate = data.get( key );
			
			if( olastDate != null && olastDate instanceof Long )
			{
				li = ((Long) olastDate).longValue();
			}
		}
		
		return li;
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
		
		logger.w( 1, String.format( "NOTIFY DATASET CHANGED" ),
			info.DEBUG_ADAPTER_NOTIFYDATASETCHANGED );
	}
	
	public View getLoadingView()
	{
		// A new blank View on each call, with no tag, which getView relies on to skip binding.
		m_viewLoading = new View( m_ctx );
		return m_viewLoading;
	}
	
	/**
	 * to runs parallel to m_to.
	 */
	class viewHolder
	{
		int position;
		View[] to;
	}
	
	class adapterViewTag
	{
		viewHolder vh;
		Object obj;
	}
	
	class scrollListener implements AbsListView.OnScrollListener
	{
		@Override
		public void onScrollStateChanged( AbsListView view, int scrollState )
		{
			// Any state change is recorded, and only idle triggers the rebind below.
			m_scrollState = scrollState;
			
			if( m_scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE )
			{
				boolean doit = true;
				int start = 0;
				int last = 0;
				
				// The saved first row is from the start of the touch scroll, and the difference
				// gives the rows that came into view. Scrolling from 10 to 14 with 8 rows visible
				// covers rows 18 to 21.
				if( m_firstVisibleItem > m_firstVisibleItemCur )
				{
					// Scrolling back from 14 to 10 gives start 10 and, once start is added below,
					// end 14, so rows 10 to 13 are bound again.
					last = (m_firstVisibleItem - m_firstVisibleItemCur);
					start = m_firstVisibleItemCur;
				}
				else if( m_firstVisibleItem < m_firstVisibleItemCur )
				{
					last = (m_firstVisibleItemCur - m_firstVisibleItem);
					start = m_firstVisibleItemCur + m_visibleItemCountCur - last;
				}
				else
				{
					// The first visible row did not move, so nothing new came into view.
					doit = false;
				}
				
				if( start >= m_totalItemCountCur )
				{
					// A start at or past the adapter's total has no rows to bind.
					doit = false;
				}
				
				// last now marks the exclusive end of the range.
				last += start;
				
				
				if( doit )
				{
					logger.e( String.format(
						"firstVisibleItem = %d; visibleItemCount = %d; totalItemCount = %d\nfirstVisibleItemCur = %d; visibleItemCountCur = %d; totalItemCountCur = %d",
						m_firstVisibleItem, m_visibleItemCount, m_totalItemCount,
						m_firstVisibleItemCur, m_visibleItemCountCur, m_totalItemCountCur ) );
					
					for( int i = start; i < last; i++ )
					{
						logger.e( String.format( " binding i=%d; last=%d", i, last ) );
						// Turns the adapter position into an index among the ListView's current
						// children.
						View child = view.getChildAt( i - view.getFirstVisiblePosition() );
						
						if( child == null )
						{
							// A row that is not among the children is built fresh, with no parent,
							// just to get a holder.
							child = getViewInternal( i, null, null );
						}
						
						Object ot;
						
						if( (ot = child.getTag()) != null
							&& ot instanceof adapterViewTag )
						{
							adapterViewTag avt = (adapterViewTag) ot;
							viewHolder vh = avt.vh;
							int subViewsCount = 0;
							subViewsCount = vh.to.length;
							
							for( int iv = 0; iv < subViewsCount; iv++ )
							{
								View subView = null;
								int index = i;
								subView = vh.to[ iv ];
								
								if( subView != null )
								{
									if( subView instanceof ImageView )
									{
										// Any ImageView subview causes the whole row to be bound
										// again through bindView.
										bindView( vh, index );
									}
								}
							}
						}
					}
				}
				
				// Allows the next touch scroll to save a new snapshot.
				m_scrollSaved = false;
			}
		}
		
		@Override
		public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
		{
			// The snapshot is taken only once per touch scroll, so it keeps the position where the
			// drag began.
			if( !m_scrollSaved
				&& AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == m_scrollState )
			{
				m_firstVisibleItem = firstVisibleItem;
				m_visibleItemCount = visibleItemCount;
				m_totalItemCount = totalItemCount;
				m_scrollSaved = true;
			}
			
			// Always updated, so at idle these hold where the scroll ended.
			m_firstVisibleItemCur = firstVisibleItem;
			m_visibleItemCountCur = visibleItemCount;
			m_totalItemCountCur = totalItemCount;
		}
	}
}
