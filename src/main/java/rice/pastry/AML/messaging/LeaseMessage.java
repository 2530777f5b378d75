/*
 * Carries a sender handle, an Attribute and an integer lease level, plus a fromParent flag that
 * starts false.
 */
package rice.pastry.AML.messaging;

import rice.pastry.AML.Attribute;
import rice.pastry.NodeHandle;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;

public class LeaseMessage extends Message {
    
    private NodeHandle fromNode;
    private boolean fromParent;
    private Attribute attr;
    private int leaseLevel;
    
    

    public LeaseMessage(Address addr, NodeHandle fromNode, Attribute attr,  int level) {
	super(addr);
	this.fromNode = fromNode;
	this.attr = attr;
	this.leaseLevel = level;
    }

    /**
     * One-way switch: nothing in the class sets fromParent back to false, so a message marked here
     * stays marked.
     */
    public void setFromParent(){
	fromParent = true;
    }

    public boolean isFromParent(){
	return fromParent;
    }

    /**
     * Shows the sender, the flag and the lease level, but not the attribute.
     */
    public String toString() {
	return "LeaseMsg from " + fromNode + "(fromPar:" + fromParent + 
	    ") lease: " + leaseLevel;
    }
    
    public NodeHandle getFromNode() {
	return  fromNode;
    }
    
    public int getLease() {
	return leaseLevel;
    }
    
    public Attribute getAttr(){
	return attr;
    }


}
