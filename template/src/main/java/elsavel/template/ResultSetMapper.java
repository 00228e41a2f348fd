/*
 * Runs SQL text on one shared Statement and copies the JDBC ResultSet into plain Java collections:
 * a list, array or map of row maps, a list of row lists, or a single value, row or column. It can
 * also render an already open ResultSet as an XML string. In every shape, a column whose type name
 * is REFCURSOR holds a nested ResultSet. buildAny maps that cursor according to the CursorAction
 * token passed down the call chain and then closes it. A CLOB column is read through clobString
 * into a String. Because every query method executes on the same stmt field, JDBC closes a
 * ResultSet from one call when the next call runs; each result is fully copied before it is
 * returned.
 */
package elsavel.template;

import elsavel.Util;

import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked"})
public class ResultSetMapper 
{
    // Set once by a constructor and shared by all query methods, so one mapper handles one open
    // query at a time; close() releases it.
    private Statement stmt;

    public ResultSetMapper (Connection conn) throws SQLException
    {
	stmt = conn.createStatement();
    }
    
    public ResultSetMapper(Statement stmt)
    {
        this.stmt = stmt;
    }

    // Closes the Statement the queries run on, the one made from a Connection included.
    public void close () throws SQLException
    {
        stmt.close();
    }

    // The constructor is private, so the four constants below are the only instances, and buildAny
    // tells them apart by identity (==).
    public static final class CursorAction {
	private CursorAction () {}
    }

    public static final CursorAction CURSOR_AS_MAPMAP = new CursorAction();
    public static final CursorAction CURSOR_AS_MAPLIST = new CursorAction();
    public static final CursorAction CURSOR_AS_MAPARRAY = new CursorAction();
    public static final CursorAction CURSOR_AS_LISTLIST = new CursorAction();

    // These are aliases that point at the same instances, so for example CURSOR_AS_LIST_OF_MAPS
    // and CURSOR_AS_MAPLIST choose the same branch.
    public static final CursorAction CURSOR_AS_LIST_OF_MAPS = CURSOR_AS_MAPLIST;
    public static final CursorAction CURSOR_AS_ARRAY_OF_MAPS = CURSOR_AS_MAPARRAY;
    public static final CursorAction CURSOR_AS_MAP_OF_MAPS = CURSOR_AS_MAPMAP;
    public static final CursorAction CURSOR_AS_LIST_OF_LISTS = CURSOR_AS_LISTLIST;

    public List buildMapList (String sql) throws SQLException
    {
        return buildMapList(sql, CURSOR_AS_MAPLIST);
    }

    public List buildMapList (String sql, CursorAction ca) throws SQLException
    {
        return buildMapList(stmt.executeQuery(sql),ca);
    }

    // Each row becomes a HashMap from column label to value. If two columns share a label, the
    // later column overwrites the earlier one. No rows gives an empty list.
    private static List buildMapList (ResultSet rs, CursorAction ca) throws SQLException {
	ResultSetMetaData rsmd = rs.getMetaData();
	
	List records = new ArrayList();
	while (rs.next()) {
	    Map record = new HashMap(rsmd.getColumnCount());
	    records.add(record);
	    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
		String colType = rsmd.getColumnTypeName(i);
		String colName = rsmd.getColumnLabel(i);
		Object value = rs.getObject(i);
		if ("REFCURSOR".equals(colType)) {
		    value = buildAny((ResultSet)value, ca);
                } else if ("CLOB".equals(colType)) {
                    value = clobString((Clob)value);
                }
		record.put(colName, value);
	    }
	}
       
	return records;
    }
    
    public Map [] buildMapArray (String sql) throws SQLException
    {
        return buildMapArray(stmt.executeQuery(sql), CURSOR_AS_MAPARRAY);
    }

    public Map [] buildMapArray (String sql, CursorAction ca) throws SQLException
    {
        return buildMapArray(stmt.executeQuery(sql), ca);
    }
    
    // Builds the list first and then copies it in order, so index i in the array is row i+1 of the
    // cursor.
    private static Map [] buildMapArray (ResultSet rs, CursorAction ca) throws SQLException {
	List ml = buildMapList(rs, ca);
	Map [] mapArray = new Map[ml.size()];
	for (int i = 0; i < ml.size(); i++) {
	    mapArray[i] = (Map) ml.get(i);
	}
	return mapArray;
    }
    
    public Map buildMapMap (String sql) throws SQLException
    {
        // With no token given, nested cursors become Map arrays here, not map lists.
        return buildMapMap(stmt.executeQuery(sql), CURSOR_AS_MAPARRAY);
    }

    public Map buildMapMap (String sql, CursorAction ca) throws SQLException
    {
        return buildMapMap(stmt.executeQuery(sql), ca);
    }
    
    // A row whose first column, read as a string, repeats an earlier key replaces the earlier row.
    // A null first column is stored under the null key.
    private static Map buildMapMap (ResultSet rs, CursorAction ca) throws SQLException {
	ResultSetMetaData rsmd = rs.getMetaData();
	
	Map records = new HashMap();
	while (rs.next()) {
	    Map record = new HashMap(rsmd.getColumnCount());
	    // In a map of maps, the key is always the first column returned.
	    records.put(rs.getString(1), record);
	    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
		String colType = rsmd.getColumnTypeName(i);
		String colName = rsmd.getColumnLabel(i);
		Object value = rs.getObject(i);
		if ("REFCURSOR".equals(colType)) {
		    value = buildAny((ResultSet)value, ca);
		} else if ("CLOB".equals(colType)) {
                    value = clobString((Clob)value);
                }
		record.put(colName, value);
	    }
	}
	return records;
    }
    
    public List buildListList (String sql) throws SQLException
    {
        return buildListList(sql, CURSOR_AS_LISTLIST);
    }
    
    // Values are kept by position only and column labels are dropped, so callers must know the
    // column order of the query.
    public List buildListList (String sql, CursorAction ca) throws SQLException
    {
	ResultSet rs = stmt.executeQuery(sql);
	ResultSetMetaData rsmd = rs.getMetaData();
	
	List records = new ArrayList();
	while (rs.next()) {
	    List record = new ArrayList(rsmd.getColumnCount());
	    records.add(record);
	    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
		String colType = rsmd.getColumnTypeName(i);
		Object value = rs.getObject(i);
		if ("REFCURSOR".equals(colType)) {
		    value = buildAny((ResultSet)value, ca);
		    record.add(value);
		} else if ("CLOB".equals(colType)) {
                    value = clobString((Clob)value);
                    record.add(value);
                } else {
		    record.add(value);
		}
	    }
	}
	
	return records;
    }
    
    public Object buildOneObject (String sql) throws SQLException
    {
        // buildAny returns null for CURSOR_AS_LISTLIST, so with this default a REFCURSOR in the
        // first column comes back as null, although the cursor is still closed.
        return buildOneObject(sql, CURSOR_AS_LISTLIST);
    }

    // Reads only column 1 of the first row; any further rows and columns are ignored. No rows
    // gives null.
    public Object buildOneObject (String sql, CursorAction ca) throws SQLException
    {
	ResultSet rs = stmt.executeQuery(sql);
	ResultSetMetaData rsmd = rs.getMetaData();
	
	Object value = null;
	if (rs.next()) {
	    String colType = rsmd.getColumnTypeName(1);
	    value = rs.getObject(1);
	    if ("REFCURSOR".equals(colType)) {
		value = buildAny((ResultSet)value, ca);
            } else if ("CLOB".equals(colType)) {
                value = clobString((Clob)value);
	    }
	}
	
	return value;
    }
    
    public Map buildOneRow (String sql) throws SQLException
    {
        return buildOneRow(sql, CURSOR_AS_LISTLIST);
    }

    // An empty query gives an empty map, not null; only the first row is copied.
    public Map buildOneRow (String sql, CursorAction ca) throws SQLException
    {
	ResultSet rs = stmt.executeQuery(sql);
	ResultSetMetaData rsmd = rs.getMetaData();
	
	Map record = new HashMap(rsmd.getColumnCount());
	if (rs.next()) {
	    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
		String colType = rsmd.getColumnTypeName(i);
		String colName = rsmd.getColumnLabel(i);
		Object value = rs.getObject(i);
		if ("REFCURSOR".equals(colType)) {
		    value = buildAny((ResultSet)value, ca);
		} else if ("CLOB".equals(colType)) {
                    value = clobString((Clob)value);
                }
		record.put(colName, value);
	    }
	}
	
	return record;
    }
    
    // Works like buildOneRow but returns the values of the first row in column order; no rows
    // gives an empty list.
    public List buildOneRowList (String sql, CursorAction ca) throws SQLException
    {
	ResultSet rs = stmt.executeQuery(sql);
	ResultSetMetaData rsmd = rs.getMetaData();
	
	List record = new ArrayList(rsmd.getColumnCount());
	if (rs.next()) {
	    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
		String colType = rsmd.getColumnTypeName(i);
		Object value = rs.getObject(i);
		if ("REFCURSOR".equals(colType)) {
		    value = buildAny((ResultSet)value, ca);
                    record.add(value);
		} else if ("CLOB".equals(colType)) {
                    value = clobString((Clob)value);
		    record.add(value);
		} else {
		    record.add(value);
		}
	    }
	}
	
	return record;
    }
    
    public List buildOneColumn (String sql) throws SQLException
    {
        return buildOneColumn(sql, CURSOR_AS_LISTLIST);
    }
    
    // Collects column 1 of every row in cursor order; the type of column 1 is looked up again on
    // each row.
    public List buildOneColumn (String sql, CursorAction ca) throws SQLException
    {
	ResultSet rs = stmt.executeQuery(sql);
	ResultSetMetaData rsmd = rs.getMetaData();
	
	List records = new ArrayList();
	while (rs.next()) {
	    String colType = rsmd.getColumnTypeName(1);
	    Object value = rs.getObject(1);
	    if ("REFCURSOR".equals(colType)) {
		value = buildAny((ResultSet)value, ca);
                records.add(value);
	    } else if ("CLOB".equals(colType)) {
                value = clobString((Clob)value);
                records.add(value);
	    } else {
		records.add(value);
	    }
	}
	
	return records;
    }
    
    private static Object buildAny (ResultSet rs, CursorAction ca) throws SQLException
    {
      try {
        // Any token other than the three map shapes, CURSOR_AS_LISTLIST included, falls to the
        // null branch.
        if (ca == CURSOR_AS_MAPLIST) {
            return buildMapList(rs, ca);
	} else if (ca == CURSOR_AS_MAPARRAY) {
	    return buildMapArray(rs, ca);
        } else if (ca == CURSOR_AS_MAPMAP) {
            return buildMapMap(rs, ca);
        } else {
	    return null;
	}
      } finally {
        // The nested cursor is done with here, read above or not, so it is closed.
        if (rs != null) rs.close();
      }
    }
    
    // The caller owns rs and must already have positioned it before the first row. The rows are
    // written inside a single rowset element after a UTF-8 XML declaration.
    public static String buildXMLString (ResultSet rs) throws SQLException
    {
	StringBuffer buffer = new StringBuffer();
	buffer.append("<?xml version='1.0' encoding='UTF-8'?>\n");
	buffer.append("<rowset>");
	buildXMLString(rs, buffer, "", "\n");
	buffer.append("\n</rowset>\n");
	return buffer.toString();
    }
    
    // Recurses once for each nested cursor. Each level adds three spaces of indent, and rows are
    // numbered from 1 again inside each cursor. For example, a nested cursor in column "items"
    // writes its rows as items_row elements with num="1", num="2" and so on.
    private static void buildXMLString (ResultSet rs, StringBuffer buffer, String cursorName, String baseIndent) throws SQLException
    {
	String tabIndent = "   ";
	int rowCount = 1;
	
	ResultSetMetaData rsmd = rs.getMetaData();
	String indent = baseIndent + tabIndent;
	
	// A top-level call passes an empty name, so its rows are plain row elements with no prefix.
	if (cursorName != null && cursorName.length() > 0)
	    cursorName = cursorName + "_";
	
	while (rs.next()) {
	    buffer.append(indent + "<" + cursorName + "row num=\"" + rowCount + "\">");
	    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
		String colType = rsmd.getColumnTypeName(i);
		// The lowercased column label is used as the element name, both to open and to close the
		// element.
		String colName = rsmd.getColumnLabel(i).toLowerCase();
		Object value = rs.getObject(i);
		
		buffer.append(indent + "   <" + colName + ">");
		// A SQL NULL is written as an empty element, such as <name></name>, with no type check
		// done.
		if (value != null) {
		    if ("REFCURSOR".equals(colType)) {
			ResultSet crs = (ResultSet)value;
			buildXMLString(crs, buffer, colName, indent + tabIndent);
			// The nested cursor is closed here after its rows are written, matching what buildAny
			// does for the collection shapes.
			crs.close();
			buffer.append(indent + tabIndent);
                    } else if ("CLOB".equals(colType)) {
                        buffer.append(clobString((Clob)value, true));
		    } else {
			char [] chars = value.toString().toCharArray();
			// Plain values go through their toString form and then Util.HTMLEscape before they are
			// appended.
			buffer.append(Util.HTMLEscape(chars, 0, chars.length));
		    }
		}
		buffer.append("</" + colName + ">");
	    }
	    buffer.append(indent + "</" + cursorName + "row>");
	    rowCount++;
	}
    }

    private static String clobString (Clob clob) throws SQLException {
        return clobString(clob, false);
    }

    // Streams the CLOB 8192 characters at a time until read returns -1, and escapes each chunk
    // separately when escape is true. The try-with-resources closes the Reader, and an IOException
    // is rethrown as an SQLException.
    private static String clobString (Clob clob, boolean escape) throws SQLException {
        if (clob == null) {
            return null;
        }
        StringBuffer clobString = new StringBuffer();
        char [] clobBuffer = new char[8192];
        int s = 0;
        try (Reader r = clob.getCharacterStream()) {
            while ((s = r.read(clobBuffer)) >= 0) {
                if (escape) {
                    clobString.append(Util.HTMLEscape(clobBuffer, 0, s));
                } else {
                    clobString.append(clobBuffer, 0, s);
                }
            }
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
        return clobString.toString();
    }
}
