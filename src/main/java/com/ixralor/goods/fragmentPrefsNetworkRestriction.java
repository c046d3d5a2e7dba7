/*
 * Network restriction sub-screen that reuses the main settings layout and adds two
 * viewSettingNetworkRestriction rows, each tied to a prefManager key and a label string. It saves
 * and restores no instance state.
 */
package com.ixralor.goods;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class fragmentPrefsNetworkRestriction extends FragmentAttachable {
	private LinearLayout m_root = null;

	private viewSettingNetworkRestriction 	m_settingLoadIcons		= null;
	private viewSettingNetworkRestriction 	m_settingUploadPhotos	= null;

	@Override
	public void onResume() {
		// The title is set on every resume, matching the main settings screen.
		m_act.setAppTitle(R.string.networkRestrictionHdr);
		super.onResume();
	}

	@Override
	protected View onInitGui(LayoutInflater inflater) {
		// The fragmentprefs layout is used only for its fragPrefsRoot container, to which both
		// rows are added.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragmentprefs, null);

		m_root = (LinearLayout) rootView.findViewById(R.id.fragPrefsRoot);

		m_settingLoadIcons = new viewSettingNetworkRestriction(m_act, prefManager.prefKey.NETWORK_LOAD_ICONS, R.string.netRestrictionLoadIcons);
		m_root.addView(m_settingLoadIcons);

		m_settingUploadPhotos = new viewSettingNetworkRestriction(m_act, prefManager.prefKey.NETWORK_UPLOAD_PHOTOS, R.string.netRestrictionUploadPhotos);
		m_root.addView(m_settingUploadPhotos);

		return rootView;
	}

	@Override
	protected void onInitState(Bundle savedInstanceState) {
		
	}

	@Override
	public void onSaveState(Bundle outBundle) {
		
	}


}
