/*
 * Plain data of one task on a group's task board, sent between client and server. Id, user, state
 * and finishing date can change after creation; title, content, group and creation date cannot.
 * TaskboardController creates tasks with id 0, no user and state CREATED, and TeamInfo sets user
 * and state and stamps the finishing date when the last state is reached.
 */
package new_build.models.taskboard;

import java.io.Serializable;
import java.util.Date;

import new_build.models.common.data.Sendable;
import new_build.models.network_organisation.Group;
import new_build.models.network_organisation.User;

/**
 * A task on a group's task board; the user is the member who took it, or null.
 */
public class Task implements Sendable, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Used to find the task in TeamInfo and in EditTask requests; a task built on the client
     * starts with 0, and setTaskID can replace it.
     */
    private int taskID;
    private User user;
    private Group group;
    private String title;
    private String content;
    /**
     * Declared as java.util.Date; the shown callers pass java.sql.Date, which is a subclass.
     */
    private Date creationDate;
    /**
     * Null while unfinished; TeamInfo sets it to today once the state becomes FINISHED, the last
     * value of State.
     */
    private Date finishingDate;
    private State state;

    public Task(int taskID, User user, Group group, String title, String content, Date creationDate,
                Date finishingDate, State state) {
        this.taskID = taskID;
        this.user = user;
        this.group = group;
        this.title = title;
        this.content = content;
        this.creationDate = creationDate;
        this.finishingDate = finishingDate;
        this.state = state;
    }

    public int getTaskID() {
        return taskID;
    }

    public void setTaskID(int taskID) {
        this.taskID = taskID;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Group getGroup() {
        return group;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    /**
     * Returns the creation date.
     */
    public Date getDate() {
        return creationDate;
    }

    public Date getFinishingDate() {
        return finishingDate;
    }

    public void setFinishingDate(Date finishingDate) {
        this.finishingDate = finishingDate;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    @Override
    public Class getType() {
        return Task.class;
    }
}
