/*
 * Contract for a client front end: a lifecycle through init and close, handling of single
 * messages, bulk loading of per-group message histories, and updates to the group and profile
 * display.
 */
package new_build.models.client_interfaces;

import java.util.HashMap;
import java.util.LinkedList;

import new_build.models.common.messages.Message;
import new_build.models.network_organisation.Group;
import new_build.models.network_organisation.User;

public interface ClientView {
    void init();

    void displayMessage(Message m);

    void reactToMessage(Message m);

    void close();

    void loadMessages(HashMap<Group, LinkedList<Message>> loadedMessages);

    void addGroup(Group groupToAdd);

    void addMessage(Group group, Message messageToAdd);

    void updateProfileInfo(User currentUser);
}
