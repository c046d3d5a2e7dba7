// Stand-in for the android-permission-manager library (not served): callback for granted permissions.
package com.github.buchandersenn.android_permission_manager.callbacks;

public interface OnPermissionGrantedCallback
{
	void onPermissionGranted();
}
