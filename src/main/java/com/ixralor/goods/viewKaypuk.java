/*
 * A horizontal row showing a 15dp icon followed by a number. setKaypuk stores the count and
 * refresh rewrites the text and sets visibility. Every constructor builds the children through
 * init, so the view starts invisible with the text "0".
 */
package com.ixralor.goods;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class viewKaypuk extends LinearLayout {

    private int m_kaypuk = 0;
    private ImageView m_ivkaypuk;
    private TextView  m_tvkaypuk;

    public viewKaypuk(Context context) {
        super(context);
        init();
    }

    public viewKaypuk(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public viewKaypuk(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        setOrientation(LinearLayout.HORIZONTAL);

        m_ivkaypuk = new ImageView(getContext());
        m_tvkaypuk = new TextView(getContext());

        // The icon is a 15dp square with 3dp margins on each side, centred vertically beside the
        // text.
        LayoutParams lpImg = new LayoutParams(util.getDP(getContext(), 15), util.getDP(getContext(), 15));
        lpImg.gravity = Gravity.CENTER_VERTICAL;
        lpImg.leftMargin = util.getDP(getContext(), 3);
        lpImg.rightMargin = util.getDP(getContext(), 3);
        m_ivkaypuk.setImageResource(R.drawable.gdiconkaypu2x);
        m_ivkaypuk.setScaleType(ImageView.ScaleType.FIT_CENTER);
        m_ivkaypuk.setLayoutParams(lpImg);

        LayoutParams lpTv = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpTv.gravity = Gravity.CENTER_VERTICAL;
        m_tvkaypuk.setLayoutParams(lpTv);

        addView(m_ivkaypuk);
        addView(m_tvkaypuk);

        refresh();
    }

    protected void refresh() {
        // String.format without a locale uses the default locale, so digits may appear localised.
        m_tvkaypuk.setText(String.format("%d", m_kaypuk));
        // INVISIBLE rather than GONE keeps the row's space in the layout while the count is zero.
        // Negative counts are shown.
        if (m_kaypuk == 0)
            setVisibility(View.INVISIBLE);
        else
            setVisibility(View.VISIBLE);
    }

    public void setKaypuk(int kaypuk) {
        m_kaypuk = kaypuk;
        refresh();
    }
}
