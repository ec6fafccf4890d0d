/*
 * Reads and writes groups and member roles in the two tables chatgroups and roles over one JDBC
 * connection. connect must run before any other call, since every method prepares its statement on
 * the connection it sets. Each statement is printed through SQLConnection before it runs; an
 * SQLException is printed and the method returns whatever it gathered until then. Role rows are
 * turned into users through UserLib, one lookup per row.
 */
package new_build.server.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;

import new_build.models.network_organisation.Group;
import new_build.models.network_organisation.User;
import new_build.server.constants.PermissionRole;

public class GroupLib {

	//Klasse zum Verwalten der Gruppen und der Rollen ihrer Mitglieder

	private SQLConnection sqlConnector;
	/**
	 * Null until connect is called.
	 */
	private Connection connection;
	private UserLib userLib;

	public GroupLib(UserLib userLib) {
		sqlConnector = new SQLConnection();
		this.userLib = userLib;
	}

	public void connect() {
		System.out.println("Trying to connect to GroupDatabase");
		connection = sqlConnector.getConnection();
		System.out.println("Successfully connected to GroupDatabase");
	}

	public void close() {
		sqlConnector.close();
		System.out.println("Successfully disconnected from GroupDatabase");
	}

	public Group[] getAllGroups() {
		// No parameter is passed, so readGroups binds no placeholder.
		return readGroups("SELECT groupID, name FROM chatgroups", null).toArray(new Group[0]);
	}

	public HashMap<User, PermissionRole> getRolesInGroup(Group g) {
		HashMap<User, PermissionRole> roleMap = new HashMap<User, PermissionRole>();
		String query = "SELECT userID, role FROM roles WHERE groupID = ?";
		try {
			PreparedStatement statement = connection.prepareStatement(query);
			statement.setInt(1, g.getId());
			sqlConnector.printSelect(statement);
			ResultSet roleSet = statement.executeQuery();
			while (roleSet.next()) {
				// One UserLib lookup per row; the stored role text must be a PermissionRole name,
				// or valueOf throws an IllegalArgumentException, which this catch does not take.
				User user = userLib.getUserByID(roleSet.getInt("userID"));
				roleMap.put(user, PermissionRole.valueOf(roleSet.getString("role")));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// After an SQLException the map holds the rows read before the failure, possibly none.
		return roleMap;
	}

	public LinkedList<Group> getGroupsByUserID(int userID) {
		return readGroups("SELECT g.groupID, g.name FROM chatgroups g JOIN roles r ON g.groupID = r.groupID WHERE r.userID = ?", userID);
	}

	//the groups a query selects; the parameter, if not null, is its one placeholder
	private LinkedList<Group> readGroups(String query, Integer parameter) {
		LinkedList<Group> groups = new LinkedList<Group>();
		try {
			PreparedStatement statement = connection.prepareStatement(query);
			// Integer rather than int so null can mean "no placeholder"; getGroupsByUserID boxes
			// its id here.
			if (parameter != null)
				statement.setInt(1, parameter);
			sqlConnector.printSelect(statement);
			ResultSet groupSet = statement.executeQuery();
			while (groupSet.next()) {
				// Building each Group raises Group's next id above this one, so ids handed out
				// later stay above every id read from the table.
				groups.add(new Group(groupSet.getInt("groupID"), groupSet.getString("name")));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return groups;
	}

	public void insertGroupChanges(Group g) {
		// A new id inserts a row and an existing id only renames the group; the name is bound
		// twice, once for each placeholder.
		String query = "INSERT INTO chatgroups (groupID, name) VALUES (?, ?) ON DUPLICATE KEY UPDATE name = ?";
		try {
			PreparedStatement statement = connection.prepareStatement(query);
			statement.setInt(1, g.getId());
			statement.setString(2, g.getName());
			statement.setString(3, g.getName());
			sqlConnector.printUpdate(statement);
			statement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void insertRoleChanges(Group g, User u, PermissionRole role) {
		// Same upsert for one user in one group; the role is stored as its enum name, which
		// getRolesInGroup reads back with valueOf.
		String query = "INSERT INTO roles (groupID, userID, role) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE role = ?";
		try {
			PreparedStatement statement = connection.prepareStatement(query);
			statement.setInt(1, g.getId());
			statement.setInt(2, u.getID());
			statement.setString(3, role.toString());
			statement.setString(4, role.toString());
			sqlConnector.printUpdate(statement);
			statement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteRolesOfGroup(Group g) {
		// Removes every membership of the group; its row in chatgroups stays.
		String query = "DELETE FROM roles WHERE groupID = ?";
		try {
			PreparedStatement statement = connection.prepareStatement(query);
			statement.setInt(1, g.getId());
			sqlConnector.printUpdate(statement);
			statement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
