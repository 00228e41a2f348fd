/* Stand-in for the host's (Blackboard Learn) group membership loader, on group_memberships. */
package blackboard.persist.course;

import blackboard.base.BbList;
import blackboard.data.course.GroupMembership;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

public class GroupMembershipDbLoader {
	public static final class Default {
		public static GroupMembershipDbLoader getInstance() {
			return new GroupMembershipDbLoader();
		}
	}

	public BbList loadByCourseId(Id courseId) throws PersistenceException {
		return BbPersistenceManager.load("select g.* from group_memberships g join course_memberships m on m.membership_pk = g.membership_pk"
				+ " where m.course_pk = ?", GroupMembership::new, courseId);
	}
}
