/*
 * Covers the organisational lookups: deaneries, congregations with their ordered lists, per-user
 * lists filtered by right, the congregation cache and roles. The fixture's own congregation, Home,
 * appears in the unfiltered lists alongside those each test creates.
 */
package eelk.koguja.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MDeanery;
import eelk.koguja.lib.dao.MRole;
import eelk.koguja.lib.dao.MUser;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomDeanery;
import eelk.koguja.lib.model.DomRole;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.IDbUtil.Permission;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class CongregationTest extends DbTest {

	/**
	 * Maps congregations to their names so their order can be compared.
	 */
	private static List<String> names(List<DomCongregation> list) {
		return list.stream().map(DomCongregation::getName).collect(Collectors.toList());
	}

	private static int congregation(String name, Integer deaneryId) throws SQLException {
		DomCongregation c = new DomCongregation();
		c.setName(name);
		c.setDeaneryId(deaneryId);
		return MCongregation.instance().create(c);
	}

	@Test
	void deaneries() throws Exception {
		DomDeanery d = new DomDeanery();
		d.setName("North");
		d.setId(MDeanery.instance().create(d));
		d.setName("South");
		MDeanery.instance().modify(d);
		assertTrue(MDeanery.listDeaneries().stream().anyMatch(x -> x.getId() == d.getId() && x.getName().equals("South")));
		assertEquals("South", MDeanery.instance().get(d.getId()).getName());
		// After the delete the deanery leaves the list, and get throws ObjectNotFound.
		MDeanery.instance().delete(d.getId());
		assertTrue(MDeanery.listDeaneries().stream().noneMatch(x -> x.getId() == d.getId()));
		assertThrows(ObjectNotFound.class, () -> MDeanery.instance().get(d.getId()));
	}

	@Test
	void createGetModifyDelete() throws Exception {
		DomCongregation c = new DomCongregation();
		c.setName("Jaani");
		c.setLocation("Tartu");
		c.setEMail("jaani@example.org");
		c.setDeaneryId(congregation.getDeaneryId());
		int id = MCongregation.instance().create(c);
		DomCongregation got = MCongregation.instance().get(id);
		assertEquals("Tartu", got.getLocation());
		assertEquals(congregation.getDeaneryId(), got.getDeaneryId());
		got.setName("Pauluse");
		got.setEMail("pauluse@example.org");
		MCongregation.instance().modify(got);
		assertEquals("pauluse@example.org", MCongregation.instance().get(id).getEMail());
		MCongregation.instance().delete(id);
		// Unlike most lookups here, get gives null for a deleted congregation instead of throwing.
		assertNull(MCongregation.instance().get(id));
	}

	@Test
	void listCongregationsByNameDeaneryAndFirst() throws Exception {
		DomDeanery d = new DomDeanery();
		d.setName("West");
		int west = MDeanery.instance().create(d);
		// Creating Bravo before Alpha makes the name order in the lists below differ from creation
		// order.
		congregation("Bravo", west);
		int alpha = congregation("Alpha", west);
		int charlie = congregation("Charlie", west);
		// Without a deanery, every congregation is listed by name, Home included.
		assertEquals(List.of("Alpha", "Bravo", "Charlie", "Home"), names(MCongregation.listCongregations()));
		// Limited to the West deanery, Home drops out.
		assertEquals(List.of("Alpha", "Bravo", "Charlie"), names(MCongregation.listCongregations(west)));
		// With a first id, Charlie moves to the head and the rest follow by name.
		assertEquals(List.of("Charlie", "Alpha", "Bravo"), names(MCongregation.listCongregations(west, charlie)));
		// Alpha sorts first anyway, so this case shows only that a null deanery lists all four.
		assertEquals(List.of("Alpha", "Bravo", "Charlie", "Home"), names(MCongregation.listCongregations(null, alpha)));
	}

	@Test
	void listMyCongregationsByPermission() throws Exception {
		int readOnly = congregation("Read only", null);
		int writable = congregation("Writable", null);
		// The user now has read on one, write on the other, and admin on Home from the fixture.
		MUser.setUserCong(List.of(right(userId, readOnly, 0), right(userId, writable, 1)));
		List<DomCongregation> mine = MCongregation.listMyCongregations();
		// Sorted before comparing, as the order of this list is not what is checked.
		assertEquals(List.of("Home", "Read only", "Writable"), names(mine).stream().sorted().collect(Collectors.toList()));
		DomCongregation home = mine.stream().filter(c -> c.getName().equals("Home")).findFirst().get();
		// The admin right on Home brings the write flag with it.
		assertTrue(home.isWriteAccess() && home.isAdminAccess());
		assertEquals(List.of("Home", "Writable"), names(MCongregation.listMyCongregations(Permission.Write)).stream().sorted().collect(Collectors.toList()));
		// Only Home carries admin, so the Admin filter keeps it alone.
		assertEquals(List.of("Home"), names(MCongregation.listMyCongregations(Permission.Admin)));
		// Level null withdraws read, write and admin on both, leaving the user with only the
		// fixture's right.
		MUser.setUserCong(List.of(right(userId, readOnly, null), right(userId, writable, null)));
	}

	@Test
	void cachedCongregations() throws Exception {
		// The cache is filled first; getCashed then answers by id.
		MCongregation.instance().populateCashedCongs();
		assertEquals("Home", MCongregation.instance().getCashed(congregation.getId()).getName());
	}

	@Test
	void roles() throws Exception {
		// The schema brings two roles, father then mother.
		assertEquals(List.of("father", "mother"), MRole.listRoles().stream().map(DomRole::getName).collect(Collectors.toList()));
		DomRole r = new DomRole();
		r.setName("witness");
		r.setId(MRole.instance().create(r));
		r.setName("sponsor");
		MRole.instance().modify(r);
		assertTrue(MRole.listRoles().stream().anyMatch(x -> x.getId() == r.getId() && x.getName().equals("sponsor")));
		assertEquals("sponsor", MRole.instance().get(r.getId()).getName());
		MRole.instance().delete(r.getId());
		// After the delete, the two seeded roles remain.
		assertEquals(2, MRole.listRoles().size());
	}
}
