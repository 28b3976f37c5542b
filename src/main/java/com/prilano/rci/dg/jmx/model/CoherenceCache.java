package com.prilano.rci.dg.jmx.model;

import com.prilano.rci.dg.jmx.collector.CollectorUtility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeList;

/**
 * Holds one back-tier Cache MBean's metrics; name keeps the full MBean object name.
 */
public class CoherenceCache {

	/**
	 * Attribute names to request from each Cache MBean; each needs a "set" + name method.
	 */
	public static final String[] CACHE_ATTRIBUTES = { "Size", "Units", "UnitFactor", "QueueSize", "TotalPuts" };

	/**
	 * Group 1 is the service and group 2 the cache name.
	 */
	public static final Pattern CACHE_NAME_PATTERN = Pattern
			.compile("Coherence:type=Cache,service=([\\w-:_\"]+),name=([\\w-:_.\"]+),nodeId=.*");

	/**
	 * Used instead of the plain form when CollectorUtility.isCMS() is true. Group 1 is still the
	 * service and group 2 the cache name.
	 */
	public static final Pattern CACHE_NAME_PATTERN_CMS = Pattern
			.compile("Coherence:type=Cache,service=([\\w-:_\"]+),name=([\\w-:_.\"]+),cluster=.*,member=.*,nodeId=.*");

	// groups: service, Location, name, nodeId
	public static final Pattern CACHE_LOCATION_PATTERN = Pattern
			.compile("Coherence:service=([\\w-:_\"]+),Location=([\\w-._]+),name=([\\w-._]+),type=Cache,nodeId=([\\w]+).*");

	/**
	 * Fills fields by reflection, as CoherenceService does: TotalPuts has a Long setter, every
	 * other attribute an Integer one.
	 */
	public CoherenceCache(String name, AttributeList attributeList)
			throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, NoSuchMethodException, SecurityException {
		this.name = name;
		// An attribute the MBean did not return is absent from the list, so its field stays null.
		for (Attribute attribute : attributeList.asList()) {
			Method setter = null;
			// Only TotalPuts is looked up with a Long parameter. Any other name needs an Integer
			// setter, or getDeclaredMethod throws NoSuchMethodException.
			if (attribute.getName().equals("TotalPuts")) {
				setter = CoherenceCache.class.getDeclaredMethod("set" + attribute.getName(), Long.class);
			} else {
				setter = CoherenceCache.class.getDeclaredMethod("set" + attribute.getName(), Integer.class);
			}
			// A value whose type does not match the setter's parameter makes invoke throw
			// IllegalArgumentException.
			setter.invoke(this, attribute.getValue());
		}
	}

	/**
	 * Returns the cache name for the active mode, or the input unchanged when the pattern does not
	 * match. Keys collected in iiop mode are already rewritten to the plain form.
	 */
	public static String extractCacheNameFromObjectName(String cacheObjectName) {
		Matcher m = matcher(cacheObjectName);
		// Both patterns put the cache name in group 2, so one index serves either mode.
		return m.matches() ? m.group(2) : cacheObjectName;
	}

	private static Matcher matcher(String cacheObjectName) {
		return CollectorUtility.isCMS() ? CACHE_NAME_PATTERN_CMS.matcher(cacheObjectName)
				: CACHE_NAME_PATTERN.matcher(cacheObjectName);
	}

	/**
	 * Every metric field stays null until its setter is called, and AggregatedCacheMetrics counts
	 * null as 0.
	 */
	private String name;

	private Integer size;

	private Integer units;

	private Integer unitFactor;

	private Integer queueSize;

	private Long totalPuts;

	public String getName() {
		return name;
	}

	/**
	 * The service name parsed from name, or null when the pattern does not match.
	 */
	public String getServiceName() {
		Matcher m = matcher(name);
		return m.matches() ? m.group(1) : null;
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public Integer getUnits() {
		return units;
	}

	public void setUnits(Integer units) {
		this.units = units;
	}

	public Integer getUnitFactor() {
		return unitFactor;
	}

	public void setUnitFactor(Integer unitFactor) {
		this.unitFactor = unitFactor;
	}

	public void setQueueSize(Integer queueSize) {
		this.queueSize = queueSize;
	}

	public Long getTotalPuts() {
		return totalPuts;
	}

	public void setTotalPuts(Long totalPuts) {
		this.totalPuts = totalPuts;
	}
}
