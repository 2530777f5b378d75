/*
 * Callback that receives a probe message with its answered value.
 */
package rice.pastry.AML;

import rice.pastry.AML.messaging.ProbeMessage;

public interface ProbeCallBack
{
    public void onAnswer(ProbeMessage probe, Object value);

}
