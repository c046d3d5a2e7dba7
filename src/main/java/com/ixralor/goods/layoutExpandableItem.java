/*
 * A compound view that shows a text block with a button and, on a click on either, toggles the
 * text between its full height and a fixed 60dp clip. The two- and one-argument constructors look
 * up both children and attach one shared click listener, which resizes the text and then flips
 * m_collapsed. setText writes into the text view, so it needs one of those constructors to have
 * run.
 */
package com.ixralor.goods;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class layoutExpandableItem extends complexView
{
	/**
	 * This constructor does not call init and ignores defStyle, so m_but and m_tv stay null and no
	 * click listener is attached.
	 */
	public layoutExpandableItem(Context context, AttributeSet as, int defStyle)
	{
		super(context, as);
	}
	public layoutExpandableItem(Context context, AttributeSet as)
	{
		super(context, as);
		init(context);
	}
	public layoutExpandableItem(Context context)
	{
		super(context, R.layout.expandabletv);
		init(context);
	}
	private void init(Context context)
	{
		// Assumes the layout contains R.id.button and R.id.text. If either lookup returns null,
		// the setOnClickListener calls below throw a NullPointerException.
		m_but = (Button)findViewById(R.id.button);
		m_tv = (TextView)findViewById(R.id.text);
		expandListener el = new expandListener();
		m_but.setOnClickListener(el);
		m_tv.setOnClickListener(el);
	}
	public void setText(String text) { m_tv.setText(text); }
	private void collapse()
	{
		m_tv.getHeight();
	}
	private void expand()
	{
	}
	private ValueAnimator slideAnimator(int start, int end)
	{
		ValueAnimator animator = ValueAnimator.ofInt(start, end);

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator)
			{
				int value = (Integer) valueAnimator.getAnimatedValue();

				ViewGroup.LayoutParams layoutParams = m_tv.getLayoutParams();
				layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				m_tv.setLayoutParams(layoutParams);
			}
		});
		return animator;
	}
	// Toggles the text between full height and a fixed collapsed height of 60dp
	private class expandListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			ViewGroup.LayoutParams textLayout = m_tv.getLayoutParams();
			// m_collapsed starts false, so the first click takes the else branch: the height
			// becomes 60dp, the button shows, and the flag turns true. The next click restores
			// WRAP_CONTENT and hides the button.
			if (m_collapsed)
			{
				textLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				m_but.setVisibility(View.INVISIBLE);
			} else
			{
				// applyDimension multiplies 60 by the display density, and the cast truncates the
				// result. For example, density 1.5 gives 90 pixels and density 2.0 gives 120.
				textLayout.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F, getResources().getDisplayMetrics());
				m_but.setVisibility(View.VISIBLE);
			}
			// The height change takes effect only once the modified params are set back on the
			// view.
			m_tv.setLayoutParams(textLayout);
			m_collapsed = !m_collapsed;
		}
	}
	private Button m_but;
	private TextView m_tv;
	private boolean m_collapsed = false;
}
