package com.oblezo.android.pico.policy;

/**
 * A connection policy handed to LoginManager.setConnPolicy (which keeps none).
 */
public class ConnPolicy {
}
