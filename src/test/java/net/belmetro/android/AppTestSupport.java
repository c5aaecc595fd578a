/*
 * Test helper shared by the Robolectric tests: launch starts SpeedCheckServer if needed and takes
 * MainActivity through setup, finish tears it down, and waitFor advances the main looper until a
 * condition holds. The static controller tracks one activity at a time.
 */
package net.belmetro.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.SpeedCheckServer;

/** Starts the server stand-in and drives the main looper while the app works. */
final class AppTestSupport {
    private AppTestSupport() {
    }

    static ActivityController<MainActivity> controller;

    static MainActivity launch() throws Exception {
        SpeedCheckServer.ensureRunning();
        // setup runs create, start and resume, so onCreate has already sent its requests when this
        // returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Destroys the launched activity, which stops its timers and a running test. */
    static void finish() {
        if (controller != null) {
            controller.pause().stop().destroy();
            // Cleared so that the tearDown call after an explicit finish does nothing.
            controller = null;
        }
    }

    /** Runs the main looper, with its clock following real time, until the condition holds. */
    static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            Thread.sleep(10);
            // The 10 ms real sleep lets the network threads progress, and idling the looper then
            // runs the posted replies and delayed work due within those 10 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
