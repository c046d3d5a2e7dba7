/*
 * Callbacks an implementing object receives when a service starts and when it quits.
 */
package com.ixralor.goods;

public interface serviceManageable {
	void onServiceStarted();
	void onServiceQuit();
}
