/* Stand-in for the host's (Blackboard Learn) course: one row of the courses table. */
package blackboard.data.course;

import blackboard.persist.Id;

import java.sql.ResultSet;
import java.sql.SQLException;

public class Course {
	private final Id id;
	private final String batchUid, title, description;

	public Course(ResultSet rs) throws SQLException {
		id = new Id(rs.getInt("course_pk"));
		batchUid = rs.getString("batch_uid");
		title = rs.getString("title");
		description = rs.getString("description");
	}

	public Id getId() { return id; }
	public String getBatchUid() { return batchUid; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }
}
