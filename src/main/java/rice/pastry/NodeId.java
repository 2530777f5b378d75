package rice.pastry;

/** 
 * This class represents Pastry ids.
 */

public class NodeId extends Id {

    /**
     * Constructor which takes a byte[].
     */

    public NodeId(byte byteval[]) {
        // The array goes straight to the Id constructor; this class adds only the 160-bit length
        // constant.
        super(byteval);
    }

    /**
     * Constructor which takes a int[].
     */

    public NodeId(int intval[]) {
        super(intval);
    }

    /**
     * Empty constructor
     */

    public NodeId() {
        super();
    }

    /**
     * The number of bits in a node id
     */
    public static final int nodeIdBitLength = 160;
}
