package new_build.models.common.messages;

import java.io.Serializable;
import java.sql.Date;

import new_build.models.common.data.Sendable;
import new_build.models.network_organisation.Group;
import new_build.models.network_organisation.User;

/**
 * Class representing the messages the client can send to the server
 */
public class Message implements Serializable, Sendable {


    private static final long serialVersionUID = 4788505745262030072L;
    private String content;
    /**
     * Extensions travel inside a serialized Message, so the object placed here must be
     * serializable at runtime even though the field type does not require it.
     */
    private Sendable extension;                // can be send, must be serializable
    private User sendingUser;
    private Group group;
    /**
     * Holds either a Command from a client or a ServerStatus from the server; readers compare it
     * against the constants of the enum they expect.
     */
    private Enum controlHeader;                 // specifies e.g. the desired command
    private Date timeStamp;

    /**
     * Constructor of the Message class
     * @param group team from which the massage was send
     * @param controllerHeader Enum representing the command the client want to be issued
     * @param sendingUser user who sent the message
     * @param content Content field
     * @param extension an optional extension to the message
     */
    public Message(Group group, Enum controllerHeader, User sendingUser , String content, Sendable extension) {
        this.group = group;
        this.extension = extension;
        this.content = content;
        this.controlHeader = controllerHeader;
        this.sendingUser = sendingUser;
        // The timestamp is set at construction time on the creating side and can be overwritten
        // later through setTimeStamp.
        timeStamp = new Date(new java.util.Date().getTime());
    }

    public String getContent() {
        return content;
    }

    public Sendable getExtension() {
        return extension;
    }

    public boolean hasExtension(){
        return extension != null;
    }

    public Group getGroup() { return group; }

    @Override
    public Class getType() {
        return Message.class;
    }

    public Class<? extends Enum> getControlHeaderType(){
        // Throws if the message was built with a null header.
        return controlHeader.getClass();
    }

    public Enum getControlHeader(){
        return controlHeader;
    }

    public User getSendingUser() { return sendingUser; }

    public void setTimeStamp(Date timeStamp){ this.timeStamp = timeStamp; }

    public Date getTimeStamp() { return timeStamp; }

}
