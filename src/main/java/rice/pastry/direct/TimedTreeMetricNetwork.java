package rice.pastry.direct;

import java.util.Comparator;
import java.util.HashSet;
import java.util.PriorityQueue;

import rice.pastry.NodeHandle;
import rice.pastry.NodeName;
import rice.pastry.messaging.Message;

/**
 * A discrete-event network. A message sent while a node handles one arrives after the distance
 * between the two nodes' names in the name tree, one from outside any node at once; messages due
 * at the same time arrive in the order they were sent. Messages to a dead node are dropped.
 */
public class TimedTreeMetricNetwork {

  private double time = 0;

  private long sent = 0;

  private PriorityQueue queue = new PriorityQueue(11, new Comparator() {
    public int compare(Object a, Object b) {
      Event x = (Event) a;
      Event y = (Event) b;
      if (x.time != y.time)
        return x.time < y.time ? -1 : 1;
      return x.seq < y.seq ? -1 : (x.seq == y.seq ? 0 : 1);
    }
  });

  /** the node whose message is being handled, null between messages */
  private DirectNodeHandle current = null;

  private HashSet deadNodes = new HashSet();

  /**
   * @return the number of hops between two names through their nearest common domain
   */
  private static int distance(NodeName a, NodeName b) {
    return a.numLevels() + b.numLevels() - 2 * a.commonLevels(b);
  }

  /**
   * Queues a message for the node of the given handle.
   */
  public void deliverMessage(Message msg, DirectNodeHandle to) {
    double delay = (current == null) ? 0 : distance(current.getNodeName(), to.getNodeName());
    queue.add(new Event(time + delay, sent++, to, msg));
  }

  /**
   * Delivers the next message that is due.
   *
   * @return false when no message is left
   */
  public boolean simulate() {
    while (!queue.isEmpty()) {
      Event e = (Event) queue.poll();
      time = e.time;
      if (!isAlive(e.to))
        continue;
      current = e.to;
      try {
        e.to.getPastryNode().receiveMessage(e.msg);
      } finally {
        current = null;
      }
      return true;
    }
    return false;
  }

  /**
   * @return the simulated time
   */
  public double getTime() {
    return time;
  }

  public boolean isAlive(NodeHandle h) {
    return !deadNodes.contains(h.getNodeId());
  }

  /**
   * Fails the node: from now on it takes no messages and is found dead.
   */
  public void destroyNode(NodeHandle h) {
    deadNodes.add(h.getNodeId());
  }

  private static class Event {
    double time;

    long seq;

    DirectNodeHandle to;

    Message msg;

    Event(double time, long seq, DirectNodeHandle to, Message msg) {
      this.time = time;
      this.seq = seq;
      this.to = to;
      this.msg = msg;
    }
  }
}
