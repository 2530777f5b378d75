/*
 * Tracks aggregation leases for one pair of virtual node id and attribute. Each peer virtual node
 * id gets a LeaseData recording the level leased to it and the level leased from it, with -1
 * meaning no lease. onProbe classifies a probe as local or ancestor, and a lease is granted
 * downward only when every required child has leased to this node or the parent's lease covers the
 * level. Leases to a target on the same node call the target's local module directly, and any
 * other target receives a LeaseMessage. Updates from a parent or child release leases by sending
 * level -1.
 */
package rice.pastry.AML;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import rice.pastry.AML.messaging.LeaseMessage;
import rice.pastry.AML.messaging.ProbeMessage;
import rice.pastry.Assert;
import rice.pastry.Log;
import rice.pastry.NodeHandle;
import rice.pastry.NodeId;

public class LeaserModule
{


    /**
     * Both fields start at -1, which every check here reads as holding no lease.
     */
    public class LeaseData
    {
        public LeaseData()
        {
            leaseTo = -1;
            leaseFrom = -1;
        }
        public int leaseTo;
        public int leaseFrom;
    }

    AML aml;

    public RaterModule rater;
    Hashtable dataMap;

    public VirtualNodeID lvid;
    public Attribute attr;

    /**
     * Identity is the lvid and attr pair, so the hash and equality used for lookups combine the
     * two.
     */
    public int hashCode()
    {
        return (lvid.hashCode() + attr.hashCode());
    }

    public boolean equals(Object obj)
    {
        LeaserModule cmp = (LeaserModule)obj;
        return cmp.lvid.equals(lvid) && cmp.attr.equals(attr);
    }

    public void init()
    {
        rater = new RaterModule();
        dataMap = new Hashtable();
    }

    public LeaserModule(VirtualNodeID lvid, Attribute attr, AML aml)
    {
        this.lvid = lvid;
        this.attr = attr;
        this.aml = aml;
        init();
    }

    /**
     * Creates and stores a LeaseData on first lookup, so even read-only checks add an entry for
     * the vid, and isLeasedToAnyNode later scans those entries too.
     */
    public LeaseData getLeaseData(VirtualNodeID vid)
    {
        LeaseData ret = (LeaseData)dataMap.get(vid);
        if (ret == null)
        {
            ret = new LeaseData();
            dataMap.put(vid, ret);
        }
        return ret;
    }

    public boolean isLeasedFromAllChildren()
    {
        Assert.myAssert(aml.aft.getAggrFunc(attr) != null);
        // When the up value for attr exceeds this prefix's matching length, no child lease is
        // required and the check succeeds at once.
        if (aml.getUpValue(attr) >
                aml.getMatchingPrefixLength(lvid.prefix, attr))
        {
            return true;
        }

        Hashtable childTable = aml.childMap.get(lvid.prefix);
        Vector tobeDeleted = new Vector();
        if (childTable != null)
        {
            Enumeration e = childTable.keys();
            while (e.hasMoreElements())
            {
                NodeHandle child = (NodeHandle)e.nextElement();
                // index is one past the position of the most significant bit where the child's id
                // differs from the attribute id, so nodeIdBitLength minus index measures how long
                // a prefix the two share.
                int index = (child.getNodeId().indexOfMSDB(aml.getId(attr)) + 1);
                // Children for which nodeIdBitLength - index is below the up value are not required
                // to hold a lease.
                if ((NodeId.nodeIdBitLength - index) >= aml.getUpValue(attr) && !isLeasedFromChild(new VirtualNodeID(null, child)))
                {
                    return false;
                }
            }

        }
        // With a non-empty prefix, this node is also its own child at the prefix two steps
        // shorter, and that virtual child must have leased too once its matching length reaches
        // the up value.
        if (lvid.prefix().getLength() > 0)
        {
            Prefix prf = Prefix.getPrefixForIdWithLevel(aml.getId(attr), lvid.prefix().getLength() - 2);
            if (aml.getMatchingPrefixLength(prf, attr) >= aml.getUpValue(attr) && !isLeasedFromChild(new VirtualNodeID(prf, lvid.nh())))
            {
                return false;
            }
        }
        return true;
    }

    public boolean isGoodForLease(int level, VirtualNodeID child)
    {

        // Returns true for every input, so no grant is filtered out here.
        return true;
    }

    public void sendLeaseMessageToNode(int level, VirtualNodeID target)
    {
        // A target on this node is served by calling its LeaserModule directly, with lvid passed
        // as the sender, instead of sending a message.
        if (target.nh().equals(lvid.nh()))
        {
            LeaserModule m = aml.getLeaserModule(target, attr);
            Assert.myAssert(m != null);
            m.onLeaseMessage(lvid, level);
        }
        else
        {

            NodeHandle parent = aml.getParent(lvid.prefix());
            LeaseMessage leaseMessage = new LeaseMessage(aml.intf.getAddress(), aml.lnh, attr, level);
            // Marks the message from-parent whenever the target is not this prefix's parent, so
            // the receiver resolves the sender through its getParentVID.
            if (parent == null || !parent.equals(target.nh()))
            {
                leaseMessage.setFromParent();
            }
            target.nh().receiveMessage(leaseMessage);
        }
    }

    public void onProbeForLocalAggregate(VirtualNodeID child)
    {
        if (isLeasedFromAllChildren())
        {
            int level;
            // With no parent this is the root, which grants level nodeIdBitLength.
            if (aml.getParent(lvid.prefix()) == null)
            {
                level = NodeId.nodeIdBitLength;
            }
            else
            {
                level = aml.getMatchingPrefixLength(lvid.prefix(), attr);
            }

            if (isGoodForLease(level, child))
            {
                sendLeaseMessageToNode(level, child);
                LeaseData dt = getLeaseData(child);
                dt.leaseTo = level;
            }
        }
    }

    public void onProbeForAncestorAggregate(VirtualNodeID successor, int level)
    {

        // A lease is passed down only if the lease held from the parent covers the level. The root
        // counts as nodeIdBitLength.
        if (leaseLevelFromParent() >= level)
        {
            if (isGoodForLease(level, successor))
            {
                sendLeaseMessageToNode(level, successor);
                LeaseData dt = getLeaseData(successor);
                dt.leaseTo = level;

            }
        }

    }

    /**
     * Probes from a remote node name that node with a null prefix; probes from this node name a
     * local virtual node whose prefix is one level up for a from-parent probe or two levels down
     * otherwise. An equal level or a root goes to the local path, a lower local level to the
     * ancestor path, and a higher one is dropped.
     */
    public void onProbe(ProbeMessage pm)
    {
        int level = aml.getMatchingPrefixLength(lvid.prefix(), attr);
        VirtualNodeID source = null;
        if (pm.getFromNode().equals(aml.lnh))
        {
            Prefix prf = null;
            if (pm.fromParent)
            {
                prf = Prefix.getPrefixForIdWithLevel(aml.getId(attr), lvid.prefix().getLength());
            }
            else
            {
                // A prefix of length 0 has no lower local level for the probe to come from, so the
                // probe is dropped.
                if (lvid.prefix().getLength() < 1)
                {
                    return;
                }
                prf = Prefix.getPrefixForIdWithLevel(aml.getId(attr), lvid.prefix().getLength() - 2);
            }
            source = new VirtualNodeID(aml.lnh, prf);
        }
        else
        {
            source = new VirtualNodeID(pm.getFromNode(), null);
        }

        NodeHandle parent = aml.getParent(lvid.prefix());
        if (level == pm.level || parent == null)
        {

            onProbeForLocalAggregate(source);
        }
        else if (level < pm.level)
        {
            onProbeForAncestorAggregate(source, pm.level);
        }
    }

    public boolean isLeasedToAnyNode(int level)
    {

        Enumeration childEnum = dataMap.keys();
        while (childEnum.hasMoreElements())
        {
            LeaseData cdt = getLeaseData((VirtualNodeID)childEnum.nextElement());
            // Since leaseTo is -1 when not leased, no unleased peer matches any level of 0 or
            // more.
            if (cdt.leaseTo >= level)
            {
                return true;
            }
        }
        return false;
    }

    public boolean isGoodForUnlease(int level, VirtualNodeID parent)
    {

        return true;
    }

    public void sendUnleaseMessage(int level, VirtualNodeID target)
    {
        // The level argument is not used; every unlease sends -1, which the receiver reads as a
        // revoke.
        sendLeaseMessageToNode(-1, target);
    }

    public void onUpdateFromParent(int level)
    {
        VirtualNodeID parent = getParentVID(lvid.prefix());

        // The release to the parent happens only while the parent's lease covers the level and no
        // peer still holds a lease at that level from this module.
        if (leaseLevelFromParent() >= level)
        {
            if (!isLeasedToAnyNode(level))
            {
                if (isGoodForUnlease(level, parent))
                {
                    sendUnleaseMessage(level, parent);
                    LeaseData dt = getLeaseData(parent);
                    dt.leaseFrom = -1;
                }
            }
        }
    }

    public void onUpdateFromChild(VirtualNodeID child)
    {

        // The child's lease is released at this prefix's current matching length, and only if no
        // peer was granted a lease at that length or above.
        int newLevel = aml.getMatchingPrefixLength(lvid.prefix(), attr);

        if (isLeasedFromChild(child))
        {
            if (!isLeasedToAnyNode(newLevel))
            {
                if (isGoodForUnlease(newLevel, child))
                {
                    sendUnleaseMessage(newLevel, child);
                    LeaseData dt = getLeaseData(child);
                    dt.leaseFrom = -1;
                }
            }
        }

    }

    public VirtualNodeID getParentVID(Prefix prf)
    {
        VirtualNodeID ret = null;

        NodeHandle parent = aml.getParent(prf);
        if (parent == null)
        {
            ret = null;
        }
        else
        {
            Prefix parentPrefix = null;
            if (parent.equals(aml.lnh))
            {
                // When this node is its own parent, the parent's prefix is the one for the
                // attribute id at this prefix's length; a remote parent gets a null prefix.
                parentPrefix = Prefix.getPrefixForIdWithLevel(aml.getId(attr), lvid.prefix().getLength());
            }
            ret = new VirtualNodeID(parent, parentPrefix);
        }
        return ret;

    }

    public boolean isLeasedToParent()
    {
        LeaseData dt = getLeaseData(getParentVID(lvid.prefix));
        return (dt.leaseTo != -1);
    }

    public boolean isLeasedFromChild(VirtualNodeID child)
    {
        LeaseData dt = getLeaseData(child);
        return (dt.leaseFrom != -1);
    }

    /**
     * The root reports nodeIdBitLength. Otherwise the result is -1 until a lease arrives.
     */
    public int leaseLevelFromParent()
    {
        VirtualNodeID parent = getParentVID(lvid.prefix);
        if (parent == null)
        {
            return NodeId.nodeIdBitLength;
        }

        // Returns leaseFrom for the parent, which onLeaseMessage sets from incoming leases and
        // onUpdateFromParent resets to -1 on release.
        LeaseData dt = getLeaseData(parent);
        return dt.leaseFrom;

    }

    public int leaseLevelToChild(VirtualNodeID child)
    {
        LeaseData dt = getLeaseData(child);
        return dt.leaseTo;
    }

    public VirtualNodeID getChildVID(NodeHandle child)
    {

        Prefix prf = null;
        if (child.equals(aml.lnh))
        {
            // A child on this node sits two levels below, so a length-0 prefix would give a
            // negative level.
            Assert.myAssert(lvid.prefix.getLength() > 0);
            prf = Prefix.getPrefixForIdWithLevel(aml.getId(attr), lvid.prefix().getLength() - 2);
        }

        return new VirtualNodeID(child, prf);

    }

    public void onNewParent()
    {
    }

    public void onNewChild(VirtualNodeID child)
    {
    }

    public void onFailedChild(VirtualNodeID child)
    {
    }

    /*
     *  A level of -1 revokes the lease granted to vid
     */
    public void onLeaseMessage(VirtualNodeID vid, int level)
    {
        // A non-negative level is a lease to this module and leaves leaseTo unchanged, while a
        // revoke clears only leaseTo and keeps any leaseFrom.
        LeaseData dt = getLeaseData(vid);
        if (level != -1)
        {
            dt.leaseFrom = level;
        }
        else
        {
            dt.leaseTo = -1;
        }

        if (Log.ifp(6))
        {
            System.out.println(lvid + " got lease for level " + level + " from " + vid);
        }
    }

    public void onLeaseMessage(LeaseMessage msg)
    {
        VirtualNodeID vid = null;
        // A from-parent message is credited to the parent VID and any other to the child VID,
        // matching how sendLeaseMessageToNode set the flag.
        if (msg.isFromParent())
        {
            vid = getParentVID(lvid.prefix());
        }
        else
        {
            vid = getChildVID(msg.getFromNode());
        }
        onLeaseMessage(vid, msg.getLease());
    }

}
