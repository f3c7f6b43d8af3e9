/*
 * Shows a list of supported languages as text rows. Each language is turned into its name before
 * the ListTextAdapter base stores the list, and the rows keep the order of the given list.
 */
package com.weldevan.tickalook.adapter;

import android.app.Activity;

import com.weldevan.tickalook.data.AppSession.SupportedLanguage;

import java.util.ArrayList;
import java.util.List;

/**
 * ListTextAdapter of language names.
 */
public class LanguageListAdapter extends ListTextAdapter {

	public LanguageListAdapter(Activity ctx, List<SupportedLanguage> languages, int itemHeight) {
		super(ctx, names(languages), itemHeight);
	}

	/**
	 * Row i holds the name of languages.get(i), because the names are added in iteration order.
	 */
	private static List<String> names(List<SupportedLanguage> languages) {
		List<String> names = new ArrayList<String>();
		for (SupportedLanguage language : languages) {
			names.add(language.getName());
		}
		return names;
	}
}
