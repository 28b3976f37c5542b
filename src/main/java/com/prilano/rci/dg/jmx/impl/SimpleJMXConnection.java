/*
 * Opens a JMX client connection from a host, port and optional credentials. getConnection builds
 * the service URL and the environment map through two overridable methods, connects with
 * JMXConnectorFactory and returns the connector's MBeanServerConnection. Subclasses change only
 * the URL or the environment, and the connect step stays the same for all of them.
 */
package com.prilano.rci.dg.jmx.impl;

import com.prilano.rci.dg.jmx.JMXConnection;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Basic JMX connection: the RMI registry port alone, the RMI server port chosen by the agent.
 */
public class SimpleJMXConnection implements JMXConnection {
	protected String host;
	protected int port;
	protected String username;
	protected String password;

	public SimpleJMXConnection(String host, int port, String username, String password) {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	protected String getServiceURL() {
		return "service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi";
	}

	/**
	 * Environment of the connector; credentials are passed only when a username is given.
	 */
	protected Map<String, Object> getEnvironment() {
		Map<String, Object> environment = new HashMap<String, Object>();
		if (username != null) {
			// The standard RMI connector reads this entry as a two-element String array of
			// username then password; a null password still goes into the array.
			environment.put(JMXConnector.CREDENTIALS, new String[] { username, password });
		}
		return environment;
	}

	@Override
	public MBeanServerConnection getConnection() throws IOException {
		// Each call opens a new connector, which is kept only in this local variable, so the
		// caller receives the MBeanServerConnection and never the connector itself.
		JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(getServiceURL()), getEnvironment());
		return connector.getMBeanServerConnection();
	}

	@Override
	public String toString() {
		return "SimpleJMXConnection [host=" + host + ", port=" + port + ", username=" + username + "]";
	}
}
