/*
 * Controller for the login screen. It sends a LOGIN message built from the entered username and
 * password, either from the button or when Enter is pressed in either field. Server replies arrive
 * through reactToNewMessage, which switches to the userhub scene on success or reveals the error
 * label on failure. Registration and password recovery are reached by swapping the stage's scene
 * to another FXML layout. Replies are only delivered after initialize has registered this
 * controller with the client controller.
 */
package new_build.client.view.sepboard.GUIview.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import new_build.client.controller.ClientController;
import new_build.models.common.messages.Command;
import new_build.models.common.messages.Message;
import new_build.models.common.messages.ServerStatus;
import new_build.models.network_organisation.Group;
import new_build.models.network_organisation.UserLogin;

public class LoginController implements ViewController
{

    @FXML
    private Button loginButton;
    @FXML
    private Button registerButton;
    @FXML
    private TextField usernameField;
    @FXML
    private PasswordField passwordField;
    @FXML
    private Label passwordIsFalse;

    private void handleButtonAction(ActionEvent event) {
    }

    @FXML
    public void loginButtonClicked() throws IOException{

        // The attempt carries only the username and password; the id is 0, the names are empty and
        // the picture is null.
        UserLogin logintry = new UserLogin(0, usernameField.getText(), "", "", passwordField.getText(), null);
        // The same login object is passed both as the sender and as the payload of the request.
        Message m = new Message(Group.DEFAULT_GROUP, Command.LOGIN, logintry, usernameField.getText() + " " +
                passwordField.getText(), logintry);
        ClientController.controller.sendMessage(m);

    }

    @FXML
    public void registerButtonClicked() throws IOException{

        changeScene("registration");
        System.out.println("clicked registration");
    }


    @FXML
    private void passwordForgottenLinkClicked() throws IOException {
        changeScene("password_forgotten");
    }

    @Override
    public void changeScene(String changeToScene) {
        try {
            // The stage is taken from the register button's scene, so this only works while that
            // button is attached to a shown window.
            Stage stage = (Stage) registerButton.getScene().getWindow();
            Parent root;
            // The scene name maps to a layout file, so "userhub" loads
            // .../resources/layout/userhub.fxml. Any failure here, including a missing layout, is
            // caught below and only printed.
            root = FXMLLoader.load(this.getClass().getResource("/new_build/client/view/sepboard/GUIview/resources/layout/" + changeToScene + ".fxml"));
            Scene scene = new Scene(root);

            stage.setScene(scene);
            stage.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reactToNewMessage(Message m) {

        System.out.println("got informed about the message");
        // The handling is deferred to the JavaFX application thread, where scene swaps and label
        // changes must happen.
        Platform.runLater(() -> {


            // Only messages whose control header is a ServerStatus are examined; all others are
            // ignored.
            if (m.getControlHeaderType().equals(ServerStatus.class))
            {
                ServerStatus status = (ServerStatus)m.getControlHeader();

                if (status.equals(ServerStatus.LOGIN_SUCCESSFUL))
                {

                    try
                    {
                        System.out.println("changing the scene to userhub");
                        changeScene("userhub");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else if (status.equals(ServerStatus.LOGIN_FAILED))
                {
                    // This shows the error label that initialize hid.
                    passwordIsFalse.setVisible(true);
                }

            }

        });
    }
    /**
     * Registering first means this controller receives reactToNewMessage calls for the login
     * reply.
     */
    public void initialize(URL location, ResourceBundle resources) {
        ClientController.controller.registerViewController(this);
        System.out.println("initialized successfully");
        passwordIsFalse.setVisible(false);
        // Loads the bundled font at size 14 so it is available to the layout.
        Font.loadFont(this.getClass().getResourceAsStream("/resources/font/ff_market.ttf"), 14);
        // Pressing Enter in either field builds and sends the same LOGIN message as
        // loginButtonClicked; other keys are ignored.
        EventHandler<KeyEvent> handler = keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                UserLogin logintry = new UserLogin(0, usernameField.getText(), "", "", passwordField.getText(), null);
                Message m = new Message(Group.DEFAULT_GROUP, Command.LOGIN, logintry, usernameField.getText() + " " + passwordField.getText(), logintry);
                ClientController.controller.sendMessage(m);
            }
        };
        usernameField.addEventHandler(KeyEvent.KEY_PRESSED, handler);
        passwordField.addEventHandler(KeyEvent.KEY_PRESSED, handler);
    }
}
