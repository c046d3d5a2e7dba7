/*
 * Shows one address-book contact's name, photo, phone numbers and email addresses, and lets the
 * user tap any of them to send an invitation by SMS or mail. onInitGui builds a fixed vertical
 * layout with hidden phone and mail sections, then init creates a main-looper Handler before
 * starting a worker thread, so the handler exists when the worker posts to it. The worker reads
 * the contact through ContactManager and the contacts provider photo stream, packs both into an
 * InfoContainer, and sends it tagged with HANDLER_KEY. updateUI routes that message to
 * updateOnDataGetComplited on the main thread, which fills the sections. The contact id m_id comes
 * from the constructor or from saved instance state.
 */
package com.ixralor.goods;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixralor.goods.ContactManager.ContactInfo;

import java.io.InputStream;
import java.util.List;

public class fragmentInviteFriends extends FragmentAttachable
{
	/**
	 * Key under which m_id survives recreation; onSaveInstanceState writes it and onInitState
	 * reads it back.
	 */
	private final String BUNDLE_INVITE_FRIENDS_ID = "BUNDLE_INVITE_FRIENDS_ID";
	/**
	 * Put into Message.arg1 by the worker and matched in updateUI; messages with any other arg1
	 * are ignored.
	 */
	private final int HANDLER_KEY = 1020212;	
	
	LinearLayout m_root = null;
	private ImageView m_iv = null;
	private complexView m_headerPhone = null;
	private complexView m_headerMail = null;
	private LinearLayout m_phoneRoot = null;
	private LinearLayout m_mailRoot = null;

	private complexView m_name;

	private SMSSendListener smsListener = new SMSSendListener();
	private MailSendListener mailListener = new MailSendListener();

	/**
	 * Set from the host activity in onInitGui and read by the worker thread, so it must be
	 * assigned before getData starts.
	 */
	private ContentResolver m_cr;

	private Handler m_LocalHdr;

	/**
	 * Contact id as text; getData parses it with Long.parseLong, which throws
	 * NumberFormatException for null or non-numeric text.
	 */
	private String m_id;

	public fragmentInviteFriends()
	{
		super();
	}

	public fragmentInviteFriends(String id)
	{
		super();
		this.m_id = id;
	}

	@Override
	public void onSaveState(Bundle outState) {

	}
	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);
	}	

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(BUNDLE_INVITE_FRIENDS_ID, m_id);
	}

	@Override
	public void onResume()
	{
		m_act.setTitle(R.string.titleFriends);
		super.onResume();
	}

	@Override
	protected void onInitState(Bundle savedInstanceState)
	{
		// On first creation the bundle is null and m_id keeps the value given to the constructor.
		if(null != savedInstanceState)
		{
			if(savedInstanceState.containsKey(BUNDLE_INVITE_FRIENDS_ID))
				m_id = savedInstanceState.getString(BUNDLE_INVITE_FRIENDS_ID);
		}
	}

	@Override
	protected View onInitGui(LayoutInflater inflater)
	{
		m_cr = m_act.getContentResolver();
		
		View v = inflater.inflate(R.layout.layout, null);
		this.m_root = (LinearLayout)v.findViewById(R.id.Root);

		complexView header = new complexView(m_act, R.layout.list_header, 16);
		header.setValue(R.string.invHeader, 0);
		m_root.addView(header);

		m_name = new complexView(m_act, R.layout.list_item, 4);
		TextView tv = (TextView)m_name.findViewById(R.id.tvtest);
		tv.setTextColor(Color.BLACK);
		tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		tv.setTypeface(null,Typeface.BOLD);	
		m_root.addView(m_name);		

		View vUserInfo = inflater.inflate(R.layout.layout_contact_user_info, null);
		this.m_iv = (ImageView)vUserInfo.findViewById(R.id.iv);		
		m_root.addView(vUserInfo);

		m_headerPhone = new complexView(m_act, R.layout.list_header, 16);
		m_headerPhone.setValue(R.string.invPhone, 0);
		// Phone and mail headers start hidden and are shown only once an entry of that kind
		// arrives.
		m_headerPhone.setVisibility(View.GONE);
		m_root.addView(m_headerPhone);

		m_phoneRoot = new LinearLayout(m_act);
		m_phoneRoot.setOrientation(LinearLayout.VERTICAL);
		m_root.addView(m_phoneRoot);
		
		m_headerMail = new complexView(m_act, R.layout.list_header, 16);
		m_headerMail.setValue(R.string.invMail, 0);
		m_headerMail.setVisibility(View.GONE);
		m_root.addView(m_headerMail);

		m_mailRoot = new LinearLayout(m_act);
		m_mailRoot.setOrientation(LinearLayout.VERTICAL);
		m_root.addView(m_mailRoot);

		complexView footer = new complexView(m_act, R.layout.list_header, 16);
		m_root.addView(footer);

		// Called last so every view the handler later fills already exists.
		init();

		return v;
	}

	/**
	 * Runs on the main looper through m_LocalHdr; arg1 selects the handler for the message.
	 */
	synchronized void updateUI(Message msg)
	{
		switch(msg.arg1)
		{
		case HANDLER_KEY: updateOnDataGetComplited(msg); break;
		}
	}

	private void updateOnDataGetComplited(Message msg)
	{
		InfoContainer con = (InfoContainer)msg.obj;
		List<ContactInfo> lst = con.getInfo();

		// With an empty list the name row and both sections stay as built, and only the photo is
		// set.
		if(!lst.isEmpty())
		{
			// The name comes from the first entry only; a null name leaves the name row unchanged.
			String name = lst.get(0).getName();
			if(null != name)
			{
				m_name.setValue(name, 0);
			}

			for(ContactInfo i: lst)
			{
				complexView cv = new complexView(m_act, R.layout.list_item, 4);
				cv.setValue(i.getData(), 0);
				// The tag keeps the raw number or address, which the click listeners read back to
				// address their intent.
				cv.setTag(i.getData());
				
				TextView tv = (TextView)cv.findViewById(R.id.tvtest);
				tv.setTextColor(m_act.getResources().getColor(R.color.appActionBar));
				tv.setTypeface(null,Typeface.BOLD);
				tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

				switch(i.getType())
				{
				case MAIL:
					cv.setOnClickListener(mailListener);
					m_mailRoot.addView(cv);
					break;
				case PHONE:
					cv.setOnClickListener(smsListener);
					m_phoneRoot.addView(cv);
					break;
				}

				// Checked after each entry, so a section and its header become visible as soon as
				// it holds one child.
				if(m_mailRoot.getChildCount() > 0)
				{
					m_mailRoot.setVisibility(View.VISIBLE);
					m_headerMail.setVisibility(View.VISIBLE);					
				}

				if(m_phoneRoot.getChildCount() > 0)
				{
					m_phoneRoot.setVisibility(View.VISIBLE);
					m_headerPhone.setVisibility(View.VISIBLE);
				}
			}
		}

		Bitmap img = con.getmBitmap();
		Bitmap bm;
		if(img != null) // if(user has photo)
		{
			// The photo is scaled to 150 by 150 pixels before masking; a contact without a photo
			// gets the shared placeholder instead.
			img = Bitmap.createScaledBitmap(img, 150, 150, true);
			bm = util.getMaskedBitmap(img );			
		}
		else
		{
			bm = sharedStuff.getUnknownUserBmp();
		}

		m_iv.setImageBitmap(bm );
	}

	private void init()
	{
		initHandler();
		getData();
	}

	private void initHandler()
	{
		// Bound to the main looper so handleMessage, and with it every view update, runs on the UI
		// thread even though the worker sends the message.
		m_LocalHdr = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				updateUI(msg);
			}
		};
	}

	private void getData()
	{
		// Provider queries and photo decoding run off the main thread; results come back only
		// through m_LocalHdr.
		new Thread(new Runnable(){

			@Override
			public void run()
			{
				ContactManager cm = new ContactManager();
				List<ContactInfo> lst = cm.getContactById(m_id, m_cr);	
				long id = Long.parseLong(m_id);				
				Bitmap mBitmap = loadContactPhoto(m_cr, id);
				
				InfoContainer con = new InfoContainer();
				con.setInfo(lst);
				con.setmBitmap(mBitmap);
				
				Message msg = new Message();
				msg.obj = con;
				msg.arg1 = HANDLER_KEY;
				m_LocalHdr.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Carries the contact entries and photo from the worker to the main thread inside Message.obj.
	 */
	private class InfoContainer
	{
		private List<ContactInfo> info;
		private Bitmap mBitmap;

		public Bitmap getmBitmap()
		{
			return mBitmap;
		}
		public void setmBitmap(Bitmap mBitmap)
		{
			this.mBitmap = mBitmap;
		}
		public List<ContactInfo> getInfo()
		{
			return info;
		}
		public void setInfo(List<ContactInfo> info)
		{
			this.info = info;
		}
	}

	enum conType
	{
		MAIL,
		PHONE;
	}

	private class SMSSendListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			String tag = (String)v.getTag();
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + tag));
			// The invitation text has every "$name" replaced with "Login" before it goes in as the
			// SMS body.
			smsIntent.putExtra("sms_body",getString(R.string.invMessage).replace("$name","Login"));
			// A chooser is used, so the user picks which app sends the message.
			startActivity(Intent.createChooser(smsIntent,getString(R.string.tagsMailSend)));
		}
	}

	private class MailSendListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			String tag = (String)v.getTag();
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",tag, null));
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.invSubject));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.invMessage).replace("$name","Login"));
			startActivity(Intent.createChooser(emailIntent,getString(R.string.tagsMailSend)));
		}
	}

	public Bitmap loadContactPhoto(ContentResolver cr, long id){
		// Appends the numeric id to the contacts URI, so id 42 addresses contact 42.
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
		// A null stream means the contact has no photo; the caller then shows the placeholder.
		if (input == null) {
			return null;
		}
		return BitmapFactory.decodeStream(input);
	}	
}
