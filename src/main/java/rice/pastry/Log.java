package rice.pastry;

/**
 * Verbosity of progress prints: a print guarded by ifp(p) shows when p is at or below the
 * verbosity. -verbose shows everything, -silent nothing, -verbosity v sets it.
 */
public class Log {

  private static int verbosity = 5;

  public static void init(String[] args) {
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-verbose"))
        verbosity = 10;
      if (args[i].equals("-silent"))
        verbosity = -1;
      if (args[i].equals("-verbosity") && i + 1 < args.length)
        verbosity = Integer.parseInt(args[i + 1]);
    }
  }

  public static boolean ifp(int p) {
    return p <= verbosity;
  }
}
