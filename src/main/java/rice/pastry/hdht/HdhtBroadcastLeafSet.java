package rice.pastry.hdht;

import rice.pastry.NodeHandle;
import rice.pastry.leafset.LeafSet;
import rice.pastry.leafset.LeafSetProtocolAddress;
import rice.pastry.messaging.Message;

/**
 * Carries a node's leaf set of one level. The types: 0 answers a request, 1 comes from the join,
 * 2 is a broadcast, 3 tells the receiver of nodes its set lacks.
 */
public class HdhtBroadcastLeafSet extends Message {

  private NodeHandle fromNode;

  private LeafSet theLeafSet;

  private int theType;

  private int theLevel;

  public HdhtBroadcastLeafSet(NodeHandle from, LeafSet leafSet, int type, int level) {
    super(new LeafSetProtocolAddress());
    fromNode = from;
    theLeafSet = leafSet;
    theType = type;
    theLevel = level;
  }

  public NodeHandle from() {
    return fromNode;
  }

  public LeafSet leafSet() {
    return theLeafSet;
  }

  public int type() {
    return theType;
  }

  public int level() {
    return theLevel;
  }

  public String toString() {
    return "HdhtBroadcastLeafSet(from " + fromNode + ", type " + theType + ", level " + theLevel + ")";
  }
}
