package rice.pastry.hdht;

import rice.pastry.Assert;
import rice.pastry.Id;
import rice.pastry.Log;
import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.NodeName;
import rice.pastry.leafset.LeafSet;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;
import rice.pastry.messaging.MessageReceiver;
import rice.pastry.routing.BroadcastRouteRow;
import rice.pastry.routing.RouteMessage;
import rice.pastry.routing.RouteSet;
import rice.pastry.routing.RouterAddress;
import rice.pastry.routing.RoutingTable;
import rice.pastry.security.PastrySecurityManager;

/**
 * A simple module which directs Routemessages toward their destination.
 */

public class HdhtRouter implements MessageReceiver {

  private NodeId localId;

  private NodeHandle localHandle;

  private RoutingTable routeTable;

  private LeafSet[] leafSet;

  private PastrySecurityManager security;

  private Address routeAddress;

  /**
   * Constructor.
   * 
   * @param lhandle node handle of this node.
   * @param ltable the local route table.
   * @param lset the local leaf sets, one per level.
   * @param sm the security manager.
   */
  public HdhtRouter(NodeHandle lhandle, RoutingTable ltable,
      LeafSet[] lset, PastrySecurityManager sm) {
    localHandle = lhandle;
    localId = localHandle.getNodeId();
    routeTable = ltable;
    leafSet = lset;
    security = sm;

    routeAddress = new RouterAddress();
  }

  /**
   * Returns the address.
   * 
   * @return the address
   */
  public Address getAddress() {
    return routeAddress;
  }

  /**
   * Called to deliver a message to this node. The message must be a
   * RouteMessage.
   * 
   * @param msg The message to receiver.
   */
  public void receiveMessage(Message msg) {
    if (msg instanceof RouteMessage) {
      RouteMessage rm = (RouteMessage) msg;

      if (Log.ifp(10))
        System.out.println(localHandle.getNodeId() + " received " + rm);
      // Only a message that routeMessage did not forward is routed here.
      if (!rm.routeMessage(localHandle.getNodeId()))
        receiveRouteMessage(rm);
    } else {
      throw new Error("message " + msg + " bounced at HdhtRouter");
    }
  }

  /**
   * Chooses the next hop for a route message and hands the message to the
   * local node for forwarding.
   * @param msg The message to receiver.
   */
  public void receiveRouteMessage(RouteMessage msg) {
    // A null target, or a target equal to our own id, is delivered locally without consulting any
    // table.
    Id target = msg.getTarget();
    NodeHandle nextHop = null;

    // test if we should deliver directly
    if ((target == null) || target.equals(localHandle.getNodeId())) {
      // deliver the message
      msg.nextHop = localHandle;
      msg.setPrevNode(localHandle);
      localHandle.receiveMessage(msg);
      return;
    }

    int baseBitLength = RoutingTable.baseBitLength();

    // find digit position to start resolving
    int resumeRow = localId.indexOfMSDD(target, baseBitLength);
    // resumeRow is the first differing digit in base 2^b, and resumeRowBit the first differing
    // bit. A lower index means a longer prefix shared with the target, so a candidate must not
    // have a higher bit index than the best so far.
    int resumeRowBit = localId.indexOfMSDD(target, 1);

    NodeName localName = localHandle.getNodeName();

    // Levels are searched from the deepest level of this node's name down to 0. At each pass a
    // candidate must share exactly that many levels with this node.
    if (resumeRow >= 0) {
      // start at the deepest level of this node and back up one level at a time
      int sharedParticipationLevel = localName.numLevels() - 1;

	  boolean done = false;
	  while (!done) {
		int numColumns = 1 << baseBitLength; 

		Id.Distance smallestDist = localId.distance(target);
		int bestSharedPrefix = resumeRowBit;
		
		// first try the best entry of the routing table, then the whole row
		RouteSet bestEntry = routeTable.getBestEntry(target);
		
		// The best routing table entry is taken without a liveness check, but only when it shares
		// exactly the current level. Otherwise the whole resumeRow is scanned for live entries at
		// that level.
		if ((bestEntry == null) ||
			((nextHop = bestEntry.closestNode()) == null) || 
			(localName.commonLevels(nextHop.getNodeName()) != sharedParticipationLevel))
		  {
			nextHop = null;

			for(int j=0; j<numColumns;j++) {
			  RouteSet rs = routeTable.getRouteSet(resumeRow, j);
          
			  if (rs != null) {
				NodeHandle nh = rs.closestNode();
				int remoteSharedPrefix;
          
				if ((nh != null) && 
					((remoteSharedPrefix = nh.getNodeId().indexOfMSDD(target, 1)) <= bestSharedPrefix)
					&& (localName.commonLevels(nh.getNodeName()) == sharedParticipationLevel)
					&& nh.isAlive()) 
				  {
					Id.Distance remoteDistance = nh.getNodeId().distance(target);
					    
					// A candidate wins with a longer shared prefix, or with an equal prefix and a
					// smaller distance to the target.
					if ((remoteSharedPrefix < bestSharedPrefix) || (smallestDist.compareTo(remoteDistance) > 0)) {
					  bestSharedPrefix = remoteSharedPrefix;
					  smallestDist = remoteDistance;
					  nextHop = nh;
					}
				  }	           
			  }
			}
		  }

		if (nextHop == null) 
		  {
			// fall back to the leaf set of the current level
			Assert.myAssert(leafSet.length > sharedParticipationLevel);
			int cwSize = leafSet[sharedParticipationLevel].cwSize();
			
			for (int i=-leafSet[sharedParticipationLevel].ccwSize(); i<=cwSize; i++) {
			  if (i != 0) {
				NodeHandle nh = leafSet[sharedParticipationLevel].get(i);
				int remoteSharedPrefix;
          
				if ((nh != null) && 
					((remoteSharedPrefix = nh.getNodeId().indexOfMSDD(target, 1)) <= bestSharedPrefix)) 
				  {
					Id.Distance remoteDistance = nh.getNodeId().distance(target);
            
					if ((remoteSharedPrefix < bestSharedPrefix) || 
						 (smallestDist.compareTo(remoteDistance) > 0)) 
					  {
						smallestDist = remoteDistance;
						nextHop = nh;
						bestSharedPrefix = remoteSharedPrefix;

						// A dead leaf set winner is removed and routing restarts from the top, so
						// every restart follows one removal.
						if (!nextHop.isAlive()) {
						  // drop the dead entry and route again
						  leafSet[sharedParticipationLevel].remove(nextHop.getNodeId());
						  receiveRouteMessage(msg);
						  return;
						}
					  }
				  }
			  }
			}
		 } else {
		   // Only a next hop taken from the routing table triggers the hole check.
		   checkForRouteTableHole(msg, nextHop);
		 }

        if (nextHop != null) {
		  // we got one, and because we first start at the best one, we can bail.
		  done = true;
		} else if (sharedParticipationLevel == 0) {
		  // we are at the lowest level, we have failed so bail
		  done = true;
		} else {
		  // didnt find one, so we have to back up a level
		  sharedParticipationLevel--;
		}
      }
		    
	  // nexthop will be null unless we found a node closer to the target
      if(nextHop == null) {
		// No closer node was found at any level, so the message stays at this node.
		nextHop = localHandle;	
      }
    }

    // deliver the message
    msg.nextHop = nextHop;
    msg.setPrevNode(localHandle);
    localHandle.receiveMessage(msg);
  }

  private void checkForRouteTableHole(RouteMessage msg, NodeHandle failed) {    
    // Without a previous node there is nobody to send the row to.
    if (msg.getPrevNode() == null) return;

    NodeId prevID = msg.getPrevNode().getNodeId();
    Id target = msg.getTarget();
    int row;

    // if the previous hop shares as many digits with the target as we do,
    //   it had no better entry in that row, so send it our row
    if ((row = prevID.indexOfMSDD(target, RoutingTable.baseBitLength())) == 
	localId.indexOfMSDD(target, RoutingTable.baseBitLength())) {
      // Equal rows mean the previous hop resolved no more digits than we did. If it is alive, it
      // gets our row for that index.
      RouteSet[] old = routeTable.getRow(row);

      BroadcastRouteRow brr = new BroadcastRouteRow(localHandle, old);

      NodeHandle prev = security.verifyNodeHandle(msg.getPrevNode());
      if (prev.isAlive()) {
		prev.receiveMessage(brr);
	  }
    }
  }  
}
