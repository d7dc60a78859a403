/*
 * Shows one chat with the partner from EXTRA_JID through an XMPPMessageListAdapter over that jid's
 * messages. Text goes out through XMPPAdapter, and images and locations go out through CSHandler
 * and CSUtils. The screen registers with the message list and CSHandler in onCreate and
 * unregisters in onDestroy, and their callbacks are posted with runOnUiThread before touching
 * views. A long click selects messages and shows the delete button, and audio plays through one
 * MediaPlayer held in a field.
 */
package com.oblezo.android.pico.xmpp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.engine.xmpp.messages.XMPPMessageList;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.CSHandler;
import com.oblezo.android.pico.contentsharing.CSManager;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.data.IPHolder;
import com.oblezo.android.pico.imoji.ImojiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One chat conversation: the message list over the conversation's messages, and sending text,
 * photos and the location. Opened with the chat partner's jid in EXTRA_JID.
 */
public class XMPPConversationActivity extends Activity implements XMPPMessageListAdapter.MessageLongClick,
		XMPPMessageList.MessageListListener, CSHandler.CSProgressesChangedListener {

	public static final String EXTRA_JID = "jid";
	private static final int PICK_IMAGE = 1;

	/** Set when downloaded content arrived: the next refresh reloads the photos. */
	public static boolean refreshPhotos;

	private String jid;
	private boolean isGroup;
	private XMPPMessageListAdapter adapter;
	private EditText input;
	private View deleteButton;
	private MediaPlayer player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startContentSharing();
		jid = getIntent().getStringExtra(EXTRA_JID);
		XMPPContact contact = XMPPContactsTable.getInstance().getContact(jid);
		// A jid that the contacts table doesn't know is treated as a one-to-one chat.
		isGroup = contact != null && contact.isGroup;
		setTitle(XMPPAdapter.getInstance().getNameFromJid(jid));
		setContentView(R.layout.xmpp_conversation);
		// The adapter gets the messages as they are now; later changes reach it through
		// onMessageListChanged, which sets fresh items.
		adapter = new XMPPMessageListAdapter(this, XMPPAdapter.getInstance().getMessageList().getMessages(jid), this);
		((ListView) findViewById(R.id.conversation_list)).setAdapter(adapter);
		input = (EditText) findViewById(R.id.conversation_input);
		deleteButton = findViewById(R.id.conversation_delete);
		findViewById(R.id.conversation_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendText();
			}
		});
		findViewById(R.id.conversation_attach).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
			}
		});
		findViewById(R.id.conversation_location).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendLocation();
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteSelected();
			}
		});
		XMPPAdapter.getInstance().getMessageList().addListener(this);
		CSHandler.registerProgressesChangedListener(this);
	}

	@Override
	protected void onDestroy() {
		XMPPAdapter.getInstance().getMessageList().removeListener(this);
		CSHandler.unregisterProgressesChangedListener(this);
		adapter.finish();
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}

	/** Content sharing starts with the server addresses and account of the settings. */
	private void startContentSharing() {
		List<IPHolder> addresses = new ArrayList<IPHolder>();
		// A port text that is not a number makes parseInt throw here, during onCreate.
		addresses.add(new IPHolder(getString(R.string.cs_primary_ip), Integer.parseInt(getString(R.string.cs_primary_port))));
		addresses.add(new IPHolder(getString(R.string.cs_secondary_ip), Integer.parseInt(getString(R.string.cs_secondary_port))));
		CSManager.getInstance().init(getString(R.string.cs_end_point), addresses, getString(R.string.cs_user_name),
				getString(R.string.cs_password));
	}

	private void sendText() {
		String text = input.getText().toString();
		if (text.trim().length() > 0) {
			XMPPAdapter.getInstance().sendMessage(jid, ImojiUtils.fixMessageToDB(text), isGroup, null);
			input.setText("");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, or a result without a uri, sends nothing.
		if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			sendImage(data.getData());
		}
	}

	private void sendImage(Uri picked) {
		Uri uri = CSUtils.copyUri(this, picked, ContentType.IMAGE);
		XMPPMessageList messageList = XMPPAdapter.getInstance().getMessageList();
		// The temporary outgoing message is added first because its record id is what the extra
		// info and the upload both refer to; the list is told of the new message only after the
		// upload has been started.
		long recordId = messageList.addOutgoingCSTmpMessage(jid, "", isGroup, uri, ContentType.IMAGE);
		CSUtils.setExtraInfo(this, ContentType.IMAGE, recordId, uri);
		CSHandler.getInstance().uploadContent(CSUtils.getRealPathFromURI(this, uri), jid, isGroup, "", recordId, ContentType.IMAGE);
		messageList.messageListChanged(jid, true);
	}

	private void sendLocation() {
		Location location = CSUtils.getLocation(this);
		// Without a known location nothing is sent.
		if (location != null) {
			Uri tmpUri = CSUtils.saveBitmap(this, BitmapFactory.decodeResource(getResources(), R.drawable.cs_location));
			CSUtils.sendLocation(this, tmpUri, location.getLatitude(), location.getLongitude(), jid);
		}
	}

	/** Deletes the selected messages, and the content of our own attachments on the server. */
	private void deleteSelected() {
		XMPPMessageList messageList = XMPPAdapter.getInstance().getMessageList();
		// Walks a copy of the selection, so the loop doesn't rely on the adapter's list staying
		// unchanged while messages are removed.
		for (XMPPMessage message : new ArrayList<XMPPMessage>(adapter.getSelectedMessages())) {
			// Only our own attachments that carry an access token are deleted on the server; every
			// selected message is removed locally.
			if (message.isAttached && message.isOutgoing && message.getContent().getAccessToken() != null) {
				CSHandler.getInstance().deleteContent(message.getContent().getContentId(), message.getContent().getAccessToken());
			}
			messageList.removeMessage(message);
		}
		adapter.clearSelectedMessages();
		deleteButton.setVisibility(View.GONE);
		messageList.messageListChanged(jid);
	}

	@Override
	public void onClick() {
		if (adapter.getSelectedMessages().isEmpty()) {
			adapter.clearSelectedMessages();
			deleteButton.setVisibility(View.GONE);
		} else {
			deleteButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onReClick() {
		deleteButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAudioClick(final XMPPMessage msg) {
		CSObject cs = XMPPAttachedMessageTable.getInstance().getMessages(msg.recordId);
		// A tap while any player exists stops it, even when another message was tapped. With no
		// player, an attachment without a local content uri is fetched through getThumbnail
		// instead of being played.
		if (player != null) {
			player.release();
			player = null;
			adapter.setPlayingAudioMessageId(-1, false);
		} else if (cs.getContentURI() == null) {
			CSHandler.getInstance().getThumbnail(msg.getContent(), msg.recordId, msg.conversationId);
		} else {
			player = MediaPlayer.create(this, cs.getContentURI());
			// MediaPlayer.create gives null when it can't prepare the uri; then nothing plays and
			// no message is marked as playing.
			if (player != null) {
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						// On completion the player field is still set, so this call takes the
						// first branch: it releases the player and clears the playing mark.
						onAudioClick(msg);
					}
				});
				player.start();
				adapter.setPlayingAudioMessageId(msg.recordId, true);
			}
		}
	}

	@Override
	public void onMessageListChanged(final String conversationId, boolean newMessage) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Changes to other conversations are ignored.
				if (conversationId.equals(jid)) {
					// refreshPhotos is static and shared by every open conversation screen; the
					// first screen to refresh its own conversation clears it.
					if (refreshPhotos) {
						refreshPhotos = false;
						adapter.getPhotoLoader().clear();
					}
					adapter.setListItems(XMPPAdapter.getInstance().getMessageList().getMessages(jid));
				}
			}
		});
	}

	@Override
	public void onChange(final Map<Integer, Integer> progresses) {
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.refreshProgressBars(progresses);
			}
		});
	}
}
