package rice.pastry.AML;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import rice.pastry.AML.messaging.InstallMessage;
import rice.pastry.AML.messaging.LeaseMessage;
import rice.pastry.AML.messaging.LocalProbeMessage;
import rice.pastry.AML.messaging.ProbeMessage;
import rice.pastry.AML.messaging.UpdateMessage;
import rice.pastry.Assert;
import rice.pastry.Log;
import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.PastryNode;
import rice.pastry.messaging.Message;
import rice.pastry.routing.RoutingTable;

/** 
 * AML
 *    This is the interface for any DHTs using this as  
 *    the organizational layer.  It implements the basic
 *    routines procedures like parent and child maintenance, 
 *    and the redDB.
 */

public class AML {
  public Hashtable parentMap;                // P[l]
  public HashHashTable invParentMap;         // ((NodeHandle,NodePrefix),value)
  // stores level wise prefixes of which a given node is a parent
  public HashHashTable childMap;              // C[l]
  public HashHashTable invChildMap;          // ((NodeHandle,NodePrefix),value)
  // invers of childMap
  PastryNode lNode;
  public NodeHandle lnh;
  public AggrFuncTable aft;                  // actual definitions of aggregation functions 
  Hashtable neighs;             // neighbor db's [l]
  Hashtable redDBs;             // redDB[l]
  public ProbeTable probeTable;              // list of probes for different attributes
  Hashtable probeCallBackTable;             // callbacks of local probes, keyed by probe message
  AncestorMIB amib;
  public DHTAMLInterface intf;
  static int idBaseBitLength;
  static int maxDiffDigit;
  public static boolean DYNAMIC_UPDOWN = false;

  Hashtable lmodMap;//<LeaserModule,LeaserModule>

  public void onInstall (InstallMessage msg) {
    aft.onInstall (msg);
  }

  public boolean isSendValueUP (Attribute attr, Prefix pref, NodeHandle parent) {
    Assert.myAssert(parent!=null);
    AggrFunc af = aft.getAggrFunc (attr);
    Assert.myAssert(af != null);
    if (aft.isApplicableToNodeWRTName (attr, parent.getNodeName())) {
      if (getMatchingPrefixLength (pref, attr) >=  af.getUp()) { 
        if (DYNAMIC_UPDOWN){
          LeaserModule lmod = getLeaserModule (pref, attr);
          if (lmod!=null) {
            if (lmod.isLeasedToParent())
              return true;
          }
        }
        
        return false;
      }
      else 
        return true;
    } else {
        return false;
    }
  }

  /**
   * @return the children's values at this prefix together with the
   * local aggregate of the next lower level
   */

  public Vector getValues (Prefix pref, Attribute attr) {

    Hashtable ht = childMap.get(pref);
    Vector values = new Vector();
    if (ht != null) {
      Enumeration iter = ht.keys();
      while (iter.hasMoreElements()) {
        NodeHandle nh = (NodeHandle) iter.nextElement();
        Database db = (Database) neighs.get(nh);
        if (db != null) {
          Object obj = db.get (attr);
          if (obj != null) {
            values.add(obj);
          }
        }
      }
    }
    NodeId id = lNode.getNodeId();
    Prefix prefp1  = Prefix.getPrefixForIdWithLevel (id, pref.getLength() - 2);
    Database db = (Database) redDBs.get (prefp1);
    if (db != null) {
      Object obj = db.get (attr);
      if (obj != null) 
        values.add(obj);
    }
    return values;
  }

  public void sendAggregateValueUp (Prefix pref, Attribute attr, Object obj) {
    NodeHandle parent = getParent (pref);
    if (parent == null) 
      return;
    else if (parent.equals(lnh)) {
      int prefLen = pref.getLength();
      if (prefLen >= Prefix.getMaxLength()) {
        if (Log.ifp(5)) 
          System.out.println ("onChildUpdate: max reached");
        return;
      }
      else {
        NodeId id = getId (attr);
        Prefix prefp1  = Prefix.getPrefixForIdWithLevel (id, prefLen);
        onChildUpdate (attr, prefp1, lnh);
      }
    } 
    else { 
      UpdateMessage umsg = 
        new UpdateMessage (intf.getAddress(), lnh, attr, obj);
      parent.receiveMessage (umsg);
    }
  }

  /** 
   * This fn. propagates the value to the parent at prefix. 
   * If the attribute's value changes at a node as graph
   * is traversed, it will find further parents based 
   * on this prefix
   */

  public void propagateAggregate (Prefix pref,
                                  Attribute attr, Object obj) {

    NodeHandle parent = getParent (pref);
    if (parent != null) {
      boolean sendVal = isSendValueUP (attr, pref, parent);
      if (sendVal) {
        sendAggregateValueUp (pref, attr, obj);
      }
    }
    Vector v = new Vector();
    amib.propagateAMIBDown (pref, attr, v);
  }

  /**
   * This is called when a new update comes from the child
   * It updates the aggregate attribute at the prefix, and propagates
   * this update to the parent at this prefix, based on the propagateAggregate 
   * procedure
   */
  
  public void onChildUpdate (Attribute attr, Prefix pref, NodeHandle fromNode) {
    if (Log.ifp(6))
      System.out.println (lnh + " " + pref + ": onChildUpdate: " + attr);
    Object obj = null;
    Vector objs = getValues (pref, attr);
    if (Log.ifp(6)) 
      System.out.println ("vector objs: " + objs);
    if (objs.size() != 0) {
      AggrFunc af = aft.getAggrFunc(attr);
      Assert.myAssert(af != null);
      obj = af.aggregate (objs.toArray()); 
    }
    if (Log.ifp(6)) 
      System.out.println ("Aggregated value: " + obj); 

    Database db = (Database) redDBs.get (pref);
    if (db == null) {
      db = new Database();
      redDBs.put (pref, db);
    } 
    Object oldObj = db.get (attr);
    boolean change =true;
    if ((oldObj != null) && (obj != null) &&
        (oldObj.equals(obj)))
      change = false;
    if ((oldObj == null) && (obj == null))
      change = false;
    if (change) {
      db.applyUpdate (attr, obj);
      if (Log.ifp(6)) 
        System.out.println (this.lnh + 
                            ": Applying update to redDB corresponding to prefix " + pref);
      
      propagateAggregate (pref, attr, obj);
    }
    // invocation of the ForProbe call.. below
    probeTable.onChildUpdate(pref, attr, obj, fromNode);
    if (DYNAMIC_UPDOWN) {
      LeaserModule lmod = getLeaserModule (pref, attr);
      if (lmod!=null) 
        lmod.onUpdateFromChild (lmod.getChildVID (fromNode));
    }
  }
  
  /** 
   * Given the address the correct prefix and the attribute in question,
   * this fn. should figure out the correct prefix to process the update at
   */
  public void onUpdate (UpdateMessage msg) {
    if (msg.isFromParent()) 
      amib.onParentUpdate (msg);
    else {
      NodeHandle fromNode = msg.getFromNode ();
      Attribute attr = msg.getAttr();
  
      Database db = (Database) neighs.get (fromNode);
      if (db == null) {
          if (Log.ifp(7)) 
              System.out.println (this.lnh + ": Creating a new db for node " + fromNode);
          db = new Database();
          neighs.put (fromNode, db);
      } 
      db.applyUpdate (attr, msg.getValue());
      if (fromNode.equals(lnh))
          propagateAggregate (new Prefix ( new NodeId(), 0), attr, msg.getValue());
      else {
          Prefix tpref = Prefix.getPrefixForId(getId (attr), fromNode);
          Assert.myAssert(Prefix.getPrefixForId(getId (attr), lnh).getLength() >= tpref.getLength(), "onUpdate: tpref is smaller than pref?");
          onChildUpdate (attr, tpref, fromNode);
      }
    }
  }

  public void onProbe (ProbeMessage pmsg) {
    probeTable.newProbe (pmsg);
  }

  public void onProbe (ProbeMessage pmsg, ProbeCallBack handler) {
    probeCallBackTable.put (pmsg, handler);
    probeTable.newProbe (pmsg);
  }

  public int getDownValue (Attribute attr) {
    AggrFunc af = aft.getAggrFunc (attr);
    Assert.myAssert(af != null);
    return af.getDown();
  }

  public int getUpValue (Attribute attr) {
    AggrFunc af = aft.getAggrFunc (attr);
    Assert.myAssert(af != null);
    return af.getUp();
  }

  /**
   * Builds the ancestor MIB entry describing this node at the given prefix
   */
  
  public AncestorMIBEntry getLocalAmibEntry (Prefix pref, Attribute attr) {
    NodeHandle parent = getParent (pref);
    String nodeName = lnh.getNodeName ().toString();  
    int matchPrefLen = getMatchingPrefixLength (pref, attr);
    Object redDBValue =  getRedDBValue (pref, attr);
    AncestorMIBEntry amibEntry = null;
    if (parent != null) {
      amibEntry = new AncestorMIBEntry (matchPrefLen, nodeName, parent.getNodeName().toString(), redDBValue);
    } else {
      amibEntry = new AncestorMIBEntry (matchPrefLen, nodeName, redDBValue);
    }
    return amibEntry;
  }

  public Object getRedDBValue (Prefix pref, Attribute attr) {
    Database db = (Database) redDBs.get (pref);
    if (db == null)
      return null;
    else
      return db.get (attr);
  }

  /**
   * Get the length of the prefix both at the current node and
   * at the supplied prefix with the supplied id
   */
  
  public int getMatchingPrefixLength (Prefix pref, Attribute attr) {
    NodeId id = getId (attr);
    int locallyMaxPossible = (159-lnh.getNodeId().indexOfMSDB (id)); 
    int remotelyMaxPossible = (159-pref.getId().indexOfMSDB (id)); 

    if (remotelyMaxPossible > (pref.getLength()*idBaseBitLength))
      remotelyMaxPossible = pref.getLength()*idBaseBitLength;
    if (remotelyMaxPossible < locallyMaxPossible)
      locallyMaxPossible = remotelyMaxPossible;
    return locallyMaxPossible;
  }
  

  public LeaserModule getLeaserModule (VirtualNodeID vid, Attribute attr) {
    if (!DYNAMIC_UPDOWN)
      return null;
    LeaserModule newLmod = new LeaserModule (vid, attr, this);
    LeaserModule lmod = (LeaserModule) lmodMap.get(newLmod);
    if (lmod == null) {
      lmodMap.put (newLmod, newLmod);
      lmod = newLmod;
    }
    return lmod;
  }

  public LeaserModule getLeaserModule (Prefix pref, String attrType, String attrName) {
    return getLeaserModule (new VirtualNodeID(lnh, pref), new Attribute(attrType, attrName));
  }

  
  public LeaserModule getLeaserModule (Prefix pref, Attribute attr) {
      return getLeaserModule (new VirtualNodeID(lnh, pref), attr);
  }
      
  public void onLeaseMessage (LeaseMessage lmsg) {
    if (!DYNAMIC_UPDOWN)
      return; 
    NodeHandle from = lmsg.getFromNode();
    Assert.myAssert (!from.equals(lnh));
    Prefix pref = null;
    if (lmsg.isFromParent())
      pref = Prefix.getPrefixForId (getId(lmsg.getAttr()), lnh);
    else
      pref = Prefix.getPrefixForId (getId(lmsg.getAttr()), from);
    LeaserModule lmod = getLeaserModule (pref, lmsg.getAttr());
    lmod.onLeaseMessage (lmsg);
  }

  public void receiveMessage (Message msg) {
    if (Log.ifp(6))
      System.out.println(lnh + ": Received msg " + msg);
    if (msg instanceof InstallMessage) {
      InstallMessage imsg = (InstallMessage) msg;
      onInstall (imsg);
    } else if (msg instanceof UpdateMessage) {
      UpdateMessage umsg = (UpdateMessage) msg;
      onUpdate (umsg);
    } else if (msg instanceof LocalProbeMessage) {
       LocalProbeMessage pmsg = (LocalProbeMessage) msg;
       onProbe (pmsg, pmsg.callback);
    } else if (msg instanceof ProbeMessage) {
      ProbeMessage pmsg = (ProbeMessage) msg;
      onProbe (pmsg);
    } else if (msg instanceof LeaseMessage) {
      LeaseMessage lmsg = (LeaseMessage) msg;
      onLeaseMessage (lmsg);
    } else {
      Assert.myAssert(false, "Unknown message received " + msg);
    }
  }

  /**
   * As is clear from the method name, there is a new parent for pref level
   */

  public void newParent (Prefix pref, NodeHandle parent) {
    NodeHandle pOld = getParent (pref);
    Assert.myAssert(!lnh.equals(pOld));
    if (pOld != null) {
        // delete this pair from parent set
        if (Log.ifp(8))
            System.out.println (lnh + ": Deleting " + pOld + " as parent for prefix " + pref);      
        
      boolean val = invParentMap.deleteEntry (pOld, pref);
      if (!val)
        Assert.myAssert(false, 
                        lnh + ": Could not Delete " + pOld + " as parent for prefix " + pref);
    }
    parentMap.remove (pref);
    if (parent != null) {
        if (Log.ifp(8))
            System.out.println (lnh + ": Adding " + parent + " as parent for prefix " + pref);
        parentMap.put (pref, parent);
        invParentMap.insertEntry(parent, pref);
    }

    probeTable.onNewParent (pref, parent);
    
    // send the aggregates at this prefix up to the new parent
    if (parent != null) {
      Database db = (Database) redDBs.get (pref);
      if (db != null) {
        Set s = db.database.keySet();
        Iterator iter = s.iterator();
        while (iter.hasNext()) {
          Database.Entry entry = (Database.Entry) iter.next();
          if (isSendValueUP (entry.attr, pref, parent))
            sendAggregateValueUp (pref, entry.attr, entry.value);
        }
      }
    }
  }

    public void newChild (Prefix pref, NodeHandle child) {
  boolean success = childMap.insertEntry (pref,child);
  if (success)
      if (Log.ifp(8))
          System.out.println (lnh + ": Added " + child + " as child for prefix " + pref);
  invChildMap.insertEntry (child, pref);

  // push the ancestor MIB entries down to the new child
  Database db = amib.getDB(pref);
  if (db != null) {
      Set s = db.database.keySet();
    Iterator iter = s.iterator();
    while (iter.hasNext()) {
      Database.Entry entry = (Database.Entry) iter.next();
      Vector val = new Vector((Vector)entry.value);
      AncestorMIBEntry localAmibEntry = getLocalAmibEntry (pref, entry.attr);
      val.add (0, localAmibEntry);
      amib.propagateAMIBDownToChild (pref, entry.attr, val, child);
    }
  }
    }

    public void failedChild (NodeHandle child, Prefix pref) {
      if (Log.ifp(6))
          System.out.println (lnh + ": Removed " + child + " as child for prefix " + pref);
      childMap.deleteEntry (pref, child);
      invChildMap.deleteEntry (child, pref);
      Database db = (Database) neighs.get (child);
      if (db != null) {
        Set s = db.database.keySet();
        Iterator iter = s.iterator();
        while (iter.hasNext()) {
            Database.Entry entry = (Database.Entry) iter.next(); // key
            NodeId srcId = getId (entry.attr);
            Prefix tpref = Prefix.getPrefixForId(srcId, child);              
            if (tpref.equals(pref)) {
                onChildUpdate (entry.attr, tpref, child);
            }
        }
      }
  }

    public NodeHandle getParent (Prefix pref) {
  return (NodeHandle) parentMap.get (pref);
    }

    public NodeHandle getParent (NodeId id) {
  Prefix pref = Prefix.getPrefixForId (id, lNode);
  return (NodeHandle) parentMap.get (pref);
    }

    public static NodeId getId (Attribute attr) {
      MessageDigest md = null;
      try {
        md = MessageDigest.getInstance("SHA");
      } catch (NoSuchAlgorithmException ex) {
        System.err.println("No SHA support!");
      }    
      return new NodeId(md.digest((attr.name()+attr.type()).getBytes ()));
    }
 
    public Vector getChildrenAtAllLowerLevels (Prefix pref) {
      
      Vector children = new Vector();
      Prefix curPref = pref;
      while (true) {
        if (curPref.getLength() <= 0)
            break;
        Hashtable childTable = childMap.get (curPref);
        if (childTable != null) {
            children.addAll(childTable.keySet());
        }
        if (curPref.getLength() <= 1)
            break;
        else 
            curPref = Prefix.getPrefixForIdWithLevel (curPref.getId(), curPref.getLength()-2);
      }
        return children;
    }

/**
 * Gets all the children for a given node at various levels
 *
 * @return returns a hashtable of all the children @param id the id of the
 * node in question @param numLevels the number of levels to look at,
 * -1 for the default of maxDiffDigit
 */
public Hashtable getChildren(NodeId id, int numLevels) {
    Hashtable children = new Hashtable();

    if(numLevels == -1){
        numLevels = maxDiffDigit;
    }
    
    for (int currlevel = 0; (currlevel < (maxDiffDigit - 1)) &&
         (currlevel < numLevels); currlevel++) {
        Prefix pref = Prefix.getPrefixForIdWithDiffDigit(id, currlevel + 1);
        Hashtable childTable = childMap.get(pref);
        if (childTable != null) {
            for (Enumeration e = childTable.keys(); e.hasMoreElements();) {
                NodeHandle child = (NodeHandle) e.nextElement();
                NodeId nid = child.getNodeId();
                int diffDigit = nid.indexOfMSDD(id, idBaseBitLength);
                if (diffDigit > currlevel)
                      children.put(child, new Integer(1));		    
            }
        }
    }
    return children;
}

public AML (PastryNode pnode) {
  lNode = pnode;
  init();
}

public void setIntf (DHTAMLInterface myIntf) {
  intf = myIntf;
}

public void initParentMap () {
  parentMap = new Hashtable();
  // levels maxDiffDigit - 2 and - 1 both give the longest prefix, which has no parent above it
  for (int i = 0; i < maxDiffDigit - 2; i++) {
    NodeId id = lNode.getNodeId ();
    Prefix pref = 
      Prefix.getPrefixForIdWithLevel(id, i);
    parentMap.put (pref, lnh);
  }
}

public void init () {
  RoutingTable rt = lNode.getRoutingTable ();
  idBaseBitLength = rt.baseBitLength();
  maxDiffDigit = NodeId.nodeIdBitLength / idBaseBitLength;

  intf = null;
  lnh = lNode.getLocalHandle();
  initParentMap ();
  childMap = new HashHashTable();
  invParentMap = new HashHashTable();
  invChildMap = new HashHashTable();
  aft = new AggrFuncTable (this);
  neighs = new Hashtable();
  redDBs = new Hashtable();
  probeTable = new ProbeTable(this);
  probeCallBackTable = new Hashtable();
  // neigh-db entry will be there for self always 
  // and will be modified as neighbors values change...
  amib = new AncestorMIB (this);
  Database db = new Database();
  neighs.put(lnh, db);

  Prefix pref = new Prefix (new NodeId(), 0); // corresponds to 0 digits!! 
  
  redDBs.put (pref, db);

  // the node is its own parent for the empty prefix
  parentMap.put (pref, lnh); 

  lmodMap = new Hashtable();
}
}
