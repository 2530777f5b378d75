package rice.pastry.client;

import java.util.Observable;
import java.util.Observer;

import rice.pastry.Id;
import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.NodeSetUpdate;
import rice.pastry.PastryNode;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;
import rice.pastry.messaging.MessageReceiver;
import rice.pastry.routing.RoutingTable;
import rice.pastry.security.Credentials;

/**
 * An application on a node: it gets the messages that arrive at its address, and is told of
 * every change to the node's leaf sets and routing table and when the node is ready.
 */
public abstract class CommonAPIAppl implements MessageReceiver {

  protected PastryNode thePastryNode;

  public CommonAPIAppl(PastryNode pn) {
    thePastryNode = pn;
    pn.addLeafSetObserver(new Observer() {
      public void update(Observable o, Object arg) {
        NodeSetUpdate nsu = (NodeSetUpdate) arg;
        CommonAPIAppl.this.update(nsu.handle, nsu.added);
      }
    });
    pn.getRoutingTable().addObserver(new Observer() {
      public void update(Observable o, Object arg) {
        NodeSetUpdate nsu = (NodeSetUpdate) arg;
        routeSetChange(nsu.handle, nsu.added);
      }
    });
    pn.registerApp(this);
  }

  public abstract Address getAddress();

  public abstract Credentials getCredentials();

  /**
   * Called for each message that arrives at this application's address.
   */
  public abstract void deliver(Id key, Message msg);

  /**
   * Called when a node is added to or removed from a leaf set.
   */
  public abstract void update(NodeHandle handle, boolean joined);

  /**
   * Called when a node is added to or removed from the routing table.
   */
  public abstract void routeSetChange(NodeHandle handle, boolean added);

  /**
   * Called when the node has joined.
   */
  public abstract void notifyReady();

  public void receiveMessage(Message msg) {
    deliver(getNodeId(), msg);
  }

  public NodeHandle getNodeHandle() {
    return thePastryNode.getLocalHandle();
  }

  public NodeId getNodeId() {
    return thePastryNode.getNodeId();
  }

  public RoutingTable getRoutingTable() {
    return thePastryNode.getRoutingTable();
  }
}
