/*
 * Drives a simulated AML run on a TimedTreeMetricNetwork. main parses flags into locals and the
 * static sizes, then builds numnodes Pastry nodes one at a time, each joining through the node
 * built before it and wrapped in an AML and a DHTAMLInterface. hdhtNodes, dataObjects and nodeMap
 * share one index per node, and nodeMap lets checkMapsConsistency go from a handle to the peer
 * whose maps it must cross-check. After each injected message the simulator is drained until
 * simulate returns false, and the step count and simulated time for that phase are printed.
 */
package rice.pastry.AML.testing;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

import rice.pastry.AML.AML;
import rice.pastry.AML.AggrFunc;
import rice.pastry.AML.DHTAMLInterface;
import rice.pastry.AML.HashHashTable;
import rice.pastry.AML.Prefix;
import rice.pastry.AML.ProbeCallBack;
import rice.pastry.AML.messaging.InstallMessage;
import rice.pastry.AML.messaging.LocalProbeMessage;
import rice.pastry.AML.messaging.ProbeMessage;
import rice.pastry.AML.messaging.UpdateMessage;
import rice.pastry.Assert;
import rice.pastry.Log;
import rice.pastry.NodeHandle;
import rice.pastry.PastryNode;
import rice.pastry.PastrySeed;
import rice.pastry.direct.TimedTreeMetricNetwork;
import rice.pastry.hdht.GenericNodeNameFactory;
import rice.pastry.hdht.HdhtDirectPastryNodeFactory;
import rice.pastry.standard.RandomNodeIdFactory;

/**
 * Simulated test of AML install, update and probe messages. 
 * 
 */
public class AMLTest { 
    
    /**
     * Creates nodes attached to simulator; the constructor gives it a name factory built from
     * numnodes and bf.
     */
    private HdhtDirectPastryNodeFactory factory;

    private TimedTreeMetricNetwork simulator;

    /**
     * Holds each PastryNode in creation order; its last element is the bootstrap for the next
     * node.
     */
    private Vector hdhtNodes;
    /**
     * Holds one DHTAMLInterface per node, at the same index as that node's PastryNode in
     * hdhtNodes.
     */
    private Vector dataObjects;
    private Random rng;
    
    /**
     * Read by the constructor, so main must set it from -nodes before creating the AMLTest. It
     * also bounds every per-node loop.
     */
    private static int numnodes = 1;
    private static int bf = 2;
    private static int nummsgs = 1;

    /**
     * Maps each node's handle to its index in dataObjects. main fills it after each node's join
     * has been simulated, and checkMapsConsistency reads it to reach a parent's or child's AML.
     */
    private Hashtable nodeMap = null; //for verification


    public AMLTest() { 
        simulator = new TimedTreeMetricNetwork();
        factory = new HdhtDirectPastryNodeFactory(new RandomNodeIdFactory(), simulator);
        // The name factory receives the static sizes as they are at construction time, so later
        // changes to numnodes or bf do not reach it.
        GenericNodeNameFactory g = new GenericNodeNameFactory(numnodes, bf);
        factory.setNodeNameFactory(g);

        hdhtNodes = new Vector();
        dataObjects = new Vector();
        rng = new Random(PastrySeed.getSeed());
	nodeMap = new Hashtable();
    }

    /**
     * Returns the handle of the most recently created node, or null when there is none yet.
     * lastElement throws NoSuchElementException on an empty Vector and that exception is
     * swallowed, so the first node starts without a bootstrap.
     */
    private NodeHandle getBootstrap() {
	NodeHandle bootstrap = null;
	try {
	    PastryNode bnode = (PastryNode) hdhtNodes.lastElement();
	    bootstrap = bnode.getLocalHandle();
	} catch (NoSuchElementException e) {
	}
	return bootstrap;
    }

    public void makePastryNode() {
        // getBootstrap runs before the new node is appended, so the third node joins through the
        // second.
        PastryNode pn = factory.newNode(getBootstrap());
        // hdhtNodes and dataObjects are appended together, which keeps index i of both tied to the
        // same node.
        hdhtNodes.addElement(pn);
	AML aml = new AML(pn);
        DHTAMLInterface al = new DHTAMLInterface(pn, aml);
        dataObjects.addElement(al);
        if (Log.ifp(5))
            System.out.println("created " + pn);
    }
    

    /**
     * Runs one simulator step. Callers loop until it returns false to drain all pending work, and
     * count the true returns as the phase's message count.
     */
    private boolean simulate() {
    	return simulator.simulate(); 
    }
    

    /**
     * Asserts that every node's parent and child links agree with each other and with the peers
     * they name. It expects all nodes built and nodeMap filled, and fails through Assert.myAssert
     * on the first mismatch.
     */
    public void checkMapsConsistency(){
	System.out.println("Checking inverse mappings consistency");
	for(int i=0; i < numnodes; i++){
	    DHTAMLInterface dhtamli = (DHTAMLInterface)dataObjects.get(i);
	    
	    NodeHandle localNH = dhtamli.getNodeHandle();
	    AML aml = dhtamli.getAML();
	    Enumeration e1 = aml.invParentMap.keys();

	    //check invParent
	    //parent says i am your child. so let me fetch parent and check
	    while(e1.hasMoreElements()){
		// For each key of invParentMap and each of its prefixes, the node's own getParent for that
		// prefix must equal that key; a null parent also fails.
		NodeHandle child = (NodeHandle)e1.nextElement();
		Enumeration e2 = aml.invParentMap.get(child).keys();
		while(e2.hasMoreElements()){
		    Prefix prefix = (Prefix)e2.nextElement();
		    NodeHandle parent = aml.getParent(prefix);
		    Assert.myAssert((parent != null && parent.equals(child)), localNH + ": invParentCheck failed ");
		}
	    }

	    //check invChild. child says i am your parent. so let me fetch it and check
	    Enumeration e3 = aml.invChildMap.keys();
	    while(e3.hasMoreElements()){
		NodeHandle parent = (NodeHandle)e3.nextElement();
		Enumeration e4 = aml.invChildMap.get(parent).keys();
		while(e4.hasMoreElements()){
		    Prefix prefix = (Prefix)e4.nextElement(); //the prefix to which child belongs
		    // The key must appear in this node's childMap under the same prefix; on failure the
		    // whole childMap is printed before asserting.
		    Hashtable cset = aml.childMap.get(prefix);
		    if( cset == null || !cset.containsKey(parent)){
			if(cset == null) System.out.println(" cset is null");
			System.out.println(" Node Handle: " + parent + " prefix " + prefix);
			aml.childMap.printMap();
			Assert.myAssert(false, localNH +  " failed ");
		    }
		}
	    }
	}
	System.out.println("Done -- Checking inverse mappings consistency");
	
        //check parentMap -----------------------
	System.out.println("Checking parentMap consistency");
	for(int i=0; i < numnodes; i++){
	    DHTAMLInterface dhtamli = (DHTAMLInterface)dataObjects.get(i);
	
	    Hashtable parentMap = dhtamli.getAML().parentMap;
	    NodeHandle localNH = dhtamli.getNodeHandle();

	    Enumeration e1 = parentMap.keys();

	    while(e1.hasMoreElements()){
		Prefix prefix = (Prefix)e1.nextElement();
		NodeHandle parent = dhtamli.getAML().getParent(prefix);
		// Prefixes where the node is its own parent have no peer to check. A null parent would
		// throw NullPointerException here.
		if( parent.equals(localNH))continue; //ignore. dont check

		// nodeMap turns the parent handle into an index. For example, if node 1 maps prefix P to
		// node 2's handle, node 2's childMap entry for P must contain node 1's handle. A parent
		// absent from nodeMap throws NullPointerException.
		int parentIndex = ((Integer)nodeMap.get(parent)).intValue();
		DHTAMLInterface dhtamlp = (DHTAMLInterface)dataObjects.get(parentIndex);
		HashHashTable cmap = dhtamlp.getAML().childMap; //cmap has lots of prefixes.
		//get right prefix; check for local node in it
		Hashtable cset = cmap.get(prefix); //this must contain local as a child
		boolean ok = (cset != null && cset.containsKey(localNH)); 
		Assert.myAssert(ok);
	    }
	}
	System.out.println("Done -- Checking parentMap consistency");

	
	//check child map now

	System.out.println("Checking childMap consistency");
	for(int i=0; i < numnodes; i++){
	    DHTAMLInterface dhtamli = (DHTAMLInterface)dataObjects.get(i);
	    NodeHandle localNH = dhtamli.getNodeHandle();
	    HashHashTable childMap = dhtamli.getAML().childMap;
	    Enumeration e1 = childMap.keys();
	    while(e1.hasMoreElements()){
		Prefix prefix = (Prefix)e1.nextElement();
		Hashtable cset = childMap.get(prefix);
		Enumeration e2 = cset.keys();
		while(e2.hasMoreElements()){
		    NodeHandle child = (NodeHandle)e2.nextElement();

		    // Mirror of the parentMap check: each child listed under a prefix must, in its own
		    // AML, name this node as its parent for that prefix.
		    int childIndex = ((Integer)nodeMap.get(child)).intValue();
		    DHTAMLInterface dhtamlc = (DHTAMLInterface)dataObjects.get(childIndex);
		    NodeHandle parent = dhtamlc.getAML().getParent(prefix);
		    boolean ok = (parent != null && parent.equals(localNH));
		    Assert.myAssert(ok);
		}
	    }
	}
	System.out.println("Done -- Checking childMap consistency");
    }    


    public static void main(String[] args) {
	String fileName = "nfile";
	// up, down and probe level all default to 160 and are overridden by -upValue, -downValue and
	// -probeLevel.
	int upValue = 160;
	int downValue = 160;
	int probeLevel = 160;
	boolean check = false;
	boolean cont = false;
	int numProbes = 1;

	// process command line arguments
	Log.init(args);
	// Each value flag needs a following argument and is ignored without one. The value is not
	// skipped, so it is also tested as a flag, and a non-numeric value for an integer flag throws
	// NumberFormatException.
	for (int argc = 0; argc < args.length; argc++) {
	    if (args[argc].equals("-nodes") && argc+1 < args.length) 
		numnodes = Integer.parseInt(args[argc+1]);
	    if (args[argc].equals("-bf") && argc+1 < args.length) 
		bf = Integer.parseInt(args[argc+1]);
	    if (args[argc].equals("-msgs") && argc+1 < args.length) 
		nummsgs = Integer.parseInt(args[argc+1]);
	    if (args[argc].equals("-fileName") && argc+1 < args.length) 
		fileName = args[argc+1];

	    if (args[argc].equals("-upValue") && argc+1 < args.length) 
		upValue = Integer.parseInt(args[argc+1]);
	    if (args[argc].equals("-downValue") && argc+1 < args.length) 
		downValue = Integer.parseInt(args[argc+1]);
	    if (args[argc].equals("-probeLevel") && argc+1 < args.length) 
		probeLevel= Integer.parseInt(args[argc+1]);

	    if (args[argc].equals("-numProbes") && argc+1 < args.length) 
		numProbes= Integer.parseInt(args[argc+1]);

	    if (args[argc].equals("-checkMap")) 
		check = true;
	    if (args[argc].equals("-cont")) 
		cont = true;
	    // Sets the static AML.DYNAMIC_UPDOWN before any node is built.
	    if (args[argc].equals("-lease")) 
		AML.DYNAMIC_UPDOWN = true;
	    if (args[argc].equals("-help")) {
		// Prints the usage text and exits with status 1 before any node is built.
		System.out.println("Usage: HelloWorldHdht [-msgs m] [-nodes n] [-verbose|-silent|-verbosity v|-probeLevel i|-upValue u|-downValue d]");
		System.exit(1);
	    }
	}
        
        // Built only after parsing, because the constructor passes numnodes and bf to the node
        // name factory.
        AMLTest at = new AMLTest();
        // construct the nodes, and wait for them to converge

        for (int i=0; i<numnodes; i++) { 
            at.makePastryNode();  
            while(at.simulate());      	
	    // The join is fully simulated before the handle is recorded, and before the next node
	    // bootstraps from this one.
	    DHTAMLInterface dhtamli = (DHTAMLInterface)at.dataObjects.get(i);
            at.nodeMap.put(dhtamli.getNodeHandle(), new Integer(i));  
        }

	// These are the first and last nodes, and with one node both are the same interface. With
	// numnodes of 0, get(0) throws ArrayIndexOutOfBoundsException.
	DHTAMLInterface baseAMLn1 = (DHTAMLInterface)at.dataObjects.get(0);
        DHTAMLInterface baseAMLn2 = (DHTAMLInterface)at.dataObjects.get(numnodes-1);
  
	if(check){
	    // Runs only with -checkMap, after all joins have been simulated.
	    at.checkMapsConsistency();
	}

	NodeHandle nh1 = baseAMLn1.getNodeHandle();
	// The aggregation function carries the up and down values from the command line; its name
	// matches the attribute type that the updates and probes use.
	AggrFunc aggrfunc = new TestAggrFunc("nfile", upValue, downValue);
	
	//install file aggrfunc
	nh1.receiveMessage(new InstallMessage(baseAMLn1.getAddress(), nh1, aggrfunc));
	// Each phase follows this pattern: note the simulated time, drain the simulator while counting
	// true returns, then print the count and the elapsed simulated time.
	double startTime = at.simulator.getTime();
	int m = 0;
	while(at.simulate()){
	    m++;
	}
        System.out.println("Msg Count " + m + " Time taken " + (at.simulator.getTime() - startTime)); 

	//update n1
	nh1.receiveMessage(new UpdateMessage(baseAMLn1.getAddress(), nh1, "nfile", fileName, new Integer(1)));
	startTime = at.simulator.getTime();
	m = 0;
	while(at.simulate()){
	    m++;
	}
        System.out.println("Msg Count " + m + " Time taken " + (at.simulator.getTime() - startTime)); 

	

	

	//probe non-continuous start from n1
	ProbeCallBack callback = new ProbeCallBack(){
		public void onAnswer(ProbeMessage m, Object o){
		    System.out.println("call back invoked.. got answer: " + o);
		}
	    };
	for(int i =0; i < numProbes; i++){
	    // Every probe here uses serial number 10, the first node's name, the same sender and the
	    // same level, so ProbeMessage.equals treats them all as equal.
	    LocalProbeMessage probemsg1 = new LocalProbeMessage(baseAMLn1.getAddress(), nh1, "nfile", fileName, nh1.getNodeName().toString(), 10, callback);
	    // Replaces the default level of NodeId.nodeIdBitLength; continuous comes from -cont.
	    probemsg1.level = probeLevel;
	    probemsg1.continuous = cont;
	    nh1.receiveMessage(probemsg1);


	    startTime = at.simulator.getTime();
	    m = 0;
	    while(at.simulate()){
		m++;
	    }
	    System.out.println("Msg Count " + m + " Time taken " + (at.simulator.getTime() - startTime)); 
	}

	for(int i =0; i < numProbes; i++){
	    //update nodes in turn
	    DHTAMLInterface dbai = (DHTAMLInterface)(at.dataObjects.get(i%numnodes));
	    NodeHandle nh = dbai.getNodeHandle();
	    nh.receiveMessage(new UpdateMessage(baseAMLn2.getAddress(), nh, "nfile", fileName, new Integer(1)));
	    startTime = at.simulator.getTime();
	    m = 0;
	    while(at.simulate()){
		m++;
	    }
	    System.out.println("Msg Count " + m + " Time taken " + (at.simulator.getTime() - startTime)); 
	}
	
	for(int i =0; i < numProbes; i++){
	    //probe non-continuous start from n1
	    LocalProbeMessage probemsg1 = new LocalProbeMessage(baseAMLn1.getAddress(), nh1, "nfile", fileName, nh1.getNodeName().toString(), 10, callback);
	    probemsg1.level = probeLevel;
	    probemsg1.continuous = cont;
	    nh1.receiveMessage(probemsg1);


	    startTime = at.simulator.getTime();
	    m = 0;
	    while(at.simulate()){
		m++;
	    }
	    System.out.println("Msg Count " + m + " Time taken " + (at.simulator.getTime() - startTime)); 
	}


	//reaggregation probe -- start from n1 with explicit up/down
	LocalProbeMessage probemsg1 = new LocalProbeMessage(baseAMLn1.getAddress(), nh1, "nfile", fileName, nh1.getNodeName().toString(), 10, callback);
	probemsg1.level = probeLevel;
	probemsg1.continuous = cont;
	// Moving up and down off their default of -1 makes this a two-stage reaggregation probe. up
	// follows -probeLevel, while down is fixed at 160 whatever -downValue says.
	probemsg1.up = probeLevel;
	probemsg1.down = 160;

	nh1.receiveMessage(probemsg1);
	startTime = at.simulator.getTime();
	m = 0;
	while(at.simulate()){
	    m++;
	}
	System.out.println("Reaggregation -- Msg Count " + m + " Time taken " + (at.simulator.getTime() - startTime)); 

	// Runs only when the probes were continuous. The update is sent at the last node, which is
	// also the first node when numnodes is 1.
	if(cont){
	    //update a leaf
	    UpdateMessage updMsg = new UpdateMessage(baseAMLn2.getAddress(), baseAMLn2.getNodeHandle(), "nfile", fileName, new Integer(1));
	    baseAMLn2.getNodeHandle().receiveMessage(updMsg);	
	    startTime = at.simulator.getTime();
	    m = 0;
	    while(at.simulate()){
		m++;
	    }
	    System.out.println("Msg Count " + m + " Time taken " + (at.simulator.getTime() - startTime)); 
	}

	
    }
}
