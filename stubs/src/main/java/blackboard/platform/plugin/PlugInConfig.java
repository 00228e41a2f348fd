/*
 * Stand-in for the host's (Blackboard Learn) plug-in config: the folder <bb.plugins.dir>/<vendorId>/<handle>,
 * where the setting bb.plugins.dir names the plug-ins' config root.
 */
package blackboard.platform.plugin;

import java.io.File;

public class PlugInConfig {
	private final File configDirectory;

	public PlugInConfig(String vendorId, String handle) throws PlugInException {
		configDirectory = new File(new File(System.getProperty("bb.plugins.dir", "plugins"), vendorId), handle);
		if (!configDirectory.isDirectory()) {
			throw new PlugInException("No plug-in folder " + configDirectory);
		}
	}

	public File getConfigDirectory() {
		return configDirectory;
	}
}
