/* Stand-in for the host's (Blackboard Learn) user: one row of the users table. */
package blackboard.data.user;

import blackboard.persist.Id;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Only these fields are read; Blackboard Learn's user carries more, such as an email address.
 */
public class User {
	private final Id id;
	private final String userName, batchUid, givenName, middleName, familyName, studentId;

	public User(ResultSet rs) throws SQLException {
		id = new Id(rs.getInt("user_pk"));
		userName = rs.getString("user_name");
		batchUid = rs.getString("batch_uid");
		givenName = rs.getString("given_name");
		middleName = rs.getString("middle_name");
		familyName = rs.getString("family_name");
		studentId = rs.getString("student_id");
	}

	public Id getId() { return id; }
	public String getUserName() { return userName; }
	public String getBatchUid() { return batchUid; }
	public String getGivenName() { return givenName; }
	public String getMiddleName() { return middleName; }
	public String getFamilyName() { return familyName; }
	public String getStudentId() { return studentId; }
}
