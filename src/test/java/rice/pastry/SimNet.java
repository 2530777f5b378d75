/*
 * Builds a simulated network of nodes joined one after another, each with an AML behind a
 * DHTAMLInterface, and offers short calls to install the test sum function, send updates and start
 * probes. Every call that injects a message then runs the simulator until it has nothing left, so
 * callers see the finished result. The static block fixes PastrySeed before any node exists, so
 * ids repeat across runs.
 */
package rice.pastry;

import java.util.Vector;

import rice.pastry.AML.AML;
import rice.pastry.AML.AncestorMIBEntry;
import rice.pastry.AML.DHTAMLInterface;
import rice.pastry.AML.ProbeCallBack;
import rice.pastry.AML.messaging.InstallMessage;
import rice.pastry.AML.messaging.LocalProbeMessage;
import rice.pastry.AML.messaging.ProbeMessage;
import rice.pastry.AML.messaging.UpdateMessage;
import rice.pastry.AML.testing.TestAggrFunc;
import rice.pastry.direct.TimedTreeMetricNetwork;
import rice.pastry.hdht.GenericNodeNameFactory;
import rice.pastry.hdht.HdhtDirectPastryNodeFactory;
import rice.pastry.standard.RandomNodeIdFactory;

/**
 * Test helper: a simulated network whose nodes each carry an AML, joined the way AMLTest joins
 * them, each one bootstrapping from the node made before it.
 */
public class SimNet {

  public TimedTreeMetricNetwork sim = new TimedTreeMetricNetwork();

  /**
   * Parallel to intfs: entry i of each belongs to node i.
   */
  public Vector nodes = new Vector();

  public Vector intfs = new Vector();

  private HdhtDirectPastryNodeFactory factory;

  /** the answers of the probes this helper started */
  public Vector answers = new Vector();

  /**
   * Each answer object is appended in order of arrival; rootValue reads the last.
   */
  private ProbeCallBack callback = new ProbeCallBack() {
    public void onAnswer(ProbeMessage m, Object o) {
      answers.add(o);
    }
  };

  static {
    // the same ids every run
    PastrySeed.setSeed(0);
  }

  public SimNet(int names, int bf, int n) {
    this(names, bf, n, new RandomNodeIdFactory());
  }

  /**
   * Lets a test choose the node ids, as the longest-prefix probe test does.
   */
  public SimNet(int names, int bf, int n, RandomNodeIdFactory ids) {
    factory = new HdhtDirectPastryNodeFactory(ids, sim);
    factory.setNodeNameFactory(new GenericNodeNameFactory(names, bf));
    for (int i = 0; i < n; i++)
      add();
  }

  public void add() {
    // The first node starts the ring with no bootstrap; each later one joins through the node made
    // just before it.
    PastryNode pn = factory.newNode(nodes.isEmpty() ? null : node(nodes.size() - 1).getLocalHandle());
    nodes.add(pn);
    intfs.add(new DHTAMLInterface(pn, new AML(pn)));
    // Running after each join lets it finish before the next node joins.
    run();
  }

  public int run() {
    int m = 0;
    // Steps until simulate reports nothing left; the count of steps taken is returned.
    while (sim.simulate())
      m++;
    return m;
  }

  public PastryNode node(int i) {
    return (PastryNode) nodes.get(i);
  }

  public NodeHandle handle(int i) {
    return node(i).getLocalHandle();
  }

  public AML aml(int i) {
    return ((DHTAMLInterface) intfs.get(i)).getAML();
  }

  public void install() {
    install(160, 160);
  }

  public void install(int up, int down) {
    // The install starts at node 0.
    handle(0).receiveMessage(new InstallMessage(DHTAMLInterface.addr, handle(0), new TestAggrFunc("nfile", up, down)));
    run();
  }

  public void update(int i, int value) {
    handle(i).receiveMessage(new UpdateMessage(DHTAMLInterface.addr, handle(i), "nfile", "nfile", new Integer(value)));
    run();
  }

  public LocalProbeMessage probe(int i, int level, boolean continuous) {
    // The probe names its own node and reports through the shared callback.
    LocalProbeMessage pm = new LocalProbeMessage(DHTAMLInterface.addr, handle(i), "nfile", "nfile",
        handle(i).getNodeName().toString(), 10, callback);
    pm.level = level;
    pm.continuous = continuous;
    handle(i).receiveMessage(pm);
    run();
    return pm;
  }

  /**
   * @return the value of the last entry of the last answer: the root's aggregate
   */
  public Object rootValue() {
    // Throws if no probe has been answered yet.
    Vector answer = (Vector) answers.lastElement();
    return ((AncestorMIBEntry) answer.lastElement()).value;
  }
}
