/*
 * A settings row for the network restriction preference: it shows the stored value as text and
 * opens a choice dialog on tap. When the user picks an option, it shows the chosen label and
 * passes the matching preference name to onChange.
 */
package com.ixralor.goods;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class viewSettingNetworkRestriction extends viewPreference implements View.OnClickListener, DialogInterface.OnClickListener {
	
	public viewSettingNetworkRestriction(Context context, prefManager.prefKey type, int stringResId){
		super(context, type, R.layout.list_item_with_text_under);
		setValue(stringResId, 0);
		setValue(prefManager.prefNetworkAllow.toStringFromStringPref(context, prefManager.getString(context, type)), 1);
		setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		guiFactory.showSetNetRestrictDlg(getContext(), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which indexes the networkRestriction array, so that array's order must match the
		// positions fromArrayId maps.
		String value = getResources().getStringArray(R.array.networkRestriction)[which];
		setValue(value, 1);
		onChange(prefManager.prefNetworkAllow.fromArrayId(which).name);
	}

}
