/*
 * A fragment for editing one shopping-list entry held as a JSON object: its name, count, comment
 * and category. onInitGui fills the fields from that object. When the entry has no name but has an
 * EAN, it asks the server for the product header, and EanHandler writes the result back into the
 * object. Categories come from ListProvider.getLGArray and are picked from a context menu on the
 * category label. The save button that onResume places in the action bar writes the edits into the
 * same object, hands it to ListProvider.putObject and leaves the screen.
 */
package com.ixralor.goods;

import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixralor.goods.listsprovider.ListProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fragmentBarLists_Change extends FragmentAttachable {
	private static final String BUNDLE_BLCHANGE_JSON = "BUNDLE_BLCHANGE_JSON";
	private static final String BUNDLE_BLCHANGE_TOAST = "BUNDLE_BLCHANGE_TOAST";

	/**
	 * The entry being edited. It is read for the initial field values and changed in place by
	 * EanHandler and save(). It lives across recreation through the bundle key
	 * BUNDLE_BLCHANGE_JSON.
	 */
	private JSONObject m_jsonObject = null;
	private EditText m_etValue = null;
	private TextView m_tvCategory = null;
	private EditText m_etComment = null;
	private JSONArray lgArray = null;

	/**
	 * The chosen category object. It is set when its key matches grpid during initContextMenuInfo,
	 * or by a menu pick. While it stays null, save() leaves grpid untouched.
	 */
	private JSONObject m_lg = null;

	private String grpid_name = null;
	/**
	 * m_contextArray and m_contextLgs grow together, so the same index gives a category's label
	 * and its JSON object.
	 */
	private List<String> m_contextArray = null;
	private List<JSONObject> m_contextLgs = null;
	private String grpid = null;

	private boolean m_toast = false;

	private EditText m_etName = null;
	/**
	 * The name that counts as unchanged. save() compares the edited text with it to detect a
	 * rename.
	 */
	private String previousName = null;

	/**
	 * The no-argument constructor leaves the entry null, so that path depends on onInitState
	 * restoring it from a bundle.
	 */
	public fragmentBarLists_Change(JSONObject o, boolean toast) {
		m_jsonObject = o;
		m_toast = toast;
	}

	public fragmentBarLists_Change() {
	}

	@Override
	protected View onInitGui(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.layout_bar_change, null);

		m_etName = (EditText) view.findViewById(R.id.tvName);
		String name = (String) util.getShitFromJsonObj(m_jsonObject, "obj/n", String.class, null);
		// With no "obj/n" the field is locked. If there is an "obj/ean", that code is shown as the
		// name and also becomes previousName until the server reply replaces both.
		if (name == null) {
			name = (String) util.getShitFromJsonObj(m_jsonObject, "obj/ean", String.class, null);
			if (name != null) {
				goodGet(name);
			}
			m_etName.setFocusable(false);
			m_etName.setEnabled(false);
		}
		m_etName.addTextChangedListener(new EtChangeWatcher(m_etName));
		previousName = name;

		String comment = (String) util.getShitFromJsonObj(m_jsonObject, "desc", String.class, null);
		String cnt = (String) util.getShitFromJsonObj(m_jsonObject, "cnt", String.class, null);
		grpid = (String) util.getShitFromJsonObj(m_jsonObject, "obj/grpid", String.class, null);
		// The watcher is attached before setText, so the initial text also passes through the
		// length check.
		m_etName.setText(name);
		m_etValue = (EditText) view.findViewById(R.id.etValue);
		m_etValue.setText(cnt);
		m_etValue.setFocusable(true);
		m_etValue.addTextChangedListener(new EtChangeWatcher(m_etValue));

		m_tvCategory = (TextView) view.findViewById(R.id.tvCategory);
		registerForContextMenu(m_tvCategory);

		m_tvCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				m_act.openContextMenu(m_tvCategory);
			}
		});


		String lg_name = (String) util.getShitFromJsonObj(m_jsonObject, "lg_name", String.class, null);
		// This must run after grpid is read above, because it matches category keys against grpid.
		// It also fills grpid_name, which is used just below.
		initContextMenuInfo();


		// A stored lg_name takes precedence over the name found through grpid.
		if (lg_name != null) {
			m_tvCategory.setText(lg_name);
		} else if (grpid_name != null) {
			m_tvCategory.setText(grpid_name);
		}

		m_etComment = (EditText) view.findViewById(R.id.etComment);
		m_etComment.setText(comment);
		m_etComment.addTextChangedListener(new EtChangeWatcher(m_etComment));
		return view;
	}

	private void goodGet(String ean) {
		protocol.getGoodHeader(ean, new EanHandler());
	}


	/**
	 * On a successful GOOD_GET reply whose header has a name, the handler shows and locks that
	 * name and sets it as previousName, so save() does not treat it as a rename. The entry's "obj"
	 * is then replaced by a new object with n, id from the gtoken, ptoken and type "g". That new
	 * object holds no grpid until save() adds one from m_lg.
	 */
	private class EanHandler extends controller.pakhandler {

		@Override
		protected void onCompleted(controller.pakkage pkg) {
			super.onCompleted(pkg);

			// isAdded() keeps a reply that arrives after the fragment is detached from touching
			// its views.
			if (isAdded() && protocol.isErrorCodeOk(pkg)) {
				if (protocol.actions.GOOD_GET.equals(pkg.getAction())) {
					JSONObject response = pkg.getResponse();
					if (response != null) {
						JSONObject header = (JSONObject) util.getShitFromJsonObj(response, "header", JSONObject.class, null);
						if (header != null) {
							String n_name = (String) util.getShitFromJsonObj(header, protocol.key.NAME.str, String.class, null);
							String n_gtoken = (String) util.getShitFromJsonObj(header, protocol.key.GTOKEN.str, String.class, null);
							JSONObject n_ptoken = (JSONObject) util.getShitFromJsonObj(header, protocol.key.PTOKEN.str, JSONObject.class, null);

							if (n_name != null) {
								m_etName.setText(n_name);
								previousName = n_name;
								m_etName.setFocusable(false);
								m_etName.setEnabled(false);
								JSONObject obj = new JSONObject();
								try {
									obj.put("n", n_name);
									obj.put("id", n_gtoken);
									obj.put(protocol.key.PTOKEN.str, n_ptoken);
									obj.put("t", "g");
									m_jsonObject.put("obj", obj);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Entries without lg_name are left out of the menu lists, but they can still match grpid and
	 * set m_lg.
	 */
	private void initContextMenuInfo() {
		lgArray = ListProvider.getLGArray();
		logger.test(String.valueOf(lgArray));
		if (lgArray != null) {
			m_contextArray = new ArrayList<String>();
			m_contextLgs = new ArrayList<JSONObject>();
			int len = lgArray.length();
			for (int i = 0; i < len; ++i) {
				JSONObject jo = lgArray.optJSONObject(i);
				String lg_name = (String) util.getShitFromJsonObj(jo, "lg_name", String.class, null);
				String key = (String) util.getShitFromJsonObj(jo, "key", String.class, null);

				if (key != null && key.equals(grpid)) {
					m_lg = jo;
					grpid_name = lg_name;
				}

				if (lg_name != null) {
					m_contextArray.add(lg_name);
					m_contextLgs.add(jo);
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// When getLGArray returned null, the lists were never built and the menu stays empty.
		int size = m_contextArray != null ? m_contextArray.size() : 0;
		for (int i = 0; i < size; i++) {
			menu.add(0, i, i, m_contextArray.get(i));
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the index i given in onCreateContextMenu, and it is used for both
		// m_contextArray and m_contextLgs.
		int position = item.getItemId();
		m_tvCategory.setText(m_contextArray.get(position));
		m_lg = m_contextLgs.get(position);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The save button is rebuilt on every resume and put in the action bar's right slot.
		TextView tv = new TextView(m_act);
		tv.setTextSize(15);
		tv.setText(R.string.flc_save);
		tv.setPadding(2, 2, 2, 2);
		tv.setTextColor(Color.WHITE);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String idl = (String) util.getShitFromJsonObj(m_jsonObject, "idl", String.class, null);
				// Without an idl the tap does nothing. If ListProvider no longer knows the list,
				// the user is told and the screen is closed without saving.
				if (idl != null) {
					if (ListProvider.isValidList(idl)) {
						save();
					} else {
						util.showToast_Custom(m_act, m_act.getString(R.string.shAllertListRemoved), R.string.icon_unhappy);
						m_act.onBackPressed();
					}
				}
			}
		});
		m_act.setABRightView(tv);
		m_act.setAppTitle(R.string.flc_title);

		// Simulate a tap on the value field so it gets focus
		m_etValue.postDelayed(new Runnable() {
			@Override
			public void run() {
				m_etValue.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
				m_etValue.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
			}
		}, 200);
	}


	@Override
	protected void onInitState(Bundle savedInstanceState) {
		// A restored JSON string replaces the entry. If parsing fails, the previous object is
		// kept.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(BUNDLE_BLCHANGE_JSON)) {
				try {
					m_jsonObject = new JSONObject(savedInstanceState.getString(BUNDLE_BLCHANGE_JSON));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (savedInstanceState.containsKey(BUNDLE_BLCHANGE_TOAST)) {
				m_toast = savedInstanceState.getBoolean(BUNDLE_BLCHANGE_TOAST);
			}
		}
	}

	@Override
	public void onSaveState(Bundle outState) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (m_jsonObject != null) {
			outState.putString(BUNDLE_BLCHANGE_JSON, m_jsonObject.toString());
		}
		outState.putBoolean(BUNDLE_BLCHANGE_TOAST, m_toast);
	}


	private boolean isEmpty(String string) {
		return string == null || string.length() <= 0;
	}

	/**
	 * An empty name stops the save with a toast. Otherwise all changes go into m_jsonObject, which
	 * is stored as a one-element array.
	 */
	private void save() {
		String name = m_etName.getText().toString();
		if (isEmpty(name)) {
			util.showToast(m_act, R.string.shEmptyNameAllertMessage, Toast.LENGTH_SHORT);
		} else {
			String value, comment;
			try {
				comment = m_etComment.getText().toString();
				value = m_etValue.getText().toString();

				// Empty text becomes null, and org.json's put with a null value removes the key. A
				// cleared comment or count therefore drops "desc" or "cnt".
				if (comment != null && comment.length() == 0) {
					comment = null;
				}

				if (value != null && value.length() == 0) {
					value = null;
				}

				m_jsonObject.put("desc", comment);
				m_jsonObject.put("cnt", value);
				m_jsonObject.put("u", ListProvider.getTimeStamp());

				m_jsonObject.put("modified", 1);
				// techcnt is derived from the same value that was just stored, even when that
				// value is null.
				m_jsonObject.put("techcnt", getTehCnt(value));

				JSONObject oboj = (JSONObject) util.getShitFromJsonObj(m_jsonObject, "obj", JSONObject.class, null);
				if (m_lg != null) {
					String lg_key = (String) util.getShitFromJsonObj(m_lg, "key", String.class, null);
					oboj.put("grpid", lg_key);
					m_jsonObject.put("grpid", lg_key);
				}

				// A renamed item becomes a plain text entry without a product token
				if (!name.equals(previousName)) {
					oboj.put("n", name);
					oboj.put("t", "s");
					// put with null removes "ptoken" from obj.
					oboj.put("ptoken", null);
				}


				m_jsonObject.put("obj", oboj);

				// ListProvider.putObject takes an array, so the single entry is wrapped in one.
				JSONArray array = new JSONArray();
				array.put(m_jsonObject);
				ListProvider.putObject(array);

				if (m_toast) {
					util.showToast_AddToLists(m_act, getString(R.string.flc_added));
				}
				m_act.onBackPressed();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The count times 1000, taken from util.parseDouble, which is called with 1.0 as its second
	 * argument. If it yields 2.5, the result is 2500.0.
	 */
	private double getTehCnt(String cnt) {
		double d = util.parseDouble(cnt, 1.0d);
		d = d * 1000d;
		return d;
	}

	private String findString(String subject, String pattern) {
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(subject);
		if (m.find()) {
			return (m.group());
		}
		return null;
	}

	static final int MAX_TEXT_LENGTH = 200;

	/**
	 * Caps an EditText at MAX_TEXT_LENGTH characters by resetting it to the last text of exactly
	 * that length.
	 */
	private class EtChangeWatcher implements TextWatcher {
		private EditText et = null;
		private String avaliableText = null;

		public EtChangeWatcher(EditText edit) {
			super();
			et = edit;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// For example, typing the 200th character saves that text. A 201st character resets
			// the field to the saved text and shows a toast. A paste that jumps straight past 200
			// keeps its first 200 characters instead. The setText call fires this method again
			// with exactly 200 characters, which refreshes avaliableText.
			if (s.length() == MAX_TEXT_LENGTH) {
				avaliableText = s.toString();
			} else if (s.length() > MAX_TEXT_LENGTH) {
				et.setText(avaliableText != null ? avaliableText : s.subSequence(0, MAX_TEXT_LENGTH).toString());
				util.showToast(getString(R.string.shAllertMaxTextSize) + " " + String.valueOf(MAX_TEXT_LENGTH) + " " + getString(R.string.shAllertMaxTextSize_end), Toast.LENGTH_SHORT);
			}
		}
	}


}
