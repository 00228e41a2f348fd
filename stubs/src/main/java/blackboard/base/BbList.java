/* Stand-in for the host's (Blackboard Learn) list type: a plain list of loaded records. */
package blackboard.base;

import java.util.ArrayList;

public class BbList extends ArrayList<Object> {
}
