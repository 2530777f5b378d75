package rice.pastry.security;

/**
 * The credentials a message carries.
 */
public interface Credentials {
}
