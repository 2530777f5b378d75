/*
 * Builds each node on the simulated network. It draws an id and a name, creates the node with its
 * handle, routing table and one leaf set per name level, and registers the router, join, leaf set
 * and route row receivers by address. It then either queues a join through the bootstrap or marks
 * the node ready. setNodeNameFactory must be called before newNode, or generateNodeName is called
 * on null.
 */
package rice.pastry.hdht;

import rice.pastry.Log;
import rice.pastry.NodeId;
import rice.pastry.NodeName;
import rice.pastry.NodeNameFactory;
import rice.pastry.PastryNode;
import rice.pastry.NodeHandle;
import rice.pastry.direct.DirectNodeHandle;
import rice.pastry.direct.TimedTreeMetricNetwork;
import rice.pastry.join.InitiateJoin;
import rice.pastry.leafset.LeafSet;
import rice.pastry.routing.RouteRowReceiver;
import rice.pastry.routing.RoutingTable;
import rice.pastry.security.PastrySecurityManager;
import rice.pastry.standard.RandomNodeIdFactory;

/**
 * Builds nodes on the simulated network, with their protocols, and starts each one's join.
 */
public class HdhtDirectPastryNodeFactory {

  /** nodes in each leaf set, both sides together */
  private static final int leafSetSize = 8;

  private RandomNodeIdFactory nidFactory;

  private NodeNameFactory nameFactory;

  private TimedTreeMetricNetwork simulator;

  public HdhtDirectPastryNodeFactory(RandomNodeIdFactory nf, TimedTreeMetricNetwork sim) {
    nidFactory = nf;
    simulator = sim;
  }

  public void setNodeNameFactory(NodeNameFactory nnf) {
    nameFactory = nnf;
  }

  /**
   * Makes a node and starts its join through the bootstrap; with none, the node is ready.
   */
  public PastryNode newNode(NodeHandle bootstrap) {
    NodeId nodeId = nidFactory.generateNodeId();
    NodeName name = nameFactory.generateNodeName();
    HdhtDirectPastryNode pn = new HdhtDirectPastryNode(nodeId);
    DirectNodeHandle localhandle = new DirectNodeHandle(pn, name, simulator);
    PastrySecurityManager secureMan = new PastrySecurityManager();
    RoutingTable routeTable = new RoutingTable(localhandle);
    // Names with more levels get more leaf sets; each holds up to leafSetSize / 2 = 4 nodes a
    // side.
    LeafSet[] leafSet = new LeafSet[name.numLevels()];
    for (int i = 0; i < leafSet.length; i++)
      leafSet[i] = new LeafSet(localhandle, leafSetSize);
    // The leaf sets must be set before any application is built, since addLeafSetObserver walks
    // this array.
    pn.setElements(localhandle, routeTable);
    pn.setLeafSets(leafSet);

    HdhtRouter router = new HdhtRouter(localhandle, routeTable, leafSet, secureMan);
    HdhtJoinProtocol jProtocol = new HdhtJoinProtocol(pn, localhandle, secureMan, routeTable, leafSet);
    HdhtLeafSetProtocol lsProtocol = new HdhtLeafSetProtocol(pn, localhandle, secureMan, leafSet, routeTable);
    RouteRowReceiver rowReceiver = new RouteRowReceiver(routeTable);
    // PastryNode.receiveMessage finds receivers by address; a route message with no receiver at
    // its auxiliary address goes to the router entry.
    pn.registerReceiver(router.getAddress(), router);
    pn.registerReceiver(jProtocol.getAddress(), jProtocol);
    pn.registerReceiver(lsProtocol.getAddress(), lsProtocol);
    pn.registerReceiver(rowReceiver.getAddress(), rowReceiver);

    if (Log.ifp(6))
      System.out.println("new node " + localhandle + " joins through " + bootstrap);
    // The InitiateJoin passes through the simulator, so it is only queued here and the join starts
    // when simulate() delivers it. Applications registered after setReady are told at once by
    // registerApp.
    if (bootstrap != null)
      localhandle.receiveMessage(new InitiateJoin(bootstrap));
    else
      pn.setReady();
    return pn;
  }
}
