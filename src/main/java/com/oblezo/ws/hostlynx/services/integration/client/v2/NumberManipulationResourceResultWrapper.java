package com.oblezo.ws.hostlynx.services.integration.client.v2;

/**
 * Result of a number-manipulation file download; the same shape as a language file's.
 */
public class NumberManipulationResourceResultWrapper extends ClientLanguageResourceResultWrapper {
}
