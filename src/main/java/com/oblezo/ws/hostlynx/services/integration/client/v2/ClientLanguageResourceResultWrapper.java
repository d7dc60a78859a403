package com.oblezo.ws.hostlynx.services.integration.client.v2;

import java.io.Serializable;

/**
 * Result of a language file download: whether it worked, the reason (NONE when a new file was
 * written, NOT_MODIFIED when the client's version is current), and the file's language and version.
 */
public class ClientLanguageResourceResultWrapper implements Serializable {

    /**
     * True for both 200 and 304; for any other status the download returns null instead of this
     * object.
     */
    private boolean operationResult;
    private LanguageResourceFailureReason failureReason;
    /**
     * Set from the X-language-code and X-language-version headers only when a file was written
     * (200); after NOT_MODIFIED both stay null.
     */
    private String languageCode;
    private String languageVerion;

    public boolean isOperationResult() {
        return operationResult;
    }

    public void setOperationResult(boolean operationResult) {
        this.operationResult = operationResult;
    }

    public LanguageResourceFailureReason getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(LanguageResourceFailureReason failureReason) {
        this.failureReason = failureReason;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageVerion() {
        return languageVerion;
    }

    public void setLanguageVerion(String languageVerion) {
        this.languageVerion = languageVerion;
    }
}
