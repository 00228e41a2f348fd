/*
 * Stand-in for the host's (Blackboard Learn) course membership: one row of course_memberships,
 * with its user when loaded heavy (joined with users).
 */
package blackboard.data.course;

import blackboard.data.user.User;
import blackboard.persist.Id;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CourseMembership {
	public enum Role {
		STUDENT, INSTRUCTOR, TEACHING_ASSISTANT;

		/**
		 * Only three roles exist in this stub; Blackboard Learn's role list also has others, such
		 * as course builder and grader.
		 */
		public static Role fromExternalString(String external) {
			return valueOf(external.substring(external.indexOf(':') + 1));
		}

		public static Role[] getValues() {
			return values();
		}

		public String toExternalString() {
			return Role.class.getName() + ":" + name();
		}

		public String toFieldName() {
			return name();
		}
	}

	private final Id id, userId;
	private final Role role;
	private final User user;

	public CourseMembership(ResultSet rs, boolean heavy) throws SQLException {
		id = new Id(rs.getInt("membership_pk"));
		userId = new Id(rs.getInt("user_pk"));
		role = Role.valueOf(rs.getString("role"));
		user = heavy ? new User(rs) : null;
	}

	public Id getId() { return id; }
	public Id getUserId() { return userId; }
	public Role getRole() { return role; }
	public User getUser() { return user; }
}
