/*
 * Holds the key names looked up in application Properties. The collector's constructor reads the
 * cms and mode entries through these constants.
 */
package com.prilano.rci.dg.jmx.collector;

import java.util.Properties;

public class CollectorProperties extends Properties
{ 
	private static final long serialVersionUID = 1L;
	
	public static final String mode = "mode";
	public static final String host = "host";
	public static final String jmxPort = "jmxPort";
	public static final String rmiPort = "rmiPort";
	public static final String cms = "cms";
	public static final String frequency = "frequency";
	public static final String username = "username";
	public static final String password = "password";
	public static final String detail = "detail";

}
