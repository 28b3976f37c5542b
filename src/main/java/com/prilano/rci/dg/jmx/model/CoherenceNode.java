package com.prilano.rci.dg.jmx.model;

import com.prilano.rci.dg.jmx.collector.CollectorUtility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeList;

/**
 * One Node MBean's attributes, ordered by node Id.
 */
public class CoherenceNode implements Comparable<CoherenceNode> {

	/**
	 * Attribute names requested from each Node MBean, in the order of the node table's columns.
	 */
	public static final String[] NODE_ATTRIBUTES = { "Id", "MachineName", "UnicastAddress", "RoleName",
			"PublisherSuccessRate", "MemoryMaxMB", "MemoryAvailableMB", "MemberName" };

	/**
	 * Group 1 is the nodeId.
	 */
	public static final Pattern NODE_NAME_PATTERN = Pattern
			.compile("Coherence:type=Node,nodeId=([\\w]+)");

	// groups: cluster, member, nodeId
	public static final Pattern NODE_NAME_PATTERN_CMS = Pattern
			.compile("Coherence:type=Node,cluster=([\\w-:._\"]+),member=([\\w-:._\"]+),nodeId=([\\w]+)");

	// groups: Location, nodeId
	public static final Pattern NODE_LOCATION_PATTERN = Pattern
			.compile("Coherence:Location=([\\w-:._\"]+),type=Node,nodeId=([\\w]+).*");

	private AttributeList attributeList;

	private Integer id;

	/**
	 * id comes only from the "Id" attribute. If Id was not returned, id stays null and compareTo
	 * throws NullPointerException when unboxing.
	 */
	public CoherenceNode(AttributeList attributeList) {
		this.attributeList = attributeList;
		for (Attribute attribute : attributeList.asList()) {
			if (attribute.getName().equals("Id")) {
				// Id must arrive as an Integer, or this cast throws ClassCastException.
				this.id = (Integer) attribute.getValue();
			}
		}
	}

	/**
	 * Returns the nodeId for the active connection mode, or the input unchanged when the pattern
	 * does not match. Keys collected in iiop mode are already rewritten to the plain form.
	 */
	public static String extractNodeIdFromObjectName(String nodeObjectName) {
		if (CollectorUtility.isCMS()) {
			Matcher m = NODE_NAME_PATTERN_CMS.matcher(nodeObjectName);
			// The CMS form has cluster and member first, so the nodeId is group 3 here and group 1
			// in the plain form. Example: "Coherence:type=Node,nodeId=3" gives "3".
			return m.matches() ? m.group(3) : nodeObjectName;
		}
		Matcher m = NODE_NAME_PATTERN.matcher(nodeObjectName);
		return m.matches() ? m.group(1) : nodeObjectName;
	}

	/**
	 * This is the same list the constructor received.
	 */
	public AttributeList getAttributeList() {
		return attributeList;
	}

	@Override
	public int compareTo(CoherenceNode other) {
		// Ordering is numeric, so node 10 sorts after node 9 rather than after node 1.
		return Integer.compare(id, other.id);
	}
}
