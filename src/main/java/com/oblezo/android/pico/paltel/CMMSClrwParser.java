/*
 * Turns a CMMS login response into a CombinedLoginResultWrapper that holds SIP, client, visibility
 * and codec settings plus a map of string attributes. parse first creates the configuration
 * objects. It then reads the services, then the resources, then the number manipulation rules and
 * override lists, and last the top-level response attributes. The services must be read before the
 * resources, because an SBC resource only supplies the SIP server when no call service has already
 * set one. setCodecs uses getCodec to build each codec and getCodecPriority to find its place.
 * getCodecPriority keeps a sorted priority list beside each codec list, so the codec lists end up
 * ordered by priority.
 */
package com.oblezo.android.pico.paltel;

import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiResourceAllocation;
import com.ixlator.android.cmmsclient.api.CmmsApiServiceDefinition;
import com.ixlator.android.cmmsclient.data.ClientVoipPolicyRule;
import com.oblezo.cmms.NumberManipulationRules;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientVoipPolicyRule;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CMMSClrwParser {
    
    /**
     * Key fragments that setCodecs matches against codec attribute names split on dots.
     */
    private static final String WIFI = "wifi";
    private static final String THREE_G = "3g";
    private static final String CODEC = "codec";
    private static final String PRIORITY = "priority";
    private static final String ATTRIBUTE = "attributes";
    /**
     * Attribute keys read from a service whose type is CALL_SERVICE_TYPE.
     */
    private static final String CALL_AUTHEMTICATION_NAME = "com.ixlator.cmms.application.call.authentication.username";
    private static final String CALL_USERNAME = "com.ixlator.cmms.application.call.username";
    private static final String CALL_DISPLAY_NAME = "com.ixlator.cmms.application.client.preferences.public.nickname";
    private static final String SMS_ENABLE = "enable.sms";
    private static final String CHAT_PASSWORD = "com.ixlator.cmms.application.chat.authentication.password";
    private static final String CHAT_USERNAME = "com.ixlator.cmms.application.chat.username";
    private static final String CHAT_DOMAIN = "com.ixlator.cmms.application.chat.domain.name";
    private static final String DTMF = "dtmf.send.mode";
    private static final String CONNECTION_POLICY = "connection.policy";
    private static final String CALL_DOMAIN = "com.ixlator.cmms.application.call.domain.name";
    private static final String CALL_SSW_ADDRESS = "com.ixlator.cmms.application.call.ssw.address";
    private static final String CALL_SSW_TRANSPORT = "com.ixlator.cmms.application.call.transport.type";
    private static final String CALL_SSW_PORT = "com.ixlator.cmms.application.call.ssw.port";

    private static final String CALL_PASSWORD = "com.ixlator.cmms.application.call.authentication.password";
    private static final String SIP_SRC_PORT = "com.ixlator.cmms.application.call.sip.source.port";
    private static final String SRTP_ENABLE = "enable.srtp";
    private static final String CALL_SERVICE_TYPE = "com.ixlator.cmms.service.call";
    private static final String CHAT_SERVICE_TYPE = "com.ixlator.cmms.service.chat";
    private static final String CALL_INTERCEPTION_SETTINGS = "com.ixlator.application.client.call.interception.settings";
    private static final String CALL_INTERCEPTION_ENABLED = "enable.call.interception";  
    /**
     * Read from call service attributes and turned into an AutoStartupMode enum constant by name.
     */
    public static final String AUTO_STARTUP_MODE = "auto.startup.mode";
    public static final String WATCHDOG_INTERVAL = "com.ixlator.application.client.watchdog.interval";
    public static final String LOGIN_BOOT_INTERVAL = "com.ixlator.application.client.login.boot.interval";

    /**
     * Top-level response attribute keys for update information.
     */
    private static final String UPDATE_VERSION_AVAILABLE = "com.ixlator.cmms.version.update.available";
    private static final String UPDATE_VERSION_IS_CRITICAL = "com.ixlator.cmms.version.update.critical";
    private static final String UPDATE_VERSION_NUMBER = "com.ixlator.cmms.version.update.number";
    private static final String UPDATE_VERSION_LINK = "com.ixlator.cmms.version.update.link";
    

    public static final String CALL_QUALITY_ENABLED = "com.ixlator.application.client.call.quality.enabled";
    public static final String CALL_QUALITY_INTERVAL = "com.ixlator.application.client.call.quality.interval";
    public static final String CALL_QUALITY_MSG_INTERVAL = "com.ixlator.application.client.call.quality.msg.interval";
    public static final String CALL_QUALITY_TRESHOLD = "com.ixlator.application.client.call.quality.treshold";
    public static final String CALL_QUALITY_PACKT_LOSS_LEVEL = "com.ixlator.application.client.call.quality.packet.loss.level";
 
    /**
     * Resource type strings compared exactly against each resource's type in parse.
     */
    private static final String CALL_RESOURCE_TYPE = "com.ixlator.resource.voip.sbc";
    private static final String CHAT_RESOURCE_TYPE = "com.ixlator.resource.im";
    private static final String HOME_COUNTRY_MCC = "com.ixlator.cmms.application.client.home.mcc";
    private static final String CALL_REGISTRATION_EXPIRES = "sip.register.expires"; 
    
    public static final String CONNECTION_TYPE_HEADER_ENABLED = "com.ixlator.feature.connection.type.header";
    public static final String CLIP_HEADER_ENABLED = "com.ixlator.feature.clip";
    public static final String VIDEO_SETTING = "video.setting";
    public static final String CMS_OFFLINE_MODE_COUNTER_LIMIT = "com.ixlator.feature.offline.limit";



    private static final String VIDEO_SERVICE_TYPE = "com.ixlator.cmms.service.video";
    private static final String VIDEO_MODE = "video.mode";    
    private static final String STUN_TIMEOUT = "com.ixlator.stun.timeout";
    private static final String STUN_SETTING = "com.ixlator.stun.setting";
    private static final String STUN_SIP = "com.ixlator.stun.sip.enabled";
    private static final String STUN_RTP = "com.ixlator.stun.rtp.enabled";
    private static final String STUN_RESOURCE_TYPE = "com.ixlator.resource.voip.stun";
    public static final String CONTENT_SHARING_PRIMARY_IP = "";
    public static final String CONTENT_SHARING_SECONDARY_IP = "";
    
    public static final String CMS_SIP_ALG_INVITE_TIMEOUT = "com.ixlator.application.client.sip.alg.invite.timeout";
    public static final String CMS_SIP_ERRORS = "com.ixlator.application.client.show.sip.errors";
    public static final String CMS_SIP_UREGISTER_TIMEOUT = "com.ixlator.application.client.sip.unregister.timeout";
    
    /**
     * Exceptions from the unguarded steps leave parse without returning. These steps are the SSW
     * port and transport parsing, the DTMF mode lookup, the SBC resource protocol lookup and
     * equals on a null service or resource type. Only the registration expiry, connection policy
     * and auto startup mode are optional.
     */
    public static CombinedLoginResultWrapper parse(CmmsApiLoginResponse calr) {
        CombinedLoginResultWrapper clrw = new CombinedLoginResultWrapper();
        
        BAdditionalClientConfiguration acc = new BAdditionalClientConfiguration();
        BSipConfiguration sc = new BSipConfiguration();
        BSimplifiedBasicClientConfiguration cc =  new BSimplifiedBasicClientConfiguration();
        
        // The SIP configuration and a visibility set built fresh by getFv are set on the
        // additional configuration before they are filled in below.
        acc.setSc(sc);
        acc.setFv(getFv());
        
        List<BClientVoipPolicyRule> vpr = new  ArrayList<BClientVoipPolicyRule> ();
        
        // Each response policy rule is copied field by field (mcc, mnc, wifi, mobile data) into
        // its distribution counterpart, keeping the list order.
        for (ClientVoipPolicyRule n : calr.getVoipPolicyRules()) {
            BClientVoipPolicyRule bvpr = new BClientVoipPolicyRule(n.getMcc(), n.getMnc(), n.getWifi(), n.getMobileData());
            vpr.add(bvpr);
        }
        
        acc.setVpr(vpr);
        // Fixed values set the same way for every response, not read from it.
        cc.setEci(true);
        clrw.setAcc(acc);
        clrw.setCc(cc);


        clrw.setEka(false);

        // Services are matched by exact type string, and other types are ignored. If two call
        // services appear, the later one's values overwrite the earlier one's.
        for (CmmsApiServiceDefinition service : calr.getServices()) {
            if (service.getServiceType().equals(CALL_SERVICE_TYPE)) {
                sc.setUn(service.getAttribute(CALL_USERNAME));
                sc.setAn(service.getAttribute(CALL_AUTHEMTICATION_NAME));
                sc.setDn(service.getAttribute(CALL_DOMAIN));
                sc.setAp(service.getAttribute(CALL_PASSWORD));
                
                // An SSW address in the call service wins over the SBC resource. Port and
                // transport must then be present: Integer.valueOf throws on a null or non-numeric
                // port, and the enum lookup needs the exact constant name.
                if (service.getAttribute(CALL_SSW_ADDRESS) != null) {
                    sc.setSsa(service.getAttribute(CALL_SSW_ADDRESS));
                    sc.setSsp(Integer.valueOf(service.getAttribute(CALL_SSW_PORT)));
                    sc.setSst(TransportType.valueOf(service.getAttribute(CALL_SSW_TRANSPORT)));
                }
                
                clrw.setAttribute("sip.src.port", service.getAttribute(SIP_SRC_PORT));
                clrw.setAttribute("srtp.enabled", service.getAttribute(SRTP_ENABLE));
                clrw.setAttribute("com.upc.pcs.sip.alg.invite.timeout", service.getAttribute(CMS_SIP_ALG_INVITE_TIMEOUT));
                // Unlike the connection policy and startup mode below, this lookup is not in a try
                // block, so an unknown DTMF value ends parse.
                cc.setDsm(DistributionEnums.DtmfSendMode.valueOf((service.getAttribute(DTMF))));
                // Optional: a missing or non-numeric expiry leaves the registration expiry at
                // whatever BSipConfiguration already held.
                try{
                    sc.setRe(Integer.valueOf(service.getAttribute(CALL_REGISTRATION_EXPIRES)).intValue());
                } catch(Throwable e){
                    
                }                
                setCodecs(service, cc);
	  

                // A missing or unknown policy leaves the connection policy unset on cc instead of
                // failing the parse.
                try {
                    cc.setCpl(DistributionEnums.ConnectionPolicy.valueOf(service.getAttribute(CONNECTION_POLICY)));
                } catch (Throwable e) {}
                
                clrw.setAttribute("call.interception.enabled",service.getAttribute(CALL_INTERCEPTION_ENABLED));
                
                try {
                    // Goes through clrw.getCc() rather than cc, and an unknown or missing mode is
                    // ignored.
                    clrw.getCc().setAsm(DistributionEnums.AutoStartupMode.valueOf(service.getAttribute(AUTO_STARTUP_MODE)));
                } catch (Throwable e) {}
                
            } else if (service.getServiceType().equals(CHAT_SERVICE_TYPE)) {
                clrw.setAttribute("com.oblezo.xmpp.jid", service.getAttribute(CHAT_USERNAME));
                clrw.setAttribute("com.oblezo.xmpp.domain", service.getAttribute(CHAT_DOMAIN));
                clrw.setAttribute("com.oblezo.xmpp.password",  service.getAttribute(CHAT_PASSWORD));
                // The presence priority is a fixed value, not taken from the response.
                clrw.setAttribute("com.oblezo.xmpp.presence.priority.android", "25");
                clrw.setAttribute("SMS.send.mode",  service.getAttribute(SMS_ENABLE));
            } else if (service.getServiceType().equals(VIDEO_SERVICE_TYPE)) {
                clrw.setAttribute(VIDEO_SETTING,  service.getAttribute(VIDEO_SETTING));               
            }   
        }
          
        // Runs after all services, so sc.getSsa() already shows whether a call service supplied
        // the SIP server.
        for (CmmsApiResourceAllocation resource : calr.getResources()) {            
            if (resource.getResourceType().equals(CALL_RESOURCE_TYPE)) {
                // For example, a call service with an SSW address makes every SBC resource be
                // ignored. Without one, the first SBC resource sets address, port and transport,
                // and later ones are skipped because ssa is then non-null.
                if(sc.getSsa() == null){
                    sc.setSsa(resource.getIp());
                    sc.setSsp(resource.getPort());
                    sc.setSst(TransportType.valueOf((resource.getProtocol())));
                }
                
            } else if (resource.getResourceType().equals(CHAT_RESOURCE_TYPE)) {
                clrw.setAttribute("com.oblezo.xmpp.host",  resource.getIp());
                clrw.setAttribute("com.oblezo.xmpp.port",  String.valueOf(resource.getPort()));
                
                // The comparison is exact and case-sensitive: "TLS" gives "true", while "tls" or
                // any other protocol gives "false".
                if(resource.getProtocol().equals("TLS")) {
                    clrw.setAttribute("com.oblezo.xmpp.tls.enabled",  String.valueOf(true));
                } else {
                    clrw.setAttribute("com.oblezo.xmpp.tls.enabled",  String.valueOf(false));  
                }
            } else if (resource.getResourceType().equals(STUN_RESOURCE_TYPE)){    
                // The STUN host and port come from the resource fields, and the rest from the
                // resource's own attributes.
                clrw.setAttribute("stun_host",resource.getIp());  
                clrw.setAttribute("stun_port", String.valueOf(resource.getPort()));
                clrw.setAttribute("stun_timeout", resource.getAttribute(STUN_TIMEOUT));
                clrw.setAttribute("stun_setting",resource.getAttribute(STUN_SETTING));
                clrw.setAttribute("stun_sip", resource.getAttribute(STUN_SIP));
                clrw.setAttribute("stun_rtp",resource.getAttribute(STUN_RTP));
            }
        }
          
        
        // Converts the client library's rule type into com.oblezo.cmms.NumberManipulationRules
        // with the same three values, in the same order.
        List<NumberManipulationRules> nmr = new ArrayList<NumberManipulationRules>();

        for (com.ixlator.android.cmmsclient.data.NumberManipulationRules n : calr.getNmr()) {
            nmr.add(new NumberManipulationRules(n.getRegularExpression(), n.getCharactersToRemove(), n.getPrefixToAdd()));
        }
        
        cc.setNmr(nmr);
        
        // Copying into a HashSet drops duplicate entries and does not keep the response order. The
        // same holds for the mobile list below.
        Set<String> overrideVoipList = new HashSet<String>();
        for (String n : calr.getOverrideVoipList()) {
            overrideVoipList.add(n);
        }

        cc.setOvl(overrideVoipList);
        
        Set<String> overrideMobileList = new HashSet<String>();
        for (String n : calr.getOverrideMobileList()) {
            overrideMobileList.add(n);
        }
        
        cc.setOml(overrideMobileList);
        
        // Builds a comma-joined string with a leading comma, then strips it. For example,
        // ["a","b"] becomes ",a", then ",a,b", then "a,b". A null or empty list leaves the value
        // as "".
        String smsMobileArrStr = "";
        if ((calr.getOverrideSMSList() != null) && (calr.getOverrideSMSList().size() != 0)) {
             for (String string : calr.getOverrideSMSList()) { 
                 smsMobileArrStr = new StringBuilder(smsMobileArrStr).append(",").append(string).toString();
             }
             smsMobileArrStr = smsMobileArrStr.substring(1);
        }
        
        clrw.setAttribute("sms.mobile.list", smsMobileArrStr);
        
        // Boolean.valueOf(String) is true only for "true" in any letter case, so a missing or
        // other value gives false.
        clrw.setUa(Boolean.valueOf(calr.getAttribute(UPDATE_VERSION_AVAILABLE)));
        clrw.setCu(Boolean.valueOf(calr.getAttribute(UPDATE_VERSION_IS_CRITICAL)));      
        clrw.setUl(calr.getAttribute(UPDATE_VERSION_LINK));
        clrw.setUvfi(calr.getAttribute(UPDATE_VERSION_NUMBER));
        // The maximum app log level is always set to "1" here.
        clrw.setAttribute("com.oblezo.apploglevel.maximum",  "1");
        clrw.setAttribute("connection.type.header.enabled", calr.getAttribute(CONNECTION_TYPE_HEADER_ENABLED));
        clrw.setAttribute("clip.header.enabled", calr.getAttribute(CLIP_HEADER_ENABLED));      
        clrw.setAttribute("home.country.mcc", calr.getAttribute(HOME_COUNTRY_MCC));
        clrw.setAttribute("com.upc.pcs.show.sip.errors", calr.getAttribute(CMS_SIP_ERRORS));
        clrw.setAttribute("com.upc.pcs.sip_unregister_timeout", calr.getAttribute(CMS_SIP_UREGISTER_TIMEOUT));   
    
        clrw.setAttribute("call.quality.enabled", calr.getAttribute(CALL_QUALITY_ENABLED));
        clrw.setAttribute("call.quality.interval", calr.getAttribute(CALL_QUALITY_INTERVAL));   
        clrw.setAttribute("call.quality.msg.interval", calr.getAttribute(CALL_QUALITY_MSG_INTERVAL)); 
        clrw.setAttribute("call.quality.treshold", calr.getAttribute(CALL_QUALITY_TRESHOLD));
        clrw.setAttribute("call.quality.packet.loss.level", calr.getAttribute(CALL_QUALITY_PACKT_LOSS_LEVEL));         
        clrw.setAttribute("com.upc.user.display.name", calr.getAttribute(CALL_DISPLAY_NAME));   
        clrw.setAttribute("LOGIN_BOOT_INTERVAL", calr.getAttribute(LOGIN_BOOT_INTERVAL));
        clrw.setAttribute("call.interception.settings",calr.getAttribute(CALL_INTERCEPTION_SETTINGS));
        // These keep-alive keys are copied through under the same names as in the response.
        clrw.setAttribute("com.ixlator.cmms.application.client.keep.alive.enabled",calr.getAttribute("com.ixlator.cmms.application.client.keep.alive.enabled"));
        clrw.setAttribute("com.ixlator.cmms.application.client.keep.alive.timeout",calr.getAttribute("com.ixlator.cmms.application.client.keep.alive.timeout"));
        clrw.setAttribute("com.ixlator.application.client.watchdog.interval",calr.getAttribute(WATCHDOG_INTERVAL));
        clrw.setAttribute("com.upc.pcs.offline.mode.counter.limit",calr.getAttribute(CMS_OFFLINE_MODE_COUNTER_LIMIT));
        return clrw;
    }
    
    /**
     * Builds a new visibility object on each call, with all seven SIP-related fields set to
     * READ_ONLY_HIDDEN.
     */
    private static ConfigurationVisibility getFv() {
        ConfigurationVisibility fv = new ConfigurationVisibility();
        
        fv.setUv(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);
        fv.setAnv(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);
        fv.setApv(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);
        fv.setDnv(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);
        fv.setSsav(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);
        fv.setSspv(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);
        fv.setSstv(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);
        
        return fv;
    } 
  
    // Codec keys look like "codec.[3g|wifi.]<name>.attributes" with a matching "...priority" key.
    private static void setCodecs(CmmsApiServiceDefinition service, BSimplifiedBasicClientConfiguration cc) {
        // Each codec list has a parallel priority list. The priority list holds, in ascending
        // order, the priorities of the codecs already inserted, so the index from getCodecPriority
        // is also the codec's slot.
        ArrayList<BCodec> codecsGeneral = new ArrayList<BCodec>();
        ArrayList<BCodec> codecs3g = new ArrayList<BCodec>();
	ArrayList<BCodec> codecsWifi = new ArrayList<BCodec>();
			
	ArrayList<Integer> codecsPrioritiesGeneral = new ArrayList<Integer>();
	ArrayList<Integer> codecsPrioritiesWifi = new ArrayList<Integer>();
	ArrayList<Integer> codecsPriorities3g = new ArrayList<Integer>();
			
	BCodec codec = null;
	String codecStr, codecType, codecName, priorityStr;
	String codecArr[], priorityArr[];
	String priorityType, priorityName;
	int priority;
			
	// Reads the service's attributes map field directly. When two codecs share a priority, their
	// final order depends on this key iteration order, because an equal priority is inserted after
	// the existing ones.
	Collection<String> values = service.attributes.keySet();
	for ( Iterator<String> i = values.iterator(); i.hasNext(); ) {
	    codecStr = i.next();
	    if ((codecStr.startsWith(CODEC)) && (codecStr.endsWith(ATTRIBUTE))) {
				
                // getCodec returns null for a malformed value. That null is still inserted when a
                // valid priority matches.
                codec = getCodec(service.getAttribute(codecStr));
				
                // For example, "codec.wifi.G729.attributes" gives type "wifi" and name "G729".
                // "codec.PCMU.attributes" gives type and name both "PCMU", which sends it to the
                // general list.
                codecArr = codecStr.split("\\.");
                codecType= codecArr[1];
                if((codecType.equals(THREE_G))||(codecType.equals(WIFI)))
                    codecName = codecArr[2];
                else
                    codecName = codecArr[1];
                    
                // Scans every key again to find the priority key for this codec, so the cost grows
                // with the square of the attribute count.
                for ( Iterator<String> j = values.iterator(); j.hasNext(); ) {
                    priorityStr = j.next();
                    if ((priorityStr.startsWith(CODEC)) && (priorityStr.endsWith(PRIORITY))) {
                        priorityArr = priorityStr.split("\\.");
                        priorityType= priorityArr[1];
                        if((priorityType.equals(THREE_G))||(priorityType.equals(WIFI)))
                            priorityName = priorityArr[2];
                        else
                            priorityName = priorityArr[1];                           
                        
                                    
                        // A general codec matches only a general priority key with the same name,
                        // because its type equals its name. "codec.PCMU.priority" matches
                        // "codec.PCMU.attributes" but not "codec.wifi.PCMU.priority".
                        if(!codecType.equals(priorityType) || !codecName.equals(priorityName))
                            continue;
                            
                        // A non-numeric or missing priority returns Integer.MIN_VALUE, and the
                        // codec is then left out of that list.
                        if (codecType.equals(THREE_G)) {
                            priority = getCodecPriority(codecsPriorities3g, service.getAttribute(priorityStr));
                            if (priority != Integer.MIN_VALUE) codecs3g.add(priority, codec);
                        } else if (codecType.equals(WIFI)) {
                            priority = getCodecPriority(codecsPrioritiesWifi, service.getAttribute(priorityStr));
                            if (priority != Integer.MIN_VALUE) codecsWifi.add(priority, codec);
                        } else {
                            priority = getCodecPriority(codecsPrioritiesGeneral, service.getAttribute(priorityStr));
                            if (priority != Integer.MIN_VALUE) codecsGeneral.add(priority, codec);
                        }    
                    }		
                }					
            }	
        }
        
        // The lists are set even when empty, for example when the call service has no codec keys.
        cc.setCpWifi(codecsWifi);
        cc.setCp3G(codecs3g);
        cc.setCp(codecsGeneral);
    }
    
    /**
     * Expects "mime, payload type, ptime, fmtp". For example, "PCMU/8000, 0, 20, null" gives codec
     * "PCMU/8000", pt 0 and ptime 20, with no fmtp. Fields beyond the fourth are ignored.
     */
    private static BCodec getCodec(String codecStr){
        BCodec codec = null;
				
        try{  
            String[] supportedCodecFields = (codecStr.split(","));
		    
            codec = new BCodec();
        			
            String fullMime = supportedCodecFields[0].trim();					
            int preferredPt = (Integer.parseInt(supportedCodecFields[1].trim()));
            int pTime = (Integer.parseInt(supportedCodecFields[2].trim()));
            String fmtp = supportedCodecFields[3].trim();			

            codec.setCdc(fullMime);
            codec.setPt(preferredPt);
            codec.setPtm(pTime);
			
            // The literal text "null" means no fmtp, so the pr value stays unset.
            if(!fmtp.equals("null"))
                codec.setPr(fmtp);
        } 
       
        catch(Throwable t)
        {
            // A null input, fewer than four fields or a non-numeric number all end here, and the
            // method returns null.
            codec = null;
        }
       
        return codec;			
    }
    
    /**
     * Finds the insertion index by counting the leading entries not greater than the new priority,
     * then inserts it there. For example, with [1,3,5] and a new 3, the count passes 1 and 3,
     * stops at 5, inserts at 2 to give [1,3,3,5], and returns 2.
     */
    private static int getCodecPriority(ArrayList<Integer> codecsPriorities, String priorityStr){
        int i;
        
        try
        {
            int newPriority = Integer.valueOf(priorityStr);        

            i = 0;
            for(Iterator<Integer> it = codecsPriorities.iterator(); it.hasNext();){
                int priority = it.next();
                if(priority > newPriority)
                    break;
                i++;                    
            }

            // The priority is recorded before the caller inserts the codec at index i. This keeps
            // both lists the same length and in matching order.
            codecsPriorities.add(i, newPriority);           
        }
        catch (Throwable t)
        {
            // Integer.MIN_VALUE marks a null or unparsable priority. The priority list is left
            // unchanged, since the failure happens before the add.
            i = Integer.MIN_VALUE;
        }
        
        return i;
    }

    
}
