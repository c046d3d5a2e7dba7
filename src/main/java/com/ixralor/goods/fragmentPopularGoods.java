/*
 * Shows a three-column grid of the most scanned goods for a chosen week, month or year, and
 * numbers each cell by its place. doGetExplicit requests one chart page using m_filter and
 * m_offset. The HDR handler turns each HISTORY_GET reply into row maps appended to the adapter's
 * list, advancing m_place per row and m_offset per page. adapterOnBindView fills each cell from
 * its row map; when an icon bitmap is missing it sends an ICON_GET request, which HDR decodes and
 * pushes into the cell if that cell is still on screen. The action-bar spinner and pull-to-refresh
 * both reset offset and place before loading again.
 */
package com.ixralor.goods;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class fragmentPopularGoods extends fragmentList {

    /**
     * Row-map key for the 1-based place number that onCompleted assigns and tvPlace shows.
     */
    private final static String KEY_PLACE = "place";
    /**
     * Spinner index from 0 to 2, kept in step with m_filter and saved together with it.
     */
    private int m_position = 0;
    /**
     * Paging offset sent with each chart request; it grows by 60 after every successful page and
     * goes back to 0 on a filter change or refresh.
     */
    private int m_offset = 0;
    /**
     * Next place number to hand out; for example, after a first page of 60 rows numbered 1 to 60,
     * the next page starts at 61.
     */
    private int m_place = 1;
    /**
     * Chart period sent to the server; the spinner switches it among goodscan_week, goodscan_month
     * and goodscan_year.
     */
    private String m_filter = "goodscan_week";
    private final static String ICON_LIKE = "\uf164";
    private final static String ICON_DISLIKE = "\uf165";
    /**
     * Bundle keys for the only two values kept across recreation.
     */
    private final String BUNDLE_PGOODS_POSITION = "BUNDLE_PGOODS_POSITION";
    private final String BUNDLE_PGOODS_FILTER = "BUNDLE_PGOODS_FILTER";

    public fragmentPopularGoods() {
        // Each cell binds the five listed view ids, and the list is shown as a grid.
        super(AppGoods.analyticsScreenName.POPULARGOODS, null, R.layout.layout_goods_chart, null, new int[] { R.id.tvPlace, R.id.tvLikeIcon, R.id.tvLike, R.id.iv, R.id.tvName }, 2, viewtype.GRID);
    }

    @Override
    public void onResume() {
        // The title is set before super.onResume runs.
        m_act.setAppTitle(R.string.titlePGoods);
        super.onResume();
    }

    @Override
    protected void adapterOnSubViewCreated(View view, int viewType) {
        //empty
    }

    @Override
    protected void onInitAdapter() {
        // Installs a fresh HDR so the adapter has a handler before the first request goes out.
        setHDR();
    }

    @Override
    protected View onInitGui(LayoutInflater inflater) {
        // The casts below assume the base class built a GridView for viewtype.GRID; cells get
        // three stretched columns with 2dp gaps on a grey background.
        View V = super.onInitGui(inflater);
        setListClickable(true);
        ((GridView)m_listView).setNumColumns(3);
        ((GridView)m_listView).setVerticalSpacing(util.getDP(m_act, 2));
        ((GridView)m_listView).setHorizontalSpacing(util.getDP(m_act, 2));
        ((GridView)m_listView).setBackgroundColor(Color.parseColor("#e5e5e5"));
        ((GridView)m_listView).setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // Without this, onCreateOptionsMenu is not called and the period spinner never appears.
        setHasOptionsMenu(true);
        return V;
    }

    @Override
    public void onSaveState(Bundle outstate) {
        //empty
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Offset and place are not saved, so a recreated fragment starts paging from 0 with the
        // saved filter.
        outState.putString(BUNDLE_PGOODS_FILTER, m_filter);
        outState.putInt(BUNDLE_PGOODS_POSITION, m_position);
    }

    /**
     * Each key is read only when present, so a null or partial bundle leaves the week filter and
     * position 0 in place.
     */
    private void restoreState(Bundle restoreState) {
        if (restoreState != null) {
            if (restoreState.containsKey(BUNDLE_PGOODS_POSITION)) {
                m_position = restoreState.getInt(BUNDLE_PGOODS_POSITION);
            }
            if (restoreState.containsKey(BUNDLE_PGOODS_FILTER)) {
                m_filter = restoreState.getString(BUNDLE_PGOODS_FILTER);
            }
        }
    }

    @Override
    protected void onInitState(Bundle bundle) {
        restoreState(bundle);
    }

    @Override
    protected void onCreateContextMenuExplicit(ContextMenu menu, Map<String, Object> data) {

    }

    @Override
    protected void onItemClick(AdapterView<?> parent, View view, Map<String, Object> data, int position, long id) {
        // GT is stored only when non-empty, so a row without it passes the null default to
        // FragmentGoods.
        String gt = util.getShitFromMap(data, protocol.key.GT.str, null);
        m_act.showFragment(new FragmentGoods(gt));
    }

    @Override
    protected boolean isScrollSwipeEnabled() {
        return true;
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
    protected void adapterSetImageViewValue(ImageView image, Object data) {
    }

    @Override
    protected boolean adapterSetViewValue(View view, Object data, String textRepresentation) {
        return false;
    }

    @Override
    protected boolean adapterOnBindView(View view, Object data, Map<String, Object> mapRow, int dataByPosition, int viewId, int position) {
        Bitmap bmp = null;
        int like = 0;
        // The PTOKEN container holds the cached bitmap (getData) and, as getKey1, the ptoken JSON
        // needed to request it.
        fragmentList.dataContainer<Bitmap, String, JSONObject> icon = util.getShitFromMap(mapRow, protocol.key.PTOKEN.str, null);
        bmp = icon.getData();
        String name = util.getShitFromMap(mapRow, protocol.key.N.str, null);
        int gs = util.getShitFromMap(mapRow, protocol.key.PT.str, 0);
        // This method runs once per sub view, and the id picks the field; tv and iv are null when
        // the view is not of that type, and each case uses only the matching one.
        int id = view.getId();
        imageViewLoadable iv;
        if (view instanceof imageViewLoadable) {
            iv = (imageViewLoadable) view;
        } else {
            iv = null;
        }
        TextView tv;
        if (view instanceof TextView) {
            tv = (TextView) view;
        } else {
            tv = null;
        }
        // The number shown in tvLike is the row's pt score.
        like = (int) mapRow.get(protocol.key.PT.str);
        switch (id) {
            case R.id.tvPlace:
                tv.setText(String.valueOf(mapRow.get(KEY_PLACE)));
                break;
            case R.id.tvLikeIcon:
                // The icon glyph is text, so it only renders with the AWESOME font set.
                tv.setText(getString(R.string.icon_barcode));
                tv.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
                break;
            case R.id.tvName:
                tv.setText(name);
                break;
            case R.id.tvLike:
                tv.setText(String.valueOf(like));
                break;
            case R.id.iv:
                // A cached bitmap is shown, and the background is cleared so no loading colour
                // shows around it.
                if (bmp != null) {
                    iv.setImageBitmap(bmp);
                    iv.setBackground(null);
                } else {
                    iv.setImageBitmap(null);
                    // A loading colour fills the cell until a bitmap arrives.
                    iv.setBackgroundColor(getResources().getColor(R.color.iconLoading));
                    //if bitmap was not cached
                    if ((icon != null) && !icon.isLocked() && (icon.getKey1() != null)) {
                        icon.lock();
                        protocol.getIconFromPtoken(new controller.pakdep(m_act), (JSONObject) icon.getKey1(), getHdr(), 0, false, icon);
                        logger.i(String.format("LOADING NOT CACHED ICON"), true);
                    }

                    // Without ptoken JSON no icon can be fetched, so the no-photo bitmap replaces
                    // the loading colour.
                    if (icon.getKey1() == null) {
                        iv.setBackground(null);
                        iv.setImageBitmap(sharedStuff.getNoPhotoBmp());
                    }
                }
                break;
            default:
                break;
        }
        // Always returns false, whichever id was bound.
        return false;
    }

    @Override
    protected void adapterOnAfterGetView(int position, View V, adapterLoadOnDemand.viewHolder vh, ViewGroup parent) {
        // Sets the icon font again on every view built for tvLikeIcon, so recycled views keep the
        // glyph.
        int id = V.getId();
        switch (id) {
            case R.id.tvLikeIcon:
                ((TextView)V).setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // A new spinner is built on every menu creation and placed on the right of the action bar.
        Spinner spinner = new Spinner(m_act);
        String[] items = {getString(R.string.week), getString(R.string.month), getString(R.string.year)};
        SpinnerAdapter sa = new SpinnerAdapter(m_act, items);
        spinner.setAdapter(sa);
        // Preselects the restored position so the spinner matches m_filter.
        spinner.setSelection(m_position);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Each case acts only if the filter differs, so a selection equal to the current
                // filter, such as the preselected item, triggers no reload.
                boolean doChangeFilter = false;
                switch (position) {
                    case 0:
                        if (!m_filter.equals("goodscan_week")) {
                            m_filter = "goodscan_week";
                            doChangeFilter = true;
                        }
                        break;
                    case 1:
                        if (!m_filter.equals("goodscan_month")) {
                            m_filter = "goodscan_month";
                            doChangeFilter = true;
                        }
                        break;
                    case 2:
                        if (!m_filter.equals("goodscan_year")) {
                            m_filter = "goodscan_year";
                            doChangeFilter = true;
                        }
                        break;
                }
                if (doChangeFilter) {
                    //setHDR() is only called when the filter was changed
                    setHDR();
                    // The grid is emptied and redrawn, and offset and place restart at 0 and 1, so
                    // the new period's chart starts at place 1; m_position changes only here, so
                    // the saved state always matches the loaded filter.
                    getData().clear();
                    getAdapter().notifyDataSetChanged();
                    m_offset = 0;
                    m_place = 1;
                    m_position = position;
                    doGetExplicit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        m_act.setABRightView(spinner);
    }

    @Override
    protected void doGetExplicit() {
        logger.d(String.format("bindview: LIST LEN: %d", getAdapter().getList().size()), info.isDebug());
        // The pending state is set before the request; HDR later sets SUCCESS or EMPTY_RESULT.
        setProgressState(fragmentList.progressState.PENDING);
        // The reply goes to the handler returned by getHdr, so a page is handled by whichever HDR
        // the adapter holds at that time.
        protocol.getProductChart(getHdr(), new controller.pakdep(m_act), m_filter, m_offset);
    }

    private void setHDR() {
        // Replaces the adapter's handler with a new HDR instance.
        getAdapter().setHdr(new HDR());
    }

    @Override
    protected void onStartRefreshing() {
        // A refresh restarts paging and place numbering and installs a new handler; the list is
        // not cleared here.
        m_offset = 0;
        m_place = 1;
        setHDR();
    }

    /**
     * Handles both chart pages and icon loads; every outcome other than completion unlocks the
     * container carried by the pak, so its icon can be requested again.
     */
    private class HDR extends controller.pakhandler {
        @Override
        protected void onCanceled(controller.pakkage pak) {
            unlockDataContainerInPak(pak);
        }

        @Override
        protected void onCompleted(controller.pakkage pak) {
            JSONObject jo = pak.getResponse();
            JSONObject jreq = pak.getRequestJson();

            if (protocol.isActionEqual(pak, protocol.actions.HISTORY_GET)) {
                // Rows are added only when the error code is ok and the fragment is attached;
                // otherwise only the redraw below runs.
                if (protocol.isErrorCodeOk(pak) && (isAdded())) {
                    hideSwipeRefreshBar();
                    // If the reply has no moredata flag, it defaults to false, so no further page
                    // is offered.
                    boolean moredata = util.getShitFromJsonObj(jo, "moredata", Boolean.class, false);
                    JSONArray hst = util.getShitFromJsonObj(jo, "history", JSONArray.class, null);
                    if (hst != null) {
                        int hst_size = hst.length();
                        List<Map<String, Object>> list = getAdapter().getList();
                        logger.d(String.format("===== LIST BEFORE UPDATE ====="), info.isDebug());
                        // Debug dump of the row names already in the list before new rows are
                        // added.
                        int j = 0;
                        for (Map<String, Object> item : list) {
                            logger.d(String.format("#%d: %s", j++, item.get(protocol.key.N.str)), info.isDebug());
                        }
                        for (int i = 0; i < hst_size; i++) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            JSONObject jo_one = hst.optJSONObject(i);
                            if (jo_one != null) {
                                // Rows are appended, so i_index is the position this row will
                                // take; for example, with 60 rows present, the first new row gets
                                // index 60. setI stores it so the icon callback can find the row.
                                int i_index = list.size();
                                String gt = util.getShitFromJsonObj(jo_one, "g_str/gt", String.class, null);
                                fragmentList.dataContainer<Bitmap, String, JSONObject> ptoken = (dataContainer<Bitmap, String, JSONObject>) new dataContainer<Bitmap, String, JSONObject>().setKey1((JSONObject) util.getShitFromJsonObj(jo_one, "g_str/ptoken", JSONObject.class, null)).setI(i_index).setKey0(protocol.key.PTOKEN.str);
                                String N = util.getShitFromJsonObj(jo_one, "g_str/n", String.class, null);
                                int pt = util.getShitFromJsonObj(jo_one, "pt", Integer.class, 0);

                                map.put(protocol.key.PTOKEN.str, ptoken);
                                // Name and GT are stored only when non-empty, while pt falls back
                                // to 0.
                                if (util.isStrNotEmpty(N)) {
                                    map.put(protocol.key.N.str, N);
                                }
                                if (util.isStrNotEmpty(gt)) {
                                    map.put(protocol.key.GT.str, gt);
                                }
                                map.put(protocol.key.PT.str, pt);
                                // Places keep counting across pages, so page two continues from
                                // where page one stopped.
                                map.put(KEY_PLACE, m_place++);
                                list.add(map);
                            }
                        }
                        getAdapter().setList(list);
                        getAdapter().setMoredata(moredata);
                        // The offset grows by 60 per page, whatever the number of rows this page
                        // returned.
                        m_offset += 60;
                        setProgressState(fragmentList.progressState.SUCCESS);

                    } else {
                        // A reply without a history array shows the empty-list message instead.
                        setProgressState(fragmentList.progressState.EMPTY_RESULT, R.string.emptyList);
                    }
                }
                // Runs whether or not rows were added, so the grid is always redrawn after a chart
                // reply.
                getAdapter().notifyDataSetChanged();

            } else if (protocol.isActionEqual(pak, protocol.actions.ICON_GET)) {
                if (protocol.isErrorCodeOk(pak)) {
                    // The container that was locked in adapterOnBindView travels with the pak as
                    // obj0.
                    final dataContainer<Bitmap, String, JSONObject> ptoken = (dataContainer<Bitmap, String, JSONObject>) pak.getObj0();
                    ptoken.unlock();
                    interfaces.callback callback = new interfaces.callback() {
                        @Override
                        public void call(Object data) {
                            if (data != null) {
                                if (data instanceof Bitmap) {
                                    Bitmap bmp = (Bitmap) data;
                                    ptoken.setData(bmp);
                                    ptoken.unlock();
                                    if (isAdded()) {
                                        final int i = ptoken.getI();
                                        List<Map<String, Object>> rows = getAdapter().getList();
                                        // The bitmap is drawn only if index i is still in range,
                                        // that row still holds this same container (a filter
                                        // change may have refilled the list), and the row is
                                        // visible.
                                        if ((i < rows.size()) && (rows.get(i).get(protocol.key.PTOKEN.str) == ptoken) && isViewVisible(i)) {
                                            View view = getSubViewAt(i, R.id.iv);
                                            if (view != null) {
                                                imageViewLoadable iv = (imageViewLoadable) view;
                                                iv.setImageBitmap(bmp);
                                                iv.setBackground(null);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    };
                    if (isAdded()) {
                        // The reply is decoded asynchronously, and only while the fragment is
                        // attached.
                        new util.imageLoaderJson(callback, 0, getResources()).executeAsyncTask(pak.getResponse());
                    }
                } else {
                    // A failed icon reply unlocks the container so a later bind can retry.
                    unlockDataContainerInPak(pak);
                }
            }
        }

        /**
         * A timeout unlocks the container like the other non-completed outcomes.
         */
        @Override
        protected void onTimeout(controller.pakkage pak) {
            unlockDataContainerInPak(pak);
        }

        @Override
        protected void onError(controller.pakkage pak) {
            unlockDataContainerInPak(pak);
        }

        @Override
        protected void onRefused(controller.pakkage pak) {
            unlockDataContainerInPak(pak);
        }
    }

    /**
     * The base-class request callbacks below do nothing; all reply handling happens in HDR.
     */
    @Override
    protected void onError(controller.pakkage pak) {
        //empty
    }

    @Override
    protected void onRequestCompleted(controller.pakkage pak) {
        //empty
    }

    @Override
    protected void onRequestRefused(controller.pakkage pak) {
        //empty
    }

    @Override
    protected void onRequestTimeout(controller.pakkage pak) {
        //empty
    }

    @Override
    protected void onCanceled(controller.pakkage pak) {
        //empty
    }
}
