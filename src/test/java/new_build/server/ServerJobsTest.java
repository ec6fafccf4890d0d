/*
 * Exercises each server command end to end, with several ChatClient sockets against one server
 * process that is started once for the class on an emptied database. All tests share that server
 * and database, so each test registers its own user names and creates its own groups, because a
 * repeated registration of the same name is refused. The tests check both the reply to the sender
 * and the broadcasts other members receive. Most use fresh logins where a member has to hear a
 * group joined after its first login.
 */
package new_build.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import new_build.models.common.messages.Command;
import new_build.models.common.messages.Message;
import new_build.models.common.messages.ServerStatus;
import new_build.models.common.polls.Poll;
import new_build.models.common.polls.Vote;
import new_build.models.network_organisation.Group;
import new_build.models.network_organisation.GroupInformation;
import new_build.models.network_organisation.Pair;
import new_build.models.network_organisation.User;
import new_build.models.network_organisation.UserList;
import new_build.models.network_organisation.UserLogin;
import new_build.models.taskboard.EditTask;
import new_build.models.taskboard.State;
import new_build.models.taskboard.Task;
import new_build.server.constants.PermissionRole;

/**
 * Each command of the server, from client sockets, against the server as main starts it.
 */
class ServerJobsTest {

    /**
     * Shared by every test, with no reset between them; state left by one test stays visible to
     * the next.
     */
    private static ServerProcess server;

    @BeforeAll
    static void startServer() throws Exception {
        // The database is emptied once, before the single server starts, not before each test.
        ServerProcess.emptyDatabase();
        server = new ServerProcess();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    /**
     * The creator becomes the group's admin. The new Group is taken from the GroupInformation in
     * the GROUP_CREATED reply.
     */
    private static Group createGroup(ChatClient admin, String name) throws Exception {
        admin.send(Group.DEFAULT_GROUP, Command.ADDGROUP, name, null);
        return ((GroupInformation) admin.await(ServerStatus.GROUP_CREATED).getExtension()).getGroup();
    }

    /**
     * Blocks until the admin hears MEMBER_JOINED, so later steps in the test can rely on the
     * membership.
     */
    private static void addMember(ChatClient admin, Group group, ChatClient member) throws Exception {
        admin.send(group, Command.ADDUSER, "", member.user.removePassword());
        admin.await(ServerStatus.MEMBER_JOINED);
    }

    @Test
    void registerTwiceIsRefusedAndWrongPasswordFailsLogin() throws Exception {
        try (ChatClient anna = ChatClient.loggedIn("anna"); ChatClient other = new ChatClient()) {
            assertEquals("anna", anna.user.getUserName());
            assertTrue(anna.loginData.getGroupInformationMap().containsKey(Group.DEFAULT_GROUP));

            // other never logged in, yet REGISTER is accepted as a command, and the name anna is
            // already taken, so it fails.
            Message again = other.ask(Group.DEFAULT_GROUP, Command.REGISTER, "", new UserLogin(0, "anna", "A", "B", "x", null));
            assertEquals(ServerStatus.ERR_EXECUTING_COMMAND, again.getControlHeader());
            // The same socket tries again with the wrong password; login loops until LOGIN_FAILED
            // arrives.
            assertEquals(ServerStatus.LOGIN_FAILED, other.login("anna", "wrong").getControlHeader());
        }
    }

    @Test
    void messageReachesEveryConnectedMemberAndNeedsLogin() throws Exception {
        try (ChatClient ben = ChatClient.loggedIn("ben"); ChatClient cleo = ChatClient.loggedIn("cleo");
             ChatClient stranger = new ChatClient()) {
            Group group = createGroup(ben, "benchat");
            addMember(ben, group, cleo);
            // cleo listens to the group from her next login on
            try (ChatClient cleoAgain = new ChatClient()) {
                cleoAgain.login("cleo", "pwcleo");
                ben.send(group, Command.SENDMESSAGE, "hallo", null);
                // Both the sender and the freshly logged-in member must receive the broadcast.
                for (ChatClient member : new ChatClient[]{ben, cleoAgain}) {
                    Message received = member.await(ServerStatus.NEW_MESSAGE);
                    assertEquals("hallo", received.getContent());
                    // Comparing getClass with equality rules out subclasses, so the sender arrives
                    // as exactly User.
                    assertEquals(User.class, received.getSendingUser().getClass());
                }
            }
            // The stranger has no session, so the server answers SESSION_EXPIRED even before
            // checking membership.
            Message denied = stranger.ask(group, Command.SENDMESSAGE, "hi", null);
            assertEquals(ServerStatus.SESSION_EXPIRED, denied.getControlHeader());
        }
    }

    @Test
    void groupCreatorIsAdminAndNamesMustBeNewAndNonEmpty() throws Exception {
        try (ChatClient dora = ChatClient.loggedIn("dora")) {
            dora.send(Group.DEFAULT_GROUP, Command.ADDGROUP, "doragroup", null);
            GroupInformation created = (GroupInformation) dora.await(ServerStatus.GROUP_CREATED).getExtension();
            assertEquals("doragroup", created.getGroup().getName());
            // The role map is keyed by the password-free user, which is why removePassword is used
            // for the lookup.
            assertEquals(PermissionRole.ADMIN, created.getRoleMap().get(dora.user.removePassword()));

            // Two refusals of ADDGROUP: a name that already exists, and an empty name.
            assertEquals(ServerStatus.ERR_EXECUTING_COMMAND, dora.ask(Group.DEFAULT_GROUP, Command.ADDGROUP, "doragroup", null).getControlHeader());
            assertEquals(ServerStatus.ERR_EXECUTING_COMMAND, dora.ask(Group.DEFAULT_GROUP, Command.ADDGROUP, "", null).getControlHeader());
        }
    }

    @Test
    void membersAndRolesChangeOnlyWithTheRights() throws Exception {
        try (ChatClient emil = ChatClient.loggedIn("emil"); ChatClient fred = ChatClient.loggedIn("fred");
             ChatClient gina = ChatClient.loggedIn("gina")) {
            Group group = createGroup(emil, "emilgroup");

            emil.send(group, Command.ADDUSER, "", fred.user.removePassword());
            // The MEMBER_JOINED extension is the added User.
            assertEquals("fred", ((User) emil.await(ServerStatus.MEMBER_JOINED).getExtension()).getUserName());
            // the added member sees the group at the next login
            try (ChatClient fredAgain = new ChatClient()) {
                fredAgain.login("fred", "pwfred");
                assertTrue(fredAgain.loginData.getGroupInformationMap().containsKey(group));
                // Fred has just been added and not promoted, so he may neither add members nor
                // change roles.
                assertEquals(ServerStatus.PERMISSION_DENIED, fredAgain.ask(group, Command.ADDUSER, "", gina.user.removePassword()).getControlHeader());
                assertEquals(ServerStatus.PERMISSION_DENIED, fredAgain.ask(group, Command.CHANGEROLE, "", new Pair<>(gina.user.removePassword(), PermissionRole.USER)).getControlHeader());
            }

            // As creator and admin, emil may raise a member to TEAMLEADER; the reply is the user
            // and role Pair.
            emil.send(group, Command.CHANGEROLE, "", new Pair<>(fred.user.removePassword(), PermissionRole.TEAMLEADER));
            Pair<?, ?> changed = (Pair<?, ?>) emil.await(ServerStatus.ROLE_CHANGED).getExtension();
            assertEquals(PermissionRole.TEAMLEADER, changed.getB());
            // Even an admin cannot grant ADMIN or OWNER through CHANGEROLE.
            assertEquals(ServerStatus.PERMISSION_DENIED, emil.ask(group, Command.CHANGEROLE, "", new Pair<>(fred.user.removePassword(), PermissionRole.ADMIN)).getControlHeader());
            assertEquals(ServerStatus.PERMISSION_DENIED, emil.ask(group, Command.CHANGEROLE, "", new Pair<>(fred.user.removePassword(), PermissionRole.OWNER)).getControlHeader());

            // the group hears that a member was removed, the removed member too
            try (ChatClient fredListening = new ChatClient()) {
                fredListening.login("fred", "pwfred");
                // Sent while fredListening is logged in, so the removed member also receives
                // MEMBER_LEFT.
                emil.send(group, Command.REMOVEUSER, "", fred.user.removePassword());
                assertEquals("fred", ((User) emil.await(ServerStatus.MEMBER_LEFT).getExtension()).getUserName());
                assertEquals("fred", ((User) fredListening.await(ServerStatus.MEMBER_LEFT).getExtension()).getUserName());
            }
            // the removed member no longer sees it
            try (ChatClient fredAgain = new ChatClient()) {
                fredAgain.login("fred", "pwfred");
                assertFalse(fredAgain.loginData.getGroupInformationMap().containsKey(group));
            }
        }
    }

    @Test
    void onlyAdminsGetAllUsers() throws Exception {
        try (ChatClient hans = ChatClient.loggedIn("hans"); ChatClient ida = ChatClient.loggedIn("ida")) {
            Group group = createGroup(hans, "hansgroup");
            // The reply lists every registered user paired with that user's role in this group;
            // non-members appear with NONE.
            UserList users = (UserList) hans.ask(group, Command.GET_ALL_USERS, "", null).getExtension();
            assertEquals(PermissionRole.ADMIN, users.getUsersWithRole().stream().filter(p -> p.getA().getUserName().equals("hans")).findFirst().get().getB());
            assertEquals(PermissionRole.NONE, users.getUsersWithRole().stream().filter(p -> p.getA().getUserName().equals("ida")).findFirst().get().getB());
            // ida is not in hansgroup, so the same request from her is refused.
            assertEquals(ServerStatus.PERMISSION_DENIED, ida.ask(group, Command.GET_ALL_USERS, "", null).getControlHeader());
        }
    }

    @Test
    void pollTakesOneVoteEachAndStopsWhenAllMembersVoted() throws Exception {
        try (ChatClient jan = ChatClient.loggedIn("jan"); ChatClient kim = ChatClient.loggedIn("kim")) {
            Group group = createGroup(jan, "jangroup");
            addMember(jan, group, kim);
            // A deadline one minute in the past is rejected when the poll is created.
            Timestamp past = new Timestamp(System.currentTimeMillis() - 60000);
            assertEquals(ServerStatus.ERR_EXECUTING_COMMAND, jan.ask(group, Command.ADDPOLL, "", new Poll(0, "zu spät", past)).getControlHeader());

            Timestamp tomorrow = new Timestamp(System.currentTimeMillis() + 86400000);
            jan.send(group, Command.ADDPOLL, "", new Poll(0, "Pizza?", tomorrow));
            Poll poll = (Poll) jan.await(ServerStatus.POLL_CREATED).getExtension();

            // The first vote is a yes.
            jan.send(group, Command.VOTE_POLL, "", new Vote(poll.getPollID(), true));
            // the group learns who voted, not the voter's password
            assertEquals(User.class, jan.await(ServerStatus.VOTE_SUCCESSFUL).getSendingUser().getClass());
            // A second vote from the same user is accepted and replaces the first. The stored poll
            // then shows one vote in all, and that vote is against.
            jan.send(group, Command.VOTE_POLL, "", new Vote(poll.getPollID(), false));
            jan.await(ServerStatus.VOTE_SUCCESSFUL);
            try (ChatClient janAgain = new ChatClient()) {
                janAgain.login("jan", "pwjan");
                Poll stored = janAgain.loginData.getGroupInformationMap().get(group).getPolls().getFirst();
                assertEquals(1, stored.getVoteMap().size());
                assertEquals(1, stored.getVotesAgainst().size());
                // Still running, because only one of the two members, jan and kim, has voted.
                assertTrue(stored.getIsRunning());
            }

            // kim in the group with user rights
            try (ChatClient kimAgain = new ChatClient()) {
                kimAgain.login("kim", "pwkim");
                // A null vote still counts as kim's vote. With 2 of 2 members having voted, the
                // poll stops.
                assertEquals(ServerStatus.VOTE_SUCCESSFUL, kimAgain.ask(group, Command.VOTE_POLL, "", new Vote(poll.getPollID(), null)).getControlHeader());
                // every member has voted: the poll has stopped
                assertEquals(ServerStatus.ERR_EXECUTING_COMMAND, kimAgain.ask(group, Command.VOTE_POLL, "", new Vote(poll.getPollID(), true)).getControlHeader());
            }
        }
    }

    @Test
    void tasksMoveOnlyByTheRules() throws Exception {
        try (ChatClient lea = ChatClient.loggedIn("lea"); ChatClient max = ChatClient.loggedIn("max");
             ChatClient nora = ChatClient.loggedIn("nora")) {
            Group group = createGroup(lea, "leagroup");
            addMember(lea, group, max);
            addMember(lea, group, nora);
            // max and nora log in again here so that their sockets listen to leagroup, which they
            // joined after their first login.
            try (ChatClient member = new ChatClient(); ChatClient otherMember = new ChatClient()) {
                member.login("max", "pwmax");
                otherMember.login("nora", "pwnora");
                Task task = new Task(0, null, group, "Einkaufen", "Milch", java.sql.Date.valueOf(LocalDate.now()), null, State.CREATED);
                member.send(group, Command.ADDTASK, "", task);
                Task added = (Task) member.await(ServerStatus.TASK_ADDED).getExtension();
                assertTrue(added.getTaskID() > 0);
                // The creator and both members all receive TASK_ADDED with the same id.
                assertEquals(added.getTaskID(), ((Task) lea.await(ServerStatus.TASK_ADDED).getExtension()).getTaskID());
                otherMember.await(ServerStatus.TASK_ADDED);

                // only team leaders move a CREATED task on
                assertEquals(ServerStatus.PERMISSION_DENIED, member.ask(group, Command.CHANGETASK, "", new EditTask(added.getTaskID(), State.IN_PROGRESS, null)).getControlHeader());
                lea.send(group, Command.CHANGETASK, "", new EditTask(added.getTaskID(), State.IN_PROGRESS, null));
                assertEquals(State.IN_PROGRESS, ((Task) member.await(ServerStatus.TASK_CHANGED).getExtension()).getState());
                otherMember.await(ServerStatus.TASK_CHANGED);
                // no one outside the group moves its tasks; an unknown task is an error
                try (ChatClient stranger = ChatClient.loggedIn("xena")) {
                    // xena is logged in but not a member of the group, so she is denied permission
                    // rather than given an error.
                    assertEquals(ServerStatus.PERMISSION_DENIED, stranger.ask(group, Command.CHANGETASK, "", new EditTask(added.getTaskID(), State.FINISHED, null)).getControlHeader());
                }
                // Id 9999 is an id no task in this test received, so the change fails as an error,
                // not as a permission problem.
                assertEquals(ServerStatus.ERR_EXECUTING_COMMAND, member.ask(group, Command.CHANGETASK, "", new EditTask(9999, State.FINISHED, null)).getControlHeader());

                // A null state with max as user assigns the task to max, and every member sees the
                // new user.
                member.send(group, Command.CHANGETASK, "", new EditTask(added.getTaskID(), null, member.user.removePassword()));
                assertEquals("max", ((Task) otherMember.await(ServerStatus.TASK_CHANGED).getExtension()).getUser().getUserName());
                member.await(ServerStatus.TASK_CHANGED);
                // another member's task is the team leaders' and its user's only
                assertEquals(ServerStatus.PERMISSION_DENIED, otherMember.ask(group, Command.CHANGETASK, "", new EditTask(added.getTaskID(), State.FINISHED, null)).getControlHeader());

                // max, as the task's user, may finish it, and the reply carries the finishing
                // date.
                member.send(group, Command.CHANGETASK, "", new EditTask(added.getTaskID(), State.FINISHED, null));
                Task finished = (Task) member.await(ServerStatus.TASK_CHANGED).getExtension();
                assertEquals(State.FINISHED, finished.getState());
                // valueOf(LocalDate.now()).getTime() is today's local midnight in milliseconds, so
                // the finishing date has to be stored at day precision.
                assertEquals(java.sql.Date.valueOf(LocalDate.now()).getTime(), finished.getFinishingDate().getTime());
            }
        }
    }

    @Test
    void profileChangeTakesTheNewPasswordAndOnlyTheOwnName() throws Exception {
        try (ChatClient olga = ChatClient.loggedIn("olga")) {
            // The same id and user name with a new first name, last name and password.
            UserLogin changes = new UserLogin(olga.user.getID(), "olga", "Olgi", "Neu", "neu", null);
            Message reply = olga.ask(Group.DEFAULT_GROUP, Command.CHANGEUSER, "", changes);
            assertEquals(ServerStatus.PROFILE_CHANGE_SUCCESSFUL, reply.getControlHeader());
            // The reply becomes the sending user, so later messages carry the changed profile.
            olga.user = (UserLogin) reply.getExtension();
            // A profile with id 0 and a name other than olga's own is refused.
            UserLogin foreign = new UserLogin(0, "anyone", "X", "Y", "z", null);
            assertEquals(ServerStatus.ERR_EXECUTING_COMMAND, olga.ask(Group.DEFAULT_GROUP, Command.CHANGEUSER, "", foreign).getControlHeader());

            try (ChatClient again = new ChatClient()) {
                // On one socket the old password now fails, and then the new one succeeds along
                // with the new first name.
                assertEquals(ServerStatus.LOGIN_FAILED, again.login("olga", "pwolga").getControlHeader());
                assertEquals(ServerStatus.LOGIN_SUCCESSFUL, again.login("olga", "neu").getControlHeader());
                assertEquals("Olgi", again.user.getFirstName());
            }
        }
    }

    @Test
    void aServerOnATakenPortStops() throws Exception {
        // The shared server already holds the port, so this second process is expected to have
        // stopped by itself.
        try (ServerProcess second = new ServerProcess("Shutting down server")) {
            assertTrue(second.stopped());
        }
    }

    @Test
    void logoutEndsTheSessionAndUnknownCommandsAreAnswered() throws Exception {
        try (ChatClient paul = ChatClient.loggedIn("paul")) {
            // An unrecognised command name still gets a reply, COMMAND_UNKNOWN, rather than
            // silence.
            assertEquals(ServerStatus.COMMAND_UNKNOWN, paul.ask(Group.DEFAULT_GROUP, Command.getCommandFromString("fly"), "", null).getControlHeader());
            assertEquals(ServerStatus.LOGOUT_SUCCESSFUL, paul.ask(Group.DEFAULT_GROUP, Command.LOGOUT, "", null).getControlHeader());
            // After logout the client still keeps its user field, but the server has ended the
            // session, so a second logout and a message both get SESSION_EXPIRED.
            assertEquals(ServerStatus.SESSION_EXPIRED, paul.ask(Group.DEFAULT_GROUP, Command.LOGOUT, "", null).getControlHeader());
            assertEquals(ServerStatus.SESSION_EXPIRED, paul.ask(Group.DEFAULT_GROUP, Command.SENDMESSAGE, "x", null).getControlHeader());
        }
    }
}
