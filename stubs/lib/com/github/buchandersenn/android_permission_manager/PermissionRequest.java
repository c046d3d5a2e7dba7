// Stand-in for the android-permission-manager library (not served): one request, granted at once or asked for.
package com.github.buchandersenn.android_permission_manager;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.github.buchandersenn.android_permission_manager.callbacks.OnPermissionGrantedCallback;
import com.github.buchandersenn.android_permission_manager.callbacks.OnPermissionShowRationaleCallback;

public class PermissionRequest
{
	private final PermissionManager m_pm;
	private final String[] m_permissions;
	private OnPermissionGrantedCallback m_onGranted = null;
	private OnPermissionShowRationaleCallback m_onRationale = null;

	PermissionRequest(PermissionManager pm, String[] permissions)
	{
		m_pm = pm;
		m_permissions = permissions;
	}

	public PermissionRequest onPermissionGranted(OnPermissionGrantedCallback cbk) { m_onGranted = cbk; return this; }

	public PermissionRequest onPermissionShowRationale(OnPermissionShowRationaleCallback cbk) { m_onRationale = cbk; return this; }

	public void request()
	{
		boolean granted = true, rationale = false;

		for (String permission : m_permissions)
		{
			if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(m_pm.m_act, permission)) granted = false;
			if (ActivityCompat.shouldShowRequestPermissionRationale(m_pm.m_act, permission)) rationale = true;
		}

		if (granted) { granted(); return; }

		m_pm.m_pending = this;

		// With a rationale callback set, no system request is made and the request stays pending;
		// this stub gives the callback no call to go on from there.
		if (rationale && null != m_onRationale) m_onRationale.onPermissionShowRationale(this);
		else ActivityCompat.requestPermissions(m_pm.m_act, m_permissions, PermissionManager.REQUEST_CODE);
	}

	void granted() { if (null != m_onGranted) m_onGranted.onPermissionGranted(); }
}
