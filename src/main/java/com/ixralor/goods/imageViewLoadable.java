/*
 * Shows an image fetched by sending a JSON token object through protocol.getIconFromPtoken, with
 * the reply handled by the inner thishdr handler. call and setJsonPtokenAndSend store the JSON,
 * clear m_sending when the id changes and then call sendJson, which sends only while no request is
 * pending. On completion the handler checks the action and error code, then either sets the
 * returned icon, subject to the token check, or starts util.imageLoaderJson on the response.
 * Adapter position, key and data are only stored here and returned through getData.
 */
package com.ixralor.goods;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Map;

import org.drc.performancelogger.Logger;
import org.json.JSONObject;

public class imageViewLoadable extends ImageView implements interfaces.callback{
	public static final boolean DEFAULT_TRACKVISIBILITY = false;
	private Logger					m_perfLogger;
	private logger.incLogger		m_incLogger;
	private boolean					m_trackVisibility;
	private JSONObject				m_jsonPtoken;
	private thishdr					m_hdr;
	/**
	 * -1 means no mask resource; the value is passed to both the protocol call and the async
	 * loader.
	 */
	private int						m_bitmapMaskResId;
	private int						m_position;
	private String					m_key;
	private Map<Object, Object>		m_data;
	private boolean					m_withAdapter, m_isPtokenDependant, m_cacheBitmaps, m_useGlobalCache;
	/**
	 * Id of the last JSON sent; ifAcceptsByPtoken compares reply ids against it.
	 */
	private String					m_ptoken;
	/**
	 * True from sendJson until the handler clears it, which blocks further sends.
	 */
	private boolean					m_sending;
	private String					m_logTag;

	{
		m_incLogger = new logger.incLogger();     

		m_trackVisibility 		= DEFAULT_TRACKVISIBILITY;

		m_hdr = new thishdr();

		m_bitmapMaskResId 		= -1;

		/** Adapter related fields */
		m_position				= -1;
		m_key 					= null;
		m_data					= null;
		m_withAdapter			= false;
		m_ptoken				= null;

		m_isPtokenDependant 	= false;
		m_cacheBitmaps 	        = false;
		m_useGlobalCache 	    = false;
		
		m_sending				= false;
		m_jsonPtoken			= null;
		m_logTag				= "";
	}

	public imageViewLoadable(Context context) {
		super(context);
		init();
	}

	public imageViewLoadable(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public imageViewLoadable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public void init()
	{

	}
	
	public void setLogTag(String logTag)
	{
		m_logTag = logTag;
	}
	
	public void setSending(boolean sending)
	{
		m_sending = sending;
	}

	@Deprecated
	public boolean ifAcceptsByPtoken(String ptoken){
		boolean res = m_isPtokenDependant ? (m_isPtokenDependant && util.isStrNotEmpty(ptoken) && ptoken.equals(m_ptoken)) : true;
		if(!res){
			logger.e(String.format("DOES NOT ACCEPT BY TOKEN: %s != %s", ptoken, m_ptoken));
		}
		return res;
	}

	/**
	 * Always returns false, so log(String) and the JSON printing branches do nothing.
	 */
	private boolean log(){
		return false;
	}

	private void log(String msg){
		if(log()){
			logger.e(msg);
		}
	}

	/**
	 * Adapter related
	 */
	/**
	 * Set position
	 * @param position
	 */
	public void setPosition(int position){
		m_position = position;
	}

	/**
	 * Set key 
	 * @param key
	 */
	public void setKey(String key){
		m_key = key;
	}

	@SuppressWarnings("unchecked")
	public void setBackingData(Map<? extends Object, ? extends Object> data){
		m_data = (Map<Object, Object>)data;
	}

	public void setAdapterData(int position, String key, Map<? extends Object, ? extends Object> data){
		// All three must hold: position at least 0, non-empty key and non-null data; otherwise
		// m_withAdapter becomes false and earlier adapter values stay.
		m_withAdapter = -1 < position && util.isStrNotEmpty(key) && null != data;
		if(m_withAdapter){
			setPosition(position);
			setKey(key);
			setBackingData(data);
		}
	}

	/**
	 * Sets whether loaded bitmaps are cached by the image loader
	 * @param cacheBitmaps
	 */
	public void setCacheBitmaps(boolean cacheBitmaps){
		m_cacheBitmaps = cacheBitmaps;
	}

	public void setUseGlobalCache(boolean useGlobalCache){
		m_useGlobalCache = useGlobalCache;
	}

	/**
	 * If track visibility == true, onAttachedToWindow() calls setGlobalLayoutListener()
	 * @param trackVisibility
	 */
	public void setTrackVisibility(boolean trackVisibility)
	{
		m_trackVisibility 	= trackVisibility;
	}

	public void setBitmapMask(int resId)
	{
		m_bitmapMaskResId = resId;
	}

	public void setPtokenDependant(boolean dep){
		m_isPtokenDependant = dep;
	}

	/**
	 * Sets new json to load icon for
	 */
	public void setJsonPtoken(JSONObject jsonPtoken)
	{
		m_jsonPtoken = jsonPtoken;
	}

	/**
	 * Calls setGlobalLayoutListener() when visibility is tracked
	 */
	@Override
	protected void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		// The flag is read only on attach, so changing it later takes effect at the next attach.
		if(m_trackVisibility){
			setGlobalLayoutListener();
		}
	}

	/**
	 * Only fetches the view tree observer; no listener is registered
	 */
	protected void setGlobalLayoutListener(){
		getViewTreeObserver();
	}

	/**
	 * Only fetches the view tree observer; no listener is removed
	 */
	protected void removeGlobalLayoutListener(){
		getViewTreeObserver();
	}

	public void onGlobalLayout() {
		logger.w(String.format("  onGlobalLayout(): this=%s; json token=%s", this, util.getShitFromJsonObj(m_jsonPtoken, "id", String.class, null)), true);
		setImageResource(R.drawable.gdnophotoimagebig);

		sendJson();

		removeGlobalLayoutListener();
	}

	public void setJsonPtokenAndSend(JSONObject jsonPtoken){
		m_jsonPtoken = jsonPtoken;
		if(log()){
			log(String.format("SENDING JSON:"));
			util.printJSON(jsonPtoken, true);
		}
		String newPtoken = util.getShitFromJsonObj(jsonPtoken, "id", String.class, null);
		// Null-safe comparison: a new id "x" while m_ptoken is "x" keeps m_sending, so a repeated
		// request for a pending token is skipped.
		if(newPtoken == null ? m_ptoken != null : !newPtoken.equals(m_ptoken)){
			setSending(false);
		}
		sendJson();
	}

	protected void sendJson()
	{
		// At most one request at a time, unless setJsonPtokenAndSend sets a new token. The shown
		// handler clears m_sending when an icon arrives or the response is not usable.
		if(m_jsonPtoken != null && !m_sending)
		{
			if(log())
				util.printJSON(m_jsonPtoken, true);
			String ptoken = (String)util.getShitFromJsonObj(m_jsonPtoken, "id", String.class, null);
			long userId = (long)util.getShitFromJsonObj(m_jsonPtoken, "u/$date", Long.class, 0L);
			// Stored before the request so the handler compares the reply against this id.
			m_ptoken = ptoken;
			setSending(true);
			protocol.getIconFromPtoken(null, m_jsonPtoken, m_hdr, m_bitmapMaskResId, m_useGlobalCache, null);
			logger.d(String.format("%s sendJson, m_useGlobalCache=%s", m_logTag, m_useGlobalCache), true);
		}
	}

	public Map<Object, Object> getData(){
		return m_data;
	}

	public void setImage(int drawable) {
		Drawable drawable2 = getResources().getDrawable(drawable);
		setImageDrawable(drawable2);
	}

	@Override
	public void call(Object o) {
		if(o != null && o instanceof JSONObject){
			setJsonPtokenAndSend((JSONObject) o);
		}
	}

	private class thishdr extends controller.pakhandler{
		@Override
		protected void onCompleted(final controller.pakkage pak){
			// Timing starts here and stops at the end of the handler under the same key.
			Logger perf	= AppGoods.getPerfLogger();
			String key = "onRequestCompleted";
			
			perf.start(key, m_logTag + ".onReqCompleted_TOTAL");
			
			final JSONObject response = pak.getResponse();
			if(protocol.isActionEqual(response, protocol.actions.ICON_GET)){
				if(protocol.isErrorCodeOk(pak)){
					String ptoken = (String)util.getShitFromJsonObj(response, "ptoken/id", String.class, null);

					final sharedStuff.iconStorage.icon ico = pak.getIcon();
					if(ico != null){
						// The bitmap is applied only if accepted, but m_sending is cleared either
						// way.
						if(ifAcceptsByPtoken(ptoken)){
							setImageBitmap(ico.bmp);
						}
						setSending(false);
					} else {
						// With no icon in the packet the loader decodes from the response
						// asynchronously, and this handler leaves m_sending true.
						util.imageLoaderJson imgLoader = new util.imageLoaderJson(imageViewLoadable.this, ptoken, m_bitmapMaskResId, getResources(), m_cacheBitmaps);
						imgLoader.executeAsyncTask(response);
					}
				} else {
					// Errors and wrong actions clear m_sending so a later sendJson can retry.
					logger.e(String.format("ERRORCODE NOT OK: %s", protocol.getErrorCode(pak.getResponse())));
					setSending(false);
				}
			} else {
					logger.e(String.format("NOT ICON_GET: %s", protocol.getActionFromJson(pak.getResponse())));
					setSending(false);
			}
			perf.stop(key, m_logTag + ".onReqCompleted_TOTAL");
		}
	}
}
