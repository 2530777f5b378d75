package rice.pastry.AML;

import java.io.Serializable;
import java.util.Date;

/**
 * updateTime is transient, so it is null after deserialization until timeStampEntries sets it.
 */
public class AncestorMIBEntry implements Serializable {
    public int prefixLength;
    // a node name
    public String name;
    // the name of the parent node
    public String parentName = null;
    // the value of the attribute
    public Object value;
    // The date at which this entry was updated in the MIB
    public transient Date updateTime;

    public AncestorMIBEntry(int pLen, String n, Object v)

    {
        prefixLength = pLen;
        name = n;
        value = v;
        updateTime = null;
    }

    public AncestorMIBEntry(int pLen, String n, String pn, Object v)

    {
        prefixLength = pLen;
        name = n;
        parentName = pn;
        value = v;
        updateTime = null;
    }

    /**
     * Compares prefix length, name, parent name and value, but not updateTime. name must be
     * non-null on the receiver.
     */
    public boolean equals(Object o) {
        if (o != null && o instanceof AncestorMIBEntry) {
            AncestorMIBEntry other = (AncestorMIBEntry) o;
            return other.prefixLength == prefixLength && name.equals(other.name)
                    && (parentName == null ? other.parentName == null : parentName.equals(other.parentName))
                    && ((value == null) ? (other.value == null) : value.equals(other.value));
        }
        return false;
    }

    /**
     * Built from the fields that equals compares, so equal entries share a hash.
     */
    public int hashCode() {
        return prefixLength ^ name.hashCode() ^ (parentName == null ? 0 : parentName.hashCode())
                ^ (value == null ? 0 : value.hashCode());
    }

    public String toString() {
        return "(" + prefixLength + "," + name + "," + parentName + "," + value + ")";
    }
}
