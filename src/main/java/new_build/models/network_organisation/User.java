/*
 * Carries the public profile of one user and is sent between server and clients. Equality and hash
 * go by user name only, so id, names and picture play no part when users serve as keys, as in the
 * role maps of groups. UserLogin extends it with a password.
 */
package new_build.models.network_organisation;

import java.io.Serializable;
import java.sql.Timestamp;

import new_build.models.common.data.Sendable;

/**
 * A user as the other members see it; users are the same user when their user names are equal.
 */
public class User implements Serializable, Sendable {
    private static final long serialVersionUID = 1L;

    /**
     * Database id; GroupLib writes it to the roles table, while equals ignores it.
     */
    private int id;
    private String userName;
    private String firstName;
    private String lastName;
    private byte[] profilePic;
    private Timestamp logoutTimestamp;

    public User(int id, String userName, String firstName, String lastName, byte[] profilePic) {
        this.id = id;
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.profilePic = profilePic;
    }

    public int getID() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public byte[] getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(byte[] profilePic) {
        this.profilePic = profilePic;
    }

    public void setLogoutTimestamp(Timestamp logoutTimestamp) {
        this.logoutTimestamp = logoutTimestamp;
    }

    @Override
    public Class getType() {
        return User.class;
    }

    @Override
    public boolean equals(Object o) {
        // A user whose name is null equals no user, not even itself.
        return o instanceof User && userName != null && userName.equals(((User) o).userName);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: equal names give equal hashes, and a null name hashes to 0.
        return userName == null ? 0 : userName.hashCode();
    }
}
