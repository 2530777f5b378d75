/*
 * Carries an attribute and an untyped value from a sender. Its fields are public and mutable, and
 * setFromNode, setValue and setFromParent allow a message to be changed after it is created.
 */
package rice.pastry.AML.messaging;

import rice.pastry.AML.Attribute;
import rice.pastry.NodeHandle;
import rice.pastry.messaging.Address;
import rice.pastry.messaging.Message;

public class UpdateMessage extends Message {
    
    public NodeHandle fromNode;
    public Attribute attr;
    public Object value;
    /**
     * Starts false and is only switched on by setFromParent.
     */
    public boolean fromParent = false;

    public UpdateMessage(Address addr, NodeHandle fromNode, Attribute attr,  Object value) {
	super(addr);
	this.fromNode = fromNode;
	this.attr = attr;
	this.value = value;
    }


    /**
     * Builds the Attribute from its type and name, which is the form AMLTest uses.
     */
    public UpdateMessage(Address addr, NodeHandle fromNode, String attrType, String name,  Object value) {
	super(addr);
	this.fromNode = fromNode;
	this.attr = new Attribute(attrType, name);
	this.value = value;
    }

    public String toString() {
	return "UpdateMsg from " + fromNode +
	    " attrType, name:"  + attr + 
	    " val:" + value;
    }
    
    public NodeHandle getFromNode() {
	return  fromNode;
    }

    public boolean isFromParent(){
	return fromParent;
    }
    
    public void setFromParent(){
	fromParent = true;
    }
    
    public void setFromNode(NodeHandle n){
	fromNode = n;
    }

    /**
     * Delegates to attr, so a message built with a null Attribute throws NullPointerException here
     * and in getAttrName.
     */
    public String getAttrType(){
	return attr.type();
    }
    
    public String getAttrName(){
	return attr.name();
    }
    
    public Attribute getAttr(){
	return attr;
    }
    
    public Object getValue(){
	return value;
    }
    
    public void setValue(Object o){
	value = o;
    }




}
