package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;

/**
 * A VoIP policy rule: on the network of this MCC/MNC, whether calls may go over Wi-Fi and over
 * mobile data.
 */
public class BClientVoipPolicyRule implements Serializable {

    private final String mcc;
    private final String mnc;
    private final boolean wifi;
    private final boolean mobileData;

    /**
     * MCC and MNC are kept as strings, so leading zeros as in "01" survive. All fields are final,
     * so a rule cannot change after construction.
     */
    public BClientVoipPolicyRule(String mcc, String mnc, boolean wifi, boolean mobileData) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.wifi = wifi;
        this.mobileData = mobileData;
    }

    public String getMcc() {
        return mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public boolean isWifi() {
        return wifi;
    }

    public boolean isMobileData() {
        return mobileData;
    }
}
