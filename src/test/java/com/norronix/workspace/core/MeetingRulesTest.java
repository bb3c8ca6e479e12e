package com.norronix.workspace.core;

import android.content.Context;

import com.norronix.workspace.TestServer;
import com.norronix.workspace.login.model.MItem1;
import com.norronix.workspace.network.CommunicationsCenter;
import com.norronix.workspace.ui.activities.MeetingBoardTest;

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

    private MItem1 join() throws Exception {
        String url = TestServer.start(0);
        MItem1 m = TestServer.hostMeeting(url, false);
        TestServer.join(url, m.getShortId(), m.getClientPin());
        return m;
    }

    @Test
    public void downloadSyncWritesTheFileAndRefusesMissingOrEscapingIds() throws Exception {
        MItem1 m = join();
        TestServer.Peer peer = new TestServer.Peer(ConnectionManager.getCurrentUrl(), m.getShortId(), m.getClientPin());
        String fileId = peer.upload(MeetingBoardTest.png("p.png"));
        peer.stop();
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
