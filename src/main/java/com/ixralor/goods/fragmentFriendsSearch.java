/*
 * Builds a menu screen of friend-finding options and sends each tap to a follow-up screen.
 * onInitGui stacks the rows into a linear layout inside a scroll view and tags each clickable row
 * with an fType, so one onClick can switch on the tag. The address-book row stays hidden until
 * READ_CONTACTS is granted. The permission request starts from onInitGui, and its result shows or
 * hides that row. The invite row opens the system contact picker, and onActivityResult hands the
 * picked contact's ID to an invite screen.
 */
package com.ixralor.goods;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class fragmentFriendsSearch extends FragmentAttachable implements View.OnClickListener
{
	/**
	 * Tag values stored on each clickable row; onClick casts the view tag back to this type, so
	 * every row given this fragment as click listener must carry one.
	 */
	enum fType { SOCIAL, ADRES, NAME, KNOW, INVITE };
	/**
	 * Request code that onActivityResult checks to recognise the contact picker's reply.
	 */
	final static private int CONTACT_PICKER_RESULT = 1001;
	/**
	 * Request code that onRequestPermissionsResult checks; replies to other codes are ignored
	 * there.
	 */
	final static private int PERMISSIONS_REQUEST_READ_CONTACTS = 20;
	
	private LinearLayout  m_root = null;
	private ScrollView    m_scrollView = null;
	private complexView   m_searchHeader = null;
	private complexView   m_findSocial   = null;
	private boolean       m_gottaLaunchAddressBook = false;
	private complexView   m_adressBook   = null;
	private complexView   m_searchByName = null;
	private complexView   m_doYouKnow    = null;
	private complexView   m_callFriends  = null;
	
	@Override
	public void onResume()
	{
		// Sets the title each time the screen resumes, including on return from one of the screens
		// it opens.
		m_act.setAppTitle( R.string.titleFriends );
		super.onResume();
	}
	
	@Override
	protected void onInitState(Bundle savedInstanceState)
	{ }
	
	@Override
	protected View onInitGui(LayoutInflater inflater)
	{
		// Inflated without a parent; rows are added to R.id.Root in code, top to bottom in the
		// order of the addView calls.
		View myView = inflater.inflate(R.layout.layout, null);
		m_scrollView = (ScrollView) myView.findViewById( R.id.scrollView );
		m_root = (LinearLayout) myView.findViewById( R.id.Root );
		// Only this header gets a string; the later headers added with no value only split the
		// rows into groups.
		m_searchHeader  = new complexView( m_act, R.layout.list_header, 16 );
		m_searchHeader.setValue( R.string.fsrFind, 0 );
		m_root.addView( m_searchHeader );
		
		m_findSocial = new complexView( m_act, R.layout.item_arrow_text, 4 );
		// The row gets a label string and an icon string, and setAwesomeFont then switches its
		// tvLabel view to the icon font.
		m_findSocial.setValue( R.string.fsrSoc, 1 );
		m_findSocial.setValue( R.string.icon_people, 0 );
		((TextView)m_findSocial.findViewById( R.id.tvText )).setTextColor(Color.BLACK);
		setAwesomeFont( m_findSocial, R.id.tvLabel );
		m_findSocial.setTag( fType.SOCIAL );
		m_findSocial.setOnClickListener( this );
		m_root.addView( m_findSocial );
		
		m_adressBook  = new complexView( m_act, R.layout.item_arrow_text, 4 );
		m_adressBook.setValue( R.string.fsrAdress, 1 );
		m_adressBook.setValue( R.string.icon_adressBook, 0 );
		((TextView)m_adressBook.findViewById( R.id.tvText )).setTextColor(Color.BLACK);
		setAwesomeFont( m_adressBook, R.id.tvLabel );
		m_adressBook.setTag( fType.ADRES );
		m_adressBook.setOnClickListener( this );
		// The row is shown only when the permission is already held; otherwise it is hidden and a
		// request is started, and onRequestPermissionsResult shows it if the user grants it.
		if( ContextCompat.checkSelfPermission( m_act, Manifest.permission.READ_CONTACTS ) == PackageManager.PERMISSION_GRANTED )
			m_adressBook.setVisibility( View.VISIBLE );
		else
		{
			m_adressBook.setVisibility( View.GONE );
			checkPermissionsToAccessContacts();
		}
		m_root.addView( m_adressBook );
		m_root.addView( new complexView( m_act, R.layout.list_header, 16 ) );
		
		m_searchByName = new complexView( m_act, R.layout.list_item_with_arrow, 4 );
		m_searchByName.setValue( R.string.fsrName, 0 );
		m_searchByName.setTag( fType.NAME );
		m_searchByName.setOnClickListener( this );
		m_root.addView( m_searchByName );
		
		m_doYouKnow = new complexView( m_act, R.layout.list_item_with_arrow, 4 );
		m_doYouKnow.setValue( R.string.fsrKnow, 0 );
		m_doYouKnow.setTag( fType.KNOW );
		m_doYouKnow.setOnClickListener( this );
		m_root.addView( m_doYouKnow );
		m_root.addView( new complexView( m_act, R.layout.list_header, 16 ) );
		
		m_callFriends = new complexView( m_act, R.layout.list_item_with_arrow, 4 );
		m_callFriends.setValue( R.string.fsrCall, 0 );
		m_callFriends.setTag( fType.INVITE );
		m_callFriends.setOnClickListener( this );
		m_root.addView( m_callFriends );
		m_root.addView( new complexView( m_act, R.layout.list_header, 16 ) );
		return myView;
	}

	// Asks for READ_CONTACTS, showing a rationale first when the system suggests one.
	public void checkPermissionsToAccessContacts()
	{
		if( ContextCompat.checkSelfPermission( m_act, Manifest.permission.READ_CONTACTS ) != PackageManager.PERMISSION_GRANTED )
		{
			final String permissions[] = { Manifest.permission.READ_CONTACTS };
			
			// When a rationale is advised, the request waits until the user taps the Snackbar
			// action; the Snackbar stays up for 8000 ms.
			if( ActivityCompat.shouldShowRequestPermissionRationale( m_act, Manifest.permission.READ_CONTACTS ))
			{
				View.OnClickListener listener = new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{ requestPermissions( permissions, PERMISSIONS_REQUEST_READ_CONTACTS ); }
				};
				// Anchored on m_scrollView, so this method must run after onInitGui has assigned
				// it.
				Snackbar.make( m_scrollView, R.string.permission_contacts_rationale, 8000 )
						.setAction( R.string.ok, listener )
						.show();
			}
			else
				requestPermissions(
					new String[]{ Manifest.permission.READ_CONTACTS },
					PERMISSIONS_REQUEST_READ_CONTACTS
				);
		}
	}
	
	// Callback with the request from calling requestPermissions() for action
	// to access contacts(READ_CONTACTS)
	// Do callback job only for READ_CONTACTS
	@Override
	public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults )
	{
		switch( requestCode )
		{
			case PERMISSIONS_REQUEST_READ_CONTACTS :
				// Only the first result is read because one permission was requested; an empty
				// array, as from a cancelled request, counts as denied and keeps the row hidden.
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					m_adressBook.setVisibility( View.VISIBLE ); //all done, permission granted.
				else
					m_adressBook.setVisibility( View.GONE );
				break;
			default: break; //silently ignore permission requests not in our "umbrella".
		}
	}
	
	/**
	 * Opens the profile search in address-book mode without a search bar.
	 */
	public void launchAddressBook()
	{
		fragmentSearchProfiles fragment = new fragmentSearchProfiles( fragmentSearch.viewAttr.NO_S_BAR, fragmentSearchProfiles.friendsType.ADDRESS_BOOK );
		m_act.showFragment( fragment );
	}
	
	@Override
	public void onSaveState(Bundle outState)
	{ }

	/**
	 * Finds viewID inside view and gives it the icon typeface and the action-bar colour; view must
	 * contain a TextView with that id.
	 */
	private void setAwesomeFont( View view, int viewID )
	{
		TextView awesomeFont = (TextView) view.findViewById( viewID );
		awesomeFont.setTypeface( sharedStuff.getFont(sharedStuff.font.AWESOME) );
		awesomeFont.setTextColor( getResources().getColor (R.color.appActionBar ) );
	}

	@Override
	public void onClick(View view)
	{
		// The tag set in onInitGui picks the destination; NAME is the only mode opened with a
		// search bar.
		fType         type   = (fType) view.getTag();
		
		switch( type )
		{
			case NAME:
			{
				fragmentSearchProfiles fragment = new fragmentSearchProfiles( fragmentSearch.viewAttr.S_BAR, fragmentSearchProfiles.friendsType.ALL );
				m_act.showFragment( fragment );
				break;
			}
			case KNOW:
			{
				fragmentSearchProfiles fragment = new fragmentSearchProfiles( fragmentSearch.viewAttr.NO_S_BAR, fragmentSearchProfiles.friendsType.SUGGEST );
				m_act.showFragment( fragment );
				break;
			}
			case SOCIAL:
			{
				fragmentSearchProfiles fragment = new fragmentSearchProfiles( fragmentSearch.viewAttr.NO_S_BAR, fragmentSearchProfiles.friendsType.SOCIAL );
				m_act.showFragment( fragment );
				break;
			}
			case ADRES:
			{ launchAddressBook(); break; }
			// INVITE goes through the system contact picker, and its answer arrives in
			// onActivityResult.
			case INVITE:
			{ doLaunchContactPicker(); break; }
			default: break;
		}
	}
	
	public void doLaunchContactPicker()
	{ startActivityForResult( new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI ), CONTACT_PICKER_RESULT ); }
	
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data)
	{
		// Cancelled picks, whose result is not OK, and replies with other request codes are
		// ignored.
		if( resCode == Activity.RESULT_OK )
			if( reqCode == CONTACT_PICKER_RESULT )
			{
				// For example, a returned URI whose path ends in 42 gives the ID string "42".
				String contactID = data.getData().getLastPathSegment();
				fragmentInviteFriends fragment = new fragmentInviteFriends( contactID );
				m_act.showFragment( fragment );
			}
	}
}
