package new_build.models.taskboard;

/**
 * The steps a task goes through, in order.
 */
public enum State {
    /**
     * Order matters: the last constant marks a task as finished and dates it.
     */
    CREATED, IN_PROGRESS, FINISHED
}
