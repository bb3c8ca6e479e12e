package com.norronix.workspace.ui.activities;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;
import com.norronix.workspace.R;
import com.norronix.workspace.TestServer;
import com.norronix.workspace.core.ConnectionManager;
import com.norronix.workspace.login.model.MItem1;
import com.norronix.workspace.network.CommunicationsCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.backend.MeetingServer;

import static com.norronix.workspace.TestServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Whiteboard in a meeting against the stand-in server: users and roles, share, recap, leaving, web conference. */
@RunWith(RobolectricTestRunner.class)
public class MeetingSessionTest {
    private final HubConnection[] other = new HubConnection[1];

    @After
    public void tearDown() {
        if (other[0] != null) other[0].stop();
        CommunicationsCenter.getInstance().disconnect();
        MeetingServer.stop();
    }

    /** Name and Read/write label of each row of the users panel. */
    private static List<String> rows(WhiteboardActivity a) {
        RecyclerView list = a.recyclerUsers;
        list.measure(0, 0);
        list.layout(0, 0, 600, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.textNameUsersItem)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.textReadWriteLabel)).getText());
        }
        return rows;
    }

    @Test
    public void moderatorGrantsAndRevokesWriteAndTheOtherClientsToolsFollow() throws Exception {
        String url = TestServer.start();
        MItem1 m = TestServer.hostMeeting(url, false);
        // The app is the moderator; the other participant joins with the client PIN (Writer).
        WhiteboardActivity a = TestServer.joinWhiteboard(url, m.getShortId(), m.getModeratorPin()).get();
        TestServer.secondClient(url, m.getShortId(), m.getClientPin(), other);
        shadowOf(a).clickMenuItem(R.id.menu_whiteboard_people);
        waitUntil(() -> rows(a).size() == 2);
        assertEquals("[Tester Write, Other Write]", rows(a).toString());
        a.recyclerUsers.getChildAt(1).performClick();   // revoke
        waitUntil(() -> rows(a).contains("Other Read"));
        assertEquals("[Tester Write, Other Read]", rows(a).toString());
        a.recyclerUsers.getChildAt(0).performClick();   // a moderator's own row changes nothing
        a.recyclerUsers.getChildAt(1).performClick();   // grant
        waitUntil(() -> rows(a).contains("Other Write"));
        assertEquals("[Tester Write, Other Write]", rows(a).toString());
    }

    @Test
    public void theOtherClientsToolsFollowItsRole() throws Exception {
        String url = TestServer.start();
        MItem1 m = TestServer.hostMeeting(url, false);
        WhiteboardActivity a = TestServer.joinWhiteboard(url, m.getShortId(), m.getClientPin()).get();
        assertTrue(ConnectionManager.isCanWrite());
        HubProxy moderator = TestServer.secondClient(url, m.getShortId(), m.getModeratorPin(), other);
        String[] me = {ConnectionManager.getCurrentUserId()};
        moderator.invoke(Boolean.class, "RemoveRoleFromUsers", me, "Writer").get();
        waitUntil(() -> !ConnectionManager.isCanWrite());
        TestServer.idle(300);
        assertFalse(ConnectionManager.isCanWrite());
        assertEquals(0.5f, a.containerBottomBarDraw.getAlpha(), 0f);
        assertFalse(a.containerBottomBarDraw.getChildAt(0).isEnabled());
        moderator.invoke(Boolean.class, "AddRoleToUsers", me, "Writer").get();
        waitUntil(() -> ConnectionManager.isCanWrite());
        TestServer.idle(300);
        assertEquals(1f, a.containerBottomBarDraw.getAlpha(), 0f);
        assertTrue(a.containerBottomBarDraw.getChildAt(0).isEnabled());
    }
}
