/*
 * Turns the raw bytes of a port-daemon reply into fields by splitting the text on '|': packet
 * length, reply type and packet id, then fields that depend on the type. A malformed number, too
 * few fields or an unknown type all end in a PortException, so a built Reply always has its
 * type-specific fields set. toString renders every field for logs.
 */
package se.elnolia.security.portc;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

class Reply {
    private final int packetLength;
    private final int packetId;
    private final int replyType;
    private final int errorCode;
    private final String payload;    

    Reply(byte[] bytes) throws PortException{
        String replyString=new String(bytes);
	try{
	    // StringTokenizer merges adjacent bars, so an empty field is skipped rather than read as
	    // "", and any tokens beyond those a type needs are ignored.
	    StringTokenizer st = new StringTokenizer(replyString,new String("|"));
	    packetLength=Integer.parseInt(st.nextToken());
	    replyType=Integer.parseInt(st.nextToken());
            packetId=Integer.parseInt(st.nextToken());
	    // A port reply reads a payload and then an error code, while release replies and fatal
	    // errors read only an error code and leave payload null.
	    switch (replyType){
	    case PortProtocol.REQUEST_PORT_PEPLY:
		payload=st.nextToken();
		errorCode=Integer.parseInt(st.nextToken());
		break;
	    case PortProtocol.REQUEST_PORT_RELEASE_PEPLY:
	    case PortProtocol.FATAL_ERROR:
		payload=null;
		errorCode=Integer.parseInt(st.nextToken());
		break;
	    default:
		throw new PortException("Unkown reply type:"+replyType);
	    }
	} catch(NumberFormatException | NoSuchElementException e) {
	    throw new PortException("Failed to parse reply message "+replyString,e);
        } 
    }
    
    int getPacketLength(){ return packetLength;}
    int getPacketId() { return packetId;}
    int getReplyType() { return replyType;}  
    int getErrorCode() {return errorCode;}
    String getErrorMessage(){ return PortProtocol.err2Text(errorCode);}
    String getPayload(){return payload;}
    
    public String toString() {
	StringBuffer sb=new StringBuffer("REPLY[ ");
	sb.append("Length=").append(packetLength);
	sb.append(" Type=").append("("+replyType+") ");	
	switch(replyType){
	case PortProtocol.REQUEST_PORT_PEPLY:
	    sb.append("REQUEST_PORT_PEPLY");
	    break;
	case PortProtocol.REQUEST_PORT_RELEASE_PEPLY:
	    sb.append("REQUEST_PORT_RELEASE_PEPLY");
	    break;
	case PortProtocol.FATAL_ERROR:
	    sb.append("FATAL_ERROR");
	    break;
	default: 
	    sb.append("UNKNOWN_TYPE");
	}
        sb.append(" ID=").append(packetId);
	sb.append(" ERRORCODE=").append("("+errorCode+")");
	sb.append(" ").append(getErrorMessage());
	if (payload!=null){
	    sb.append(" PAYLOAD = ").append(payload);
	}
	sb.append(" ]");
	return sb.toString();
    }

}
