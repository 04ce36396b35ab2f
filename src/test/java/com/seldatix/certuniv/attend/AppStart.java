/*
 * Drives the app against the stub server on port 8090. It opens IntroActivity, then
 * CertMainActivity from the intent IntroActivity started, then up to five result rounds, and
 * prints each screen and its latest dialog through Host.
 */
package com.seldatix.certuniv.attend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;

import stubs.AttendServer;

/**
 * The start: launches IntroActivity under Robolectric as Android would, follows the screens that
 * the app opens (handing each result back) until one waits for the user, and prints each screen.
 * Run by the README's start command; -Dstudent=NUMBER stores a student number first.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AttendServer server = null;
        try {
            // An IOException is taken to mean the port is in use. server then stays null, so the
            // finally block leaves the other server running.
            server = AttendServer.start(8090, Paths.get("stubs/attend-data.properties"));
        } catch (IOException e) {
            System.out.println("(the attendance server already runs on port 8090)");
        }
        String student = System.getProperty("student", "");
        if (!student.isEmpty()) {
            CommonPrefs.saveStudCD(RuntimeEnvironment.getApplication(), student);
        }
        try {
            Activity intro = Host.start(IntroActivity.class, null);
            show(intro);
            // Two seconds of looper time let the work IntroActivity posted run. Robolectric only
            // records the intent it starts, so that intent is launched here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent next = shadowOf(intro).getNextStartedActivity();
            Activity caller = Host.start(CertMainActivity.class, next);
            show(caller);
            // At most five rounds. The loop ends early when no screen was requested or the started
            // screen has not finished within 5 s.
            for (int step = 0; step < 5; step++) {
                Activity started = Host.startRequested(caller);
                if (started == null) break;
                show(started);
                if (!Host.finishInto(caller, started, 5000)) break;
                show(caller);
            }
        } finally {
            if (server != null) server.stop();
        }
    }

    private static void show(Activity activity) {
        // The condition never holds, so this just runs the looper for 300 ms before the screen is
        // read.
        Host.waitUntil(() -> false, 300);
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        System.out.print(Host.screen(activity));
        String dialog = Host.latestDialog();
        if (dialog != null) System.out.println("  [dialog] " + dialog);
    }
}
