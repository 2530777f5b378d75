/*
 * Runs the command-line programs through their main methods and checks what they print. linesOf
 * swaps System.out for a buffer, runs the main, restores the stream and splits the output into
 * lines. The tests then search those lines by prefix or substring with count, lastStartingWith and
 * firstAnswer. The FileLocation test rebuilds the program's node names with a second factory, so
 * it holds only if a factory built with the same arguments yields the same names in the same
 * order.
 */
package rice.pastry.AML.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import rice.pastry.NodeName;
import rice.pastry.AML.AML;
import rice.pastry.AML.HashHashTable;
import rice.pastry.hdht.GenericNodeNameFactory;

/**
 * The programs run as their users run them: their mains, read from what they print.
 */
public class ProgramsTest {

  /**
   * Lets an anonymous class run a main that throws checked exceptions.
   */
  interface Main {
    void run() throws Exception;
  }

  private static String[] linesOf(Main main) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Autoflush, so all output reaches the buffer before it is read.
    System.setOut(new PrintStream(buf, true));
    try {
      main.run();
    } finally {
      System.setOut(out);
      // Reset whatever flags the program took, such as -lease, so later tests start clean.
      AML.DYNAMIC_UPDOWN = false;
    }
    // String.split drops trailing empty strings, so no empty last line remains.
    return buf.toString().split("\n");
  }

  private static int count(String[] lines, String prefix) {
    int n = 0;
    for (int i = 0; i < lines.length; i++)
      if (lines[i].startsWith(prefix))
        n++;
    return n;
  }

  private static String lastStartingWith(String[] lines, String prefix) {
    String last = null;
    for (int i = 0; i < lines.length; i++)
      if (lines[i].startsWith(prefix))
        last = lines[i];
    return last;
  }

  @Test
  public void amlTestChecksMapsAndSumsEveryNode() throws Exception {
    String[] lines = linesOf(new Main() {
      public void run() {
        AMLTest.main(new String[] {"-nodes", "20", "-bf", "3", "-numProbes", "20", "-checkMap"});
      }
    });
    // -checkMap makes the program check three times; the last answer line must end with the sum
    // 20.
    assertEquals(3, count(lines, "Done -- Checking"));
    assertTrue(lastStartingWith(lines, "call back invoked").endsWith(",20)]"));
    assertTrue(count(lines, "Msg Count") > 40);
  }

  @Test
  public void amlTestContinuousProbeAnswersTheLastUpdate() throws Exception {
    String[] lines = linesOf(new Main() {
      public void run() {
        AMLTest.main(new String[] {"-nodes", "12", "-bf", "2", "-numProbes", "3", "-cont", "-lease"});
      }
    });
    int reaggregation = 0;
    // If no line starts with "Reaggregation", the index runs off the array and the test fails with
    // an exception.
    while (!lines[reaggregation].startsWith("Reaggregation"))
      reaggregation++;
    boolean answeredAfter = false;
    for (int i = reaggregation; i < lines.length; i++)
      answeredAfter |= lines[i].startsWith("call back invoked");
    assertTrue(answeredAfter);
  }

  /**
   * @return the value of the last entry of an answer line: the root's aggregate
   */
  private static String rootValue(String line) {
    // Takes the text between the last comma and the last two characters: "…,20)]" gives "20".
    return line.substring(line.lastIndexOf(',') + 1, line.length() - 2);
  }

  @Test
  public void fileLocationFindsHoldersAndForgetsDeletedFiles() throws Exception {
    String[] lines = linesOf(new Main() {
      public void run() {
        FileLocation.main(new String[] {"-nodes", "16", "-bf", "2", "-numFiles", "5", "-repl", "2"});
      }
    });
    // Same arguments as the program's -nodes 16 -bf 2, giving name[i] for node index i.
    GenericNodeNameFactory names = new GenericNodeNameFactory(16, 2);
    String[] name = new String[16];
    for (int i = 0; i < 16; i++)
      name[i] = names.generateNodeName().toString();
    // the assignment lines follow the five file names
    int files = 0;
    // files ends at the first line that starts with "0" and two spaces; the holder lines start
    // five lines after it.
    while (!lines[files].startsWith("0  "))
      files++;
    for (int f = 0; f < 5; f++) {
      // Fields 1 and 2 are the two node indexes holding file f, for -repl 2.
      String[] holders = lines[files + 5 + f].trim().split(" +");
      String answer = rootValue(firstAnswer(lines, f));
      assertTrue("file " + f + " answered " + answer,
          answer.equals(name[Integer.parseInt(holders[1])]) || answer.equals(name[Integer.parseInt(holders[2])]));
    }
    // Serials 5 to 10 come after the first five lookups and must each find no value, printed as
    // "null".
    for (int f = 5; f < 11; f++)
      assertEquals("null", rootValue(firstAnswer(lines, f)));
  }

  /**
   * The leading space keeps serial 1 from matching " 11: got answer"; a missing answer returns
   * null, and rootValue then throws.
   */
  private static String firstAnswer(String[] lines, int serial) {
    for (int i = 0; i < lines.length; i++)
      if (lines[i].indexOf(" " + serial + ": got answer") >= 0)
        return lines[i];
    return null;
  }

  @Test
  public void driversPrintTheirResults() throws Exception {
    String[] lines = linesOf(new Main() {
      public void run() {
        NodeName.main(new String[0]);
        HashHashTable.main(new String[0]);
      }
    });
    // Each driver line must appear exactly once.
    assertTrue(count(lines, "a has 4 num levels") == 1);
    assertTrue(count(lines, "compare of alpha.dept.campus.example. to beta.dept.campus.example. is -") == 1);
    assertTrue(count(lines, "constructed node name :9.8.7.6.5.4.3.2.1.0.") == 1);
    int afterTango = 0;
    while (!lines[afterTango].startsWith("After deleting tango"))
      afterTango++;
    assertTrue(lines[afterTango - 1].indexOf("tango") > 0);
    // The line just before holds tango; the line just after lists dances without it.
    assertTrue(lines[afterTango + 1].startsWith("Key: dances") && lines[afterTango + 1].indexOf("tango") < 0);
  }
}
