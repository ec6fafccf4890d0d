package new_build.client.view.sepboard.GUIview.controller;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

/**
 * Dialog of the user filter: shows the messages written by the user name entered.
 */
public class UserSearch {

    @FXML private TextField userNameField;

    private ChatController controller;

    public UserSearch(ChatController controller) {
        this.controller = controller;
    }

    @FXML
    public void searchButtonClicked() {
        String userName = userNameField.getText();
        // The name is used as typed, even when empty; writtenByUser decides what matches.
        controller.setFilter(pane -> pane.writtenByUser(userName));
        controller.applyFilter();
    }
}
