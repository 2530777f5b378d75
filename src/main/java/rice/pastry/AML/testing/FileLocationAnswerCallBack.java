/*
 * Probe callback that prints each answer, prefixed by the probe's serial number, and keeps the
 * FileLocation it was built with.
 */
package rice.pastry.AML.testing;

import rice.pastry.AML.ProbeCallBack;
import rice.pastry.AML.messaging.ProbeMessage;

class FileLocationAnswerCallBack implements ProbeCallBack {
  private final FileLocation location;

  FileLocationAnswerCallBack(FileLocation loc) {
    location = loc;
  }

  public void onAnswer(ProbeMessage m, Object o) {
    System.out.println(""+m.serialNum+": got answer: "+o);

  }

}
