/*
 * Holds one chat Message for display and filtering. The constructor sorts its attachment into
 * picture or other file and copies sender, text and time into fields. setInformation turns those
 * fields into labels. The remaining methods answer the MessagePane filter queries from the stored
 * message or the fields.
 */
package new_build.client.view.sepboard.GUIview.controller;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;

import new_build.models.common.data.Sendable;
import new_build.models.common.data.SepFile;
import new_build.models.common.messages.Message;
import new_build.models.network_organisation.User;
import new_build.server.control.ServerController;

/**
 * A MessagePane showing a single chat message, its sender and whether it carries a file or picture attachment.
 */

public class ChatBox extends MessagePane {

    String text;
    long date;
    String displayName;
    String userName;
    byte[] profilePic;
    Message assignedMessage;
    boolean containsImage;
    boolean containsFile;

    public ChatBox(FlowPane layout, Message message){
        // The pane starts with the nodes of the given layout.
        getChildren().addAll(layout.getChildren());
        this.assignedMessage = message;
        Sendable extension = assignedMessage.getExtension();
        // Only SepFile extensions count. A file whose name ends with any PictureFileEnding is a
        // picture, any other file is an attachment, and no extension leaves both flags false.
        if(extension != null && extension.getType() == SepFile.class){
            SepFile file = (SepFile)extension;
            for(PictureFileEnding ending:PictureFileEnding.values()){
                if(file.getName().endsWith(ending.getFileEnding())){
                    containsImage = true;
                }
            }
            if(!containsImage){
                containsFile = true;
            }
        }
        extractInfoFromMessage(message);
    }

    /**
     * Refreshes the fields from the given message, then appends name, time and text labels after
     * any existing children; calling it twice adds a second set.
     */
    public void setInformation(Message message){
        extractInfoFromMessage(message);

        Label textLabel = new Label(text);
        textLabel.setMinHeight(200);
        Label usernameLabel = new Label(displayName);
        usernameLabel.setMinHeight(100);
        Date d = new Date(date);
        LocalDateTime time = LocalDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault());
        // Hour and minute are not zero-padded, so 9:05 on 3 March shows as "9:5 3.3".
        Label dateLabel = new Label(time.getHour() + ":" + time.getMinute() + " " + time.getDayOfMonth() + "." + time.getMonthValue());
        getChildren().add(usernameLabel);
        getChildren().add(dateLabel);
        getChildren().add(textLabel);
    }

    private void extractInfoFromMessage(Message message){
        User sendingUser = message.getSendingUser();
        userName = message.getSendingUser().getUserName();
        text = message.getContent();
        date = message.getTimeStamp().getTime();
        // A sender whose user name is "system" in any letter case gets an empty display name;
        // others show first and last name.
        if(!sendingUser.getUserName().toLowerCase().equals("system")){
            displayName = message.getSendingUser().getFirstName() + " " + message.getSendingUser().getLastName();
        }else{
            displayName = "";
        }
        profilePic = message.getSendingUser().getProfilePic();
    }



    @Override
    public boolean isPoll() {
        return false;
    }

    @Override
    public boolean isClosedPoll() {
        return false;
    }

    @Override
    public Date getDate() {
        return assignedMessage.getTimeStamp();
    }

    @Override
    public User getUser() {
        return assignedMessage.getSendingUser();
    }

    public String getDisplayName(){
        return displayName;
    }

    @Override
    public boolean isSystemMessage() {
        return assignedMessage.getSendingUser().getUserName().equals(ServerController.SYSTEM.getUserName());
    }

    @Override
    public boolean hasAttachement() {
        return this.containsFile;
    }

    @Override
    public boolean hasPictureAttachement() {
        return this.containsImage;
    }

    @Override
    public boolean isInDate(Date fromDate, Date toDate) {
        // Both bounds are exclusive: a message stamped exactly at fromDate or toDate is out of
        // range.
        if((new Date(date)).after(fromDate) && (new Date(date)).before(toDate)){
            return true;
        }
        return false;
    }

    @Override
    public boolean writtenByUser(String filteredUserName) {
        System.out.println(filteredUserName + " equals " + userName + " ?");
        // Case-sensitive match on the login user name, not the display name.
        return filteredUserName.equals(this.userName);
    }
}
