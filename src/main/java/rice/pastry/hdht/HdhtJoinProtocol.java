/*
 * Runs the join handshake for a node that belongs to several levels, each with its own leaf set.
 * InitiateJoin wraps a fresh HdhtJoinRequest in a RouteMessage aimed at the local id and hands it
 * to the bootstrap node. Each node on the route adds routing rows and leaf sets to the request and
 * forwards it. The node that receives the bare request accepts it and returns it to the request's
 * handle. That node then installs the collected rows, broadcasts them to the nodes they name, and
 * delivers one type-1 leaf set message per level to itself.
 */
package rice.pastry.hdht;

import rice.pastry.Log;
import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.PastryNode;
import rice.pastry.join.InitiateJoin;
import rice.pastry.join.JoinAddress;
import rice.pastry.leafset.LeafSet;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;
import rice.pastry.messaging.MessageReceiver;
import rice.pastry.routing.BroadcastRouteRow;
import rice.pastry.routing.RouteMessage;
import rice.pastry.routing.RouteSet;
import rice.pastry.routing.RoutingTable;
import rice.pastry.security.PastrySecurityManager;
import rice.pastry.security.PermissiveCredentials;

public class HdhtJoinProtocol implements MessageReceiver {

  private PastryNode localNode;

  private NodeHandle localHandle;

  private PastrySecurityManager security;

  private RoutingTable routeTable;

  /**
   * One leaf set per level, indexed by level; the leaf sets pushed into a request are taken from
   * here.
   */
  private LeafSet[] leafSet;

  private Address address;

  public HdhtJoinProtocol(PastryNode tn,
                          NodeHandle lh,
                          PastrySecurityManager sm,
                          RoutingTable r,
                          LeafSet[] l)
  {
    localNode = tn;
    localHandle = lh;
    security = sm;
    address = new JoinAddress();
    routeTable = r;
    leafSet = l;
  }

  public Address getAddress() {
    return address;
  }

  public void receiveMessage(Message msg) {

    if (msg instanceof HdhtJoinRequest) {

      if (Log.ifp(6))
        System.out.println("Received join request " + msg);

      HdhtJoinRequest jr = (HdhtJoinRequest) msg;

      NodeHandle lastHandle = jr.getHandle();
      NodeHandle lastHandleVerified =
        security.verifyNodeHandle(lastHandle);

      if (Log.ifp(6)) {
        System.out.println("liveness of nh " + lastHandleVerified.isAlive());
      }

      if (lastHandleVerified.isAlive()) {
        if (Log.ifp(6)) {
          System.out.println("nh is alive " + lastHandleVerified + " jr accepted is " + jr.accepted());
        }
      }

      // the first time we recieve the join request (from the joiner)
      if (!jr.accepted()) {
        // Accepting records this node in the request, so when the request comes back it takes the
        // else branch with this node as its join handle.
        jr.acceptJoin(localHandle);
        lastHandleVerified.receiveMessage(jr);
      } else {
        // this is the second time we recieve the join request
        NodeHandle joinHandle = jr.getJoinHandle();
        NodeHandle verifiedJoinHandle =
          security.verifyNodeHandle(joinHandle);

        // If the accepting node has our own id and we are not yet ready, the join stops here:
        // nothing is installed and no leaf set messages are sent.
        if (verifiedJoinHandle.getNodeId().equals(localHandle.getNodeId()) && !(localNode.isReady())) {
          System.out.println("NodeId collision, unable to join: "+localHandle.getNodeId());
        } else if (verifiedJoinHandle.isAlive()) {

          // joinHandle is verified
          routeTable.put(verifiedJoinHandle);

          broadcastRows(jr);

          // hand the collected leaf sets of every level to the local node
          LeafSet[] ls = jr.getLeafSet();
          // Each level yields one type-1 broadcast to the local node; with three levels that is
          // three messages, which the leaf set protocol counts before it marks the node ready.
          for (int i = 0; i < ls.length; i++) {
            HdhtBroadcastLeafSet blsm =
              new HdhtBroadcastLeafSet(verifiedJoinHandle, ls[i], 1, i);
            localHandle.receiveMessage(blsm);
          }
        }
      }
    } else if (msg instanceof RouteMessage) {
      RouteMessage rm = (RouteMessage) msg;
      HdhtJoinRequest jr = (HdhtJoinRequest) rm.unwrap();
      NodeId localNodeId = localHandle.getNodeId();
      NodeHandle handle = jr.getHandle();
      NodeId handleId = handle.getNodeId();

      NodeHandle handleVerified = security.verifyNodeHandle(handle);

      // indexOfMSDD gives the first base-2^b digit where the two ids differ. For example, with
      // indexOfMSDD 2 and lastRow 5, the loop below pushes rows 4, 3 and 2. With 0 it pushes none,
      // because the guard requires a value above zero.
      int indexOfMSDD = localNodeId.indexOfMSDD(handleId, RoutingTable.baseBitLength());
      int maxRow = jr.lastRow();

      // don't do these if we are the same id
      if (!localNodeId.equals(handleId)) {
        // add the routing table rows
        for (int i = maxRow -1; ((indexOfMSDD > 0) && (i >= indexOfMSDD)); i--) {
          RouteSet[] row = routeTable.getRow(i);
          jr.pushRow(row);
        }

        // The bound is inclusive: sharing one common level pushes the leaf sets of levels 0 and 1.
        for (int i = 0; i <= localHandle.getNodeName().commonLevels(handleVerified.getNodeName()); i++) {
          jr.pushLeafSet(leafSet[i], i);
        }

        // Forwarding happens only when the ids differ, so a request that reaches a node with the
        // joiner's own id is not routed on.
        rm.routeMessage(localNodeId);
      }

    } else if (msg instanceof InitiateJoin) {
      InitiateJoin ij = (InitiateJoin) msg;
      NodeHandle bootstrap = ij.getHandle();
      NodeHandle verifiedBootstrap =
        security.verifyNodeHandle(bootstrap);

      if (verifiedBootstrap.isAlive()) {
        HdhtJoinRequest jr = new HdhtJoinRequest(localHandle);
        RouteMessage rm = new RouteMessage(localHandle.getNodeId(),
                                           jr,
                                           new PermissiveCredentials(),
                                           address);
        // The message is sent only if the bootstrap answers as alive; otherwise the join request
        // is dropped without a retry.
        verifiedBootstrap.receiveMessage(rm);
      }
    }
  }

  /**
   * Reads rows from lastRow up to numRows and skips null rows. It first applies each row to the
   * local node, then sends the same row to every node the row names.
   */
  public void broadcastRows(HdhtJoinRequest jr) {
    // distribute total exchange of rows using broadcast
    int max = jr.numRows();

    // deliver the received rows to this node
    for (int i = jr.lastRow(); i < max; i++) {
      RouteSet[] row = jr.getRow(i);
      
      if (row != null) {
        BroadcastRouteRow brr = new BroadcastRouteRow(localHandle, row);
        localHandle.receiveMessage(brr);
      }
    }

    // send each received row to every node it contains
    for (int i = jr.lastRow(); i < max; i++) {
      RouteSet[] row = jr.getRow(i);
      if (row == null)
        continue;
      BroadcastRouteRow brr = new BroadcastRouteRow(localHandle, row);
      
      for (int j = 0; j < row.length; j++) {
        RouteSet rs = row[j];
        if (rs != null) {
          // Only the closest node of each set receives the row, and only after the security
          // manager has verified its handle.
          NodeHandle handle = rs.closestNode();
          
          if (handle != null)
            handle = security.verifyNodeHandle(handle);
          
          if (handle != null)
            handle.receiveMessage(brr);
        }
      }
    }
  }
}
