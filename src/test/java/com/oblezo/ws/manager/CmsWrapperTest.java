/*
 * Exercises CmsWrapper's static client against a local CMS server on a free port. init() points
 * both base URLs at that server, selects version-5 JSON and resets base64 headers and the user
 * identifier, since CmsWrapper keeps this configuration in static state shared by all tests. Calls
 * follow the login chain: token, validation of an access token, then activation of a number, which
 * yields the identifier later calls need. Every failure shown returns null or false and leaves its
 * reason in getLastErrorFromCMS, which lastReason() reads.
 */
package com.oblezo.ws.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums.ConnectionPolicy;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums.DtmfSendMode;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.ValidateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.manager.v5.CLRW;

import com.oblezo.stubs.cms.CmsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CmsWrapperTest {

    /**
     * The mobile number the server lists for access token AT1; the refusal test shows activating
     * another number is denied.
     */
    private static final String NUMBER = "+12015550123";

    private CmsServer server;

    @Before
    public void start() throws Exception {
        // Port 0 gives a free port, which init() reads back to build the base URL.
        server = new CmsServer(new File("stubs/data/cms"), 0);
        init("demo");
    }

    @After
    public void stop() {
        server.stop();
    }

    private void init(String brand) {
        // The same URL serves as both base addresses init takes.
        String base = "http://127.0.0.1:" + server.getPort() + "/cms";
        CmsWrapper.setCMSVersion(CmsWrapper.CMSVersion.version5JSON);
        CmsWrapper.init(base, base, RuntimeEnvironment.getApplication(), brand, new ArrayList<String>(), true);
        CmsWrapper.setUseBase64Headers(false);
        // Cleared so every test starts unactivated; combinedLogin then fails with
        // USER_NOT_ACTIVATED until an activation sets it.
        CmsWrapper.setUniqueUserIdentifier(null);
    }

    private static OperationFailureReasons lastReason() {
        return CmsWrapper.getLastErrorFromCMS().getFailureReason();
    }

    /**
     * Runs the login chain up to activation: token, validation of AT1, then activation of NUMBER,
     * storing the returned identifier for later calls.
     */
    private static void activate() {
        assertNotNull(CmsWrapper.getToken());
        assertNotNull(CmsWrapper.validateUser("AT1"));
        CmsWrapper.setUniqueUserIdentifier(CmsWrapper.activate(NUMBER).getUniqueUserIdentifier());
    }

    @Test
    public void loginChainGivesTheAccountsConfiguration() throws Exception {
        assertNotNull(CmsWrapper.getToken());
        ValidateUserResultWrapper vurw = CmsWrapper.validateUser("AT1");
        assertTrue(vurw.isOperationResult());
        assertEquals(Arrays.asList(NUMBER), vurw.getMobileNumbers());

        // Before activation, combined login returns null and records USER_NOT_ACTIVATED.
        assertNull(CmsWrapper.combinedLogin());
        assertEquals(OperationFailureReasons.USER_NOT_ACTIVATED, lastReason());

        CmsWrapper.setUniqueUserIdentifier(CmsWrapper.activate(NUMBER).getUniqueUserIdentifier());
        // The raw result is wrapped in CLRW, whose getters read the SIP, XMPP, codec and policy
        // settings from the account's data.
        CLRW clrw = new CLRW(CmsWrapper.combinedLogin());
        assertEquals(OperationFailureReasons.NONE, lastReason());
        assertTrue(clrw.isOperationResult());
        assertEquals("1001@sip.test", clrw.getSipUrl());
        assertEquals("pw", clrw.getSipAuthorizationPassword());
        assertEquals("127.0.0.1", clrw.getSipSoftSwitchAddress());
        assertEquals(5060, clrw.getSipSoftSwitchPort());
        assertEquals(TransportType.UDP, clrw.getSipSoftSwitchTransport());
        assertTrue(clrw.isXmppEnabled());
        assertEquals("1001@xmpp.test", clrw.getXmppJid());
        assertEquals(5223, clrw.getXmppPort());
        assertEquals(FieldVisibilityStatus.READ_ONLY_HIDDEN, clrw.getXmppJidVisibility());
        // Codecs keep the server's order, G729 first and then PCMU.
        assertEquals("G729", clrw.getCodesFromCMS().get(0).getCdc());
        assertEquals("PCMU", clrw.getCodesFromCMS().get(1).getCdc());
        assertEquals(DtmfSendMode.RFC2833, clrw.getDsm());
        assertEquals(ConnectionPolicy.WIFI_ONLY, clrw.getConnectionPolicy());
        assertEquals(FieldVisibilityStatus.READ_ONLY_HIDDEN, clrw.getSipUsernameVisibility());
        assertEquals(FieldVisibilityStatus.READ_WRITE, clrw.getSipSoftSwitchPortVisibility());
        assertTrue(clrw.getInterceptionFlag());
        assertEquals("*86", clrw.getVoiceMailPhoneNumber());

        assertTrue(CmsWrapper.updateUserData("a@example.com", NUMBER, NUMBER).isOperationResult());
        assertNotNull(CmsWrapper.updatePushToken("reg-1", "com.oblezo.android.pico"));
        // The server stores the push token on the AT1 account; reading it back shows the update
        // reached the server.
        assertEquals("reg-1", server.account("AT1").getString("pushToken"));
    }

    @Test
    public void secondAuthenticateResetAndSmsWithBase64Headers() throws Exception {
        // the server reads token and user only after decoding the headers
        CmsWrapper.setUseBase64Headers(true);
        activate();

        // Second authentication is refused for an unknown domain with AUTHORIZATION_REQUIRED and
        // accepted for nettv.
        assertNull(CmsWrapper.secondAuthenticate("alice", "otherdomain"));
        assertEquals(OperationFailureReasons.AUTHORIZATION_REQUIRED, lastReason());
        assertEquals(OperationFailureReasons.NONE, CmsWrapper.secondAuthenticate("alice", "nettv").getFailureReason());

        // After resetService, the next combined login returns a SIP password different from the
        // original pw.
        assertEquals(OperationFailureReasons.NONE, CmsWrapper.resetService(NUMBER).getFailureReason());
        CLRW clrw = new CLRW(CmsWrapper.combinedLogin());
        assertNotEquals("pw", clrw.getSipAuthorizationPassword());

        // The SMS lands as the first entry in the account's sms array, with recipient and text
        // kept.
        assertTrue(clrw.sendSms("+12015550199", "hello"));
        JSONObject sms = server.account("AT1").getJSONArray("sms").getJSONObject(0);
        assertEquals("+12015550199", sms.getString("to"));
        assertEquals("hello", sms.getString("message"));
    }

    @Test
    public void refusalsAndOutagesGiveNullWithTheReason() {
        // With an unknown brand no token is issued, and validation without a token then fails with
        // AUTHORIZATION_REQUIRED.
        init("unknown-brand");
        assertNull(CmsWrapper.getToken());
        assertEquals(OperationFailureReasons.ACCESS_DENIED, lastReason());
        assertNull(CmsWrapper.validateUser("AT1"));
        assertEquals(OperationFailureReasons.AUTHORIZATION_REQUIRED, lastReason());

        init("demo");
        assertNotNull(CmsWrapper.getToken());
        // A successful call resets the last reason to NONE.
        assertEquals(OperationFailureReasons.NONE, lastReason());
        assertNull(CmsWrapper.validateUser("bad"));
        assertEquals(OperationFailureReasons.ACCESS_DENIED, lastReason());
        assertNotNull(CmsWrapper.validateUser("AT1"));
        // Activating a number not listed for AT1 is refused with ACCESS_DENIED.
        assertNull(CmsWrapper.activate("+12015550100"));
        assertEquals(OperationFailureReasons.ACCESS_DENIED, lastReason());
        // A wrapper around an empty login result has no activated user, so sendSms returns false
        // with USER_NOT_ACTIVATED.
        assertFalse(new CLRW(new BCombinedLoginResultWrapper()).sendSms("+12015550199", "hello"));
        assertEquals(OperationFailureReasons.USER_NOT_ACTIVATED, lastReason());

        // With the server down, the connection failure is reported as COMMUNICATION_ERROR.
        server.stop();
        assertNull(CmsWrapper.getToken());
        assertEquals(OperationFailureReasons.COMMUNICATION_ERROR, lastReason());
    }

    @Test
    public void languageFileDownloadedOnlyWhenNewer() throws Exception {
        // Target file under the app's files directory, where the wrapper writes the downloaded
        // resource.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lang/strings.xml");
        // Asking with version 0 downloads version 3 and writes its text to the file.
        ClientLanguageResourceResultWrapper res = CmsWrapper.getClientLanguageResource("nettv", "de", "Android", "0",
                file.getPath());
        assertTrue(res.isOperationResult());
        assertEquals(LanguageResourceFailureReason.NONE, res.getFailureReason());
        assertEquals("de", res.getLanguageCode());
        assertEquals("3", res.getLanguageVerion());
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("IN ist aktiv"));

        assertTrue(file.delete());
        // Asking with the current version 3 gives NOT_MODIFIED, still a successful operation, and
        // writes nothing, checked by deleting the earlier file first.
        res = CmsWrapper.getClientLanguageResource("nettv", "de", "Android", "3", file.getPath());
        assertTrue(res.isOperationResult());
        assertEquals(LanguageResourceFailureReason.NOT_MODIFIED, res.getFailureReason());
        assertFalse(file.exists());

        // An unknown domain returns null with INVALID_PARAMETERS as the last reason.
        assertNull(CmsWrapper.getClientLanguageResource("nodomain", "de", "Android", "0", file.getPath()));
        assertEquals(OperationFailureReasons.INVALID_PARAMETERS, lastReason());
        // Number manipulation uses the same result type; asking with version -1 returns version 1.
        assertEquals("1", CmsWrapper.getNumberManipulationResource("nettv", "-1", file.getPath()).getLanguageVerion());
    }
}
