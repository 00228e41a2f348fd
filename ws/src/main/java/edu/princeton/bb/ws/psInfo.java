package edu.princeton.bb.ws;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * The registrar's database (hostname, port, dbname, username, password), the drop folder for the
 * group export (dmsdrop, a prefix of the file name) and the mail host (smpthost), from
 * psInfo.properties beside this class.
 */
public class psInfo {
	public static String hostname, port, dbname, username, password, dmsdrop, smpthost;

	static {
		Properties props = new Properties();
		try (InputStream in = psInfo.class.getResourceAsStream("psInfo.properties")) {
			props.load(in);
			for (Field field : psInfo.class.getFields()) {
				field.set(null, props.getProperty(field.getName()));
			}
		} catch (IOException | IllegalAccessException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
}
