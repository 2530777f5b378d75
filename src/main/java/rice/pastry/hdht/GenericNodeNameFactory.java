package rice.pastry.hdht;

import rice.pastry.Assert;
import rice.pastry.NodeName;
import rice.pastry.NodeNameFactory;

/**
 * Names node k by its digits in base bf, most significant level first, padded so that the names
 * of all numnodes nodes have the same number of levels (at least one).
 */
public class GenericNodeNameFactory implements NodeNameFactory {

  private int bf;

  private int levels = 1;

  private int next = 0;

  public GenericNodeNameFactory(int numnodes, int bf) {
    Assert.myAssert(bf > 1, "branching factor must be at least 2");
    this.bf = bf;
    for (int n = bf; n < numnodes; n *= bf)
      levels++;
  }

  public NodeName generateNodeName() {
    String[] name = new String[levels];
    int k = next++;
    for (int i = levels - 1; i >= 0; i--) {
      name[i] = Integer.toString(k % bf);
      k /= bf;
    }
    return new NodeName(name);
  }
}
