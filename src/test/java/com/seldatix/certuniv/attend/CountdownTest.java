/*
 * Tests the check-in countdown against a stub server whose clock is fixed at 09:30. runService
 * runs CertCheckService until it stops itself, records each value cert_count takes and collects
 * the activities it relaunched. The tests compare those sequences, inspect a main screen opened
 * from a service-style intent, and check UpdateStatusActivity's result. setUp starts a fresh
 * server for each test and tearDown stops it, so port 8090 is free again for the next test.
 */
package com.seldatix.certuniv.attend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import stubs.AttendServer;

/** CertCheckService, CertMainActivity reopened by it, and UpdateStatusActivity. */
@RunWith(RobolectricTestRunner.class)
public class CountdownTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in setUp before every test; the tests read statusUpdates from it to see what the
     * app reported.
     */
    private AttendServer server;

    @Before
    public void setUp() throws Exception {
        // With a fixed clock, every run sees the same class as current, whatever the real time is.
        Clock clock = Clock.fixed(LocalDateTime.of(2026, 12, 14, 9, 30).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault());
        server = AttendServer.start(8090, Paths.get("src/test/resources/attend-test-data.properties"), clock);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Puts the given package's activity on top of the running tasks, as the service sees them. */
    private void inFront(String pkg) {
        // Replaces the whole task list with this one task, so the service sees exactly this
        // package on top. The tests show that relaunches happen only while another package is in
        // front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    /**
     * Runs the service with the intent until it stops itself; answers the relaunch intents. counts gets
     * each value cert_count takes, starting with the saved one.
     */
    private List<Intent> runService(Intent intent, List<String> counts) {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The saved count goes in first, so a run from 0 records 0, 2, 4, 6, 0 and not just the
        // changes.
        counts.add(CommonPrefs.getCert_count(app));
        // create and then startCommand(0, 1) run onCreate and onStartCommand, with flags 0 and
        // start id 1, as a first start would.
        CertCheckService service = Robolectric.buildService(CertCheckService.class, intent).create().startCommand(0, 1).get();
        // A value is added only when it differs from the last recorded one, so each change shows
        // once. The wait ends when the service has stopped itself, or fails the assertion after 12
        // s.
        assertTrue(Host.waitUntil(() -> {
            String count = CommonPrefs.getCert_count(app);
            if (!count.equals(counts.get(counts.size() - 1))) counts.add(count);
            return shadowOf(service).isStoppedBySelf();
        }, 12000));
        // Earlier starts were drained before the run, so these are only the service's. Inserting
        // each one at the front puts them back in start order, so index 2 is the third relaunch.
        List<Intent> relaunched = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) relaunched.add(0, i); // handed out latest first
        return relaunched;
    }

    /**
     * Service intent for class C101 with the certification time as text, for running the service
     * without the main screen.
     */
    private static Intent countdown(String time) {
        return new Intent().putExtra("class_cert_time", time).putExtra("class_cd", "C101");
    }

    /**
     * One CallType/CallCnt pair per relaunch, separated by spaces. A missing CallCnt prints as
     * null, and no relaunch gives an empty string.
     */
    private static String callCnts(List<Intent> relaunched) {
        StringBuilder out = new StringBuilder();
        for (Intent i : relaunched) out.append(i.getStringExtra("CallType")).append('/').append(i.getStringExtra("CallCnt")).append(' ');
        return out.toString().trim();
    }

    @Test
    public void cert_num_class_starts_the_countdown_which_relaunches_the_main_screen() {
        // Student 20230001's current class in the test data is C101 with type CERT_NUM, as the
        // last relaunch intent below confirms.
        CommonPrefs.saveStudCD(app, "20230001");
        CertMainActivity main = Host.start(CertMainActivity.class, new Intent());
        // The screen that the main screen requests with a result must finish within 8 s and hand
        // its result back. Only after that does the label change and the service start get
        // recorded.
        assertTrue(Host.finishInto(main, Host.startRequested(main), 8000));
        assertEquals("강의인증", Host.text(main, R.id.tv_checkin));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CertCheckService.class.getName(), started.getComponent().getClassName());
        // This "4" is the time the countdown below runs against.
        assertEquals("4", started.getStringExtra("class_cert_time"));

        // With another package in front, each countdown step relaunches the main screen.
        inFront("com.other.app");
        List<String> counts = new ArrayList<>();
        List<Intent> relaunched = runService(started, counts);
        // Saved 0 with time 4: three steps raise the count by 2 each to 6, matching the three
        // relaunches, and it is reset to 0 when the service stops.
        assertEquals(List.of("0", "2", "4", "6", "0"), counts);
        // Only the final relaunch carries CallCnt "last"; the earlier ones have none.
        assertEquals("from_service/null from_service/null from_service/last", callCnts(relaunched));
        Intent last = relaunched.get(2);
        assertEquals(CertMainActivity.class.getName(), last.getComponent().getClassName());
        // The last relaunch carries the class data that the main screen needs, the same fields
        // that fromService builds by hand.
        assertEquals("20230001 KDU C101 P1 자료구조 CERT_NUM", last.getStringExtra("student_no") + " " + last.getStringExtra("uni_cd") + " "
                + last.getStringExtra("class_cd") + " " + last.getStringExtra("prof_no") + " " + last.getStringExtra("class_name") + " " + last.getStringExtra("cert_type"));
    }

    @Test
    public void countdown_rules_resume_clamp_and_last_step() {
        inFront("com.other.app");
        // resume: 2 of 4 seconds saved leaves 2, i.e. steps 0 and 2, and the saved count goes on from
        // 2; only the final step is "last"
        List<String> counts = new ArrayList<>();
        CommonPrefs.saveCert_count(app, "2");
        assertEquals("from_service/null from_service/last", callCnts(runService(countdown("4"), counts)));
        // Starting from 2, the counts run 2, 4, 6 and then reset to 0, so there are two steps
        // instead of three.
        assertEquals(List.of("2", "4", "6", "0"), counts);
        // a saved count past the time still runs one, final, step
        counts.clear();
        CommonPrefs.saveCert_count(app, "6");
        assertEquals("from_service/last", callCnts(runService(countdown("4"), counts)));
        // 6 is already past 4, so the count goes straight back to 0 after a single relaunch.
        assertEquals(List.of("6", "0"), counts);
        // clamping: 0 and 400 both become 360, so a saved 358 leaves 2; no relaunch while the app is in front
        inFront(app.getPackageName());
        for (String time : new String[] {"0", "400"}) {
            counts.clear();
            // Reset on every pass, because the previous run left the count at 0.
            CommonPrefs.saveCert_count(app, "358");
            assertEquals("", callCnts(runService(countdown(time), counts)));
            // The time is the failure message, so a failure names the input that broke. 358, 360,
            // 362, 0 under a 360 limit mirrors 2, 4, 6, 0 under 4.
            assertEquals(time, List.of("358", "360", "362", "0"), counts);
        }
    }

    /**
     * The extras of a service relaunch, matching what the first test's last intent carried, so the
     * main screen can be opened without running the service.
     */
    private static Intent fromService(boolean last) {
        Intent intent = new Intent().putExtra("CallType", "from_service").putExtra("student_no", "20230001").putExtra("uni_cd", "KDU")
                .putExtra("class_cd", "C101").putExtra("classday", "2026-12-14").putExtra("prof_no", "P1").putExtra("classhour_start_time", "09:00")
                .putExtra("classhour_end_time", "10:30").putExtra("prof_name", "이영희").putExtra("coll_name", "공과대학")
                .putExtra("dept_name", "컴퓨터공학과").putExtra("class_name", "자료구조").putExtra("cert_type", "CERT_NUM");
        return last ? intent.putExtra("CallCnt", "last") : intent;
    }

    @Test
    public void main_screen_reopened_by_the_service_shows_the_class_and_reports_the_status() {
        // The intent carries no student name, university name or processing result, so the screen
        // can only show them from CommonPrefs; they are saved first.
        CommonPrefs.saveStudName(app, "김철수");
        CommonPrefs.saveUniName(app, "경동대학교");
        CommonPrefs.saveCert_proc_result(app, "출석 처리되었습니다. (09:30)");
        CertMainActivity main = Host.start(CertMainActivity.class, fromService(false));
        String screen = Host.screen(main);
        for (String shown : new String[] {"경동대학교", "김철수", "자료구조", "2026-12-14", "09:00", "10:30", "이영희", "공과대학", "컴퓨터공학과", "출석 처리되었습니다. (09:30)"})
            assertTrue(shown + " in\n" + screen, screen.contains(shown));
        // With a saved result and no CallCnt, the check-in row is hidden. With the result cleared
        // and CallCnt "last" below, it is shown.
        assertEquals(View.GONE, main.findViewById(R.id.ll_checkin).getVisibility());
        assertEquals("강의인증", Host.text(main, R.id.tv_checkin));
        // Opening the screen this way sends one status update, built from the intent's university,
        // student, class, day and professor.
        assertTrue(Host.waitUntil(() -> server.statusUpdates().size() == 1, 5000));
        AttendServer.StatusUpdate update = server.statusUpdates().get(0);
        assertEquals("KDU 20230001 C101 2026-12-14 P1", update.univCd() + " " + update.studentNo() + " " + update.classCd() + " " + update.classday() + " " + update.profNo());

        CommonPrefs.saveCert_proc_result(app, "");
        main = Host.start(CertMainActivity.class, fromService(true));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_checkin).getVisibility());
        // At least 2, because the first update is already in the list and only the second one's
        // arrival matters here.
        assertTrue(Host.waitUntil(() -> server.statusUpdates().size() >= 2, 5000));

        // a beacon class: with no beacon set up, check-in asks for Bluetooth
        main = Host.start(CertMainActivity.class, fromService(true).putExtra("cert_type", "BEACON_AUTH"));
        // The row can be clicked because this intent is marked last and the saved result is still
        // empty, which showed the row above.
        main.findViewById(R.id.ll_checkin).performClick();
        assertEquals("블루투스 장치가 꺼져있거나\n블루투스 장치가 기동중입니다.\n잠시후에 시도하세요.", Host.latestDialog());
    }

    private static Intent update(String studentNo) {
        // The five extras UpdateStatusActivity reports; one case removes prof_no to see the screen
        // give up before sending.
        return new Intent().putExtra("student_no", studentNo).putExtra("uni_cd", "KDU").putExtra("class_cd", "C101")
                .putExtra("classday", "2026-12-14").putExtra("prof_no", "P1");
    }

    @Test
    public void status_update_screen_returns_success_or_fail_and_finishes_without_its_extras() {
        // The test data accepts 20230001's update and rejects 20230002's. Either way the screen
        // finishes with RESULT_OK and reports the outcome in update_status.
        for (String[] c : new String[][] {{"20230001", "success"}, {"20230002", "fail"}}) {
            Activity screen = Host.start(UpdateStatusActivity.class, update(c[0]));
            assertTrue(Host.waitUntil(screen::isFinishing, 5000));
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertEquals(c[1], shadowOf(screen).getResultIntent().getStringExtra("update_status"));
        }
        // Two requests were made but only one update is in the stub's list, so the rejected one
        // left none.
        assertEquals(1, server.statusUpdates().size());
        Intent noProf = update("20230001");
        noProf.removeExtra("prof_no");
        // Without prof_no the screen is already finishing when setup returns, and the count stays
        // at 1, so no request was sent.
        assertTrue(Host.start(UpdateStatusActivity.class, noProf).isFinishing());
        assertEquals(1, server.statusUpdates().size());
    }
}
