/*
 * Runs the funeral data access in MFuneral against the test database. The `funeral` helper stores
 * a record in the session's congregation, and each test builds on it. One test follows a single
 * record through numbering, the dirty check, change history and deletion. The others check the
 * lookup of a person's funeral and the search by participant name.
 */
package eelk.koguja.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.dao.MFuneral;
import eelk.koguja.lib.model.DomFuneral;
import eelk.koguja.lib.model.DomFuneralHistory;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.FuneralExpression;
import eelk.koguja.lib.search.FuneralResult;

import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

class FuneralTest extends DbTest {

	private static final MFuneral M = MFuneral.instance();

	/**
	 * Stores a funeral in the test congregation with the given date. The person id may be null, as
	 * in the first test. The same object is returned, and callers read its id afterwards.
	 */
	private static DomFuneral funeral(Integer personId, String eventDate) throws SQLException {
		DomFuneral c = new DomFuneral();
		c.setCongregationId(congregation.getId());
		c.setEventDate(date(eventDate));
		c.setPersonId(personId);
		M.create(c);
		return c;
	}

	@Test
	void createNumbersGetModifyDelete() throws Exception {
		// The first funeral in the congregation gets document number "1", so the next free number
		// is "2".
		DomFuneral c = M.get(funeral(null, "2020-05-10").getId());
		assertEquals("1", c.getDocNr());
		assertEquals("2", MFuneral.getNextDocNr(congregation.getId()));
		// A freshly read record is not dirty, but the same object counts as dirty once modify has
		// stored it.
		assertFalse(MFuneral.isDirty(c));
		c.setDeathPlace("Tartu");
		c.setModifiedComment("changed");
		M.modify(c);
		assertTrue(MFuneral.isDirty(c));
		// The single history row holds the state before the change: the death place is still null,
		// and the row names the session user as modifier.
		List<DomFuneralHistory> history = M.getFuneralHistory(c.getId());
		assertEquals(1, history.size());
		assertNull(history.get(0).getDeathPlace());
		assertEquals(USER, history.get(0).getModified_by());
		M.delete(c.getId());
		assertThrows(ObjectNotFound.class, () -> M.get(c.getId()));
	}

	@Test
	void funeralForPerson() throws Exception {
		// Of two funerals for the same person, getFuneralForPerson returns the one with the later
		// date (2017 over 2016).
		DomPerson p = person("Anna", "Kask", "2000-01-01");
		funeral(p.getId(), "2016-02-01");
		DomFuneral latest = funeral(p.getId(), "2017-02-01");
		assertEquals(latest.getId(), MFuneral.getFuneralForPerson(p.getId()).getId());
		DomPerson q = person("Juhan", "Import", "1900-01-01");
		BaptismTest.imported(3, "1916-02-01", q);
		// The date overload finds the imported record only on its exact date; one day later it
		// gives null.
		assertNotNull(MFuneral.getFuneralForPerson(date("1916-02-01"), q));
		assertNull(MFuneral.getFuneralForPerson(date("1916-02-02"), q));
	}

	@Test
	void searchAndParticipants() throws Exception {
		DomFuneral a = funeral(person("Anna", "Kask", "2000-01-01").getId(), "2016-05-10");
		funeral(person("Jüri", "Tamm", "2000-01-01").getId(), "2016-05-10");
		DomPerson pastor = person("Peeter", "Õpetaja", null);
		// Only the first funeral gets a participant, so a search on that participant's surname
		// must return just that funeral.
		M.setParticipants(a.getId(), List.of(BaptismTest.participant(pastor.getId(), 1)));
		assertEquals(pastor.getId(), M.getParticipants(a.getId()).get(0).getPersonId());
		FuneralExpression e = new FuneralExpression();
		// The trailing asterisk works as a wildcard: "Õpe*" matches the participant's surname.
		e.participantLastName.setValue("Õpe*");
		List<FuneralResult> found = M.search(e);
		assertEquals(1, found.size());
		assertEquals("Kask", found.get(0).getPersonLastName());
		// An empty list removes all participants.
		M.setParticipants(a.getId(), List.of());
		assertTrue(M.getParticipants(a.getId()).isEmpty());
	}
}
