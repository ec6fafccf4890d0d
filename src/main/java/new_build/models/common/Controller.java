/*
 * Contract for a message handler typed by its expected Message subclass, with a run flag and
 * close.
 */
package new_build.models.common;

import new_build.models.common.messages.Message;

public interface Controller <E extends Message>{

    Class<E> getExpectedClass();

    void processMessage(Message msg);

    boolean keepRunning();

    void close();
}
