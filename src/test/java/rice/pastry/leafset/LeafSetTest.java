/*
 * Tests for merging leaf sets, each building node handles with one-number ids on a shared
 * simulated network. Merges with the flag true only record candidates, while merges with it false
 * change the set. Observers hear each addition before the removal it forces. The HDHT protocol
 * drops a broadcast set holding a node named outside the level. Dead nodes are kept out.
 */
package rice.pastry.leafset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.junit.Test;

import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.NodeName;
import rice.pastry.NodeSetUpdate;
import rice.pastry.direct.DirectNodeHandle;
import rice.pastry.direct.TimedTreeMetricNetwork;
import rice.pastry.hdht.HdhtBroadcastLeafSet;
import rice.pastry.hdht.HdhtDirectPastryNode;
import rice.pastry.hdht.HdhtLeafSetProtocol;
import rice.pastry.security.PastrySecurityManager;

/**
 * Merging leaf sets.
 */
public class LeafSetTest {

  /**
   * JUnit makes a new test instance per method, so a node destroyed here only affects handles in
   * that test.
   */
  private TimedTreeMetricNetwork net = new TimedTreeMetricNetwork();

  private PastrySecurityManager security = new PastrySecurityManager();

  private NodeHandle handle(int id) {
    return handle(id, "n" + id);
  }

  private NodeHandle handle(int id, String name) {
    // The name is passed to the handle as given; the node id wraps the single int.
    return new DirectNodeHandle(new HdhtDirectPastryNode(new NodeId(new int[] {id})), new NodeName(name), net);
  }

  private LeafSet setOf(NodeHandle owner, NodeHandle member) {
    LeafSet ls = new LeafSet(owner, 8);
    // Merging a one-node set owned by the member is the helper's way to put exactly that member
    // into the owner's set.
    ls.merge(new LeafSet(member, 8), member, null, security, false, null);
    return ls;
  }

  @Test
  public void testOnlyLeavesTheSetAsItIs() {
    LeafSet ls = new LeafSet(handle(1000), 8);
    LeafSet other = setOf(handle(1010), handle(990));
    HashSet inserted = new HashSet();
    // With the flag true the merge reports a change and fills inserted with both 1010 and 990, yet
    // the set stays empty.
    assertTrue(ls.merge(other, other.get(0), null, security, true, inserted));
    assertEquals(0, ls.size());
    assertEquals(2, inserted.size());
    assertTrue(ls.merge(other, other.get(0), null, security, false, null));
    // A freshly built handle is compared here, so handles must compare equal by content. 1010
    // lands on the positive (clockwise) side and 990 on the negative side.
    assertEquals(handle(1010), ls.get(1));
    assertEquals(handle(990), ls.get(-1));
    // Merging the same nodes again changes nothing, so merge returns false.
    assertFalse(ls.merge(other, other.get(0), null, security, false, null));
  }

  @Test
  public void additionsAreToldBeforeTheRemovalsTheyCause() {
    LeafSet ls = new LeafSet(handle(1000), 2);
    NodeHandle far = handle(1100);
    ls.merge(new LeafSet(far, 2), far, null, security, false, null);
    final Vector told = new Vector();
    ls.addObserver(new Observer() {
      public void update(Observable o, Object arg) {
        told.add(arg);
      }
    });
    // Capacity is 2, so adding 1010 and 990 pushes out far, which is 100 away; the three updates
    // are two additions, then that removal.
    ls.merge(setOf(handle(1010), handle(990)), handle(1010), null, security, false, null);
    assertEquals(3, told.size());
    assertTrue(((NodeSetUpdate) told.get(0)).added);
    assertTrue(((NodeSetUpdate) told.get(1)).added);
    assertFalse(((NodeSetUpdate) told.get(2)).added);
    assertEquals(far, ((NodeSetUpdate) told.get(2)).handle);
  }

  @Test
  public void aReceivedSetWithANodeOutsideTheLevelIsNotMerged() {
    NodeHandle me = handle(1000, "me.x"), owner = handle(1010, "owner.x"), inside = handle(1005, "in.x");
    NodeHandle outside = handle(1020, "outside.y");
    LeafSet received = new LeafSet(owner, 2);
    received.merge(new LeafSet(inside, 2), inside, null, security, false, null);
    received.merge(new LeafSet(outside, 2), outside, null, security, false, null);
    // the node outside level 1 is the outermost clockwise one, and on that side alone
    assertEquals(outside, received.get(received.cwSize()));
    assertEquals(inside, received.get(-received.ccwSize()));
    LeafSet[] mine = {new LeafSet(me, 8), new LeafSet(me, 8)};
    // Only level-1 names end in .x, so outside.y fails that check.
    new HdhtLeafSetProtocol(null, me, security, mine, null).receiveMessage(new HdhtBroadcastLeafSet(owner, received, 2, 1));
    // Even inside, a valid .x node, is missing, so the whole set is rejected, not just the outside
    // node.
    assertEquals(0, mine[1].size());
  }

  @Test
  public void deadNodesAreNotMergedIn() {
    LeafSet ls = new LeafSet(handle(1000), 8);
    NodeHandle dead = handle(1010);
    net.destroyNode(dead);
    // A one-node set owned by a destroyed node adds nothing and returns false.
    assertFalse(ls.merge(new LeafSet(dead, 8), dead, null, security, false, null));
    assertEquals(0, ls.size());
  }
}
