package rice.pastry.AML;

import java.util.Enumeration;
import java.util.Hashtable;

import rice.pastry.AML.messaging.InstallMessage;
import rice.pastry.Assert;
import rice.pastry.Log;
import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.NodeName;

/** 
 * AggrFuncTable
 *    This class implements a table of attribute type --> aggregation function.
 */

public class AggrFuncTable {
  Hashtable afmib = new Hashtable();
  AML aml;

  public AggrFuncTable (AML aml) {
    this.aml = aml;
  }
  
    /** 
     * @return the aggregation function to use for the given attribute
     */
  public AggrFunc getAggrFunc (Attribute attr) {
    AggrFunc af = (AggrFunc) afmib.get (attr);
    if (af == null) {
      return  (AggrFunc) afmib.get (attr.type());
    } else {
      return  af;
    }
  }
   
    /** 
     * 1. Record the aggregation function mapping for reference later 
     * 2. Forward msg up to my parent for this funcName and to all of
     *    my children under the same prefix for this funcName, except
     *    the node it came from.
     */

  public void onInstall (InstallMessage aMsg) {
    AggrFunc afun = aMsg.getAggrFunc();
    if (Log.ifp(6))
      System.out.println(aml.lnh + ": installing new agfun " + afun);
    if (!afmib.containsKey(afun.getAttrType())) { 
      // recvd for first time
      afmib.put (afun.getAttrType(), afun);
      NodeId id = AML.getId(afun.getAttr());
      Prefix pref = Prefix.getPrefixForId(id, aml.lNode);
      if (Log.ifp(6))
        System.out.println(aml.lnh + ": prefix computation for id " + id + " is " + pref);
      NodeHandle parent = aml.getParent(pref);
      // forward up to parent
      InstallMessage forMsg = 
        new InstallMessage(aMsg.getDestination(), aml.lnh, aMsg.getAggrFunc());
      if ((parent != null) && (!parent.equals(aMsg.getFromNode()))) {
        parent.receiveMessage(forMsg);
      }
      // forward to all children at all levels lower than my level 
      Hashtable lchildren = aml.getChildren(id, -1);
      if (lchildren != null) {
        Enumeration e = lchildren.keys();
        while (e.hasMoreElements()) {
          NodeHandle lchild = (NodeHandle) e.nextElement();
          if (lchild.equals(aMsg.getFromNode())) continue;
          lchild.receiveMessage (forMsg);
        }
      }    
 
    }
  }

  public boolean isApplicableToNodeWRTName (Attribute attr, NodeName nodeName) {
    AggrFunc af = getAggrFunc (attr);
    Assert.myAssert(af != null);
    NodeName domain = af.getDomain();
    if (domain != null) {
      if (domain.commonLevels (nodeName) == domain.numLevels()) {
        return true; 
      } else {
        return false;
      }
    } else {
        return true;
    }
  }  
}
