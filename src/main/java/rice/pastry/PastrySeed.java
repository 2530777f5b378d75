package rice.pastry;

/**
 * Useful locally-global class for passing around the given seed.
 */
public class PastrySeed {

    private static boolean deterministic = true;
    private static int seedValue = 0;

    public static int getSeed() {
	// Returns seedValue (0 until setSeed) while deterministic; otherwise it returns the clock's
	// low 32 bits.
	if (deterministic)
	    return seedValue;
	else
	    return (int) System.currentTimeMillis();
    }

    public static void setSeed(int i) {
	deterministic = true;
	seedValue = i;
    }

}
