/*
 * A serializable bean: fields with a getter and setter each, plus a map of named string
 * attributes. Setters store values without checks or copies, so the other fields keep Java
 * defaults (false, 0, null) until set, and nested configurations are shared with the caller.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Result of a combined login: operation result and failure reason, authorization and server tokens,
 * version update (available, critical, link, version), CMS keep-alive (enabled, interval in
 * seconds), the basic and additional client configuration, and named attributes.
 */
public class BCombinedLoginResultWrapper implements Serializable {

    private boolean or;
    /**
     * Starts null, not NONE; unlike BResultWrapper, nothing here maps a missing reason to
     * OperationFailureReasons.NONE.
     */
    private OperationFailureReasons fr;
    private String at;
    private String st;
    private boolean ua;
    private boolean cu;
    private String ul;
    private String uvfi;
    private boolean eka;
    private int kasi;
    /**
     * cc and acc are held by reference, so changes made through their getters alter this result.
     */
    private BSimplifiedBasicClientConfiguration cc;
    private BAdditionalClientConfiguration acc;
    /**
     * Final and created with the object, so the attribute methods never see a null map; as a
     * HashMap it keeps no order, allows null keys and values and isn't synchronized.
     */
    private final Map<String, String> attributes = new HashMap<String, String>();

    public boolean isOr() {
        return or;
    }

    public void setOr(boolean or) {
        this.or = or;
    }

    public OperationFailureReasons getFr() {
        return fr;
    }

    public void setFr(OperationFailureReasons fr) {
        this.fr = fr;
    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public boolean isUa() {
        return ua;
    }

    public void setUa(boolean ua) {
        this.ua = ua;
    }

    public boolean isCu() {
        return cu;
    }

    public void setCu(boolean cu) {
        this.cu = cu;
    }

    public String getUl() {
        return ul;
    }

    public void setUl(String ul) {
        this.ul = ul;
    }

    public String getUvfi() {
        return uvfi;
    }

    public void setUvfi(String uvfi) {
        this.uvfi = uvfi;
    }

    public boolean isEka() {
        return eka;
    }

    public void setEka(boolean eka) {
        this.eka = eka;
    }

    public int getKasi() {
        return kasi;
    }

    public void setKasi(int kasi) {
        this.kasi = kasi;
    }

    public BSimplifiedBasicClientConfiguration getCc() {
        return cc;
    }

    public void setCc(BSimplifiedBasicClientConfiguration cc) {
        this.cc = cc;
    }

    public BAdditionalClientConfiguration getAcc() {
        return acc;
    }

    public void setAcc(BAdditionalClientConfiguration acc) {
        this.acc = acc;
    }

    /**
     * The attribute's value; null when it is absent.
     */
    public String getAttribute(String key) {
        // A key set to null also yields null, so the result can't tell a missing attribute from a
        // null one.
        return attributes.get(key);
    }

    public void setAttribute(String key, String value) {
        // A second call with the same key replaces the earlier value.
        attributes.put(key, value);
    }

    public void removeAttribute(String key) {
        // Removing an absent key changes nothing.
        attributes.remove(key);
    }
}
