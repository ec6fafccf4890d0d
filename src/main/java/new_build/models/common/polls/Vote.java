/*
 * Serializable payload for one vote that holds the poll ID, the voting user and a Boolean value.
 */
package new_build.models.common.polls;

import java.io.Serializable;

import new_build.models.common.data.Sendable;
import new_build.models.network_organisation.User;

public class Vote implements Serializable, Sendable {
    private static final long serialVersionUID = -4714045047489013951L;

    /**
     * Boxed Boolean so that null can stand for an abstention, alongside true for and false
     * against, as in Poll.
     */
    private Boolean value;
    private int pollVotedIn;
    private User userVoted;

    /**
     * Leaves userVoted null; only the three-argument constructor records who voted.
     */
    public Vote(int pollId, Boolean value) {
        pollVotedIn = pollId;
        this.value = value;
    }

    public Vote(int pollId, User userVoted, Boolean value) {
        pollVotedIn = pollId;
        this.value = value;
        this.userVoted = userVoted;
    }

    public Boolean getValue() {
        return value;
    }

    public int getPollVotedIn() {
        return pollVotedIn;
    }

    public User getUserVoted() {
        return userVoted;
    }

    @Override
    public Class<Vote> getType(){
        return Vote.class;
    }
}
