/*
 * Checks the digit arithmetic of Id on hand-built ids in which word 0 is the least significant.
 * Digit and bit indexes, the most significant differing digit and bit, domain prefixes and ring
 * distances are checked against values worked by hand. The seed test loads a separate copy of
 * PastrySeed, so the seed set by SimNet's static block can't affect it.
 */
package rice.pastry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

/**
 * Digit arithmetic of ids: digit 0 is the least significant. Random ids are seeded from the clock.
 */
public class IdTest {

  /**
   * Five 32-bit words, 160 bits: low fills word 0, high fills word 4.
   */
  private static Id id(int low, int high) {
    return new Id(new int[] {low, 0, 0, 0, high});
  }

  @Test
  public void digitsCountFromTheLeastSignificant() {
    Id a = id(0x21, 0);
    // With 4-bit digits 0x21 has digit 0 = 1 and digit 1 = 2; with 1-bit digits, bit 5 of 100001
    // is 1.
    assertEquals(1, a.getDigit(0, 4));
    assertEquals(2, a.getDigit(1, 4));
    assertEquals(1, a.getDigit(5, 1));
    assertEquals(a, new Id(new byte[] {0x21}));
  }

  @Test
  public void mostSignificantDifferingDigitAndBit() {
    Id a = id(0x21, 0);
    // 0x21 and 0x31 first differ in digit 1; bit 28 of word 4 is bit 156, so digit 39; equal ids
    // give −1.
    assertEquals(1, a.indexOfMSDD(id(0x31, 0), 4));
    assertEquals(39, a.indexOfMSDD(id(0x21, 0x10000000), 4));
    assertEquals(-1, a.indexOfMSDD(id(0x21, 0), 4));
    // 0x21 ^ 0x31 = 0x10, bit 4; with 1-bit digits the differing digit is the differing bit, here
    // bit 0.
    assertEquals(4, a.indexOfMSDB(id(0x31, 0)));
    assertEquals(a.indexOfMSDD(id(0x20, 0), 1), a.indexOfMSDB(id(0x20, 0)));
    assertEquals(0, a.indexOfMSDB(id(0x20, 0)));
  }

  @Test
  public void domainPrefixKeepsTheDigitsAboveTheRow() {
    Id x = id(0x87654321, 0x12345678);
    // Digits above row 3 stay (8765), digit 3 becomes a, and the lower digits are filled with f:
    // 0x8765afff.
    assertEquals(id(0x8765afff, 0x12345678), x.getDomainPrefix(3, 0xa, 0xf, 4));
    // Row 38 keeps only digit 39, which is 1 in 0x12345678, and zeroes the rest.
    assertEquals(id(0, 0x10000000), x.getDomainPrefix(38, 0, 0, 4));
    assertEquals(x, x.getDomainPrefix(-1, 0, 0, 4));
    assertEquals(x, new Id(x.copy()));
  }

  @Test
  public void seedComesFromTheClockUntilSet() throws Exception {
    // a fresh copy of the class, untouched by the seed that the test networks set
    ClassLoader fresh = new URLClassLoader(new URL[] {PastrySeed.class.getProtectionDomain().getCodeSource().getLocation()}, null);
    long before = System.currentTimeMillis();
    int seed = ((Integer) fresh.loadClass(PastrySeed.class.getName()).getMethod("getSeed").invoke(null)).intValue();
    // Both sides compare by subtraction, so the test still holds if the clock's value wraps around
    // when cast to int.
    assertTrue(seed - (int) before >= 0 && seed - (int) System.currentTimeMillis() <= 0);
  }

  @Test
  public void ringDistanceGoesAcrossZero() {
    Id one = id(1, 0);
    Id top = new Id(new int[] {-1, -1, -1, -1, -1});
    // Ids 1 and 2^160 − 1 are 2 apart across zero, closer than 1 is to 4.
    assertEquals(0, one.distance(top).compareTo(top.distance(one)));
    assertTrue(one.distance(top).compareTo(one.distance(id(4, 0))) < 0);
    // Clockwise runs toward larger ids: from 1 to the top is 2^160 − 2, but from the top to 1 it
    // is 2.
    assertTrue(one.cwDistance(top).compareTo(top.cwDistance(one)) > 0);
  }
}
