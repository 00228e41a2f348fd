/* Stand-in for the host's (Blackboard Learn) course loader, on the courses table. */
package blackboard.persist.course;

import blackboard.base.BbList;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

public class CourseDbLoader {
	public static final class Default {
		public static CourseDbLoader getInstance() {
			return new CourseDbLoader();
		}
	}

	public Course loadByBatchUid(String batchUid) throws PersistenceException {
		return (Course) BbPersistenceManager.loadOne("select * from courses where batch_uid = ?", Course::new, batchUid);
	}

	public BbList loadByUserIdAndCourseMembershipRole(Id userId, CourseMembership.Role role) throws PersistenceException {
		return BbPersistenceManager.load("select c.* from courses c join course_memberships m on m.course_pk = c.course_pk"
				+ " where m.user_pk = ? and m.role = ? order by c.batch_uid", Course::new, userId, role.name());
	}
}
