/*
 * Checks that FileServiceManager turns refusals into error reports instead of sending data. A
 * NanoHTTPD server answers every request with 400 and a body the test swaps between cases, and it
 * logs each request's method and path. An upload must stop after its pre-check GET and report
 * either a quota message, chosen by the error code, or an empty message. A download with a null or
 * parent-escaping id must fail before any request is made. The static fields
 * ConnectionManager.currentUrl and CommunicationsCenter.lastKnownServerVersion are set by
 * reflection before the first call.
 */
package com.norronix.workspace.core;

import android.content.Context;

import com.norronix.workspace.R;
import com.norronix.workspace.TestServer;
import com.norronix.workspace.network.CommunicationsCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

import static org.junit.Assert.assertEquals;

/** Rules of FileServiceManager the whiteboard's uploads and downloads rest on. */
@RunWith(RobolectricTestRunner.class)
public class FileServiceRulesTest {

    /** Records what each call reports. */
    static class Result implements OnFileServiceEvent {
        /**
         * Synchronized because the callbacks may run on network threads while the test thread
         * polls the list.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        public void onError(String message) {
            calls.add("error:" + message);
        }

        public void onComplete(String fileId) {
            calls.add("ok:" + fileId);
        }
    }

    @Test
    public void refusedFilesAreNotSentAndEscapingIdsNotFetched() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        // Held in a one-element array so the anonymous server reads whatever body the loop below
        // puts into it.
        String[] refusal = {"{\"ErrorCode\":\"601\",\"Message\":\"Full\"}"};
        NanoHTTPD server = new NanoHTTPD("localhost", 0) {  // a meeting server whose user storage is full
            @Override
            public Response serve(IHTTPSession session) {
                // The log keeps the order of arrival, so index 0 is the first request the manager
                // made.
                requests.add(session.getMethod() + " " + session.getUri());
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json", refusal[0]);
            }
        };
        // Port 0 in the constructor lets the system choose a free port, and getListeningPort gives
        // the one actually bound.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        try {
            set(ConnectionManager.class, "currentUrl", "http://localhost:" + server.getListeningPort() + "/");
            set(CommunicationsCenter.class, "lastKnownServerVersion", "3.1.0");  // a server that answers CanPostFile
            File file = new File(context.getCacheDir(), "a.txt");
            Files.write(file.toPath(), "text".getBytes());
            Result upload = new Result();
            new FileServiceManager().upload(context, file, upload);
            TestServer.await("refusal", () -> !upload.calls.isEmpty());
            // With error code 601 in the body the message is the storage-quota string, not the
            // server's own "Full".
            assertEquals("error:" + context.getString(R.string.error_check_storage_quota_for_user), upload.calls.get(0));
            assertEquals("GET /api/files/CanPostFile/4", requests.get(0));  // asked (and retried) only: nothing posted
            assertEquals(0, requests.stream().filter(r -> r.startsWith("POST")).count());
            // A refusal without an error code, and one that is not JSON: reported with no message.
            for (String body : List.of("{\"Message\":\"Full\"}", "<html>Bad request</html>")) {
                refusal[0] = body;
                Result refused = new Result();
                new FileServiceManager().upload(context, file, refused);
                TestServer.await("refusal " + body, () -> !refused.calls.isEmpty());
                // Both bodies give the same bare "error:", so the quota message depends on the
                // error code and not on the 400 status alone.
                assertEquals(List.of("error:"), refused.calls);
            }

            requests.clear();
            Result escaping = new Result();
            new FileServiceManager().download(context, "../shared_prefs/x.xml", escaping);
            new FileServiceManager().download(context, null, escaping);
            // Checked with no wait, so both ids are expected to be rejected inside download
            // itself; the empty message belongs to the escaping id and the named one to null.
            assertEquals(List.of("error:", "error:File ID null"), escaping.calls);
            assertEquals(0, requests.size());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop();
        }
    }

    /**
     * Writes a static field, hence null as the target; setAccessible lets it reach a private
     * field.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
