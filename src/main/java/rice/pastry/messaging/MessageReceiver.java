package rice.pastry.messaging;

/**
 * Takes the messages that arrive at its address.
 */
public interface MessageReceiver {

  public void receiveMessage(Message msg);
}
