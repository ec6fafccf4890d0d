/*
 * Reads and writes task rows through one JDBC connection, and turns each stored user ID into a
 * User through the shared UserLib. connect() must run before any query, since it is the only place
 * the connection field is set. getTasksOfGroup builds Task objects from a group's rows.
 * insertTaskChanges first asks taskExists, then taskChanged, to choose between doing nothing,
 * updating and inserting; both checks use existBase, which binds the same nine parameters for
 * their EXISTS queries.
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

import new_build.models.network_organisation.Group;
import new_build.models.network_organisation.User;
import new_build.models.taskboard.State;
import new_build.models.taskboard.Task;

public class TaskLib {
	private SQLConnection sqlConnector;
	private Connection connection;
	private UserLib userLib;

	public TaskLib(UserLib userLib) {
		sqlConnector = new SQLConnection();
		this.userLib = userLib;
	}
	
	public void connect() {
		System.out.println("Trying to connect to TaskDatabase");
		connection = sqlConnector.getConnection();
		System.out.println("Successfully connected to TaskDatabase");
	}
	
	public void close() {
		sqlConnector.close();
		System.out.println("Successfully disconnected from UserDatabase");
	}
	
	/**
	 * Returns a new list with one Task per row of the group, each holding the same Group object g.
	 * The list is empty when the group has no tasks, and null is returned on a SQLException.
	 */
	public LinkedList<Task> getTasksOfGroup(Group g) {
		LinkedList<Task> taskList = new LinkedList<Task>();
		String query = "SELECT taskID, groupID, title, content, creationDate, finishingDate, state, userID FROM tasks WHERE groupID = ?";
		
		try (PreparedStatement statement = connection.prepareStatement(query)) {
			statement.setInt(1, g.getId());
			sqlConnector.printSelect(statement);
			ResultSet taskSet = statement.executeQuery();
			User user;
			if (taskSet == null) {
				return null;
			}
			while (taskSet.next()) {
				int taskID = taskSet.getInt("taskID");
				String title = taskSet.getString("title");
				String content = taskSet.getString("content");
				Date creationDate = taskSet.getDate("creationDate");
				Date finishingDate = taskSet.getDate("finishingDate");
				// valueOf needs the stored text to match a State constant name exactly; otherwise
				// it throws IllegalArgumentException, which is not caught here.
				State state = State.valueOf(taskSet.getString("state"));

				// getInt returns 0 for SQL NULL, so both an unassigned task and a stored ID of 0
				// give a null user; any other ID costs one extra query through userLib.
				if (taskSet.getInt("userID") != 0) {
					int userID = taskSet.getInt("userID");
					user = userLib.getUserByID(userID);
				} else {
					user = null;
				}
				
				Task taskToBeAdded = new Task(taskID, user, g, title, content, creationDate, finishingDate, state);
				taskToBeAdded.setUser(user);
				taskList.add(taskToBeAdded);
			}
			return taskList;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Does nothing when an identical row already exists. Otherwise group, title, content and
	 * creation date act as the task's key: if taskChanged reports a matching row, its finishing
	 * date, state and user are updated, else a new row is inserted. For example, changing only the
	 * state keeps the key, and state != ? makes taskChanged true, so the row is updated instead of
	 * duplicated.
	 */
	public void insertTaskChanges(Task newTask) {
	    String insertQuery = "INSERT INTO tasks (groupID, title, content, creationDate, finishingDate, state, userID) VALUES (?, ?, ?, ?, ?, ?, ?)";
	    String updateQuery = "UPDATE tasks SET finishingDate = ?, state = ?,userID = ? WHERE groupID = ? AND title = ? AND content = ? AND creationDate = ?";
		try {
			if (!taskExists(newTask)) {
			    if (taskChanged(newTask)) {
		    		PreparedStatement statement = connection.prepareStatement(updateQuery);
				    if (newTask.getFinishingDate() != null) {
				        statement.setTimestamp(1, new Timestamp(newTask.getFinishingDate().getTime()));
				    } else {
					    statement.setTimestamp(1, null);
				    }
				    statement.setString(2, newTask.getState().toString());
				    if (newTask.getUser() != null) 
				    	statement.setInt(3, newTask.getUser().getID());	
				    else
				    	statement.setNull(3, Types.INTEGER);
				    statement.setInt(4, newTask.getGroup().getId());
				    statement.setString(5, newTask.getTitle());
				    statement.setString(6, newTask.getContent());
				    // The creation date belongs to the WHERE key, so every row sharing all four
				    // key values is updated together.
				    statement.setTimestamp(7, new Timestamp(newTask.getDate().getTime()));
					sqlConnector.printUpdate(statement);
				    statement.executeUpdate();
				    statement.close();
			    } else {
				    PreparedStatement statement = connection.prepareStatement(insertQuery);
				    statement.setInt(1, newTask.getGroup().getId());
				    statement.setString(2, newTask.getTitle());
				    statement.setString(3, newTask.getContent());
				    statement.setTimestamp(4, new Timestamp(newTask.getDate().getTime()));
				    if (newTask.getFinishingDate() != null) {
				        statement.setTimestamp(5, new Timestamp(newTask.getFinishingDate().getTime()));
				    } else {
					    statement.setTimestamp(5, null);
				    }
				    statement.setString(6, newTask.getState().toString());
				    if (newTask.getUser() != null) 
				    	statement.setInt(7, newTask.getUser().getID());	
				    else
				    	statement.setNull(7, Types.INTEGER);
					sqlConnector.printUpdate(statement);
				    statement.executeUpdate();
				    statement.close();
			    }
			} 
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True only when a row equals the task in every stored field. Because AND binds tighter than
	 * OR, each pair x = ? OR x IS NULL AND ? IS NULL also lets NULL match NULL, which a plain =
	 * never does. For this reason existBase binds the finishing date and the user twice.
	 */
	private boolean taskExists(Task t) {
	    String query = "SELECT EXISTS(SELECT 1 FROM tasks WHERE groupID = ? AND title = ? AND content = ? AND creationDate = ? AND (finishingDate = ? OR finishingDate IS NULL AND ? IS NULL) AND state = ? AND (userID = ? OR userID IS NULL AND ? IS NULL))";
	    PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(query);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return existBase(statement, t);
	}
	
	/**
	 * True when a row with the same group, title, content and creation date exists and the OR
	 * condition on finishing date, state or user holds for it. It is called only after taskExists
	 * has returned false.
	 */
	private boolean taskChanged(Task t) {
		String query = "SELECT EXISTS(SELECT 1 FROM tasks WHERE groupID = ? AND title = ? AND content = ? AND creationDate = ? AND ((finishingDate != ? OR finishingDate IS NOT NULL OR ? IS NOT NULL) OR state != ? OR (userID != ? OR userID IS NOT NULL OR ? IS NOT NULL)))";
	    PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(query);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	    return existBase(statement, t);
	}
	
	/**
	 * Binds the placeholders both EXISTS queries share: 1 group, 2 title, 3 content, 4 creation
	 * date, 5 and 6 finishing date, 7 state name, 8 and 9 user ID. It closes the statement when
	 * done, so a change to either query's order must be made here too.
	 */
	private boolean existBase(PreparedStatement statement, Task t) {
		try (statement) {
			statement.setInt(1, t.getGroup().getId());
		    statement.setString(2, t.getTitle());
		    statement.setString(3, t.getContent());
		    statement.setTimestamp(4, new Timestamp(t.getDate().getTime()));
		    if (t.getFinishingDate() != null) {
		    	statement.setTimestamp(5, new Timestamp(t.getFinishingDate().getTime()));
		    	statement.setTimestamp(6, new Timestamp(t.getFinishingDate().getTime()));
		    } else {
		    	statement.setTimestamp(5, null);
		    	statement.setTimestamp(6, null);
		    }
		    statement.setString(7, t.getState().toString());
		    if (t.getUser() != null) {
		    	statement.setInt(8, t.getUser().getID());	
		    	statement.setInt(9, t.getUser().getID());	
		    } else {
			    statement.setNull(8, Types.INTEGER);
			    statement.setNull(9, Types.INTEGER);		    	
		    }
			sqlConnector.printSelect(statement);
			ResultSet existSet = statement.executeQuery();
			existSet.next();
			// EXISTS yields one row holding 1 or 0. A SQLException makes the result false, which
			// insertTaskChanges reads as not found.
			return existSet.getInt(1) == 1;
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return false;
	}
}
