/*
 * Runs DatabaseMemoryHandler and DatabaseLogSaver against a running MariaDB and reads the tables
 * back over a separate plain JDBC connection. Each test instance gets a fresh account name, so
 * rows left by earlier runs never match its queries and the tables need no clearing. The
 * connection settings come from environment variables, with fallbacks.
 */
package lanlenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import lanlenex.log.DatabaseLogSaver;
import lanlenex.memory.DatabaseMemoryHandler;
import lanlenex.util.DatabaseConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs the MariaDB that .ci/run starts, with sql/schema.sql loaded.
 */
public class MariaDbStorageTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Returns the environment variable, or the fallback when it is unset.
	 */
	private static String setting(String name, String fallback) {
		String value = System.getenv(name);
		return value == null ? fallback : value;
	}

	private static final String ADDRESS = setting("LANLENEX_DB_ADDRESS", "127.0.0.1:3306");
	private static final String NAME = setting("LANLENEX_DB_NAME", "lanlenex");
	private static final String USER = setting("LANLENEX_DB_USER", "lanlenex");
	private static final String PASSWORD = setting("LANLENEX_DB_PASSWORD", "lanlenex_password");

	/**
	 * nanoTime makes the account differ between instances, so rows() sees only this test's rows.
	 */
	private final String account = "user" + System.nanoTime();
	private DatabaseConnection connection;

	@Before
	public void connect() throws Exception {
		// In this mode a backslash escapes nothing in SQL text; the driver learns it as it connects.
		connection = new DatabaseConnection(ADDRESS, NAME + "?sessionVariables=sql_mode='NO_BACKSLASH_ESCAPES'", USER, PASSWORD);
		// Opened before each test and closed in disconnect after it, so no connection is shared
		// between tests.
		connection.connection();
	}

	@After
	public void disconnect() {
		connection.disconnect();
	}

	/** The rows of a table for this test's account, the columns named. */
	private List<List<String>> rows(String table, String... columns) throws Exception {
		List<List<String>> rows = new ArrayList<>();
		// The account is bound as a parameter, while the table and column names come only from the
		// test's own literals; this connection has no session option, so it reads the stored
		// values as they are.
		try (Connection jdbc = DriverManager.getConnection("jdbc:mysql://" + ADDRESS + "/" + NAME, USER, PASSWORD);
				PreparedStatement statement = jdbc.prepareStatement(
						"SELECT " + String.join(", ", columns) + " FROM " + table + " WHERE user_account = ? ORDER BY id")) {
			statement.setString(1, account);
			ResultSet result = statement.executeQuery();
			while (result.next()) {
				List<String> row = new ArrayList<>();
				// JDBC columns are numbered from 1.
				for (int i = 1; i <= columns.length; i++) {
					row.add(result.getString(i));
				}
				rows.add(row);
			}
		}
		// The rows come back ordered by id, in the order they were inserted.
		return rows;
	}

	@Test
	public void databaseMemoryIsKeptAcrossRobots() throws Exception {
		Database database = Cml.database(folder, FileStorageTest.NAMES);
		Robot robot = new Robot(database, new DatabaseMemoryHandler(connection, ""), null);
		// The value holds a quote and a backslash, the characters SQL text treats specially, and
		// the row must keep them unchanged.
		robot.getAnswer(account, "Tom", "call me O'Brien \\o/");
		robot.shutDown();
		assertEquals(List.of(List.of("name", "O'Brien \\o/")), rows("memory_item", "item_name", "item_value"));

		// A new robot and handler must read the item back from the table.
		robot = new Robot(database, new DatabaseMemoryHandler(connection, ""), null);
		assertEquals("O'Brien \\o/", robot.getAnswer(account, "Tom", "who am i"));
		robot.getAnswer(account, "Tom", "call me Tommy");
		robot.shutDown();
		// Still one row: the new value replaces the old one rather than adding a second.
		assertEquals(List.of(List.of("name", "Tommy")), rows("memory_item", "item_name", "item_value"));

		robot = new Robot(database, new DatabaseMemoryHandler(connection, ""), null);
		robot.getAnswer(account, "Tom", "forget me");
		robot.shutDown();
		// Storing the empty value leaves no row for the account.
		assertEquals(List.of(), rows("memory_item", "item_name"));
	}

	@Test
	public void databaseLogKeepsTheSessionMessages() throws Exception {
		Robot robot = new Robot(Cml.database(folder, "<rule regexp=\"hello\"><answer text=\"Hi!\"/></rule>"),
				null, new DatabaseLogSaver(connection, ""));
		robot.getAnswer(account, "Tom", "hello");
		robot.getAnswer(account, "Tom", "it's me");
		robot.shutDown();
		// One row per message, holding the question, the answer and the time of the message.
		List<List<String>> rows = rows("message_log", "user_message", "bot_answer", "date");
		assertEquals(2, rows.size());
		// subList(0, 2) compares the two texts and leaves the date aside.
		assertEquals(List.of("hello", "Hi!"), rows.get(0).subList(0, 2));
		assertEquals(List.of("it's me", "I don't understand it's me."), rows.get(1).subList(0, 2));
		// Only the day is compared, as the yyyy-MM-dd prefix of the stored date.
		assertTrue(rows.get(1).get(2).startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
	}

}
