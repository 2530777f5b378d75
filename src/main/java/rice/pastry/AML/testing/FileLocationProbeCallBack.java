/*
 * Probe callback used by FileLocation that prints each answer with its origin node name and serial
 * number.
 */
package rice.pastry.AML.testing;

import rice.pastry.AML.ProbeCallBack;
import rice.pastry.AML.messaging.ProbeMessage;

public class FileLocationProbeCallBack implements ProbeCallBack {
  
  
  

  public FileLocationProbeCallBack() {
  }
  
  public void onAnswer(ProbeMessage m, Object o) {
    System.out.println(""+m.origNodeName+" "+ m.serialNum+": got answer: "+o);
  }
  
}
