/* Stand-in for the host's (Blackboard Learn) context manager: the stand-in has one host and one database, so there is no context to bind. */
package blackboard.platform.context;

import blackboard.platform.vxi.data.VirtualHost;

public class ContextManager {
	public void setContext(VirtualHost host) {
	}

	public void releaseContext() {
	}
}
