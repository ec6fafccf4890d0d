/*
 * Permission levels, each holding a three-bit rights mask that the has...Rights checks read one
 * bit at a time.
 */
package new_build.server.constants;

public enum PermissionRole {
    /**
     * OWNER and ADMIN share mask 7, so the checks cannot tell them apart; NONE has no rights.
     */
    OWNER(7), TEAMLEADER(3), ADMIN(7), USER(1), NONE(0);

    // bit mask: 1 = user rights, 2 = teamleader rights, 4 = admin rights
    private int roles;

    PermissionRole(int roles) {
        this.roles = roles;
    }

    public int getValue() {
        return roles;
    }

    public boolean hasUserRights() {
        return roles % 2 >= 1;
    }

    /**
     * roles % 4 keeps the two low bits, so the result is at least 2 only when bit 2 is set:
     * TEAMLEADER gives 3 % 4 = 3, which is true, and USER gives 1, which is false.
     */
    public boolean hasTeamleaderRights() {
        return roles % 4 >= 2;
    }

    public boolean hasAdminRights() {
        return roles % 8 >= 4;
    }
}
