/*
 * Holds the settings a session is created with and renders them as a PostgreSQL JDBC URL; host and
 * port start as localhost and 5432.
 */
package eelk.koguja.lib.model;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Where and as whom a session connects.
 */
public class DomConnection {

	private String host = "localhost";
	private String port = "5432";
	private String databaseName;
	private String databaseUser;
	private boolean hasSsl;

	public String getDriver() {
		return "org.postgresql.Driver";
	}

	public String getDatabaseUser() {
		return databaseUser;
	}

	public void setDatabaseUser(String databaseUser) {
		this.databaseUser = databaseUser;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public void setHasSsl(boolean hasSsl) {
		this.hasSsl = hasSsl;
	}

	/**
	 * @return the JDBC URL, e.g. jdbc:postgresql://localhost:5432/koguja?user=anna&amp;ssl=false
	 */
	@Override
	public String toString() {
		// A null database name leaves the path empty, and the ssl flag is always present. A user,
		// when set, is URL-encoded, so user a b gives a URL ending in ?ssl=false&user=a+b.
		String url = "jdbc:postgresql://" + host + ":" + port + "/" + (databaseName == null ? "" : databaseName)
				+ "?ssl=" + hasSsl;
		if (databaseUser != null) {
			url += "&user=" + URLEncoder.encode(databaseUser, StandardCharsets.UTF_8);
		}
		return url;
	}
}
