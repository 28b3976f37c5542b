/*
 * Merges one cache's metrics from every storage member into a single row. The constructor reduces
 * the MBean object name to a cache name. Then update(CoherenceCache) and update(CoherenceStorage)
 * are called once per member: counts are added, maxima kept, and index and interceptor information
 * merged. Rows sort by cache name, and a null attribute counts as zero through valueOf.
 */
package com.prilano.rci.dg.jmx.script.metrics;

import com.prilano.rci.dg.jmx.model.CoherenceCache;
import com.prilano.rci.dg.jmx.model.CoherenceStorage;
import com.prilano.rci.dg.jmx.model.IndexInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One cache's row, merged from the Cache and StorageManager MBeans of every member holding it.
 */
public class AggregatedCacheMetrics implements Comparable<AggregatedCacheMetrics> {
	/**
	 * These are the prefixes of the lines in a StorageManager's EventInterceptorInfo array, and
	 * the text after each prefix is the value that update reads.
	 */
	private static final String INTERCEPTORS = "Interceptors: ";
	private static final String EXCEPTION_COUNT = "ExceptionCount: ";
	private static final String LAST_EXCEPTION = "LastException: ";

	private String cacheName;
	private String serviceName;
	private long size;
	private long units;
	private int unitsFactor;
	private long totalPuts;
	private long insertCount;
	private long removeCount;
	private long maxQueryDurationMillis;
	/**
	 * Keyed by extractor text, so when several members report the same index, their figures are
	 * merged into one IndexInfo.
	 */
	private Map<String, IndexInfo> indexInfo = new HashMap<String, IndexInfo>();
	private String eventInterceptorInfo_Interceptors;
	private long eventInterceptorInfo_ExceptionCount;
	private Date eventInterceptorInfo_LastException;

	public AggregatedCacheMetrics(String cacheObjectName) {
		// If the object name does not match the pattern for the active mode, the whole object name
		// becomes the cache name.
		this.cacheName = CoherenceCache.extractCacheNameFromObjectName(cacheObjectName);
	}

	/**
	 * Adds one member's size, units and puts.
	 */
	public void update(CoherenceCache cache) {
		// The service name comes from the first member whose object name matches the pattern;
		// later members are not compared with it.
		if (serviceName == null) serviceName = cache.getServiceName();
		size += valueOf(cache.getSize());
		units += valueOf(cache.getUnits());
		// The unit factor is overwritten rather than summed, so the last member's value stands,
		// and a null gives 0.
		unitsFactor = (int) valueOf(cache.getUnitFactor());
		totalPuts += valueOf(cache.getTotalPuts());
	}

	/**
	 * Adds one member's inserts and removes, keeps the longest query, sums index footprints per
	 * extractor and reads the event interceptor information.
	 */
	public void update(CoherenceStorage storage) {
		insertCount += valueOf(storage.getInsertCount());
		removeCount += valueOf(storage.getRemoveCount());
		// This is a maximum, not a sum: members reporting 120 ms and 80 ms give 120.
		maxQueryDurationMillis = Math.max(maxQueryDurationMillis, valueOf(storage.getMaxQueryDurationMillis()));
		if (storage.getIndexInfo() != null) {
			for (String info : storage.getIndexInfo()) {
				IndexInfo memberIndexInfo = new IndexInfo(info);
				// The first member's IndexInfo object is itself stored, and each later member's
				// figures are merged into it through IndexInfo.update.
				IndexInfo total = indexInfo.get(memberIndexInfo.getExtractor());
				if (total == null) {
					indexInfo.put(memberIndexInfo.getExtractor(), memberIndexInfo);
				} else {
					total.update(memberIndexInfo);
				}
			}
		}
		if (storage.getEventInterceptorInfo() != null) {
			for (String info : storage.getEventInterceptorInfo()) {
				if (info.startsWith(INTERCEPTORS)) {
					// The interceptor text is overwritten by each member, so the last one read
					// stands.
					eventInterceptorInfo_Interceptors = info.substring(INTERCEPTORS.length());
				} else if (info.startsWith(EXCEPTION_COUNT)) {
					// Exception counts are summed across members; text that is not a number makes
					// Long.parseLong throw NumberFormatException out of update.
					eventInterceptorInfo_ExceptionCount += Long.parseLong(info.substring(EXCEPTION_COUNT.length()).trim());
				} else if (info.startsWith(LAST_EXCEPTION)) {
					// Only the text up to the first newline is taken as the time, so anything on
					// the following lines is ignored.
					updateLastException(info.substring(LAST_EXCEPTION.length()).split("\n")[0].trim());
				}
			}
		}
	}

	/**
	 * The time is written by Date.toString(); an empty or unreadable one is ignored.
	 */
	private void updateLastException(String time) {
		if (time.isEmpty()) return;
		try {
			// Locale.US lets day and month names parse whatever the default locale is, and a new
			// formatter is built on each call.
			Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(time);
			// Keeps the latest time across all members.
			if (eventInterceptorInfo_LastException == null || date.after(eventInterceptorInfo_LastException)) {
				eventInterceptorInfo_LastException = date;
			}
		} catch (ParseException e) {
			// On a parse failure the message goes to stderr, and the time kept so far is left
			// unchanged.
			System.err.println("Unreadable LastException time: " + time);
		}
	}

	private static long valueOf(Number number) {
		// A missing attribute adds 0 to a sum and never raises a maximum above 0.
		return number == null ? 0 : number.longValue();
	}

	@Override
	public int compareTo(AggregatedCacheMetrics other) {
		return cacheName.compareTo(other.cacheName);
	}

	public String getCacheName() {
		return cacheName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public long getSize() {
		return size;
	}

	public long getUnits() {
		return units;
	}

	public int getUnitsFactor() {
		return unitsFactor;
	}

	public long getTotalPuts() {
		return totalPuts;
	}

	public long getInsertCount() {
		return insertCount;
	}

	public long getRemoveCount() {
		return removeCount;
	}

	public long getMaxQueryDurationMillis() {
		return maxQueryDurationMillis;
	}

	public Map<String, IndexInfo> getIndexInfo() {
		return indexInfo;
	}

	public String getEventInterceptorInfo_Interceptors() {
		return eventInterceptorInfo_Interceptors;
	}

	public long getEventInterceptorInfo_ExceptionCount() {
		return eventInterceptorInfo_ExceptionCount;
	}

	public Date getEventInterceptorInfo_LastException() {
		return eventInterceptorInfo_LastException;
	}
}
