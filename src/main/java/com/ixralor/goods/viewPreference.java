/*
 * A complexView bound to one preference key. onChange writes a value to prefManager according to
 * its runtime type: Boolean, Integer or String. Null values and any other type are ignored.
 */
package com.ixralor.goods;

import android.content.Context;
import android.view.View;

public class viewPreference extends complexView {

    protected prefManager.prefKey m_key = null;

    public viewPreference(Context context, prefManager.prefKey key) {
        // Unlike the other two constructors, this one accepts a null key. A later onChange would
        // then pass null to prefManager.
        super(context);
        // Type 4 matches the value the other constructors pass to the complexView constructor.
        setType(4);
        m_key = key;
    }

    public viewPreference(Context context, prefManager.prefKey key, int layout) {
        super(context, layout, 4);
        if (key == null)
            throw new IllegalArgumentException("prefKey can't be null!");
        m_key = key;
    }

    public viewPreference(Context context, prefManager.prefKey key, View view) {
        super(context, view, 4);
        if (key == null)
            throw new IllegalArgumentException("prefKey can't be null!");
        m_key = key;
    }

    public void onChange(Object value) {
        if (value != null) {
            if (value instanceof Boolean)
                prefManager.putBoolean(getContext(), m_key, (Boolean) value);
            else
            if (value instanceof Integer)
                prefManager.putInt(getContext(), m_key, (Integer) value);
            else
            if (value instanceof String)
                prefManager.putString(getContext(), m_key, (String) value);
        }
    }
}
