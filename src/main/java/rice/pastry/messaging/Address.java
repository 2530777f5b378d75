package rice.pastry.messaging;

/**
 * The address of a message receiver on a node. Every instance of an Address class equals every
 * other instance of that class.
 */
public interface Address {
}
