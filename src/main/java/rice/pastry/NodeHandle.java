package rice.pastry;

import java.io.Serializable;
import java.util.Observable;

import rice.pastry.messaging.Message;

/**
 * A reference to a node, through which messages are sent to it. Observers are told once, with
 * DECLARED_DEAD, when the node is first found dead. Handles are equal when their node ids are.
 */
public abstract class NodeHandle extends Observable implements Serializable {

  public static final Integer DECLARED_DEAD = new Integer(1);

  private boolean declaredDead = false;

  public abstract NodeId getNodeId();

  public abstract NodeName getNodeName();

  /**
   * Sends a message to the node.
   */
  public abstract void receiveMessage(Message msg);

  /**
   * @return whether the node is alive now
   */
  protected abstract boolean checkLiveness();

  /**
   * @return whether the node is alive; the first call to find it dead tells the observers
   */
  public boolean isAlive() {
    boolean alive = checkLiveness();
    if (!alive && !declaredDead) {
      declaredDead = true;
      setChanged();
      notifyObservers(DECLARED_DEAD);
    }
    return alive;
  }

  /**
   * @return whether the node answers
   */
  public boolean ping() {
    return isAlive();
  }

  public boolean equals(Object obj) {
    return (obj instanceof NodeHandle) && ((NodeHandle) obj).getNodeId().equals(getNodeId());
  }

  public int hashCode() {
    return getNodeId().hashCode();
  }

  public String toString() {
    return "[" + getNodeName() + " " + getNodeId() + "]";
  }
}
