package rice.pastry;

import java.util.Hashtable;
import java.util.Observer;
import java.util.Vector;

import rice.pastry.client.CommonAPIAppl;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;
import rice.pastry.messaging.MessageReceiver;
import rice.pastry.routing.RouteMessage;
import rice.pastry.routing.RouterAddress;
import rice.pastry.routing.RoutingTable;

/**
 * A node of the overlay: hands each arriving message to the receiver registered at its
 * destination address, and tells its applications when it is ready.
 */
public abstract class PastryNode implements MessageReceiver {

  private NodeId myNodeId;

  private NodeHandle localhandle;

  private RoutingTable routeTable;

  private boolean ready = false;

  private Hashtable receivers = new Hashtable();

  private Vector apps = new Vector();

  public PastryNode(NodeId id) {
    myNodeId = id;
  }

  public void setElements(NodeHandle lh, RoutingTable rt) {
    localhandle = lh;
    routeTable = rt;
  }

  public NodeId getNodeId() {
    return myNodeId;
  }

  public NodeHandle getLocalHandle() {
    return localhandle;
  }

  public RoutingTable getRoutingTable() {
    return routeTable;
  }

  public boolean isReady() {
    return ready;
  }

  public void setReady() {
    ready = true;
    for (int i = 0; i < apps.size(); i++)
      ((CommonAPIAppl) apps.get(i)).notifyReady();
  }

  /**
   * Adds an observer to the leaf set of every level.
   */
  public abstract void addLeafSetObserver(Observer o);

  public void registerReceiver(Address addr, MessageReceiver receiver) {
    receivers.put(addr, receiver);
  }

  /**
   * Registers an application at its address; it is told when the node is ready.
   */
  public void registerApp(CommonAPIAppl app) {
    registerReceiver(app.getAddress(), app);
    apps.add(app);
    if (ready)
      app.notifyReady();
  }

  /**
   * A route message with a next hop goes to the receiver at its auxiliary address, if there is
   * one; otherwise, and with no next hop, to the router.
   */
  public void receiveMessage(Message msg) {
    MessageReceiver receiver = null;
    if (msg instanceof RouteMessage) {
      RouteMessage rm = (RouteMessage) msg;
      if (rm.nextHop != null && rm.getAuxAddress() != null)
        receiver = (MessageReceiver) receivers.get(rm.getAuxAddress());
      if (receiver == null)
        receiver = (MessageReceiver) receivers.get(new RouterAddress());
    } else {
      receiver = (MessageReceiver) receivers.get(msg.getDestination());
    }
    Assert.myAssert(receiver != null, "no receiver for " + msg + " at " + localhandle);
    receiver.receiveMessage(msg);
  }

  public String toString() {
    return "PastryNode" + localhandle;
  }
}
