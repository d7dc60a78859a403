package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

/**
 * Combined login result of the version 6 service.
 */
public class CombinedLoginResultWrapper extends BCombinedLoginResultWrapper {
}
