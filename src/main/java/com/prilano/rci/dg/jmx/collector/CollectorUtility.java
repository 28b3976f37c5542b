/*
 * Keeps the collection mode in JVM-wide system properties. The setters store cms and mode, and the
 * checks test for exactly "true" and "iiop".
 */
package com.prilano.rci.dg.jmx.collector;

public class CollectorUtility
{

	public static final boolean isCMS()
	{
		return (System.getProperty("cms") != null) && (System.getProperty("cms").equals(Boolean.TRUE.toString()));
	}

	public static final void setCMSProperty(String isCMS)
	{
		System.setProperty("cms", Boolean.valueOf(isCMS).toString());
	}

	public static final boolean isIIOP()
	{
		return (System.getProperty("mode") != null) && (System.getProperty("mode").equals("iiop"));
	}

	public static final void setModeProperty(String mode)
	{
		System.setProperty("mode", mode);
	}

}
