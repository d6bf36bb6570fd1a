/*
 * Runs one pass through the library against a live database, with each step feeding ids into the
 * next. A session is opened from the five arguments. If no congregation exists at all, a deanery,
 * a congregation in it, a user row for the session's username and an admin link are created first.
 * The user's first congregation is then set on the session, followed by two persons, a baptism
 * with one participant, two searches, the child's events and two donations. The run ends with a
 * commit on the session's connection and the session being closed.
 */
package eelk.koguja.lib;

import eelk.koguja.lib.dao.MBaptism;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MDeanery;
import eelk.koguja.lib.dao.MDonation;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.dao.MRole;
import eelk.koguja.lib.dao.MUser;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomConnection;
import eelk.koguja.lib.model.DomDeanery;
import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.model.DomDonationsSum;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomShortEvent;
import eelk.koguja.lib.model.DomUser;
import eelk.koguja.lib.model.DomUserCongregation;
import eelk.koguja.lib.search.BaptismExpression;
import eelk.koguja.lib.search.PersonExpression;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

/**
 * What a caller does: opens a session, selects a congregation (making one on an empty database),
 * records a person, a baptism and donations, searches, and commits.
 * Arguments: user password host port database.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Session session = Session.createSession(new DomConnection(), args[0], args[1], args[2], args[3], args[4], "false");
		System.out.println("Connected to PostgreSQL " + Session.dbVersion + " as " + session.getUsername());

		// The setup runs only on a database with no congregations; on any other database the user
		// must already have access to one, or the get(0) below throws.
		if (MCongregation.listCongregations().isEmpty()) {
			DomDeanery deanery = new DomDeanery();
			deanery.setName("Example deanery");
			DomCongregation cong = new DomCongregation();
			cong.setName("Example congregation");
			// The id that create returns for the deanery becomes the congregation's deanery, so
			// the deanery must be stored first.
			cong.setDeaneryId(MDeanery.instance().create(deanery));
			int congId = MCongregation.instance().create(cong);
			DomUser user = new DomUser();
			user.setUsername(session.getUsername());
			user.setCongregationId(congId);
			DomUserCongregation admin = new DomUserCongregation();
			admin.setUserId(MUser.instance().create(user));
			admin.setCongregationId(congId);
			admin.setAdminAccess(true);
			MUser.setUserCong(List.of(admin));
			System.out.println("Created the congregation " + MCongregation.instance().get(congId).getName()
					+ " with admin rights for " + user.getUsername());
		}
		// The first listed congregation is chosen; data-access classes such as MPersonAddress and
		// MParticipant bind Session.congregation() for the congregation parameter, so it must be
		// set before any create below.
		DomCongregation congregation = MCongregation.listMyCongregations().get(0);
		session.setCongregation(congregation);
		System.out.println("Selected the congregation " + congregation.getName());

		DomPerson child = new DomPerson();
		child.setFirstName("Anna");
		child.setLastName("Kask");
		child.setBirthDate(Date.valueOf("2024-01-15"));
		MPerson.instance().create(child);
		DomPerson father = new DomPerson();
		father.setFirstName("Jaan");
		father.setLastName("Kask");
		MPerson.instance().create(father);
		// The ids are read back from the objects, since the values returned by create are not
		// kept.
		System.out.println("Created the persons " + child.getId() + " and " + father.getId());

		DomBaptism baptism = new DomBaptism();
		baptism.setCongregationId(congregation.getId());
		baptism.setPersonId(child.getId());
		baptism.setEventDate(Date.valueOf("2024-03-10"));
		MBaptism.instance().create(baptism);
		DomParticipant participant = new DomParticipant();
		participant.setPersonId(father.getId());
		// The father takes the first role listed, so at least one role must exist.
		participant.setRoleId(MRole.listRoles().get(0).getId());
		MBaptism.instance().setParticipants(baptism.getId(), List.of(participant));
		System.out.println("Created the baptism number " + MBaptism.instance().get(baptism.getId()).getDocNr()
				+ " with " + MBaptism.instance().getParticipants(baptism.getId()).size() + " participant");

		BaptismExpression baptisms = new BaptismExpression();
		baptisms.lastName.setValue("Kask");
		PersonExpression persons = new PersonExpression();
		persons.lastName.setValue("Ka*");
		System.out.println("Found " + MBaptism.instance().search(baptisms).size() + " baptisms of Kask and "
				+ MPerson.instance().search(persons).size() + " persons named Ka*");

		for (DomShortEvent event : MPerson.listEvents(child.getId())) {
			System.out.println("Event of type " + event.getType() + " on " + event.getEventDate());
		}

		for (String amount : new String[] { "10.00", "15.50" }) {
			DomDonation donation = new DomDonation();
			donation.setCongregationId(congregation.getId());
			donation.setPersonId(father.getId());
			donation.setDonationDate(Date.valueOf(LocalDate.now()));
			// BigDecimal from a string keeps the exact value and scale, so 10.00 and 15.50 add to
			// 25.50 with no binary rounding.
			donation.setAmount(new BigDecimal(amount));
			MDonation.instance().create(donation);
		}
		for (DomDonationsSum row : MDonation.listMyDonationsSumByYear(father.getId())) {
			System.out.println((row.isSum() ? "Sum of " + row.getSumOf() + " donations in " : "Donation in ")
					+ row.getYear() + ": " + row.getAmount());
		}

		// The commit comes before closing, while the session's connection is still open.
		Session.connection().commit();
		Session.closeCurrent();
		System.out.println("Committed and closed the session");
	}
}
