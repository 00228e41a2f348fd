/* Stand-in for the host's (Blackboard Learn) service lookup failure. */
package blackboard.platform;

public class BbServiceException extends Exception {
	public BbServiceException(Throwable cause) {
		super(cause);
	}
}
