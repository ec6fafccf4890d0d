/*
 * Controller for the registration screen. The register button sends a REGISTER message built from
 * the entered names, username and password. When the server reports a successful registration,
 * reactToNewMessage returns to the login scene, and the back button does the same directly. Scene
 * swaps are posted to the JavaFX application thread.
 */
package new_build.client.view.sepboard.GUIview.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import new_build.client.controller.ClientController;
import new_build.models.common.messages.Command;
import new_build.models.common.messages.Message;
import new_build.models.common.messages.ServerStatus;
import new_build.models.network_organisation.Group;
import new_build.models.network_organisation.UserLogin;
import new_build.server.database.UserLib;

public class RegistrationController implements ViewController
{
    @FXML
    private Button backButton;
    @FXML
    private Button registerButton;
    @FXML
    private TextField surnameField;
    @FXML
    private TextField lastnameField;
    @FXML
    private TextField usernameField;
    @FXML
    private PasswordField passwordField;

    String firstName;
    String lastName;
    String userName;
    String password;
    UserLib user = new UserLib();

    private void handleButtonAction(ActionEvent event) {
    }

    @FXML
    public void registerButtonClicked() throws IOException {

        firstName = surnameField.getText();
        lastName = lastnameField.getText();
        userName = usernameField.getText();
        password = passwordField.getText();
        // A new account carries id 0 and no profile picture.
        UserLogin user = new UserLogin(0, userName, firstName, lastName, password, null);
        // The same login object is both the sender and the payload, and the message text is empty.
        Message m = new Message(Group.DEFAULT_GROUP, Command.REGISTER, user,"", user);
        ClientController.controller.sendMessage(m);

    }

    @FXML
    public void backButtonClicked() throws IOException{
        changeScene("login");
    }

    @Override
    public void changeScene(String changeToScene) {
        try {
            // The stage is read and the layout is loaded on the calling thread; only the swap
            // below is deferred.
            Stage stage = (Stage) registerButton.getScene().getWindow();
            Parent root = FXMLLoader.load(this.getClass().getResource("/new_build/client/view/sepboard/GUIview/resources/layout/" + changeToScene + ".fxml"));

            // The scene swap runs on the JavaFX application thread, so this method also works when
            // called from message handling.
            Platform.runLater(() -> {
                stage.setScene(new Scene(root));
                stage.show();
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reactToNewMessage(Message m) {
        // Every incoming message is expected to carry a ServerStatus header; a header of another
        // type makes this cast throw.
        ServerStatus status = (ServerStatus) m.getControlHeader();

        // Only a successful registration changes the view; every other status is ignored.
        if (status.equals(ServerStatus.REGISTRATION_SUCCESSFUL)) {


            try
            {
                changeScene("login");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Registers the controller so the client controller delivers the registration reply here.
     */
    public void initialize(URL location, ResourceBundle resources) {
        ClientController.controller.registerViewController(this);
    }
}
