/*
 * Tests CSManager, the content-sharing client, against a local ContentSharingServer, and also
 * checks progress reporting in CSHandler, audio length in CSUtils and stop in CSPhotoLoader. Each
 * manager test calls init with a list of addresses, a user and a password, then checks the status
 * each call returns. The expected statuses are 200 on success, 401 for bad credentials, 404 for an
 * unknown token, and 0 where a transfer does not complete (a dead address, a target that cannot be
 * written). setUp clears CSManager's static instance so every test starts from a fresh singleton.
 * upload() is the shared way to get a token for the other calls.
 */
package com.oblezo.android.pico.contentsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.oblezo.android.engine.xmpp.ContentSharingMessage.ContentSharingMessageDetails;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.IPHolder;
import com.oblezo.stubs.contentsharing.ContentSharingServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CSManagerTest {

    private ContentSharingServer server;
    private CSManager manager;
    private IPHolder live;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port; live then carries that port.
        server = new ContentSharingServer(0, new File("src/test/resources/contentsharing"), 0);
        // CSManager keeps its singleton in a static field. Nulling it drops the addresses and
        // credentials an earlier test set.
        Field instance = CSManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = CSManager.getInstance();
        live = new IPHolder("127.0.0.1", server.getPort());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Writes a five-byte text file and uploads it. On a 200 the manager fills in the access token
     * on the details object passed in, and later calls look the content up by that token.
     */
    private String upload(ContentSharingMessageDetails details) throws Exception {
        File file = File.createTempFile("note", ".txt");
        Files.write(file.toPath(), "hello".getBytes("UTF-8"));
        assertEquals(200, manager.uploadContent(file.getPath(), null, "AUDIO", null, details, null));
        return details.getAccessToken();
    }

    @Test
    public void wrongUserOrPasswordIsRefused() throws Exception {
        manager.init("contentsharing", Arrays.asList(live), "alice", "secret");
        String token = upload(new ContentSharingMessageDetails());

        // After re-initialising with the same address and a wrong password, and then with a wrong
        // user, download, status and upload must all be refused.
        manager.init("contentsharing", Arrays.asList(live), "alice", "wrong");
        assertEquals(401, manager.getContent(token, "note", null, null, new CSThumbnailHolder()));
        manager.init("contentsharing", Arrays.asList(live), "mallory", "secret");
        assertEquals(401, manager.getStatus(token, "note"));
        ContentSharingMessageDetails refused = new ContentSharingMessageDetails();
        File file = File.createTempFile("note", ".txt");
        assertEquals(401, manager.uploadContent(file.getPath(), null, "AUDIO", null, refused, null));
        // A refused upload leaves the details without a token.
        assertNull(refused.getAccessToken());
    }

    @Test
    public void unknownTokenIsNotFound() {
        manager.init("contentsharing", Arrays.asList(live), "bob", "secret2");
        CSThumbnailHolder th = new CSThumbnailHolder();
        // Every lookup by an unknown token answers 404. A thumbnail or content fetch that fails
        // leaves the holder's thumbnail null.
        assertEquals(404, manager.getStatus("no-such-token", "x"));
        assertEquals(404, manager.getThumbnail("no-such-token", "x", th));
        assertEquals(404, manager.getContent("no-such-token", "x", null, null, th));
        assertEquals(404, manager.getMetaData("no-such-token", "x"));
        assertEquals(404, manager.deleteContent("no-such-token", "x"));
        assertNull(th.thumbnail);
    }

    @Test
    public void movesToTheNextAddressWhenOneFails() throws Exception {
        int deadPort;
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // the first address refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        manager.init("contentsharing", Arrays.asList(new IPHolder("127.0.0.1", deadPort), live), "alice", "secret");
        ContentSharingMessageDetails details = new ContentSharingMessageDetails();
        File file = File.createTempFile("note", ".txt");
        // The first upload, made while the dead address comes first, returns 0. The next upload
        // with the same details gets a 200 and a token, which shows the manager has moved on to
        // the live address.
        assertEquals(0, manager.uploadContent(file.getPath(), null, "AUDIO", null, details, null));
        String token = upload(details);
        assertNotNull(token);
        assertEquals(200, manager.getMetaData(token, "note"));
    }

    @Test
    public void aDownloadThatCannotBeSavedIsNotReportedAsDone() throws Exception {
        manager.init("contentsharing", Arrays.asList(live), "alice", "secret");
        String token = upload(new ContentSharingMessageDetails());
        // The folder "gone" does not exist, so the download cannot be written. getContent must
        // then return 0 rather than 200.
        File missingFolder = new File(Files.createTempDirectory("cs").toFile(), "gone/note.txt");
        assertEquals(0, manager.getContent(token, "note", missingFolder.getPath(), null, null));
    }

    @Test
    public void progressOfALongTransferReachesListenersEachSecond() throws Exception {
        // getProgressListener is private and is called by reflection for an audio transfer keyed
        // 7. The progresses map handed to listeners uses that key, so the listener below reads
        // entry 7.
        Method listenerFor = CSHandler.class.getDeclaredMethod("getProgressListener", ContentType.class, long.class);
        listenerFor.setAccessible(true);
        CountingMultipartRequestEntity.ProgressListener transfer = (CountingMultipartRequestEntity.ProgressListener) listenerFor.invoke(CSHandler.getInstance(), ContentType.AUDIO, 7L);
        List<Integer> shown = new ArrayList<Integer>();
        CSHandler.CSProgressesChangedListener listener = progresses -> shown.add(progresses.get(7));
        CSHandler.registerProgressesChangedListener(listener);
        // 22 chunks 100 ms apart span about 2.2 seconds, so updates made at most once a second
        // still reach the listener at least twice.
        for (int chunk = 0; chunk < 22; chunk++) {
            transfer.transferred(chunk, 100);
            Thread.sleep(100);
        }
        // The listener registry is static, so the listener is removed before other tests run.
        CSHandler.unregisterProgressesChangedListener(listener);
        assertTrue(shown.toString(), shown.size() >= 2);
    }

    @Test
    public void readingTheLengthOfAnAudioNote() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri note = Uri.fromFile(File.createTempFile("note", ".3gp"));
        // Registers a 65000 ms length for this file with the shadow media player. The create
        // listener collects each player so the test can check that the player was released.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, note), new ShadowMediaPlayer.MediaInfo(65000, 0));
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        XMPPAttachedMessageTable.getInstance().addMessage(9, ContentType.AUDIO, null, null);
        CSUtils.setExtraInfo(context, ContentType.AUDIO, 9, note);
        // The length is stored as the message's info string. State END on the player means
        // setExtraInfo released it after reading the length.
        assertEquals("65000", XMPPAttachedMessageTable.getInstance().getMessages(9).info);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // an audio note the device cannot play has no length
        XMPPAttachedMessageTable.getInstance().addMessage(10, ContentType.AUDIO, null, null);
        // No media info is registered for this file, so the shadow player has no length to report
        // for it.
        CSUtils.setExtraInfo(context, ContentType.AUDIO, 10, Uri.fromFile(File.createTempFile("note", ".wma")));
        assertNull(XMPPAttachedMessageTable.getInstance().getMessages(10).info);
    }

    @Test
    public void stoppingWithAPhotoPendingKeepsThePlaceholder() {
        Context context = RuntimeEnvironment.getApplication();
        ImageView view = new ImageView(context);
        // The view has a zero size, and the test treats its photo load as still pending when stop
        // is called.
        view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        CSPhotoLoader loader = new CSPhotoLoader(context, 400);
        loader.loadPhoto(view, new CSObject(ContentType.IMAGE));
        loader.stop();
        // Stopping must not recycle the bitmap the view shows, nor the bitmap behind the app's
        // transparent drawable, which later getDrawable calls hand out again.
        assertFalse(((BitmapDrawable) view.getDrawable()).getBitmap().isRecycled());
        assertFalse(((BitmapDrawable) context.getDrawable(R.drawable.transparent)).getBitmap().isRecycled());
    }
}
