/*
 * Backs a single-choice list. Subclasses supply each row's text, and rows are built from the stock
 * one-line list item. The chosen position paints its row in a fixed colour. Callers set and read
 * that position, and setting it does not refresh the list here.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A list to choose one row from, each row the text of its item; the chosen row has the given
 * background colour.
 */
abstract class SelectionAdapter<T> extends BaseAdapter {

	private final Context context;
	protected final List<T> items;
	private final int selectedColor;
	/**
	 * -1 means no row is chosen, since no position in getView ever equals it.
	 */
	protected int selectedPosition = -1;

	SelectionAdapter(Context context, List<T> items, int selectedColorRes) {
		this.context = context;
		this.items = items;
		// The colour is resolved from resources once, at construction.
		this.selectedColor = context.getResources().getColor(selectedColorRes);
	}

	/** The text of an item's row. */
	protected abstract String getText(T item);

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Reused views are cast straight to TextView. This holds because every new row comes from
		// simple_list_item_1, whose root is a TextView.
		TextView row = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
		row.setText(getText(items.get(position)));
		// Both branches set the colour, because a recycled row may still carry the chosen colour
		// from its earlier position.
		row.setBackgroundColor(position == selectedPosition ? selectedColor : Color.TRANSPARENT);
		return row;
	}
}
