/*
 * Builds a list row as a FrameLayout whose LinearLayout m_root holds an inflated layout or a given
 * view. It reads and writes the row's child widgets by class and index through
 * util.getViewByClass. The type bits add behaviour: divider handling is gated on the ITEM and
 * BUTTON bits (mask 12), a CLICKABLE_LOADING row swaps its content for a progress bar on click
 * until onLoadingFinished, and a HEADER_EMPTY row hides its text. Divider state is settled during
 * layout passes. Each value change re-arms a one-shot global layout listener, which rechecks the
 * previous visible sibling, this row and the next visible sibling in the parent. Each row reads
 * its neighbours' shown flags, so two adjacent rows do not both draw a line at their shared edge.
 */
package com.ixralor.goods;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashSet;

public class complexView extends FrameLayout implements android.view.GestureDetector.OnGestureListener
{
     /**
      * Type values are single bits so they can be tested with masks. TYPE_DIV_CHECK_SELF is 12,
      * the ITEM (4) and BUTTON (8) bits together, and the NEIGHBOUR constant is the same mask,
      * used when testing another row's type.
      */
     static final int TYPE_NONE = 2;
     static final int TYPE_ITEM = 4;
     static final int TYPE_BUTTON = 8;
     static final int TYPE_HEADER = 16;
     static final int TYPE_HEADER_EMPTY = 32;
     static final int TYPE_CLICKABLE_LOADING = 64;
     static final int TYPE_DIV_CHECK_SELF = 12;
     static final int TYPE_DIV_CHECK_NEIGHBOUR = TYPE_DIV_CHECK_SELF;

    /**
     * Holds the row content: everything from initResource, initView and the more-button goes here,
     * while the loading bar is added directly to this FrameLayout.
     */
    public LinearLayout m_root;
    /**
     * Outer click handler, called through m_intclickListener only while clicks are enabled.
     */
    private View.OnClickListener m_extClickListener;

    private int m_resId = -1;

    /**
     * Captured on the first layout pass; until then it is null, and checkDividers does nothing.
     */
    private ViewGroup m_parent;

    /**
     * Kept as a single instance so the same object can be removed after it runs and on detach.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener m_listenerLayout = new treeObserver();

    /**
     * Prevents m_listenerLayout from being registered twice between runs.
     */
    private boolean m_layoutListenerSet = false;
    private boolean m_disableClicks;
    private int m_type = TYPE_NONE;

    /**
     * Neighbouring rows read these flags. They change only when the matching divider view exists,
     * so a row without a divider reports false.
     */
    private boolean m_divUpperShown = false;
    private boolean m_divBottomShown = false;

    /**
     * Views that count as an acceptable previous neighbour for the upper divider even though they
     * are not complexView or scroll views.
     */
    private HashSet< View > m_prevDivs = new HashSet< View >();

    private View m_divBottom;
    private View m_divUpper;

    private ProgressBar m_progBar;

    private final String TAG = getClass().getSimpleName();

    private final logger.incLogger m_incL1 = new logger.incLogger();
    private ImageButton m_butMore = null;
    private ProgressBar m_pbar;
    private clickListener m_intclickListener = new clickListener();

    public complexView( Context context )
    {
        super( context );

        m_type = TYPE_NONE;

        init();
    }

    /**
     * Inflates typeID with type TYPE_NONE, without a divider or layout listener.
     */
    public complexView( Context context, int typeID )
    {
        super( context );

        m_type = TYPE_NONE;

        m_resId = typeID;

        init();
        initResource( context, m_resId );
    }
    
    /**
     * Wraps the outer handler. Clicks are dropped while m_disableClicks is set or no outer handler
     * exists. A CLICKABLE_LOADING row hides its content and shows the progress bar before the
     * handler runs, and onLoadingFinished reverses this.
     */
    private class clickListener implements android.view.View.OnClickListener
    {
        @Override
        public void onClick( View v )
        {
            if( !m_disableClicks && m_extClickListener != null )
            {
                if( TYPE_CLICKABLE_LOADING == m_type )
                {
                    m_root.setVisibility( View.GONE );
                    m_pbar.setVisibility( View.VISIBLE );
                }

                m_extClickListener.onClick( v );
            }
        }
    }

    /**
     * Runs once per arming. The previous sibling is rechecked first, so this row reads its current
     * bottom flag. Then this row is checked, and then the next sibling, which in turn reads this
     * row's fresh bottom flag. Finally the listener unregisters itself and clears
     * m_layoutListenerSet.
     */
    class treeObserver implements ViewTreeObserver.OnGlobalLayoutListener
    {
        @Override
        public void onGlobalLayout()
        {
            notifyPrev();
            checkDividers();
            notifyNext();

            removeLayoutListener();
        }
    }

    /**
     * The divider is set up from the type before inflating, and the one-shot listener captures the
     * parent after the first layout.
     */
    public complexView( Context context, int typeID, int type )
    {
        super( context );

        m_type = type;
        m_resId = typeID;

        init();
        initResourceWithDiv( context, m_resId );

        prepareLayoutListener();
    }

    public complexView( Context context, int typeID, int type, controller.pakhandler lHdr )
    {
        super( context );

        m_type = type;
        m_resId = typeID;

        init();
        initResourceWithDiv( context, m_resId );

        m_hdr = lHdr;
        prepareLayoutListener();
    }

    /**
     * Inflation constructor: no resource is added to m_root and no layout listener is registered.
     */
    public complexView( Context context, AttributeSet attrs )
    {
        super( context, attrs );

        m_type = TYPE_NONE;

        init();
    }

    /**
     * Wraps an existing view; no divider or layout listener is set up.
     */
    public complexView( Context context, View view, int type )
    {
        super( context );

        m_type = type;

        init();
        initView( view );
    }

    /**
     * Changes only the flag. The upper divider and the loading bar are created in the constructors
     * from whatever type was current at that time.
     */
    public void setType( int type )
    {
        m_type =type;
    }

    /**
     * Creates the more-button on the first call, sized 20x20 dp; later calls only toggle its
     * visibility. The button is returned so the caller can attach a handler.
     */
    public ImageButton setButtonMoreVisible( boolean vis )
    {
        if( m_butMore == null )
        {
            m_butMore = ( ImageButton ) ( ( LayoutInflater ) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ).inflate( R.layout.buttonmore,null );
            m_root.addView( m_butMore );
            // The button was inflated with no parent, so addView gives it default LinearLayout
            // params, which makes this cast and the size change possible.
            LinearLayout.LayoutParams lprButMore = ( LinearLayout.LayoutParams ) m_butMore.getLayoutParams();

            lprButMore.width = util.getDP( getContext(),20 );
            lprButMore.height = util.getDP( getContext(),20 );

            m_butMore.setLayoutParams( lprButMore );

            // Re-applying the root's params requests a new layout, so the added button is
            // measured.
            m_root.setLayoutParams( m_root.getLayoutParams() );
        }

        m_butMore.setVisibility( vis ? View.VISIBLE: View.GONE );

        return m_butMore;
    }
    
    /**
     * Every constructor calls this first, because the root must exist before any resource or view
     * is added.
     */
    private void init()
    {
        // fully transparent white
        setBackgroundColor( 0x00FFFFFF );

        m_root = new LinearLayout( getContext() );

        addView( m_root );

        // addView has already given the root default FrameLayout params, so this is not null.
        ViewGroup.LayoutParams lpr = m_root.getLayoutParams();
        lpr.width = LayoutParams.MATCH_PARENT;
        lpr.height = LayoutParams.MATCH_PARENT;

        m_root.setLayoutParams( lpr );
    }

    /**
     * Rows with the ITEM or BUTTON bit first get an upper divider from util.insertListDivider.
     * Other rows keep m_divUpper null, so showDivUpper does nothing for them.
     */
    public void initResourceWithDiv( Context context,int resId )
    {
        if( util.ifInt( m_type & TYPE_DIV_CHECK_NEIGHBOUR ) )
        {
            m_divUpper = util.insertListDivider( getContext(),this );
            initResource( context, resId );
        }
        
        else
        {
            initResource( context,resId );
        }
    }

    private controller.pakhandler m_hdr;

    /**
     * Routes clicks through m_intclickListener so that the disable flag and the loading swap
     * apply.
     */
    public void setClickListener( View.OnClickListener l )
    {
        m_extClickListener = l;
        setOnClickListener( m_intclickListener );
    }

    public void setCheckedListener( CompoundButton.OnCheckedChangeListener l, Class cl, int par )
    {
        View view = util.getViewByClass( this, cl, par );

        if( view != null && view instanceof CompoundButton )
        {
            ( ( CompoundButton ) view ).setOnCheckedChangeListener( l );
        }
    }

    /**
     * m_prevDivs is a set, so adding the same view again has no effect.
     */
    public void addPrevForDiv( View view )
    {
        m_prevDivs.add( view );
    }

    /**
     * One-shot listener. On the first layout it records the parent, unregisters itself and runs
     * the onViewShown hook. For divider types it then arms m_listenerLayout, so the dividers are
     * settled on a later layout pass.
     */
    public void prepareLayoutListener()
    {
        getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Requires the parent to be a ViewGroup.
                m_parent = ( ViewGroup ) getParent();

                util.removeGlobalLayoutListener( getViewTreeObserver(),this );
                onViewShown();

                if( util.ifInt( m_type & TYPE_DIV_CHECK_NEIGHBOUR ) )
                {
                    setLayoutListener();
                }
            }
        } );
    }

    /**
     * Only CLICKABLE_LOADING rows have the progress bar to hide.
     */
    public void onLoadingFinished()
    {
        if( TYPE_CLICKABLE_LOADING == m_type )
        {
            m_root.setVisibility( View.VISIBLE );
            m_pbar.setVisibility( View.GONE );
        }
    }

    /**
     * Hook for subclasses, called once after the first layout.
     */
    protected void onViewShown()
    {

    }

    protected void setLayoutListener()
    {
        if( !m_layoutListenerSet )
        {
            getViewTreeObserver().addOnGlobalLayoutListener( m_listenerLayout );
            m_layoutListenerSet = true;
        }
    }

    protected void removeLayoutListener()
    {
        util.removeGlobalLayoutListener( getViewTreeObserver(),m_listenerLayout );
        m_layoutListenerSet = false;
    }

    /**
     * Shows the upper divider only when the previous visible sibling allows one and has not
     * already shown its own bottom divider. The bottom divider is handled the same way against the
     * next sibling's upper flag. Scroll views, and views registered in m_prevDivs (upper side
     * only), are treated as type 12. Example: ITEM row B below ITEM row A shows its upper divider
     * when A's bottom divider is hidden; below a HEADER (16 & 12 = 0) it hides it.
     */
    public void checkDividers()
    {
        if( m_parent != null && util.ifInt( m_type & TYPE_DIV_CHECK_SELF ) )
        {
            int position = util.getChildPosition( m_parent,this );

            if( -1 < position )
            {
                View vPrev = util.findPrevVisibleViewFromPosition( m_parent, position );
                View vNext = util.findNextVisibleViewFromPosition( m_parent, position );

                // Bound means the neighbour is a complexView whose type and divider flags can be
                // read.
                boolean isCurBound = vPrev != null && vPrev instanceof complexView;
                boolean isNextBound = vNext != null && vNext instanceof complexView;

                boolean isCurShowDivPossible = ( vPrev != null && ( vPrev instanceof complexView || vPrev instanceof horizontalScrollView
                                                || vPrev instanceof HorizontalScrollView ) ) ? true : false;

                for( View prevDiv: m_prevDivs )
                {
                    if( vPrev != null && vPrev.equals( prevDiv ) )
                    {
                        isCurShowDivPossible = true;
                    }
                }

                boolean isNextShowDivPossible = ( vNext != null && ( vNext instanceof complexView || vNext instanceof horizontalScrollView
                                                 || vNext instanceof HorizontalScrollView ) ) ? true : false;

                // -1 is only a placeholder; it is read only after the matching show-possible flag
                // has replaced it.
                int curType = -1;
                int nextType = -1;

                if( isCurShowDivPossible )
                {
                    curType = isCurBound ? ( ( complexView ) vPrev ).getType(): TYPE_DIV_CHECK_SELF;
                }
                if( isNextShowDivPossible )
                {
                    nextType = isNextBound ? ( ( complexView ) vNext ).getType(): TYPE_DIV_CHECK_SELF;
                }

                /* Upper */
                if( isCurShowDivPossible )
                {
                    if( null != m_divUpper )
                    {
                        if( util.ifInt( curType & TYPE_DIV_CHECK_NEIGHBOUR ) )
                        {
                            // A neighbour that is not a complexView has no flags to consult, so
                            // the divider is shown next to it.
                            showDivUpper( isCurBound ? !( ( complexView ) vPrev ).isDivBottomShown(): true );
                        }

                        else
                        {
                            showDivUpper( false );
                        }
                    }
                }

                else
                {
                    showDivUpper( false );
                }

                /* Bottom */
                if( isNextShowDivPossible )
                {
                    if( null != m_divBottom )
                    {
                        if( util.ifInt( nextType & TYPE_DIV_CHECK_NEIGHBOUR ) )
                        {
                            showDivBottom( isNextBound ? !( ( complexView ) vNext ).isDivUpperShown(): true );
                        }

                        else
                        {
                            showDivBottom( false );
                        }
                    }
                }

                else
                {
                    showDivBottom( false );
                }
            }
        }
    }

    /**
     * Asks the previous visible sibling to recompute its dividers if it is a complexView; other
     * views are left alone. notifyNext does the same for the next sibling.
     */
    protected void notifyPrev()
    {
        int position = util.getChildPosition( m_parent,this );

        if( -1 < position )
        {
            View vPrev = util.findPrevVisibleViewFromPosition( m_parent, position );

            if( vPrev != null && vPrev instanceof complexView )
            {
                ( ( complexView ) vPrev ).checkDividers();
            }
        }
    }

    protected void notifyNext()
    {
        int position = util.getChildPosition( m_parent,this );

        if( -1 < position )
        {
            View vNext = util.findNextVisibleViewFromPosition( m_parent, position );

            if( vNext != null && vNext instanceof complexView )
            {
                ( ( complexView ) vNext ).checkDividers();
            }
        }
    }

    public int getType()
    {
        return m_type;
    }

    /**
     * Inflates resId attached to m_root. CLICKABLE_LOADING rows also get a hidden 25 dp
     * indeterminate progress bar beside m_root. HEADER_EMPTY rows hide their R.id.text view if the
     * layout has one.
     */
    public void initResource( Context context, int resId )
    {
        LayoutInflater inflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( resId, m_root );

        if( TYPE_CLICKABLE_LOADING == m_type )
        {
            m_pbar = new ProgressBar( getContext() );
            m_pbar.setIndeterminate( true );
            m_pbar.setVisibility( View.GONE );

            addView( m_pbar,util.getDP( context,25 ),util.getDP( context,25 ) );
        }

        else if( TYPE_HEADER_EMPTY == m_type )
        {
            View tv = findViewById( R.id.text );
            
            if( tv != null )
            {
                tv.setVisibility( View.GONE );
            }
        }
    }

    private void initView( View view )
    {
        m_root.addView( view );
    }

    /**
     * The shown flag is updated only when the divider exists.
     */
    public void showDivUpper( boolean show )
    {
        if( null != m_divUpper )
        {
            m_divUpper.setVisibility( show ? View.VISIBLE: View.GONE );
            m_divUpperShown = show;
        }
    }

    public void showDivBottom( boolean show )
    {
        if( null != m_divBottom )
        {
            m_divBottom.setVisibility( show ? View.VISIBLE: View.GONE );
            m_divBottomShown = show;
        }
    }

    public boolean isDivUpperShown()
    {
        return m_divUpperShown;
    }

    public boolean isDivBottomShown()
    {
        return m_divBottomShown;
    }

    public void setClickListener( View.OnClickListener l, Class cl, int par )
    {
        View view = util.getViewByClass( this, cl, par );

        if( view != null )
        {
            view.setOnClickListener( l );
        }
    }

    public void setLongClickListener( View.OnLongClickListener l, Class cl, int par )
    {
        View view = util.getViewByClass( this, cl, par );

        if( view != null )
        {
            view.setOnLongClickListener( l );
        }
    }

    public void setTag( Object o, Class cl, int par )
    {
        View view = util.getViewByClass( this, cl, par );

        if( view != null )
        {
            view.setTag( o );
        }
    }

    public void setFont( Typeface tf )
    {
        View view = util.getViewByClass( this, TextView.class, 0 );

        if( view != null )
        {
            TextView tv = ( TextView ) view;
            tv.setTypeface( tf );
        }
    }

    /**
     * Returns false when no CheckBox is found or the value is not a Boolean.
     */
    public boolean getBool( int par )
    {
        Object o = getValueInternal( CheckBox.class, par );

        return ( o != null && o instanceof Boolean ) ? ( ( Boolean ) o ): false;
    }

    /**
     * Returns null unless the text is a plain String. A CheckBox match yields a Boolean, and a
     * styled CharSequence is not a String, so both give null.
     */
    public String getTextStr( int par )
    {
        Object o = getValueInternal( TextView.class, par );

        return ( o != null && o instanceof String ) ? ( ( String ) o ): null;
    }

    protected Object getValue( Class cl, int par )
    {
        return getValueInternal( cl, par );
    }

    /**
     * The checks run in sequence without else, so the most specific match wins. An EditText, which
     * is a TextView, gives a String; a CheckBox, also a TextView, gives a Boolean; an ImageView or
     * its subclasses give the Drawable. Any other view gives null.
     */
    protected Object getValueInternal( Class cl, int par )
    {
        Object o = null;
        View view = util.getViewByClass( this, cl, par );

        if( TextView.class.isInstance( view ) )
        {
            o = ( ( TextView ) view ).getText();
        }

        if( EditText.class.isInstance( view ) )
        {
            o = ( ( EditText ) view ).getText().toString();
        }

        if( ImageView.class.isInstance( view ) )
        {
            o = ( ( ImageView ) view ).getDrawable();
        }

        if( CheckBox.class.isInstance( view ) )
        {
            o = Boolean.valueOf( ( ( CheckBox ) view ).isChecked() );
        }

        if( CheckBox.class.isInstance( view ) )
        {
            o = Boolean.valueOf( ( ( CheckBox ) view ).isChecked() );
        }

        return o;
    }

    public void setDisableClicks( boolean disable )
    {
        m_disableClicks = disable;
    }

    public void setValue( boolean checked, int par )
    {
        setValueInternal( checked, CheckBox.class,par );
    }

    /**
     * Resolves the string resource and sets it through the String overload.
     */
    public void setValue( int resId, int par )
    {
        setValue( getContext().getString( resId ),par );
    }

    /**
     * The Integer reaches the ImageView branch of setValueInternal, which calls setImageResource.
     */
    public void setValueImage( int resDrawable, int par )
    {
        setValueInternal( resDrawable, ImageView.class, par );
    }

    public void setValue( Spanned text,int par )
    {
        setValueInternal( text,TextView.class,par );
    }

    public void setValue( String val,int par )
    {
        setValueInternal( val,TextView.class,par );
    }

    public void setValueToType( Object val,Class cl,int par )
    {
        setValueInternal( val,cl,par );
    }

    public void setBackgroundResource( int res, Class cl, int par )
    {
        View view = util.getViewByClass( this, cl, par );

        if( view != null )
        {
            view.setBackgroundResource( res );
        }
    }

    public void setBackgroundDrawable( Drawable d, Class cl, int par )
    {
        View view = util.getViewByClass( this, cl, par );

        if( view != null )
        {
            util.setBackground( view,d );
        }
    }

    /**
     * Unlike setValueInternal, this leaves the dividers as they are before onValueSet re-arms the
     * layout check.
     */
    public void setSrc( int res, Class cl, int par )
    {
        View view = util.getViewByClass( this, cl, par );

        if( view != null )
        {
            if( view instanceof ImageButton )
            {
                ( ( ImageButton ) view ).setImageDrawable( view.getContext().getResources().getDrawable( res ) );
            }
            
            else if( view instanceof ImageView )
            {
                ( ( ImageView ) view ).setImageDrawable( view.getContext().getResources().getDrawable( res ) );
            }
        }
        
        onValueSet();
    }

    public void setVisibility( int vis, Class cl, int par )
    {
        View view = util.getViewByClass( this, cl, par );

        if( view != null )
        {
            view.setVisibility( vis );
        }
    }

    /**
     * Hides both dividers, writes val into the child chosen by class and par, then always calls
     * onValueSet so the next layout pass recomputes the dividers. The CheckBox test has to come
     * before the TextView test because CheckBox is a TextView. A value of the wrong type, or a
     * missing child, is logged and the child is left unchanged.
     */
    protected void setValueInternal( Object val, Class cl, int par )
    {
        showDivBottom( false );
        showDivUpper( false );

        View clazz = util.getViewByClass( this, cl, par );

        if( clazz != null )
        {
            if( CheckBox.class.isInstance( clazz ) )
            {
                if( val instanceof Boolean )
                {
                    ( ( CheckBox ) clazz ).setChecked( ( ( Boolean ) val ).booleanValue() );
                }
                
                else
                {
                    logger.e( 2,String.format( "Error: cannot set value for child: detectedClass=%s; requestedClass=%s; offset=%d, " +
                                                                             "value=%s (could not determine value type)",
                                                                             CheckBox.class.getSimpleName(),cl.getSimpleName(),par,val ) );
                }
            }

            else if( TextView.class.isInstance( clazz ) )
            {
                TextView tv = ( TextView ) clazz;

                if( val instanceof String )
                {
                    tv.setText( ( String ) val );
                }
                
                else if( val instanceof Spanned )
                {
                    tv.setText( ( Spanned ) val );
                }
                
                else if( val instanceof Spannable )
                {
                    tv.setText(  ( Spannable)val, TextView.BufferType.SPANNABLE );
                }
                
                else
                {
                    logger.e( 2,String.format( "Error: cannot set value for child: detectedClass=%s; requestedClass=%s; offset=%d, " +
                            "value=%s (could not determine value type)",
                            TextView.class.getSimpleName(),cl.getSimpleName(),par,val ) );
                }
            }

            else if( ImageView.class.isInstance( clazz ) )
            {
                // Accepts a Bitmap, a Drawable or an Integer resource id; anything else is logged.
                if( val instanceof Bitmap )
                {
                    ( ( ImageView ) clazz ).setImageBitmap( ( Bitmap ) val );
                }
                
                else if( val instanceof Drawable )
                {
                    ( ( ImageView ) clazz ).setImageDrawable( ( Drawable ) val );
                }
                
                else if( val instanceof Integer )
                {
                    ( ( ImageView ) clazz ).setImageResource( ( Integer ) val );
                }
                
                else
                {
                    Log.e( TAG,String.format( "Error: cannot set value for child: detectedClass=%s; requestedClass=%s; offset=%d, " +
                            "value=%s (could not determine value type)",
                            ImageView.class.getSimpleName(),cl.getSimpleName(),par,val ) );
                }
            }

            else if( ImageButton.class.isInstance( clazz ) )
            {
                if( val instanceof Bitmap )
                {
                    ( ( ImageButton ) clazz ).setImageBitmap( ( Bitmap ) val );

                    util.setBackground( clazz, null );
                }
                else
                {
                    Log.e( TAG,String.format( "Error: cannot set value for child: detectedClass=%s; requestedClass=%s; offset=%d, " +
                            "value=%s (could not determine value type)",
                            ImageButton.class.getSimpleName(),cl.getSimpleName(),par,val ) );
                }
            }
        }
     
        else
        {
            Log.e( TAG,String.format( "Error: cannot set value for child (null) : offset=%d, " +
                    "value=%s",
                    par,val ) );
        }

        onValueSet();
    }

    /**
     * Arms m_listenerLayout for divider types, so a changed value triggers the neighbour recheck
     * on the next layout.
     */
    protected void onValueSet()
    {
        if( util.ifInt( m_type & TYPE_DIV_CHECK_SELF ) )
        {
            setLayoutListener();
        }
    }

    /**
     * The gesture callbacks only log their name and return false where a result is needed, so no
     * event is consumed.
     */
    @Override
    public boolean onDown( MotionEvent e )
    {
        Log.i( TAG, "onDown" );
        return false;
    }

    @Override
    public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
    {
        Log.i( TAG, "onFling" );
        return false;
    }

    @Override
    public void onLongPress( MotionEvent e )
    {
        Log.i( TAG, "onLongPress" );
    }

    @Override
    public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
    {
        Log.i( TAG, "onScroll" );
        return false;
    }

    @Override
    public void onShowPress( MotionEvent e )
    {
        Log.i( TAG, "onShowPress" );
    }

    @Override
    public boolean onSingleTapUp( MotionEvent e )
    {
        Log.i( TAG, "onSingleTapUp" );
        return false;
    }

    /**
     * Drops any armed divider check so it cannot run for a detached row, and clears the flag so a
     * re-attached row can be armed again.
     */
    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        removeLayoutListener();
    }


    /**
     * Names only exact single-type values; combined bits, 12 or any other value give "unknown",
     * and CLICKABLE_LOADING is named COMPLEX.
     */
    private static String getTypeStr( int type )
    {
        return TYPE_ITEM == type ? "ITEM": TYPE_HEADER == type ? "HEADER" : TYPE_HEADER_EMPTY == type ? "HEADER_EMPTY" : TYPE_BUTTON ==
               type ? "BUTTON" : TYPE_CLICKABLE_LOADING == type ? "COMPLEX" : TYPE_NONE == type ? "NONE" : "unknown";
    }
}
