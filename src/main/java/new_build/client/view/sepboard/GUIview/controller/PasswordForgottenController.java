/*
 * Controller for the password-forgotten screen. Its buttons only switch scenes: back returns to
 * the login layout, and reset opens the profile settings layout. Incoming messages are accepted
 * through registration with the client controller but are ignored.
 */
package new_build.client.view.sepboard.GUIview.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import new_build.client.controller.ClientController;
import new_build.models.common.messages.Message;
import new_build.models.network_organisation.UserLogin;

public class PasswordForgottenController implements ViewController
{
    @FXML
    private Button backButton;
    @FXML
    private Button registerButton;
    @FXML
    private TextField usernameField;
    @FXML
    private TextField passwordField;

    String username;
    String password;

    UserLogin userLogin;

    /**
     * This copies the current field contents into the plain fields of the controller.
     */
    private void handleButtonAction(ActionEvent event) {
        username = usernameField.getText();
        password = passwordField.getText();
    }

    @FXML
    public void resetPasswordClicked() throws IOException{
        // No reset request is sent; the button only opens the profile settings scene.
        changeScene("profile_settings");
    }

    @FXML
    public void backButtonClicked() throws IOException{
        changeScene("login");
    }
    @Override
    public void changeScene(String changeToScene) {
        try {
            // The stage comes from the register button, so that button must be present in the
            // loaded layout.
            Stage stage = (Stage) registerButton.getScene().getWindow();
            Parent root = FXMLLoader.load(this.getClass().getResource("/new_build/client/view/sepboard/GUIview/resources/layout/" + changeToScene + ".fxml"));
            stage.setScene(new Scene(root));
            stage.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Messages are received here but have no effect on this screen.
     */
    @Override
    public void reactToNewMessage(Message m)
    {

    }

    /**
     * Registers the controller so the client controller can deliver messages to it.
     */
    public void initialize(URL location, ResourceBundle resources) {
        ClientController.controller.registerViewController(this);
    }
}
