package com.norronix.workspace.core;

import android.content.Context;

import com.norronix.workspace.TestServer;
import com.norronix.workspace.login.model.MItem1;
import com.norronix.workspace.network.CommunicationsCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.backend.MeetingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules under the meeting jobs: the blocking download of the recap export, role changes of the local user. */
@RunWith(RobolectricTestRunner.class)
public class MeetingRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        CommunicationsCenter.getInstance().disconnect();
        TestServer.stop();
    }

    private String join() throws Exception {
        String url = TestServer.start();
        MItem1 m = TestServer.hostMeeting(url, false);
        TestServer.join(url, m.getShortId(), m.getClientPin());
        return url;
    }

    @Test
    public void downloadSyncWritesTheFileAndRefusesMissingOrEscapingIds() throws Exception {
        String url = join();
        String fileId = TestServer.uploadPng(url, ConnectionManager.getCurrentAuthToken(), 4, 3);
        FileServiceManager files = new FileServiceManager();
        assertTrue(files.downloadSync(context, fileId));
        File file = new File(context.getFilesDir(), fileId);
        assertEquals((byte) 0x89, java.nio.file.Files.readAllBytes(file.toPath())[0]);  // a PNG
        assertFalse(files.downloadSync(context, "no-such-file"));
        assertFalse(new File(context.getFilesDir(), "no-such-file").exists());
        assertFalse(files.downloadSync(context, null));
        assertFalse(files.downloadSync(context, "../escape"));
        TestServer.stop();
        file.delete();
        assertFalse(files.downloadSync(context, fileId));  // server gone
    }

    @Test
    public void roleChangesTouchOnlyTheLocalUsersWriteRight() throws Exception {
        join();
        WhiteboardManager manager = new WhiteboardManager();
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
