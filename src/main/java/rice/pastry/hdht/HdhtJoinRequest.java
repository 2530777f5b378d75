package rice.pastry.hdht;

import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.join.JoinAddress;
import rice.pastry.leafset.LeafSet;
import rice.pastry.messaging.Message;
import rice.pastry.routing.RouteSet;
import rice.pastry.routing.RoutingTable;

/**
 * A join request, routed toward the joiner's id. Each hop pushes routing table rows, which fill
 * downward from numRows, and its leaf sets of the levels it shares with the joiner; the node
 * where the route ends accepts it and sends it back to the joiner.
 */
public class HdhtJoinRequest extends Message {

  private NodeHandle handle;

  private NodeHandle joinHandle = null;

  private RouteSet[][] rows;

  private int lastRow;

  private LeafSet[] leafSets;

  public HdhtJoinRequest(NodeHandle joiner) {
    super(new JoinAddress());
    handle = joiner;
    rows = new RouteSet[NodeId.nodeIdBitLength / RoutingTable.baseBitLength()][];
    lastRow = rows.length;
    leafSets = new LeafSet[joiner.getNodeName().numLevels()];
  }

  /**
   * @return the joiner's handle
   */
  public NodeHandle getHandle() {
    return handle;
  }

  /**
   * @return the handle of the node that accepted the join
   */
  public NodeHandle getJoinHandle() {
    return joinHandle;
  }

  public boolean accepted() {
    return joinHandle != null;
  }

  public void acceptJoin(NodeHandle nh) {
    joinHandle = nh;
  }

  public void pushRow(RouteSet[] row) {
    rows[--lastRow] = row;
  }

  public int lastRow() {
    return lastRow;
  }

  public int numRows() {
    return rows.length;
  }

  public RouteSet[] getRow(int i) {
    return rows[i];
  }

  public void pushLeafSet(LeafSet ls, int level) {
    leafSets[level] = ls;
  }

  /**
   * @return the leaf set gathered for each name level of the joiner, null where none was
   */
  public LeafSet[] getLeafSet() {
    return leafSets;
  }

  public String toString() {
    return "HdhtJoinRequest(" + handle + ", accepted by " + joinHandle + ")";
  }
}
