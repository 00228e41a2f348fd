/* Stand-in for the host's (Blackboard Learn) "no such record" failure. */
package blackboard.persist;

public class KeyNotFoundException extends PersistenceException {
	public KeyNotFoundException(String message) {
		super(message);
	}
}
