/*
 * A serializable bean with a getter and setter per field and no checks; every field is null until
 * its setter runs.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;
import java.util.List;

/**
 * Additional client configuration: the SIP account, its field visibilities and the VoIP policy rules.
 */
public class BAdditionalClientConfiguration implements Serializable {

    private BSipConfiguration sc;
    private BConfigurationVisibility fv;
    private List<BClientVoipPolicyRule> vpr;

    public BSipConfiguration getSc() {
        return sc;
    }

    public void setSc(BSipConfiguration sc) {
        this.sc = sc;
    }

    public BConfigurationVisibility getFv() {
        return fv;
    }

    public void setFv(BConfigurationVisibility fv) {
        this.fv = fv;
    }

    public List<BClientVoipPolicyRule> getVpr() {
        return vpr;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through
     * getVpr.
     */
    public void setVpr(List<BClientVoipPolicyRule> vpr) {
        this.vpr = vpr;
    }
}
