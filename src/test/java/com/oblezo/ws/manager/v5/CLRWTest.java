/*
 * Tests the CLRW wrapper around a combined login result. With no configuration sections its
 * getters give fixed defaults. Empty SIP user and domain fields make it read URL, port and
 * transport from the result's string attributes instead. Those attributes are read at call time,
 * so setting one on the wrapped result after construction changes what later getters return.
 */
package com.oblezo.ws.manager.v5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums.DtmfSendMode;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums.FeatureTransportTypes;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CLRWTest {

    @Test
    public void withoutConfigurationSectionsTheDefaultsApply() {
        CLRW clrw = new CLRW(new BCombinedLoginResultWrapper());
        assertEquals("", clrw.getSipUrl());
        assertEquals(5060, clrw.getSipSoftSwitchPort());
        assertEquals(TransportType.UDP, clrw.getSipSoftSwitchTransport());
        assertEquals(FieldVisibilityStatus.READ_ONLY, clrw.getSipUsernameVisibility());
        assertEquals(DtmfSendMode.RTP_INBAND, clrw.getDsm());
        assertNull(clrw.getConnectionPolicy());
        assertEquals(FeatureTransportTypes.WEBSERVICES, clrw.getSmsType());
        assertNull(clrw.getCodesFromCMS());
        assertEquals(5222, clrw.getXmppPort());

        clrw.setXmppPortVisibility(FieldVisibilityStatus.READ_ONLY);
        assertEquals(FieldVisibilityStatus.READ_ONLY, clrw.getXmppPortVisibility());
        // A port value too large for an int still leaves the 5222 default in place.
        clrw.getClrw().setAttribute("com.oblezo.xmpp.port", "99999999999");
        assertEquals(5222, clrw.getXmppPort());
    }

    @Test
    public void emptySipFieldsFallBackToTheAttributes() {
        BCombinedLoginResultWrapper result = new BCombinedLoginResultWrapper();
        BAdditionalClientConfiguration acc = new BAdditionalClientConfiguration();
        BSipConfiguration sc = new BSipConfiguration();
        // Empty user and domain fields are what make the SIP getters below use the attributes.
        sc.setUn("");
        sc.setDn("");
        acc.setSc(sc);
        result.setAcc(acc);
        // The URL is split at the @ into user 2002 and domain sip.example, as the asserts below
        // check.
        result.setAttribute("com.oblezo.sip.url", "2002@sip.example");
        result.setAttribute("com.oblezo.sip.port", "5070");
        result.setAttribute("com.oblezo.sip.transport", "TCP");
        CLRW clrw = new CLRW(result);

        assertEquals("2002@sip.example", clrw.getSipUrl());
        assertEquals("2002", clrw.getSipUserName());
        assertEquals("sip.example", clrw.getSipDomainName());
        assertEquals(5070, clrw.getSipSoftSwitchPort());
        assertEquals(TransportType.TCP, clrw.getSipSoftSwitchTransport());

        // An unknown transport name gives UDP rather than failing.
        result.setAttribute("com.oblezo.sip.transport", "SCTP");
        assertEquals(TransportType.UDP, clrw.getSipSoftSwitchTransport());

        // setSipUrl writes the split user and domain back into the same sc object, so its getters
        // see 3003 and other.example.
        clrw.setSipUrl("3003@other.example");
        assertEquals("3003", sc.getUn());
        assertEquals("other.example", sc.getDn());
        assertEquals("3003@other.example", clrw.getSipUrl());
    }
}
