/*
 * Tests baptism records through their lifecycle. It covers per-congregation document numbers and
 * change history kept across modify and delete. It also covers finding a person's baptism both by
 * link and by matching an unlinked imported event. Every search criterion is tried, along with the
 * replaceable lists of participants and godparents. The confirmation tests reuse the static
 * helpers imported and participant.
 */
package eelk.koguja.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.dao.MBaptism;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomBaptismHistory;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.BaptismExpression;
import eelk.koguja.lib.search.BaptismResult;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Also tests once what baptisms, confirmations and funerals share: numbering, search criteria and
 * participants.
 */
class BaptismTest extends DbTest {

	private static final MBaptism M = MBaptism.instance();

	/**
	 * create fills in the new id on the object, since callers read b.getId() afterwards without
	 * the return value.
	 */
	static DomBaptism baptism(Integer personId, String eventDate) throws SQLException {
		DomBaptism b = new DomBaptism();
		b.setCongregationId(congregation.getId());
		b.setEventDate(date(eventDate));
		b.setPersonId(personId);
		M.create(b);
		return b;
	}

	/**
	 * An imported event of the given type, not linked to a person yet.
	 */
	static void imported(int type, String eventDate, DomPerson p) throws SQLException {
		// Writes straight to the events table, so the row carries names and a birth date but no
		// person link: the state the date-and-person lookup below matches.
		PreparedStatement ps = Session.prepareStatement("INSERT INTO events (type, congregation_id, event_date, "
				+ "firstname, lastname, birthdate) VALUES (?, ?, ?, ?, ?, ?)");
		// Tests that call this read type 0 as a baptism and 1 as a confirmation.
		ps.setInt(1, type);
		ps.setInt(2, congregation.getId());
		ps.setDate(3, date(eventDate));
		ps.setString(4, p.getFirstName());
		ps.setString(5, p.getLastName());
		ps.setDate(6, p.getBirthDate());
		ps.execute();
	}

	static DomParticipant participant(int personId, int roleId) {
		DomParticipant p = new DomParticipant();
		p.setPersonId(personId);
		p.setRoleId(roleId);
		return p;
	}

	@Test
	void createNumbersGetModifyDelete() throws Exception {
		DomBaptism b = baptism(null, "2020-05-10");
		// Numbers are strings counted per congregation: the first baptism is "1", the second "2",
		// and the next free one is "3".
		assertEquals("1", M.get(b.getId()).getDocNr());
		assertEquals("2", M.get(baptism(null, "2020-05-11").getId()).getDocNr());
		assertEquals("3", MBaptism.getNextDocNr(congregation.getId()));
		// A congregation with no baptisms starts again at "1".
		assertEquals("1", MBaptism.getNextDocNr(congregation.getId() + 1));

		DomBaptism got = M.get(b.getId());
		// A record just read has no changes yet; after modify with a comment it reports itself
		// dirty.
		assertFalse(MBaptism.isDirty(got));
		got.setIsGodFather(true);
		got.setEventStart(Time.valueOf("10:30:00"));
		got.setModifiedComment("time set");
		M.modify(got);
		assertTrue(MBaptism.isDirty(got));
		assertEquals(Time.valueOf("10:30:00"), M.get(b.getId()).getEventStart());
		// The one history row holds the state before the change, hence the null start time.
		List<DomBaptismHistory> history = M.getBaptismHistory(b.getId());
		assertEquals(1, history.size());
		assertNull(history.get(0).getEventStart());

		M.delete(b.getId());
		assertThrows(ObjectNotFound.class, () -> M.get(b.getId()));
		// Delete writes a second history row, and the history outlives the record.
		assertEquals(2, M.getBaptismHistory(b.getId()).size());
	}

	@Test
	void baptismForPerson() throws Exception {
		DomPerson p = person("Anna", "Kask", "2020-01-01");
		baptism(p.getId(), "2020-02-01");
		DomBaptism latest = baptism(p.getId(), "2020-03-01");
		assertEquals(latest.getId(), MBaptism.getBaptismForPerson(p.getId()).getId());
		// The lookup by date and person is expected to find nothing for records created already
		// linked.
		assertNull(MBaptism.getBaptismForPerson(date("2020-03-01"), p));

		DomPerson q = person("Juhan", "Import", "1900-01-01");
		imported(0, "1900-02-01", q);
		// The imported row matches on the event date and on the person's names and birth date.
		DomBaptism found = MBaptism.getBaptismForPerson(date("1900-02-01"), q);
		found.setPersonId(q.getId());
		q.setFirstName("Johann");
		MPerson.instance().modify(q);
		M.modify(found);
		// Once the event is linked and the person renamed, the date-and-person lookup no longer
		// returns it, while the link lookup does.
		assertNull(MBaptism.getBaptismForPerson(date("1900-02-01"), q));
		assertEquals(found.getId(), MBaptism.getBaptismForPerson(q.getId()).getId());
		// The search finds the event under the new first name, Johann, not the imported Juhan.
		assertEquals(List.of(found.getId()), search(e -> e.firstName.setValue("Johann")));
	}

	@Test
	void eachSearchCriterionNarrows() throws Exception {
		DomPerson anna = person("Anna", "Kask", "2020-01-01");
		anna.setSex(1);
		MPerson.instance().modify(anna);
		DomPerson yuri = person("Jüri", "Tamm", "1990-01-01");
		DomBaptism a = baptism(anna.getId(), "2020-05-10");
		a.setState(1);
		a.setApplicationDate(date("2020-04-01"));
		a.setEventStart(Time.valueOf("10:00:00"));
		a.setLocationId(7);
		M.modify(a);
		DomBaptism b = baptism(yuri.getId(), "2021-06-10");
		b.setState(2);
		b.setApplicationDate(date("2021-05-01"));
		b.setEventStart(Time.valueOf("14:00:00"));
		b.setLocationId(8);
		M.modify(b);
		// Only baptism a gets a participant, Peeter Kask, so the participant criteria pick a
		// alone.
		M.setParticipants(a.getId(), List.of(participant(person("Peeter", "Kask", null).getId(), 1)));

		// With no criterion set, both come back, a before b.
		assertEquals(List.of(a.getId(), b.getId()), search(e -> { }));
		// Each entry sets one criterion that only a meets. Patterns ignore case, with * for any
		// run and ? for one letter, as "k*" and "An?a" show. Age is taken at the event: Anna is 0
		// and Jüri 31, so ageTo 1 keeps Anna. Only Anna has sex set to 1.
		for (Consumer<BaptismExpression> onlyA : List.<Consumer<BaptismExpression>>of(
				e -> e.documentNumberTo.setValue("1"),
				e -> e.state.setValue(1),
				e -> e.stateExcept.setValue(2),
				e -> e.eventDateEnd.setValue(date("2020-12-31")),
				e -> e.appDateEnd.setValue(date("2020-12-31")),
				e -> e.eventTimeEnd.setValue(Time.valueOf("11:00:00")),
				e -> e.place.setValue(7),
				e -> e.lastName.setValue("k*"),
				e -> e.firstName.setValue("An?a"),
				e -> e.birthDate.setValue(date("2020-01-01")),
				e -> e.ageTo.setValue(1),
				e -> e.sex.setValue(1),
				e -> e.participantFirstName.setValue("pee*"),
				e -> e.participantLastName.setValue("Kask"))) {
			assertEquals(List.of(a.getId()), search(onlyA));
		}
		// Each entry sets one criterion that only b meets. b holds number "2" and Jüri is 31 at
		// his baptism, so documentNumberFrom "2" and ageFrom 2 both show inclusive lower bounds.
		for (Consumer<BaptismExpression> onlyB : List.<Consumer<BaptismExpression>>of(
				e -> e.documentNumberFrom.setValue("2"),
				e -> e.eventDateStart.setValue(date("2021-01-01")),
				e -> e.appDateStart.setValue(date("2021-01-01")),
				e -> e.eventTimeStart.setValue(Time.valueOf("12:00:00")),
				e -> e.ageFrom.setValue(2))) {
			assertEquals(List.of(b.getId()), search(onlyB));
		}
		// A congregation without baptisms gives an empty list.
		assertEquals(List.of(), search(e -> e.congregation.setValue(congregation.getId() + 1)));
	}

	private static List<Integer> search(Consumer<BaptismExpression> criterion) throws SQLException {
		BaptismExpression e = new BaptismExpression();
		criterion.accept(e);
		return M.search(e).stream().map(BaptismResult::getId).collect(Collectors.toList());
	}

	@Test
	void participantsAreAddedChangedAndRemoved() throws Exception {
		DomBaptism b = baptism(null, "2020-05-10");
		DomPerson father = person("Isa", "Kask", null);
		DomPerson mother = person("Ema", "Kask", null);
		M.setParticipants(b.getId(), List.of(participant(father.getId(), 1), participant(mother.getId(), 1)));
		List<DomParticipant> parts = M.getParticipants(b.getId());
		assertEquals(2, parts.size());
		// Participants come back with the person's first name filled in.
		DomParticipant m = parts.stream().filter(p -> p.getPersonId() == mother.getId()).findFirst().get();
		assertEquals("Ema", m.getPersonFirstName());
		m.setRoleId(2);
		// The list passed replaces the stored one: the father is dropped and the mother's role
		// changes from 1 to 2.
		M.setParticipants(b.getId(), List.of(m));
		parts = M.getParticipants(b.getId());
		assertEquals(1, parts.size());
		assertEquals(2, parts.get(0).getRoleId());
	}

	@Test
	void godParentsAreAddedAndRemoved() throws Exception {
		DomBaptism b = baptism(null, "2020-05-10");
		DomPerson g1 = person("Vader", "Üks", null);
		DomPerson g2 = person("Vader", "Kaks", null);
		M.setGodParents(b.getId(), List.of(g1, g2));
		// Godparents come back as persons, equal to and in the order of those set.
		assertEquals(List.of(g1, g2), M.getGodParents(b.getId()));
		M.setGodParents(b.getId(), List.of(g2));
		assertEquals(List.of(g2), M.getGodParents(b.getId()));
	}
}
