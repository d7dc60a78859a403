package com.oblezo.mvutil.enums;

/**
 * SIP transport of a soft-switch connection; stored and parsed by its constant name.
 */
public enum TransportType {
    /**
     * Renaming a constant breaks parsing of values stored under the old name.
     */
    UDP, TCP, TLS
}
