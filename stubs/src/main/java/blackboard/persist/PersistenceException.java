/* Stand-in for the host's (Blackboard Learn) database failure. */
package blackboard.persist;

public class PersistenceException extends Exception {
	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(Throwable cause) {
		super(cause);
	}
}
