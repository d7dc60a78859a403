package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.DomainListObject;

import java.util.ArrayList;

/**
 * The providers (domains) to choose from; the chosen row has the given background colour.
 */
public class SBBDomainSelectionAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<DomainListObject> domains;
	private final int selectedColor;
	private int selectedPosition = -1;

	public SBBDomainSelectionAdapter(Context context, ArrayList<DomainListObject> domains, int selectedColorRes) {
		this.context = context;
		this.domains = domains;
		this.selectedColor = context.getResources().getColor(selectedColorRes);
	}

	public int getCount() {
		return domains.size();
	}

	public Object getItem(int position) {
		return domains.get(position);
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
		TextView row = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
		row.setText(domains.get(position).getDomainName());
		row.setBackgroundColor(position == selectedPosition ? selectedColor : Color.TRANSPARENT);
		return row;
	}
}
