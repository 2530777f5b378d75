/*
 * Routes aggregation probes for an attribute through the tree kept per prefix, and records the
 * probes still waiting for answers. newProbe asks actionForProbe whether to answer locally,
 * forward to the parent or fan out to the children, then dispatches. Forwarded probes wait in
 * probesToParent, and fanned-out ones wait in probesToChild together with the children still owed
 * a reply. onParentUpdate and onChildUpdate match incoming updates to those stored probes by
 * attribute and answer the probes they satisfy. Replies travel as parent-side UpdateMessages; when
 * the requester is this node, they stay in-process, going to the callback at the empty prefix or
 * to the local AMIB at a prefix two shorter.
 */
package rice.pastry.AML;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import rice.pastry.AML.messaging.ProbeMessage;
import rice.pastry.AML.messaging.UpdateMessage;
import rice.pastry.Assert;
import rice.pastry.Log;
import rice.pastry.NodeHandle;
import rice.pastry.NodeId;

public class ProbeTable
{
  /**
   * Maps a prefix to the probes fanned out to children there, each with a table of the children
   * (node handle to level) whose updates are still awaited; onChildUpdate drains these tables.
   */
  HashHashTable probesToChild = new HashHashTable();
  /**
   * Maps a prefix to the probes forwarded toward the parent there; onParentUpdate answers them and
   * onNewParent re-runs them.
   */
  HashHashTable probesToParent = new HashHashTable();
  AML aml;
  
  public ProbeTable(AML aml)
  {
    this.aml = aml;
  }
  
  public void onAnswer(ProbeMessage pmsg, Object aggregate)
  {
    ProbeCallBack pcb = (ProbeCallBack) aml.probeCallBackTable.get(pmsg);
    // Without a callback registered under this probe message, the aggregate is only printed to
    // standard output.
    if (pcb!=null)
      pcb.onAnswer(pmsg,aggregate);
    else
      System.out.println(aml.lnh+": Got probe response: "+aggregate);
  }
  
  public void newProbe(ProbeMessage pmsg)
  {
    NodeHandle origNH = pmsg.getFromNode();
    
    Prefix prefix = null;
      
    // A probe from the parent takes the attribute's prefix as this node sees it, and a probe from
    // a child takes the sender's view. A probe this node issued itself starts at the zero-length
    // prefix, so its reply later reaches onAnswer.
    if (pmsg.fromParent) {
      prefix = Prefix.getPrefixForId(aml.getId(pmsg.attr),aml.lnh);
    } else {
      if (origNH.equals(aml.lnh))
        prefix = new Prefix(new NodeId(), 0);
      else
        prefix = Prefix.getPrefixForId(aml.getId(pmsg.attr),origNH);
    }
    
    newProbe(prefix, pmsg);
  }
  
  public boolean storeProbeToChild(Prefix prefix, ProbeMessage pmsg, Hashtable pcList)
  {
    return probesToChild.insertEntry(prefix,pmsg,pcList);
  }
  
  public boolean storeProbeToParent(Prefix prefix, ProbeMessage pmsg)
  {
    return probesToParent.insertEntry(prefix,pmsg);
  }
  
  /**
   * The copy names this node as sender and keeps the attribute, origin name, serial number and the
   * level, up, down and continuous settings; fromParent is not copied, and sendProbeToChildren
   * sets it itself.
   */
  public ProbeMessage clone(ProbeMessage orig) {
    ProbeMessage ret = new ProbeMessage(aml.intf.getAddress(), aml.lnh,
                                        orig.attr, orig.origNodeName, orig.serialNum);
    ret.level = orig.level;
    ret.up = orig.up;
    ret.down = orig.down;
    ret.continuous = orig.continuous;
    return ret;
  }

  public void sendProbeResponseToChild(Prefix prefix,ProbeMessage pmsg, Vector value) {
    
    // The last entry holds the highest-level ancestor data gathered. If the probe asks for a
    // higher level and that entry still names a parent, an extra entry is appended, labelled with
    // the probe's level and that parent name and carrying the same value and update time.
    AncestorMIBEntry replyAME = (AncestorMIBEntry) value.lastElement();
    
    if ((pmsg.level > replyAME.prefixLength) && (replyAME.parentName != null)) {
      AncestorMIBEntry toAdd = new AncestorMIBEntry(pmsg.level,
                                                    replyAME.parentName,
                                                    replyAME.parentName,
                                                    replyAME.value);
      toAdd.updateTime = replyAME.updateTime;
      value.add(toAdd);
    }
    
    UpdateMessage toSend = new UpdateMessage(aml.intf.getAddress(), aml.lnh, pmsg.attr, value);
    toSend.setFromParent();
    
    NodeHandle nh = pmsg.getFromNode();
    
    // A requester equal to this node means the probe was relayed inside this node, so the reply is
    // delivered directly instead of as a message.
    if (nh.equals(aml.lnh)) {
      if (prefix.getLength()==0) { // either original probe came from myself or a startProbe was called on this node with 0 level
        onAnswer(pmsg,value);
      } else {
        // Shortening the prefix by 2 reaches the local virtual child, the same prefix
        // sendProbeToChildren uses when it passes a probe to this node itself.
        Prefix prefixToSend = Prefix.getPrefixForIdWithLevel(aml.getId(pmsg.attr),prefix.getLength()-2);
        aml.amib.onParentUpdate(prefixToSend,toSend);
      }
    } else {
      nh.receiveMessage(toSend);
    }
  }

  // for the given prefix and attribute, provide a reply to the pmsg with attribute's aggregate value
  public void respondWithLocalAggregate(Prefix myPrefix,ProbeMessage pmsg)
  {
    Attribute attr = pmsg.attr;
    // A parent asked for this subtree's aggregate, so the reduced value is pushed up the normal
    // aggregation path instead of being sent as a direct reply.
    if (pmsg.fromParent) {
      if (Log.ifp(6))
        System.out.println(aml.lnh+" "+myPrefix+": responding with local aggr for pmsg from PARENT");
      
      Object o = aml.getRedDBValue(myPrefix,attr);
      aml.sendAggregateValueUp(myPrefix,attr,o);
    } else {
      NodeHandle fromNode = pmsg.getFromNode();
      if (Log.ifp(6))
        System.out.println(aml.lnh+" "+myPrefix+": responding with local aggr for pmsg from CHILD "+fromNode);
      
      // A child gets a one-entry ancestor list holding only this node's entry for the prefix,
      // routed the same way as in sendProbeResponseToChild.
      Vector umsgValue = new Vector();
      AncestorMIBEntry localAME = aml.getLocalAmibEntry(myPrefix,attr);
      umsgValue.add(0,localAME);
      UpdateMessage umsg = new UpdateMessage(aml.intf.getAddress(), aml.lnh, attr, umsgValue);
      umsg.setFromParent();
         
      if (fromNode.equals(aml.lnh)) {
        if (myPrefix.getLength()==0) { // either original probe came from myself or a startProbe was called on this node with 0 level
          onAnswer(pmsg,umsgValue);
        } else {
          Prefix prefixToSend = Prefix.getPrefixForIdWithLevel(aml.getId(pmsg.attr),myPrefix.getLength()-2);
          aml.amib.onParentUpdate(prefixToSend,umsg);
        }
      } else {
        fromNode.receiveMessage(umsg);
      }
    }
  }
  
  public ProbeAction actionForProbe(Prefix myPrefix,
                                    Attribute attr,
                                    int level,
                                    int up,  // require to successfully answer up to this level locally
                                    int down) { // require to successfully answer down to this level locally
    int prefixLength = aml.getMatchingPrefixLength(myPrefix,attr);
    int upValue = aml.getUpValue(attr);
    int downValue = aml.getDownValue(attr);
    
    NodeHandle parent = aml.getParent(myPrefix);

    Assert.myAssert(up<=level);
    
    // The probe climbs when this prefix cannot reach the required up level and a parent exists.
    // SENDUP is returned only when getParent is non-null, so sendProbeToParent always has a
    // parent.
    if ((prefixLength < up) &&
        (parent != null)) {
      return new ProbeAction(ProbeAction.SENDUP,null);
    } 
      
    // otherwise, we will answer locally
    if (Log.ifp(6))
      System.out.println(aml.lnh+", prefix "+myPrefix+": got probe for level "+level+" "+prefixLength);
    
    if ((prefixLength < level) && (parent != null)) { // I (node) am a leaf node
      // Held ancestor data answers the probe when it reaches far enough: for example, level 5 with
      // prefixLength 3 needs downValue of at least 2 and upValue of at least 5.
      if (((downValue >= (level - prefixLength)) &&
           (upValue >= level)))
        return new ProbeAction(ProbeAction.LOCALOP,null);
      // A lease from the parent covering at least the requested level also lets this node answer
      // without asking.
      if (AML.DYNAMIC_UPDOWN) {
        LeaserModule lm = aml.getLeaserModule(myPrefix,attr);
        if ((lm != null) &&
            (lm.leaseLevelFromParent() >= level))
          return new ProbeAction(ProbeAction.LOCALOP,null);
      }
      return new ProbeAction(ProbeAction.SENDUP,null);
    } else {
      if ((myPrefix.getLength() != 0) &&
          (((upValue <= prefixLength) && (upValue != -1)) ||
           (down > 0)) &&
          (!((prefixLength==0) && (upValue==0) &&
             (myPrefix.getLength() == 0)))) { // send to children 
        Hashtable pc = new Hashtable();
        Hashtable childSet = aml.childMap.get(myPrefix);
        if (childSet != null) {
          Enumeration childEnum = childSet.keys();
          while (childEnum.hasMoreElements()) {
            NodeHandle nh = (NodeHandle) childEnum.nextElement();
            
            if (Log.ifp(8)) System.out.println(aml.lnh+", prefix "+myPrefix+": childSet has: "+nh);
            
            if (aml.aft.isApplicableToNodeWRTName(attr,nh.getNodeName())) {
              
              NodeId attrId = aml.getId(attr);
              NodeId nhId = nh.getNodeId();
              // index is 159 minus what indexOfMSDB returns for the child and attribute ids. With
              // level 10 and down 3, a child with index 7 or more is always waited on; a lower one
              // is waited on only when its index is at least upValue and no lease from it exists.
              int index = 159-nhId.indexOfMSDB(attrId);
              
              if (index >= level-down) {
                pc.put(nh, new Integer(index));
                
                if (Log.ifp(8)) System.out.println(aml.lnh+", prefix "+myPrefix+": Will wait on "+nh);
                
              } else if (index >= upValue) {
                LeaserModule lm = aml.getLeaserModule(myPrefix,attr);
                if (AML.DYNAMIC_UPDOWN && lm != null
                    && lm.isLeasedFromChild(new VirtualNodeID(nh,null)))
                {
                  // value already leased from this child, no need to wait on it
                } else {
                  pc.put(nh, new Integer(index));
                  if (Log.ifp(8)) System.out.println(aml.lnh+", prefix "+myPrefix+": Will wait on "+nh);
                  
                }
                }
            }
          }
        }
        
        // add any "child" data for current local node
        Assert.myAssert(myPrefix.getLength()>0);
        // This node also acts as its own virtual child at the prefix two shorter, and it joins the
        // wait set under the same rules as remote children, keyed by aml.lnh.
        Prefix localPrefix = Prefix.getPrefixForIdWithLevel(aml.getId(attr),myPrefix.getLength()-2);
        int selfPrefixLength = aml.getMatchingPrefixLength(localPrefix,attr);
        if (selfPrefixLength >= level-down) {
          pc.put(aml.lnh,new Integer(selfPrefixLength));
          if (Log.ifp(8)) System.out.println(aml.lnh+", prefix "+myPrefix+": Will wait on "+aml.lnh);
        } else if (upValue <= selfPrefixLength) {
          LeaserModule lm = aml.getLeaserModule(myPrefix,attr);
          if (AML.DYNAMIC_UPDOWN && lm != null
              && lm.isLeasedFromChild(new VirtualNodeID(aml.lnh,localPrefix))) { 
            // value already leased from the local virtual child, no need to wait on it
          } else {
            pc.put(aml.lnh, new Integer(selfPrefixLength));
            if (Log.ifp(8)) System.out.println(aml.lnh+", prefix "+myPrefix+": Will wait on "+aml.lnh);
            
          }
        }
        
        // pc has set of values
        if (pc.size()>0) {
          return new ProbeAction(ProbeAction.SENDDOWN,pc);
        } else {
          return new ProbeAction(ProbeAction.LOCALOP,null);
        }
      } else { // local node is root
        return new ProbeAction(ProbeAction.LOCALOP,null);
      }
    } 
    
  }
  
  public void respondLocally(Prefix myPrefix,ProbeMessage pmsg) {
    Attribute attr = pmsg.attr;
    int prefixLength = aml.getMatchingPrefixLength(myPrefix,attr);
    // When the probe wants a higher level than this prefix covers, the reply is built from the
    // stored ancestor entries with this node's own entry first, trimmed to the requested level.
    // Otherwise this subtree's aggregate is the answer.
    if (pmsg.level > prefixLength) {
      Vector vec = new Vector(aml.amib.getAMIB(myPrefix,attr));
      AncestorMIBEntry myAME = aml.getLocalAmibEntry(myPrefix,attr);
      vec.add(0,myAME);
      
      vec = aml.amib.getEntriesMatchingPrefixLength(vec,pmsg.level);
      
      sendProbeResponseToChild(myPrefix,pmsg,vec);
    } else {
      respondWithLocalAggregate(myPrefix,pmsg);
    }
    
    // Continuous probes stay stored after the first reply so later updates keep answering them;
    // the empty child table means every later child update for the attribute triggers a reply.
    if (pmsg.continuous) {
      if (pmsg.level <= prefixLength || aml.getParent(myPrefix) == null) { // a "top-down" probe, must get return at every level
        storeProbeToChild(myPrefix,pmsg,new Hashtable()); 
      } else { // a "bottom up" probe, must follow probe message up the tree
        storeProbeToParent(myPrefix,pmsg);
      }
    }
  }
    

  public void sendProbeToParent(Prefix prefix,
                                ProbeMessage pmsg) {
    
    NodeHandle parent = aml.getParent(prefix);
    
    // The probe is stored before sending, so the parent's reply finds it in probesToParent, even
    // when that reply is produced within this call because the parent is this node.
    storeProbeToParent(prefix,pmsg);
    
    // When this node is its own parent, the probe is re-run at a prefix of the same length,
    // computed for the attribute id, instead of being sent as a message.
    if (parent.equals(aml.lnh)) {
      Prefix prefixToSend = Prefix.getPrefixForIdWithLevel(aml.getId(pmsg.attr),prefix.getLength());
      newProbe(prefixToSend,clone(pmsg));
    } else {
      parent.receiveMessage(clone(pmsg));
    }
  }

  public void sendProbeToChildren(Prefix prefix,
                                  ProbeMessage pmsg,
                                  Hashtable pc) {
    // The table passed in becomes the live wait set that onChildUpdate shrinks as replies arrive.
    storeProbeToChild(prefix,pmsg,pc);
    
    Enumeration childEnum = pc.keys();
    while(childEnum.hasMoreElements()) {
      NodeHandle child = (NodeHandle) childEnum.nextElement();
      ProbeMessage toSend = clone(pmsg);
      // Each child's copy is narrowed to the level that child can answer: a probe with level 10
      // and down 3 sent to a child with level 8 gives level 8, up 8 and down 1.
      toSend.level = ((Integer) pc.get(child)).intValue();
      toSend.up = toSend.level;
      toSend.down = pmsg.down - (pmsg.level - toSend.level);
      toSend.fromParent  = true;
      if (child.equals(aml.lnh)) {
        Prefix prefixToSend = Prefix.getPrefixForIdWithLevel(aml.getId(pmsg.attr),prefix.getLength()-2);
        newProbe(prefixToSend,toSend);
      } else {
        child.receiveMessage(toSend);
      }
    }
  }
  
  public void newProbe(Prefix prefix,
                       ProbeMessage pmsg)
  {
    Attribute attr = pmsg.attr;

    ProbeAction pa = actionForProbe(prefix,attr,pmsg.level,pmsg.up,pmsg.down);

    if (pa.type == ProbeAction.LOCALOP)
      respondLocally(prefix,pmsg);
    else if (pa.type == ProbeAction.SENDUP)
      sendProbeToParent(prefix,pmsg);
    else if (pa.type == ProbeAction.SENDDOWN)
      sendProbeToChildren(prefix,pmsg,pa.children);
    
    // The leaser module sees every probe after dispatch, whichever action was taken.
    if (AML.DYNAMIC_UPDOWN) {
      LeaserModule lm = aml.getLeaserModule(prefix,attr);
      if (lm != null)
        lm.onProbe(pmsg);
    }
    
  }
  
  public void onChildUpdate(Prefix prefix, Attribute attr, Object value,
                             NodeHandle child) {
    if (Log.ifp(6))
      System.out.println(aml.lnh+" "+prefix+": probe: Got child update from "+child);

    Hashtable pctable = probesToChild.get(prefix);

    if ((pctable==null) || (pctable.size()==0)) {
      if (Log.ifp(6))
        System.out.println(aml.lnh+" "+prefix+": probe: No entries in probeToChild table");
      return;
    }

    Iterator iter = pctable.keySet().iterator();
    while (iter.hasNext()) {
      ProbeMessage pmsg = (ProbeMessage) iter.next();
      
      // an update from a child may answer a probe waiting on it
      if(Log.ifp(6))
        System.out.println("pmsg considering: "+pmsg.level);
      // Probes for other attributes at this prefix are left untouched.
      if (pmsg.attr.equals(attr)) {
        Hashtable pclist = (Hashtable) pctable.get(pmsg);

        Assert.myAssert(pclist!=null,"pclist == null implies that some problem with above stmt!");
        
        if (pclist!=null) {
          // A null child removes nothing, so the call only re-checks whether a wait set is already
          // empty.
          if ((child!=null) && pclist.containsKey(child))
            pclist.remove(child);
        }

        if ((pclist==null) || (pclist.size()==0)) { // local node satisfies all its children. so respond
          if (Log.ifp(6))
            System.out.println(aml.lnh+" "+prefix+": pmsg for level "+pmsg.level+" satisfied");

          respondWithLocalAggregate(prefix, pmsg);
          
          // Non-continuous probes are dropped through the iterator once answered, together with
          // their callbacks; a continuous probe stays and answers again on each later update.
          if (!pmsg.continuous) {
            iter.remove();
            aml.probeCallBackTable.remove(pmsg);
          }
        }
       }
    }
  }

  public void onParentUpdate(Prefix prefix, UpdateMessage umsg) {
    if (Log.ifp(6))
      System.out.println(aml.lnh+" "+prefix+": probetable got umsg from parent: " + umsg);
    Hashtable ptable = probesToParent.get(prefix);

    if ((ptable==null) || (ptable.size()==0)) {
      if (Log.ifp(6))
        System.out.println("No entries in probeToParent table");
      return;
    }
    
    Iterator iter = ptable.keySet().iterator();
    while (iter.hasNext()) {
      ProbeMessage pmsg = (ProbeMessage) iter.next();

      if(Log.ifp(6))
        System.out.println("pmsg considering: "+pmsg.level+" "+pmsg.attr);
      
      if(pmsg.attr.equals( umsg.getAttr() )) {
        AncestorMIBEntry ame = (AncestorMIBEntry)
          ((Vector) umsg.getValue()).lastElement();

        if(Log.ifp(6)) System.out.println("umsg has level "+ame.prefixLength);
        // The update answers the probe once its top entry reaches the probe's level or names no
        // parent to climb to.
        if (ame.prefixLength >= pmsg.level || ame.parentName == null) {
          
          // The vector is copied, so prepending this node's own entry and trimming leave the
          // update message's vector unchanged.
          Vector value = new Vector((Vector) umsg.getValue());
          
          AncestorMIBEntry localAME = aml.getLocalAmibEntry(prefix,pmsg.attr);
          value.add(0,localAME);
          
          value = aml.amib.getEntriesMatchingPrefixLength(value, pmsg.level);
          
          sendProbeResponseToChild(prefix,pmsg,value);
          
          if(!pmsg.continuous) {
            iter.remove();
            aml.probeCallBackTable.remove(pmsg);
          }
        }
      }
    }
  }

  public void onNewChild(Prefix prefix, NodeHandle child) {
  }

  public void onChildFail(Prefix prefix, NodeHandle child) {
  }

  public void onNewParent(Prefix prefix, NodeHandle parent) {
    // parent has just been added
    // Removed before re-running, so probes that newProbe stores again land in a fresh table rather
    // than the one being iterated. Each is then sent to the new parent or answered locally.
    Hashtable ptable = probesToParent.deleteKey(prefix);
    
    if (ptable!=null) {
      Iterator iter = ptable.keySet().iterator();
      while (iter.hasNext()) {
        ProbeMessage pmsg = (ProbeMessage) iter.next();
        newProbe(prefix,pmsg);
      }
    }
  }

}
