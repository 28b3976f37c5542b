/*
 * Each test hands JMXConnectionFactory.getConnection a Properties built from key/value pairs and
 * reads back the text the factory printed before the failed connect. The matches on that text show
 * which connection type each set of keys selected and which fields it prints.
 */
package com.prilano.rci.dg.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilano.rci.dg.test.Console;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Each mode builds its own connection, which the factory names before connecting; nothing listens
 * on the port, so connecting then fails.
 */
class JMXConnectionFactoryTest {

    /**
     * Binds an ephemeral port and releases it when the try block closes the socket. The returned
     * port is free at the moment it is picked, so a connect to it normally finds no listener.
     */
    private static String closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return String.valueOf(socket.getLocalPort());
        }
    }

    /**
     * Takes alternating key and value arguments. An odd count makes the last keysAndValues[i + 1]
     * throw ArrayIndexOutOfBoundsException.
     */
    private static String connect(String... keysAndValues) throws Exception {
        Properties properties = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The IOException is asserted inside the captured block, so the returned text is whatever
        // the factory printed before the connect failed.
        return Console.run(() -> assertThrows(IOException.class, () -> JMXConnectionFactory.getConnection(properties)));
    }

    @Test
    void modeChoosesTheConnection() throws Exception {
        String port = closedPort();
        assertTrue(connect("mode", "basic", "host", "127.0.0.1", "jmxPort", port)
                .contains("SimpleJMXConnection [host=127.0.0.1, port=" + port));
        String rmi = connect("mode", "rmi", "host", "127.0.0.1", "jmxPort", port, "rmiPort", "1", "username", "u",
                "password", "secret");
        assertTrue(rmi.contains("RMIJMXConnection [host=127.0.0.1, jmxPort=" + port + ", rmiPort=1, username=u"));
        // The password is passed in but must not appear anywhere in the printed connection
        // description.
        assertFalse(rmi.contains("secret"));
        // Without a mode key, the jmx.host and jmx.connectionPort keys still select the basic
        // connection.
        assertTrue(connect("jmx.host", "127.0.0.1", "jmx.connectionPort", port).contains("SimpleJMXConnection [host=127.0.0.1, port=" + port));
    }

    @Test
    void unsupportedModeIsRefused() {
        Properties properties = new Properties();
        // Mode matching is case sensitive: upper-case RMI is refused with
        // IllegalArgumentException, while lower-case rmi above is accepted.
        properties.setProperty("mode", "RMI");
        assertEquals("RMI type not supported",
                assertThrows(IllegalArgumentException.class, () -> JMXConnectionFactory.getConnection(properties)).getMessage());
    }
}
