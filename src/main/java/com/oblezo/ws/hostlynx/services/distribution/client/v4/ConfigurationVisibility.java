package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;

/**
 * Field visibilities of the version 4 service.
 */
public class ConfigurationVisibility extends BConfigurationVisibility {
}
