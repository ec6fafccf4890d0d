package new_build.models.network_organisation;

/**
 * A user together with the password; sent to log in, register and change the profile.
 */
public class UserLogin extends User {
    private static final long serialVersionUID = 1L;

    private String password;

    public UserLogin(int id, String userName, String firstName, String lastName, String password, byte[] profilePic) {
        super(id, userName, firstName, lastName, profilePic);
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /**
     * @return the same user without the password
     */
    public User removePassword() {
        // A new User with the same id, names and picture array; it equals this user by user name.
        return new User(getID(), getUserName(), getFirstName(), getLastName(), getProfilePic());
    }

    @Override
    public Class getType() {
        return UserLogin.class;
    }
}
