/*
 * Stand-in for the registrar's Oracle JDBC driver: takes jdbc:oracle:thin:@host:port:sid to the H2
 * TCP server at host:port, database sid, in Oracle mode, and turns Oracle's "select unique(",
 * which H2 lacks, into "select distinct(".
 */
package oracle.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {
	private static final String PREFIX = "jdbc:oracle:thin:@";

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String[] hostPortSid = url.substring(PREFIX.length()).split(":");
		Connection h2 = new org.h2.Driver().connect("jdbc:h2:tcp://" + hostPortSid[0] + ":" + hostPortSid[1] + "/"
				+ hostPortSid[2] + ";MODE=Oracle", info);
		return (Connection) rewriting(h2, Connection.class);
	}

	// Hands every call on to target, rewriting a leading SQL argument and wrapping the statements it makes.
	private static Object rewriting(Object target, Class<?> type) {
		return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (args != null && args.length > 0 && args[0] instanceof String) {
				args[0] = ((String) args[0]).replaceAll("(?i)select\\s+unique\\s*\\(", "select distinct(");
			}
			try {
				Object result = method.invoke(target, args);
				return result instanceof Statement ? rewriting(result, method.getReturnType()) : result;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
