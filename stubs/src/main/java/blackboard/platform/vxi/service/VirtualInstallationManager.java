/* Stand-in for the host's (Blackboard Learn) virtual installation manager: every host name is the one host. */
package blackboard.platform.vxi.service;

import blackboard.platform.vxi.data.VirtualHost;

public class VirtualInstallationManager {
	public VirtualHost getVirtualHost(String hostname) {
		return new VirtualHost();
	}
}
