/*
 * A row of action buttons for a shown item (like, dislike, complain, edit, delete, a counter view
 * and a list button) is built inside a FrameLayout from the button_bar layout. addButton creates
 * each button on demand, and setToken then attaches or detaches click listeners depending on
 * whether a token is set. Rate, delete and complain clicks build request packets whose handler is
 * always the inner thishdr, and they queue them on the controller. thishdr.onCompleted dispatches
 * on the response action: it updates counts and icons, forwards to the optional external handlers,
 * and releases the single button held in the waiting state. setParent must precede list() and
 * updateListBut, which read the parent's favourite and wished flags.
 */
package com.ixralor.goods;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import com.ixralor.goods.controller.pakhandler;
import com.ixralor.goods.controller.pakkage;
import com.ixralor.goods.controller.request;
import com.ixralor.goods.interfaces.callback;
import com.ixralor.goods.interfaces.onRateClickedListener;
import com.ixralor.goods.protocol.complainReason;
import com.ixralor.goods.protocol.type;

public class buttonBar extends FrameLayout {
	class onDelListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// m_disableClicks is changed by lock, unlock and setDisableClicks, and every listener
			// here checks it first.
			if (!m_disableClicks) {
				// The delete button is marked as waiting before the dialog opens. "No" or Back
				// releases it; "yes" keeps it until the removal response arrives.
				m_viewAwaitingOnLoadingFinished = m_butDel;
				AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
				alert.setIcon(android.R.drawable.ic_dialog_alert)
				     .setTitle(R.string.confirmationDeletePhotoTitle)
				     .setMessage(R.string.confirmationDeletePhoto)
				     .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				            	
				            @Override
				            public void onClick(DialogInterface dialog, int btn) {
								// The removal response is handled in thishdr.onCompleted, which
								// releases the waiting delete button.
								del();
				            }
				    })
				    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				            	
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				        		resetAwaitingOnLoadingView();
				            }
				    })
				    .setOnCancelListener(new DialogInterface.OnCancelListener() {

				            @Override
				            public void onCancel(DialogInterface dialog) {
				        		resetAwaitingOnLoadingView();
				            }
				    })
				    .create()
				    .show();
			
			}
		}
	}
	
	class onEditListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (!m_disableClicks) {
				// Edit sends no request; it only hands the token to the external callback, so no
				// button is put into the waiting state.
				if (m_listenerOnEditExt!=null)
					m_listenerOnEditExt.call(m_token);
			}
		}
	}
	
	class onListListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (!m_disableClicks)
				list();
		}
	}
	
	class onComplainListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (!m_disableClicks) {
				// The complain button waits only while the reason dialog is open: the dialog's
				// dismiss listener releases it after a choice or a cancel, before any server
				// reply.
				m_viewAwaitingOnLoadingFinished = m_butComplain;
				showComplainDialog();
			}
		}
	}
	
	class onLikeListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (!m_disableClicks) {
				// A second tap is refused while any button is waiting, including a pending delete
				// or complain, so only one rate request is in flight at a time.
				if (util.isStrNotEmpty(m_token) && m_viewAwaitingOnLoadingFinished==null) {
					// Tapping like toggles: 1 becomes 0, and 0 or -1 becomes 1. For example, a
					// current dislike (-1) switches straight to a like without passing through 0.
					if (1==m_rate)
						m_rate = 0;
					else m_rate = 1;
					m_viewAwaitingOnLoadingFinished = m_butLike;
					rate();
				}
			}
		}
	}

	class onDislikeListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (!m_disableClicks) {
				if (util.isStrNotEmpty(m_token) && m_viewAwaitingOnLoadingFinished==null) {
					// This mirrors the like toggle: -1 becomes 0, and 0 or 1 becomes -1.
					if (-1==m_rate)
						m_rate = 0;
					else m_rate = -1;
					m_viewAwaitingOnLoadingFinished = m_butDislike;
					rate();
				}
			}
		}
	}

	/**
	 * These JSON paths are registered on m_thishdr by addButton as filters that match only
	 * responses whose "action" is "rate".
	 */
	private static final String JSON_RATE_LIKE_CNT_M="rate/cnt_m";
	private static final String JSON_RATE_LIKE_CNT_P="rate/cnt_p";
	private static final String JSON_RATE_SELF="rate/self";
	
	private fragmentShowcase m_parent;
	/**
	 * This is the one button showing a loading state, or null when nothing is pending; the like
	 * and dislike listeners treat null as free.
	 */
	private complexView m_viewAwaitingOnLoadingFinished;
	private complexView m_kaypuk;
	private ViewGroup m_root;
	private pakhandler m_exthdr;
	/**
	 * One handler is shared by every packet this bar sends, so onCompleted must tell responses
	 * apart by their action.
	 */
	private pakhandler m_thishdr = new thishdr();
	private pakhandler m_hdrRateCompletedExt = null;
	private pakhandler m_hdrComplainCompletedExt = null;
	private callback m_listenerOnEditExt = null;
	private pakhandler m_listenerOnDelCompletedExt = null;
	private onRateClickedListener m_rateClickedListener;
	
	private onLikeListener m_listenerOnLike = new onLikeListener();
	private onDislikeListener m_listenerOnDislike = new onDislikeListener();
	private onComplainListener m_listenerOnComplain = new onComplainListener();
	private onEditListener m_listenerOnEdit = new onEditListener();
	private onDelListener m_listenerOnDel = new onDelListener();
	private onListListener m_listListener = new onListListener();
	private String m_token;
	private JSONObject m_ptoken;
	/**
	 * m_rate is the vote just requested; m_rateServer is the last vote set through setRateSelf. A
	 * failed rate restores m_rate from m_rateServer.
	 */
	private int m_rate = 0;
	private int m_rateServer = 0;
	private type m_type;
	private complexView m_butLike;
	private complexView m_butDislike;
	private complexView m_butEdit;
	private complexView m_butDel;
	private complexView m_butComplain;
	private complexView m_butList;
	private String m_grpid;
	/**
	 * This flag is sent with rate requests; the one-argument setToken resets it to false.
	 */
	private boolean m_isEan=false;
	private String m_goodName = null;
	
	private ArrayList<complainReason> m_complainReasons = new ArrayList<protocol.complainReason>();
	
	/**
	 * It keeps the "rate/self" filter from being registered twice when both like and dislike are
	 * added.
	 */
	private boolean m_jsonListenerAdded = false;
	
	private boolean isFavoriteGood = false;
	private boolean isWishedGood = false;
	
	private interfaces.interfaceOnPakFormed m_listenerOnRatePakFormed = null;
	private interfaces.interfaceOnPakFormed m_listenerOnDelPakFormed = null;
	
	enum buttonType {
		EDIT,
		DELETE,
		COMPLAIN,
		DISLIKE,
		KAYPUK,
		LIKE,
		LIST;
		
	}
	
	/**
	 * This ends the loading state of the waiting button and frees the slot; it does nothing when
	 * no button is waiting.
	 */
	private void resetAwaitingOnLoadingView() {
		if (m_viewAwaitingOnLoadingFinished!=null) {
			m_viewAwaitingOnLoadingFinished.onLoadingFinished();
			m_viewAwaitingOnLoadingFinished = null;
		}
	}
	private void showComplainDialog() {
		// reasons and vals are parallel lists: dialog position 0 maps to CENSURE and the censure
		// string, and 1 to INCONS. A new reason needs its label at the same index.
		final ArrayList<complainReason> reasons = new ArrayList<protocol.complainReason>();
		reasons.add(complainReason.CENSURE);
		reasons.add(complainReason.INCONS);
		
		final ArrayList<String> vals = new ArrayList<String>();
		vals.add(getContext().getString(R.string.complainCensure));
		vals.add(getContext().getString(R.string.complainInconsistent));
		
		
				
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(),
			    android.R.layout.simple_list_item_1,
			    vals);
		AlertDialog.Builder b = new AlertDialog.Builder(getContext());
		b.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
        		complainReason cr = reasons.get(which);
        		complain(cr);
            }

        });
		 AlertDialog dlg = b.create();
	    
	    // Dismiss fires after an item click as well as on cancel, so the waiting button is
	    // released in every case.
	    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
        		resetAwaitingOnLoadingView();
			}
		});
	    dlg.show();
	}

	
	private void complain(complainReason reason) {
		// The complaint is always sent with type PHOTO, whatever setType was given.
		protocol.complain(m_token, type.PHOTO, reason, m_thishdr);
	}
	
	/**
	 * Unlike setDisableClicks, lock and unlock change only this bar's flag and do not touch the
	 * buttons.
	 */
	public void lock() {
		m_disableClicks = true;
	}
	
	public void unlock() {
		m_disableClicks = false;
	}
	
	protected ActivityShowcase m_act = null;
	
	public buttonBar(Context context) {
		super(context);
		// The context must be an ActivityShowcase, or this cast throws; list() uses it to show a
		// fragment.
		m_act = (ActivityShowcase) context;
		init();
	}
	
	public buttonBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_act = (ActivityShowcase) context;
		init();
	}
	
	public buttonBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_act = (ActivityShowcase) context;
		init();
	}
	
	public buttonBar(Context context, fragmentShowcase parent) {
		super(context);
		m_act = (ActivityShowcase) context;
		init();
		setParent(parent);
	}

	protected void init() {
		m_root = (ViewGroup) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.button_bar, null);
		addView(m_root);
	}
	
	/**
	 * Each complexView child gets an empty value and leaves its loading state, and each TextView
	 * is emptied. The waiting slot is then dropped, since its button was already reset in the
	 * loop.
	 */
	protected void clear() {
		if (m_root!=null) {
			int count = m_root.getChildCount();
			for (int i=0; i<count; i++) {
				View v = m_root.getChildAt(i);
				if (v instanceof complexView) {
					((complexView)v).setValue("", 0);
					((complexView)v).onLoadingFinished();
				}
				else if (v instanceof TextView) {
					((TextView)v).setText("");
				}
			}
			m_viewAwaitingOnLoadingFinished = null;
		}
	}
	
	/**
	 * A divider goes in only when the root already has children, so buttons are separated but
	 * never preceded. For example, LIKE, DISLIKE and COMPLAIN give button, divider, button,
	 * divider, button.
	 */
	protected void insertDiv() {
		if (m_root!=null && m_root.getChildCount()>0) {
			doInsertDiv();
		}
	}
	
	protected void doInsertDiv() {
		util.insertDivIntoViewGroup(getContext(), R.layout.actbardiv, m_root);
	}
	
	private boolean m_disableClicks = false;

	/**
	 * The flag is pushed to the complain, delete, dislike, edit, like and list buttons that exist;
	 * m_kaypuk is not included.
	 */
	public void setDisableClicks(boolean c) {
		m_disableClicks = c;
		if (m_butComplain!=null)
			m_butComplain.setDisableClicks(c);
		if (m_butDel!=null)
			m_butDel.setDisableClicks(c);
		if (m_butDislike!=null)
			m_butDislike.setDisableClicks(c);
		if (m_butEdit!=null)
			m_butEdit.setDisableClicks(c);
		if (m_butLike!=null)
			m_butLike.setDisableClicks(c);
		if (m_butList!=null)
			m_butList.setDisableClicks(c);
	}
	
	public void setHdr(pakhandler hdr) {
		m_exthdr = hdr;
	}
	
	public void setOnEditClickedListener(callback listener) {
		m_listenerOnEditExt = listener;
	}
	
	public void setOnDelCompletedListener(pakhandler listener) {
		m_listenerOnDelCompletedExt = listener;
	}
	
	public void setOnRateClickedListener(onRateClickedListener listener) {
		m_rateClickedListener = listener;
	}
	
	public void setOnRateCompletedListener(pakhandler listener) {
		m_hdrRateCompletedExt = listener;
	}
	
	public void setOnComplainCompletedListener(pakhandler listener) {
		m_hdrComplainCompletedExt = listener;
	}
	
	public void setOnRatePakFormedListener(interfaces.interfaceOnPakFormed listener) {
		m_listenerOnRatePakFormed = listener;
	}
	
	public void setOnDelPakFormedListener(interfaces.interfaceOnPakFormed listener) {
		m_listenerOnDelPakFormed = listener;
	}
	
	/**
	 * setToken clears m_isEan, so the two-argument overload must set the flag after calling it.
	 */
	public void setToken(String token) {
		m_token = token;
		m_isEan = false;
		checkClickListeners();
	}
	
	public void setToken(String token, boolean isEan) {
		setToken(token);
		m_isEan = isEan;
	}
	
	public void setGoodName(String goodName) {
		m_goodName = goodName;
	}
	
	public void setGoodPToken(JSONObject pToken) {
		m_ptoken = pToken;
	}
	
	public void setGRPID(String grpid) {
		m_grpid = grpid;
	}
	
	/**
	 * With an empty or null token, the five request buttons lose their listeners and taps do
	 * nothing; the list button is left as is. addButton attaches listeners unconditionally, so
	 * this should run after the buttons are added.
	 */
	public void checkClickListeners() {
		boolean okay = util.isStrNotEmpty(m_token);
		if (m_butComplain!=null)
			m_butComplain.setClickListener(okay?m_listenerOnComplain:null);
		if (m_butEdit!=null)
			m_butEdit.setClickListener(okay?m_listenerOnEdit:null);
		if (m_butDel!=null)
			m_butDel.setClickListener(okay?m_listenerOnDel:null);
		if (m_butLike!=null)
			m_butLike.setClickListener(okay?m_listenerOnLike:null);
		if (m_butDislike!=null)
			m_butDislike.setClickListener(okay?m_listenerOnDislike:null);
	}
	
	public void setType(type t) {
		m_type = t;
	}
	
	public void setLikes(int cnt) {
		String c = String.valueOf(cnt);
		setValue(m_butLike, c);
	}
	
	public void setDislikes(int cnt) {
		String c = String.valueOf(cnt);
		setValue(m_butDislike, c);
	}
	
	public void setKaypuk(int cnt) {
		String c = String.valueOf(cnt);
		setValue(m_kaypuk, c);
	}
	
	/**
	 * A null object shows zero likes, zero dislikes and no own vote.
	 */
	public void setRate(JSONObject o) {
		int like = 0;
		int dislike = 0;
		int self = 0;
		
		if (o!=null) {
			// cnt_p is the like count, cnt_m the dislike count and self the user's own vote (1, -1
			// or 0); each missing key defaults to 0.
			like = (Integer) util.getShitFromJsonObj(o, "cnt_p", Integer.class, 0);
			dislike = (Integer) util.getShitFromJsonObj(o, "cnt_m", Integer.class, 0);
			self = (Integer) util.getShitFromJsonObj(o, "self", Integer.class, 0);
		}
		
		if (m_butLike!=null)
			m_butLike.setValue(String.valueOf(like), 0);
		if (m_butDislike!=null)
			m_butDislike.setValue(String.valueOf(dislike), 0);
		setRateSelf(self);
	}
	
	/**
	 * Both icons are first reset to normal, then only the one matching self turns active, so self
	 * 0 leaves both normal. Both rate fields take the value, which marks it as confirmed.
	 */
	protected void setRateSelf(int self) {
		if (m_butDislike!=null) {
			m_butDislike.setSrc(R.drawable.gdpanelbuttondislike2x, ImageView.class, 0);
			if (-1==self)
				m_butDislike.setSrc(R.drawable.gdpanelbuttondislikeactive, ImageView.class, 0);
		}
		if (m_butLike!=null) {
			m_butLike.setSrc(R.drawable.gdpanelbuttonlike2x, ImageView.class, 0);
			if (1==self)
				m_butLike.setSrc(R.drawable.gdpanelbuttonlikeactive, ImageView.class, 0);
		}
		m_rate = self;
		m_rateServer = self;
	}
	
	/**
	 * A null view or null value is ignored.
	 */
	public void setValue(complexView view, String value) {
		if (view!=null && value!=null)
			view.setValue(value, 0);
	}
	
	/**
	 * GONE hides the button and frees its space in the row. The button must already have been
	 * created by addButton.
	 */
	public void setButtonVisible(buttonType buttonId, boolean visible) {
		int visibleInt = visible?View.VISIBLE:View.GONE;
		switch (buttonId) {
			case COMPLAIN:
				m_butComplain.setVisibility(visibleInt);
				break;
			case DISLIKE:
				m_butDislike.setVisibility(visibleInt);
				break;
			case EDIT:
				m_butEdit.setVisibility(visibleInt);
				break;
			case DELETE:
				m_butDel.setVisibility(visibleInt);
				break;
			case KAYPUK:
				m_kaypuk.setVisibility(visibleInt);
				break;
			case LIKE:
				m_butLike.setVisibility(visibleInt);
				break;
			case LIST:
				m_butList.setVisibility(visibleInt);
				break;
			default:
		}
 	}
	
	public void addComplainReason(complainReason rsn) {
		m_complainReasons.add(rsn);
	}
	
	public void clearComplainReasons() {
		m_complainReasons.clear();
	}
	
	/**
	 * Each call creates a new view and stores it in the field for its type. Adding a type twice
	 * leaves the older view in the layout, but the field then points only at the newer one.
	 */
	public void addButton(buttonType buttonId) {
		insertDiv();
		
		int size = 30;
		// size/3 is 10, and util.getDP converts it; the result is used for all four margins.
		size = util.getDP(getContext(), size/3);
		// Zero width with weight 1 gives each button an equal share of the row.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(size, size, size, size);
		lp.weight = 1;
		lp.gravity = android.view.Gravity.CENTER;
		switch (buttonId) {
			case COMPLAIN:
				m_butComplain = new complexView(getContext(), R.layout.butcomplain, 64);
				m_butComplain.setClickListener(m_listenerOnComplain);
				m_root.addView(m_butComplain, lp);
				break;
			case DISLIKE:
				m_butDislike = new complexView(getContext(), R.layout.butdislike, 64);
				m_butDislike.setClickListener(m_listenerOnDislike);
				m_root.addView(m_butDislike, lp);
				// A rate filter is registered whenever a dislike or like button is added.
				m_thishdr.addListener(new pakhandler.filter(JSON_RATE_LIKE_CNT_M, new String[] {"action"}, new String[] {"rate"}), null);
				break;
			case EDIT:
				m_butEdit = new complexView(getContext(), R.layout.butedit, 8);
				m_butEdit.setClickListener(m_listenerOnEdit);
				m_root.addView(m_butEdit, lp);
				break;
			case DELETE:
				m_butDel = new complexView(getContext(), R.layout.butdel, 64);
				m_butDel.setClickListener(m_listenerOnDel);
				m_root.addView(m_butDel, lp);
				break;
			case KAYPUK:
				m_kaypuk = new complexView(getContext(), R.layout.butkaypuk, 2);
				m_root.addView(m_kaypuk, lp);
				break;
			case LIKE:
				m_butLike = new complexView(getContext(), R.layout.butlike, 64);
				m_butLike.setClickListener(m_listenerOnLike);
				m_root.addView(m_butLike, lp);
				m_thishdr.addListener(new pakhandler.filter(JSON_RATE_LIKE_CNT_P, new String[] {"action"}, new String[] {"rate"}), null);
				break;
			case LIST:
				m_butList = new complexView(getContext(), R.layout.butlist, 8);
				m_butList.setClickListener(m_listListener);
				m_root.addView(m_butList, lp);
				break;
		}	
		// The "rate/self" filter is added once, as soon as either vote button exists.
		if (!m_jsonListenerAdded && (m_butLike!=null || m_butDislike!=null)) {
			m_thishdr.addListener(new pakhandler.filter(JSON_RATE_SELF, new String[] {"action"}, new String[] {"rate"}), null);
			m_jsonListenerAdded = true;
		}
	}
	
	private void rate() {
		// Nothing is sent unless a token is set and setType has been called.
		if (util.isStrNotEmpty(m_token) && m_type!=null) {
			// The external listener hears of the requested vote before the request is queued.
			if (m_rateClickedListener!=null)
				m_rateClickedListener.onRateClicked(m_token, m_rate);
			
			request req = new request(protocol.formRate(m_type, m_token, m_isEan, m_rate));		
			pakkage pak = new pakkage(req);
			pak.hdr = m_thishdr;
			// This hook lets the caller inspect or change the packet before controller.add queues
			// it.
			if (m_listenerOnRatePakFormed!=null)
				m_listenerOnRatePakFormed.onPakFormed(pak);
			controller.add(pak);
		}
	}
	
	private void del() {
		if (util.isStrNotEmpty(m_token)) {
			// The removal packet is built with m_thishdr, so its response reaches the PHOTO_REMOVE
			// branch of onCompleted.
			pakkage pak = protocol.formRemovePhoto(m_thishdr, m_token);
			if (m_listenerOnDelPakFormed!=null)
				m_listenerOnDelPakFormed.onPakFormed(pak);
			controller.add(pak);
		}
	}
	
	private void list() {
		// Passing m_thishdr routes the fragment's favourite and wished replies into the SET_FAV
		// and SET_WISHED branch of onCompleted. m_parent must be set first.
		fragmentAddToBarLists f = new fragmentAddToBarLists(m_thishdr, m_grpid, m_token, m_parent.isWished(), m_parent.isFav(), m_goodName, m_ptoken);
		m_act.showFragment(f);
	}
		
	private class thishdr extends pakhandler {

		@Override
		protected void onSending(pakkage pak) {
			
		}

		@Override
		protected void onTimeout(pakkage pak) {
			
		}

		@Override
		protected void onRefused(pakkage pak) {
			
		}

		@Override
		protected void onProgress(pakkage pak, int progress, int total) {
			
		}

		@Override
		protected void onCompleted(pakkage pak) {
			// Packets with no response are ignored.
			JSONObject jo = pak.getResponse();
			if (jo!=null) {
				if (protocol.isActionEqual(jo, protocol.actions.RATE)) {
					if (protocol.isErrorCodeOk(pak)) {
						// Counts are applied only while a button is waiting, which ties the
						// response to a click on this bar.
						if (m_viewAwaitingOnLoadingFinished!=null) {
							JSONObject rate = (JSONObject) util.getShitFromJsonObj(jo, "rate", JSONObject.class, null);
							setRate(rate);
							if (m_hdrRateCompletedExt!=null)
								m_hdrRateCompletedExt.onCompleted(pak);
						}
					}
					else {
						// On failure the requested vote is rolled back. The icons stay as they
						// were because setRate is not called.
						m_rate = m_rateServer;
						util.showBannedDlgIfBanned(getContext(), pak);
					}
		
					// The waiting button is released on success and on failure alike.
					if (m_viewAwaitingOnLoadingFinished!=null) {
						m_viewAwaitingOnLoadingFinished.onLoadingFinished();
						m_viewAwaitingOnLoadingFinished = null;
					}
				}
				else if (protocol.isActionEqual(jo, protocol.actions.COMPLAIN)) {
					if (m_hdrComplainCompletedExt!=null)
						m_hdrComplainCompletedExt.onCompleted(pak);
				}
				else if (protocol.isActionEqual(jo, protocol.actions.SET_FAV) ||
						protocol.isActionEqual(jo, protocol.actions.SET_WISHED)) {
					if (protocol.isErrorCodeOk(pak)) {
						// "want" maps to wished and "favor" to favourite; each defaults to false
						// when missing.
						boolean wish =(Boolean) util.getShitFromJsonObj(jo, "want", Boolean.class, false);
						boolean fav = (Boolean) util.getShitFromJsonObj(jo, "favor", Boolean.class, false);
						if (m_parent!=null) {
							m_parent.setFav(fav);
							m_parent.setWished(wish);
						}
						// The list icon is refreshed from the parent flags just updated.
						updateListBut();
					}
				}
				else if (protocol.isActionEqual(pak, protocol.actions.PHOTO_REMOVE)) {
					if (m_listenerOnDelCompletedExt!=null)
						m_listenerOnDelCompletedExt.onCompleted(pak);
					resetAwaitingOnLoadingView();
				}
			}
		}

		@Override
		public void onJSONKeyFound(pakkage pak, String key, Object jsonObj,
				Object targetObj) {

		}

		@Override
		public void onJSONKeyNotFound(pakkage pak, String key, Object node) {

		}
		
	};
	
	public void setParent(fragmentShowcase parent) {
		m_parent = parent;
	}
	
	
	
	/**
	 * The active icon shows if the parent reports the item as favourite, wished or saved in lists.
	 * m_parent must be set when a list button exists.
	 */
	public void updateListBut() {
		if (m_butList!=null) {
			if (m_parent.isFav() || m_parent.isWished() || m_parent.isSavedInLists()) {
				setListViewFavStatus(viewStatusType.FAV);
			}
			else {
				setListViewFavStatus(viewStatusType.NORMAL);
			}
		}
			
	}
	
	enum viewStatusType {
		FAV,
		NORMAL
	}
	
	public void setListViewFavStatus(viewStatusType status) {
		if (m_butList!=null) {
			// The icon is the ImageView with id iv inside the list button; if it is absent,
			// nothing changes.
			ImageView iv = (ImageView) m_butList.findViewById(R.id.iv);
			if (iv!=null) {
				switch (status) {
				case FAV:
					iv.setImageResource(R.drawable.gdpanelbuttonsendactive2x);
					break;
				case NORMAL:
					iv.setImageResource(R.drawable.gdpanelbuttonsend2x);
					break;

				}
			}
		}
	}
	
}
