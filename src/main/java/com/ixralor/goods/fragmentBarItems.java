/*
 * Shows one of two goods lists, favorites or wished, for the current user or for another user
 * named by a token, in a paged list whose rows can swipe to reveal a remove action. doGetExplicit
 * sends a list request carrying m_offset, and onRequestCompleted turns each entry of the
 * HISTORY_GET reply into a row map that it appends to the adapter list. adapterOnBindView then
 * fills each row sub-view from that map by view id and starts icon downloads on demand. Icons come
 * back as ICON_GET replies and are decoded through a callback, and a successful SET_FAV or
 * SET_WISHED reply drops the matching row.
 */
package com.ixralor.goods;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class fragmentBarItems extends fragmentList
{
	/**
	 * Bundle keys that onSaveInstanceState writes and onInitState reads back for the list type,
	 * the owner token and the self flag.
	 */
	private final static String BUNDLE_ISSELF="bundle_isself";
	private final static String BUNDLE_TOKEN="bundle_token";
	private final static String BUNDLE_TYPE="bundle_type";
	/**
	 * Row-map keys written for each entry by onRequestCompleted; adapterOnBindView reads the like,
	 * dislike, price and scan values back.
	 */
	private final static String KEY_LIKE="like";
	private final static String KEY_DISLIKE="dislike";
	private final static String KEY_PRICE="price";
	private final static String KEY_SCAN="scan";
	private final static String KEY_PLACE="place";
	/**
	 * Only the token constructor sets this to false, which picks the non-_Self requests in
	 * doGetExplicit and skips pager setup in adapterOnSubViewCreated.
	 */
	private boolean m_isSelf=true;
	/**
	 * Owner token sent with requests for another user's lists; it stays null for the user's own
	 * lists.
	 */
	private String m_uToken;
	/**
	 * Picks the title in onResume, the request in doGetExplicit and the remove call in
	 * OnClick_RemoveItem; while it is null, none of these act.
	 */
	private itemType m_type;
	/**
	 * Offset sent with every list request; it grows by 25 after each page that has a history array
	 * and goes back to 0 in onStartRefreshing.
	 */
	private int m_offset=0;
	/**
	 * Running rank stored under KEY_PLACE: each added row takes the current value and then
	 * increments it, so a first page of three rows gets 1, 2, 3 and the next page starts at 4.
	 */
	private int m_place=1;
	enum itemType
	{
		FAVORITES
		,WISHED
	}
	/**
	 * Type and token are written only when non-null, which is why onInitState checks containsKey
	 * before reading them.
	 */
	@Override
	public void onSaveInstanceState(Bundle b)
	{
		super.onSaveInstanceState(b);
		if(m_type!=null)
		   b.putSerializable(BUNDLE_TYPE,m_type);
		if(m_uToken != null)
		   b.putString(BUNDLE_TOKEN, m_uToken);
		b.putBoolean(BUNDLE_ISSELF, m_isSelf);
				
	}
	/**
	 * A key missing from the bundle leaves the value set by the constructor in place.
	 */
	@Override
	protected void onInitState(Bundle saved)
	{
		super.onInitState(saved);
		if(saved!=null)
		{
			if(saved.containsKey(BUNDLE_TYPE))
				m_type=(itemType) saved.getSerializable(BUNDLE_TYPE);
			if(saved.containsKey(BUNDLE_TOKEN))
				m_uToken=saved.getString(BUNDLE_TOKEN);
			if(saved.containsKey(BUNDLE_ISSELF))
				m_isSelf=saved.getBoolean(BUNDLE_ISSELF);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	/**
	 * The title is set again on every resume so it follows the list type after navigation; a null
	 * type leaves the title unchanged.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if(m_type!=null)
		{
			switch(m_type)
			{
				case FAVORITES:
				{
					m_act.setAppTitle(R.string.titleFavor);
					break;
				}
				case WISHED:
				{
					m_act.setAppTitle(R.string.titleWished);
					break;
				}
			}
		}
	}
	
	/**
	 * Fragments need a public no-argument constructor for re-creation; the type is null here and
	 * is restored later by onInitState.
	 */
	public fragmentBarItems()
	{
		this(null);
	}
	/**
	 * Own-list layout: its sub-view id array includes pager and page_two, so rows get the swipe
	 * pager and the remove page. Any type other than FAVORITES, null included, uses the LISTS
	 * screen name.
	 */
	public fragmentBarItems(itemType type)
	{
		super(type==itemType.FAVORITES?AppGoods.analyticsScreenName.FAVGOODS:AppGoods.analyticsScreenName.LISTS
				,null
				,R.layout.layout_bar_favorites
				,null
				,new int[]{R.id.tvLike,R.id.layoutDisLike,R.id.tvFBCN,R.id.layoutLike,R.id.iv,R.id.tvName,R.id.tvPrice,R.id.linearLayoutBar,R.id.tvDisLike,R.id.tvScan,R.id.pager,R.id.page_two,R.id.page_one}
				,2,viewtype.LIST);
		m_type=type;
	}
	/**
	 * Another user's list uses the public layout, and its id array has no pager or page_two, so no
	 * remove page is bound.
	 */
	public fragmentBarItems(itemType type,String token)
	{
		super(type==itemType.FAVORITES?AppGoods.analyticsScreenName.FAVGOODS:AppGoods.analyticsScreenName.LISTS
				,null
				,R.layout.layout_bar_favorites_public
				,null
				,new int[]{R.id.tvLike,R.id.layoutDisLike,R.id.tvFBCN,R.id.layoutLike,R.id.iv,R.id.tvName,R.id.tvPrice,R.id.linearLayoutBar,R.id.tvDisLike,R.id.tvScan,R.id.page_one}
				,2,viewtype.LIST);
		m_type=type;
		m_isSelf=false;
		m_uToken=token;
	}
	@Override
	protected View setHeaderView()
	{
		return null;
	}
	@Override
	protected View setFooterView()
	{
		return null;
	}
	@Override
	protected View setNonScrollableHeaderView()
	{
		return null;
	}
	@Override
	protected boolean adapterSetViewValue(View v,Object data,String name)
	{
		return false;
	}
	@Override
	protected void adapterSetImageViewValue(ImageView v,Object data)
	{
		
	}
    @Override
    protected void onInitAdapter()
    {

    }
	@Override
	protected void adapterOnAfterGetView(int position,View view,adapterLoadOnDemand.viewHolder holder,ViewGroup parent)
	{

	}
	/**
	 * Called once for each sub-view id given to the constructor, with the view id choosing which
	 * map value to show; it returns false on every path. The casts in each case rely on the view
	 * type matching its id, and like and dislike are unboxed, so every row map must hold both, as
	 * onRequestCompleted ensures.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected boolean adapterOnBindView(View view,Object data,Map<String,Object> map,int psItemType,int psGroupType,int position)
	{
		int id;
		dataContainer<Bitmap, String, JSONObject> dc=util.getShitFromMap(map,protocol.key.PTOKEN.str,null);
		Bitmap bm=(Bitmap)dc.getData();
		String n=util.getShitFromMap(map,protocol.key.N.str,null);
		String gt=util.getShitFromMap(map,protocol.key.GT.str,null);
		id=view.getId();
		imageViewLoadable iv=null;
		TextView tv=null;
		int like=(Integer)map.get(KEY_LIKE);
		int dislike=(Integer)map.get(KEY_DISLIKE);
		String scan=(String)map.get(KEY_SCAN);
		LinearLayout layout=null;
		String fbcn=(String)map.get("fbcn");
		if(view instanceof imageViewLoadable)
			iv=(imageViewLoadable)view;
		if(view instanceof TextView)
			tv=(TextView)view;
		if(view instanceof LinearLayout)
			layout=(LinearLayout)view;
		switch(id)
		{
			case R.id.tvFBCN:
			{
				if(fbcn!=null)
					tv.setText(getString(R.string.tagsFB) + " " + fbcn);
				else
					tv.setText(null);
				break;
			}
			case R.id.iv:
			{
				// The placeholder is set first so a recycled view does not keep the previous row's
				// picture while this row's icon is missing.
				iv.setImageResource(R.drawable.gdphotoiconnophoto2x);
				if(bm!=null)
				   iv.setImageBitmap(bm);
				else
				   if(dc!=null&&!dc.isLocked()&&dc.getKey1()!=null)
				   {
					   dc.lock();
					   protocol.getIconFromPtoken(new controller.pakdep(m_act),(JSONObject)dc.getKey1(),getHdr(),0,false,dc);
				   }
				break;
			}
			case R.id.tvName:
			{
				tv.setText(n);
				break;
			}
			case R.id.tvPrice:
			{
				if(map.get(KEY_PRICE)!=null)
				   tv.setText(String.valueOf(map.get(KEY_PRICE)));
				else
				   tv.setText(null);
				break;
			}
			case R.id.layoutDisLike:
			{
				// Each like or dislike block is hidden at zero, and its text is set only when the
				// count is positive.
				if(dislike==0)
				   layout.setVisibility(View.GONE);
				else
				   layout.setVisibility(View.VISIBLE);
				break;
			}
			case R.id.tvDisLike:
			{
				if(dislike>0)
				   tv.setText(String.valueOf(dislike));
				break;
			}
			case R.id.layoutLike:
			{
				if(like==0)
				   layout.setVisibility(View.GONE);
				else
				   layout.setVisibility(View.VISIBLE);
				break;
			}
			case R.id.tvLike:
			{
				if(like>0)
				   tv.setText(String.valueOf(like));
				break;
			}
			case R.id.page_one:
			{
				// Tapping the first page opens the goods screen for this row's gt; the second page
				// removes the row.
				layout.setOnClickListener(new OnClick_ShowFragment(gt));
				break;
			}
			case R.id.page_two:
			{
				layout.setOnClickListener(new OnClick_RemoveItem(gt,position));
				break;
			}
			case R.id.tvScan:
			{
				tv.setText(String.valueOf(scan));
				break;
			}
		}
		return false;
	}
	class OnClick_ShowFragment implements View.OnClickListener
	{
		private String gt;
		public OnClick_ShowFragment(String gt)
		{
			this.gt=gt;
		}
		@Override
		public void onClick(View arg0)
		{
			m_act.showFragment(new FragmentGoods(gt));
		}
		
	}
	/**
	 * Sends the remove request and swipes the row back; the row stays in the list until
	 * onRequestCompleted sees a successful SET_FAV or SET_WISHED reply whose token equals the
	 * row's gt.
	 */
	class OnClick_RemoveItem implements View.OnClickListener
	{
		private String gt;
		private int pos;
		public OnClick_RemoveItem(String gt,int pos)
		{
			this.gt=gt;
			this.pos=pos;
		}
		@Override
		public void onClick(View arg0)
		{
			switch(m_type)
			{
				case FAVORITES:
				{
					protocol.removeGoodFavor(getHdr(),gt);
					break;
				}
				case WISHED:
				{
					protocol.removeGoodWished(getHdr(),gt);
					break;
				}
			}
			// For a row off screen, getViewByPosition builds a fresh view, so resetting its pager
			// changes nothing that is shown.
			Swipe view=((Swipe)getViewByPosition(pos,(ListView)m_listView).findViewById(R.id.pager));
			view.setCurrentItem(0);
		}
	}
	/**
	 * Handles replies by action: HISTORY_GET appends a page, ICON_GET decodes an icon, and SET_FAV
	 * or SET_WISHED removes a row. Nothing is done once the fragment is detached.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void onRequestCompleted(final controller.pakkage pak)
	{
		if(isAdded())
		{
			JSONObject obj=pak.getResponse();
			JSONArray ar;
			int size;
			dataContainer<Bitmap, String, JSONObject> dc;
			boolean more;
			int place;
			Map<String,Object> map;
		
			String gt,name,price;
			int pt,like,dislike;
			if(protocol.isActionEqual(pak,protocol.actions.HISTORY_GET))
			{
			      if(protocol.isErrorCodeOk(pak))
			      {
			    	  hideSwipeRefreshBar();
			    	  more=(boolean) util.getShitFromJsonObj(obj,"moredata",Boolean.class,false);
			    	  // A reply without a history array shows the empty state; an empty array
			    	  // takes the success path and adds nothing.
			    	  ar=(JSONArray) util.getShitFromJsonObj(obj,"history",JSONArray.class,null);
			    	  if(ar!=null)
			    	  {
			    		   size=ar.length();
			    		   List<Map<String,Object>> list=(List<Map<String, Object>>) getAdapter().getList();
			    		   for(int i=0;i<size;i++)
			    		   {
			    			   map=new HashMap<String, Object>();
			    			   obj=ar.optJSONObject(i);
				    		   if(obj!=null)    			   
				    		   {
				    				// The number of rows already in the list becomes the container
				    				// index, so with 10 rows present this entry gets I=10, the
				    				// position it is about to take.
				    				int count=list.size();
				    			    gt=(String) util.getShitFromJsonObj(obj,"g_str/gt",String.class,null);
				    			    dc=new dataContainer<Bitmap, String, JSONObject>()
									   .setKey1((JSONObject) util.getShitFromJsonObj(obj,"g_str/ptoken",JSONObject.class,null))
									   .setI(count).setKey0(protocol.key.PTOKEN.str);
				    			   name=(String) util.getShitFromJsonObj(obj,"g_str/n",String.class,null);
				    			   pt=(Integer)util.getShitFromJsonObj(obj,"pt",Integer.class,0);
				    			   map.put("fbcn", util.getStringFromShit(obj,"g_str/s_fbcnt"));
				    			   price=converter.priceFromString( (JSONObject) util.getShitFromJsonObj(obj,"g_str/price",JSONObject.class,null)
										    				       ,true);
				    			  
				    			   map.put(protocol.key.PTOKEN.str,dc);
				    			   like=(Integer) util.getShitFromJsonObj(obj,"g_str/rate/cnt_p",Integer.class,0);
				    			   dislike=(Integer) util.getShitFromJsonObj(obj,"g_str/rate/cnt_m",Integer.class,0);
				    			   
				    			   map.put(KEY_LIKE,like);
				    			   map.put(KEY_DISLIKE,dislike);
				    			   map.put(KEY_SCAN, util.getStringFromShit(obj,"g_str/e"));
				    			   if(util.isStrNotEmpty(name))
				    				   map.put(protocol.key.N.str,name);
				    			   if(util.isStrNotEmpty(gt))
				    				   map.put(protocol.key.GT.str,gt);
				    			   if(util.isStrNotEmpty(price))
				    				   map.put(KEY_PRICE,price);
				    			   
				    			   map.put(protocol.key.PT.str,pt);
				    			   place=m_place;
				    			   m_place++;
				    			   map.put(KEY_PLACE,place);
				    			   
				    			   list.add(map);
				    		   }
				    			   
			    		   }
			    		   // The list from getList was changed in place and is handed back so the
			    		   // adapter and its more-data flag stay in step.
			    		   getAdapter().setList((List<Map<String, Object>>)list);
			    		   util.printCollection(list, "FRAGMENT BAR ITEMS");
			    		   getAdapter().setMoredata(more);
			    		   m_offset+=25;
			    		   setProgressState(progressState.SUCCESS);
			    	  }
			    	  else
			    	  {
			    		  setProgressState(progressState.EMPTY_RESULT, R.string.emptyList);
			    	  }
			      }
			      // Runs even when the error code is not OK, so the list redraws after every list
			      // reply.
			      getAdapter().notifyDataSetChanged();
			}
			else
			if(protocol.isActionEqual(pak,protocol.actions.ICON_GET))
			{
			    if(protocol.isErrorCodeOk(pak))    	
			    {
			    	// The container sent with the icon request comes back as obj0; it is unlocked
			    	// here and again once the bitmap arrives.
			    	final dataContainer<Bitmap, String, JSONObject> ptoken=(dataContainer<Bitmap, String, JSONObject>) pak.getObj0();
			    	ptoken.unlock();
			    	interfaces.callback callback=new interfaces.callback()
			    	{
	
						@Override
						public void call(Object obj)
						{
							if(isAdded())
							{
							  if(obj!=null&&obj instanceof Bitmap)
							  {
								  Bitmap bm=(Bitmap)obj;
								  ptoken.setData(bm);
								  ptoken.unlock();
								  // The row's current index is found by its container, since
								  // removals shift indexes. The
								  // bitmap is pushed into the row only while that row is on
								  // screen. Otherwise it stays in the container and is used at the
								  // next bind.
								  int position=-1;
								  for(int i=0;i<m_adapter.getList().size();i++)
								  {
									  // Matches the container by identity, not by index, so the
									  // row is still found after earlier rows were removed.
									  if(util.getShitFromMap(m_adapter.getList().get(i),protocol.key.PTOKEN.str,null)==ptoken)
									  {
										  position=i;
										  break;
									  }
								  }
								  if(position>=0&&isViewVisible(position))
								     {
								    	 View v=getSubViewAt(position,R.id.iv);
								    	 if(v!=null)
								    	   ((imageViewLoadable)v).setImageBitmap(bm);
								     }
							  }
							}
						}    		   
			    	};
			    	// Decoding is handed to util.imageLoaderJson, which reports the result through
			    	// the callback above; that callback checks isAdded again because the fragment
			    	// may detach in between.
			    	if(isAdded())
			    	      (new util.imageLoaderJson(callback,0,getResources())).executeAsyncTask(pak.getResponse());
			    }
			}
			// This is a separate check, not an else branch. The reply token is matched against
			// each row's gt, and only the first match is removed; if the list becomes empty, the
			// empty state is shown.
			if((protocol.isActionEqual(pak,protocol.actions.SET_FAV)||protocol.isActionEqual(pak,protocol.actions.SET_WISHED))&&protocol.isErrorCodeOk(pak))
			{
				String token=(String)util.getShitFromJsonObj(obj,"token",String.class,null);
				for(int i=0; i<m_adapter.getList().size();i++)
				{
				   String s =(String)util.getShitFromMap(m_adapter.getList().get(i), protocol.key.GT.str, null);
				   if(s!=null&&s.equals(token))
				   {
					   m_adapter.getList().remove(i);
					   if(m_adapter.isEmpty())
						   setProgressState(progressState.EMPTY_RESULT, R.string.emptyList);
					   m_adapter.notifyDataSetChanged();
					   break;
				   }
				}
			}
		}
	}
	protected boolean isScrollSwipeEnabled()
    {
    	   return true;
    }
	
	/**
	 * Only for own lists: every new bar row gets a two-page adapter. Both page views already exist
	 * inside the pager layout, so instantiateItem returns them rather than inflating new ones, and
	 * destroyItem leaves them in place.
	 */
	@Override
	protected void adapterOnSubViewCreated(final View v,int position)
	{
		int id=v.getId();
		if(m_isSelf)
		   if(id==R.id.linearLayoutBar)
		   {
			   final Swipe pager=((Swipe)((LinearLayout)v).findViewById(R.id.pager)); 
			   pager.setAdapter(
					   	 new PagerAdapter()
					     {
						     public int getCount()
						     {
						          return 2;
						     }
	
						     public Object instantiateItem(View container, int position)
						     {
						          View v=null;
						          switch(position)
						          { 
						               case 0: v=pager.findViewById(R.id.page_one);
						                       break;
						              
						               case 1: v=pager.findViewById(R.id.page_two);
						               		   break;
						          }
						          return v;
						     }
	
						     public void destroyItem(View container, int position, Object object)
						     {
						    	 
						     }

						     // the second page (remove action) takes half of the width
						     public float getPageWidth(int position)
						     {
						    	     if(position==1)
						    	        return 0.5f;
						    	     return 1f;
						     }

							@Override
							public boolean isViewFromObject(View arg0, Object arg1)
							{
								// The page object is the view itself, so identity comparison is
								// enough.
								return arg0==(View)arg1;
							}
					     }
			    );
			   pager.setCurrentItem(0);
			   pager.getAdapter().notifyDataSetChanged();
		   }
	}
	@Override
	protected void onCreateContextMenuExplicit(ContextMenu menu, Map<String,Object> map)
	{
		
	}
	@Override
	public boolean onContextItemSelected(MenuItem arg0)
	{
		return true;
	}
	/**
	 * Timeout, refusal, error and cancel all release the container lock so a later bind can retry
	 * the icon.
	 */
	@Override
	protected void onRequestTimeout(controller.pakkage pak)
	{
		unlockDataContainerInPak(pak);
	}
	@Override
	protected void onRequestRefused(controller.pakkage pak)
	{
		unlockDataContainerInPak(pak);
	}
	@Override
	protected void onError(controller.pakkage pak)
	{
		unlockDataContainerInPak(pak);
	}
	@Override
	protected void onCanceled(controller.pakkage pak)
	{
		unlockDataContainerInPak(pak);
	}
	/**
	 * The type and the self flag choose one of four requests, all sent with the current offset; a
	 * null type only sets the pending state.
	 */
	@Override
	protected void doGetExplicit()
	{
		setProgressState(progressState.PENDING);
		if(m_type!=null)
		switch(m_type)
		{ 
	        case FAVORITES:
	        {
	        	  if(m_isSelf)
	        	     protocol.getFavorGoods_Self(getHdr(), new controller.pakdep(m_act), m_offset);
	        	  else
	        		 protocol.getFavorGoods(getHdr(), new controller.pakdep(m_act), m_offset,m_uToken);
	        	  break;
	        }
	        case WISHED:
	        {
	        	  if(m_isSelf)
	        		  protocol.getWishedGoods_Self(getHdr(), new controller.pakdep(m_act), m_offset);
	        	  else
	        		  protocol.getWishedGoods(getHdr(), new controller.pakdep(m_act), m_offset,m_uToken);
	        	  break;
	        }
		}
	}
	@Override
	protected void onStartRefreshing()
	{
		m_offset=0;
	}
	@Override
	protected void onItemClick(AdapterView<?> parent, View v,Map<String,Object> map, int position, long id)
	{
		
	}
	@Override
	public void onSaveState(Bundle arg0)
	{
		
	}
	/**
	 * Visible rows map to a child index offset from the first visible position: with first visible
	 * 5, pos 7 gives child 2. Any position outside that range is built by the adapter with no
	 * convertView.
	 */
	public View getViewByPosition(int pos, ListView listView) 
	{
	    final int firstListItemPosition = listView.getFirstVisiblePosition();
	    final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

	    if (pos < firstListItemPosition || pos > lastListItemPosition ) 
	    {
	        return listView.getAdapter().getView(pos, null, listView);
	    } 
	    else 
	    {
	        final int childIndex = pos - firstListItemPosition;
	        return listView.getChildAt(childIndex);
	    }
	}
}
