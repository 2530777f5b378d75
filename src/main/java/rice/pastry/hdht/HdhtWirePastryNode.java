package rice.pastry.hdht;

import rice.pastry.NodeId;
import rice.pastry.PastryNode;
import rice.pastry.leafset.LeafSet;

/**
 * A node on a real network. This project runs its nodes on the simulator only, so this class
 * declares no more than what DHTAMLInterface asks of such a node: its leaf sets.
 */
public abstract class HdhtWirePastryNode extends PastryNode {

  public HdhtWirePastryNode(NodeId id) {
    super(id);
  }

  public abstract LeafSet[] getLeafSetArr();
}
