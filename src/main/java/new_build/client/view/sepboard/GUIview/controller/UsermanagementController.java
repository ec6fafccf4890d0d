/*
 * Drives the user management screen: on initialize it registers itself with the shared
 * ClientController, binds the list view and sends a GET_ALL_USERS request for the working group.
 * The reply, a USERLIST_SEND message carrying a UserList, becomes one UserLabel per user and role
 * pair. A ROLE_CHANGED, MEMBER_LEFT or MEMBER_JOINED message instead reloads the
 * clientManagement_general scene. The teamleader, add and remove handlers each map a role to a
 * command and send it with the selected user, doing nothing when no row is selected.
 */
package new_build.client.view.sepboard.GUIview.controller;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import new_build.client.controller.ClientController;
import new_build.models.common.messages.Command;
import new_build.models.common.messages.Message;
import new_build.models.common.messages.ServerStatus;
import new_build.models.network_organisation.Pair;
import new_build.models.network_organisation.User;
import new_build.models.network_organisation.UserList;
import new_build.server.constants.PermissionRole;

public class UsermanagementController implements ViewController{
    @FXML private ListView<UserLabel> listOfClientManagement;
    /**
     * Backing list bound to the list view in initialize, so clearing or filling it changes the
     * rows on screen directly.
     */
    private ObservableList<UserLabel> observableUsersInGroup = FXCollections.observableArrayList();

    @FXML private Button teamleaderButton;
    @FXML private Button addButton;
    @FXML private Button removeButton;
    @FXML private Button goBackButton;



    public void initialize(URL location, ResourceBundle resources){
        ClientController.controller.registerViewController(this);
        listOfClientManagement.setItems(observableUsersInGroup);
        goBackButton.setOnAction(event -> changeScene("chat"));
        Message userListRequest = new Message(ClientController.controller.getWorkingGroup(),Command.GET_ALL_USERS,ClientController.controller.getSendingUser(),"getallusers",null);
        ClientController.controller.sendMessage(userListRequest);
    }

    @Override
    public void reactToNewMessage(Message m) {
        // The work is posted with runLater because JavaFX lets the list and the stage be changed
        // only on the application thread.
        Platform.runLater(() -> {
            if(m.getControlHeader() == ServerStatus.USERLIST_SEND){
                // Cleared first so that a repeated user list replaces the rows instead of
                // appending duplicates.
                observableUsersInGroup.clear();
                UserList allUsers = (UserList)m.getExtension();
                for(Pair<User,PermissionRole> u : allUsers.getUsersWithRole()){
                    observableUsersInGroup.add(new UserLabel(u.getA(),u.getB()));
                }
            } else if(m.getControlHeader() == ServerStatus.ROLE_CHANGED || m.getControlHeader() == ServerStatus.MEMBER_LEFT || m.getControlHeader() == ServerStatus.MEMBER_JOINED)
                changeScene("clientManagement_general");
        });
    }

    @Override
    public void changeScene(String changeToScene) {
        // Any node of the current scene yields the window, and the newly loaded scene is set on
        // that same stage.
        Stage stage = (Stage) removeButton.getScene().getWindow();
        Parent root = null;
        try {
            // Builds the resource path from the scene name; for example "chat" loads chat.fxml
            // from the layout folder.
            root = FXMLLoader.load(getClass().getResource("/new_build/client/view/sepboard/GUIview/resources/layout/" + changeToScene + ".fxml"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        stage.setScene(new Scene(root));
        stage.show();
    }

    public void teamleaderButtonClicked(){
        if(validSelection())
            changeSelectedUserPermissions(PermissionRole.TEAMLEADER);
    }

    public void addButtonClicked(){
        if(validSelection())
            changeSelectedUserPermissions(PermissionRole.USER);
    }

    public void removeButtonClicked(){
        if(validSelection())
            changeSelectedUserPermissions(PermissionRole.NONE);
    }

    public void backButtonClicked(){
        changeScene("chat");
    }

    private void addUserPermissionMapToListView(){
        HashMap<User,PermissionRole> groupPermissionMap = ClientController.controller.getKnownTeamMap().get(ClientController.controller.getWorkingGroup()).getRoleMap();
        for(User u : groupPermissionMap.keySet()){
            PermissionRole userPermission = groupPermissionMap.get(u);
            UserLabel userInformationLabel = new UserLabel(u,userPermission);
            observableUsersInGroup.add(userInformationLabel);
        }
    }

    /**
     * Example: remove with a user selected maps NONE to REMOVEUSER and sends that user object
     * itself as the message extension.
     */
    private void changeSelectedUserPermissions(PermissionRole roleToChangeTo){
        Command command = getCommandFromRole(roleToChangeTo);
        User workingUser = getSelectedUserInList();
        // The selection is read again here, so if nothing is selected by this point the method
        // returns without sending.
        if(workingUser == null)
            return;
        // this is the extension when changing roles - for the rolemap
        if(command == Command.CHANGEROLE){
            // CHANGEROLE is produced only from TEAMLEADER, so the pair sends the selected user
            // together with that role.
            Pair<User,PermissionRole> userWithRoleChange = new Pair<>(workingUser,PermissionRole.TEAMLEADER);
            Message roleChangeMessage = new Message(ClientController.controller.getWorkingGroup(),command,ClientController.controller.getSendingUser(),"",userWithRoleChange);
            ClientController.controller.sendMessage(roleChangeMessage);
            return;
        }
        Message memberMessage = new Message(ClientController.controller.getWorkingGroup(),command,ClientController.controller.getSendingUser(),"",workingUser);
        ClientController.controller.sendMessage(memberMessage);
    }

    /**
     * Maps the three roles the buttons use to commands; any other role throws a RuntimeException.
     */
    private Command getCommandFromRole(PermissionRole roleToChangeTo){
        switch (roleToChangeTo){
            case NONE: return Command.REMOVEUSER;
            case USER: return Command.ADDUSER;
            case TEAMLEADER: return Command.CHANGEROLE;
            default: throw new RuntimeException("unexpected Command From PermissionRole Change Request");
        }
    }

    private User getSelectedUserInList(){
        UserLabel selectedLabel = listOfClientManagement.getSelectionModel().getSelectedItem();
        // Returns null when no row is selected, which both validSelection and
        // changeSelectedUserPermissions test for.
        return selectedLabel == null ? null : selectedLabel.getDisplayedUser();
    }

    private boolean validSelection(){
        return getSelectedUserInList() != null;
    }
}
