/*
 * Formats a list of region codes for a list view, one text row per region with the country's name
 * in the device's default language and its international dialing code. The items stay plain region
 * codes; all formatting happens in getView.
 */
package com.oblezo.android.pico.paltel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.List;
import java.util.Locale;

/**
 * Countries by region code, shown as their name and dialing code, e.g. "United Kingdom (+44)".
 */
public class PaltelCountryCodeListAdapter extends ArrayAdapter<String> {

	public PaltelCountryCodeListAdapter(Context context, List<String> regions) {
		super(context, android.R.layout.simple_list_item_1, regions);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, and it is a TextView because every row comes from the
		// same simple_list_item_1 layout given to the superclass.
		TextView row = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
		String region = getItem(position);
		// For "GB" in an English locale this gives "United Kingdom (+44)".
		row.setText(new Locale("", region).getDisplayCountry() + " (+"
				+ PhoneNumberUtil.getInstance().getCountryCodeForRegion(region) + ")");
		return row;
	}
}
