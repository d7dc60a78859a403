/*
 * Lists the domain's languages with the current one marked. A tap stores the chosen language code,
 * asks LanguageManager to update the language, and closes the screen.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.language.LanguageManager;
import com.oblezo.android.pico.language.LanguageManager.DomainLanguage;
import com.oblezo.android.pico.listadapter.ChooseLanguageAdapter;
import com.oblezo.android.pico.preferences.Prefs2;

import java.util.List;

/**
 * Chooses the language of the texts among the domain's languages; the texts of the chosen one are
 * then fetched from the server.
 */
public class ChooseLanguageActivity extends BasePicoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_list);
		((TextView) findViewById(R.id.screen_title)).setText(R.string.settings_choose_language);
		// The list is final so the click listener reads the same list the adapter shows; a tapped
		// position indexes straight into it.
		final List<DomainLanguage> languages = LanguageManager.getInstance().getDomainLanguages();
		ListView list = (ListView) findViewById(R.id.screen_list);
		list.setAdapter(new ChooseLanguageAdapter(this, languages, LanguageManager.getInstance().getCurrentLanguageID(),
				R.color.language_selection_screen_selection_row_color, true));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The choice is stored before updateLanguage is called, so it is already saved
				// when that update runs.
				Prefs2.setString(Prefs2.PF.USER_CHOSEN_LANGUAGE, languages.get(position).languageCode);
				LanguageManager.getInstance().updateLanguage();
				finish();
			}
		});
	}
}
