/*
 * When created, shows one text screen through InfoActivity.showText: the local address from the
 * shared XMPPAdapter, or the unknown string when it is null, and on a second line the connected or
 * disconnected string.
 */
package com.oblezo.android.pico.xmpp;

import android.os.Bundle;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.InfoActivity;
import com.oblezo.android.pico.R;

/**
 * The chat profile: the user's chat address and whether chat is connected.
 */
public class XMPPProfileActivity extends BasePicoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XMPPAdapter xmpp = XMPPAdapter.getInstance();
		String jid = xmpp.getLocalJid();
		InfoActivity.showText(this, getString(R.string.xmpp_profile_title), (jid == null ? getString(R.string.upc_unknown) : jid)
				+ "\n" + getString(xmpp.isConnected() ? R.string.xmpp_connected : R.string.xmpp_disconnected));
	}
}
