/*
 * Lists incoming friendship requests and lets the user accept or reject each one. doGetExplicit
 * asks for a page at m_offset. HDR appends the reply's entries to the adapter list as maps holding
 * nickname, location, user token, relation state and an icon container, and it later fills in
 * icons on demand. adapterOnBindView draws each sub-view from its row map, so the screen changes
 * between answer buttons, a progress bar and the requested label by updating the row's relation
 * state and notifying the adapter. An answer click marks the row PENDING and sends the request,
 * and FriendshipHDR then removes the row, marks it REQUESTED or restores it.
 */
package com.ixralor.goods;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixralor.goods.controller.pakdep;
import com.ixralor.goods.controller.pakhandler;
import com.ixralor.goods.controller.pakkage;
import com.ixralor.goods.fragmentSearchProfiles.relationState;
import com.ixralor.goods.protocol.actions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class fragmentRequestFriendship extends fragmentList {

    private HDR m_hdr = new HDR();
    /**
     * Map key of a row's relationState. The bind code reads it to choose which friendship controls
     * are visible.
     */
    private final String RELATIONS = "rel_state";

    public fragmentRequestFriendship() {
        // The id array lists the sub-views the list binds, and each has a case in
        // adapterOnBindView's switch.
        super(AppGoods.analyticsScreenName.FRIENDSHIP_REQUEST, null, R.layout.layout_friendship_request, null, new int[] { R.id.iv, R.id.tvUserName, R.id.page_one, R.id.linlFriendship,
                R.id.tvUserLoc, R.id.tvFriendship1, R.id.tvFriendship2, R.id.linlFriendship1, R.id.linlFriendship2, R.id.progressBarRel,R.id.tvFriendship3,R.id.linlFriendship}, 2,
                fragmentList.viewtype.LIST);
    }
    @Override
    public void onResume() {
    	m_act.setTitle(R.string.titleFriends); 
    	super.onResume();
    }
    /**
     * Paging offset for the next request. It is reset to 0 on refresh and advanced by 30 after
     * each handled page.
     */
    private int m_offset = 0;

    @Override
    protected void onInitAdapter() {

    }

    @Override
    protected boolean adapterSetViewValue(View view, Object data, String textRepresentation) {
        return false;
    }

    @Override
    protected void adapterSetImageViewValue(ImageView view, Object data) {

    }

    @Override
    protected void doGetExplicit() {
        // The reply arrives in HDR under the HISTORY_GET action.
        protocol.showFriendshipRequested(m_hdr, m_offset);
    }

    @Override
    protected void onCanceled(pakkage pak) {
        // Releases the icon container held by the cancelled request, so that the icon can be
        // requested again.
        unlockDataContainerInPak(pak);
    }

    @Override
    protected void onRequestRefused(pakkage pak) {

    }

    @Override
    protected void onRequestTimeout(pakkage pak) {

    }

    @Override
    protected boolean adapterOnBindView(View view, Object data, Map<String, Object> map, int position, int start, int count) {
       
    	// The container holds the cached icon as its data and the user's ptoken JSON as key1.
    	final dataContainer dc = (dataContainer) util.getShitFromMap(map, protocol.key.PTOKEN.str, null);
        Bitmap image = (Bitmap) dc.getData();
        String username = (String) util.getShitFromMap(map, "nn", null);
        String location = (String) util.getShitFromMap(map, "loc", null);

        TextView tvUserName = null;
        TextView tvFriendship1 = null;
        TextView tvFriendship2 = null;
        LinearLayout linlFriendship = null;
        imageViewLoadable ivImageLoadable = null;
        TextView tvUserLoc = null;
        LinearLayout linlFriendship1 = null;
        LinearLayout linlFriendship2 = null;
        View progressBarRel = null;
        TextView tvFriendship3 = null;
        LinearLayout pageOne = null;
        
        // idx is the row's position in the adapter list, kept current by renumberRows. Answer
        // clicks use it to reach the row.
        String ut = (String) map.get("ut");
        int index = util.getShitFromMap(map,"idx",-1);
        relationState rel = (relationState) map.get(RELATIONS);

        // Each sub-view is cast to every type it matches, and the switch on its id below picks the
        // reference to use.
        if (view instanceof imageViewLoadable) {
            ivImageLoadable = (imageViewLoadable) view;
        }

        if (view instanceof TextView) {
            tvUserName = (TextView) view;
            tvFriendship1 = (TextView) view;
            tvFriendship2 = (TextView) view;
            tvUserLoc = (TextView) view;
            tvFriendship3 = (TextView) view;
        }

        if (view instanceof LinearLayout) {
            linlFriendship = (LinearLayout) view;
            linlFriendship1 = (LinearLayout) view;
            linlFriendship2 = (LinearLayout) view;
            pageOne = (LinearLayout) view;
        }

        progressBarRel = view;

        
        switch (view.getId()) {
        case R.id.iv:
            // The placeholder is set first so that a reused view does not keep showing another
            // user's icon while this one loads.
            ivImageLoadable.setImageBitmap(sharedStuff.getUnknownUserBmp());
            if (image != null) {
                ivImageLoadable.setImageBitmap(image);
            } else {
                // The lock stops repeated binds of the same row from sending duplicate icon
                // requests. It is released when the icon reply arrives, fails or is cancelled.
                if (dc != null && !dc.isLocked()&&dc.getKey1()!=null) {
                     dc.lock();
                     protocol.getIconFromPtoken(new pakdep(m_act), (JSONObject) dc.getKey1(), m_hdr, 0, false, dc);
                }
            }
            break;
        case R.id.tvUserName:
            if (tvUserName != null) {
                tvUserName.setText(username);
            }
            break;
        case R.id.tvUserLoc:
            if (tvUserLoc != null) {
                tvUserLoc.setText(location);
            }
            break;
        case R.id.tvFriendship1:
            // Rows in the GET state show the accept and cancel glyphs in the AWESOME font.
            if (rel == relationState.GET) {
                tvFriendship1.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
                tvFriendship1.setText(R.string.icon_apply);
            }
            break;
        case R.id.tvFriendship2:
            if (rel == relationState.GET) {
                tvFriendship2.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
                tvFriendship2.setText(R.string.icon_cancel);
            }
            
            break;
            
        case R.id.tvFriendship3:
        	// REQUESTED is set after a successful accept and shows this label, while both answer
        	// buttons are hidden.
        	if (rel == relationState.REQUESTED) {
        		tvFriendship3.setVisibility(View.VISIBLE);               
            } 
        	else {
        		tvFriendship3.setVisibility(View.GONE);
            }
            break;
            
        case R.id.page_one:
            pageOne.setOnClickListener(new OnProfileClick(ut));
            break;
        case R.id.linlFriendship:
        	break;
        case R.id.linlFriendship1:
            // The listener captures ut and the current idx, so idx must be correct at bind time.
            // renumberRows keeps it correct after a removal.
            if (rel == relationState.GET) {

                linlFriendship1.setOnClickListener(new OnRequestAnswer(ut,AnswerType.ACCEPT, index));
                linlFriendship1.setVisibility(View.VISIBLE);
               
            } else {
                linlFriendship1.setVisibility(View.GONE);
            }
            break;
            
        case R.id.linlFriendship2:
            if (rel == relationState.GET) {
                linlFriendship2.setOnClickListener(new OnRequestAnswer(ut,AnswerType.REJECT, index));
                linlFriendship2.setVisibility(View.VISIBLE);
               
            } else {
                linlFriendship2.setVisibility(View.GONE);
            }
           
            break;
        
            
        case R.id.progressBarRel:
            // PENDING lasts from an answer click until FriendshipHDR gets a result.
            if (rel == relationState.PENDING) {
                progressBarRel.setVisibility(View.VISIBLE);
            } else {
                progressBarRel.setVisibility(View.GONE);
            }
            break;
        }

        return false;
    }

    @Override
    protected void onError(pakkage pak) {

    }

    @Override
    public void onSaveState(Bundle outState) {

    }

    @Override
    protected View setHeaderView() {
        return null;
    }

    @Override
    protected View setFooterView() {
        return null;
    }

    @Override
    protected View setNonScrollableHeaderView() {
        return null;
    }

    @Override
    protected void onCreateContextMenuExplicit(ContextMenu menu, Map<String, Object> listItem) {

    }

    @Override
    protected void onItemClick(AdapterView<?> a, View v, Map<String, Object> listItem, int pos, long id) {

    }

    @Override
    protected boolean isScrollSwipeEnabled() {
        return true;
    }

    @Override
    protected void onRequestCompleted(pakkage pak) {

    }

    @Override
    protected void onStartRefreshing() {
        m_offset = 0;
    }

    /**
     * After a row is removed, rewrites each row's idx and its container's position so that answer
     * clicks and icon callbacks reach the right row. Example: after row 1 of three is removed, the
     * old row 2 becomes idx 1.
     */
    private void renumberRows() {
        List<Map<String, Object>> list = getAdapter().getList();
        for (int i = 0; i < list.size(); i++) {
            list.get(i).put("idx", i);
            ((dataContainer) list.get(i).get(protocol.key.PTOKEN.str)).setI(i);
        }
    }

    @Override
    protected void adapterOnAfterGetView(int position, View view, adapterLoadOnDemand.viewHolder holder, ViewGroup parent) {

    }

    @Override
    protected void adapterOnSubViewCreated(View v, int id) {

    }

    private class HDR extends pakhandler {

        @SuppressWarnings("unchecked")
        @Override
        protected void onCompleted(pakkage pak) {
            JSONObject response = pak.getResponse();
            // Only this action carries the page of requests. The other branches handle icon
            // replies.
            if (protocol.isActionEqual(pak, actions.HISTORY_GET)) {
                if (protocol.isErrorCodeOk(pak) && isAdded()) {

                    hideSwipeRefreshBar();
                    List<Map<String, Object>> list = null;
                    boolean moreData = (Boolean) util.getShitFromJsonObj(response, "moredata", Boolean.class, false);
                    JSONArray historyList = (JSONArray) util.getShitFromJsonObj(response, "history", JSONArray.class, null);
                    // New entries are appended to the list the adapter already holds, so pages
                    // accumulate.
                    list = getAdapter().getList();
                    if (historyList != null) {
                        int i = 0;
                        int size = getAdapter().getList().size();
                        try {
                            int count = historyList.length();
                            for (i = 0; i < count; i++) {
                                JSONObject obj = (JSONObject) historyList.get(i);
                                Map<String, Object> map = new HashMap<String, Object>();
                                int offset = list.size();
                                // The container's position is the list size before this row is
                                // added, which matches the idx given to the row below.
                                dataContainer dc = new dataContainer<>().setKey1(
                                        (JSONObject) util.getShitFromJsonObj(obj, "u2_str/ptoken", JSONObject.class, null)).setI(offset).setKey0(
                                        protocol.key.PTOKEN.str);

                                map.put(protocol.key.PTOKEN.str, dc);
                                map.put(RELATIONS, relationState.GET);
                                map.put("nn", util.getStringFromShit(obj, "u2_str/nn"));
                                map.put("ut", util.getStringFromShit(obj, "u2_str/ut"));

                                String city = util.getStringFromShit(obj, "u2_str/loc/r");
                                String country = util.getStringFromShit(obj, "u2_str/loc/c");
                                // Builds "country, city" when both parts exist, otherwise
                                // whichever one exists, otherwise null. Example: c = Spain and r =
                                // Madrid give "Spain, Madrid", while only r = Madrid gives
                                // "Madrid".
                                int bothTh = (country != null ? 1 : 0) & (city != null ? 1 : 0);
                                country = bothTh != 0 ? country + ", " + city : country == null ? city != null ? city : null : country;
                                map.put("loc", country);
                               
                                if (!map.isEmpty()) {
                             	   // size started at the list length and grows with each add, so
                             	   // idx equals the row's position in the list.
                             	   map.put("idx", size); 
                                	size++;
                                    list.add(map);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        // A malformed entry ends the loop through the catch, and the rows added
                        // before it are kept.
                        if (list.isEmpty()) {
                            setProgressState(progressState.EMPTY_RESULT, R.string.notFound);
                        }
                        getAdapter().setList(list);
                        getAdapter().setMoredata(moreData);
                        // The offset grows by 30 for every handled page, however many entries the
                        // page held.
                        m_offset += 30;
                        if (!list.isEmpty()) {
                            setProgressState(progressState.SUCCESS);
                        }
                    } else {
                        setProgressState(progressState.EMPTY_RESULT, R.string.notFound);
                    }
                }
                // Runs for every HISTORY_GET reply, including failed ones and those that arrive
                // after the fragment is detached.
                getAdapter().notifyDataSetChanged();
            } else if (protocol.isActionEqual(pak, actions.ICON_GET) && !protocol.isErrorCodeOk(pak)) {
                // A failed icon request releases the lock so the icon can be fetched again.
                unlockDataContainerInPak(pak);
            } else if (protocol.isActionEqual(pak, actions.ICON_GET) && protocol.isErrorCodeOk(pak)) {
                // The container was passed along with the icon request, and its position was set
                // by HDR or renumberRows.
                final dataContainer dc = (dataContainer) pak.getObj0();
                dc.unlock();
                // The reply is decoded by imageLoaderJson, which then calls this callback. The
                // bitmap is masked, cached in the container for later binds and, if its row is on
                // screen, set straight into that row's icon view.
                interfaces.callback cb = new interfaces.callback() {

                    @Override
                    public void call(Object arg) {
                        dc.unlock();
                        if (isAdded() && arg != null) {
                            if (arg instanceof Bitmap) {
                                Bitmap iconBitMap = (Bitmap) arg;
                                if (iconBitMap != null) {
                                	iconBitMap = util.getMaskedBitmap(iconBitMap);                                	
                                }
                                dc.setData(iconBitMap);
                                dc.unlock();
                                int position = (Integer) dc.getI();
                                // Rows that are off screen pick up the cached bitmap the next time
                                // they are bound.
                                if (isViewVisible(position)) {
                                    imageViewLoadable iv = (imageViewLoadable) getSubViewAt(position, R.id.iv);
                                    if (iv != null) {
                                        iv.setImageBitmap((Bitmap) iconBitMap);
                                    }
                                }

                            }
                        }
                    }
                };
                if (isAdded()) {
                	// Skipped when the fragment is detached, because decoding needs the fragment's
                	// resources.
                	new util.imageLoaderJson(cb,0,getResources()).executeAsyncTask(pak.getResponse());
                }
            }
        }

        @Override
        protected void onCanceled(pakkage pak) {
            // Same unlock as the fragment's own onCanceled, for cancels routed to this handler.
            unlockDataContainerInPak(pak);

        }

    }

    /**
     * Which server call an answer click makes: REJECT calls cancelFriendship and ACCEPT calls
     * makeFriendship.
     */
    enum AnswerType {
        REJECT, ACCEPT
    };

    private class OnRequestAnswer implements View.OnClickListener {

        /**
         * These fields are set at bind time from the row map.
         */
        private AnswerType type;
        private String ut;
        private int idx;

        public OnRequestAnswer(String ut,AnswerType type, int idx) {
            this.ut = ut;
            this.type = type;
            this.idx = idx;
        }

       /*** Унаследованные методы ***/

        @SuppressWarnings("unchecked")
        public void onClick(View v) {
            ((Map<String, Object>) m_adapter.getList().get(idx)).put(RELATIONS, relationState.PENDING);
            // Marking the row PENDING and redrawing hides both answer buttons and shows the
            // progress bar, so the row cannot be answered again while the request runs.
            m_adapter.notifyDataSetChanged();
            // The handler is created before the call, so it captures the row map while idx still
            // points at it.
            FriendshipHDR fHdr = new FriendshipHDR(idx, type);

            switch (type) {
            case REJECT:
            	protocol.cancelFriendship(fHdr, ut);  
                break;

            case ACCEPT:
            	protocol.makeFriendship(fHdr, ut);
                break;
            }
        }
    }

    private class OnProfileClick implements View.OnClickListener {
        private String ut;

        public OnProfileClick(String ut) {
            this.ut = ut;
        }

        @Override
        public void onClick(View v) {
            // Opens the profile of the user who sent this request.
            fragmentUser fu = new fragmentUser(ut);
            m_act.showFragment(fu);
        }
    }

    /**
     * A successful CHANGE_RELATION response removes the row on a reject and marks it REQUESTED on
     * an accept. Any other outcome puts the row back to GET, so it can be answered again.
     */
    private class FriendshipHDR extends pakhandler {

        private int idx;
        private AnswerType type;

        /**
         * The row map itself is kept, rather than only idx, so the result finds the row by
         * identity even if other rows moved in the meantime.
         */
        private Map<String, Object> row;

        @SuppressWarnings("unchecked")
        public FriendshipHDR(int idx, AnswerType type) {
            this.idx = idx;
            this.type = type;
            this.row = (Map<String, Object>) m_adapter.getList().get(idx);
        }

        @Override
        protected void onCanceled(pakkage pak) {
            // Restoring GET brings back the answer buttons and hides the progress bar.
            row.put(RELATIONS, relationState.GET);
            m_adapter.notifyDataSetChanged();
        }

        @Override
        protected void onError(pakkage pak) {
            // Errors, timeouts and refusals all restore the row the same way a cancel does.
            onCanceled(pak);
        }

        @Override
        protected void onTimeout(pakkage pak) {
            onCanceled(pak);
        }

        @Override
        protected void onRefused(pakkage pak) {
            onCanceled(pak);
        }

       
        /*** Унаследованные методы ***/
        @SuppressWarnings("unchecked")
        @Override
        protected void onCompleted(pakkage pak) {
             if (protocol.isActionEqual(pak, actions.CHANGE_RELATION)&&protocol.isErrorCodeOk(pak)) {
                
                 switch (type) {
                 case REJECT:
                	 // pos is -1 when the row is no longer in the list, and nothing is removed
                	 // then.
                	 int pos = m_adapter.getList().indexOf(row);
                	 if (pos >= 0) {
                		 m_adapter.getList().remove(pos);
                		 // Renumbering is needed because every row after the removed one moves up
                		 // by one position.
                		 renumberRows();
                	 }
                	 break;
                 case ACCEPT:
                	 row.put(RELATIONS, relationState.REQUESTED);
                 }
                 
            	   // Redraws after either change, so a removed row disappears and an accepted row
            	   // shows its REQUESTED label.
            	   m_adapter.notifyDataSetChanged();
                 
            	   
             } else {
                 onCanceled(pak);
             }
                
             
        }

    }

}
