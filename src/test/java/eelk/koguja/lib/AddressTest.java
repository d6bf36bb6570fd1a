/*
 * Exercises the address data access object against the per-class test database. It covers plain
 * create, read, change and delete, the congregation a delete is bound to, and the dated links
 * between a person and his addresses. Each test builds unsaved addresses with the helpers below
 * and leaves its rows to the rollback that follows every test.
 */
package eelk.koguja.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eelk.koguja.lib.dao.MAddress;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonAddress;
import eelk.koguja.lib.model.ObjectNotFound;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AddressTest extends DbTest {

	private static final MAddress M = MAddress.instance();

	private static DomAddress address(String city, String street) {
		DomAddress a = new DomAddress();
		a.setCountry("Eesti");
		a.setCity(city);
		a.setStreet(street);
		a.setPostcode("51003");
		return a;
	}

	/**
	 * Builds an unsaved link. A null end date leaves it open, and the active-address lookup below
	 * treats such a link as current.
	 */
	private static DomPersonAddress link(DomAddress a, Date from, Date to) {
		DomPersonAddress pa = new DomPersonAddress();
		pa.setAddress(a);
		pa.setValidFrom(from);
		pa.setValidTo(to);
		return pa;
	}

	private static Date daysFromNow(int days) {
		return Date.valueOf(LocalDate.now().plusDays(days));
	}

	@Test
	void createGetModifyDelete() throws Exception {
		DomAddress a = address("Tartu", "Ülikooli");
		// create returns the new key and also writes it into the address, which the next line
		// checks.
		int id = M.create(a);
		assertEquals(id, a.getId());
		assertEquals(a, M.get(id));
		a.setHouse("18");
		M.modify(a);
		assertEquals("18", M.get(id).getHouse());
		M.delete(id);
		assertThrows(ObjectNotFound.class, () -> M.get(id));
	}

	@Test
	void deleteActsWithinTheSessionsCongregation() throws Exception {
		DomCongregation other = new DomCongregation();
		other.setName("Other");
		other.setId(MCongregation.instance().create(other));
		// The address is stored while the session points at another congregation.
		Session.current().setCongregation(other);
		int id = M.create(address("Viljandi", "Pikk"));
		// Switching back matters beyond this test: the rollback after each test does not reset the
		// session's congregation, so later tests in this class would keep the other one.
		Session.current().setCongregation(congregation);
		M.delete(id);
		// The delete made from the home congregation is expected to leave the row in place, and
		// get still finds it.
		assertEquals("Viljandi", M.get(id).getCity());
	}

	@Test
	void personAddressesAreAddedChangedAndRemoved() throws Exception {
		DomPerson p = person("Ants", "Aadress", null);
		DomAddress old = address("Tartu", "Rüütli");
		DomAddress current = address("Tartu", "Lossi");
		// The old link ended yesterday and the current one started ten days ago with no end, so
		// only Lossi is active today.
		MPerson.setPersonAddresses(p.getId(), List.of(link(old, date("2000-01-01"), daysFromNow(-1)),
				link(current, daysFromNow(-10), null)));
		List<DomPersonAddress> stored = MPerson.getPersonAddresses(p.getId());
		assertEquals(2, stored.size());
		assertEquals("Lossi", MPerson.instance().getPersonsActiveAddress(p.getId()).getStreet());
		assertEquals(List.of(p.getId()), ids(MPerson.listPublicPersonsWithAddress(current.getId())));
		assertEquals(1, M.getAddressUsedCount(current.getId()));

		DomPersonAddress lossi = stored.stream().filter(x -> x.getAddress().equals(current)).findFirst().get();
		lossi.setValidTo(daysFromNow(-2));
		// Passing only the shortened link replaces the stored set, so the Rüütli link is expected
		// to be gone rather than kept.
		MPerson.setPersonAddresses(p.getId(), List.of(lossi));
		stored = MPerson.getPersonAddresses(p.getId());
		assertEquals(1, stored.size());
		assertEquals(daysFromNow(-2), stored.get(0).getValidTo());
		// With Lossi ended two days ago and Rüütli removed, no link covers today and the lookup
		// gives null.
		assertNull(MPerson.instance().getPersonsActiveAddress(p.getId()));
	}

	static List<Integer> ids(List<DomPerson> list) {
		return list.stream().map(DomPerson::getId).collect(Collectors.toList());
	}
}
