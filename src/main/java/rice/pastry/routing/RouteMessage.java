package rice.pastry.routing;

import rice.pastry.Id;
import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;
import rice.pastry.security.Credentials;

/**
 * Carries a message toward the node whose id is closest to the target. The router sets nextHop;
 * routeMessage then sends the message on, or delivers the inner message at the last hop.
 */
public class RouteMessage extends Message {

  public NodeHandle nextHop = null;

  private Id target;

  private Message internalMsg;

  private Address auxAddress;

  private NodeHandle prevNode = null;

  /**
   * @param aux the receiver that sees the message at each hop, once its next hop is chosen
   */
  public RouteMessage(Id target, Message msg, Credentials cred, Address aux) {
    super(new RouterAddress(), cred);
    this.target = target;
    internalMsg = msg;
    auxAddress = aux;
  }

  public Id getTarget() {
    return target;
  }

  public Address getAuxAddress() {
    return auxAddress;
  }

  public NodeHandle getPrevNode() {
    return prevNode;
  }

  public void setPrevNode(NodeHandle n) {
    prevNode = n;
  }

  public Message unwrap() {
    return internalMsg;
  }

  /**
   * Sends the message to its next hop, or delivers the inner message when the next hop is the
   * local node.
   *
   * @return false if no next hop is set
   */
  public boolean routeMessage(NodeId localId) {
    if (nextHop == null)
      return false;
    NodeHandle handle = nextHop;
    nextHop = null;
    if (handle.getNodeId().equals(localId))
      handle.receiveMessage(internalMsg);
    else
      handle.receiveMessage(this);
    return true;
  }

  public String toString() {
    return "RouteMessage(" + target + ", " + internalMsg + ")";
  }
}
