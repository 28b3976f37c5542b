/*
 * Source of an MBean server connection and of the application properties that go with it.
 */
package com.prilano.rci.dg.jmx;

import java.io.IOException;
import java.util.Properties;

import javax.management.MBeanServerConnection;

public interface JMXConnectionProvider {
	MBeanServerConnection getConnection() throws IOException;
	Properties getApplicationProperties();
}
