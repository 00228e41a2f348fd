/* Stand-in for the host's (Blackboard Learn) virtual host. */
package blackboard.platform.vxi.data;

public class VirtualHost {
}
