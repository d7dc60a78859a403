package com.oblezo.android.pico;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.util.SparseArray;

import com.oblezo.android.infra.AndroidAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test support. The packaged resources hold one brand's build settings (SBB: login_branding_type
 * SBB_CLIENT, cmms_enable 1); another brand's build is given by handing the program (through
 * AndroidAdapter, where it reads its settings) an application context whose resources hold that
 * build's values. Background tasks run on a paused executor, so a test lets them finish with settle().
 */
public final class Builds {

    private static PausedExecutorService tasks;

    private Builds() {
    }

    /** The build's values: pairs of string resource id and value. */
    public static void use(Object... idsAndValues) {
        final Application app = RuntimeEnvironment.getApplication();
        final SparseArray<String> values = new SparseArray<String>();
        // Arguments go in pairs; an odd count throws ArrayIndexOutOfBoundsException, and a wrong
        // type throws ClassCastException.
        for (int i = 0; i < idsAndValues.length; i += 2) {
            values.put((Integer) idsAndValues[i], (String) idsAndValues[i + 1]);
        }
        Resources base = app.getResources();
        @SuppressWarnings("deprecation")
        final Resources build = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public CharSequence getText(int id) {
                String value = values.get(id);
                // Ids not given keep their packaged value.
                return value != null ? value : super.getText(id);
            }
        };
        AndroidAdapter.setContext(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return build;
            }
        });
    }

    /** AsyncTasks from now on wait for settle(). */
    public static void pauseTasks() {
        tasks = new PausedExecutorService();
        // Only AsyncTasks started after this call wait; settle() before pauseTasks() throws
        // NullPointerException.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    /** Runs the background tasks and what they post to the main thread until nothing is left. */
    public static void settle() {
        // Repeats because what runs on the main thread may start more background tasks.
        do {
            tasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasks.hasQueuedTasks());
    }
}
