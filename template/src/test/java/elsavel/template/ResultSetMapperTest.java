/*
 * Exercises ResultSetMapper's shapes for query results on an in-memory HSQLDB database that load
 * rebuilds before each test and drop shuts down after it. One test reads plain columns in every
 * shape, including a clob and a null, and checks the empty case and closing. Another wraps a real
 * statement in dynamic proxies so that one column calls itself a REFCURSOR and yields a nested
 * result set, to see how each cursor option nests it. The last compares the XML text written for a
 * whole result set.
 */
package elsavel.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ResultSetMapperTest {
    private Connection conn;

    @Before
    public void load() throws Exception {
	// The in-memory database named mapper lives until shutdown, so every test sees exactly the
	// rows inserted here.
	conn = DriverManager.getConnection("jdbc:hsqldb:mem:mapper", "SA", "");
	Statement stmt = conn.createStatement();
	stmt.execute("create table people (id int, name varchar(20), notes clob)");
	// Ann's notes hold markup, which the XML test expects escaped, and Bo's notes are null, which
	// every shape must carry through as null.
	stmt.execute("insert into people values (1, 'Ann', 'likes <b>'), (2, 'Bo', null)");
	stmt.execute("create table kids (parent int, name varchar(20))");
	// Only person 1 has kids, and they sort as Cy then Di, the order the cursor test expects.
	stmt.execute("insert into kids values (1, 'Cy'), (1, 'Di')");
    }

    @After
    public void drop() throws Exception {
	// Shutting down discards the in-memory tables; if they survived, the next test's create table
	// would fail because the table already exists.
	conn.createStatement().execute("shutdown");
    }

    /**
     * Builds a raw HashMap from alternating keys and values, e.g. row("ID", 1, "NAME", "Ann")
     * gives {ID=1, NAME=Ann}; an odd count of arguments throws ArrayIndexOutOfBoundsException.
     */
    private static Map row(Object... keysAndValues) {
	Map row = new java.util.HashMap();
	for (int i = 0; i < keysAndValues.length; i += 2) {
	    row.put(keysAndValues[i], keysAndValues[i + 1]);
	}
	return row;
    }

    @Test
    public void queriesComeBackInEachShapeWithClobsAsText() throws Exception {
	ResultSetMapper rsm = new ResultSetMapper(conn);
	String sql = "select id, name, notes from people order by id";
	// Keys are upper case because HSQLDB reports unquoted column names in upper case, and the clob
	// notes are expected back as a String, not as a Clob.
	Map ann = row("ID", 1, "NAME", "Ann", "NOTES", "likes <b>");
	Map bo = row("ID", 2, "NAME", "Bo", "NOTES", null);

	assertEquals(Arrays.asList(ann, bo), rsm.buildMapList(sql));
	assertArrayEquals(new Map[] { ann, bo }, rsm.buildMapArray(sql));
	// Each row is expected under its ID value as text, so ID 1 is found under "1" rather than
	// under the Integer 1.
	assertEquals(row("1", ann, "2", bo), rsm.buildMapMap(sql));
	assertEquals(Arrays.asList(Arrays.asList(1, "Ann", "likes <b>"), Arrays.asList(2, "Bo", null)), rsm.buildListList(sql));
	// Only the first column of the first row is expected: with rows ordered by id that is Ann's
	// notes.
	assertEquals("likes <b>", rsm.buildOneObject("select notes from people order by id"));
	assertEquals(ann, rsm.buildOneRow(sql));
	// With CURSOR_AS_LISTLIST the single row comes back as its values in column order rather than
	// as a map.
	assertEquals(Arrays.asList(1, "Ann", "likes <b>"), rsm.buildOneRowList(sql, ResultSetMapper.CURSOR_AS_LISTLIST));
	assertEquals(Arrays.asList("Ann", "Bo"), rsm.buildOneColumn("select name from people order by id"));

	// A query with no rows: one value gives null, one row gives an empty map and one column gives
	// an empty list, not null.
	String none = "select id, name from people where id < 0";
	assertNull(rsm.buildOneObject(none));
	assertEquals(Collections.emptyMap(), rsm.buildOneRow(none));
	assertEquals(Collections.emptyList(), rsm.buildOneColumn(none));

	// The test expects close to close the statement the mapper made from the connection, so a
	// further query must throw SQLException; the empty catch is the passing case.
	rsm.close();
	try {
	    rsm.buildOneColumn(none);
	    fail("the statement made from the connection is still open");
	} catch (SQLException closed) {
	}
    }

    // A statement on conn whose results report the column KIDS as a REFCURSOR of that person's kids.
    private Statement withKidsCursor() throws Exception {
	Statement real = conn.createStatement();
	return proxy(Statement.class, (p, m, a) -> {
	    ResultSet rs = (ResultSet) m.invoke(real, a);
	    ResultSetMetaData md = rs.getMetaData();
	    // The metadata proxy answers getColumnTypeName with REFCURSOR only for the column labelled
	    // KIDS and forwards every other call to the real metadata.
	    ResultSetMetaData cursorMd = proxy(ResultSetMetaData.class, (p2, m2, a2) ->
		m2.getName().equals("getColumnTypeName") && md.getColumnLabel((Integer) a2[0]).equals("KIDS") ? "REFCURSOR" : m2.invoke(md, a2));
	    return proxy(ResultSet.class, (p3, m3, a3) -> {
		if (m3.getName().equals("getMetaData")) {
		    return cursorMd;
		}
		// Only getObject by column index is handled; a call by label would fail the cast to
		// Integer. The nested query uses the current row's ID, so person 1 yields Cy and Di.
		if (m3.getName().equals("getObject") && md.getColumnLabel((Integer) a3[0]).equals("KIDS")) {
		    return conn.createStatement().executeQuery("select name from kids where parent = " + rs.getInt("ID") + " order by name");
		}
		return m3.invoke(rs, a3);
	    });
	});
    }

    /**
     * Builds a proxy of one interface that sends every call to handler, cast to that interface.
     */
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
	return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
    }

    @Test
    public void cursorColumnsNestAsTheCursorActionSays() throws Exception {
	ResultSetMapper rsm = new ResultSetMapper(withKidsCursor());
	// The literal 0 only reserves a KIDS column; the proxy replaces its value with the nested
	// result set.
	String sql = "select id, 0 as kids from people where id = 1";
	List kids = Arrays.asList(row("NAME", "Cy"), row("NAME", "Di"));

	// By default a cursor column in a map list nests as a list of row maps, one per kid.
	assertEquals(Arrays.asList(row("ID", 1, "KIDS", kids)), rsm.buildMapList(sql));
	// In the map of maps the same nested rows are expected as an array instead of a list.
	assertArrayEquals(kids.toArray(), (Object[]) ((Map) rsm.buildMapMap(sql).get("1")).get("KIDS"));
	// CURSOR_AS_MAP_OF_MAPS keys each nested row by its NAME value: Cy maps to {NAME=Cy}, Di to
	// {NAME=Di}.
	assertEquals(row("ID", 1, "KIDS", row("Cy", row("NAME", "Cy"), "Di", row("NAME", "Di"))),
		rsm.buildOneRow(sql, ResultSetMapper.CURSOR_AS_MAP_OF_MAPS));
	// In the list of lists shape the cursor column is expected as null rather than nested.
	assertEquals(Arrays.asList(Arrays.asList(1, null)), rsm.buildListList(sql));
    }

    @Test
    public void buildXMLStringWritesTheRowsAsARowset() throws Exception {
	// Appending ' & Co' puts an ampersand into every name so the test can see it escaped, and Bo's
	// null notes must become an empty element.
	ResultSet rs = conn.createStatement().executeQuery("select id, name || ' & Co' as name, notes from people order by id");
	// Expected layout: lower-case column tags, rows numbered from 1, three-space indentation, and
	// &, < and > escaped in values.
	assertEquals("<?xml version='1.0' encoding='UTF-8'?>\n<rowset>"
		+ "\n   <row num=\"1\">\n      <id>1</id>\n      <name>Ann &amp; Co</name>\n      <notes>likes &lt;b&gt;</notes>\n   </row>"
		+ "\n   <row num=\"2\">\n      <id>2</id>\n      <name>Bo &amp; Co</name>\n      <notes></notes>\n   </row>"
		+ "\n</rowset>\n", ResultSetMapper.buildXMLString(rs));
    }
}
