package eelk.koguja.lib.util;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Small helpers shared by the data-access classes.
 */
public class Util {

	private Util() {
	}

	/**
	 * Keeps the given order, so the set can name a SELECT list as well.
	 */
	public static Set<String> createStringSet(String... names) {
		Set<String> result = new LinkedHashSet<String>();
		for (String name : names) {
			// A duplicate name is kept once, at its first position.
			result.add(name);
		}
		return result;
	}

	/**
	 * @return the names joined into a column list, e.g. "id, name"
	 */
	public static String setToStr(Set<String> set) {
		// An empty set gives an empty string.
		return String.join(", ", set);
	}

	/**
	 * An empty string becomes null.
	 */
	public static String c(String s) {
		return (s == null || s.isEmpty()) ? null : s;
	}

	/**
	 * A null string becomes empty.
	 */
	public static String d(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Turns the user's wildcards into LIKE ones: * matches any text and ? one character. An empty
	 * search text becomes null, so it filters nothing.
	 */
	public static String metaToDb(String s) {
		s = c(s);
		// E.g. "Ta*m?" becomes "Ta%m_". A % or _ typed by the user stays as it is and also acts as
		// a LIKE wildcard.
		return s == null ? null : s.replace('*', '%').replace('?', '_');
	}

	/**
	 * Full years from one date to the other; a null end date counts as today.
	 */
	public static int age(Date from, Date to) {
		// A null start date gives 0.
		if (from == null) {
			return 0;
		}
		Calendar start = Calendar.getInstance();
		start.setTime(from);
		Calendar end = Calendar.getInstance();
		if (to != null) {
			end.setTime(to);
		}
		int years = end.get(Calendar.YEAR) - start.get(Calendar.YEAR);
		int month = end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
		// Born 15 March 2000, on 14 March 2020: 20 years by year, same month, earlier day, so 19.
		if (month < 0 || (month == 0 && end.get(Calendar.DAY_OF_MONTH) < start.get(Calendar.DAY_OF_MONTH))) {
			years--;
		}
		return years;
	}
}
