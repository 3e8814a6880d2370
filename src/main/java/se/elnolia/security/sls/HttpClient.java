package se.elnolia.security.sls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URL;

import se.elnolia.security.login.Log;

/**
 * This class implements an HTTP client. It can be used to connect to an HTTP
 * server and read out response headers and data. The data can be read via an
 * InputStream. Note that the class use blocking sockets with timeout.
 * 
 */
public class HttpClient  {

  /**
   * Default timeout. Sending the request and reading the response headers
   * must take less than this timeout.
   */
  public static final int DEFAULT_TIMEOUT = 60000;
  
  private static final String HTTP = "http";
  private static final String METHOD = "GET";
  /**
   * HTTP request lines and header fields must end with CRLF.
   */
  private static final String NEWLINE = "\r\n";
  private static final String HTTP_VERSION = "1.0";
  private static final String USER_AGENT = "SMO/1.0";
  private static final String ACCEPT = "text/plain, text/html, */*";
  
  /**
   * The URL used by this client.
   */
  private URL url = null;
  
  /**
   * The Socket used by this client. This parameter is also used as a simple
   * flag to check if the client is curently connected.
   */
  private Socket socket = null;
  
  /**
   * The host where the SocketOutputStream is connected to.
   */
  private String host;
  
  /**
   * The remote port that the socket is connected to.
   */
  private int port;
  
  /** 
   * The InputStream from the Socket after the response headers have been
   * read out. 
   */
  private InputStream inputStream = null;
  
  /** 
   * The buffer used to read header lines from the HTTP response. 
   */
  private final int readBufferSize = 1024;
  /**
   * Holds one header line at a time and is reused for every line. That makes the instance unfit
   * for concurrent connects.
   */
  private byte[] readBuffer = new byte[readBufferSize];
  
  /** 
   * The HTTP response code. 
   */
  private int responseCode;
  
  /** 
   * The HTTP reason phrase. Can be null. 
   */
  private String reasonPhrase;
  
  /**
   * The length of the HTTP response data. If set to -1 then no Content-Length
   * header has been specified.
   */
  private long contentLength;
  
  /**
   * Watchdog for one connect. It closes the socket after timeout milliseconds unless abort() is
   * called first. Closing makes a read or write blocked on that socket fail with an IOException,
   * which is how connect() is kept within its timeout. The socket is captured at construction, so
   * it never touches a socket opened by a later connect.
   */
  private static class TimeoutThread extends Thread {
    private Socket mySocket;
    private int timeout;
    private final HttpClient client;
    
    public TimeoutThread(HttpClient client, Socket socket, int timeout) {
      this.client = client;
      mySocket = socket;
      this.timeout = timeout;
    }
    
    public void run() {
      try {
        sleep(timeout);
        // Closing the socket at any low-level operation (read or write) will
        // cause an exception.
        mySocket.close();
      } catch (InterruptedException e) {
        // Simply stop.
      } catch (IOException e) {
        // Should never happen. Just ignore it.
      }
    }
    
    /**
     * Interrupting the sleep raises InterruptedException in run(), which then returns without
     * closing the socket.
     */
    public void abort() {
      interrupt();
    }
  }
  
  /**
   * Creates a new HttpClient connected to no host.
   * 
   */
  public HttpClient() {
    // Starts in the not-connected state: no socket, responseCode and contentLength at -1.
    clearFields();
  }
  
  /**
   * Creates a new HttpClient and connects to the specified URL.
   * 
   * @param url
   *          The URL to connect to.
   * @exception MalformedURLException
   *              Thrown if the URL is malformed.
   * @exception IOException
   *              If an IO error occured while connecting to the URL.
   */
  public HttpClient(String url) throws IOException {
    // MalformedURLException is a subclass of IOException, so it passes through the declared throws
    // clause.
    this(new URL(url));
  }
  
  /**
   * Creates a new HttpClient and connects to the specified URL with the
   * specified connect timeout.
   * 
   * @param url The URL to connect to.
   * @param readTimeout The number of miliseconds the client will wait for
   *                    data after the socket has been got.
   * @exception MalformedURLException
   *              Thrown if the URL is malformed.
   * @exception IOException
   *              If an IO error occured while connecting to the URL.
   */
  public HttpClient(String url, int readTimeout) throws IOException {
    this(new URL(url), readTimeout);
  }
  
  /**
   * Creates a new HttpClient and connects to the specified URL.
   * 
   * @param url
   *          The URL to connect to.
   * @exception MalformedURLException
   *              Thrown if the URL is malformed.
   * @exception IOException
   *              If an IO error occured while connecting to the URL.
   */
  public HttpClient(URL url) throws IOException {
    connect(url);
  }
  
  /**
   * Creates a new HttpClient and connects to the specified URL with the
   * specified connect timeout.
   * 
   * @param url The URL to connect to.
   * @param readTimeout The number of miliseconds the client will wait for
   *                    data after the socket has been got.
   * @exception MalformedURLException
   *              Thrown if the URL is malformed.
   * @exception IOException
   *              If an IO error occured while connecting to the URL.
   */
  public HttpClient(URL url, int readTimeout) throws IOException {
    connect(url, readTimeout);
  }

  /**
   * Returns the URL connected to.
   * 
   * @return The URL connected to. Returns null if the client is not currently
   *         connected anywhere.
   */
  public URL getUrl() {
    return url;
  }
  
  /**
   * Returns if the client is currently connected.
   * 
   * @return True if the client is connected to a URL.
   */
  public boolean isConnected() {
    // The socket is set only while connected. close() and a failed connect() reset it to null.
    return socket != null;
  }
  
  /**
   * Connects to the specified URL and reads the HTTP status response and
   * headers, then stops. Reading the HTTP response data can be done via
   * getInputStream() after this method has returned.
   * 
   * @param url
   *          The URL to connect to. If the url specifying protocol of file is
   *          not "http" an IOException is thrown.
   * @exception IOException
   *              If an IO errors occured during the communication. This
   *              excpetion is also thrown if the protocol is not "http".
   */
  public void connect(URL url) throws IOException {
    connect(url, DEFAULT_TIMEOUT);
  }
  
  /**
   * Connects to the specified URL and reads the HTTP status response and
   * headers, then stops. Reading the HTTP response data can be done via
   * getInputStream() after this method has returned.
   * 
   * @param url The URL to connect to. If the url specifying protocol of file is
   *            not "http" an IOException is thrown.
   * @param readTimeout The number of miliseconds the client will wait for
   *                    data after the socket has been got.
   * @exception IOException If an IO errors occured during the communication.
   *                        This exception is also thrown if the protocol is not
   *                        "http".
   */
  public void connect(URL url, int readTimeout) throws IOException {
    Log.getInstance().debug("Connect to URL " + url);
    
    TimeoutThread t = null;    // The timeout thread for this connect.
    
    // Close any old connection, and set fields.
    close();
    clearFields();
    
    try {
      // Set connection parameters.
      setUrl(url);
      Log.getInstance().debug("Reading URL from " + host 
                              + ":" + port);
      
      // Connect to the URL.
      socket = new Socket(host, port);
      
      // Start the timeout thread.
      t = new TimeoutThread(this, socket, readTimeout);
      // The timer starts only once the socket exists. It bounds sending the request and reading
      // the status and headers, not establishing the connection. It is aborted before the body is
      // read, so body reads through getInputStream() are not bounded by it.
      t.start();
      
      // Send the request.
      sendRequest();
      
      // Read the response.
      readResponse();
      
      // Communication done. Stop timeout thread.
      t.abort();
      
      // Note the input stream is kept open to read body data where needed.
    } catch(IOException e) {
      
      // Close socket, if any.
      close();
      
      // Abort any timeout timer.
      if(t != null) {
        // t is still null if setUrl() or the Socket constructor threw.
        t.abort();
      }
      
      // Throw this exception the other part of the application.
      throw e;
    }
  }
  
  /**
   * Closes the connection to the remote host.
   */
  public void close() {
    // Safe to call repeatedly. Only the socket and stream are released; url and the parsed
    // response fields keep their values until the next connect.
    if(socket != null) {
      // Close socket.
      try {
        socket.close();
      } catch(IOException e) {
        // Ignore
      }
      // Clear stored SocketInputStream object.
      socket = null;
      // The stream belongs to the closed socket. Clearing it makes getInputStream() return null
      // instead of a dead stream.
      inputStream = null;
    }
  }
  
  /**
   * Returns the response code of the response. No response code is set unless
   * connect() has been called.
   * 
   * @return The HTTP response code of the response.
   */
  public int getResponseCode() {
    return responseCode;
  }
  
  /**
   * Returns the reason for the response code in the HTTP response. This method
   * can return null even if there actually was a reason specified.
   * 
   * @return The reason phrase of the response.
   */
  public String getReasonPhrase() {
    return reasonPhrase;
  }
  
  /**
   * Returns the value of the Content-Length header. If this header is not
   * specified in the response this method returns -1.
   * 
   * @return The content length or -1.
   */
  public long getContentLength() {
    return contentLength;
  }
  
  /**
   * Returns an InputStream for the HTTP response data. The StreamInputStream is
   * specific to the connect operation, a new call to connect will invalidate
   * the old StremInputStream. For a description of the exact behaviour is read
   * of the HTTP response data the specification of InputStream.read() or the
   * implementation in SocketInputStream.
   * 
   * @return An InputStream positioned at the beginning of the HTTP response
   *         data. Returns null if not connected.
   */
  public InputStream getInputStream() {
    return inputStream;
  }
  
  /**
   * Will reset fields to URL null state.
   */
  private void clearFields() {
    // -1 marks "not received" for both the code and the length.
    responseCode = -1;
    reasonPhrase = null;
    contentLength = -1;
  }
  
  /**
   * Validates before storing anything, so this.url stays null if a check fails. Only "http" is
   * accepted, in any letter case.
   */
  private void setUrl(URL url) throws IOException {
    int port;
    
    if(socket != null) {
      throw new IOException("Can not change URL while connected.");
    }
    if(url == null) {
      throw new IOException("URL can not be null.");
    }
    
    // Clear the url so that it stays null if any of the following tests
    // fails.
    this.url = null;
    
    // Get the protocol. It MUST be HTTP for this client to work. Also check
    // the port number, will use default http port if the URL does not specify
    // one.
    if(!url.getProtocol().equalsIgnoreCase(HTTP)) {
      throw new IOException("Unsupported protocol: " + url.getProtocol());
    }
    
    port = url.getPort();
    if(port == -1) {
      port = 80;
    }
    if(port == -1) {
      throw new IOException("Unknown default port" 
                            + " for protocol in url: " + url);
    }
    
    // Everything is ok, the port is sane as well as the url.
    this.url = url;
    this.host = url.getHost();
    this.port = port;
  }
  
  /**
   * Sends the HTTP GET request.
   * 
   * @exception IOException
   *              If not connected or if there is communication error.
   */
  private void sendRequest() throws IOException {
    OutputStreamWriter os;
    String s;
    
    // Set up writer to detect any errors that occur while writing the header.
    os = new OutputStreamWriter(socket.getOutputStream());
    
    // Get the request path and query.
    s = url.getFile();
    if(url.getPath().length() == 0) {
      // The host has not specified any path, send a slash to the server.
      s = "/" + s;
    }
    
    // Write HTTP request header lines. Use HTTP 1.0 mode, so that the body
    // comes as it is, never in chunks.
    s = METHOD + " " + s + " " + "HTTP" + "/" + HTTP_VERSION + NEWLINE;
    s = s + "User-Agent: " + USER_AGENT + NEWLINE;
    s = s + "Host: " + url.getHost();
    if(url.getPort() != -1) {
      s = s + ":" + url.getPort();
    }
    s = s + NEWLINE;
    s = s + "Accept: " + ACCEPT + NEWLINE;
    
    // Always ask for a fresh copy.
    s = s + "Cache-Control: no-cache" + NEWLINE; 

    // The server ends the body by closing the connection. Without a Content-Length, end of stream
    // on getInputStream() marks the end of the body.
    s = s + "Connection: close" + NEWLINE;
    
    // End of header.
    s = s + NEWLINE;
    
    // Write request header. After this method has returned any got errors in
    // transit should be noticed by an IOException.
    os.write(s);
    // Without the flush the request may stay in the writer's buffer, and readResponse() would wait
    // until the timer closes the socket. The writer is not closed, since closing it would close
    // the socket's output stream and with it the socket.
    os.flush();
    
    // Done, response can be read now.
  }
  
  /**
   * Reads the HTTP response status and headers from the HTTP response. To read
   * the actual body data in the HTTP response getInputStream() needs to be
   * called.
   * 
   * @exception IOException
   *              If the response could not be read.
   */
  private void readResponse() throws IOException {
    String statusLine;
    
    // Get the input stream for the got response.
    inputStream = socket.getInputStream();
    
    // Read the HTTP response status line.
    statusLine = readLine();
    parseStatusLine(statusLine);
    
    // Next line should be a header field or the terminating newline.
    statusLine = readLine();
    // The blank line after the headers trims to "". A stream that ends early also yields "", so
    // truncated headers end the loop without an error.
    while(statusLine.length() > 0) {
      parseHeader(statusLine);
      statusLine = readLine();
    }
    
    // The whole header has been read, calling getInputStream() will now read
    // response body data. The InputStream is kept open in inputStream.
  }
  
  /**
   * Reads the next HTTP response header line, removes any newline chars at the
   * end of the line.
   * 
   * @return A String described the next HTTP header line read out from the
   *         HTTP header. The returned String will not contain any line ending
   *         characters. A empty String is returned in the header has been
   *         terminated.
   * @exception IOException
   *              If an unrecoverable communication error has occured, or if
   *              the line does not fit in the read buffer.
   */
  private String readLine() throws IOException {
    // Reads up to '\n' or end of stream. trim() then drops the '\r' and any surrounding
    // whitespace, so "Content-Length: 42\r\n" gives "Content-Length: 42". Bytes are decoded with
    // the platform default charset. A line must have at most 1023 bytes before the newline; a full
    // buffer throws.
    int c;
    int pos = 0;
    
    // Read first character.
    c = inputStream.read();
    
    // Then read all non-newline chars, as long as they fit in the buffer.
    while((c != -1) && (c != '\n') && (pos < readBufferSize)) {
      readBuffer[pos++] = (byte) c;
      c = inputStream.read();
    }
    
    // Get the status line from the buffer.
    if(pos >= readBufferSize) {
      throw new IOException("Too long header line found in HTTP response.");
    }
    return new String(readBuffer, 0 ,pos).trim();
  }
  
  /**
   * Parses the HTTP response Status-Line and sets class parameters to
   * correspond to the data in this header line.
   * 
   * @param statusLine
   *          The HTTP header status line.
   */
  private void parseStatusLine(String statusLine) throws IOException {
    // For "HTTP/1.1 200 OK", firstSpace is 8 and secondSpace is 12, giving code 200 and reason
    // "OK". For "HTTP/1.0 204", secondSpace becomes the line length and the code is 204.
    int firstSpace;
    int secondSpace;
    
    // General syntax of status line:
    // HTTP-Version - Status-Code - Reason-Phrase
    //
    // The HTTP-Version in this case has to be HTTP/1.x
    if(!statusLine.startsWith("HTTP/1.")) {
      throw new IOException("Invalid HTTP status response received.");
    }
    
    // Seek for the positions of the two spaces in the header status line.
    firstSpace = statusLine.indexOf(' ');
    if(firstSpace >= 0) {
      secondSpace = statusLine.indexOf(' ', firstSpace + 1);
    } else {
      secondSpace = statusLine.length();
    }
    if(secondSpace < 0) {
      // No reason phrase, the status code runs to the end of the line.
      secondSpace = statusLine.length();
    }
    
    // Parse response code. This one is requred.
    try {
      responseCode = Integer.parseInt( 
        statusLine.substring(firstSpace + 1, secondSpace));
    } catch(NumberFormatException e) {
      throw new IOException("Invalid HTTP status response received.");
    }
    
    // Parse reason-phrase. This is optional.
    try {
      // The reason phrase may itself contain spaces and takes the rest of the line. When
      // secondSpace equals the line length, substring throws and reasonPhrase stays null.
      reasonPhrase = statusLine.substring(secondSpace + 1);
    } catch(Exception e) {
      // Field is optional.
    }
  }
  
  /**
   * Parses the HTTP response header field on the form &lt;key&gt;:
   * &lt;value&gt;.
   * 
   * @param header
   *          The header field (not spanning multiple lines)
   * @exception IOException
   *              If the header is not a valid HTTP header field.
   */
  private void parseHeader(String header) throws IOException {
    int colon;
    String key;
    String value;
    
    // Get the position for the colon separating the key and value.
    colon = header.indexOf(':');
    if(colon < 0) {
      throw new IOException("Invalid HTTP header received.");
    }
    
    // Get key and value.
    key = header.substring(0, colon).trim();
    value = header.substring(colon + 1).trim();
    
    // Process the header field.
    if(key.equalsIgnoreCase("Content-Length")) {
      // It's the Content-Length header.
      try {
        contentLength = Long.parseLong(value);
      } catch(NumberFormatException e) {
        // Ignore the expection, simply don't set Content-Length.
      }
    }
  }

  /**
   * Manual test entry point.
   * @param args Not used.
   */
  public static void main(String args[]) {
    HttpClient client;
    InputStream is;
    int totalRead;
    String suri = "http://localhost:8080";
    try {
      System.out.println("here");
      client = new HttpClient(suri);
      System.out.println("Response code: " + client.getResponseCode());
      System.out.println("Reason Phrase: " + client.getReasonPhrase());
      System.out.println("Content length: " + client.getContentLength());
      
      // Read out input stream...
      totalRead = 0;
      is = client.getInputStream();
      while (is.read() != -1) {
        totalRead++;
      }
      System.out.println("Read " + totalRead + " additional bytes.");
      client.close();
      System.out.println("done");
    } catch (IOException e) {
      e.printStackTrace();
    }
    System.exit(0);
  }
}
