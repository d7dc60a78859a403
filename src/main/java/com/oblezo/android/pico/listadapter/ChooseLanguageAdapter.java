package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblezo.android.pico.language.LanguageManager.DomainLanguage;

import java.util.List;

/**
 * The languages to choose from, by their display names; the chosen row has the given background
 * colour.
 */
public class ChooseLanguageAdapter extends BaseAdapter {

	private final Context context;
	private final List<DomainLanguage> languages;
	private final int selectedColor;
	private int selectedPosition = -1;

	/**
	 * @param selectCurrent start with the row of currentLanguageId chosen
	 */
	public ChooseLanguageAdapter(Context context, List<DomainLanguage> languages, String currentLanguageId,
			int selectedColorRes, boolean selectCurrent) {
		this.context = context;
		this.languages = languages;
		this.selectedColor = context.getResources().getColor(selectedColorRes);
		if (selectCurrent) {
			for (int i = 0; i < languages.size(); i++) {
				if (languages.get(i).languageCode.equals(currentLanguageId))
					selectedPosition = i;
			}
		}
	}

	public int getCount() {
		return languages.size();
	}

	public Object getItem(int position) {
		return languages.get(position);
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
		row.setText(languages.get(position).languageDisplayName);
		row.setBackgroundColor(position == selectedPosition ? selectedColor : Color.TRANSPARENT);
		return row;
	}
}
