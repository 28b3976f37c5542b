/*
 * Runs one dashboard cycle for a set of distributed cache services. It builds JMX connection
 * settings from command-line options and collects cache and storage MBean attributes through
 * GenericCacheDashboardMetricsCollector. It then folds those attributes into one aggregate per
 * cache and prints a fixed-width table. Each row shows the running totals and the change since the
 * previous run; the previous values come from a Metrics snapshot that restorePreviousMetrics reads
 * and persistMetrics writes to a ".ser" file named after storageName. Subclasses supply the
 * service names and may filter caches by name. Callers run setApplicationProperties, restore,
 * collect, show and persist in that order.
 */
package com.valmetro.dg.jmx.script;

import com.prilano.rci.dg.jmx.JMXConnectionFactory;
import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.collector.BatchRun;
import com.prilano.rci.dg.jmx.collector.CacheServiceProvider;
import com.prilano.rci.dg.jmx.collector.CoherenceMetricsCollector;
import com.prilano.rci.dg.jmx.collector.CollectorProperties;
import com.prilano.rci.dg.jmx.model.CoherenceCache;
import com.prilano.rci.dg.jmx.model.CoherenceStorage;
import com.prilano.rci.dg.jmx.script.display.Table;
import com.prilano.rci.dg.jmx.script.metrics.AggregatedCacheMetrics;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.AttributeList;
import javax.management.MBeanServerConnection;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Sample of how to use the API exposed by package <tt>com.prilano.rci.dg.jmx</tt>
 *
 */
public abstract class GenericCacheDashboard implements JMXConnectionProvider, CacheServiceProvider, Serializable {
	private static final long serialVersionUID = -2667322469153448491L;
	/**
	 * Holds the connection options set by setApplicationProperties, which getConnection reads. The
	 * optional "detail" key is also read from here; when it is absent, new Boolean(null) gives
	 * false.
	 */
	private CollectorProperties properties = new CollectorProperties();
	/**
	 * Base of the snapshot file name: "RCMetrics" reads and writes "RCMetrics.ser", relative to
	 * the working directory.
	 */
	private String storageName;
	
	public GenericCacheDashboard(String storageName) {
		this.storageName = storageName;
	}
	
	/**
	 * A cache rejected here gets no table row and is left out of the returned Metrics, so the next
	 * run has no baseline for it either.
	 */
	protected boolean evalCacheName(String cacheName) {
		//default implementation, does not filter results based on cache name
		return true;
	}

	/**
	 * Any failure, such as a missing file on the first run or an unreadable stream, keeps the
	 * empty Metrics, which makes every delta column show "0".
	 */
	protected Metrics restorePreviousMetrics() {
		//restore latest results from file
		Metrics metrics = new Metrics();
		try (InputStream file = new FileInputStream( getStorageName() + ".ser");
			ObjectInput input = new ObjectInputStream (file)) {
			metrics = (Metrics)input.readObject();			
		} catch(Exception ex){
			System.err.println(getStorageName() + ".ser not found, first run?");
			ex.printStackTrace();
		}
		return metrics;
	}
	
	protected void persistMetrics(Metrics latestMetrics) {
		//save results for next iteration
		try (OutputStream file = new FileOutputStream( getStorageName() + ".ser")) {
			OutputStream buffer = new BufferedOutputStream( file );
			ObjectOutput output = new ObjectOutputStream( buffer );			
			output.writeObject(latestMetrics);
			// Try-with-resources closes only the file stream. This flush is what moves the
			// buffered serialized bytes into the file; without it the snapshot could stay in the
			// buffer and be lost.
			output.flush();
		}  
		catch(IOException ex){
			ex.printStackTrace();
		}
	}
	
	protected Metrics show(BatchRun data, Metrics previousData) {
		
		// Display Core metrics
		return displayCoreDashboard(data.getCacheMetrics(), data.getStorageMetrics(), previousData);
	}
	
	/**
	 *
	 * Core metrics include:
	 * 1. cache size 
	 * 2. insert count 
	 * 3. total puts 
	 * 4. removal count 
	 *
	 * @param cacheResults
	 *            map containing cache metrics
	 * @param storageResults
	 *            map containing storage metrics
	 * @param previousData
	 *            metrics of the previous run, used to compute deltas
	 * @return metrics of this run
	 */
	protected Metrics displayCoreDashboard(HashMap<String, HashMap<String, AttributeList>> cacheResults,
			HashMap<String, HashMap<String, AttributeList>> storageResults, Metrics previousData) {
		
		// One timestamp is taken per run and repeated in the last column of every row.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		
		// Table Name column length
		int cacheNameMaxLength = 48;
		
		// Boolean(String) is true only for "true", ignoring case. When true, the name column
		// widens from 48 to 85 characters and extractShortName keeps the full name.
		Boolean detail = new Boolean(getApplicationProperties().getProperty("detail"));
	    if(detail) {
	    	cacheNameMaxLength = 85;
	    }
		
		// Service name column length
		int serviceNameMaxLength = 25;

		List<CoherenceCache> caches = new ArrayList<CoherenceCache>();
		List<CoherenceStorage> storages = new ArrayList<CoherenceStorage>();

		// The try surrounds the whole loop, so an exception stops converting the remaining cache
		// entries but keeps those already added.
		try {
			for (HashMap<String, AttributeList> maps : cacheResults.values()) {
				Set<String> keys = maps.keySet();
				for (String key : keys) {
					CoherenceCache cache = new CoherenceCache(key, maps.get(key));
					caches.add(cache);
				}
			}
		} catch (Exception excpt) {
			excpt.printStackTrace();
		}

		try {
			for (HashMap<String, AttributeList> maps : storageResults.values()) {
				Set<String> keys = maps.keySet();
				for (String key : keys) {
					CoherenceStorage storage = new CoherenceStorage(key, maps.get(key));
					storages.add(storage);
				}
			}

		} catch (Exception excpt) {
			excpt.printStackTrace();
		}

		// Keyed by aggregate cache name. Cache entries whose extracted names match are merged into
		// one AggregatedCacheMetrics through update.
		Map<String, AggregatedCacheMetrics> aggregatedCacheMetrics = new HashMap<String, AggregatedCacheMetrics>();

		for (CoherenceCache coherenceCache : caches) {
			AggregatedCacheMetrics aggregatedCacheMetric = aggregatedCacheMetrics
					.get(CoherenceCache.extractCacheNameFromObjectName(coherenceCache.getName()));
			if (aggregatedCacheMetric == null) {
				aggregatedCacheMetric = new AggregatedCacheMetrics(coherenceCache.getName());
			}
			aggregatedCacheMetric.update(coherenceCache);
			aggregatedCacheMetrics.put(aggregatedCacheMetric.getCacheName(), aggregatedCacheMetric);
		}

		// Storage entries only update aggregates that were created from cache entries above. A
		// storage entry with no matching aggregate is dropped.
		for (CoherenceStorage coherenceStorage : storages) {
			AggregatedCacheMetrics aggregatedCacheMetric = aggregatedCacheMetrics
					.get(CoherenceStorage.extractCacheNameFromObjectName(coherenceStorage.getStorageName()));
			if (aggregatedCacheMetric != null) {
				aggregatedCacheMetric.update(coherenceStorage);
				aggregatedCacheMetrics.put(aggregatedCacheMetric.getCacheName(), aggregatedCacheMetric);
			}
		}

		int countWidth = 12;
		// The widths, formats and headers arrays are parallel, with ten entries each, one per
		// column. The three delta columns use "s" because they hold either a number or the string
		// "0". The total columns use "d".
		int[] widths = { cacheNameMaxLength, serviceNameMaxLength, countWidth,
				countWidth, countWidth, 13, 17, 17, 17, 20};
		String[] formats = { "-" + cacheNameMaxLength + "s", "-" + serviceNameMaxLength + "s",
				countWidth + "s", countWidth + "s",
				countWidth + "s", "13d", "17d","17d","17d", "20s" };

		String[] headers = { "Name", "Service", "InsertCount", "RemoveCount", "TotalPuts", "Entries total", "InsertCount total", "RemoveCount total", "TotalPuts total",  "Collection time"};
		Table table = new Table(headers, widths, formats, new PrintWriter(System.out));
		List<AggregatedCacheMetrics> rowValues = new ArrayList<AggregatedCacheMetrics>(aggregatedCacheMetrics.values());
		// Row order follows the natural ordering defined by AggregatedCacheMetrics.
		Collections.sort(rowValues);

		Metrics metrics = new Metrics();
		for (AggregatedCacheMetrics cache : rowValues) {
			List<Object> row = new ArrayList<Object>();
			String cacheName = cache.getCacheName();
			if (evalCacheName(cacheName)) {
				row.add(extractShortName(cache.getCacheName()));
				row.add(cache.getServiceName());
				
				// Stored as {size, insertCount, removeCount, totalPuts}, which is why the deltas
				// below read indexes 1 to 3.
				metrics.add(cacheName, cache.getSize(), cache.getInsertCount(), cache.getRemoveCount(), cache.getTotalPuts());
				
				// A delta needs a stored entry for this cache from the previous run. Example: a
				// previous insert count of 100 and a current one of 130 show 30. A current count
				// of 20 gives -80, which is treated as a counter reset, so 20 is shown.
				if(previousData != null && previousData.size() > 0 && previousData.get(cacheName) != null) {
					long[] values = previousData.get(cacheName);
					//check to make sure cache metrics were not reset, take new value if so
					row.add(cache.getInsertCount()-values[1] >= 0 ? cache.getInsertCount()-values[1] : cache.getInsertCount());
					row.add(cache.getRemoveCount()-values[2] >= 0 ? cache.getRemoveCount()-values[2] : cache.getRemoveCount());
					row.add(cache.getTotalPuts()-values[3] >= 0 ? cache.getTotalPuts()-values[3] : cache.getTotalPuts());
					
				} else {
					// On the first run, after an empty snapshot, or for a cache new since the last
					// run, each delta column shows "0".
					row.add("0");
					row.add("0");
					row.add("0");
				}
				row.add(cache.getSize());
				row.add(cache.getInsertCount());
				row.add(cache.getRemoveCount());
				row.add(cache.getTotalPuts());
				row.add(now);
				table.addRow(row);
			}
		}
		table.print();
		
		// Holds only the caches that passed evalCacheName; persistMetrics stores these as the next
		// baseline.
		return metrics;

	}

	protected BatchRun collectMetrics() {
		// The dashboard acts as both the connection provider and the source of service names, so
		// the subclass's getDistributedServiceNames decides which services are scanned.
		CoherenceMetricsCollector collector = new GenericCacheDashboardMetricsCollector(this, this);
		return collector.call();
	}
	
	@Override
	public MBeanServerConnection getConnection() throws IOException {
		return JMXConnectionFactory.getConnection(getApplicationProperties());
	}

	@Override
	public Properties getApplicationProperties() {
		return properties;
	}

	/**
	 * Only "cms" is a flag with no value; its presence alone sets the property to "true".
	 */
	protected static Options addOptions() {
		Options options = new Options();
		options.addOption("mode", true, "choose connection mode to manager node: \"basic\", \"rmi\" or \"iiop\"");
		options.addOption("host", true, "host of manager node");
		options.addOption("jmxPort", true,
				"jmx connection port (if mode = \"iiop\", port is WLS AmdinServer connection port");
		options.addOption("rmiPort", true, "rmi connection port (required if mode = \"rmi\")");
		options.addOption("username", true, "username, if access is protected");
		options.addOption("password", true, "password, if access is protected");
		options.addOption("cms", false, "\"true\" if target Coherence cluster is Coherence Managed Server (CMS), not standalone.  Default is \"false\"");
		return options;
	}

	/**
	 * Mode defaults to "basic", and any rmiPort switches it to "rmi" even when a mode was given. A
	 * missing host or jmxPort throws ParseException, leaving any keys set before that point in
	 * properties.
	 */
	protected void setApplicationProperties(CommandLine cmdLine) throws ParseException {
		properties.put("mode", cmdLine.hasOption("mode") ? cmdLine.getOptionValue("mode") : "basic");
		if (cmdLine.hasOption("host")) {
			properties.put("host", cmdLine.getOptionValue("host"));
		} else {
			throw new ParseException("Missing option: host");
		}

		if (cmdLine.hasOption("jmxPort")) {
			properties.put("jmxPort", cmdLine.getOptionValue("jmxPort"));
		} else {
			throw new ParseException("Missing option: jmxPort");
		}
		
		if (cmdLine.hasOption("rmiPort")) {
			properties.put("rmiPort", cmdLine.getOptionValue("rmiPort"));
			properties.put("mode", "rmi");
		}

		properties.put("cms", cmdLine.hasOption("cms") ? Boolean.TRUE.toString() : Boolean.FALSE.toString());	
		
		if (cmdLine.hasOption("username")) {
			properties.put("username", cmdLine.getOptionValue("username"));
		}

		if (cmdLine.hasOption("password")) {
			properties.put("password", cmdLine.getOptionValue("password"));
		}
	}
	
	/**
	 * Without detail, only the part after the last dot is kept; for example, "a.b.Orders" gives
	 * "Orders". A name with no dot has lastIndexOf -1 and is returned whole.
	 */
	private Object extractShortName(String cacheName) {
	    Boolean detail = new Boolean(getApplicationProperties().getProperty("detail"));
	    if(detail) {
	    	return cacheName;
	    } else {
	    	return cacheName.substring(cacheName.lastIndexOf(".")+1);
	    }
	}


	/**
	 * Maps full cache names to the four counters of one run. writeObject and readObject store and
	 * restore only the map.
	 */
	public  class Metrics implements Serializable{
		private static final long serialVersionUID = -2667322469153448491L;
		Map<String, long[]> map = new HashMap<String, long[]>();
		public void add(String cacheName, long size, long insertCount, long removeCount, long totalPuts) {
			map.put(cacheName, new long[] { size, insertCount, removeCount, totalPuts });
		}
		
		/**
		 * For an unknown name, prints a marker line to standard output and returns "NULL".
		 */
		public String print(String cacheName) {
			long[] values = map.get(cacheName);
			if(values != null) {
				return "cacheName=" + cacheName + ", size=" + values[0] + ", insertCount="+values[1] + ", removeCount=" + values[2] + ", totalPuts" + values[3];
			} else {
				System.out.println("XXXXXXXXXXXXXXXXX "+ cacheName + " HAS NO VALUES");
				return "NULL";
			}
		}
		
		public long[] get(String cacheName) {
			return map.get(cacheName);
		}
		
		public int size() {
			return map.size();
		}
		
		private void writeObject( ObjectOutputStream stream ) throws IOException {
			stream.writeObject(map);
		}
		
		@SuppressWarnings("unchecked")
		private void readObject( ObjectInputStream stream ) throws IOException, ClassNotFoundException {
			map = (Map<String, long[]>) stream.readObject();
		}
		
		@Override
		public String toString() {
			return map.toString();
		}
	}

	public String getStorageName() {
		return storageName;
	}

	public void setStorageName(String storageName) {
		this.storageName = storageName;
	}
}
