/*
 * Checks each database library against a freshly emptied test database. Before every test, all
 * tables are truncated, the five libraries connect, and two users are stored. Each test writes
 * objects, often twice or after changing them, then reads them back and checks both their values
 * and the row counts. The other four libraries are built on the one UserLib instance, and they are
 * closed in the reverse of their connect order.
 */
package new_build.server.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import new_build.models.common.data.SepFile;
import new_build.models.common.messages.Message;
import new_build.models.common.messages.ServerStatus;
import new_build.models.common.polls.Poll;
import new_build.models.network_organisation.Group;
import new_build.models.network_organisation.User;
import new_build.models.network_organisation.UserLogin;
import new_build.models.taskboard.State;
import new_build.models.taskboard.Task;
import new_build.server.ServerProcess;
import new_build.server.constants.PermissionRole;

/**
 * Each database library reads back what it writes, and writes it once.
 */
class DatabaseLibTest {

    /**
     * JUnit's default lifecycle makes a new test instance for every test method, so these
     * libraries and the group are created afresh each time.
     */
    private UserLib userLib = new UserLib();
    private GroupLib groupLib = new GroupLib(userLib);
    private MessageLib messageLib = new MessageLib(userLib);
    private PollLib pollLib = new PollLib(userLib);
    private TaskLib taskLib = new TaskLib(userLib);
    private User ann;
    private User bob;
    private Group group = new Group(7, "sieben");

    @BeforeEach
    void connect() throws Exception {
        // Truncating first means getAllUserLogin returns only the two users inserted below. They
        // go in with ID 0 and are read back so that ann and bob carry the IDs the database
        // assigned; the first row is taken as ann and the second as bob.
        ServerProcess.emptyDatabase();
        userLib.connect();
        groupLib.connect();
        messageLib.connect();
        pollLib.connect();
        taskLib.connect();
        userLib.insertLoginChanges(new UserLogin(0, "ann", "Ann", "A", "pa", new byte[]{9, 8}));
        userLib.insertLoginChanges(new UserLogin(0, "bob", "Bob", "B", "pb", null));
        UserLogin[] users = userLib.getAllUserLogin();
        ann = users[0];
        bob = users[1];
    }

    @AfterEach
    void close() {
        // Libraries close in the reverse of the order they connected in.
        taskLib.close();
        pollLib.close();
        messageLib.close();
        groupLib.close();
        userLib.close();
    }

    @Test
    void usersComeBackWithPasswordAndPicture() {
        // This reuses ann's stored ID, so the write is expected to change her row rather than add
        // one. Writing it twice and still counting 2 users shows that a repeated write adds
        // nothing.
        UserLogin changed = new UserLogin(ann.getID(), "ann", "Anna", "A", "neu", new byte[]{9, 8});
        userLib.insertLoginChanges(changed);
        userLib.insertLoginChanges(changed);
        UserLogin[] users = userLib.getAllUserLogin();
        assertEquals(2, users.length);
        assertEquals("Anna", users[0].getFirstName());
        assertEquals("neu", users[0].getPassword());
        // Ann's picture bytes survive the round trip, and bob, inserted with a null picture, comes
        // back with null.
        assertArrayEquals(new byte[]{9, 8}, userLib.getUserByID(ann.getID()).getProfilePic());
        assertNull(users[1].getProfilePic());
    }

    @Test
    void groupsAndRolesComeBack() {
        groupLib.insertGroupChanges(group);
        groupLib.insertGroupChanges(group);
        // Bob's role is written twice, first USER and then TEAMLEADER. The last write wins, and
        // the map size of 2 shows his second write replaced his first.
        groupLib.insertRoleChanges(group, ann, PermissionRole.ADMIN);
        groupLib.insertRoleChanges(group, bob, PermissionRole.USER);
        groupLib.insertRoleChanges(group, bob, PermissionRole.TEAMLEADER);
        assertEquals(1, groupLib.getAllGroups().length);
        assertEquals("sieben", groupLib.getAllGroups()[0].getName());
        assertEquals(PermissionRole.TEAMLEADER, groupLib.getRolesInGroup(group).get(bob));
        assertEquals(2, groupLib.getRolesInGroup(group).size());
        assertEquals(group, groupLib.getGroupsByUserID(bob.getID()).getFirst());
        // Once the group's roles are deleted, bob is in no group, so group membership by user is
        // derived from the roles.
        groupLib.deleteRolesOfGroup(group);
        assertTrue(groupLib.getGroupsByUserID(bob.getID()).isEmpty());
    }

    @Test
    void messagesComeBackWithTheirFileOnce() {
        SepFile picture = new SepFile("bild.png", new byte[]{1, 2});
        picture.setImage(true);
        Message withFile = new Message(group, ServerStatus.NEW_MESSAGE, ann, "Bild", picture);
        Message plain = new Message(group, ServerStatus.MEMBER_JOINED, bob, "hallo", null);
        // Moving plain 5 ms later gives the two messages distinct times, and the test expects
        // withFile first and plain last.
        plain.setTimeStamp(new Date(withFile.getTimeStamp().getTime() + 5));
        // Each message is written twice; reading back 2 messages shows the repeats added no rows.
        for (int i = 0; i < 2; i++) {
            messageLib.insertMessageChanges(withFile);
            messageLib.insertMessageChanges(plain);
        }
        var messages = messageLib.getMessagesInGroup(group);
        assertEquals(2, messages.size());
        SepFile file = (SepFile) messages.getFirst().getExtension();
        assertEquals("bild.png", file.getName());
        assertTrue(file.isImage());
        assertArrayEquals(new byte[]{1, 2}, file.getByteData());
        // Comparing milliseconds checks that the timestamp survives exactly, not just to the day.
        assertEquals(withFile.getTimeStamp().getTime(), messages.getFirst().getTimeStamp().getTime());
        assertEquals("ann", messages.getFirst().getSendingUser().getUserName());
        assertEquals(ServerStatus.MEMBER_JOINED, messages.getLast().getControlHeader());
        assertNull(messages.getLast().getExtension());
    }

    @Test
    void pollsComeBackWithVotesAndAbstentions() {
        Poll running = new Poll(3, "Ja?", new Timestamp(System.currentTimeMillis() + 60000));
        // Bob's null vote counts as an abstention.
        running.addVote(ann, true);
        running.addVote(bob, null);
        pollLib.insertPollChanges(group, running);
        // Ann's vote changes from for to against and the poll is rewritten. Afterwards she appears
        // only among the votes against, and the votes-for list is empty.
        running.addVote(ann, false);
        pollLib.insertPollChanges(group, running);
        // This poll started 60 s ago and ended 1 s ago, so it must read back as not running.
        Poll ended = new Poll(4, "Vorbei", new Timestamp(System.currentTimeMillis() - 60000), new Timestamp(System.currentTimeMillis() - 1000));
        ended.getVoteMap().put(bob, true);
        pollLib.insertPollChanges(group, ended);

        var polls = pollLib.getPollsOfGroup(group);
        assertEquals(2, polls.size());
        // Polls are picked by ID because the test does not rely on their order.
        Poll first = polls.stream().filter(p -> p.getPollID() == 3).findFirst().get();
        assertEquals(ann, first.getVotesAgainst().getFirst());
        assertEquals(bob, first.getVotesAbstensions().getFirst());
        assertTrue(first.getVotesFor().isEmpty());
        Poll second = polls.stream().filter(p -> p.getPollID() == 4).findFirst().get();
        assertFalse(second.getIsRunning());
        assertEquals(bob, second.getVotesFor().getFirst());
    }

    @Test
    void tasksComeBackAndChangesUpdateTheRow() {
        // The date is taken at day precision so it can compare equal after the round trip.
        Date today = Date.valueOf(LocalDate.now());
        Task task = new Task(1, null, group, "Titel", "Inhalt", today, null, State.CREATED);
        // Every state of the task is written twice, and a single row at the end shows the writes
        // update it in place.
        taskLib.insertTaskChanges(task);
        taskLib.insertTaskChanges(task);
        task.setUser(bob);
        task.setState(State.FINISHED);
        task.setFinishingDate(today);
        taskLib.insertTaskChanges(task);
        taskLib.insertTaskChanges(task);

        var tasks = taskLib.getTasksOfGroup(group);
        assertEquals(1, tasks.size());
        assertEquals(State.FINISHED, tasks.getFirst().getState());
        assertEquals(bob, tasks.getFirst().getUser());
        assertEquals(today, tasks.getFirst().getFinishingDate());
        assertEquals(today, tasks.getFirst().getDate());

        // a cleared user and finishing date are written too
        task.setUser(null);
        task.setFinishingDate(null);
        taskLib.insertTaskChanges(task);
        tasks = taskLib.getTasksOfGroup(group);
        assertEquals(1, tasks.size());
        assertNull(tasks.getFirst().getUser());
        assertNull(tasks.getFirst().getFinishingDate());
    }
}
