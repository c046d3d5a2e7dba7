/*
 * A settings row for one notification target: its title comes from a string resource, and
 * setNotificationType shows the current choice. A tap opens a dialog, and the pick updates the
 * text and reports the target and chosen type to the listener, if one was given.
 */
package com.ixralor.goods;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class viewSettingNotification extends viewListPrompt {

	public viewSettingNotification(Context context, protocol.notificationTarget target, int stringResId,
			int prefKey, int listDialogArray, interfaces.interfaceNotificationChanged onChange) {
		super(context, R.layout.list_item_with_text_under);
		m_stringResId = stringResId;
		m_target = target;
		m_notificationChangedListener = onChange;
		
		setValue(m_stringResId, 0);
	}
	private int m_stringResId;
	/**
	 * Field initializers run before the constructor body, so these null defaults do not overwrite
	 * the values the constructor sets.
	 */
	private protocol.notificationTarget m_target = null;
	private interfaces.interfaceNotificationChanged m_notificationChangedListener = null;

	public void setNotificationType(protocol.notificationSettingType type){
		String[] notificationTypes = getResources().getStringArray(R.array.settingsNotificationTypes);
		// type.code indexes settingsNotificationTypes, so every code must be a valid position in
		// that array.
		String value = notificationTypes[type.code];
		setValue(value, 1);
	}

	@Override
	protected void onViewShown() {
	}
	
	@Override
	public void onClick(View v) {
		guiFactory.showSetNotifDlg(getContext(), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String value = guiFactory.getNotificationTypeStr(getContext(), which);
		setValue(value, 1);
		if (m_notificationChangedListener!=null){
			// which is used both for the label and as the enum ordinal, so the dialog's order must
			// match the declaration order of notificationSettingType.
			m_notificationChangedListener.onNotificationSettingChanged(m_target, protocol.notificationSettingType.values()[which]);
		}
	}

}
