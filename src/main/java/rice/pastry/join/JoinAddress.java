package rice.pastry.join;

import rice.pastry.messaging.Address;

/**
 * The address of the join protocol; all instances are equal.
 */
public class JoinAddress implements Address {

  public int hashCode() {
    return 0xe80c17a2;
  }

  public boolean equals(Object obj) {
    return (obj instanceof JoinAddress);
  }

  public String toString() {
    return "[JoinAddress]";
  }
}
