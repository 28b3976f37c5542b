/*
 * Holds one snapshot of a Coherence service MBean's metrics and parses the service name and node
 * id back out of its object name. The constructor walks a JMX AttributeList, such as one holding
 * the names in SERVICE_ATTRIBUTES, and routes each value to a setter found by reflection, so each
 * attribute name needs a setter with the exact boxed type chosen there. getServiceName and
 * getNodeId re-parse the stored name on each call. The pattern they use depends on
 * CollectorUtility's CMS and IIOP flags, tested in that order.
 */
package com.prilano.rci.dg.jmx.model;

import com.prilano.rci.dg.jmx.collector.CollectorUtility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeList;

public class CoherenceService {

	/**
	 * Each name here has a setter whose parameter type matches the branch the constructor picks
	 * for it, so the whole list can go straight through the constructor's reflection lookup.
	 */
	public static final String[] SERVICE_ATTRIBUTES = { "TaskBacklog",
			"TaskCount", "TaskMaxBacklog", "ThreadCount", "EventBacklog",
			"EventCount", "RequestMaxDuration","RequestAverageDuration", "RequestPendingCount", "StatusHA",
			"BackupCount", "PartitionsAll", "PartitionsUnbalanced",
			"Type"
			};

	/**
	 * Group 1 is the service name and group 2 the node id; the ',.*' lets other keys sit between
	 * them, so 'Coherence:type=Service,name=DistributedCache,nodeId=3' yields 'DistributedCache'
	 * and '3'.
	 */
	public static final Pattern SERVICE_NAME_PATTERN = Pattern
			.compile("Coherence:type=Service,name=([\\w-:_\"]+),.*nodeId=([\\w]+)");

	/**
	 * Groups: 1 service name, 2 cluster, 3 member, 4 node id; unlike the plain pattern, the keys
	 * must appear in exactly this order with nothing between them.
	 */
	public static final Pattern SERVICE_NAME_PATTERN_CMS = Pattern
			.compile("Coherence:type=Service,name=([\\w-:_\"]+),cluster=([\\w-:_\"]+),member=([\\w-:_\"]+),nodeId=([\\w]+)");

	// groups: cluster, Location, name, nodeId, member
	public static final Pattern SERVICE_NAME_PATTERN_IIOP = Pattern
			.compile("Coherence:cluster=([\\w-:._\"]+),Location=([\\w-:._\"]+),name=([\\w-:._\"]+),type=Service,nodeId=([\\w]+),member=([\\w-:._\"]+)");

	/**
	 * Query templates with the service name filled in by String.format and the other keys left as
	 * wildcards, one for each key layout the patterns above match.
	 */
	public static final String SERVICE_OBJECT_NAME_FORMAT_CMS = "Coherence:type=Service,name=%s,cluster=*,member=*,nodeId=*";
	public static final String SERVICE_OBJECT_NAME_FORMAT_IIOP = "Coherence:cluster=*,Location=*,name=%s,type=Service,nodeId=*,member=*";
	/**
	 * Filled in with name then node id, e.g. name X and node 2 give
	 * 'Coherence:type=Service,name=X,nodeId=2', which SERVICE_NAME_PATTERN matches back.
	 */
	public static final String SERVICE_NAME_FORMAT = "Coherence:type=Service,name=%s,nodeId=%s";
	public static final String SERVICE_NAME_FORMAT_CMS = "Coherence:type=Service,name=%s,cluster=*,member=*,nodeId=%s";

	/**
	 * Groups: 1 Location, 2 service name, 3 node id.
	 */
	public static final Pattern SERVICE_LOCATION_PATTERN = Pattern
		.compile("Coherence:Location=([\\w-:_\"]+),name=([\\w-:_\"]+),type=Service,nodeId=([\\w]+)");

	/**
	 * Matches every service on every node in the CMS key layout; SERVICE_NAME_WILDCARD below does
	 * the same for the plain layout.
	 */
	public static final String SERVICE_NAME_WILDCARD_CMS = "Coherence:type=Service,name=*,cluster=*,member=*,nodeId=*";

	public static final String SERVICE_NAME_WILDCARD = "Coherence:type=Service,name=*,nodeId=*";

	/**
	 * Stores serviceName as given, then for each attribute looks up 'set' plus the attribute name
	 * with a parameter type chosen by name. getDeclaredMethod needs the exact declared type, so an
	 * unknown name throws NoSuchMethodException. Method.invoke throws IllegalArgumentException
	 * when the value is not of that boxed type, such as an Integer sent to a Long setter. A null
	 * value is accepted and leaves the field null, and attributes absent from the list also stay
	 * null.
	 */
	public CoherenceService(String serviceName, AttributeList attributeList)
			throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, NoSuchMethodException, SecurityException {

		this.name = serviceName;
		for (Attribute attribute : attributeList.asList()) {
			
			Method setter = null;
			if ( attribute.getName().equals("StatusHA") || attribute.getName().equals("Type") ) {
				setter = CoherenceService.class.getDeclaredMethod("set" + attribute.getName(),
						String.class);
			} else if ( attribute.getName().equals("RequestPendingCount") ||
					attribute.getName().equals("RequestMaxDuration") ||
					attribute.getName().equals("TaskCount") ||
					attribute.getName().equals("EventCount")) {
				setter = CoherenceService.class.getDeclaredMethod("set" + attribute.getName(),
						Long.class);
			} else if ( attribute.getName().equals("RequestAverageDuration")) {
				setter = CoherenceService.class.getDeclaredMethod("set" + attribute.getName(),
						Float.class);
			} else {
				setter = CoherenceService.class.getDeclaredMethod("set" + attribute.getName(),
						Integer.class);
			}
		
			// The value is passed as the attribute's own object with no conversion, and the first
			// attribute that fails aborts the whole constructor.
			setter.invoke(this, attribute.getValue());
		}
	}

	/**
	 * Uses the CMS pattern when CollectorUtility.isCMS() is true, else the IIOP pattern when
	 * isIIOP() is true, else the plain one, so CMS wins if both flags are set. A name that fails
	 * the chosen pattern comes back unchanged rather than null.
	 */
	public static String extractServiceNameFromObjectName(
			String serviceObjectName) {
		Matcher m = null;
		if ( CollectorUtility.isCMS()) {
			m = SERVICE_NAME_PATTERN_CMS.matcher(serviceObjectName);
			if (m.matches()) {
				return m.group(1);
			} else {
				return serviceObjectName;
			}
		} else if ( CollectorUtility.isIIOP() ) {
			m = SERVICE_NAME_PATTERN_IIOP.matcher(serviceObjectName);
			if (m.matches()) {
				// In the IIOP layout the service name is group 3 because cluster and Location come
				// first.
				return m.group(3);
			} else {
				return serviceObjectName;
			}
		} else {
			m = SERVICE_NAME_PATTERN.matcher(serviceObjectName);
			if (m.matches()) {
				return m.group(1);
			} else {
				return serviceObjectName;
			}
		}
		
	}

	/**
	 * Same dispatch as extractServiceNameFromObjectName but returns the node id as a String; on no
	 * match it returns the whole object name unchanged.
	 */
	public static String extractNodeIdFromObjectName(String serviceObjectName) {
		Matcher m = null;
		if ( CollectorUtility.isCMS()) {
			m = SERVICE_NAME_PATTERN_CMS.matcher(serviceObjectName);
			if (m.matches()) {
				// The node id is group 4 in both the CMS and IIOP patterns but group 2 in the
				// plain one.
				return m.group(4);
			} else {
				return serviceObjectName;
			}
		} else if ( CollectorUtility.isIIOP() ) {
			m = SERVICE_NAME_PATTERN_IIOP.matcher(serviceObjectName);
			if (m.matches()) {
				return m.group(4);
			} else {
				return serviceObjectName;
			}
		} else {
			m = SERVICE_NAME_PATTERN.matcher(serviceObjectName);
			if (m.matches()) {
				return m.group(2);
			} else {
				return serviceObjectName;
			}
		}
		
	}
	
	/**
	 * Holds whatever string was passed to the constructor or setName; getServiceName and getNodeId
	 * parse it as an MBean object name.
	 */
	private String name;

	private Integer taskBacklog;

	private Long taskCount;

	private Integer taskMaxBacklog;

	private Integer threadCount;

	private Integer eventBacklog;

	private Long eventCount;

	private Long requestMaxDuration;
	
	/**
	 * Float because the constructor looks up setRequestAverageDuration with Float.class, so the
	 * attribute value must be a Float; a Double would make invoke throw.
	 */
	private Float requestAverageDuration;

	private Long requestPendingCount;

	private String statusHA;

	private Integer backupCount;
	
	private Integer partitionsAll;
	
	private Integer partitionsUnbalanced;
	
	private String type;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getTaskBacklog() {
		return taskBacklog;
	}

	public void setTaskBacklog(Integer taskBacklog) {
		this.taskBacklog = taskBacklog;
	}

	public Long getTaskCount() {
		return taskCount;
	}

	public void setTaskCount(Long taskCount) {
		this.taskCount = taskCount;
	}

	public Integer getTaskMaxBacklog() {
		return taskMaxBacklog;
	}

	public void setTaskMaxBacklog(Integer taskMaxBacklog) {
		this.taskMaxBacklog = taskMaxBacklog;
	}

	public Integer getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(Integer threadCount) {
		this.threadCount = threadCount;
	}

	public Integer getEventBacklog() {
		return eventBacklog;
	}

	public void setEventBacklog(Integer eventBacklog) {
		this.eventBacklog = eventBacklog;
	}

	public Long getEventCount() {
		return eventCount;
	}

	public void setEventCount(Long eventCount) {
		this.eventCount = eventCount;
	}

	public Long getRequestMaxDuration() {
		return requestMaxDuration;
	}

	public void setRequestMaxDuration(Long requestMaxDuration) {
		this.requestMaxDuration = requestMaxDuration;
	}

	public Float getRequestAverageDuration() {
		return requestAverageDuration;
	}

	public void setRequestAverageDuration(Float requestAverageDuration) {
		this.requestAverageDuration = requestAverageDuration;
	}

	public Long getRequestPendingCount() {
		return requestPendingCount;
	}

	public void setRequestPendingCount(Long requestPendingCount) {
		this.requestPendingCount = requestPendingCount;
	}

	public String getStatusHA() {
		return statusHA;
	}

	public void setStatusHA(String statusHA) {
		this.statusHA = statusHA;
	}

	public Integer getBackupCount() {
		return backupCount;
	}

	public void setBackupCount(Integer backupCount) {
		this.backupCount = backupCount;
	}

	/**
	 * Parsed from name on each call, so the result follows the current CMS and IIOP flags and any
	 * later setName.
	 */
	public String getServiceName() {
		return extractServiceNameFromObjectName(name);
	}

	public String getNodeId() {
		return extractNodeIdFromObjectName(name);
	}

	public Integer getPartitionsAll() {
		return partitionsAll;
	}

	public void setPartitionsAll(Integer partitionsAll) {
		this.partitionsAll = partitionsAll;
	}

	public Integer getPartitionsUnbalanced() {
		return partitionsUnbalanced;
	}

	public void setPartitionsUnbalanced(Integer partitionsUnbalanced) {
		this.partitionsUnbalanced = partitionsUnbalanced;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
}
