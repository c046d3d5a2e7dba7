/*
 * Shows one product's profile screen and keeps it in step with server responses and local lists. A
 * good is requested by token or EAN through getGood. The response arrives in mainHandler, whose
 * registered path filters route each JSON block (header, rating, feedback count, prices,
 * attributes, photos) to the view that renders it. A second handler, pricesHandler, adds the
 * location-aware price list requested after a response whose gotFrom is 2. Photo and action
 * thumbnails are requested lazily as their slots scroll into view. Location fixes, camera or
 * gallery images, attribute edits and list membership all feed shared fields such as m_token,
 * m_ean, m_lang and m_photofile, which later requests read.
 */
package com.ixralor.goods;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.buchandersenn.android_permission_manager.callbacks.OnPermissionGrantedCallback;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ixralor.goods.listsprovider.ListProvider;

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
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields hold both the views built in onInitGui and the product state from the last response. The
 * views stay null until onInitGui has run inside an added fragment, which is why most handler
 * callbacks check isAdded or m_act before touching them.
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "WeakerAccess", "Convert2Diamond"})
public class FragmentGoods extends fragmentShowcase implements interfaces.interfaceImageGetter
{
    // Location updates are requested every 1000 ms, and a minimum distance of 0 means every fix is
    // delivered whether or not the device moved.
    private static final int LOCATION_UPDATE_EVERY_MS = 1000;
    private static final float LOCATION_UPDATE_MIN_DISTANCE = 0f;


    private TextView m_goodGroupsRoot;
    private complexView m_goodGroupsHeader;

    private TextView m_goodTagsRoot;
    private complexView m_goodTagsHeader;

    private complexView m_photosHeader;
    private complexView m_photosAddBut;
    private horizontalScrollView m_photosRoot;

    private complexView m_actionsHeader;
    private horizontalScrollView m_actionsRoot;

    private LinearLayout m_priceRoot;
    private HorizontalScrollView m_priceHSV;
    private complexView m_priceHeader;
    private complexView m_priceItem;
    // Set from photosv2/moredata of each successful good response, defaulting to false, and passed
    // to FragmentPhoto together with m_photosv2.
    public boolean m_photosv2_moredata=false;

    private complexView m_languagesHeader;
    private complexView m_languages;

    // Latest fix from either provider. onGetGood resets it to null, so price requests and the
    // shops screen see a location only once a fix has arrived for the current good.
    private Location m_location;

    private ShowShopsListener    mShowShopsListener     = new ShowShopsListener();

    // Receives the responses of every request this screen sends except the priced shop list. The
    // path listeners added in onInitGui attach views to it, and onCompleted branches on the
    // request or response action.
    private mainHandler m_hdr = new mainHandler(m_act);
    // Handler for the priceall block. It is built in onAttach and cleared in onDetach, so the
    // addListener call on it in onInitGui needs the fragment attached first.
    private pricesHandler m_hdrPrices = null;

    // One listener per provider lets onPause and onStop remove each one separately, and each
    // removes itself after its first fix.
    private locationListener m_listenerLocationGPS = new locationListener();
    private locationListener m_listenerLocationNet = new locationListener();
    private commentClickListener m_listenerComments = new commentClickListener();
    private complexView m_feedbacks;
    private complexView m_feedbacksHdr;
    private photoAddListener m_listenerPhotoAdd = new photoAddListener();
    private actionAddListener m_listenerActionAdd = new actionAddListener();
    private photoClickListener m_listenerPhotoClick = new photoClickListener();
    private actionClickListener m_listenerActionClick = new actionClickListener();
    private longClickListener m_listenerLongClick = new longClickListener();
    private langClickListener m_listenerLangClick = new langClickListener();

    private OnTitleClick m_TitleClick = new OnTitleClick();

    private HeaderPhotoClick m_HeaderPhotoClick = new HeaderPhotoClick();

    private photosViewVisibilityListener m_viewVisListener = new photosViewVisibilityListener();
    private actionsViewVisibilityListener m_actionsViewVisListener = new actionsViewVisibilityListener();
    private LinearLayout m_attrRoot;
    // Maps a user ptoken id to that user's action set and is rebuilt by setActions. Action
    // thumbnail callbacks look it up to decorate the image, so it must be filled before those
    // requests complete.
    HashMap<String, HashSet<Integer>> attrMap= null;
    private complexView m_attrAddBut;
    private attrAddListener m_listenerAttrAdd = new attrAddListener();
    private complexView m_feedbackTop;
    private commentAddClickListener m_listenerFeedbackAdd = new commentAddClickListener();
    private complexView m_feedbackButAdd;
    private complexView m_aboutHeader;
    private BayButton m_listenerBuyBut = new BayButton();

        // Gray info row for header/self, showing the count and the first and last scan times. It
        // is hidden when that key is missing.
        private complexView m_scannedWhen=null;

    // Temporary JPEG used by the add-photo flow. It is created for the camera or for a gallery
    // copy, replaced by the editor's output file, sent, and deleted when PHOTO_SENDCLOSE
    // completes. Its path is kept in saved state so a camera result can still find it.
    private File m_photofile = null;
    // Attribute row that the context-menu items in onContextItemSelected act on. Its JSON must
    // carry the id and t keys, and its tag must be a viewDataContainer.
    View m_attrEditing;
    private complexView m_butIBought = null;
    // Attribute types already passed to setAttr. The add-attribute menu leaves these types out, so
    // the same type is not offered twice.
    private Map<String,Boolean> m_AttrTypeItems = new HashMap<String, Boolean>();
    // EAN of the current good. Requests use it when no token is known, and setEan overwrites it
    // from header/ean.
    private String m_ean = null;

    // Enables the remote trace posts and error reports sent from lifecycle and handler callbacks.
    public void setGoodsDebug(boolean debugGoodsState)
    {
        m_goodsDebug = debugGoodsState;
    }

    // Tag on the header image. GOOD opens the photo viewer and EMPTY opens the add-photo menu; see
    // HeaderPhotoClick.
    enum headerPhotoTag { GOOD, EMPTY };

    // Photo ptokens from photosv2/ptokens of the last good response. The value is kept when a
    // response lacks that array, and onGetGood clears it.
    protected JSONArray m_photosv2= null;
    protected JSONArray m_actions= null;
    private String m_goodName;
    // True once the header shows a real name; titleEditDialog prefills its input only then.
    private boolean m_isHasName=false;
    private LinearLayout m_bgLayoutGroups;
    private LinearLayout m_bgLayout;
    private LinearLayout m_listsRoot = null;
    private complexView m_listsRootHeader = null;
    private ListClicker m_ListClicker = new ListClicker();
    // Id of the first group in the last good response, forwarded to the button bar.
    private String m_grid = null;

    // Built on first use by getGApiClient and reused to start and end app indexing.
    private GoogleApiClient m_gapiClient = null;
    // Last action built by formAppIdxAction. stopAppIdxData ends indexing and disconnects only
    // when this is non-null.
    private Action m_appIdxAction = null;
    // Language sent with the good request. It is replaced by header/lang from each successful
    // response and by setGood from the language menu.
    private String m_lang;
    private boolean m_goodsDebug = false;
    // Languages the good exists in, read from header/langs. It is null before a response, and
    // setLanguages then treats the good as having a single language.
    private JSONArray m_langsJsonArr = null;
    // Scan time sent with the good request; it stays -1 until setScantime is called.
    private long m_scantimeMs = -1;
    // Passed through to protocol.getGood as its no-update flag.
    private boolean m_noUpdate = false;

    public FragmentGoods() {
        super(headerAlign.RIGHT);
    }

    // Builds the screen for a known good token. A recreated fragment comes back through the
    // no-argument constructor, so the token is also saved under SAVE_GTOKEN and restored from
    // there.
    @SuppressLint("ValidFragment")
    public FragmentGoods(String token) {
        super(headerAlign.RIGHT);
        setToken(token);
    }

    // Keys of the two price lists. Handlers compare keys with ==, which works because equal string
    // literals are interned: MAINPRICE and JSON_GOODGET_PRICES are the same object, as are
    // PRICEALL and JSON_GOODGET_PRICEALL.
    static final String MAINPRICE = "mainprice";
    static final String PRICEALL = "priceall";

    // Slash-separated paths into the good_get response. Each path is registered with addListener
    // and then matched by reference in onJSONKeyFound, so code must pass these constants and not
    // equal strings built at run time.
    private static final String    JSON_GOODGET_PTOKENID         = "header/ptoken";
    private static final String    JSON_GOODGET_NAME             = "header/name";
    private static final String    JSON_GOODGET_EAN             = "header/ean";
    private static final String    JSON_GOODGET_RATE             = "rate";
    private static final String    JSON_GOODGET_FEEDBACK_CNT     = "feedback/fb_cnt";
    private static final String    JSON_GOODGET_PRICE            = "price";
    private static final String    JSON_GOODGET_PRICE_CNT        = "price[]/cnt";
    private static final String    JSON_GOODGET_ATTR             = "attr";
    private static final String    JSON_GOODGET_PHOTOS             = "photosv2/ptokens";
    private static final String JSON_GOODGET_PRICEALL     = "priceall";
    private static final String JSON_GOODGET_PRICES     = "mainprice";
    private static final String JSON_GOODGET_ACTIONS    = "actions";
    private static final String JSON_GOODGET_SELF_SCANNED = "header/self";

    // Bundle keys: onSaveInstanceState writes the token and the pending photo path under the first
    // two.
    private static final String SAVE_GTOKEN        = "gtoken";
    private static final String SAVE_PHOTOFILE_PATH = "photofile";
    private static final String SAVE_LANG = "lang";

    // Requests the good by token when one is set, otherwise by EAN. It returns false and sends
    // nothing when neither is known, for example for an instance from the no-argument constructor
    // with no setGood call.
    @Override
    protected boolean getData()
    {
        if (util.isStrNotEmpty(m_token)) {
            getGood(m_token, protocol.type.GTOKEN, m_lang);
            return true;
        } else if (util.isStrNotEmpty(m_ean)) {
            getGood(m_ean, protocol.type.EAN, m_lang);
            return true;
        } else
            return false;
    }

    public controller.pakhandler getHDR()
    {
        return m_hdr;
    }

    // Reveals the description header, the add-attribute button and the tag container whenever a
    // good_get response completes, whether it succeeded or not.
    private void updateAttrButton()
    {
        m_aboutHeader.setVisibility(View.VISIBLE);
        m_attrAddBut.setVisibility(View.VISIBLE);
        m_bgLayout.setVisibility(View.VISIBLE);
    }


    // Updates the header title from the name attribute. A good_get response carries attr as an
    // array, which is scanned for the first entry whose t is name. A set_attr response carries one
    // attr object, accepted only when its st is not negative. Other actions leave the header
    // untouched.
    private void updateHeaderNameView(controller.pakkage pkg)
    {
        JSONObject JsonResponse = pkg.getResponse();
        String action = protocol.getActionFromJson(pkg.getResponse());
        if (protocol.actions.GOOD_GET.str.equals(action) || protocol.actions.SET_ATTR.str.equals(action)) {
            // An array means a full good response. Entries without t are skipped and the first
            // name entry wins.
            JSONArray jsonAttrs = (JSONArray)util.getShitFromJsonObj(JsonResponse, JSON_GOODGET_ATTR, JSONArray.class, null);
            String name = "";
            boolean found = false;
            if (jsonAttrs != null) {
                for (int idx = 0, idxMax = jsonAttrs.length(); idx < idxMax; idx++) {
                    JSONObject json = jsonAttrs.optJSONObject(idx);
                    String type = (String)util.getShitFromJsonObj(json, "t", String.class, null);
                    String name_temp = (String)util.getShitFromJsonObj(json, "cont", String.class, null);
                    if (type != null) {
                        if (type.equals("name")) {
                            found = true;
                            name = name_temp;
                            break;
                        } else
                            continue;
                    }
                }
            } else {
                // Single attribute from set_attr. A name attribute with negative st turns the
                // header red instead of updating it. Any other type leaves found false.
                JSONObject att_json = (JSONObject)util.getShitFromJsonObj(JsonResponse, JSON_GOODGET_ATTR, JSONObject.class, null);
                String type = (String)util.getShitFromJsonObj(att_json, "t", String.class, null);
                int attr_st = (int)util.getShitFromJsonObj(att_json, "st", Integer.class, 0);
                name = (String)util.getShitFromJsonObj(att_json, "cont", String.class, null);
                if (type != null) {
                    if (type.equals("name")) {
                        if (attr_st >= 0) {
                            found = true;
                        } else {
                            setRedName();
                            found = false;
                        }
                    }
                }
            }

            // When no name is found, a good_get response shows the red placeholder, while a
            // set_attr response for some other attribute leaves the current title alone.
            if (found) {
                m_isHasName = true;
                m_tvheadertv1.setTextColor(Color.BLACK);
                m_tvheadertv1.setTypeface(null, Typeface.NORMAL);

                // gotFrom 1 is the case that gets the [cache] prefix in debug builds. The prefix
                // goes only into the view and is never stored in m_goodName.
                if (pkg.gotFrom == 1) {
                    String prefix = info.isDebug() ? "[cache]" : "";
                    m_tvheadertv1.setText(prefix + name);
                }
                else
                    m_tvheadertv1.setText(name);

                m_goodName = name;
                // Shorter names get the larger size: a 24-character name uses 22 and a
                // 25-character one uses 18.
                if(name.length()<25) m_tvheadertv1.setTextSize(22);
                else m_tvheadertv1.setTextSize(18);
            } else if (!action.equals(protocol.actions.SET_ATTR.str))
                setRedName();
        }
    }

    // Shows the set-name prompt in bold red and clears m_isHasName, so the edit dialog then opens
    // empty.
    private void setRedName()
    {
        m_isHasName = false;
        m_tvheadertv1.setTextColor(getResources().getColor(R.color.appRed));
        m_tvheadertv1.setTypeface(null, Typeface.BOLD);
        m_tvheadertv1.setText(getString(R.string.fragGoodsSetHeader));
    }


    // Rebuilds the photo strip from a ptoken array. Each entry becomes a placeholder slot tagged
    // with a request package. The package is sent only when photosViewVisibilityListener sees the
    // slot, and onCompleted finds the slot again by that same package to insert the bitmap.
    protected void setPhotos(JSONArray photos)
    {
        m_photosRoot.clearAll();
        // Turns on visibility tracking for the strip and for the outer scroll view; clearPhotos
        // turns it off with 0.
        m_photosRoot.setListenVisibilityWhen(1);
        m_rootSV.setListenVisibilityWhen(1);

            Object[] photoGetThumbnails =
                    new protocol.getPhotosThumbnails(m_referrer).method(photos, new controller.pakhandler(m_act) {

                @Override
                protected void onSending(controller.pakkage pkg)
                {

                }

                @Override
                protected void onProgress(controller.pakkage pkg, int total, int current)
                {

                }

                @Override
                protected void onRefused(controller.pakkage pkg)
                {

                }

                @Override
                protected void onTimeout(controller.pakkage pkg)
                {

                }

                @Override
                public void onJSONKeyFound(controller.pakkage pkg, String key, Object subjson, Object view)
                {

                }

                @Override
                public void onJSONKeyNotFound(controller.pakkage pkg, String key, Object view)
                {

                }

                // Runs once per thumbnail. An error code or an undecodable bitmap leaves the
                // placeholder as it is.
                @Override
                protected void onCompleted(controller.pakkage pkg)
                {

                    Object jo = pkg.getResponse();
                    JSONObject jgood = (JSONObject) jo;
                    if (protocol.isErrorCodeOk(jgood)) {
                        Bitmap bmp = util.getBitmapFromJson(jgood, false);
                        if (bmp != null) {
                            // The package doubles as the slot tag, which is how each result is
                            // matched to its slot. Clearing the background resource removes the
                            // placeholder look.
                            m_photosRoot.setValueByTag(pkg, bmp, ImageView.class, 0);
                            View viewHolder = (View) util.getViewByClassAndTag(
                                    m_photosRoot, complexView.class, pkg, 0);
                            if (viewHolder != null) {
                                ((complexView) viewHolder).setBackgroundResource(0, ImageView.class, 0);
                            }
                        }
                    }
                }
            });
            // Adds one slot per package with 5-pixel left and right margins; taps on photos go to
            // photoClickListener.
            m_photosRoot.addViews(photoGetThumbnails, m_listenerPhotoClick, 5, 0, 5, 0);
            // With 7 or more photos, a more button is appended that opens the full gallery for the
            // current token.
            if(photos.length()>6){
                complexView more_button = new complexView(m_act, R.layout.layout_button_more, 2);
                more_button.setValue(R.string.actGoodsMore, 0);
                more_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        fragmentGallery fragment = null;

                        fragment = new fragmentGallery(m_token);
                        m_act.showFragment(fragment);
                    }
                });
                LinearLayout ll = ((LinearLayout) m_photosRoot.findViewById(R.id.photoSliderLL));
                ll.addView(more_button);
            }
    }

    // Writes the group path as linked spans, one per group, each pointing to the attributes URI
    // for its id. Entries that are not objects are skipped.
    private void setGoodGroups(JSONArray jArr)
    {
        m_goodGroupsRoot.setText("");
        Editable sb = new SpannableStringBuilder("");
        LinearLayout.LayoutParams lpm = (LinearLayout.LayoutParams)m_goodGroupsRoot.getLayoutParams();
        // The margins are set on the view's existing LinearLayout params, so the view must already
        // sit in a LinearLayout, as onInitGui arranges.
        lpm.setMargins(30, 10, 30, 10);
        m_goodGroupsRoot.setLayoutParams(lpm);
        int len = jArr.length();
        if (len > 0) {
            for (int idx = 0; idx < len; idx++) {
                JSONObject json = jArr.optJSONObject(idx);
                if (json != null) {
                    String content = (String)util.getShitFromJsonObj(json,
                            "n", String.class, "");
                    String id = (String)util.getShitFromJsonObj(json,
                            "id", String.class, "");
                    util.appendSpan(sb, content, util.getUri(id, protocol.uriAction.ATTRIBUTES.str));
                    // The separator goes only between entries: three groups give A, separator, B,
                    // separator, C, with nothing after C. A skipped last entry still leaves the
                    // separator written before it.
                    if (idx < len - 1) {
                        sb.append(" " + util.fromHtml("&#9658;") + " ");
                    }
                }
            }
            m_goodGroupsRoot.setText(sb);
            m_goodGroupsRoot.setLinkTextColor(getResources().getColor(R.color.appActionBar));
            // LinkMovementMethod is what makes the spans respond to taps; without it the text only
            // looks like links.
            m_goodGroupsRoot.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    // Builds the spans the same way as setGoodGroups, with a different separator and the tags URI
    // action. It also makes the groups container visible.
    private void setGoodTags(JSONArray jArr)
    {
        m_bgLayoutGroups.setVisibility(View.VISIBLE);
        m_goodTagsRoot.setText("");
        Editable sb = new SpannableStringBuilder("");
        LinearLayout.LayoutParams lpm = (LinearLayout.LayoutParams)m_goodTagsRoot.getLayoutParams();
        lpm.setMargins(30, 10, 30, 10);
        m_goodTagsRoot.setLayoutParams(lpm);
        int len = jArr.length();
        if (len > 0) {
            for (int idx = 0; idx < len; idx++) {
                JSONObject json = jArr.optJSONObject(idx);
                if (json != null) {
                    String content = (String)util.getShitFromJsonObj(json,
                            "n", String.class, "");
                    String id = (String)util.getShitFromJsonObj(json,
                            "id", String.class, "");
                    util.appendSpan(sb, content, util.getUri(id, protocol.uriAction.TAGS.str));
                    if (idx < len - 1) {
                        sb.append(" " + util.fromHtml("&#9899;") + " ");
                    }
                }
            }
            m_goodTagsRoot.setText(sb);
            m_goodTagsRoot.setLinkTextColor(getResources().getColor(R.color.appActionBar));
            m_goodTagsRoot.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    // Fills the actions strip. It first rebuilds attrMap from each entry's u_str/ptoken/id and
    // action set, leaving out entries that lack either. It then creates thumbnail packages that
    // are sent lazily, as in setPhotos.
    protected void setActions(JSONArray acts)
    {
        attrMap = new HashMap<String, HashSet<Integer>>();
        for (int idx = 0; idx < acts.length(); idx ++) {
            JSONObject object = acts.optJSONObject(idx);
            String token = util.getStringFromShit(object, "u_str/ptoken/id");
            HashSet<Integer> actionsPreform = util.getUserActionsSet(object);
            if (token != null && actionsPreform != null)
                attrMap.put(token, actionsPreform);
        }

        m_actionsRoot.clearAll();
        m_actionsRoot.setListenVisibilityWhen(1);
        m_rootSV.setListenVisibilityWhen(1);
        m_actionsRoot.setJSONArray(acts);


        // Each completion looks up the user's action set in attrMap by ptoken/id and passes it to
        // getRatedBitmap together with the decoded image.
        Object[] actionGetThumbnails = new protocol.getActionsThumbnails(m_referrer).method(acts, new controller.pakhandler(m_act) {

                @Override
                protected void onSending(controller.pakkage pkg)
                {

                }

                @Override
                protected void onProgress(controller.pakkage pkg, int total, int current)
                {

                }

                @Override
                protected void onRefused(controller.pakkage pkg)
                {

                }

                @Override
                protected void onTimeout(controller.pakkage pkg)
                {

                }

                @Override
                public void onJSONKeyFound(controller.pakkage pkg, String key, Object subjson, Object view)
                {

                }

                @Override
                public void onJSONKeyNotFound(controller.pakkage pkg, String key, Object view)
                {

                }

                @Override
                protected void onCompleted(controller.pakkage pkg)
                {

                    Object jo = pkg.getResponse();
                    JSONObject jgood = (JSONObject) jo;
                    if (protocol.isErrorCodeOk(jgood)) {
                        String ptokenId = util.getStringFromShit(jgood, "ptoken/id");
                        HashSet<Integer> actions = attrMap.get(ptokenId);
                        Bitmap bmp = util.getBitmapFromJson(jgood, false);
                        bmp = util.getRatedBitmap(bmp, m_act, actions);
                        if (bmp != null) {
                            m_actionsRoot.setValueByTag(pkg, bmp, ImageView.class, 0);
                            View viewHolder = (View) util.getViewByClassAndTag_actions(
                                    m_actionsRoot, complexView.class, pkg, 0);
                            if (viewHolder != null) {
                                ((complexView) viewHolder).setBackgroundResource(0, ImageView.class, 0);
                            }
                        }
                    }
                }
            });
        // Taps on action thumbnails open the user screen through actionClickListener.
        m_actionsRoot.addViews(actionGetThumbnails, m_listenerActionClick, 5, 0, 5, 0);
    }

    // Shows the current language label and the number of available languages. Without a language
    // list, the count reads 1 and visibility is left as it was. With a list, both rows are hidden
    // unless it has at least 2 languages.
    protected void setLanguages()
    {
        if (m_langsJsonArr == null) {
            m_languages.setValue(util.fromHtml(String.format(getString(R.string.fragGoodsLanguage), protocol.getLangStr(m_lang))), 0);
            m_languages.setValue("1", 1);
        } else {
            m_languages.setValue(util.fromHtml(String.format(getString(R.string.fragGoodsLanguage), protocol.getLangStr(m_lang))), 0);
            m_languages.setValue(String.valueOf(m_langsJsonArr.length()), 1);
            if (m_langsJsonArr.length() < 2) {
                m_languages.setVisibility(View.GONE);
                m_languagesHeader.setVisibility(View.GONE);
            } else {
                m_languages.setVisibility(View.VISIBLE);
                m_languagesHeader.setVisibility(View.VISIBLE);
            }
        }
    }

    // Removes the first row whose JSON has t equal to the type; a type with no row is left as is.
    protected void removeAttr(String attrType)
    {
        View view = util.getViewByJsonValue(m_attrRoot, "t", attrType);
        if (view != null)
            m_attrRoot.removeView(view);
    }

    // Renders one attribute as a swipe row and inserts it by priority. Any existing row of the
    // same type is removed first, so calling this again for a type replaces its row instead of
    // adding a second one.
    protected void setAttr(JSONObject attr)
    {
        String type = (String)util.getShitFromJsonObj(attr, "t", String.class, null);
        int prio = (int)util.getShitFromJsonObj(attr, "prio", Integer.class, 0);
        int state = (int)util.getShitFromJsonObj(attr, "st", Integer.class, 0);

        // Removal and the type record happen before the checks below. An update with negative st
        // therefore removes the type's row and still marks the type as present for the add menu.
        removeAttr(type);
        m_AttrTypeItems.put(type, true);

        String name = (String)util.getShitFromJsonObj(attr, "n");
        viewDataContainer vdc = new viewDataContainer();
        container.attribute cont = new container.attribute(m_act, attr);
        vdc.put(viewDataContainer.keysData.CONTAINER, cont);
        vdc.put(viewDataContainer.keysData.VIEW_TYPE, viewDataContainer.viewType.ATTR);
        Object content1 = null;

        // Only attributes with non-negative st get text. The row is dropped when st is negative,
        // when the display name n is empty, or when the text is null.
        if (state >= 0) {
            content1 = cont.toString();
        }

        if (!(state >= 0 && util.isStrNotEmpty(name)
                && ( ( content1 instanceof String && util.isStrNotEmpty((String)content1) )
                || content1 != null ) ))
            return;

        protocol.attrType linkType = null;

        // The row layout holds a two-page Swipe pager: page one shows the text and page two holds
        // two action buttons, sub1 and sub2.
        complexView item = new complexView(m_act, R.layout.swipe_list_item, 4);
        String content2 = String.valueOf(content1);
        String content = String.format("<b>%s</b>: %s", name, content2);
        String content3 = (String)util.getShitFromJsonObj(cont.json, "cont", String.class, null);
        String id = (String)util.getShitFromJsonObj(cont.json, "cont/id", String.class, null);
        guiFactory.linkifyContainer link = new guiFactory.linkifyContainer(content);

        // Manufacturer, vendor and author values that have a cont/id become a link to that
        // manufacturer-profile URI. They also set linkType, which later makes a tap open
        // fragmentTags.
        if (util.isStrNotEmpty(id) && protocol.isAttrTypeEqual(type, protocol.attrType.PROIZ)) {
            // Attribute with url - manufacturer
            item.setValue((link.appendPair(protocol.getUriManufacturerProfile( id, protocol.uriType.INT), content2)).getSpan(), 0);
            linkType = protocol.attrType.PROIZ;

        } else if (util.isStrNotEmpty(id) && protocol.isAttrTypeEqual(type, protocol.attrType.VENDOR)) {
            item.setValue((link.appendPair(protocol.getUriManufacturerProfile( id, protocol.uriType.INT), content2)).getSpan(), 0);
            linkType = protocol.attrType.VENDOR;
            // A vendor also fills the second header line.
            m_tvheadertv2.setText(content2);
        } else if (util.isStrNotEmpty(id) && protocol.isAttrTypeEqual(type, protocol.attrType.AUTHOR)) {
            item.setValue((link.appendPair(protocol.getUriManufacturerProfile( id, protocol.uriType.INT), content2)).getSpan(), 0);
            linkType = protocol.attrType.AUTHOR;
        }  else if (protocol.isAttrTypeEqual(type, protocol.attrType.DESC)){
                if (content2.length() > 60) {
                   final String fin_content = content;
                    content2 = content2.substring(0, 60) + "...";
                    final View vMore = item.findViewById(R.id.tvMore);
                    vMore.setVisibility(View.VISIBLE);
                    vMore.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            vMore.setVisibility(View.GONE);
                            item.setValue(util.fromHtml(fin_content), 0);
                        }
                    });
                }
                content = String.format("<b>%s</b>: %s", name, content2);
                item.setValue(util.fromHtml(content),0);

            }else {
            item.setValue(util.fromHtml(content), 0);
        }

        // Attributes not flagged edit lose the second button. The first button widens (weight 2),
        // turns red and becomes a complain button, and the button page shrinks from 0.8 to 0.5 of
        // the width.
        Swipe show = (Swipe)item.findViewById(R.id.sw_pager);
        float pageWidth = 0.8f;

        boolean attrIsInterior = (boolean)util.getShitFromJsonObj(attr, "edit", Boolean.class, false);
        if (!attrIsInterior) {
            View view;

            view = show.findViewById(R.id.page_two_sub2);
            view.setVisibility(View.GONE);

            view = show.findViewById(R.id.page_two_sub1);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            param.weight=2f;
            view.setLayoutParams(param);
            view.setBackgroundColor(getResources().getColor(R.color.appRedDark));
            TextView tv = (TextView)show.findViewById(R.id.tvSub1);
            tv.setText(m_act.getResources().getString(R.string.complain));
            view.setOnClickListener(new swipeListener(swipeButton.B_RIGHT, show, item, swipeType.COMPLAIN));
            pageWidth = 0.5f;
        }

        final float fPageWidth = pageWidth;
        show.setAdapter(new PagerAdapter()
        {
            @Override
            public int getCount()
            {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object o)
            {
                return view == (View)o;
            }

            // The pages are existing children of the row layout, so nothing is created or
            // destroyed here; instantiateItem only returns them by id.
            @Override
            public void destroyItem(View view, int position, Object o)
            {
            }

            @Override
            public Object instantiateItem(View view, int position)
            {
                int resid = 0;
                switch (position) {
                    case 0: resid = R.id.page_one; break;
                    case 1: resid = R.id.page_two; break;
                }
                return show.findViewById(resid);
            }

            // Page one takes the full width and page two the chosen fraction, so a swipe slides
            // the buttons in beside the text.
            public float getPageWidth(int position)
            {
                if (position == 1) {
                    return fPageWidth;
                }
                return 1;
            }
        });
        // Starts on the text page; notifyDataSetChanged makes the pager lay out again with the new
        // widths.
        show.setCurrentItem(0);
        show.getAdapter().notifyDataSetChanged();

        // Tapping the text opens the tag list for the linked manufacturer, vendor or author id.
        if (linkType != null) {
            View viewComplex = (View)item.findViewById(R.id.tvtest);
            if (viewComplex != null) {
                final protocol.attrType m_attributeType = linkType;
                viewComplex.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        fragmentTags fragTags = new fragmentTags(id, m_attributeType);
                        m_act.showFragment(fragTags);
                    }
                });
            }
        }

        // With del set, the second button deletes; otherwise it complains. For attributes without
        // the edit flag that button was already hidden above.
        boolean l_del = (boolean)util.getShitFromJsonObj(attr, "del", Boolean.class, false);
        if (l_del) {
            View view = item.findViewById(R.id.page_two_sub2);
            if (view != null) {
                view.setOnClickListener(new swipeListener(swipeButton.B_RIGHT, show, item, swipeType.DELETE));
            }
        } else {
            View view = item.findViewById(R.id.page_two_sub2);
            if (view != null) {
                view.setOnClickListener(new swipeListener(swipeButton.B_RIGHT, show, item, swipeType.COMPLAIN));
                TextView tv = (TextView)show.findViewById(R.id.tvSub2);
                tv.setText(m_act.getResources().getString(R.string.complain));
            }
        }

        // For editable attributes, the first button opens the edit action.
        if (attrIsInterior) {
            View  view = (View)item.findViewById(R.id.page_two_sub1);
            if (view != null) {
                view.setOnClickListener(new swipeListener(swipeButton.B_LEFT, show, item, swipeType.EDIT));
            }
        }

        item.setTag(vdc);
        item.setTag(vdc);

        // Insert after all items with the same or higher priority
        int insertPos = 0;
        int count = m_attrRoot.getChildCount();

        // Walks the rows in order and stops at the first one with a lower prio. With rows of prio
        // 50, 30 and 10 and a new prio of 30, insertPos becomes 2: after the existing 30 and
        // before the 10.
        for (int idx = 0; idx < count; idx++) {
            View curItem = m_attrRoot.getChildAt(idx);
            int curItemPrio = (int)util.getShitFromViewJson(curItem, "prio", Integer.class, 0);
            if (curItemPrio < prio)
                break;
            insertPos = idx + 1;
        }

        item.setButtonMoreVisible(true);
        m_attrRoot.addView(item, insertPos);
    }

    // Adds one price card per entry to the given container and tags each card with tag, so
    // removePricesByTag can clear one list without touching the other. The price root and header
    // become visible only when the array is non-empty.
    protected void setPrices(JSONArray prices, ViewGroup view, String tag, boolean addTop)
    {
        int len = prices.length();
        if (len > 0) {
            m_priceRoot.setVisibility(View.VISIBLE);
            m_priceHeader.setVisibility(View.VISIBLE);
        }
        for (int idx = 0; idx < len; idx++) {
            final JSONObject json = prices.optJSONObject(idx);
            String name = (String)util.getShitFromJsonObj(json,   "k_str/nn");
            String unit = (String)util.getShitFromJsonObj(json,   "k_str/ut");
            // pr/c may be a double or an integer. An integer 150 sets priceInt to 150 while
            // priceDouble stays -1 and is then replaced, giving the string 150.0. A missing value
            // gives -1.0.
            Object obj = util.getShitFromJsonObj(json, "pr/c");
            int priceInt = -1;
            double priceDouble = -1;
            if (obj instanceof Double || obj instanceof Float)
                priceDouble = (double) obj;
            else if (obj instanceof Integer)
                priceInt = (int)obj;
            if (priceDouble < 0)
                priceDouble = priceInt;

            String priceStr = String.valueOf(priceDouble);
            String moneyType = (String)util.getShitFromJsonObj(json, "pr/v");
            String str_distance = util.getDistantion(json, "dist/calculated");

            boolean exist = util.getBoolFromJsonObj(json, "exist", false);

            // A price is stale when the configured expiry in days is positive and the time since
            // u/$date reaches it; 7 days is 604800000 ms. A price counts as current only when it
            // is not stale and exist is true.
            long lastmodified    = util.getLongFromJsonObj(json, "u/$date", 0);
            long priceExpiredDays = sqlcontroller.getPriceExp();
            long expired = 0;
            if ( 0 < priceExpiredDays &&
                 24*priceExpiredDays*60*60*1000 <=  util.now() - lastmodified) {
                expired = 1;
            }
            expired = expired == 0 && exist ? 0 : 1;


            complexView item = new complexView(m_act, R.layout.shop_price_ctrl, 2);
            // Without a calculated distance, the distance field shows a globe icon from the icon
            // font instead.
            if (str_distance != null) {
                item.setValue(str_distance, 1);
            } else {
                TextView tvDistance = (TextView) item.findViewById(R.id.shopPriceCtrlDistance);
                Typeface typeFace = sharedStuff.getFont(sharedStuff.font.AWESOME);
                tvDistance.setTypeface(typeFace);
                tvDistance.setText(getString(R.string.icon_earth));
            }
            String strPrice = converter.price(priceStr, moneyType);
            item.setValue(name, 0);
            item.setValue(strPrice, 2);
            item.setTag(tag);

            // Stale or non-existing prices are drawn gray, current ones blue.
            if (expired != 0) {
                item.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#999999")), RelativeLayout.class, 0);
            } else {
                item.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#34C6EB")), RelativeLayout.class, 0);
            }

            // Tapping a card opens the shop dialog for that entry's JSON, and the main handler
            // receives any requests it sends.
            item.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    guiFactory.showOnShopClickDlg(m_act, m_hdr, json);

                }
            });

            // Inserting each card at index 0 reverses the array: entries A, B, C appear as C, B,
            // A, all before the cards already present.
            if (addTop == true) {
                view.addView(item, 0);
            } else {
                view.addView(item);
            }
        }
    }

    protected void clearBar(){
        m_buttonBar.clear();
    }

    // Resets the price summary row to an empty price and a count of 0; refreshPrice calls it when
    // the price block has no first entry.
    protected void clearPrice()
    {
        m_priceItem.setValue("", 0);
        m_priceItem.setValue("0", 1);
    }

    // Empties the photo strip and turns off visibility tracking, so scrolling no longer sends
    // thumbnail packages.
    protected void clearPhotos()
    {
        m_photosRoot.clearAll();
        m_photosRoot.setListenVisibilityWhen(0);
        m_rootSV.setListenVisibilityWhen(0);
    }

    protected void clearActions()
    {
        m_actionsRoot.clearAll();
        m_actionsRoot.setListenVisibilityWhen(0);
        m_rootSV.setListenVisibilityWhen(0);
    }

    enum swipeButton { B_LEFT, B_RIGHT};
    enum swipeType { COMPLAIN, EDIT, DELETE };

    // Stops updates for one listener. It does nothing when the listener or the activity is null,
    // so it can run after detaching or after the listener has already removed itself.
    protected void removeLocationListener(locationListener listener)
    {
        if (listener != null && m_act != null) {
            LocationManager locMan = (LocationManager) m_act.getSystemService(Context.LOCATION_SERVICE);
            if (locMan != null )
                locMan.removeUpdates(listener);
        }
    }

    // Asks for updates from both providers and returns the device's geolocation setting, not
    // whether any request succeeded.
    protected boolean setLocationListener()
    {

        final boolean enabledGPS = util.isGeolocationEnabled(m_act);

        OnPermissionGrantedCallback callback = new OnPermissionGrantedCallback() {
            @Override
            public void onPermissionGranted() {
            }
        };
        // The permission check runs before the requests, and its granted callback is empty, so a
        // permission granted at this point does not start the requests again.
        locationManager.checkPermission(m_act, m_rootView, callback);



        try {
            LocationManager locman = (LocationManager)m_act.getSystemService(Context.LOCATION_SERVICE);

            // Each provider has its own try block, so a GPS request that throws because the device
            // has no such provider does not stop the network request. A
            // SecurityException from a missing location permission is swallowed here; then no
            // updates arrive and prices stay without a location.
            try {
                    locman.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_EVERY_MS, LOCATION_UPDATE_MIN_DISTANCE, m_listenerLocationGPS);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            try {
                locman.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_EVERY_MS, LOCATION_UPDATE_MIN_DISTANCE, m_listenerLocationNet);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {

            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return enabledGPS;
    }

    // header/allow_pur controls both the price header and the purchase button.
    private void showBuyButton(boolean hasPrice){
        m_priceHeader.setVisibility(hasPrice ? View.VISIBLE : View.GONE);
        m_butIBought.setVisibility(hasPrice ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void clear()
    {
    }

    // Opens an editor for the good name. Save is enabled only when the normalized text has at
    // least 2 characters and differs from the current name; this is checked once when the dialog
    // shows and again after every edit. Saving sends a name attribute through set_attr, and its
    // response updates the header.
    private void titleEditDialog(){

        final EditText input = new EditText(m_act);
        input.setGravity(Gravity.START);
        input.setBackground(null);

        input.requestFocus();
        // The keyboard is requested again after 200 ms, by which time the dialog window can take
        // focus.
        input.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                InputMethodManager imm = (InputMethodManager)m_act.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);

        // Prefills only a real name, never the red placeholder.
        if(m_isHasName)
            input.setText(m_goodName);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        final AlertDialog dialog= new AlertDialog.Builder(m_act)
                .setTitle(getString(R.string.fragGoodsSetName))
                .setView(input)
                .setPositiveButton(getString(R.string.fragGoodsSave), new DialogInterface.OnClickListener()
                {
                    // The text goes through updateStringForAttributes before sending, just as in
                    // the enabling checks, so the value that was checked is the value sent.
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        String value = input.getText().toString();
                        container.attribute cont = new container.attribute(m_act);
                        cont.setType(protocol.getAttrByStr("name"));
                        value = guiFactory.updateStringForAttributes(value);
                        cont.setValues(new String[] {value});
                        protocol.setAttr(m_hdr, m_token, m_lang, cont);
                    }
                })
                .setNegativeButton(getString(R.string.fragGoodsCancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                }).create();
        // The first button state is set in onShow, since getButton returns the buttons only once
        // the dialog is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                String value = input.getText().toString();
                value = guiFactory.updateStringForAttributes(value);
                if (value.length() < 2 || (m_goodName != null && m_goodName.equals(value)))
                    ((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                else ((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }

        });
        dialog.show();
        // The watcher is attached after show so getButton finds the button. Typing Milk when the
        // name is already Milk disables Save, and so does a single letter.
        input.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                String value = input.getText().toString();
                value = guiFactory.updateStringForAttributes(value);
                if(value.equals(m_goodName))
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                else if (value.length() < 2)
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                else
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        });
        InputMethodManager imm=(InputMethodManager) m_act.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, 1);
    }

    // Resets the header to the empty-photo icon with tag EMPTY and blanks the three text lines.
    protected void clearViews()
    {
        m_ivheader.setImageBitmap(sharedStuff.getEmptyPhotoIcon());
        m_ivheader.setTag(headerPhotoTag.EMPTY);
        m_ivheaderbkgrnd.setImageBitmap(null);
        m_tvheadertv1.setText("");
        m_tvheadertv2.setText("");
        m_tvheadertv3.setText("");
    }

    public void setNoUpdate(boolean m_noUpdate)
    {
        this.m_noUpdate = m_noUpdate;
    }

    // Puts the header image into the empty-photo state and sets its click handler;
    // HeaderPhotoClick reads the tag set here.
    private void initHeader()
    {
        m_ivheader.setImageBitmap(sharedStuff.getEmptyPhotoIcon());
        m_ivheader.setTag(headerPhotoTag.EMPTY);
        m_ivheader.setOnClickListener(m_HeaderPhotoClick);
    }

    // Restores the token from the state bundle when the key is present; otherwise the current
    // token is kept.
    @Override
    protected void onInitState(Bundle inst)
    {
        if (inst != null) {
            {
                String key = SAVE_GTOKEN;
                if (inst.containsKey(key)) {
                    setToken(inst.getString(key));
                }
            }
        }
    }

    // Builds every section below the base header in display order: lists, comments, prices,
    // purchase button, attributes, groups, tags, photos, actions, languages and scan info. Each
    // data-bound view is registered with a path filter on m_hdr or m_hdrPrices, so responses fill
    // it through onJSONKeyFound. Nothing is built when the fragment is not added, and the fields
    // then stay null.
    @Override
    protected View onInitGui(LayoutInflater inflater)
    {
        View root = super.onInitGui(inflater);
        if( m_goodsDebug){
            String p1 = "http://logs.example:1111/server/log.php";
            String p2 = "text=onInitGui";
            util.sendHttpPostAsync(p1, p2);
        }

        if (isAdded()) {
            setHasOptionsMenu(true);


            initHeader();
            // List membership rows start hidden; CheckTask shows them when the good is in at least
            // one list.
            m_listsRootHeader = new complexView(m_act, R.layout.list_header, 16);
            m_listsRootHeader.setValue(R.string.fragGoodsInLists, 0);
            m_listsRootHeader.setVisibility(View.GONE);
            m_root.addView(m_listsRootHeader);
            m_listsRoot = new LinearLayout(m_act);
            m_listsRoot.setOrientation(LinearLayout.VERTICAL);
            m_listsRoot.setVisibility(View.GONE);
            m_root.addView(m_listsRoot);

            // Header
            m_hdr.addListener(
                    new controller.pakhandler.filter(JSON_GOODGET_PTOKENID,
                            new String[] { "action" },
                            new String[] { "good_get" }),
                    m_ivheader);

            // Each filter pairs a response path with an action condition. Only good_get responses
            // deliver that path to the attached view, which here is the title.
            m_hdr.addListener(
                    new controller.pakhandler.filter(JSON_GOODGET_NAME,
                            new String[] { "action" },
                            new String[] { "good_get" }),
                    m_tvheadertv1);

            m_hdr.addListener(
                    new controller.pakhandler.filter(JSON_GOODGET_EAN,
                            new String[] { "action" },
                            new String[] { "good_get" }),
                    m_tvheadertv3);

            // A known EAN is shown before any response arrives.
            if (util.isStrNotEmpty(m_ean)) {
                m_tvheadertv3.setText(m_ean);
            }

            // Rating
            m_hdr.addListener(
                    new controller.pakhandler.filter(JSON_GOODGET_RATE,
                            new String[] { protocol.key.ACTION.str },
                            new String[] { protocol.actions.GOOD_GET.str }),
                    null);

            // Tapping the title opens the name editor.
            m_tvheadertv1.setOnClickListener(m_TitleClick);

            m_feedbacksHdr = guiFactory.createComplexView(m_root, R.layout.list_header, 16, new String[] { getString(R.string.actGoodsComments) }, null);
            // Comment count row. It stays hidden until feedback/fb_cnt is found and is hidden
            // again when that key is missing.
            m_feedbacks = new complexView(m_act, R.layout.list_item_with_count, 4);
            m_feedbacks.setTag("FEEDBACKS");
            m_feedbacks.setVisibility(View.GONE);
            m_feedbacks.setValue(R.string.actGoodsComments, 0);
            m_feedbacks.setValue("0", 1);
            m_hdr.addListener(
                    new controller.pakhandler.filter(JSON_GOODGET_FEEDBACK_CNT,
                            new String[] { "action" },
                            new String[] { "good_get" }),
                    m_feedbacks);
            m_feedbacks.setOnClickListener(m_listenerComments);
            m_root.addView(m_feedbacks);

            // Top comment row, filled by updateFeedbacks.
            m_feedbackTop = new complexView(m_act, R.layout.list_item, 4);
            m_feedbackTop.setTag("FEEDBACKTOP");
            m_feedbackTop.setVisibility(View.GONE);
            m_root.addView(m_feedbackTop);

            m_feedbackButAdd = new complexView(m_act, R.layout.list_button, 8);
            m_feedbackButAdd.setTag("FEEDBACK_BUT_ADD");
            m_feedbackButAdd.setValue(R.string.actGoodsCommentAdd, 0);
            m_feedbackButAdd.setOnClickListener(m_listenerFeedbackAdd);
            m_root.addView(m_feedbackButAdd);


            m_priceHeader = new complexView(m_act, R.layout.list_header, 16);
            m_priceHeader.setValue(R.string.actGoodsPrice, 0);
            m_root.addView(m_priceHeader);

            // Price summary row. It receives the price, price[]/cnt and priceall blocks and opens
            // the shop list when tapped.
            m_priceItem = new complexView(m_act, R.layout.list_item_with_count, 4);
            m_priceItem.setTag("PRICE");
            m_priceItem.setVisibility(View.GONE);
            m_priceItem.setOnClickListener(mShowShopsListener);
            m_priceItem.setValue("0", 1);
            m_hdr.addListener(
                    new controller.pakhandler.filter(JSON_GOODGET_PRICE_CNT,
                            new String[] { "action" },
                            new String[] { "good_get" }),
                    m_priceItem);

            // This registration needs onAttach to have run, because the prices handler is created
            // there.
            m_hdrPrices.addListener(
                    new controller.pakhandler.filter(JSON_GOODGET_PRICEALL,
                            new String[] { "action" },
                            new String[] { "good_get" }),
                    m_priceItem);

            m_root.addView(m_priceItem);

            // Horizontal strip of price cards holding both the main and the priceall cards.
            m_priceHSV = new HorizontalScrollView(m_act);
            m_priceHSV.setBackgroundColor(Color.WHITE);

            m_priceRoot = new LinearLayout(m_act);
            m_priceRoot.setBackgroundColor(Color.WHITE);
            m_priceRoot.setOrientation(LinearLayout.HORIZONTAL);
            m_priceHSV.addView(m_priceRoot);
            m_priceRoot.setVisibility(View.GONE);

            m_hdr.addListener(
                    new controller.pakhandler.filter(MAINPRICE,
                            new String[] { "action" },
                            new String[] { "good_get" }),
                    m_priceRoot);

            m_hdr.addListener(
                    new controller.pakhandler.filter(JSON_GOODGET_PRICE,
                            new String[] { "action" },
                            new String[] { "good_get" }),
                    m_priceItem);
            
            m_root.addView(m_priceHSV);

            // Purchase button, whose visibility follows header/allow_pur.
            m_butIBought = new complexView(m_act, R.layout.list_button, 8);

            m_butIBought.setOnClickListener(m_listenerBuyBut);
            m_butIBought.setValue(R.string.actGoodsBay, 0);
            m_root.addView(m_butIBought);

            // Attributes
            m_aboutHeader = new complexView(m_act, R.layout.list_header, 16);
            m_aboutHeader.setValue(R.string.actGoodsDesc, 0);
            m_aboutHeader.setVisibility(View.GONE);
            m_root.addView(m_aboutHeader);
            // Container for the attribute rows, filled by setAttributes and kept sorted by prio
            // through setAttr.
            m_attrRoot = new LinearLayout(m_act);

            m_attrRoot.setOrientation(LinearLayout.VERTICAL);
            m_hdr.addListener(
                    new controller.pakhandler.filter(JSON_GOODGET_ATTR,
                            new String[] { "action" },
                            new String[] { "good_get" }),
                    m_attrRoot);

            m_root.addView(m_attrRoot);

            // Add-attribute button. It starts hidden, updateAttrButton shows it after a good
            // response, and a tap opens its context menu.
            m_attrAddBut = new complexView(m_act, R.layout.list_button, 8);
            m_attrAddBut.setTag("ATTR_BUT_ADD");
            m_attrAddBut.setOnClickListener(m_listenerAttrAdd);
            m_attrAddBut.addPrevForDiv(m_attrRoot);
            m_attrAddBut.setVisibility(View.GONE);

            m_attrAddBut.setValue(R.string.actGoodsAttrAdd, 0);
            registerForContextMenu(m_attrAddBut);
            m_root.addView(m_attrAddBut);

            m_goodGroupsHeader = new complexView(m_act, R.layout.list_header , 16);
            m_goodGroupsHeader.setValue(R.string.fragGoodsGroups, 0);
            m_goodGroupsHeader.setVisibility(View.GONE);
            m_root.addView(m_goodGroupsHeader);

            m_goodGroupsRoot = new TextView(m_act);
            m_goodGroupsRoot.setBackgroundColor(Color.WHITE);
            m_bgLayoutGroups = new LinearLayout(m_act);
            m_bgLayoutGroups.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            m_bgLayoutGroups.setOrientation(LinearLayout.VERTICAL);
            m_bgLayoutGroups.setBackgroundColor(Color.WHITE);
            m_bgLayoutGroups.addView(m_goodGroupsRoot);
            m_bgLayoutGroups.setVisibility(View.GONE);
            m_root.addView(m_bgLayoutGroups);

            m_goodTagsHeader = new complexView(m_act, R.layout.list_header , 16);
            m_goodTagsHeader.setValue(R.string.actGoodsTags, 0);
            m_goodTagsHeader.setVisibility(View.GONE);
            m_root.addView(m_goodTagsHeader);

            m_goodTagsRoot = new TextView(m_act);
            m_goodTagsRoot.setBackgroundColor(Color.WHITE);

            m_bgLayout = new LinearLayout(m_act);
            m_bgLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            m_bgLayout.setOrientation(LinearLayout.VERTICAL);
            m_bgLayout.setBackgroundColor(Color.WHITE);
            m_bgLayout.addView(m_goodTagsRoot);
            m_bgLayout.setVisibility(View.GONE);
            m_root.addView(m_bgLayout);

            // Photos
            m_photosHeader = new complexView(m_act, R.layout.list_header, 16);
            m_photosHeader.setValue(R.string.actGoodsPhotos, 0);
            m_root.addView(m_photosHeader);

            // Photo strip inflated from a layout. Its own visibility listener receives slot
            // visibility from the outer scroll view, registered below.
            m_photosRoot = (horizontalScrollView)inflater.inflate(R.layout.layout_photo_slider, null);
            m_photosRoot.setGuiFactory(new guiFactory.complexItemFactory());
            m_photosRoot.setViewVisibilityListener(m_viewVisListener);

            m_photosAddBut = new complexView(m_act, R.layout.list_button, 8);
            m_photosAddBut.setTag("PHOTOS_BUT_ADD");
            m_photosAddBut.setOnClickListener(m_listenerPhotoAdd);
            m_photosAddBut.setValue(R.string.actGoodsPhotoAdd, 0);

            registerForContextMenu(m_photosAddBut);

            // The outer scroll view forwards visibility events to the strip, which is how
            // off-screen thumbnails wait until they are scrolled to.
            m_rootSV.addViewVisibilityListener(m_photosRoot.getListener(), m_photosRoot);
            m_root.addView(m_photosRoot);
            m_root.addView(m_photosAddBut);

            // Actions
            m_actionsHeader = new complexView(m_act, R.layout.list_header, 16);
            m_actionsHeader.setValue(R.string.actGoodsActions, 0);
            m_actionsHeader.setVisibility(View.GONE);
            m_root.addView(m_actionsHeader);

            // The actions strip reuses the photo slider layout in ACTIONS mode, with its own
            // visibility listener.
            m_actionsRoot = (horizontalScrollView)inflater.inflate(R.layout.layout_photo_slider, null);
            m_actionsRoot.setType(horizontalScrollView.photoType.ACTIONS);
            m_actionsRoot.setGuiFactory(new guiFactory.complexItemFactory());
            m_actionsRoot.setViewVisibilityListener(m_actionsViewVisListener);

            m_rootSV.addViewVisibilityListener(m_actionsRoot.getListener(), m_actionsRoot);
            m_root.addView(m_actionsRoot);


            m_hdr.addListener(
                    new controller.pakhandler.filter(JSON_GOODGET_PHOTOS,
                            new String[] { "action" },
                            new String[] { "good_get" }),
                    m_photosRoot);

            m_languagesHeader = new complexView(m_act, R.layout.list_header, 16);
            m_languagesHeader.setValue(R.string.fragGoodsAvailableLanguages, 0);
            m_languagesHeader.setVisibility(View.GONE);
            m_root.addView(m_languagesHeader);

            m_languages = new complexView(m_act, R.layout.list_item_with_count, 4);
            m_languages.setOnClickListener(m_listenerLangClick);
            // A tap calls openContextMenu, which needs the view registered here.
            registerForContextMenu(m_languages);
            m_languages.setVisibility(View.GONE);
            m_root.addView(m_languages);

            // Scan info row, filled from header/self.
            m_scannedWhen = new complexView(m_act, R.layout.list_info_gray, 4);
            m_root.addView(m_scannedWhen);

            m_hdr.addListener(
                    new controller.pakhandler.filter(JSON_GOODGET_SELF_SCANNED,
                            new String[] { "action" },
                            new String[] { "good_get" }),
                    m_scannedWhen);

            setFullScreenMode();

            // Two named load states. load_state_main drives the good request and the retry in
            // onLoadState.
            addLoadState("load_state_main");
            addLoadState("load_state_photo");
            if( m_goodsDebug){
                String action = "GOODSDEBUGURI";
                String errstr = "onInitGui: end";
                protocol.sendError(m_act, action, errstr, false);
            }
        }
        return root;
    }

    // Sets the button bar up for a good, with like, dislike and list buttons, keyed by the EAN.
    @Override
    protected void onButtonBarCreated(View root) {
        m_buttonBar.setType(protocol.type.GOOD);
        m_buttonBar.addButton(buttonBar.buttonType.LIKE);
        m_buttonBar.addButton(buttonBar.buttonType.DISLIKE);
        m_buttonBar.addButton(buttonBar.buttonType.LIST);
        m_buttonBar.setToken(m_ean, true);
    }

    // Requires an ActivityShowcase host and rethrows a failed cast with a message. The prices
    // handler is created here because it needs the activity as its context.
    @Override
    public void onAttach(Activity act)
    {
        super.onAttach(act);

        try {
            m_act = (ActivityShowcase)act;
            m_hdrPrices = new pricesHandler(m_act);
        } catch (ClassCastException e) {
            throw new ClassCastException(act.toString() + " must be a FragmentActivity!");
        }
    }

    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        // Reports the product screen to analytics each time the fragment is created.
        AppGoods.sendScreenName(AppGoods.analyticsScreenName.PRODUCT);
    }

    @Override
    public void onActivityCreated(Bundle savedInstance)
    {
        super.onActivityCreated(savedInstance);
    }

    // Restores the token and the pending photo path after recreation, so a camera result that
    // arrives after the fragment was recreated still finds its file.
    @Override
    public void onViewStateRestored(Bundle savedInstance)
    {
        super.onViewStateRestored(savedInstance);

        if (savedInstance != null) {
            {
                String key = SAVE_GTOKEN;
                if (savedInstance.containsKey(key)) {
                    m_token = savedInstance.getString(key);
                }
            }
            {
                String key = SAVE_PHOTOFILE_PATH;
                if (savedInstance.containsKey(key)) {
                    String filePath = savedInstance.getString(key);
                    File f = new File(filePath);
                    File fSaved = storageManager.getTempFilePersistent2();

                    m_photofile = f;
                }
            }
        }
    }

    @Override
    public void onSaveState(Bundle outSavedInstance)
    {
    }

    // Writes the token, possibly null, and the absolute path of a pending photo when there is one.
    @Override
    public void onSaveInstanceState(Bundle outSavedInstance)
    {
        super.onSaveInstanceState(outSavedInstance);
        {
            String key = SAVE_GTOKEN;
            outSavedInstance.putString(key, m_token);
        }
        if (m_photofile != null) {
            String key = SAVE_PHOTOFILE_PATH;
            outSavedInstance.putString(key, m_photofile.getAbsolutePath());
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (m_goodsDebug) {
            String action = "GOODSDEBUGURI";
            String errstr = "onResume";
            protocol.sendError(m_act, action, errstr, false);
        }
        // Each resume sets the title, re-checks the share icon and refreshes list membership.
        m_act.setAppTitle(R.string.titleGood);
        setShareIconVisibility();

        checkListsByToken();

        updateFavButton();
    }

    // Reads the list headers for the token on the calling thread and marks the good as saved when
    // at least one exists. Needs both a token and the button bar.
    private void updateFavButton()
    {
        if (m_token != null) {
            if (m_buttonBar != null) {
                JSONArray jArr = ListProvider.getHeadersByGoodToken(m_token);
                int cnt = jArr.length();
                if (cnt > 0)
                    setSavedInLists(true);
                else
                    setSavedInLists(false);

                m_buttonBar.updateListBut();
            }
        }
    }
    // Location updates stop while paused and the list rows are cleared; onResume rebuilds them
    // through CheckTask.
    @Override
    public void onPause()
    {
        super.onPause();
        removeLocationListener(m_listenerLocationGPS);
        removeLocationListener(m_listenerLocationNet);
        m_listsRoot.removeAllViews();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        removeLocationListener(m_listenerLocationGPS);
        removeLocationListener(m_listenerLocationNet);
        // Also ends any app indexing started for this good.
        stopAppIdxData();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Drops the activity and the prices handler; callbacks that check m_act for null then
        // ignore late responses.
        m_act = null;
        m_hdrPrices = null;
    }

    // Returns null until both the name and the token are known. Otherwise it shares plain text
    // built from the social format with the name, the web URL and the hashtag.
    @Override
    public Intent formShareIntent()
    {
        Intent share = null;

        if (m_goodName != null && m_token != null) {
            Uri uri = protocol.getUriProduct(null, m_token, protocol.uriType.WEB);
            share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, String.format(social.getShareGoodFormat(),
                    m_goodName, uri.toString(), social.getHashTag()));
        }
        return share;
    }

    // Builds the client once with the app indexing API and connects it when it is not connected.
    // connect is asynchronous, so the returned client may still be connecting.
    protected GoogleApiClient getGApiClient()
    {
        if (m_gapiClient == null) {
            m_gapiClient = new GoogleApiClient.Builder(m_act).addApi(AppIndex.API).build();
        }
        if (!m_gapiClient.isConnected()) {
            m_gapiClient.connect();
        }
        return m_gapiClient;
    }

    // Title preference is EAN plus name, then the name alone, then the EAN alone, else an empty
    // string. EAN 12345 and name Tea give 12345 Tea.
    protected String getAppIdxTitle()
    {
        if (util.isStrNotEmpty(m_ean) && util.isStrNotEmpty(m_goodName)) {
            return m_ean + " " + m_goodName;
        } else if (util.isStrNotEmpty(m_goodName)) {
            return m_goodName;
        } else if (util.isStrNotEmpty(m_ean)) {
            return m_ean;
        }
        return "";
    }

    // Builds the action and starts indexing, or only logs when the debug indexing flag is set.
    // Without a title or a token, nothing starts.
    protected void startAppIdxData()
    {
        if (formAppIdxAction() != null) {
            if (!info.DEBUG_APP_INDEXING) {
                AppIndex.AppIndexApi.start(getGApiClient(), m_appIdxAction);
            } else {
                logger.d(String.format("#####\nSTART APP INDEXING\n#####\n"), info.DEBUG_APP_INDEXING);
            }
        }
    }

    // Ends the last built action and disconnects the client, or only logs when the debug indexing
    // flag is set.
    protected void stopAppIdxData()
    {
        if (m_appIdxAction != null) {
            if (!info.DEBUG_APP_INDEXING) {
                AppIndex.AppIndexApi.end(getGApiClient(), m_appIdxAction);
            } else {
                logger.d(String.format("#####\nSTOP APP INDEXING\n#####\n"), info.DEBUG_APP_INDEXING);
            }
            getGApiClient().disconnect();
        }
    }

    // Builds a view action with the web and app URIs in the current language and stores it in
    // m_appIdxAction. When the title or the token is empty, it clears the field and returns null.
    protected Action formAppIdxAction()
    {
        if (util.isStrNotEmpty(getAppIdxTitle()) && util.isStrNotEmpty(m_token)) {
            String title = getAppIdxTitle();
            Uri uriWeb = protocol.getUriProduct(m_lang, m_token, protocol.uriType.WEB);
            Uri uriApp = protocol.getUriProduct(m_lang, m_token, protocol.uriType.ANDROID_APP);
            logger.d(String.format("AppIdxAction\nTitle: %s\nuriWeb: %s\nuriApp: %s", title, uriWeb, uriApp),
                    info.DEBUG_APP_INDEXING);
            m_appIdxAction = Action.newAction("http://schema.org/ViewAction", getAppIdxTitle(), uriWeb, uriApp);
            return m_appIdxAction;
        }
        m_appIdxAction = null;
        return null;
    }

    // Handles every response of the main request channel. onCompleted dispatches on the request or
    // response action, and the path listeners feed onJSONKeyFound and onJSONKeyNotFound with the
    // view registered for each path.
    class mainHandler extends controller.pakhandler
    {
        public mainHandler(Context act)
        {
            super(act);
        }

        /**
         * Some branches match the request action (photo upload, good_get, icons) and others the
         * response action (feedback, removal, complaints, attribute list, set_attr).
         */
        @Override
        protected void onCompleted(controller.pakkage pkg)
        {
            AppGoods.getPerfLogger().start("onRequestCompleted", "fragmentGoods");
            if (m_goodsDebug) {
                String p1 = "https://logs.example:1111/server/log.php";
                String p2 = "text=onCompleted";
                util.sendHttpPostAsync(p1, p2);
            }

            // Responses that arrive after detaching have no activity and are ignored, as are
            // responses without a body.
            if (pkg != null && m_act!=null) {
                JSONObject res = pkg.getResponse();

                if(res!=null){
                    String reqAction = protocol.getActionFromJson(pkg.getRequestJson());
                    String resAction = protocol.getActionFromJson(pkg.getResponse());

                    // Called for every response; it acts only on good_get and set_attr.
                    updateHeaderNameView(pkg);

                    // Photo upload finished. A failure shows the ban dialog when it applies, and
                    // the temporary file is deleted either way.
                    if (protocol.actions.PHOTO_SENDCLOSE.str.equals(reqAction)) {
                        util.printJSON(res, "PHOTO_SENDCLOSE", info.DEBUG_MESSAGE_PHOTO_SEND);
                        if (!protocol.isErrorCodeOk(res)) {
                            util.showBannedDlgIfBanned(m_act, pkg);
                        }
                        if (m_photofile != null) {
                            m_photofile.delete();
                        }

                    } else if (protocol.actions.GOOD_GET.str.equals(reqAction)) {
                        // Every good_get completion with a body marks the main load state as
                        // loaded. The rest of this branch needs a success code and an added
                        // fragment.
                        updateAttrButton();

                        util.printJSON(pkg.getRequestJson(), info.DEBUG_GOODGET);
                        util.printJSON(res, info.DEBUG_GOODGET);
                        setLoadState("load_state_main", fragmentShowcase.loadState.LOADED);

                        if (protocol.isErrorCodeOk(res) && isAdded()) {
                            m_buttonBar.setDisableClicks(false);
                            m_priceRoot.setVisibility(View.VISIBLE);
                            // Groups come from the cont array of the GRP block; the first group's
                            // id also goes to the button bar.
                            JSONArray grp_arr = (JSONArray)util.getShitFromJsonObj(res,
                                    protocol.blockinfo.GRP.str + "/cont", JSONArray.class, null);
                            if (grp_arr != null && grp_arr.length()>0) {
                                m_goodGroupsHeader.setVisibility(View.VISIBLE);
                                m_goodGroupsRoot.setVisibility(View.VISIBLE);
                                setGoodGroups(grp_arr);
                                JSONObject json = grp_arr.optJSONObject(0);
                                m_grid = (String)util.getShitFromJsonObj(json, "id", String.class, null);
                                if(m_grid!=null)
                                    m_buttonBar.setGRPID(m_grid);
                            }
                            // The EAN is refreshed from header/ean before the sections that read
                            // it.
                            setEan(pkg);
                            showHiden();
                            // The actions strip and its header appear only when actions/u_strs is
                            // present.
                            JSONArray jarrActions = (JSONArray)util.getShitFromJsonObj(res, "actions/u_strs", JSONArray.class, null);
                            if (jarrActions != null) {
                                m_actionsHeader.setVisibility(View.VISIBLE);
                                setActions(jarrActions);
                                m_actions = jarrActions;
                            }


                            JSONArray jarrTags = (JSONArray)util.getShitFromJsonObj(res, "tags", JSONArray.class, null);
                            if (jarrTags != null) {
                                m_goodTagsHeader.setVisibility(View.VISIBLE);
                                setGoodTags(jarrTags);
                            }
                            // After the favorite flags, the token is set from header/gtoken, so a
                            // good opened by EAN gains a token before the price request, the share
                            // intent and app indexing below read m_token.
                            setFavors(res);
                            // set token
                            setToken((String)util.getShitFromJsonObj(res, "header/gtoken"));
                            hideSwipeRefreshBar();

                            // m_photosv2 keeps its old value when the response has no photos
                            // array.
                            JSONArray photosv2 = util.getArrFromJsonObj(res, JSON_GOODGET_PHOTOS, null);
                            if(photosv2!=null){
                                m_photosv2=photosv2;
                            }
                            m_photosv2_moredata = util.getBoolFromJsonObj(res, "photosv2/moredata", false);
                            // The language list and the language are read from the response before
                            // setLanguages uses them.
                            m_langsJsonArr = (JSONArray)util.getShitFromJsonObj(res, "header/langs", JSONArray.class, null);
                            m_lang = (String)util.getShitFromJsonObj(res, "header/lang", String.class, null);
                            setLanguages();

                            updateFeedbacks(res);
                            checkShareIcon();

                            boolean hasPrice = util.getBoolFromJsonObj(res, "header/allow_pur", false);
                            showBuyButton(hasPrice);

                            // The priced shop list is requested and location updates start only
                            // when gotFrom is 2. m_location is usually still null here, and the
                            // first fix triggers a second request that carries a location.
                            if (pkg.gotFrom == 2) {
                                protocol.getGoodPrices(new controller.pakdep(FragmentGoods.this), m_token, m_hdrPrices,
                                        m_location, null, getReferrer());
                                setLocationListener();
                            }

                            if (m_goodsDebug) {
                                String p1 = "http://logs.example:1111/server/log.php";
                                String info = util.getDeviceInfoStr();
                                String p2 = "text=onCompleted finished! deviceinfo: " + info;
                                util.sendHttpPostAsync(p1, p2);
                            }
                            // App indexing starts only when there is no referrer and gotFrom is 2.
                            if (FragmentAttachable.referrer.NONE == getReferrer()
                                    && pkg.gotFrom == 2) {
                                startAppIdxData();
                            }
                        }
                    } else if (protocol.isActionEqual(res, protocol.actions.ATTRLIST_GET) && isAdded()) {
                        // Attribute type list, requested by onGetGood and stored for the
                        // add-attribute menu.
                        sharedStuff.setAttrList(res);
                    } else if (protocol.actions.ICON_GET.str.equals(reqAction) && isAdded()) {
                        if (protocol.isErrorCodeOk(res)) {
                            // The header icon that was queued once the header ptoken was found.
                            setHeaderBitmapJson(res);
                        }
                    } else if (protocol.actions.FEEDBACK.str.equals(resAction) && isAdded()) {
                        if (protocol.isErrorCodeOk(res)) {
                            // A feedback response refreshes the top comment row; a failure shows
                            // the ban dialog when it applies.
                            updateFeedbacks(res);
                        } else {
                            util.showBannedDlgIfBanned(m_act, pkg);
                        }
                    } else if (protocol.actions.FB_REMOVE.str.equals(resAction) && isAdded()) {
                        if (protocol.isErrorCodeOk(res)) {
                            Toast.makeText(m_act, "Successfully removed!",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            util.showBannedDlgIfBanned(m_act, pkg);
                        }
                    } else if (protocol.isActionEqual(res, protocol.actions.COMPLAIN)) {
                        if (protocol.isErrorCodeOk(res))
                            util.showComplainSuccessful();
                        else
                            util.showBannedDlgIfBanned(m_act, pkg);
                    } else if (protocol.isActionEqual(res, protocol.actions.SET_ATTR) && isAdded()) {
                        if (protocol.isErrorCodeOk(res)) {
                            // On set_attr success the header name updates, and the returned
                            // attribute replaces its row in place.
                            updateHeaderNameView(pkg);
                            JSONObject attr = (JSONObject)util.getShitFromJsonObj(res, JSON_GOODGET_ATTR, JSONObject.class, null);
                            if (attr != null)
                                setAttr(attr);
                        } else {
                            util.showBannedDlgIfBanned(m_act, pkg);
                        }
                    }
                }
            }
            AppGoods.getPerfLogger().stop("onRequestCompleted", "fragmentGoods");
        }

        /**
         * A canceled good request resets the main load state to NONE, and onLoadState answers that
         * with a new request.
         */
        @Override
        protected void onCanceled(controller.pakkage pkg)
        {
            if (protocol.isActionEqual(pkg, protocol.actions.GOOD_GET)) {
                setLoadState("load_state_main", fragmentShowcase.loadState.NONE);
            }
        }

        /**
         * Sections that stay hidden at build time until a successful good response reveals them.
         */
        private void showHiden()
        {
            m_photosAddBut.setVisibility(View.VISIBLE);
            m_feedbackButAdd.setVisibility(View.VISIBLE);
            m_feedbackTop.setVisibility(View.VISIBLE);
            m_photosHeader.setVisibility(View.VISIBLE);
            m_feedbacksHdr.setVisibility(View.VISIBLE);
        }

        /**
         * Favorite and wish flags from the header, both defaulting to false, followed by a refresh
         * of the list button.
         */
        private void setFavors(JSONObject res)
        {
                setFav( ((boolean)util.getShitFromJsonObj(res, "header/favor", Boolean.class, false)));
                setWished(((boolean)util.getShitFromJsonObj(res, "header/want", Boolean.class, false)));
                m_buttonBar.updateListBut();
        }

        @Override
        protected void onError(controller.pakkage pkg)
        {
            if (m_goodsDebug) {
                String action = "GOODSDEBUGURI";
                String errstr = "onError: " + pkg.getActionStr();
                protocol.sendError(m_act, action, errstr, false);
            }
        }
        /**
         * Only logs: debug traces and dumps of photo block requests.
         */
        @Override
        protected void onSending(controller.pakkage pkg)
        {
            if (m_goodsDebug) {
                String action = "GOODSDEBUGURI";
                String errstr = "onSending: " + pkg.getActionStr();
                protocol.sendError(m_act, action, errstr, false);
            }
            if (pkg != null) {
                JSONObject json = pkg.getRequestJson();
                if (json != null) {
                    String action = protocol.getActionFromJson(json);
                    if (!action.equals(protocol.actions.GOOD_GET.str)) {
                        if (action.equals(protocol.actions.PHOTO_SENDBLOCK.str)) {
                            util.printJSON(json, "PHOTO_SENDBLOCK", info.DEBUG_MESSAGE_PHOTO_SEND);
                        }
                    }
                }
            }
        }
        @Override
        protected void onProgress(controller.pakkage pkg, int total, int current)
        {

        }

        /**
         * Receives each registered path found in a good_get response, together with the view
         * passed to addListener. Keys are compared by reference against the constants.
         */
        @Override
        public void onJSONKeyFound(controller.pakkage pkg, String key, Object subjson, Object view)
        {
            if(isAdded()){
                // The name is stored and passed to the button bar before the activity check, so
                // share and purchase screens can use it.
                if (JSON_GOODGET_NAME == key) {
                    m_goodName = subjson.toString();
                    m_buttonBar.setGoodName(m_goodName);
                }
                if (m_act != null) {
                    if (JSON_GOODGET_EAN == key || JSON_GOODGET_NAME == key) {
                        // A cached name gets the debug prefix; the EAN text is shown as is.
                        if (pkg.gotFrom == 1 && JSON_GOODGET_NAME == key) {
                            String prefix = (info.isDebug()) ? "[cache]" : "";
                            ((TextView) view).setText(prefix + subjson.toString());
                        } else {
                            ((TextView) view).setText(subjson.toString());
                        }
                    } else if (JSON_GOODGET_SELF_SCANNED == key) {
                        // header/self holds the first and last scan times in ms plus a count,
                        // formatted into one line.
                        if (subjson instanceof JSONObject) {
                            JSONObject json = (JSONObject)subjson;

                            long firstScanMsec = (long)util.getShitFromJsonObj(json, "c/$date",
                                    Long.class, 0L);
                            long lastScanMsec = (long)util.getShitFromJsonObj(json, "u/$date",
                                    Long.class, 0L);
                            int countScans = (int)util.getShitFromJsonObj(json, "cnt",
                                    Integer.class, 0);

                            String strFirst = util.timestampToStr(firstScanMsec, m_act);
                            String strLast = util.timestampToStr(lastScanMsec, m_act);
                            String str = String.format(getString(R.string.fragGoodsScannedSelf),
                                    countScans, strFirst, strLast);

                            complexView v = (complexView)view;
                            v.setValue(str, 0);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else if (JSON_GOODGET_FEEDBACK_CNT == key) {
                        m_feedbacks.setVisibility(View.VISIBLE);
                        ((complexView)view).setValue(subjson.toString(), 1);
                        ((complexView)view).setVisibility(View.VISIBLE);
                    } else if (JSON_GOODGET_PRICE == key) {
                        // The price block sets the summary row text from its first entry.
                        refreshPrice((JSONArray)subjson, (complexView)view);
                    } else if (JSON_GOODGET_PRICE_CNT == key) {
                        m_priceHeader.setVisibility(View.VISIBLE);
                        ((complexView)view).setValue(subjson.toString(), 1);
                        ((View)view).setVisibility(View.VISIBLE);
                    } else if (JSON_GOODGET_PTOKENID == key) {
                        // The header ptoken goes to the button bar and queues the icon request on
                        // this handler; the ICON_GET branch answers it.
                        m_buttonBar.setGoodPToken((JSONObject)subjson);

                        controller.add(protocol.getIconPakFromPtoken(new controller.pakdep(FragmentGoods.this), (JSONObject) subjson, this, m_referrer));
                    } else if (JSON_GOODGET_ATTR == key) {
                        // The attr block rebuilds all attribute rows.
                        setAttributes((JSONArray)subjson, m_attrRoot);
                    } else if (MAINPRICE == key) {
                        // mainprice cards go to the front of the strip.
                        setPrices((JSONArray)subjson, m_priceRoot, MAINPRICE, true);
                    } else if (JSON_GOODGET_PHOTOS == key) {
                        setPhotos((JSONArray)subjson);
                    } else if (JSON_GOODGET_RATE == key) {
                        JSONObject rate = (JSONObject) subjson;
                        m_buttonBar.setRate(rate);
                    }
                }
            }
        }

        /**
         * Hides the comment count and scan info rows when their paths are absent, so values from
         * an earlier good do not linger.
         */
        @Override
        public void onJSONKeyNotFound(controller.pakkage pkg, String key, Object view)
        {
            if (isAdded()) {
                if (JSON_GOODGET_FEEDBACK_CNT == key) {
                    ((complexView)view).setVisibility(View.GONE);
                } else if (JSON_GOODGET_SELF_SCANNED == key) {
                    ((complexView)view).setVisibility(View.GONE);
                }
            }
        }

        /**
         * Clears the rows, then walks the array from getSortedIndex backwards and renders the
         * attribute whose prio equals each value. setAttr's own insertion keeps the rows ordered
         * by prio whatever order they arrive in. A null array leaves the container empty.
         */
        protected void setAttributes(JSONArray jArr, ViewGroup root)
        {
            root.removeAllViews();
            int[] i_jArr = util.getSortedIndex(jArr, protocol.key.PRIO, true);
            if (i_jArr != null) {
                for (int idx = i_jArr.length; idx > 0; idx--) {
                    int i = i_jArr[idx-1];
                    JSONObject json = util.getJsonFromArrayWhere(jArr, protocol.key.PRIO, i);
                    setAttr(json);
                }
            }
        }

        /**
         * Reads header/ean as an int and then as a long; the long lookup covers codes beyond the
         * int range, such as 13 digits. When both give -1, m_ean is left unchanged.
         */
        private void setEan(controller.pakkage pkg)
        {
            JSONObject res = pkg.getResponse();
            int ean1 = (int)util.getShitFromJsonObj(res, JSON_GOODGET_EAN, Integer.class, -1);
            long ean2 = util.getLongFromJsonObj(res, JSON_GOODGET_EAN, -1);

            if (-1 != ean1)
                m_ean = String.valueOf(ean1);
            else if (-1 != ean2) {
                m_ean = String.valueOf(ean2);
            }
        }

        /**
         * The label reads "You" when the user has a comment. Otherwise it uses the top comment's
         * author, or the friend format when there is no top comment. The user's comment is applied
         * in preference to the top one, and a friend's comment only when neither exists. With none
         * of the three, the row is hidden.
         */
        private void updateFeedbacks(JSONObject res)
        {
            JSONObject topfb = (JSONObject) util.getShitFromJsonObj(res, "feedback/topfb", JSONObject.class, null);
            JSONObject myfb = (JSONObject) util.getShitFromJsonObj(res, "feedback/myfb", JSONObject.class, null);
            JSONObject friendfb = (JSONObject) util.getShitFromJsonObj(res, "feedback/friendfb", JSONObject.class, null);
            final boolean myCommentExists = myfb != null;

            if(topfb==null && myfb==null && friendfb==null){
              m_feedbackTop.setVisibility(View.GONE);
            }else{
                TextView tv = (TextView) m_feedbackTop.findViewById(R.id.tvtest);
                m_feedbackTop.setVisibility(View.VISIBLE);
                String myUserName = null;
                String username = (!myCommentExists) ?
                        ((topfb != null) ?
                                (String) util.getShitFromJsonObj(topfb, "u_str/nn", String.class, null) :
                                String.format(getString(R.string.fragGoodsFriend), (String) util.getShitFromJsonObj(friendfb, "u_str/nn", String.class, null)))
                        : myUserName;
                // The header format keeps a literal %s for the comment text: a top comment by nick
                // gives <b>nick:</b> %s, which setCommentForTextView fills in.
                String commentHdrFormat = String.format("<b>%s:</b> %s", myCommentExists ? getString(R.string.You) : username, "%s");
                if (myfb != null) {
                    util.setCommentForTextView(myfb, tv, commentHdrFormat);
                } else if (topfb != null) {
                    util.setCommentForTextView(topfb, tv, commentHdrFormat);
                } else if (friendfb != null) {
                    util.setCommentForTextView(friendfb, tv, commentHdrFormat);
                }
            }
        }

        /**
         * Sets the summary row from the first entry's min and max, each divided by 1000. Equal
         * values show one price and different values a range; with no first entry the row is
         * cleared.
         */
        protected void refreshPrice(JSONArray jArr, complexView view)
        {
            if (view != null) {
                JSONObject json = jArr.optJSONObject(0);

                if (json != null) {
                    int minCents = util.getIntFromJsonObj(json,  "min", -1);
                    int maxCents = util.getIntFromJsonObj(json,  "max", -1);
                    long min = util.getLongFromJsonObj(json, "min", -1);
                    long max = util.getLongFromJsonObj(json, "max", -1);
                    // Each bound is read as an int, then as a long, and falls back to the string
                    // 0, so both strings are always non-empty.
                    String minCentsStr = ((-1) != minCents) ? String.valueOf(minCents)
                            : (-1 != min) ? String.valueOf(min)
                            : "0";
                    String maxCentsStr = ((-1) != maxCents) ? String.valueOf(maxCents)
                            : (-1 != max) ? String.valueOf(max)
                            : "0";
                    String unitType = (String)util.getShitFromJsonObj(json, "v");
                    String strPrice = "";

                    boolean singlePrice = false;


                    if (util.isStrNotEmpty(minCentsStr) && util.isStrNotEmpty(maxCentsStr)) {
                        if (minCentsStr.equals(maxCentsStr)) {
                            singlePrice = true;
                        } else {
                            // Different bounds: 2000 and 3500 become 2.0 and 3.5, which round to 2
                            // and 4 and are shown as a range.
                            float fMinUnit = (Float.valueOf(minCentsStr)/1000.0f);
                            float fMaxUnit = (Float.valueOf(maxCentsStr)/1000.0f);
                            fMinUnit = updatePrice(fMinUnit);
                            fMaxUnit = updatePrice(fMaxUnit);
                            strPrice = getPriceTotal(fMinUnit, fMaxUnit, unitType);
                        }
                    }

                    // Equal bounds take the min path: 12345 gives 12.345, which rounds to 12. When
                    // both keys are missing, both bounds are 0 and also land here.
                    if (singlePrice) {
                        if (util.isStrNotEmpty(minCentsStr)) {
                            float fMinUnit = (Float.valueOf(minCentsStr)/1000.0f);
                            fMinUnit = updatePrice(fMinUnit);
                            strPrice = getPriceTotal(fMinUnit, null, unitType);
                        } else if (util.isStrNotEmpty(maxCentsStr)) {
                            float fMaxUnit = (Float.valueOf(maxCentsStr)/1000.0f);
                            fMaxUnit = updatePrice(fMaxUnit);
                            strPrice = getPriceTotal(null, fMaxUnit, unitType);
                        }
                    }
                    view.setValue(strPrice, 0);
                } else {
                    clearPrice();
                }
            }
        }

        /**
         * Rounds values of 1 or more to whole units and keeps smaller ones, so 0.45 stays 0.45
         * while 12.6 becomes 13.
         */
        private float updatePrice(float price)
        {
            if (price >= 1.0f) {
                price = Math.round(price);
            }
            return price;
        }

        /**
         * Formats each bound through converter, with an extra float formatting step for values of
         * 1 or more. Two bounds give min ... max unit, one bound gives that value and the unit,
         * and none gives null.
         */
        private String getPriceTotal(Float minUnit, Float maxUnit, String unitType)
        {
            String minPirceFormated = null;
            String maxPriceFormated = null;

            if (minUnit != null) {
                minPirceFormated = converter.updatePrice(String.valueOf(minUnit));
                if (minUnit >= 1.0f) {
                    minPirceFormated = converter.updatePriceFloat(minPirceFormated);
                }
            }
            if (maxUnit != null) {
                maxPriceFormated = converter.updatePrice(String.valueOf(maxUnit));
                if ( maxUnit >= 1.0f) {
                    maxPriceFormated  = converter.updatePriceFloat(maxPriceFormated);
                }
            }

            String strPrice = null;
            if (((minPirceFormated != null)&(maxPriceFormated != null))) {
                strPrice = minPirceFormated + " ... " + maxPriceFormated + " " + unitType;
            } else if (maxPriceFormated != null) {
                strPrice = maxPriceFormated + " " + unitType;
            } else if (minPirceFormated != null) {
                strPrice = minPirceFormated + " " + unitType;
            }
            return strPrice;
        }

        /**
         * Debug builds replace the header text with a timeout notice.
         */
        @Override
        protected void onTimeout(controller.pakkage pkg)
        {
            if (m_goodsDebug) {
                String p1 = "http://logs.example:1111/server/log.php";
                String p2 = "text=onTimeout";
                util.sendHttpPostAsync(p1, p2);
            }

            if (info.isDebug()) {
                m_tvheadertv1.setText("Connection");
                m_tvheadertv2.setText("Timed out");
            }

            m_incLogger.c();
        }

        /**
         * Debug builds show the refused request's action in the header; nothing happens unless the
         * fragment is added.
         */
        @Override
        protected void onRefused(controller.pakkage pkg)
        {
            if (m_goodsDebug) {
                String action = "GOODSDEBUGURI";
                String errstr = "onCached: " + pkg.getActionStr();
                protocol.sendError(m_act, action, errstr, false);
            }
            if (isAdded()) {
                if (info.isDebug()) {
                    JSONObject json = pkg.getRequest().json;
                    String reqAction = protocol.getActionFromJson(json);

                    m_tvheadertv1.setText("Connection");
                    m_tvheadertv2.setText("Refused");
                    m_tvheadertv3.setText(String.format("(%s)", reqAction));
                }
                m_incLogger.c();
            }
        }

        @Override
        protected void onCached(controller.pakkage pkg)
        {
        }

    }

    // Handles the priced shop list responses; only the priceall path does anything.
    class pricesHandler extends controller.pakhandler
    {
        public pricesHandler(Context act)
        {
            super(act);
        }

        @Override
        protected void onCompleted(controller.pakkage pkg)
        {
        }

        /**
         * Each priceall response replaces the previous priceall cards and appends the new ones
         * after the main cards, leaving the mainprice cards in place.
         */
        @Override
        public void onJSONKeyFound(controller.pakkage pkg, String key, Object subjson, Object view)
        {
            if (m_act != null) {
                if (PRICEALL == key) {
                    m_priceRoot.setVisibility(View.VISIBLE);
                    removePricesByTag(PRICEALL);
                    setPrices((JSONArray) subjson, m_priceRoot, PRICEALL, false);
                }
            }
        }

        @Override
        public void onJSONKeyNotFound(controller.pakkage pkg, String key, Object view)
        {

        }

        @Override
        protected void onProgress(controller.pakkage pkg, int total, int current)
        {

        }

        @Override
        protected void onSending(controller.pakkage pkg)
        {

        }

        @Override
        protected void onRefused(controller.pakkage pkg)
        {

        }

        @Override
        protected void onTimeout(controller.pakkage pkg)
        {

        }

    }

    // Collects the matching cards first and removes them afterwards, because removing while
    // indexing would shift later children and skip some. Only String tags are compared, and an
    // empty tag removes nothing.
    protected void removePricesByTag(String tag)
    {
        if (util.isStrNotEmpty(tag)) {
            int count = m_priceRoot.getChildCount();
            HashSet<View> setViews = new HashSet<View>();
            for (int idx = 0; idx < count; idx++) {
                View curItem = m_priceRoot.getChildAt(idx);
                Object objTag = curItem.getTag();
                if (objTag != null && objTag instanceof String) {
                    String curTag = (String)objTag;
                    if (tag.equals(curTag)) {
                        setViews.add(curItem);
                    }
                }
            }
            for (View view : setViews) {
                m_priceRoot.removeView(view);
            }
        }
    }

    // Opens the shop list with the token, the name and the latest location, which may be null.
    class ShowShopsListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            fragmentShops frag = new fragmentShops(m_token, m_goodName, m_location);
            m_act.showFragment(frag);
        }
    }


    // A tap on the language row opens the language context menu.
    class langClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            m_act.openContextMenu(v);
        }
    }

    // A null tag does nothing; GOOD opens the photo viewer at the first photo.
    class HeaderPhotoClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            headerPhotoTag tag = (headerPhotoTag)v.getTag();
            if (tag != null) {
                switch (tag) {
                    case GOOD:
                        FragmentPhoto fpGood = new FragmentPhoto(m_token, m_photosv2,
                                m_photosv2_moredata, 0, m_goodName,
                                protocol.getUriProduct(m_lang, m_token, protocol.uriType.INT));
                        m_act.showFragment(fpGood);
                        break;
                    case EMPTY:
                        m_act.openContextMenu(m_photosAddBut);
                        break;
                }
            }
        }
    }

    // The tapped image sits two levels below its complexView slot. Only slots tagged with a
    // package count, and the slot's index within the strip's first child becomes the starting
    // photo.
    class photoClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            ViewParent vParent = v.getParent();
            if (vParent != null) {
                complexView view = null;
                ViewParent sgp = vParent.getParent();
                if (sgp != null && sgp instanceof complexView) {
                    view = (complexView)sgp;
                    Object tagGood = view.getTag();
                    if (tagGood != null ) {
                        if (tagGood instanceof controller.pakkage) {
                            int pos = util.getChildPosition((ViewGroup)m_photosRoot.getChildAt(0), view);
                            FragmentPhoto fpGood = new FragmentPhoto(m_token, m_photosv2,
                                    m_photosv2_moredata, pos, m_goodName,
                                    protocol.getUriProduct(m_lang, m_token, protocol.uriType.INT));
                            m_act.showFragment(fpGood);
                        }
                    }
                }
            }
        }
    }

    // The user token is the text of the tvToken view inside the tapped view's parent.
    class actionClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View cv)
        {
            TextView tv = (TextView)((LinearLayout)cv.getParent()).findViewById(R.id.tvToken);
            fragmentUser fragmentUser = new fragmentUser(tv.getText().toString());
            m_act.showFragment(fragmentUser);
        }
    }

    // The add-photo menu opens only when there is a token or an EAN to attach the photo to.
    class photoAddListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            if (util.isStrNotEmpty(m_token) || util.isStrNotEmpty(m_ean))
                m_act.openContextMenu(view);
        }
    }

    class attrAddListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            m_act.openContextMenu(v);
        }
    }

    class actionAddListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (util.isStrNotEmpty(m_token))
                m_act.openContextMenu(v);
        }
    }

    // Opens comments by token when there is one, otherwise by EAN with the flag set to true.
    class commentClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View cv)
        {
            fragmentComments fragComments = null;

            if (util.isStrNotEmpty(m_token))
                fragComments = new fragmentComments(m_token, false, 10, protocol.getUriProduct(m_lang, m_token, protocol.uriType.INT), m_goodName);
            else
                fragComments = new fragmentComments(m_ean, true, 10, protocol.getUriProduct(m_lang, m_token, protocol.uriType.INT), m_goodName);

            m_act.showFragment(fragComments);
        }
    }



    private class OnTitleClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            titleEditDialog();
        }
    }


    // Used for both providers. Each instance detaches itself after its first fix.
    class locationListener implements LocationListener
    {
        @Override
        public void onProviderDisabled(String provider)
        {

        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {

        }

        @Override
        public void onLocationChanged(Location location)
        {
            String rcvProv = location.getProvider();
            // The previous provider is read before m_location is replaced; it is used only in the
            // debug log.
            String curProv = (m_location == null) ? "" : m_location.getProvider();
            m_location = location;
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            logger.d(
            String.format("Location updated; newProvider=%s; curProvider=%s; coord: lat=%f, long=%f",
                    rcvProv, curProv, lat, lng), info.DEBUG_LOCATION);

            // One location fix is enough
            FragmentGoods.this.removeLocationListener(this);

            onLocation();
        }
    }

    // Resolves the fix to an address, then requests priced shops with the geo rectangle parsed
    // from it, or with no rectangle when the lookup returns no JSON object. Needs a token, a fix
    // and an added fragment.
    protected void onLocation()
    {
        if (util.isStrNotEmpty(m_token) && m_location != null && isAdded()) {
            interfaces.callback callback = new interfaces.callback() {
                @Override
                public void call(Object data)
                {
                    if (data != null && data instanceof JSONObject) {
                        JSONObject JsonAddress = (JSONObject)data;
                        JSONObject JsonGeoRectangle = util.parseGeoJson(JsonAddress);
                        protocol.getGoodPrices(new controller.pakdep(FragmentGoods.this),
                                FragmentGoods.this.m_token, m_hdrPrices, m_location,
                                JsonGeoRectangle, getReferrer());
                    } else {
                        protocol.getGoodPrices(new controller.pakdep(FragmentGoods.this),
                                FragmentGoods.this.m_token, m_hdrPrices, m_location,
                                null, getReferrer());
                    }
                }
            };
            util.getAddressByLocation(m_act, m_location, callback);
        }
    }

    private void getLocation()
    {
    }

    // Delegates to getGoodBullfish.
    protected void getBullfish() {
        getGoodBullfish();
    }

    // Reloads by token in the current language, as the language menu does after setGood.
    protected void getGood()
    {
        getGood(m_token, protocol.type.GTOKEN, m_lang);
    }

    // Clears the previous good's views, marks the main state as loading and sends the request on
    // m_hdr. A null token or a fragment that is not added sends nothing.
    protected void getGood(String token, protocol.type type, String lang)
    {
        if (isAdded()) {
            if(token !=null){
                onGetGood();
                setLoadState("load_state_main", fragmentShowcase.loadState.LOADING);
                protocol.getGood(new controller.pakdep(this), token, type, m_noUpdate, m_scantimeMs,
                                 lang, m_hdr, getReferrer(), m_goodsDebug);

                if (m_goodsDebug) {
                    String p1 = "http://logs.example:1111/server/log.php";
                    String p2 = "text=goodget";
                    util.sendHttpPostAsync(p1, p2);
                }
            }
        }
    }

    // Clears the views and sends the bullfish request, without a token and without changing the
    // load state.
    protected void getGoodBullfish()
    {
        onGetGood();
        protocol.getGoodBullfish(new controller.pakdep(FragmentGoods.this), m_hdr);
    }

    // Sets the EAN, language and token for the next request; it sends nothing by itself.
    public void setGood(String ean, String gtoken, String lang)
    {
        m_ean = ean;
        m_lang = lang;
        setToken(gtoken);
    }

    public void setScantime(long scantime)
    {
        m_scantimeMs = scantime;
    }

    // Forgets the location and clears photos, prices and attributes so a new response never mixes
    // with the old one. It then requests the attribute type list that the add menu uses.
    @SuppressWarnings({ "ResultOfMethodCallIgnored", "WeakerAccess" })
    protected void onGetGood()
    {
        m_location = null;
        m_photosRoot.clearAll();
        m_priceRoot.removeAllViews();
        m_attrRoot.removeAllViews();

        protocol.getAttrList(m_hdr, getReferrer());

        m_photosv2 = null;
    }

    // When the main state becomes NONE, repeats the good request, by token first and then by EAN.
    @Override
    protected void onLoadState(String key, fragmentShowcase.loadState state)
    {
        logger.i(String.format("LOADSTATE: %s = %s", key, state),
                info.DEBUG_LOADSTATES);
        if (key.equals("load_state_main") && state == fragmentShowcase.loadState.NONE) {
            if (util.isStrNotEmpty(m_token)) {
                getGood(m_token, protocol.type.GTOKEN, m_lang);
            } else if (util.isStrNotEmpty(m_ean)) {
                getGood(m_ean, protocol.type.EAN, m_lang);
            }
        }
    }

    // Builds the menu for whichever registered view asked: the share icon, the add-photo button,
    // the add-attribute button or the language row. For share and photo, the item id is the index
    // into the string array and decides the action.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        m_act.getMenuInflater();

        // Item 0 starts the share intent when one exists; item 1 opens a web search for the EAN,
        // and without an EAN it does nothing.
        if (v.equals(m_shareIcon)) {
            String[] menuItems = getResources().getStringArray(R.array.share);
            for (int n = 0; n < menuItems.length; n++) {
                menu.add(Menu.NONE, n, Menu.NONE, util.getCustomMemuItem(menuItems[n], m_act))
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                switch (item.getItemId()) {
                                    case 0:
                                        if (m_shareIntent != null) {
                                            startActivity(m_shareIntent);
                                        }
                                        break;
                                    case 1:
                                        if (m_ean != null) {
                                            Intent searchGoogleIntent = new Intent(Intent.ACTION_VIEW);
                                            searchGoogleIntent.setData(android.net.Uri.parse("http://www.google.com/search?q=" + m_ean));
                                            startActivity(searchGoogleIntent);
                                            break;
                                        }
                                }
                                return true;
                            }
                        });
            }
        } else if (v.equals(m_photosAddBut)) {
            String[] menuItems = getResources().getStringArray(R.array.addImage);
            for (int n = 0; n < menuItems.length; n++) {
                menu.add(Menu.NONE, n, Menu.NONE, util.getCustomMemuItem(menuItems[n], m_act))
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                        {
                            public void onClick(View v)
                            {
                                m_listenerPhotoAdd.onClick(v);
                            }

                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                switch (item.getItemId()) {
                                    // Camera: runs only when an app can handle capture and the
                                    // temp file was created. The file's content URI is given as
                                    // the output target, and createImageFile has already pointed
                                    // m_photofile at that file.
                                    case 0: {
                                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                            File photoFile = null;
                                            try {
                                                photoFile = createImageFile();
                                            } catch (IOException ex) {}
                                            // Continue only if the File was successfully created
                                            if (photoFile != null) {
                                                // The FileProvider authority must match the provider
                                                // declared for the app, or getUriForFile throws.
                                                Uri imgUri = FileProvider.getUriForFile(getContext(), "com.ixralor.goods.fileprovider", photoFile);
                                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
                                                startActivityForResult(takePictureIntent, info.ID_CAPTURE_IMAGE);
                                            }
                                        }
                                    }
                                    break;
                                    // Gallery: any image type through a chooser; onActivityResult
                                    // copies the chosen image to a temp file.
                                    case 1:
                                        Intent getImageIntent = new Intent();
                                        getImageIntent.setType("image/*");
                                        getImageIntent.setAction(Intent.ACTION_GET_CONTENT);
                                        Intent intent = Intent.createChooser(getImageIntent,
                                                getString(R.string.chooserGetImageTitle));
                                        startActivityForResult(intent, info.ID_SELECT_IMAGE);
                                        break;
                                }
                                return true;
                            }
                        });
            }
        } else if (v.equals(m_attrAddBut)) {
            // Offers the attribute types from the shared list that are not shown yet and allow
            // adding, each with a non-empty name and a positive prio. Menu ids are list indexes,
            // but each item's listener captures its own type.
            final JSONObject[] jArr = sharedStuff.getAttrList();
            if (jArr != null) {
                for (int idx = 0, idxMax = jArr.length; idx < idxMax; idx++) {
                    JSONObject json = jArr[idx];
                    if (json != null) {
                        String type = (String)util.getShitFromJsonObj(json, "t", String.class, null);
                        if (m_AttrTypeItems.containsKey(type)) {
                            json = null;
                        }

                        if (!(boolean)util.getShitFromJsonObj(json, "add", Boolean.class, false)) {
                            json = null;
                        }
                    }

                    if (json != null) {
                        final String type = (String)util.getShitFromJsonObj(json, "t", String.class, null);
                        final String content = (String)util.getShitFromJsonObj(json, "n", String.class, null);
                        final int prio = (int)util.getShitFromJsonObj(json, "prio", Integer.class, 0);
                        if (util.isStrNotEmpty(content) && prio > 0) {
                            menu.add(Menu.NONE, idx, Menu.NONE, util.getCustomMemuItem(content, m_act))
                                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            showAttrDlg(type, null);
                                            return true;
                                        }
                                    });
                        }
                    }
                }
            }
        } else if (v.equals(m_languages)) {
            // With at most one language, a toast replaces the menu. A JSON read error leaves that
            // entry's code null.
            if (m_langsJsonArr == null || m_langsJsonArr.length() <= 1) {
                util.showToast(getString(R.string.fragGoodsLanguageOnlyOne), Toast.LENGTH_LONG);
            } else
                for (int n = 0, nMax = m_langsJsonArr.length(); n < nMax; n++) {
                    String lang = null;
                    try {
                        lang = m_langsJsonArr.getString(n);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    final String finLang = lang;
                    menu.add(n, n, n, protocol.getLangStr(lang)).setOnMenuItemClickListener(
                            new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Switching language keeps the same good and reloads it.
                                    setGood(m_ean, m_token, finLang);
                                    getGood();
                                    return true;
                                }
                    });
                }
        }
    }

    // Author, publisher, vendor and tag edits go to a search screen, and name goes to the title
    // dialog. Other types use the attribute dialog, which sends in the language picked in the
    // dialog, or in the screen's language when none was picked.
    public void showAttrDlg(String type, String[] values)
    {
        container.attribute cont = new container.attribute(m_act);
        cont.setType(protocol.getAttrByStr(type));
        cont.setValues(values);
        if (type.equals(protocol.attrType.AUTHOR.str) || type.equals(protocol.attrType.PUBLISHER.str) || type.equals(protocol.attrType.VENDOR.str) || type.equals(protocol.attrType.TAG.str) ) {
            final fragmentSearch fragSearch = new fragmentSearch(cont.getType(), m_hdr, m_token, m_lang, values);
            m_act.showFragment(fragSearch);
        } else {
            if (type.equals(protocol.attrType.NAME.str)) {
                titleEditDialog();
            } else {
                final container.attribute attr = cont;
                Dialog dialog = guiFactory.attrBuilder.buildDlg(m_act, cont, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        String lang = guiFactory.attrBuilder.s_dialogLanguageCode;

                        if (guiFactory.attrBuilder.s_dialogLanguageCode == null)
                            lang = m_lang;

                        protocol.setAttr(m_hdr, m_token, lang, attr);
                    }

                });
                if (dialog != null)
                    dialog.show();
            }
        }
    }

    // Enables the share menu only when the fragment is added and the icon, EAN and token are all
    // present; returns whether it did.
    @Override
    protected boolean setShareIconVisibility()
    {
        ImageView iv = m_shareIcon;
        if (isAdded()) {
            if (iv != null && m_ean != null && m_token != null) {
                registerForContextMenu(iv);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_act.openContextMenu(m_shareIcon);
                    }
                });
                return true;
            }
        }
        return false;
    }

    // The first switch reads the id and type from m_attrEditing's JSON for the three attribute
    // items, and the second acts on them. Edit reopens the dialog with the current values, delete
    // needs both id and type, and complain needs the id.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final String attrId;
        final String attrType;

        switch (item.getItemId()) {
            case R.id.menuAttrEdit:
            case R.id.menuAttrDelete:
            case R.id.menuAttrComplain:
                attrId = (String)util.getShitFromViewJson(m_attrEditing, "id", String.class, "");
                attrType = (String)util.getShitFromViewJson(m_attrEditing, "t", String.class, "");
                break;
            default:
                attrId = null;
                attrType = null;
                break;
        }

        switch (item.getItemId()) {
            case R.id.menuAttrEdit:
                viewDataContainer vdc = (viewDataContainer)m_attrEditing.getTag();
                container.attribute cont = (container.attribute)vdc.get(viewDataContainer.keysData.CONTAINER);
                String[] values = cont.getValues();
                showAttrDlg(attrType, values);
                break;
            case R.id.menuAttrDelete:
                if (util.isStrNotEmpty(attrId) && util.isStrNotEmpty(attrType)) {
                    protocol.delAttr(attrId, m_token, attrType, m_hdr);
                }
                break;
            case R.id.menuAttrComplain:
                if (util.isStrNotEmpty(attrId)) {
                    protocol.complain(attrId, protocol.type.ATTR, protocol.complainReason.INCONS, m_hdr);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // Drives the add-photo flow. A gallery pick is copied to a fresh JPEG, while a camera capture
    // is used where it was written. Both go to the image editor with the same file as source and
    // destination, and the editor's result file is then sent.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        logger.i(String.format("*************************************"), true);
        logger.i(String.format("   ONACTIVITYRESULT: FRAGMENTGOODS   "), true);
        logger.i(String.format("*************************************"), true);

        switch (requestCode) {
            // The previous temp file is deleted before a new one is created; a failure at any step
            // abandons the flow.
            case info.ID_SELECT_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    Bitmap bmp = null;
                    Uri uri = data.getData();

                    if (m_photofile != null) {
                        m_photofile.delete();
                    }
                    try {
                        m_photofile = createImageFile();
                    } catch (IOException e)
                    {
                        break;
                    }

                    try {
                        InputStream in = getContext().getContentResolver().openInputStream(uri);
                        bmp = BitmapFactory.decodeStream(in);
                        in.close();
                        if (bmp == null) {
                            break;
                        }
                        // Re-encoding at quality 100 gives the editor a file path instead of a
                        // content URI.
                        OutputStream out = new BufferedOutputStream(new FileOutputStream(m_photofile));
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                    Intent imgEditIntent = new Intent(getActivity(), activityImgEdit.class);
                    imgEditIntent.putExtra("SRC_FILE", m_photofile.getAbsolutePath());
                    imgEditIntent.putExtra("DST_FILE", m_photofile.getAbsolutePath());
                    startActivityForResult(imgEditIntent, info.ID_AVIARY_IMAGE);
                }
                break;
            // The camera wrote into m_photofile, so that file is used directly.
            case info.ID_CAPTURE_IMAGE: // MediaStore.ACTION_IMAGE_CAPTURE
                if (resultCode == Activity.RESULT_OK) {
                    Intent imgEditIntent = new Intent(getActivity(), activityImgEdit.class);
                    imgEditIntent.putExtra("SRC_FILE", m_photofile.getAbsolutePath());
                    imgEditIntent.putExtra("DST_FILE", m_photofile.getAbsolutePath());
                    startActivityForResult(imgEditIntent, info.ID_AVIARY_IMAGE);
                }
                break;
            // The editor returns a file URI; only a file that exists becomes m_photofile and is
            // sent.
            case info.ID_AVIARY_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    Uri imgFileUri = data.getData();
                    if (imgFileUri != null) {
                        URI uri = null;
                        try {
                            uri = new URI(imgFileUri.toString());
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                        if (uri != null) {
                            File imgFile = new File(uri);
                            if (imgFile.exists()) {
                                m_photofile = imgFile;
                                sendPhotoFile();
                            }
                        }
                    }
                }
                break;
        }
    }


    // Uploads m_photofile against the token, or against the EAN with the flag set to true when
    // there is no token.
    protected void sendPhotoFile()
    {
        if (util.isStrNotEmpty(m_token)) {
            protocol.sendPhoto(m_hdr, m_token, false, m_photofile.getAbsolutePath(), protocol.phototype.good);
        } else {
            protocol.sendPhoto(m_hdr, m_ean, true, m_photofile.getAbsolutePath(), protocol.phototype.good);
        }
    }

    // Creates a uniquely named JPEG in the app's external pictures folder and records it in
    // m_photofile.
    @SuppressLint("RestrictedApi")
    private File createImageFile() throws IOException
    {
        // Create an image file name
        File tmp = File.createTempFile("tt1", ".jpg", getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        m_photofile = tmp.getAbsoluteFile();
        return tmp;
    }

    // With flag 1, hands the current file to the editor through util and keeps the returned path.
    @Override
    public void onImagePathReceived(String path, int flags)
    {
        logger.d(String.format("Image path received: %s (flag: %d)", path, flags),
                info.DEBUG_IMAGE_PATH);

        if (flags == 1) {
            m_photofile = new File(util.passToAviary(this, m_photofile.getAbsolutePath()));
        }
    }

    @Override
    public void onImageError(String error, int flags)
    {
    }

    // Once the slot is visible, sends the package tagged on its image view.
    private class actionsViewVisibilityListener implements listenerViewVisibility
    {
        @Override
        public void onViewVisible(View view, int position)
        {
            View iconView = (View)view.findViewById(R.id.photoImage);
            Object vTag = iconView.getTag();
            if (vTag instanceof controller.pakkage)
                controller.add((controller.pakkage)vTag);
        }
    }

    // Once the slot is visible, sends its package; slots without a package are ignored.
    private class photosViewVisibilityListener implements listenerViewVisibility
    {
        @Override
        public void onViewVisible(View view, int position)
        {
            Object vTag = view.getTag();
            if (vTag instanceof controller.pakkage)
                controller.add((controller.pakkage)vTag);
        }
    }

    // Opens the comment editor by token, or by EAN with the flag set to true.
    class commentAddClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View cv)
        {
            fragmentCommentAppend fragAppend = null;

            if (util.isStrNotEmpty(m_token))
                fragAppend = new fragmentCommentAppend(m_token,false , null, null, m_hdr, 10);
            else
                fragAppend = new fragmentCommentAppend(m_ean,true , null, null, m_hdr, 10);

            m_act.showFragment(fragAppend);
        }
    }

    // Opens the purchase screen for the current name and token.
    private class BayButton implements View.OnClickListener
    {
        @Override
        public void onClick(View cv)
        {
            fragmentPurchase fragPurchase = null;
            fragPurchase = new fragmentPurchase(m_goodName, m_token);
            m_act.showFragment(fragPurchase);
        }
    }

    // Registers the view only for the length of the long press, so its menu opens, and then
    // unregisters it.
    class longClickListener implements View.OnLongClickListener
    {
        @Override
        public boolean onLongClick(View v)
        {
            if (isAdded()) {
                registerForContextMenu(v);
                m_act.openContextMenu(v);
                unregisterForContextMenu(v);
            }
            return true;
        }
    }

    // Opens the list contents for the JSON stored on the view under the view's own id.
    private class ListClicker implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {

            Object vTag = view.getTag(view.getId());
            if (vTag != null && vTag instanceof JSONObject) {
                JSONObject json = (JSONObject) vTag;
                fragmentBarLists_Content fragContent = new fragmentBarLists_Content(json);
                m_act.showFragment(fragContent);
            }
        }
    }

    // Needs a token and the button bar. It refreshes the list button synchronously, then rebuilds
    // the membership rows in the background.
    private void checkListsByToken()
    {
        if (m_token != null && m_buttonBar != null) {
            updateFavButton();
            util.executeAsyncTask(new CheckTask());
        }
    }

    // Loads the list headers off the main thread and builds one swipe row per list; an empty
    // result hides the section.
    private class CheckTask extends AsyncTask<Void, Void, JSONArray> {
        @Override
        protected JSONArray doInBackground(Void... voids) {
            return ListProvider.getHeadersByGoodToken(m_token);
        }

        @Override
        protected void onPostExecute(JSONArray jArr) {
            super.onPostExecute(jArr);
            if (isAdded()) {
                if (jArr.length() > 0) {

                    m_listsRootHeader.setVisibility(View.VISIBLE);
                    m_listsRoot.setVisibility(View.VISIBLE);

                    // Old rows are removed before new ones are added, so repeated resumes do not
                    // duplicate them.
                    m_listsRoot.removeAllViews();

                    for (int idx = 0, idxMax = jArr.length(); idx < idxMax; idx++) {
                        final JSONObject json = jArr.optJSONObject(idx);
                        String str_name = (String)util.getShitFromJsonObj(json, "lh/n", String.class, null);
                        String str_desc = (String)util.getShitFromJsonObj(json, "desc", String.class, null);
                        String str_cnt = (String)util.getShitFromJsonObj(json, "cnt", String.class, null);
                        boolean isPublic = (boolean)util.getShitFromJsonObj(json, "public", Boolean.class, false);

                        final complexView item = new complexView(m_act, R.layout.swipe_list_item_good, 4);
                        View vClick = item.findViewById(R.id.page_two);
                        // Storing the JSON under the view id keeps ListClicker's lookup apart from
                        // any other tag.
                        vClick.setTag(vClick.getId(), json);
                        vClick.setOnClickListener(m_ListClicker);


                        ((TextView)item.findViewById(R.id.tv_name)).setText(str_name);
                        ((TextView)item.findViewById(R.id.tv_desc)).setText(str_desc);
                        ((TextView)item.findViewById(R.id.tv_cnt)).setText(str_cnt);
                        View vShared = item.findViewById(R.id.ivShared);
                        if (isPublic) {
                            vShared.setVisibility(View.VISIBLE);
                        } else {
                            vShared.setVisibility(View.INVISIBLE);
                        }

                        final Swipe swipe = (Swipe)item.findViewById(R.id.sw_pager);


                        // Page zero is half width and page one full width. The row starts on page
                        // one, and swiping back to page zero marks the item bought.
                        swipe.setAdapter(new PagerAdapter()
                        {
                            @Override
                            public int getCount()
                            {
                                return 2;
                            }

                            @Override
                            public boolean isViewFromObject(View view, Object o)
                            {
                                return view == (View)o;
                            }

                            @Override
                            public void destroyItem(View view, int position, Object o)
                            {
                            }

                            @Override
                            public Object instantiateItem(View view, int position)
                            {
                                int resid = 0;
                                switch (position) {
                                    case 0: resid = R.id.page_one; break;
                                    case 1: resid = R.id.page_two; break;
                                }
                                return swipe.findViewById(resid);
                            }

                            public float getPageWidth(int position)
                            {
                                if (position == 1) {
                                    return 1f;
                                }
                                return 0.5f;
                            }
                        });

                        swipe.setCurrentItem(1);
                        swipe.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
                        {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                            {

                            }

                            @Override
                            public void onPageSelected(int position)
                            {
                                switch (position) {
                                    case 0: purchaseAnimation(item, json); break;
                                }
                            }

                            @Override
                            public void onPageScrollStateChanged(int state)
                            {

                            }
                        });
                        m_listsRoot.addView(item);
                    }
                } else {
                    m_listsRootHeader.setVisibility(View.GONE);
                    m_listsRoot.setVisibility(View.GONE);
                }
            }
        }
    }

    // Slides the row out over 500 ms, then removes it, hides the section when it is empty, and
    // marks the item bought in the background.
    private void purchaseAnimation(final View v, final JSONObject jsonObject)
    {
        Animation aniSlide = AnimationUtils.loadAnimation(m_act, android.R.anim.slide_out_right);
        aniSlide.setDuration(500);
        v.startAnimation(aniSlide);

        // Removal waits for the animation's duration so the row is not taken out mid-slide.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                m_listsRoot.removeView(v);
                updateListRoot();
                buyItem(jsonObject);
            }
        }, aniSlide.getDuration());
    }

    private void updateListRoot()
    {
        if (m_listsRoot.getChildCount() == 0) {
            m_listsRoot.setVisibility(View.GONE);
            m_listsRootHeader.setVisibility(View.GONE);
        }
    }

    private void buyItem(JSONObject jsonObject)
    {
        JSONObject[] jsonArg = {jsonObject};
        util.executeAsyncTask(new BuyItemTask(), jsonArg);
    }

    // Marks the list entry with the entry's id as bought, then refreshes the list button on the
    // main thread.
    private class BuyItemTask extends AsyncTask<JSONObject, Void, Void>
    {
        @Override
        protected Void doInBackground(JSONObject... jsonObjects)
        {
            JSONObject json = jsonObjects[0];
            if (json != null) {
                String lbid = (String)util.getShitFromJsonObj(json, "id", String.class, null);
                ListProvider.buyListItemFromGoodProfileByLbId(lbid);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            updateFavButton();
        }
    }
}
