package rice.pastry.security;

/**
 * Credentials that every node accepts.
 */
public class PermissiveCredentials implements Credentials {
}
