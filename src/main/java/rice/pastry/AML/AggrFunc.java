package rice.pastry.AML;

import java.io.Serializable;

import rice.pastry.NodeId;
import rice.pastry.NodeName;

/** 
 * AggrFunc
 *    This abstract class must be implemented by all aggregation functions.
 *    An aggregation function computes a value from a list or set of given
 *    object values, one object from each child.
 */

public abstract class AggrFunc implements Serializable {
  protected Attribute attr;
  protected NodeName domain = null; // everything
  protected int up = NodeId.nodeIdBitLength;
  protected int down = 0;

  protected AggrFunc (Attribute myAttr)  {
    attr = myAttr;
  }

  protected AggrFunc (String myAttrType)  {
    attr = new Attribute(myAttrType,"");
  }
    

  public String getAttrType () {
    return attr.type();
  }

  public Attribute getAttr () {
    return attr;
  }

  public void setAttrType (String attrType) {
    attr.attrType = attrType;
  }

  public int getUp () {
    return up;
  }

  public int getDown () {
    return down;
  }

  public NodeName getDomain () {
    return domain;
  }
  
  public String toString () {
    return "(" + attr + "," + up + "," + down + ")";
  }

    /** 
     * Aggregation function. Objects in values aray are the values to
     * aggregate and the returned object is the result of aggregation.
     */
  public abstract Object aggregate (Object[] values);
}
