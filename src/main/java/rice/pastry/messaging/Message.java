/*
 * Base of every message: the destination address picks which receiver on a node takes it. All
 * constructors chain into the three-argument one; credentials and expiration stay null unless
 * given, and priority starts false.
 */
package rice.pastry.messaging;

import java.io.Serializable;
import java.util.Date;

import rice.pastry.security.Credentials;

/**
 * A message for the receiver at its destination address.
 */
public abstract class Message implements Serializable {

  private Address destination;

  private Credentials credentials;

  private Date expiration;

  private boolean priority;

  public Message(Address dest) {
    this(dest, null, null);
  }

  public Message(Address dest, Credentials cred) {
    this(dest, cred, null);
  }

  public Message(Address dest, Date expiration) {
    this(dest, null, expiration);
  }

  public Message(Address dest, Credentials cred, Date expiration) {
    destination = dest;
    credentials = cred;
    this.expiration = expiration;
  }

  /**
   * Route messages are dispatched by next hop and auxiliary address instead.
   */
  public Address getDestination() {
    return destination;
  }

  public void setPriority(boolean prio) {
    priority = prio;
  }
}
