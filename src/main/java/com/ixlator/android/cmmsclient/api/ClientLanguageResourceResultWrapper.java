/*
 * Holds the outcome of a language-file download as mutable fields, each with a getter and a
 * setter; nothing is computed here, and a field that is never set stays false or null.
 */
package com.ixlator.android.cmmsclient.api;

/**
 * Result of a language-file download: whether it worked, why not, and the code and version of
 * the file written.
 */
public class ClientLanguageResourceResultWrapper {

	private boolean operationResult;
	/**
	 * Null until set; getCode on the enum gives the HTTP status that the reason stands for.
	 */
	private LanguageResourceFailureReason failureReason;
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
