package com.oblezo.ws.hostlynx.services.distribution;

/**
 * Enumerations of the distribution service's client configuration.
 */
public class DistributionEnums {

    /** Networks the client may call over. */
    public enum ConnectionPolicy {
        /**
         * Enums serialize by constant name, so a rename breaks stored values.
         */
        WIFI_ONLY, MOBILE_ONLY, USER_CONTROLLED
    }

    /** How DTMF digits are sent. */
    public enum DtmfSendMode {
        /**
         * RFC2833 sends digits as RTP events, RTP_INBAND as audio tones, and SIP_INFO in INFO
         * requests.
         */
        RFC2833, RTP_INBAND, SIP_INFO
    }

    /** How a feature such as SMS reaches the network. */
    public enum FeatureTransportTypes {
        WEBSERVICES, SIP
    }

    /** Whether the client starts with the device. */
    public enum AutoStartupMode {
        ENABLED, DISABLED, USER_CONTROLLED
    }
}
