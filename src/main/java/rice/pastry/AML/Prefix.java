/*
 * Pairs a NodeId with a prefix length and converts a differing-digit index or a level into such a
 * pair. getPrefixForId takes the index of the first digit where a node's id differs from a given
 * id, and getPrefixForIdWithDiffDigit maps that index to a truncated id and a length.
 * getPrefixForIdWithLevel translates a level into a diffDigit of maxDiffDigit minus one minus the
 * level.
 */
package rice.pastry.AML;

import java.io.Serializable;

import rice.pastry.Assert;
import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.PastryNode;

public class Prefix
    implements Serializable
{

    NodeId id;
    int len;

    public Prefix(NodeId id, int len)
    {
        this.len = len;
        this.id = id;
    }

    public boolean equals(Object p)
    {
        Prefix other = (Prefix)p;
        if (other.id.equals(id) && other.len == len)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Only the id is hashed, so prefixes of one id with different lengths share a bucket and are
     * told apart by equals.
     */
    public int hashCode()
    {
        return id.hashCode();
    }

    public String toString()
    {
        return id + "(" + len + ")";
    }

    public NodeId getId()
    {
        return id;
    }

    public int getLength()
    {
        return len;
    }

    public void setLength(int newLen)
    {
        len = newLen;
    }

    public static int getMaxLength()
    {
        // Matches the longest length produced below, maxDiffDigit minus one, which diffDigit 0 and
        // diffDigit 1 both yield.
        return AML.maxDiffDigit - 1;
    }

    public static Prefix getPrefixForId(NodeId id, PastryNode pn)
    {
        return getPrefixForId(id, pn.getLocalHandle());
    }

    public static Prefix getPrefixForId(NodeId id, NodeHandle nh)
    {
        return getPrefixForIdWithDiffDigit(id, nh.getNodeId().indexOfMSDD(id, AML.idBaseBitLength));
    }

    public static Prefix getPrefixForIdWithDiffDigit(NodeId id, int diffDigit)
    {
        Assert.myAssert(diffDigit >= 0);
        Assert.myAssert(diffDigit <= AML.maxDiffDigit, "diffDigit is " + diffDigit + " and max is " + AML.maxDiffDigit);

        Prefix prf = null;
        // With maximum diffDigit M: diffDigit M gives an empty NodeId and length 0; a diffDigit d
        // from 1 to M-1 keeps digits up to d-1 and gives length M-d; diffDigit 0 keeps digit 0 and
        // gives length M-1.
        if (diffDigit == AML.maxDiffDigit)
        {
            NodeId p = new NodeId();
            prf = new Prefix(p, (AML.maxDiffDigit - diffDigit));
        }
        else if (diffDigit > 0)
        {
            NodeId p = new NodeId(id.getDomainPrefix(diffDigit - 1, 0, 0, AML.idBaseBitLength).copy());
            prf = new Prefix(p, (AML.maxDiffDigit - diffDigit));
        }
        else
        {
            NodeId p = new NodeId(id.getDomainPrefix(diffDigit, 0, 0, AML.idBaseBitLength).copy());
            prf = new Prefix(p, (AML.maxDiffDigit - (diffDigit + 1)));
        }

        return prf;
    }

    public static Prefix getPrefixForIdWithLevel(NodeId id, int level)
    {
        // Level -1 maps to diffDigit equal to maxDiffDigit and so to the empty prefix, while a
        // level of -2 or lower fails the next assertion.
        Assert.myAssert(AML.maxDiffDigit > level);
        return getPrefixForIdWithDiffDigit(id, (AML.maxDiffDigit - 1 - level));
    }

}
