/*
 * A three-way gender picker view that inflates its layout into itself and shows three labels in
 * the AWESOME icon font: a male icon on the left, a neutral icon in the center and a female icon
 * on the right. One shared click listener receives taps on all three containers and passes the
 * tapped view's id to changeState. changeState tints the chosen label with the action-bar colour,
 * turns the other two black and sets m_state to 1 (left), 0 (center) or -1 (right). No callback
 * reports a change, so owners read the choice with getPickerState.
 */
package com.ixralor.goods;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GenderView extends FrameLayout {
	

	private LayoutInflater inflater = null;
	private View root = null;
	
	private TextView tvLeft = null;
	private TextView tvCenter = null;
	private TextView tvRight = null;
	private LinearLayout lnLeft = null;
	private LinearLayout lnCenter = null;
	private LinearLayout lnRight = null;
	
	/**
	 * Selection code: 1 left, 0 center, -1 right. It starts at 0, and init selects the center
	 * again so the colours match.
	 */
	private int m_state = 0;
	
	private listener m_listener = new listener();
	

	public GenderView(Context context) {
		super(context);
		init();
	}

	public GenderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public GenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate adds the layout as children of this view and returns
		// this view itself, so the lookups below search the inflated children.
		root = inflater.inflate(R.layout.layout_gender_picker, this, true);
		
		tvLeft = (TextView) root.findViewById(R.id.tvLabel1);
		tvCenter = (TextView) root.findViewById(R.id.tvLabel2);
		tvRight = (TextView) root.findViewById(R.id.tvLabel3);
		
		tvLeft.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
		tvCenter.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
		tvRight.setTypeface(sharedStuff.getFont(sharedStuff.font.AWESOME));
		
		tvLeft.setText(R.string.icon_male);
		tvCenter.setText(R.string.icon_gender);
		tvRight.setText(R.string.icon_female);
		
		lnLeft = (LinearLayout) root.findViewById(R.id.lnLeft);
		lnCenter = (LinearLayout) root.findViewById(R.id.lnCenter);
		lnRight = (LinearLayout) root.findViewById(R.id.lnRight);
		
		lnLeft.setOnClickListener(m_listener);
		lnCenter.setOnClickListener(m_listener);
		lnRight.setOnClickListener(m_listener);
		
		setPickerState(0);
	}



	public int getPickerState() {
		return m_state;
	}

	/**
	 * Stores the value first, then highlights the matching container. Any value other than 0, -1
	 * or 1 is kept as given and leaves the label colours unchanged; for example, 2 makes
	 * getPickerState return 2.
	 */
	public void setPickerState(int m_state) {
		this.m_state = m_state;
		switch (m_state) {
			case 0:
				changeState(R.id.lnCenter);
				break;
			case -1:
				changeState(R.id.lnRight);
				break;
			case 1:
				changeState(R.id.lnLeft);
				break;
		}
	}



	/**
	 * Maps a container id to its highlight and state code. Ids other than the three containers do
	 * nothing, so the colours and m_state stay as they were.
	 */
	private void changeState(int id) {
		switch (id) {
			case R.id.lnCenter:{
				tvCenter.setTextColor(getResources().getColor(R.color.appActionBar));
				tvRight.setTextColor(Color.BLACK);
				tvLeft.setTextColor(Color.BLACK);
				m_state = 0;
				break;
			}
			case R.id.lnLeft:{
				tvLeft.setTextColor(getResources().getColor(R.color.appActionBar));
				tvRight.setTextColor(Color.BLACK);
				tvCenter.setTextColor(Color.BLACK);
				m_state = 1;
				break;
			}
			case R.id.lnRight:{
				tvRight.setTextColor(getResources().getColor(R.color.appActionBar));
				tvLeft.setTextColor(Color.BLACK);
				tvCenter.setTextColor(Color.BLACK);
				m_state = -1;
				break;
			}
		}
	}
	
	private class listener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			changeState(id);
		}
		
	}
}
