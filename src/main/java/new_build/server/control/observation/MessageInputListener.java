package new_build.server.control.observation;

import new_build.models.common.messages.Message;

/**
 * Gets every message of the groups it listens to.
 */
public interface MessageInputListener {
    /**
     * Called for each message added to a group's chat, outside that group's lock.
     */
    void sendInformation(Message message);
}
