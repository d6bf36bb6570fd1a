/*
 * Checks that each PersonExpression criterion of MPerson.search narrows the result. Two people are
 * built: one that meets every "only her" criterion, and one that meets every "only him" criterion.
 * Each criterion applied alone must leave exactly the expected one. The `search` helper fills a
 * fresh expression through a consumer and returns the sorted ids. The `attribute` and `donate`
 * helpers supply the attribute and donation data the criteria need.
 */
package eelk.koguja.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eelk.koguja.lib.dao.MAttribute;
import eelk.koguja.lib.dao.MDonation;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomAttribute;
import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonAddress;
import eelk.koguja.lib.search.PersonExpression;
import eelk.koguja.lib.search.PersonResult;

import java.sql.Date;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PersonSearchTest extends DbTest {

	/**
	 * Taken from the clock, so last-year and this-year membership and the ages stay valid whenever
	 * the test runs.
	 */
	private static final int YEAR = LocalDate.now().getYear();

	/**
	 * create returns the new id, which is set on the object before it is returned.
	 */
	private static int attribute(String name) throws SQLException {
		DomAttribute a = new DomAttribute();
		a.setName(name);
		a.setId(MAttribute.instance().create(a));
		return a.getId();
	}

	/**
	 * DonationTest.donation stores the donation first. The type and group are then set, and modify
	 * saves them.
	 */
	private static void donate(DomPerson p, int typeId, String date, String amount, int group) throws SQLException {
		DomDonation d = DonationTest.donation(p.getId(), date, amount);
		d.setTypeId(typeId);
		d.setGroupId(group);
		MDonation.instance().modify(d);
	}

	/**
	 * Sorting the ids makes the list comparisons independent of result order.
	 */
	private static List<Integer> search(Consumer<PersonExpression> criterion) throws SQLException {
		PersonExpression e = new PersonExpression();
		criterion.accept(e);
		return MPerson.instance().search(e).stream().map(PersonResult::getId).sorted().collect(Collectors.toList());
	}

	/**
	 * Anna has all the criteria below, Jüri none of them: each criterion keeps one of the two.
	 */
	@Test
	void eachCriterionNarrows() throws Exception {
		MPerson m = MPerson.instance();
		DomPerson anna = person("Anna", "Kask", null);
		// Born 15 March 36 years back, she is 35 or 36 now, so ageTo 37 keeps her. He is 40 or 41,
		// so ageFrom 39 keeps only him.
		anna.setBirthDate(Date.valueOf(LocalDate.now().minusYears(36).withMonth(3).withDayOfMonth(15)));
		anna.setCode("49001010000");
		anna.setSex(1);
		anna.setComment("sings in the choir");
		anna.setDeathDate(date("2023-05-01"));
		m.modify(anna);
		DomPerson yuri = person("Jüri", "Tamm", null);
		yuri.setBirthDate(Date.valueOf(LocalDate.now().minusYears(41).withMonth(8).withDayOfMonth(20)));
		yuri.setSex(0);
		m.modify(yuri);

		DomAddress a = new DomAddress();
		a.setCity("Tartu");
		a.setPostcode("51003");
		DomPersonAddress pa = new DomPersonAddress();
		pa.setAddress(a);
		MPerson.setPersonAddresses(anna.getId(), List.of(pa));
		String singer = String.valueOf(attribute("Singer"));
		String elder = String.valueOf(attribute("Elder"));
		// listed by name: Elder, Singer
		MPerson.setAttributes(anna.getId(), MAttribute.listAttributes().subList(0, 1));
		MPerson.setAttributes(yuri.getId(), MAttribute.listAttributes().subList(1, 2));
		int fee = DonationTest.type("Member fee", true);
		// Two member-fee payments of 100 in group 3, one last year and one this year, make her
		// match both membership flags and the donation criteria. His single gift of 5 in 2010
		// matches donationTo 10 and donationDateTo 2015.
		donate(anna, fee, (YEAR - 1) + "-06-01", "100", 3);
		donate(anna, fee, YEAR + "-01-01", "100", 3);
		donate(yuri, DonationTest.type("Gift", false), "2010-01-01", "5", 4);
		// Her baptism in 2000 meets eventType 0 and eventDateTo 2000-01-01. The 2005–2015 event
		// window keeps only him through his 2010 donation.
		BaptismTest.baptism(anna.getId(), "2000-01-01");

		// An empty expression returns both people, which the narrowing checks below depend on.
		assertEquals(List.of(anna.getId(), yuri.getId()), search(e -> { }));
		// Counts the criteria, so a failure message names the index of the failing one.
		int n = 0;
		for (Consumer<PersonExpression> onlyAnna : List.<Consumer<PersonExpression>>of(
				e -> e.lastName.setValue("k*"),
				e -> e.firstName.setValue("an?a"),
				e -> e.code.setValue("49001010000"),
				e -> e.fullMemberLastYear.setValue(true),
				e -> e.fullMemberThisYear.setValue(true),
				e -> e.ageTo.setValue(37),
				e -> {
					// A window from 1 March to 31 March covers her 15 March birthday but not his
					// 20 August one.
					e.monthOfBirthFrom.setValue(3);
					e.dayOfBirthFrom.setValue(1);
					e.monthOfBirthTo.setValue(3);
					e.dayOfBirthTo.setValue(31);
				},
				e -> e.city.setValue("tartu"),
				e -> e.postcode.setValue("51003"),
				e -> e.comment.setValue("CHOIR"),
				e -> e.sex.setValue(1),
				e -> e.positiveAttributes.setValue(elder),
				e -> e.negativeAttributes.setValue(singer),
				e -> e.group.setValue(3),
				e -> e.donationFrom.setValue(50.0),
				e -> e.donationDateFrom.setValue(date((YEAR - 1) + "-01-01")),
				e -> e.donationType.setValue(fee),
				e -> e.deathDateFrom.setValue(date("2023-01-01")),
				e -> e.deathDateTo.setValue(date("2023-12-31")),
				e -> e.eventType.setValue(0),
				e -> e.eventDateTo.setValue(date("2000-01-01")))) {
			assertEquals(List.of(anna.getId()), search(onlyAnna), "criterion " + n++);
		}
		for (Consumer<PersonExpression> onlyYuri : List.<Consumer<PersonExpression>>of(
				e -> e.ageFrom.setValue(39),
				e -> e.donationTo.setValue(10.0),
				e -> e.donationDateTo.setValue(date("2015-01-01")),
				e -> e.monthOfBirthFrom.setValue(4),
				e -> {
					e.eventDateFrom.setValue(date("2005-01-01"));
					e.eventDateTo.setValue(date("2015-01-01"));
				})) {
			assertEquals(List.of(yuri.getId()), search(onlyYuri));
		}
		// A congregation id one above the test one matches nobody, and the test's own id matches
		// both people.
		assertEquals(List.of(), search(e -> e.congregation.setValue(congregation.getId() + 1)));
		assertEquals(2, search(e -> e.congregation.setValue(congregation.getId())).size());
	}
}
