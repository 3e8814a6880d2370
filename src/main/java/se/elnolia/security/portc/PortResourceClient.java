package se.elnolia.security.portc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import se.elnolia.security.login.Log;

/**
 * Static helpers only. Each request opens its own connection to the local port daemon and closes
 * it.
 */
public  class PortResourceClient {
    
    private static Log log=Log.getInstance();


    /** 
     * Ask portservice daemon for a port.
     * @throws PortException if fail to get port.
     */
    public static int getPort() throws PortException {

        RequestPortPacket packet=new RequestPortPacket();        
        sendRequest(packet);        
        // The port is valid only because sendRequest has already passed the reply to parseReply on
        // this packet.
        return packet.getPort();
    }

    /** 
     * Ask portservice daemon to release portnumber.
     * @param port portnumber to release.
     * @throws PortException if release is not successful.
     */
    public static void releasePort(int port) throws PortException {

        RequestPortReleasePacket packet=
            new RequestPortReleasePacket(port);

        sendRequest(packet);        
    }    

    /**
     * Connect to to localhost on port 49793 and send request to PortDaemon.
     * Read reply from PortDaemon and invoke parseReply(reply) on sent request.
     */
    private static void sendRequest(Request request) throws PortException{

        Socket socket = null;
        DataOutputStream out = null;
        DataInputStream in = null;        
        try {
            socket = new Socket("localhost", 49793);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());            

            // Send request
            request.writeTo(out);
           
            // Read reply
            byte[] buff = new byte[30];
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // The buffer only sets the chunk size. A reply longer than 30 bytes is gathered over
            // several reads until isComplete accepts it.
            do{
                int n=in.read(buff);
                // A -1 from read means the daemon closed early. Without this check, write would be
                // handed a negative count.
                if (n < 0) throw new IOException("Connection closed by portdaemon");
                bout.write(buff,0,n);
            } while(!isComplete(bout.toString()));
            
            // Parse reply and set port in request
            Reply reply=new Reply(bout.toByteArray());
            request.parseReply(reply);
            
        } catch (UnknownHostException e) {
            // UnknownHostException extends IOException, so this catch must stay before the
            // IOException one.
            log.debug("Panic!!, cannot resolve localhost.",e);
            throw new PortException("Panic!!, cannot resolve localhost.",e);
        } catch (IOException e) {
            
            log.debug("Couldn't get I/O for the connection to localhost.",e);
            throw new PortException("Couldn't get I/O for the connection to localhost.",e);
            
        } finally {
            // Close all stream if open
            if (out!=null){
                try {
                    out.close();                    
                } catch (IOException e) {
                    log.warning("Faild to close output stream to portdaemon",e);
                }
            }
            if (in!=null){
                try {
                    in.close();                    
                } catch (IOException e) {
                    log.warning("Faild to close input stream to portdaemon",e);
                }
            }
            if (socket!=null){
                try {
                    socket.close();                    
                } catch (IOException e) {
                    log.warning("Faild to close socket to portdaemon",e);
                }
            }                    
        }        
    }

    /**
     * Tells if a reply holds all that its leading length field counts, or
     * starts with no length that can be read; then Reply reports it.
     */
    private static boolean isComplete(String reply) {
        // With no bar yet, the length field may still be arriving, so reading continues.
        int bar = reply.indexOf('|');
        if (bar < 0) return false;
        try {
            // The count is of characters after the first bar. For example, "6|" followed by 6
            // characters is complete, and with 5 it is not.
            return reply.length() - bar - 1 >= Integer.parseInt(reply.substring(0, bar));
        } catch (NumberFormatException e) {
            // A length that cannot be parsed stops reading, so Reply reports the bad message
            // instead of the loop waiting forever.
            return true;
        }
    }
}
