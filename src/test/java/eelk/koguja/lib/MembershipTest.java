/*
 * Tests MPerson's handling of a person's congregation links and access rights, several
 * single-field setters, public person listing and age text. The `congregations` helper turns the
 * links of one person into sorted congregation names. The `otherCongregation` helper adds a second
 * congregation named "Other", so every test has one linked and one unlinked congregation to
 * compare.
 */
package eelk.koguja.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomCongregationPerson;
import eelk.koguja.lib.model.DomPerson;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MembershipTest extends DbTest {

	private static final MPerson M = MPerson.instance();

	/**
	 * With authorized true the list holds the congregations where the person has rights; with
	 * false it holds the others. Sorting keeps the asserts independent of row order.
	 */
	private static List<String> congregations(int personId, boolean authorized) throws SQLException {
		return MPerson.listCongregationPersons(personId, authorized).stream()
				.map(DomCongregationPerson::getCongregationName).sorted().collect(Collectors.toList());
	}

	private static int otherCongregation() throws SQLException {
		DomCongregation other = new DomCongregation();
		other.setName("Other");
		return MCongregation.instance().create(other);
	}

	@Test
	void congregationAccessIsGivenAndTakenAway() throws Exception {
		int other = otherCongregation();
		DomPerson p = person("Liis", "Liige", null);
		// A new person has rights only in the home congregation, and the new congregation shows up
		// among the unauthorized ones.
		assertEquals(List.of("Home"), congregations(p.getId(), true));
		assertEquals(List.of("Other"), congregations(p.getId(), false));

		DomCongregationPerson access = new DomCongregationPerson();
		access.setCongregationId(other);
		access.setPersonId(p.getId());
		access.setWriteAccess(true);
		// After write access is granted in Other, both links are authorized and both report write
		// access.
		MPerson.setCongPersonAccess(List.of(access));
		List<DomCongregationPerson> authorized = MPerson.listCongregationPersons(p.getId(), true);
		assertEquals(2, authorized.size());
		assertTrue(authorized.stream().allMatch(DomCongregationPerson::isWriteAccess));

		// Storing the link again with no access flag set moves Other back to the unauthorized
		// list.
		access.setWriteAccess(false);
		MPerson.setCongPersonAccess(List.of(access));
		assertEquals(List.of("Other"), congregations(p.getId(), false));
	}

	@Test
	void alterPersonCongregationsMovesTheRights() throws Exception {
		int other = otherCongregation();
		DomPerson old = person("Vana", "Kirje", null);
		DomPerson kept = person("Uus", "Kirje", null);
		DomCongregationPerson access = new DomCongregationPerson();
		access.setCongregationId(other);
		access.setPersonId(old.getId());
		access.setReadAccess(true);
		MPerson.setCongPersonAccess(List.of(access));
		// Afterwards the kept person has rights in both Home and Other, while the old person still
		// lists Home.
		M.alterPersonCongregations(old.getId(), kept.getId());
		assertEquals(List.of("Home", "Other"), congregations(kept.getId(), true));
		assertEquals(List.of("Home"), congregations(old.getId(), true));
	}

	@Test
	void congregationCitizenshipAndMaritalStatus() throws Exception {
		int other = otherCongregation();
		DomPerson p = person("Mart", "Muutja", null);
		// A person starts in the session's congregation, and setCongregation returns the id it
		// stored.
		assertEquals(congregation.getId(), M.getCongregation(p.getId()));
		assertEquals(other, M.setCongregation(p.getId(), other));
		assertEquals(other, M.getCongregation(p.getId()));
		assertNull(M.getCitizenshipId(p.getId()));
		M.setCitizenship(p.getId(), 7);
		assertEquals(7, M.getCitizenshipId(p.getId()));
		// Passing null clears the citizenship again.
		M.setCitizenship(p.getId(), null);
		assertNull(M.getCitizenshipId(p.getId()));
		M.setMaritalStatus(p.getId(), 2);
		assertEquals(2, M.getFromAll(p.getId()).getMaritalStatus());
	}

	@Test
	void listPublicPersons() throws Exception {
		DomPerson tamm = person("Toomas", "Tamm", "1960-01-02");
		DomPerson kask = person("Kati", "Kask", null);
		DomPerson foreign = PersonTest.foreignPerson("Toomas", "Tammik", null);
		// With no arguments the list includes the person from the other congregation, ordered as
		// kask, tamm, foreign.
		assertEquals(List.of(kask.getId(), tamm.getId(), foreign.getId()), AddressTest.ids(MPerson.listPublicPersons()));
		// Name fragments match case-insensitively inside names here, but the assert shows foreign
		// is left out under these arguments.
		assertEquals(List.of(tamm.getId()), AddressTest.ids(MPerson.listPublicPersons("oom", "tam", null, "%", false)));
		assertEquals(List.of(tamm.getId()),
				AddressTest.ids(MPerson.listPublicPersons("%", "%", date("1960-01-02"), null, false)));
		// With the last argument true, "Tamm" matches one person and "Tamm%" matches two, so "%"
		// acts as a wildcard in that mode.
		assertEquals(List.of(tamm.getId()), AddressTest.ids(MPerson.listPublicPersons("Toomas", "Tamm", null, null, true)));
		assertEquals(2, MPerson.listPublicPersons("Toomas", "Tamm%", null, null, true).size());
	}

	@Test
	void ageIsARangeForFuzzyDates() {
		DomPerson p = new DomPerson();
		p.setBirthDate(date("1950-06-01"));
		p.setDeathDate(date("2000-06-01"));
		// Exact dates give one age: 2000 − 1950 = 50. A fuzzy birth end of 1952 turns it into the
		// range 48-50. Dying a day before the birthday lowers both ends, giving 47-49.
		assertEquals("50", MPerson.getAge(p));
		p.setBirthDateFuzzyEnd(date("1952-06-01"));
		assertEquals("48-50", MPerson.getAge(p));
		p.setDeathDate(date("2000-05-31"));
		assertEquals("47-49", MPerson.getAge(p));
	}
}
