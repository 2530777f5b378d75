package rice.pastry.standard;

import java.util.Random;

import rice.pastry.NodeId;
import rice.pastry.PastrySeed;

/**
 * Makes random node ids from a generator seeded with PastrySeed.
 */
public class RandomNodeIdFactory {

  private Random rng = new Random(PastrySeed.getSeed());

  public NodeId generateNodeId() {
    byte[] material = new byte[NodeId.nodeIdBitLength / 8];
    rng.nextBytes(material);
    return new NodeId(material);
  }
}
