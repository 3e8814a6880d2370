package se.elnolia.security.login.login;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import se.elnolia.security.login.Log;

/**
 * Does the receiving of data sent by the server when contacted over a https connection.
 */
class SendReceiveOnHttps {


  private static Log log = Log.getInstance();


  private static final HostnameVerifier DISABLE_VERIFY = new HostnameVerifier() {
    /**
     * Accepts every host name.
     */
    public boolean verify(String hostname, SSLSession session) {

      log.debug("In VERIFY !!!!!!!!!");
      return true;
    }
  };

  private static final TrustManager TRUST_MANAGER = new X509TrustManager() {
    /**
     * Accepts every client certificate chain.
     */
    public void checkClientTrusted(X509Certificate[] certificates,
				   String authType) throws CertificateException {

       log.debug("checkClientTrusted OK");
    }

    /**
     * Accepts every server certificate chain.
     */
    public void checkServerTrusted(X509Certificate[] certificates,
				   String authType) throws CertificateException {

       log.debug("checkServerTrusted OK");
    }


    /**
     * Returns an empty array of certificates.
     */
    public X509Certificate[] getAcceptedIssuers() {

      return new X509Certificate[]{};
    }


    public boolean isServerTrusted(X509Certificate[] certificates,
				   String authType) throws CertificateException {

      log.debug("isServerTrusted OK");
      return true;
    }
  };


   /**
    * This is the default of 30000 ms. Each wait in get uses this value again.
    */
   private static long timeout = 30 * 1000; // 30 seconds as default


  /**
   * Sends the data to a https server that uses a self signed certificate
   * and returns the bytes of the answer.
   * <p>
   * @param  url         the https url to post to.
   * @param  properties  the data to send, url encoded.
   * @return the bytes read from the server.
   */
  static byte[] get(URL url, Properties properties) throws IOException {

    javax.net.ssl.HttpsURLConnection connection = null;
    java.io.InputStream inputStream = null;

    try {
      TrustManager [] trust = new TrustManager [] {TRUST_MANAGER};
      SSLContext sslContext = SSLContext.getInstance ( "TLS" );
      sslContext.init ( null, trust, new java.security.SecureRandom() );

      if (url.getProtocol().equals("https")){ // checking for https
        // We need a httpsConnection to be able to disable the
        // standard hostname verification. That is only available
        // in HttpsURLConnection.
        connection = (javax.net.ssl.HttpsURLConnection)url.openConnection();

      } else {
	throw new java.net.ProtocolException("Only https is supported");
      }

   // disabling the hostname verification which is done per default.
   connection.setHostnameVerifier(DISABLE_VERIFY);
   connection.setSSLSocketFactory(sslContext.getSocketFactory());
   connection.setDoInput(true);
   connection.setDoOutput(true);
   connection.setRequestProperty(SlsProtocol.CONTENT_TYPE,SlsProtocol.URL_ENCODED);
   connection.setRequestMethod("POST");
   connection.setUseCaches(false);

   // The post and the response-code check run on their own thread so the caller can stop waiting
   // after the timeout. If that thread ignores the interrupt, it keeps running. The finally block
   // below still disconnects the connection.
   TimeOutRequest timeOutRequest = new TimeOutRequest(connection, toEncodedString(properties));
      Thread timeOutThread = new Thread(timeOutRequest,"ConnectionTimeOutThread");


      // Writing data to the stream.
    	timeOutThread.start();
     	// The caller waits up to the timeout for the worker thread. If this thread is interrupted
     	// while waiting, the interrupt is only logged and the loop starts a new full wait. The
     	// loop ends when the worker has finished, or by an exception.
     	do{
      	try {
          timeOutThread.join(timeout);
	  if ( ! timeOutRequest.isRequestPerformed() ){
	   // If the timeout has been exceeded we try to interrupt the timeOutThread. If the interrupt
	   // does not work there is nothing we can do. Just leave the thread as it is.
	   if ( timeOutThread.isAlive() )
	    timeOutThread.interrupt();
 	   throw new java.io.InterruptedIOException("Connection Timeout");
	  }
     	} catch (InterruptedException e) {
          log.debug("Interrupted while waiting for the timeOutThread",e);
      	}
	} while ( ! timeOutRequest.isRequestPerformed() ) ;


      // Reading the answer from the stream.
      int n=0;
        byte [] readBytesBuffer = new byte[1024];
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

        // Reading data from the stream.
        inputStream = connection.getInputStream();
        // The loop stops at -1, which is end of stream. A blocking read into a non-empty buffer
        // does not return 0.
        while ( (n = inputStream.read(readBytesBuffer)) > 0 ){
	  byteOut.write(readBytesBuffer,0,n);
	}

        // and then we return the read bytes.
	return byteOut.toByteArray();

     } catch (NoSuchAlgorithmException noSuchAlgorithm) {
       // Setup failures are turned into IOException so get throws only IOException.
       IOException exception = new IOException("This JVM doesn't support SSL");
       exception.initCause(noSuchAlgorithm);
       throw exception;
     } catch (KeyManagementException keyManagementException) {
       IOException exception = new IOException("There was a problem trusting the server.");
       exception.initCause(keyManagementException);
       throw exception;
     } finally {

       if ( inputStream != null){
         try {
	   inputStream.close();
         } catch ( IOException e ) {
              log.error("Failed to close inputstream from " + connection, e);
         }
       }

       // Disconnect runs after a timeout as well, even if the worker thread is still using the
       // connection.
       if (connection != null)
         connection.disconnect();
     }
  }


  /**
    * Sets the connection timeout when connecting to the SLS server.
    * <p>
    * @param seconds the timeout in seconds
    */
  static void setTimeOut(Number seconds){

    if ( seconds == null )
      log.error("Connection timeout was null. Using current value: " + timeout /1000 + " seconds.");
    else if ( seconds.longValue() <= 0 )
         log.error("Connection timeout must be > 0 ("+seconds+"). Using current value "+timeout /1000 +" seconds.");
    else{
      // The value is converted from seconds to milliseconds, for example 45 becomes 45000.
      // longValue truncates, so 2.9 gives 2 seconds. The field is static, so the new value applies
      // to every later call of get.
      timeout =  seconds.longValue() * 1000;
      log.debug("Connection timeout set to "+timeout /1000 +" seconds.");
    }
  }

 private static class TimeOutRequest implements Runnable {

  private IOException exception;
  private HttpURLConnection connection;
  private String encodedString;
  private boolean requestPerformed;

  TimeOutRequest(HttpURLConnection connection, String encodedString){

     this.connection = connection;
     this.encodedString = encodedString;
   }


  public void run(){

     DataOutputStream outputStream = null;

    try {

       outputStream = new DataOutputStream(connection.getOutputStream());

       // Writing the encoded string to the stream.
       log.debug("Writing data to SLS: " + encodedString.length() + " characters");
       // writeBytes keeps only the low byte of each char. URL-encoded text is plain ASCII, so
       // nothing is lost.
       outputStream.writeBytes(encodedString);
       outputStream.flush();

       // closing the outputstream
       outputStream.close();
       // This is set to null so that finally does not close the stream a second time.
       outputStream = null;

       // Checking the response-code.
       if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {

          // If the response code isn't OK we consider this server as
          // an invalid host.
          StringBuffer errorMessage = new StringBuffer();
          errorMessage.append("HTTP Error while contacting ");
          errorMessage.append(connection.getURL());
          errorMessage.append("\nHTTP Status-Code ");
          errorMessage.append( connection.getResponseCode());
          errorMessage.append(": ");
          errorMessage.append(connection.getResponseMessage());

          throw new IOException(errorMessage.toString());
       }

    } catch (IOException ioException) {
        log.debug("Failed to open connection", ioException);
        exception =  ioException;

  } catch ( SecurityException securityException ) {
    // This is wrapped as an IOException so the caller only has to handle one exception type.
    exception = new IOException( "Don't have permission to open " +"connection to " + connection.getURL() +" : "+ securityException);

 }finally {

        // This is set in finally, so the caller sees a finished request on failure too. The
        // exception field is assigned before this runs, so isRequestPerformed throws it.
        requestPerformed = true;

        if ( outputStream != null){
          try {
	      outputStream.close();
          } catch ( IOException e ) {
            log.error("Failed to close outputstream for " +connection, e);
          }
        }
      }
  }

  private  boolean isRequestPerformed() throws IOException{

    // The worker's IOException is rethrown here in the waiting thread. fillInStackTrace replaces
    // its stack trace with the caller's, and its return type is Throwable, so it needs the cast.
    if ( requestPerformed && exception != null )
       throw (IOException)exception.fillInStackTrace();

    return requestPerformed;
  }
}



  /**
   * Polls the urls in the list. We try to connect to each
   * url and return as soon as a connection could be opened.
   *
   * @param  urls  an array of urls.
   * @return true  if we could open a connection to some sls host false otherwise.
   */
  static boolean poll(java.net.URL[] urls){

    javax.net.ssl.HttpsURLConnection connection = null;
    SSLContext sslContext;

    try {
       TrustManager [] trust = new TrustManager [] {TRUST_MANAGER};
       sslContext = SSLContext.getInstance ( "TLS" );
       sslContext.init ( null, trust, new java.security.SecureRandom() );
    } catch ( NoSuchAlgorithmException noSuchAlgorithm) {
        return false;
  } catch (KeyManagementException keyManagementException) {
        return false;
  }



    // Returns true at the first https URL that accepts a connection. Other schemes are skipped,
    // and a failure is logged before the next URL is tried. An empty array returns false.
    for ( int i=0; i<urls.length; i++) {

       try {

        if (urls[i].getProtocol().equals("https")) {

        // We need a httpsConnection to be able to disable the
        // standard hostname verification. That is only available
        // in HttpsURLConnection.
        connection = (javax.net.ssl.HttpsURLConnection)urls[i].openConnection();

      } else {
          log.debug("Only https is supported "+urls[i].toExternalForm());
          continue;
      }

      if ( connection == null )
       continue;

      // As a minimum we need to connect to the server to
      // make sure there's an server listening on the port.
      connection.setHostnameVerifier(DISABLE_VERIFY);
      connection.setSSLSocketFactory(sslContext.getSocketFactory());
      connection.connect();

      // Disconnect!
      connection.disconnect();

      return true;

       } catch ( Exception e ) {
           log.error("Failed to open connection to " + connection, e);
       }

          // And we continue... until we've tried all urls
    }

    return false;
  }

  /**
   * Builds key=value pairs joined by "&", with both key and value URL-encoded as UTF-8. For
   * example {a=1, b=x y} gives "a=1&b=x+y", in the order the Properties enumeration returns the
   * keys. Empty properties give "". propertyNames also includes default properties.
   */
  private static String toEncodedString(Properties properties) throws UnsupportedEncodingException {

    // Converting the properties to a encoded string suitable for
    // transmission to the SLS server.
    StringBuffer buffer = new StringBuffer();
    for (Enumeration propertyNames= properties.propertyNames(); propertyNames.hasMoreElements();){

      String key = (String)propertyNames.nextElement();
      String value = properties.getProperty(key);
      buffer.append(URLEncoder.encode(key,"UTF-8"));
      buffer.append("=");
      buffer.append(URLEncoder.encode(value,"UTF-8"));
      if ( propertyNames.hasMoreElements() )
	buffer.append("&");
    }
    return buffer.toString();

  }

}
