package rice.pastry.AML.messaging;

import rice.pastry.AML.Attribute;
import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;

public class ProbeMessage extends Message {
    
    private NodeHandle fromNode;
    public String origNodeName; //for book-keeping. like invMap -- need this in reply too 
    public Attribute attr;
    public int serialNum;
    public boolean continuous = false;
    /**
     * The default level is nodeIdBitLength. The test overwrites it per probe through this public field.
     */
    public int level = NodeId.nodeIdBitLength;
    public int up = -1;  //will be -1 in a regular probe. but may be specified in 2-stage probe, for reaggregation
    public int down = -1;
    public boolean fromParent = false;

    

    public ProbeMessage(Address addr, NodeHandle fromNode, Attribute attr, String origNodeName, int serialNum) {
	super(addr);
	this.fromNode = fromNode;
	this.attr = attr;
	this.origNodeName = origNodeName;
	this.serialNum = serialNum;
    }

    public ProbeMessage(Address addr, NodeHandle fromNode, Attribute attr, String origNodeName, int serialNum, int up, int down) {
	super(addr);
	this.fromNode = fromNode;
	this.attr = attr;
	this.origNodeName = origNodeName;
	this.serialNum = serialNum;
	this.up = up;
	this.down = down;
    }

    public String toString() {
	return "ProbeMsg from " + fromNode;
    }
    
    public NodeHandle getFromNode() {
	return  fromNode;
    }



    /**
     * Two probes are equal when origin name, serial number, level and sender all match. Attribute,
     * up, down, continuous and fromParent play no part.
     */
    public boolean equals(Object o) {
        ProbeMessage pmsg = (ProbeMessage) o;
        return (pmsg.origNodeName.equals(origNodeName) 
		&& pmsg.serialNum ==  serialNum
		&& pmsg.level == level
		&& pmsg.fromNode.equals(fromNode));
    }

    /**
     * Built from fields that equals compares, so equal probes share a hash.
     */
    public int hashCode() {
	return origNodeName.hashCode() ^ serialNum ^ fromNode.hashCode();
    }

}
