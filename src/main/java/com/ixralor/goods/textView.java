/*
 * A TextView that reads custom attributes when built: a font choice, a ViewPager ancestor id and
 * two page indices. After layout inside that pager, a click flips the pager between the select and
 * deselect pages. Of the font values, only AWESOME changes the typeface.
 */
package com.ixralor.goods;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class textView extends TextView {

    private sharedStuff.font m_desiredFont = null;

    private int m_onClickPagerId = -1;

    private int m_onClickSelect = -1;
    private int m_onClickDeselect = -1;

    public textView(Context context) {
        this(context, null);
    }

    public textView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public textView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The layout editor preview skips attribute parsing, so the view keeps its defaults there.
        if (isInEditMode())
            return;

        TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.textView);
        if (attributeArray != null) {

            // The indices 3, 2, 1 and 0 are positions within R.styleable.textView. The font is
            // read as an enum ordinal, defaulting to 0 when absent.
            sharedStuff.font desiredFont =  util.getEnumByOrdinal(sharedStuff.font.class, attributeArray.getInt(3, 0), sharedStuff.font.DEFAULT);
            switch (desiredFont) {
                case AWESOME:
                    setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
                    break;
                default:
                    break;
            }
            // 0 means no pager attribute, and onLayout attaches a listener only for ids above 0.
            m_onClickPagerId = attributeArray.getResourceId(2, 0);

            // -1 marks an unset page. Both pages must be 0 or more for click handling.
            m_onClickSelect = attributeArray.getInt(1, -1);
            m_onClickDeselect = attributeArray.getInt(0, -1);

            attributeArray.recycle();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // on click, toggle the parent pager between the select and deselect pages
        if (m_onClickPagerId > 0) {
            // The listener is reattached on every layout pass, each time replacing the previous
            // one. For example, with select 1 and deselect 0, page 0 goes to 1, page 1 goes to 0,
            // and page 2 stays put.
            if (-1 < m_onClickSelect && -1 < m_onClickDeselect) {
                final ViewPager pager = (ViewPager)util.getViewParentById(this, m_onClickPagerId);
                if (pager != null) {
                    setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            int cur = pager.getCurrentItem();
                            if (cur == m_onClickDeselect)
                                pager.setCurrentItem(m_onClickSelect, true);
                            else
                                if (cur == m_onClickSelect)
                                    pager.setCurrentItem(m_onClickDeselect, true);
                        }
                    });
                }
            }
        }
    }

}
