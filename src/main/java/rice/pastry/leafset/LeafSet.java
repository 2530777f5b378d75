package rice.pastry.leafset;

import java.util.Observable;
import java.util.Set;
import java.util.Vector;

import rice.pastry.Id;
import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.NodeSetUpdate;
import rice.pastry.routing.RoutingTable;
import rice.pastry.security.PastrySecurityManager;

/**
 * The nodes nearest to the owner on the id ring: get(1..cwSize()) clockwise, get(-1..-ccwSize())
 * counter-clockwise, nearest first, and get(0) the owner. With few nodes one may stand on both
 * sides. Observers are told of each node added and removed, additions first.
 */
public class LeafSet extends Observable {

  private NodeHandle baseHandle;

  private NodeId baseId;

  private int sideSize;

  private Vector cwSet = new Vector();

  private Vector ccwSet = new Vector();

  /**
   * @param size the number of nodes on both sides together
   */
  public LeafSet(NodeHandle localNode, int size) {
    baseHandle = localNode;
    baseId = localNode.getNodeId();
    sideSize = size / 2;
  }

  public NodeHandle get(int index) {
    if (index == 0)
      return baseHandle;
    Vector side = index > 0 ? cwSet : ccwSet;
    int i = Math.abs(index) - 1;
    return i < side.size() ? (NodeHandle) side.get(i) : null;
  }

  public int cwSize() {
    return cwSet.size();
  }

  public int ccwSize() {
    return ccwSet.size();
  }

  public int size() {
    return cwSize() + ccwSize();
  }

  public int maxSize() {
    return 2 * sideSize;
  }

  public void remove(NodeId nid) {
    Vector before = members();
    for (int i = 0; i < before.size(); i++) {
      NodeHandle h = (NodeHandle) before.get(i);
      if (h.getNodeId().equals(nid)) {
        cwSet.remove(h);
        ccwSet.remove(h);
        tell(h, false);
      }
    }
  }

  /**
   * Merges the nodes of another leaf set, and its sender, into this one: each side keeps the
   * nearest live nodes.
   *
   * @param rt if not null, each node considered is put into it
   * @param testOnly if true, this set is left as it is
   * @param insertedHandles if not null, collects the nodes newly inserted
   * @return whether this set changed (with testOnly, would change)
   */
  public boolean merge(LeafSet other, NodeHandle from, RoutingTable rt, PastrySecurityManager security,
      boolean testOnly, Set insertedHandles) {
    Vector candidates = new Vector();
    for (int i = -other.ccwSize(); i <= other.cwSize(); i++)
      candidates.add(other.get(i));
    candidates.add(from);

    Vector newCw = (Vector) cwSet.clone();
    Vector newCcw = (Vector) ccwSet.clone();
    for (int i = 0; i < candidates.size(); i++) {
      NodeHandle h = (NodeHandle) candidates.get(i);
      if (h == null || h.equals(baseHandle))
        continue;
      h = security.verifyNodeHandle(h);
      if (!h.isAlive())
        continue;
      if (rt != null)
        rt.put(h);
      insert(newCw, h, true);
      insert(newCcw, h, false);
    }

    Vector before = members();
    boolean changed = !newCw.equals(cwSet) || !newCcw.equals(ccwSet);
    if (!testOnly) {
      cwSet = newCw;
      ccwSet = newCcw;
    }
    Vector after = new Vector(newCw);
    for (int i = 0; i < newCcw.size(); i++)
      if (!after.contains(newCcw.get(i)))
        after.add(newCcw.get(i));
    for (int i = 0; i < after.size(); i++) {
      if (!before.contains(after.get(i))) {
        if (insertedHandles != null)
          insertedHandles.add(after.get(i));
        if (!testOnly)
          tell((NodeHandle) after.get(i), true);
      }
    }
    if (!testOnly)
      for (int i = 0; i < before.size(); i++)
        if (!after.contains(before.get(i)))
          tell((NodeHandle) before.get(i), false);
    return changed;
  }

  /**
   * Inserts the handle in order of distance on one side, keeping at most sideSize nodes.
   */
  private void insert(Vector side, NodeHandle h, boolean clockwise) {
    if (side.contains(h))
      return;
    int i = 0;
    while (i < side.size() && distance((NodeHandle) side.get(i), clockwise).compareTo(distance(h, clockwise)) < 0)
      i++;
    side.add(i, h);
    if (side.size() > sideSize)
      side.remove(sideSize);
  }

  private Id.Distance distance(NodeHandle h, boolean clockwise) {
    return clockwise ? baseId.cwDistance(h.getNodeId()) : h.getNodeId().cwDistance(baseId);
  }

  private Vector members() {
    Vector all = new Vector(cwSet);
    for (int i = 0; i < ccwSet.size(); i++)
      if (!all.contains(ccwSet.get(i)))
        all.add(ccwSet.get(i));
    return all;
  }

  private void tell(NodeHandle handle, boolean added) {
    setChanged();
    notifyObservers(new NodeSetUpdate(handle, added));
  }

  public String toString() {
    return "LeafSet(" + ccwSet + " " + baseHandle + " " + cwSet + ")";
  }
}
