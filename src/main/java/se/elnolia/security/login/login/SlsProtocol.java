/*
 * Collects the string constants of the login protocol: HTTP header names and values, request
 * action names, login parameter names, reply types given as fully qualified class names, and the
 * status texts of an authentication reply.
 */
package se.elnolia.security.login.login;

/**
 * Protocol specific constants.
 */

interface SlsProtocol {

  /*
   *  Common - argument names and argument values.
   */

  static final String ACTION = "action";


  /*
   * HTTP.
   */

  static final String HTTP_HEADER_NAME = "Ericsson-Security-Agent";


  /**
   * Ends in a slash, so a version string can follow it directly.
   */
  static final String CLIENT_VERSION = "Ericsson-SlsClient/";


  static final String CONTENT_TYPE = "Content-Type";


  /**
   * Standard MIME type for bodies of name=value pairs joined by ampersands, paired with the
   * Content-Type name above.
   */
  static final String URL_ENCODED = "application/x-www-form-urlencoded";


  /*
   *  Actions
   */

  static final String GET_SYSTEM_PARAMETERS = "getSystemParameters";


  /*
   * Authenticate user.
   */

  static final String AUTHENTICATE_USER = "authenticateUser";


  /*
   * Get credentials.
   */

  static final String GET_NETWORK_MODE_CREDENTIALS = "getNetworkModeCredentials";

  static final String GET_NETWORK_MODE_CREDENTIALS2 = "getNetworkModeCredentials2";

  static final String GET_STAND_ALONE_MODE_CREDENTIALS = "getStandAloneModeCredentials";

  static final String GET_TRUSTED_CERTIFICATES = "getTrustedCertificates";


  /*
   * Login parameters.
   */

  static final String USER = "usr";
  static final String PASSWORD = "pwd";


  /*
   * Return types.
   */

  static final String STATUS_CODE = "java.lang.String";
  /**
   * Types are kept as class-name strings rather than Class objects, so comparing them is plain
   * string equality.
   */
  static final String SYSTEM_PARAMETRS = "java.util.Properties";
  static final String TRUSTED_CERTIFICATES = "java.util.Vector";
  static final String SLS_EXCEPTION = "se.elnolia.security.sls.exceptions.SlsException";


  /*
   * Status codes.
   */

  static final String AUTHENTICATION_OK = "ok";
  static final String AUTHENTICATION_FAILED = "authentication failed";
  static final String PASSWORD_EXPIRED = "password expired";
  static final String ACCOUNT_LOCKED = "account locked";
}
