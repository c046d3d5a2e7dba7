/*
 * Builds the about screen. A header with app name, description, version and social icons goes into
 * the shared layout's Root, followed by list rows for help, videos, contact, bug report, rating
 * and legal pages, grouped by header rows. Every clickable view carries a cType tag, and the
 * single onClick switches on that tag to open a web page, start a mail app or show a bug-report
 * dialog. The screen name is also sent to analytics on create.
 */
package com.ixralor.goods;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class activityAbout extends AppCompatActivity implements controllerUser, View.OnClickListener{

	/**
	 * Column that every row is appended to; the order initViews adds rows in is their order on
	 * screen.
	 */
	private LinearLayout m_root = null;
	private TextView m_tvVer = null;
	private View m_headerRoot = null;
	private complexView m_faq = null;
	private complexView m_lastNews = null;
	private complexView m_ContUs = null;
	private complexView m_ContUsView = null;
	private complexView m_FeedBack = null;
	private complexView m_UsAgree = null;
	private complexView m_PrivPolice = null;
	private complexView m_Instruction = null;
	private complexView m_YouTube = null;
	private complexView m_reportBug = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout);
		
		m_root = (LinearLayout) findViewById(R.id.Root);
		// Inflated without a parent, so m_root supplies its layout params when it is added.
		m_headerRoot = getLayoutInflater().inflate(R.layout.activity_about, null);
		m_root.addView(m_headerRoot);
				
		initViews();
		
		AppGoods.sendScreenName(AppGoods.analyticsScreenName.about);
	}
	
	
	private void initViews(){
		((TextView)m_headerRoot.findViewById(R.id.actName)).setText(util.fromHtml("<b>" + getString(R.string.abAppName) +"</b>"));		
		TextView tv = (TextView)m_headerRoot.findViewById(R.id.actDescr);
		tv.setText(getString(R.string.abAbout));
		
		m_tvVer = (TextView)m_headerRoot.findViewById(R.id.actAboutTVVer);
		// Shows version name and code, e.g. 2.1 with code 57 gives 2.1 (57); getVerCode must
		// return an integer type for %d.
		m_tvVer.setText(String.format("%s (%d)", AppGoods.getVer(), AppGoods.getVerCode()));
		
		// Each social icon's tag is its only link to its action in onClick.
		View TW = m_headerRoot.findViewById(R.id.TW);
		TW.setTag(cType.TW);
		TW.setOnClickListener(this);
		
		View FB = m_headerRoot.findViewById(R.id.FB);
		FB.setTag(cType.FB);
		FB.setOnClickListener(this);
		
		View GP = m_headerRoot.findViewById(R.id.GP);
		GP.setTag(cType.GP);
		GP.setOnClickListener(this);
		
		View VK = m_headerRoot.findViewById(R.id.VK);
		VK.setTag(cType.VK);
		VK.setOnClickListener(this);
		
		//FAQ
		m_faq = new complexView(this, R.layout.list_item_with_arrow, 4);
		m_faq.setValue(R.string.abFaq, 0);
		m_faq.setTag(cType.FAQ);
		m_faq.setOnClickListener(this);
		// FAQ, news, contact, feedback and legal rows get a white background; the two video rows
		// and the bug report row set none here.
		m_faq.findViewById(R.id.Root).setBackgroundColor(Color.WHITE);
		m_root.addView(m_faq);
		//Last News
		m_lastNews = new complexView(this, R.layout.list_item_with_arrow, 4);
		m_lastNews.setValue(R.string.abLastNews, 0);
		m_lastNews.setTag(cType.NEWS);
		m_lastNews.setOnClickListener(this);
		m_lastNews.findViewById(R.id.Root).setBackgroundColor(Color.WHITE);
		m_root.addView(m_lastNews);
		
		//YouTube
		m_YouTube = new complexView(this, R.layout.list_item_with_arrow, 4);
		m_YouTube.setValue(getString(R.string.abYouTube), 0);
		m_YouTube.setTag(cType.YOUTUBE);
		m_YouTube.setOnClickListener(this);
		m_root.addView(m_YouTube);
		//Instruction
		m_Instruction = new complexView(this, R.layout.list_item_with_arrow, 4);
		m_Instruction.setValue(getString(R.string.abVideoInstruction), 0);
		m_Instruction.setTag(cType.INSTRUCTION);
		m_Instruction.setOnClickListener(this);
		m_root.addView(m_Instruction);
		
		
		// Header row titled for the contact group; the header rows added later without a value
		// separate the following groups.
		m_ContUs = new complexView(this, R.layout.list_header, 16);
		m_ContUs.setValue(R.string.abContactUs, 0);
		m_root.addView(m_ContUs);
		m_ContUsView = new complexView(this, R.layout.list_item_image_text_arrow, 4);
		((TextView)m_ContUsView.findViewById(R.id.tvLabel)).setText(R.string.abContactMail);
		m_ContUsView.findViewById(R.id.Root).setBackgroundColor(Color.WHITE);
		m_ContUsView.setTag(cType.CONTACT);
		m_ContUsView.setOnClickListener(this);
		m_ContUsView.setValueImage(R.drawable.gdiconcontactemail2x, 0);
		m_root.addView(m_ContUsView);
		
		// Built by guiFactory with m_root and this activity as listener, so only its tag is set
		// here.
		m_reportBug = guiFactory.createComplexView(m_root, R.layout.list_item_with_arrow, 4, new String[]{getString(R.string.abReportBug)}, this);
		m_reportBug.setTag(cType.BUGREPORT);
		
		m_root.addView(new complexView(this, R.layout.list_header, 16));
		//Feed Back
		m_FeedBack = new complexView(this, R.layout.list_item_with_arrow, 4);
		m_FeedBack.setValue(R.string.abFeedBack, 0);
		m_FeedBack.setTag(cType.FEEDBACK);
		m_FeedBack.setOnClickListener(this);
		m_FeedBack.findViewById(R.id.Root).setBackgroundColor(Color.WHITE);
		m_root.addView(m_FeedBack);
		
		m_root.addView(new complexView(this, R.layout.list_header, 16));
		//User Agreement
		m_UsAgree = new complexView(this, R.layout.list_item_with_arrow, 4);
		m_UsAgree.setValue(R.string.abUser, 0);
		m_UsAgree.setTag(cType.AGREEMENT);
		m_UsAgree.setOnClickListener(this);
		m_UsAgree.findViewById(R.id.Root).setBackgroundColor(Color.WHITE);
		m_root.addView(m_UsAgree);
		//Privacy Policy
		m_PrivPolice = new complexView(this, R.layout.list_item_with_arrow, 4);
		m_PrivPolice.setValue(R.string.abConfident, 0);
		m_PrivPolice.findViewById(R.id.Root).setBackgroundColor(Color.WHITE);
		m_PrivPolice.setTag(cType.POLICY);
		m_PrivPolice.setOnClickListener(this);
		m_root.addView(m_PrivPolice);
	}
	
	@Override
	public void onClick(View v) {
		// Tags are cast straight to cType, so any view given this listener must carry a cType or a
		// null tag; a null tag is ignored.
		cType tag = (cType) v.getTag();
		if(tag!=null){
			switch (tag) {
				case FAQ:
					openInIntent("http://goods.vendor.example/faq"); 
					break;
				case NEWS:
					openInIntent("http://goods.vendor.example/blog"); 
					break;
				case VK:
					openInIntent("http://vk.com/examplevendor"); 
					break;
				case FB:
					openInIntent("https://www.facebook.com/examplevendor"); 
					break; 
				case TW:
					openInIntent("https://twitter.com/examplevendor"); 
					break;
				case GP:
					openInIntent("https://plus.google.com/100000000000000000000/about"); 
					break;
				case FEEDBACK:
					openInIntent("https://play.google.com/store/apps/details?id=com.example.goods");
					break;
				case AGREEMENT:
					openInIntent("http://goods.vendor.example/rules"); 
					break;
				case POLICY:
					openInIntent("http://goods.vendor.example/privacy"); 
					break;
				case CONTACT:
					sendEMail("info@vendor.example"); 
					break;
					
				case INSTRUCTION:
					openInIntent("http://goods.vendor.example/y_inst");
					break;
					
				case YOUTUBE:
					openInIntent("http://www.youtube.com/examplevendorgoods/videos"); 
					break;
					
				case BUGREPORT:
					// The dialog has only a send button, so closing it any other way sends
					// nothing.
					AlertDialog.Builder builder = new AlertDialog.Builder(activityAbout.this);
					final View root = getLayoutInflater().inflate(R.layout.dlg_bugreport, null);

					builder.setView(root);

					builder.setPositiveButton(R.string.bugreportSend, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dlg, int arg1)
						{
							final mailSender ms = new mailSender();
							// Sending runs on a new thread so the dialog's click handler returns
							// without waiting for the mail.
							Thread td = new Thread()
							{
								@Override
								public void run()
								{
									// The fields are read on the worker thread after the tap, from
									// the inflated dialog view.
									final String name = ((TextView)root.findViewById(R.id.etName)).getText().toString();
									final String email = ((TextView)root.findViewById(R.id.etEmail)).getText().toString();
									final String comment = ((TextView)root.findViewById(R.id.etComment)).getText().toString();

									// An empty name or email becomes anonymous, so a blank name
									// gives the subject BUG REPORT from anonymous; the body is the
									// comment, a dashed separator, then device info.
									final String subject = String.format("BUG REPORT from %s", util.isStrNotEmpty(name)? name:"anonymous");
									final String from = String.format("%s", !util.isStrNotEmpty(email)? "anonymous":email);

									final String mes = String.format("%s\n---------------\n%s", !util.isStrNotEmpty(comment)? "":comment, util.getDeviceInfoStr());
									try
									{
										// A failure is only logged; the user gets no notice either
										// way.
										ms.sendMail(subject,mes,from);
										logger.d("MAIL SENT!", true);
									}
									catch (Exception e)
									{
										e.printStackTrace();
										logger.e("MAIL NOT SENT!", true);
									}
								}
							};
							td.start();
						}
					});

					builder.show();

					break;

			}	
		}
		
	}
	
	/**
	 * Wraps url in an ACTION_VIEW intent and passes it to util.startActivityIfPossible.
	 */
	private void openInIntent(String url){
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		util.startActivityIfPossible(this, intent);
	}
	
	private void sendEMail(String email){
		// A mailto address with ACTION_SENDTO asks for an app that composes mail to it.
		Uri uri = Uri.fromParts("mailto",email, null);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        util.startActivityIfPossible(this, intent);
	}
	
	/**
	 * Tags for clickable views; each value has its own case in onClick.
	 */
	enum cType{TW,FB,GP,VK,FAQ,NEWS,AGREEMENT,POLICY,FEEDBACK,CONTACT, YOUTUBE, INSTRUCTION,BUGREPORT}
	
}
