/*
 * Checks the building blocks of the aggregation jobs one rule at a time, mostly on single objects
 * rather than a running network. It covers prefix lengths and cleared digits, the two-key table
 * and the attribute database, how AncestorMIB.addEntries merges entries and whether it reports a
 * change, and which ProbeAction a node picks. The last test needs a real tree, so it installs on a
 * 12-node SimNet and finds a root and a non-root node by asking each node for its parent.
 */
package rice.pastry.AML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Vector;

import org.junit.Test;

import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.SimNet;

/**
 * The rules the aggregation jobs rest on: prefixes, the two-key table, databases, ancestor
 * entries and the choice of action for a probe.
 */
public class AMLRulesTest {

  @Test
  public void prefixForDiffDigit() {
    // Built only for its side effects; the object is not kept.
    new SimNet(1, 2, 1);
    NodeId id = new NodeId(new int[] {0x87654321, 0, 0, 0, 0x12345678});
    Prefix p0 = Prefix.getPrefixForIdWithDiffDigit(id, 0);
    // Digit 0 of 0x87654321 is 1; the prefix clears it to 0x87654320 and keeps 39 of the 40
    // four-bit digits.
    assertEquals(39, p0.getLength());
    assertEquals(new NodeId(new int[] {0x87654320, 0, 0, 0, 0x12345678}), p0.getId());
    // Digit 1 yields the very same prefix as digit 0.
    assertEquals(p0, Prefix.getPrefixForIdWithDiffDigit(id, 1));
    Prefix p5 = Prefix.getPrefixForIdWithDiffDigit(id, 5);
    // Digit 5 clears digits 0 to 4, turning 0x87654321 into 0x87600000, and leaves 40 − 5 = 35
    // digits.
    assertEquals(35, p5.getLength());
    assertEquals(new NodeId(new int[] {0x87600000, 0, 0, 0, 0x12345678}), p5.getId());
    Prefix top = Prefix.getPrefixForIdWithDiffDigit(id, AML.maxDiffDigit);
    // At maxDiffDigit the prefix has length zero and equals a default-constructed NodeId.
    assertEquals(0, top.getLength());
    assertEquals(new NodeId(), top.getId());
  }

  @Test
  public void deletingTheLastSecondKeyDropsTheFirst() {
    HashHashTable hht = new HashHashTable();
    hht.insertEntry("k", "a");
    hht.insertEntry("k", "b");
    // Deleting one of two second keys keeps the first key with one entry left.
    assertTrue(hht.deleteEntry("k", "a"));
    assertEquals(1, hht.get("k").size());
    assertTrue(hht.deleteEntry("k", "b"));
    // Removing the last second key also removes the first key, so get returns null and a repeat
    // delete reports false.
    assertNull(hht.get("k"));
    assertFalse(hht.keys().hasMoreElements());
    assertFalse(hht.deleteEntry("k", "b"));
  }

  @Test
  public void applyUpdateReplacesAndNullDeletes() {
    Database db = new Database();
    Attribute attr = new Attribute("t", "n");
    // True on a first insert, false when an existing value is replaced.
    assertTrue(db.applyUpdate(attr, new Integer(1)));
    assertFalse(db.applyUpdate(attr, new Integer(2)));
    assertEquals(new Integer(2), db.get(attr));
    // A null value deletes the attribute, leaving the backing map empty.
    db.applyUpdate(attr, null);
    assertNull(db.get(attr));
    assertTrue(db.database.isEmpty());
  }

  @Test
  public void addEntriesPutsTheAddedOnTop() {
    SimNet net = new SimNet(1, 2, 1);
    AncestorMIB amib = new AncestorMIB(net.aml(0));
    Prefix p = new Prefix(new NodeId(), 0);
    AncestorMIBEntry a = new AncestorMIBEntry(0, "n0", "n1", "a");
    AncestorMIBEntry b = new AncestorMIBEntry(1, "n1", "n2", "b");
    AncestorMIBEntry c = new AncestorMIBEntry(2, "n2", "c");
    AncestorMIBEntry x = new AncestorMIBEntry(0, "n0", "n3", "x");
    Vector curr = new Vector();
    curr.add(a);
    curr.add(b);
    curr.add(c);
    Vector added = new Vector();
    added.add(x);
    added.add(new AncestorMIBEntry(1, "n1", "n2", "b2"));
    // The added x and b2 take the places of a and b, c stays third, and the call reports a change.
    assertTrue(amib.addEntries(p, curr, added));
    assertEquals(3, curr.size());
    assertEquals(x, curr.get(0));
    assertEquals("b2", ((AncestorMIBEntry) curr.get(1)).value);
    assertEquals(c, curr.get(2));
    // An empty list clears curr and reports a change; clearing an already empty curr reports none.
    assertTrue(amib.addEntries(p, curr, new Vector()));
    assertEquals(0, curr.size());
    assertFalse(amib.addEntries(p, curr, new Vector()));
    HashSet set = new HashSet();
    set.add(a);
    // Equality goes by field values, so a fresh copy is found in a HashSet.
    assertTrue(set.contains(new AncestorMIBEntry(0, "n0", "n1", "a")));
  }

  @Test
  public void actionForProbeSendsUpAnswersLocallyOrSendsDown() {
    SimNet net = new SimNet(12, 2, 12);
    net.install();
    Attribute attr = new Attribute("nfile", "nfile");
    NodeId aid = AML.getId(attr);
    int root = -1, inner = -1;
    for (int i = 0; i < 12; i++) {
      AML aml = net.aml(i);
      Prefix p = Prefix.getPrefixForId(aid, aml.lnh);
      // A node with no parent for the attribute's prefix is the root; the first node with a parent
      // is the inner one.
      if (aml.getParent(p) == null)
        root = i;
      else if (inner < 0)
        inner = i;
    }
    AML rootAml = net.aml(root);
    Prefix rootPrefix = Prefix.getPrefixForId(aid, rootAml.lnh);
    AML innerAml = net.aml(inner);
    Prefix innerPrefix = Prefix.getPrefixForId(aid, innerAml.lnh);

    // Only the last two int arguments vary: the inner node with 160, 0 sends up, the root with 0,
    // 0 answers locally, and the root with 0, 160 sends down.
    assertEquals(ProbeAction.SENDUP, innerAml.probeTable.actionForProbe(innerPrefix, attr, 160, 160, 0).type);
    assertEquals(ProbeAction.LOCALOP, rootAml.probeTable.actionForProbe(rootPrefix, attr, 160, 0, 0).type);
    ProbeAction down = rootAml.probeTable.actionForProbe(rootPrefix, attr, 160, 0, 160);
    assertEquals(ProbeAction.SENDDOWN, down.type);
    assertTrue(down.children.containsKey(rootAml.lnh));
    NodeHandle someChild = (NodeHandle) down.children.keys().nextElement();
    // Each child chosen for sending down is the root itself or a node in its child map for that
    // prefix.
    assertTrue(someChild.equals(rootAml.lnh) || rootAml.childMap.get(rootPrefix).containsKey(someChild));
  }
}
