package com.seldatix.certuniv.attend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;

import stubs.AttendServer;

/**
 * CertMainActivity.getCertTypeFromServer asks /app/getCurrentClass through ClassModule and
 * sets the check-in label from the server's certification type. Nothing in the app calls it yet
 * (the 15 s poller reopens ClassActivity), so the tests call it on the main screen directly.
 */
@RunWith(RobolectricTestRunner.class)
public class CertTypeRefreshTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private AttendServer server;
    private Path data;

    private static Clock at(int hour, int minute) {
        return Clock.fixed(LocalDateTime.of(2026, 12, 14, hour, minute).atZone(ZoneId.systemDefault()).toInstant(),
                ZoneId.systemDefault());
    }

    /** The main screen of a stored student, with a copy of the test data served at Monday 09:30. */
    private CertMainActivity mainScreen(String student) throws Exception {
        data = tmp.newFile("attend.properties").toPath();
        Files.copy(Paths.get("src/test/resources/attend-test-data.properties"), data,
                StandardCopyOption.REPLACE_EXISTING);
        server = AttendServer.start(8090, data, at(9, 30));
        CommonPrefs.saveStudCD(RuntimeEnvironment.getApplication(), student);
        return Host.start(CertMainActivity.class, new Intent());
    }

    private static String label(CertMainActivity main) {
        return Host.text(main, R.id.tv_checkin);
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void theLabelFollowsTheServersCertificationType() throws Exception {
        CertMainActivity main = mainScreen("20230002");
        assertEquals("출석인증", label(main));
        main.getCertTypeFromServer();
        assertTrue(Host.waitUntil(() -> label(main).equals("교수호명방식"), 5000));

        Files.writeString(data, Files.readString(data).replace("cert_type=PROF_AUTH", "cert_type=CERT_NUM"));
        main.getCertTypeFromServer();
        assertTrue(Host.waitUntil(() -> label(main).equals("강의인증"), 5000));
    }

    @Test
    public void noClassKeepsTheLabelAnEmptyTypeShowsNotYetCertified() throws Exception {
        CertMainActivity main = mainScreen("20230003");
        server.setClock(at(12, 0)); // no class runs: the server answers FAIL
        main.getCertTypeFromServer();
        assertFalse(Host.waitUntil(() -> !label(main).equals("출석인증"), 1000));
        assertFalse(main.mbGetReturnFromNetwork);

        server.setClock(at(9, 30)); // class C103, whose cert_type is empty
        main.getCertTypeFromServer();
        assertTrue(Host.waitUntil(() -> label(main).equals("인증 전"), 5000));
        assertTrue(main.mbGetReturnFromNetwork);
    }
}
