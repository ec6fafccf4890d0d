/*
 * Holds what the client knows of one group: its chat, members with roles, polls and tasks. The
 * getters hand out the stored lists and map themselves, so whoever adds to them changes this copy.
 * readIndex starts at 0 and only updateReadIndex moves it; the user hub subtracts it from the
 * message count to show unread messages.
 */
package new_build.models.network_organisation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;

import new_build.models.common.data.Sendable;
import new_build.models.common.messages.Message;
import new_build.models.common.polls.Poll;
import new_build.models.taskboard.Task;
import new_build.server.constants.PermissionRole;

/**
 * The client's copy of one group: messages, members with their roles, polls and tasks.
 */
public class GroupInformation implements Sendable, Serializable {
    private static final long serialVersionUID = 1L;

    private Group group;
    private LinkedList<Message> messagesInChatRoom;
    private HashMap<User, PermissionRole> roleMap;
    private LinkedList<Poll> polls;
    private LinkedList<Task> tasks;
    // number of messages the user had seen when leaving the chat last
    private int readIndex;

    public GroupInformation(LinkedList<Message> messagesInChatRoom, HashMap<User, PermissionRole> roleMap,
                            LinkedList<Poll> polls, LinkedList<Task> tasks) {
        this.messagesInChatRoom = messagesInChatRoom;
        this.roleMap = roleMap;
        this.polls = polls;
        this.tasks = tasks;
    }

    /**
     * The constructor does not take the group; getGroup returns null until this is called.
     */
    public void setGroup(Group group) {
        this.group = group;
    }

    public Group getGroup() {
        return group;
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

    public void updateReadIndex() {
        // Marks every message present now as read; messages added later count as unread until it
        // is called again.
        readIndex = messagesInChatRoom.size();
    }

    public int getReadIndex() {
        return readIndex;
    }

    @Override
    public Class getType() {
        return GroupInformation.class;
    }
}
