/*
 * Models the metrics of one Coherence StorageManager MBean and pulls the cache name back out of
 * its object name. The two-argument constructor fills fields from a JMX AttributeList through
 * setters found by reflection, as CoherenceService does. The one-argument form leaves every field
 * null except the insert and remove counts. The static patterns and format strings describe
 * StorageManager object-name layouts and the text form of one index entry.
 */
package com.prilano.rci.dg.jmx.model;

import com.prilano.rci.dg.jmx.collector.CollectorUtility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeList;

public class CoherenceStorage {

	/**
	 * Each name maps to a setter the constructor can find: IndexInfo and EventInterceptorInfo as
	 * String[], MaxQueryDescription as String, and the rest as Long.
	 */
	public static final String[] STORAGE_ATTRIBUTES = { "IndexInfo",
		"EventInterceptorInfo",
		"MaxQueryDescription", "NonOptimizedQueryCount",
			"OptimizedQueryCount", "MaxQueryDurationMillis" };

	/**
	 * Group 1 is the service and group 2 the name value; further keys must follow the name, and
	 * the object name must end with ',tier=back'.
	 */
	public static final Pattern STORAGE_NAME_PATTERN = Pattern
		.compile("Coherence:type=StorageManager,service=([\\w-:_\"]+),name=([\\w-._]+),.*,tier=back");

	public static final String STORAGE_NAME_FORMAT = "Coherence:type=StorageManager,service=%s,cache=%s,nodeId=%s";

	/**
	 * Groups: 1 service, 2 Location, 3 cache, 4 node id.
	 */
	public static final Pattern STORAGE_LOCATION_PATTERN = Pattern
		.compile("Coherence:service=([\\w-:_\"]+),Location=([\\w-._]+),cache=([\\w-._]+),type=StorageManager,nodeId=([\\w]+)");

	/**
	 * Group 2 is the cache; its character class has no comma or '=', so it must be followed
	 * directly by ',nodeId=', and CMS-style names with cluster and member keys fail here.
	 */
	public static final Pattern STORAGE_CACHE_NAME_PATTERN = Pattern
		.compile("Coherence:type=StorageManager,service=([\\w-:_\"]+),cache=([\\w-:_.\"]+),nodeId=.*");

	public static final Pattern STORAGE_CACHE_NAME_PATTERN_CMS = Pattern
		.compile("Coherence:type=StorageManager,service=([\\w-:_\"]+),cache=([\\w-:_.\"]+),cluster=.*,member=.*,nodeId=.*");
	
	public static final Pattern STORAGE_CACHE_NAME_PATTERN_IIOP = null;

	/**
	 * Same expression as IndexInfo.INDEX_PATTERN, with groups for extractor, ordered flag,
	 * footprint with unit suffix, and content; SIMPLE_MAP_INDEX_FORMAT writes the four values back
	 * in that order.
	 */
	public static final Pattern SIMPLE_MAP_INDEX_PATTERN = Pattern
		.compile("\\w+: Extractor=([\\w=., \\(\\)]+), Ordered=([\\w]+), Footprint=([\\w.]+), Content=([\\w]+).*");

	public static final String SIMPLE_MAP_INDEX_FORMAT = "SimpleMapIndex: Extractor=%s, Ordered=%s, Footprint=%s, Content=%s";


	/**
	 * Query templates taking service then cache, with node id (and for CMS, cluster and member)
	 * left as wildcards.
	 */
	public static final String STORAGE_OBJECT_NAME_FORMAT = "Coherence:type=StorageManager,service=%s,cache=%s,nodeId=*";
	public static final String STORAGE_OBJECT_NAME_FORMAT_CMS = "Coherence:type=StorageManager,service=%s,cache=%s,cluster=*,member=*,nodeId=*";

	public CoherenceStorage(String storageName) {
		this.storageName = storageName;
	}

	/**
	 * Looks up 'set' plus the attribute name with a type chosen by name. InsertCount and
	 * RemoveCount go to Long even though STORAGE_ATTRIBUTES leaves them out, so a list carrying
	 * them also works. Any other name falls to String, and a name without a matching setter throws
	 * NoSuchMethodException.
	 */
	public CoherenceStorage(String storageName, AttributeList attributeList)
		throws IllegalAccessException, IllegalArgumentException,
		InvocationTargetException, NoSuchMethodException, SecurityException {
		this.storageName = storageName;
		for (Attribute attribute : attributeList.asList()) {
			Method setter = null;
			if (attribute.getName().equals("IndexInfo")
					|| attribute.getName().equals("EventInterceptorInfo")) {
				setter = CoherenceStorage.class.getDeclaredMethod("set"
						+ attribute.getName(), String[].class);
			} else if (attribute.getName().equals("NonOptimizedQueryCount")||
					attribute.getName().equals("OptimizedQueryCount")||
					attribute.getName().equals("MaxQueryDurationMillis")||
					attribute.getName().equals("RemoveCount") ||
					attribute.getName().equals("InsertCount")) {
				setter = CoherenceStorage.class.getDeclaredMethod("set"
						+ attribute.getName(), Long.class);
			} else {
				setter = CoherenceStorage.class.getDeclaredMethod("set"
					+ attribute.getName(), String.class);
			}
			// The value is passed as is, so IndexInfo must already be a String[] and the counters
			// Long, or invoke throws IllegalArgumentException.
			setter.invoke(this, attribute.getValue());
		}
	}

	public String getStorageName() {
		return storageName;
	}

	public void setStorageName(String storageName) {
		this.storageName = storageName;
	}

	public String[] getIndexInfo() {
		return indexInfo;
	}

	public void setIndexInfo(String[] indexInfo) {
		this.indexInfo = indexInfo;
	}

	public String[] getEventInterceptorInfo() {
		return eventInterceptorInfo;
	}

	public void setEventInterceptorInfo(String[] eventInterceptorInfo) {
		this.eventInterceptorInfo = eventInterceptorInfo;
	}

	public String getMaxQueryDescription() {
		return maxQueryDescription;
	}

	public void setMaxQueryDescription(String maxQueryDescription) {
		this.maxQueryDescription = maxQueryDescription;
	}

	public Long getNonOptimizedQueryCount() {
		return nonOptimizedQueryCount;
	}

	public void setNonOptimizedQueryCount(Long nonOptimizedQueryCount) {
		this.nonOptimizedQueryCount = nonOptimizedQueryCount;
	}

	public Long getOptimizedQueryCount() {
		return optimizedQueryCount;
	}

	public void setOptimizedQueryCount(Long optimizedQueryCount) {
		this.optimizedQueryCount = optimizedQueryCount;
	}

	public Long getMaxQueryDurationMillis() {
		return maxQueryDurationMillis;
	}

	public void setMaxQueryDurationMillis(Long maxQueryDurationMillis) {
		this.maxQueryDurationMillis = maxQueryDurationMillis;
	}

	/**
	 * Uses the CMS pattern when CollectorUtility.isCMS() is true and the plain one when neither
	 * flag is set; e.g.
	 * 'Coherence:type=StorageManager,service=DistributedCache,cache=orders,nodeId=1' gives
	 * 'orders'. A name that does not match is returned whole.
	 */
	public static String extractCacheNameFromObjectName(
			String storageManagerObjectName) {
		Matcher m = null;
		if ( CollectorUtility.isCMS() ) {
			m = STORAGE_CACHE_NAME_PATTERN_CMS
					.matcher(storageManagerObjectName);
			if (m.matches()) {
				// 2 is Cache group
				return m.group(2);
			} else {
				return storageManagerObjectName;
			}	
		} else if ( CollectorUtility.isIIOP()) {
			throw new UnsupportedOperationException("Pattern to extract cache name from Storage Manager MBean not yet implementd!");
		} else {
			m = STORAGE_CACHE_NAME_PATTERN
					.matcher(storageManagerObjectName);
			if (m.matches()) {
				// 2 is Cache group
				return m.group(2);
			} else {
				return storageManagerObjectName;
			}
		}
		
	}

	private String storageName;

	/**
	 * Kept as the raw String[] attribute value; IndexInfo(String) parses one element at a time.
	 */
	private String[] indexInfo;

	private String[] eventInterceptorInfo;

	private String maxQueryDescription;

	private Long nonOptimizedQueryCount;

	private Long optimizedQueryCount;

	private Long maxQueryDurationMillis;

	/**
	 * Starts at 0 rather than null, so the count reads as zero when the attribute list leaves it
	 * out or the one-argument constructor is used.
	 */
	private Long insertCount = new Long(0);

	private Long removeCount = new Long(0);

	public Long getInsertCount() {
		return insertCount;
	}

	public void setInsertCount(Long insertCount) {
		this.insertCount = insertCount;
	}

	public Long getRemoveCount() {
		return removeCount;
	}

	public void setRemoveCount(Long removeCount) {
		this.removeCount = removeCount;
	}

}
