/*
 * Tests MUser against real database roles. A created user can open its own session and loses its
 * role on deletion. A password is replaced only when a non-empty one is given. Congregation rights
 * follow the given level, and the user lists are limited to the caller's congregations. `user`
 * makes a user with a unique name, `query` runs a one-value SQL query, and `password` reads a
 * role's stored password from pg_authid.
 */
package eelk.koguja.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MUser;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomConnection;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomUser;
import eelk.koguja.lib.model.DomUserCongregation;
import eelk.koguja.lib.model.ObjectNotFound;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class UserTest extends DbTest {

	private static DomUser user(Integer congId, Integer personId) throws SQLException {
		DomUser u = new DomUser();
		u.setUsername("koguja_user_" + System.nanoTime());
		u.setPassword("secret");
		u.setCongregationId(congId);
		u.setPersonId(personId);
		u.setId(MUser.instance().create(u));
		return u;
	}

	/**
	 * Binds each argument as a string parameter from 1 upward, and returns the first column of the
	 * first row or null when there is no row.
	 */
	private static String query(String sql, String... args) throws SQLException {
		try (var ps = Session.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setString(i + 1, args[i]);
			}
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static String password(String role) throws SQLException {
		return query("SELECT rolpassword FROM pg_authid WHERE rolname = ?", role);
	}

	@Test
	void aCreatedUserOpensASessionUntilDeleted() throws Exception {
		DomUser u = user(congregation.getId(), null);
		// Committing first lets a new connection log in as the new role.
		Session.connection().commit();
		try {
			// This replaces the current session. The finally block reopens the test session before
			// deleting, and commits so the role is dropped for good.
			Session.createSession(new DomConnection(), u.getUsername(), "secret", HOST, PORT, database, "false");
			assertEquals(u.getUsername(), query("SELECT current_user"));
		} finally {
			openSession();
			MUser.instance().delete(u.getId());
			Session.connection().commit();
		}
		// After deletion neither a stored password nor a role of that name remains.
		assertEquals(null, password(u.getUsername()));
		assertEquals(null, query("SELECT rolname FROM pg_roles WHERE rolname = ?", u.getUsername()));
	}

	@Test
	void modifyChangesThePasswordOnlyWhenGiven() throws Exception {
		DomUser u = user(congregation.getId(), null);
		String before = password(u.getUsername());
		// An empty password leaves the stored password unchanged while other fields, here the
		// access level, are still saved.
		u.setPassword("");
		u.setAccessLevel(1);
		MUser.instance().modify(u);
		assertEquals(before, password(u.getUsername()));
		assertEquals(1, MUser.instance().get(u.getId()).getAccessLevel());
		u.setPassword("other");
		MUser.instance().modify(u);
		assertNotEquals(before, password(u.getUsername()));
		MUser.instance().delete(u.getId());
	}

	@Test
	void setUserCongGivesAndTakesRights() throws Exception {
		DomUser u = user(congregation.getId(), null);
		// Level 1 gives read and write without admin, level 2 adds admin, and null removes the
		// right.
		MUser.setUserCong(List.of(right(u.getId(), congregation.getId(), 1)));
		List<DomUserCongregation> rights = MUser.listUserCongregations(u.getId());
		assertEquals(1, rights.size());
		DomUserCongregation r = rights.get(0);
		assertEquals("Home", r.getCongregationName());
		assertTrue(r.isReadAccess() && r.isWriteAccess());
		assertFalse(r.isAdminAccess());
		MUser.setUserCong(List.of(right(u.getId(), congregation.getId(), 2)));
		assertTrue(MUser.listUserCongregations(u.getId()).get(0).isAdminAccess());
		MUser.setUserCong(List.of(right(u.getId(), congregation.getId(), null)));
		assertTrue(MUser.listUserCongregations(u.getId()).isEmpty());
		MUser.instance().delete(u.getId());
		Session.connection().commit();
	}

	@Test
	void listMyUsersShowsTheUsersOfMyAdminCongregations() throws Exception {
		DomCongregation other = new DomCongregation();
		other.setName("Other");
		int otherId = MCongregation.instance().create(other);
		DomUser mine = user(congregation.getId(), null);
		DomUser foreign = user(otherId, null);
		// The list holds the new user of the home congregation and the test user itself, but not
		// the user of Other, which get also refuses.
		List<Integer> ids = MUser.listMyUsers().stream().map(DomUser::getId).collect(Collectors.toList());
		assertTrue(ids.contains(mine.getId()) && ids.contains(userId));
		assertFalse(ids.contains(foreign.getId()));
		assertThrows(ObjectNotFound.class, () -> MUser.instance().get(foreign.getId()));
	}

	@Test
	void congregationUsersByPartsOfNames() throws Exception {
		DomPerson anna = person("Johanna", "Tamm", "1970-01-01");
		user(congregation.getId(), anna.getId());
		person("Anna", "Kask", null);
		// Name fragments match case-insensitively and a null congregation means any. The second
		// person with "Anna" in her name has no user, so she is never listed.
		assertEquals(List.of(anna.getId()), ids(MUser.congregationUsers(congregation.getId(), "ANN", "am")));
		assertEquals(List.of(anna.getId()), ids(MUser.congregationUsers(null, "ann", null)));
		assertTrue(MUser.congregationUsers(congregation.getId() + 1, "ann", null).isEmpty());
	}

	private static List<Integer> ids(List<DomPerson> list) {
		return list.stream().map(DomPerson::getId).collect(Collectors.toList());
	}
}
