/*
 * Abstract base fragment for a showcase screen with an image header, three header texts, two
 * header buttons and a button bar, all wrapped in a pull-to-refresh layout. onInitState restores
 * the named load states and the header alignment, onInitGui builds the views and hands the button
 * bar to the subclass, and each onResume replays every registered load state to the subclass's
 * onLoadState. Pull-to-refresh calls the subclass's getData, and the share icon is shown only when
 * formShareIntent returns an intent. A loading indicator covers the header until the first header
 * text becomes non-empty.
 */
package com.ixralor.goods;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Base fragment showing a header, a button bar and tracked load states
 */
public abstract class fragmentShowcase extends FragmentAttachable implements interfaces.favoritable, interfaces.wishable, interfaces.savedInLists
{
	/**
	 * Header horizontal align
	 */
	enum headerAlign
	{
		LEFT, RIGHT
	}
	
	// constants
	protected static final String KEY_LOAD_STATES = "load_states";
	static final headerAlign DEFAULT_HEADER_ALIGN = headerAlign.LEFT;
	
	enum loadState
	{
		NONE, LOADED, LOADING
	}

	protected static final String LOAD_STATE_MAIN = "load_state_main";
	protected static final String LOAD_STATE_PHOTO = "load_state_photo";
	
	/**
	 * Opens the place in a map app. Without coordinates it URL-encodes the name into a maps search
	 * query. With coordinates it builds a geo URI labelled with the name, e.g. 55.75, 37.61 and
	 * "Shop" give "geo:55.75,37.61?q=55.75%2C37.61(Shop)&z=16". Both coordinates must be stored as
	 * Double.
	 */
	public void showGoogleMap(Map<String, Object> hmData)
	{
		Object objLatitude = hmData.get("latitude");
		Object objLongitude = hmData.get("longitude");
		String strName = (String) hmData.get("name");
		Uri data = null;
		if (objLatitude == null || objLongitude == null)
		{
			try
			{
				strName = URLEncoder.encode(strName, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			data = Uri.parse("http://maps.google.co.in/maps?q=" + strName);
		}
		else
		{
			double latitude	= (Double) objLatitude;
			double longitude =	(Double) objLongitude;
			
			String strUri = "geo:" + latitude + "," + longitude;
			String strEnc = Uri.encode(latitude + "," + longitude + "(" + strName + ")" );
			strUri += "?q=" + strEnc + "&z=16";
			data = Uri.parse(strUri);
		}
		// When no app can handle the view intent, the user gets a toast instead of a crash.
		try
		{
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, data);
			startActivity(intent);
		}
		catch (Exception e)
		{
			Toast.makeText(m_act, getString(R.string.tagsIntentError), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * true restores the normal look of the favourite view in the button bar; false switches it to
	 * the favourite look.
	 */
	public void refreshFavorites(boolean normal)
	{
		if (normal)
		{
			m_buttonBar.setListViewFavStatus(buttonBar.viewStatusType.NORMAL);
		}
		else
		{
			m_buttonBar.setListViewFavStatus(buttonBar.viewStatusType.FAV);			
		}
	}
	
	// === enums ===
	enum fscState
	{
		PENDING, SUCCESS
	}
	
	/**
	 * Sends clicks from either header button to the matching overridable hook. Both buttons share
	 * one instance, so it routes by view id.
	 */
	class headerButClickListener implements android.view.View.OnClickListener
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.fragShowHeaderBut1:
					onHeaderButtonClicked1();
					break;
				
				case R.id.fragShowHeaderBut2:
					onHeaderButtonClicked2();
					break;
			}
		}
	}

	// === class fields ===
	// === objects ===
	protected LinearLayout m_root;
	protected scrollView m_rootSV;
	protected ViewGroup m_rootHdr;
	protected ImageView m_ivheader;
	protected ImageView m_ivheaderbkgrnd;
	protected TextView m_tvheadertv1;
	protected TextView m_tvheadertv2;
	protected TextView m_tvheadertv3;
	protected Button m_butheaderbut1;
	protected Button m_butheaderbut2;
	protected ProgressBar m_pbheaderpb1;
	protected buttonBar m_buttonBar;
	
	// logger
	protected final logger.incLogger m_incLogger = new logger.incLogger();
	
	/**
	 * Maps each load-state name registered by the subclass to its state. It is saved and restored
	 * with the instance state, so the subclass's loads survive recreation.
	 */
	protected HashMap<String, loadState> m_loadedStates = new HashMap<String, loadState>();
	
	// buttonBar data
	protected String m_token;
	
	protected ImageView m_shareIcon = null;
	protected Intent m_shareIntent;
	
	// bundle settings
	private final String BUNDLE_SHOWCASE_ALIGN = "BUNDLE_SHOWCASE_ALIGN";
	private headerAlign m_headerAlign = DEFAULT_HEADER_ALIGN; 
	/**
	 * The info block's width from the layout, captured on the first alignment. A later switch back
	 * to LEFT can then restore it after RIGHT has set it to MATCH_PARENT.
	 */
	private Integer m_infoWidth = null;

	// headerButt listeners
	protected headerButClickListener m_listenerHeaderBut = new headerButClickListener();
	
	// menu items
	protected MenuItem m_menuItemShare = null;
	
	private boolean m_fav = false;
	private boolean m_wished = false;
	private boolean m_storedInLists = false;

	private View m_loadingBar = null;
	private View m_headerOnLoad = null;

	private SwipeRefreshLayout m_swipeRefreshLayout = null;
	
	// ctrs
	public fragmentShowcase()
	{
	}

	/**
	 * Create fragment with specified headerAlign
	 * @param headerAlign
	 */
	public fragmentShowcase(headerAlign headerAlign)
	{
		m_headerAlign = headerAlign;
	}
	
	/**
	 * Watches the first header text. The first time it becomes non-empty while the progress state
	 * is still PENDING, it switches to SUCCESS. This shows the header and hides the loading bar.
	 */
	private class TextChanger implements TextWatcher
	{
		public void afterTextChanged(Editable s)
		{
			if (s != null)
			{
				int i = s.length();
				if (i > 0 && m_pendingState == fscState.PENDING)
				{
					setProgressState(fscState.SUCCESS);
				}
			}
		}
	
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

	}
	/**
	 * Hide swipe refresh bar (if shown)
	 */
	protected void hideSwipeRefreshBar()
	{
		if (m_swipeRefreshLayout != null)
		{
			m_swipeRefreshLayout.setRefreshing(false);
		}
	}
	
	/**
	 * Show swipe refresh bar
	 */
	protected void showSwipeRefreshBar()
	{
		logger.test("000");
		if (m_swipeRefreshLayout != null)
		{
			logger.test("sss");
			m_swipeRefreshLayout.setRefreshing(true);
		}
	}
	
	/**
	 * Pull-to-refresh asks the subclass to reload. getData returns whether a server call was
	 * started, so the spinner is cleared right away only when nothing will finish it later.
	 */
	private class SwipeRefresh implements SwipeRefreshLayout.OnRefreshListener
	{
		@Override
		public void onRefresh()
		{
			// no server call issued, i.e. no data shown, so the swipe refresh bar should hide
			if (!getData())
				hideSwipeRefreshBar();
		}
	}
	
	private SwipeRefresh m_swipeRefreshListener = new SwipeRefresh();

	// load states
	/**
	 * Check load states and start loading unloaded items
	 */
	protected void checkLoadStates()
	{
		Set<String> setStates = m_loadedStates.keySet();

		for (String strName : setStates)
		{
			loadState state = m_loadedStates.get(strName);
			onLoadStateInternal(strName, state);
		}
	}
	
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (m_headerAlign != null)
		{
			outState.putSerializable(BUNDLE_SHOWCASE_ALIGN, m_headerAlign);
		}
		
		// The map is a HashMap of enum values, so it can be stored as one Serializable entry.
		outState.putSerializable(KEY_LOAD_STATES, m_loadedStates);
	}
	
	
	/**
	 * Restores only the header alignment; the load states are read in onInitState.
	 */
	private void restoreState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(BUNDLE_SHOWCASE_ALIGN))
			{
				m_headerAlign = (headerAlign) savedInstanceState.getSerializable(BUNDLE_SHOWCASE_ALIGN);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		m_menuItemShare =menu.findItem(R.id.actBarShare);
		
		m_act.clearActionBar();
		
		// The share icon is a custom view on the right of the action bar, not the menu item. Its
		// visibility is decided by checkShareIcon.
		m_shareIcon = new ImageView(m_act);
		m_shareIcon.setImageResource(R.drawable.ic_action_share);
		m_act.setABRightView(m_shareIcon);
		
		checkShareIcon();
	}
	
	/**
	 * Rebuilds the share intent from the subclass and syncs the icon with it. The menu is
	 * invalidated only when the icon goes from hidden to visible. Subclasses call this again when
	 * their data changes.
	 */
	protected void checkShareIcon()
	{
		m_shareIntent = formShareIntent();
		boolean show = setShareIconVisibility();
		// show can only be true when m_shareIcon exists, because setShareIconVisibility returns
		// false without it.
		if (show)
		{
			if (m_shareIcon.getVisibility() != View.VISIBLE)
			{
				m_shareIcon.setVisibility(View.VISIBLE);
				getActivity().invalidateOptionsMenu();
			}
		}
		else
		{
			if (m_shareIcon != null)
				m_shareIcon.setVisibility(View.GONE);
		}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int iItemId = item.getItemId();
		switch (iItemId) 
		{
			case R.id.actBarShare:
				share();
				return true;
		}
		return false;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		
		if (m_menuItemShare != null)
		{
			m_menuItemShare.setVisible(false);
		}
	}
	
	/**
	 * Set bitmap and blur bitmap in good showcase
	 * @param jsonFile
	 */
	protected void setHeaderBitmapJson(JSONObject jsonFile)
	{
		setHeaderBitmapJson(jsonFile, 0);
	}
	
	/**
	 * Set bitmap and blur bitmap in good showcase
	 * @param jsonFile
	 */
	protected void setHeaderBitmapJson(JSONObject jsonFile, int colorID)
	{
		if (jsonFile != null)
		{
			// show image background + blurred image
			new util.imageBlurrerJson(m_ivheader, m_ivheaderbkgrnd, colorID).executeAsyncTask(jsonFile);
			m_ivheader.setTag(FragmentGoods.headerPhotoTag.GOOD);
		}
		else
		{
			// clear images when no json
			m_ivheader.setImageBitmap(null);
			m_ivheaderbkgrnd.setImageBitmap(null);
		}
	}
	
	/**
	 * Set 'no photo' to background and as image in profile photo
	 */
	protected void setHeaderBitmapNoPhoto()
	{
		m_ivheaderbkgrnd.setImageBitmap(null);
		new util.imageBlurrerDrawable(m_ivheader, null, R.drawable.gdiconmask2x).executeAsyncTask(getResources().getDrawable(R.drawable.gdnophotoimagebig));
	}
	
	/**
	 * Set 'user-unknown' icon to background
	 */
	protected void setHeaderBitmapUnknownUser()
	{
		m_ivheaderbkgrnd.setImageBitmap(null);
		new util.imageBlurrerDrawable(m_ivheader, null, R.drawable.gdiconmask2x).executeAsyncTask(getResources().getDrawable(R.drawable.gdiconuserunknown2x));
	}
	
	/**
	 * Set header {@link headerAlign}
	 * @param headerAlign
	 */
	protected void setHeaderAlign(headerAlign headerAlign)
	{
		m_headerAlign = headerAlign; 
		applyHeaderAlign();
	}
	
	/**
	 * Apply header {@link headerAlign}
	 */
	protected void applyHeaderAlign()
	{
		// The header is a RelativeLayout: the image and the info block are placed relative to each
		// other.
		View LLRight = m_root.findViewById(R.id.fragShowHeaderLL1);
		RelativeLayout.LayoutParams layoutParamsLeftImg = (RelativeLayout.LayoutParams) m_ivheader.getLayoutParams();
		RelativeLayout.LayoutParams layoutParamsRightLL = (RelativeLayout.LayoutParams) LLRight.getLayoutParams();
		
		// clear rules
		layoutParamsLeftImg.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		layoutParamsLeftImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		layoutParamsRightLL.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		layoutParamsRightLL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		layoutParamsRightLL.addRule(RelativeLayout.RIGHT_OF, 0);
		layoutParamsRightLL.addRule(RelativeLayout.LEFT_OF, 0);
		if (m_infoWidth == null)
			m_infoWidth = layoutParamsRightLL.width;
		layoutParamsRightLL.width = m_infoWidth;
		
		switch (m_headerAlign)
		{
			case LEFT:
				// image at the parent's left, info to the right of it
				layoutParamsLeftImg.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layoutParamsRightLL.addRule(RelativeLayout.RIGHT_OF, m_ivheader.getId());
				break;
			
			case RIGHT:
			default:
				// image at the parent's right, info to the left of it
				layoutParamsLeftImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParamsRightLL.addRule(RelativeLayout.LEFT_OF, m_ivheader.getId());
				// With the image on the right, the info block fills the space to its left.
				layoutParamsRightLL.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				break;
		}
		
		m_ivheader.setLayoutParams(layoutParamsLeftImg);
		LLRight.setLayoutParams(layoutParamsRightLL);
	}
	
	@Override
	protected void onInitState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(KEY_LOAD_STATES))
			{
				// Replaces the empty map with the saved one, so states already LOADED before
				// recreation are not reset.
				m_loadedStates = (HashMap<String, loadState>) (savedInstanceState.getSerializable(KEY_LOAD_STATES));
			}
		}
		
		restoreState(savedInstanceState);
	}
	
	@Override
	protected View onInitGui(LayoutInflater inflater)
	{
		// the layout root is the swipe refresh layout
		View view = (ViewGroup) inflater.inflate(R.layout.fragment_showcase, null);
		m_swipeRefreshLayout = ((SwipeRefreshLayout) view);
		m_swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.appActionBar));
		m_swipeRefreshLayout.setOnRefreshListener(m_swipeRefreshListener);
		
		m_root = (LinearLayout) view.findViewById(R.id.fragShowRoot);
		m_rootSV = (scrollView) view.findViewById(R.id.fragShowSV);
		m_rootHdr = (ViewGroup) view.findViewById(R.id.fragShowHeaderRoot);
		m_ivheader = (ImageView) view.findViewById(R.id.fragShowHeaderIV);
		m_ivheaderbkgrnd = (ImageView) view.findViewById(R.id.fragShowHeaderIVBackground);
		m_tvheadertv1 = (TextView) view.findViewById(R.id.fragShowHeaderTV1);
		m_tvheadertv1.addTextChangedListener(new TextChanger());
		m_tvheadertv2 = (TextView) view.findViewById(R.id.fragShowHeaderTV2);
		m_tvheadertv3 = (TextView) view.findViewById(R.id.fragShowHeaderTV3);
		m_butheaderbut1 = (Button) view.findViewById(R.id.fragShowHeaderBut1);
		m_butheaderbut1.setOnClickListener(m_listenerHeaderBut);
		m_butheaderbut2 = (Button) view.findViewById(R.id.fragShowHeaderBut2);
		m_butheaderbut2.setOnClickListener(m_listenerHeaderBut);
		m_pbheaderpb1 = (ProgressBar) view.findViewById(R.id.fragShowHeaderProgBar1);
		m_buttonBar = new buttonBar(m_act, this);
		m_rootHdr.addView(m_buttonBar);
		
		m_loadingBar = view.findViewById(R.id.loadingProfileIndicator);
		m_headerOnLoad = view.findViewById(R.id.fragShowHeaderRootLoading);
		// The alignment needs m_root and m_ivheader, so it is applied only after they are found.
		applyHeaderAlign();
		onButtonBarCreated(m_buttonBar);
		
		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		checkLoadStates();
	}
	
	protected abstract void onButtonBarCreated(View buttonBar);

	protected abstract boolean getData();
	
	protected void onHeaderButtonClicked1()
	{
		
	}
	
	protected void onHeaderButtonClicked2()
	{
		
	}
	
	// ===
	protected abstract void onLoadState(String strLoadState, loadState loadState);

	/**
	 * Stores the token even before the button bar exists. It is forwarded to the bar only once
	 * onInitGui has created it.
	 */
	protected void setToken(String token)
	{
		m_token = token;
		if (m_buttonBar != null)
		{
			m_buttonBar.setToken(m_token);
		}
	}
	
	protected void setToken(String token, boolean setStatus)
	{
		m_token = token;
		if (m_buttonBar != null)
		{
			m_buttonBar.setToken(m_token, setStatus);
		}
	}
	
	
	
	/**
	 * True only when the fragment is added, the share icon exists and the share intent is
	 * non-null. As a side effect, it makes a click on the icon start sharing.
	 */
	protected boolean setShareIconVisibility()
	{
		boolean visible = isAdded();
		if (visible)
		{
			// prevent NPE
			if (m_shareIcon != null)
			{
				m_shareIcon.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						share();
					}
				});
				visible = m_shareIntent != null;
			}
			else
			{
				visible = false;
			}
		}
		return visible;
	}

	protected void share()
	{
		if (m_shareIntent != null)
			startActivity(m_shareIntent);
	}
	
	protected Intent formShareIntent()
	{
		return null;
	}
	
	protected abstract void clear();
	
	/**
	 * PENDING shows the loading bar and hides the header; SUCCESS does the reverse. Both views
	 * come from onInitGui, so calling this earlier fails. The state is recorded so that
	 * TextChanger switches only once.
	 */
	public void setProgressState(fscState state)
	{
		switch (state)
		{
		case PENDING:
			this.m_loadingBar.setVisibility(View.VISIBLE);
			this.m_headerOnLoad.setVisibility(View.INVISIBLE);
			break;
		case SUCCESS:
			this.m_loadingBar.setVisibility(View.GONE);
			this.m_headerOnLoad.setVisibility(View.VISIBLE);
		default:
			break;
		}
		m_pendingState = state;
	}


	/**
	 * Starts as PENDING, so the header stays hidden until the first header text or an explicit
	 * SUCCESS.
	 */
	private fscState m_pendingState = fscState.PENDING;


	@Override
	public void setSavedInLists(boolean storedInLists)
	{
		m_storedInLists = storedInLists;
	}

	@Override
	public boolean isSavedInLists()
	{
		return m_storedInLists;
	}
	
	@Override
	public void setWished(boolean wished)
	{
		m_wished = wished;
	}

	@Override
	public boolean isWished()
	{
		return m_wished;
	}

	@Override
	public void setFav(boolean fav)
	{
		m_fav = fav;
	}

	@Override
	public boolean isFav()
	{
		return m_fav;
	}
	
	/**
	 * Sets the scroll view's height to the full display height in pixels, so its content area
	 * spans the screen.
	 */
	public void setFullScreenMode()
	{
		Point point = new Point();
		m_act.getWindowManager().getDefaultDisplay().getSize(point);
		ViewGroup.LayoutParams params = m_rootSV.getLayoutParams();
		params.height = point.y;
		m_rootSV.setLayoutParams(params);
	}
		
	/**
	 * Registers a name as NONE. Registering it again resets it to NONE, and names that
	 * util.isStrNotEmpty rejects are ignored.
	 */
	protected void addLoadState(String loadStateName)
	{
		if (util.isStrNotEmpty(loadStateName))
			m_loadedStates.put(loadStateName, loadState.NONE);
	}
	
	protected void setLoadState(String loadStateName, loadState loadState)
	{
		if (util.isStrNotEmpty(loadStateName))
		{
			m_loadedStates.put(loadStateName, loadState);
		}
	}

	/**
	 * Logs each transition under the debug load-state flag, then hands it to the subclass.
	 */
	protected void onLoadStateInternal(String loadStateName, loadState loadState)
	{
		logger.i(String.format("[%s] onLoadState: %s = %s", this.getClass().getSimpleName(), loadStateName, loadState), info.DEBUG_LOADSTATES);
		onLoadState(loadStateName, loadState);
	}
}
