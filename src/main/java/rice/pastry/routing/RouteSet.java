package rice.pastry.routing;

import java.io.Serializable;
import java.util.Vector;

import rice.pastry.NodeHandle;
import rice.pastry.NodeName;

/**
 * The handles of one routing table entry, nearest to the owner first by the distance between
 * their names.
 */
public class RouteSet implements Serializable {

  public static final int maxEntries = 3;

  private NodeName ownerName;

  private Vector nodes = new Vector();

  public RouteSet(NodeName ownerName) {
    this.ownerName = ownerName;
  }

  private int proximity(NodeHandle h) {
    NodeName n = h.getNodeName();
    return ownerName.numLevels() + n.numLevels() - 2 * ownerName.commonLevels(n);
  }

  /**
   * Inserts the handle in order of proximity; a full set drops a dead handle, else its farthest.
   *
   * @return the handle dropped, or null
   */
  NodeHandle put(NodeHandle handle) {
    int i = 0;
    while (i < nodes.size() && proximity((NodeHandle) nodes.get(i)) <= proximity(handle))
      i++;
    nodes.add(i, handle);
    if (nodes.size() <= maxEntries)
      return null;
    for (i = 0; i < nodes.size(); i++)
      if (!((NodeHandle) nodes.get(i)).isAlive())
        return (NodeHandle) nodes.remove(i);
    return (NodeHandle) nodes.remove(nodes.size() - 1);
  }

  public boolean contains(NodeHandle handle) {
    return nodes.contains(handle);
  }

  public int size() {
    return nodes.size();
  }

  public NodeHandle get(int i) {
    return (NodeHandle) nodes.get(i);
  }

  /**
   * @return the nearest live handle, or null if there is none
   */
  public NodeHandle closestNode() {
    for (int i = 0; i < nodes.size(); i++)
      if (((NodeHandle) nodes.get(i)).isAlive())
        return (NodeHandle) nodes.get(i);
    return null;
  }
}
