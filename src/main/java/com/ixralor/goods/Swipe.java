/*
 * ViewPager whose height follows its tallest page, with each measuring phase timed through the
 * app's perf logger under the swipe.onMeasure label.
 */
package com.ixralor.goods;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class Swipe extends ViewPager {
	public Swipe(Context context) {
		super(context);
	}

	public Swipe(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	AppGoods.getPerfLogger().start("super1", "swipe.onMeasure");
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	AppGoods.getPerfLogger().stop("super1", "swipe.onMeasure");
    	
    	AppGoods.getPerfLogger().start("override", "swipe.onMeasure");
    	
    	// size the pager to its tallest page
    	int height = 0;
	    for (int i = 0; i < getChildCount(); i++) {
	        View child = getChildAt(i);
	        // Height is left unspecified so each page reports its natural height, while the width
	        // spec passes through unchanged.
	        child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	        int h = child.getMeasuredHeight();
	        if (h > height) height = h;
	    }

	    // Example: pages of 300 and 450 pixels give an exact 450, and the second super call
	    // measures the pager at that height.
	    int ms = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
	    AppGoods.getPerfLogger().stop("override", "swipe.onMeasure");
	    AppGoods.getPerfLogger().start("super2", "swipe.onMeasure");
	    super.onMeasure(widthMeasureSpec, ms);
	    AppGoods.getPerfLogger().stop("super2", "swipe.onMeasure");
    }
}
