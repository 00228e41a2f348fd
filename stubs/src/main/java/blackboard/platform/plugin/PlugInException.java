/* Stand-in for the host's (Blackboard Learn) plug-in failure. */
package blackboard.platform.plugin;

public class PlugInException extends Exception {
	public PlugInException(String message) {
		super(message);
	}
}
