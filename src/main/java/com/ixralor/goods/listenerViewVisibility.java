package com.ixralor.goods;

import android.view.View;

/**
 * Package-private, so only types in com.ixralor.goods can implement it.
 */
interface listenerViewVisibility
{
	void onViewVisible(View v, int delta);
}
