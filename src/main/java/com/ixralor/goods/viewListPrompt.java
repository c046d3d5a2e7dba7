/*
 * An abstract complexView base that registers itself as its own click listener. Both the
 * view-click and dialog-click callbacks are empty here, so subclasses can override them to react
 * to taps and dialog choices.
 */
package com.ixralor.goods;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

public abstract class viewListPrompt extends complexView implements View.OnClickListener, DialogInterface.OnClickListener {
    public viewListPrompt(Context context, int layout) {
        super(context, layout, 4);
        init();
    }

    public viewListPrompt(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
    }

    // from dialog
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

}
