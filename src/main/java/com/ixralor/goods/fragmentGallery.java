/*
 * Shows a grid of photo thumbnails for a token, loading the photo list page by page from the
 * server and each thumbnail on demand. doGetExplicit requests the gallery at m_offset.
 * onRequestCompleted appends one row per photo, each holding a dataContainer with the photo's
 * ptoken and row index, and keeps the raw entries in m_photosv2 for the photo viewer. When a cell
 * is bound without a bitmap, its container is locked and an icon request is sent. The ICON_GET
 * reply is decoded asynchronously, and the bitmap is stored in the container and put into the cell
 * if that cell is visible. Timeouts, refusals, errors and cancellations unlock the container so a
 * later bind can retry, and a refresh resets the offset and the stored entries.
 */
package com.ixralor.goods;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class fragmentGallery extends fragmentList
{
	/**
	 * Start index of the next page: it grows by 33 after each page that carries photos and goes
	 * back to 0 on refresh.
	 */
	private int     m_offset = 0;
	private String  m_token;

	/**
	 * Photo entries received since the last refresh, in arrival order; null means no page has
	 * arrived yet.
	 */
	private JSONArray m_photosv2 = null;

	final private String BUNDLE_GALLERY_TOKEN = "BUNDLE_GALLERY_TOKEN";



	/**
	 * Gives a null token; onInitState restores the token after recreation.
	 */
	public fragmentGallery() { this( null ); }

	public fragmentGallery( String token ) //no viewAttr required for this one.
	{
		super( AppGoods.analyticsScreenName.GALLERY, null, R.layout.layout_photo_gallery, null,
			   new int[]{ R.id.iv },
			   2, viewtype.GRID
		);
		m_token = token;
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// Saving the token lets a recreated gallery ask for the same photos again.
		outState.putString( BUNDLE_GALLERY_TOKEN, m_token );
	}

	@Override
	public void onResume()
	{
		m_act.setAppTitle( R.string.titleGallery );
		super.onResume();
		logger.d( String.format( "GALLERY LIST SIZE: %d; LAST VISIBLE POSITION: %d", getAdapter().getList().size(), ((GridView)m_listView).getLastVisiblePosition() ), true );
	}

	@Override
	protected void onInitState( Bundle savedInstanceState )
	{
		super.onInitState( savedInstanceState );
		if( null != savedInstanceState && savedInstanceState.containsKey( BUNDLE_GALLERY_TOKEN ))
			m_token = savedInstanceState.getString( BUNDLE_GALLERY_TOKEN );
	}

	@Override
	protected View onInitGui( LayoutInflater inflater )
	{
		// The GridView casts below rely on the GRID view type chosen in the constructor.
		View myView = super.onInitGui( inflater );
		setListClickable( true );
		((GridView)m_listView).setNumColumns( 4 );
		((GridView)m_listView).setVerticalSpacing( util.getDP(m_act, 2) );
		((GridView)m_listView).setHorizontalSpacing( util.getDP(m_act, 2) );
		((GridView)m_listView).setBackgroundColor( Color.parseColor("#e5e5e5"));
		((GridView)m_listView).setStretchMode( GridView.STRETCH_COLUMN_WIDTH );
		setHasOptionsMenu( true );
		return( myView );
	}

	@Override
	protected boolean isScrollSwipeEnabled() { return true; }

	@Override @SuppressWarnings( "unchecked" )
	protected void onItemClick( AdapterView<?> parent, View view, Map<String, Object> map, int pos, long id )
	{
		// The tapped position becomes the viewer's starting photo, and the viewer also gets the
		// entries loaded so far and whether more pages exist.
		FragmentPhoto fragment = new FragmentPhoto( m_token, m_photosv2, getAdapter().hasMoredata(), pos );
		m_act.showFragment( fragment );
	}

	@Override
	protected void adapterOnAfterGetView( int pos, View view, adapterLoadOnDemand.viewHolder holder, ViewGroup vg )
	{ }

	@Override
	protected void adapterOnSubViewCreated( View view, int viewID )
	{ }

	@Override
	protected boolean adapterSetViewValue( View view, Object data, String textRepresentation )
	{ return false; }

	@Override
	protected void adapterSetImageViewValue( ImageView view, Object data )
	{ }

	@SuppressWarnings( "unchecked" ) @Override
	protected boolean adapterOnBindView( View view, Object data, Map<String, Object> map, int pos, int columnIndex, int viewTypeCount )
	{
		// Each row map holds one container under the PTOKEN key, created in onRequestCompleted.
		fragmentList.dataContainer<Bitmap, String, JSONObject> holder = (fragmentList.dataContainer) util.getShitFromMap( map, protocol.key.PTOKEN.str, null );
		Bitmap                           bmp    = (Bitmap) holder.getData();
		int                              viewID = view.getId();
		imageViewLoadable                viewParam;

		viewParam = ( view instanceof imageViewLoadable ) ? (imageViewLoadable)view : null;
		if( viewID == R.id.iv )
		{
			// Clearing first keeps a reused cell from showing another row's bitmap while this
			// row's icon loads.
			viewParam.setImageBitmap( null );
			if( null != bmp )
				viewParam.setImageBitmap( bmp );
			else
			{
				// request the icon only once per container until the request ends
				if( null != holder && !holder.isLocked() && null != holder.getKey1() )
				{
					// Locking before the request stops repeated binds of the same cell from
					// sending duplicate requests; the reply or a failure callback unlocks it.
					holder.lock();
					// The container goes along with the request so the reply can hand it back
					// through getObj0.
					protocol.getIconFromPtoken( new controller.pakdep(m_act), (JSONObject) holder.getKey1(), getHdr(), 0, false, holder );
				}
			}
		}
		return( false );
	}

	@Override
	protected View setFooterView()
	{ return null; }

	@Override @SuppressWarnings( "unchecked" )
	protected View setHeaderView() { return null; }

	@Override
	protected View setNonScrollableHeaderView()
	{ return null; }

	@Override
	protected void doGetExplicit()
	{
		// The same call fetches the first page and later ones; only m_offset differs.
		setProgressState( progressState.PENDING );
		protocol.getGallery( new controller.pakdep(m_act), m_token, getHdr(), m_offset );
	}

	@Override
	protected void onInitAdapter()
	{ }

	@Override
	protected void onCreateContextMenuExplicit( ContextMenu cMenu, Map<String, Object> map )
	{ }

	@Override
	protected void onStartRefreshing()
	{
		// After this reset the next page starts at 0 and replaces m_photosv2 instead of adding to
		// it.
		m_offset = 0;
		m_photosv2 = null;
	}

	@SuppressWarnings( "unchecked" ) @Override
	protected void onRequestCompleted( controller.pakkage pak )
	{
		JSONObject  jObj = pak.getResponse();

		// Gallery pages and icon replies share this callback and are told apart by their action.
		if( protocol.isActionEqual(pak, protocol.actions.GOOD_GET) )
		{
			// A failed page or a detached fragment skips the row update, but the adapter is still
			// notified.
			if( protocol.isErrorCodeOk(pak) && isAdded() )
			{
				hideSwipeRefreshBar();
				boolean    moredata = (boolean)    util.getShitFromJsonObj( jObj, "photosv2/moredata", Boolean.class,  false );
				JSONArray  array    = (JSONArray)  util.getShitFromJsonObj( jObj, "photosv2/ptokens",  JSONArray.class, null  );
				if( null != array )
				{
					// The first page after a reset becomes m_photosv2 itself, and later pages add
					// their entries to it one by one; for example, a first page of 33 entries
					// followed by a second page of 33 leaves 66.
					boolean         refresh  = ( null == m_photosv2 ) ? false : true;
					if( !refresh )
						m_photosv2 = array;
					int             size     = array.length();
					List<Map<String, Object>>  lM  = getAdapter().getList();
					for( int i = 0 ; i < size ; i++ )
					{
						Map<String, Object>  map   = new HashMap<String, Object>();
						JSONObject           photo = array.optJSONObject( i );
						if( refresh )
							m_photosv2.put( photo );
						if( null != photo )
						{
							// The index is taken from the list size before the add, so it equals
							// the row's position; with 33 rows already present, the next photo
							// gets 33.
							int                         j         = lM.size();
							JSONObject                  ptoken    = (JSONObject) util.getShitFromJsonObj( photo, "ptoken", JSONObject.class, null );
							fragmentList.dataContainer<Bitmap, String, JSONObject>  otherData = new fragmentList.dataContainer<Bitmap, String, JSONObject>()
							.setKey1( ptoken )
							.setI( j )
							.setKey0( protocol.key.PTOKEN.str );
							map.put( protocol.key.PTOKEN.str, otherData );
							lM.add( map );
						}
					}
					getAdapter().setList( lM );
					getAdapter().setMoredata( moredata );
					// The offset grows by 33 however many entries the page held.
					m_offset += 33;
					setProgressState( progressState.SUCCESS );
				}
				else
					setProgressState( progressState.EMPTY_RESULT, R.string.emptyList );
			}
			getAdapter().notifyDataSetChanged();
			logger.d( String.format( "GALLERY LIST SIZE: %d; LAST VISIBLE POSITION: %d", getAdapter().getList().size(), ((GridView) m_listView).getLastVisiblePosition() ), true );
		}
		else if( protocol.isActionEqual(pak, protocol.actions.ICON_GET) && protocol.isErrorCodeOk(pak) )
		{
			// This is the container that was passed to getIconFromPtoken for this request.
			final fragmentList.dataContainer<Bitmap, String, JSONObject> ptoken  = (dataContainer) pak.getObj0();
			ptoken.unlock();

			interfaces.callback callback = new interfaces.callback()
			{
				@Override
				public void call( Object result )
				{
					if( null != result && result instanceof Bitmap )
					{
						Bitmap bmp = (Bitmap) result;
						ptoken.setData( bmp );
						ptoken.unlock();
						// Checked again because decoding finishes later, when the fragment may
						// already be detached.
						if( isAdded() )
						{
							int   i    = ptoken.getI();
							if( isViewVisible( i ))
							{
								View  view = getSubViewAt( i, R.id.iv );
								if( null != view )
									((imageViewLoadable) view).setImageBitmap( bmp );
							} //view might have become INVISIBLE - can happen when the user scrolls. that's why we're STILL INITING THE ICON BITMAP.
						}
					}
				}
			};
			// Decoding starts only while the fragment is attached; the container is already
			// unlocked, so a later bind asks again.
			if( isAdded() )
				new util.imageLoaderJson( callback, 0, getResources() ).executeAsyncTask( pak.getResponse() ); //go-ahead: try to extract the icon.
		}
	}

	@Override
	protected void onRequestTimeout( controller.pakkage pak )
	{ unlockDataContainerInPak( pak ); }

	@Override
	protected void onRequestRefused( controller.pakkage pak )
	{ unlockDataContainerInPak( pak ); }

	@Override
	protected void onError( controller.pakkage pak )
	{ unlockDataContainerInPak( pak ); }

	@Override
	protected void onCanceled( controller.pakkage pak )
	{ unlockDataContainerInPak( pak ); }


	@Override
	public void onSaveState( Bundle outState )
	{ }

}
