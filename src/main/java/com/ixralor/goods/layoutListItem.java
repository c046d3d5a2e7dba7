/*
 * A FrameLayout list row that fills its children by type and position. setValue and setValueToType
 * pass a value, a view class and an offset to setValueInternal, which asks util.getViewByClass for
 * the matching child and writes the value if its type fits. The int-layout constructor inflates
 * the given layout into this frame, while the AttributeSet constructor inflates nothing. A missing
 * child, or a value a TextView cannot take, is logged under TAG; an unusable value for an image
 * child is skipped silently.
 */
package com.ixralor.goods;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class layoutListItem extends FrameLayout
{
	private final String TAG = getClass().getSimpleName();
	public layoutListItem(Context context, AttributeSet as)
	{
		super(context, as);
	}

	public layoutListItem(Context context, int layoutId)
	{
		super(context);
		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated views as children of the frame, where the
		// lookup in setValueInternal finds them.
		vi.inflate(layoutId, this);
	}

		public void setValue(int resId, int offset)
	{
		// Resolves the string resource through the context, then follows the same path as the
		// String overload.
		setValue(getContext().getString(resId), offset);
	}
	
	public void setValue(Spanned str, int offset)
	{
		// Text values always target TextView children, and offset selects among them.
		setValueInternal(str, TextView.class, offset);
	}
	
	public void setValue(String str, int offset)
	{
		setValueInternal(str, TextView.class, offset);
	}
	
	public void setValueToType(Bitmap bitmap, Class viewType, int offset)
	{
		setValueInternal(bitmap, viewType, offset);
	}
	
	protected void setValueInternal(Object value, Class viewType, int offset)
	{
		// util.getViewByClass decides how offset counts matching children; a null result ends in
		// the error log in the final else.
		View child = util.getViewByClass(this, viewType, offset);
		if (child != null)
		{
			// isInstance also matches subclasses, so a Button or another TextView subclass takes
			// this branch.
			if (TextView.class.isInstance(child))
			{
				TextView childAsTextView = (TextView) child;
				if (value instanceof String)
					childAsTextView.setText((String) value);
				else if (value instanceof Spanned)
					childAsTextView.setText((Spanned) value);
				else Log.e(TAG, String.format("Error: cannot set value for child: offset=%d, value=%s (could not determine value type)", offset, value));
			} else if (ImageView.class.isInstance(child))
			{
				ImageView childAsImageView = (ImageView) child;
				if (value instanceof Bitmap)
					childAsImageView.setImageBitmap((Bitmap) value);
			}
			else if (ImageButton.class.isInstance(child))
			{
				ImageButton childAsImageButton = (ImageButton) child;
				if (value instanceof Bitmap)
					childAsImageButton.setImageBitmap((Bitmap) value);
			}
		} else
			Log.e(TAG, String.format("Error: cannot set value for child: offset=%d, value=%s", offset, value));
	}
	
}
