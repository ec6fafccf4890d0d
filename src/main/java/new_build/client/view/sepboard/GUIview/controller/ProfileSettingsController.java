/*
 * Controller for the profile settings screen. On initialization it shows the current user's
 * picture, or a default icon, in a circular clip and prefills the name fields. Choosing a picture
 * stores its bytes on the sending user and previews it. The change button checks that both
 * password fields match, builds an updated login where blank fields keep the current values, sends
 * it as a CHANGEUSER message and returns to the userhub. The abort button returns to the userhub
 * without sending anything.
 */
package new_build.client.view.sepboard.GUIview.controller;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;

import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Circle;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import new_build.client.controller.ClientController;
import new_build.models.common.messages.Command;
import new_build.models.common.messages.Message;
import new_build.models.common.messages.ServerStatus;
import new_build.models.network_organisation.Group;
import new_build.models.network_organisation.UserLogin;

public class ProfileSettingsController implements ViewController
{
    @FXML
    Button abortButton;
    @FXML
    ImageView profilePicture;
    @FXML
    Hyperlink changePictureLink;

    @FXML
    private TextField surnameField;
    @FXML
    private TextField lastnameField;
    @FXML
    private TextField passwordField;
    @FXML
    private TextField approvedPasswordField;

    @FXML
    private Label passwordWrongLabel;

	/**
	 * Registers with the client controller, then fills the view from the current sending user.
	 */
	public void initialize(URL location, ResourceBundle resources) {
        ClientController.controller.registerViewController(this);


        UserLogin currentUser = ClientController.getController().getSendingUser();
        Image profileImage = null;
        setImageClip();
        // Stored picture bytes are decoded directly; a user without a picture gets the bundled
        // default icon.
        if(currentUser.getProfilePic() != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(currentUser.getProfilePic());
            profileImage = new Image(in);
        }
        else
        {
            profileImage = new Image("/new_build/client/view/sepboard/GUIview/resources/image/Places-user-identity-icon.png");
        }
        profilePicture.setImage(profileImage);
        surnameField.setText(currentUser.getFirstName());
        lastnameField.setText(currentUser.getLastName());
    }

    @Override
    public void reactToNewMessage(Message m)
    {
        // This compares the header by identity with the enum constant; a successful change is only
        // logged.
        if(m.getControlHeader() == ServerStatus.PROFILE_CHANGE_SUCCESSFUL)
        {
            System.out.println("ProfileSettingsController: Received a new message");
            //TODO implement reaction to new message
        }
    }

    @Override
    public void changeScene(String changeToScene)
    {
        try {
            // The stage is taken from the abort button's window, so the button must be attached to
            // a shown scene.
            Stage stage = (Stage) abortButton.getScene().getWindow();
            Parent root = FXMLLoader.load(this.getClass().getResource("/new_build/client/view/sepboard/GUIview/resources/layout/" + changeToScene + ".fxml"));
            stage.setScene(new Scene(root));
            stage.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void changeButtonClicked() throws IOException
    {
        // Both fields must match exactly; two empty fields also match, and the current password is
        // kept. On a mismatch the label shows the error and nothing is sent.
        if (!passwordField.getText().equals(approvedPasswordField.getText()))
        {
            passwordWrongLabel.setText("Die Passwörter stimmen nicht überein");
            return;
        }
        UserLogin changes = setUpNewUserLogin();
         // The current login is the sender and the new login is the payload; the message text
         // names the user's id.
         Message message = new Message(Group.DEFAULT_GROUP, Command.CHANGEUSER, ClientController.controller.getSendingUser(),"changing profile of userID " + ClientController.controller.getSendingUser().getID(), changes);
        System.out.println("New UserLogin for username " + ClientController.controller.getSendingUser().getUserName());
        System.out.println("FirstName: " + ClientController.controller.getSendingUser().getFirstName());
        System.out.println("LastName: " + ClientController.controller.getSendingUser().getLastName());
        ClientController.controller.sendMessage(message);

       // The scene switches as soon as the message is sent, without waiting for a server reply.
       changeScene("userhub");
    }
    @FXML
    private void abortButtonClicked() throws IOException
    {
        changeScene("userhub");
    }
    @FXML
    private void changePictureLinkClicked() throws IOException
    {
        FileChooser fileChooser = new FileChooser();
        ExtensionFilter jpgFilter = new ExtensionFilter("JPEG Dateien (*.jpg)", "*.JPG", "*.jpg", "*.JPEG", "*.jpeg");
        ExtensionFilter gifFilter = new ExtensionFilter("GIF Dateien", "*.gif", "*.GIF");
        ExtensionFilter pngFilter = new ExtensionFilter("PNG Dateien", "*.png", "*.PNG");
        ExtensionFilter bmpFilter = new ExtensionFilter("BMP Dateien", "*.bmp", "*.BMP");
        fileChooser.getExtensionFilters().addAll(jpgFilter, gifFilter, pngFilter, bmpFilter);
        // With a null owner, the dialog is not tied to this window.
        File file = fileChooser.showOpenDialog(null);
        // dialog was cancelled
        if (file == null)
        {
            return;
        }

        Path path = Paths.get(file.toURI());
        // The raw file bytes are stored as the sending user's picture. setUpNewUserLogin later
        // reads them from there, even if the preview below fails.
        byte[] imagedata = Files.readAllBytes(path);
        ClientController.controller.getSendingUser().setProfilePic(imagedata);

        try
        {
            // ImageIO.read returns null when no reader handles the format, and in that case the
            // preview stays unchanged.
            BufferedImage bufferedImage = ImageIO.read(file);
            Image image = bufferedImage == null ? null : SwingFXUtils.toFXImage(bufferedImage, null);
            if (image != null)
            {
                profilePicture.setImage(image);

                setImageClip();
                // Shifts the new image 50 pixels left inside the view.
                profilePicture.setX(-50);
                profilePicture.setY(0);
            }
        }
        catch (IOException e)
        {
            System.err.println("Konnte Bild nicht öffnen!");
        }
    }
    private void setImageClip()
    {

        // The clip is a circle of radius 60 centered at (50, 75), so a 120-pixel-wide disc of the
        // image stays visible.
        double centerX = 50.0f;
        double centerY = 75.0f;
        Circle clip = new Circle(centerX, centerY, 60.0f);

        profilePicture.setClip(clip);

    }

    /**
     * Each blank field falls back to the current user's value. For example, leaving the last name
     * empty keeps the stored last name, and an empty password keeps the stored password.
     */
    private UserLogin setUpNewUserLogin()
    {
        UserLogin currentUserLogin = ClientController.controller.getSendingUser();

        String firstName;
        if(surnameField.getText().isEmpty())
        {
            firstName = currentUserLogin.getFirstName();
        }
        else
        {
            firstName = surnameField.getText();
        }

        String lastname;
        if(lastnameField.getText().isEmpty())
        {
            lastname = currentUserLogin.getLastName();
        }
        else
        {
            lastname = lastnameField.getText();
        }

        String password;
        if(passwordField.getText().isEmpty())
        {
            password = currentUserLogin.getPassword();
        }
        else
        {
            password = passwordField.getText();
        }

        // The id and username are always taken from the current login, and the picture from the
        // sending user.
        return new UserLogin(currentUserLogin.getID(), currentUserLogin.getUserName(), firstName,
                lastname, password, ClientController.controller.getSendingUser().getProfilePic());
    }
}
