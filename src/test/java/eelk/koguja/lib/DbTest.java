package eelk.koguja.lib;

import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MDeanery;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.dao.MUser;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomConnection;
import eelk.koguja.lib.model.DomDeanery;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomUser;
import eelk.koguja.lib.model.DomUserCongregation;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * Each test class gets a database of its own with the schema loaded, and a session on it as a user
 * (userId) with admin rights in a congregation of his own, which is the session's congregation. What a test
 * leaves uncommitted is rolled back after it.
 */
public abstract class DbTest {

	/**
	 * Each setting comes from its PG environment variable, and falls back to the default when the
	 * variable is unset or empty.
	 */
	protected static final String HOST = env("PGHOST", "localhost");
	protected static final String PORT = env("PGPORT", "5432");
	protected static final String USER = env("PGUSER", "postgres");
	protected static final String PASSWORD = env("PGPASSWORD", "");

	protected static String database;
	protected static DomCongregation congregation;
	protected static int userId;

	private static String env(String name, String fallback) {
		String value = System.getenv(name);
		return value == null || value.isEmpty() ? fallback : value;
	}

	private static Connection admin(String db) throws SQLException {
		return DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/" + db, USER, PASSWORD);
	}

	@BeforeAll
	static void createDatabase() throws Exception {
		// The nanoTime suffix gives every test class its own database. The name goes into the SQL
		// unquoted, so it must stay lowercase letters, digits and underscores.
		database = "koguja_test_" + System.nanoTime();
		try (Connection c = admin("postgres"); Statement s = c.createStatement()) {
			s.execute("CREATE DATABASE " + database);
		}
		try (Connection c = admin(database); Statement s = c.createStatement()) {
			// The whole schema file is sent as a single statement string.
			s.execute(new String(DbTest.class.getResourceAsStream("/db/schema.sql").readAllBytes(), StandardCharsets.UTF_8));
		}
		// The DAOs below go through the session, so it must be open first. The congregation is
		// still null here and is set at the end.
		openSession();
		DomDeanery deanery = new DomDeanery();
		deanery.setName("Home deanery");
		DomCongregation cong = new DomCongregation();
		cong.setName("Home");
		// The congregation needs the deanery's id, so the deanery is created first.
		cong.setDeaneryId(MDeanery.instance().create(deanery));
		int congId = MCongregation.instance().create(cong);
		DomUser user = new DomUser();
		user.setUsername(USER);
		user.setCongregationId(congId);
		userId = MUser.instance().create(user);
		// Level 2 gives the test user admin rights in Home.
		MUser.setUserCong(List.of(right(userId, congId, 2)));
		congregation = MCongregation.instance().get(congId);
		Session.current().setCongregation(congregation);
	}

	@AfterEach
	void rollback() {
		Session.rollback();
	}

	@AfterAll
	static void dropDatabase() throws SQLException {
		// The session is closed first; WITH (FORCE) ends any connections still open so that the
		// drop can succeed.
		Session.closeCurrent();
		try (Connection c = admin("postgres"); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE " + database + " WITH (FORCE)");
		}
	}

	/**
	 * Opens the session on the test database as the test user, in the fixture's congregation.
	 */
	protected static Session openSession() throws SQLException {
		Session s = Session.createSession(new DomConnection(), USER, PASSWORD, HOST, PORT, database, "false");
		s.setCongregation(congregation);
		return s;
	}

	/**
	 * A user's right in a congregation: 0 read, 1 write, 2 admin, null none.
	 */
	protected static DomUserCongregation right(int userId, int congId, Integer level) {
		DomUserCongregation r = new DomUserCongregation();
		r.setUserId(userId);
		r.setCongregationId(congId);
		// Example: level 1 gives read and write but not admin.
		r.setReadAccess(level != null);
		r.setWriteAccess(level != null && level >= 1);
		r.setAdminAccess(level != null && level >= 2);
		return r;
	}

	/**
	 * Stores a person of the session's congregation.
	 */
	protected static DomPerson person(String firstName, String lastName, String birthDate) throws SQLException {
		DomPerson p = new DomPerson();
		p.setFirstName(firstName);
		p.setLastName(lastName);
		p.setBirthDate(birthDate == null ? null : Date.valueOf(birthDate));
		MPerson.instance().create(p);
		return p;
	}

	protected static Date date(String s) {
		return Date.valueOf(s);
	}
}
