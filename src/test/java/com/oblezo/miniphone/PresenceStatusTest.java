/*
 * Checks that PresenceStatus reads a presence value from text regardless of case, that toString
 * gives back the value's name, and that an unknown value throws IllegalArgumentException.
 */
package com.oblezo.miniphone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PresenceStatusTest {

    @Test
    public void readsPresenceValueFromTextIgnoringCase() {
        assertEquals(PresenceStatus.PresenceValue.open, new PresenceStatus("OPEN").status);
        assertEquals("closed", new PresenceStatus("closed").toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesUnknownValue() {
        new PresenceStatus("away");
    }
}
