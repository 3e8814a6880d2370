/*
 * Builds a protocol packet as text made of length, type, random packet id and payload joined by
 * '|', writes it to a stream, and checks that a reply matches that id, the expected reply type and
 * a success code. Subclasses pass both types to the constructor and must call init before writeTo.
 */
package se.elnolia.security.portc;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

abstract  class Request {
    private static Random rnd=new Random();
    
    /**
     * Drawn once per request from 0 to 999 so the reply can be matched to it; two requests may
     * draw the same id.
     */
    private final int packetId=Request.rnd.nextInt(1000);
    private final int expectedReplyType;
    private final int type;
    private StringBuffer data;

    protected Request(int type,int expectedReplyType){
	this.type = type;
        this.expectedReplyType=expectedReplyType;	
    }

    /**
     * Initilaize the request. 
     * Prepend packet length and set payload.
     */
    protected void init(String payload){	
	data=new StringBuffer();
	data.append(type).append("|");
        data.append(packetId).append("|");	        
	data.append(payload);
	// The length excludes its own prefix: type 100, id 42 and payload "bob" give "100|42|bob",
	// length 10, sent as "10|100|42|bob".
	int l=data.length();
        data.insert(0,"|");
	data.insert(0,l);
    }
    protected void init(int payload){
        init(Integer.toString(payload));
    }
    final void writeTo(OutputStream os) throws IOException {
	if(data==null) throw new IOException("Request not initilized");
	os.write(data.toString().getBytes());
	os.flush();
    }    

    /**
     * Checks the packet id, then the reply type, then the error code, and throws on the first
     * mismatch, so subclasses call this before reading the payload.
     */
    void parseReply(Reply reply) throws PortException {

        if(reply.getPacketId()!=packetId)
            throw new PortException("Send packed with id "+packetId+" but received packed with id "+reply.getPacketId());
	    
	if (reply.getReplyType() != expectedReplyType){
            throw new PortException("Unexpected reply packet type: "+reply);
        }
        
        if (reply.getErrorCode() != PortProtocol.SUCCESS){
            throw new PortException(reply.getErrorMessage());
        }
    }

    public String toString() {
	if(data!=null) return data.toString();
	return "Unitialized request of type "+type;
    }
    
}
