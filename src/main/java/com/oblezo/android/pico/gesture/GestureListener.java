/*
 * Callbacks for horizontal swipes, one for each direction, raised by GestureDetector.
 */
package com.oblezo.android.pico.gesture;

public interface GestureListener {
    void onRightToLeftSwipe();
    void onLeftToRightSwipe();
}
