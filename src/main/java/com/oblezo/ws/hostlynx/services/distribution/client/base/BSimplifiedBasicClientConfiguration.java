/*
 * A serializable bean with a getter and setter per field. Setters store what they get without
 * checks or copies, so the lists and sets are shared with the caller, and fields keep Java
 * defaults (null, false) until set.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.cmms.NumberManipulationRules;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums.AutoStartupMode;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums.ConnectionPolicy;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums.DtmfSendMode;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums.FeatureTransportTypes;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * Basic client configuration: auto-startup mode, call interception, DTMF mode, connection policy, codec lists (general, Wi-Fi, 3G), SMS, and the numbers that override VoIP or mobile calling.
 */
public class BSimplifiedBasicClientConfiguration implements Serializable {

    /**
     * asm, dsm, cpl and smst hold enum constants from DistributionEnums; each stays null until its
     * setter runs.
     */
    private AutoStartupMode asm;
    private boolean eci;
    private DtmfSendMode dsm;
    private ConnectionPolicy cpl;
    /**
     * cp, cpWifi and cp3G are separate lists; nothing here falls back from one to another, so an
     * unset one stays null.
     */
    private List<BCodec> cp;
    private List<BCodec> cpWifi;
    private List<BCodec> cp3G;
    private boolean esms;
    private FeatureTransportTypes smst;
    /**
     * As sets, ovl and oml keep each string once; order and null support depend on the Set the
     * caller passes.
     */
    private Set<String> ovl;
    private Set<String> oml;
    /**
     * NumberManipulationRules and BCodec are Serializable, so these lists survive serialization
     * when the list classes passed in are serializable too.
     */
    private List<NumberManipulationRules> nmr;

    public AutoStartupMode getAsm() {
        return asm;
    }

    public void setAsm(AutoStartupMode asm) {
        this.asm = asm;
    }

    public boolean isEci() {
        return eci;
    }

    public void setEci(boolean eci) {
        this.eci = eci;
    }

    public DtmfSendMode getDsm() {
        return dsm;
    }

    public void setDsm(DtmfSendMode dsm) {
        this.dsm = dsm;
    }

    public ConnectionPolicy getCpl() {
        return cpl;
    }

    public void setCpl(ConnectionPolicy cpl) {
        this.cpl = cpl;
    }

    public List<BCodec> getCp() {
        return cp;
    }

    public void setCp(List<BCodec> cp) {
        this.cp = cp;
    }

    public List<BCodec> getCpWifi() {
        return cpWifi;
    }

    public void setCpWifi(List<BCodec> cpWifi) {
        this.cpWifi = cpWifi;
    }

    public List<BCodec> getCp3G() {
        return cp3G;
    }

    public void setCp3G(List<BCodec> cp3G) {
        this.cp3G = cp3G;
    }

    public boolean isEsms() {
        return esms;
    }

    public void setEsms(boolean esms) {
        this.esms = esms;
    }

    public FeatureTransportTypes getSmst() {
        return smst;
    }

    public void setSmst(FeatureTransportTypes smst) {
        this.smst = smst;
    }

    public Set<String> getOvl() {
        return ovl;
    }

    public void setOvl(Set<String> ovl) {
        this.ovl = ovl;
    }

    public Set<String> getOml() {
        return oml;
    }

    public void setOml(Set<String> oml) {
        this.oml = oml;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this configuration.
     */
    public List<NumberManipulationRules> getNmr() {
        return nmr;
    }

    public void setNmr(List<NumberManipulationRules> nmr) {
        this.nmr = nmr;
    }
}
