package rice.pastry;

/**
 * Checks invariants: a false condition ends the run with an Error.
 */
public class Assert {

  public static void myAssert(boolean cond) {
    myAssert(cond, "");
  }

  public static void myAssert(boolean cond, String msg) {
    if (!cond)
      throw new Error("Assertion failed " + msg);
  }
}
