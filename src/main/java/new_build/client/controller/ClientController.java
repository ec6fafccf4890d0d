/*
 * Connects the client to the server over a socket, holds the logged-in user and a per-group map of
 * chat messages, polls, tasks and roles, and keeps that state in step with incoming server
 * messages. The constructor opens the connection with retries. listenToMessages then loops,
 * reading each message and passing it to processMessage. processMessage switches on the
 * ServerStatus header, updates the group map and forwards the message to the console view and the
 * registered ViewController. One shared instance is created lazily by getController.
 * registerViewController must run before any branch that notifies the view controller is reached.
 */
package new_build.client.controller;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;

import javafx.beans.property.SimpleIntegerProperty;

import new_build.client.listener.ConsoleListener;
import new_build.client.view.ConsoleView;
import new_build.client.view.sepboard.GUIview.controller.ViewController;
import new_build.models.client_interfaces.ClientView;
import new_build.models.common.messages.Message;
import new_build.models.common.messages.ServerStatus;
import new_build.models.common.polls.Poll;
import new_build.models.common.polls.Vote;
import new_build.models.network_organisation.Connection;
import new_build.models.network_organisation.Group;
import new_build.models.network_organisation.GroupInformation;
import new_build.models.network_organisation.LoginData;
import new_build.models.network_organisation.Pair;
import new_build.models.network_organisation.User;
import new_build.models.network_organisation.UserLogin;
import new_build.models.taskboard.Task;
import new_build.server.constants.PermissionRole;

public class ClientController {

    /**
     * Default server address and port used by getController.
     */
    public static final String IP = "localhost";
    public static final int PORT = 1337;
    private Connection connection;
    private ClientView view;
    /**
     * Volatile because other threads read it: clearing it ends the loops in listenToMessages and
     * ConsoleListener.run.
     */
    private volatile boolean keepRunning;
    /**
     * Null until a login reply arrives; replaced on logout and profile-change replies, and used as
     * the sender of outgoing console messages.
     */
    private volatile UserLogin loggedInUser;
    /**
     * Stays null until a connection succeeds and is replaced whole on LOGIN_SUCCESSFUL. The
     * per-group branches of processMessage expect the message's group to be present; a missing key
     * yields null and a NullPointerException.
     */
    private volatile HashMap<Group, GroupInformation> knownTeamMap;
    private ViewController viewController;
    /**
     * Lazily created shared instance, see getController.
     */
    public static volatile ClientController controller;
    /**
     * Set only by changeWorkingGroup; an unknown name sets it to Group.DEFAULT_GROUP.
     */
    private Group workingGroup;
    private SimpleIntegerProperty integerProperty = new SimpleIntegerProperty();
    private Message lastMessage;

    public SimpleIntegerProperty getIntegerProperty() {
        return integerProperty;
    }

    public Message lastMessage() {
        return lastMessage;
    }

    public HashMap<Group, GroupInformation> getKnownTeamMap() {
        return knownTeamMap;
    }

    public Group getWorkingGroup() {
        return workingGroup;

    }

    /**
     * Tries to connect up to five times, pausing 5 seconds after each failure. Failures 1 to 4
     * print the attempt number; the fifth calls shutDown(-1), which exits the JVM before the next
     * sleep.
     */
    public ClientController(String targetIp, int portToListenTo) {
        boolean connectionSuccessful = false;
        int connectionAttempt = 0;
        final String errorMessage = "Connection couldnt be established, trying again in 5 seconds.\nAttempt: ";
        keepRunning = true;

        // The console view and its listener are built before any connection exists, so they must
        // not send during construction.
        view = new ConsoleView(new ConsoleListener(this), this);



        while (!connectionSuccessful) {
            try {
                Socket connectionSocket = new Socket(targetIp, portToListenTo);
                this.connection = new Connection(connectionSocket);
                connectionSuccessful = true;
            } catch (IOException e) {
                connectionAttempt++;
                connectionSuccessful = false;
                if (connectionAttempt >= 5) {
                    System.err.println("Couldn't connect to server.\nShutdown program.");
                    shutDown(-1);
                } else {
                    System.err.println(errorMessage + connectionAttempt);
                }

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // Empty until LOGIN_SUCCESSFUL supplies the server's map.
        knownTeamMap = new HashMap<>();
        System.out.println("client started successfully");
    }

    /**
     * Returns the existing instance; otherwise this call blocks through the connection retries of
     * the constructor.
     */
    public static ClientController getController() {
        if (controller != null) return controller;
        controller = new ClientController(IP, PORT);
        return controller;
    }


    public boolean keepRunning() {
        return keepRunning;
    }

    /**
     * Linear search that returns the first known group with an equal name, and Group.DEFAULT_GROUP
     * when none matches, including for a null name.
     */
    public Group getGroupByName(String groupName) {
        for (Group g : knownTeamMap.keySet()) {
            if (g.getName().equals(groupName)) return g;
        }
        return Group.DEFAULT_GROUP;
    }


    public UserLogin getSendingUser() {
        return loggedInUser;
    }

    /**
     * Exits the JVM with status -1 without clearing keepRunning, unlike shutDown.
     */
    public void close() {
        System.exit(-1);
    }

    public void shutDown(int status) {
        this.keepRunning = false;
        System.exit(status);
    }

    /**
     * Only messages whose control header type is ServerStatus are handled; null or other messages
     * are logged and dropped. Most group-related branches first append the message to that group's
     * chat history, then show it on the console and in the ViewController.
     */
    public void processMessage(Message message) {
        if (message != null && message.getControlHeaderType().equals(ServerStatus.class)) {
            System.out.println(message.getContent() + " " + message.getControlHeader().name());
            switch ((ServerStatus) message.getControlHeader()) {
                case LOGOUT_SUCCESSFUL:
                    assert message.getExtension() != null && message.getExtension().getType().equals(UserLogin.class);
                    loggedInUser = (UserLogin) message.getExtension();
                    view.displayMessage(message);
                    break;
                case ERR_EXECUTING_COMMAND:
                    view.displayMessage(message);
                    break;
                case NEW_MESSAGE:
                    Group g = message.getGroup();
                    getKnownTeamMap().get(g).getMessagesInChatRoom().add(message);
                    view.displayMessage(message);
                    viewController.reactToNewMessage(message);
                    break;
                case PERMISSION_DENIED:
                    view.displayMessage(message);
                    break;
                case POLL_CREATED:
                    getKnownTeamMap().get(message.getGroup()).getMessagesInChatRoom().add(message);
                    getKnownTeamMap().get(message.getGroup()).getPolls().add((Poll) message.getExtension());
                    view.displayMessage(message);
                    viewController.reactToNewMessage(message);
                    break;
                case POLL_FINISHED:
                    System.out.println("poll finished");
                    getKnownTeamMap().get(message.getGroup()).getMessagesInChatRoom().add(message);
                    view.displayMessage(message);
                    viewController.reactToNewMessage(message);
                    break;
                case VOTE_SUCCESSFUL:
                    Vote vote = (Vote) message.getExtension();
                    // Every poll whose ID matches the vote's poll receives the sender's vote
                    // value.
                    for (Poll p : getKnownTeamMap().get(message.getGroup()).getPolls()) {
                        if (p.getPollID() == vote.getPollVotedIn()) p.addVote(message.getSendingUser(), vote.getValue());
                    }
                    view.displayMessage(message);
                    viewController.reactToNewMessage(message);
                    break;
                case VOTE_FAILED:
                    view.displayMessage(message);
                    break;
                case GROUP_CREATED:
                    // Exact class comparison, so subclasses of GroupInformation are ignored; this
                    // branch also skips the console view.
                    if (message.getExtension().getClass() == GroupInformation.class) {
                        GroupInformation groupInformation = (GroupInformation) message.getExtension();
                        getKnownTeamMap().put(groupInformation.getGroup(), groupInformation);
                        viewController.reactToNewMessage(message);
                    }
                    break;
                case MEMBER_JOINED:
                    Group group = message.getGroup();
                    getKnownTeamMap().get(group).getMessagesInChatRoom().add(message);
                    assert message.getExtension() != null && message.getExtension().getType().equals(Pair.class);
                    User joinedUser = (User) message.getExtension();
                    // A newly joined user always starts with the USER role locally.
                    knownTeamMap.get(group).getRoleMap().put(joinedUser, PermissionRole.USER);
                    view.displayMessage(message);
                    viewController.reactToNewMessage(message);
                    break;
                case MEMBER_LEFT:
                    getKnownTeamMap().get(message.getGroup()).getMessagesInChatRoom().add(message);
                    // Removes the role entry keyed by the extension object, so it relies on the
                    // key's equals and hashCode.
                    getKnownTeamMap().get(message.getGroup()).getRoleMap().remove(message.getExtension());
                    view.displayMessage(message);
                    viewController.reactToNewMessage(message);
                    break;
                case REGISTRATION_SUCCESSFUL:
                    view.displayMessage(message);
                    viewController.reactToNewMessage(message);
                    break;
                case REGISTRATION_FAILED:
                    view.displayMessage(message);
                    viewController.reactToNewMessage(message);
                    break;
                case COMMAND_UNKNOWN:
                    break;
                case LOGIN_SUCCESSFUL:
                    assert message.getExtension().getType().equals(LoginData.class);
                    LoginData loginData = (LoginData) message.getExtension();
                    this.loggedInUser = loginData.getLoggedInUser();
                    // Replaces the whole map with the server's, discarding any groups known
                    // before.
                    knownTeamMap = loginData.getGroupInformationMap();
                    System.out.println("loaded logindata ... - username: " + loggedInUser.getUserName());
                    view.displayMessage(message);
                    getViewController().reactToNewMessage(message);
                    break;
                case ROLE_CHANGED:
                    getKnownTeamMap().get(message.getGroup()).getMessagesInChatRoom().add(message);
                    group = message.getGroup();
                    assert message.getExtension() != null && message.getExtension().getType().equals(Pair.class);
                    Pair<User, PermissionRole> changeUser = (Pair) message.getExtension();
                    HashMap<User, PermissionRole> roleMap = knownTeamMap.get(group).getRoleMap();
                    // Removing first makes the new User object the key; put alone keeps the old
                    // equal key and only swaps the role.
                    roleMap.remove(changeUser.getA());
                    roleMap.put(changeUser.getA(), changeUser.getB());
                    view.displayMessage(message);
                    viewController.reactToNewMessage(message);
                    break;
                case SESSION_EXPIRED:
                    view.displayMessage(message);
                    break;
                case TASK_ADDED:
                    getKnownTeamMap().get(message.getGroup()).getMessagesInChatRoom().add(message);
                    getKnownTeamMap().get(message.getGroup()).getTasks().add((Task) message.getExtension());
                    view.displayMessage(message);
                    viewController.reactToNewMessage(message);
                    break;

                case TASK_CHANGED:
                    getKnownTeamMap().get(message.getGroup()).getMessagesInChatRoom().add(message);
                    // Swaps the stored task that has the same ID for the received one.
                    handleCommand_TASK_CHANGED((Task) message.getExtension());
                    view.displayMessage(message);
                    viewController.reactToNewMessage(message);

                    break;
                case LOGIN_FAILED:
                    view.displayMessage(message);
                    viewController.reactToNewMessage(message);
                    break;
                case PROFILE_CHANGE_SUCCESSFUL:
                    UserLogin changedUser = (UserLogin) message.getExtension();
                    System.out.println("changedUser.getFirstName() = " + changedUser.getFirstName() + " " + changedUser.getLastName());
                    handleCommand_PROFILE_CHANGE_SUCCESSFUL(changedUser);
                    viewController.reactToNewMessage(message);

                    view.displayMessage(message);
                    break;
                // The user list goes only to the ViewController, not the console view.
                case USERLIST_SEND:
                    viewController.reactToNewMessage(message);
                    break;

                // Remaining statuses are shown on both views without changing local state.
                default:
                    view.displayMessage(message);
                    viewController.reactToNewMessage(message);
            }
        } else {
            System.out.println("got unexpected Message header - throwing away message ... ");
        }
    }

    private void handleCommand_PROFILE_CHANGE_SUCCESSFUL(UserLogin changedUser) {
        loggedInUser = changedUser;
    }

    /**
     * Matching is by task ID; the replacement is appended at the end, so list order changes. The
     * break is required because the list is modified inside the for-each. If no task matches, the
     * changed task is not added.
     */
    private void handleCommand_TASK_CHANGED(Task task) {
        System.out.println(task.getTaskID() + " " + task.getState().name());
        LinkedList<Task> tasks = getKnownTeamMap().get(task.getGroup()).getTasks();
        for (Task e : tasks) {
            if (e.getTaskID() == task.getTaskID()) {
                tasks.remove(e);
                tasks.add(task);
                break;
            }
        }

    }

    private void incrementIntegerProperty() {
        // Keeps the value in 1..100000: 99999 becomes 100000, and 100000 wraps to 1.
        getIntegerProperty().set(1 + (getIntegerProperty().getValue() % 100000));
    }

    /**
     * A failed send is printed and the message is lost; there is no retry.
     */
    public void sendMessage(Message m) {
        try {
            connection.sendMessage(m);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Blocking read loop. A null message means the stream ended and close() exits the JVM, as does
     * an IOException. A ClassNotFoundException skips only that message.
     */
    public void listenToMessages() {
        while (keepRunning()) {
            try {
                Message m = connection.getNextMessage();
                if (m == null) {
                    System.out.println("connection broke - shutting down");
                    close();
                    continue;
                }
                processMessage(m);
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("connection broke - shutting down");
                close();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unknown names fall back to Group.DEFAULT_GROUP through getGroupByName.
     */
    public void changeWorkingGroup(String text) {
        workingGroup = getGroupByName(text);
    }

    public void registerViewController(ViewController viewController) {
        this.viewController = viewController;
    }

    public ViewController getViewController() {
        return viewController;
    }
}
