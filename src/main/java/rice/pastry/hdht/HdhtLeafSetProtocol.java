package rice.pastry.hdht;

import java.util.HashSet;
import java.util.Iterator;

import rice.pastry.Assert;
import rice.pastry.Log;
import rice.pastry.NodeHandle;
import rice.pastry.PastryNode;
import rice.pastry.leafset.InitiateLeafSetMaintenance;
import rice.pastry.leafset.LeafSet;
import rice.pastry.leafset.LeafSetProtocolAddress;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;
import rice.pastry.messaging.MessageReceiver;
import rice.pastry.routing.RoutingTable;
import rice.pastry.security.PastrySecurityManager;

/**
 * This class implements the leafset protocol, which listens for and takes
 * actions on the probable failure of a remote node.
 */

public class HdhtLeafSetProtocol implements MessageReceiver {
    // This handles the insertion of nodes in the leaf set

    private final boolean failstop = true;
    private NodeHandle localHandle;
    private PastryNode localNode;
    private PastrySecurityManager security;
    private LeafSet[] leafSet;
    private RoutingTable routeTable;
    private Address address;

    public HdhtLeafSetProtocol(PastryNode pn,
                               NodeHandle lh,
                               PastrySecurityManager sm,
                               LeafSet[] ls,
                               RoutingTable rt)
    {
        localNode = pn;
        localHandle = lh;
        security = sm;
        leafSet = ls;
        routeTable = rt;

        address = new LeafSetProtocolAddress();
    }

    public Address getAddress() {
        return address;
    }

    /**
     * Counts type 1 messages over all levels and is never reset. setReady is called only by the
     * message that makes the count equal the number of levels, and never again after that.
     */
    private int numJoinInitMessages = 0;

    /**
     * Receives leaf set broadcasts, leaf set requests and maintenance
     * triggers. Received leaf sets are merged into the leaf set of their
     * level, and the local node is marked ready once a join message has
     * arrived for every level.
     *
     * @param msg the message to deliver.
     */
    public void receiveMessage(Message msg) {
    	if (msg instanceof HdhtBroadcastLeafSet) {
            // merge both broadcasted leafset and send reply
            HdhtBroadcastLeafSet rcvd = (HdhtBroadcastLeafSet)msg;

            // The types seen here are: 0 answers a leaf set request, 1 comes from the join
            // protocol, 2 is this protocol's own broadcast, and 3 is sent by checkLeafSet. Only
            // types 1 and 3 lead to a rebroadcast, so types 0 and 2 never echo.
            int type = rcvd.type();
            NodeHandle fromHandle = rcvd.from();
            LeafSet leafSet = rcvd.leafSet();
            int level = rcvd.level();

            // The level indexes leafSet, so it must be below the number of levels this node keeps.
            Assert.myAssert(this.leafSet.length > level);

            Assert.myAssert(fromHandle.getNodeName() != null, "From node does not have a name?: " + fromHandle);

            boolean updated = false;

            // A message without a leaf set skips both merge and check. A type 1 message without
            // one still counts toward readiness and is still rebroadcast.
            if (leafSet != null)
                updated = mergeLeafSet(leafSet, fromHandle, level);

            if (type == 1) {
                numJoinInitMessages++;
                // one join message is expected for every level
                if (numJoinInitMessages == this.leafSet.length) {
                    localNode.setReady();
                }
            }

            // the initial broadcast of a node when it enters the network
            if (type == 1) {
                broadcast(level);
            }

            // send updated leafset
            if ((type == 3) && updated) {
                // Type 3 is rebroadcast only when the merge changed this node's leaf set.
                broadcast(level);
            }

            // inform new neighbors for which this node is responsible
            if (leafSet != null)
                checkLeafSet(leafSet, fromHandle, true, level);
    	} else if (msg instanceof HdhtRequestLeafSet) {
            HdhtRequestLeafSet rcvd = (HdhtRequestLeafSet)msg;
            NodeHandle returnHandle = rcvd.returnHandle();
            NodeHandle returnHandleVerified = security.verifyNodeHandle(returnHandle);
            int level = rcvd.level();

            Assert.myAssert(level < this.leafSet.length);

            // Replies with type 0 only to a live requester. A dead one gets nothing.
            if (returnHandleVerified.isAlive())
                returnHandleVerified.receiveMessage(new HdhtBroadcastLeafSet(this.localHandle, leafSet[level], 0, level));
    	} else if (msg instanceof InitiateLeafSetMaintenance) {
            maintainHdhtLeafSet();
    	} else {
            throw new Error("message received is of unknown type");
    	}
    }

    /**
     * Checks to see if the neighbors are informed of a subset of this node's
     * leaf set.
     *
     * @param ls the received leaf set to check.
     * @param handle the sender of the leaf set.
     * @param isUpdate if true, also inform the nodes collected during the merge.
     * @param level the leaf set level.
     * @return true if the leafSet has changed, false otherwise.
     */
    protected boolean checkLeafSet(LeafSet ls, NodeHandle handle, boolean isUpdate, int level) {
        // The owner of the received set is its entry at position 0, which is not always the
        // sender.
        if (!handle.equals(ls.get(0))) {
            handle = ls.get(0);
        }
        
        // before anything, make sure this is address correct to continue
        if (handle.getNodeName().commonLevels(this.localHandle.getNodeName()) < level) return false;

        HashSet userInform = null;

        if (isUpdate) {
            userInform = new HashSet(2 * leafSet[level].maxSize());
        }
        
        // The reply carries this node's leaf set of the level as type 3. It is built once for the
        // owner and for every node to inform.
        HdhtBroadcastLeafSet msg = new HdhtBroadcastLeafSet(localHandle, leafSet[level], 3, level);

        // Merges our set into the received one. True means the owner's set lacked nodes we know,
        // so the owner is sent our set. With isUpdate, the nodes collected by the merge are sent
        // it too.
        boolean merged =  ls.merge(leafSet[level], localHandle, null, security, true, userInform);

        // inform the owner of the received leaf set, if it has changed
        if (merged) {
            NodeHandle lh = security.verifyNodeHandle(handle);
            lh.receiveMessage(msg);

            if (isUpdate) {
                Iterator i = userInform.iterator();
                while (i.hasNext()) {
                    NodeHandle nh = (NodeHandle)i.next();
                    nh.receiveMessage(msg);
                }
            }
        }

        return merged;
    }

    /**
     * Merges the in-range leaf set addresses into current leaf set structure.
     * @param ls the source leaf set
     * @param handle node handle of leaf set source
     * @param level the leaf set level
     * @return true if the region of the leaf set has changed
     */
    protected boolean mergeLeafSet(LeafSet ls, NodeHandle handle, int level) {
        // Any entry sharing fewer than level levels with this node rejects the whole received set,
        // so a set with out-of-level entries is never merged.
        for (int i = -ls.ccwSize(); i <= ls.cwSize(); i++) {
            NodeHandle nh = ls.get(i);

            // make sure that every node in the leafset is still
            //   at least of this level
            if (this.localHandle.getNodeName().commonLevels(nh.getNodeName()) < level) return false;
        }
        
        return leafSet[level].merge(ls, ls.get(0), routeTable, security, false, null);
    }

    /**
     * Broadcasts this node's leaf set of the given level to its neighbors.
     *
     * @param level the leaf set level
     */
    protected void broadcast(int level) {
        broadcast(2, level);
    }

    /**
     * Broadcasts this node's leaf set of the given level to its live neighbors.
     *
     * @param type the broadcast type
     * @param level the leaf set level
     */
    protected void broadcast(int type, int level) {
        HdhtBroadcastLeafSet msg = new HdhtBroadcastLeafSet(localHandle, leafSet[level], type, level);

        // Sends to every entry from -ccwSize to cwSize. Position 0, which is this node, is
        // skipped, as are null or dead entries.
        int cwSize = leafSet[level].cwSize();
        for (int i = -leafSet[level].ccwSize(); i <= cwSize; i++) {
            if (i != 0) {
                NodeHandle nh = leafSet[level].get(i);

                if ((nh != null) && (nh.isAlive())) {
                    nh.receiveMessage(msg);
                }
            }
        }
    }

    /**
     * Maintains leaf sets by, requesting leaf sets from neighbors
     * when it fails.
     *
     */
    public void maintainHdhtLeafSet() {
    	// Each level is maintained on its own, from level 0 up.
    	for (int l=0; l<leafSet.length; l++) {
    		maintainLeafSet(l);
    	}
    }
    
    public void maintainLeafSet(int l) {
        if (Log.ifp(7)) System.out.println("maintainLeafSet "+localHandle.getNodeId());
        boolean missingNode = false;

        // check if any nodes have failed
        for (int i = -leafSet[l].ccwSize(); i < 0; i++) {
            NodeHandle nh = leafSet[l].get(i);

            if (nh != null && !nh.ping()) {
                leafSet[l].remove(nh.getNodeId());
                missingNode = true;
            }
        }

        for (int i = leafSet[l].cwSize(); i > 0; i--) {
            NodeHandle nh = leafSet[l].get(i);

            if (nh != null && !nh.ping()) {
                leafSet[l].remove(nh.getNodeId());
                missingNode = true;
            }
        }

        // request leaf sets from neighbors if leaf set is deficient
        if (missingNode || (leafSet[l].size() < leafSet[l].maxSize()))
            requestLeafSet(l);
    }

    private void requestLeafSet(int l) {
        HdhtRequestLeafSet rls = new HdhtRequestLeafSet(localHandle, l);
        int cwSize = leafSet[l].cwSize();
        int ccwSize = leafSet[l].ccwSize();

        // ask the first live ccw neighbor
        boolean ccwAllFailed = true;
        // Scans from the farthest ccw entry inward and asks only the first live one, so each side
        // gets at most one request.
        for (int i=-ccwSize; i <0; i++) { 
            NodeHandle nh = leafSet[l].get(i);
            if ((nh != null) && nh.isAlive()) {
                nh.receiveMessage(rls);
                ccwAllFailed = false;
                break;
            }
        }
        // When every ccw entry of a non-empty set is dead, this is only printed. No other recovery
        // happens here.
        if (ccwAllFailed && leafSet[l].size() > 0) {
              System.out.println("Ring failure at"+this.localHandle.getNodeId()+"all ccw leafset entries failed");
          }

        // ask the first live cw neighbor
        boolean cwAllFailed = true;
        for (int i=cwSize; i >0; i--) { 
            NodeHandle nh = leafSet[l].get(i);

            if ((nh != null) && nh.isAlive()) {
                nh.receiveMessage(rls);
                cwAllFailed = false;
                break;
            }
        }
          if (cwAllFailed && leafSet[l].size() > 0) {
              System.out.println("Ring failure at"+this.localHandle.getNodeId()+"all cw leafset entries failed");
          }
    }
}
