/*
 * Sends a list of users, each paired with one role, as a single object. The list is stored and
 * returned as given, so its order is the order it was built in.
 */
package new_build.models.network_organisation;

import java.io.Serializable;
import java.util.List;

import new_build.models.common.data.Sendable;
import new_build.server.constants.PermissionRole;

/**
 * All users of the server, each with its role in one group.
 */
public class UserList implements Sendable, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Each pair holds the user in getA and its role in getB.
     */
    private List<Pair<User, PermissionRole>> usersWithRole;

    public UserList(List<Pair<User, PermissionRole>> usersWithRole) {
        this.usersWithRole = usersWithRole;
    }

    public List<Pair<User, PermissionRole>> getUsersWithRole() {
        return usersWithRole;
    }

    @Override
    public Class getType() {
        return UserList.class;
    }
}
