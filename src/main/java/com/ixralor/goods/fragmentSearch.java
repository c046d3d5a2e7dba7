/*
 * Runs a paged search over goods or attribute values and lets the user open, pick or add a result.
 * A query typed in the header box goes through get(), which clears the adapter list, resets the
 * offset and calls doGetExplicit() to send protocol.searchAttr for 25 entries. The inner HDR
 * handler turns each response into row maps in the adapter list and loads row icons on demand,
 * reading the shared m_type, m_searchStr and m_offset. adapterOnBindViewGoods fills each row from
 * those maps and sets the row click by m_show_type: FRAGMENT opens a detail screen, ATTR sends the
 * chosen value through the stored handler, and CALL_BACK hands the row back in a Bundle. The
 * footer switches between a quick barcode scan button and a row that adds the query or opens it as
 * a barcode.
 */
package com.ixralor.goods;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"rawtypes", "unchecked"})
public class fragmentSearch extends fragmentList {
	
	// Map key for the highlighted name built by HDR and shown in tvName; it is package-visible,
	// unlike the other row keys.
	static final String KEY_SPANNED_NAME = "KEY_SPANNED_NAME";
	private static final String KEY_LIKE = "like";
	private static final String KEY_DISLIKE = "dislike";
	private static final String KEY_SCAN = "scan";
	private static final String KEY_PRICE = "price";
	private static final String KEY_PLACE = "place";
	private EditText m_et;
	private String m_searchStr;
	// Search type sent with each request and used to choose the response branch in HDR, the
	// tvPrice and tvShopCount display, and the row click target.
	private searchType m_type = searchType.good;
	// Spinner choice, kept apart from m_type so a reported position can be compared with the
	// current choice before a new search is started.
	private searchType sp_type = m_type;
	private int sp_position = 0;
	// Decides the row click behaviour, whether the type spinner and shop icon appear, and whether
	// the add footer can be offered after a search.
	private viewType m_show_type = viewType.FRAGMENT;
	// Offset of the next page asked from the server; get() sets it to 0 and each parsed page adds
	// 25, so the second page asks from 25.
	private int m_offset = 0;
	// Running place number written into each parsed row map under KEY_PLACE; it starts at 1 and
	// rises by one per parsed entry.
	private int m_place = 1;
	private viewAttr m_viewAttr = viewAttr.S_BAR;
	private ViewGroup m_footer = null;
	private ViewGroup m_footerFuckingAdd = null;
	private ViewGroup m_footerQuickScan = null;
	private TextView m_footerTv = null;
	// Cleared by HDR when a returned name equals the query ignoring case, so the ATTR footer does
	// not offer to add a value that already exists; a new search from the edit box sets it again.
	private boolean isFooterRequired = true;
	// When true, setFooterView() builds the add row hidden.
	private boolean m_mayForceAdd = false;
	private AddTagClicker m_clickListenerAddTag = new AddTagClicker();
	private onAddEanListener m_clickListenerAddEan = new onAddEanListener();
	
	/*****************************************************************************************
	 * Это нужно для возврата к запросам по авторам (в предыдущий фрагмент) 
	 * **************************************************************************************/
	private protocol.attrType s_attrType = null;
	private String[] s_values = null;
	private String s_gtoken;
	private String s_lang;
	private controller.pakhandler s_hdr;
	private container.attribute s_attr;
	
	// Shared click listener for the quick scan footer; updateFooter() puts it back on that footer
	// each time the scan view is shown.
	private listenerScan m_listenerScan = new listenerScan();
	private final String BUNDLE_FSEARCH_ATTR_TYPE = "BUNDLE_FSEARCH_ATTR_TYPE";
	private final String BUNDLE_FSEARCH_TOKEN = "BUNDLE_FSEARCH_TOKEN";
	private final String BUNDLE_FSEARCH_LANG = "BUNDLE_FSEARCH_LANG";
	private final String BUNDLE_FSEARCH_VALUES = "BUNDLE_FSEARCH_VALUES";
	private final String BUNDLE_FSEARCH_TYPE = "BUNDLE_SEARCH_TYPE";
	private final String BUNDLE_FSEARCH_VIEW_TYPE = "BUNDLE_FSEARCH_VIEW_TYPE";
	private final String BUNDLE_FSEARCH_HAS_HDR = "BUNDLE_SEARCH_HAS_HDR";
	private final String BUNDLE_FSEARCH_SP_POSITION = "BUNDLE_FSEARCH_SP_POSITION";
	private final String BUNDLE_FSEARCH_SP_TYPE = "BUNDLE_FSEARCH_SP_TYPE";
	private View m_searchBut = null;
	
	
	@Override
	public void onResume() {
		super.onResume();
		m_act.setAppTitle(R.string.titleSearch);
		if (m_show_type == viewType.FRAGMENT) 
			setShopIcon();
	}

	// Puts a map-marker icon, drawn with the icon font, at the left of the action bar; tapping it
	// opens fragmentFoursquare in SEARCH mode.
	private void setShopIcon() {
		TextView tv = new TextView(m_act);
		Typeface iconic = sharedStuff.getFont(sharedStuff.font.AWESOME);
		tv.setTypeface(iconic);
		tv.setTextSize(18);
		tv.setText(R.string.icom_map_marker);
		tv.setPadding(20, 2, 2, 10);
		tv.setTextColor(Color.WHITE);
		tv.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				fragmentFoursquare fragment = new fragmentFoursquare(fragmentFoursquare.fragmentType.SEARCH);
				m_act.showFragment(fragment);
			}
		});
		m_act.setABLeftView(tv);
	}
	
	// Returns the on-screen row when the position is visible, else a fresh row from the adapter.
	// Example: first visible 10 with 5 children gives last 14, so position 12 returns child 2.
	public View getViewByPosition(int position, ListView listView) {
		int firstVisible = listView.getFirstVisiblePosition();
		int lastVisible = firstVisible + listView.getChildCount() - 1;
		if (position >= firstVisible && position <= lastVisible) 
			return listView.getChildAt(position - firstVisible);
		// the row is off screen, so let the adapter build it
		return listView.getAdapter().getView(position, null, listView);
	}
	
	// Default goods search in FRAGMENT view with the add row allowed.
	public fragmentSearch() {
		super(AppGoods.analyticsScreenName.SEARCH, null, R.layout.layout_search_items, null, 
				new int[] {R.id.tvLike, R.id.layoutDisLike, R.id.tvFBCN, R.id.layoutLike, R.id.iv, R.id.tvName, R.id.tvPrice,
						R.id.linearLayoutBar, R.id.tvDisLike, R.id.tvScan, R.id.page_one, R.id.tvShopCount},
				2,
				fragmentList.viewtype.LIST
		);
		setHasOptionsMenu(true);
		m_type = searchType.good;
	}
	
	// Search of the given type; mayForceAdd hides the add row when the footer is first built.
	public fragmentSearch(searchType type, boolean mayForceAdd) {
		
		super(AppGoods.analyticsScreenName.SEARCH, null, R.layout.layout_search_items, null, 
				new int[] {R.id.tvLike, R.id.layoutDisLike, R.id.tvFBCN, R.id.layoutLike, R.id.iv, R.id.tvName, R.id.tvPrice,
						R.id.linearLayoutBar, R.id.tvDisLike, R.id.tvScan, R.id.page_one, R.id.tvShopCount},
				2,
				fragmentList.viewtype.LIST
		);
		setHasOptionsMenu(true);
		m_mayForceAdd  = mayForceAdd;
		m_type = type;
	}
	
	// Goods search shown in the given view type, such as CALL_BACK, where a row tap hands its data
	// back instead of opening it.
	public fragmentSearch(viewType mViewStyle) {
		super(AppGoods.analyticsScreenName.SEARCH, null, R.layout.layout_search_items, null, 
				new int[] {R.id.tvLike, R.id.layoutDisLike, R.id.tvFBCN, R.id.layoutLike, R.id.iv, R.id.tvName, R.id.tvPrice,
						R.id.linearLayoutBar, R.id.tvDisLike, R.id.tvScan, R.id.page_one, R.id.tvShopCount},
				2,
				fragmentList.viewtype.LIST
		);
		setHasOptionsMenu(true);
		m_type = searchType.good;
		m_show_type = mViewStyle;
	}
	
	// Attribute picker opened from a goods screen: the attribute type sets m_type, and the
	// handler, token, language and values are kept in the s_ fields so a row tap can send the
	// choice back. A type outside the four cases leaves m_type at good.
	public fragmentSearch(protocol.attrType type, controller.pakhandler hdr, String gToken, String lang, String[] value) {
		super(AppGoods.analyticsScreenName.SEARCH_ATTR, null, R.layout.layout_search_items, null, 
				new int[] {R.id.tvLike, R.id.layoutDisLike, R.id.tvFBCN, R.id.layoutLike, R.id.iv, R.id.tvName, R.id.tvPrice,
						R.id.linearLayoutBar, R.id.tvDisLike, R.id.tvScan, R.id.page_one, R.id.tvShopCount},
						2,
						fragmentList.viewtype.LIST
		);
		
		m_show_type = viewType.ATTR;
		if (type != null) {
			switch (type) {
			case TAG:
				m_type = searchType.tag;
				break;
			case VENDOR:
				m_type = searchType.vendor;
				break;
			case AUTHOR:
				m_type = searchType.author;
				break;
			case PUBLISHER:
				m_type = searchType.publisher;
				break;
			}
		} 
		s_gtoken = gToken;
		s_lang = lang;
		s_hdr = hdr;
		s_values = value;
		s_attrType = type;
		container.attribute mAttr = new container.attribute(m_act);
		mAttr.setType(type);
		mAttr.setValues(value);
		s_attr = mAttr;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		m_act.setAppTitle(R.string.titleSearch);
		// The type spinner is only offered in FRAGMENT and CALL_BACK views; ATTR keeps the type
		// given by its constructor.
		if (m_show_type == viewType.FRAGMENT || m_show_type == viewType.CALL_BACK) {
			Spinner spinner = new Spinner(m_act);
			String [] types = {
					getString(R.string.searchTypeGoods), 
					getString(R.string.searchTypeAuthor), 
					getString(R.string.searchTypeManuf),
					getString(R.string.searchTypeVendor),
					getString(R.string.searchTypePublisher),
					getString(R.string.searchTypeTag)
				};
			SpinnerAdapter adp = new SpinnerAdapter(m_act, types);
			spinner.setAdapter(adp);
			// Restores the previous choice; because that position matches sp_type, the listener
			// leaves mUpdate false and starts no search.
			spinner.setSelection(sp_position);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					boolean mUpdate = true;
					// Positions must follow the order of types, which is not the order of the
					// searchType enum: 0 goods, 1 author, 2 proiz, 3 vendor, 4 publisher, 5 tag.
					switch (position) {
					case 0: 
						if (sp_type != searchType.good) sp_type = searchType.good;
						else mUpdate = false;
						break;
					case 1: 
						if (sp_type != searchType.author) sp_type = searchType.author;
						else mUpdate = false;  
						break;
					case 2: 
						if (sp_type != searchType.proiz) sp_type = searchType.proiz;
						else mUpdate = false;
						break;
					case 3: 
						if (sp_type != searchType.vendor) sp_type = searchType.vendor;
						else mUpdate = false;
						break;
					case 4: 
						if (sp_type != searchType.publisher) sp_type = searchType.publisher;
						else mUpdate = false;
						break;
					case 5: 
						if (sp_type != searchType.tag) sp_type = searchType.tag;
						else mUpdate = false;
						break;	
					case 6:
						if (sp_type != searchType.shops) {
							sp_type = searchType.shops;
							sp_position = position;
							fragmentFoursquare mFragment = new fragmentFoursquare(fragmentFoursquare.fragmentType.SHOP_PICKER);
							m_act.showFragment(mFragment);
						} 
						mUpdate = false;
						break;
					default: mUpdate = false; break;
				}
				// A new type replaces the response handler and reruns the last query, if any,
				// under the new type.
				if (mUpdate) {
					setHDR();
					sp_position = position;
					m_type = sp_type;
					if (m_searchStr != null) {							
						refreshProgress();
						get(m_searchStr);
					}	
				} 
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			m_act.setABRightView(spinner);
		} 
	}
	
	// Installs a new HDR as the adapter's response handler; onInitAdapter calls it first, and each
	// spinner type change calls it again.
	private void setHDR() {
		getAdapter().setHdr(new HDR());
	}
	
	// The handler in s_hdr cannot go into a Bundle, so only a flag is saved and restoreState()
	// looks the handler up again from the goods fragment.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (m_type != null) outState.putSerializable(BUNDLE_FSEARCH_TYPE, m_type);
		if (m_show_type != null) outState.putSerializable(BUNDLE_FSEARCH_VIEW_TYPE, m_show_type);
		if (s_hdr != null) outState.putBoolean(BUNDLE_FSEARCH_HAS_HDR, true);
		if (s_gtoken != null) outState.putString(BUNDLE_FSEARCH_TOKEN, s_gtoken);
		if (s_lang != null) outState.putString(BUNDLE_FSEARCH_LANG, s_lang);
		if (s_values != null) outState.putStringArray(BUNDLE_FSEARCH_VALUES, s_values);
		if (s_attrType != null) outState.putSerializable(BUNDLE_FSEARCH_ATTR_TYPE, s_attrType);	
		outState.putInt(BUNDLE_FSEARCH_SP_POSITION, sp_position);
		if (sp_type != null) outState.putSerializable(BUNDLE_FSEARCH_SP_TYPE, sp_type);	
	}
	
	// Reads back what onSaveInstanceState wrote. A saved BUNDLE_FSEARCH_TYPE is read after the
	// attribute type, so it wins over the type mapped from the attribute.
	private void restoreState(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(BUNDLE_FSEARCH_SP_TYPE))
				sp_type = (searchType) savedInstanceState.getSerializable(BUNDLE_FSEARCH_SP_TYPE);
			if (savedInstanceState.containsKey(BUNDLE_FSEARCH_SP_POSITION))
				sp_position = savedInstanceState.getInt(BUNDLE_FSEARCH_SP_POSITION);
			if (savedInstanceState.containsKey(BUNDLE_FSEARCH_TOKEN))
				s_gtoken = savedInstanceState.getString(BUNDLE_FSEARCH_TOKEN);
			if (savedInstanceState.containsKey(BUNDLE_FSEARCH_LANG))
				s_lang = savedInstanceState.getString(BUNDLE_FSEARCH_LANG);
			if (savedInstanceState.containsKey(BUNDLE_FSEARCH_VALUES))
				s_values = savedInstanceState.getStringArray(BUNDLE_FSEARCH_VALUES);
			if (savedInstanceState.containsKey(BUNDLE_FSEARCH_ATTR_TYPE)) {
				s_attrType = (protocol.attrType) savedInstanceState.getSerializable(BUNDLE_FSEARCH_ATTR_TYPE);
				switch (s_attrType) {
					case TAG:
						m_type = searchType.tag;
						break;
					case VENDOR:
						m_type = searchType.vendor;
						break;
					case AUTHOR:
						m_type = searchType.author;
						break;
					case PUBLISHER:
						m_type = searchType.publisher;
						break;
				}
			}
			// The handler is taken from the FragmentGoods found by its class name tag; if no such
			// fragment exists, s_hdr stays as it was.
			if (savedInstanceState.containsKey(BUNDLE_FSEARCH_HAS_HDR)) {
				FragmentManager mFm = m_act.getSupportFragmentManager();
				Fragment fragment = mFm.findFragmentByTag(FragmentGoods.class.getSimpleName());
				if (fragment instanceof FragmentGoods) {
					FragmentGoods frg = (FragmentGoods) fragment;
					s_hdr = frg.getHDR();
				}
				// Rebuilds the attribute that OnClick_BackToGoods fills, using the restored type
				// and values.
				if (s_attrType != null) {
					container.attribute mAttr = new container.attribute(m_act);
					mAttr.setType(s_attrType);
					mAttr.setValues(s_values);
					s_attr = mAttr;
				}
			} 
			if (savedInstanceState.containsKey(BUNDLE_FSEARCH_TYPE)) {
				m_type = (searchType) savedInstanceState.getSerializable(BUNDLE_FSEARCH_TYPE);
			}
			if (savedInstanceState.containsKey(BUNDLE_FSEARCH_VIEW_TYPE)) {
				m_show_type = (viewType) savedInstanceState.getSerializable(BUNDLE_FSEARCH_VIEW_TYPE);
			}
		}
	}
	
	@Override
	protected void onInitState(Bundle savedInstanceState) {
		super.onInitState(savedInstanceState);
		restoreState(savedInstanceState);
	}
	@Override
	protected void onInitAdapter() {
		setHDR();
	}
	
	@Override
	protected View onInitGui(LayoutInflater inflater) {
		// After the base builds the layout, the footer is set to its quick scan state;
		// updateFooter does nothing if the scan footer is not built yet.
		View res = super.onInitGui(inflater);
		updateFooter(null, null, m_listenerScan);
		return res;
	}
	
	@Override
	protected boolean adapterOnBindView(View view, Object data, Map<String, Object> item,
			int position, int size, int viewId) {
		return adapterOnBindViewGoods(view, data, item, position, size, viewId);
	}
	
	// Called once per listed subview id of a row; each id has its own branch and reads the row map
	// filled by HDR. It always returns false.
	protected boolean adapterOnBindViewGoods(View view, Object data, Map<String, Object> item,
			int position, int size, int viewId) {
		dataContainer dc = util.getShitFromMap(item, protocol.key.PTOKEN.str, null);
		Bitmap bm = (Bitmap)dc.getData();
		Spanned mSpanned = util.getShitFromMap(item, KEY_SPANNED_NAME, null);
		String mGt = util.getShitFromMap(item, protocol.key.GT.str, null);
		String mCount = util.getShitFromMap(item, "cnt", null);
		int id = view.getId();
		imageViewLoadable image = null;
		TextView tv = null;
		if (view instanceof imageViewLoadable) image = (imageViewLoadable) view;
		if (view instanceof TextView) tv = (TextView) view;
		// Both parsers always put KEY_LIKE and KEY_DISLIKE, so the unboxing below gets a value.
		int like, dislike = 0;
		String scan, fbcnt;
		LinearLayout layout = null;
		if (view instanceof LinearLayout) layout = (LinearLayout) view;
		like = (Integer) item.get(KEY_LIKE);
		dislike = (Integer) item.get(KEY_DISLIKE);
		scan = (String) item.get(KEY_SCAN);
		fbcnt = (String) item.get("fbcn");
		switch (id) {
		case R.id.tvFBCN:
			if (fbcnt != null) tv.setText(getString(R.string.tagsFB) + " " + fbcnt);
			else tv.setText(null);
			break;
		case R.id.tvShopCount:
			// Goods rows hide the shop count; attribute rows show the cnt value from the response.
			switch (this.m_type) {
			case good: 
				tv.setVisibility(View.GONE);
				break;
			default:
				tv.setVisibility(View.VISIBLE);
				tv.setText(mCount);
				break;
			}
			break;
		case R.id.layoutLike:
			// The like and dislike blocks are hidden when their count is 0; the counts are only
			// written when above 0.
			if (like == 0) layout.setVisibility(View.GONE);
			else layout.setVisibility(View.VISIBLE);
			break;
		case R.id.layoutDisLike:
			if (dislike == 0) layout.setVisibility(View.GONE);
			else layout.setVisibility(View.VISIBLE);
			break;
		case R.id.tvLike:
			if (like > 0) tv.setText(String.valueOf(like));
			break;
		case R.id.tvDisLike:
			if (dislike > 0) tv.setText(String.valueOf(dislike));
			break;
		case R.id.tvScan:
			if (scan != null) tv.setText(String.valueOf(scan));
			else tv.setText(null);
			break;
		case R.id.page_one:
			// The page_one layout takes the row tap, which depends on how the fragment was opened.
			switch (m_show_type) {
			case ATTR:
				layout.setOnClickListener(new OnClick_BackToGoods(mGt));
				break;
			case CALL_BACK:
				layout.setOnClickListener(new SaveAndBack(item));
				break;
			default:
				layout.setOnClickListener(new OnClick_ShowFragment(mGt));
			}
			break;
		case R.id.tvName:
			tv.setText(mSpanned);
			break;
		case R.id.tvPrice:
			// Goods rows show their price or nothing; attribute rows show an icon-font glyph in
			// place of a price.
			switch (m_type) {
			case good:
				if (item.get(KEY_PRICE) != null)
					tv.setText(String.valueOf(item.get(KEY_PRICE)));
				else tv.setText(null);
				break;
			default:
				Typeface iconic = sharedStuff.getFont(sharedStuff.font.AWESOME);
				tv.setTypeface(iconic);
				tv.setText("\uf07a");
				break;
			}
			break;
		case R.id.iv:
			// The placeholder is set first so a reused row never shows another row's picture while
			// the icon loads.
			image.setImageResource(R.drawable.gdphotoiconnophoto2x);
			if (bm != null) image.setImageBitmap(bm);
			else if (dc != null && !dc.isLocked() && dc.getKey1() != null) {
				dc.lock();
				protocol.getIconFromPtoken(new controller.pakdep(m_act), (JSONObject) dc.getKey1(), getHdr(), 0, false, dc);
			}
			break;
		}
		return false;
	}
	
	@Override
	protected boolean isScrollSwipeEnabled() {
		return false;
	}
	@Override
	protected View setHeaderView() {
		return null;
	}
	@Override
	protected void onStartRefreshing() {
	}
	// Requests 25 entries from m_offset for the current query; with no query yet, the progress
	// goes straight to SUCCESS.
	@Override
	protected void doGetExplicit() {
		if (m_searchStr != null) {
			setProgressState(progressState.PENDING);
			protocol.searchAttr(getHdr(), m_type, m_searchStr, 25, m_offset, null);
		} else setProgressState(progressState.SUCCESS);
	}
	
	@Override
	protected void adapterOnSubViewCreated(View subView, int layoutId) {
	}
	@Override
	protected void adapterOnAfterGetView(int position, View convertView, adapterLoadOnDemand.viewHolder holder, ViewGroup parent) {
	}
	
	// A non-empty key shows the add row with the key as its text and text as its label; otherwise
	// the quick scan footer is shown. A null listener keeps the add row's current one, which is
	// the AddTagClicker set in setFooterView. The key branch needs the footer already built.
	private void updateFooter(String text, String key, View.OnClickListener mListener) {
		if (util.isStrNotEmpty(key)) {
			m_footerQuickScan.setVisibility(View.GONE);
			m_footerFuckingAdd.setVisibility(View.VISIBLE);
			
			if (mListener != null) m_footerFuckingAdd.setOnClickListener(mListener);
			m_footerTv.setText(key);
			TextView tv = (TextView) m_footerFuckingAdd.findViewById(R.id.tvLabel);
			tv.setText(text);
		} else {
			if (m_footerQuickScan != null) {
				m_footerQuickScan.setOnClickListener(m_listenerScan);
				m_footerFuckingAdd.setVisibility(View.GONE);
				m_footerQuickScan.setVisibility(View.VISIBLE);
			}
		}
			
	}
	
	// Builds the search box header only for the S_BAR style; friends searches get a user name
	// hint.
	@Override
	protected View setNonScrollableHeaderView() {
		if (m_viewAttr == viewAttr.S_BAR) {
			View v = m_act.getLayoutInflater().inflate(R.layout.clearable_edit_view, null);
			m_et = (EditText) v.findViewById(R.id.clearable_edit);
			switch (m_type) {
			case friends:
				m_et.setHint(R.string.frsUserName);
				break;
			default:
				break;
			}
			m_et.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			m_et.setSingleLine(true);
			m_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						hideKeyboard(m_act, m_et);
						CharSequence text = tv.getText();
						// Queries need at least two characters: "ab" starts a search, while "a"
						// only shows the too-short message.
						if (text.length() >= 2) {
							refreshProgress();
							// The footer is hidden and the add-row flag reset so the new results
							// decide again whether to offer the add row.
							if (m_footer != null) m_footer.setVisibility(View.INVISIBLE);
							isFooterRequired = true;
							get(String.valueOf(text));
						} else util.showStringTooShort(2);
						return true;
					}
					return false;
				}
			});
			return v;
		}
		return null;
	}
	
	// Starts a fresh search: resets the offset to 0, clears the list, sends the first page and
	// redraws the now empty list.
	private void get(String searchStr) {
		refreshProgress();
		m_offset = 0;
		m_searchStr = searchStr;
		m_adapter.getList().clear();
		doGetExplicit();
		m_adapter.notifyDataSetChanged();
		// offline a barcode can still be opened as a good
		if (!global.isInternetAvailable() && util.barcodeChecker.checkEan(m_searchStr)) {
			setProgressState(progressState.SUCCESS);
			m_footer.setVisibility(View.VISIBLE);
			updateFooter(getString(R.string.fragGoodsOpen), m_searchStr, m_clickListenerAddEan);
		}
	}
	
	// Builds a vertical footer holding two alternatives that updateFooter toggles: the add row,
	// whose label and text show the query, and a quick scan block with a caption and a large
	// barcode button.
	@Override
	protected View setFooterView() {
		m_footer = new LinearLayout(m_act);
		((LinearLayout) m_footer).setOrientation(LinearLayout.VERTICAL);
		m_footerFuckingAdd = new complexView(m_act, R.layout.list_item_with_text, 4);
		TextView tvLabel = (TextView) m_footerFuckingAdd.findViewById(R.id.tvLabel);
		tvLabel.setTextColor(getResources().getColor(R.color.appRed));
		tvLabel.setText(getString(R.string.searchAdd));
		m_footerTv = (TextView) m_footerFuckingAdd.findViewById(R.id.tvText);
		m_footerFuckingAdd.setOnClickListener(new AddTagClicker());
		m_footer.addView(m_footerFuckingAdd);
		m_footerQuickScan = new LinearLayout(m_act);
		((LinearLayout) m_footerQuickScan).setOrientation(LinearLayout.VERTICAL);
		TextView tvQuickScan = new TextView(m_act);
		tvQuickScan.setText(R.string.searchQuickScan);
		tvQuickScan.setGravity(Gravity.CENTER);
		m_footerQuickScan.addView(tvQuickScan);
		ImageView ivScan = new ImageView(m_act);
		ivScan.setImageResource(R.drawable.gdbarcodebigbutton2x);
		m_footerQuickScan.addView(ivScan);
		m_searchBut = ivScan;
		// The layout params are read after addView, which supplies LinearLayout params for the
		// image, and are then set to 5 dp side and bottom margins, a 50 dp top margin, full width
		// and 100 dp height.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ivScan.getLayoutParams();
		params.setMargins(util.getDP(m_act, 5), util.getDP(m_act, 50), util.getDP(m_act, 5), util.getDP(m_act, 5));
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		params.height = util.getDP(m_act, 100);
		ivScan.setLayoutParams(params);
		ivScan.setScaleType(ImageView.ScaleType.FIT_CENTER);
		m_footer.addView(m_footerQuickScan);
		if (m_mayForceAdd) m_footerFuckingAdd.setVisibility(View.GONE);
		return m_footer;
	}
	
	@Override
	protected void adapterSetImageViewValue(ImageView view, Object value) {
		
	}
	@Override
	protected boolean adapterSetViewValue(View view, Object data, String textRepresentation) {
		return false;
	}
	@Override
	protected void onItemClick(AdapterView<?> parent, View view, Map<String, Object> item,
			int position, long id) {
	}
	@Override
	protected void onCreateContextMenuExplicit(ContextMenu menu, Map<String, Object> item) {
	}
	@Override
	protected void onRequestCompleted(controller.pakkage pak) {
	}
	// A cancelled request may carry a locked icon container; unlocking it lets a later bind ask
	// again.
	@Override
	protected void onCanceled(controller.pakkage pak) {
		unlockDataContainerInPak(pak);
	}
	@Override
	protected void onError(controller.pakkage pak) {
	}
	@Override
	protected void onRequestRefused(controller.pakkage pak) {
	}
	
	@Override
	protected void onRequestTimeout(controller.pakkage pak) {
	}
	
	// Search kinds. The spinner positions map onto these by the switch in onItemSelected, not by
	// ordinal.
	enum searchType {
		vendor, author, proiz, tag, good, publisher, friends, shops
	}
	
	@Override
	public void onSaveState(Bundle outState) {
	}
	
	private void hideKeyboard(Context context, View v) {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	// Response handler for searches and icon loads; it reads the fragment's current m_type and
	// m_searchStr, so it parses by the type in force when the reply arrives.
	private class HDR extends controller.pakhandler {
		@Override
		protected void onCanceled(controller.pakkage pak) {
			unlockDataContainerInPak(pak);
		}
		@Override
		protected void onCompleted(controller.pakkage pak) {
			JSONObject json = pak.getResponse();
			// Attribute types read the search_str array, goods read g_str; friends and shops
			// replies are ignored here.
			switch (m_type) {
			case vendor: 
			case author: 
			case tag:   
			case publisher:
			case proiz: 
				if (protocol.isActionEqual(json, protocol.actions.SEARCH_ATTR)) {
					// Results are only applied while the fragment is attached, since they touch
					// the adapter, resources and views.
					if (isAdded()) {
						if (protocol.isErrorCodeOk(pak)) {
							boolean mMoreData = (Boolean) util.getShitFromJsonObj(json, "moredata", 
									Boolean.class, false);
							JSONArray a = (JSONArray) util.getShitFromJsonObj(json, "search_str", 
									JSONArray.class, null);
							if (a != null) {
								int n = a.length();
								List<Map<String, Object>> list = getAdapter().getList();
								Object o = null;	
								JSONObject ptoken = null;
								for (int i = 0; i < n; i += 1) {
									Map<String, Object> map = new HashMap<String, Object>(); 
									try {
										o = a.get(i);
										if (o != null) {
											JSONObject j = (JSONObject) o;
											// The row index equals the list size before this entry
											// is added, so the icon callback can later find this
											// row by position.
											int ii = list.size();
											dataContainer dc =  null;
											String id = (String) util.getShitFromJsonObj(j, "id", 
													String.class, null);
											ptoken = (JSONObject) util.getShitFromJsonObj(j, "ptoken",
													JSONObject.class, null);
											dc = new dataContainer().setKey1(ptoken).setI(ii).setKey0(protocol.key.PTOKEN.str);
											String name = (String) util.getShitFromJsonObj(j, "n", 
													String.class, null);
											int pt = (Integer) util.getShitFromJsonObj(j, "pt", 
													Integer.class, 0);
											String cnt = (String) util.getStringFromShit(j, "cnt");
											String fbcnt = (String) util.getStringFromShit(j, "s_fbcnt");
											String price = null;
											JSONObject jPrice = (JSONObject) util.getShitFromJsonObj(j,
													"price", JSONObject.class, null);
											price = converter.priceFromString(jPrice, true);
											
											int like = (Integer) util.getShitFromJsonObj(j, "rate/cnt_p", Integer.class, 0);
											int dislike = (Integer) util.getShitFromJsonObj(j, "rate/cnt_m", Integer.class, 0);
											String scan = (String) util.getStringFromShit(j, "e");
											map.put(KEY_LIKE, like);
											map.put(KEY_DISLIKE, dislike);
											map.put(KEY_SCAN, scan);
									
											map.put(protocol.key.PTOKEN.str, dc);
											map.put(protocol.key.TYPE.str, m_type.toString());
											map.put("URI", protocol.getUriAction(m_type));
											map.put("cnt",  cnt);
											map.put("fbcn", fbcnt);
											// The name is stored both as highlighted HTML for
											// display and as plain text for SaveAndBack.
											if (util.isStrNotEmpty(name)) {
												Spanned mSpanned = util.fromHtml(util.updateWithSearchItem(name, m_searchStr));
												map.put(KEY_SPANNED_NAME, mSpanned);
												map.put(protocol.key.N.str, name);
												if (m_searchStr.equalsIgnoreCase(name)) isFooterRequired = false;
											}
											if (util.isStrNotEmpty(id)) map.put(protocol.key.GT.str, id);
											map.put(protocol.key.PT.str, pt);
											map.put(KEY_PLACE, m_place++);
											if (util.isStrNotEmpty(price)) map.put(KEY_PRICE, price);
											// Attribute entries without an id are not added,
											// although their place number was already used.
											if (id != null) list.add(map);
										}
									} catch (JSONException e) {
										e.getStackTrace();
									}
								}
								getAdapter().setList(list);
								getAdapter().setMoredata(mMoreData);
								// Moves to the next page: after the first page the offset goes
								// from 0 to 25.
								m_offset += 25;
								
								// In ATTR view, once the last page is reached without an exact
								// name match, the footer offers to add the query as a new value.
								if (m_show_type == viewType.ATTR && isFooterRequired) {
									if (!mMoreData) {
										String s = getString(R.string.searchAdd);
										m_footer.setVisibility(View.VISIBLE);
										updateFooter(s, m_searchStr, null);
									} 
								}  else if (list.isEmpty()){ 
									setProgressState(progressState.EMPTY_RESULT, R.string.notFound);
								}
								setProgressState(progressState.SUCCESS);
							} else {
								// A reply with no array shows the scan footer in ATTR view when
								// adding is still possible; otherwise it reports not found.
								if (m_show_type == viewType.ATTR && isFooterRequired) {
									updateFooter(null, null, null);
									setProgressState(progressState.SUCCESS);
								} else setProgressState(progressState.EMPTY_RESULT, R.string.notFound);
							}
						} 
						getAdapter().notifyDataSetChanged();
					}
				} 
				break;
			case friends: break;
			case shops:
				break;
			case good:
				// Goods entries are kept even without a gt, so such rows have no id for their
				// click handlers.
				if (protocol.isActionEqual(pak, protocol.actions.SEARCH_GOOD)) {
					if (isAdded()) {
						if (protocol.isErrorCodeOk(pak)) {
							boolean mMoreData = (Boolean) util.getShitFromJsonObj(json, "moredata", 
									Boolean.class, false);
							JSONArray a = (JSONArray) util.getShitFromJsonObj(json, "g_str", 
									JSONArray.class, null);
							if (a != null) {
								int n = a.length();
								List<Map<String, Object>> list = getAdapter().getList();
								Object o = null;	
								JSONObject ptoken = null;
								for (int i = 0; i < n; i += 1) {
									Map<String, Object> map = new HashMap<String, Object>(); 
									try {
										o = a.get(i);
										if (o != null) {
											JSONObject j = (JSONObject) o;
											int ii = list.size();
											dataContainer dc =  null;
											String gt = null;
											gt = (String) util.getShitFromJsonObj(j, "gt", 
														String.class, null);
											ptoken = (JSONObject) util.getShitFromJsonObj(j, "ptoken",
													JSONObject.class, null);
											dc = new dataContainer().setKey1(ptoken).setI(ii).setKey0(protocol.key.PTOKEN.str);
											String name = (String) util.getShitFromJsonObj(j, "n", 
													String.class, null);
											int pt = (Integer) util.getShitFromJsonObj(j, "pt", 
													Integer.class, 0);
											String fbcnt = (String) util.getStringFromShit(j, "s_fbcnt");
											String price = null;
											JSONObject jPrice = (JSONObject) util.getShitFromJsonObj(j,
													"price", JSONObject.class, null);
											price = converter.priceFromString(jPrice, true);
											
											int like = (Integer) util.getShitFromJsonObj(j, "rate/cnt_p", Integer.class, 0);
											int dislike = (Integer) util.getShitFromJsonObj(j, "rate/cnt_m", Integer.class, 0);
											String scan = (String) util.getStringFromShit(j, "e");
											map.put("fbcn", fbcnt);
											map.put(KEY_LIKE, like);
											map.put(KEY_DISLIKE, dislike);
											map.put(KEY_SCAN, scan);
									
											map.put(protocol.key.PTOKEN.str, dc);
											map.put(protocol.key.TYPE.str, m_type.toString());
											map.put("URI", protocol.getUriAction(m_type));
											if (util.isStrNotEmpty(name)) {
												Spanned mSpanned = util.fromHtml(util.updateWithSearchItem(name, m_searchStr));
												map.put(KEY_SPANNED_NAME, mSpanned);
												map.put(protocol.key.N.str, name);
											}
											if (util.isStrNotEmpty(gt)) {
												map.put(protocol.key.GT.str, gt);
											}
											map.put(protocol.key.PT.str, pt);
											map.put(KEY_PLACE, m_place++);
											if (util.isStrNotEmpty(price)) map.put(KEY_PRICE, price);
											list.add(map);
										}
									} catch (JSONException e) {
										e.getStackTrace();
									}
								}
								if (list.isEmpty()) setProgressState(progressState.EMPTY_RESULT, R.string.notFound);
								getAdapter().setList(list);
								getAdapter().setMoredata(mMoreData);
								
								m_offset += 25;
								setProgressState(progressState.SUCCESS);
							} else if (util.barcodeChecker.checkEan(m_searchStr)) {
								setProgressState(progressState.SUCCESS);
								m_footer.setVisibility(View.VISIBLE);
								updateFooter(getString(R.string.fragGoodsOpen), m_searchStr, m_clickListenerAddEan);
							} else setProgressState(progressState.EMPTY_RESULT, R.string.notFound);
						}
						getAdapter().notifyDataSetChanged();
						
					}
				}
				break;
			}
			
			// Checked for every reply whatever m_type is: an icon reply is decoded off the UI
			// thread, and the bitmap is stored in the row's container so later binds reuse it.
			if (protocol.isActionEqual(pak, protocol.actions.ICON_GET)) {
				if (protocol.isErrorCodeOk(pak)) {
					final dataContainer ptoken = (dataContainer) pak.getObj0();
					ptoken.unlock();
					interfaces.callback cl = new interfaces.callback() {
						@Override
						public void call(Object obj) {
							ptoken.unlock();
							if (isAdded() && obj != null && obj instanceof Bitmap) {
								Bitmap b = (Bitmap) obj;
								ptoken.setData(b);
								ptoken.unlock();
								// Only a row still on screen is updated at once; others pick up
								// the stored bitmap when bound again.
								int position = (int) ptoken.getI();
								if (isViewVisible(position)) {
									View subView = getSubViewAt(position, R.id.iv);
									if (subView != null) {
										imageViewLoadable view = (imageViewLoadable) subView;
										view.setImageBitmap(b);
									} 
								} 
							}
						}
					};
					if (isAdded()) {
						new util.imageLoaderJson(cl, 0, getResources()).executeAsyncTask(pak.getResponse());
					}
				}
			}
		}
	
		@Override
		protected void onTimeout(controller.pakkage pak) {
			unlockDataContainerInPak(pak);
		}
		@Override
		protected void onRefused(controller.pakkage pak) {
			unlockDataContainerInPak(pak);
		}
		@Override
		protected void onError(controller.pakkage pak) {
			unlockDataContainerInPak(pak);
		}
	}
	
	// Opens the tapped result: goods open FragmentGoods, tags open fragmentTags as TAG, and every
	// other type opens fragmentTags as VENDOR.
	class OnClick_ShowFragment implements View.OnClickListener {
		private String gt;
		public OnClick_ShowFragment(String gt) {
			this.gt = gt;
		}
		@Override
		public void onClick(View view) {
			switch (m_type) {
				case good:
					m_act.showFragment(new FragmentGoods(gt));
					break;
				case tag:
					m_act.showFragment(new fragmentTags(gt, protocol.attrType.TAG));
					break;
				default: 
					m_act.showFragment(new fragmentTags(gt, protocol.attrType.VENDOR));
			}
		}
	}

	enum viewType {ATTR, FRAGMENT, CALL_BACK};
	enum viewAttr {S_BAR, NO_S_BAR};
	
	
	class listenerScan implements View.OnClickListener {	
		@Override
		public void onClick(View v) {
			global.scanner.scanzor(m_act);
		}
	}
	
	// Sends the query as a new value of the current type for the stored good token through s_hdr,
	// then returns to the previous screen.
	private class AddTagClicker implements View.OnClickListener {
		public AddTagClicker() {
		}
		@Override
		public void onClick(View v) {
			protocol.setAndCreateNewTagForGood(s_hdr, m_type.toString(),s_gtoken, m_searchStr);
			m_act.onBackPressed();	
		}
	}
	
	// Opens FragmentGoods for the query string as a good, with setNoUpdate(true) set before it is
	// shown.
	private class onAddEanListener implements View.OnClickListener {
		public onAddEanListener() {
		}
				
		@Override
		public void onClick(View v) {
			FragmentGoods fr = new FragmentGoods();
			fr.setGood(m_searchStr, null, null);
			fr.setNoUpdate(true);
			m_act.showFragment(fr);	
		}
	}
	
	// Packs the row's type, name, id, URI and a comments key into a Bundle, hands it to the
	// activity, and goes back so the previous screen can receive it.
	private class SaveAndBack implements View.OnClickListener {
		private Map<String, Object> dataSet;
		public SaveAndBack(Map<String, Object> dataSet) {
			this.dataSet = dataSet;
		}
		
		@Override
		public void onClick(View view) {
			String type = util.getShitFromMap(dataSet, protocol.key.TYPE.str, null);
			String gt = util.getShitFromMap(dataSet, protocol.key.GT.str, null);
			String name = util.getShitFromMap(dataSet, protocol.key.N.str, null);
			String uri = util.getShitFromMap(dataSet, "URI", null);
			Bundle bundle = new Bundle();
			bundle.putString(protocol.key.TYPE.str, type);
			bundle.putString(protocol.key.N.str, name);
			bundle.putString(protocol.key.GT.str, gt);
			bundle.putInt("k_id", info.KEY_BUNDLE_COMMENTS);
			bundle.putString("URI", uri);
			m_act.setBundle(bundle);
			m_act.onBackPressed();
		}
	}
	
	// Replaces the attribute's values with the chosen id alone, sends it through the stored
	// handler with the saved token and language, then goes back.
	class OnClick_BackToGoods implements View.OnClickListener {
		private String gt;
		
		public OnClick_BackToGoods(String gt) {
			this.gt = gt;
		}
		@Override
		public void onClick(View view) {
			String [] values = new String[1];
			values[0] = gt;
			s_attr.setValues(values);
			protocol.setAttr(s_hdr, s_gtoken, s_lang, s_attr);
			m_act.onBackPressed();	
		}
	}

}
