/*
 * Checks how Log.init reads verbosity flags and what Log.ifp then reports: no flags gives 5,
 * -verbosity sets the level even among other flags, -verbose passes 10 and -silent passes nothing.
 * The After method sets the level back to 5 for later tests.
 */
package rice.pastry;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The verbosity flags the programs take.
 */
public class LogTest {

  @After
  public void restore() {
    Log.init(new String[] {"-verbosity", "5"});
  }

  @Test
  public void flagsSetTheVerbosity() {
    Log.init(new String[0]);
    assertTrue(Log.ifp(5));
    assertFalse(Log.ifp(6));
    Log.init(new String[] {"-nodes", "3", "-verbosity", "7"});
    assertTrue(Log.ifp(7));
    assertFalse(Log.ifp(8));
    Log.init(new String[] {"-verbose"});
    assertTrue(Log.ifp(10));
    Log.init(new String[] {"-silent"});
    assertFalse(Log.ifp(0));
  }
}
