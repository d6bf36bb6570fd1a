/*
 * Integration tests for the wedding data layer, built on DbTest's shared congregation and its
 * person and date helpers. They check document numbering, the dirty flag and history on modify,
 * and delete. They also cover the short form that stores partner names instead of person ids,
 * lookup of a person's latest wedding, and that each search criterion alone narrows two weddings
 * down to one.
 */
package eelk.koguja.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.dao.MWedding;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomWedding;
import eelk.koguja.lib.model.DomWeddingHistory;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.WeddingExpression;
import eelk.koguja.lib.search.WeddingResult;

import java.sql.SQLException;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class WeddingTest extends DbTest {

	/**
	 * One shared MWedding used for create, get, modify, history, participants, delete and search.
	 */
	private static final MWedding M = MWedding.instance();

	/**
	 * Links existing persons by id in the shared congregation; the returned object carries the id
	 * that M.create assigns, which the tests use for later lookups.
	 */
	static DomWedding wedding(DomPerson bride, DomPerson groom, String eventDate) throws SQLException {
		DomWedding w = new DomWedding();
		w.setCongregationId(congregation.getId());
		w.setEventDate(date(eventDate));
		w.setBrideId(bride.getId());
		w.setGroomId(groom.getId());
		M.create(w);
		return w;
	}

	@Test
	void createNumbersGetModifyDelete() throws Exception {
		DomPerson bride = person("Mari", "Mets", "1990-01-01");
		DomWedding w = M.get(wedding(bride, person("Jaak", "Jõgi", "1989-01-01"), "2015-06-20").getId());
		// Read back through M.get, the first wedding here gets document number "1", and the next
		// number offered is "2".
		assertEquals("1", w.getDocNr());
		assertEquals("Mets", w.getBrideLastName());
		assertEquals("2", MWedding.getNextDocNr(congregation.getId()));
		assertFalse(MWedding.isDirty(w));
		w.setMarriageCertNo("A-1");
		w.setMarriageIsRegistered(true);
		w.setModifiedComment("registered");
		M.modify(w);
		// A wedding that was only created is not dirty, but after modify it is.
		assertTrue(MWedding.isDirty(w));
		assertEquals("A-1", M.get(w.getId()).getMarriageCertNo());
		List<DomWeddingHistory> history = M.getWeddingHistory(w.getId());
		assertEquals(1, history.size());
		// The single history row holds the state before the modify, so the certificate number is
		// still null while both last names are kept.
		assertNull(history.get(0).getMarriageCertNo());
		assertEquals("Mets", history.get(0).getBrideLastName());
		assertEquals("Jõgi", history.get(0).getGroomLastName());
		M.delete(w.getId());
		// After delete, get throws ObjectNotFound instead of returning null.
		assertThrows(ObjectNotFound.class, () -> M.get(w.getId()));
	}

	@Test
	void shortFormForPersons() throws Exception {
		DomWedding w = new DomWedding();
		w.setCongregationId(congregation.getId());
		w.setEventDate(date("1920-06-20"));
		w.setBrideFirstName("Liisa");
		w.setBrideLastName("Vana");
		w.setBrideBirthdate(date("1900-01-01"));
		w.setGroomFirstName("Hans");
		w.setGroomLastName("Vana");
		w.setGroomBirthdate(date("1898-01-01"));
		// The short form stores names and birthdates without person ids; the id it returns is also
		// written into w.
		int id = MWedding.createForPerson(w);
		assertEquals(id, w.getId());
		DomPerson groom = person("Hans", "Vana", "1898-01-01");
		groom.setSex(0);
		DomPerson bride = person("Liisa", "Vana", "1900-01-01");
		bride.setSex(1);
		assertEquals(id, MWedding.getWeddingForPerson(date("1920-06-20"), groom).getId());
		assertEquals(id, MWedding.getWeddingForPerson(date("1920-06-20"), bride).getId());

		// Linking the groom by id moves him off the name-and-date match: the history keeps the
		// earlier null groom id, the date lookup now gives null, and only the id lookup finds the
		// wedding, while the still-unlinked bride matches by date as before.
		w.setGroomId(groom.getId());
		w.setGroomCode("31801010000");
		MWedding.modifyForPerson(w);
		assertNull(M.getWeddingHistory(id).get(0).getGroomId());
		assertNull(MWedding.getWeddingForPerson(date("1920-06-20"), groom));
		assertEquals(id, MWedding.getWeddingForPerson(groom.getId()).getId());
		assertEquals(id, MWedding.getWeddingForPerson(date("1920-06-20"), bride).getId());
	}

	@Test
	void latestWeddingOfAPerson() throws Exception {
		DomPerson p = person("Mari", "Mets", null);
		wedding(p, person("Esimene", "Mees", null), "2000-01-01");
		DomWedding second = wedding(person("Teine", "Naine", null), p, "2010-01-01");
		// p is bride in the first wedding and groom in the second, and the later event date wins.
		assertEquals(second.getId(), MWedding.getWeddingForPerson(p.getId()).getId());
	}

	@Test
	void eachPartnerCriterionNarrows() throws Exception {
		DomWedding a = wedding(person("Mari", "Mets", "1990-01-01"), person("Jaak", "Jõgi", "1989-01-01"), "2015-06-20");
		wedding(person("Kati", "Kask", "1991-01-01"), person("Toomas", "Tamm", "1988-01-01"), "2016-06-20");
		M.setParticipants(a.getId(), List.of(BaptismTest.participant(person("Peeter", "Pastor", null).getId(), 1)));
		assertEquals(1, M.getParticipants(a.getId()).size());
		// Each criterion alone must return only wedding a; "me*" and "jaak" show that matching
		// ignores case, and "*" and "?" act as wildcards.
		for (Consumer<WeddingExpression> onlyA : List.<Consumer<WeddingExpression>>of(
				e -> e.brideLastName.setValue("me*"),
				e -> e.brideFirstName.setValue("Mari"),
				e -> e.brideBirthDate.setValue(date("1990-01-01")),
				e -> e.groomLastName.setValue("J?gi"),
				e -> e.groomFirstName.setValue("jaak"),
				e -> e.groomBirthDate.setValue(date("1989-01-01")),
				e -> e.eventDateEnd.setValue(date("2015-12-31")),
				e -> e.participantFirstName.setValue("Peeter"))) {
			WeddingExpression e = new WeddingExpression();
			onlyA.accept(e);
			assertEquals(List.of(a.getId()), M.search(e).stream().map(WeddingResult::getId).collect(Collectors.toList()));
		}
		// An empty expression matches both weddings.
		assertEquals(2, M.search(new WeddingExpression()).size());
	}
}
