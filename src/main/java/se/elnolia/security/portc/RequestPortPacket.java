/*
 * Asks the daemon for a port on behalf of the current user name and reads the assigned port number
 * from the reply payload.
 */
package se.elnolia.security.portc;

class RequestPortPacket extends Request {
    private int port;

    RequestPortPacket(){
        super(PortProtocol.REQUEST_PORT,PortProtocol.REQUEST_PORT_PEPLY);        
	init(System.getProperty("user.name"));        
    }

    int getPort() throws PortException{
        return port;
    }

    void parseReply(Reply reply) throws PortException {
        super.parseReply(reply);
        
        try {
            port=Integer.parseInt(reply.getPayload());
        } catch (NumberFormatException nfe){
            throw new PortException("Couldn't parse portnumber: "+reply.getPayload(),nfe);
        }
        // A payload of "-1" parses cleanly but is still treated as a failure.
        if(port==-1)
            throw new PortException("Received port was "+port);
    }    
}
