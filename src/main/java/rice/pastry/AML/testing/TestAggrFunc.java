package rice.pastry.AML.testing;

import rice.pastry.AML.AggrFunc;

public class TestAggrFunc extends AggrFunc {

  public TestAggrFunc(String attrType, int up) {
    super(attrType);
    this.up = up;
  }

  public TestAggrFunc(String attrType, int up, int down) {
    super(attrType);
    this.up = up;
    this.down = down;
  }

  /**
   * method which aggregates by finding the sum
   *
   * @param   values array of Integer values to aggregate
   * @return  Integer sum of the values
   */
  public Object aggregate(Object[] values) {
    int sum = 0;
    for (int i = 0; i < values.length; i++) {
      // Every value must be an Integer or the cast throws. Empty input gives 0, and int overflow
      // wraps.
      sum = sum + ((Integer)values[i]).intValue();
    }
    return new Integer(sum);
  }
}
