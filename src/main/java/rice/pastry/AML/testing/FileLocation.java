/*
 * Runs a simulated Pastry network of numnodes nodes, each wrapped in AML and a DHTAMLInterface, to
 * test file location by aggregation. doit fixes the order: init builds the simulator, factory and
 * collections; nodes are created; a FileLocationAggrFunc is installed; random file names are made
 * and given hosts; and each host publishes its files. Queries and a delete-then-query follow.
 * After each injected message the code calls simulate() until it returns false, so every step
 * settles before the next one starts. Answers are printed by FileLocationProbeCallBack.
 */
package rice.pastry.AML.testing;

import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

import rice.pastry.AML.AML;
import rice.pastry.AML.DHTAMLInterface;
import rice.pastry.AML.messaging.InstallMessage;
import rice.pastry.AML.messaging.LocalProbeMessage;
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

public class FileLocation {
  
  // direct model stuff
  private HdhtDirectPastryNodeFactory factory;
  /**
   * Messages only move when simulate() is pumped on this network.
   */
  private TimedTreeMetricNetwork simulator;
  /**
   * hdhtNodes and dataObjects are parallel: index i in both is the ith created node, and getNode
   * and getIntf rely on that.
   */
  private Vector hdhtNodes;
  private Vector dataObjects;
  private Random rng;
  
  // parameters of simulation
  // number of nodes 
  private static int numnodes = 1;
  
  // branching factor 
  private static int bf = 2;

  // number of messages sent in a row
  private static int nummsgs = 1;

  /**
   * Maps each node's handle to its creation index, filled in createNodes.
   */
  private Hashtable nodeMap = null;

    // file parameters
  String fname = "nfile";
  
  // default AML parameters
  int upValue = 160;
  /**
   * upValue and downValue are passed straight to the FileLocationAggrFunc built in
   * installAggrFunc.
   */
  int downValue = 0;
  /**
   * Copied into the level field of every probe sent.
   */
  int probeLevel = 160;
  boolean continuousProbe = false;
  // simulation parameters
  int numProbes = 1;
  /**
   * replFactor is the number of distinct hosts per file and must not exceed numnodes, which
   * assignFilesToNodes asserts.
   */
  int numFiles = 10;
  int replFactor = 1;
  
  // simulated application data
  Vector files;
  /**
   * Maps a file name to its index in files; a duplicate random name overwrites the earlier index.
   */
  Hashtable filesMap;
  // numbers of the hdht nodes that host the file with given id
  Vector filesToNodes;
  // vector of vectors of ids of files stored on node
  Vector nodesToFiles;

  /**
   * The same attribute type keys the install, the updates and the probes, so they must all match.
   */
  String attrType = "FileLocation";

  /**
   * Fixed seed 1, so file names, host choices and probe origins repeat across runs; it is separate
   * from rng, which is seeded from PastrySeed.
   */
  private static final Random random = new Random(1);


 /**
   * initializes simulation infrastructure
  */
  public void init() {
    this.simulator = new TimedTreeMetricNetwork();


    factory = new HdhtDirectPastryNodeFactory(new RandomNodeIdFactory(), simulator);
      
    // Uses numnodes and bf, so parseArgs must run before init, as main does.
    GenericNodeNameFactory gnnf = new GenericNodeNameFactory( numnodes, bf);
    factory.setNodeNameFactory(gnnf);

    hdhtNodes = new Vector();
    dataObjects = new Vector();
    this.rng = new Random(PastrySeed.getSeed());

    nodeMap = new Hashtable();
    files = new Vector();
    filesMap = new Hashtable();
    
  }

  /**
   * Returns the newest node's handle, or null when no node exists yet, because lastElement throws
   * on an empty Vector; the first node therefore gets no bootstrap.
   */
  private NodeHandle getBootstrap() {
    NodeHandle bootstrap = null;
      
    // grab a bootstrap
    try {
      bootstrap = ((PastryNode) hdhtNodes.lastElement()).getLocalHandle();
    } catch (NoSuchElementException nse) {} // no bootstraps yet
      
    return bootstrap;
  }

  /**
   * creates one pastry node
   */
  public void makePastryNode() {
    PastryNode pn = factory.newNode(getBootstrap());
    hdhtNodes.addElement(pn);
    // Each node gets its own AML, and its DHTAMLInterface is the entry getIntf and getNode read.
    AML aml = new AML(pn);
    DHTAMLInterface dai = new DHTAMLInterface(pn, aml);
    dataObjects.addElement(dai);
    
    if (Log.ifp(5))
      System.out.println("created " + pn);
    
  }

   private boolean simulate() {
    return simulator.simulate();
  }

  /**
   * creates numnodes nodes 
   */
  public void createNodes() {
    // The simulator is drained after each node, so its join is processed before the next node uses
    // it as bootstrap.
    for (int ctr = 0; ctr < numnodes; ctr++) {
      makePastryNode();
      
      while(simulate());

      // ctr matches the position because makePastryNode appends exactly one interface per call.
      DHTAMLInterface dai = (DHTAMLInterface) dataObjects.get(ctr);
      nodeMap.put(dai.getNodeHandle(), new Integer(ctr));
    }
  }

  public DHTAMLInterface getIntf(int num) {
    return (DHTAMLInterface) dataObjects.get(num);
  }

  public NodeHandle getNode(int num) {
    Assert.myAssert(num < numnodes);
    return ((DHTAMLInterface) dataObjects.get(num)).getNodeHandle(); 
  }
  
   /**
   * install the same aggregate function at all nodes
   */
  public void installAggrFunc() {
    // The InstallMessage is delivered only to node 0, with node 0's interface address as its
    // source.
    FileLocationAggrFunc func = new FileLocationAggrFunc(attrType, upValue, downValue);
    NodeHandle h = getNode(0);
    h.receiveMessage(new InstallMessage(getIntf(0).getAddress(), 
                                          h, func));
    while(simulate());
  }



  /**
   * create numFiles random names for the files
   */
  public void createFiles() {
    // Names are ten random printable characters, so duplicates are possible but unlikely.
    String s;
    for (int ctr = 0; ctr < numFiles; ctr++) {
      s = getRandString(10);
      files.addElement(s);
      filesMap.put(s, new Integer(ctr));
      System.out.println(ctr+"  "+s);
    }
  }


  /**
   * assigns replFactor random nodes to each file
   */
  public void assignFilesToNodes() {
    // Rejection sampling: for replFactor 2 and numnodes 3, a first draw of 1, then 1 (rejected),
    // then 2, gives {1,2}, and the file index is added to nodesToFiles[1] and [2].
    nodesToFiles = new Vector();
    filesToNodes = new Vector();

    for (int ctr = 0; ctr < numnodes; ctr++) {
      nodesToFiles.addElement(new Vector());
    }
    // for each file
      
    Assert.myAssert(replFactor <= numnodes);
    // The assertion above guarantees enough distinct nodes, so the redraw loop ends.
    for (int ctr1 = 0; ctr1 < numFiles; ctr1++) {
      int[] arr = new int[replFactor]; 
      filesToNodes.addElement(arr);
      for (int ctr2 = 0; ctr2 < replFactor; ctr2++) {
        int nodenum = -1;
        boolean go = false;
        while (!go) {
          nodenum = random.nextInt(numnodes);
          go = true;
          // Only the ctr2 slots already filled are compared, so unfilled zeros do not block node
          // 0.
          for (int ctr3 = 0; ctr3 < ctr2; ctr3++) {
            if (arr[ctr3] == nodenum) {
              go = false;
            }
          }
        }
        arr[ctr2] = nodenum;
        Vector v = (Vector) nodesToFiles.get(nodenum);
        v.addElement(new Integer(ctr1));
      }
    }
  }

  /**
   * Prints one line per file: its index, then its host node numbers.
   */
  public void printFileAssignments() {
    for(int ctr1 = 0; ctr1 < numFiles; ctr1++) {
      System.out.print(ctr1+"  ");
      int[] locs = (int[]) filesToNodes.get(ctr1);
      for (int ctr2 = 0; ctr2 < replFactor; ctr2++) {
        System.out.print(locs[ctr2]+" ");
      }         
      System.out.println();
    }
  }
  
  /**
   * update all files on the hdht
   */
  public void doUpdates() {
    String s;
    for (int ctr = 0; ctr < numFiles; ctr++) {
      int[] locs = (int []) filesToNodes.get(ctr);
      s = (String) files.get(ctr);
      for (int ctr1 = 0; ctr1 < replFactor; ctr1++) {
        NodeHandle h =  getNode(locs[ctr1]);
        // Each host publishes the file name as key with its own node name as value.
        h.receiveMessage(new UpdateMessage(getIntf(0).getAddress(), h, attrType, s, h.getNodeName()));
        while(simulate());
      }
    }
  }

   int queryNum = 0;
  /**
   * queries all files on the hdht
   */
  public void queryFiles() {
    // One callback is shared by all probes; serial numbers from queryNum tell the answers apart.
    FileLocationProbeCallBack mcb = new FileLocationProbeCallBack();
    // probe each stored file
    for (int ctr = 0; ctr < numFiles; ctr++) {
      int nodenum = random.nextInt(numnodes);
      NodeHandle h = getNode(nodenum);
      LocalProbeMessage lpm = new LocalProbeMessage(getIntf(0).getAddress(), 
                                                    h, 
                                                    attrType, 
                                                    (String) files.get(ctr),
                                                    h.getNodeName().toString(),
                                                    queryNum++,
                                                    mcb);
      lpm.level = probeLevel;
      
      // With -cont, only the first file's probe is continuous.
      if (ctr == 0 && continuousProbe) {
        lpm.continuous = true;
      }
      h.receiveMessage(lpm);
      
      while(simulate());
    }
    
    // The second pass probes freshly generated random names rather than published ones.
    for (int ctr = 0; ctr < numFiles; ctr++) {
      int nodenum = random.nextInt(numnodes);
       NodeHandle h = getNode(nodenum);
       String randomName = getRandString(10);
       System.out.println("searching for string "+randomName);
       LocalProbeMessage lpm = new LocalProbeMessage(getIntf(0).getAddress(), 
                                                     h, 
						     attrType, 
						     randomName,
						     h.getNodeName().toString(),
						     queryNum++,
						     mcb);
       lpm.level = probeLevel;
       
       h.receiveMessage(lpm);
       
       while(simulate());
    }
   
  }


  /**
   * Sends a null-valued update for file 0 from every host, then probes that name from a random
   * node.
   */
  public void deleteAndQuery() {
    // first make sure that the file is on one of the nodes
    // then delete the file
    int[] locs = (int []) filesToNodes.get(0);
    String s = (String) files.get(0);

    
    for (int ctr1 = 0; ctr1 < replFactor; ctr1++) {
      NodeHandle h =  getNode(locs[ctr1]);
      h.receiveMessage(new UpdateMessage(getIntf(0).getAddress(), h, attrType, s, null));
      while (simulate());
    }


    FileLocationProbeCallBack mcb = new FileLocationProbeCallBack();

    int nodenum = random.nextInt(numnodes);
    NodeHandle h = getNode(nodenum);
    LocalProbeMessage lpm = new LocalProbeMessage(getIntf(0).getAddress(), 
                                                  h, 
                                                  attrType, 
                                                  (String) files.get(0),
                                                  h.getNodeName().toString(),
                                                  queryNum++,
                                                  mcb);
    lpm.level = probeLevel;
    
    
    h.receiveMessage(lpm);
    
    while(simulate());
 
  }
  

  /**
   * Each later step reads collections filled by earlier ones, so this order is required.
   */
  public void doit() {
    init();
    createNodes();
    installAggrFunc();
    createFiles();
    assignFilesToNodes();
    printFileAssignments();
    doUpdates();
    queryFiles();
    deleteAndQuery();
  }

  /**
   * Characters run from 33 to 126 (33 plus 0..93). Each call draws from the shared random, so
   * calling it more or less often shifts later node choices.
   */
  public String getRandString(int len) {
    char[] s = new char[len];
    for (int ctr = 0; ctr < len; ctr++) {
      s[ctr] = (char)  (((char) 33) + random.nextInt(94));
    }
    return new String(s);
  }

  /**
   * Log.init sees every argument. A valued option at the end with no value is ignored, and a
   * non-numeric value throws NumberFormatException.
   */
  public void parseArgs(String[] args) {
    Log.init(args);
    for (int ctr = 0; ctr < args.length; ctr++) {
      if (args[ctr].equals("-nodes") && ctr+1 < args.length) {      
	numnodes = Integer.parseInt(args[ctr+1]);
      }
      
      if (args[ctr].equals("-bf") && ctr+1 < args.length) {    
        bf = Integer.parseInt(args[ctr+1]);
      }
      if (args[ctr].equals("-upValue") && ctr+1 < args.length) {    
        upValue = Integer.parseInt(args[ctr+1]);
      }
      if (args[ctr].equals("-downValue") && ctr+1 < args.length) {    
        downValue = Integer.parseInt(args[ctr+1]);
      }
      if (args[ctr].equals("-probeLevel") && ctr+1 < args.length) {    
        probeLevel = Integer.parseInt(args[ctr+1]);
      }
      if (args[ctr].equals("-numProbes") && ctr+1 < args.length) {    
        numProbes = Integer.parseInt(args[ctr+1]);
      }
      if (args[ctr].equals("-numFiles") && ctr+1 < args.length) {    
        numFiles = Integer.parseInt(args[ctr+1]);
      }
      
      if (args[ctr].equals("-repl") && ctr+1 < args.length) {    
        replFactor = Integer.parseInt(args[ctr+1]);
      }
      
      if (args[ctr].equals("-cont")) {    
        continuousProbe = true;
      }
      
      if (args[ctr].equals("-lease")) {    
        // Sets a static AML flag, which affects every AML instance in the process.
        AML.DYNAMIC_UPDOWN = true;
      }
      
      if (args[ctr].equals("-help")) {
	// Prints usage and exits with status 1.
	System.out.println("Usage: FileLocation [-nodes n] [-verbose|-silent|-verbosity v] [-probeLevel i] [-upValue u] [-downValue d] [-lease] [-cont] [-numProbes n][-numFiles f] [-repl r]"); 
	System.exit(1);
      }
    }
  }


  public static void main(String[] args) {
    FileLocation tft = new FileLocation();
    tft.parseArgs(args);
    tft.doit();
  }


}
