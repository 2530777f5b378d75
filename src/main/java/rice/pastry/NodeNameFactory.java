package rice.pastry;

/**
 * Generates node names.
 */
public interface NodeNameFactory {

  /**
   * Each call returns a NodeName; the implementation decides how it is chosen.
   */
  public NodeName generateNodeName();
    
  };
