package rice.pastry.hdht;

import java.io.Serializable;
import java.util.Date;

import rice.pastry.NodeHandle;
import rice.pastry.leafset.LeafSetProtocolAddress;
import rice.pastry.messaging.Message;
import rice.pastry.security.Credentials;

/**
 * Requests the leaf set of one level from the receiving node. The node
 * receiving this message is supposed to return an HdhtBroadcastLeafSet
 * message containing its leafset of that level to the sender.
 */

public class HdhtRequestLeafSet extends Message implements Serializable {
  /**
   * The reply goes to this handle. toString dereferences it, so it must not be null there.
   */
  private NodeHandle handle;
  private int theLevel;

  /**
   * Constructor.
   *
   * @param handle the handle which to receive the leafset of this node.
   * @param level the requested leaf set level.
   */
  public HdhtRequestLeafSet(NodeHandle handle, int level) {
    // Every constructor addresses the leaf set protocol and marks the message as priority. The
    // level must be below the receiver's number of levels, which the receiver asserts.
    super(new LeafSetProtocolAddress());
    this.handle = handle;
    this.theLevel=level;
    setPriority(true);
  }

  public HdhtRequestLeafSet(Credentials c, NodeHandle handle, int level) {
    super(new LeafSetProtocolAddress(), c);
    this.handle = handle;
    this.theLevel=level;
    setPriority(true);
  }

  public HdhtRequestLeafSet(Date expiration, NodeHandle handle, int level) {
    super(new LeafSetProtocolAddress(), expiration);
    this.handle = handle;
    this.theLevel=level;
    setPriority(true);
  }

  public HdhtRequestLeafSet(Credentials c,
                            Date expiration,
                            NodeHandle handle, int level)
  {
    super(new LeafSetProtocolAddress(), c, expiration);
    this.handle = handle;
    this.theLevel=level;
    setPriority(true);
  }

  /**
   * Returns the node handle to receive the leafset.
   *
   * @return the node handle of the node which requested the leaf set.
   */
  public NodeHandle returnHandle() {
    return handle;
  }

  public int level() {
    return theLevel;
  }

  public String toString() {
    return "HdhtRequestLeafSet(by "+handle.getNodeId() + "(l="+theLevel+"))";
  }
}
