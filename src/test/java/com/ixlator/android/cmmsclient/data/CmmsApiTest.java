/*
 * Robolectric tests that drive CmmsApi against a local CmmsServer stub loaded from
 * stubs/data/cmms, checking both the returned objects and the exact request lines the stub
 * records. Each test gets a new stub and a new init, and several assertions read or edit the
 * stub's stored data to see what a call wrote or to change later replies. Server-side errors reach
 * the caller as JsonManagerException carrying an HTTP status and an error code, checked through
 * assertError.
 */
package com.ixlator.android.cmmsclient.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.LanguageResourceFailureReason;
import com.oblezo.stubs.cmms.CmmsServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CmmsApiTest {

	private CmmsServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// Port 0 is passed and the URL is read back from getUrl rather than built here.
		server = new CmmsServer(new File("stubs/data/cmms"), 0);
		CmmsApi.init(RuntimeEnvironment.getApplication(), new String[] { server.getUrl() }, "v1", "Paltel");
		CmmsApi.setDomainName("sbb");
		CmmsApi.setShortTimeout(5000);
		CmmsApi.setLongTimeout(5000);
		// The path prefix the stub logs for version v1 and brand Paltel, used to match request
		// lines.
		base = "/cmms/v1/Paltel/";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String last() {
		// The most recent request line the stub recorded, as method, path and query.
		return server.requests.get(server.requests.size() - 1);
	}

	private JSONObject user(String name) throws Exception {
		// Reads the stub's live data, so a test sees what earlier calls stored and can change it
		// to alter later replies.
		return server.data().getJSONObject("users").getJSONObject(name);
	}

	@Test
	public void sbbSignupCarriesCookieAndCodeThenLoginPushAndAddressBook() throws Exception {
		assertEquals(Arrays.asList("sbb", "nettv", "lab"), names());
		// The third domain, lab, is listed but marked hidden in the stub data.
		assertFalse(CmmsApi.getDomains().get(2).isVisible());
		assertEquals(Arrays.asList("en", "de"), CmmsApi.getDomainLanguages("nettv", "Android"));
		assertEquals("GET " + base + "getDomainLanguages?domainName=nettv&platform=Android", last());

		PhoneValidationResponse validation = CmmsApi.validateMobileNumberSBB("alice", "+12015550123", "US", "en", false, "SMS", "secret");
		assertFalse(validation.isAlreadyInstalled());
		// The segment after alice/ varies, so only the start and the end of the request line are
		// matched.
		assertTrue(last().startsWith("GET " + base + "alice/"));
		assertTrue(last().endsWith("/validateMobileNumberSbb?phoneNumber=+12015550123&country=US&language=en"
				+ "&passiveValidation=false&validationMethod=SMS&password=secret&domainName=sbb"));

		// 1234 is the code the stub accepts; another test shows 9999 is rejected.
		SignupResponse signup = CmmsApi.signup(validation.getValidationRequestId(), "1234");
		assertEquals("alice", signup.getUserName());
		assertEquals("+12015550123", signup.getPhoneNumber());
		assertTrue(user("alice").has("deviceId"));

		assertEquals("1001", CmmsApi.login("alice").getServices().get(0).getAttribute("com.ixlator.cmms.application.call.username"));
		// [^/]+ accepts whatever segment the login request puts after the user name.
		assertTrue(last().matches("PUT " + base + "alice/[^/]+/login\\?&domainName=sbb"));

		CmmsApi.updatePushToken("alice", "tok-1");
		assertEquals("tok-1", user("alice").getString("pushToken"));

		AddressBookSyncResponse book = CmmsApi.checkAddressBookRecords("alice", true,
				new AddressBookSyncRequest(Arrays.asList("+972541234567", "+15550001111")));
		// Only the first number is reported as registered, yet both are stored in the user's
		// address book.
		assertEquals(Arrays.asList("+972541234567"), book.getRegisteredNumbers());
		assertEquals(2, user("alice").getJSONArray("addressBook").length());
	}

	private java.util.List<String> names() throws Exception {
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (DomainListObject domain : CmmsApi.getDomains()) {
			names.add(domain.getDomainName());
		}
		return names;
	}

	@Test
	public void keepAliveReadsMessageAndUpdateFlags() throws Exception {
		// Logging in first gives the keep-alive request alice's path.
		CmmsApi.login("alice");
		KeepAliveResponse alive = CmmsApi.checkKeepAlive();
		assertEquals(KeepAliveResponse.ClientMessageType.NONE, KeepAliveResponse.ClientMessageType.findValue(alive.getClientMessage()));
		assertFalse(alive.isVersionUpdateAvailable());
		assertTrue(last().matches("PUT " + base + "alice/[^/]+/keepAlive\\?clientConfigurationVersion=3&domainName=sbb"));

		// Raising the stored configuration version above the 3 the client reports, and marking a
		// critical 2.0 update, changes the next reply.
		user("alice").put("configurationVersion", "4");
		server.data().getJSONObject("update").put("version", "2.0").put("critical", true);
		alive = CmmsApi.checkKeepAlive();
		assertEquals("RELOAD_CONFIGURATION", alive.getClientMessage());
		assertTrue(alive.isVersionUpdateAvailable());
		assertTrue(alive.isCriticalUpdate());
		assertEquals("http://127.0.0.1/pico.apk", alive.getDownloadLink());

		// A different stored device id makes the server answer with SIGN_OFF.
		user("alice").put("deviceId", "another-device");
		assertEquals(KeepAliveResponse.ClientMessageType.SIGN_OFF,
				KeepAliveResponse.ClientMessageType.findValue(CmmsApi.checkKeepAlive().getClientMessage()));
	}

	@Test
	public void clientStatusImeiAndSocialReachServerWithDomain() throws Exception {
		assertEquals(2, CmmsApi.getClientStatus("pele"));
		assertEquals("GET " + base + "getClientStatus?&domainName=sbb", last());
		// The status 1 written here is what the next getClientStatus reads back.
		assertTrue(CmmsApi.updateClientStatus("pele", 1));
		assertEquals("POST " + base + "1/updateClientStatus?&domainName=sbb", last());
		assertEquals(1, CmmsApi.getClientStatus("pele"));

		UserCredentialsResponse credentials = CmmsApi.getUserByImei("356938035643809");
		assertEquals("peer", credentials.getUserName());
		assertEquals("peer-pw", credentials.getPassword());

		CmmsApi.login("alice");
		CmmsApi.disconnectSocialNetwork("facebook");
		assertTrue(last().matches("DELETE " + base + "alice/[^/]+/social/facebook\\?&domainName=sbb"));
		assertEquals(0, user("alice").getJSONArray("socialNetworks").length());
	}

	@Test
	public void languageFileIsWrittenThenNotModified() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lang/strings.xml");
		// Version 0 makes the server send the file, which is then checked for a known Serbian
		// string.
		ClientLanguageResourceResultWrapper res = CmmsApi.getClientLanguageResource("sbb", "sr", "Android", "0", file.getPath(), false);
		assertTrue(res.isOperationResult());
		assertEquals(LanguageResourceFailureReason.NONE, res.getFailureReason());
		assertEquals("sr", res.getLanguageCode());
		assertEquals("2", res.getLanguageVerion());
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("Prijavljeni ste na SBB"));

		// Asking again with version 2, the one just received, gives NOT_MODIFIED while still
		// reporting success.
		res = CmmsApi.getClientLanguageResource("sbb", "sr", "Android", "2", file.getPath(), false);
		assertTrue(res.isOperationResult());
		assertEquals(LanguageResourceFailureReason.NOT_MODIFIED, res.getFailureReason());

		// An unknown domain gives NOT_FOUND with a failed result instead of an exception.
		res = CmmsApi.getClientLanguageResource("nowhere", "sr", "Android", "0", file.getPath(), false);
		assertFalse(res.isOperationResult());
		assertEquals(LanguageResourceFailureReason.NOT_FOUND, res.getFailureReason());
	}

	@Test
	public void wrongCodeUnknownUserAndWrongPasswordReachCallerAsErrors() throws Exception {
		PhoneValidationResponse validation = CmmsApi.validateMobileNumberSBB("alice", "+12015550123", "US", "en", false, "SMS", "secret");
		// The wrong code is rejected with 403 and error 4, and the same validation id still signs
		// up with the right code afterwards.
		assertError(403, 4, () -> CmmsApi.signup(validation.getValidationRequestId(), "9999"));
		assertEquals("alice", CmmsApi.signup(validation.getValidationRequestId(), "1234").getUserName());
		assertError(404, 5, () -> CmmsApi.login("nobody"));
		assertError(401, 5, () -> CmmsApi.validateMobileNumberSBB("alice", "+12015550123", "US", "en", false, "SMS", "wrong"));
		assertError(404, 5, () -> CmmsApi.getClientStatus("nobody"));
	}

	@Test
	public void serverDownGivesNullOrErrorAndNextCallUsesOtherUrl() throws Exception {
		String down;
		// Closing the socket at once leaves a local port that nothing listens on, so connecting to
		// it is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			down = "http://127.0.0.1:" + s.getLocalPort() + "/cmms";
		}
		CmmsApi.init(RuntimeEnvironment.getApplication(), new String[] { down }, "v1", "Paltel");
		// With no server, checkKeepAlive returns null, getDomains throws with status 0 and code
		// -1, and the resource call returns a failed result.
		assertNull(CmmsApi.checkKeepAlive());
		assertError(0, -1, () -> CmmsApi.getDomains());
		assertFalse(CmmsApi.getClientLanguageResource("sbb", "en", "Android", "0", "/dev/null", false).isOperationResult());

		CmmsApi.init(RuntimeEnvironment.getApplication(), new String[] { down, server.getUrl() }, "v1", "Paltel");
		// If the first call succeeds nothing is asserted; if it fails on the dead URL, the next
		// call must reach the stub and see all three domains.
		try {
			CmmsApi.getDomains();
		} catch (JsonManagerException e) {
			assertEquals(3, CmmsApi.getDomains().size());
		}
	}

	interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes only when the call throws JsonManagerException with both the given status and error
	 * code; a normal return hits fail, and any other exception escapes the test.
	 */
	private static void assertError(int status, int errorCode, Call call) throws Exception {
		try {
			call.run();
			fail("no error");
		} catch (JsonManagerException e) {
			assertEquals(status, e.getStatusCode());
			assertEquals(errorCode, e.getErrorCode());
		}
	}
}
