/*
 * Settings screen that adds header and item rows to the fragPrefsRoot layout and gives each item
 * row its own click listener. Item clicks open sub-screens through the host activity, show a
 * dialog, or open a context menu. The price expiration, language and currency rows carry a
 * protocol.key tag. onCreateContextMenu reads that tag into m_activeKey and fills the menu from a
 * string array, and onContextItemSelected then uses m_activeKey and the chosen index to save the
 * preference and update the row's shown value. The cache row shows the current cache size and is
 * updated after the cache is cleared.
 */
package com.ixralor.goods;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixralor.goods.listsprovider.ListProvider;

import java.util.HashMap;
import java.util.Map;

public class fragmentPrefs extends FragmentAttachable {
	private final logger.incLogger m_incLogger = new logger.incLogger ();

	private View m_rootView = null;

	private LinearLayout m_root = null;

	private complexView m_hdrAccount = null;
	private complexView m_itemChangeProfile = null;
	private complexView m_itemChangeAccount = null;
	private complexView m_hdrPrivacy = null;
	private complexView m_itemPrivacy = null;
	private complexView m_hdrNotification = null;
	private complexView m_itemNotification = null;
	private complexView m_itemNetworkRestriction = null;

	private complexView m_hdrLang = null;
	private complexView m_itemLang = null;
	private complexView m_hdrCurrency = null;
	private complexView m_itemCurrency = null;
	private complexView m_hdrReset = null;
	private complexView m_itemResetCache = null;
	private complexView m_widgetAdd = null;
	private complexView m_itemPriceExp = null;

	/**
	 * Handler passed to protocol.saveLocalPrefs; its completion callback does nothing, so this
	 * screen does not act on the outcome of a save.
	 */
	private thispakhandler m_hdr = new thispakhandler();

	private listenerChangeProfile 	m_listenerChangeProfile = new listenerChangeProfile();
	private listenerChangeAccount 	m_listenerChangeAccount = new listenerChangeAccount();
	private listenerClearCache 		m_listenerResetCache 	= new listenerClearCache();
	private listenerCurrency 		m_listenerCurrency 		= new listenerCurrency();
	private listenerLanguage 		m_listenerLanguage 		= new listenerLanguage();
	private listenerNotificationSettings m_listenerNotificationSettings = new listenerNotificationSettings();
	private listenerPrivacySettings m_listenerPrivacySettings = new listenerPrivacySettings();
	private listenerNetworkRestriction m_listenerNetworkRestriction = new listenerNetworkRestriction();
	private listenerWidgetAdd		m_listenerWidgetAdd		= new listenerWidgetAdd();
	private listenerPriceExp		m_listenerPriceExp		= new listenerPriceExp();

	/**
	 * Key of the row whose context menu was built last; onCreateContextMenu sets it and
	 * onContextItemSelected reads it, so each selection is handled for the row whose menu produced
	 * it.
	 */
	private protocol.key m_activeKey = null;

	/**
	 * User record loaded in onInitGui; it supplies the language code and the currency shown when
	 * the rows are built.
	 */
	private sqlcontroller.userCont m_userCont = null;

	@Override
	public void onResume() {
		// The title is set on every resume, not once at creation.
		m_act.setAppTitle(R.string.titleSettings);
		super.onResume();
	}

	private class thispakhandler extends controller.pakhandler {

		@Override
		protected void onCompleted(controller.pakkage o) {
		}
	}

	private void showAlertDialog(final View v) {
		showAlert(v);
	}

	/**
	 * Confirmation step used by the currency and language rows. Only the positive button opens the
	 * context menu for the clicked view, which then goes through onCreateContextMenu with that
	 * view's tag. The negative button just closes the dialog.
	 */
	private void showAlert(final View v) {
		new AlertDialog.Builder (m_act).setTitle (getString(R.string.prpAlrtHeader))
		.setMessage (getString(R.string.prpAlrtMess))
		.setPositiveButton (getString(R.string.prpAlrtYes), new DialogInterface.OnClickListener () {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				m_act.openContextMenu(v);
			}
		})
		.setNegativeButton (getString(R.string.prpAlrtNo), new DialogInterface.OnClickListener () {
			@Override
			public void onClick (DialogInterface dialog, int which) {

			}
		}).show();
	}


	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only the three rows passed to registerForContextMenu get here, each tagged with its
		// protocol.key in onInitGui.
		protocol.key 	key = (protocol.key) v.getTag();
		m_activeKey = key;

		if (key==protocol.key.CUR) {
			menu.setHeaderTitle(getString(R.string.shopCurrencyMenu));
			final String[] 	LABELS = getResources().getStringArray(R.array.currency);
			// Each item's id and order equal its array index, so onContextItemSelected can use
			// getItemId to index the matching code or value array.
			for (int i=0;i<LABELS.length;i++) {
				menu.add(0, i, i, LABELS[i]);
			}
		} else
		if (key==protocol.key.LANG) {
			menu.setHeaderTitle(getString(R.string.prpLangMenu));
			final String[] 	LABELS = getResources().getStringArray(R.array.languages);
			for (int i=0;i<LABELS.length;i++) {
				menu.add(0, i, i, LABELS[i]);
			}
		} else
		if (key==protocol.key.PRICE_EXP) {
			menu.setHeaderTitle(getString(R.string.settingsPriceExp));
			final String[] 	LABELS = getResources().getStringArray(R.array.price_expiration_labels);
			for (int i=0;i<LABELS.length;i++) {
				menu.add(0, i, i, LABELS[i]);
			}
		}


	}

	@Override
	public boolean onContextItemSelected (android.view.MenuItem item) {
		// id is the index into the array the menu was built from. For example, picking the third
		// entry gives id 2, which selects CODES[2] or VALUES[2].
		int 		id 		= item.getItemId();
		String 		title 	= item.getTitle().toString();
		switch (m_activeKey) {
		case CUR: {
			// For currency the shown label itself is stored, not a separate code.
			protocol.saveLocalPrefs(m_hdr, m_activeKey, title);
			m_itemCurrency.setValue(title, 1);
		} break;

		case LANG: {
			// languages_code must run parallel to languages so the menu index maps to the right
			// code. The code is stored, and the row shows its label again through getLang.
			final String[] 	CODES = getResources().getStringArray(R.array.languages_code);
			protocol.saveLocalPrefs(m_hdr, m_activeKey, CODES[id]);
			m_itemLang.setValue(getLang(CODES[id]), 1);
		} break;

		case PRICE_EXP: {
			final int[] VALUES 	= getResources().getIntArray(R.array.price_expiration_values);
			final int VALUE = VALUES[id];

			protocol.saveLocalPrefs(m_hdr, m_activeKey, VALUE);
			// Besides the local pref, the value also goes to sqlcontroller.setUser as its fourth
			// argument, with every other argument null.
			sqlcontroller.setUser(null, null, null, VALUE, null, null, null);

			String[] LABELS = getResources().getStringArray(R.array.price_expiration_labels);
			String label = LABELS[id];
			m_itemPriceExp.setValue(label, 1);
		} break;

		default:
			break;
		}
		// Returning true marks the selection as handled for every key, including unmatched ones.
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected View onInitGui(LayoutInflater inflater) {
		// Inflated without a parent; the rows are added to the fragPrefsRoot LinearLayout inside
		// it.
		View view = inflater.inflate(R.layout.fragmentprefs, null);

		m_userCont = sqlcontroller.getUserCont();

		m_root = (LinearLayout) view.findViewById(R.id.fragPrefsRoot);

		m_widgetAdd = guiFactory.createComplexView(m_root,
							R.layout.list_item, 4,
							new String[] { getResources().getString(R.string.settingsWidgetScan) },
							m_listenerWidgetAdd);

		m_itemPriceExp = guiFactory.createComplexView(m_root,
							R.layout.list_item_with_text_arrow, 4,
							new String[] {getResources().getString(R.string.settingsPriceExp), ""},
							m_listenerPriceExp);
		m_itemPriceExp.setTag(protocol.key.PRICE_EXP);

		// Finds the label whose configured value equals the stored expiration. For example, if
		// VALUES is {1, 7, 30} and 7 is stored, slot 1 shows LABELS[1]. If no value matches, the
		// slot keeps the empty string it was given at creation.
		final String[] 	LABELS 	= getResources().getStringArray(R.array.price_expiration_labels);
		final int[] 	VALUES 	= getResources().getIntArray(R.array.price_expiration_values);
		final int EXPIRATION = sqlcontroller.getPriceExp();
		for (int i=0;i<LABELS.length;i++) {
			final int	VALUE 	= VALUES[i];
			final String 	LABEL = LABELS[i];
			if (VALUE==EXPIRATION) {
				m_itemPriceExp.setValue(LABEL, 1);
				break;
			}
		}

		// Registration lets openContextMenu in listenerPriceExp build this row's menu. Unlike
		// language and currency, this row opens the menu without a confirmation dialog.
		registerForContextMenu(m_itemPriceExp);

		// Slot 0 of each row holds its title text. Rows built on list_item_with_text_arrow also
		// show the current choice in slot 1.
		m_root.addView(m_hdrAccount = new complexView(m_act, R.layout.list_header, 16));
		m_hdrAccount.setValue(R.string.settingsAccountHdr, 0);

		m_root.addView(m_itemChangeProfile = new complexView(m_act, R.layout.list_item, 4));
		m_itemChangeProfile.setValue(R.string.settingsChangeProfile, 0);
		m_itemChangeProfile.setOnClickListener(m_listenerChangeProfile);

		m_root.addView(m_itemChangeAccount = new complexView(m_act, R.layout.list_item, 4));
		m_itemChangeAccount.setValue(R.string.settingsChangeAccount, 0);
		m_itemChangeAccount.setOnClickListener(m_listenerChangeAccount);

		m_root.addView(m_hdrPrivacy = new complexView(m_act, R.layout.list_header, 16));
		m_hdrPrivacy.setValue(R.string.settingsPrivacyHdr, 0);

		m_root.addView(m_itemPrivacy = new complexView(m_act, R.layout.list_item, 4));
		m_itemPrivacy.setValue(R.string.settingsPrivacySettings, 0);
		m_itemPrivacy.setOnClickListener(m_listenerPrivacySettings);

		guiFactory.createComplexView(m_root,
				R.layout.list_header, 16,
				new String[] { getString(R.string.networkRestrictionHdr) },
				null);

		m_itemNetworkRestriction = guiFactory.createComplexView(m_root,	R.layout.list_item, 4,
																new String[] { getString(R.string.networkRestrictionName) },
																m_listenerNetworkRestriction);

		m_root.addView(m_hdrNotification = new complexView(m_act, R.layout.list_header, 16));
		m_hdrNotification.setValue(R.string.settingsNotificationHdr, 0);

		m_root.addView(m_itemNotification = new complexView(m_act, R.layout.list_item, 4));
		m_itemNotification.setValue(R.string.settingsNotificationSettings, 0);
		m_itemNotification.setOnClickListener(m_listenerNotificationSettings);

		m_root.addView(m_hdrLang = new complexView(m_act, R.layout.list_header, 16));
		m_hdrLang.setValue(R.string.settingsLanguageHdr, 0);

		m_root.addView(m_itemLang = new complexView(m_act, R.layout.list_item_with_text_arrow, 4));
		m_itemLang.setValue(R.string.settingsLanguageItem, 0);
		// getLang returns null for a code missing from languages_code, and slot 1 is then given
		// null.
		m_itemLang.setValue(getLang(m_userCont.lang), 1);
		m_itemLang.setTag(protocol.key.LANG);
		m_itemLang.setOnClickListener(m_listenerLanguage);
		registerForContextMenu(m_itemLang);

		m_root.addView(m_hdrCurrency = new complexView(m_act, R.layout.list_header, 16));
		m_hdrCurrency.setValue(R.string.settingsCurrencyHdr, 0);

		m_root.addView(m_itemCurrency = new complexView(m_act, R.layout.list_item_with_text_arrow, 4));
		m_itemCurrency.setValue(R.string.settingsCurrencyItem, 0);
		m_itemCurrency.setValue(m_userCont.cur, 1);
		m_itemCurrency.setTag(protocol.key.CUR);
		m_itemCurrency.setOnClickListener(m_listenerCurrency);
		registerForContextMenu(m_itemCurrency);

		m_root.addView(m_hdrReset = new complexView(m_act, R.layout.list_header, 16));
		m_hdrReset.setValue(R.string.settingsResetHdr, 0);

		m_root.addView(m_itemResetCache = new complexView(m_act, R.layout.list_item, 4));
		// Placeholder text formatted with zero so the row has content before setValues puts in the
		// real size.
		m_itemResetCache.setValue(String.format(getString(R.string.settingsResetCache), 0.0f), 0);
		m_itemResetCache.setOnClickListener(m_listenerResetCache);


		// Must run after m_itemResetCache exists, because setCacheValue writes into it.
		setValues();

		return view;
	}

	/**
	 * Builds a code-to-label map from the two arrays on each call and looks up CODE. An unknown
	 * code returns null. The arrays must have the same length and the same order.
	 */
	private String getLang(final String CODE) {
		Map<String, String>	map = new HashMap<String, String>();

		final String[] 	CODES 	= getResources().getStringArray(R.array.languages_code);
		final String[]	LABELS 	= getResources().getStringArray(R.array.languages);

		for (int i=0;i<CODES.length;i++) {
			map.put(CODES[i], LABELS[i]);
		}

		return map.get(CODE);
	}

	protected void setValues() {
		setCacheValue();
	}

	protected void setCacheValue() {
		// The size in megabytes is placed into the settingsResetCache format string, which becomes
		// the row's title text.
		double 	size = sqlcontroller.getCacheSize(util.filesizeUnit.mb);
		String 	message = String.valueOf(getString(R.string.settingsResetCache));
				message = String.format(message, size);
				m_itemResetCache.setValue(message, 0);
	}

	@Override
	protected void onInitState(Bundle savedInstanceState) {

	}

	@Override
	public void onSaveState(Bundle outBundle) {

	}

	private class listenerClearCache implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Clears the cache first, then reformats the row so the shown size matches what
			// remains.
			sqlcontroller.clearCache();
			setCacheValue();
		}
	}

	private class listenerCurrency implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showAlertDialog(v);
		}
	}

	private class listenerLanguage implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showAlertDialog(v);
		}
	}

	private class listenerNetworkRestriction implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			m_act.showFragment(new fragmentPrefsNetworkRestriction());
		}
	}

	private class listenerNotificationSettings implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			fragmentPrefsNotification notifications = new fragmentPrefsNotification();
			m_act.showFragment(notifications);
		}
	}

	private class listenerPrivacySettings implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			fragmentPrefsPrivacy privacy = new fragmentPrefsPrivacy();
			m_act.showFragment(privacy);
		}
	}

	private class listenerChangeAccount implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {

			// Asks for confirmation before switching accounts. On yes, the local list database is
			// dropped, the session and token are cleared, this activity is finished and the login
			// activity is started. The negative button has no listener, so it only closes the
			// dialog.
			new AlertDialog.Builder(m_act)
				.setMessage(getString(R.string.prpChange))
				.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ListProvider.dropDB();

						sqlcontroller.logout();
						protocol.setKtoken(null);

		        		m_act.finish();

	                    Intent intent = new Intent(m_act, ActivityLogin.class);
	                    startActivity(intent);
					}
				})
				.setNegativeButton(getResources().getString(R.string.no), null).create().show();
		}
	}

	private class listenerChangeProfile implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			fragmentProfileEdit editor = new fragmentProfileEdit();
	        m_act.showFragment(editor);
		}
	}

	private class listenerWidgetAdd implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Information dialog only; OK dismisses it and no setting changes.
			AlertDialog.Builder builder = new AlertDialog.Builder(m_act);
			builder.setTitle(getString(R.string.settingsWidgetScan));
			builder.setMessage(getString(R.string.settingsWidgetScanDesc));
			builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

	private class listenerPriceExp implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Opens the menu directly; onCreateContextMenu picks the price expiration entries from
			// this view's tag.
			m_act.openContextMenu(v);
		}
	}


}
