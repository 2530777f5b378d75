package rice.pastry.routing;

import rice.pastry.messaging.Address;

/**
 * The address of the router; all instances are equal.
 */
public class RouterAddress implements Address {

  public int hashCode() {
    return 0x8b2f6cd1;
  }

  public boolean equals(Object obj) {
    return (obj instanceof RouterAddress);
  }

  public String toString() {
    return "[RouterAddress]";
  }
}
