package rice.pastry.leafset;

import rice.pastry.messaging.Address;

/**
 * The address of the leaf set protocol; all instances are equal.
 */
public class LeafSetProtocolAddress implements Address {

  public int hashCode() {
    return 0xf921def1;
  }

  public boolean equals(Object obj) {
    return (obj instanceof LeafSetProtocolAddress);
  }

  public String toString() {
    return "[LeafSetProtocolAddress]";
  }
}
