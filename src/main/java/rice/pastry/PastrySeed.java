package rice.pastry;

/**
 * Useful locally-global class for passing around the given seed.
 */
public class PastrySeed {

    private static boolean deterministic = false;
    private static int seedValue = 0;

    public static int getSeed() {
	// Returns the clock's low 32 bits until setSeed makes the seed deterministic; then seedValue.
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
