package com.prilano.rci.dg.jmx.impl;

/**
 * JMX connection to an agent whose RMI server port is fixed as well as its registry port.
 */
public class RMIJMXConnection extends SimpleJMXConnection {
	private int rmiPort;

	public RMIJMXConnection(String host, int jmxPort, int rmiPort, String username, String password) {
		super(host, jmxPort, username, password);
		this.rmiPort = rmiPort;
	}

	@Override
	protected String getServiceURL() {
		return "service:jmx:rmi://" + host + ":" + rmiPort + "/jndi/rmi://" + host + ":" + port + "/jmxrmi";
	}

	@Override
	public String toString() {
		return "RMIJMXConnection [host=" + host + ", jmxPort=" + port + ", rmiPort=" + rmiPort + ", username=" + username + "]";
	}
}
