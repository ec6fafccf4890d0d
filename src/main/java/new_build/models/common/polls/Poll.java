package new_build.models.common.polls;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import new_build.models.common.data.Sendable;
import new_build.models.network_organisation.User;

/**
 * Class representing a team specific poll. It can get send through the network
 *
 * A vote of true means for, false against and null an abstention
 */
public class Poll implements Sendable, Serializable {
    private static final long serialVersionUID = 3152539989109693280L;

    /**
     * A user maps to at most one vote, so voting again replaces the earlier value.
     */
    private HashMap<User, Boolean> voteMap = new HashMap<>();

    private int pollID;
    private String pollText;
    private Timestamp creationDate;
    private Timestamp expiringDate;
    //based on expiration date
    private boolean isRunning;

    /**
     * Constructor for the Poll class
     *
     * @param pollID       - Integer id to identify poll
     * @param pollText     - Text of the poll
     * @param expiringDate - datetime of expiration
     */
    public Poll(int pollID, String pollText, Timestamp expiringDate) {
        voteMap = new HashMap<>();
        this.pollID = pollID;
        this.pollText = pollText;
        this.creationDate = new Timestamp(new Date().getTime());
        this.expiringDate = expiringDate;
        // The running flag is decided once here and changes only through checkDate or stopRunning;
        // it is not rechecked on every vote.
        this.isRunning = checkDate();
    }

    public Poll(int pollID, String pollText, Timestamp creationDate, Timestamp expiringDate) {
        voteMap = new HashMap<>();
        this.pollID = pollID;
        this.pollText = pollText;
        this.creationDate = creationDate;
        this.expiringDate = expiringDate;
        this.isRunning = checkDate();
    }


    /**
     * Get a List with all votes in favour of the poll
     *
     * @return List<User>
     */
    public LinkedList<User> getVotesFor() {
        LinkedList<User> userList = new LinkedList<>();
        for (User u : voteMap.keySet()) {
            // Null entries are abstentions and are skipped, so unboxing them cannot throw.
            if (voteMap.get(u) != null && voteMap.get(u))
                userList.add(u);
        }
        return userList;
    }

    /**
     * Get a List with all votes against the poll
     *
     * @return List<User>
     */

    public LinkedList<User> getVotesAgainst() {
        System.out.println("voteListSize: " + voteMap.size());
        LinkedList<User> userList = new LinkedList<>();
        for (User u : voteMap.keySet()) {
            if (voteMap.get(u) != null && voteMap.get(u) == false)
                userList.add(u);
        }
        return userList;
    }

    /**
     * Users mapped to null, i.e. abstentions.
     */
    public LinkedList<User> getVotesAbstensions() {
        LinkedList<User> userList = new LinkedList<>();
        for (User u : voteMap.keySet()) {
            if (voteMap.get(u) == null)
                userList.add(u);
        }
        return userList;
    }

    public Timestamp getCreationDate() { return creationDate; }

    public int getPollID() {
        return pollID;
    }

    public HashMap<User, Boolean> getVoteMap() {
        return voteMap;
    }

    public String getPollText() {
        return pollText;
    }

    public Timestamp getExpiringDate() { return expiringDate; }

    public boolean getIsRunning() { return isRunning; }

    /**
     * Running means the expiry lies strictly after now; a poll expiring exactly now counts as
     * finished. A null expiry date throws.
     */
    public boolean checkDate() {
        Timestamp now = new Timestamp(new Date().getTime());
        if (expiringDate.after(now)) {
            setIsRunning(true);
            return true;
        }
        setIsRunning(false);
        return false;
    }

    /**
     * Votes made while the poll is not running are silently dropped; call checkDate first if time
     * may have passed.
     */
    public void addVote(User votingUser, Boolean voteValue) {
        if (isRunning)
            voteMap.put(votingUser, voteValue);
    }

    private void setIsRunning(boolean isRunning) { this.isRunning = isRunning; }

    @Override
    public Class<Poll> getType() {
        return Poll.class;
    }

    public void setId(int id){ pollID = id; }

    public void stopRunning() { isRunning = false; }
}
