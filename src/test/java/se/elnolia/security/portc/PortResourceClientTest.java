package se.elnolia.security.portc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import portd.PortDaemonStandIn;

/**
 * Asking the port daemon stand-in for ports.
 */
class PortResourceClientTest {

    @Test
    void portsAreHandedOutAndReleased() throws Exception {
        PortDaemonStandIn daemon = new PortDaemonStandIn(50000, 50001);
        try {
            int first = PortResourceClient.getPort();
            int second = PortResourceClient.getPort();
            assertNotEquals(first, second);
            assertTrue(first >= 50000 && first <= 50001 && second >= 50000 && second <= 50001);

            PortException exhausted = assertThrows(PortException.class, PortResourceClient::getPort);
            assertTrue(exhausted.getMessage().startsWith("NO_PORTS_AVAILABLE"));

            PortResourceClient.releasePort(first);
            assertEquals(first, PortResourceClient.getPort());

            PortResourceClient.releasePort(second);
            PortException unallocated = assertThrows(PortException.class, () -> PortResourceClient.releasePort(second));
            assertTrue(unallocated.getMessage().startsWith("UNALLOCATED_PORT"));
        } finally {
            daemon.close();
        }
        assertThrows(PortException.class, PortResourceClient::getPort);
    }
}
