/*
 * Stand-in for the campus LDAP helper library: a simple bind through JNDI against the directory
 * that the named settings (a properties resource) give, with a user name made into a DN by bindDn.
 */
package edu.princeton.almagest;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

public class LDAPLookup {
	private static Properties settings;

	public static void configure(String name) throws IOException {
		Properties loaded = new Properties();
		try (InputStream in = LDAPLookup.class.getResourceAsStream("/" + name.replace('.', '/') + ".properties")) {
			if (in == null) {
				throw new IOException("No LDAP settings " + name);
			}
			loaded.load(in);
		}
		settings = loaded;
	}

	// True when the directory accepts the bind, false when it refuses the credentials.
	public static boolean test(String username, String password) throws NamingException {
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, settings.getProperty("url"));
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, MessageFormat.format(settings.getProperty("bindDn"), username));
		env.put(Context.SECURITY_CREDENTIALS, password);
		try {
			new InitialDirContext(env).close();
			return true;
		} catch (AuthenticationException e) {
			return false;
		}
	}
}
