/*
 * Binds a boolean preference to a checkbox row. The row starts from the value prefManager holds
 * for the key, and each user toggle is passed to the inherited onChange.
 */
package com.ixralor.goods;

import android.content.Context;

public class checkBoxPref extends viewPreference implements interfaces.onCheckedListener 
{
    protected checkBoxListItem m_checkBox = null;

    public checkBoxPref( Context context, prefManager.prefKey id, int prefTitle_res )
    {
        super( context, id );

        m_checkBox = new checkBoxListItem( context,prefTitle_res, prefManager.getBoolean( context,id ) );
        m_checkBox.setOnCheckedListener( this );
    }

    @Override
    public void onChecked( checkBoxListItem checkBox,boolean isChecked )
    {
        onChange( isChecked );
    }
}
