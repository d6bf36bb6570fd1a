/*
 * Tests MPerson's basic record handling. It covers create, get, modify and delete with their
 * history rows, the difference between access-limited reads and unrestricted ones, the dirty check
 * after another user's change, existence and code checks, duplicate lookup and the person linked
 * to a user. `foreignPerson` stores a person in a fresh congregation by switching the session's
 * congregation for the duration of one insert.
 */
package eelk.koguja.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.dao.MUser;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonHistory;
import eelk.koguja.lib.model.DomUser;
import eelk.koguja.lib.model.ObjectNotFound;

import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

class PersonTest extends DbTest {

	private static final MPerson M = MPerson.instance();

	/**
	 * Stores a person in a congregation the test user has no right in.
	 */
	static DomPerson foreignPerson(String firstName, String lastName, String birthDate) throws SQLException {
		DomCongregation other = new DomCongregation();
		other.setName("Other");
		other.setId(MCongregation.instance().create(other));
		// person() stores into the session's congregation. The finally block restores the home
		// congregation even when the insert throws, so later steps keep running in Home.
		Session.current().setCongregation(other);
		try {
			return person(firstName, lastName, birthDate);
		} finally {
			Session.current().setCongregation(congregation);
		}
	}

	/**
	 * Runs raw statements such as SET ROLE that the DAO classes do not cover.
	 */
	private static void execute(String sql) throws SQLException {
		Session.prepareStatement(sql).execute();
	}

	@Test
	void createGetModifyDelete() throws Exception {
		DomPerson p = new DomPerson();
		p.setFirstName("Mari");
		p.setLastName("Maasikas");
		p.setSex(1);
		p.setBirthDate(date("1980-05-01"));
		p.setEmail("mari@example.org");
		// create both returns the new id and sets it on the object.
		int id = M.create(p);
		assertEquals(id, p.getId());
		DomPerson got = M.get(id);
		assertEquals("Maasikas", got.getLastName());
		assertEquals(date("1980-05-01"), got.getBirthDate());
		assertEquals(USER, got.getModified_by());

		got.setLastName("Mustikas");
		got.setModifiedComment("married");
		// Modifying adds one history row that keeps the old surname and e-mail.
		M.modify(got);
		assertEquals("Mustikas", M.get(id).getLastName());
		List<DomPersonHistory> history = MPerson.getPersonHistory(id);
		assertEquals(1, history.size());
		assertEquals("Maasikas", history.get(0).getLastName());
		assertEquals("mari@example.org", history.get(0).getEmail());

		M.delete(id);
		assertThrows(ObjectNotFound.class, () -> M.get(id));
		// Deleting adds a second history row, and the rows stay readable after the person is gone.
		assertEquals(2, MPerson.getPersonHistory(id).size());
	}

	@Test
	void getRefusesAPersonTheUserMayNotRead() throws Exception {
		DomPerson p = foreignPerson("Jaan", "Võõras", null);
		// get refuses a person outside the user's congregations with ObjectNotFound, while
		// getFromAll still reads it.
		assertThrows(ObjectNotFound.class, () -> M.get(p.getId()));
		assertEquals("Võõras", M.getFromAll(p.getId()).getLastName());
	}

	@Test
	void deleteActsWithinTheSessionsCongregation() throws Exception {
		DomPerson p = foreignPerson("Jaan", "Võõras", null);
		// Delete leaves a person of another congregation in place, so exists still reports it.
		M.delete(p.getId());
		assertTrue(M.exists(p.getId()));
	}

	@Test
	void isDirtyOnceAnotherUserChangedThePerson() throws Exception {
		DomPerson p = M.get(person("Tiit", "Tamm", null).getId());
		assertFalse(MPerson.isDirty(p));
		DomUser other = new DomUser();
		// A unique name keeps repeated runs from colliding with an existing role.
		other.setUsername("koguja_other_" + System.nanoTime());
		MUser.instance().create(other);
		// The modify runs under the other role, and RESET ROLE then returns to the test user. The
		// old copy is now dirty, while a freshly read copy is not.
		execute("SET ROLE " + other.getUsername());
		M.modify(p);
		execute("RESET ROLE");
		assertTrue(MPerson.isDirty(p));
		assertFalse(MPerson.isDirty(M.get(p.getId())));
	}

	@Test
	void existsAndPersonCodeExists() throws Exception {
		DomPerson p = new DomPerson();
		p.setCode("38001010000");
		M.create(p);
		assertTrue(M.exists(p.getId()));
		// The next id is assumed unused.
		assertFalse(M.exists(p.getId() + 1));
		assertTrue(M.personCodeExists("38001010000"));
		assertFalse(M.personCodeExists("48001010000"));
	}

	@Test
	void duplicatePersonsCongregations() throws Exception {
		DomPerson p = person("Eva", "Ees", "1990-02-03");
		// The person with the given id is excluded; with -1 nothing is excluded. The result names
		// the congregations of the other people with the same name and birth date.
		assertEquals(List.of(), M.getDuplicatePersonsCongregations("Eva", "Ees", date("1990-02-03"), p.getId()));
		assertEquals(List.of("Home"), M.getDuplicatePersonsCongregations("Eva", "Ees", date("1990-02-03"), -1));
		foreignPerson("Eva", "Ees", "1990-02-03");
		assertEquals(List.of("Other"), M.getDuplicatePersonsCongregations("Eva", "Ees", date("1990-02-03"), p.getId()));
	}

	@Test
	void userRelatedPerson() throws Exception {
		DomPerson p = person("Kalle", "Kasutaja", null);
		DomUser u = new DomUser();
		u.setUsername(USER + "_related");
		u.setPersonId(p.getId());
		u.setCongregationId(congregation.getId());
		// The related person can be found by user id or by username, and an unknown username
		// throws ObjectNotFound.
		int id = MUser.instance().create(u);
		assertEquals("Kalle", M.getUserRelatedPerson(id).getFirstName());
		assertEquals("Kalle", M.getUserRelatedPerson(USER + "_related").getFirstName());
		assertThrows(ObjectNotFound.class, () -> M.getUserRelatedPerson("nobody"));
	}
}
