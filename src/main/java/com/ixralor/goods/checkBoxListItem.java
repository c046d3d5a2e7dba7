/*
 * Wraps a row that holds a CheckBox as a complexView and reports its state through
 * interfaces.onCheckedListener. Taps on the checkbox itself arrive through onCheckedChanged. Taps
 * elsewhere on the row arrive through onClick, which toggles the box itself. Both paths end in
 * onChecked, which passes this row and the new state to the registered listener. Writes made
 * through setValue detach the child listener for the duration of the write, so they are not
 * reported.
 */
package com.ixralor.goods;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class checkBoxListItem extends complexView implements android.view.View.OnClickListener, CompoundButton.OnCheckedChangeListener, interfaces.onCheckedListener 
{
    /**
     * Receiver of state changes; while it is null, changes are dropped.
     */
    protected interfaces.onCheckedListener m_listenerChecked = null;

    public checkBoxListItem( Context context, int typeID )
    {
        super( context, typeID );

        init();
    }

    /**
     * Inflates the checkbox row layout and sets the title into the first text view and the initial
     * state. Both writes happen before init wires the listeners, so the initial value is not
     * reported.
     */
    public checkBoxListItem( Context context, String title, boolean createDefValue )
    {
        super( context,R.layout.list_item_with_checkbox );

        setValue( title, 0 );
        setValue( createDefValue );

        init();
    }

    /**
     * Same as the String variant, with the title taken from a string resource.
     */
    public checkBoxListItem( Context context, int title, boolean createDefValue )
    {
        super( context,R.layout.list_item_with_checkbox );

        setValue( title, 0 );
        setValue( createDefValue );

        init();
    }

    public checkBoxListItem( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    /**
     * Listens to the first CheckBox child for direct taps and to the whole row for clicks
     * elsewhere. It requires such a child, because the lookup result is used without a null check.
     */
    protected void init()
    {
        ( ( CheckBox ) util.getViewByClass(this,android.widget.CheckBox.class,0) ).setOnCheckedChangeListener( this );
        setOnClickListener( this );
    }

    public void setValue( boolean checked )
    {
        setValue( checked,0 );
    }

    public void setOnCheckedListener( interfaces.onCheckedListener l )
    {
        m_listenerChecked = l;
    }

    /**
     * Acts on the first CheckBox child, whatever index the caller passes to setValue.
     */
    protected void setOnCheckedListenerToChild( CompoundButton.OnCheckedChangeListener l )
    {
        View cb = util.getViewByClass(this, android.widget.CheckBox.class,0);
        ( ( CheckBox ) cb ).setOnCheckedChangeListener( l );
    }

    /**
     * Detaching the child listener around the write keeps onCheckedChanged from firing for
     * programmatic changes, so m_listenerChecked sees only user-driven toggles. The listener is
     * restored to this afterwards.
     */
    @Override
    public void setValue( boolean checked, int par )
    {
        setOnCheckedListenerToChild( null );
        super.setValue( checked, par );
        setOnCheckedListenerToChild( this );
    }

    /**
     * A click on the row toggles the box. For example, with checked=true it writes false silently,
     * then reports false once. A CheckBox source only reports the current state, without toggling.
     */
    @Override
    public void onClick( View view )
    {
        boolean checked = getBool( 0 );

        if( CheckBox.class.isAssignableFrom( view.getClass() ) )
        {
            onChecked( this, checked );
        }

        else
        {
            setValue( ( checked? false: true ), 0 );
            onChecked( this, ( checked? false: true ) );
        }
    }

    @Override
    public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
    {
        onChecked( this, isChecked );
    }

    /**
     * The checkBox argument is ignored; this row is always passed on as the source.
     */
    @Override
    public void onChecked( checkBoxListItem checkBox, boolean checked )
    {
        if( m_listenerChecked != null )
        {
            m_listenerChecked.onChecked( this, checked );
        }
    }
}
