/*
 * Lists history entries fetched by protocol.getHistory for m_token and m_filter, using a
 * fragmentList whose rows bind four sub-views. doGetExplicit asks for the next page from the
 * adapter's BDATE offset. onRequestCompleted turns each history JSON object into a map and appends
 * it to the adapter's list. Binding a row shows its name, location and pt value, and requests the
 * user icon through the row's dataContainer. The container stays locked until the ICON_GET
 * response, or a timeout, refusal, error or cancel, unlocks it. The decoded bitmap is stored in
 * the container and pushed into the row if that row is visible. Clicking a row opens fragmentUser
 * with the entry's UT value.
 */
package com.ixralor.goods;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class fragmentFriends extends fragmentList {
    /**
     * Bundle keys used both in onSaveInstanceState and in onInitState.
     */
    private final String BUNDLE_FRIENDS_FILTER="BUNDLE_FRIENDS_FILTER";
    private final String BUNDLE_FRIENDS_TOKEN="BUNDLE_FRIENDS_TOKEN";
    private String m_token = null;
    /**
     * Only the two constructors that take layout arguments keep this default. The (token, filter)
     * constructor overwrites it, and the no-argument constructor sets it to null through that
     * path.
     */
    private protocol.historyFilter m_filter= protocol.historyFilter.pubrelations;
    /**
     * Writes only non-null values, so the containsKey checks in onInitState keep the current
     * values for anything that was not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(m_filter!=null)
            outState.putSerializable(BUNDLE_FRIENDS_FILTER,m_filter);
        if(m_token!=null)
            outState.putString(BUNDLE_FRIENDS_TOKEN,m_token);
    }

    public fragmentFriends() {
        // Both the token and the filter start as null here and depend on onInitState to restore
        // them.
        this(null,null);
    }

    public fragmentFriends(String token, int resource, String from[], int to[]) {
        super(AppGoods.analyticsScreenName.FRIENDS,token,resource,from,to);
        m_token = token;
    }

    public fragmentFriends(String token, int resource, String from[], int to[], int hashIndex) {
        super(AppGoods.analyticsScreenName.FRIENDS, token, resource, from, to,hashIndex);
        m_token = token;
    }
    public fragmentFriends(String token, protocol.historyFilter filter) {
        // No from keys are given; the four ids are the sub-views that adapterOnBindView and
        // adapterOnSubViewCreated handle by id.
        super(AppGoods.analyticsScreenName.FRIENDS,token,R.layout.view_friends,null,new int[]{R.id.viewFriendsIVLeft,R.id.viewFriendsName,R.id.viewFriendsLocation,R.id.viewFriendsTVKaypuk},6);
        m_filter = filter;
        m_token = token;
    }

    @Override
    protected void onInitState(Bundle savedInstanceState) {
        super.onInitState(savedInstanceState);
        // With a null bundle, the values set by the constructor stay in place.
        if(savedInstanceState!=null) {
            if(savedInstanceState.containsKey(BUNDLE_FRIENDS_FILTER))
                m_filter = (protocol.historyFilter) savedInstanceState.getSerializable(BUNDLE_FRIENDS_FILTER);
            if(savedInstanceState.containsKey(BUNDLE_FRIENDS_TOKEN))
                m_token = savedInstanceState.getString(BUNDLE_FRIENDS_TOKEN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onInitAdapter() {

    }

    @Override
    protected View onInitGui(LayoutInflater inflater) {
        View v = super.onInitGui(inflater);
        setListClickable(true);
        return v;
    }

    @Override
    protected View setNonScrollableHeaderView() {
        return null;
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
    protected boolean isScrollSwipeEnabled() {
        return true;
    }

    @Override
    protected void onCreateContextMenuExplicit(ContextMenu menu, Map<String, Object> item) {

    }

    @Override
    protected boolean adapterSetViewValue(View view, Object data, String textRepresentation) {

        return false;
    }

    /**
     * Runs once per sub-view id of a row. It reads all of the item's values every time but fills
     * only the view that matches id.
     */
    @Override
    protected boolean adapterOnBindView(View view, Object data, Map<String,Object> item, int id, int i, int listItemNum) {
        dataContainer ptokenContainer=util.getShitFromMap(item,protocol.key.PTOKEN.str,null);
        Bitmap bmpUser= (Bitmap) ptokenContainer.getData();
        String nn = util.getShitFromMap(item,protocol.key.NN.str,null);
        String loc = util.getShitFromMap(item,protocol.key.R.str,null);
        int pt = util.getShitFromMap(item,protocol.key.PT.str,0);
        imageViewLoadable imageLoadable = null;
        if(view instanceof imageViewLoadable) {
            imageLoadable = (imageViewLoadable) view;
        }
        TextView textView = null;
        if(view instanceof TextView) {
            textView = (TextView) view;
        }
        switch(id) {
            case R.id.viewFriendsIVLeft:
                // The unknown-user image is set first, so a reused view never keeps showing the
                // previous row's icon while this row's icon is missing or still loading.
                imageLoadable.setImageBitmap(sharedStuff.getUnknownUserBmp());
                if(bmpUser!=null){
                    imageLoadable.setImageBitmap(bmpUser);
                }
                else if(ptokenContainer!=null && !ptokenContainer.isLocked() && ptokenContainer.getKey1()!=null) {
                    // request the user's icon once; the container stays locked until it arrives
                    protocol.getIconFromPtoken(new controller.pakdep(m_act),(JSONObject) ptokenContainer.getKey1(),getHdr(), R.drawable.gdiconmask2x, true,ptokenContainer);
                    ptokenContainer.lock();
                }
                break;
            case R.id.viewFriendsName:
                textView.setText(util.isStrNotEmpty(nn)?nn:"");
                break;
            case R.id.viewFriendsLocation:
                textView.setText(util.isStrNotEmpty(loc)?loc:"");
                break;
            case R.id.viewFriendsTVKaypuk:
                // A missing pt was stored as 0 when the row was built, so 0 is shown instead of an
                // empty text.
                textView.setText(String.valueOf(pt));
                break;
            default:break;
        }
        return false;
    }

    @Override
    protected void adapterOnAfterGetView(int i, View view, adapterLoadOnDemand.viewHolder holder, ViewGroup viewGroup) {

    }

    @Override
    protected void adapterSetImageViewValue(ImageView view, Object imgObj) {

    }

    @Override
    protected void adapterOnSubViewCreated(View view, int id) {
        // Applies the mask once, when the view is created; the same drawable is passed to
        // getIconFromPtoken and imageLoaderJson.
        switch (view.getId()) {
            case R.id.viewFriendsIVLeft:
            {
                imageViewLoadable imageLoadable=(imageViewLoadable) view;
                imageLoadable.setBitmapMask(R.drawable.gdiconmask2x);
            }
            default: break;
        }
    }


    @Override
    protected void doGetExplicit() {
        // The state stays PENDING until onRequestCompleted sets SUCCESS or EMPTY_RESULT.
        setProgressState(progressState.PENDING);
        // The adapter derives the offset from the BDATE values that onRequestCompleted stores.
        // Rows whose "c/$date" was 0 or missing carry no BDATE.
        long offdate = getAdapter().getIncOffsetDate(protocol.key.BDATE.str);
        logger.d(String.format("OFFDATE: %d",offdate),true);
        protocol.getHistory(getHdr(), new controller.pakdep(m_act), m_token, offdate, null, m_filter);
    }

    @Override
    protected void onStartRefreshing() {

    }

    @Override
    public void onSaveState(Bundle outState) {

    }

    @Override
    protected void onItemClick(AdapterView<?> adapterView, View view, Map<String, Object> item, int position, long id) {
        // If the entry had an empty ut, no UT key was stored, and fragmentUser receives null.
        String ut = util.getShitFromMap(item,protocol.key.UT.str,null);
        fragmentUser frag = new fragmentUser(ut);
        m_act.showFragment(frag);
    }

    @Override
    protected void onRequestCompleted(controller.pakkage pak) {
        JSONObject response = pak.getResponse();
        pak.getRequestJson();
        // Responses are routed by action; any action other than HISTORY_GET and ICON_GET is
        // ignored.
        if(protocol.isActionEqual(pak, protocol.actions.HISTORY_GET)) {
            if(protocol.isErrorCodeOk(pak)) {
                // If the fragment is no longer added, the page is dropped and the progress state
                // is left unchanged.
                if(!isAdded())
                    return;
                hideSwipeRefreshBar();
                // The new entries are appended to the adapter's current list, so pages pile up one
                // after another.
                boolean moredata = (boolean) util.getShitFromJsonObj(response,"moredata",Boolean.class,false);
                JSONArray history= (JSONArray) util.getShitFromJsonObj(response,"history",JSONArray.class,null);
                if(history!=null) {
                    int jsize = history.length();
                    List<Map<String,Object>> currentlist = getAdapter().getList();
                    for(int i=0;i<jsize;i++) {
                        Map<String,Object> map = new HashMap<>();
                        JSONObject json=history.optJSONObject(i);
                        if (json!=null) {
                            // Read for every entry, so an entry skipped by a null optJSONObject
                            // leaves no gap. For example, with 20 rows listed, the first valid
                            // entry of the page gets index 20 and the next valid one gets 21. The
                            // icon callback uses this index to find the row.
                            int index = currentlist.size();
                            String u2_ut= (String) util.getShitFromJsonObj(json,"u2_str/ut", String.class,null);
                            JSONObject u2_ptoken_json= (JSONObject) util.getShitFromJsonObj(json,"u2_str/ptoken", JSONObject.class,null);
                            dataContainer ptokenContainer=new dataContainer().setI(index).setKey0(protocol.key.PTOKEN.str).setKey1(u2_ptoken_json);
                            String u2_nn= (String) util.getShitFromJsonObj(json,"u2_str/nn", String.class,null);
                            String u2_r= (String) util.getShitFromJsonObj(json,"u2_str/loc/r", String.class,null);
                            int pt= (int) util.getShitFromJsonObj(json,"u2_str/pt", Integer.class,0);
                            long u2_bdate = util.getLongFromJsonObj(json,"c/$date",0l);
                            // Every map always gets PTOKEN and PT. NN, UT and R are added only
                            // when non-empty, and BDATE only when positive.
                            map.put(protocol.key.PTOKEN.str,ptokenContainer);
                            if(util.isStrNotEmpty(u2_nn))
                                map.put(protocol.key.NN.str,u2_nn);
                            if(util.isStrNotEmpty(u2_ut))
                                map.put(protocol.key.UT.str,u2_ut);
                            if(util.isStrNotEmpty(u2_r))
                                map.put(protocol.key.R.str,u2_r);
                            if(0l<u2_bdate)
                                map.put(protocol.key.BDATE.str,u2_bdate);
                            map.put(protocol.key.PT.str,pt);
                            currentlist.add(map);
                        }
                    }
                    getAdapter().setList(currentlist);
                    // moredata defaults to false when the response lacks it.
                    getAdapter().setMoredata(moredata);
                    getAdapter().notifyDataSetChanged();
                    setProgressState(progressState.SUCCESS);
                } else {
                    // A response without a "history" array sets EMPTY_RESULT, even when earlier
                    // pages are already listed.
                    setProgressState(progressState.EMPTY_RESULT,R.string.emptyList);
                }
            }
        } else
        if(protocol.isActionEqual(pak, protocol.actions.ICON_GET)){
            if(protocol.isErrorCodeOk(pak)) {
                // This is the same container that adapterOnBindView passed to getIconFromPtoken
                // and locked.
                final dataContainer ptokenContainer= (dataContainer) pak.getObj0();
                ptokenContainer.unlock();
                sharedStuff.iconStorage.icon icn = pak.getIcon();
                // Stores the bitmap in the container, so later binds show it without another
                // request. The on-screen view is updated only while the fragment is added and row
                // i is visible.
                interfaces.callback callBack = new interfaces.callback(){
                    @Override
                    public void call(Object obj) {
                        Bitmap bmp = (Bitmap) obj;
                        ptokenContainer.setData(bmp);
                        ptokenContainer.unlock();
                        if(!isAdded())
                            return;
                        int i = ptokenContainer.getI();
                        if(isViewVisible(i)) {
                            View viewFriendsIVLeft = getSubViewAt(i,R.id.viewFriendsIVLeft);
                            if(viewFriendsIVLeft!=null) {
                                ((imageViewLoadable)viewFriendsIVLeft).setImageBitmap(bmp);
                            }
                        }
                    }
                };
                // If the fragment is detached, the bitmap is dropped. The container was already
                // unlocked above and its data is still null, so a later bind requests the icon
                // again.
                if(isAdded()) {
                    if(icn!=null) {
                        callBack.call(icn.bmp);
                    } else {
                        // decode the icon from the response in the background
                        new util.imageLoaderJson(callBack,R.drawable.gdiconmask2x,getResources())
                                .executeAsyncTask(pak.getResponse());
                    }
                }
            }
        }
    }

    @Override
    protected void onRequestTimeout(controller.pakkage pak) {
        // Unlocking on a failed request lets the next bind of that row ask for the icon again; the
        // same holds for refused, error and cancelled requests below.
        unlockDataContainerInPak(pak);
    }

    @Override
    protected void onRequestRefused(controller.pakkage pak) {
        unlockDataContainerInPak(pak);
    }

    @Override
    protected void onError(controller.pakkage pak) {
        unlockDataContainerInPak(pak);
    }

    @Override
    protected void onCanceled(controller.pakkage pak) {
        unlockDataContainerInPak(pak);
    }
    @Override
    public void onResume(){
        super.onResume();
        // The title is set on every resume, so it is restored when the user returns from
        // fragmentUser.
        m_act.setAppTitle(R.string.titleFriends);
    }
}
