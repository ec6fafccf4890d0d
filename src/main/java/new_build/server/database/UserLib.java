/*
 * Manages the user table over its own JDBC connection: it loads single users and all login
 * records, writes new or changed logins and stamps logout times. connect() must be called first,
 * since every query uses the connection it sets. Writes first use userExistsPerfectly to check
 * whether an identical row is already stored, and then userIDExists chooses between INSERT and
 * UPDATE. The profile picture is only read or written when it is present, so each
 * picture-dependent statement comes in two forms.
 */
package new_build.server.database;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.sql.rowset.serial.SerialBlob;

import new_build.models.network_organisation.User;
import new_build.models.network_organisation.UserLogin;

public class UserLib {

	//Klasse zum Verwalten der User
	
	private SQLConnection sqlConnection;
	private Connection connection;
	
	public UserLib() {
		sqlConnection = new SQLConnection();
	}
	
	public void connect() {
		System.out.println("Trying to connect to UserDatabase");
		connection = sqlConnection.getConnection();
		System.out.println("Successfully connected to UserDatabase");
	}
	
	public void close() {
		sqlConnection.close();
		System.out.println("Successfully disconnected from UserDatabase");
	}
	
	/**
	 * ID -1 returns a fixed SYSTEM user without querying. For other IDs a query failure is caught,
	 * and a User with the requested ID is still built; any fields not yet read stay null.
	 */
	User getUserByID(int userID) {
		if (userID == -1)
			return new User(-1, "SYSTEM", "SYSTEM", "", null);
				
		String username = null;
		String vorname = null;
		String nachname = null;
		byte[] profilePicture = null;
		Blob profileBlob = null;
		Timestamp logout_timestamp = null;
		
		String query = "SELECT userID, username, Vorname, Nachname, ProfilePicture, logout_timestamp FROM user WHERE userID = ?";
		try (PreparedStatement statement = connection.prepareStatement(query)) {
			statement.setInt(1, userID);
			sqlConnection.printSelect(statement);
			ResultSet userSet = statement.executeQuery();
			userSet.next();		

			username = userSet.getString("username");
			vorname = userSet.getString("Vorname");
			nachname = userSet.getString("Nachname");
			profileBlob = userSet.getBlob("profilePicture");
			logout_timestamp = userSet.getTimestamp("logout_timestamp");
			
			if (profileBlob != null) {
				// Blob positions start at 1, so this reads the whole picture, whose size is
				// limited to the int range by the cast. free() releases the Blob once its bytes
				// are copied.
				profilePicture = profileBlob.getBytes(1, (int) profileBlob.length());
				profileBlob.free();
			}
			else
				profilePicture = null;
			
			
		} 
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		User user = new User(userID, username, vorname, nachname, profilePicture);
		user.setLogoutTimestamp(logout_timestamp);
		return user;
	}
	
	public UserLogin[] getAllUserLogin() {
		byte[] profilePicture = null;
		String query = "SELECT userID, username, vorname, nachname, password, profilePicture, logout_timestamp FROM user";
		// The array is sized by a separate COUNT(*) query before the rows are read, and the loop
		// then calls next() exactly that many times; an empty table gives an empty array.
		UserLogin[] userLogins = new UserLogin[userLength()];
		
		try (PreparedStatement statement = connection.prepareStatement(query)) {
			sqlConnection.printSelect(statement);
			ResultSet userLoginSet = statement.executeQuery();
			userLoginSet.beforeFirst();
			
			for (int i = 0; i < userLogins.length; i++) {
				userLoginSet.next();
				// Get all user informations from database
				int userID = userLoginSet.getInt("userID");
				String userName = userLoginSet.getString("username");
				String firstName = userLoginSet.getString("vorname");
				String lastName = userLoginSet.getString("nachname");
				String password = userLoginSet.getString("password");
				if (userLoginSet.getBlob("profilePicture") != null) {
					Blob profileBlob = userLoginSet.getBlob("profilePicture");
					int blobLength = (int) profileBlob.length();
					profilePicture = profileBlob.getBytes(1, blobLength);
				}
				
				Timestamp logout_timestamp = userLoginSet.getTimestamp("logout_timestamp");
				
				UserLogin userLogin = new UserLogin(userID, userName, firstName, lastName, password, profilePicture);
				userLogin.setLogoutTimestamp(logout_timestamp);
				userLogins[i] = userLogin;
				// Reset after each row so a user without a picture does not inherit the previous
				// user's bytes.
				profilePicture = null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return userLogins;
	}
	
	/**
	 * Returns the number of user rows, or -1 if the count query fails.
	 */
	private int userLength() {
		String query = "SELECT COUNT(*) FROM user";
		try (PreparedStatement statement = connection.prepareStatement(query)) {
			sqlConnection.printSelect(statement);
			ResultSet countSet = statement.executeQuery();
			countSet.next();
			return countSet.getInt(1);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Does nothing when a stored row already matches every compared field. An ID not found in the
	 * table leads to an INSERT that does not write the userID column. An existing ID leads to an
	 * UPDATE keyed on both userID and username, so the username itself is never changed here.
	 * Without a picture the picture column is left out of both statements, so a stored picture is
	 * kept, not cleared.
	 */
	public void insertLoginChanges(UserLogin ul) {
		
		try {
			if (!userExistsPerfectly(ul)) {
			   	if (!userIDExists(ul.getID())) {
				    String query;
				    if (userHasProfilePic(ul)) {
				        query = "INSERT INTO user (username, vorname, nachname, password, profilePicture) VALUES (?, ?, ?, ?, ?)";
				    } else {
				        query = "INSERT INTO user (username, vorname, nachname, password) VALUES (?, ?, ?, ?)";
				    }
				    
			        PreparedStatement statement = connection.prepareStatement(query);
			        statement.setString(1, ul.getUserName());
			        statement.setString(2, ul.getFirstName());
			        statement.setString(3, ul.getLastName());
			        statement.setString(4, ul.getPassword());
					if (userHasProfilePic(ul)) 
			        	statement.setBlob(5, new SerialBlob(ul.getProfilePic()));
					
					sqlConnection.printUpdate(statement);
			        statement.executeUpdate();
			        statement.close();
			    } else {
			    	String query;
			    	// Update query depending on whether the user has a profile picture
			    	if (userHasProfilePic(ul)) {
			    		query = "UPDATE user SET vorname = ?, nachname = ?, password = ?, profilePicture = ? WHERE userID = ? AND username = ?";
			    	} else {
			    		query = "UPDATE user SET vorname = ?, nachname = ?, password = ? WHERE userID = ? AND username = ?";
			    	}
			    	
			        // Placeholders with a picture: 1 first name, 2 last name, 3 password, 4
			        // picture, 5 userID, 6 username; without one, userID and username become 4 and
			        // 5.
			        PreparedStatement statement = connection.prepareStatement(query);
			        statement.setString(1, ul.getFirstName());
			        statement.setString(2, ul.getLastName());
			        statement.setString(3, ul.getPassword());
			        if (userHasProfilePic(ul))
			        	statement.setBlob(4, new SerialBlob(ul.getProfilePic()));
			        // WHERE parameters shift by one when no profile picture is set
			        int whereIndex = userHasProfilePic(ul) ? 5 : 4;
			        statement.setInt(whereIndex, ul.getID());
			        statement.setString(whereIndex + 1, ul.getUserName());
					sqlConnection.printUpdate(statement);
			        statement.executeUpdate();
			        statement.close();
			    }
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets logout_timestamp from the database clock, only for a non-null login that matches its
	 * stored row exactly; a failure just prints a short message.
	 */
	public void logout(UserLogin ul) {
		try {
			if (ul != null && userExistsPerfectly(ul)) {
				String query = "UPDATE user SET logout_timestamp = CURRENT_TIMESTAMP WHERE userID = ?";
				PreparedStatement statement = connection.prepareStatement(query);
				statement.setInt(1, ul.getID());
				sqlConnection.printUpdate(statement);
				statement.executeUpdate();
				statement.close();
			}
		} catch (SQLException ex) {
			System.err.println("Error while loggin out a user");
		}
		
	}
	
	/**
	 * EXISTS returns one row holding 1 or 0; false is also returned when the query fails.
	 */
	private boolean userIDExists(int userID) {
	    String query = "SELECT EXISTS(SELECT 1 FROM user WHERE userID = ?)";
	    try (PreparedStatement statement = connection.prepareStatement(query)) {
	        statement.setInt(1, userID);
	        sqlConnection.printSelect(statement);
	        ResultSet existSet = statement.executeQuery();
	        existSet.next();
	        return existSet.getInt(1) == 1;
	    } catch (SQLException ex) {
	        ex.printStackTrace();
	    }
	    return false;
	}
	
	/**
	 * Compares ID, username, both names and password, and the picture only when the login has one.
	 * A login without a picture therefore matches a row whether or not that row stores a picture.
	 */
	private boolean userExistsPerfectly(UserLogin ul) {
	    String query;
	    
	    // Check if user exists perfectly based on the given user credentials
	    if (userHasProfilePic(ul)) {
	        query = "SELECT EXISTS(SELECT 1 FROM user WHERE userID = ? AND username = ? AND vorname = ? AND nachname = ? AND password = ? AND profilePicture = ? LIMIT 1)";
	    } else {
	        query = "SELECT EXISTS(SELECT 1 FROM user WHERE userID = ? AND username = ? AND vorname = ? AND nachname = ? AND password = ? LIMIT 1)";
	    }
	    try (PreparedStatement statement = connection.prepareStatement(query)) {
	        statement.setInt(1, ul.getID());
	        statement.setString(2, ul.getUserName());
	        statement.setString(3, ul.getFirstName());
	        statement.setString(4, ul.getLastName());
	        statement.setString(5, ul.getPassword());
	        if (userHasProfilePic(ul)) {
	            statement.setBlob(6, new SerialBlob(ul.getProfilePic()));
	        }
	        
	        // Execute the query and check if the user exists
	        sqlConnection.printSelect(statement);
	        ResultSet existSet = statement.executeQuery();
	        existSet.next();
	        return existSet.getInt(1) == 1;
	    } catch (SQLException ex) {
	        ex.printStackTrace();
	    }
	    return false;
	}

	/**
	 * A null login counts as having no picture.
	 */
	private boolean userHasProfilePic(UserLogin ul) {
		boolean hasProfilePic = false;
		if (ul != null) {
			hasProfilePic = ul.getProfilePic() != null;
		}
		return hasProfilePic;
	}

	
}
