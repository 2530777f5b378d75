package rice.pastry.AML;

import java.io.Serializable;

/**
 * An attribute applicable to a node with particular names An attribute applies to a node if and only if it is the ancestor of the node
 * based on the name.
 */
public class Attribute implements Serializable {
    String attrType;

    String attrName;

    public Attribute(String t, String n) {
        attrType = t;
        attrName = n;
    }

    public String name() {
        return attrName;
    }

    public String type() {
        return attrType;
    }

    public boolean equals(Object otherO) {
        if (!(otherO instanceof Attribute))
            return false;
        Attribute other = (Attribute) otherO;
        return other.attrType.equals(attrType) && other.attrName.equals(attrName);
    }

    /**
     * Built from the same two fields as equals. (ab, c) and (a, bc) share a hash yet stay unequal.
     */
    public int hashCode() {
        return (attrType + attrName).hashCode();
    }

    public String toString() {
        return " (" + attrType + ", " + attrName + ") ";
    }
}
