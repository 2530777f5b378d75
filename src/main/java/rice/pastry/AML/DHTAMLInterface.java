package rice.pastry.AML;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

import rice.pastry.AML.messaging.ChildMessage;
import rice.pastry.Assert;
import rice.pastry.Id;
import rice.pastry.Log;
import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.NodeName;
import rice.pastry.PastryNode;
import rice.pastry.client.CommonAPIAppl;
import rice.pastry.hdht.HdhtDirectPastryNode;
import rice.pastry.hdht.HdhtWirePastryNode;
import rice.pastry.leafset.LeafSet;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;
import rice.pastry.routing.RouteMessage;
import rice.pastry.routing.RouteSet;
import rice.pastry.routing.RoutingTable;
import rice.pastry.security.Credentials;
import rice.pastry.security.PermissiveCredentials;

public class DHTAMLInterface extends CommonAPIAppl implements Observer {

    /**
     * This is my local AML
     */
    AML localAML;

    /**
     * Registers itself with the AML, whose outgoing messages use this interface's address.
     */
    public DHTAMLInterface(PastryNode pn, AML aml) {
        super(pn);
        localAML = aml;
        aml.setIntf(this);
    }

    /**
     * This is called when you receive a message.
     * 
     * @param id
     * @param message
     */
    public void deliver(Id id, Message message) {
        if (message instanceof ChildMessage) {
            ChildMessage cmsg = (ChildMessage) message;
            // wasAdded true means the sender chose this node as its parent for the prefix. False
            // means it moved to another parent.
            if (cmsg.getWasAdded())
                localAML.newChild(cmsg.getPrefix(), cmsg.getFromNode());
            else {
                if (Log.ifp(6)) {
                    System.out.println(getNodeHandle() + ": Child " + cmsg.getFromNode()
                            + " chose some other parent for prefix " + cmsg.getPrefix());
                }
                localAML.failedChild(cmsg.getFromNode(), cmsg.getPrefix());
            }
        } else {
            // Every other message type goes to the AML itself.
            localAML.receiveMessage(message);
        }
    }

    /**
     * Called when you are forwarding a message, and can alter the direction, ie the nextHopNodeHandler.
     * 
     * @param message
     */
    public void forward(RouteMessage message) {

    }

    public void update(Observable o, Object arg) {
        NodeHandle h = (NodeHandle) o;
        // A dead node is no longer observed.
        if (arg.equals(NodeHandle.DECLARED_DEAD)) {
            System.out.println(getNodeHandle() + ": Received node dead event for " + h);
            h.deleteObserver(this);
        }

        if (arg.equals(NodeHandle.DECLARED_DEAD)) {
            // find all prefices for which it was the parent
            Hashtable localprefixes = localAML.invParentMap.get(h);
            if (localprefixes != null) {
                // Loops over a copy, so changes to the stored table during the loop don't disturb
                // the enumeration.
                Hashtable prefixesCopy = (Hashtable) localprefixes.clone();
                for (Enumeration e = prefixesCopy.keys(); e.hasMoreElements();) {
                    Prefix prefix = (Prefix) e.nextElement();
                    // returns the parent
                    NodeHandle newPar = getParent(prefix);
                    // If the overlay still names the dead node, that prefix is left alone. A null
                    // new parent is still recorded, and the old parent is still told it lost this
                    // child.
                    if (newPar == null || !newPar.equals(h)) {
                        // tell the new parent about its new child and the old
                        // parent that it lost the child
                        if (newPar != null) {
                            newPar.receiveMessage(new ChildMessage(getAddress(), getNodeHandle(), prefix, true));
                        }
                        h.receiveMessage(new ChildMessage(getAddress(), getNodeHandle(), prefix, false));
                        localAML.newParent(prefix, newPar);
                    }
                }
            }
        }

        if (arg.equals(NodeHandle.DECLARED_DEAD)) {
            // Then drops the dead node as a child for every prefix it held.
            Hashtable localprefixes = localAML.invChildMap.get(h);
            if (localprefixes != null) {
                Hashtable prefixesCopy = (Hashtable) localprefixes.clone();
                for (Enumeration e = prefixesCopy.keys(); e.hasMoreElements();) {
                    Prefix prefix = (Prefix) e.nextElement();
                    localAML.failedChild(h, prefix);
                }

            }

        }

    }

    // this function is called when for e.g. when the new leafset is updated.
    // handle - node which was added or removed
    // added - whether it is added or not
    public void nodeChange(NodeHandle handle, boolean added) {
        if (added) {
            handle.addObserver(this);
            // send it messages for changing the prefices
            int baseBitLength = AML.idBaseBitLength;
            // Only levels i from startLevel up are checked, i.e. prefix lengths
            // maxDiffDigit - startLevel and shorter.
            int startLevel = getNodeId().indexOfMSDD(handle.getNodeId(), baseBitLength) - 1;

            // check all prefixes from the first differing digit on
            for (int i = startLevel; i < AML.maxDiffDigit; i++) {
                // Tries every digit value at each level, 1 << baseBitLength of them, e.g. 16 for 4 bits.
                for (int d = 0; d < 1 << baseBitLength; d++) {
                    NodeId tid = new NodeId(getNodeId().getDomainPrefix(i, d, 0, baseBitLength).copy());
                    Prefix pfx = new Prefix(tid, AML.maxDiffDigit - i);
                    NodeHandle overlayParent = getParent(pfx);
                    // Switch only where the new node is now the overlay's parent and not already
                    // ours. It is told first, then the old parent, then the change is recorded.
                    if (overlayParent != null && overlayParent.equals(handle)) {
                        NodeHandle localParentForPrefix = localAML.getParent(pfx);
                        if (localParentForPrefix == null || !localParentForPrefix.equals(handle)) {
                            // conditions to call get parent
                            handle.receiveMessage(new ChildMessage(getAddress(), getNodeHandle(), pfx, true));
                            // now inform the existing parent that it has
                            // failed due to a better candidate
                            if (localParentForPrefix != null)
                                localParentForPrefix.receiveMessage(new ChildMessage(getAddress(), getNodeHandle(), pfx, false));
                            localAML.newParent(pfx, handle);
                        }
                    }
                }
            }
        } else {
            // find all prefixes for which the removed node was parent and
            // choose a new parent for them
            Hashtable localprefixes = localAML.invParentMap.get(handle);
            if (localprefixes != null) {
                Hashtable prefixesCopy = (Hashtable) localprefixes.clone();
                for (Enumeration e = prefixesCopy.keys(); e.hasMoreElements();) {
                    Prefix prefix = (Prefix) e.nextElement();
                    // returns the parent
                    NodeHandle newPar = getParent(prefix);
                    // On removal only the new parent is told; the removed node gets no message.
                    if (newPar == null || !newPar.equals(handle)) {
                        // tell the new parent about its new child
                        if (newPar != null)
                            newPar.receiveMessage(new ChildMessage(getAddress(), getNodeHandle(), prefix, true));

                        localAML.newParent(prefix, newPar);
                    }
                }

            }

        }
    }

    public void update(NodeHandle handle, boolean joined) {
        if (Log.ifp(8)) {
            System.out.println(getNodeHandle() + " LS: Node " + handle + " is added " + joined);
        }
        nodeChange(handle, joined);
    }

    public void routeSetChange(NodeHandle handle, boolean added) {
        if (Log.ifp(8)) {
            System.out.println(getNodeHandle() + " RS: Node " + handle + " is added " + added);
        }
        nodeChange(handle, added);
    }

    public void notifyReady() {
        if (Log.ifp(10)) {
            System.out.println(getNodeHandle() + " Got notify ready");
        }
    }

    public AML getAML() {
        return localAML;
    }

    /**
     * Address for the AML messages
     */
    private static class AMLAddress implements Address {
        /**
         * Every AMLAddress equals every other and all share this hash, so any two instances match.
         */
        private int myCode = 0x9228D6FF;

        public int hashCode() {
            return myCode;
        }

        public boolean equals(Object obj) {
            return (obj instanceof AMLAddress);
        }

        public String toString() {
            return "[AMLAddress]";
        }
    }

    /**
     * The credentials 
     */
    private static Credentials cred = new PermissiveCredentials();

    public static Address addr = new AMLAddress();

    public Address getAddress() {
        return addr;
    }

    public Credentials getCredentials() {
        return cred;
    }

    /**
     * Uses the Pastry overlay to find the parent for a prefix. Returns null if this node already shares a prefix of at least
     * prefix length + 1 with the prefix id, otherwise the parent for the prefix id.
     * 
     * @param prefix
     */
    public NodeHandle getParent(Prefix prefix) {
        // Sharing exactly the prefix length is not enough to return null; it takes length + 1.
        NodeHandle nh = this.getNodeHandle();
        Prefix tPref = Prefix.getPrefixForId(prefix.id, nh);
        if (tPref.getLength() >= prefix.getLength() + 1)
            return null;

        return getParent(prefix.id);
    }

    /**
     * Finds the parent in the pastry overlay. The routing table is searched first and then the leaf set, lowering the name
     * level until a node is found.
     */
    public NodeHandle getParent(NodeId id) {
        RoutingTable routeTable = getRoutingTable();
        NodeId nid = getNodeId();
        LeafSet leafsets[] = null;
        // Per-level leaf sets come only from the two Hdht node types; otherwise leafsets stays
        // null.
        if (thePastryNode instanceof HdhtDirectPastryNode) {
            leafsets = ((HdhtDirectPastryNode) thePastryNode).getLeafSetArr();
        } else if (thePastryNode instanceof HdhtWirePastryNode) {
            leafsets = ((HdhtWirePastryNode) thePastryNode).getLeafSetArr();
        }
        // A null id or this node's own id has no parent.
        if (id == null || id.equals(this.getNodeHandle().getNodeId()))

            return null;

        int baseBitLength = RoutingTable.baseBitLength();

        // the first digit and the first bit at which the ids differ
        int firstDiffDigit = nid.indexOfMSDD(id, baseBitLength);
        // Bit index of this node's first difference from id. A candidate may differ no earlier, so
        // it shares at least as many leading bits as this node.
        int firstDiffBit = nid.indexOfMSDD(id, 1);

        int k;
        // will be set to the parent. Continues to find the parent
        NodeHandle parent = null;

        NodeName localName = this.getNodeHandle().getNodeName();
        if (firstDiffDigit >= 0) {

            boolean done = false;
            // the name level a candidate must share with this node; lowered
            // after each round without a candidate
            int level = localName.numLevels() - 1;
            // Rounds run from the top name level down to 0. In the routing table a round accepts
            // only nodes whose common levels with this node equal the current level exactly.
            while (!done) {
                int bestDiffBit = firstDiffBit;

                // the number of columns in a row
                int numColumns = 1 << baseBitLength;

                // first check the best entry for this id
                RouteSet bestEntry = routeTable.getBestEntry(id);
                if (bestEntry != null)
                    parent = bestEntry.closestNode();

                // Starts from this node's own distance, so a candidate first differing at the same
                // bit must be strictly closer to id.
                Id.Distance bestDist = nid.distance(id);

                if (parent != null) {
                    // the best entry must share the current name level
                    if (level != localName.commonLevels(parent.getNodeName()))
                        parent = null;
                    else {
                        done = true;
                    }

                }

                if (parent == null) {
                    // Scans the whole row at the first differing digit, skipping dead nodes. A
                    // candidate wins if it differs at a less significant bit than the best so far,
                    // or at the same bit but closer.
                    for (k = 0; k < numColumns; k++) {
                        RouteSet rs = routeTable.getRouteSet(firstDiffDigit, k);

                        NodeHandle candidate = null;
                        if (rs != null) {
                            candidate = rs.closestNode();
                        }

                        if (candidate == null)
                            continue;

                        NodeId tid = candidate.getNodeId();
                        int candidateDiffBit = tid.indexOfMSDD(id, 1);

                        if (candidateDiffBit > bestDiffBit)
                            continue;

                        if (candidate.getNodeName() == null) {
                            System.out.println("no name for node handle -- " + candidate);
                        }
                        if (level != localName.commonLevels(candidate.getNodeName()))
                            continue;
                        if (!candidate.isAlive())
                            continue;

                        Id.Distance candidateDist = candidate.getNodeId().distance(id);
                        if (candidateDiffBit < bestDiffBit || (bestDist.compareTo(candidateDist) > 0)) {
                            parent = candidate;
                            bestDist = candidateDist;
                            bestDiffBit = candidateDiffBit;
                        }

                    }
                }

                // route table check complete
                // now the leaf set check for the current level.
                if (parent == null) {
                    Assert.myAssert(leafsets.length > level);
                    int cwSize = leafsets[level].cwSize();
                    NodeHandle nh;
                    // Offsets run from -ccwSize to cwSize and 0 is skipped. The leaf set for the
                    // current level is used, with no name-level test.
                    for (k = -leafsets[level].ccwSize(); k <= cwSize; k++) {
                        if (k == 0)
                            continue;

                        nh = leafsets[level].get(k);

                        if (nh == null)
                            continue;

                        NodeId tid = nh.getNodeId();
                        int candidateDiffBit = tid.indexOfMSDD(id, 1);

                        if (candidateDiffBit > bestDiffBit)
                            continue;

                        Id.Distance candidateDist = nh.getNodeId().distance(id);
                        if ((candidateDiffBit < bestDiffBit || bestDist.compareTo(candidateDist) > 0) && nh.isAlive()) {
                            parent = nh;
                            bestDist = candidateDist;
                            bestDiffBit = candidateDiffBit;
                        }
                    }
                }

                // A found node ends the search even when it is this node, which then yields null
                // without trying lower levels.
                if (parent != null) {
                    // never return this node itself as the parent
                    if (parent.equals(this.getNodeHandle())) {
                        parent = null;
                    }

                    done = true;
                } else {

                    // No candidate by level 0 gives null.
                    if (level == 0)
                        done = true;
                    else {
                        // try again with the next lower name level
                        level = level - 1;
                    }

                }

            }

        }

        return parent;
    }

}
