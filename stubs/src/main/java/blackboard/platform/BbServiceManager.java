/* Stand-in for the host's (Blackboard Learn) service registry: each service is a plain new object. */
package blackboard.platform;

import blackboard.platform.persistence.PersistenceService;

public class BbServiceManager {
	public static PersistenceService getPersistenceService() {
		return new PersistenceService();
	}

	public static Object lookupService(Class<?> service) throws BbServiceException {
		try {
			return service.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new BbServiceException(e);
		}
	}
}
