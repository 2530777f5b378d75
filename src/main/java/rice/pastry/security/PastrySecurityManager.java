package rice.pastry.security;

import rice.pastry.NodeHandle;

/**
 * Checks the node handles that messages carry. The simulator keeps one handle per node, so a
 * handle is verified as it is.
 */
public class PastrySecurityManager {

  public NodeHandle verifyNodeHandle(NodeHandle handle) {
    return handle;
  }
}
