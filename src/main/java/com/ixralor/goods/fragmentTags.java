/*
 * Shows the detail screen for a manufacturer tag, a shop (CONTRA), or a shop that has no token yet
 * and exists only as JSON. getData and getContent send the main request with mainHandler. Filters
 * registered in onInitGui route header fields to views, and mainHandler.onCompleted dispatches
 * each finished package by its request or response action to fill goods, contacts, map, feedback
 * and photos. Photo and goods thumbnails are loaded lazily: each tile keeps its package as a tag,
 * and the package is queued when the tile becomes visible. Adding a photo goes camera or gallery,
 * then a temp file in m_photofile, then the editor activity, then upload, and the file is deleted
 * once the upload request completes.
 */
package com.ixralor.goods;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.buchandersenn.android_permission_manager.callbacks.OnPermissionGrantedCallback;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixralor.goods.controller.pakdep;
import com.ixralor.goods.controller.pakhandler;
import com.ixralor.goods.controller.pakkage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header views, root layout, load states and the swipe bar are inherited from fragmentShowcase.
 * m_shown_type chooses between the manufacturer layout, which has a goods list, and the shop
 * layout, which has a map, history, a venue link and a complaint row.
 */
public class fragmentTags extends fragmentShowcase implements interfaces.interfaceImageGetter {
    /**
     * States passed to setProgress: PENDING shows the swipe-refresh bar while a goods page loads,
     * and FINISHED hides it.
     */
    enum pBarState
    {
        PENDING,
        FINISHED,
    }
    /**
     * Kind of contact row a contactClickListener serves; each kind reads a different key from its
     * attrs map.
     */
    enum contType
    {
        MAIL,
        ADDRESS,
        PHONE,
        WEB,
    }
    /**
     * Click handler for one contact row. setContacts creates a separate attrs map for each row, so
     * each listener sees only its own value.
     */
    private class contactClickListener implements View.OnClickListener
    {
        contType type;
        Map<String, Object> attrs;
        public contactClickListener(contType type, Map<String, Object> attrs)
        {
            this.type = type;
            this.attrs = attrs;
        }
        @Override
        public void onClick(View v) {
            // MAIL reads "mail", PHONE reads "number", and ADDRESS and WEB read "name". An
            // exception while starting an intent, such as no app to handle it, ends in the
            // intent-error toast.
            switch (type)
            {
                case MAIL:
                    try {
                        String mail = (String) attrs.get("mail");
                        // Uri.fromParts builds a mailto URI from the raw address, and
                        // ACTION_SENDTO limits the chooser to apps that handle that scheme.
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO,
                                Uri.fromParts("mailto", mail, null));
                        startActivity(Intent.createChooser(emailIntent, getString(R.string.tagsMailSend)));
                    } catch (Exception e)
                    {
                        Toast.makeText(m_act, getString(R.string.tagsIntentError), Toast.LENGTH_LONG).show();
                    }
                    break;
                case ADDRESS:
                    showGoogleMap(attrs);
                    break;
                case PHONE:
                    // The number is opened only after the user confirms. ACTION_VIEW on a tel: URI
                    // shows the number in the dialer rather than placing the call.
                    AlertDialog.Builder builder = new AlertDialog.Builder(m_act);
                    builder.setMessage(getString(R.string.tagsCallThis))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.tagsYes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        String num = (String) attrs.get("number");
                                        Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + num));
                                        startActivity(callIntent);
                                    } catch (Exception e) {
                                        Toast.makeText(m_act, getString(R.string.tagsIntentError), Toast.LENGTH_LONG).show();
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.tagsINo), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    break;
                case WEB:
                    try {
                        String url = (String) attrs.get("name");
                        Intent webIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                        startActivity(webIntent);
                    } catch (Exception e)
                    {
                        Toast.makeText(m_act, getString(R.string.tagsIntentError), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }

    /**
     * Keeps the inflater given by onInitGui so setRootView can inflate the slider layout;
     * onDataUpdate below requests the next page.
     */
    private class ExtendedVerticalLayout extends VerticalLayout {
        private LayoutInflater li;
        public ExtendedVerticalLayout(Context context, LayoutInflater i) {
            super(context);
            li = i;
        }

        @Override
        public View setRootView() {
            final LayoutInflater inflater = li;
            // Inflated without a parent, so the view is not attached here and the layout's root
            // layout parameters are not applied.
            return inflater.inflate(R.layout.layout_vertical_slider,null);
        }
        @Override
        public void onDataUpdate() {
            // The next page starts at the layout's current offset (the goods loaded so far), and
            // is requested only while the last response said more goods exist.
            if (m_moredata)
                updateGoodsArray(v_layout_offset);
        }
    }
    /**
     * Created in onInitGui only for shops and null for manufacturers, which is why the lifecycle
     * forwards check it.
     */
    private ExtMapView m_mapView;
    /**
     * Set once the async map is ready; updateMap uses it to move the camera for later coordinates.
     */
    GoogleMap map;
    CameraUpdate cameraUpdate;



    /**
     * Slash-separated paths into the response JSON. The same String objects are registered as
     * filter keys in onInitGui and compared by reference in mainHandler.onJSONKeyFound.
     */
    private static final String JSON_TAGGET_PTOKENID = "header/ptoken";
    private static final String JSON_TAGGET_NAME = "header/name";
    private static final String JSON_TAGGET_EAN = "header/e";
    private static final String JSON_TAGGET_RATE = "rate";
    private static final String JSON_TAGGET_FEEDBACK_CNT = "feedback/fb_cnt";
    /**
     * Load-state id for the goods list, registered with addLoadState in onInitGui next to the main
     * and photo states.
     */
    protected static final String   LOAD_STATE_GOODS        = "load_state_goods";


    /**
     * Bundle keys written by onSaveInstanceState and read back in onInitState.
     */
    private final String BUNDLE_TAGS_TOKEN = "BUNDLE_TAGS_TOKEN";
    private final String BUNDLE_TAGS_TYPE = "BUNDLE_TAGS_TYPE";
    private final String BUNDLE_TAGS_JSON = "BUNDLE_TAGS_JSON";
    private final String BUNDLE_TAGS_PHOTOFILE = "BUNDLE_PHOTOFILE";
	/**
	 * Token sent with getTag, getTagContra and getTagsGoods. It is kept alongside m_token, and
	 * both are replaced together when a new shop receives its token.
	 */
	String tagToken;
    /**
     * Number of goods already loaded. getData resets it to 0, setGoods advances it after each
     * page, and getContent sends it with the main request.
     */
    private int m_offset = 0;
    protected JSONArray m_photos = null;
    /**
     * Photo token array from the last response, handed to FragmentPhoto so the viewer pages
     * through the same photos.
     */
    private JSONArray m_photosJson = null;



    private complexView m_goodsHeader, m_photosHeader, m_photosAddBut, m_feedbackButAdd, m_feedbacks,m_feedbackHeader,m_feedbackTop;
    private LinearLayout m_contactsRoot;
    private complexView m_contactsHeader;
    /**
     * Each listener is created once per fragment and shared by all tiles; it finds the clicked or
     * shown item through view tags, not through captured state.
     */
    private photoClickListener m_listenerPhotoClick = new photoClickListener();
    private photosViewVisibilityListener m_viewVisListener = new photosViewVisibilityListener();
    private goodsViewVisibilityListener m_goodsVisListener = new goodsViewVisibilityListener();
    private photoAddListener m_listenerPhotoAdd = new photoAddListener();
    private horizontalScrollView m_photosRoot;
    private VerticalLayout m_goodsRoot;
    /**
     * Handler for the main, icon, upload, complaint and feedback packages. It is also passed to
     * fragmentCommentAppend and returned by getHDR.
     */
    mainHandler m_hdrMain = new mainHandler(m_act);
    /**
     * Language code read once at construction and sent with every content request.
     */
    private String m_lang = AppGoods.getLang();
    ListView m_listView = null;
    LayoutInflater inflater = null;

    /**
     * Current temporary image for an upload. createImageFile sets it, the editor's output replaces
     * it, it is saved across instance state, and it is deleted when the upload request completes.
     */
    private File m_photofile;
    /**
     * Constructor with no arguments; onInitState restores type, token and shop JSON from the saved
     * bundle.
     */
    public fragmentTags()
    {
        super(headerAlign.RIGHT);
    }
    /**
     * Opens an existing tag. A null type keeps the PROIZ default, and setParams follows so
     * m_action matches the type.
     */
    public fragmentTags(String token, protocol.attrType type)
    {
        super(headerAlign.RIGHT);
        tagToken = token;
        setToken(token);
        if (type != null)
            m_shown_type = type;
        setParams();
    }

    /**
     * Opens a shop that has no token yet. getContent sends shopJSON through protocol.setNewShop,
     * and a contratoken in the response later turns this into a normal shop screen.
     */
    public fragmentTags(JSONObject shopJSON)
    {
        super(headerAlign.RIGHT);
        m_shown_type = protocol.attrType.CONTRA;
        this.shopJSON = shopJSON;
        setParams();
    }

    /**
     * setParams runs again because the restored type decides m_action and m_action_int; without it
     * a restored shop would keep the PROIZ_GET defaults.
     */
    @Override
    protected void onInitState(Bundle savedInstanceState) {
        super.onInitState(savedInstanceState);
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey(BUNDLE_TAGS_TOKEN))
            {
                m_token = savedInstanceState.getString(BUNDLE_TAGS_TOKEN);
                setToken(m_token);
                tagToken = m_token;
            }

            if (savedInstanceState.containsKey(BUNDLE_TAGS_TYPE))
                m_shown_type = (protocol.attrType) savedInstanceState.getSerializable(BUNDLE_TAGS_TYPE);

            // The path survives re-creation, so a camera or editor result that returns after the
            // fragment was rebuilt still finds the file it wrote.
            if (savedInstanceState.containsKey(BUNDLE_TAGS_PHOTOFILE))
                m_photofile = new File(savedInstanceState.getString(BUNDLE_TAGS_PHOTOFILE));

            if (savedInstanceState.containsKey(BUNDLE_TAGS_JSON))
            {
                try {
                    // A malformed string throws, the stack trace is printed, and shopJSON keeps
                    // its previous value.
                    shopJSON = new JSONObject(savedInstanceState.getString(BUNDLE_TAGS_JSON));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            setParams();
        }
    }

    @Override
    public void onSaveState(Bundle outState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The token is written even when null; the other values are written only when present.
        outState.putString(BUNDLE_TAGS_TOKEN, tagToken);

        if (m_shown_type != null)
            outState.putSerializable(BUNDLE_TAGS_TYPE, m_shown_type);

        if (shopJSON != null)
            outState.putString(BUNDLE_TAGS_JSON, shopJSON.toString());

        if (m_photofile != null)
            outState.putString(BUNDLE_TAGS_PHOTOFILE, m_photofile.getAbsolutePath());
    }

    /**
     * Map lifecycle calls are forwarded only after addMapView has created the map, that is, once
     * mapOnUpdate is false.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (m_shown_type == protocol.attrType.CONTRA)
            m_act.setAppTitle(R.string.titleShops);
        if (m_mapView != null && !mapOnUpdate)
            m_mapView.onResume();
    }

    @Override
    public void onPause() {
        if (m_mapView != null && !mapOnUpdate)
            m_mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (m_mapView != null && !mapOnUpdate)
            m_mapView.onDestroy();
        super.onDestroy();
    }

    /**
     * CONTRA gives 15 and CONTRA_GET; any other type gives 14 and PROIZ_GET. m_action.str filters
     * header values and identifies the main response, and m_action_int goes to the comment
     * fragments.
     */
    private void setParams()
    {
        switch (m_shown_type)
        {
            case CONTRA: m_action_int = 15; m_action = protocol.actions.CONTRA_GET; break;
            default: m_action_int = 14; m_action = protocol.actions.PROIZ_GET; break;
        }
    }

    /**
     * For source 1, util.passToAviary receives the current photo file's path, and the path it
     * returns becomes the new photo file. Other sources are ignored.
     */
    @Override
    public void onImagePathReceived(String path, int source) {
        if (source == 1) {
            String filep = m_photofile.getAbsolutePath();
            m_photofile = new File(util.passToAviary(this, filep));
        }
    }

    /**
     * The switch below overwrites the GOOD type. Like and dislike buttons are added first. For a
     * shop still being created, clicks stay disabled until the main response enables them.
     */
    @Override
    protected void onButtonBarCreated(View v) {
        m_buttonBar.setType(protocol.type.GOOD);
        m_buttonBar.addButton(buttonBar.buttonType.LIKE);
        m_buttonBar.addButton(buttonBar.buttonType.DISLIKE);
        m_buttonBar.setToken(m_token);
        switch (m_shown_type)
        {
            case CONTRA: m_buttonBar.setType(protocol.type.CONTRA); break;
            default: m_buttonBar.setType(protocol.type.ATTRLIST); break;
        }
        if (shopJSON!= null)
            m_buttonBar.setDisableClicks(true);
    }
    /**
     * Returns the same mainHandler instance this fragment sends its main, icon, upload and
     * complaint requests with.
     */
    public pakhandler getHDR()
    {
        return m_hdrMain;
    }
    /**
     * Fills the single feedback preview row. The user's own review comes first, then the top
     * review, then a friend's; the row is hidden when none of the three exists.
     */
    private void updateFeedbacks(JSONObject json_head)
    {
        JSONObject top_feedback;
        JSONObject my_feedback;
        JSONObject fr_feedback;
        boolean hasMyReview = false;

        top_feedback = (JSONObject)util.getShitFromJsonObj(json_head, "feedback/topfb", JSONObject.class, null);
        my_feedback = (JSONObject)util.getShitFromJsonObj(json_head, "feedback/myfb", JSONObject.class, null);
        fr_feedback = (JSONObject) util.getShitFromJsonObj(json_head, "feedback/friendfb", JSONObject.class, null);
        if (my_feedback != null)
            hasMyReview = true;
        if (top_feedback == null && my_feedback == null && fr_feedback == null)
            m_feedbackTop.setVisibility(View.GONE);
        else {
            TextView v = (TextView) m_feedbackTop.findViewById(R.id.tvtest);
            m_feedbackTop.setVisibility(View.VISIBLE);
            String author = null;
            // Without an own review, the author is the top review's nickname, or the friend label
            // filled with the friend's nickname when only a friend review exists.
            if (!hasMyReview)
                if (top_feedback != null)
                    author = (String)util.getShitFromJsonObj(top_feedback, "u_str/nn", String.class,  null);
                else
                    author = String.format(getString(R.string.fragGoodsFriend),(String)util.getShitFromJsonObj(fr_feedback, "u_str/nn", String.class, null));

            // The second %s is inserted literally, so the template keeps a placeholder. With
            // author "nick" it becomes "<b>nick:</b> %s", which util.setCommentForTextView
            // receives together with the chosen review.
            String UserName = String.format("<b>%s:</b> %s", hasMyReview? getString(R.string.You):author, "%s");
            if (my_feedback != null)
                util.setCommentForTextView(my_feedback, v, UserName);
            else if (top_feedback != null)
                util.setCommentForTextView(top_feedback, v, UserName);
            else if (fr_feedback != null)
                util.setCommentForTextView(fr_feedback, v, UserName);

        }
    }
    /**
     * m_act must be an ActivityShowcase; a failed cast is rethrown with a message naming the
     * activity. The layout inflater is taken here for later use.
     */
    @Override
    public void onAttach(Activity act)
    {
        super.onAttach(act);
        try {
            m_act = (ActivityShowcase) act;
            inflater = m_act.getLayoutInflater();
        } catch (ClassCastException e) {
            throw new ClassCastException(act.toString()
                    + " must be a FragmentActivity!");
        }


    }
    /**
     * Because m_act is cleared here, the handlers check m_act and isAdded before touching views
     * when a response arrives late.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        m_act = null;
    }


    /**
     * The feedback row opens the comment list and the add button opens the append screen. Both
     * pass m_action_int, which separates shop and manufacturer comments.
     */
    private commentClickListener m_listenerComments = new commentClickListener();
    private commentAddClickListener m_listenerFeedbackAdd = new commentAddClickListener();
    class commentClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            fragmentComments comments = new fragmentComments(m_token, false, Integer.valueOf(m_action_int));
            m_act.showFragment(comments);
        }
    }
    class commentAddClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            fragmentCommentAppend appendFra = new fragmentCommentAppend(m_token, false, null, null, m_hdrMain, Integer.valueOf(m_action_int));
            m_act.showFragment(appendFra);
        }
    }
    /**
     * Rebuilds the photo strip from a token array. Each token becomes a thumbnail package stored
     * on its tile, photosViewVisibilityListener queues that package when the tile becomes visible,
     * and hdl writes the decoded bitmap back into the tile.
     */
    protected void setPhotos(final JSONArray photos)
    {
        m_photosJson = photos;
        m_photosRoot.clearAll();
        m_photosRoot.setListenVisibilityWhen(1);
        m_rootSV.setListenVisibilityWhen(1);
        pakhandler hdl = new pakhandler(m_act) {

            @Override
            public void onJSONKeyFound(
                    pakkage pak,
                    String key,
                    Object target_value,
                    Object obj_in_layout) {

                           }

            @Override
            public void onJSONKeyNotFound(pakkage pak, String key, Object source_value) {

            }

            @Override
            protected void onProgress(pakkage pak, int prog, int total) {

            }

            @Override
            protected void onSending(pakkage pak) {

            }

            // A tile changes only for a response with an OK error code that decodes to a bitmap;
            // otherwise it keeps its placeholder.
            @Override
            protected void onCompleted(pakkage pak) {
                final JSONObject json = pak.getResponse();
                if (protocol.isErrorCodeOk(json)) {
                    final boolean use_scrollview = false;
                    final Bitmap bitmap = util.getBitmapFromJson(json, use_scrollview);
                    if (bitmap != null) {
                        // The package is the tile's tag, so it identifies which tile a response
                        // belongs to even when several load at once.
                        m_photosRoot.setValueByTag(pak, bitmap, ImageView.class, 0);

                        /*removing black background*/
                        final Object tag_view = util.getViewByClassAndTag(m_photosRoot, complexView.class, pak, 0);
                        if (tag_view != null) {
                            final complexView cmplx_item = (complexView) tag_view;
                            cmplx_item.setBackgroundResource(0, ImageView.class, 0);
                        }
                    }
                }
            }


            @Override
            protected void onTimeout(pakkage pak) {
            }


            @Override
            protected void onRefused(pakkage pak) {
            }




        };



        protocol.getPhotosThumbnails photosThumbnails = new protocol.getPhotosThumbnails(m_referrer);



        // addViews gets portions of 5 starting at offset 0. The same 5 is passed as the count to
        // wait for before deciding whether more are needed.
        int portion_size = 5;
        int photos_offset = 0;
        m_photosRoot.addViews(
                photosThumbnails.method(
                        photos,
                        hdl),

                m_listenerPhotoClick,//listener
                portion_size,//portion size to load
                photos_offset,//offset
                portion_size,//wait 4 portion loaded to choose if more is needed
                0);

    }

    @Override
    public void onImageError(String fname, int source) {

    }
    /**
     * Sends the main request. For a shop with a pending shopJSON it sends setNewShop; otherwise it
     * sends the tag token, language, current goods offset and referrer. Responses arrive at
     * mainHandler.
     */
    private void getContent()
    {

        // An EMPTY tag makes a header click open the add-photo menu; see HeaderPhotoClick.
        m_ivheader.setTag(FragmentGoods.headerPhotoTag.EMPTY);
        switch (m_shown_type)
        {
            case CONTRA:
                if (shopJSON == null)
                    protocol.getTagContra(new pakdep(this), tagToken, m_hdrMain, m_lang, m_offset, getReferrer());
                else
                    protocol.setNewShop(m_hdrMain,shopJSON);
                break;

            default:
                protocol.getTag(new pakdep(this), tagToken, m_hdrMain, m_lang, m_offset, getReferrer());
            break;
        }

    }
    /**
     * Shows the empty-photo icon, uses the shop background for shops, and wires the header click.
     */
    private void setHeaderUI()
    {

        m_ivheader.setImageBitmap(sharedStuff.getEmptyPhotoIcon());

        if (m_shown_type == protocol.attrType.CONTRA)
        {
            m_ivheaderbkgrnd.setImageBitmap(sharedStuff.getShopIconBG());
        }
        m_ivheader.setTag(FragmentGoods.headerPhotoTag.EMPTY);
        m_ivheader.setOnClickListener(m_HeaderPhotoClick);
    }
    private void setContraHeaderAllign()
    {
        if (m_shown_type == protocol.attrType.CONTRA)
            setHeaderAlign(headerAlign.RIGHT);
    }
    /**
     * Shows or hides the feedback, photo and (for shops) history controls together. They are
     * hidden while a shop has no token and shown once it gets one.
     */
    private void setControlsVisibilityState(int vis)
    {
        m_feedbackButAdd.setVisibility(vis);
        m_feedbackHeader.setVisibility(vis);
        if (m_shown_type == protocol.attrType.CONTRA)
        {
            m_shop_history.setVisibility(vis);
            m_shop_history_header.setVisibility(vis);
        }
        m_photosAddBut.setVisibility(vis);
        m_photosHeader.setVisibility(vis);
        m_photosRoot.setVisibility(vis);
    }
    /**
     * Builds the body below the header in screen order: feedback, map (shops only), contacts,
     * photos, then goods for manufacturers or history, venue link and complaint rows for shops.
     * Views are built only while attached; load states, full-screen mode and the shopJSON hiding
     * run in every case.
     */
    @Override
    protected View onInitGui(LayoutInflater v_inflater) {
        View res = super.onInitGui(v_inflater);
        if( isAdded() )
        {
            setHeaderUI();
            setContraHeaderAllign();
            /*обработчик для заголовка*/

            m_hdrMain.addListener(new pakhandler.filter(JSON_TAGGET_PTOKENID, new String[]{"action"}, new String[]{m_action.str}),/*arg3*/  m_ivheader);
            // Each filter matches a JSON path in responses whose "action" equals m_action.str and
            // hands the value and the bound view to mainHandler.onJSONKeyFound. This is how
            // ptoken, name and EAN reach the header. The rate filter binds no view because
            // onJSONKeyFound passes the rate to the button bar.
            m_hdrMain.addListener(new pakhandler.filter(JSON_TAGGET_NAME, new String[]{"action"}, new String[]{m_action.str}),/*arg3*/  m_tvheadertv1);
            m_hdrMain.addListener(new pakhandler.filter(JSON_TAGGET_EAN, new String[]{"action"}, new String[]{m_action.str}),/*arg3*/  m_tvheadertv3);
            m_hdrMain.addListener(new pakhandler.filter(JSON_TAGGET_RATE, new String[]{protocol.key.ACTION.str}, new String[]{m_action.str}),/*arg3*/  null);


            /*обработчик для заголовка*/
            /*обработчик отзывов*/
            m_feedbackHeader = new complexView(m_act,R.layout.list_header,16);
            m_feedbackHeader.setValue(R.string.tagsReviews, 0);
            m_root.addView(m_feedbackHeader);

            // The count row stays hidden until the feedback-count filter fires; slot 1 then shows
            // the count.
            m_feedbacks = new complexView(m_act, R.layout.list_item_with_count,4);
            m_feedbacks.setTag("FEEDBACKS");
            m_feedbacks.setValue(R.string.tagsReviewsSmall, 0);
            m_feedbacks.setValue("0", 1);
            m_feedbacks.setVisibility(View.GONE);
            m_hdrMain.addListener(new pakhandler.filter(JSON_TAGGET_FEEDBACK_CNT, new String[]{"action"}, new String[]{m_action.str}), m_feedbacks);
            m_feedbacks.setOnClickListener(m_listenerComments);

            m_root.addView(m_feedbacks);

            m_feedbackTop = new complexView(m_act,R.layout.list_item,4);
            m_feedbackTop.setVisibility(View.GONE);
            m_feedbackTop.setTag("FEEDBACKTOP");
            m_root.addView(m_feedbackTop);

            m_feedbackButAdd = new complexView(m_act, R.layout.list_button,8);
            m_feedbackButAdd.setTag("FEEDBACK_BUT_ADD");
            m_feedbackButAdd.setValue(R.string.tagsAddReview, 0);
            m_feedbackButAdd.setOnClickListener(m_listenerFeedbackAdd);

            m_root.addView(m_feedbackButAdd);

            // Map, directions button and separator are added hidden, and addMapView shows them
            // once coordinates arrive.
            if (m_shown_type == protocol.attrType.CONTRA)
            {
                m_mapSeparator = new complexView(m_act,R.layout.list_header,16);
                m_root.addView(m_mapSeparator);

                m_mapView = new ExtMapView(m_act);

                // Full width and a fixed height of 300 pixels.
                m_mapView.setLayoutParams(new android.view.ViewGroup.LayoutParams( android.view.ViewGroup.LayoutParams.MATCH_PARENT, 300));
                m_root.addView(m_mapView);

                m_mapFindWay = new complexView(m_act, R.layout.list_button,8);
                m_mapFindWay.setValue(R.string.tagsFindWay, 0);
                // Directions use the coordinates stored by setMap and the name from the header
                // filter, not the contact address.
                m_mapFindWay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String,Object> attrs = new HashMap<String,Object>();
                        attrs.put("latitude", m_lat);
                        attrs.put("longitude", m_lon);
                        attrs.put("name", m_tagName);
                        showGoogleMap(attrs);
                    }
                });
                m_root.addView(m_mapFindWay);

                m_mapView.setVisibility(View.GONE);
                m_mapFindWay.setVisibility(View.GONE);
                m_mapSeparator.setVisibility(View.GONE);
            }

            // Contacts header and container start hidden; setContacts fills and shows them.
            m_contactsHeader = new complexView(m_act,R.layout.list_header,16);
            m_contactsHeader.setValue(R.string.tagsContacts, 0);
            m_contactsHeader.setVisibility(View.GONE);
            m_root.addView(m_contactsHeader);
            m_contactsRoot = new LinearLayout(m_act);
            m_contactsRoot.setOrientation(LinearLayout.VERTICAL);
            m_contactsRoot.setVisibility(View.GONE);
            m_root.addView(m_contactsRoot);

            /*add photos bar*/
            m_photosHeader = new complexView(m_act, R.layout.list_header,16);
            m_photosHeader.setValue(R.string.tagsPhotos, 0);
            m_root.addView(m_photosHeader);


            // The photo strip comes from layout_photo_slider. complexItemFactory builds its tiles,
            // and m_viewVisListener is told when they become visible.
            m_photosRoot = (horizontalScrollView) v_inflater.inflate(R.layout.layout_photo_slider, null);
            m_photosRoot.setGuiFactory(new guiFactory.complexItemFactory());
            m_photosRoot.setViewVisibilityListener(m_viewVisListener);



            m_photosAddBut = new complexView(m_act, R.layout.list_button,8);
            m_photosAddBut.setTag("PHOTOS_BUT_ADD");
            m_photosAddBut.setOnClickListener(m_listenerPhotoAdd);
            m_photosAddBut.setValue(R.string.tagsAddPhoto, 0);
            m_photosAddBut.setClickable(true);
            // Registered so openContextMenu on this button, called from the button itself or from
            // the empty header photo, shows the camera and gallery menu.
            registerForContextMenu(m_photosAddBut);

            m_rootSV.addViewVisibilityListener(m_photosRoot.getListener(), m_photosRoot);

            m_root.addView(m_photosRoot);
            m_root.addView(m_photosAddBut);



            if (m_shown_type != protocol.attrType.CONTRA)
            {
                /*add goods bar*/
                m_goodsHeader = new complexView(m_act, R.layout.list_header,16);
                m_goodsHeader.setValue(R.string.tagsGoods, 0);
                m_goodsHeader.setVisibility(View.GONE);

                m_root.addView(m_goodsHeader);

                // Goods list for manufacturers only. For shops m_goodsRoot stays null, which
                // getData and the main response check.
                m_goodsRoot = new ExtendedVerticalLayout(m_act, v_inflater);
                m_goodsRoot.setVisibility(View.GONE);
                m_goodsRoot.setOrientation(LinearLayout.VERTICAL);
                m_goodsRoot.setGuiFactory(new guiFactory.complexItemFactory());
                m_goodsRoot.setViewVisibilityListener(m_goodsVisListener);
                m_goodsRoot.setRootSV(m_rootSV);


                m_goodsRoot.setListenVisibilityWhen(1);
                m_rootSV.setListenVisibilityWhen(1);
                m_rootSV.addViewVisibilityListener(m_goodsRoot.getListener(), m_goodsRoot);
                m_root.addView(m_goodsRoot);

            }else
            {//ContraAgent-specific fields

                m_shop_history_header = (complexView)new complexView(m_act, R.layout.list_header, 16);
                m_root.addView(m_shop_history_header);

                m_shop_history = (complexView)new complexView(m_act, R.layout.list_item_with_text_arrow, 4);
                m_shop_history.setValue(R.string.tagsSopHist, 0);
                m_shop_history.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragmentHistory_rv historyFragment = new fragmentHistory_rv(AppGoods.analyticsScreenName.HISTORY_ALL, m_token, protocol.key.CONTRA);
                        m_act.showFragment(historyFragment);
                    }
                });
                m_root.addView(m_shop_history);
                m_shop_history.setVisibility(View.GONE);
                m_shop_history_header.setVisibility(View.GONE);

                m_showInFoursquare_header = (complexView)new complexView(m_act, R.layout.list_header);
                m_root.addView(m_showInFoursquare_header);

                m_showInFoursquare = (complexView)new complexView(m_act, R.layout.list_item_with_text_arrow);
                m_showInFoursquare.setValue(R.string.foursqShowIn, 0);
                // The integer tag is the resource id R.string.foursqShowIn, which
                // FoursquareClickListener switches on.
                m_showInFoursquare.setTag(R.string.foursqShowIn);
                m_showInFoursquare.setOnClickListener(m_foursquareClickListener);
                m_root.addView(m_showInFoursquare);

                // separator
                View hi = new complexView(m_act,R.layout.list_header,16);
                m_root.addView(hi);

                m_complain = (complexView)new complexView(m_act, R.layout.list_item_with_text_arrow);
                m_complain.setValue(R.string.complain, 0);
                // The R.string.complain tag doubles as the context-menu group id for complaint
                // reasons, so onContextItemSelected can tell them apart from the photo menu items
                // in group 0.
                m_complain.setTag(R.string.complain);
                registerForContextMenu(m_complain);
                m_complain.setOnClickListener(m_foursquareClickListener);
                m_root.addView(m_complain);

                // separator
                hi = new complexView(m_act,R.layout.list_header,16);
                m_root.addView(hi);

            }
        }

        // "load_state_main" is the state driven by getData, mainHandler and onLoadState.
        addLoadState("load_state_main");
        addLoadState("load_state_photo");
        addLoadState(LOAD_STATE_GOODS);

        setFullScreenMode();

        // A shop without a token hides feedback, photo and history controls until the main
        // response gives it one.
        if (shopJSON != null)
            setControlsVisibilityState(View.GONE);
        return res;
    }

    /**
     * Full reload: clears photos and, for manufacturers, the goods list and offset; marks the main
     * state LOADING; and sends the main request. Returns false.
     */
    @Override
    protected boolean getData() {
        m_photosRoot.clearAll();
        if(m_goodsRoot  != null)
        {
            m_goodsHeader.setVisibility(View.GONE);
            m_goodsRoot.setJSONArray(null);
            m_goodsRoot.clearAll();
            m_offset = 0;
        }
        clearViews();
        /*set main load state to pending*/
        setLoadState("load_state_main", loadState.LOADING);
        getContent();


        return false;
    }
    protected void clearViews()
    {
    }
    /**
     * Requests one goods page starting at offset. The swipe bar stays up until onJSONKeyFound or
     * setGoods reports FINISHED.
     */
    public void updateGoodsArray(int offset)
    {
        protocol.getTagsGoods(new pakdep(this), tagToken, m_hdrMain, m_lang, offset);
        setProgress(pBarState.PENDING);
    }
    /**
     * Returns early when detached, since the swipe bar belongs to the fragment's views.
     */
    private void setProgress(pBarState state)
    {
        if(!isAdded())
            return;

        switch (state) {
            case PENDING:
                showSwipeRefreshBar();
                break;
            case FINISHED:
                hideSwipeRefreshBar();
                break;

        }
    }
    @Override
    protected void clear() {

    }

    /**
     * Creates an empty "tt1…jpg" file with a unique suffix in the app's external Pictures
     * directory and records it as m_photofile. If getExternalFilesDir returns null, createTempFile
     * uses the default temp directory. A failure throws IOException.
     */
    private File createImageFile() throws IOException {
        String iname = "tt1";
        File storageDir = this.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(iname,  ".jpg",  storageDir);

        m_photofile = image.getAbsoluteFile();

        return image;
    }
    /**
     * Photo pipeline: the gallery (ID_SELECT_IMAGE) or the camera (ID_CAPTURE_IMAGE) yields a JPEG
     * in m_photofile; both then open activityImgEdit on that file, and its result
     * (ID_AVIARY_IMAGE) starts the upload. A result other than OK ends the pipeline at that step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

            switch (requestCode) {
                case info.ID_SELECT_IMAGE:
                    if (resultCode == Activity.RESULT_OK) {
                        Uri uri = data.getData();
                        // The previous temp file is deleted before a fresh one is made, so
                        // repeated picks do not leave files behind.
                        if (m_photofile != null) {
                            m_photofile.delete();
                        }
                        try {
                            m_photofile = createImageFile();
                        } catch (IOException ex) {
                            break;
                        }

                        // copy the picked image into m_photofile
                        try {
                            // Decoding and re-encoding as JPEG at quality 100 turns any decodable
                            // image into a local JPEG for the editor. A stream that does not
                            // decode throws here and stops the pipeline.
                            InputStream inStream = getContext().getContentResolver().openInputStream(uri);
                            Bitmap my_btmp = BitmapFactory.decodeStream(inStream);
                            inStream.close();
                            if (my_btmp == null)
                                throw new IOException("Picked file is not a decodable image");


                            OutputStream outFile = null;

                            outFile = new BufferedOutputStream(new FileOutputStream(m_photofile));
                            my_btmp.compress(Bitmap.CompressFormat.JPEG, 100, outFile);
                            outFile.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            break;
                        } catch (IOException e) {
                            e.printStackTrace();
                            break;
                        }

                        Intent editImage = new Intent(getActivity(), activityImgEdit.class);
                        final int requestCutImg = info.ID_AVIARY_IMAGE;
                        // Source and destination are the same path, so the editor writes over the
                        // copy.
                        editImage.putExtra("SRC_FILE", m_photofile.getAbsolutePath());
                        editImage.putExtra("DST_FILE", m_photofile.getAbsolutePath());
                        startActivityForResult(editImage, requestCutImg);
                    }
                    break;
                // The camera already wrote into m_photofile through the FileProvider URI given in
                // the menu, so only the editor step remains.
                case info.ID_CAPTURE_IMAGE:
                    if (resultCode == Activity.RESULT_OK) {
                        Intent editImage = new Intent(getActivity(), activityImgEdit.class);
                        final int requestCutImg = info.ID_AVIARY_IMAGE;
                        editImage.putExtra("SRC_FILE", m_photofile.getAbsolutePath());
                        editImage.putExtra("DST_FILE", m_photofile.getAbsolutePath());
                        startActivityForResult(editImage, requestCutImg);
                    }
                    break;

                case info.ID_AVIARY_IMAGE:
                    if (resultCode == Activity.RESULT_OK) {
                        // The editor's URI is converted to java.net.URI because new File(URI)
                        // takes a file: URI. The upload starts only when that file exists.
                        Uri imageUri = data.getData();
                        if (imageUri != null)
                        {
                            try {
                                URI uri = new URI(imageUri.toString());
                                if (uri != null)
                                {
                                    File outPutFile = new File(uri);
                                    if (outPutFile.exists())
                                    {
                                        m_photofile = outPutFile;
                                        sendPhotoFile();
                                    }
                                }
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
            }


    }
    /**
     * Uploads m_photofile for m_token as a shop or attribute-list photo, depending on the shown
     * type. The PHOTO_SENDCLOSE branch in onCompleted reports the result and deletes the file.
     */
    protected void sendPhotoFile()
    {
        switch (m_shown_type)
        {
            case CONTRA: protocol.sendPhoto(m_hdrMain, m_token, false, m_photofile.getAbsolutePath(), protocol.phototype.contra); break;
            default: protocol.sendPhoto(m_hdrMain, m_token, false, m_photofile.getAbsolutePath(), protocol.phototype.attrlist); break;
        }
    }
    /**
     * Two menus share this callback. The add-photo button lists R.array.addImage, item 0 for
     * camera and 1 for gallery, each with its own click listener. The complaint row lists
     * R.array.shopComplain with its tag as group id, and onContextItemSelected handles those
     * items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        m_act.getMenuInflater();
        if (v.equals(m_photosAddBut)) {
            String[] menuItems = getResources().getStringArray(R.array.addImage);
            for (int i = 0; i < menuItems.length; i++) {
                MenuItem it = menu.add(0, i, 0, util.getCustomMemuItem(menuItems[i], m_act));

                it.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 0:
                                /*here launch camera*/
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Continues only when some app handles image capture. If
                                // createImageFile fails, photoFile stays null and no camera
                                // starts.
                                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                    File photoFile = null;
                                    try {
                                        photoFile = createImageFile();
                                    } catch (IOException ex) {

                                    }
                                    if (photoFile != null) {
                                        // The camera gets a content URI from the app's
                                        // FileProvider authority so it can write into the app's
                                        // file.
                                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                                FileProvider.getUriForFile(getContext(),
                                                        "com.ixralor.goods.fileprovider",
                                                        photoFile));
                                        startActivityForResult(takePictureIntent, info.ID_CAPTURE_IMAGE);
                                    }
                                }
                                break;
                            case 1:
                                /*here launch gallery*/
                                Intent getPhotoIntent = new Intent();
                                getPhotoIntent.setType("image/*");
                                getPhotoIntent.setAction(Intent.ACTION_GET_CONTENT);

                                startActivityForResult(Intent.createChooser(getPhotoIntent, getString(R.string.chooserGetImageTitle)), info.ID_SELECT_IMAGE);

                                break;
                            default:
                        }
                        return true;
                    }
                });
            }
        }
        else if(v.equals(m_complain))
        {
            String[] navMenuTitles = getResources()
                    .getStringArray(R.array.shopComplain);
            for (int i = 0; i<navMenuTitles.length;i++)
            {
                menu.add((Integer)m_complain.getTag(),i,i,navMenuTitles[i]);
            }
        }
    }
     /**
      * A complaint item has the complaint row's tag as group id; item ids 0, 1 and 2 map to
      * MISLOCATED, DOESNT_EXIST and CLOSED. Every item returns true.
      */
     @Override
     public boolean onContextItemSelected(MenuItem item) {

     int groupId = item.getGroupId();
     int shopId = item.getItemId();
     if (groupId == (Integer)m_complain.getTag())
     {
      logger.test("" + shopId);
         switch (shopId)
         {
             case 0: protocol.complainShop(m_token, protocol.complainReason.MISLOCATED,m_hdrMain); break;
             case 1: protocol.complainShop(m_token, protocol.complainReason.DOESNT_EXIST,m_hdrMain); break;
             case 2: protocol.complainShop(m_token, protocol.complainReason.CLOSED,m_hdrMain); break;
         }
     }
     return true;
     }


    //map related

    private String m_tagName;
    /**
     * Shop coordinates from the last response, used by the directions button.
     */
    private double m_lat;
    private double m_lon;

    /**
     * Reads "coordinates" as [longitude, latitude]: index 0 goes to m_lon and index 1 to m_lat. A
     * missing array or an element that is not a Double throws, and the exception is caught, so the
     * map does not change.
     */
    private void setMap(JSONObject head_desc)
    {
        JSONArray coords = (JSONArray) util.getShitFromJsonObj(head_desc, "coordinates", JSONArray.class, null);
        try {
            m_lon = (double)coords.get(0);
            m_lat = (double)coords.get(1);
            addMapView(m_lat,m_lon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * True until the map has been created. The first coordinates create the map, and the lifecycle
     * forwards wait for this to turn false.
     */
    private boolean mapOnUpdate = true;

    /**
     * The first call shows the map rows, calls MapView.onCreate and waits for the GoogleMap
     * asynchronously; later calls only move the camera through updateMap.
     */
    private void addMapView( final double lat, final double lon)
    {
        if (mapOnUpdate) {
            mapOnUpdate = false;
            m_mapView.setVisibility(View.VISIBLE);
            m_mapFindWay.setVisibility(View.VISIBLE);
            m_mapSeparator.setVisibility(View.VISIBLE);
            m_mapView.onCreate(null);
            m_mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Updates the location and zoom of the MapView
                    map = googleMap;
                    // The built-in my-location button is off. The my-location layer is turned on
                    // only when the permission check grants it, and a SecurityException there is
                    // printed.
                    map.getUiSettings().setMyLocationButtonEnabled(false);

                    final OnPermissionGrantedCallback loadMyLocationButton = new OnPermissionGrantedCallback() {
                        @Override
                        public void onPermissionGranted() {
                            try {
                                map.setMyLocationEnabled(true);
                            } catch (SecurityException e)
                            {
                                e.printStackTrace();
                            }

                        }
                    };
                    locationManager.checkPermission(m_act, m_rootView, loadMyLocationButton);

                    // Needs to call MapsInitializer before doing any CameraUpdateFactory calls
                    try {
                        MapsInitializer.initialize(m_act);
                    } catch (Exception e) {

                    }

                    // Adds one marker at the shop, titled with the tag name and drawn with the
                    // app's marker bitmap; zoom 15 centres the camera on it.
                    map.addMarker(new MarkerOptions().position(new LatLng(lat, lon)).title(m_tagName)).setIcon(BitmapDescriptorFactory.fromBitmap(sharedStuff.getGMapMarker()));
                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 15);

                    map.animateCamera(cameraUpdate);
                    // The map is created after the fragment's own onResume, which skipped the map
                    // while mapOnUpdate was true, so it is resumed here.
                    m_mapView.onResume();
                }
            });
        }
        else
        {
            updateMap(lat,lon);
        }
    }
    /**
     * Moves the existing map to new coordinates at the same zoom, 15.
     */
    private void updateMap( double lat, double lon)
    {
        cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 15);
        map.animateCamera(cameraUpdate);
        m_mapView.onResume();
    }


    /**
     * Receives the packages sent with m_hdrMain: filtered header keys arrive in onJSONKeyFound,
     * whole responses in onCompleted, and cancellations in onCanceled.
     */
    class mainHandler extends pakhandler
    {
        public mainHandler(Context v_context) {
            super(v_context);
        }
        @Override
        public void onJSONKeyFound(pakkage pak, String key, Object target_value, Object obj_in_layout) {
            // Any header key hides the bar, which also ends the indicator for a pending goods
            // page.
            setProgress(pBarState.FINISHED);
            if (!isAdded())
                return;

            // keys are the filter strings registered in onInitGui
            if (m_act != null && (JSON_TAGGET_EAN == key || JSON_TAGGET_NAME == key))
            {
                // When gotFrom is 1, debug builds show the name with a "[cache]" prefix.
                if (pak.gotFrom == 1 && JSON_TAGGET_NAME == key)
                {
                    ((TextView) obj_in_layout).setText((info.isDebug() ? "[cache]" : "") + target_value.toString());
                }
                else
                {
                    ((TextView) obj_in_layout).setText(target_value.toString());
                    // Title size follows the value's length: under 25 characters gives 22,
                    // otherwise 18. A 30-character value gives 18. This is applied for both name
                    // and EAN.
                    if (target_value.toString().length() < 25)
                        m_tvheadertv1.setTextSize(22);
                    else
                        m_tvheadertv1.setTextSize(18);
                }
            }
            // The name is also kept for the map marker, directions and photo viewer, and written
            // to the title again without any prefix.
            if (JSON_TAGGET_NAME == key)
            {
                m_tagName = target_value.toString();
                m_tvheadertv1.setText(target_value.toString());
            }
            else if (JSON_TAGGET_PTOKENID == key)
            {
                // The ptoken object yields an icon request queued on the controller; its response
                // comes back as ICON_GET in onCompleted.
                controller.add(protocol.getIconPakFromPtoken(new pakdep(fragmentTags.this), (JSONObject) target_value, this));
            }
            else if (JSON_TAGGET_FEEDBACK_CNT == key)
            {
                // A count key means feedback exists, so both the count row and the preview row are
                // shown.
                m_feedbacks.setVisibility(View.VISIBLE);
                m_feedbackTop.setVisibility(View.VISIBLE);
                complexView cnt = (complexView) obj_in_layout;
                cnt.setValue(target_value.toString(), 1);
                cnt.setVisibility(View.VISIBLE);
            }
            else if (JSON_TAGGET_RATE == key)
            {
                m_buttonBar.setRate((JSONObject) target_value);
            }
        }
        /**
         * The upload cleanup, the complaint, the main load and the icon are matched by the
         * request's action; upload result, feedback and removal are matched by the response's
         * action. A null package or response, or a detached fragment, ends processing.
         */
        @Override
        protected void onCompleted(pakkage pak) {

            if(pak != null)
            {


                if( m_act == null)
                    return;

                if( !isAdded() )
                    return;

                setProgress(pBarState.FINISHED);

                final JSONObject response = pak.getResponse();
                String action_toserver = "";
                String action_fromserver = "";
                if (response == null)
                    return;


                action_fromserver = protocol.getActionFromJson(response);
                action_toserver = protocol.getActionFromJson(pak.getRequestJson());

                // Runs before the other branches and whatever the outcome, so the temp photo is
                // removed once the upload request completes.
                if( protocol.actions.PHOTO_SENDCLOSE.str.equals(action_toserver) )
                {//photo send finished
                    if(m_photofile != null)
                        m_photofile.delete();
                }
                if(protocol.actions.COMPLAIN.str.equals(action_toserver) && protocol.isErrorCodeOk(pak))
                {
                    util.showToast_AddToLists(m_act,getString(R.string.foursqComplained));
                }
                else if(m_action.str.equals(action_toserver) )
                {//initial request

                    // Marked LOADED before the error check, so a failed load also leaves the
                    // LOADING state; content is applied only for an OK code.
                    setLoadState("load_state_main", loadState.LOADED);
                    if (protocol.isErrorCodeOk(pak))
                    {
                        // A shop being created gets its buttons back. If the response carries a
                        // contratoken, the screen switches to that shop and drops shopJSON, so
                        // later reloads use getTagContra, and the hidden controls are shown.
                        if (shopJSON != null) {
                            m_buttonBar.setDisableClicks(false);
                            String contra_token = (String) util.getShitFromJsonObj(response, "header/contratoken", String.class, null);
                            if (contra_token != null)
                            {
                                shopJSON = null;
                                tagToken = contra_token;
                                setToken(contra_token);
                                m_token = contra_token;
                                setControlsVisibilityState(View.VISIBLE);
                            }
                        }
                        // Shop history is shown only when the response flags the user as admin;
                        // the default is false.
                        boolean is_admin = util.getBoolFromJsonObj(response, "admin", false);
                        if (m_shown_type == protocol.attrType.CONTRA)
                        {
                            m_shop_history.setVisibility(is_admin? View.VISIBLE:View.GONE);
                            m_shop_history_header.setVisibility(is_admin? View.VISIBLE:View.GONE);
                        }

                        // Goods arrive here as the first page. m_moredata from "goods/moredata"
                        // (default false) decides whether ExtendedVerticalLayout requests another
                        // page.
                        final JSONArray goods = (JSONArray)util.getShitFromJsonObj(response, "goods/g_strs", JSONArray.class, null);
                        if (goods != null && m_goodsRoot != null)
                        {    m_goodsHeader.setVisibility(View.VISIBLE);
                            m_goodsRoot.setVisibility(View.VISIBLE);
                            setGoods(goods);
                            m_moredata = util.getBoolFromJsonObj(response, "goods/moredata", false);
                            }

                        JSONObject contacts = (JSONObject)util.getShitFromJsonObj(response, "contacts", JSONObject.class, null);
                        if (contacts != null)
                            setContacts(contacts);

                        // A venue id is stored for FoursquareClickListener, and the link row is
                        // shown.
                        String fr_token = (String)util.getShitFromJsonObj(response, "header/fqid", String.class, null);
                        if (fr_token != null)
                        { m_contra_fquid = fr_token;
                        m_showInFoursquare.setVisibility(View.VISIBLE);
                        m_showInFoursquare_header.setVisibility(View.VISIBLE);
                        }

                        // "header/geo" holds the coordinates; setMap creates the map or moves it.
                        JSONObject head_desc = (JSONObject)util.getShitFromJsonObj(response, "header/geo", JSONObject.class, null);
                        if (head_desc != null)
                            setMap(head_desc);

                        hideSwipeRefreshBar();
                        /*обновляем инфу о тэге*/
                        boolean fr_header =  (JSONObject)util.getShitFromJsonObj(response, "header", JSONObject.class, null) != null;
                        // updateFeedbacks reads the "feedback/…" paths from the response root and
                        // is called only when a header object is present.
                        if (fr_header) {
                            updateFeedbacks(response);
                        }
                        /*проверяем, есть ли фотки*/
                        final JSONArray requested_photosJSON =
                                (JSONArray) util.getShitFromJsonObj(response, "photosv2/ptokens", JSONArray.class, null);
                        // Photo tokens come from "photosv2/ptokens". When they are missing, the
                        // strip stays as getData cleared it.
                        if (requested_photosJSON != null)
                        {
                            setPhotos(requested_photosJSON);
                        }
                    }


                }/*initial get*/
                else if(protocol.actions.ICON_GET.str.equals(action_toserver) && isAdded() )
                {/*icon receiver*/
                    // An icon response with an OK code fills the header image through
                    // setHeaderBitmapJson.
                    if (protocol.isErrorCodeOk(response))
                        setHeaderBitmapJson(response);
                }
                else if( protocol.actions.PHOTO_SENDCLOSE.str.equals(action_fromserver) )
                {/*photo sent*/
                    util.printJSON(response, "PHOTO_SENDCLOSE", info.DEBUG_MESSAGE_PHOTO_SEND);
                    if (protocol.isErrorCodeOk(response))
                    {
                        Toast.makeText(m_act, "Successfully sent!", Toast.LENGTH_SHORT).show();
                    }else
                    {
                        util.showBannedDlgIfBanned(m_act, pak);
                    }
                }else if( protocol.actions.FEEDBACK.str.equals(action_fromserver) && isAdded())
                {/*feedback recived*/
                    if (protocol.isErrorCodeOk(response))
                    {
                        updateFeedbacks(response);
                    }else
                    {
                        util.showBannedDlgIfBanned(m_act, pak);
                    }
                }else if( protocol.actions.FB_REMOVE.str.equals(action_fromserver) && isAdded())
                {/*feedback removed*/
                    if (protocol.isErrorCodeOk(response))
                    {
                        Toast.makeText(m_act, "Successfully removed!", Toast.LENGTH_SHORT).show();
                    }else
                    {
                        util.showBannedDlgIfBanned(m_act, pak);
                    }
                }
            }
        }

        /**
         * Puts an icon glyph into the row's tvIcon view in the icon font; icon_id is a string
         * resource holding the glyph.
         */
        private void setAwesomeText(View v, int icon_id) {
            TextView view = (TextView) v.findViewById(R.id.tvIcon);
            view.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
            view.setText(icon_id);
        }

        /**
         * Rebuilds the contact rows from scratch, adding a row only for a non-empty value, in the
         * order email, fax, contact person, phone, address, web. Only email, phone, address and
         * web are clickable. The header is hidden again if no row was added.
         */
        private void setContacts(JSONObject contacts)
        {
            Map<String,Object> attrs = new HashMap<String,Object>();
            m_contactsHeader.setVisibility(View.VISIBLE);
            m_contactsRoot.setVisibility(View.VISIBLE);
            m_contactsRoot.removeAllViews();

            String email = util.getStringFromShit(contacts, "email");
            if (email != null && email.length() > 0)
            {
                complexView mail = new complexView(m_act, R.layout.list_item_contacts,4);
                mail.setValue(util.fromHtml("<b>" + getString(R.string.tagsEmail) + ":</b>  " + email), 0);
                setAwesomeText(mail, R.string.icon_mail);
                attrs.put("mail", email);
                mail.setOnClickListener(new contactClickListener(contType.MAIL, attrs));
                m_contactsRoot.addView(mail);
                // Replacing the map after each row keeps each listener's values apart. With an
                // email and then a phone, the mail listener holds {"mail": email} and the phone
                // listener {"number": phone}.
                attrs = new HashMap<String,Object>();
            }
            String fax = util.getStringFromShit(contacts, "fax");
            if (fax != null && fax.length() > 0)
            {
                complexView eta = new complexView(m_act, R.layout.list_item_contacts,4);
                eta.setValue(util.fromHtml("<b>" + getString(R.string.tagsFax) + ":</b>  " + fax), 0);
                setAwesomeText(eta, R.string.icon_fax);
                m_contactsRoot.addView(eta);
                attrs = new HashMap<String,Object>();
            }
            String contFace = util.getStringFromShit(contacts, "cont");
            if (contFace != null && contFace.length() > 0)
            {
                complexView cont = new complexView(m_act, R.layout.list_item,4);
                cont.setValue(util.fromHtml("<b>" + getString(R.string.tagsContPerson) + ":</b>  " + contFace), 0);
                m_contactsRoot.addView(cont);
                attrs = new HashMap<String,Object>();
            }
            String phone = util.getStringFromShit(contacts, "phones");
            if (phone != null && phone.length() > 0)
            {
                complexView addr = new complexView(m_act, R.layout.list_item_contacts,4);
                addr.setValue(util.fromHtml("<b>" + getString(R.string.tagsPhone) + ":</b>  " + phone), 0);
                setAwesomeText(addr, R.string.icon_phone);
                attrs.put("number",phone);
                addr.setOnClickListener(new contactClickListener(contType.PHONE,attrs));
                m_contactsRoot.addView(addr);
                attrs = new HashMap<String,Object>();
            }
            String adress = util.getStringFromShit(contacts, "addr");
            if (adress != null && adress.length() > 0)
            {
                complexView addr = new complexView(m_act, R.layout.list_item_contacts,4);
                // A non-null "inn" value is placed before the address, separated by a comma. For
                // shops the address also becomes the second header line.
                String inn = util.getStringFromShit(contacts, "inn");
                if (inn != null)
                    addr.setValue(util.fromHtml("<b>" + getString(R.string.tagsAddress) + ":</b>  " + inn + ", " + adress), 0);
                else
                    addr.setValue(util.fromHtml("<b>" + getString(R.string.tagsAddress) + ":</b>  " + adress), 0);
                setAwesomeText(addr, R.string.icon_adress);
                attrs.put("name", adress);
                addr.setOnClickListener(new contactClickListener(contType.ADDRESS, attrs));
                m_contactsRoot.addView(addr);
                attrs = new HashMap<String,Object>();
                if (m_shown_type == protocol.attrType.CONTRA)
                {
                    m_tvheadertv2.setText(adress);
                }
            }
            // A non-null "url" wins over "web"; the chosen value is shown and opened through
            // ACTION_VIEW.
            String web1 = util.getStringFromShit(contacts, "url");
            String web2 = util.getStringFromShit(contacts, "web");
            String web = null;
            if (web1 != null)
                web = web1;
            else if (web2 != null)
                web = web2;
            if (web != null && web.length() > 0)
            {
                complexView weburl = new complexView(m_act, R.layout.list_item_contacts,4);
                weburl.setValue(util.fromHtml("<b>" + getString(R.string.tagsSite) + ":</b> " + web), 0);
                setAwesomeText(weburl, R.string.icon_earth);
                attrs.put("name", web);
                weburl.setOnClickListener(new contactClickListener(contType.WEB, attrs));
                m_contactsRoot.addView(weburl);
                attrs = new HashMap<String,Object>();
            }

            if( m_contactsRoot.getChildCount() == 0)
            {
                m_contactsHeader.setVisibility(View.GONE);
            }else
            {
                m_contactsHeader.setVisibility(View.VISIBLE);
            }

        }


        /**
         * The first page sets the array and an offset equal to its length; later pages append and
         * take the offset addJSONArray returns. For example, a first page of 20 goods gives offset
         * 20. Thumbnail packages are attached as in setPhotos, but without a click listener.
         */
        private void setGoods(final JSONArray contraGoods)
        {
            /*первая порция*/
            if (m_goodsRoot.isEmptyArray())
            {
                m_goodsRoot.setJSONArray(contraGoods);
                m_offset = contraGoods.length();
            }else
            /*догружаем*/
            {
                m_offset = m_goodsRoot.addJSONArray(contraGoods);
                setProgress(pBarState.FINISHED);
            }

            final pakhandler hdl = new pakhandler(m_act) {

                @Override
                public void onJSONKeyFound(
                        pakkage pak,
                        String key,
                        Object target_value,
                        Object obj_in_layout) {

                               }

                @Override
                public void onJSONKeyNotFound(pakkage pak, String key, Object source_value) {

                }

                @Override
                protected void onProgress(pakkage pak, int prog, int total) {

                }

                @Override
                protected void onSending(pakkage pak) {

                }

                @Override
                protected void onCompleted(pakkage pak) {
                    final JSONObject json = pak.getResponse();
                    if (protocol.isErrorCodeOk(json))
                    {
                        final boolean use_scrollview = false;
                        final Bitmap bitmap = util.getBitmapFromJson(json,use_scrollview);
                        /*setting bitmap to image control*/
                        if (bitmap != null)
                        {
                            // As in the photo strip, the package in the tag identifies the goods
                            // tile.
                            m_goodsRoot.setValueByTag(pak, bitmap, ImageView.class,0);

                            /*removing black background*/
                            final Object tag_view = util.getViewByClassAndTag(m_goodsRoot, complexView.class, pak, 0);
                            if (tag_view != null)
                            {
                                final complexView cmplx_item = (complexView) tag_view;
                                cmplx_item.setBackgroundResource(0, ImageView.class, 0);
                            }
                        }
                    }
                }

                @Override
                protected void onTimeout(pakkage pak) {
                }


                @Override
                protected void onRefused(pakkage pak) {
                }

            };

            final protocol.getPhotosThumbnails photosThumbnails = new protocol.getPhotosThumbnails(m_referrer);

            int portion_size = 5;
            int photos_offset = 0;
            m_goodsRoot.addViews(
                    photosThumbnails.method(
                            contraGoods,
                            hdl),

                    null,//listener
                    portion_size,//portion size to load
                    photos_offset,//offset
                    portion_size,//wait 4 portion loaded to choose if more is needed
                    0);

        }

        /**
         * Cancelling the main request resets its load state to NONE; onLoadState answers that
         * state with getData.
         */
        @Override
        protected void onCanceled(pakkage pak) {
            if (m_action.str.equals(pak.getActionStr()))
                setLoadState("load_state_main", loadState.NONE);

        }
    }




    /**
     * Only the main state reported as NONE triggers a reload; other ids and states are ignored.
     */
    @Override
    protected void onLoadState(String loadID, loadState state)
    {
        if (loadID.equals("load_state_main") && state == loadState.NONE)
            getData();
    }


    /**
     * When a tile becomes visible, its thumbnail package from the tag is queued with the
     * controller, so downloads follow scrolling.
     */
    private class photosViewVisibilityListener implements listenerViewVisibility
    {

        @Override
        public void onViewVisible(View v, int id) {

            final Object tag_view = v.getTag();
            if (tag_view instanceof pakkage)
            {
                controller.add((pakkage) tag_view);
            }
        }
    }
    /**
     * Opens the photo viewer at the tapped tile. The tapped view's grandparent must be a
     * complexView tile holding a package, and its position among the strip's tiles becomes the
     * start index.
     */
    class photoClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            final ViewParent root = v.getParent();
            final ViewParent parent = root != null?root.getParent():null;

            if ((parent == null) || !(parent instanceof complexView)) {
                return;
            }
            final Object tag = ((complexView)parent).getTag();
            if (tag != null && tag instanceof pakkage)
            {

                // The strip's first child is the container whose children are the tiles.
                ViewGroup parent_root = (ViewGroup)(m_photosRoot.getChildAt(0));
                final int count = parent_root.getChildCount();

                pakkage[] pak = new pakkage[count];
                JSONObject[] photos_json_loc = new JSONObject[count];
                for (int i = 0; i < count; ++i) {
                    final View loc_child = parent_root.getChildAt(i);
                    final Object loc_tag = loc_child.getTag();
                    if (loc_tag != null && loc_tag instanceof pakkage)
                    {
                        pakkage child_pakkage = (pakkage)loc_tag;
                        final String sender_ptoken = (String) util.getShitFromJsonObj(child_pakkage.getRequestJson(), "token", String.class, "");
                        pakdep dep = new pakdep(fragmentTags.this);
                        pakkage p = protocol.getPhotoPak(dep, sender_ptoken, null);
                        pak[i] = p;
                        photos_json_loc[i] = child_pakkage.getResponse();
                    }
                }



                int offs = util.getChildPosition(parent_root, (View) parent);

                // FragmentPhoto receives the full token array, m_photoMoredata and the tapped
                // tile's position.
                FragmentPhoto photo = new FragmentPhoto(m_token,m_photosJson,m_photoMoredata,offs);
                m_act.showFragment(photo);


            }
        }
    }

    private boolean m_photoMoredata = false;


    /**
     * Goods tiles keep their package on the inner R.id.iv image, unlike photo tiles, where it sits
     * on the tile itself.
     */
    private class goodsViewVisibilityListener implements listenerViewVisibility
    {

        @Override
        public void onViewVisible(View v, int id) {
            final View iv = v.findViewById(R.id.iv);
            final Object tag_view = iv.getTag();
            if (tag_view instanceof pakkage)
            {
                controller.add((pakkage) tag_view);
            }
        }
    }
    private HeaderPhotoClick m_HeaderPhotoClick = new HeaderPhotoClick();
    /**
     * Set from each main response that carries goods, and read by
     * ExtendedVerticalLayout.onDataUpdate.
     */
    private boolean m_moredata = true;
    /**
     * Non-null only for a shop being created. It disables the button bar, hides the controls and
     * switches getContent to setNewShop until a response gives a contratoken.
     */
    private JSONObject shopJSON = null;

    /**
     * Header photo click: an EMPTY tag opens the add-photo menu, and a GOOD tag opens the photo
     * viewer with the shop or manufacturer profile URI. Without a token nothing happens.
     */
    private class HeaderPhotoClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            if(m_token != null)
            {
                FragmentGoods.headerPhotoTag tag = (FragmentGoods.headerPhotoTag)v.getTag();
                if(tag != null)
                {
                    switch (tag) {
                        case EMPTY:
                            m_act.openContextMenu(m_photosAddBut);
                            break;
                        case GOOD:
                            Uri upage;
                            switch (m_shown_type)
                            {
                                case CONTRA:
                                    upage = protocol.getUriShopProfile(m_token, protocol.uriType.INT);
                                    break;
                                default:
                                    upage = protocol.getUriManufacturerProfile(m_token, protocol.uriType.INT);
                                    break;
                            }
                            FragmentPhoto photo = new FragmentPhoto(m_token,m_photosJson,m_photoMoredata,0, m_tagName, upage);
                            m_act.showFragment(photo);
                            break;
                    }
                }
            }
        }
    }

    private String m_contra_fquid = null;
    private FoursquareClickListener m_foursquareClickListener = new FoursquareClickListener();
    /**
     * A null or empty m_token leaves the click without effect; otherwise the camera and gallery
     * menu opens.
     */
    class photoAddListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            if(util.isStrNotEmpty(m_token))
            {
                m_act.openContextMenu(v);

            }
        }
    }

    /*shared action*/
    private complexView m_showInFoursquare, m_showInFoursquare_header;
    /*content related*/
    private protocol.attrType m_shown_type = protocol.attrType.PROIZ;
    private static final String FOURSQUARE_API = "https://ru.foursquare.com/v/";
    /**
     * Handles the venue link and the complaint row by their integer resource-id tags. The link
     * opens the venue page for m_contra_fquid through ACTION_VIEW, and the complaint row opens its
     * context menu.
     */
    private class FoursquareClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            Object tag =  v.getTag();
            if (tag != null && tag instanceof  Integer)
            {
                int intTag = (Integer)tag;
                switch (intTag)
                {
                    case R.string.foursqShowIn:
                        Uri uri = Uri.parse(FOURSQUARE_API+m_contra_fquid);
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(myIntent);
                        break;
                    case R.string.complain:
                        m_act.openContextMenu(v);
                        break;
                }
            }

        }
    }
    /**
     * Defaults match the default branch of setParams, used for PROIZ.
     */
    private protocol.actions m_action = protocol.actions.PROIZ_GET;
    private int m_action_int = 14;
    /*simple Map view with overrit of ontouch*/
    static class ExtMapView extends MapView
    {

        public ExtMapView(Context context) {

            super(context);
        }

        /**
         * Keeps drags inside the map. On touch down the parent is asked not to intercept, so the
         * scrolling page does not take the gesture; on touch up interception is allowed again. The
         * event is always reported as consumed.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
                case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            }
            super.dispatchTouchEvent(motionEvent);
            return true;
        }
    }

    /**
     * Shop-only rows, null for manufacturers; the main response shows history only to admins.
     */
    private complexView m_shop_history = null,m_shop_history_header = null;


    private complexView m_complain = null;
    private complexView m_mapFindWay, m_mapSeparator;

}
