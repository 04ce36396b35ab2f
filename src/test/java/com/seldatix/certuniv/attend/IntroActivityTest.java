/*
 * Walks the launch path: the splash screen starts nothing during setup, and only after the main
 * looper has idled two seconds does it start CertMainActivity. That screen, built from the
 * forwarded intent, shows today's day of month and at once asks StudActivity for a result with
 * request code 103, whose screen shows the app name as its university name.
 */
package com.seldatix.certuniv.attend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void splashOpensMainScreenWhichAsksForTheStudentNumber() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // getNextStartedActivity removes the intent it returns, so null here means the splash has
        // started nothing yet.
        assertEquals(null, shadowOf(intro).getNextStartedActivity());
        // Running the paused main looper two seconds ahead delivers the splash's delayed start of
        // the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent main = shadowOf(intro).getNextStartedActivity();
        assertEquals(CertMainActivity.class.getName(), main.getComponent().getClassName());

        CertMainActivity cert = Robolectric.buildActivity(CertMainActivity.class, main).setup().get();
        // Pattern dd gives a two-digit day, so on the seventh of a month the view must show 07,
        // not 7.
        assertEquals(new SimpleDateFormat("dd").format(new Date()),
                ((TextView) cert.findViewById(R.id.tv_now_day)).getText().toString());
        ShadowActivity.IntentForResult stud = shadowOf(cert).getNextStartedActivityForResult();
        assertNotNull(stud);
        assertEquals(103, stud.requestCode);
        assertEquals(StudActivity.class.getName(), stud.intent.getComponent().getClassName());

        StudActivity studActivity = Robolectric.buildActivity(StudActivity.class, stud.intent).setup().get();
        assertEquals(cert.getString(R.string.app_name),
                ((TextView) studActivity.findViewById(R.id.tv_univ_name)).getText().toString());
    }
}
