package rice.pastry.routing;

import rice.pastry.NodeHandle;
import rice.pastry.messaging.Message;

/**
 * Carries a row of a routing table; its receiver puts the row's nodes and the sender into its
 * own table.
 */
public class BroadcastRouteRow extends Message {

  private NodeHandle fromNode;

  private RouteSet[] row;

  public BroadcastRouteRow(NodeHandle from, RouteSet[] r) {
    super(new RouteRowReceiver.RouteRowAddress());
    fromNode = from;
    row = r;
  }

  public NodeHandle from() {
    return fromNode;
  }

  public RouteSet[] getRow() {
    return row;
  }

  public String toString() {
    return "BroadcastRouteRow(from " + fromNode + ")";
  }
}
