/*
 * Tests Session's ways of opening a connection, the run mode, closing, JDBC driver loading,
 * statement logging and rollback. Several tests close or replace the current session or set the
 * db.log property. After each test `reopen` clears that property, sets dev mode and opens a fresh
 * session. `capture` attaches a string-backed log appender so log output can be checked.
 */
package eelk.koguja.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.dao.MDeanery;
import eelk.koguja.lib.model.DomConnection;
import eelk.koguja.lib.model.DomDeanery;
import eelk.koguja.lib.sql.LoggedConnection;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SessionTest extends DbTest {

	@AfterEach
	void reopen() throws SQLException {
		// Without this, later sessions would still be opened as logging connections.
		System.clearProperty("db.log");
		Session.setRunMode("dev");
		openSession();
	}

	/**
	 * Asks the database which role the current connection runs as.
	 */
	private static String currentUser() throws SQLException {
		try (ResultSet rs = Session.prepareStatement("SELECT current_user").executeQuery()) {
			rs.next();
			return rs.getString(1);
		}
	}

	/**
	 * Fills only host, port and database, so each test can supply the user its own way.
	 */
	private static DomConnection connection() {
		DomConnection conn = new DomConnection();
		conn.setHost(HOST);
		conn.setPort(PORT);
		conn.setDatabaseName(database);
		return conn;
	}

	@Test
	void eachFormOpensTheCurrentSessionAsTheUser() throws SQLException {
		DomConnection conn = connection();
		conn.setDatabaseUser(USER);
		Properties p = new Properties();
		p.put("password", PASSWORD);
		// run.mode "prod" in the properties sets PROD. The new session becomes current, searches
		// persons by default and reports a main server version of at least 10.
		p.put("run.mode", "prod");
		Session s = Session.createSession(conn, p);
		assertSame(s, Session.current());
		assertEquals(USER, currentUser());
		assertEquals(Session.RunMode.PROD, Session.getRunMode());
		assertEquals(Session.SearchMode.PERSON, s.getMode());
		assertTrue(Session.dbVersionMain >= 10, Session.dbVersion);

		// "dev" maps to the DEBUG run mode.
		Session.setRunMode("dev");
		s = Session.createSession(connection(), USER, PASSWORD);
		assertSame(s, Session.current());
		assertEquals(USER, currentUser());
		assertEquals(Session.RunMode.DEBUG, Session.getRunMode());

		// This form takes host, port and database as arguments, so an empty DomConnection is
		// enough.
		s = Session.createSession(new DomConnection(), USER, PASSWORD, HOST, PORT, database, "no");
		assertEquals(USER, s.getUsername());
		assertEquals(USER, currentUser());
	}

	@Test
	void closeCurrentClosesTheConnection() throws SQLException {
		Connection c = Session.connection();
		// Closing the current session closes its JDBC connection and leaves no current session.
		Session.closeCurrent();
		assertTrue(c.isClosed());
		assertNull(Session.current());
	}

	@Test
	void anUnknownDatabaseRaisesSQLException() {
		assertThrows(SQLException.class,
				() -> Session.createSession(new DomConnection(), USER, PASSWORD, HOST, PORT, database + "_none", null));
	}

	@Test
	void dbLogLogsTheStatements() throws SQLException {
		// db.log makes openSession wrap the connection in LoggedConnection, which logs both the
		// query text and the commit.
		StringWriter log = capture();
		System.setProperty("db.log", "true");
		openSession();
		assertInstanceOf(LoggedConnection.class, Session.connection());
		MDeanery.listDeaneries();
		Session.connection().commit();
		assertTrue(log.toString().contains("SELECT id, name FROM v_deaneries"), log.toString());
		assertTrue(log.toString().contains("commit"), log.toString());
	}

	@Test
	void loadDriverReportsAnUnknownClass() {
		// The default driver loads, and an unknown class name makes loadDriver return false and
		// log the name.
		assertTrue(Session.loadDriver(new DomConnection()));
		StringWriter log = capture();
		DomConnection unknown = new DomConnection() {
			@Override
			public String getDriver() {
				return "no.such.Driver";
			}
		};
		assertFalse(Session.loadDriver(unknown));
		assertTrue(log.toString().contains("Cannot load the JDBC driver no.such.Driver"), log.toString());
	}

	@Test
	void rollbackUndoesAnUncommittedChange() throws SQLException {
		DomDeanery d = new DomDeanery();
		d.setName("Undone");
		MDeanery.instance().create(d);
		// The uncommitted insert is visible in the same session until rollback removes it, taking
		// the count from 2 back to 1.
		assertEquals(2, MDeanery.listDeaneries().size());
		Session.rollback();
		assertEquals(1, MDeanery.listDeaneries().size());
	}

	/**
	 * The appender gets a unique name and is added to the root logger. updateLoggers applies the
	 * change, after which every log line goes into the returned writer.
	 */
	private static StringWriter capture() {
		StringWriter log = new StringWriter();
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		WriterAppender appender = WriterAppender.newBuilder().setName("test" + System.nanoTime()).setTarget(log)
				.setLayout(PatternLayout.createDefaultLayout()).build();
		appender.start();
		ctx.getConfiguration().getRootLogger().addAppender(appender, null, null);
		ctx.updateLoggers();
		return log;
	}
}
