/*
 * Reads comma-separated lines from standard input and sums the insert count, remove count and
 * total puts columns for each cache and service pair. When input ends, it prints one
 * comma-separated total line per pair. Each line's names first pass through the overridable
 * evalFilteringCondition hook, so subclasses choose which rows are summed. Totals are kept in a
 * map keyed by the trimmed names. Each accepted line replaces the stored Stats with a new one that
 * holds the running sums. Lines that fail to parse are printed to standard error and skipped.
 */
package com.valmetro.dg.jmx.script;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Aggregates comma-separated cache metrics read from standard input, summing
 * insert count, remove count and total puts per cache and service.
 *
 */
public class GenericCacheDailyAggregateReport {
	
	/**
	 * Zero-based column positions in a split line. Index 2 is never read, so a usable line needs
	 * at least six fields; for example, "c1,svc,x,5,2,7" adds 5 inserts, 2 removes and 7 puts.
	 */
	public static final int TABLE_NAME = 0;
	public static final int SERVICE_NAME = 1;
	public static final int INSERT_COUNT = 3;
	public static final int REMOVE_COUNT = 4;
	public static final int TOTAL_PUTS = 5;
	
	/**
	 * Receives the trimmed cache and service names. Returning false drops the line before it
	 * touches the totals.
	 */
	protected boolean evalFilteringCondition(String cacheName, String cacheServiceName) {
		// by default, no filtering
		return true;
	}
	
	public void execute(String[] args) {
		InputStreamReader isReader = new InputStreamReader(System.in);
		BufferedReader bufReader = new BufferedReader(isReader);
		String line = null;
		Map<String, Stats> stats = new HashMap<String, Stats> ();
		try {
			while((line = bufReader.readLine()) != null) {
				String[] parts = line.split(",");
				// A line with no comma leaves parts with one element, so this lookup throws inside
				// the try and the line is reported and skipped like any other short line.
				try {
					if(evalFilteringCondition(parts[TABLE_NAME].trim(), parts[SERVICE_NAME].trim())) {
						String key = getKey(parts);
						// Every Long.parseLong runs while the constructor arguments are built,
						// before put. A non-numeric or out-of-range field therefore throws
						// NumberFormatException and leaves the earlier entry for the key
						// unchanged.
						if(stats.get(key) == null) {
							stats.put(key, new Stats(parts[TABLE_NAME]
									                ,parts[SERVICE_NAME]
									                , Long.parseLong(parts[INSERT_COUNT].trim())
									                , Long.parseLong(parts[REMOVE_COUNT].trim())
									                , Long.parseLong(parts[TOTAL_PUTS].trim())));
						} else {
							// Example: "c1,svc,x,5,2,7" followed by "c1,svc,x,3,1,4" leaves Stats
							// holding 8, 3 and 11. The stored names are the untrimmed ones from
							// the latest line.
							Stats partial = stats.get(key);
							stats.put(key, new Stats(parts[TABLE_NAME]
									                ,parts[SERVICE_NAME]
									                , Long.sum(partial.getInsertCount(), Long.parseLong(parts[INSERT_COUNT].trim()))
									                , Long.sum(partial.getRemoveCount(),Long.parseLong(parts[REMOVE_COUNT].trim()))
									                , Long.sum(partial.getTotalPuts(),Long.parseLong(parts[TOTAL_PUTS].trim()))
									                ));
						}
					}
				} catch(Exception excpt) {
					System.err.println(excpt.getMessage());
					System.err.println("line was: " + line);
					excpt.printStackTrace();
				}
			}
			// HashMap iteration order is unspecified, so output lines come in no set order. An
			// empty input prints nothing.
			for(String key: stats.keySet()) {
				System.out.println(stats.get(key).getCacheName() + "," 
			                       + stats.get(key).getServiceName() + ","
				                   + stats.get(key).getInsertCount() + ","
				                   + stats.get(key).getRemoveCount() + ","
				                   + stats.get(key).getTotalPuts());
			}
						
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Trimming puts " c1" and "c1" on the same key.
	 */
	private String getKey(String[] parts) {
		return parts[TABLE_NAME].trim() + "_" + parts[SERVICE_NAME].trim();
	}
	class Stats {
		Long insertCount;
		Long removeCount;
		String serviceName;
		String cacheName;
		Long totalPuts;
		
		public Stats(String cacheName, String serviceName, Long insertCount, Long removeCount, Long totalPuts) {
			super();
			this.cacheName = cacheName;
			this.insertCount = insertCount;
			this.removeCount = removeCount;
			this.serviceName = serviceName;
			this.totalPuts = totalPuts;
		}
		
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
		public String getServiceName() {
			return serviceName;
		}
		public void setServiceName(String serviceName) {
			this.serviceName = serviceName;
		}

		public Long getTotalPuts() {
			return totalPuts;
		}

		public void setTotalPuts(Long totalPuts) {
			this.totalPuts = totalPuts;
		}

		public String getCacheName() {
			return cacheName;
		}

		public void setCacheName(String cacheName) {
			this.cacheName = cacheName;
		}
		
		
	}
	

}
