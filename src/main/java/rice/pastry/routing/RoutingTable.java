package rice.pastry.routing;

import java.util.Observable;

import rice.pastry.Id;
import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.NodeSetUpdate;

/**
 * The routing table: row i, column d holds nodes whose ids share the digits above i with the
 * local id and have d at digit i (digits of baseBitLength bits, digit 0 least significant).
 * Observers are told of each node added and removed.
 */
public class RoutingTable extends Observable {

  private NodeHandle myNodeHandle;

  private NodeId myNodeId;

  private RouteSet[][] routingTable;

  public RoutingTable(NodeHandle me) {
    myNodeHandle = me;
    myNodeId = me.getNodeId();
    routingTable = new RouteSet[NodeId.nodeIdBitLength / baseBitLength()][1 << baseBitLength()];
  }

  public static int baseBitLength() {
    return 4;
  }

  public RouteSet getRouteSet(int row, int col) {
    return routingTable[row][col];
  }

  public RouteSet[] getRow(int row) {
    return routingTable[row];
  }

  /**
   * @return the entry for the key's first digit differing from the local id, or null
   */
  public RouteSet getBestEntry(Id key) {
    int row = myNodeId.indexOfMSDD(key, baseBitLength());
    if (row < 0)
      return null;
    return routingTable[row][key.getDigit(row, baseBitLength())];
  }

  /**
   * Puts a live node into its entry; the addition is told before the removal it causes.
   */
  public void put(NodeHandle handle) {
    int row = myNodeId.indexOfMSDD(handle.getNodeId(), baseBitLength());
    if (row < 0 || !handle.isAlive())
      return;
    int col = handle.getNodeId().getDigit(row, baseBitLength());
    if (routingTable[row][col] == null)
      routingTable[row][col] = new RouteSet(myNodeHandle.getNodeName());
    RouteSet rs = routingTable[row][col];
    if (rs.contains(handle))
      return;
    NodeHandle dropped = rs.put(handle);
    if (handle.equals(dropped))
      return;
    tell(handle, true);
    if (dropped != null)
      tell(dropped, false);
  }

  private void tell(NodeHandle handle, boolean added) {
    setChanged();
    notifyObservers(new NodeSetUpdate(handle, added));
  }
}
