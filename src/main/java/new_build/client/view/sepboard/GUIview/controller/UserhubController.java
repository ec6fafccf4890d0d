/*
 * Builds the user hub from the client's known team map: one box for each group, sorted by id, plus
 * a field to request a new group. Each box is loaded from an FXML template and filled with the
 * group name and its unread count, and its chat and task board buttons are routed to a
 * GroupButtonHandleStrategy. The whole list is rebuilt on initialize and after every ServerStatus
 * message, on the JavaFX thread.
 */
package new_build.client.view.sepboard.GUIview.controller;

import java.io.IOException;
import java.net.URL;
import java.util.Comparator;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import new_build.client.controller.ClientController;
import new_build.client.view.sepboard.GUIview.Main;
import new_build.models.common.messages.Command;
import new_build.models.common.messages.Message;
import new_build.models.common.messages.ServerStatus;
import new_build.models.network_organisation.Group;
import new_build.models.network_organisation.GroupInformation;

/**
 * The user hub: one box for each group of the user, with its unread messages, and a new group.
 */
public class UserhubController implements ViewController {

    @FXML private VBox groupList;
    @FXML private TextField groupNameField;
    @FXML private Label userLabel;

    /**
     * Decides what the chat and task board buttons of a box do; this one instance serves every
     * box.
     */
    private GroupButtonHandleStrategy buttonHandleStrategy = new DefaultButtonHandleStrategy();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        ClientController.controller.registerViewController(this);
        userLabel.setText(ClientController.controller.getSendingUser().getUserName());
        showGroups();
    }

    /** Builds a group box from the template for every known group */
    private void showGroups() {
        // Cleared first because showGroups runs again after each server status and adds every box
        // anew.
        groupList.getChildren().clear();
        ClientController.controller.getKnownTeamMap().keySet().stream()
                .sorted(Comparator.comparingInt(Group::getId))
                .forEach(this::addGroupBox);
    }

    private void addGroupBox(Group group) {
        try {
            // A fresh template is loaded for each group, because one node can sit in only one
            // parent.
            AnchorPane template = FXMLLoader.load(getClass().getResource("/new_build/client/view/sepboard/GUIview/resources/layout/group_box.fxml"));
            GroupInformation information = ClientController.controller.getKnownTeamMap().get(group);
            ((Label) template.lookup("#groupNameLabel")).setText(group.getName());
            // Unread count is the messages in the chat minus those seen when it was last left,
            // e.g. 12 messages and a read index of 9 show "3 ungelesen".
            int unread = information.getMessagesInChatRoom().size() - information.getReadIndex();
            ((Label) template.lookup("#unreadLabel")).setText(unread + " ungelesen");
            ((Button) template.lookup("#chatButton")).setOnAction(e -> buttonHandleStrategy.chatButtonClicked(group, e));
            ((Button) template.lookup("#taskBoardButton")).setOnAction(e -> buttonHandleStrategy.taskBoardButtonClicked(group, e));
            groupList.getChildren().add(new GroupBox(template));
        } catch (IOException e) {
            // A template that fails to load leaves that group without a box; the other groups
            // still appear.
            e.printStackTrace();
        }
    }

    /** Sends ADDGROUP with the name entered; the box appears when GROUP_CREATED arrives */
    @FXML
    public void createGroupButtonClicked() {
        String name = groupNameField.getText();
        if (name.isEmpty()) return;
        // Addressed to DEFAULT_GROUP because the new group has no id yet; the name travels as the
        // message text.
        ClientController.controller.sendMessage(new Message(Group.DEFAULT_GROUP, Command.ADDGROUP,
                ClientController.controller.getSendingUser(), name, null));
        groupNameField.setText("");
    }

    @FXML
    public void profileButtonClicked() {
        changeScene("profile_settings");
    }

    @Override
    public void reactToNewMessage(Message m) {
        // Any ServerStatus header redraws the hub, which also brings the unread counts up to date.
        if (m.getControlHeaderType().equals(ServerStatus.class)) {
            Platform.runLater(this::showGroups);
        }
    }

    @Override
    public void changeScene(String changeToScene) {
        try {
            Main.changeScene(changeToScene);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
