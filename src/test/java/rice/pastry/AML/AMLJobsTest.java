/*
 * Runs the aggregation layer's jobs end to end on SimNet networks. Each test builds a network,
 * installs the "nfile" sum function from node 0, sends updates and probes, then reads the answers
 * that SimNet's callback collects. SimNet drains the simulator after every step, so each assertion
 * sees a settled network. The lease test sets the static AML.DYNAMIC_UPDOWN flag and clears it in
 * a finally block, because the flag is shared by all tests in the run.
 */
package rice.pastry.AML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Vector;

import org.junit.Test;

import rice.pastry.NodeId;
import rice.pastry.SimNet;
import rice.pastry.standard.RandomNodeIdFactory;

/**
 * Jobs of the aggregation layer: install, update, probe, continuous probe and leases.
 */
public class AMLJobsTest {

  @Test
  public void installReachesEveryNode() {
    // Twelve names with branching 2, one node per name.
    SimNet net = new SimNet(12, 2, 12);
    net.install();
    for (int i = 0; i < 12; i++)
      assertNotNull("node " + i, net.aml(i).aft.getAggrFunc(new Attribute("nfile", "nfile")));
  }

  @Test
  public void updatesAreSummedAtTheRoot() {
    SimNet net = new SimNet(20, 3, 20);
    net.install();
    // Only even nodes 0, 2, …, 18 report 1, so ten updates and a root sum of 10.
    for (int i = 0; i < 20; i += 2)
      net.update(i, 1);
    // A probe at level 160 goes to the root; rootValue reads the last entry of the last answer.
    net.probe(7, 160, false);
    assertEquals(new Integer(10), net.rootValue());
  }

  @Test
  public void probeAnswersFromTheProberUpToItsLevel() {
    SimNet net = new SimNet(12, 2, 12);
    net.install();
    for (int i = 0; i < 12; i++)
      net.update(i, 1);
    // Level 8 stops the answer below the root: it starts with the prober's own entry and holds no
    // entry with a prefix length above 8.
    net.probe(3, 8, false);
    assertEquals(1, net.answers.size());
    Vector answer = (Vector) net.answers.get(0);
    assertEquals(net.handle(3).getNodeName().toString(), ((AncestorMIBEntry) answer.get(0)).name);
    for (int i = 0; i < answer.size(); i++)
      assertTrue(((AncestorMIBEntry) answer.get(i)).prefixLength <= 8);
  }

  @Test
  public void probeAtTheLongestPrefixIsAnswered() {
    // the node's id differs from the attribute's in the last digit alone
    SimNet net = new SimNet(1, 2, 1, new RandomNodeIdFactory() {
      public NodeId generateNodeId() {
        // Flipping bit 0 of word 0, the least significant word, makes the ids differ in digit 0
        // alone, whatever the digit width.
        int[] digits = AML.getId(new Attribute("nfile", "nfile")).copy();
        digits[0] ^= 1;
        return new NodeId(digits);
      }
    });
    // With one node, that node is the whole tree, so a single answer carries its own value, 1.
    net.install(0, 0);
    net.update(0, 1);
    net.probe(0, 160, false);
    assertEquals(1, net.answers.size());
    assertEquals(new Integer(1), net.rootValue());
  }

  @Test
  public void continuousProbeAnswersAgainOnLaterUpdates() {
    SimNet net = new SimNet(12, 2, 12);
    net.install();
    net.update(0, 1);
    net.probe(0, 160, true);
    // Answers counted after the continuous probe; the later update must add more without a new
    // probe.
    int before = net.answers.size();
    assertEquals(new Integer(1), net.rootValue());
    net.update(9, 1);
    assertTrue(net.answers.size() > before);
    // The root's sum now covers nodes 0 and 9.
    assertEquals(new Integer(2), net.rootValue());
  }

  @Test
  public void leasesAreGrantedAndProbesStillAnswer() {
    // Static flag, shared with every other test; the finally block sets it back.
    AML.DYNAMIC_UPDOWN = true;
    try {
      SimNet net = new SimNet(12, 2, 12);
      net.install(8, 4);
      for (int i = 0; i < 12; i++)
        net.update(i, 1);
      // Two probes from node 0 at level 8 give one answer each.
      net.probe(0, 8, false);
      net.probe(0, 8, false);
      assertEquals(2, net.answers.size());
      boolean leased = false;
      for (int i = 0; i < 12; i++)
        for (Enumeration e = net.aml(i).lmodMap.keys(); e.hasMoreElements();) {
          LeaserModule lm = (LeaserModule) e.nextElement();
          for (Enumeration d = lm.dataMap.elements(); d.hasMoreElements();) {
            LeaserModule.LeaseData ld = (LeaserModule.LeaseData) d.nextElement();
            // Any LeaseData on any node with leaseTo or leaseFrom at zero or above makes the test
            // pass.
            leased |= ld.leaseTo >= 0 || ld.leaseFrom >= 0;
          }
        }
      assertTrue(leased);
    } finally {
      AML.DYNAMIC_UPDOWN = false;
    }
  }
}
