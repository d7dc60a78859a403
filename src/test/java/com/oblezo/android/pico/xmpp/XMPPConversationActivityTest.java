/*
 * Drives the conversation screen under Robolectric against a content-sharing server on a free
 * local port. It checks that photos, audio notes and locations pass through the content-sharing
 * manager, the attached-message table and the XMPP adapter's sent list, and that list rows show
 * links, delivery icons, thumbnails and durations. setUp empties the shared adapter and registers
 * the contact; each test then seeds messages or calls open(), which starts the activity for the
 * JID and points the manager at the server. Background uploads and downloads are awaited with
 * waitFor, which polls a condition while draining the main looper.
 */
package com.oblezo.android.pico.xmpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.ContentSharingMessage.ContentSharingMessageDetails;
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
import com.oblezo.android.pico.contentsharing.CSThumbnailHolder;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.contentsharing.MediaStoreProvider;
import com.oblezo.android.pico.data.IPHolder;
import com.oblezo.stubs.contentsharing.ContentSharingServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp-xhdpi")
public class XMPPConversationActivityTest {

    /**
     * Used both as the conversation's intent extra and as thread and sender of every seeded
     * message, so all seeded rows land in this one conversation.
     */
    private static final String JID = "bob@pico";
    /**
     * Rebuilt in setUp on a port the OS picks, serving files from the test resources directory;
     * tearDown stops it, and the upload-failure test also stops it early.
     */
    private ContentSharingServer server;
    /**
     * Stays null in a test that never calls open(), which is why tearDown checks it before
     * destroying.
     */
    private ActivityController<XMPPConversationActivity> controller;
    private XMPPConversationActivity activity;
    /**
     * The adapter singleton's message list; tests seed it directly and read back what the activity
     * stored or removed.
     */
    private final XMPPMessageList messages = XMPPAdapter.getInstance().getMessageList();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server choose a free port, which open() reads back through getPort() for
        // the manager's address list.
        server = new ContentSharingServer(0, new File("src/test/resources/contentsharing"), 0);
        // Registers MediaStoreProvider under the "media" authority so media content URIs the
        // activity resolves reach it inside the test process.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Clears the singleton adapter so messages and sent lists from an earlier test do not show
        // up in this one.
        XMPPAdapter.getInstance().clear();
        XMPPContactsTable.getInstance().addContact(new XMPPContact(JID, "Bob", false));
    }

    @After
    public void tearDown() {
        // Skips destroy for tests that fail or finish before open() runs.
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
    }

    private void open() {
        // setup() runs the activity through create, start and resume, so its views exist when the
        // test looks them up.
        controller = Robolectric.buildActivity(XMPPConversationActivity.class, new Intent().putExtra(XMPPConversationActivity.EXTRA_JID, JID)).setup();
        activity = controller.get();
        // the settings' server address is pointed at the stand-in's port
        CSManager.getInstance().init("contentsharing", Arrays.asList(new IPHolder("127.0.0.1", server.getPort())), "alice", "secret");
    }

    /**
     * Polls every 20 ms for up to 10 seconds, running queued main-looper tasks between checks so
     * posted UI updates take effect; a timeout fails through assertTrue. The last idle() flushes
     * work posted just as the condition turned true, so callers may inspect views right away.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the looper first so the list has laid out pending changes. getChildAt indexes only
     * visible children, so the first visible position is subtracted; for example position 2 with
     * position 0 first visible is child 2.
     */
    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.conversation_list);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Encodes a solid-colour bitmap of the given size as PNG through a temp file and returns the
     * bytes, so uploads can be compared byte for byte and stored sizes checked against width and
     * height.
     */
    private static byte[] png(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 80, 40));
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Files.readAllBytes(file.toPath());
    }

    /** Picks a photo as the user would and waits for the XMPP client to be handed its message. */
    private XMPPMessage sendPhoto(byte[] photo) throws Exception {
        // Written to a real file because the picker result carries only a file URI.
        File picked = File.createTempFile("picked", ".png");
        Files.write(picked.toPath(), photo);
        activity.findViewById(R.id.conversation_attach).performClick();
        // The attach button starts an activity for a result; its intent is taken and answered with
        // RESULT_OK and the file URI, as a picker would.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The failure test shows nothing reaches the sent list when the upload cannot finish, so
        // this wait covers the upload; get(0) is then the first message sent in the test.
        waitFor(() -> !XMPPAdapter.getInstance().getSentMessages().isEmpty());
        return XMPPAdapter.getInstance().getSentMessages().get(0);
    }

    @Test
    public void uploadsAnImageToTheChat() throws Exception {
        open();
        // A 200 by 100 image, so the table's info must read 200@100, width before height.
        byte[] photo = png(200, 100);
        XMPPMessage sent = sendPhoto(photo);

        ContentSharingMessageDetails details = sent.getContent();
        String token = details.getAccessToken();
        // The token from the sent message must fetch back exactly the picked bytes from the
        // server.
        assertArrayEquals(photo, server.getStored(token));
        assertEquals("IMAGE", server.getField(token, "type"));
        assertEquals(ContentType.IMAGE, details.getDescription());
        assertTrue(details.getContentId().startsWith("AC-"));
        // The attached-message table is keyed by the message's recordId and keeps the token and
        // the image size.
        CSObject row = XMPPAttachedMessageTable.getInstance().getMessages(sent.recordId);
        assertEquals(token, row.accessToken);
        assertEquals("200@100", row.info);
    }

    /**
     * Acts as a peer's upload: stores the content on the server through the manager, using a fresh
     * temp directory so the file keeps exactly the given name, then adds an incoming message
     * carrying the filled details.
     */
    private XMPPMessage receive(String file, byte[] content, ContentType type) throws Exception {
        File upload = new File(Files.createTempDirectory("peer").toFile(), file);
        Files.write(upload.toPath(), content);
        ContentSharingMessageDetails details = new ContentSharingMessageDetails();
        CSManager.getInstance().uploadContent(upload.getPath(), null, type.getCSType(), null, details, null);
        // Set after uploadContent so the details end up with the given type whatever the upload
        // call stored there.
        details.setDescription(type);
        return messages.addMessage(JID, JID, "Bob", "", false, false, details);
    }

    @Test
    public void receivesAnImageAndAnAudioNote() throws Exception {
        // Every audio source reports 65000 ms, which is 65 seconds and must show in the row as
        // 01:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // One-element array so the lambda can write to it; it keeps the highest progress any
        // transfer reported.
        final int[] audioProgress = { 0 };
        CSHandler.CSProgressesChangedListener progress = progresses -> {
            for (Integer value : progresses.values()) {
                audioProgress[0] = Math.max(audioProgress[0], value);
            }
        };
        // Registered before open() so it sees every progress update from the downloads the taps
        // start later.
        CSHandler.registerProgressesChangedListener(progress);
        open();
        final XMPPMessage image = receive("photo.png", png(300, 150), ContentType.IMAGE);
        final XMPPMessage audio = receive("note.mp3", new byte[5000], ContentType.AUDIO);
        // Messages added after the activity opened need this change notice before the list shows
        // them; idle() runs the refresh it posts.
        messages.messageListChanged(JID);
        shadowOf(Looper.getMainLooper()).idle();

        // rows: the "today" header, the image, the audio note; a tap fetches the content
        row(1).performClick();
        final XMPPAttachedMessageTable table = XMPPAttachedMessageTable.getInstance();
        // The image counts as fetched once both a thumbnail and a content URI are stored for its
        // record.
        waitFor(() -> table.getThumbnail(image.recordId) != null && table.getMessages(image.recordId).getContentURI() != null);
        assertEquals("300@150", table.getMessages(image.recordId).info);
        // The row's background becomes a bitmap of the full 300-pixel width only after the fetched
        // image is bound to it.
        waitFor(() -> row(1).findViewById(R.id.attached_image_incoming).getBackground() instanceof BitmapDrawable
                && ((BitmapDrawable) row(1).findViewById(R.id.attached_image_incoming).getBackground()).getBitmap().getWidth() == 300);

        row(2).performClick();
        // The duration info is stored once the audio note is fetched, so a non-null value marks
        // the download as done.
        waitFor(() -> table.getMessages(audio.recordId).info != null);
        // Checked only after the download ends, since audioProgress keeps the largest value any
        // update carried.
        assertEquals(100, audioProgress[0]);
        // The content URI is resolved to a file path, and the file must hold all 5000 bytes that
        // were uploaded.
        assertEquals(5000, new File(CSUtils.getRealPathFromURI(activity, table.getMessages(audio.recordId).getContentURI())).length());
        assertEquals("01:05", ((TextView) row(2).findViewById(R.id.audio_duration_incoming)).getText().toString());
        CSHandler.unregisterProgressesChangedListener(progress);
    }

    @Test
    public void deletesSharedContentAndSendsTheLocation() throws Exception {
        open();
        // The photo's token is kept so the test can confirm deletion removed it from the server.
        XMPPMessage sent = sendPhoto(png(40, 40));
        String token = sent.getContent().getAccessToken();
        shadowOf(Looper.getMainLooper()).idle();
        // A long press selects the row, which shows the delete action clicked next.
        row(1).performLongClick();
        activity.findViewById(R.id.conversation_delete).performClick();
        // Deletion reaches the server asynchronously; afterwards a fetch by the same token returns
        // 404 and the conversation holds no messages.
        waitFor(() -> server.getStored(token) == null);
        assertEquals(404, CSManager.getInstance().getContent(token, sent.getContent().getContentId(), null, null, new CSThumbnailHolder()));
        assertTrue(messages.getMessages(JID).isEmpty());

        // A network fix at 32.5, 34.75 is simulated; the location button must send these
        // coordinates unchanged.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(32.5);
        here.setLongitude(34.75);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        activity.findViewById(R.id.conversation_location).performClick();
        // The location message is the second sent, after the photo.
        waitFor(() -> XMPPAdapter.getInstance().getSentMessages().size() == 2);
        ContentSharingMessageDetails location = XMPPAdapter.getInstance().getSentMessages().get(1).getContent();
        assertEquals(ContentType.LOCATION, location.getDescription());
        // A delta of 0 requires exact equality of both coordinates.
        assertArrayEquals(new double[] { 32.5, 34.75 }, location.getLocation(), 0);
        assertEquals("LOCATION", server.getField(location.getAccessToken(), "type"));
        assertEquals("20@20@32.5@34.75", XMPPAttachedMessageTable.getInstance().getMessages(location.recordId).info);
    }

    @Test
    public void aRowThatShowedAnAudioNoteShowsTheNextMessageAndItsSecureLink() {
        // An audio note without uploaded content, followed by two text messages, the last holding
        // a URL.
        ContentSharingMessageDetails note = new ContentSharingMessageDetails();
        note.setDescription(ContentType.AUDIO);
        messages.addMessage(JID, JID, "Bob", "", false, false, note);
        messages.addMessage(JID, JID, "Bob", "hello", false, false, null);
        messages.addMessage(JID, JID, "Bob", "see https://example.com/a", false, false, null);
        open();
        // rows: the header, the audio note, then a run of two; the list hands the audio row back
        ListView list = (ListView) activity.findViewById(R.id.conversation_list);
        // The view built for position 1, the audio note, is passed as convertView for position 3,
        // so whatever the audio binding changed on the row, such as the text view's visibility,
        // must be reset.
        View row = list.getAdapter().getView(3, list.getAdapter().getView(1, null, list), list);
        TextView body = (TextView) row.findViewById(R.id.conversation_row_message_tv);
        assertEquals(View.VISIBLE, body.getVisibility());
        Spanned text = (Spanned) body.getText();
        // Exactly one clickable span, covering the URL in the last message.
        assertEquals(1, text.getSpans(0, text.length(), ClickableSpan.class).length);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsTheConversationList() throws Exception {
        // An incoming text with a web address and a phone number, both expected to become
        // clickable spans.
        XMPPMessage text = messages.addMessage(JID, JID, "Bob", "see www.example.com or call 0541234567", false, false, null);
        // Four outgoing messages, one per delivery state 0 to 3, matched below to the icon at the
        // same index.
        for (int state = 0; state <= 3; state++) {
            messages.addMessage(JID, JID, null, "state " + state, true, false, null).isRecived = state;
        }
        ContentSharingMessageDetails photo = new ContentSharingMessageDetails();
        photo.setDescription(ContentType.IMAGE);
        XMPPMessage image = messages.addMessage(JID, JID, "Bob", "", false, false, photo);
        // A stored 96 by 48 thumbnail lets the image row show a bitmap without any download.
        XMPPAttachedMessageTable.getInstance().setThumbnail(image.recordId, png(96, 48));
        ContentSharingMessageDetails note = new ContentSharingMessageDetails();
        note.setDescription(ContentType.AUDIO);
        XMPPMessage audio = messages.addMessage(JID, JID, "Bob", "", false, false, note);
        // 65000 stored as extra info is the duration that the audio row formats as 01:05.
        XMPPAttachedMessageTable.getInstance().setExtrainfo(audio.recordId, "65000");
        // Opened after seeding, so the rows are: header 0, text 1, states 2 to 5, image 6, audio
        // 7; the message typed next becomes row 8.
        open();
        ((EditText) activity.findViewById(R.id.conversation_input)).setText("hi :-) www.example.com ;-)");
        activity.findViewById(R.id.conversation_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Today", ((TextView) row(0).findViewById(R.id.notifing_text)).getText().toString());
        Spanned body = (Spanned) ((TextView) row(1).findViewById(R.id.conversation_row_message_tv)).getText();
        ClickableSpan[] links = body.getSpans(0, body.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        assertEquals("www.example.com", body.subSequence(body.getSpanStart(links[0]), body.getSpanEnd(links[0])).toString());
        assertEquals("0541234567", body.subSequence(body.getSpanStart(links[1]), body.getSpanEnd(links[1])).toString());
        // Indexed by delivery state, so state 0 expects the failed icon and state 3 the received
        // icon.
        int[] icons = { R.drawable.ic_sending_failed, R.drawable.ic_sent_message, R.drawable.ic_sent_seen_message, R.drawable.ic_received_message };
        for (int state = 0; state <= 3; state++) {
            ImageView icon = (ImageView) row(2 + state).findViewById(R.id.recived_icon);
            assertEquals(icons[state], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertTrue(row(6).findViewById(R.id.attached_image_incoming).getBackground() instanceof BitmapDrawable);
        assertEquals("01:05", ((TextView) row(7).findViewById(R.id.audio_duration_incoming)).getText().toString());
        // The body sent over XMPP has each emoticon replaced by marker text, while the outgoing
        // row shows placeholder names carrying two image spans and still links the address.
        assertEquals("hi PRE_IMOHISMILEPOST_IMOHI www.example.com PRE_IMOHIWINKPOST_IMOHI", XMPPAdapter.getInstance().getSentMessages().get(0).body);
        Spanned smile = (Spanned) ((TextView) row(8).findViewById(R.id.conversation_row_message_tv_outgoing)).getText();
        assertEquals("hi SMILE www.example.com WINK", smile.toString());
        assertEquals(2, smile.getSpans(0, smile.length(), ImageSpan.class).length);
        ClickableSpan[] link = smile.getSpans(0, smile.length(), ClickableSpan.class);
        assertEquals("www.example.com", smile.subSequence(smile.getSpanStart(link[0]), smile.getSpanEnd(link[0])).toString());

        // No background before selection; the long press highlights the frame, puts only the text
        // message in the adapter's selection and reveals the delete action.
        assertNull(row(1).findViewById(R.id.layout_frame).getBackground());
        row(1).performLongClick();
        assertEquals(Color.parseColor("#FFB3D4FC"), ((ColorDrawable) row(1).findViewById(R.id.layout_frame).getBackground()).getColor());
        assertEquals(Arrays.asList(text), ((XMPPMessageListAdapter) ((ListView) activity.findViewById(R.id.conversation_list)).getAdapter()).getSelectedMessages());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.conversation_delete).getVisibility());

        // Draws the whole window into a bitmap and writes it to target/conversation.png; NATIVE
        // graphics mode makes the drawing produce real pixels.
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/conversation.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void aPhotoThatCannotBeUploadedShowsAsNotSent() throws Exception {
        open();
        // Stopped after open(), so the manager is already configured but the upload cannot reach
        // the server.
        server.stop();
        File picked = File.createTempFile("picked", ".png");
        Files.write(picked.toPath(), png(40, 40));
        activity.findViewById(R.id.conversation_attach).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Delivery state 0 is the failed state, shown with the failed-sending icon; the message
        // never reaches the adapter's sent list.
        waitFor(() -> messages.getMessages(JID).get(0).isRecived == 0);
        ImageView icon = (ImageView) row(1).findViewById(R.id.recived_icon);
        assertEquals(R.drawable.ic_sending_failed, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(XMPPAdapter.getInstance().getSentMessages().isEmpty());
    }
}
