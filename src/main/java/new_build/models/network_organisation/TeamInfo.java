package new_build.models.network_organisation;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArraySet;

import new_build.models.common.messages.Message;
import new_build.models.common.polls.Poll;
import new_build.models.common.polls.Vote;
import new_build.models.taskboard.State;
import new_build.models.taskboard.Task;
import new_build.server.constants.PermissionRole;
import new_build.server.control.observation.MessageInputListener;

/**
 * The server's state of one group and the connections listening to it.
 */
public class TeamInfo {

    private Group group;
    private LinkedList<Message> messagesInChatRoom;
    private HashMap<User, PermissionRole> roleMap;
    private LinkedList<Poll> polls;
    private LinkedList<Task> tasks;
    // each listener once; members may join and leave while a message is handed out
    private CopyOnWriteArraySet<MessageInputListener> listeners = new CopyOnWriteArraySet<>();

    public TeamInfo(Group group) {
        this(group, new LinkedList<>(), new HashMap<>(), new LinkedList<>(), new LinkedList<>());
    }

    public TeamInfo(Group group, LinkedList<Message> messagesInChatRoom, HashMap<User, PermissionRole> roleMap,
                    LinkedList<Poll> polls, LinkedList<Task> tasks) {
        this.group = group;
        this.messagesInChatRoom = messagesInChatRoom;
        this.roleMap = roleMap;
        this.polls = polls;
        this.tasks = tasks;
    }

    public LinkedList<Message> getMessagesInChatRoom() {
        return messagesInChatRoom;
    }

    public HashMap<User, PermissionRole> getRoleMap() {
        return roleMap;
    }

    public LinkedList<Poll> getPolls() {
        return polls;
    }

    public LinkedList<Task> getTasks() {
        return tasks;
    }

    public void addListener(MessageInputListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MessageInputListener listener) {
        listeners.remove(listener);
    }

    /**
     * Keeps the message in the group's chat and hands it to every listener of the group.
     */
    public void addMessageToChatroom(Message message) {
        // Only the add is locked. Listeners are called outside the lock, so a slow listener does
        // not hold up other changes to the group.
        synchronized (this) {
            messagesInChatRoom.add(message);
        }
        // The loop sees the listeners present when it starts; one added or removed meanwhile does
        // not disturb it.
        for (MessageInputListener listener : listeners) {
            listener.sendInformation(message);
        }
    }

    public synchronized void addPoll(Poll poll) {
        polls.add(poll);
    }

    /**
     * Adds the user's vote to the poll the vote names (a second vote replaces the first) and stops
     * the poll once every member with user rights has voted.
     */
    public synchronized void addVoteAndStopIfFull(User votingUser, Vote vote) {
        for (Poll poll : polls) {
            if (poll.getPollID() == vote.getPollVotedIn()) {
                poll.addVote(votingUser, vote.getValue());
                // Full when every member whose role has user rights has voted; members without
                // user rights are not waited for. With no such member, any vote stops the poll at
                // once.
                boolean full = roleMap.entrySet().stream()
                        .filter(e -> e.getValue().hasUserRights())
                        .allMatch(e -> poll.getVoteMap().containsKey(e.getKey()));
                if (full) poll.stopRunning();
            }
        }
    }

    public synchronized void addTask(Task task) {
        tasks.add(task);
    }

    /**
     * Null when no task of this group has that id.
     */
    public synchronized Task getTaskbyID(int taskID) {
        for (Task task : tasks) {
            if (task.getTaskID() == taskID) return task;
        }
        return null;
    }

    /**
     * Moves the task to the given state; a task reaching the last state is finished that day.
     */
    public synchronized void changeTaskState(Task task, State state) {
        // Moving back to an earlier state keeps a finishing date already set.
        task.setState(state);
        // The last constant of State is the finishing state, so a state added after FINISHED moves
        // this point.
        if (state == State.values()[State.values().length - 1]) {
            task.setFinishingDate(java.sql.Date.valueOf(LocalDate.now()));
        }
    }

    public synchronized void changeTaskUser(Task task, User user) {
        task.setUser(user);
    }
}
