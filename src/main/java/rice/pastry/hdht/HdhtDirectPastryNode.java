package rice.pastry.hdht;

import java.util.Observer;

import rice.pastry.NodeId;
import rice.pastry.PastryNode;
import rice.pastry.leafset.LeafSet;

/**
 * A node on the simulated network, with one leaf set per level of its name.
 */
public class HdhtDirectPastryNode extends PastryNode {

  private LeafSet[] leafSets;

  public HdhtDirectPastryNode(NodeId id) {
    super(id);
  }

  public void setLeafSets(LeafSet[] ls) {
    leafSets = ls;
  }

  public LeafSet[] getLeafSetArr() {
    return leafSets;
  }

  public void addLeafSetObserver(Observer o) {
    for (int i = 0; i < leafSets.length; i++)
      leafSets[i].addObserver(o);
  }
}
