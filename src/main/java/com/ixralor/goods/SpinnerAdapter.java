/*
 * Spinner adapter over a fixed string array. It draws the closed spinner with R.layout.spinner and
 * each open-list row with R.layout.spinner_drop_down, and both put the string at the row's
 * position into tvItem.
 */
package com.ixralor.goods;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SpinnerAdapter extends ArrayAdapter<String> {
	private final Context context;
	/**
	 * The same array passed to super, and position indexes straight into it, so it must cover
	 * every position the adapter reports.
	 */
	String[] content;

	public SpinnerAdapter(Context context, String[] values) {
		super(context, R.layout.spinner, values);
		this.context = context;
		this.content = values;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomViewDropDown(position, convertView, parent);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	/**
	 * Inflates a new row on each call, using parent only for layout params, then sets the text at
	 * position.
	 */
	public View getCustomView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.spinner, parent, false);

		final TextView textView = (TextView) rowView.findViewById(R.id.tvItem);
		textView.setText(content[position]);
		return rowView;
	}
	
	public View getCustomViewDropDown(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.spinner_drop_down, parent, false);

		final TextView textView = (TextView) rowView.findViewById(R.id.tvItem);
		textView.setText(content[position]);
		return rowView;
	}
}
