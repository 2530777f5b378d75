package rice.pastry.direct;

import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.NodeName;
import rice.pastry.PastryNode;
import rice.pastry.messaging.Message;

/**
 * The one handle of a node on the simulated network; messages sent through it go through the
 * network.
 */
public class DirectNodeHandle extends NodeHandle {

  private PastryNode remoteNode;

  private NodeName name;

  private TimedTreeMetricNetwork simulator;

  public DirectNodeHandle(PastryNode node, NodeName name, TimedTreeMetricNetwork sim) {
    remoteNode = node;
    this.name = name;
    simulator = sim;
  }

  public PastryNode getPastryNode() {
    return remoteNode;
  }

  public NodeId getNodeId() {
    return remoteNode.getNodeId();
  }

  public NodeName getNodeName() {
    return name;
  }

  public void receiveMessage(Message msg) {
    simulator.deliverMessage(msg, this);
  }

  protected boolean checkLiveness() {
    return simulator.isAlive(this);
  }
}
