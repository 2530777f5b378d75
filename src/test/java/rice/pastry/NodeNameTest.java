/*
 * Checks that NodeName stores the dot-separated parts of a name in reverse, the last part first,
 * and that commonLevels and compareTo walk the levels from that first one.
 */
package rice.pastry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Node names keep their levels most significant first.
 */
public class NodeNameTest {

  @Test
  public void setNameReversesTheLevels() {
    NodeName a = new NodeName();
    // "host.dept.example" is stored as example, dept, host; toString adds a trailing dot.
    a.setName("host.dept.example");
    String[] levels = a.copy();
    assertEquals("example", levels[0]);
    assertEquals("host", levels[2]);
    assertEquals("host.dept.example.", a.toString());
    assertEquals(a, new NodeName("host.dept.example."));
  }

  @Test
  public void commonLevelsStopAtTheFirstDifference() {
    NodeName a = new NodeName(new String[] {"example", "dept", "alpha"});
    assertEquals(2, a.commonLevels(new NodeName(new String[] {"example", "dept", "beta"})));
    assertEquals(0, a.commonLevels(new NodeName(new String[] {"other", "dept", "alpha"})));
    // A shorter name that matches has as many common levels as it has parts: here 1.
    assertEquals(1, a.commonLevels(new NodeName(new String[] {"example"})));
  }

  @Test
  public void compareToOrdersByTheFirstDifferingLevel() {
    NodeName a = new NodeName(new String[] {"example", "dept", "alpha"});
    assertTrue(a.compareTo(new NodeName(new String[] {"example", "dept", "beta"})) < 0);
    assertTrue(a.compareTo(new NodeName(new String[] {"example", "cs", "zeta"})) > 0);
    NodeName longer = new NodeName(new String[] {"example", "dept", "alpha", "x"});
    // A name that is a strict prefix of another sorts first.
    assertTrue(a.compareTo(longer) < 0);
    assertTrue(longer.compareTo(a) > 0);
  }
}
