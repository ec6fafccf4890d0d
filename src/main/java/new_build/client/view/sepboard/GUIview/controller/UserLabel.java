package new_build.client.view.sepboard.GUIview.controller;

import javafx.scene.control.Label;

import new_build.models.network_organisation.User;
import new_build.server.constants.PermissionRole;

/**
 * One line of the user management list: a user and its role in the working group.
 */
public class UserLabel extends Label {

    private User displayedUser;

    public UserLabel(User displayedUser, PermissionRole role) {
        // The text, "name (first last) - role", is fixed at creation; later changes to the user or
        // role do not show.
        super(displayedUser.getUserName() + " (" + displayedUser.getFirstName() + " " + displayedUser.getLastName() + ") - " + role);
        this.displayedUser = displayedUser;
    }

    public User getDisplayedUser() {
        return displayedUser;
    }
}
