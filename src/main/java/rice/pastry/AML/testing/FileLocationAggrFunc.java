package rice.pastry.AML.testing;

import java.util.Random;

import rice.pastry.AML.AggrFunc;

/**
 * aggregate function which picks a random value -- one
 * of the file locations
 */
public class FileLocationAggrFunc extends AggrFunc {

  public FileLocationAggrFunc(String attrType, int up) {
    super(attrType);
    this.up = up;
  }

  public FileLocationAggrFunc(String attrType, int up, int down) {
    super(attrType);
    this.up = up;
    this.down = down;
  }

  /**
   * method which picks a random value from an array of values
   *
   * @param   values array of values to aggregate
   * @return  one of the values, chosen at random
   */
  public Object aggregate(Object[] values) {
    // A fresh time-seeded Random is made per call, so calls in the same millisecond with equal
    // lengths pick the same index. An empty array throws IllegalArgumentException.
    int location = new Random(System.currentTimeMillis()).nextInt(values.length);
    return values[location];

  }
}
