package com.prilano.rci.dg.jmx.impl;

import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;

/**
 * JMX connection to the domain runtime MBean server of a WebLogic administration server over IIOP;
 * the port is the administration server's port. It needs WebLogic's JMX client on the classpath.
 */
public class IIOPJMXConnection extends SimpleJMXConnection {

	public IIOPJMXConnection(String host, int port, String username, String password) {
		super(host, port, username, password);
	}

	@Override
	protected String getServiceURL() {
		return "service:jmx:iiop://" + host + ":" + port + "/jndi/weblogic.management.mbeanservers.domainruntime";
	}

	@Override
	protected Map<String, Object> getEnvironment() {
		Map<String, Object> environment = new HashMap<String, Object>();
		// This property tells JMXConnectorFactory which package holds the provider for the iiop
		// protocol. Without it the iiop URL is rejected as an unsupported protocol.
		environment.put("jmx.remote.protocol.provider.pkgs", "weblogic.management.remote");
		// Credentials go in as the JNDI principal and credentials keys, not the
		// JMXConnector.CREDENTIALS array. None are sent when username is null.
		if (username != null) {
			environment.put(Context.SECURITY_PRINCIPAL, username);
			environment.put(Context.SECURITY_CREDENTIALS, password);
		}
		return environment;
	}

	@Override
	public String toString() {
		// The password is left out of the string.
		return "IIOPJMXConnection [host=" + host + ", port=" + port + ", username=" + username + "]";
	}
}
