/*
 * A GridView subclass that only forwards the three standard constructors to GridView. Its private
 * adapter counts items by the length of its from array and hands every cell a blank View, so no
 * data is shown. getItem returns null and getItemId returns 0 for every position.
 */
package com.ixralor.goods;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

public class viewGrid extends GridView{

    private class adapter extends BaseAdapter {

        private Context mContext;
        private final String[] m_from;
        private final int[] m_to;

        /**
         * A null from array makes getCount throw a NullPointerException, because no null check is
         * made.
         */
        public adapter(Context c, String[] from, int[] to) {
            mContext = c;
            m_to = to;
            m_from = from;
        }

        public int getCount() {
            return m_from.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // return a plain View for each item unless a recycled one is given
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService (Context.LAYOUT_INFLATER_SERVICE);

            // if it's not recycled, create a new one
            if (convertView == null) {
                convertView = new View(mContext);
            } else {
                convertView = (View) convertView;
            }

            return convertView;
        }
    }

    public viewGrid(Context context) {
        super(context);
    }

    public viewGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public viewGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
