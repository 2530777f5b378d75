/*
 * Exercises the overlay on SimNet networks: leaf sets after joins, where a routed message is
 * delivered, and repair after a node fails. Leaf sets are checked against a brute-force answer
 * that expectedSide builds from every node's handle. The routing test registers a recording
 * receiver on every node and injects a message at a different node for each target. The failure
 * test destroys a node, makes every node run leaf set maintenance, then checks that every survivor
 * has dropped it and that the aggregate no longer counts it.
 */
package rice.pastry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import org.junit.Test;

import rice.pastry.AML.AML;
import rice.pastry.hdht.HdhtDirectPastryNode;
import rice.pastry.leafset.InitiateLeafSetMaintenance;
import rice.pastry.leafset.LeafSet;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;
import rice.pastry.messaging.MessageReceiver;
import rice.pastry.routing.RouteMessage;
import rice.pastry.security.PermissiveCredentials;

/**
 * Jobs of the overlay: join, route, leaf set maintenance and tree repair after a failure.
 */
public class OverlayJobsTest {

  /**
   * One LeafSet per name level.
   */
  private static LeafSet[] leafSets(SimNet net, int i) {
    return ((HdhtDirectPastryNode) net.node(i)).getLeafSetArr();
  }

  /**
   * @return the handles of one side of the expected leaf set of node i at the level
   */
  private static Vector expectedSide(SimNet net, int i, int level, boolean clockwise) {
    // Keeps the live nodes other than i that share at least level name levels with it, nearest
    // first, by insertion.
    Vector side = new Vector();
    NodeHandle me = net.handle(i);
    for (int j = 0; j < net.nodes.size(); j++) {
      NodeHandle h = net.handle(j);
      if (j == i || me.getNodeName().commonLevels(h.getNodeName()) < level || !h.isAlive())
        continue;
      int k = 0;
      // A new handle goes in before the first entry that is not nearer than it.
      while (k < side.size() && dist(me, (NodeHandle) side.get(k), clockwise).compareTo(dist(me, h, clockwise)) < 0)
        k++;
      side.add(k, h);
    }
    // Only the four nearest are kept, the side size the test expects.
    while (side.size() > 4)
      side.remove(4);
    return side;
  }

  private static Id.Distance dist(NodeHandle me, NodeHandle h, boolean clockwise) {
    // The counter-clockwise distance is the clockwise distance from h back to me.
    return clockwise ? me.getNodeId().cwDistance(h.getNodeId()) : h.getNodeId().cwDistance(me.getNodeId());
  }

  private static void assertLeafSetsExact(SimNet net) {
    for (int i = 0; i < net.nodes.size(); i++) {
      if (!net.handle(i).isAlive())
        continue;
      LeafSet[] ls = leafSets(net, i);
      for (int level = 0; level < ls.length; level++) {
        Vector cw = new Vector(), ccw = new Vector();
        // Entries 1 to cwSize are the clockwise side and −1 to −ccwSize the counter-clockwise
        // side, nearest first, matching expectedSide's order.
        for (int k = 1; k <= ls[level].cwSize(); k++)
          cw.add(ls[level].get(k));
        for (int k = 1; k <= ls[level].ccwSize(); k++)
          ccw.add(ls[level].get(-k));
        assertEquals("cw side of node " + i + " level " + level, expectedSide(net, i, level, true), cw);
        assertEquals("ccw side of node " + i + " level " + level, expectedSide(net, i, level, false), ccw);
      }
    }
  }

  @Test
  public void joinMakesEveryNodeReadyWithExactLeafSets() {
    SimNet net = new SimNet(30, 2, 30);
    for (int i = 0; i < 30; i++)
      assertTrue("node " + i + " ready", net.node(i).isReady());
    assertLeafSetsExact(net);
  }

  /** a message for a receiver registered by the test on every node */
  private static class TestAddress implements Address {
    public boolean equals(Object o) {
      return o instanceof TestAddress;
    }

    /**
     * All instances are equal with one hash, so a receiver registered under one instance gets
     * messages built with another.
     */
    public int hashCode() {
      return 7;
    }
  }

  @Test
  public void routeDeliversAtTheNodeClosestToTheTarget() {
    SimNet net = new SimNet(20, 3, 20);
    final Vector deliveredAt = new Vector();
    for (int i = 0; i < 20; i++) {
      final NodeHandle h = net.handle(i);
      net.node(i).registerReceiver(new TestAddress(), new MessageReceiver() {
        public void receiveMessage(Message msg) {
          // Records the node that delivered, one entry per delivery.
          deliveredAt.add(h);
        }
      });
    }
    // A fixed seed gives the same ten targets every run.
    Random rng = new Random(3);
    for (int t = 0; t < 10; t++) {
      byte[] b = new byte[20];
      rng.nextBytes(b);
      Id target = new Id(b);
      // closest as the router measures it: the longest shared prefix, then the ring distance
      NodeHandle closest = net.handle(0);
      for (int i = 1; i < 20; i++) {
        // A smaller index of the most significant differing bit means a longer shared prefix; ring
        // distance breaks ties.
        NodeId id = net.handle(i).getNodeId(), best = closest.getNodeId();
        if (id.indexOfMSDB(target) < best.indexOfMSDB(target) || (id.indexOfMSDB(target) == best.indexOfMSDB(target)
            && id.distance(target).compareTo(best.distance(target)) < 0))
          closest = net.handle(i);
      }
      Message inner = new Message(new TestAddress()) {
      };
      // Injected at node t, so each target starts from a different node.
      net.handle(t).receiveMessage(new RouteMessage(target, inner, new PermissiveCredentials(), null));
      net.run();
      // Exactly one delivery per routed message.
      assertEquals(t + 1, deliveredAt.size());
      assertEquals(closest, deliveredAt.lastElement());
    }
  }

  @Test
  public void failedNodeIsDroppedEverywhereAndTheSumRecomputed() {
    SimNet net = new SimNet(12, 2, 12);
    net.install();
    for (int i = 0; i < 12; i++)
      net.update(i, 1);
    net.probe(0, 160, false);
    assertEquals(new Integer(12), net.rootValue());

    NodeHandle dead = net.handle(5);
    // Every node, the dead one included, then gets a maintenance request.
    net.sim.destroyNode(dead);
    for (int i = 0; i < 12; i++)
      net.handle(i).receiveMessage(new InitiateLeafSetMaintenance());
    net.run();

    for (int i = 0; i < 12; i++) {
      if (i == 5)
        continue;
      LeafSet[] ls = leafSets(net, i);
      for (int level = 0; level < ls.length; level++)
        for (int k = -ls[level].ccwSize(); k <= ls[level].cwSize(); k++)
          assertFalse(dead.equals(ls[level].get(k)));
      AML aml = net.aml(i);
      assertFalse("parent map of " + i, aml.parentMap.containsValue(dead));
      for (Enumeration e = aml.childMap.keys(); e.hasMoreElements();)
        assertFalse("child map of " + i, aml.childMap.get(e.nextElement()).containsKey(dead));
    }
    assertLeafSetsExact(net);
    net.probe(0, 160, false);
    // No new update is sent; the sum drops from 12 to 11 through the repair alone.
    assertEquals(new Integer(11), net.rootValue());
  }
}
