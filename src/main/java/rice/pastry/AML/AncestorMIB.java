package rice.pastry.AML;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import rice.pastry.AML.messaging.UpdateMessage;
import rice.pastry.Assert;
import rice.pastry.Log;
import rice.pastry.NodeHandle;
import rice.pastry.NodeId;

/**
 * Holds one Database per Prefix, each mapping an Attribute to a Vector of AncestorMIBEntry.
 * Entries from a parent update always sit at the front of that list.
 */
public class AncestorMIB {
    AML aml;

    // map of prefix to database
    Hashtable amibDBs;

    public AncestorMIB(AML aml) {
        this.aml = aml;
        amibDBs = new Hashtable();
    }

    public Database getDB(Prefix p) {
        return (Database) amibDBs.get(p);
    }

    // Puts the added entries in front of curr, dropping the old entries they
    // replace. Returns false only if both added and curr are empty.
    public boolean addEntries(Prefix p, Vector curr, Vector added) {
        // curr is changed in place. getAMIB may return a vector that no Database holds yet, so the
        // caller must store curr back with putAMIB.
        boolean hasItAdded = true;
        if (Log.ifp(6)) {
            System.out.println(aml.lnh + " " + p + ": Adding entries " + added + " to " + curr);
        }
        // An empty update clears curr. It returns false only when curr was already empty, so
        // callers skip storing and propagating.
        if (added == null || added.size() == 0) {
            if (curr.size() != 0)
                curr.removeAllElements();
            else {
                hasItAdded = false;
            }
        } else {
            // Old entries are dropped from the front until one of two things happens. Either one
            // matches the last added entry (that one is dropped too), or one has the same parent
            // and a longer prefix (that one and the rest are kept). Without either, all of curr
            // goes. E.g. curr [a,b,c] and added [x,b] give [x,b,c].
            AncestorMIBEntry lastAdded = (AncestorMIBEntry) added.lastElement();
            // first remove old entries up to the point where the added ones
            // can be put on top
            for (int i = 0; i < curr.size();)

            {
                // stop at the exact match of the last added entry, removing it
                // as well
                AncestorMIBEntry head = (AncestorMIBEntry) curr.get(i);
                // i stays at 0, so each pass inspects the current head, and every removal shifts
                // the next old entry into place. Matching uses name, parent name
                // and prefix length only, not value, unlike AncestorMIBEntry.equals.
                if ((head.name.equals(lastAdded.name))
                        && (lastAdded.parentName == null ? head.parentName == null : lastAdded.parentName.equals(head.parentName))
                        && (head.prefixLength == lastAdded.prefixLength)) {
                    curr.remove(i);
                    break;
                } else if (lastAdded.parentName != null && lastAdded.parentName.equals(head.parentName) && head.prefixLength > lastAdded.prefixLength) {
                    // Kept together with everything behind it.
                    break;
                } else
                    curr.remove(i);
            }

            // API support to add stuff to the beginning
            curr.addAll(0, added);

            if (Log.ifp(6)) {
                System.out.println("After adding entries, curr is " + curr);
            }
        }
        return hasItAdded;
    }

    // send down only what is needed
    public Vector getEntriesMatchingPrefixLength(Vector toolong, int allowedLength) {
        // Keeps order and leaves toolong unchanged. An entry passes when its prefixLength is at
        // most allowedLength, e.g. 12 keeps lengths up to 12.
        Vector sendDown = new Vector();

        for (int i = 0; i < toolong.size(); i++) {
            AncestorMIBEntry e = (AncestorMIBEntry) toolong.get(i);
            if (allowedLength >= e.prefixLength) {
                sendDown.add(e);
            }

        }
        return sendDown;
    }

    // Sends entries down to the child. Only the entries whose prefix length
    // is within the down value of the attribute are sent.
    // Parent calls this, not child
    public void propagateAMIBDownToChild(Prefix prefix, Attribute attr, Vector amib, NodeHandle child) {
        // A down value of 0 sends nothing, either to the child or to this node.
        int tlen = aml.getDownValue(attr);
        if (tlen == 0)
            return;
        if (child.equals(aml.lnh)) {
            // means we are propagating this back up to ourself
            // so this has to go from our amib to our parents
            Assert.myAssert(prefix.getLength() > 0);
            // In the self case the entries go straight into this node's own handler for the prefix
            // p, marked as from a parent, instead of being sent as a message.
            Prefix p = Prefix.getPrefixForIdWithLevel(aml.getId(attr), prefix.getLength() - 2);
            // p's length is scaled by idBaseBitLength before adding the down value: length 3, 4
            // bits and tlen 2 give 14.
            int plen = p.getLength() * aml.idBaseBitLength + tlen;
            Vector entries = getEntriesMatchingPrefixLength(amib, plen);
            if (entries.size() > 0) {
                UpdateMessage msg = new UpdateMessage(aml.intf.getAddress(), aml.lnh, attr, entries);
                msg.setFromParent();
                onParentUpdate(p, msg);
            }
        } else if (aml.aft.isApplicableToNodeWRTName(attr, child.getNodeName())) {
            // this is definitely going down

            // check and dont send this to child if it is not needed
            NodeId aId = aml.getId(attr);
            // With 160-bit ids, 159 minus the index of the most significant differing bit is the
            // number of leading bits the child shares with the attribute id. A first difference at
            // bit 150 gives 9, and with tlen 4, entries up to length 13 pass.
            int mddepth = 159 - child.getNodeId().indexOfMSDB(aId);
            int plen = tlen + mddepth;
            Vector entries = getEntriesMatchingPrefixLength(amib, plen);
            if (entries.size() > 0) {
                if (Log.ifp(6)) {
                    System.out.println(aml.lnh + " " + prefix + ":Sending amib " + entries + " downwards to " + child);
                }
                UpdateMessage msg = new UpdateMessage(aml.intf.getAddress(), aml.lnh, attr, entries);
                msg.setFromParent();
                child.receiveMessage(msg);
            }
        }
    }

    // gets the value to use for a downwards propagation. uses the lease level
    // of the child if the leaser module gives a higher one.
    public int getDownValueForChild(Prefix prefix, Attribute attr, NodeHandle child) {
        int tlen = aml.getDownValue(attr);
        // With dynamic up/down, the larger of the configured value and the leaser's level for this
        // child is used. Without a leaser the configured value stays.
        if (AML.DYNAMIC_UPDOWN) {
            LeaserModule leas = aml.getLeaserModule(prefix, attr);
            if (leas != null) {
                VirtualNodeID chvid = leas.getChildVID(child);
                int leaseLevel = leas.leaseLevelToChild(chvid);
                if (leaseLevel > tlen)
                    tlen = leaseLevel;
            }

        }
        return tlen;
    }

    // Adds the local entry on top of the amib and sends the matching entries
    // down to each applicable child and to this node's own shorter prefix.
    public void propagateAMIBDown(Prefix prefix, Attribute attr, Vector amib) {
        // Copy first, so adding the local entry leaves the caller's vector, possibly the one
        // stored in the Database, unchanged. The entries themselves are shared.
        amib = (Vector) amib.clone();
        // The local entry goes first, ahead of all ancestor entries every receiver gets.
        amib.add(0, aml.getLocalAmibEntry(prefix, attr));

        if (Log.ifp(6)) {
            System.out.println(aml.lnh + " " + prefix + ": propagateAMIBDown at " + prefix + " " + attr + " " + amib);
        }

        // get the table for the prefix
        Hashtable h = aml.childMap.get(prefix);
        // might have no active children and hence no children table
        if (h != null) {
            for (Enumeration k = h.keys(); k.hasMoreElements();) {
                NodeHandle child = (NodeHandle) k.nextElement();

                // only children the attribute applies to
                if (aml.aft.isApplicableToNodeWRTName(attr, child.getNodeName())) {
                    NodeId aId = aml.getId(attr);
                    int mddepth = 159 - child.getNodeId().indexOfMSDB(aId);
                    // Per-child value, so a child with a higher lease level receives longer
                    // entries.
                    int dval = getDownValueForChild(prefix, attr, child);
                    // check and dont send this to child if it is not needed
                    if (dval > 0) {
                        int plen = mddepth + dval;

                        Vector entries = getEntriesMatchingPrefixLength(amib, plen);
                        if (entries.size() > 0) {
                            if (Log.ifp(6)) {
                                System.out.println(aml.lnh + " " + prefix + ":Sending amib " + entries + " downwards to "
                                        + child);
                            }
                            UpdateMessage msg = new UpdateMessage(aml.intf.getAddress(), aml.lnh, attr, entries);
                            msg.setFromParent();
                            child.receiveMessage(msg);
                        }
                    }
                }
            }
        }
        // A prefix of length 0 is never passed on to this node itself.
        if (prefix.getLength() > 0) {
            // means we are propagating this back up to ourself
            // so this has to go from our amib to our parents

            Prefix p = Prefix.getPrefixForIdWithLevel(aml.getId(attr), prefix.getLength() - 2);
            int dval = getDownValueForChild(prefix, attr, aml.lnh);
            if (dval > 0) {

                int plen = p.getLength() * aml.idBaseBitLength + dval;
                Vector entries = getEntriesMatchingPrefixLength(amib, plen);
                if (entries.size() > 0) {
                    UpdateMessage msg = new UpdateMessage(aml.intf.getAddress(), aml.lnh, attr, entries);
                    msg.setFromParent();
                    onParentUpdate(p, msg);
                }
            }
        }
    }

    /**
     * Sets the current time on the entry objects the update message carries, in place.
     */
    public void timeStampEntries(Vector amib) {
        for (int i = 0; i < amib.size(); i++) {
            AncestorMIBEntry e = (AncestorMIBEntry) amib.get(i);
            e.updateTime = new Date();
        }
    }

    // The handler for the update message from parent, updates its MIB and
    // propagates it down to its children.
    public void onParentUpdate(Prefix prefix, UpdateMessage um) {
        Attribute attr = um.getAttr();
        Vector amibUpdate = (Vector) um.getValue();
        // May be a fresh vector held by no Database; putAMIB below stores it.
        Vector curramib = getAMIB(prefix, attr);

        timeStampEntries(amibUpdate);
        boolean newamib = addEntries(prefix, curramib, amibUpdate);
        // Store and propagate only when addEntries reports a change. The probe table and leaser
        // below are told of every update.
        if (newamib) {
            putAMIB(prefix, attr, curramib);
            propagateAMIBDown(prefix, attr, curramib);
        }

        // add to the probing stuff
        aml.probeTable.onParentUpdate(prefix, um);

        // let the leaser module know about the update from the parent
        if (AML.DYNAMIC_UPDOWN) {
            LeaserModule leasmod = aml.getLeaserModule(prefix, attr);
            if (leasmod != null) {
                leasmod.onUpdateFromParent(NodeId.nodeIdBitLength);
            }
        }
    }

    /**
     * Creates an empty Database for an unknown prefix as a side effect. A missing attribute list,
     * however, yields a new empty vector that is not stored.
     */
    public Vector getAMIB(Prefix p, Attribute attr) {
        Vector v = null;
        Database db = (Database) amibDBs.get(p);
        if (db == null) {
            db = new Database();
            amibDBs.put(p, db);
        }
        v = (Vector) db.get(attr);
        if (v == null)
            return new Vector();

        return v;
    }

    /**
     * Creates the prefix Database on first use, then hands it the list.
     */
    public void putAMIB(Prefix p, Attribute attr, Vector v) {
        Database db = (Database) amibDBs.get(p);
        if (db == null) {
            db = new Database();
            amibDBs.put(p, db);
        }
        db.applyUpdate(attr, v);
    }

    /**
     * Ignores any update whose sender is not this node's current parent for the attribute id.
     * Accepted ones are filed under this node's prefix for that id.
     */
    public void onParentUpdate(UpdateMessage um) {
        NodeHandle fromP = um.getFromNode();
        Attribute attr = um.getAttr();

        if (Log.ifp(6)) {
            System.out.println(aml.lnh + ": Parent update from " + fromP + " for " + attr);
        }

        // check if this is indeed from the node's parent
        if (!(fromP.equals(aml.getParent(aml.getId(attr))))) {

            if (Log.ifp(6)) {
                System.out.println(aml.lnh + ": WRONG???? Got paren update from " + fromP
                        + " where as parent is "
                        + aml.getParent(aml.getId(attr)));
            }
            return;
        }

        Prefix pref = Prefix.getPrefixForId(aml.getId(attr), aml.lNode);
        onParentUpdate(pref, um);

    }

}
