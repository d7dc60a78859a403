/*
 * A serializable bean holding one FieldVisibilityStatus per field, each with a getter and setter
 * that store values unchecked. Every field is null until set, so readers must handle null besides
 * the three enum constants.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus;

import java.io.Serializable;

/**
 * Visibility of the SIP account fields in the settings: user, domain, authorization name and password, soft-switch address, port and transport.
 */
public class BConfigurationVisibility implements Serializable {

    /**
     * These fields hold enum constants, and Java serialization writes an enum by its constant
     * name, not by the 0, 1, 2 codes in FieldVisibilityStatus's comment, so renaming a constant
     * breaks reading saved objects.
     */
    private FieldVisibilityStatus uv;
    private FieldVisibilityStatus dnv;
    private FieldVisibilityStatus anv;
    private FieldVisibilityStatus apv;
    private FieldVisibilityStatus ssav;
    private FieldVisibilityStatus sspv;
    private FieldVisibilityStatus sstv;

    public FieldVisibilityStatus getUv() {
        return uv;
    }

    /**
     * Null is accepted, as in every setter here.
     */
    public void setUv(FieldVisibilityStatus uv) {
        this.uv = uv;
    }

    public FieldVisibilityStatus getDnv() {
        return dnv;
    }

    public void setDnv(FieldVisibilityStatus dnv) {
        this.dnv = dnv;
    }

    public FieldVisibilityStatus getAnv() {
        return anv;
    }

    public void setAnv(FieldVisibilityStatus anv) {
        this.anv = anv;
    }

    public FieldVisibilityStatus getApv() {
        return apv;
    }

    public void setApv(FieldVisibilityStatus apv) {
        this.apv = apv;
    }

    public FieldVisibilityStatus getSsav() {
        return ssav;
    }

    public void setSsav(FieldVisibilityStatus ssav) {
        this.ssav = ssav;
    }

    public FieldVisibilityStatus getSspv() {
        return sspv;
    }

    public void setSspv(FieldVisibilityStatus sspv) {
        this.sspv = sspv;
    }

    public FieldVisibilityStatus getSstv() {
        return sstv;
    }

    public void setSstv(FieldVisibilityStatus sstv) {
        this.sstv = sstv;
    }
}
