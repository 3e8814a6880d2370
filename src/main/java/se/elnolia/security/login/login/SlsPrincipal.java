package se.elnolia.security.login.login;

import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Properties;

/**
 * A <code>SlsPrincipal</code> represents a Principal in an Sls security
 * protected network.
 * <p>
 * Unlike a Subject, a SlsPrincipal does not hold credentials.
 * <p>
 * @see Subject
 */
public class SlsPrincipal implements Principal, java.io.Serializable {

  /**
   * The login name supplied as a principal by the user.
   * The name may not be null.
   */
  private String name;

  /**
   * The trusted certificates as supplied by the SLS server.
   */
  private Certificate [] trustedCerts;

  /**
   * The configuration data returned by the SLS server.
   * The Properties can be null.
   */
  private Properties properties;


  /**
   * Create a SlsPrincipal with a name.
   * <p>
   * The name cannot be null.
   * <p>
   * @param name the Sls username for this user.
   * @exception NullPointerException if the <code>name</code> is <code>null</code>.
   */
  SlsPrincipal ( String name )
  throws NullPointerException {

    if (name == null) {
      throw new NullPointerException("illegal null input");
    }

    this.name = name;

  }


  /**
   * Sets the trusted certificates.
   * <p>
   * The trustedCertificates
   * will not be validated. All certificates will be trusted.
   * <p>
   * @param trustedCertificates the certificates as supplied by the SLS server.
   */
  void setTrustedCertificates ( Certificate [] trustedCertificates ) {
    trustedCerts = trustedCertificates;
  }


  /**
   * Sets the configuration data such as the system parameters
   * <P>
   * @param properties setup for this user.
   */
  void setProperties ( Properties properties) {
     this.properties = properties;
  }



  /**
   * Get the Sls user name.
   * <p>
   * @return the Sls name for this user.
   */
  public String getName () {
    return name;
  }


  /**
   * Gets the trusted certificates.
   * <p>
   * @return the trusted certificates as supplied by the SLS server.
   */
  public Certificate [] getTrustedCertificates( ) {
    return trustedCerts;
  }


  /**
   * Gets the configuration data sent over the wire from the SLS server.
   * <p>
   * @return the configuration data sent over the wire from the SLS server.
   */
  public Properties getProperties( ) {
   return properties;
  }


  /**
   * Return a string representation of this SlsPrincipal.
   * <p>
   * @return a string representation of this SlsPrincipal.
   */
  public String toString() {
    return "SlsPrincipal:  " + name;
  }


  /**
   * Compares the specified Object with this SlsPrincipal for equality.
   * Returns true if the given object is also a SlsPrincipal and the
   * two SlsPrincipal have the same Sls name.
   * <p>
   * @param o Object to be compared for equality with this SlsPrincipal.
   * @return true if the specified Object is equal to this SlsPrincipal.
   */
  public boolean equals ( Object o ) {
   if ( o == null)
     return false;

   if ( this == o )
     return true;

   if ( !(o instanceof SlsPrincipal))
     return false;

   SlsPrincipal that = (SlsPrincipal)o;

   if ( getName().equals( that.getName() ) )
     return true;

   return false;
  }

  /**
   * Return a hash code for this SlsPrincipal.
   * <p>
   *
   * @return a hash code for this SlsPrincipal.
   */
  public int hashCode () {
    return name.hashCode();
  }



}
