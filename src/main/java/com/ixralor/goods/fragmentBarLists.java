/*
 * Shows the user's shopping lists below fixed header entries for favorite and wished goods. Each
 * list row is a two-page horizontal pager whose second page holds an edit-or-info action and a
 * remove action. UnLockTask reads the lists from ListProvider off the main thread, then posts work
 * back to clear the adapter list, rebuild it through getLists and update the sync header. Each
 * row's data map carries the list JSON and a swipe state, and opening one row marks every other
 * row closed. onResume starts the task and registers the fragment with ListProvider, onPause
 * cancels it and clears that registration, and refresh or removal restart it through initTask.
 */
package com.ixralor.goods;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixralor.goods.listsprovider.ListProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements syncUpdate through updateGuiOnSync, which restarts the load only when a task exists
 * and has already left the PENDING state.
 */
public class fragmentBarLists extends fragmentList implements View.OnClickListener, interfaces.syncUpdate{

	/**
	 * Values stored under KEY_SWIPE_STATE in each row map; binding shows page 0 for SWIPE_CLOSED
	 * and page 1 otherwise, so a recycled row reopens where the user left it.
	 */
	private static final int SWIPE_CLOSED = 0;
	private static final int SWIPE_OPENED = 1;

	/**
	 * Keys of the per-row maps built in getLists and read back in adapterOnBindView and
	 * SwipeClicker; KEY_ITEM_LAST is put only on the final row, so every other row reads the false
	 * passed as its default.
	 */
	private static final String KEY_GOODS = "KEY_GOODS";
	private static final String KEY_PUBLIC = "KEY_PUBLIC";
	private static final String KEY_NAME = "KEY_NAME";
	private static final String KEY_INFO = "KEY_INFO";
	private static final String KEY_IDX = "KEY_IDX";
	private static final String KEY_SWIPE_STATE = "KEY_SWIPE_STATE";
	private static final String KEY_LH = "KEY_LH";
	private static final String KEY_TAG = "KEY_TAG";
	private static final String KEY_ITEM_LAST = "KEY_ITEM_LAST";
	
	private static final String KEY_EDITABLE = "KEY_EDITABLE";

	private LinearLayout m_root = null;
	private complexView m_favoriteGoods = null;
	private complexView m_wishes = null;
	private complexView m_newList = null;
	
	private View m_syncBar = null;
	private complexView m_syncHeader = null;
	private TextView m_syncHeader_text = null;
	private complexView m_syncFooter = null;
	/**
	 * initTask cancels any previous task before replacing it, and onPause cancels and drops an
	 * unfinished one.
	 */
	private UnLockTask m_task = null;
	
	private boolean wasCanceled = false;
	enum swipeType{REMOVE, EDIT, READ, INFO}

	/**
	 * Stored on each action view under that view's own id, so SwipeClicker can recover both the
	 * row map and the action the view stands for.
	 */
	private class TagContainer{
		Map<String, Object> map;
		swipeType type;
	}
	
	private SwipeClicker mSwipeClicker = new SwipeClicker();
	
	private NewListCreateListener createListener = new NewListCreateListener();
	
	/**
	 * The id list names the row views; adapterOnBindView handles every one of them except
	 * page_two, and adapterOnSubViewCreated sets up the pager.
	 */
	public fragmentBarLists(){
		
		super(	AppGoods.analyticsScreenName.BAR_LISTS,
				null,
				R.layout.layout_barlist_item,
				null,
				new int[]{	R.id.pager,
							R.id.page_two,
							R.id.page_one,
							R.id.page_two_sub1,
							R.id.page_two_sub2,
							R.id.ivShared,
							R.id.tvLabel_text,
							R.id.tvLabel_text_second,
							R.id.tvLabel_bottom,
							R.id.tvSub1,
							R.id.separatorBottom},
				2,
				fragmentList.viewtype.LIST);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only an unfinished task is cancelled; runnables it has already posted check isCancelled
		// before touching any view.
		if(m_task != null && (m_task.getStatus() != AsyncTask.Status.FINISHED)){
			m_task.cancel(true);
			wasCanceled = true;
			m_task = null;
		}
		// Undoes the registration made in onResume.
		ListProvider.setReferenceToVisibleFragment(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		m_act.setAppTitle(R.string.titleLists);
		addCross();
		if(wasCanceled == true){
			wasCanceled = false;
		}
		// A fresh load runs on every resume, replacing any task left over.
		initTask();
		ListProvider.setReferenceToVisibleFragment(this);
	}

	/**
	 * Slides the view two levels above the clicked button out over 500 ms, then calls remove after
	 * the same delay on a Handler bound to the clicking thread's looper. The row view itself is
	 * only animated; the list rebuild triggered by remove replaces it.
	 */
	private void removeAnimation(final Map<String, Object> map, final View v, final JSONObject tag){
		final Animation animation = AnimationUtils.loadAnimation(m_act, android.R.anim.slide_out_right);
		animation.setDuration(500);
		((View)v.getParent().getParent()).startAnimation(animation);
		new Handler().postDelayed(
				new Runnable() 
				{
					@Override 
					
					public void run() 
					{
						remove(v, tag, map);
					}
				}, 
				animation.getDuration());
	}


	private void showInfo(JSONObject tag){
		fragmentBarLists_new createList = new fragmentBarLists_new(updateTag(tag), fragmentBarLists_new.listAction.READ, null);
		m_act.showFragment(createList);
	}

	/**
	 * Looks up the lu array by the id at lh/id and puts it under lu on the same tag object the row
	 * map holds, so the row's JSON changes in place. A JSONException is only logged, and the tag
	 * comes back without a new lu.
	 */
	private JSONObject updateTag(JSONObject tag){
		String lh_id = (String) util.getShitFromJsonObj(tag, "lh/id", String.class, null);
		JSONArray lu = ListProvider.getLuArrayByIdl(lh_id);
		try {
			tag.put("lu", lu);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tag;
	}
	
	private void edit(JSONObject tag){
		fragmentBarLists_new createList = new fragmentBarLists_new(updateTag(tag), fragmentBarLists_new.listAction.EDIT, null);
		m_act.showFragment(createList);
	}

	private void read(JSONObject tag){
		fragmentBarLists_Content barlists_content = new fragmentBarLists_Content(tag);
		m_act.showFragment(barlists_content);
	}

	/**
	 * Only _self_lu_id from the row map is used. With no id nothing happens; otherwise the list is
	 * removed in ListProvider and the task restarts so the adapter list is rebuilt.
	 */
	private void remove(View v, JSONObject tag, Map<String, Object> map){
		String id = (String) util.getShitFromMap(map, "_self_lu_id", null);
		if(id != null){
			ListProvider.removeLuWithListId(id);
			initTask();
		}
	}

	/**
	 * Walks up the view tree from the clicked view until an ancestor contains a view with id
	 * pager, then pages that Swipe back to its first page.
	 */
	private void closeSwipe(View v){
		View parent = (View) v.getParent();
		Swipe pager = (Swipe) parent.findViewById(R.id.pager);
		if(pager != null){
			pager.setCurrentItem(0);
		} else {
			closeSwipe(parent);
		}
	}

	/**
	 * Visible positions map to an existing child; positions outside the visible window get a
	 * freshly built adapter view with no recycled view. Example: first visible 10 with 5 children
	 * gives last 14, so pos 12 returns child 2, while pos 20 is built anew.
	 */
	public View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition ) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		m_act.setAppTitle(R.string.titleLists);
	}
	
	/**
	 * Places a cross glyph from the icon font at the right of the action bar. Tapping it opens the
	 * new-list screen, as the new-list header row does when it is shown.
	 */
	private void addCross(){
		TextView icon = new TextView(m_act);
		icon.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
		icon.setTextSize(22);
		icon.setText(R.string.icon_cross);
		icon.setPadding(5, 2, 20, 2);
		icon.setTextColor(Color.WHITE);
		icon.setOnClickListener(createListener);
		icon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		m_act.setABRightView(icon);
	}
	
	/**
	 * The old task is cancelled with interruption allowed, and the runnables it posted then see
	 * isCancelled and leave the views alone.
	 */
	private void initTask(){
		if(m_task != null){
			m_task.cancel(true);
		}
		m_task = new UnLockTask();
		// Runs on the thread pool so the load does not queue behind other AsyncTasks on the
		// default serial executor.
		m_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String)null);
	}

	/**
	 * Appends one map per list JSON to the adapter's current list, which the task's first runnable
	 * has just cleared, then shows the footer; a null or empty array only shows the new-list row.
	 * The info text is HTML: 3 checked of 5 gives (<font color="red">3</font>/5), 5 of 5 is
	 * wrapped whole in gray, and a count of 0 leaves it null.
	 */
	private void getLists(JSONArray lists){
		if(lists != null && lists.length() > 0){
			m_newList.setVisibility(View.GONE);
			int length = lists.length();
			List<Map<String, Object>> data = getAdapter().getList();
			for(int i = 0; i < length; i++){
				JSONObject list = lists.optJSONObject(i);
				String name = (String) util.getShitFromJsonObj(list, "lh/n", String.class, null);
				String goodsCount = (String) util.getShitFromJsonObj(list, "goods", String.class, null);
				boolean isPublic = (Boolean) util.getShitFromJsonObj(list, "public", Boolean.class, false);
				int count = (Integer) util.getShitFromJsonObj(list, "_lb_count", Integer.class, 0);
				int checked = (Integer) util.getShitFromJsonObj(list, "_st1", Integer.class, 0);
				boolean editable = (Boolean) util.getShitFromJsonObj(list, "editable", Boolean.class, false);

				JSONObject lh = (JSONObject) util.getShitFromJsonObj(list, "lh", JSONObject.class, null);

				String info = null;
				String selfLU_id = (String) util.getShitFromJsonObj(list, "_self_lu_id", String.class, null);
				
				if(count != 0){
					if(count != checked){
						info = "(<font color=\"red\">" + String.valueOf(checked) + "</font>/" + String.valueOf(count) + ")";
					} else {
						info = "<font color=\"gray\">(" + String.valueOf(checked) + "/" + String.valueOf(count) + ")</font>";
					}
				}

				Map<String, Object> map = new HashMap<String, Object>();
				// Every rebuilt row starts closed, so an open swipe does not survive a reload.
				map.put(KEY_SWIPE_STATE, SWIPE_CLOSED);

				map.put(KEY_GOODS, goodsCount);
				map.put(KEY_IDX, i);
				map.put(KEY_INFO, info);
				map.put(KEY_NAME, name);
				map.put("_self_lu_id", selfLU_id);
				map.put(KEY_PUBLIC, isPublic);
				map.put(KEY_LH, lh);
				map.put(KEY_TAG, list);
				map.put(KEY_EDITABLE, editable);
				// Only the final row is marked, which hides its bottom separator.
				if(i == length -1){
					map.put(KEY_ITEM_LAST, true);
				}
				data.add(map);
			}
			getAdapter().setList(data);
			getAdapter().setMoredata(false);
			getAdapter().notifyDataSetChanged();
			m_syncFooter.setVisibility(View.VISIBLE);
		} else {
			m_newList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A view tagged with a JSONObject opens that list's content; otherwise only the favorites and
	 * wishes header entries respond, each opening items of its own kind.
	 */
	@Override
	public void onClick(View v) {
		Object target = v.getTag();
		if(target instanceof JSONObject){
			JSONObject tag = (JSONObject) target;
			fragmentBarLists_Content barlists_content = new fragmentBarLists_Content(tag);
			m_act.showFragment(barlists_content);

		} else if (v.equals(m_favoriteGoods)){
			fragmentBarItems newFragment = new fragmentBarItems(fragmentBarItems.itemType.FAVORITES);
			m_act.showFragment(newFragment);
		} else if (v.equals(m_wishes)){
			fragmentBarItems newFragment = new fragmentBarItems(fragmentBarItems.itemType.WISHED);
			m_act.showFragment(newFragment);
		}
	}

	/**
	 * Builds one vertical header: a spacer, the favorites entry, a separator, the wishes entry,
	 * the sync header whose bar and text the task updates, and a new-list row that stays GONE
	 * until getLists finds no lists.
	 */
	@Override
	protected View setHeaderView() {
		m_root = new LinearLayout(m_act);
		m_root.setOrientation(LinearLayout.VERTICAL);

		//空きヘッダー
		m_root.addView(new complexView(m_act, R.layout.list_header_no_footer, 4));

		//Favorite_goods
		m_favoriteGoods = new complexView(m_act, R.layout.item_bar_header, 2);
		((TextView)m_favoriteGoods.findViewById(R.id.tvLabel)).setText(R.string.favoriteGoods);
		m_favoriteGoods.setOnClickListener(this);
		m_root.addView(m_favoriteGoods);

		m_root.addView(new complexView(m_act, R.layout.list_separator, 4));
		
		//Wishes
		m_wishes = new complexView(m_act, R.layout.item_bar_header, 4);
		((TextView)m_wishes.findViewById(R.id.tvLabel)).setText(R.string.wishes);
		m_wishes.setOnClickListener(this);
		m_root.addView(m_wishes);
		
		//Lists
		m_syncHeader = new complexView(m_act, R.layout.list_header_sync, 16);
		m_syncHeader_text = (TextView) m_syncHeader.findViewById(R.id.text);
		m_syncBar = m_syncHeader.findViewById(R.id.syncBar);
		m_syncHeader_text.setText(null);
		m_root.addView(m_syncHeader);
		
		m_newList = new complexView(m_act, R.layout.list_item, 4);
		m_newList.setValue(getString(R.string.flc_newlist), 0);
		((TextView)m_newList.findViewById(R.id.tvtest)).setTextColor(getResources().getColor(R.color.appRed));
		m_newList.setOnClickListener(createListener);
		m_newList.setVisibility(View.GONE);
		m_root.addView(m_newList);
		
		return m_root;
	}

	/**
	 * The footer spacer stays GONE until getLists has added at least one row.
	 */
	@Override
	protected View setFooterView() {
		m_syncFooter = new complexView(m_act, R.layout.list_header_no_footer, 4);
		m_syncFooter.setVisibility(View.GONE);
		return m_syncFooter;
	}

	@Override
	protected void doGetExplicit() {
	}
	
	@Override
	protected void adapterOnAfterGetView(int position, View view,
			adapterLoadOnDemand.viewHolder holder, ViewGroup parent) {
	}

	/**
	 * Called for each row view with that row's map, and only the case for the view's id acts. tv
	 * is non-null only when the view is a TextView, and the text cases rely on that.
	 */
	@Override
	protected boolean adapterOnBindView(View v, Object data, final Map<String, Object> dataSet, int arg4,
			int arg5, int arg6) {
		int id = v.getId();
		TextView tv = null;
		if(v instanceof TextView){
			tv = (TextView)v;
		}
		String name = (String) util.getShitFromMap(dataSet, KEY_NAME, null);
		String goods = (String) util.getShitFromMap(dataSet, KEY_GOODS, null);
		String count = (String) util.getShitFromMap(dataSet, KEY_INFO, null);
		Boolean isPublic = (Boolean) util.getShitFromMap(dataSet, KEY_PUBLIC, false);
		int state = (Integer) util.getShitFromMap(dataSet, KEY_SWIPE_STATE, 0);
		boolean isLast = (Boolean) util.getShitFromMap(dataSet, KEY_ITEM_LAST, false);
		Boolean isEditable = (Boolean) util.getShitFromMap(dataSet, KEY_EDITABLE, false);
		switch (id) {
		
		case R.id.pager:
			final Swipe pager = (Swipe) v;
			// Page 1 marks this row open and all others closed; page 0 marks only this row closed.
			// Either way the state lives in the map, so it survives recycling.
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					AppGoods.getPerfLogger().start("onPageSelected", "fragmentBarLists");
					if(position == 1){
						updateSwipeState(dataSet);
					} else if(position == 0){
						setClosedSwipeState(dataSet);
					}
					AppGoods.getPerfLogger().stop("onPageSelected", "fragmentBarLists");
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}
				
				@Override
				public void onPageScrollStateChanged(int scrollState) {
					
				}
			});
			// Restores the page from the map after the listener is attached.
			if(state == SWIPE_CLOSED){
				pager.setCurrentItem(0);
			} else {
				pager.setCurrentItem(1);
			}
			break;
		case R.id.page_one:
			// Tapping the first page opens the list for reading. Each action view gets a fresh
			// TagContainer on every bind, so it always points at the row map currently bound.
			TagContainer tag = new TagContainer();
			tag.type = swipeType.READ;
			tag.map = dataSet;
			v.setTag(v.getId(), tag);
			v.setOnClickListener(mSwipeClicker);
			break;
		case R.id.tvLabel_text:
			tv.setText(name);
			break;
		case R.id.tvLabel_text_second:
			if(count != null){
				tv.setText(util.fromHtml(count));
			} else {
				tv.setText(null);
			}
			break;
		case R.id.page_two_sub1:
			// Editable lists offer edit on this action and all others offer only info; tvSub1
			// shows the matching label.
			if(isEditable){
				tag = new TagContainer();
				tag.type = swipeType.EDIT;
				tag.map = dataSet;
				v.setTag(v.getId(), tag);
				v.setOnClickListener(mSwipeClicker);
			} else {
				tag = new TagContainer();
				tag.type = swipeType.INFO;
				tag.map = dataSet;
				v.setTag(v.getId(), tag);
				v.setOnClickListener(mSwipeClicker);
			}
			break;
		case R.id.page_two_sub2:
			tag = new TagContainer();
			tag.type = swipeType.REMOVE;
			tag.map = dataSet;
			v.setTag(v.getId(), tag);
			v.setOnClickListener(mSwipeClicker);
			break;
		case R.id.ivShared:
			if(isPublic){
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
			}
			break;
		case R.id.tvLabel_bottom:
			tv.setText(goods);
			break;
		case R.id.tvSub1:
			if(!isEditable){
				tv.setText(R.string.swipeListInfo);
			} else {
				tv.setText(R.string.swipeChange);
			}
			break;
		case R.id.separatorBottom:
			if(isLast)
				v.setVisibility(View.GONE);
			else
				v.setVisibility(View.VISIBLE);
			break;
		}
		return false;
	}
	
	/**
	 * Gives each created pager an adapter over its two existing child pages instead of inflating
	 * new ones. destroyItem does nothing, so neither page is ever taken out of the layout.
	 */
	@Override
	protected void adapterOnSubViewCreated(View subView, int position) {
		if(subView.getId() == R.id.pager){
			final View pager = (View) subView;
			((Swipe)pager).setAdapter(new PagerAdapter() {

				@Override
				public Object instantiateItem(View container, int position) {
					int id = 0;
					switch (position) {
					case 0:
						id = R.id.page_one;
						break;

					case 1:
						id = R.id.page_two;
						break;
					}
					return pager.findViewById(id);
				}

				@Override
				public boolean isViewFromObject(View view, Object obj) {
					return view == (View) obj;
				}

				@Override 
				public void destroyItem(View container, int position, Object object) {
				}

				@Override
				public int getCount() {
					return 2;
				}
				
				@Override
				public float getPageWidth(int position) {
					// The action page takes 0.8 of the pager's width, so it is narrower than the
					// row.
					if(position == 1){
						return 0.8f;
					} else {
						return 1;
					}
				}
				
			});
			((Swipe)pager).setCurrentItem(0);
			
			// keep pull-to-refresh from stealing horizontal swipes until the touch ends
			((Swipe)pager).setOnTouchListener(
				    new View.OnTouchListener() {

				        @Override
				        public boolean onTouch(View v, MotionEvent event) {
				        	m_swipeRefreshLayout.setEnabled(false); 
				            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				            	m_swipeRefreshLayout.setEnabled(true);
				            }

				            // Returning false lets the pager still handle the touch itself.
				            return false;
				        }
				    });
		}
	}
	
	@Override
	protected void adapterSetImageViewValue(ImageView v, Object data) {
	}

	@Override
	protected boolean adapterSetViewValue(View v, Object data,
			String str_data) {
		return false;
	}

	@Override
	protected View setNonScrollableHeaderView() {
		return null;
	}

	@Override
	protected boolean isScrollSwipeEnabled() {
		return true;
	}

	@Override
	protected void onCanceled(controller.pakkage pakkage) {
		
	}

	@Override
	protected void onCreateContextMenuExplicit(ContextMenu menu,
			Map<String, Object> map) {
	}

	@Override
	protected void onError(controller.pakkage pakkage) {
	}

	@Override
	protected void onInitAdapter() {
	}

	@Override
	protected void onInitState(Bundle savedInstanceState) {
	}

	@Override
	protected void onItemClick(AdapterView<?> parent, View v,
			Map<String, Object> data, int position, long id) {
	}

	@Override
	protected void onRequestCompleted(controller.pakkage pakkage) {
	}

	@Override
	protected void onRequestRefused(controller.pakkage pakkage) {
	}

	@Override
	protected void onRequestTimeout(controller.pakkage pakkage) {
		
	}

	@Override
	public void onSaveState(Bundle savedInstanceState) {
	}

	@Override
	protected void onStartRefreshing() {
	}

	/**
	 * indexOf finds the row by HashMap equality, so if two rows have equal content, the first one
	 * is the one replaced.
	 */
	private void setClosedSwipeState(Map<String, Object> map){
		List<Map<String, Object>> data = getAdapter().getList();
		int pos = data.indexOf(map);
		map.put(KEY_SWIPE_STATE, SWIPE_CLOSED);
		data.set(pos, map);
		getAdapter().setList(data);
	}
	
	/**
	 * Visible rows other than the opened one are paged back immediately, because changing their
	 * maps alone would not move pagers already on screen.
	 */
	private void updateSwipeState(Map<String, Object> map){
		List<Map<String, Object>> data = getAdapter().getList();
		int pos = data.indexOf(map);
		int size = data.size();
		map.put(KEY_SWIPE_STATE, SWIPE_OPENED);
		for(int i = 0; i < size; i++){
			if(i != pos){
				Map<String, Object> tmp = data.get(i);
				tmp.put(KEY_SWIPE_STATE, SWIPE_CLOSED);
				data.set(i, tmp);
				updateLastSwipe(i);
			}
		}
		data.set(pos, map);
		getAdapter().setList(data);
	}

	/**
	 * Converts a data index to a visible child and pages its Swipe back. Rows outside the visible
	 * range are skipped and pick up their closed state on their next bind. The child index is one
	 * past pos minus the first visible position.
	 */
	private void updateLastSwipe(int pos){
		int firstItem = m_listView.getFirstVisiblePosition();
		int lastItem = m_listView.getLastVisiblePosition();
		if(pos >= firstItem && pos <= lastItem){
			int position = pos - firstItem;
			View v = m_listView.getChildAt(position + 1);
			if(v != null){
				View pager = v.findViewById(R.id.pager);
				if(pager != null){
					((Swipe)pager).setCurrentItem(0);
				}
			}
		}
	}
	
	/**
	 * All view work is posted back from doInBackground instead of being done in onPostExecute,
	 * which only calls super with the null result.
	 */
	private class UnLockTask extends AsyncTask<String, Void, JSONArray>{

		@Override
		protected void onPreExecute() {
			m_syncBar.setVisibility(View.VISIBLE);
			m_syncHeader_text.setText(getString(R.string.flc_onSync));
		}

		@Override
		protected JSONArray doInBackground(String... params) {
			// The lists are read before any cancellation check, and the rebuild is then posted
			// regardless, relying on the runnable's own check.
			final JSONArray json = ListProvider.getListsJSONArray();
			util.executeOnMainThread(new Runnable(){
				
				@Override
				public void run() {
					// The posted runnable may run after the fragment has been detached or the task
					// superseded, so nothing is touched unless it is still added and not cancelled.
					if(isAdded() && !isCancelled()){
						//リフレッシュ時に一度リストをクリア
						getAdapter().getList().clear();
						getAdapter().notifyDataSetChanged();
						getLists(json);
					}
				}
			});

			// A cancelled task skips both the list rebuild and the status update.
			if(isCancelled() == true){
				return null;
			}

			util.executeOnMainThread(new Runnable(){
				
				@Override
				public void run() {
					// The refresh bar is hidden even for a cancelled task; only the sync bar and
					// label wait for a live one. With a stored time the label becomes
					// flc_postSync, a space and the upper-cased time; with none it is cleared.
					hideSwipeRefreshBar();
					if(!isCancelled()){
						m_syncBar.setVisibility(View.INVISIBLE);
						String time = ListProvider.getStoredSyncTime();
						String labeled = (time != null) ? (getString(R.string.flc_postSync) + " " + time.toUpperCase()) : null;
						m_syncHeader_text.setText(labeled);
					}
				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			super.onPostExecute(result);
		}
	}

	@Override
	public void updateGuiOnSync() {
		if(isAdded()){
			if(m_task == null || m_task.getStatus() == AsyncTask.Status.PENDING){
				return;
			} else {
				initTask();
			}
		}
	}

	private class SwipeClicker implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Reads the TagContainer that adapterOnBindView stored under this view's own id; every
			// action receives the row map's KEY_TAG JSON.
			Object tag = v.getTag(v.getId());
			if(tag != null && tag instanceof TagContainer){
				TagContainer container = (TagContainer) tag;
				Map<String, Object> map = container.map;
				JSONObject obj = (JSONObject) util.getShitFromMap(map, KEY_TAG, null);
				switch (container.type) {
				case EDIT:
					closeSwipe(v);
					edit(obj);
					break;
				case READ:
					read(obj);
					break;
				case INFO:
					closeSwipe(v);
					showInfo(obj);
					break;
				case REMOVE:
					// The removal itself waits for the animation to finish, while closeSwipe runs
					// at once.
					removeAnimation(map, v, obj);
					closeSwipe(v);
					break;
				default:
					break;
				}
			}
		}
		
	}
	
	/**
	 * Opens the create screen with no list JSON, in NEW mode.
	 */
	private class NewListCreateListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			fragmentBarLists_new createList = new fragmentBarLists_new(null, fragmentBarLists_new.listAction.NEW, null);
			m_act.showFragment(createList);
		}
		
	}

	@Override
	protected void onRefresh() {
		if(ListProvider.isLocked == false){
			ListProvider.doSendRequestToUpdate(true);
		}
		if(m_task != null && m_task.getStatus() != AsyncTask.Status.PENDING){
			initTask();
		}
	}

}
