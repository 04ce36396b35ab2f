/*
 * Tests StudSMSActivity, which gets the expected code in EXTRA_CONFIRM_SMS_NUMBER; enter types a
 * code, clicks check, reads the dialog and presses OK. A code that matches apart from case
 * finishes with RESULT_OK and status ok. A mismatch leaves the screen open with no result, and
 * back then finishes with status back. A start without the extra finishes at once.
 */
package com.seldatix.certuniv.attend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The SMS code confirmation screen. */
@RunWith(RobolectricTestRunner.class)
public class StudSMSActivityTest {

    private static StudSMSActivity start(String code) {
        return Host.start(StudSMSActivity.class,
                new Intent().putExtra(StudSMSActivity.EXTRA_CONFIRM_SMS_NUMBER, code));
    }

    /** Types the code, presses the check button and answers the dialog with OK; returns its message. */
    private static String enter(StudSMSActivity sms, String typed) {
        ((EditText) sms.findViewById(R.id.et_stud_sms_number)).setText(typed);
        sms.findViewById(R.id.bt_check_number).performClick();
        String message = Host.latestDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wait whose condition already holds, used so the main looper runs what the OK click
        // posted before the caller reads the result.
        Host.waitUntil(() -> true, 0);
        return message;
    }

    @Test
    public void aMatchingCodeIgnoringCaseReturnsStatusOk() {
        StudSMSActivity sms = start("aB12c");
        // aB12c and Ab12C differ in the case of every letter, so only a case-insensitive
        // comparison accepts this code.
        assertEquals("인증되었습니다.", enter(sms, "Ab12C"));
        assertTrue(sms.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sms).getResultCode());
        assertEquals("ok", shadowOf(sms).getResultIntent().getStringExtra("status"));
    }

    @Test
    public void wrongCodeStaysBackReturnsStatusBackNoCodeFinishes() {
        StudSMSActivity sms = start("aB12c");
        // aB12d differs in its last character, so it fails whatever the case rule.
        assertEquals("인증번호가 옳바르지 않습니다.", enter(sms, "aB12d"));
        assertFalse(sms.isFinishing());
        assertEquals(null, shadowOf(sms).getResultIntent());

        sms.onBackPressed();
        assertTrue(sms.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sms).getResultCode());
        assertEquals("back", shadowOf(sms).getResultIntent().getStringExtra("status"));

        assertTrue(Host.start(StudSMSActivity.class, new Intent()).isFinishing());
    }
}
