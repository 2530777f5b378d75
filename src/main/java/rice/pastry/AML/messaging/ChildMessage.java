/*
 * Carries a sender handle, a Prefix and a wasAdded flag, all fixed in the constructor and only
 * read back through the getters.
 */
package rice.pastry.AML.messaging;

import rice.pastry.AML.Prefix;
import rice.pastry.NodeHandle;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;

public class ChildMessage extends Message {
    
    private NodeHandle fromNode;
    private Prefix prefix;
    private boolean wasAdded;

    public ChildMessage(Address addr, NodeHandle fromNode, Prefix prefix, boolean wasAdded) {
	super(addr);
	this.fromNode = fromNode;
	this.prefix = prefix;
	this.wasAdded = wasAdded;
    }

    /**
     * Leaves the prefix out of the text, so two messages that differ only in prefix print the
     * same.
     */
    public String toString() {
	return "ChildMsg from " + fromNode + 
	    " wasAdded: " + wasAdded;
    }
    
    public NodeHandle getFromNode() {
	return  fromNode;
    }

    public Prefix getPrefix(){
	return prefix;
    }

    public boolean getWasAdded(){
	return wasAdded;
    }

 

}
