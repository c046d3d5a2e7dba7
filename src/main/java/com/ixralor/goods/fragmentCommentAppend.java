/*
 * Lets the user write a comment in an EditText in which links to a user or other objects appear as
 * bold, clickable spans. Each link is kept twice: as a StyleSpan/URLSpan pair in the text and as a
 * JSON entry in m_jsonList, and the text watcher, the restore path and the save path all rely on
 * both staying in the same order. getMessage turns the text into a string with one m_sign per
 * link. saveJson stores that string with the list, and parseJSON rebuilds the spans by matching
 * markers to entries in turn. Saving sends the message and list through protocol, and onResume
 * appends a link when the activity bundle carries one.
 */
package com.ixralor.goods;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fragmentCommentAppend extends FragmentAttachable implements  View.OnClickListener {
	private EditText m_edit = null;
	private View m_save = null;
	private View m_append = null;
	private String m_item_token = null;
	private boolean m_isEan = false;
	private String name;
	private String m_uToken = null;
	private JSONObject m_userJson = null;
	/**
	 * Draft to rebuild, with "cont" holding the marker text and "objs" the link list; when it is
	 * set, onInitGui restores it instead of inserting the user link.
	 */
	private JSONObject m_feedbackJSON=null;
	private imageViewLoadable m_iv = null;
	/**
	 * The message must be longer than this, so at least six characters, unless it holds a link;
	 * each link counts as one character in the message.
	 */
	private static final int MIN_COMMENT_LENGTH = 5;
	/**
	 * Marker that stands in for each link in the message string; getMessage writes it and
	 * parseJSON splits on it.
	 */
	private final char m_sign = '\u00BF';
	private final String BUNDLE_COMMENTS_APPEND_TOKEN = "BUNDLE_COMMENTS_APPEND_TOKEN";
	private final String BUNDLE_COMMENTS_APPEND_USERJS = "BUNDLE_COMMENTS_APPEND_USERJS";
	private final String BUNDLE_COMMENTS_APPEND_FEEDBACKJS = "BUNDLE_COMMENTS_APPEND_FEEDBACKJS";
	private final String BUNDLE_COMMENTS_APPEND_TYPE = "BUNDLE_COMMENTS_APPEND_TYPE";
	private final String BUNDLE_COMMENTS_APPEND_FBTOKEN = "BUNDLE_COMMENTS_APPEND_FBTOKEN";
	private final String BUNDLE_COMMENTS_APPEND_ISEAN = "BUNDLE_COMMENTS_APPEND_ISEAN";
	/**
	 * One entry per link, each with type, id and name, in text order. Its positions are matched to
	 * span indexes, so entries are added alongside links appended at the end and removed together
	 * with their spans.
	 */
	private JSONArray m_jsonList = null;
	/**
	 * Not saved in the bundle; onInitState makes a new one on restore.
	 */
	private controller.pakhandler m_hdr = null;
	private Integer m_ITEM_TYPE = null;
	/**
	 * When set, saving calls protocol.appendComment with it instead of sendComment.
	 */
	private String m_fbToken = null;

	  

	@Override
	public void onSaveState(Bundle a_outState) {
	}

	public fragmentCommentAppend(){
	}
	
	/**
	 * Leaves m_fbToken null, so saving goes through protocol.sendComment.
	 */
	public fragmentCommentAppend(String item_token, boolean isEan, JSONObject userJson, 
								JSONObject feedbackJSON,controller.pakhandler hdr, Integer item_type ){
		m_item_token = item_token;
		m_isEan = isEan;
		m_userJson = userJson;
		m_hdr = hdr;
		m_feedbackJSON = feedbackJSON;
		m_ITEM_TYPE =item_type;
	}
	
	public fragmentCommentAppend(String item_token, boolean isEan, JSONObject userJson,
			JSONObject feedbackJSON,controller.pakhandler hdr, Integer item_type ,String fbToken){
		m_item_token = item_token;
		m_isEan = isEan;
		m_userJson = userJson;
		m_hdr = hdr;
		m_feedbackJSON = feedbackJSON;
		m_ITEM_TYPE =item_type;
		m_fbToken = fbToken;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (m_item_token != null)
			outState.putString(BUNDLE_COMMENTS_APPEND_TOKEN, m_item_token);

		outState.putBoolean(BUNDLE_COMMENTS_APPEND_ISEAN, m_isEan);

		if (m_userJson != null)
			outState.putString(BUNDLE_COMMENTS_APPEND_USERJS, m_userJson.toString());

		if(m_ITEM_TYPE!=null)
			outState.putInt(BUNDLE_COMMENTS_APPEND_TYPE, m_ITEM_TYPE);

		this.saveJson(outState);
		
		if(m_fbToken!=null)
			outState.putString(BUNDLE_COMMENTS_APPEND_FBTOKEN, m_fbToken);
	}

	/**
	 * Stores nothing when the editor is empty. Example: "Ann, hi" with Ann linked is stored as
	 * cont "<m_sign>, hi" plus the one-entry objs list.
	 */
	private void saveJson(Bundle outState) {
		String cont = getMessage();
		if(cont!=null && cont.length()>0){
			JSONObject json = new JSONObject();
			try {
				json.put("cont", cont);
				
				if(m_jsonList!=null && m_jsonList.length()>0)
					json.put("objs", m_jsonList);
				
				outState.putString(BUNDLE_COMMENTS_APPEND_FEEDBACKJS, json.toString());
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	  
	@Override
	protected void onInitState(Bundle savedInstanceState) {
		if(savedInstanceState != null){
			if(savedInstanceState.containsKey(BUNDLE_COMMENTS_APPEND_TOKEN ))
				m_item_token = savedInstanceState.getString(BUNDLE_COMMENTS_APPEND_TOKEN);
			
			if(savedInstanceState.containsKey(BUNDLE_COMMENTS_APPEND_FBTOKEN ))
				m_fbToken = savedInstanceState.getString(BUNDLE_COMMENTS_APPEND_FBTOKEN);
			
			if(savedInstanceState.containsKey(BUNDLE_COMMENTS_APPEND_ISEAN))
				m_isEan = savedInstanceState.getBoolean(BUNDLE_COMMENTS_APPEND_ISEAN);
			
			if(savedInstanceState.containsKey(BUNDLE_COMMENTS_APPEND_TYPE))
				m_ITEM_TYPE = savedInstanceState.getInt(BUNDLE_COMMENTS_APPEND_TYPE);
			
			if(savedInstanceState.containsKey(BUNDLE_COMMENTS_APPEND_FEEDBACKJS)){
				String js = savedInstanceState.getString(BUNDLE_COMMENTS_APPEND_FEEDBACKJS);
				try {
					m_feedbackJSON = new JSONObject(js);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(savedInstanceState.containsKey(BUNDLE_COMMENTS_APPEND_USERJS)){
				String js = savedInstanceState.getString(BUNDLE_COMMENTS_APPEND_USERJS);
				try {
					m_userJson = new JSONObject(js);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// The handler is not part of the saved state, so a new one is made whenever state is
			// restored.
			this.m_hdr = new controller.pakhandler();
		}
	}

	@Override
	protected View onInitGui(LayoutInflater inflater) {
		View layout_comment_append = inflater.inflate(R.layout.layout_comment_append, null);

		if(m_userJson != null)
			getUser();
		
		m_iv = (imageViewLoadable) layout_comment_append.findViewById(R.id.ivUser);
		m_iv.setImageBitmap(sharedStuff.getUserBmp());

		m_edit = (EditText)layout_comment_append.findViewById(R.id.editComment);

		m_edit.setBackground(null); //remove underline
		// The editor starts empty; any text comes from parseJSON or appendUser below.
		m_edit.setText(null);
		m_edit.requestFocus();
		// The keyboard request is delayed 200 ms so it runs after the view has been laid out and
		// focused.
		m_edit.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) m_act.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(m_edit, InputMethodManager.SHOW_IMPLICIT);
			}
		},200);

		m_save = layout_comment_append.findViewById(R.id.tvSave);
		m_save.setOnClickListener(this);
		
		m_append = layout_comment_append.findViewById(R.id.tvAppend);
		m_append.setOnClickListener(this);
		
		// The list is rebuilt from scratch here, so a restored draft's links are not added on top
		// of an earlier list.
		m_jsonList = new JSONArray();

		// The watcher is attached before any link is appended. An append at the end has start
		// equal to the text length and count zero, which never meets its removal test, so appended
		// links survive.
		initSpans(m_edit);
		
		if(m_feedbackJSON==null){
			if (m_userJson != null)
				appendUser();
		}else{
			this.parseJSON();
		}

		return layout_comment_append;



	}

	/**
	 * Only entries whose type maps to a uri action in protocol are kept, both in m_jsonList and in
	 * the marker mapping, so the n-th kept entry fills the n-th marker. Markers beyond the kept
	 * entries are dropped and leave no link.
	 */
	private void parseJSON(){
		String content = util.getShitFromJsonObj(m_feedbackJSON, "cont",String.class, null);	
        JSONArray array = util.getShitFromJsonObj(m_feedbackJSON, "objs",JSONArray.class, null);
        
        //Path array
        List<String[]> Path = new ArrayList<String[]>();
        if(array!=null){
        	JSONObject obj = null;
        	
        	String N = null, T=null,ID=null;
        	String uri = null;
        	try{
            	for(int i = 0;  i < array.length(); i++){
            		obj = (JSONObject) array.get(i);
            		
            		T = util.getShitFromJsonObj(obj, "t", String.class, null);
            		N = util.getShitFromJsonObj(obj, "n", String.class, null);
            		ID = util.getShitFromJsonObj(obj, "id", String.class, null);
            		
            		if(T!=null){
                		uri = protocol.getUriActionByString(T);
                		if(uri!=null)
                			{
                			util.jsonBuilder jb = new util.jsonBuilder().put(protocol.key.T,T)
                        			.put(protocol.key.ID,ID)
                        			.put(protocol.key.N,N);
                        	
                        	m_jsonList.put(jb.getObj());
                        	
              				Path.add( new String[]{N,this.getUri(ID, uri)} );
                			}              		
            		}   		
            	}             	
            }catch(Exception e){
            	e.printStackTrace();
            }
         
        }
        
        if(!Path.isEmpty() && content!=null){
		    Editable chars = m_edit.getEditableText();
		    int len = content.length();
	        char ch;
	        int y=0;
	        String buf = "";
	        // Example: "<m_sign>, nice <m_sign>" with kept entries Ann and Book gives an Ann link,
	        // ", nice " as plain text, then a Book link.
	        for (int i = 0; i < len; i++) {
	            ch = content.charAt(i);
	            //Expr. message break symbol
	            if(ch==m_sign){
	            	//Flush message
	            	chars.append(buf);
	            	buf = "";
	            	
	            	if(y < Path.size()){
						String[] arr = Path.get(y);
						this.appendSpan(m_edit, arr[0], arr[1]);
						y++;
					}
	            }else{
	            	buf+=content.charAt(i);
	            }          
	        }
	        //Flush message
	        if(buf.length()>0){
	        	chars.append(buf);
	        	buf = "";
	        }
        }else{
        	// With no usable link the content is put in unchanged.
        	m_edit.setText(content);
        }

        m_edit.invalidate();
	}
	
	/**
	 * Appends the user from m_userJson as a link to "//pb/<token>", followed by ", " outside the
	 * span, and adds the matching list entry. The cursor then moves to the end so typing continues
	 * after it.
	 */
	private void appendUser(){		
		appendSpan(this.m_edit, name, this.getUri(this.m_uToken, "pb"),',');
		
		util.jsonBuilder json = new util.jsonBuilder()
			.put(protocol.key.T, "user").put(protocol.key.N, this.name)
			.put(protocol.key.ID, m_uToken);
		m_jsonList.put(json.getObj());
		
		m_edit.setSelection(m_edit.getText().length());
	}
	
	/**
	 * Fills name and m_uToken from the "nn" and "ut" keys; appendUser uses both.
	 */
	private void getUser(){
		this.name = util.getShitFromJsonObj(m_userJson, "nn", String.class, null);
		this.m_uToken = util.getShitFromJsonObj(m_userJson, "ut", String.class, null);
	}



	private void initSpans(EditText et){
    	SpanAutoRemove ar = new SpanAutoRemove(et);
        et.addTextChangedListener(ar);
	}

	/**
	 * Drops a link as soon as an edit would change it, so a link is never left holding altered
	 * text.
	 */
	private class SpanAutoRemove implements TextWatcher {

	    private EditText mEditText;

	    private String textBefore = null;

	    public SpanAutoRemove(EditText editText) {
	        mEditText = editText;
	    }

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before,
	            int count) {


	    }

	    @Override
	    public void afterTextChanged(Editable s) {


	    }

	    
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count,
	            int after) {
	    	
	    	this.textBefore=s.toString();    			
	    	
	    	Editable spans = mEditText.getEditableText();
	    	int len = mEditText.length();
	    	StyleSpan[] styleSpans = spans.getSpans(0, len, StyleSpan.class);
	    	URLSpan[] urlSpans = spans.getSpans(0, mEditText.getText().length(), URLSpan.class);
	    	// y follows i, so it indexes m_jsonList at the same position as the span being
	    	// checked.
	    	int y= styleSpans.length - 1;
	    	
	    	for(int i=styleSpans.length - 1; i >= 0; i--) {
	    	    Object span = styleSpans[i];
	    	    if(span instanceof StyleSpan) {
	    	        // Example with a link over 0..5: deleting the character at 3 (start 3, count
	    	        // 1) removes it, typing at 5 (start 5, count 0) keeps it, and deleting 4..8
	    	        // (start 4, count 4) removes it.
	    	        int spanStart = spans.getSpanStart(span);
	    	        int spanEnd = spans.getSpanEnd(span);
	    	        logger.d(String.format("   %d: %s, %d to %d", i, span.getClass().getSimpleName(), spanStart, spanEnd),true);
	    	        
	    	        // An edit that starts strictly inside a link, or deletes any of its characters,
	    	        // drops it; insertions at either edge leave it. The bold span, the URL span at
	    	        // the same index and the m_jsonList entry at the same position are removed
	    	        // together, so all three must stay in the same order.
	    	        if( (start > spanStart && start < spanEnd)
	    	        		|| (count > 0 && start < spanEnd && start + count > spanStart)){
	    	        	spans.removeSpan(span);
	    	        	spans.removeSpan(urlSpans[i]);
	    	        	int len1 = m_jsonList.length();
	    	        	
	    	        	JSONArray temp = new JSONArray();
	    				for (int g=0; g< len1; g++){
		    				if(g!=y){
		    					temp.put(m_jsonList.opt(g));
		    				}
	    				}
	    				
	    				m_jsonList=temp;
	    	        	
	    	        	// Links are walked from the last one back, so earlier list positions stay valid.
	    	        }
	    	    }
	    	    y--;
	    	}
    	}
	    
	    /**
	     * Removes at most one link, the first whose interior strictly contains pos, together with
	     * its URL span and list entry. It walks forward and stops at the match, so no later index
	     * has to stay valid.
	     */
	    private void update(int pos) {
	    	Editable spans = mEditText.getEditableText();
	    	int len = mEditText.length();
	    	StyleSpan[] styleSpans = spans.getSpans(0, len, StyleSpan.class);
	    	logger.d(String.format("PEWPEW pos: %d", pos),true);
	    	URLSpan[] urlSpans = spans.getSpans(0, mEditText.getText().length(), URLSpan.class);
	    	int y= 0;
	    	
	    	for(int i=0; i< styleSpans.length; i++) {
	    	    Object span = styleSpans[i];
	    	    if(span instanceof StyleSpan) {
	    	        int spanStart = spans.getSpanStart(span);
	    	        int spanEnd = spans.getSpanEnd(span);
	    	        logger.d(String.format("   %d: %s, %d to %d", i, span.getClass().getSimpleName(), spanStart, spanEnd),true);
	    	        
	    	        if( pos > spanStart && pos < spanEnd){
	    	        	spans.removeSpan(span);
	    	        	spans.removeSpan(urlSpans[i]);
	    	        	int len1 = m_jsonList.length();
	    	        	
	    	        	JSONArray temp = new JSONArray();
	    				for (int g=0; g< len1; g++){
		    				if(g!=y){
		    					temp.put(m_jsonList.opt(g));
		    				}
	    				}
	    				
	    				m_jsonList=temp;
	    	        	
	    	        	break;
	    	        }
	    	    }
	    	    y++;
	    	}
			
			m_edit.invalidate();
		}
	    
	} 

	  
	
	/**
	 * The bold and URL spans cover the same range and are added in the same order, so they are
	 * found at matching indexes. EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the
	 * link, and the URL puts "kginternal:" in front of getUri's result.
	 */
	static SpannableString getSpanString(String title, String uri){
		int len = title.length();		
		SpannableString spanString = new SpannableString(title);
	    spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    spanString.setSpan(new URLSpan("kginternal:"+uri), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
		return spanString;
	}
	
	private SpannableString getSpanString(String title, String uri, char firstChar){
		// len is taken before firstChar and a space are added, so only the title is linked: "Ann"
		// with ',' gives "Ann, " linked over 0..3.
		int len = title.length();
		title +=firstChar+" ";
		SpannableString spanString = new SpannableString(title);
	    spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    spanString.setSpan(new URLSpan("kginternal:"+uri), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
		return spanString;
	}
	
	private void appendSpan(EditText m_edit,String title, String uri, char firstChar){
		
		SpannableString spanString = getSpanString(title, uri, firstChar);

		m_edit.getEditableText().append(spanString);
	}
	
	private void appendSpan(EditText m_edit,String title, String uri){
		
		SpannableString spanString = getSpanString(title, uri);
		
		m_edit.getEditableText().append(spanString);
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		if(i == R.id.tvSave){
			
			String msg = getMessage();
			
			boolean send = false;
			
			// Example: "Great" (5 characters) alone is refused and "Great!" (6) is sent; a
			// one-link message such as "<m_sign> ok" is sent because the list is not empty.
			if(msg.length() > MIN_COMMENT_LENGTH){
				send = true;
			} else {
				if(this.m_jsonList.length() > 0){
					send = true;
				}
			}
			
			if(send){	
				if(m_fbToken==null){
					protocol.sendComment(m_hdr, this.m_jsonList, msg, m_item_token, m_isEan, m_ITEM_TYPE);
				} else {
					protocol.appendComment(m_hdr, this.m_jsonList, msg, m_item_token, m_isEan, m_ITEM_TYPE,this.m_fbToken);
				}
				
				// The editor is hidden before leaving, then onBackPressed closes the screen.
				m_edit.setVisibility(View.INVISIBLE);
				
				m_act.onBackPressed();
			} else {
				util.showToast(getString(R.string.shEmptyAllertMessageShortComm), 0);
				m_edit.requestFocus();
			}
		}  else if (i == R.id.tvAppend){
			// Only opens search; no link is added here. onResume adds one when the activity bundle
			// carries KEY_BUNDLE_COMMENTS.
			fragmentSearch frag = new fragmentSearch(fragmentSearch.viewType.CALL_BACK);
			m_act.showFragment(frag);
			
		}
	}
	
	/**
	 * Returns "" before the view exists, and saveJson treats that as nothing to store. Each bold
	 * span is replaced by one m_sign, so "Ann, hi" with Ann linked becomes "<m_sign>, hi".
	 */
	private String getMessage(){
		String msg = "";
		if(m_edit!=null){			
			Editable chars = m_edit.getEditableText();
			StyleSpan[] sp = chars.getSpans(0, chars.length(), StyleSpan.class);
			int k = sp.length;			
			Spanned spanned = chars;
			msg = spanned.toString();
			StringBuilder sb = new StringBuilder(msg);
			// Replacing from the last span back leaves earlier span offsets in the builder
			// unchanged, because links are appended in text order.
			for (int i = k - 1; i >= 0; i--) {
				  StyleSpan span = sp[i];
				  if (span instanceof StyleSpan) {				   
				    sb.replace(chars.getSpanStart(span), chars.getSpanEnd(span), String.valueOf(m_sign));
				  }
			}			
			
			msg = sb.toString();
		}
		
		return msg;
	}
	
	/**
	 * Example: getUri("7","pb") gives "//pb/7"; with prefix "gi" the lower-cased language is put
	 * in between, so "EN" and id "42" give "//gi/en/42".
	 */
	static String getUri(String gt, String prefix){
		String uri = "//"+prefix+"/";
		if(prefix.equals("gi"))
			uri += AppGoods.getLang().toLowerCase(Locale.ROOT)+"/";
		uri += gt;
		return uri;
	}

	@Override
	public void onResume() {
		m_act.setAppTitle(R.string.titleComments);
		
		Bundle bnd = m_act.getBundle();
		super.onResume();
		if(bnd!=null){

			
			// getInt returns 0 when "k_id" is missing, so a bundle without it adds no link.
			Integer k_id = bnd.getInt("k_id");
			
			if(k_id!=null && k_id==info.KEY_BUNDLE_COMMENTS ){
				//check the opened form
				String type = bnd.getString(protocol.key.TYPE.str);
				String name = bnd.getString(protocol.key.N.str);
				String id = bnd.getString(protocol.key.GT.str);
				String prefix = bnd.getString("URI");
				
				// These four types are all sent as "attr" in the list entry, while the link URI
				// still uses the bundle's own "URI" prefix.
				if(type.equals("author") || type.equals("vendor") || type.equals("publisher") 
						|| type.equals("proiz"))
					type = "attr";
				
				util.jsonBuilder json = new util.jsonBuilder()
					.put(protocol.key.T, type).put(protocol.key.ID, id)
					.put(protocol.key.N, name);
				m_jsonList.put(json.getObj());
				
				String uri = this.getUri(id,prefix);
				this.appendSpan(m_edit, name, uri);
				// The space goes after the span, so the text typed next stays outside the link.
				m_edit.getEditableText().append(' ');
				m_edit.invalidate();
			}

			// The bundle is cleared so the same result is not appended again on the next resume.
			m_act.setBundle(null);
		} 
	}

	enum comment_action{
		EDIT,
		NEW
	}

}
