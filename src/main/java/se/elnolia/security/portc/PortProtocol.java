/*
 * Holds the integer packet types and error codes shared by the port request and release packets,
 * and turns an error code into readable text.
 */
package se.elnolia.security.portc;

abstract class PortProtocol {
    // Request commands to requestport daemon
    static final int REQUEST_PORT=100;
    /**
     * Each reply type is its request type plus one; a request passes this pair to Request, which
     * rejects any other reply type.
     */
    static final int REQUEST_PORT_PEPLY=101;
    static final int REQUEST_PORT_RELEASE=102;
    static final int REQUEST_PORT_RELEASE_PEPLY=103;
    static final int FATAL_ERROR=199;

    // Error codes for requestport daemon
    static final int SUCCESS=0;
    /**
     * Any code other than SUCCESS makes Request.parseReply throw with the reply's error message.
     */
    static final int PROTOCOL_ERROR=1;
    static final int NO_PORTS_AVAILABLE=2;
    static final int UNKNOWN_PORT=3;
    static final int UNALLOCATED_PORT=4;

    public static String err2Text(int code){
	switch(code){
	case SUCCESS: return "SUCCESS";
	case PROTOCOL_ERROR: return "PROTOCOL_ERROR";
	case NO_PORTS_AVAILABLE: return "NO_PORTS_AVAILABLE, all ports within range are in use";
	case UNKNOWN_PORT: return "UNKNOWN_PORTS, trying to release a port outside port range";
	case UNALLOCATED_PORT: return "UNALLOCATED_PORT, trying to release a port that is not in use";
	// Any code outside the five listed, such as 5, maps to UNDEFINED.
	default: return "UNDEFINED";
	}
    }
    
}
