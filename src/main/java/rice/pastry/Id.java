package rice.pastry;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * A 160-bit identifier on the id ring. Digit 0 is the least significant; a digit of base 2^b
 * with index i holds bits i*b to i*b+b-1.
 */
public class Id implements Serializable {

  public static final int IdBitLength = 160;

  private static final BigInteger RING = BigInteger.ONE.shiftLeft(IdBitLength);

  /** bits 32*i to 32*i+31 are in bits[i] */
  private int[] bits = new int[IdBitLength / 32];

  /**
   * Constructor which takes a byte[], byte i holding bits 8*i to 8*i+7.
   */
  public Id(byte[] material) {
    for (int i = 0; i < material.length && i < IdBitLength / 8; i++)
      bits[i / 4] |= (material[i] & 0xff) << ((i % 4) * 8);
  }

  /**
   * Constructor which takes an int[], int i holding bits 32*i to 32*i+31.
   */
  public Id(int[] material) {
    for (int i = 0; i < material.length && i < bits.length; i++)
      bits[i] = material[i];
  }

  /**
   * The zero id.
   */
  public Id() {
  }

  private int getBit(int i) {
    return (bits[i / 32] >>> (i % 32)) & 1;
  }

  /**
   * @return the i-th digit in base 2^b
   */
  public int getDigit(int i, int b) {
    int digit = 0;
    for (int j = b - 1; j >= 0; j--)
      digit = (digit << 1) | getBit(i * b + j);
    return digit;
  }

  /**
   * @return the index of the most significant digit (base 2^b) in which this id and nid differ,
   *         or -1 if they are equal
   */
  public int indexOfMSDD(Id nid, int b) {
    for (int i = IdBitLength / b - 1; i >= 0; i--)
      if (getDigit(i, b) != nid.getDigit(i, b))
        return i;
    return -1;
  }

  /**
   * @return the index of the most significant differing bit, or -1 if the ids are equal
   */
  public int indexOfMSDB(Id nid) {
    return indexOfMSDD(nid, 1);
  }

  /**
   * @return the id that keeps the digits above row, has column at row and suffixDigit below it
   */
  public Id getDomainPrefix(int row, int column, int suffixDigit, int b) {
    Id res = new Id();
    for (int i = 0; i < IdBitLength / b; i++) {
      int digit = i > row ? getDigit(i, b) : (i == row ? column : suffixDigit);
      for (int j = 0; j < b; j++)
        if (((digit >>> j) & 1) != 0)
          res.bits[(i * b + j) / 32] |= 1 << ((i * b + j) % 32);
    }
    return res;
  }

  /**
   * @return the distance going clockwise (upwards) from this id to nid
   */
  public Distance cwDistance(Id nid) {
    return new Distance(nid.toBigInteger().subtract(toBigInteger()).mod(RING));
  }

  /**
   * @return the distance on the ring: the shorter way around
   */
  public Distance distance(Id nid) {
    Distance cw = cwDistance(nid);
    Distance ccw = nid.cwDistance(this);
    return cw.compareTo(ccw) <= 0 ? cw : ccw;
  }

  private BigInteger toBigInteger() {
    BigInteger v = BigInteger.ZERO;
    for (int i = bits.length - 1; i >= 0; i--)
      v = v.shiftLeft(32).or(BigInteger.valueOf(bits[i] & 0xffffffffL));
    return v;
  }

  /**
   * @return a copy of the id's ints
   */
  public int[] copy() {
    return (int[]) bits.clone();
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof Id))
      return false;
    int[] other = ((Id) obj).bits;
    for (int i = 0; i < bits.length; i++)
      if (bits[i] != other[i])
        return false;
    return true;
  }

  public int hashCode() {
    int h = 0;
    for (int i = 0; i < bits.length; i++)
      h ^= bits[i];
    return h;
  }

  /**
   * @return the id in hex, most significant digit first
   */
  public String toString() {
    StringBuffer s = new StringBuffer("<0x");
    for (int i = IdBitLength / 4 - 1; i >= 0; i--)
      s.append(Integer.toHexString(getDigit(i, 4)));
    return s.append(">").toString();
  }

  /**
   * A distance between two ids.
   */
  public static class Distance implements Comparable, Serializable {
    private BigInteger value;

    public Distance(BigInteger value) {
      this.value = value;
    }

    public int compareTo(Object obj) {
      return value.compareTo(((Distance) obj).value);
    }
  }
}
