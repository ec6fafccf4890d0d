/*
 * End-to-end persistence tests against a real server process and its SQL database. Each test
 * starts from an emptied database, drives the server through ChatClient sockets, sends
 * console-style commands such as commit, shutdown and update, then starts a fresh process or
 * reconnects. The test checks that groups, roles, messages with files, polls, votes and tasks come
 * back through the LoginData of a new login. Row counts read straight from the database show that
 * a repeated commit adds nothing.
 */
package new_build.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import new_build.models.common.data.SepFile;
import new_build.models.common.messages.Command;
import new_build.models.common.messages.Message;
import new_build.models.common.messages.ServerStatus;
import new_build.models.common.polls.Poll;
import new_build.models.common.polls.Vote;
import new_build.models.network_organisation.Group;
import new_build.models.network_organisation.GroupInformation;
import new_build.models.network_organisation.Pair;
import new_build.models.network_organisation.UserLogin;
import new_build.models.taskboard.EditTask;
import new_build.models.taskboard.State;
import new_build.models.taskboard.Task;
import new_build.server.constants.PermissionRole;
import new_build.server.database.SQLConnection;

/**
 * What the server stores with commit comes back after a restart and an update.
 */
class PersistenceTest {

    @BeforeEach
    void emptyDatabase() throws Exception {
        // Each test needs the same empty starting state, because user names and group names must
        // be unique.
        ServerProcess.emptyDatabase();
    }

    /**
     * Adds up COUNT(*) over seven tables into one number. It is compared before and after a second
     * commit, so it only detects rows added or removed, not rows changed in place.
     */
    private static int rows() throws Exception {
        int rows = 0;
        try (Connection connection = new SQLConnection().getConnection()) {
            for (String table : new String[]{"user", "chatgroups", "roles", "messages", "polls", "votes", "tasks"}) {
                // The table names come only from the literal array above, so the concatenated
                // query holds no outside input.
                ResultSet count = connection.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
                count.next();
                rows += count.getInt(1);
            }
        }
        return rows;
    }

    @Test
    void everythingCommittedComesBackAfterRestart(@TempDir File folder) throws Exception {
        File attachment = new File(folder, "plan.txt");
        Files.writeString(attachment.toPath(), "Inhalt");
        // A small known byte array, so after the restart the profile picture can be compared byte
        // for byte.
        byte[] picture = {1, 2, 3};
        Group group;
        int pollID;
        try (ServerProcess server = new ServerProcess()) {
            // three clients stay connected through the shutdown
            try (ChatClient rita = new ChatClient(); ChatClient sam = ChatClient.loggedIn("sam"); ChatClient tim = ChatClient.loggedIn("tim")) {
                // Rita registers by hand instead of through loggedIn so that she can carry a
                // profile picture; ask consumes only the first reply.
                rita.ask(Group.DEFAULT_GROUP, Command.REGISTER, "", new UserLogin(0, "rita", "Rita", "R", "pw", picture));
                rita.login("rita", "pw");
                rita.send(Group.DEFAULT_GROUP, Command.ADDGROUP, "ritagroup", null);
                group = ((GroupInformation) rita.await(ServerStatus.GROUP_CREATED).getExtension()).getGroup();
                // The member is sent with the password removed, the form the server uses as a key
                // in role maps.
                rita.send(group, Command.ADDUSER, "", sam.user.removePassword());
                rita.await(ServerStatus.MEMBER_JOINED);
                rita.send(group, Command.CHANGEROLE, "", new Pair<>(sam.user.removePassword(), PermissionRole.TEAMLEADER));
                rita.await(ServerStatus.ROLE_CHANGED);
                rita.send(group, Command.SENDMESSAGE, "mit Datei", new SepFile(attachment, "plan.txt"));
                rita.await(ServerStatus.NEW_MESSAGE);
                // The deadline is 86400000 ms, that is 24 × 60 × 60 × 1000, one day ahead, so the
                // poll is still open.
                rita.send(group, Command.ADDPOLL, "", new Poll(0, "Treffen?", new Timestamp(System.currentTimeMillis() + 86400000)));
                pollID = ((Poll) rita.await(ServerStatus.POLL_CREATED).getExtension()).getPollID();
                // A false vote is a vote against, which is later read back through
                // getVotesAgainst.
                rita.send(group, Command.VOTE_POLL, "", new Vote(pollID, false));
                rita.await(ServerStatus.VOTE_SUCCESSFUL);
                // The task starts with no user and state CREATED; its date is today so it can be
                // compared after the restart.
                rita.send(group, Command.ADDTASK, "", new Task(0, null, group, "Putzen", "Küche", java.sql.Date.valueOf(LocalDate.now()), null, State.CREATED));
                int taskID = ((Task) rita.await(ServerStatus.TASK_ADDED).getExtension()).getTaskID();
                // A null state with a user only assigns the task to sam and leaves its state
                // unchanged.
                rita.send(group, Command.CHANGETASK, "", new EditTask(taskID, null, sam.user.removePassword()));
                rita.await(ServerStatus.TASK_CHANGED);
                server.command("commit");
                // The first commit writes everything. The count taken here must match after an
                // immediate second commit, so duplicate inserts would show up.
                int rows = rows();
                server.command("commit");
                assertEquals(rows, rows(), "a second commit stores nothing twice");
                // Shutdown is sent while the three clients are still open, so the server has to
                // stop with live connections.
                server.command("shutdown");
            }
        }

        // A new server process against the same database, with a client that has never logged in
        // there.
        try (ServerProcess server = new ServerProcess(); ChatClient sam = new ChatClient()) {
            sam.login("sam", "pwsam");
            // The Group object from the first run is the map key, so group equality must hold
            // across processes.
            GroupInformation information = sam.loginData.getGroupInformationMap().get(group);
            assertEquals(PermissionRole.TEAMLEADER, information.getRoleMap().get(sam.user.removePassword()));
            // get throws if the message is missing, which fails the test.
            Message withFile = information.getMessagesInChatRoom().stream().filter(m -> m.getContent().equals("mit Datei")).findFirst().get();
            assertEquals("rita", withFile.getSendingUser().getUserName());
            assertArrayEquals(picture, withFile.getSendingUser().getProfilePic());
            // The attachment comes back with the bytes written at the start, decoded with the
            // default charset.
            assertEquals("Inhalt", new String(((SepFile) withFile.getExtension()).getByteData()));
            Poll poll = information.getPolls().getFirst();
            assertEquals(1, poll.getVotesAgainst().size());
            assertEquals("rita", poll.getVotesAgainst().getFirst().getUserName());
            Task task = information.getTasks().getFirst();
            assertEquals("sam", task.getUser().getUserName());
            assertEquals(State.CREATED, task.getState());
            // The stored task date is expected as a java.sql.Date that matches today's local date.
            assertEquals(LocalDate.now(), ((java.sql.Date) task.getDate()).toLocalDate());

            // a poll created after the restart gets an id of its own
            sam.send(group, Command.ADDPOLL, "", new Poll(0, "Neu?", new Timestamp(System.currentTimeMillis() + 86400000)));
            // A different id shows that id generation after the restart does not reuse the
            // committed poll's id.
            assertNotEquals(pollID, ((Poll) sam.await(ServerStatus.POLL_CREATED).getExtension()).getPollID());
        }
    }

    @Test
    void newUserHasItsDatabaseIdAndRemovedMemberStaysRemoved() throws Exception {
        Group group;
        try (ServerProcess server = new ServerProcess();
             ChatClient tom = ChatClient.loggedIn("tom"); ChatClient uwe = ChatClient.loggedIn("uwe")) {
            // A positive id shows that registration hands back the id from the database, not the 0
            // the client sent.
            assertTrue(tom.user.getID() > 0);
            assertNotEquals(tom.user.getID(), uwe.user.getID());
            tom.send(Group.DEFAULT_GROUP, Command.ADDGROUP, "tomgroup", null);
            group = ((GroupInformation) tom.await(ServerStatus.GROUP_CREATED).getExtension()).getGroup();
            tom.send(group, Command.ADDUSER, "", uwe.user.removePassword());
            tom.await(ServerStatus.MEMBER_JOINED);
            // The membership is committed first, and the removal happens only after the commit.
            server.command("commit");
            tom.send(group, Command.REMOVEUSER, "", uwe.user.removePassword());
            tom.await(ServerStatus.MEMBER_LEFT);
            // No commit follows the removal, yet after the restart uwe must be missing from the
            // group, so the removal has to be stored without a further commit.
            server.command("shutdown");
        }
        try (ServerProcess server = new ServerProcess(); ChatClient uwe = new ChatClient()) {
            uwe.login("uwe", "pwuwe");
            assertFalse(uwe.loginData.getGroupInformationMap().containsKey(group));
            assertTrue(uwe.loginData.getGroupInformationMap().containsKey(Group.DEFAULT_GROUP));
        }
    }

    @Test
    void updateReadsTheDatabaseAgain() throws Exception {
        try (ServerProcess server = new ServerProcess()) {
            // an update before any commit keeps the default group
            server.command("update");
            try (ChatClient vera = ChatClient.loggedIn("vera")) {
                vera.send(Group.DEFAULT_GROUP, Command.SENDMESSAGE, "gespeichert", null);
                vera.await(ServerStatus.NEW_MESSAGE);
                server.command("commit");
                try (Connection connection = new SQLConnection().getConnection()) {
                    // Changes every message row directly in the database, outside the server, so
                    // only a reread can reveal the new text.
                    connection.createStatement().executeUpdate("UPDATE messages SET content = 'geändert'");
                }
                // After this update, logins must report the database content instead of the
                // server's earlier state.
                server.command("update");
                try (ChatClient veraAgain = new ChatClient()) {
                    veraAgain.login("vera", "pwvera");
                    GroupInformation information = veraAgain.loginData.getGroupInformationMap().get(Group.DEFAULT_GROUP);
                    // getLast is the message vera sent, which the direct SQL change rewrote.
                    assertEquals("geändert", information.getMessagesInChatRoom().getLast().getContent());
                    assertEquals("vera", information.getMessagesInChatRoom().getLast().getSendingUser().getUserName());
                    // A message sent with no extension must read back as null, not as an empty
                    // attachment.
                    assertNull(information.getMessagesInChatRoom().getLast().getExtension());
                }
                // a client connected through the update still hears its groups
                vera.send(Group.DEFAULT_GROUP, Command.SENDMESSAGE, "nachher", null);
                // Vera's original connection, opened before the update, must still receive group
                // broadcasts afterwards.
                assertEquals("nachher", vera.await(ServerStatus.NEW_MESSAGE).getContent());
            }
        }
    }
}
