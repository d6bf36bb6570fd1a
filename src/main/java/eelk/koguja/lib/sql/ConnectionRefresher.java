/*
 * Runs a timer on a daemon thread that checks every IDLE_MILLIS whether queryExecuted was called
 * within that span. If not, it sends SELECT 1 over Session's connection. terminate stops the timer
 * for good.
 */
package eelk.koguja.lib.sql;

import eelk.koguja.lib.Session;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the session's connection alive: when no query has run for IDLE_MILLIS, it runs a cheap
 * one, until terminated.
 */
public class ConnectionRefresher {

	private static final Logger logger = LogManager.getLogger(ConnectionRefresher.class);

	private static final long IDLE_MILLIS = 5 * 60 * 1000L;

	private final Timer timer = new Timer("ConnectionRefresher", true);

	/**
	 * Volatile, because callers write it and the timer thread reads it.
	 */
	private volatile long lastQuery = System.currentTimeMillis();

	public ConnectionRefresher() {
		// First check at 5 minutes. A query at minute 4 gives a 1-minute gap, so nothing runs; at
		// minute 10 the gap is 6, so the refresh runs. Idle time before a refresh can thus near 10
		// minutes.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (System.currentTimeMillis() - lastQuery >= IDLE_MILLIS) {
					refresh();
				}
			}
		}, IDLE_MILLIS, IDLE_MILLIS);
	}

	public void queryExecuted() {
		lastQuery = System.currentTimeMillis();
	}

	public void terminate() {
		// A cancelled Timer cannot schedule again, so a new instance is needed after this.
		timer.cancel();
	}

	private void refresh() {
		Connection c = Session.connection();
		// No connection means nothing to keep alive.
		if (c == null) {
			return;
		}
		try (Statement s = c.createStatement()) {
			s.execute("SELECT 1");
		} catch (SQLException e) {
			// A failed refresh is only logged; the timer keeps running.
			logger.warn("Connection refresh failed", e);
		}
	}
}
