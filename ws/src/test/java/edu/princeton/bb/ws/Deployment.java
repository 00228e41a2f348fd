/*
 * Prepares, once per test JVM when the class is first used, everything the deployed services
 * reach, then lets tests rewrite the plug-in settings and invoke operations in process. The static
 * initializer sets the system properties PlugInConfig and BbPersistenceManager read, fills both
 * databases from schema and data scripts, starts the LDAP listener and builds the Axis server, in
 * that order. Nothing started here is stopped, so the databases, directory and server stay up
 * until the JVM exits and their state is shared by every test.
 */
package edu.princeton.bb.ws;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.local.LocalTransport;
import org.h2.tools.RunScript;
import org.h2.tools.Server;

/**
 * The services as deployed by the project's server-config.wsdd, called in process through Axis,
 * on the stand-ins: the host's data in H2, the registrar's H2 server at psInfo's port, and an
 * in-memory LDAP directory at the port that LdapConfig names.
 */
class Deployment {
	/**
	 * Folder that settings writes config.properties into; PlugInConfig finds it through the
	 * bb.plugins.dir property set below.
	 */
	static final Path plugins;
	/**
	 * One Axis server, built from the project's deployment descriptor, serves every call.
	 */
	static final AxisServer axis;

	static {
		try {
			Path work = Files.createTempDirectory("bb-ws");
			plugins = work.resolve("plugins");
			// Must be set before any service builds a PlugInConfig, since that reads the property
			// when constructed.
			System.setProperty("bb.plugins.dir", plugins.toString());
			// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after load closes its
			// connection; without it the loaded data would vanish at once.
			System.setProperty("bb.db.url", "jdbc:h2:mem:bb;DB_CLOSE_DELAY=-1");
			load(DriverManager.getConnection(System.getProperty("bb.db.url")), "bb");
			// The TCP server listens on psInfo's port so the services reach it through the
			// registrar settings; -ifNotExists lets the connection below create the database under
			// the work folder.
			Server.createTcpServer("-tcpPort", psInfo.port, "-ifNotExists", "-baseDir", work.toString()).start();
			load(DriverManager.getConnection("jdbc:h2:tcp://localhost:" + psInfo.port + "/" + psInfo.dbname + ";MODE=Oracle",
					psInfo.username, psInfo.password), "registrar");

			InMemoryDirectoryServerConfig directory = new InMemoryDirectoryServerConfig("dc=example,dc=edu");
			// Fixed port 10389, which the LDAP settings resource must name for binds to reach this
			// directory.
			directory.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 10389));
			InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(directory);
			// Relative paths resolve against the working directory, so the tests must run from the
			// ws module folder; load's ../stubs path depends on this too.
			ldap.importFromLDIF(true, "src/test/resources/people.ldif");
			ldap.startListening();

			axis = new AxisServer(new FileProvider("src/main/webapp/WEB-INF/server-config.wsdd"));
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Runs the schema script from the stubs resources and then the data script from the test
	 * resources, both chosen by name, and closes the connection afterwards.
	 */
	private static void load(Connection conn, String name) throws Exception {
		try (conn; FileReader schema = new FileReader("../stubs/src/main/resources/" + name + "-schema.sql");
				FileReader data = new FileReader("src/test/resources/" + name + "-data.sql")) {
			RunScript.execute(conn, schema);
			RunScript.execute(conn, data);
		}
	}

	// Writes the shipped config.properties into the plug-in folder, with the given key, value pairs
	// set (a null value removes the key).
	static void settings(String... keysAndValues) throws Exception {
		// Always starts from the shipped file, so settings() with no arguments restores the
		// shipped values; an odd count of arguments throws ArrayIndexOutOfBoundsException.
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(Paths.get("plugins/pu-etc/bb-ws/config.properties"))) {
			props.load(in);
		}
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] == null) {
				props.remove(keysAndValues[i]);
			} else {
				props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
			}
		}
		// Creates the folder on first use and leaves it as is later; the stored file replaces the
		// one from the previous call.
		Path dir = Files.createDirectories(plugins.resolve("pu-etc/bb-ws"));
		try (OutputStream out = Files.newOutputStream(dir.resolve("config.properties"))) {
			props.store(out, null);
		}
	}

	static Object[] call(String service, String method, Object... args) throws Exception {
		// A local transport passes the request straight to the in-process Axis server, with no
		// HTTP.
		LocalTransport transport = new LocalTransport(axis);
		transport.setRemoteService(service);
		Call call = (Call) new Service().createCall();
		call.setTransport(transport);
		// The operation is named with the service name as its namespace.
		call.setOperationName(new QName(service, method));
		Object answer = call.invoke(args);
		// A single answer is wrapped so tests can always compare arrays, e.g. getKey's "pu_key"
		// becomes {"pu_key"} and checkKey's true becomes {true}.
		return answer instanceof Object[] ? (Object[]) answer : new Object[] { answer };
	}
}
