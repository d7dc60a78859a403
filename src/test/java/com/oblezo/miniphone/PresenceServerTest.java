/*
 * Runs an account on a loopback UDP port and plays the watcher by hand from a second socket,
 * writing SIP requests as text and reading answers with regular expressions. subscribe() keeps
 * dialog state in callId, cseq and toTag, so repeated calls become in-dialog refreshes, or an
 * unsubscribe when expires is 0. receive() answers every NOTIFY it passes with notifyAnswer, which
 * lets a test make a NOTIFY fail. Callback events go onto a blocking queue so a test can wait for
 * them in order.
 */
package com.oblezo.miniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.oblezo.sip.stack.transport.TransportInfo;

/** A watcher on a UDP socket subscribes to an account's presence, as SIP text. */
@RunWith(RobolectricTestRunner.class)
public class PresenceServerTest {

    private static final String WATCHER = "sip:bob@127.0.0.1";
    /**
     * Thread-safe queue filled by the presence callbacks and drained by event(), which waits up to
     * 5 seconds.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private Account account;
    private DatagramSocket socket;
    private int port;
    /**
     * Raised before each SUBSCRIBE so every request in a dialog carries a new sequence number.
     */
    private int cseq;
    /**
     * Tag from the To header of the last 2xx; while it is set, the next SUBSCRIBE goes in the same
     * dialog with the same Call-ID.
     */
    private String toTag;
    private String callId;
    /**
     * Status code returned for every NOTIFY received; set to 481 to make the account see a failed
     * NOTIFY.
     */
    private int notifyAnswer = 200;

    @Before
    public void setUp() throws Exception {
        // A throwaway socket on port 0 finds a free loopback port; it is closed so the account can
        // bind that number.
        DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        port = probe.getLocalPort();
        probe.close();
        account = new Account("alice", "secret", new TransportInfo("udp", "127.0.0.1", port));
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A 5-second timeout makes receive() throw instead of hanging when nothing arrives.
        socket.setSoTimeout(5000);
        // Installed on the Phone singleton; each callback turns its event into "userId reason" or
        // "userId updated" text on the queue.
        Phone.instance().setPresenceCallbacks(new PresenceCallbacks() {
            @Override
            public void serverSubscriptionRemoved(Account a, String userId, SrvSubsRemovedReason reason) {
                events.add(userId + " " + reason);
            }

            @Override
            public void serverSubscriptionUpdated(Account a, String userId) {
                events.add(userId + " updated");
            }
        });
    }

    @After
    public void tearDown() {
        account.close();
        socket.close();
    }

    @Test
    public void subscribeGetsOkAndNotifiesStatusChanges() throws Exception {
        String ok = subscribe(60);
        assertTrue(ok, ok.startsWith("SIP/2.0 200"));
        assertTrue(ok, toTag != null);
        // The answer grants the full 60 seconds requested.
        assertEquals("60", header(ok, "Expires"));
        String notify = receive("NOTIFY");
        // The NOTIFY may be built a second after the answer, so the remaining expiry can read 59.
        assertTrue(notify, header(notify, "Subscription-State").matches("active;expires=(60|59)"));
        assertEquals("application/pidf+xml", header(notify, "Content-Type"));
        assertTrue(notify, notify.contains("<basic>open</basic>"));
        // The Contact must name the account's own port.
        assertTrue(notify, header(notify, "Contact").contains("alice@127.0.0.1:" + port));

        // A status change on a live subscription sends a further NOTIFY with the new basic value.
        account.setPresenceStatus(new PresenceStatus(PresenceStatus.PresenceValue.closed));
        assertTrue(receive("NOTIFY").contains("<basic>closed</basic>"));
    }

    @Test
    public void refreshKeepsDialogAndUnsubscribeEndsIt() throws Exception {
        subscribe(60);
        receive("NOTIFY");
        // A refresh must keep the same To tag, meaning the same dialog, and raises an updated
        // callback.
        String tag = toTag;
        subscribe(60);
        assertEquals(tag, toTag);
        assertTrue(header(receive("NOTIFY"), "Subscription-State").startsWith("active"));
        assertEquals(WATCHER + " updated", event());

        // Expires 0 unsubscribes: a last NOTIFY marked terminated with reason deactivated, then
        // the removal callback.
        subscribe(0);
        assertEquals("terminated;reason=deactivated", header(receive("NOTIFY"), "Subscription-State"));
        assertEquals(WATCHER + " UNSUBSCRIBBE_RECEIVED", event());
    }

    @Test
    public void refreshAndUnsubscribeAreNotifiedWithoutCallbacks() throws Exception {
        // With no callbacks installed, refresh and unsubscribe must still produce their NOTIFYs.
        Phone.instance().setPresenceCallbacks(null);
        subscribe(60);
        receive("NOTIFY");
        subscribe(60);
        assertTrue(header(receive("NOTIFY"), "Subscription-State").startsWith("active"));
        subscribe(0);
        assertEquals("terminated;reason=deactivated", header(receive("NOTIFY"), "Subscription-State"));
    }

    @Test
    public void badAnswerOrExpiryRemovesTheSubscription() throws Exception {
        // Answering the first NOTIFY with 481 makes the account drop the subscription and report
        // the bad answer.
        notifyAnswer = 481;
        subscribe(60);
        receive("NOTIFY");
        assertEquals(WATCHER + " NOTIFY_BAD_ANSWER", event());
        assertNull(account.getPresenceServer(WATCHER));

        notifyAnswer = 200;
        // Clearing the tag makes the next subscribe start a new dialog with a fresh Call-ID, since
        // the old subscription is gone.
        toTag = null;
        // A 1-second subscription: one active NOTIFY, then after it runs out a terminated NOTIFY
        // with reason timeout and closed status.
        subscribe(1);
        assertTrue(header(receive("NOTIFY"), "Subscription-State").startsWith("active"));
        String last = receive("NOTIFY");
        assertEquals("terminated;reason=timeout", header(last, "Subscription-State"));
        assertTrue(last, last.contains("<basic>closed</basic>"));
        assertEquals(WATCHER + " SUBSCRIPTION_EXPIRED", event());
        assertNull(account.getPresenceServer(WATCHER));
    }

    private String event() throws InterruptedException {
        // Gives null after 5 seconds without a callback, which then fails the caller's
        // assertEquals.
        return events.poll(5, TimeUnit.SECONDS);
    }

    /** Sends a SUBSCRIBE (in the dialog once there is a To tag) and returns the final answer. */
    private String subscribe(int expires) throws Exception {
        cseq++;
        // A fresh Call-ID only outside a dialog; refreshes reuse the stored one.
        if (toTag == null)
            callId = "c" + System.nanoTime();
        // nanoTime in the branch makes each request a new transaction; the From tag comes from
        // this object's hash code, so it stays the same for every request in one test.
        send("SUBSCRIBE sip:alice@127.0.0.1:" + port + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + ";branch=z9hG4bK" + System.nanoTime() + "\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: <" + WATCHER + ">;tag=w" + hashCode() + "\r\n"
                + "To: <sip:alice@127.0.0.1>" + (toTag != null ? ";tag=" + toTag : "") + "\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + cseq + " SUBSCRIBE\r\n"
                + "Contact: <sip:bob@127.0.0.1:" + socket.getLocalPort() + ">\r\n"
                + "Event: presence\r\nExpires: " + expires + "\r\nContent-Length: 0\r\n\r\n");
        // Waits for any 2xx answer; NOTIFYs arriving first are answered inside receive().
        String ok = receive("SIP/2.0 2");
        Matcher m = Pattern.compile(";tag=([^;\\s]+)").matcher(header(ok, "To"));
        // A 2xx without a To tag sets toTag back to null, so the next call starts a new dialog.
        toTag = m.find() ? m.group(1) : null;
        return ok;
    }

    /** The next message starting so; every NOTIFY that arrives meanwhile is answered. */
    private String receive(String start) throws Exception {
        while (true) {
            // Each datagram gets a fresh 8192-byte buffer and is decoded only up to its received
            // length.
            DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
            socket.receive(p);
            String msg = new String(p.getData(), 0, p.getLength(), "UTF-8");
            if (msg.startsWith("NOTIFY")) {
                // Via, From, To, Call-ID and CSeq are copied from the NOTIFY so the account can
                // match the answer to its request; X is just a reason phrase.
                StringBuilder answer = new StringBuilder("SIP/2.0 " + notifyAnswer + " X\r\n");
                for (String h : new String[] {"Via", "From", "To", "Call-ID", "CSeq"})
                    answer.append(h).append(": ").append(header(msg, h)).append("\r\n");
                send(answer.append("Content-Length: 0\r\n\r\n").toString());
            }
            // A NOTIFY is answered first and then also returned when it is the message asked for.
            if (msg.startsWith(start))
                return msg;
        }
    }

    private void send(String msg) throws Exception {
        byte[] b = msg.getBytes("UTF-8");
        // Every request and answer goes to the account's port on loopback.
        socket.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
    }

    private static String header(String msg, String name) {
        // Multiline and case-insensitive, so it finds the header on any line; the lazy group with
        // trailing whitespace drops the CR before the line end. Returns null when the header is
        // absent.
        Matcher m = Pattern.compile("(?mi)^" + name + ":\\s*(.*?)\\s*$").matcher(msg);
        return m.find() ? m.group(1) : null;
    }
}
