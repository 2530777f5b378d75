package rice.pastry.routing;

import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;
import rice.pastry.messaging.MessageReceiver;

/**
 * Puts the nodes of each routing table row that arrives, and its sender, into the local table.
 */
public class RouteRowReceiver implements MessageReceiver {

  private RoutingTable routeTable;

  public RouteRowReceiver(RoutingTable rt) {
    routeTable = rt;
  }

  public Address getAddress() {
    return new RouteRowAddress();
  }

  public void receiveMessage(Message msg) {
    BroadcastRouteRow brr = (BroadcastRouteRow) msg;
    routeTable.put(brr.from());
    RouteSet[] row = brr.getRow();
    for (int i = 0; i < row.length; i++) {
      if (row[i] != null)
        for (int j = 0; j < row[i].size(); j++)
          routeTable.put(row[i].get(j));
    }
  }

  /**
   * The address of the row receiver; all instances are equal.
   */
  public static class RouteRowAddress implements Address {

    public int hashCode() {
      return 0x3c71a94e;
    }

    public boolean equals(Object obj) {
      return (obj instanceof RouteRowAddress);
    }
  }
}
