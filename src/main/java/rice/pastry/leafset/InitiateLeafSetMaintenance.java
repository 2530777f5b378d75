package rice.pastry.leafset;

import rice.pastry.messaging.Message;

/**
 * Tells the leaf set protocol to check its neighbours and ask again for missing ones.
 */
public class InitiateLeafSetMaintenance extends Message {

  public InitiateLeafSetMaintenance() {
    super(new LeafSetProtocolAddress());
  }
}
