package se.elnolia.security.sls.exceptions;

/**
 * This exception is used to inform about errors in the SingleSignOn client.
 */
public class SlsException extends Exception {
  public static String LDAP_LOOKUP_FAILED;
  
  public SlsException(String msg) {
    super(msg);
  }
  
  public SlsException(String msg, Exception e) {
    super(msg + ". " + e.getClass().getName() + ". " + e.getMessage());
  }
}
