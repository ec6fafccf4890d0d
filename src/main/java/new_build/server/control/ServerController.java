/*
 * Runs the chat server by holding all live group and user state in memory and serving clients over
 * TCP port 1337. The constructor opens the socket, builds the database libraries, loads each
 * group's messages, roles, polls and tasks into teamMap and each login's groups into userGroupMap,
 * then starts a console thread for shutdown, update and commit commands. main then starts the
 * accept loop, which hands every socket to a ConnectionProcessor that calls back here for login,
 * rights, group and listener changes. The maps are written to the database only on commit or
 * shutdown; new users and logout times are written at once. Every database access opens all
 * library connections and closes them again inside a synchronized method.
 */
package new_build.server.control;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.Set;

import new_build.models.common.messages.Message;
import new_build.models.common.messages.ServerStatus;
import new_build.models.common.polls.Poll;
import new_build.models.network_organisation.Connection;
import new_build.models.network_organisation.Group;
import new_build.models.network_organisation.GroupInformation;
import new_build.models.network_organisation.LoginData;
import new_build.models.network_organisation.TeamInfo;
import new_build.models.network_organisation.User;
import new_build.models.network_organisation.UserLogin;
import new_build.models.taskboard.Task;
import new_build.server.constants.PermissionRole;
import new_build.server.control.io.ConnectionProcessor;
import new_build.server.control.observation.MessageInputListener;
import new_build.server.database.GroupLib;
import new_build.server.database.MessageLib;
import new_build.server.database.PollLib;
import new_build.server.database.TaskLib;
import new_build.server.database.UserLib;

public class ServerController {

    /**
     * Highest poll and task ids seen while loading groups; they start at zero and are only raised
     * in fillTeamMapWithInformation.
     */
    public static volatile int maxPollID = 0;
    public static volatile int maxTaskID = 0;

    private static final int PORT = 1337;

    /**
     * Per-group state, replaced as a whole by the update command, which is why the field is
     * volatile.
     */
    private volatile HashMap<Group, TeamInfo> teamMap;
    /**
     * Every known login mapped to its groups; the key set also serves as the registered-user list
     * for validateLogin, userRegistered and getAllUsers.
     */
    private volatile HashMap<UserLogin, LinkedList<Group>> userGroupMap;

    /**
     * Open connections, changed only inside methods synchronized on this controller.
     */
    private LinkedList<ConnectionProcessor> connectionList;

    private volatile boolean serverShouldRun;

    private ServerSocket serverSocket;

    /**
     * Sender with id -1 for messages the server creates itself, such as the one from finishPoll.
     */
    public static final User SYSTEM = new User(-1, "SYSTEM", "SYSTEM", "", null);

    private MessageLib messageLib;
    private PollLib pollLib;
    private GroupLib groupLib;
    private UserLib userLib;
    private TaskLib taskLib;

    /**
     * initFields must run before createServerDataStructure, because the maps and libraries are
     * null until then. The socket is opened first, so a busy port exits before any database work
     * is done. Clients are accepted only after main calls startConnectionLoop.
     */
    public ServerController() {
        createServerSocket();
        initFields();
        createServerDataStructure();

        waitForConsoleCommands();
        showInitMessage();
    }

    private void createServerSocket() {
        try {
            serverSocket = new ServerSocket(PORT);
        } catch (IOException e) {
            System.err.println("Constructor of ServerController failed.\n" + e);
            die(1); //without its socket the server can serve no client
        }
    }

    private void showInitMessage() {
        // java.sql.Date prints only the year, month and day, so the message carries no time of
        // day.
        Date initTime = new Date(new java.util.Date().getTime());
        System.out.println("Server initialized at " + initTime);
    }

    private void createServerDataStructure() {

        // The default group starts with an empty TeamInfo; if the database returns an equal group,
        // createTeamMap replaces this entry.
        teamMap.put(Group.DEFAULT_GROUP, new TeamInfo(Group.DEFAULT_GROUP));
        createTeamMap();
        System.out.println("Created TeamMap");

        createUserGroupMap();
        System.out.println("Created UserGroupMap");

    }

    private void initFields() {
        userLib = new UserLib();
        messageLib = new MessageLib(userLib);
        pollLib = new PollLib(userLib);
        taskLib = new TaskLib(userLib);
        groupLib = new GroupLib(userLib);

        connectionList = new LinkedList<>();
        teamMap = new HashMap<>();
        userGroupMap = new HashMap<>();
        serverShouldRun = true;
    }

    public HashMap<Group, TeamInfo> getTeamMap() {
        return teamMap;
    }

    /**
     * Returns null for an unknown group, after printing a notice.
     */
    public TeamInfo getTeamFromGroup(Group g) {
        if (teamMap.get(g) == null) {
            System.out.println("Group not found");
        }
        return teamMap.get(g);
    }

    //the libraries share one connection each, so one thread at a time uses the database
    private void connectToDB() {
        userLib.connect();
        messageLib.connect();
        groupLib.connect();
        pollLib.connect();
        taskLib.connect();
    }

    private void closeDBConnection() {
        pollLib.close();
        groupLib.close();
        messageLib.close();
        userLib.close();
        taskLib.close();
    }

    /**
     * The logout is written straight away instead of waiting for the next commit.
     */
    public synchronized void updateLogoutTimestampOfUser(UserLogin user) {
        connectToDB();
        userLib.logout(user);
        closeDBConnection();
    }

    /**
     * For each group it writes the group row and then its messages, roles, polls and tasks, and
     * afterwards every login; all of this runs under one open set of connections.
     */
    private synchronized void commitToDB() {
        connectToDB();

        for (HashMap.Entry<Group, TeamInfo> tm : teamMap.entrySet()) {
            Group g = tm.getKey();
            TeamInfo ti = tm.getValue();

            groupLib.insertGroupChanges(g);
            insertMessagesIntoDB(ti);
            insertRolesIntoDB(ti, g);
            insertPollsIntoDB(ti, g);
            insertTasksIntoDB(ti);
        }

        for (HashMap.Entry<UserLogin, LinkedList<Group>> tm : userGroupMap.entrySet()) {
            UserLogin ul = tm.getKey();
            userLib.insertLoginChanges(ul);
        }

        closeDBConnection();
        System.out.println("Disconnected from all db");
    }

    private void insertPollsIntoDB(TeamInfo ti, Group g) {
        for (Poll p : ti.getPolls()) {
            pollLib.insertPollChanges(g, p);
        }
    }

    private void insertRolesIntoDB(TeamInfo ti, Group g) {
        //members removed since the last commit lose their stored role
        groupLib.deleteRolesOfGroup(g);
        // Each member still in the in-memory role map is written back with its current role.
        for (HashMap.Entry<User, PermissionRole> rm : ti.getRoleMap().entrySet()) {
            User u = rm.getKey();
            PermissionRole pr = rm.getValue();

            groupLib.insertRoleChanges(g, u, pr);

        }
    }

    private void insertTasksIntoDB(TeamInfo ti) {
        for (Task t : ti.getTasks()) {
            taskLib.insertTaskChanges(t);
        }
    }

    private void insertMessagesIntoDB(TeamInfo ti) {
        for (Message m : ti.getMessagesInChatRoom()) {
            messageLib.insertMessageChanges(m);
        }
    }

    private synchronized void createTeamMap() {
        connectToDB();

        Group[] groups = groupLib.getAllGroups();
        fillTeamMapWithInformation(groups);

        closeDBConnection();
    }

    /**
     * Must run while the connections are open. For each group it issues four queries and raises
     * the id counters: polls with ids 3, 9 and 5 leave maxPollID at 9 unless it was already
     * higher. Null entries are skipped.
     */
    private void fillTeamMapWithInformation(Group[] groups) {
        for (Group g : groups) {

            LinkedList<Message> messageList = messageLib.getMessagesInGroup(g);

            HashMap<User, PermissionRole> roleMap = groupLib.getRolesInGroup(g);

            LinkedList<Poll> polls = pollLib.getPollsOfGroup(g);

            for (Poll p : polls) {
                if (p != null) {
                    if (p.getPollID() > maxPollID) {
                        maxPollID = p.getPollID();
                    }
                }
            }

            LinkedList<Task> tasks = taskLib.getTasksOfGroup(g);

            TeamInfo teamInfo = new TeamInfo(g, messageList, roleMap, polls, tasks);

            for (Task t : tasks) {
                if (t != null) {
                    if (t.getTaskID() > maxTaskID) {
                        maxTaskID = t.getTaskID();
                    }
                }
            }

            teamMap.put(g, teamInfo);
        }
    }

    /**
     * Each login's group list comes from the database by user id; a login in no group still gets
     * an entry.
     */
    private synchronized void createUserGroupMap() {
        connectToDB();

        UserLogin[] userLogins = userLib.getAllUserLogin();

        for (UserLogin ul : userLogins) {

            userGroupMap.put(ul, groupLib.getGroupsByUserID(ul.getID()));

        }


        closeDBConnection();
    }


    /**
     * The message's group must be a key of teamMap, otherwise the lookup yields null and the call
     * throws; TeamInfo takes the message into its chat room.
     */
    public void notifyObservers(Message messageToSend) {
        System.out.println("notifying observers...");
        teamMap.get(messageToSend.getGroup()).addMessageToChatroom(messageToSend);
    }

    public boolean serverShouldRun() {
        return serverShouldRun;
    }

    private synchronized void addConnection(ConnectionProcessor cp) {
        connectionList.add(cp);
        System.out.println("added a connection - " + connectionList.size() + " total");
    }

    public synchronized void removeConnection(ConnectionProcessor cp) {
        boolean removed = connectionList.remove(cp);
        if (removed) {
            System.out.println("Removed a connection");
        } else {
            System.out.println("Tried but couldn't remove connection");
        }
    }

    /**
     * accept blocks until a client connects; any exception is printed and the loop continues.
     * serverShouldRun is only checked again after accept returns.
     */
    private void startConnectionLoop() {

        Thread connectionLoopThread = new Thread(() -> {
            while (serverShouldRun) {
                try { // auf connection warten
                    Socket connectionSocket = serverSocket.accept();
                    // Each connection gets its own processor thread, registered in connectionList
                    // before it starts.
                    ConnectionProcessor connectionProcessor = new ConnectionProcessor(new Connection(connectionSocket), this);
                    addConnection(connectionProcessor);
                    connectionProcessor.start();

                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("user connection failed!");
                }
            }
        });
        connectionLoopThread.start();

    }

    private void waitForConsoleCommands() {
        // Reads console lines until serverShouldRun turns false.
        Thread waitForCommand = new Thread(() -> {
            Scanner s = new Scanner(System.in);
            while (serverShouldRun) {
                waitForAndExecuteCommands(s);
            }

        });
        waitForCommand.start();
    }

    private void waitForAndExecuteCommands(Scanner s) {
        String command = s.nextLine();
        // Commands are matched by substring and shutdown is tested first, so a line containing
        // both "update" and "shutdown" shuts the server down.
        if (command.contains("shutdown")) {
            shutDown(0);
        } else if (command.contains("update")) {
            // Replaces the maps with fresh ones and reloads them from the database, so in-memory
            // changes that were not committed are dropped.
            teamMap = new HashMap<>();
            userGroupMap = new HashMap<>();
            createServerDataStructure();
            //the connected users listen to their groups as the database has them
            synchronized (this) {
                for (ConnectionProcessor connection : connectionList) {
                    // Only connections with a logged-in user are re-registered, using that user's
                    // group list from the reloaded map.
                    if (connection.listeningUser() != null) addUserListener((UserLogin) connection.listeningUser(), connection);
                }
            }
        } else if (command.contains("commit")) {
            commitToDB();
        }
    }

    /**
     * Runs under the same lock as removeConnection, which each closing connection calls.
     */
    private synchronized void closeConnections() {
        //a copy: each connection removes itself from connectionList as it closes
        for (ConnectionProcessor connection : new LinkedList<>(connectionList)) {
            connection.closeConnection();
        }
    }

    /**
     * Connections are closed before the state is committed, and then the process exits; die ends
     * the JVM, so the serverShouldRun flag has no effect afterwards.
     */
    private void shutDown(int status) {
        closeConnections();
        commitToDB();
        serverShouldRun = false;
        die(status);
    }

    private void die(int status) {
        System.out.println("Shutting down server... ");
        System.exit(status);
    }


    /**
     * The user must be in userGroupMap and every one of their groups in teamMap, or a
     * NullPointerException follows.
     */
    public void removeUserListener(UserLogin loggedInUser, MessageInputListener inputListenerToRemove) {
        LinkedList<Group> groupsOfUser = userGroupMap.get(loggedInUser);
        for (Group g : groupsOfUser) {
            teamMap.get(g).removeListener(inputListenerToRemove);
        }
    }

    public void addUserListener(UserLogin loggedInUser, MessageInputListener inputListenerToAdd) {
        LinkedList<Group> groupsOfUser = userGroupMap.get(loggedInUser);
        for (Group g : groupsOfUser) {
            teamMap.get(g).addListener(inputListenerToAdd);
        }
    }


    /**
     * Linear scan over all logins that compares name and password and returns the first match, or
     * null if none matches.
     */
    public UserLogin validateLogin(String username, String password) {
        for (UserLogin user : userGroupMap.keySet()) {
            if (user.getUserName().equals(username) && user.getPassword().equals(password)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Builds one GroupInformation per group of the user from the lists that the group's TeamInfo
     * returns, and pairs the map with the login.
     */
    public LoginData getLoginUpdates(UserLogin loggedInUser) {
        LinkedList<Group> groups = userGroupMap.get(loggedInUser);
        HashMap<Group, GroupInformation> loginMap = new HashMap<>();
        for (Group g : groups) {
            LinkedList<Message> messagesInChatRoom = teamMap.get(g).getMessagesInChatRoom();
            HashMap<User, PermissionRole> roleMap = teamMap.get(g).getRoleMap();
            LinkedList<Poll> pollList = teamMap.get(g).getPolls();
            LinkedList<Task> taskList = teamMap.get(g).getTasks();

            loginMap.put(g, new GroupInformation(messagesInChatRoom, roleMap, pollList, taskList));
        }

        return new LoginData(loginMap, loggedInUser);
    }

    /**
     * Returns false if an equal login is already registered. Otherwise the login is inserted and
     * all logins are read back, and the key becomes the stored equal login so that it carries its
     * database id. The new user joins only the default group, with the USER role.
     */
    public synchronized boolean addUser(UserLogin userToAdd, MessageInputListener newListener) {

        if (userGroupMap.keySet().contains(userToAdd)) {
            return false;
        } else {
            //the new user is written at once, so it has its database id from the start
            userLib.connect();
            userLib.insertLoginChanges(userToAdd);
            for (UserLogin stored : userLib.getAllUserLogin()) {
                if (stored.equals(userToAdd)) userToAdd = stored;
            }
            userLib.close();
            LinkedList<Group> groupsOfUser = new LinkedList<>();
            groupsOfUser.add(Group.DEFAULT_GROUP);
            userGroupMap.put(userToAdd, groupsOfUser);
            teamMap.get(Group.DEFAULT_GROUP).getRoleMap().put(userToAdd, PermissionRole.USER);
            return true;
        }
    }

    /**
     * Returns NONE for an unknown group or a user with no role. The sender must be a UserLogin;
     * the role map is looked up with its removePassword() form, so roles are keyed by users
     * without a password.
     */
    public PermissionRole getRightsInGroup(User sendingUser, Group group) {
        System.out.println("getting rights in group...");
        TeamInfo teamInfoOfGroup = teamMap.get(group);
        if (teamInfoOfGroup == null) {
            return PermissionRole.NONE;
        } else {
            System.out.println("team exists");
            UserLogin userLogin = (UserLogin) sendingUser;
            PermissionRole roleOfUser = teamMap.get(group).getRoleMap().get(userLogin.removePassword());
            if (roleOfUser == null) {
                return PermissionRole.NONE;
            } else {
                System.out.println("user has role...");
                System.out.println(roleOfUser);
                return roleOfUser;
            }
        }

    }

    public boolean userRegistered(UserLogin user) {
        return userGroupMap.keySet().contains(user);
    }

  /**
   * The creator gets ADMIN, mask 7 with all rights, and the group is appended to the creator's
   * list, so addingUser must already be in userGroupMap. The new group exists only in memory until
   * the next commit.
   */
  public synchronized Group addGroup(User addingUser, String content, MessageInputListener newListener) {

        Group newGroup = new Group(Group.getNextId(), content);
      TeamInfo newTeamInfo = new TeamInfo(newGroup);

        newTeamInfo.addListener(newListener);

        teamMap.put(newGroup, newTeamInfo);
        teamMap.get(newGroup).getRoleMap().put(addingUser, PermissionRole.ADMIN);

        userGroupMap.get(addingUser).add(newGroup);

        return newGroup;

    }

    /**
     * Stops the poll and posts a POLL_FINISHED message from SYSTEM into the group's chat, which
     * carries the poll itself.
     */
    public void finishPoll(Group pollGroup, Poll pollToFinish) {
        pollToFinish.stopRunning();
        Message pollFinishMessage = new Message(pollGroup, ServerStatus.POLL_FINISHED, SYSTEM , "Poll finish", pollToFinish);
        notifyObservers(pollFinishMessage);
    }

    /**
     * The constructor has already loaded the state and started the console thread; this adds the
     * accept loop.
     */
    public static void main(String[] args) {
        ServerController server = new ServerController();
        server.startConnectionLoop();
    }

    public LinkedList<Group> getGroupsOfUser(User user) {
        return userGroupMap.get(user);
    }

    public Set<UserLogin> getAllUsers() {
        return userGroupMap.keySet();
    }

    /**
     * Finds the old login by user name, removes it through the key-set view, which also drops its
     * mapping, and stores the new login with the same group list. If no login has that name, the
     * new login is stored with a null group list.
     */
    public void changeUser(UserLogin newUser) {
        System.out.println("changing user info ...");

        LinkedList<Group> groupsOfUser = userGroupMap.get(findUserByName(newUser.getUserName()));
        getAllUsers().remove(findUserByName(newUser.getUserName()));
        userGroupMap.put(newUser, groupsOfUser);
    }

    /**
     * Returns the first login whose name equals userName, or null if there is none.
     */
    private UserLogin findUserByName(String userName) {
        for (UserLogin userLogin : userGroupMap.keySet()) {
            if (userName.equals(userLogin.getUserName())) {
                return userLogin;
            }

        }
        return null;
    }
}
