/* Stand-in for the host's (Blackboard Learn) persistence service. */
package blackboard.platform.persistence;

import blackboard.persist.BbPersistenceManager;

public class PersistenceService {
	public BbPersistenceManager getDbPersistenceManager() {
		return new BbPersistenceManager();
	}
}
