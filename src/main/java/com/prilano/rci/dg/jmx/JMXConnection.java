/*
 * Contract for one JMX endpoint that opens an MBean server connection; the constants name the
 * supported connection modes.
 */
package com.prilano.rci.dg.jmx;

import java.io.IOException;

import javax.management.MBeanServerConnection;

public interface JMXConnection {
    public static final String IIOP = "iiop";
    public static final String RMI = "rmi";
    public static final String BASIC = "basic";
    
    MBeanServerConnection getConnection() throws IOException;

    String toString();
}
