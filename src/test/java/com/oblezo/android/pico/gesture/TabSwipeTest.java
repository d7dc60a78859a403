/*
 * Tests the gesture overlay on a tab's screen. Each test builds PicoStartTab, starts the screen
 * behind one tab as the tab host would, and feeds a three-event swipe into that screen's overlay
 * view. The main screen's current tab then shows whether the swipe moved forward or back.
 */
package com.oblezo.android.pico.gesture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.PicoStartTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A horizontal swipe over a tab's screen moves the main screen to the next or previous tab. */
@RunWith(RobolectricTestRunner.class)
public class TabSwipeTest {

    /** The tab's screen as the main screen's tab host starts it: its content intent, inside the main screen. */
    @SuppressWarnings("unchecked")
    private static Activity openTab(PicoStartTab main, int index) throws Exception {
        // The tab spec is looked up by the tag that listTabObject holds at that index, and its
        // content intent names the activity class to build. The main screen is set as parent
        // before setup, so the tab screen runs inside it as it would under the tab host.
        Intent content = shadowOf(shadowOf(main.tabHost).getSpecByTag(main.listTabObject.get(index))).getContentAsIntent();
        ActivityController<Activity> tab = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(content.getComponent().getClassName()), content);
        shadowOf(tab.get()).setParent(main);
        return tab.setup().get();
    }

    private static void swipe(Activity screen, float fromX, float toX) {
        View overlay = screen.findViewById(R.id.gesture_overlay_view);
        // Down, move and up share the down time t and are 10 ms apart, with y nearly constant. The
        // move passes the midpoint, so 300 to 50 passes 175: a quick, mostly horizontal stroke.
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 205, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 210, 0));
    }

    @Test
    public void swipingRightToLeftAndBackChangesTheTab() throws Exception {
        PicoStartTab main = Robolectric.buildActivity(PicoStartTab.class).setup().get();
        assertEquals(0, main.tabHost.getCurrentTab());

        // Right to left on tab 0 moves to tab 1; left to right on tab 1 moves back to tab 0.
        swipe(openTab(main, 0), 300, 50);
        assertEquals(1, main.tabHost.getCurrentTab());

        swipe(openTab(main, 1), 50, 300);
        assertEquals(0, main.tabHost.getCurrentTab());
    }
}
