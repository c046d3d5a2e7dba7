/*
 * Abstract vertical layout that builds one row per JSON item and reports rows as they scroll into
 * view. init adds the subclass's setRootView result and uses this layout's first child as the row
 * container, so setGuiFactory, which runs init, must come before any row is added. Each row comes
 * from the gui factory and takes the JSON object whose index equals the number of rows already
 * present. When this layout is passed to onViewVisible, it scans the rows, tells the listener
 * about newly seen tagged rows and calls onDataUpdate when the last row appears.
 */
package com.ixralor.goods;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class VerticalLayout extends LinearLayout implements listenerViewVisibility 
{	
	private ViewGroup m_root;
	private JSONArray m_jsonArray = null;
	private guiFactory m_factory;
	
	/**
	 * Tags of rows already reported to the visibility listener; a tag is reported once even if
	 * several rows share it.
	 */
	private ArrayList<Object> m_processedViewTags = new ArrayList<Object>();
	private listenerViewVisibility m_viewVisListener;
	protected scrollView m_rootSV;
	
	public static final int LISTEN_NONE = 0;
	public static final int LISTEN_DEFAULT = 1;
	public static final int LISTEN_ONSCREEN_ALWAYS = 2;
	public static final int LISTEN_ONSCREEN_SCROLL_STOPPED = 3;
	
	public int v_layout_offset = 0;
	private Context ctx;
	
	public VerticalLayout (Context context) 
	{
		super(context);
		this.ctx = context;
	}
	
	public VerticalLayout (Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.ctx = context;
	}
	
	public VerticalLayout (Context context, AttributeSet attrs, int defStyleAttr) 
	{
		super(context, attrs, defStyleAttr);
		this.ctx = context;
	}
	
	protected void init()
	{
		setListenVisibilityWhen(LISTEN_NONE);
		// setRootView returns a View, so this goes to ViewGroup.addView, not the row-building
		// overload that takes an Object.
		addView(setRootView());

		// m_root is set only when the first child is a ViewGroup, and that child is the view just
		// added only if this layout had no children before.
		if(getChildCount() > 0)
		{
			View child = getChildAt(0);
			if(child instanceof ViewGroup)
				m_root = (ViewGroup)child;
		}
	}
	
	public void setType(horizontalScrollView.photoType fromTags) {}

	public abstract View setRootView();
			
	public void clearAll()
	{
		if(m_root != null)
			m_root.removeAllViews();
		
		m_jsonArray = null;
	}

	public boolean isViewProcessed(View child)
	{
		Object tag = child.getTag();
		
		if(tag != null)
			return m_processedViewTags.contains(tag);
		else
			return false;
	}
	
	public void setJSONArray(JSONArray jsonArray)
	{
		m_jsonArray = jsonArray;
		
		if(m_jsonArray!=null)
			this.v_layout_offset = m_jsonArray.length();
		else
			this.v_layout_offset = 0;
	}
	
	public boolean isEmptyArray() {
	    if (m_jsonArray == null)
	        return true;
	   
	    return (m_jsonArray.length() == 0);
	}
	
	public void setRootSV(scrollView sv){
		m_rootSV = sv;
	}
	
	/**
	 * Appends each element and returns the new total: 10 held plus 5 new returns 15. array is read
	 * before the try, so it must not be null; if nothing is held yet, the exception is caught and
	 * array's own size is returned.
	 */
	public int addJSONArray(JSONArray array)
	{
		int size = array.length();
		try {
			for(int i = 0; i < array.length(); i++) {
				m_jsonArray.put(array.get(i));
			}
			this.v_layout_offset = m_jsonArray.length();
			return this.v_layout_offset;
		}catch (Exception e) {
			return size;
		}
	}
	
	public void setGuiFactory(guiFactory factory)
	{
		init();
		this.m_factory = factory;
	}
	
	public abstract void onDataUpdate();
	
	public void setListenVisibilityWhen(int when)
	{
	}
	
	public void setViewVisibilityListener(listenerViewVisibility listener)
	{
		m_viewVisListener = listener;
	}
	
	public View addView(Object fileInfo) {
		return addView( fileInfo, null);
	}
	
	public View addView(Object fileInfo, OnClickListener listener, int x, int y, int z, int w) {
		View ret = m_factory.getView(getContext(), horizontalScrollView.photoType.TAGS);
		try {
			// Picks the JSON object by current row count: with 3 rows in m_root this reads element
			// 3. Any exception, such as no array or an index past its end, is swallowed and the
			// row is still added with the factory's defaults.
			JSONObject instance = (JSONObject) m_jsonArray.get(m_root.getChildCount());
			
			if(instance != null) {
				final String gt = (String)util.getShitFromJsonObj(instance, "gt", String.class, null);
				final String name = (String)util.getShitFromJsonObj(instance, "n", String.class, null);
				final String price = converter.priceFromString((JSONObject) util.getShitFromJsonObj(instance, "price", JSONObject.class, null), true);
				final int cp = (Integer)util.getShitFromJsonObj(instance, "rate/cnt_p", Integer.class, 0);
				final int cm = (Integer)util.getShitFromJsonObj(instance, "rate/cnt_m", Integer.class, 0);
				
				final String numbers = util.getStringFromShit(instance, "e");
				final String numbersFB = util.getStringFromShit(instance, "s_fbcnt");
				
				View linear = ret.findViewById(R.id.linearLayoutBar);
				// Tapping the bar opens the goods fragment for this item's gt value; ctx must be
				// an ActivityShowcase.
				linear.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((ActivityShowcase) ctx).showFragment(new FragmentGoods(gt));
					}
				});
				
				((TextView) ret.findViewById(R.id.tvName)).setText(name);
				ImageView iv = ((ImageView) ret.findViewById(R.id.iv));
				iv.setImageResource(R.drawable.gdphotoiconnophoto2x);
				iv.setTag(fileInfo);
				if(numbersFB!=null)
					((TextView) ret.findViewById(R.id.tvFBCN)).setText(ctx.getString(R.string.tagsFB)+" "+numbersFB);
				((TextView) ret.findViewById(R.id.tvScan)).setText(numbers);
				((TextView) ret.findViewById(R.id.tvPrice)).setText(price);
				
				final TextView tvlike = (TextView) ret.findViewById(R.id.tvLike);
				final TextView tvdlike = (TextView) ret.findViewById(R.id.tvDisLike);
				
				final View layout_like = ret.findViewById(R.id.layoutLike);
				final View layout_dlike = ret.findViewById(R.id.layoutDisLike);
	
				if(cp>0) {
					layout_like.setVisibility(View.VISIBLE);
					tvlike.setText(String.valueOf(cp));
				}else {
					layout_like.setVisibility(View.GONE);
				}
				
				if(cm>0) {
					layout_dlike.setVisibility(View.VISIBLE);
					tvdlike.setText(String.valueOf(cm));
				}else {
					layout_dlike.setVisibility(View.GONE);
				}
			}
		}catch (Exception e) {}
		
		ret.setTag(fileInfo);
		m_root.addView(ret);
		
		// Padding and the click listener apply only when a listener is given, and the listener
		// goes to complexView rows only.
		if(listener!=null) {
			if(ret instanceof complexView)
				((complexView) ret).setClickListener(listener, ImageView.class, 0);
			ret.setPadding(x, y, z, w);
		}
		return ret;
	}
	
	public View addView(Object fileInfo, OnClickListener listener) {
		return addView(fileInfo, listener, 0,0,0,0);
	}
	
	public void addViews(int views)
	{
		for(int i = 0; i < views; i++)
			addView((Object) null);
	}
	
	public void addViews(Object[] fileInfos)
	{
		addViews(fileInfos, null);
	}
	
	public void addViews(Object[] fileInfos, OnClickListener listener, int x, int y, int z, int w)
	{
		if(fileInfos != null)
		{
			for(Object fileInfo : fileInfos)
				addView(fileInfo, listener, x, y, z, w);
		}			
	}
	
	public void addViews(Object[] fileInfos, OnClickListener listener)
	{
		addViews(fileInfos, listener, 0, 0, 0, 0);
	}
	
	/**
	 * Hands value to the factory for every row whose tag equals tag, so rows sharing a tag are all
	 * updated.
	 */
	public void setValueByTag(Object tag, Object value, Class typeClass, int type)
	{
		int nCount = m_root.getChildCount();
		for(int i = 0; i < nCount; i++)
		{
			View child = m_root.getChildAt(i);
			Object childTag = child.getTag();
			if(childTag != null && childTag.equals(tag))
			{
				m_factory.setValue(child, value, typeClass, type);				
			}
		}
	}
	protected void checkForVisibilityByScrollBounds()
	{
		int nCount = m_root.getChildCount();
		for(int i = 0; i < nCount; i++)
		{
			View v = m_root.getChildAt(i);
			
			int[] rootCoord = new int[2];
			rootCoord[0] = 0;
			rootCoord[1] = 0;
			
			v.getLocationOnScreen(rootCoord);
			
			Rect r = new Rect();
			m_rootSV.getHitRect(r);
			// getLocalVisibleRect overwrites r with the child's visible part and returns true when
			// any of it is on screen.
			boolean visible = v.getLocalVisibleRect(r);
			
			// last child on screen: request more data once until it scrolls away
			if(i == nCount - 1)
			{
				if(visible)
				{
					if(isLockedUpdate == false){
						onDataUpdate();
						isLockedUpdate = true;
					}					
				}
				else
				{
					// Unlocking once the last row leaves view lets it request data again:
					// scrolling to the end, back up, then down again gives two onDataUpdate calls.
					if(isLockedUpdate == true)
						isLockedUpdate = false;
				}
			}
									
			if(visible == true)
			{
				onChildVisibleInternal(v, i);
			}		
		}
	}

	private boolean isLockedUpdate = false;
	protected void onChildVisibleInternal(View v, int n)
	{		
		// Rows with a null tag are never recorded, so they are reported every time they are seen.
		if(m_viewVisListener != null && isViewProcessed(v) == false)
		{
			m_viewVisListener.onViewVisible(v, n);
			Object tag = v.getTag();
			
			if(tag!=null)
				m_processedViewTags.add(tag);
		}
	}

	@Override
	public void onViewVisible(View v, int pos) 
	{
		if(v != null && this.equals(v))
			checkForVisibilityByScrollBounds();
	}
	
	public listenerViewVisibility getListener(){
		return this;
	}
}
