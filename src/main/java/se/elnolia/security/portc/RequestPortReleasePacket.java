/*
 * Asks the daemon to release the given port, sent as its decimal text.
 */
package se.elnolia.security.portc;

class RequestPortReleasePacket extends Request {

    RequestPortReleasePacket(int port) {
        super(PortProtocol.REQUEST_PORT_RELEASE,PortProtocol.REQUEST_PORT_RELEASE_PEPLY);
        init(port);
    }
}
