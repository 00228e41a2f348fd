/* Stand-in for the host's (Blackboard Learn) course membership loader, on course_memberships. */
package blackboard.persist.course;

import blackboard.base.BbList;
import blackboard.data.course.CourseMembership;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.sql.Connection;

public class CourseMembershipDbLoader {
	public static final class Default {
		public static CourseMembershipDbLoader getInstance() {
			return new CourseMembershipDbLoader();
		}
	}

	public BbList loadByCourseId(Id courseId) throws PersistenceException {
		return BbPersistenceManager.load("select * from course_memberships where course_pk = ? order by membership_pk",
				rs -> new CourseMembership(rs, false), courseId);
	}

	public CourseMembership loadByCourseAndUserId(Id courseId, Id userId) throws PersistenceException {
		return (CourseMembership) BbPersistenceManager.loadOne("select * from course_memberships where course_pk = ? and user_pk = ?",
				rs -> new CourseMembership(rs, false), courseId, userId);
	}

	// A heavy load joins each membership with its user; the stand-in opens its own connection.
	public BbList loadByCourseIdAndRole(Id courseId, CourseMembership.Role role, Connection connection, boolean heavy)
			throws PersistenceException {
		return BbPersistenceManager.load("select * from course_memberships m join users u on u.user_pk = m.user_pk"
				+ " where m.course_pk = ? and m.role = ? order by m.membership_pk", rs -> new CourseMembership(rs, heavy), courseId, role.name());
	}
}
