/*
 * Stand-in for the host's (Blackboard Learn) persistence manager: hands out the loaders and runs
 * their SQL on the H2 database that the setting bb.db.url names (schema: bb-schema.sql).
 */
package blackboard.persist;

import blackboard.base.BbList;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.GroupMembershipDbLoader;
import blackboard.persist.user.UserDbLoader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class BbPersistenceManager {
	public interface Row {
		Object read(ResultSet rs) throws SQLException;
	}

	public Object getLoader(String name) throws PersistenceException {
		switch (name) {
		case "CourseDbLoader": return new CourseDbLoader();
		case "CourseMembershipDbLoader": return new CourseMembershipDbLoader();
		case "UserDbLoader": return new UserDbLoader();
		case "GroupMembershipDbLoader": return new GroupMembershipDbLoader();
		default: throw new PersistenceException("No loader " + name);
		}
	}

	/**
	 * Opens a fresh connection for each query and closes it afterwards, where Blackboard Learn
	 * works through its own managed database connections.
	 */
	public static BbList load(String sql, Row row, Object... values) throws PersistenceException {
		try (Connection conn = DriverManager.getConnection(System.getProperty("bb.db.url", "jdbc:h2:tcp://localhost:9092/bb;USER=sa"));
				PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i] instanceof Id ? ((Id) values[i]).key : values[i]);
			}
			BbList list = new BbList();
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(row.read(rs));
			}
			return list;
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	public static Object loadOne(String sql, Row row, Object... values) throws PersistenceException {
		BbList list = load(sql, row, values);
		if (list.isEmpty()) {
			throw new KeyNotFoundException("No record for " + java.util.Arrays.toString(values));
		}
		return list.get(0);
	}
}
