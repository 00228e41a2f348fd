/* Stand-in for the host's (Blackboard Learn) start-up failure. */
package blackboard.base;

public class InitializationException extends Exception {
}
