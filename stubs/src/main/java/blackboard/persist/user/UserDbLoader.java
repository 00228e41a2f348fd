/* Stand-in for the host's (Blackboard Learn) user loader, on the users table. */
package blackboard.persist.user;

import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

public class UserDbLoader {
	public static final class Default {
		public static UserDbLoader getInstance() {
			return new UserDbLoader();
		}
	}

	public User loadByUserName(String userName) throws PersistenceException {
		return (User) BbPersistenceManager.loadOne("select * from users where user_name = ?", User::new, userName);
	}

	public User loadById(Id id) throws PersistenceException {
		return (User) BbPersistenceManager.loadOne("select * from users where user_pk = ?", User::new, id);
	}
}
