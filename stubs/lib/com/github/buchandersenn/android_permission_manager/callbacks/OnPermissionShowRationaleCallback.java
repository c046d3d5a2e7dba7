// Stand-in for the android-permission-manager library (not served): callback asking to show a rationale.
package com.github.buchandersenn.android_permission_manager.callbacks;

import com.github.buchandersenn.android_permission_manager.PermissionRequest;

public interface OnPermissionShowRationaleCallback
{
	void onPermissionShowRationale(PermissionRequest request);
}
