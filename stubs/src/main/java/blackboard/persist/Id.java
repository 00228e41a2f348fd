/* Stand-in for the host's (Blackboard Learn) record id: a row's primary key, "_<key>_1" outside. */
package blackboard.persist;

public class Id {
	final int key;

	public Id(int key) {
		this.key = key;
	}

	public String toExternalString() {
		return "_" + key + "_1";
	}
}
