/*
 * Loads and stores a group's chat messages, each with an optional file attachment, in the messages
 * table. connect must run before either query method, because both use the connection it sets.
 * getMessagesInGroup rebuilds Message objects in time order and resolves each sender through the
 * shared UserLib. insertMessageChanges writes a message only when no row already has the same
 * group, sender, timestamp and content. SQL errors are printed and swallowed, so callers get an
 * empty or partial list, or nothing is written.
 */
package new_build.server.database;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.LinkedList;

import new_build.models.common.data.SepFile;
import new_build.models.common.messages.Message;
import new_build.models.common.messages.ServerStatus;
import new_build.models.network_organisation.Group;
import new_build.models.network_organisation.User;

public class MessageLib {

	//Klasse zum Verwalten der Nachrichten einer Gruppe, mit ihrem Dateianhang

	private SQLConnection sqlConnector;
	/**
	 * Set only by connect; until then it is null and both query methods throw a
	 * NullPointerException.
	 */
	private Connection connection;
	private UserLib userLib;

	public MessageLib(UserLib userLib) {
		sqlConnector = new SQLConnection();
		this.userLib = userLib;
	}

	public void connect() {
		System.out.println("Trying to connect to MessageDatabase");
		connection = sqlConnector.getConnection();
		System.out.println("Successfully connected to MessageDatabase");
	}

	public void close() {
		sqlConnector.close();
		System.out.println("Successfully disconnected from MessageDatabase");
	}

	public LinkedList<Message> getMessagesInGroup(Group g) {
		LinkedList<Message> messageList = new LinkedList<Message>();
		// messageID breaks ties between messages with equal timestamps, so their stored order is
		// kept.
		String query = "SELECT userID, header, content, timeStamp, fileName, fileData, isImage FROM messages WHERE groupID = ? ORDER BY timeStamp, messageID";
		try {
			PreparedStatement statement = connection.prepareStatement(query);
			statement.setInt(1, g.getId());
			sqlConnector.printSelect(statement);
			ResultSet messageSet = statement.executeQuery();
			while (messageSet.next()) {
				User sender = userLib.getUserByID(messageSet.getInt("userID"));
				SepFile file = null;
				// A null fileName means the message has no attachment; fileData and isImage are
				// read only when a name is present.
				if (messageSet.getString("fileName") != null) {
					file = new SepFile(messageSet.getString("fileName"), messageSet.getBytes("fileData"));
					file.setImage(messageSet.getBoolean("isImage"));
				}
				// header holds the ServerStatus name written by insertMessageChanges; an unknown
				// name makes valueOf throw IllegalArgumentException, which the SQLException
				// handler does not catch.
				Message message = new Message(g, ServerStatus.valueOf(messageSet.getString("header")), sender,
						messageSet.getString("content"), file);
				// Goes through milliseconds to turn the stored Timestamp into a java.sql.Date; a
				// NULL timeStamp column would throw here.
				message.setTimeStamp(new Date(messageSet.getTimestamp("timeStamp").getTime()));
				messageList.add(message);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return messageList;
	}

	public void insertMessageChanges(Message m) {
		// MySQL's <=> compares NULL as equal to NULL, so two messages with null content still
		// match, and calling this twice with one message stores it once.
		String existsQuery = "SELECT EXISTS(SELECT 1 FROM messages WHERE groupID = ? AND userID = ? AND timeStamp = ? AND content <=> ?)";
		String insertQuery = "INSERT INTO messages (groupID, userID, header, content, timeStamp, fileName, fileData, isImage) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		try {
			PreparedStatement statement = connection.prepareStatement(existsQuery);
			statement.setInt(1, m.getGroup().getId());
			statement.setInt(2, m.getSendingUser().getID());
			statement.setTimestamp(3, new Timestamp(m.getTimeStamp().getTime()));
			statement.setString(4, m.getContent());
			sqlConnector.printSelect(statement);
			ResultSet existSet = statement.executeQuery();
			// EXISTS returns exactly one row holding 1 or 0, so next() needs no check.
			existSet.next();
			if (existSet.getInt(1) == 1)
				return;

			statement = connection.prepareStatement(insertQuery);
			statement.setInt(1, m.getGroup().getId());
			statement.setInt(2, m.getSendingUser().getID());
			statement.setString(3, m.getControlHeader().name());
			statement.setString(4, m.getContent());
			statement.setTimestamp(5, new Timestamp(m.getTimeStamp().getTime()));
			// instanceof is false for a null extension, so a message without an attachment takes
			// the NULL branch.
			if (m.getExtension() instanceof SepFile) {
				SepFile file = (SepFile) m.getExtension();
				statement.setString(6, file.getName());
				statement.setBytes(7, file.getByteData());
				statement.setBoolean(8, file.isImage());
			} else {
				statement.setNull(6, Types.VARCHAR);
				statement.setNull(7, Types.BLOB);
				statement.setNull(8, Types.BOOLEAN);
			}
			sqlConnector.printUpdate(statement);
			statement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
