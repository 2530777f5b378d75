/*
 * Carries an AggrFunc together with the handle of the node that sent it; both are set once in the
 * constructor and only read afterwards.
 */
package rice.pastry.AML.messaging;

import rice.pastry.AML.AggrFunc;
import rice.pastry.NodeHandle;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;

public class InstallMessage extends Message {
    
    private NodeHandle fromNode;
    private AggrFunc aggrfunc;

    public InstallMessage(Address addr, NodeHandle fromNode, AggrFunc af) {
	super(addr);
	this.fromNode= fromNode;
	aggrfunc = af;
	
    }

    public String toString() {
	return "InstallMsg from " + fromNode;
    }
    
    public NodeHandle getFromNode() {
	return  fromNode;
    }
    
    public AggrFunc getAggrFunc() {
	return aggrfunc;
    }

}
