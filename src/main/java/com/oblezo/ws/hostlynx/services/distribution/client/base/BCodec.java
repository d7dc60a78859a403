package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;

/**
 * One codec of the preference list: mime name, payload type, packet time and fmtp parameters.
 */
public class BCodec implements Serializable {

    /**
     * Ints start at 0 and strings at null, so a new codec holds no values until its setters run.
     */
    private String cdc;
    private int pt;
    private int ptm;
    private String pr;

    public String getCdc() {
        return cdc;
    }

    public void setCdc(String cdc) {
        this.cdc = cdc;
    }

    public int getPt() {
        return pt;
    }

    public void setPt(int pt) {
        this.pt = pt;
    }

    public int getPtm() {
        return ptm;
    }

    public void setPtm(int ptm) {
        this.ptm = ptm;
    }

    public String getPr() {
        return pr;
    }

    public void setPr(String pr) {
        this.pr = pr;
    }
}
