/*
 * Builds a notification settings screen where the user picks how each kind of event is reported,
 * grouped under headers for friend activity, favourite goods, social, linked events and push
 * aggregation. onInitGui creates every row through guiFactory and registers most of them with the
 * one shared profileHandler under a filter keyed by a "notifications/..." path, then getData asks
 * the server for the notifications block. When the reply arrives, the handler's onJSONKeyFound
 * receives each matching key with the row registered for it and writes the server value into that
 * row. User changes flow back through onNotificationSettingChanged, the email checkbox listener or
 * the push frequency context menu, and each sends the new value with a protocol call through the
 * same handler.
 */
package com.ixralor.goods;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Implements interfaceNotificationChanged because every multi-choice row is created with this
 * fragment as its listener, so a pick on any row lands in onNotificationSettingChanged.
 */
public class fragmentPrefsNotification extends FragmentAttachable implements interfaces.interfaceNotificationChanged {

    /**
     * Each key is a slash-separated path used twice: as the filter key when the rows are
     * registered in onInitGui, and in onJSONKeyFound to choose which branch handles the value.
     */
    private static final String JSON_PROFILE_GET_NOTIF_AGGREGATION = "notifications/push_freq";

    /**
     * Keys for the friend activity section, one per row in that section.
     */
    private static final String JSON_PROFILE_GET_NOTIF_FRIENDS_ATTR = "notifications/friends_attr";
    private static final String JSON_PROFILE_GET_NOTIF_FRIENDS_FB = "notifications/friends_fb";
    private static final String JSON_PROFILE_GET_NOTIF_FRIENDS_PHOTO = "notifications/friends_photo";
    private static final String JSON_PROFILE_GET_NOTIF_FRIENDS_RATE = "notifications/friends_rate";
    private static final String JSON_PROFILE_GET_NOTIF_FRIENDS_SCAN = "notifications/friends_scan";
    private static final String JSON_PROFILE_GET_NOTIF_FRIENDS_FAVOR = "notifications/friends_favor";
    private static final String JSON_PROFILE_GET_NOTIF_FRIENDS_PUR = "notifications/friends_pur";

    /**
     * Keys for the favourite goods section; they pair with the rows in the same order as the
     * friend keys.
     */
    private static final String JSON_PROFILE_GET_NOTIF_GOODS_ATTR = "notifications/goods_attr";
    private static final String JSON_PROFILE_GET_NOTIF_GOODS_FB = "notifications/goods_fb";
    private static final String JSON_PROFILE_GET_NOTIF_GOODS_PHOTO = "notifications/goods_photo";
    private static final String JSON_PROFILE_GET_NOTIF_GOODS_RATE = "notifications/goods_rate";
    private static final String JSON_PROFILE_GET_NOTIF_GOODS_SCAN = "notifications/goods_scan";
    private static final String JSON_PROFILE_GET_NOTIF_GOODS_FAVOR = "notifications/goods_favor";
    private static final String JSON_PROFILE_GET_NOTIF_GOODS_PUR = "notifications/goods_pur";

    /**
     * invite_notif feeds a multi-choice row, while invite_email feeds the on/off checkbox, so
     * onJSONKeyFound handles them in different branches.
     */
    private static final String JSON_PROFILE_GET_NOTIF_INVITE_NOTIF = "notifications/invite_notif";
    private static final String JSON_PROFILE_GET_NOTIF_INVITE_EMAIL = "notifications/invite_email";

    /**
     * Keys for the two linked event rows.
     */
    private static final String JSON_PROFILE_GET_NOTIF_LINKED_FB = "notifications/linked_fb";
    private static final String JSON_PROFILE_GET_NOTIF_LINKED_RATE = "notifications/linked_rate";

    /**
     * Container that every header and row is appended to, so the order of creation in onInitGui is
     * the order on screen.
     */
    private LinearLayout m_root = null;

    private complexView m_friendActHdr = null;
    /**
     * m_allSettings is the "all" row; picking a value there is copied into the label of every
     * other multi-choice row by doChangeNotificationSetting.
     */
    private viewSettingNotification
            m_allSettings = null,
            m_friendAttrChange = null,
            m_friendReviewAdd = null,
            m_friendPhotoAdd = null,
            m_friendRate = null,
            m_friendScanned = null,
            m_friendMadeFavourite = null,
            m_friendPurchases = null;

    private complexView m_favGoodsHdr = null;
    private viewSettingNotification
            m_favGoodsAttrChange = null,
            m_favGoodsReviewAdd = null,
            m_favGoodsPhotoAdd = null,
            m_favGoodsRated = null,
            m_favGoodsScanned = null,
            m_favGoodsMadeFavourite = null,
            m_favGoodsPurchases = null;

    private complexView m_socialHdr = null;
    private viewSettingNotification m_socialFriendReq = null;
    /**
     * Plain on/off item rather than a multi-choice row; its state is sent as 0 or 1 through
     * util.bool2int.
     */
    private checkBoxListItem m_socialEmailNotification = null;

    private complexView m_linkedEventsHdr = null;
    private viewSettingNotification m_linkedEventsReviews = null;
    private viewSettingNotification m_linkedEventsRatings = null;

    private complexView m_pushAggregationHdr = null;
    /**
     * Row that shows the label of the current push frequency; clicking it opens the context menu
     * built in onCreateContextMenu.
     */
    private complexView m_pushAggregation = null;

    /**
     * One handler shared by the profile request, the setting updates and every registered row
     * listener.
     */
    private profileHandler m_hdr = new profileHandler();
    private emailNotifCheckedListener m_listenerEmailNotifCheck = new emailNotifCheckedListener();
    private pushAggregationOnClick m_listenerPushAggregationClick = new pushAggregationOnClick();

    /**
     * Holds the frequency as a value from push_freq_values, not as a menu index; it is set from
     * the server reply and from menu picks.
     */
    private int m_pushAggregationFreq = 0;

    /**
     * Click handler for the push aggregation row; the view is registered for a context menu in
     * onInitGui, so opening it here runs onCreateContextMenu.
     */
    class pushAggregationOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            m_act.openContextMenu(v);
        }
    }

    /**
     * Adapts the checkbox callback to onSocialEmailNotificationChanged, passing only the new
     * checked state.
     */
    class emailNotifCheckedListener implements interfaces.onCheckedListener {
        @Override
        public void onChecked(checkBoxListItem item, boolean value) {
            onSocialEmailNotificationChanged(value);
        }
    }

    public void onResume() {
        // Sets the screen title before the base class resume runs.
        m_act.setAppTitle(R.string.titleSettings);
        super.onResume();
    }


    private void onSocialEmailNotificationChanged(boolean isChecked) {
        // Checked becomes 1 and unchecked becomes 0, sent as the invite_email target.
        doChangeNotificationSetting(protocol.notificationTarget.invite_email, util.bool2int(isChecked));
    }

    /**
     * For the all target, sends every target from notificationTarget.values(), the all constant
     * included, each paired with the same value in one profileSet call, then relabels all
     * multi-choice rows locally without waiting for a reply; any other target is sent alone.
     */
    private void doChangeNotificationSetting(protocol.notificationTarget target, int value) {
        if (protocol.notificationTarget.all.equals(target)) {
            // We want to change all the settings
            protocol.notificationTarget allTargets[] = protocol.notificationTarget.values();
            // Parallel to allTargets: with N targets and a chosen code of 2, allValues becomes N
            // copies of 2, so entry k sets target k.
            int allValues[] = new int[allTargets.length];
            for (int i = 0; i < allTargets.length; i++) {
                allValues[i] = value;
            }
            protocol.profileSet(m_hdr, allTargets, allValues);
            // One label string is resolved once and reused for every row. The email checkbox and
            // the push frequency row are not in this list, so they keep their current state.
            String valueStr = guiFactory.getNotificationTypeStr(m_act, value);
            m_allSettings.setValue(valueStr, 1);
            m_friendAttrChange.setValue(valueStr, 1);
            m_friendReviewAdd.setValue(valueStr, 1);
            m_friendPhotoAdd.setValue(valueStr, 1);
            m_friendRate.setValue(valueStr, 1);
            m_friendScanned.setValue(valueStr, 1);
            m_friendMadeFavourite.setValue(valueStr, 1);
            m_friendPurchases.setValue(valueStr, 1);
            m_favGoodsAttrChange.setValue(valueStr, 1);
            m_favGoodsReviewAdd.setValue(valueStr, 1);
            m_favGoodsPhotoAdd.setValue(valueStr, 1);
            m_favGoodsRated.setValue(valueStr, 1);
            m_favGoodsScanned.setValue(valueStr, 1);
            m_favGoodsMadeFavourite.setValue(valueStr, 1);
            m_favGoodsPurchases.setValue(valueStr, 1);
            m_socialFriendReq.setValue(valueStr, 1);
            m_linkedEventsReviews.setValue(valueStr, 1);
            m_linkedEventsRatings.setValue(valueStr, 1);
        } else {
            // Single-target path: only the server is updated here; the row's own display is left
            // to the row.
            protocol.profileSet(m_hdr, target, value);
        }
    }

    /**
     * Called by each multi-choice row created with this fragment as listener; the enum's code is
     * the integer sent to the server.
     */
    @Override
    public void onNotificationSettingChanged(protocol.notificationTarget target, protocol.notificationSettingType value) {
        doChangeNotificationSetting(target, value.code);
    }

    /**
     * Receives every reply on the shared handler, both for the profile request and for the updates
     * the screen sends.
     */
    private class profileHandler extends controller.pakhandler {

        @Override
        protected void onCompleted(controller.pakkage p) {
            // Dumps the reply JSON, with output tied to the debug flag.
            util.printJSON(p.getResponse(), info.isDebug());

            protocol.isActionEqual(p, protocol.actions.PROFILE_GET);

        }

        /**
         * The target is the view registered for this key in onInitGui; it is cast to whichever of
         * the two view types it is, and the other reference stays null.
         */
        @Override
        public void onJSONKeyFound(controller.pakkage p, String key, Object value, Object target) {
            viewSettingNotification s = (target == null || !(target instanceof viewSettingNotification))
                    ? null : (viewSettingNotification) target;
            complexView c = (target == null || !(target instanceof complexView))
                    ? null : (complexView) target;

            // i stays -1 unless the value is an Integer, so a missing value or one of another type
            // is skipped by the branches below; an Integer 3 becomes 3 through its string form.
            int i = -1;
            if (value != null && value instanceof Integer) {
                i = Integer.parseInt(value.toString());
            }

            // Keys for multi-choice rows. i is used as an ordinal into
            // notificationSettingType.values(), so 0 selects the first constant and 2 the third.
            if (JSON_PROFILE_GET_NOTIF_FRIENDS_ATTR.equals(key)
                    || JSON_PROFILE_GET_NOTIF_FRIENDS_FB.equals(key)
                    || JSON_PROFILE_GET_NOTIF_FRIENDS_PHOTO.equals(key)
                    || JSON_PROFILE_GET_NOTIF_FRIENDS_RATE.equals(key)
                    || JSON_PROFILE_GET_NOTIF_FRIENDS_SCAN.equals(key)
                    || JSON_PROFILE_GET_NOTIF_FRIENDS_FAVOR.equals(key)
                    || JSON_PROFILE_GET_NOTIF_FRIENDS_PUR.equals(key)

                    || JSON_PROFILE_GET_NOTIF_GOODS_ATTR.equals(key)
                    || JSON_PROFILE_GET_NOTIF_GOODS_FB.equals(key)
                    || JSON_PROFILE_GET_NOTIF_GOODS_PHOTO.equals(key)
                    || JSON_PROFILE_GET_NOTIF_GOODS_RATE.equals(key)
                    || JSON_PROFILE_GET_NOTIF_GOODS_SCAN.equals(key)
                    || JSON_PROFILE_GET_NOTIF_GOODS_FAVOR.equals(key)
                    || JSON_PROFILE_GET_NOTIF_GOODS_PUR.equals(key)

                    || JSON_PROFILE_GET_NOTIF_INVITE_NOTIF.equals(key)

                    || JSON_PROFILE_GET_NOTIF_LINKED_FB.equals(key)
                    || JSON_PROFILE_GET_NOTIF_LINKED_RATE.equals(key)
            ) {
                // A negative i means no usable integer arrived, and the row keeps what it shows.
                if (i >= 0) {
                    s.setNotificationType(protocol.notificationSettingType.values()[i]);
                }
            } else if (JSON_PROFILE_GET_NOTIF_INVITE_EMAIL.equals(key)) {
                // Only 0 and 1 are accepted; the value is converted with util.ifInt and shown with
                // the view set visible.
                if (0 == i || 1 == i) {
                    c.setValue(util.ifInt(i), View.VISIBLE);
                }
            } else if (JSON_PROFILE_GET_NOTIF_AGGREGATION.equals(key)) {
                // Stored even when i is -1. The labels and values resource arrays are read as
                // parallel lists, so index j of one must describe index j of the other.
                m_pushAggregationFreq = i;
                String[] labels = m_act.getResources().getStringArray(R.array.push_freq_labels);
                int[] values = m_act.getResources().getIntArray(R.array.push_freq_values);
                // Finds the entry whose value equals the server value. For example, if the server
                // sends 60 and values[1] is 60, labels[1] is shown. The first match wins, and no
                // match leaves the row text unchanged.
                for (int j = 0; j < labels.length; j++) {
                    int iValue = values[j];
                    String label = labels[j];
                    logger.d(String.format(" #%d: label=%s; value=%s", j, label, iValue), true);
                    if (iValue == i) {
                        logger.w(String.format("  setting value: %s (%s)", value, label), true);
                        m_pushAggregation.setValue(label, 1);
                        break;
                    }
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defers wholly to the base class; the rows themselves are built in onInitGui.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Builds one menu item per frequency label, with the item id and order both set to the label's
     * index j; onContextItemSelected relies on that id to index the values array.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(getString(R.string.settingsNotificationPushAggregation));
        String[] labels = m_act.getResources().getStringArray(R.array.push_freq_labels);
        for (int j = 0; j < labels.length; j++) {
            menu.add(0, j, j, labels[j]);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the index from onCreateContextMenu, so picking the third item gives id 2
        // and the frequency values[2].
        int itemId = item.getItemId();
        int[] values = m_act.getResources().getIntArray(R.array.push_freq_values);
        m_pushAggregationFreq = values[itemId];
        CharSequence text = item.getTitle();
        // The row is relabelled from the picked item's title at once, and the numeric frequency is
        // then sent with setNotifFreq.
        m_pushAggregation.setValue(text.toString(), 1);
        protocol.setNotifFreq(m_hdr, m_pushAggregationFreq);

        return true;
    }

    /**
     * Builds the screen top to bottom: the all row (which gets no listener, so the profile reply
     * never fills it), then each section header followed by its rows, each row registered with
     * m_hdr for its key. getData runs last, so every filter is registered before the request is
     * issued.
     */
    protected View onInitGui(LayoutInflater inflater) {
        // Inflated without a parent; the returned view is what this method hands back, and the
        // rows go into its fragPrefsRoot container.
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragmentprefs, null);
        m_root = (LinearLayout) v.findViewById(R.id.fragPrefsRoot);

        // Add single "all settings" line
        m_allSettings = guiFactory.createViewSettingNotification(
                m_root, protocol.notificationTarget.all,
                R.string.settingsNotificationAll,
                R.layout.adapter_textview,
                R.array.settingsNotificationTypes,
                this
        );

        // Add friends settings
        m_friendActHdr = guiFactory.createComplexView(m_root, R.layout.list_header, 16,
                new String[]{getString(R.string.settingsNotificationFriendsHdr)}, null);
        // Each row is created with its notificationTarget, a label, the shared item layout and
        // choice list, and this fragment as listener; the filter registered right after it pairs
        // the row with its JSON key and the profile_get action name.
        m_friendAttrChange = guiFactory.createViewSettingNotification(
                m_root, protocol.notificationTarget.friends_attr,
                R.string.settingsNotificationProductAttrChange,
                R.layout.adapter_textview,
                R.array.settingsNotificationTypes,
                this
        );
        // Pairs the key with an action field of profile_get, matching the action of the request
        // made by getData.
        m_hdr.addListener(new controller.pakhandler.filter(
                JSON_PROFILE_GET_NOTIF_FRIENDS_ATTR,
                new String[]{"action"},
                new String[]{"profile_get"}),
                m_friendAttrChange);
        m_friendReviewAdd = guiFactory.createViewSettingNotification(
                m_root, protocol.notificationTarget.friends_fb,
                R.string.settingsNotificationFeedbackAdd,
                R.layout.adapter_textview,
                R.array.settingsNotificationTypes,
                this
        );
        m_hdr.addListener(new controller.pakhandler.filter(
                JSON_PROFILE_GET_NOTIF_FRIENDS_FB,
                new String[]{"action"},
                new String[]{"profile_get"}),
                m_friendReviewAdd);
        m_friendPhotoAdd = guiFactory.createViewSettingNotification(
                m_root, protocol.notificationTarget.friends_photo,
                R.string.settingsNotificationPhotoAdd,
                R.layout.adapter_textview,
                R.array.settingsNotificationTypes,
                this
        );
        m_hdr.addListener(new controller.pakhandler.filter(
                JSON_PROFILE_GET_NOTIF_FRIENDS_PHOTO,
                new String[]{"action"},
                new String[]{"profile_get"}),
                m_friendPhotoAdd);
        m_friendRate = guiFactory.createViewSettingNotification(
                m_root, protocol.notificationTarget.friends_rate,
                R.string.settingsNotificationRated,
                R.layout.adapter_textview,
                R.array.settingsNotificationTypes,
                this
        );
        m_hdr.addListener(new controller.pakhandler.filter(
                JSON_PROFILE_GET_NOTIF_FRIENDS_RATE,
                new String[]{"action"},
                new String[]{"profile_get"}),
                m_friendRate);
        m_friendScanned = guiFactory.createViewSettingNotification(
                m_root, protocol.notificationTarget.friends_scan,
                R.string.settingsNotificationScanned,
                R.layout.adapter_textview,
                R.array.settingsNotificationTypes,
                this
        );
        m_hdr.addListener(new controller.pakhandler.filter(
                JSON_PROFILE_GET_NOTIF_FRIENDS_SCAN,
                new String[]{"action"},
                new String[]{"profile_get"}),
                m_friendScanned);
        m_friendMadeFavourite = guiFactory.createViewSettingNotification(
                m_root, protocol.notificationTarget.friends_favor,
                R.string.settingsNotificationFavourite,
                R.layout.adapter_textview,
                R.array.settingsNotificationTypes,
                this
        );
        m_hdr.addListener(new controller.pakhandler.filter(
                JSON_PROFILE_GET_NOTIF_FRIENDS_FAVOR,
                new String[]{"action"},
                new String[]{"profile_get"}),
                m_friendMadeFavourite);
        m_friendPurchases = guiFactory.createViewSettingNotification(
                m_root, protocol.notificationTarget.friends_pur,
                R.string.settingsNotificationPurchases,
                R.layout.adapter_textview,
                R.array.settingsNotificationTypes,
                this
        );
        m_hdr.addListener(new controller.pakhandler.filter(
                JSON_PROFILE_GET_NOTIF_FRIENDS_PUR,
                new String[]{"action"},
                new String[]{"profile_get"}),
                m_friendPurchases);

        // Add Favourite goods settings
        m_favGoodsHdr = guiFactory.createComplexView(m_root, R.layout.list_header, 16,
                new String[]{getString(R.string.settingsNotificationFavGoodHdr)}, null);
        m_favGoodsAttrChange = guiFactory.createViewSettingNotification(
                m_root, protocol.notificationTarget.goods_attr,
                R.string.settingsNotificationProductAttrChange,
                R.layout.adapter_textview,
                R.array.settingsNotificationTypes,
                this
        );
        m_hdr.addListener(new controller.pakhandler.filter(
                JSON_PROFILE_GET_NOTIF_GOODS_ATTR,
                new String[]{"action"},
                new String[]{"profile_get"}),
                m_favGoodsAttrChange);
        m_favGoodsReviewAdd = guiFactory.createViewSettingNotification(
                m_root, protocol.notificationTarget.goods_fb,
                R.string.settingsNotificationFeedbackAdd,
                R.layout.adapter_textview,
                R.array.settingsNotificationTypes,
                this
        );
        m_hdr.addListener(new controller.pakhandler.filter(
                JSON_PROFILE_GET_NOTIF_GOODS_FB,
                new String[]{"action"},
                new String[]{"profile_get"}),
                m_favGoodsReviewAdd);
        m_favGoodsPhotoAdd = guiFactory.createViewSettingNotification(
                m_root, protocol.notificationTarget.goods_photo,
                R.string.settingsNotificationPhotoAdd,
                R.layout.adapter_textview,
                R.array.settingsNotificationTypes,
                this
        );
        m_hdr.addListener(new controller.pakhandler.filter(
                JSON_PROFILE_GET_NOTIF_GOODS_PHOTO,
                new String[]{"action"},
                new String[]{"profile_get"}),
                m_favGoodsPhotoAdd);
        m_favGoodsRated = guiFactory.createViewSettingNotification(
                m_root, protocol.notificationTarget.goods_rate,
                R.string.settingsNotificationRated,
                R.layout.adapter_textview,
                R.array.settingsNotificationTypes,
                this
        );
        m_hdr.addListener(new controller.pakhandler.filter(
                JSON_PROFILE_GET_NOTIF_GOODS_RATE,
                new String[]{"action"},
                new String[]{"profile_get"}),
                m_favGoodsRated);
        m_favGoodsScanned = guiFactory.createViewSettingNotification(
                m_root, protocol.notificationTarget.goods_scan,
                R.string.settingsNotificationScanned,
                R.layout.adapter_textview,
                R.array.settingsNotificationTypes,
                this
        );
        m_hdr.addListener(new controller.pakhandler.filter(
                JSON_PROFILE_GET_NOTIF_GOODS_SCAN,
                new String[]{"action"},
                new String[]{"profile_get"}),
                m_favGoodsScanned);
        m_favGoodsMadeFavourite = guiFactory.createViewSettingNotification(
                m_root, protocol.notificationTarget.goods_favor,
                R.string.settingsNotificationFavourite,
                R.layout.adapter_textview,
                R.array.settingsNotificationTypes,
                this
        );
        m_hdr.addListener(new controller.pakhandler.filter(
                JSON_PROFILE_GET_NOTIF_GOODS_FAVOR,
                new String[]{"action"},
                new String[]{"profile_get"}),
                m_favGoodsMadeFavourite);
        m_favGoodsPurchases = guiFactory.createViewSettingNotification(
                m_root, protocol.notificationTarget.goods_pur,
                R.string.settingsNotificationPurchases,
                R.layout.adapter_textview,
                R.array.settingsNotificationTypes,
                this
        );
        m_hdr.addListener(new controller.pakhandler.filter(
                JSON_PROFILE_GET_NOTIF_GOODS_PUR,
                new String[]{"action"},
                new String[]{"profile_get"}),
                m_favGoodsPurchases);

        //Add Social customizations
        m_socialHdr = guiFactory.createComplexView(m_root, R.layout.list_header, 16,
                new String[]{getString(R.string.settingsNotificationSocialHdr)}, null);
        // Same pattern as the friend rows, for friendship request notifications through the
        // invite_notif target.
        m_socialFriendReq = guiFactory.createViewSettingNotification(
                m_root, protocol.notificationTarget.invite_notif,
                R.string.settingsNotificationSocialFriendshipRequest,
                R.layout.adapter_textview,
                R.array.settingsNotificationTypes,
                this);
        m_hdr.addListener(new controller.pakhandler.filter(
                JSON_PROFILE_GET_NOTIF_INVITE_NOTIF,
                new String[]{"action"},
                new String[]{"profile_get"}),
                m_socialFriendReq);

        // Created directly rather than through guiFactory, so it is added to m_root by hand after
        // its listener is set.
        m_socialEmailNotification = new checkBoxListItem(m_act, R.string.settingsNotificationSocialEmailNotification, false);
        m_socialEmailNotification.setOnCheckedListener(m_listenerEmailNotifCheck);
        m_root.addView(m_socialEmailNotification);
        // Registers the checkbox as the target for invite_email, which onJSONKeyFound handles in
        // its own 0-or-1 branch.
        m_hdr.addListener(new controller.pakhandler.filter(
                JSON_PROFILE_GET_NOTIF_INVITE_EMAIL,
                new String[]{"action"},
                new String[]{"profile_get"}),
                m_socialEmailNotification);

        // Add linked events settings
        m_linkedEventsHdr = guiFactory.createComplexView(m_root, R.layout.list_header, 16,
                new String[]{getString(R.string.settingsNotificationLinkedEventsHdr)}, null);
        // Linked event rows follow the same create-then-register pattern as the other sections.
        m_linkedEventsReviews = guiFactory.createViewSettingNotification(
                m_root, protocol.notificationTarget.linked_fb,
                R.string.settingsNotificationLinkedEventsMyActionsReview,
                R.layout.adapter_textview,
                R.array.settingsNotificationTypes,
                this
        );
        m_hdr.addListener(new controller.pakhandler.filter(
                JSON_PROFILE_GET_NOTIF_LINKED_FB,
                new String[]{"action"},
                new String[]{"profile_get"}),
                m_linkedEventsReviews);
        m_linkedEventsRatings = guiFactory.createViewSettingNotification(
                m_root, protocol.notificationTarget.linked_rate,
                R.string.settingsNotificationLinkedEventsMyActionsRating,
                R.layout.adapter_textview,
                R.array.settingsNotificationTypes,
                this
        );
        m_hdr.addListener(new controller.pakhandler.filter(
                JSON_PROFILE_GET_NOTIF_LINKED_RATE,
                new String[]{"action"},
                new String[]{"profile_get"}),
                m_linkedEventsRatings);

        // Add Push notification aggregation settings
        m_pushAggregationHdr = guiFactory.createComplexView(m_root, R.layout.list_header, 16,
                new String[]{getString(R.string.settingsNotificationPushAggregationHdr)}, null);

        // Two text slots: the fixed title and an empty second line that onJSONKeyFound and
        // onContextItemSelected later fill with the frequency label.
        m_pushAggregation = guiFactory.createComplexView(m_root, R.layout.list_item_with_text_under, 4,
                new String[]{getString(R.string.settingsNotificationPushAggregation), ""}, m_listenerPushAggregationClick);
        // Needed so that openContextMenu in pushAggregationOnClick has a menu to show for this
        // view.
        registerForContextMenu(m_pushAggregation);
        // Routes the push_freq value to the aggregation branch of onJSONKeyFound, which looks up
        // the matching label.
        m_hdr.addListener(new controller.pakhandler.filter(
                JSON_PROFILE_GET_NOTIF_AGGREGATION,
                new String[]{"action"},
                new String[]{"profile_get"}),
                m_pushAggregation);

        // Issues the profile request once every row and filter exists.
        getData();

        return v;
    }

    private void getData() {
        // Requests only the NOTIFICATIONS block; its reply arrives on m_hdr and is spread to the
        // rows by key.
        protocol.getProfile(m_hdr, null,
                new protocol.blockinfo[]{protocol.blockinfo.NOTIFICATIONS});
    }

    /**
     * Nothing is read from the bundle; the settings are loaded from the server by getData each
     * time the view is built.
     */
    protected void onInitState(Bundle b) {
    }

    /**
     * Nothing is saved, since the values come from the server on the next load.
     */
    public void onSaveState(Bundle outState) {
    }
}
