/*
 * Shows a password change form for a given login and sends the new password through a pakhandler
 * supplied by the caller. onInitGui inflates the form and shows the login. The save button runs
 * savePassword, which checks both fields and, if they pass, calls protocol.changePassword and
 * leaves the screen. After recreation, onInitState restores the login from the bundle and gets the
 * handler again from the fragmentProfileEdit found by its class-name tag.
 */
package com.ixralor.goods;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixralor.goods.controller.pakhandler;

public class fragmentPassChange extends FragmentAttachable implements View.OnClickListener {
	private final String BUNDLE_PASS_MAIL = "BUNDLE_PASS_MAIL";
	
	private View m_root = null;

	private String m_email = null;
	private TextView m_vMail = null;
	private EditText m_pass1 = null;
	private EditText m_pass2 = null;
	
	private TextView m_buttonSave = null;
	
	/**
	 * Handler passed to changePassword; it is not stored in the bundle, so it is fetched again
	 * from fragmentProfileEdit on recreation.
	 */
	private pakhandler m_hdr = null;
	
	 
	@Override
	public void onSaveState(Bundle toSave) {
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		// Stores the login so onInitState can restore it and look up the handler.
		outState.putString(BUNDLE_PASS_MAIL, m_email);		
	}

	@Override
	public void onResume() {
		m_act.setAppTitle(R.string.titlePassword);
		super.onResume();
	}

	public fragmentPassChange(){
	}	

	public fragmentPassChange(String login, pakhandler hdr){
		super();
		m_email = login;
		m_hdr = hdr;
	}

	@Override
	protected void onInitState(Bundle fromSave) {
		if( fromSave != null ) {
			if( fromSave.containsKey(BUNDLE_PASS_MAIL)) {
				m_email = fromSave.getString(BUNDLE_PASS_MAIL);
				// The handler is looked up only when the login key is present; if no
				// fragmentProfileEdit is found under that tag, m_hdr stays null.
				Fragment f = m_act.getSupportFragmentManager().findFragmentByTag(fragmentProfileEdit.class.getSimpleName());
				if( f != null ) {
					if( f instanceof fragmentProfileEdit ) {
						m_hdr = ((fragmentProfileEdit)f).getHDR();
					}
				}				
			}
		}
	}
	
	@Override
	protected View onInitGui(LayoutInflater phLayoutInflater) {
		m_root = phLayoutInflater.inflate(R.layout.layout_pass_change, null);		
		m_vMail = (TextView)m_root.findViewById(R.id.tvMail);		
		m_pass1 = (EditText)m_root.findViewById(R.id.etPass1);
		m_pass2 = (EditText)m_root.findViewById(R.id.etPass2);
		m_vMail.setText(m_email);
		m_buttonSave = (TextView)m_root.findViewById(R.id.tvButtonChange);
		m_buttonSave.setOnClickListener(this);
		return m_root;
	}
	
	@Override
	public void onClick(View v) {
		if( v.getId() == R.id.tvButtonChange ) {
			savePassword();
		}
	}
	
	private void savePassword() {
		boolean allOK = true;
		String pass1 = m_pass1.getText().toString();
		String pass2 = m_pass2.getText().toString();
		
		if( !(pass1 != null && pass2 != null )) {
			allOK = false;
			Toast.makeText(m_act, getString(R.string.shEmptyAllertMessageShort), Toast.LENGTH_LONG).show();
		}
		
		if( allOK ) {
			// Both entries need at least 7 characters; for example, "abcdef" (6) is rejected with
			// the short-message toast before the equality check runs.
			if( pass1.length() < 7 || pass2.length() < 7) {
				allOK = false;
				Toast.makeText(m_act, getString(R.string.shEmptyAllertMessageShort), Toast.LENGTH_LONG).show();
			}
		}			

		if( allOK ) {
			if( !pass1.equals(pass2)) {
				allOK = false;
				Toast.makeText(m_act, getString(R.string.shEmptyAllertMessageNotEq), Toast.LENGTH_LONG).show();
			}
		}		
		
		// The request is sent and the screen is closed at once, without waiting for the response.
		if( allOK ) {
			protocol.changePassword(m_hdr, m_email, pass1);
			m_act.onBackPressed();
		}
	}
}
