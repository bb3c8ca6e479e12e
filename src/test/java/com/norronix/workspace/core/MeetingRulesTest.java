/*
 * Checks rules under the meeting screens, mostly against the TestServer backend. Most tests host a
 * meeting and join it through ConnectionManager, then call FileServiceManager,
 * CommunicationsCenter or WhiteboardManager directly and check what they return or store. The hub
 * connection and the server are static state shared across tests, so tearDown disconnects and
 * stops them after every test. The PDF test needs neither; it swaps in a PdfDocument shadow whose
 * write fails.
 */
package com.norronix.workspace.core;

import android.content.Context;
import android.graphics.pdf.PdfDocument;

import com.google.gson.internal.LinkedTreeMap;
import com.norronix.workspace.PrintShadows;
import com.norronix.workspace.TestServer;
import com.norronix.workspace.login.model.MItem1;
import com.norronix.workspace.network.CommunicationsCenter;
import com.norronix.workspace.network.EventGetData;
import com.norronix.workspace.ui.activities.MeetingBoardTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.backend.MeetingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules under the meeting screens: the blocking download and the PDF file of the recap export, a page fetched
 * before the server's version is known, role changes of the local user.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        CommunicationsCenter.getInstance().disconnect();
        TestServer.stop();
    }

    /**
     * Starts the server on a free port, hosts a meeting without a unique pin and joins with its
     * short id and client pin; afterwards ConnectionManager.getCurrentUrl holds that server's URL.
     */
    private MItem1 join() throws Exception {
        String url = TestServer.start(0);
        MItem1 m = TestServer.hostMeeting(url, false);
        TestServer.join(url, m.getShortId(), m.getClientPin());
        return m;
    }

    @Test
    public void downloadSyncWritesTheFileAndRefusesMissingOrEscapingIds() throws Exception {
        MItem1 m = join();
        // A second participant with its own hub connection uploads the image, so the file exists
        // on the server before the local download starts.
        TestServer.Peer peer = new TestServer.Peer(ConnectionManager.getCurrentUrl(), m.getShortId(), m.getClientPin());
        String fileId = peer.upload(MeetingBoardTest.png("p.png"));
        peer.stop();
        FileServiceManager files = new FileServiceManager();
        // downloadSync stores the file under filesDir, named by its FileId, which the next lines
        // read back.
        assertTrue(files.downloadSync(context, fileId));
        File file = new File(context.getFilesDir(), fileId);
        assertEquals((byte) 0x89, java.nio.file.Files.readAllBytes(file.toPath())[0]);  // a PNG
        assertFalse(files.downloadSync(context, "no-such-file"));
        // A failed download leaves no partial file behind under the requested name.
        assertFalse(new File(context.getFilesDir(), "no-such-file").exists());
        assertFalse(files.downloadSync(context, null));
        assertFalse(files.downloadSync(context, "../escape"));
        TestServer.stop();
        // With the server stopped and the earlier copy deleted, nothing from the first download
        // remains, and the call must answer false.
        file.delete();
        assertFalse(files.downloadSync(context, fileId));  // server gone
    }

    /** Storage that is full: writing a PDF fails. */
    @Implements(PdfDocument.class)
    public static class FullStorage extends PrintShadows.Pdf {
        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            throw new IOException("No space left on device");
        }
    }

    @Test
    @Config(shadows = FullStorage.class)
    public void aRecapPdfThatCannotBeWrittenHasNoFile() {
        PdfManager pdf = new PdfManager();
        pdf.create();
        pdf.write();
        // After the failed write the manager keeps no file reference, so callers cannot share a
        // file that was never written.
        assertNull(pdf.getFilePdf());
    }

    @Test
    public void aPageFetchedBeforeTheVersionIsKnownAsksForItAndReportsOnlyThePage() throws Exception {
        join();
        // Cleared after join, because joining learns the version; the page request below then runs
        // while the version is unknown.
        ReflectionHelpers.setStaticField(CommunicationsCenter.class, "lastKnownServerVersion", "");
        // Copy-on-write because the callbacks arrive off the test thread.
        List<String> events = new CopyOnWriteArrayList<>();
        CommunicationsCenter.getInstance().invokeRetrievePageData("no-such-page", new EventGetData() {
            public void onComplete(LinkedTreeMap data) {
                events.add("page " + data);
            }

            public void onError(Throwable error) {
                events.add("error " + error);
            }
        }, true);
        TestServer.await("page", () -> !events.isEmpty());
        // The extra wait gives a second callback, such as an error from the version query, time to
        // arrive before the list is checked for exactly one entry.
        Thread.sleep(300);
        // A page the server does not have still completes, with an empty map printed as {}.
        assertEquals(Collections.singletonList("page {}"), events);
        // The version fetched on the way is stored even though only the page is reported to the
        // caller.
        assertEquals("3.1.0", CommunicationsCenter.getLastKnownServerVersion());
    }

    @Test
    public void roleChangesTouchOnlyTheLocalUsersWriteRight() throws Exception {
        join();
        WhiteboardManager manager = new WhiteboardManager();
        // Trace: removing Writer from another user and Presenter from the local user both leave
        // the right; removing "writer" from a list holding the local id in upper case clears it,
        // so ids and role names match regardless of case; adding Moderator restores it.
        ConnectionManager.setCanWrite(true);
        String me = ConnectionManager.getCurrentUserId();
        manager.removeRoleFromUsers(new String[]{"someone-else"}, "Writer", "t");
        assertTrue(ConnectionManager.isCanWrite());
        manager.removeRoleFromUsers(new String[]{me}, "Presenter", "t");
        assertTrue(ConnectionManager.isCanWrite());
        manager.removeRoleFromUsers(new String[]{"x", me.toUpperCase()}, "writer", "t");
        assertFalse(ConnectionManager.isCanWrite());
        manager.addRoleToUsers(new String[]{me}, "Moderator", "t");
        assertTrue(ConnectionManager.isCanWrite());
    }
}
