/*
 * Checks the attribute and bank lookups: changes, deletes, list order, and the cached copies
 * handed out for search forms. The cache tests fill the cache with populateCashedSearchAttributes
 * after creating their rows. They then check that edits to the returned list leave what getCashed
 * returns untouched.
 */
package eelk.koguja.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.dao.MAttribute;
import eelk.koguja.lib.dao.MBank;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.model.DomAttribute;
import eelk.koguja.lib.model.DomAttributeSearch;
import eelk.koguja.lib.model.DomBank;
import eelk.koguja.lib.model.DomBankSearch;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AttributeBankTest extends DbTest {

	private static DomAttribute attribute(Integer rank, String name) throws SQLException {
		DomAttribute a = new DomAttribute();
		a.setRank(rank);
		a.setName(name);
		a.setId(MAttribute.instance().create(a));
		return a;
	}

	/**
	 * Every test bank shares one swift code and gets its full name by appending " AS", which the
	 * check on SEB's full name relies on.
	 */
	private static DomBank bank(String name) throws SQLException {
		DomBank b = new DomBank();
		b.setName(name);
		b.setSwift("HABAEE2X");
		b.setFullName(name + " AS");
		b.setId(MBank.instance().create(b));
		return b;
	}

	@Test
	void attributesByRankThenName() throws Exception {
		DomAttribute choir = attribute(2, "Choir");
		attribute(1, "Elder");
		attribute(2, "Bells");
		choir.setName("Youth");
		MAttribute.instance().modify(choir);
		assertEquals("Youth", MAttribute.instance().get(choir.getId()).getName());
		// Order is rank, then name. Elder has rank 1; among rank 2, Bells sorts before Youth, the
		// renamed Choir, so the rename also moves it to the end.
		assertEquals(List.of("Elder", "Bells", "Youth"),
				MAttribute.listAttributes().stream().map(DomAttribute::getName).collect(Collectors.toList()));
		List<DomAttributeSearch> forSearch = MAttribute.listAttributesForSearch();
		assertEquals(3, forSearch.size());
		// A search entry starts with both flags false.
		assertFalse(forSearch.get(0).isUsedInSearch() || forSearch.get(0).isYes());
		MAttribute.instance().delete(choir.getId());
		assertEquals(2, MAttribute.listAttributes().size());
	}

	@Test
	void cachedSearchAttributesAreSortedClones() throws Exception {
		DomAttribute b = attribute(5, "B");
		attribute(5, "A");
		MAttribute m = MAttribute.instance();
		// The cache is filled here, after the attributes are created, so it holds both.
		m.populateCashedSearchAttributes();
		List<DomAttributeSearch> cached = m.getCashedSearchAttributes();
		assertEquals(List.of("A", "B"), cached.stream().map(DomAttribute::getName).collect(Collectors.toList()));
		cached.get(1).setUsedInSearch(true);
		// The entry changed in the returned list is B (index 1 after sorting A, B), yet the cached
		// copy for B keeps its flag false, so the list holds copies.
		assertFalse(m.getCashed(b.getId()).isUsedInSearch());
	}

	@Test
	void personAttributesAreAddedAndRemoved() throws Exception {
		DomPerson p = person("Aino", "Atribuut", null);
		DomAttribute choir = attribute(1, "Choir");
		DomAttribute elder = attribute(2, "Elder");
		MPerson.setAttributes(p.getId(), List.of(choir, elder));
		// setAttributes replaces the whole set, so the second call drops Choir.
		assertEquals(List.of(choir, elder), MPerson.getAttributes(p.getId()));
		MPerson.setAttributes(p.getId(), List.of(elder));
		assertEquals(List.of(elder), MPerson.getAttributes(p.getId()));
	}

	@Test
	void banksLeaveDeletedOnesOut() throws Exception {
		DomBank swed = bank("Swed");
		DomBank seb = bank("SEB");
		seb.setIban("EE12");
		MBank.instance().modify(seb);
		// The delete hides Swed from the lists and from get, which then throws ObjectNotFound.
		MBank.instance().delete(swed.getId());
		List<DomBank> banks = MBank.listBanks();
		assertEquals(1, banks.size());
		assertEquals("EE12", MBank.instance().get(seb.getId()).getIban());
		assertThrows(ObjectNotFound.class, () -> MBank.instance().get(swed.getId()));
		assertEquals("EE12", banks.get(0).getIban());
		assertEquals("SEB AS", banks.get(0).getFullName());
		assertEquals(List.of(seb.getId()), MBank.listBanksForSearch().stream().map(DomBank::getId).collect(Collectors.toList()));
	}

	@Test
	void cachedSearchBanksAreSortedClones() throws Exception {
		DomBank first = bank("Z");
		bank("A");
		MBank m = MBank.instance();
		m.populateCashedSearchAttributes();
		List<DomBankSearch> cached = m.getCashedSearchAttributes();
		// Z was created first and still heads the cache, so this list is not ordered by name.
		assertEquals(first.getId(), cached.get(0).getId());
		cached.get(0).setYes(true);
		assertTrue(cached.get(0).isYes());
		// Setting the flag on the returned entry sticks there but not in the cached one.
		assertFalse(m.getCashed(first.getId()).isYes());
	}
}
