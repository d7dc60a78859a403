package com.oblezo.android.pico.listadapter;

import android.content.Context;

import com.ixlator.android.cmmsclient.data.DomainListObject;

import java.util.ArrayList;

/**
 * The providers (domains) to choose from; the chosen row has the given background colour.
 */
public class SBBDomainSelectionAdapter extends SelectionAdapter<DomainListObject> {

	public SBBDomainSelectionAdapter(Context context, ArrayList<DomainListObject> domains, int selectedColorRes) {
		super(context, domains, selectedColorRes);
	}

	@Override
	protected String getText(DomainListObject domain) {
		// The row shows the domain's name. No row is chosen at the start.
		return domain.getDomainName();
	}
}
