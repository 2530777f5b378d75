package rice.pastry;

/**
 * What a leaf set or routing table tells its observers: a node was added or removed.
 */
public class NodeSetUpdate {

  public NodeHandle handle;

  public boolean added;

  public NodeSetUpdate(NodeHandle handle, boolean added) {
    this.handle = handle;
    this.added = added;
  }
}
