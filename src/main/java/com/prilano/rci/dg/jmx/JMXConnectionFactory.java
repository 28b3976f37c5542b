/*
 * Builds an MBeanServerConnection from application properties by picking a JMXConnection
 * implementation from the "mode" property, printing its description, then asking it to connect.
 * Each branch reads host, port and credentials under its own keys, and the RMI mode also needs
 * "rmiPort". A missing or non-numeric port value makes Integer.parseInt throw
 * NumberFormatException before any connection is tried.
 */
package com.prilano.rci.dg.jmx;

import com.prilano.rci.dg.jmx.impl.IIOPJMXConnection;
import com.prilano.rci.dg.jmx.impl.RMIJMXConnection;
import com.prilano.rci.dg.jmx.impl.SimpleJMXConnection;

import java.io.IOException;
import java.util.Properties;

import javax.management.MBeanServerConnection;

public class JMXConnectionFactory {
    public static MBeanServerConnection getConnection(Properties applicationProperties) throws IOException {
        JMXConnection jmxConnection = null;

        // The checks below use exact, case-sensitive equals, so a value such as "RMI" or " rmi"
        // ends in the unsupported branch.
        String jmxFactoryName = applicationProperties.getProperty("mode");
        if (jmxFactoryName != null) {
            if (jmxFactoryName.equals(JMXConnection.IIOP)) {
                jmxConnection = new IIOPJMXConnection(applicationProperties.getProperty("host"),
                        Integer.parseInt(applicationProperties.getProperty("jmxPort")),
                        applicationProperties.getProperty("username"), applicationProperties.getProperty("password"));
            } else if (jmxFactoryName.equals(JMXConnection.RMI)) {
                jmxConnection = new RMIJMXConnection(applicationProperties.getProperty("host"),
                        Integer.parseInt(applicationProperties.getProperty("jmxPort")),
                        Integer.parseInt(applicationProperties.getProperty("rmiPort")),
                        applicationProperties.getProperty("username"), applicationProperties.getProperty("password"));
            } else if (jmxFactoryName.equals(JMXConnection.BASIC)) {
                jmxConnection = new SimpleJMXConnection(applicationProperties.getProperty("host"),
                        Integer.parseInt(applicationProperties.getProperty("jmxPort")),
                        applicationProperties.getProperty("username"), applicationProperties.getProperty("password"));
            } else {
                throw new IllegalArgumentException(jmxFactoryName + " type not supported");
            }
        } else {
            // Without a mode the basic connection is used, but host and port come from "jmx.host"
            // and "jmx.connectionPort" instead of "host" and "jmxPort"; the credential keys are
            // the same in both paths.
            jmxConnection = new SimpleJMXConnection(applicationProperties.getProperty("jmx.host"),
                    Integer.parseInt(applicationProperties.getProperty("jmx.connectionPort")),
                    applicationProperties.getProperty("username"), applicationProperties.getProperty("password"));
        }

        // This is printed before connecting, so the target appears in the output even if
        // getConnection then throws.
        System.out.println("MBeanServerConnection: " + jmxConnection.toString());

        return jmxConnection.getConnection();
    }
}
