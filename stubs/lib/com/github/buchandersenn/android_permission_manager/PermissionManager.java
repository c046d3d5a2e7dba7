// Stand-in for the android-permission-manager library (not served): asks for permissions through the activity.
package com.github.buchandersenn.android_permission_manager;

import android.app.Activity;
import android.content.pm.PackageManager;

public class PermissionManager
{
	static final int REQUEST_CODE = 50;

	final Activity m_act;
	PermissionRequest m_pending = null;

	private PermissionManager(Activity act) { m_act = act; }

	public static PermissionManager create(Activity act) { return new PermissionManager(act); }

	public PermissionRequest with(String... permissions) { return new PermissionRequest(this, permissions); }

	public boolean handlePermissionResult(int requestCode, int[] grantResults)
	{
		PermissionRequest request = m_pending;

		if (REQUEST_CODE != requestCode || null == request) return false;

		m_pending = null;

		// A refusal only drops the pending request: this stub has no denial callback.
		for (int result : grantResults) if (PackageManager.PERMISSION_GRANTED != result) return true;

		if (grantResults.length > 0) request.granted();

		return true;
	}
}
