package com.prilano.rci.dg.jmx.model;

/**
 * Attributes of the Cluster MBean shown in the cluster table, one column each.
 */
public class CoherenceCluster {

	/**
	 * The names must be Cluster MBean attribute names exactly. An unknown name is just missing
	 * from the AttributeList that getAttributes returns.
	 */
	public static final String[] CLUSTER_ATTRIBUTES = { "ClusterName", "ClusterSize", "LicenseMode", "Version" };

}
