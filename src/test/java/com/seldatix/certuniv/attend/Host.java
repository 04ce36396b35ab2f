package com.seldatix.certuniv.attend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the start command: starts the activities that the app
 * asks for, runs the main looper while the app waits for the server, and hands results back.
 */
public class Host {

    /**
     * Runs the main looper, its clock going on with the real one as on a phone, until the condition
     * holds or the time runs out; answers the condition.
     */
    public static boolean waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static final Map<Activity, Intent> requests = new HashMap<>();

    /** Starts the activity that the caller asked for next with startActivityForResult, or null. */
    public static Activity startRequested(Activity caller) {
        ShadowActivity.IntentForResult request;
        // The list is shared by all activities, and plain startActivity calls are in it too, with
        // request code -1: skip them.
        do {
            request = shadowOf(caller).getNextStartedActivityForResult();
        } while (request != null && request.requestCode < 0);
        if (request == null) return null;
        try {
            Activity started = start(Class.forName(request.intent.getComponent().getClassName()).asSubclass(Activity.class), request.intent);
            requests.put(started, request.intent);
            return started;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for an activity that startRequested started to finish, and hands its result back. */
    public static boolean finishInto(Activity caller, Activity started, long millis) {
        if (!waitUntil(started::isFinishing, millis)) return false;
        shadowOf(caller).receiveResult(requests.remove(started), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    public static String latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts that a person sees on the activity's screen, one a line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
