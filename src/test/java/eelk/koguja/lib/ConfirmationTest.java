/*
 * Runs the confirmation data access object through the same cycle as baptisms: document numbers,
 * dirty flag and history, lookup for a person, a participant search and clearing participants. It
 * borrows imported and participant from the baptism tests, with event type 1 marking an imported
 * row as a confirmation.
 */
package eelk.koguja.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.dao.MConfirmation;
import eelk.koguja.lib.model.DomConfirmation;
import eelk.koguja.lib.model.DomConfirmationHistory;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.ConfirmationExpression;
import eelk.koguja.lib.search.ConfirmationResult;

import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfirmationTest extends DbTest {

	private static final MConfirmation M = MConfirmation.instance();

	private static DomConfirmation confirmation(Integer personId, String eventDate) throws SQLException {
		DomConfirmation c = new DomConfirmation();
		c.setCongregationId(congregation.getId());
		c.setEventDate(date(eventDate));
		c.setPersonId(personId);
		M.create(c);
		return c;
	}

	@Test
	void createNumbersGetModifyDelete() throws Exception {
		// The record is read back, so the document number and dirty flag reflect what was stored.
		DomConfirmation c = M.get(confirmation(null, "2020-05-10").getId());
		assertEquals("1", c.getDocNr());
		assertEquals("2", MConfirmation.getNextDocNr(congregation.getId()));
		assertFalse(MConfirmation.isDirty(c));
		c.setMark("5");
		c.setModifiedComment("changed");
		M.modify(c);
		assertTrue(MConfirmation.isDirty(c));
		List<DomConfirmationHistory> history = M.getConfirmationHistory(c.getId());
		assertEquals(1, history.size());
		// The single history row keeps the mark from before the change, which was unset.
		assertNull(history.get(0).getMark());
		M.delete(c.getId());
		assertThrows(ObjectNotFound.class, () -> M.get(c.getId()));
	}

	@Test
	void confirmationForPerson() throws Exception {
		DomPerson p = person("Anna", "Kask", "2000-01-01");
		confirmation(p.getId(), "2016-02-01");
		DomConfirmation latest = confirmation(p.getId(), "2017-02-01");
		// Of two linked confirmations, the later one is returned.
		assertEquals(latest.getId(), MConfirmation.getConfirmationForPerson(p.getId()).getId());
		DomPerson q = person("Juhan", "Import", "1900-01-01");
		BaptismTest.imported(1, "1916-02-01", q);
		// The unlinked imported row is found only on its exact event date; a day later gives null.
		assertNotNull(MConfirmation.getConfirmationForPerson(date("1916-02-01"), q));
		assertNull(MConfirmation.getConfirmationForPerson(date("1916-02-02"), q));
	}

	@Test
	void searchAndParticipants() throws Exception {
		DomConfirmation a = confirmation(person("Anna", "Kask", "2000-01-01").getId(), "2016-05-10");
		confirmation(person("Jüri", "Tamm", "2000-01-01").getId(), "2016-05-10");
		DomPerson pastor = person("Peeter", "Õpetaja", null);
		M.setParticipants(a.getId(), List.of(BaptismTest.participant(pastor.getId(), 1)));
		assertEquals(pastor.getId(), M.getParticipants(a.getId()).get(0).getPersonId());
		ConfirmationExpression e = new ConfirmationExpression();
		// Estonian letters work in patterns: "Õpe*" matches the pastor Õpetaja as a prefix.
		e.participantLastName.setValue("Õpe*");
		List<ConfirmationResult> found = M.search(e);
		assertEquals(1, found.size());
		// The result carries the confirmed person, Kask, not the participant.
		assertEquals("Kask", found.get(0).getPersonLastName());
		// An empty list removes every participant.
		M.setParticipants(a.getId(), List.of());
		assertTrue(M.getParticipants(a.getId()).isEmpty());
	}
}
