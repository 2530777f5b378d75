package rice.pastry.join;

import rice.pastry.NodeHandle;
import rice.pastry.messaging.Message;

/**
 * Tells the join protocol of a new node to join through the given bootstrap node.
 */
public class InitiateJoin extends Message {

  private NodeHandle handle;

  public InitiateJoin(NodeHandle bootstrap) {
    super(new JoinAddress());
    handle = bootstrap;
  }

  public NodeHandle getHandle() {
    return handle;
  }
}
