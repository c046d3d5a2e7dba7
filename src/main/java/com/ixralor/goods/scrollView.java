/*
 * Extends ScrollView to track which rows of its single ViewGroup child are on screen and to notify
 * listeners registered under a key. After the first layout, initGUI records that child as the
 * root; rows come from the guiFactory set through setGuiFactory, are tagged and are appended to
 * the root. Visibility is checked by summed heights after rows are added and by window position on
 * every scroll change. Both paths end in onChildVisibleInternal, which calls the listeners stored
 * under the row view itself.
 */
package com.ixralor.goods;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class scrollView extends ScrollView {
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Fire modes and listen modes are separate settings, so LISTENER_FIRE_ALWAYS and LISTEN_NONE
	 * share the value 0.
	 */
	public static final int LISTENER_FIRE_ALWAYS 			= 0;
	public static final int LISTENER_FIRE_ONCE 				= 1;
	public static final int LISTEN_NONE 					= 0;
	public static final int LISTEN_ONSCREEN_ALWAYS 			= 1;
	public static final int LISTEN_ONSCREEN_SCROLL_STOPPED 	= 2;
	public static final int LISTEN_DEFAULT 					= LISTEN_ONSCREEN_ALWAYS;
	private int m_listenWhen;
	private int m_listenerFireMode = LISTENER_FIRE_ALWAYS;
	private ViewGroup 						m_root;
	/**
	 * onChildVisibleInternal skips a row whose tag is in this list.
	 */
	private ArrayList<Object> 				m_processedViewTags = new ArrayList<>();
	/**
	 * Keys may be any object, but only View keys are rechecked on scroll and looked up when a row
	 * becomes visible.
	 */
	private HashMap<Object, ArrayList<listenerViewVisibility>>
											m_viewVisListener = new HashMap<>();
	private guiFactory 						m_factory;
	private int 							m_velocity;


	@SuppressWarnings("unused")
	public scrollView(Context context) {
		super(context);
		init();
	}

	public scrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public scrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Registers a layout listener that runs initGUI once and then removes itself; setGuiFactory
	 * calls this again, so initGUI also runs after the next layout.
	 */
	protected void init() {
		ViewTreeObserver vto = getViewTreeObserver();

		vto.addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						initGUI();
						util.removeGlobalLayoutListener(getViewTreeObserver(), this);
					}
				}
		);
	}

	/**
	 * Resets the listen mode to LISTEN_NONE, and takes the first child as root only if it is a
	 * ViewGroup; otherwise m_root keeps its previous value.
	 */
	protected void initGUI() {
		setListenVisibilityWhen(LISTEN_NONE);
		if (getChildCount() > 0) {
			View v = getChildAt(0);
			if (v instanceof ViewGroup) {
				m_root = (ViewGroup) v;
			}
		}
	}

	public void clearAll() {
		if (m_root != null) {
			m_root.removeAllViews();
		}
	}

	public boolean isViewProcessed(View v) {
		Object tag = v.getTag();
		if (tag != null) {
			return m_processedViewTags.contains(tag);
		}
		return false;
	}
	/**
	 * Values other than the three listen constants are ignored, and the previous mode is kept.
	 */
	public void setListenVisibilityWhen(int listenWhen) {
		if (listenWhen == LISTEN_NONE 					||
			listenWhen == LISTEN_ONSCREEN_ALWAYS 		||
			listenWhen == LISTEN_ONSCREEN_SCROLL_STOPPED) {

			m_listenWhen = listenWhen;
		}
	}


	public void setGuiFactory(guiFactory factory) {
		init();
		this.m_factory = factory;
	}
	/**
	 * The list for a key is created on first use; adding the same listener twice makes it fire
	 * twice.
	 */
	public void addViewVisibilityListener(listenerViewVisibility l,
										  Object key) {
		ArrayList<listenerViewVisibility> listener;
		listener = m_viewVisListener.get(key);
		if (listener == null) {
			listener = new ArrayList<>();
			m_viewVisListener.put(key, listener);
		}
		listener.add(l);
	}
	/**
	 * Removes every entry equal to l, not just the first one.
	 */
	public void removeViewVisibilityListener(listenerViewVisibility l,
											 Object key) {
		ArrayList<listenerViewVisibility> listener;
		listener = m_viewVisListener.get(key);
		if (listener != null) {
			Iterator<listenerViewVisibility> it = listener.iterator();
			listenerViewVisibility currL;
			while (it.hasNext()) {
				currL = it.next();
				if (currL.equals(l)) {
					it.remove();
				}
			}
		}
	}
	/**
	 * Needs setGuiFactory and a laid-out root first, because m_factory and m_root are used without
	 * checks.
	 */
	public void addView(Object tag) {
		View v = m_factory.getView(getContext(), null);
		v.setTag(tag);
		m_root.addView(v);
	}
	public void addViews(int count) {
		for (int i = 0; i < count; i++) {
			addView((Object) null);
		}
		checkForVisibilityByHeights();
	}
	public void addViews(Object[] array) {
		if (array != null) {
			for (Object obj : array) {
				addView(obj);
			}
			checkForVisibilityByHeights();
		}
	}

	/**
	 * Every child whose tag equals the given tag is updated, so rows with duplicate tags all get
	 * the value; a null tag never matches.
	 */
	public void setValueByTag(Object tag, Object value, Class dataClass, int visibility) {
		int count = m_root.getChildCount();
		View child;
		Object childTag;
		for (int i = 0; i < count; i++) {
			child = m_root.getChildAt(i);
			childTag = child.getTag();
			if (childTag != null && childTag.equals(tag)) {
				m_factory.setValue(child, value, dataClass, visibility);
			}
		}
	}

	//Checks every view that has visibility listeners registered for it
	protected void checkForVisibility() {
		Iterator<Object> it = m_viewVisListener.keySet().iterator();
		Object tag;
		while (it.hasNext()) {
			tag = it.next();
			if (tag instanceof View) {
				checkForVisibility((View)tag);
			}
		}
	}
	protected void checkForVisibility(View child) {
		checkForVisibility(child, -1);
	}
	/**
	 * Walks the children from the top and stops at the first one whose start offset exceeds the
	 * root height. For a root 300 high with rows 120 high, offsets 0, 120 and 240
	 * are visible, and 360 stops the loop. The child index is passed in the locTop argument.
	 */
	protected void checkForVisibilityByHeights() {
		int childCount = m_root.getChildCount();
		// The limit is the root's own height, not the height of this scroll view.
		int offsetExtra = m_root.getHeight();
		int offsetSum  = 0;
		View child;
		boolean visible = true;
		for (int i = 0; i < childCount && visible == true; i++) {
			child = m_root.getChildAt(i);
			int offsetChild = child.getHeight();
			visible = offsetSum <= offsetExtra;
			offsetSum += offsetChild;
			if (visible == true) {
				onChildVisibleInternal(child, i);
			}
			else {
				break;
			}
		}
	}
	//If the given child is on screen, its listeners are notified
	protected void checkForVisibility(View child, int idx) {
		if (child != null) {
			int childVisibleHeight;
			int visibleHeight = getHeight();
			int locationTop;
			// An index of -1 means the caller did not know the position, so it is looked up in the
			// root.
			if (-1 == idx) {
				idx = util.getChildPosition(m_root, child);
			}
			int[] viewLocation = new int[2];
			int[] scrollLocation = new int[2];
			getLocationInWindow(scrollLocation);
			child.getLocationInWindow(viewLocation);
			locationTop = viewLocation[1] - scrollLocation[1];
			childVisibleHeight = locationTop + child.getHeight();
			// Visible when the child's bottom edge is at or below this view's top and its top is
			// not below this view's height; with a height of 500, a child at -80 that is 100 high
			// ends at 20 and counts, while one starting at 520 does not.
			boolean visible = (childVisibleHeight >= 0 && locationTop <= visibleHeight);
			if (visible) {
				onChildVisibleInternal(child, locationTop);
			}
		}

	}

	protected void onChildVisibleInternal(View child, int locTop) {
		if (m_viewVisListener != null && isViewProcessed(child) == false) {
			ArrayList<listenerViewVisibility> listeners = m_viewVisListener.get(child);
			if (listeners != null) {
				Iterator<listenerViewVisibility> it = listeners.iterator();
				listenerViewVisibility currL;
				while (it.hasNext()) {
					currL = it.next();
					currL.onViewVisible(child, locTop);
					// In fire-once mode, each listener is dropped from its key's list right after
					// it is called.
					if (LISTENER_FIRE_ONCE == m_listenerFireMode) {
						listeners.remove(currL);
					}
				}
			}
		}
	}


	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Every scroll change rechecks all View keys by window position.
		if (m_viewVisListener != null) {
			checkForVisibility();
		}
	}
}
