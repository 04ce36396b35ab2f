/*
 * Checks UnivListActivity against an HTTP server bound to the local port the app requests. On
 * success, it waits until the list holds both universities of the test data and the waiting dialog
 * has closed, then taps the second row and reads the returned extras. The error test first breaks
 * the server's data, then swaps in a plain JDK server that answers FAIL, and each time expects the
 * waiting dialog to close.
 */
package com.seldatix.certuniv.attend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.AttendServer;

/** The university list from /app/getUnivList; a tap hands uni_name and uni_cd back. */
@RunWith(RobolectricTestRunner.class)
public class UnivListActivityTest {
    /**
     * Holds a data file that the error test rewrites after the server has started.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private AttendServer server;

    @After
    public void stop() {
        // Null when a test has already stopped and replaced its server itself, as the error test
        // does.
        if (server != null) server.stop();
    }

    /**
     * Null means no dialog has been shown yet, so the answer is false; a dialog that is present
     * but no longer showing means the waiting dialog opened and then closed.
     */
    private static boolean waitingDialogGone() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && !d.isShowing();
    }

    @Test
    public void listsTheServersUniversitiesAndReturnsTheTappedOne() throws Exception {
        server = AttendServer.start(8090, Paths.get("src/test/resources/attend-test-data.properties"));
        UnivListActivity univ = Host.start(UnivListActivity.class, new Intent());
        ListView list = univ.findViewById(R.id.lv_university);
        // Polls up to 5 s for two rows and a closed waiting dialog, since the list arrives over
        // HTTP.
        assertTrue(Host.waitUntil(() -> list.getChildCount() == 2 && waitingDialogGone(), 5000));
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("  경동대학교\n  서울대학교\n", Host.screen(univ));

        // Row 1 is the second university, so getting back the SNU code shows the tap reads the
        // tapped row, not the first.
        list.getChildAt(1).performClick();
        assertTrue(univ.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(univ).getResultCode());
        Intent result = shadowOf(univ).getResultIntent();
        assertEquals("서울대학교", result.getStringExtra("uni_name"));
        assertEquals("SNU", result.getStringExtra("uni_cd"));
    }

    @Test
    public void aServerErrorClosesTheWaitingDialogAndShowsNoList() throws Exception {
        Path data = tmp.newFile("attend.properties").toPath();
        // A valid file lets the server start; replacing it afterwards means only the activity's
        // request meets the broken value.
        Files.writeString(data, "univ.KDU.univ_name=경동대학교\n");
        server = AttendServer.start(8090, data);
        Files.writeString(data, "check_limit=broken\n"); // the stand-in now answers 500
        UnivListActivity univ = Host.start(UnivListActivity.class, new Intent());
        assertTrue(Host.waitUntil(UnivListActivityTest::waitingDialogGone, 5000));
        assertEquals(View.GONE, univ.findViewById(R.id.lv_university).getVisibility());
        assertEquals(View.VISIBLE, univ.findViewById(R.id.tv_req_uni).getVisibility());
        assertFalse(univ.isFinishing());

        // a server that answers but refuses closes the dialog too
        server.stop();
        server = null;
        // Binds the port that server.stop has just freed, and answers every path with status 200
        // and a FAIL retValue.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);
        refusing.createContext("/", ex -> {
            byte[] body = "{\"retValue\":\"FAIL\"}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        refusing.start();
        // The finally block frees the port even if the wait fails.
        try {
            Host.start(UnivListActivity.class, new Intent());
            assertTrue(Host.waitUntil(UnivListActivityTest::waitingDialogGone, 5000));
        } finally {
            refusing.stop(0);
        }
    }
}
