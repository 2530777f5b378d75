/*
 * Identifies a virtual node as a node handle plus an optional prefix, so it can key hash tables.
 * Equality needs equal handles and equal prefixes, and a null prefix matches only a null prefix.
 * The two constructors differ only in argument order.
 */
package rice.pastry.AML;

import rice.pastry.NodeHandle;

public class VirtualNodeID
{
  public NodeHandle nh;
  public Prefix prefix;

  public VirtualNodeID(NodeHandle nh, Prefix prefix)
  {
    this.nh = nh;
    this.prefix = prefix;
  }

  public VirtualNodeID(Prefix prefix, NodeHandle nh)
  {
    this.nh = nh;
    this.prefix = prefix;
  }
  
  public boolean equals(Object o)
  {
    VirtualNodeID other = (VirtualNodeID) o;

    if (nh.equals(other.nh)) {
      if (prefix == null)
        return (other.prefix == null);
      else
        return (prefix.equals(other.prefix));
    }
    else
      return false;
  }

  public Prefix prefix()
  {
    return prefix;
  }

  public NodeHandle nh()
  {
    return nh;
  }

  public int hashCode()
  {
    // The hash matches equals, because it combines the same handle and prefix.
    if (prefix != null)
      return nh.hashCode() + prefix.hashCode();
    else
      return nh.hashCode();
  }

  public String toString()
  {
    return "" + nh + " ("+prefix+") ";
  }
}
