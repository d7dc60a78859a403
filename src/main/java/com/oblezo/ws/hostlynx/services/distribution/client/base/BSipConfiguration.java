/*
 * A serializable bean with a getter and setter per field; setters store values unchecked, so the
 * strings may be null or empty and the ints any value, including zero or negative. sst is null and
 * the ints are 0 until set.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.mvutil.enums.TransportType;

import java.io.Serializable;

/**
 * SIP account of the client: user, authorization name and password, domain, soft-switch address, port and transport, registration expiry (seconds).
 */
public class BSipConfiguration implements Serializable {

    private String un;
    private String an;
    private String ap;
    private String dn;
    private String ssa;
    private int ssp;
    /**
     * Java serialization writes this enum by constant name, so renaming UDP, TCP or TLS breaks
     * reading saved objects.
     */
    private TransportType sst;
    private int re;

    public String getUn() {
        return un;
    }

    public void setUn(String un) {
        this.un = un;
    }

    public String getAn() {
        return an;
    }

    public void setAn(String an) {
        this.an = an;
    }

    public String getAp() {
        return ap;
    }

    public void setAp(String ap) {
        this.ap = ap;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getSsa() {
        return ssa;
    }

    public void setSsa(String ssa) {
        this.ssa = ssa;
    }

    public int getSsp() {
        return ssp;
    }

    public void setSsp(int ssp) {
        this.ssp = ssp;
    }

    public TransportType getSst() {
        return sst;
    }

    public void setSst(TransportType sst) {
        this.sst = sst;
    }

    public int getRe() {
        return re;
    }

    public void setRe(int re) {
        this.re = re;
    }
}
