/*
 * Drives the attendance screens end to end against a local AttendServer, built before each test
 * from a properties file and a clock fixed at 09:30 local time, and stopped after it. A test
 * reaches each screen through open, which starts it from its caller's queued request, and leaves
 * it through back, which finishes it into that caller, so results travel the way the app receives
 * them. dialogAfter reads a dialog's text by waiting for a new latest AlertDialog after an action.
 * The class and certification type the main screen gets depend on the student number stored in
 * CommonPrefs.
 */
package com.seldatix.certuniv.attend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import stubs.AttendServer;

/** The student number, the current class and certifying by number, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class MainFlowTest {
    private AttendServer server;

    @Before
    public void startServer() throws Exception {
        // The fixed clock keeps the server's current class, and the time in its attendance message
        // (09:30), the same whenever the tests run.
        Clock monday = Clock.fixed(LocalDateTime.of(2026, 12, 14, 9, 30).atZone(ZoneId.systemDefault()).toInstant(),
                ZoneId.systemDefault());
        server = AttendServer.start(8090, Paths.get("src/test/resources/attend-test-data.properties"), monday);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // ---- register the student number ----

    @Test
    public void registersTheStudentNumberAndStartsTheClassLookup() {
        // No student number is stored yet, so the main screen's first request goes to
        // StudActivity.
        CertMainActivity main = Host.start(CertMainActivity.class, null);
        Activity stud = open(main, StudActivity.class);
        assertEquals("학번인증하였습니다.", check(stud, "20230001"));
        // The success dialog is answered before back, which then waits for StudActivity to finish
        // into the main screen.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        back(main, stud);

        assertEquals("20230001", CommonPrefs.getStudCD(RuntimeEnvironment.getApplication()));
        assertEquals("20230001", Host.text(main, R.id.tv_student_number));
        // peek leaves the request queued; it shows that the main screen went on to the class
        // lookup with the new number as stud_cd.
        ShadowActivity.IntentForResult lookup = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(ClassActivity.class.getName(), lookup.intent.getComponent().getClassName());
        assertEquals("20230001", lookup.intent.getStringExtra("stud_cd"));
    }

    @Test
    public void studentNumberErrors() {
        Activity stud = Host.start(StudActivity.class, new Intent().putExtra("uni_cd", "KDU"));
        assertEquals("학번을 입력하세요.", dialogAfter(() -> tap(stud, R.id.bt_check_number)));
        // An empty number gives a dialog and queues no request for any screen.
        assertNull(shadowOf(stud).peekNextStartedActivityForResult());

        // An unknown number fails; 20230002 then succeeds three times, a fourth check of it gets a
        // different message, and StudActivity is still open afterwards.
        assertEquals("학번인증 실패하였습니다.\n다시 인증하세요.", check(stud, "29999999"));
        for (int i = 0; i < 3; i++) assertEquals("학번인증하였습니다.", check(stud, "20230002"));
        assertEquals("인증횟수를 초과했습니다. \n관리자(학사지원팀)에게 문의하시기 바랍니다.", check(stud, "20230002"));
        assertFalse(stud.isFinishing());

        server.stop();
        assertEquals("네트웍 오류가 발생하였습니다.\n잠시후에 시도하세요.", check(stud, "20230001"));
    }

    // ---- current class and its certification type ----

    @Test
    public void showsTheCurrentClass() {
        // Stored before start, so the main screen skips StudActivity and its first request is
        // ClassActivity.
        CommonPrefs.saveStudCD(RuntimeEnvironment.getApplication(), "20230001");
        CertMainActivity main = Host.start(CertMainActivity.class, null);
        Activity lookup = open(main, ClassActivity.class);
        // Polls up to 5 s for ClassActivity to set its result, since the lookup answers
        // asynchronously.
        assertTrue(Host.waitUntil(() -> shadowOf(lookup).getResultIntent() != null, 5000));
        assertFalse(lookup.isFinishing()); // it closes 2 s later, the main thread free meanwhile
        back(main, lookup);
        String screen = Host.screen(main);
        // Host.screen gathers the main screen's texts; each value here is part of the class record
        // at the fixed time, and a miss prints the whole screen.
        for (String shown : new String[] {"자료구조", "이영희", "2026-12-14", "09:00", "10:30", "공과대학", "컴퓨터공학과",
                "김철수", "강의실 (301)"}) {
            assertTrue(shown + " in\n" + screen, screen.contains(shown));
        }
        assertEquals("강의인증", Host.text(main, R.id.tv_checkin));
        assertEquals("CERT_NUM", CommonPrefs.getCert_type(main));
    }

    @Test
    public void labelByCertificationTypeAndNoClass() {
        // mainWithClass returns after the lookup has come back, so the label already reflects the
        // certification type the server gave 20230002.
        assertEquals("교수호명방식", Host.text(mainWithClass("20230002"), R.id.tv_checkin));

        CertMainActivity pending = mainWithClass("20230003");
        assertEquals("인증 전", Host.text(pending, R.id.tv_checkin));
        assertEquals(1, pending.mGetCertTypeCnt); // the 15 s re-lookup thread runs
        // One entry per text change of tv_uni_name, true when the change ran on the main looper's
        // thread.
        List<Boolean> onMainThread = new ArrayList<>();
        ((TextView) pending.findViewById(R.id.tv_uni_name)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            }
            public void afterTextChanged(Editable s) {}
        });
        // The wait outlasts the re-lookup period, so one retry request marked cert_type_retry yes
        // can be queued.
        assertTrue(Host.waitUntil(() -> shadowOf(pending).peekNextStartedActivityForResult() != null, 20000));
        assertEquals("yes", shadowOf(pending).getNextStartedActivityForResult().intent.getStringExtra("cert_type_retry"));
        assertEquals(List.of(true), onMainThread); // the re-lookup sets its views on the main thread
        pending.finish(); // ends it

        CommonPrefs.saveStudCD(RuntimeEnvironment.getApplication(), "20230004");
        CertMainActivity main = Host.start(CertMainActivity.class, null);
        Activity lookup = open(main, ClassActivity.class);
        // A student with no current class gets a dialog when the lookup returns, a status text for
        // being outside class time, and a hidden check-in.
        assertEquals("현재 수강중인 강의가 없습니다.", dialogAfter(() -> back(main, lookup)));
        assertEquals("수강시간이 아닙니다.", Host.text(main, R.id.tv_cert_status));
        assertEquals(View.GONE, main.findViewById(R.id.ll_checkin).getVisibility());
    }

    // ---- certify attendance by number ----

    @Test
    public void certifiesAttendanceByNumber() {
        // Tapping check-in opens GetClassCertNoActivity, which passes the typed code on to
        // ClassCertProcActivity; each result then flows back one screen at a time to the main
        // screen.
        CertMainActivity main = mainWithClass("20230001");
        tap(main, R.id.ll_checkin);
        Activity certNo = open(main, GetClassCertNoActivity.class);
        ((EditText) certNo.findViewById(R.id.et_class_cert_no)).setText("4321");
        tap(certNo, R.id.bt_check_class);
        Activity proc = open(certNo, ClassCertProcActivity.class);
        assertTrue(Host.waitUntil(() -> shadowOf(proc).getResultIntent() != null, 5000));
        assertEquals("출석 처리되었습니다. (09:30)", Host.text(proc, R.id.tv_cert_class));
        assertFalse(proc.isFinishing()); // the result shows a second, the main thread free meanwhile
        back(certNo, proc);
        back(main, certNo);

        // The main screen shows and stores the same message, hides check-in, and the server holds
        // exactly one attendance.
        assertEquals("출석 처리되었습니다. (09:30)", Host.text(main, R.id.tv_cert_status));
        assertEquals("출석 처리되었습니다. (09:30)", CommonPrefs.getCert_proc_result(main));
        assertEquals(View.GONE, main.findViewById(R.id.ll_checkin).getVisibility());
        assertEquals(1, server.attendances().size());
    }

    @Test
    public void certificationErrors() {
        // a failed class lookup: check-in looks the class up again, and once that succeeds certifies
        CommonPrefs.saveStudCD(RuntimeEnvironment.getApplication(), "20230001");
        CertMainActivity main = Host.start(CertMainActivity.class, null);
        // Takes the queued lookup request without running it and answers it directly with
        // cert_class fail, as a failed lookup would.
        Intent first = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("현재 수강중인 강의가 없습니다.", dialogAfter(() ->
                shadowOf(main).receiveResult(first, Activity.RESULT_OK, new Intent().putExtra("cert_class", "fail"))));
        // The first tap after a failed lookup starts ClassActivity again instead of certifying;
        // only the second tap, after that lookup has returned, reaches GetClassCertNoActivity.
        tap(main, R.id.ll_checkin);
        back(main, open(main, ClassActivity.class));
        tap(main, R.id.ll_checkin);
        Activity certNo = open(main, GetClassCertNoActivity.class);
        assertEquals("인증번호를 입력하세요.", dialogAfter(() -> tap(certNo, R.id.bt_check_class)));
        assertNull(shadowOf(certNo).peekNextStartedActivityForResult());

        ((EditText) certNo.findViewById(R.id.et_class_cert_no)).setText("1111");
        // A wrong code still reaches ClassCertProcActivity; its failure comes back to certNo as a
        // dialog, certNo stays open, and no attendance is recorded.
        tap(certNo, R.id.bt_check_class);
        Activity proc = open(certNo, ClassCertProcActivity.class);
        assertEquals("인증번호가 일치하지 않습니다.", dialogAfter(() -> back(certNo, proc)));
        assertFalse(certNo.isFinishing());
        assertTrue(server.attendances().isEmpty());

        // without the class code and day the server finds no class
        Activity noClass = Host.start(GetClassCertNoActivity.class,
                new Intent().putExtra("student_no", "20230001").putExtra("uni_cd", "KDU"));
        ((EditText) noClass.findViewById(R.id.et_class_cert_no)).setText("4321");
        // Only the student number and the university are passed, and the proc screen shows the
        // server's answer in its own text view, which is polled for up to 5 s.
        tap(noClass, R.id.bt_check_class);
        Activity noClassProc = open(noClass, ClassCertProcActivity.class);
        assertTrue(Host.waitUntil(() -> Host.text(noClassProc, R.id.tv_cert_class).equals("수강 정보가 없습니다."), 5000));

        // For the certification type given to 20230002, check-in gives a dialog and starts no
        // screen.
        CertMainActivity prof = mainWithClass("20230002");
        assertEquals("교수호명방식으로 출결처리합니다.",
                dialogAfter(() -> tap(prof, R.id.ll_checkin)));
        assertNull(shadowOf(prof).peekNextStartedActivityForResult());
    }

    // ---- helpers ----

    /** The main screen with a stored student number, after its class lookup came back. */
    private CertMainActivity mainWithClass(String student) {
        CommonPrefs.saveStudCD(RuntimeEnvironment.getApplication(), student);
        CertMainActivity main = Host.start(CertMainActivity.class, null);
        // Running the queued lookup and finishing it back delivers the class before the caller
        // looks at the screen.
        back(main, open(main, ClassActivity.class));
        return main;
    }

    /** Types the number on StudActivity, confirms it on StudInfoActivity, and answers the dialog shown. */
    private String check(Activity stud, String number) {
        ((EditText) stud.findViewById(R.id.et_stud_number)).setText(number);
        tap(stud, R.id.bt_check_number);
        Activity info = open(stud, StudInfoActivity.class);
        assertEquals("학번 : " + number, Host.text(info, R.id.tv_stud_no));
        tap(info, R.id.bt_ok);
        // The dialog appears once StudInfoActivity's result reaches StudActivity, so back runs
        // inside dialogAfter.
        return dialogAfter(() -> back(stud, info));
    }

    /** Starts the activity that the caller asked for next, which must be of the expected type. */
    private Activity open(Activity caller, Class<? extends Activity> expected) {
        // startRequested builds the activity named by the caller's next queued request; null means
        // the caller asked for nothing.
        Activity started = Host.startRequested(caller);
        assertNotNull(started);
        assertEquals(expected, started.getClass());
        return started;
    }

    private void back(Activity caller, Activity started) {
        assertTrue(Host.finishInto(caller, started, 10000));
    }

    /** Clicks a view, as a person can only when it is shown. */
    private static boolean tap(View view) {
        // isShown is true only when the view and all its ancestors are visible in an attached
        // window, so a tap on a hidden check-in fails here.
        assertTrue(view.isShown());
        return view.performClick();
    }

    private static boolean tap(Activity activity, int id) {
        return tap(activity.findViewById(id));
    }

    /** Runs the action and waits for a new dialog; answers its message. */
    private static String dialogAfter(Runnable action) {
        // Compared by identity, so a dialog left over from an earlier step never counts; 15 s
        // leaves time for replies that pass through the server.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        assertTrue(Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 15000));
        return Host.latestDialog();
    }
}
