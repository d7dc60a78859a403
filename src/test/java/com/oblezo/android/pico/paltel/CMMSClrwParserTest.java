/*
 * Checks how CMMSClrwParser turns a CMMS login reply into a CombinedLoginResultWrapper. The first
 * test gets alice's reply over HTTP from a local CmmsServer through CmmsApi.login and checks SIP
 * settings, codec lists, policies, attributes and number rules. The second builds replies by hand:
 * the call service's switch address wins over the resource list, unreadable values fall back, and
 * a call service without a DTMF mode is refused.
 */
package com.oblezo.android.pico.paltel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.cmms.NumberManipulationRules;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.stubs.cmms.CmmsServer;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientVoipPolicyRule;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CMMSClrwParserTest {

	/**
	 * Maps codecs to their getCdc strings in list order, turning null entries into null so tests
	 * can see slots the parser left empty.
	 */
	private static List<String> mimes(List<BCodec> codecs) {
		List<String> mimes = new ArrayList<String>();
		for (BCodec codec : codecs) {
			mimes.add(codec == null ? null : codec.getCdc());
		}
		return mimes;
	}

	@Test
	public void standInLoginReplyBecomesConfiguration() throws Exception {
		CmmsServer server = new CmmsServer(new File("stubs/data/cmms"), 0);
		CombinedLoginResultWrapper clrw;
		try {
			// Points CmmsApi at the server with version "v1" and endpoint "Paltel" before the
			// login request.
			CmmsApi.init(RuntimeEnvironment.getApplication(), new String[] { server.getUrl() }, "v1", "Paltel");
			// Cleared so a domain set by an earlier test does not change the request.
			CmmsApi.setDomainName(null);
			clrw = CMMSClrwParser.parse(CmmsApi.login("alice"));
		} finally {
			// Stops the server even if the login or the parse throws.
			server.stop();
		}

		BSipConfiguration sc = clrw.getAcc().getSc();
		// Five getters compared as one list, so a failure shows every value at once.
		assertEquals(Arrays.asList("1001", "1001", "sip-alice", "sip.test", "127.0.0.1"),
				Arrays.asList(sc.getUn(), sc.getAn(), sc.getAp(), sc.getDn(), sc.getSsa()));
		assertEquals(5060, sc.getSsp());
		assertEquals(TransportType.UDP, sc.getSst());
		assertEquals(3600, sc.getRe());
		assertEquals(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN, clrw.getAcc().getFv().getApv());

		BSimplifiedBasicClientConfiguration cc = clrw.getCc();
		assertEquals(DistributionEnums.DtmfSendMode.RFC2833, cc.getDsm());
		// Compared as lists, so the codec order in each network's list counts.
		assertEquals(Arrays.asList("G729/8000", "PCMU/8000"), mimes(cc.getCp()));
		assertEquals(Arrays.asList("opus/48000/2", "PCMA/8000"), mimes(cc.getCpWifi()));
		assertEquals(Arrays.asList("AMR/8000"), mimes(cc.getCp3G()));
		assertEquals(18, cc.getCp().get(0).getPt());
		assertEquals("annexb=no", cc.getCp().get(0).getPr());
		// The second codec has no parameter string, so its getPr is null.
		assertNull(cc.getCp().get(1).getPr());
		assertEquals(DistributionEnums.ConnectionPolicy.USER_CONTROLLED, cc.getCpl());
		assertEquals(DistributionEnums.AutoStartupMode.ENABLED, cc.getAsm());

		assertEquals("alice@chat.test", clrw.getAttribute("com.oblezo.xmpp.jid"));
		assertEquals("chat-alice", clrw.getAttribute("com.oblezo.xmpp.password"));
		assertEquals("5222", clrw.getAttribute("com.oblezo.xmpp.port"));
		assertEquals("true", clrw.getAttribute("com.oblezo.xmpp.tls.enabled"));
		assertEquals("3478", clrw.getAttribute("stun_port"));
		assertEquals("1", clrw.getAttribute(CMMSClrwParser.VIDEO_SETTING));

		NumberManipulationRules rule = cc.getNmr().get(0);
		assertEquals(Arrays.asList("^0[0-9]{9}$", "+381"), Arrays.asList(rule.getRegularExpression(), rule.getPrefixToAdd()));
		assertEquals(1, rule.getCharactersToRemove());
		BClientVoipPolicyRule vpr = clrw.getAcc().getVpr().get(0);
		assertEquals(Arrays.asList("220", "01"), Arrays.asList(vpr.getMcc(), vpr.getMnc()));
		assertTrue(vpr.isWifi());
		assertFalse(vpr.isMobileData());

		// Sets, so only membership is checked, not order.
		assertEquals(new HashSet<String>(Arrays.asList("*100", "*101")), cc.getOvl());
		assertEquals(new HashSet<String>(Arrays.asList("112")), cc.getOml());
		assertEquals("+12015550100,+12015550101", clrw.getAttribute("sms.mobile.list"));
		assertEquals("Alice", clrw.getAttribute("com.upc.user.display.name"));
		assertEquals("220", clrw.getAttribute("home.country.mcc"));
		assertFalse(clrw.isUa());
		// For alice isUa is false and uvfi is "1.0", unlike the values the GVT critical-update
		// test puts in the CMS record.
		assertEquals("1.0", clrw.getUvfi());
	}

	private static JSONObject call(String attributes) throws Exception {
		// Wraps a JSON attribute object in a service of type com.ixlator.cmms.service.call, the
		// form the parser reads call settings from.
		return new JSONObject("{\"serviceType\":\"com.ixlator.cmms.service.call\",\"attributes\":" + attributes + "}");
	}

	@Test
	public void serviceSwitchAddressWinsAndOddValuesFallBack() throws Exception {
		// A call service with an ssw address and port plus an SBC resource at sbc.test:5080, to
		// see which address wins, and several values the parser cannot read.
		JSONObject reply = new JSONObject()
				.put("services", new org.json.JSONArray().put(call("{\"dtmf.send.mode\":\"SIP_INFO\","
						+ "\"com.ixlator.cmms.application.call.ssw.address\":\"ssw.test\","
						+ "\"com.ixlator.cmms.application.call.ssw.port\":\"5070\","
						+ "\"com.ixlator.cmms.application.call.transport.type\":\"TCP\",\"connection.policy\":\"ANY\","
						+ "\"sip.register.expires\":\"soon\",\"codec.GSM.attributes\":\"GSM/8000, 3\",\"codec.GSM.priority\":\"1\","
						+ "\"codec.PCMU.attributes\":\"PCMU/8000, 0, 20, null\",\"codec.PCMU.priority\":\"1\","
						+ "\"codec.G729.attributes\":\"G729/8000, 18, 20, null\",\"codec.G729.priority\":\"high\"}")))
				.put("resources", new JSONObject("{\"r\":[{\"resourceType\":\"com.ixlator.resource.voip.sbc\",\"ip\":\"sbc.test\","
						+ "\"port\":5080,\"protocol\":\"UDP\"},{\"resourceType\":\"com.ixlator.resource.im\",\"ip\":\"im.test\","
						+ "\"port\":5223,\"protocol\":\"tls\"}]}").getJSONArray("r"));
		CombinedLoginResultWrapper clrw = CMMSClrwParser.parse(new CmmsApiLoginResponse(reply));

		BSipConfiguration sc = clrw.getAcc().getSc();
		// The service's ssw.test:5070 and TCP are used rather than the SBC resource's
		// sbc.test:5080.
		assertEquals("ssw.test", sc.getSsa());
		assertEquals(5070, sc.getSsp());
		assertEquals(TransportType.TCP, sc.getSst());
		// "soon" is not a number, so the expiry stays at a new BSipConfiguration's default.
		assertEquals(new BSipConfiguration().getRe(), sc.getRe());
		// "ANY" is not read as a connection policy, so none is set.
		assertNull(clrw.getCc().getCpl());
		// An unreadable codec keeps its slot, as null; one without a numeric priority is left out.
		assertEquals(2, clrw.getCc().getCp().size());
		assertTrue(mimes(clrw.getCc().getCp()).contains(null));
		// With the im resource's protocol given as "tls", the attribute reads "false".
		assertEquals("false", clrw.getAttribute("com.oblezo.xmpp.tls.enabled"));
		// No SMS numbers in the reply gives an empty string rather than null.
		assertEquals("", clrw.getAttribute("sms.mobile.list"));

		try {
			CMMSClrwParser.parse(new CmmsApiLoginResponse(new JSONObject().put("services",
					new org.json.JSONArray().put(call("{}")))));
			// Reached only if parse returns normally, which fails the test.
			fail("a call service without a DTMF mode is refused");
		} catch (RuntimeException expected) {
		}
	}
}
