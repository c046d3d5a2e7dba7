/*
 * Builds a horizontal row of item views inside the first child view group of this scroll view and
 * reports each item to a listener the first time it lies within the view's width. setGuiFactory
 * must run first, because it calls init, which captures that child group as m_root; every add,
 * lookup and visibility check goes through m_root. In ACTIONS mode each new item is filled from
 * the JSON entry whose index equals the current child count, so the array must be set before
 * adding and must be ordered like the adds. Scrolling checks each child by its window position,
 * while onViewVisible(this) checks children by their summed widths; both paths record reported
 * tags so a tag is reported once.
 */
package com.ixralor.goods;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Custom horizontal scroll view whose first child is the view group holding the items
 */
public class horizontalScrollView extends HorizontalScrollView implements listenerViewVisibility{
	private final String 		TAG = this.getClass().getSimpleName();

	/**
	 * Entry i describes the i-th child added in ACTIONS mode; clearAll resets it to null along
	 * with the children.
	 */
	private JSONArray			m_jsonArray = null;
	public static final int		LISTEN_NONE = 0, LISTEN_DEFAULT = 1, LISTEN_ONSCREEN_ALWAYS = 2, LISTEN_ONSCREEN_SCROLL_STOPPED = 3;
	private int					m_listenWhen, m_velocity;
	/**
	 * Tags already reported; contains uses equals, so of several children with equal tags only the
	 * first seen is reported.
	 */
	private ArrayList<Object>	m_processedViewTags = new ArrayList<Object>();
	/**
	 * Null until init finds a ViewGroup as child 0; methods that walk or add children dereference
	 * it.
	 */
	private ViewGroup			m_root;
	private guiFactory			m_factory;
	private photoType			m_type = photoType.PHOTOS;

	private Context ctx;

	static enum photoType{
		ACTIONS, PHOTOS, TAGS
	}

	private listenerViewVisibility 	m_viewVisListener;

	public horizontalScrollView(Context context) {
		super(context);
		ctx = context;
	}

	public horizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
	}

	public horizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ctx = context;
	}

	public void setType(photoType type){
		m_type = type;
	}

	protected void init(){
		setListenVisibilityWhen(LISTEN_NONE);
		if(getChildCount() > 0){
			View v = getChildAt(0);
			if(v instanceof ViewGroup){
				m_root = (ViewGroup)v;
			}
		}
	}

	public void clearAll(){
		if(m_root != null){
			m_root.removeAllViews();
		}
		m_jsonArray = null;
	}

	public boolean isViewProcessed(View v){
		boolean res = false;
		Object tag = v.getTag();
		if(tag != null){
			res = m_processedViewTags.contains(tag);
		}
		return res;
	}

	public void setJSONArray(JSONArray jsonarray){
		m_jsonArray = jsonarray;
	}

	/**
	 * Only NONE, ONSCREEN_ALWAYS and ONSCREEN_SCROLL_STOPPED are stored; any other value,
	 * LISTEN_DEFAULT included, leaves the mode unchanged.
	 */
	public void setListenVisibilityWhen(int listenWhen){
		if(listenWhen == LISTEN_NONE || listenWhen == LISTEN_ONSCREEN_ALWAYS || listenWhen == LISTEN_ONSCREEN_SCROLL_STOPPED){
			m_listenWhen = listenWhen;
		}
	}

	/**
	 * Call after the first child exists in the layout, since init reads child 0 at this moment.
	 */
	public void setGuiFactory(guiFactory factory){
		init();
		m_factory = factory;
	}

	public void setViewVisibilityListener(listenerViewVisibility listener){
		m_viewVisListener = listener;
	}

	public View addView(Object tag){
		View res = addView(tag, (OnClickListener)null);
		return res;
	}

	/**
	 * TAGS matches no case, so nothing is added and null is returned. In ACTIONS mode, with three
	 * children already present, entry 3 is read; any exception (null array, index out of range,
	 * wrong type) is swallowed and the view is still added with default texts and image.
	 */
	public View addView(Object tag, android.view.View.OnClickListener listener, int l, int t, int r, int b){
		View res = null;

		switch(m_type)
		{
		case ACTIONS:
			res = m_factory.getView(this.getContext(), m_type);
			TextView txtUser = (TextView) res.findViewById(R.id.tvName);
			TextView txtToken = (TextView) res.findViewById(R.id.tvToken);
			ImageView img = (ImageView) res.findViewById(R.id.photoImage);
			Bitmap bmp = sharedStuff.getUnknownUserBmp();
			try{
				JSONObject userObjet = (JSONObject) m_jsonArray.get(m_root.getChildCount());
				if (userObjet != null) {
					HashSet<Integer> userActionsSet = util.getUserActionsSet(userObjet);
					bmp = util.getRatedBitmap(bmp, ctx, userActionsSet);
					img.setImageBitmap(bmp);
					img.setTag(tag);
					// Names longer than five characters are cut, e.g. "Alexander" becomes
					// "Alexa..."; a missing name gives a single space.
					String userName = (String)util.getShitFromJsonObj(userObjet, "u_str/nn", String.class, " ");
					if (userName.length() > 5)
						userName = userName.substring(0, 5) + "...";
					txtUser.setText(userName);
					// A true flag gives white text on a padded rounded green background, otherwise
					// black text on a transparent one.
					boolean friend = (boolean)util.getShitFromJsonObj(userObjet, "fr", Boolean.class, false);
					if (friend) {
						txtUser.setTextColor(Color.WHITE);
						txtUser.setPadding(8, 3, 8, 3);
						txtUser.setBackground(getResources().getDrawable(R.drawable.rounded_shape_lgreen));
					} else {
						txtUser.setTextColor(Color.BLACK);
						txtUser.setBackgroundColor(Color.TRANSPARENT);
					}
					txtToken.setText((String)util.getShitFromJsonObj(userObjet, "u_str/ut", String.class, " "));
				}
			} catch (Exception e) {
				// ignore malformed entries, the view keeps its defaults
			}
			res.setTag(tag);
			m_root.addView(res);
			break;
		case PHOTOS:
			res = m_factory.getView(this.getContext(), null);
			res.setTag(tag);
			m_root.addView(res);
			break;
		}

		// Padding and the click listener are applied only when a listener is given; a complexView
		// receives it for its ImageView at index 0.
		if(listener != null && res != null){
			if(res instanceof complexView){
				((complexView)res).setClickListener(listener, ImageView.class, 0);
			}
			res.setPadding(l, t, r, b);
		}
		return res;
	}

	public View addView(Object tag, View.OnClickListener listener){
		return addView(tag, listener, 0, 0, 0, 0);
	}

	/**
	 * Adds n untagged items; in ACTIONS mode each consumes the next JSON entry.
	 */
	public void addViews(int n)
	{
		for (int i = 0; i < n; i++)
			addView((Object)null);
	}

	public void addViews(Object[] tags){
		addViews(tags, (View.OnClickListener) null);
	}

	public void addViews(Object[] tags, View.OnClickListener listener, int l, int t, int r, int b){
		if(tags != null){
			for(Object tag : tags){
				addView(tag, listener, l, t, r, b);
			}
		}
	}

	public void addViews(Object[] tags, View.OnClickListener listener){
		addViews(tags, listener, 0, 0, 0, 0);
	}

	/**
	 * Passes the value to the factory for every child whose tag equals the given one
	 */
	public void setValueByTag(Object tag, Object value, Class vuClass, int complexViewIdx){
		// Every child whose tag equals the given one is updated; a null tag matches no child.
		final int c = m_root.getChildCount();
		View v;
		Object t;
		for(int i = 0; i < c; i++){
			v = m_root.getChildAt(i);
			t = v.getTag();
			if(t != null && t.equals(tag)){
				m_factory.setValue(v, value, vuClass, complexViewIdx);
			}
		}
	}

	@Override 
	protected void onScrollChanged(int xold, int yold, int x, int y){
		checkForVisibility();
	}

	protected void checkForVisibility(){
		final int c = m_root.getChildCount();
		View v;
		for(int i = 0; i < c; i++){
			v = m_root.getChildAt(i);
			checkForVisibility(v, i);
		}
	}

	protected void checkForVisibility(View v){
		checkForVisibility(v, -1);
	}

	/**
	 * Sums widths from the left edge with no scroll offset and reports each child whose start is
	 * within the view width. With width 300 and children 120 wide, children starting at 0, 120 and
	 * 240 are reported and the loop breaks at 360.
	 */
	protected void checkForVisibilityByWidthes(){
		boolean res, first;
		int thisChildSize, totalWidth, i;
		View v;
		final int c = m_root.getChildCount();

		first = true;
		totalWidth = 0;
		int width = getWidth();
		for(i = 0; i < c && first; i++){
			v = m_root.getChildAt(i); 
			thisChildSize = v.getWidth();

			res = totalWidth <= width;
			totalWidth += thisChildSize; 

			if(!res){
				break;
			}
			onChildVisibleInternal(v, i);
		}
	}

	/**
	 * A position of -1 is resolved by searching m_root for the child.
	 */
	protected void checkForVisibility(View v, int position){
		if(v != null){
			boolean res = false;
			int width = this.getWidth();
			if(-1 == position){
				position = util.getChildPosition(m_root, v);
			}
			// left is the child's x relative to this view's left edge. With width 300, a child at
			// -50 and 100 wide ends at 50, so it counts as visible; one at 310 does not.
			int[] pos = new int[2]; v.getLocationInWindow(pos); int[] own = new int[2]; getLocationInWindow(own); int left = pos[0] - own[0];
			// visible if any part of the child lies within this view's width
			res = left + v.getWidth() >= 0 && left <= width;
			if(res){
				onChildVisibleInternal(v, position);
			}
		}
	}

	/**
	 * Without a listener nothing is reported or recorded; untagged views are never recorded, so
	 * they are reported on every check.
	 */
	protected void onChildVisibleInternal(View v, int position){
		if(m_viewVisListener != null && !isViewProcessed(v)){
			m_viewVisListener.onViewVisible(v, position);
			Object tag = v.getTag();
			if(tag != null){
				m_processedViewTags.add(tag);
			}
		}
	}

	/**
	 * When this view itself becomes visible, reports the children that fit into its width
	 */
	@Override
	public void onViewVisible(View v, int position){
		if(v != null){
			if(this.equals(v)){
				checkForVisibilityByWidthes();
			}
		}
	}

	/**
	 * Returns this view so a parent can notify it; a call with itself as argument starts the
	 * width-based check.
	 */
	public listenerViewVisibility	getListener(){return this;} 
}
