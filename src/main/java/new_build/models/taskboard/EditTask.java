package new_build.models.taskboard;

import java.io.Serializable;

import new_build.models.common.data.Sendable;
import new_build.models.network_organisation.User;

/**
 * A change to one task: a new state, or (with no state) a new user.
 */
public class EditTask implements Sendable, Serializable {
    private static final long serialVersionUID = 1L;

    private int taskID;
    /**
     * Null when the edit sets a user instead.
     */
    private State state;
    /**
     * The user taking the task; null when the edit sets a state.
     */
    private User user;

    public EditTask(int taskID, State state, User user) {
        this.taskID = taskID;
        this.state = state;
        this.user = user;
    }

    public int getTaskID() {
        return taskID;
    }

    public State getState() {
        return state;
    }

    public User getUser() {
        return user;
    }

    @Override
    public Class getType() {
        return EditTask.class;
    }
}
