/*
 * A ProbeMessage that also holds a ProbeCallBack, and that builds its Attribute from a type string
 * and a name string.
 */
package rice.pastry.AML.messaging;

import rice.pastry.AML.Attribute;
import rice.pastry.AML.ProbeCallBack;
import rice.pastry.NodeHandle;
import rice.pastry.messaging.Address;

public class LocalProbeMessage extends ProbeMessage {
    public ProbeCallBack callback; //aml initiated probe
 
    

    public LocalProbeMessage(Address addr, NodeHandle fromNode, String attrType, String name, 
			     String origNode, int serialNum, ProbeCallBack callback) {
	// origNode becomes the parent's origNodeName, while level, up and down keep the defaults that
	// ProbeMessage gives them.
	super(addr, fromNode, new Attribute(attrType, name), origNode, serialNum);
	this.callback = callback;
    }

    






}
