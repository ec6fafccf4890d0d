/*
 * Loads and stores a group's polls, together with each user's vote, in the polls and votes tables.
 * connect must run first, because both methods use the connection it sets. getPollsOfGroup reads
 * the polls and then runs one vote query per poll. insertPollChanges upserts the poll row and then
 * each vote in the poll's map. A vote is true, false or null, and null is stored as SQL NULL. SQL
 * errors are printed and swallowed.
 */
package new_build.server.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedList;
import java.util.Map;

import new_build.models.common.polls.Poll;
import new_build.models.network_organisation.Group;
import new_build.models.network_organisation.User;

public class PollLib {

	//Klasse zum Verwalten der Abstimmungen einer Gruppe und ihrer Stimmen

	private SQLConnection sqlConnector;
	private Connection connection;
	private UserLib userLib;

	public PollLib(UserLib userLib) {
		sqlConnector = new SQLConnection();
		this.userLib = userLib;
	}

	public void connect() {
		System.out.println("Trying to connect to PollDatabase");
		connection = sqlConnector.getConnection();
		System.out.println("Successfully connected to PollDatabase");
	}

	public void close() {
		sqlConnector.close();
		System.out.println("Successfully disconnected from PollDatabase");
	}

	public LinkedList<Poll> getPollsOfGroup(Group g) {
		LinkedList<Poll> pollList = new LinkedList<Poll>();
		// Polls come back in creation order, oldest first.
		String pollQuery = "SELECT pollID, pollText, creationDate, expiringDate FROM polls WHERE groupID = ? ORDER BY creationDate";
		String voteQuery = "SELECT userID, value FROM votes WHERE pollID = ?";
		try {
			PreparedStatement statement = connection.prepareStatement(pollQuery);
			statement.setInt(1, g.getId());
			sqlConnector.printSelect(statement);
			ResultSet pollSet = statement.executeQuery();
			while (pollSet.next()) {
				Poll poll = new Poll(pollSet.getInt("pollID"), pollSet.getString("pollText"),
						pollSet.getTimestamp("creationDate"), pollSet.getTimestamp("expiringDate"));
				// One extra query per poll, so a group with n polls costs n + 1 queries.
				PreparedStatement voteStatement = connection.prepareStatement(voteQuery);
				voteStatement.setInt(1, poll.getPollID());
				sqlConnector.printSelect(voteStatement);
				ResultSet voteSet = voteStatement.executeQuery();
				while (voteSet.next()) {
					// getBoolean returns false for SQL NULL, so wasNull is the only way to tell a
					// stored NULL from a stored false.
					Boolean value = voteSet.getBoolean("value");
					if (voteSet.wasNull())
						value = null;
					// Poll.addVote drops votes on a finished poll, so the map is filled directly
					poll.getVoteMap().put(userLib.getUserByID(voteSet.getInt("userID")), value);
				}
				pollList.add(poll);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return pollList;
	}

	public void insertPollChanges(Group g, Poll p) {
		// When the insert hits an existing unique key, only pollText is updated, so the creation
		// and expiry dates already stored are kept; the sixth parameter repeats the text for the
		// UPDATE clause.
		String pollQuery = "INSERT INTO polls (pollID, groupID, pollText, creationDate, expiringDate) VALUES (?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE pollText = ?";
		String voteQuery = "INSERT INTO votes (pollID, userID, value) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE value = ?";
		try {
			PreparedStatement statement = connection.prepareStatement(pollQuery);
			statement.setInt(1, p.getPollID());
			statement.setInt(2, g.getId());
			statement.setString(3, p.getPollText());
			statement.setTimestamp(4, p.getCreationDate());
			statement.setTimestamp(5, p.getExpiringDate());
			statement.setString(6, p.getPollText());
			sqlConnector.printUpdate(statement);
			statement.executeUpdate();

			// Each map entry is upserted separately; votes in the table for users missing from the
			// map are left in place, not deleted.
			for (Map.Entry<User, Boolean> vote : p.getVoteMap().entrySet()) {
				statement = connection.prepareStatement(voteQuery);
				statement.setInt(1, p.getPollID());
				statement.setInt(2, vote.getKey().getID());
				// The value is bound twice, once for the insert and once for the UPDATE clause's
				// own placeholder.
				if (vote.getValue() != null) {
					statement.setBoolean(3, vote.getValue());
					statement.setBoolean(4, vote.getValue());
				} else {
					statement.setNull(3, Types.BOOLEAN);
					statement.setNull(4, Types.BOOLEAN);
				}
				sqlConnector.printUpdate(statement);
				statement.executeUpdate();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
