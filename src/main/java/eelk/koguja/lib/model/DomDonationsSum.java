package eelk.koguja.lib.model;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * A row of a donations list by year: one donation, or the sum of a year's donations.
 */
public class DomDonationsSum {

	private final DomDonationWithTypeName donation;
	private final int year;
	private BigDecimal amount;
	/**
	 * Starts at 1, counting the donation passed to the constructor.
	 */
	private int sumOf = 1;

	public DomDonationsSum(DomDonationWithTypeName donation) {
		this.donation = donation;
		// The year is taken in the default time zone, so the donation must have a date.
		Calendar cal = Calendar.getInstance();
		cal.setTime(donation.getDonationDate());
		year = cal.get(Calendar.YEAR);
		amount = amountOf(donation);
	}

	/**
	 * Adds a donation of the same year to the sum.
	 */
	public void add(DomDonationWithTypeName d) {
		// The year is not checked here; the caller keeps a row to one year. A null amount adds
		// zero, so 10.00, null and 5.50 give 15.50 over 3 donations.
		amount = amount.add(amountOf(d));
		sumOf++;
	}

	private static BigDecimal amountOf(DomDonation d) {
		return d.getAmount() == null ? BigDecimal.ZERO : d.getAmount();
	}

	/**
	 * @return the donation, or the first one summed
	 */
	public DomDonationWithTypeName getDonation() {
		return donation;
	}

	public int getYear() {
		return year;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	/**
	 * @return how many donations the row holds
	 */
	public int getSumOf() {
		return sumOf;
	}

	/**
	 * @return true for the sum of more than one donation
	 */
	public boolean isSum() {
		return sumOf > 1;
	}
}
