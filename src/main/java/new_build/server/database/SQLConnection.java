/*
 * Opens a JDBC connection from settings read from a classpath resource and closes it again. Two
 * helpers print a prepared statement when server debug output is on.
 */
package new_build.server.database;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import new_build.server.constants.DEBUG;

public class SQLConnection {

	//Verbindung zur Datenbank; URL, Benutzer und Passwort stehen in database.properties
	
	private Connection connection;
	
	public Connection getConnection() {
		Properties settings = new Properties();
		// The resource name is resolved relative to this class's package; if it is missing, in is
		// null and load throws a NullPointerException, which is not caught here.
		try (InputStream in = SQLConnection.class.getResourceAsStream("database.properties")) {
			settings.load(in);
			connection = DriverManager.getConnection(settings.getProperty("url"), settings.getProperty("user"),
					settings.getProperty("password"));
		} catch (IOException | SQLException e) {
			// On failure the field keeps its earlier value, which is null on the first call.
			e.printStackTrace();
		}
		// Each successful call replaces the field, so close only ever closes the most recent
		// connection.
		return connection;
	}
	
	public void close() {
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void printSelect(PreparedStatement statement) {
		if (DEBUG.SERVER_DEBUG_MESSAGES)
			System.out.println("Select: " + statement);
	}
	
	public void printUpdate(PreparedStatement statement) {
		if (DEBUG.SERVER_DEBUG_MESSAGES)
			System.out.println("Update: " + statement);
	}
}
