package com.oblezo.android.pico.listadapter;

import android.content.Context;

import com.oblezo.android.pico.language.LanguageManager.DomainLanguage;

import java.util.List;

/**
 * The languages to choose from, by their display names; the chosen row has the given background
 * colour.
 */
public class ChooseLanguageAdapter extends SelectionAdapter<DomainLanguage> {

	/**
	 * @param selectCurrent start with the row of currentLanguageId chosen
	 */
	public ChooseLanguageAdapter(Context context, List<DomainLanguage> languages, String currentLanguageId,
			int selectedColorRes, boolean selectCurrent) {
		super(context, languages, selectedColorRes);
		if (selectCurrent) {
			// There is no break, so with repeated codes the last match is chosen. With no match,
			// nothing is chosen (-1).
			for (int i = 0; i < languages.size(); i++) {
				if (languages.get(i).languageCode.equals(currentLanguageId))
					selectedPosition = i;
			}
		}
	}

	@Override
	protected String getText(DomainLanguage language) {
		return language.languageDisplayName;
	}
}
