/* Stand-in for the host's (Blackboard Learn) group membership: one row of group_memberships. */
package blackboard.data.course;

import blackboard.persist.Id;

import java.sql.ResultSet;
import java.sql.SQLException;

public class GroupMembership {
	private final Id courseMembershipId, groupId;

	public GroupMembership(ResultSet rs) throws SQLException {
		courseMembershipId = new Id(rs.getInt("membership_pk"));
		groupId = new Id(rs.getInt("group_pk"));
	}

	public Id getCourseMembershipId() { return courseMembershipId; }
	public Id getGroupId() { return groupId; }
}
