/*
 * Tests how MPerson derives family ties from recorded events. A small family is rebuilt before
 * every test: the child's baptism names the father and mother as participants plus a godparent,
 * and the father has two weddings. The tests then read parents, spouse, children, other relatives,
 * relatives found by depth, relatives' addresses and a person's event lists from that data.
 */
package eelk.koguja.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import eelk.koguja.lib.dao.MAddress;
import eelk.koguja.lib.dao.MBaptism;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonAddress;
import eelk.koguja.lib.model.DomPersonEventHistory;
import eelk.koguja.lib.model.DomPersonWithRelationType;
import eelk.koguja.lib.model.DomShortEvent;
import eelk.koguja.lib.search.PersonResult;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RelationTest extends DbTest {

	private static final MPerson M = MPerson.instance();

	/**
	 * Reassigned by family() before each test, so tests cannot see each other's people.
	 */
	private DomPerson child, father, mother, stepmother, godparent;

	/**
	 * The child's baptism names the father and mother and a godparent; the father married the
	 * mother, then the stepmother.
	 */
	@BeforeEach
	void family() throws Exception {
		child = person("Laps", "Kask", "2010-01-01");
		father = person("Isa", "Kask", null);
		mother = person("Ema", "Kask", null);
		stepmother = person("Võõras", "Ema", null);
		godparent = person("Ristiisa", "Tamm", null);
		int baptism = BaptismTest.baptism(child.getId(), "2010-02-01").getId();
		MBaptism.instance().setParticipants(baptism,
				List.of(BaptismTest.participant(father.getId(), 1), BaptismTest.participant(mother.getId(), 2)));
		MBaptism.instance().setGodParents(baptism, List.of(godparent));
		// The stepmother's wedding is the later one, so getSpouse of the father returns her, while
		// the mother's spouse is still the father.
		WeddingTest.wedding(mother, father, "2009-01-01");
		WeddingTest.wedding(stepmother, father, "2015-01-01");
	}

	private static List<Integer> ids(List<PersonResult> list) {
		return list.stream().map(PersonResult::getId).sorted().collect(Collectors.toList());
	}

	@Test
	void parentsSpouseAndChildren() throws Exception {
		assertEquals(father, M.getFather(child.getId()));
		assertEquals(mother, M.getMother(child.getId()));
		// The father has no baptism naming his parents, so getFather gives null.
		assertNull(M.getFather(father.getId()));
		assertEquals(stepmother, M.getSpouse(father.getId()));
		assertEquals(father, M.getSpouse(mother.getId()));
		assertEquals(List.of(child), M.getChildren(father.getId()));
	}

	@Test
	void otherRelativesWithTheirRelation() throws Exception {
		List<DomPersonWithRelationType> others = M.getOtherRelatives(child.getId());
		// The godparent link is read in both directions, with the type "godparent" from the
		// child's side and "godchild" from the other.
		assertEquals(List.of(godparent), others);
		assertEquals("godparent", others.get(0).getRelationType());
		assertEquals("godchild", M.getOtherRelatives(godparent.getId()).get(0).getRelationType());
	}

	@Test
	void relativesOneStepFurtherEachLevel() throws Exception {
		// At depth 1 the result has the parents and the godparent. Depth 2 adds the stepmother
		// through the father's second wedding. The child never appears in its own result.
		assertEquals(List.of(father.getId(), mother.getId(), godparent.getId()), ids(M.findRelatives(child.getId(), 1)));
		assertEquals(List.of(father.getId(), mother.getId(), stepmother.getId(), godparent.getId()),
				ids(M.findRelatives(child.getId(), 2)));
	}

	@Test
	void relativesAddresses() throws Exception {
		DomAddress a = new DomAddress();
		a.setCity("Pärnu");
		DomPersonAddress pa = new DomPersonAddress();
		pa.setAddress(a);
		MPerson.setPersonAddresses(father.getId(), List.of(pa));
		// The father's address is listed for the child, since the father is one of its relatives.
		List<DomAddress> addresses = MAddress.instance().listRelativesAddresses(child.getId());
		assertEquals(List.of("Pärnu"), addresses.stream().map(DomAddress::getCity).collect(Collectors.toList()));
	}

	@Test
	void eventsOfAPerson() throws Exception {
		DonationTest.donation(father.getId(), "2011-01-01", "5");
		List<DomShortEvent> events = MPerson.listEvents(father.getId());
		// The father's two weddings share one type and the new donation has the other. Taking part
		// in the child's baptism adds no event for him.
		assertEquals(List.of(2, 5, 5), events.stream().map(DomShortEvent::getType).sorted().collect(Collectors.toList()));
		assertEquals(List.of(0), MPerson.listEvents(child.getId()).stream().map(DomShortEvent::getType).collect(Collectors.toList()));
		List<DomPersonEventHistory> history = MPerson.listEventHistory(child.getId());
		// The child's history begins with the baptism date and the home congregation's name.
		assertEquals(date("2010-02-01"), history.get(0).getEventDate());
		assertEquals("Home", history.get(0).getTargetName());
	}
}
