/*
 * Bundles the logged-in user with the data of each of its groups so the client gets them in one
 * object. The map is keyed by Group, whose equality goes by id, so any Group with the same id
 * finds its entry.
 */
package new_build.models.network_organisation;

import java.io.Serializable;
import java.util.HashMap;

import new_build.models.common.data.Sendable;

/**
 * What a user gets at login: the user itself and everything about each of its groups.
 */
public class LoginData implements Sendable, Serializable {
    private static final long serialVersionUID = 1L;

    private HashMap<Group, GroupInformation> groupInformationMap;
    /**
     * A UserLogin, so the password comes along with the user.
     */
    private UserLogin loggedInUser;

    public LoginData(HashMap<Group, GroupInformation> groupInformationMap, UserLogin loggedInUser) {
        this.groupInformationMap = groupInformationMap;
        this.loggedInUser = loggedInUser;
    }

    public HashMap<Group, GroupInformation> getGroupInformationMap() {
        return groupInformationMap;
    }

    public UserLogin getLoggedInUser() {
        return loggedInUser;
    }

    @Override
    public Class getType() {
        return LoginData.class;
    }
}
