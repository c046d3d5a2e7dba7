/*
 * Shows and edits the profile's privacy levels, one row per category. onInitGui builds a hidden
 * list of rows, each tagged with its protocol key, and requests the current levels. PrivacyHandler
 * fills each row's text slot 1 from the reply, and only then reveals the list and hides the
 * progress bar. Tapping or long-pressing a row opens a context menu built from R.array.privacy.
 * The chosen entry is written into the row and sent to the server as a numeric level, with menu
 * positions 0, 1 and 2 mapped to levels 0, 3 and 9, and the same mapping read back in reverse.
 */
package com.ixralor.goods;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.ixralor.goods.controller.pakhandler;
import com.ixralor.goods.controller.pakkage;
import com.ixralor.goods.protocol.actions;
import com.ixralor.goods.protocol.key;

import org.json.JSONObject;

public class fragmentPrefsPrivacy extends FragmentAttachable implements View.OnClickListener {

    /**
     * Parent of every row. Rows are looked up in it by their key tag, so each tag must stay
     * unique.
     */
    private LinearLayout m_root = null;
    private complexView m_hdrAccount = null;
  
    private complexView m_privateView = null;
    private complexView m_photoView = null;
    private complexView m_contactsView = null;
    private complexView m_favView = null;
    private complexView m_friendsView = null;
    private complexView m_historyView = null;
    private complexView m_purchaseView = null;
    /**
     * Key of the row whose menu is open. onContextItemSelected uses it to find both the row to
     * relabel and the setting to save.
     */
    private key m_activeItem = null;
   
    /**
     * One handler serves both the initial fetch and the saves, but it reacts only to PROFILE_GET
     * replies.
     */
    private PrivacyHandler m_hdr = new PrivacyHandler();
    private View m_pbar = null;
    
    @Override
    public void onResume() {
        // The title is set on every resume, so it comes back when the user returns from another
        // screen.
        m_act.setAppTitle(R.string.titleSettings);
        super.onResume();
    }

    @Override
    protected View onInitGui(LayoutInflater inflater) {
        // The list stays hidden and the progress bar visible until the levels arrive, so the rows
        // are never seen without their values.
        View view = inflater.inflate(R.layout.layout_root_with_scroll, null);

        m_pbar = view.findViewById(R.id.searchItemProgress);
        m_pbar.setVisibility(View.VISIBLE);

        m_root = (LinearLayout) view.findViewById(R.id.Root);

        m_hdrAccount = new complexView(m_act, R.layout.list_header, 16);
        m_hdrAccount.setValue(R.string.prpHeader, 0);
        m_root.addView(m_hdrAccount);
       
        m_privateView = new complexView(m_act, R.layout.list_item_with_text_right, 4);
        m_privateView.setValue(R.string.prpSelf, 0);
        // The key tag ties the row to its server field: onContextItemSelected, updateTextView and
        // the handler all find rows with findViewWithTag.
        m_privateView.setTag(key.PRIVATE);
        m_privateView.setOnClickListener(this);
        m_root.addView(m_privateView);
        // Registering enables the long-press menu, and onClick opens the same menu for a plain
        // tap.
        registerForContextMenu(m_privateView);

        m_photoView = new complexView(m_act, R.layout.list_item_with_text_right, 4);
        m_photoView.setValue(R.string.prpPhoto, 0);
        m_photoView.setTag(key.PHOTO);
        m_photoView.setOnClickListener(this);
        m_root.addView(m_photoView);
        registerForContextMenu(m_photoView);

        m_contactsView = new complexView(m_act, R.layout.list_item_with_text_right, 4);
        m_contactsView.setValue(R.string.prpContacts, 0);
        m_contactsView.setTag(key.CONTACTS);
        m_contactsView.setOnClickListener(this);
        m_root.addView(m_contactsView);
        registerForContextMenu(m_contactsView);
       

        m_favView = new complexView(m_act, R.layout.list_item_with_text_right, 4);
        m_favView.setValue(R.string.prpFavGoods, 0);
        m_favView.setTag(key.FAVOR);
        m_favView.setOnClickListener(this);
        m_root.addView(m_favView);
        registerForContextMenu(m_favView);

        m_friendsView = new complexView(m_act, R.layout.list_item_with_text_right, 4);
        m_friendsView.setValue(R.string.prpFriends, 0);
        m_friendsView.setTag(key.FRIENDS);
        m_friendsView.setOnClickListener(this);
        m_root.addView(m_friendsView);
        registerForContextMenu(m_friendsView);

        m_historyView = new complexView(m_act, R.layout.list_item_with_text_right, 4);
        m_historyView.setValue(R.string.prpHistory, 0);
        m_historyView.setTag(key.SCAN);
        m_historyView.setOnClickListener(this);
        m_root.addView(m_historyView);
        registerForContextMenu(m_historyView);

        m_purchaseView = new complexView(m_act, R.layout.list_item_with_text_right, 4);
        m_purchaseView.setValue(R.string.prpSells, 0);
        m_purchaseView.setTag(key.PUR);
        m_purchaseView.setOnClickListener(this);
        m_root.addView(m_purchaseView);
        registerForContextMenu(m_purchaseView);

        m_root.setVisibility(View.GONE);
        
        // The request is sent from view creation, so the levels are fetched again each time the
        // view is rebuilt.
        doGet(); 

        return view;
    }

    private void doGet() {
      protocol.getPrivacyInfo(m_hdr);	
    }

    @Override
    protected void onInitState(Bundle savedInstanceState) {

    }

    @Override
    public void onSaveState(Bundle outState) {
    }

    @Override
    public void onClick(View v) {
        m_activeItem = (key) v.getTag();
        // Opening the menu through the activity leads to onCreateContextMenu for this view.
        m_act.openContextMenu(v);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Set here as well because a long-press reaches this method without passing through
        // onClick.
        m_activeItem = (key) v.getTag();
        complexView cv = (complexView) v;
        menu.setHeaderTitle(cv.getTextStr(0));

        String[] menuItems = getResources().getStringArray(R.array.privacy);
        for (int i = 0; i < menuItems.length; i++) {
            // Each item's id and order equal its array position, which onContextItemSelected turns
            // into a server level.
            menu.add(Menu.NONE, i, i, menuItems[i]);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        complexView cv = (complexView) m_root.findViewWithTag(m_activeItem);
        // The row shows the chosen title at once, before any reply to the save arrives.
        cv.setValue(item.getTitle().toString(), 1);
        // menu position -> server privacy level
        int privacy = 0;
        // Ids outside 0 to 2 keep the default level 0. Example: the third menu entry has id 2 and
        // is saved as level 9.
        switch (item.getItemId()) {
        case 0:
            privacy = 0;
            break;
        case 1:
            privacy = 3;
            break;
        case 2:
            privacy = 9;
            break;
        }
        save(privacy, m_activeItem);
        return true;
    }

    private void save(int privacy, key k) {
    	protocol.savePrivacyInfo(m_hdr, k, privacy);
    }

    /**
     * Inverse of the menu mapping: for example, level 3 shows the second array entry. A level
     * other than 0, 3 or 9 leaves the row's text as it was.
     */
    private void updateTextView(key k, int privacy) {
        complexView cv = (complexView) m_root.findViewWithTag(k);
        String[] stringArr = getResources().getStringArray(R.array.privacy);
        switch (privacy) {
        case 0:
            cv.setValue(stringArr[0], 1);
            break;
        case 3:
            cv.setValue(stringArr[1], 1);
            break;
        case 9:
            cv.setValue(stringArr[2], 1);
            break;
        }
    }

    private class PrivacyHandler extends pakhandler {

    	@Override
    	protected void onCompleted(pakkage pak) {
            // Other actions, failed replies, and replies that arrive after the fragment is
            // detached change nothing. After a failed fetch, the list stays hidden behind the
            // progress bar.
            if (protocol.isActionEqual(pak, actions.PROFILE_GET) && isAdded() && protocol.isErrorCodeOk(pak)) {
                JSONObject params = pak.getResponse();

                // Each level is read by its path inside the reply, defaulting to 0 when the field
                // is missing, and is written to the row with the matching tag.
                int privateVal = (Integer) util.getShitFromJsonObj(params, "privacy/private", Integer.class, 0);
                updateTextView(key.PRIVATE, privateVal);

                int photoVal = (Integer) util.getShitFromJsonObj(params, "privacy/photo", Integer.class, 0);
                updateTextView(key.PHOTO, photoVal);

                int contactsVal = (Integer) util.getShitFromJsonObj(params, "privacy/contacts", Integer.class, 0);
                updateTextView(key.CONTACTS, contactsVal);

                int favVal = (Integer) util.getShitFromJsonObj(params, "privacy/favor", Integer.class, 0);
                updateTextView(key.FAVOR, favVal);

                int friendsVal = (Integer) util.getShitFromJsonObj(params, "privacy/friends", Integer.class, 0);
                updateTextView(key.FRIENDS, friendsVal);

                int familyVal = (Integer) util.getShitFromJsonObj(params, "privacy/family", Integer.class, 0);
                
                int scanVal = (Integer) util.getShitFromJsonObj(params, "privacy/scan", Integer.class, 0);
                updateTextView(key.SCAN, scanVal);

                int purVal = (Integer) util.getShitFromJsonObj(params, "privacy/pur", Integer.class, 0);
                updateTextView(key.PUR, purVal);

                int checkInVal = (Integer) util.getShitFromJsonObj(params, "privacy/checkin", Integer.class, 0);
                // The list is revealed only after the rows have their texts.
                m_root.setVisibility(View.VISIBLE);
                m_pbar.setVisibility(View.GONE);
            }
        }

    }
}
