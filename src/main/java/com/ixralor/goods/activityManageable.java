/*
 * Declares a pair of callbacks for an activity starting and ending.
 */
package com.ixralor.goods;

public interface activityManageable
{
	void onActivityStarted();
	void onActivityEnded();
}
