/*
 * Holds one process-wide database session in a static field and gives the data-access classes
 * static access to its connection. createSession opens a JDBC connection through DriverManager and
 * may wrap it for logging. It then sets auto-commit, records the database and driver versions in
 * public static fields, and installs the result as the current session. The other overloads only
 * fill a DomConnection and a Properties object before they delegate. Data-access code then goes
 * through prepareStatement or prepareCall, which need a current session and remember the latest
 * statement. The static run mode decides whether SQL is logged and can be set from properties or
 * from setRunMode.
 */
package eelk.koguja.lib;

import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomConnection;
import eelk.koguja.lib.sql.ConnectionRefresher;
import eelk.koguja.lib.sql.LoggedConnection;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.iExceptionHandler;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents a login and encapsulates a JDBC connection handle.
 */
public class Session {
   
	private static final Logger logger = LogManager.getLogger(Session.class);
   
	/**
	 * The one session that current() returns; each createSession call replaces it and closeCurrent
	 * clears it.
	 */
	private static Session current=null;
	
	/**
	 * Set by prepareStatement and prepareCall to the statement they return; it is static, so all
	 * callers share it, and its caller may already have closed it.
	 */
	private static Statement lastStatement=null;
	
	/**
	 * Either the driver's own connection or a LoggedConnection around it, chosen in createSession.
	 */
	private Connection connection=null;
   
	private String username=null;
	
	private DomCongregation congregation=null;
	
	private final ConnectionRefresher connectionRefresher = new ConnectionRefresher();
	
	private SearchMode mode;
	
	private List<DomCongregation> congs;
	
	/**
	 * Shared by all sessions. Its number decides whether SQL is logged, and createSession only
	 * ever moves it to PROD.
	 */
	private static RunMode runMode = RunMode.DEBUG;
	
	/**
	 * Filled by createSession from the database metadata; dbVersionMain is the leading integer of
	 * dbVersion, so "14.10" gives 14.
	 */
	public static String dbVersion="";
	public static int dbVersionMain=0;
	public static String dbDriverVersion="";
	
	
    /**
     * setMode compares the numeric mode to detect an unchanged search mode.
     */
    public enum SearchMode {
    	BAPTISM(0, "baptism"),
    	CONFIRMATION(1, "confirmation"),
    	DONATION(2, "donation"),
    	FUNERAL(3, "funeral"),
    	PERSON(4, "person"),
    	WEDDING(5, "wedding");
    	
    	private final int mode;
    	private final String name;
    	
    	private SearchMode(int mode, String name) {
			this.mode = mode;			
			this.name=name;
		}
    	
    	public int getMode() {
    		return this.mode;
    	}
    	
    	public String getName() {
    		return this.name;
    	}
    }
    
	/**
	 * Modes are ordered by their number; prepareStatement and prepareCall log SQL for any mode
	 * above PROD, which means TEST and DEBUG.
	 */
	public enum RunMode {
		PROD(0),
		TEST(1),
		DEBUG(2);
		
		int mode;
		private RunMode(int mode) {
			this.mode = mode;
		}
		
		public int getMode() {
			return this.mode;
		}
	}
	
   /**
    * Only create through <i>createSession</i>.
    */
   private Session() {}

   /**
    * A shortcut to the current session's selected congregation
    * 
    * @return The currently selected congregation or null
    */
   public static DomCongregation congregation() {
   	Session c = current();
   	if (c==null)
   		return null;
   	return c.getCongregation();
   }
   
	public static Session createSession(DomConnection conn, Properties prop) throws SQLException{
		// The JDBC URL comes from the DomConnection's toString, so host, port, database and SSL
		// values set by the overloads below take effect here.
		String url = conn.toString();
		logger.info("Trying to open connection to ["+url+"]");
		Connection con = DriverManager.getConnection(url, prop);
		logger.info("Connection succeeded");
		// Replaces any existing current session; closing the earlier one is left to closeCurrent.
		current = new Session();
		current.username = conn.getDatabaseUser();
		// Boolean.valueOf is true only for the text "true" in any letter case, so an absent db.log
		// property leaves the connection unwrapped.
		boolean logActivity = Boolean.valueOf(System.getProperty("db.log"));
		if (logActivity) {
			current.connection = new LoggedConnection(con);
		} else {
			current.connection = con;
		}
		// Check system property for autocommit mode on import
		String autoCommit = System.getProperty("import.autocommit");
		// Unlike db.log, this check is case-sensitive. Only the exact text "true" turns
		// auto-commit on, and any other value or an absent property leaves it off.
		current.connection.setAutoCommit(autoCommit != null && autoCommit.equals("true"));
		// log some details
		try {
			DatabaseMetaData dm = current.connection.getMetaData();
			dbVersion=dm.getDatabaseProductVersion();
			// Keeps the digits before the first dot, so "14.10" becomes "14". A version with no
			// dot stays whole and parseInt throws; the catch only prints it, so dbDriverVersion
			// and the log lines after it stay unset.
			dbVersionMain=Integer.parseInt(dbVersion.replaceFirst("^(\\d+)\\..*", "$1"));
			dbDriverVersion=dm.getDriverVersion();
			logger.info("Driver name: "+dm.getDriverName());
			logger.info("Driver version: "+dbDriverVersion);
			logger.info("Product name: "+dm.getDatabaseProductName());
			logger.info("Product version: "+dbVersion);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Statement s = current.connection.createStatement();
		// If this query throws, the exception leaves createSession after current has already been
		// set.
		ResultSet rs = s.executeQuery("SHOW client_encoding");
		if (rs.next())
			logger.debug("Client encoding is "+rs.getObject(1));
		rs.close();
		s.close();
		// Initialize Session mode
		current.setMode(Session.SearchMode.PERSON);
		// Default is already init to DEBUG so no action taken if value is not set
		String runmode = prop.getProperty("run.mode");
		// Only "prod" is recognised here; any other value leaves runMode as it was, possibly a
		// value set earlier through setRunMode.
		if (runmode != null && runmode.equals("prod"))
			runMode = RunMode.PROD;
		return current;
	}
   
	public static Session createSession(DomConnection conn, String username, String password) throws SQLException{
		Properties p = new Properties();
	    // A null or empty username keeps the user already held by the DomConnection.
	    if (username != null && !"".equals(username)) {
	    	conn.setDatabaseUser(username);
	    }
	    // Properties is a Hashtable, so a null password makes put throw NullPointerException;
	    // callers must pass a non-null value.
	    p.put("password", password);
	    return createSession(conn, p);
	}
	
	public static Session createSession(DomConnection conn, String username, String password, String host, String port, String db, String ssl) throws SQLException {
		
		Properties p = new Properties();
	    if (username != null && !"".equals(username)) {
	    	conn.setDatabaseUser(username);
	    }
	    p.put("password", password);
	    // Each connection part is overwritten only when it is non-empty; null or empty keeps the
	    // DomConnection's current value.
	    if (host!=null && !"".equals(host)){
	    	conn.setHost(host);
	    }
	    if (port!=null && !"".equals(port)){
	    	conn.setPort(port);
	    }
	    if (db!=null && !"".equals(db)){
	    	conn.setDatabaseName(db);
	    }
	    if (ssl != null && !"".equals(ssl)) {
	    	// Only "no" and "false" turn SSL off; any other non-empty text, such as "yes" or "0",
	    	// turns it on.
	    	if ("no".equals(ssl) || "false".equals(ssl)) {
	    		conn.setHasSsl(false);
	    	}
	    	else {
	    		conn.setHasSsl(true);
	    	}
	    }
	    return createSession(conn, p);
	}
   
   public static void closeCurrent() throws SQLException {
   	Session s = current();
   	if (s == null)
   		return;
   	s.close();
   	// Cleared only after close succeeds; if close throws, the session stays current.
   	current = null;
   }
   
   public static Session current() {
   	return current;
   }
   
   public static Connection connection() {
   	Session s = current();
   	if (s==null)
   		return null;
   	// Goes through getConnection, so each call counts as activity for the connection refresher.
   	return s.getConnection();
   }
   
   /**
    * Does an unconditional rollback.
    */
   public static void rollback() {
   	// With no current session the rollback is skipped; a driver error goes to the exception
   	// handler instead of being thrown.
   	Connection c = connection();
   	if (c == null)
   		return;
   	try {
   		c.rollback();
   	} catch (SQLException e) {
   		iExceptionHandler.handleException(e, logger, null, Resources.getErrString("Rollback"));
   	}
   }

	public static PreparedStatement prepareStatement(String sql) throws SQLException {
		// A session must be current: without one, connection() returns null and the prepare call
		// below throws NullPointerException.
		if (runMode.getMode() > RunMode.PROD.getMode())
			logger.debug("prepareStatement: "+sql);
		lastStatement=connection().prepareStatement(sql);
		return (PreparedStatement)lastStatement;
	}

	public static CallableStatement prepareCall(String sql) throws SQLException {
		if (runMode.getMode() > RunMode.PROD.getMode())
			logger.debug("prepareCall: "+sql);
		lastStatement=connection().prepareCall(sql);
		return (CallableStatement)lastStatement;
	}
	
	public static Statement getLastStatement() {
		return lastStatement;
	}

	public static boolean loadDriver(DomConnection conn) {
		String driver=conn.getDriver();
		// A null driver name becomes an empty string, so Class.forName reports it as
		// ClassNotFoundException through the handler and the method returns false.
		if (driver==null)
			driver="";
		try {
			logger.info("Register db driver: "+driver);
			Class.forName(driver);
			return true;
		} catch (ClassNotFoundException e) {
			iExceptionHandler.handleException(e, logger, null, Resources.getErrString("JDBC.Load"), driver);
			return false;
		}
	}

	public Connection getConnection() {
		// Every access, including the one inside close, is reported to the refresher as activity.
		connectionRefresher.queryExecuted();
		return connection;
	}

	public void close() throws SQLException {
		Connection c = getConnection();
		if (c == null) {
			return;
		}
		// The refresher is stopped before the connection closes; with no connection neither step
		// happens.
		connectionRefresher.terminate();
		logger.info("Closing database session");
		c.close();
	}
	
	public String getUsername() {
		return this.username;
	}
	
	public DomCongregation getCongregation() {
		return congregation;
	}

	public void setCongregation(DomCongregation congregation) {
		this.congregation = congregation;
	}
	
	public SearchMode getMode() {
		return this.mode;
	}

	public static void setRunMode(String modeStr) {
		// A null string makes the switch throw NullPointerException, and values it does not
		// recognise leave runMode unchanged; "dev" selects DEBUG.
		switch (modeStr) {
		case "prod":
			runMode = RunMode.PROD;
			break;
		case "test":
			runMode = RunMode.TEST;
			break;
		case "dev":
			runMode = RunMode.DEBUG;
			break;
		}	
	}
	
	public static RunMode getRunMode() {
		return runMode;
	}
	
	public void setMode(SearchMode mode) {
		// Skips the assignment when the new mode has the same number; while no mode is set yet,
		// any mode is stored.
		if (getMode() != null && getMode().getMode() == mode.getMode())
			return;
		this.mode = mode;
	}
	
	public List<DomCongregation> getCongs() {
		return this.congs;
	}
	
	public void setCongs(List<DomCongregation> congs) {
		this.congs = congs;
	}
}
