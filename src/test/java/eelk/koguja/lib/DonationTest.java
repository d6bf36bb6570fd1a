/*
 * Tests donations and their lookups: donation types, intended uses and bank accounts. It then
 * tests the donations themselves, with document numbers, history and every search criterion. It
 * also covers a person's donations with yearly sums and the yearly INF4 report per donor. Helpers
 * create rows in the session's congregation with donationFrom 0, and the per-test rollback removes
 * them.
 */
package eelk.koguja.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.dao.MDonation;
import eelk.koguja.lib.dao.MDonationMethod;
import eelk.koguja.lib.dao.MDonationType;
import eelk.koguja.lib.dao.MDonationUse;
import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.model.DomDonationMethod;
import eelk.koguja.lib.model.DomDonationType;
import eelk.koguja.lib.model.DomDonationUse;
import eelk.koguja.lib.model.DomDonationsSum;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.DonationExpression;
import eelk.koguja.lib.search.DonationResult;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DonationTest extends DbTest {

	private static final MDonation M = MDonation.instance();

	/**
	 * Returns the new type's key; mbs marks a type that listDonationTypes(true) places ahead of
	 * the others.
	 */
	static int type(String name, boolean mbs) throws SQLException {
		DomDonationType t = new DomDonationType();
		t.setName(name);
		t.setIsMbsDonation(mbs);
		return MDonationType.instance().create(t);
	}

	/**
	 * The amount is parsed from text so its scale is exact; "10.50", for example, keeps two
	 * decimals.
	 */
	static DomDonation donation(Integer personId, String date, String amount) throws SQLException {
		DomDonation d = new DomDonation();
		d.setCongregationId(congregation.getId());
		d.setPersonId(personId);
		d.setDonationFrom(0);
		d.setDonationDate(date(date));
		d.setAmount(new BigDecimal(amount));
		M.create(d);
		return d;
	}

	@Test
	void donationTypes() throws Exception {
		int tithe = type("Tithe", false);
		type("Member fee", true);
		// Without mbs priority the types come in name order: "Member fee" before "Tithe".
		assertEquals(List.of("Member fee", "Tithe"), typeNames(false));
		DomDonationType t = new DomDonationType();
		t.setId(tithe);
		t.setName("Annual fee");
		t.setIsMbsDonation(false);
		MDonationType.instance().modify(t);
		assertEquals("Annual fee", MDonationType.instance().get(tithe).getName());
		assertEquals(List.of("Annual fee", "Member fee"), typeNames(false));
		// With mbs first, "Member fee" moves ahead of "Annual fee", though it sorts after it by
		// name.
		assertEquals(List.of("Member fee", "Annual fee"), typeNames(true));
		MDonationType.instance().delete(tithe);
		assertEquals(List.of("Member fee"), typeNames(false));
	}

	private static List<String> typeNames(boolean mbsFirst) throws SQLException {
		return MDonationType.listDonationTypes(mbsFirst).stream().map(DomDonationType::getName).collect(Collectors.toList());
	}

	@Test
	void intendedUses() throws Exception {
		DomDonationUse u = new DomDonationUse();
		u.setName("Organ");
		u.setCongregationId(congregation.getId());
		u.setId(MDonationUse.instance().create(u));
		u.setName("Roof");
		MDonationUse.instance().modify(u);
		assertEquals("Roof", MDonationUse.instance().get(u.getId()).getName());
		assertEquals("Roof", MDonationUse.listDonationUses(congregation.getId()).get(0).getName());
		// Uses belong to one congregation; another congregation's list is empty.
		assertTrue(MDonationUse.listDonationUses(congregation.getId() + 1).isEmpty());
		MDonationUse.instance().delete(u.getId());
		assertTrue(MDonationUse.listDonationUses(congregation.getId()).isEmpty());
	}

	@Test
	void bankAccounts() throws Exception {
		MDonationMethod m = MDonationMethod.instance();
		DomDonationMethod shared = new DomDonationMethod();
		shared.setName("Church account");
		// A method without a congregation is shared and is listed for the home congregation too.
		int sharedId = m.create(shared);
		DomDonationMethod own = new DomDonationMethod();
		own.setName("Home account");
		own.setCongregationId(congregation.getId());
		int ownId = m.create(own);
		DomDonationMethod other = new DomDonationMethod();
		other.setCongregationId(congregation.getId() + 1);
		// Created with another congregation id, this one must not show in the home list.
		m.create(other);
		// Ids are sorted because list order is not what is checked.
		assertEquals(List.of(sharedId, ownId), MDonationMethod.listDonationMethods(congregation.getId()).stream()
				.map(DomDonationMethod::getId).sorted().collect(Collectors.toList()));
		DomDonationMethod got = m.get(ownId);
		got.setBankAccountNo("EE001");
		m.modify(got);
		assertEquals("EE001", m.get(ownId).getBankAccountNo());
		m.delete(ownId);
		m.delete(sharedId);
		// After both deletes the congregation's own account is gone, but the shared one is still
		// listed.
		assertEquals(List.of(sharedId), MDonationMethod.listDonationMethods(congregation.getId()).stream()
				.map(DomDonationMethod::getId).collect(Collectors.toList()));
		// An id never created makes get throw ObjectNotFound.
		assertThrows(ObjectNotFound.class, () -> m.get(ownId + 100));
	}

	@Test
	void createGetModifyDelete() throws Exception {
		DomDonation d = M.get(donation(null, "2020-03-01", "10.50").getId());
		// Donation numbers start at "1" per congregation, as for church events.
		assertEquals("1", d.getDocNr());
		assertEquals("2", MDonation.getNextDocNr(congregation.getId()));
		assertEquals(new BigDecimal("10.50"), d.getAmount());
		assertFalse(MDonation.isDirty(d));
		d.setAmount(new BigDecimal("12"));
		d.setModifiedComment("corrected");
		M.modify(d);
		assertTrue(MDonation.isDirty(d));
		// The stored amount has two decimals, so 12 reads back as 12.00; BigDecimal equality
		// compares scale, hence the literal "12.00".
		assertEquals(new BigDecimal("12.00"), M.get(d.getId()).getAmount());
		// The first history row keeps the amount from before the change, 10.50.
		assertEquals(new BigDecimal("10.50"), MDonation.getDonationHistory(d.getId()).get(0).getAmount());
		M.delete(d.getId());
		assertThrows(ObjectNotFound.class, () -> M.get(d.getId()));
		// Deleting adds a second history row that survives the record.
		assertEquals(2, MDonation.getDonationHistory(d.getId()).size());
	}

	@Test
	void eachSearchCriterionNarrows() throws Exception {
		DomDonation a = donation(person("Anna", "Kask", null).getId(), "2020-03-01", "10");
		DomDonation b = donation(person("Jüri", "Tamm", null).getId(), "2021-03-01", "12.30");
		b.setDonationFrom(1);
		b.setGroupId(5);
		// Only b is modified, so only b gets a history row, dated today.
		M.modify(b);
		// Each criterion keeps only a: it comes from source 0, its names match the patterns, its
		// date is in 2020, and 10 is at most 11.0.
		for (Consumer<DonationExpression> onlyA : List.<Consumer<DonationExpression>>of(
				e -> e.donationFrom.setValue(0),
				e -> e.lastName.setValue("k*"),
				e -> e.firstName.setValue("ann?"),
				e -> e.dateTo.setValue(date("2020-12-31")),
				e -> e.amountTo.setValue(11.0))) {
			assertEquals(List.of(a.getId()), search(onlyA));
		}
		// amountFrom 12.30 still keeps b at exactly 12.30, so that bound is inclusive; group 5 and
		// the 2021 date belong to b alone.
		for (Consumer<DonationExpression> onlyB : List.<Consumer<DonationExpression>>of(
				e -> e.group.setValue(5),
				e -> e.dateFrom.setValue(date("2021-01-01")),
				e -> e.amountFrom.setValue(12.30))) {
			assertEquals(List.of(b.getId()), search(onlyB));
		}
		assertEquals(2, search(e -> e.congregation.setValue(congregation.getId())).size());
		assertEquals(List.of(), search(e -> e.congregation.setValue(congregation.getId() + 1)));

		// With history search on, only records with a history row match, which is b.
		assertEquals(List.of(b.getId()), search(e -> e.searchHistory.setValue(true)));
		String today = LocalDate.now().toString();
		// A history window of today alone still finds b's change made earlier in the test.
		assertEquals(List.of(b.getId()), search(e -> {
			e.searchHistory.setValue(true);
			e.historyFrom.setValue(date(today));
			e.historyTo.setValue(date(today));
		}));
		// An upper history bound in 2000 excludes the change made today.
		assertEquals(List.of(), search(e -> {
			e.searchHistory.setValue(true);
			e.historyTo.setValue(date("2000-01-01"));
		}));
	}

	private static List<Integer> search(Consumer<DonationExpression> criterion) throws SQLException {
		DonationExpression e = new DonationExpression();
		criterion.accept(e);
		return M.search(e).stream().map(DonationResult::getId).collect(Collectors.toList());
	}

	@Test
	void myDonationsAndTheirYearlySums() throws Exception {
		DomPerson p = person("Anna", "Annetaja", null);
		DomDonation d2020 = donation(p.getId(), "2020-03-01", "5");
		DomDonation d2021a = donation(p.getId(), "2021-03-01", "10");
		DomDonation d2021b = donation(p.getId(), "2021-04-01", "20");
		donation(null, "2022-01-01", "1");
		// A person's donations come newest first; the personless one from 2022 is left out.
		assertEquals(List.of(d2021b.getId(), d2021a.getId(), d2020.getId()),
				MDonation.listMyDonations(p.getId()).stream().map(DomDonation::getId).collect(Collectors.toList()));
		// Passing null lists all four donations, the personless one included.
		assertEquals(4, MDonation.listMyDonations(null).size());
		List<DomDonationsSum> sums = MDonation.listMyDonationsSumByYear(p.getId());
		// One sum row for 2021 heads the list, followed by three rows that are not sums, the 2020
		// donation last; 2020 gets no sum row of its own.
		assertEquals(List.of(true, false, false, false), sums.stream().map(DomDonationsSum::isSum).collect(Collectors.toList()));
		// The 2021 sum is 10 + 20 = 30, read back with two decimals.
		assertEquals(new BigDecimal("30.00"), sums.get(0).getAmount());
		assertEquals(2021, sums.get(0).getYear());
		assertEquals(d2020.getId(), sums.get(3).getDonation().getId());
	}

	@Test
	void inf4ReportSumsLastYearPerDonor() throws Exception {
		String lastYear = MDonation.getLastYear();
		// The last year is the calendar year before the current one, given as text.
		assertEquals(String.valueOf(LocalDate.now().getYear() - 1), lastYear);
		DomPerson p = person("Tiina", "Tulu", null);
		donation(p.getId(), lastYear + "-02-01", "10");
		donation(p.getId(), lastYear + "-03-01", "15");
		// This donation falls in the current year and stays out of the report.
		donation(p.getId(), LocalDate.now().getYear() + "-01-01", "99");
		List<DomDonation> report = MDonation.listINF4ReportDonations(congregation.getId());
		assertEquals(1, report.size());
		assertEquals("Tulu", report.get(0).getPersonLastName());
		// One row for Tulu holds 10 + 15 = 25.00.
		assertEquals(new BigDecimal("25.00"), report.get(0).getAmount());
	}
}
