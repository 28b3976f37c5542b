/*
 * Command-line tool that reads cluster, member, service, cache, storage and proxy metrics over a
 * JMX connection and prints them as fixed-width text tables. main parses the options into the
 * shared Properties. It then builds a DashboardMetricsCollector that uses this object as both its
 * connection source and its service-name source, and the collector fills a BatchRun that show
 * walks section by section. Each display method turns raw AttributeList maps into model objects
 * and merges per-member entries where needed. It then hands the rows to a Table that writes to the
 * current PrintWriter. setApplicationProperties must run before collection, because getConnection
 * builds its connection from those properties.
 */
package com.valmetro.dg.jmx.script;

import com.prilano.rci.dg.jmx.JMXConnectionFactory;
import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.collector.BatchRun;
import com.prilano.rci.dg.jmx.collector.CacheServiceProvider;
import com.prilano.rci.dg.jmx.collector.CoherenceMetricsCollector;
import com.prilano.rci.dg.jmx.collector.CollectorProperties;
import com.prilano.rci.dg.jmx.model.CoherenceCache;
import com.prilano.rci.dg.jmx.model.CoherenceNode;
import com.prilano.rci.dg.jmx.model.CoherenceService;
import com.prilano.rci.dg.jmx.model.CoherenceStorage;
import com.prilano.rci.dg.jmx.model.IndexInfo;
import com.prilano.rci.dg.jmx.script.display.Table;
import com.prilano.rci.dg.jmx.script.metrics.AggregatedCacheMetrics;
import com.prilano.rci.dg.jmx.script.metrics.AggregatedServiceMetrics;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Dashboard implements JMXConnectionProvider, CacheServiceProvider {
	/**
	 * Options parsed from the command line; getConnection reads them, and so do the detail checks
	 * during display.
	 */
	private CollectorProperties properties = new  CollectorProperties();
	/**
	 * Starts on standard output; show(BatchRun, StringBuffer) replaces it, and the replacement
	 * stays in place for every later call.
	 */
	private PrintWriter printWriter = new PrintWriter(System.out); 
	
	/**
	 * A ParseException, whether from the parser or from setApplicationProperties for a missing
	 * host or jmxPort, prints its message and the usage text, and nothing is collected.
	 */
	public static void main(String[] args) {
		final Options options = addOptions();
	    CommandLineParser parser = new DefaultParser();
	    try {
	    	CommandLine cmdLine = parser.parse(options, args);
	    	Dashboard dashboard = new Dashboard();
	    	dashboard.setApplicationProperties(cmdLine);
	    	BatchRun data = dashboard.collectMetrics();
	    	dashboard.show(data);
	    }catch(ParseException exp) {
	    	System.err.println(exp.getMessage()); 
	    	HelpFormatter formatter = new HelpFormatter();
	    	formatter.printHelp("java " + Dashboard.class.getCanonicalName(), options);
	    }
	}

	/**
	 * Returns a single "*" entry, so the collector issues one cache query, one storage query and
	 * one service query, each with "*" as the service name.
	 */
	@Override
	public Collection<String> getDistributedServiceNames() {
		List<String> list = new ArrayList<String>();
		list.add("*");
		return list;
	}

	// Command line options
	private static Options addOptions() {
		Options options = new Options();
		options.addOption("detail", false, "display detailed cache names");
		options.addOption("mode", true, "choose connection mode to manager node: \"basic\", \"rmi\" or \"iiop\"");
		options.addOption("host", true, "host of manager node");
		options.addOption("jmxPort", true, "jmx connection port (if mode = \"iiop\", port is WLS AmdinServer connection port");
		options.addOption("rmiPort", true, "rmi connection port (required if mode = \"rmi\")");
		options.addOption("username", true, "username, if access is protected");
		options.addOption("password", true, "password, if access is protected");
		options.addOption("cms", false, "\"true\" if target Coherence cluster is Coherence Managed Server (CMS), not standalone.  Default is \"false\"");
		return options;
	}

	private BatchRun collectMetrics() {
    	// This object acts as both the connection provider and the service-name provider; the
    	// collector reads the service names in its constructor.
    	CoherenceMetricsCollector collector = new DashboardMetricsCollector(this, this);
    	return collector.call();
	}
	
	/**
	 * Captures the dashboard text into strbuf by routing output through a StringWriter. The writer
	 * swap is not undone, so later show calls also write to that StringWriter.
	 */
	public void show(BatchRun data, StringBuffer strbuf) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		setPrintWriter(pw);
		show(data);
		sw.flush();
		strbuf.append(sw.getBuffer());
	}

	private void setPrintWriter(PrintWriter printWriter) {
		this.printWriter = printWriter;
	}

	private PrintWriter getPrintWriter() {
		return printWriter;
	}
	
	/**
	 * Sections print in a fixed order: cluster, proxies, members, services, then caches followed
	 * by the cluster total size. The elapsed time printed at the end is measured from the start of
	 * this method.
	 */
	private void show(BatchRun data) {
		long start = System.currentTimeMillis();
		displayClusterDashboard(data.getClusterMetrics());
		displayProxyMetrics(data.getProxyServiceMetrics());
		displayNodeDashboard(data.getNodeMetrics());
		displayServiceDashboard(data.getServiceMetrics());
		displayCacheDashboard(data.getCacheMetrics(), data.getStorageMetrics());
		getPrintWriter().println(String.format("Metrics collected in %d ms", (System.currentTimeMillis() - start)));
		getPrintWriter().flush();
	}

	/**
	 * Builds one row per distinct service name. Entries for the same service from different
	 * members merge into one AggregatedServiceMetrics, and the rows are sorted by name.
	 */
	private void displayServiceDashboard(HashMap<String, AttributeList> serviceMetrics) {
		int[] widths =  {30, 11, 11, 11, 14, 11, 11, 12, 10, 12, 11, 11, 11};
 		String[] formats = {"-30s", "11s", "11s", "11d", "14d", "11d", "11d","12d","10d", "12s", "11d", "11d", "11d"};
		String[] headers = {"Name","RequestAvg","RequestMax","TaskBacklog", "TaskMaxBacklog", "TaskCount","ThreadCount","EventBacklog","EventCount","StatusHA","BackupCount","Partitions","Unbalanced"};
		Table table = new Table(headers, widths, formats, getPrintWriter());
		List<String> objectServiceNames = new ArrayList<String>(serviceMetrics.keySet());
		Map<String, AggregatedServiceMetrics> aggregatedServiceMetricsMap = new HashMap<String, AggregatedServiceMetrics>();
		try {
			// Aggregate services by name
			for(String objectServiceName : objectServiceNames) {
				// A failing entry is printed and skipped so the other services still appear.
				try {
					AttributeList attributeList = serviceMetrics.get(objectServiceName);
					CoherenceService service = new CoherenceService(objectServiceName, attributeList);
					AggregatedServiceMetrics aggregatedServiceMetrics; 
					// Looked up by service name, so entries for one service from, say, two members
					// update the same aggregate and yield a single row.
					if(aggregatedServiceMetricsMap.get(service.getServiceName()) != null) {
						aggregatedServiceMetrics = aggregatedServiceMetricsMap.get(service.getServiceName());
					}else {
						aggregatedServiceMetrics = new AggregatedServiceMetrics(service.getServiceName());
						aggregatedServiceMetricsMap.put(service.getServiceName(), aggregatedServiceMetrics);
					}
					aggregatedServiceMetrics.update(service);
				}catch(Exception e) {
					e.printStackTrace();
				}
			} 
			
			// Display table
			getPrintWriter().println("Number of services: " + aggregatedServiceMetricsMap.size());
			List<String> serviceNames = new ArrayList<String>(aggregatedServiceMetricsMap.keySet());
			Collections.sort(serviceNames);
			for(String serviceName : serviceNames) {
				AggregatedServiceMetrics aggregatedServiceMetrics = aggregatedServiceMetricsMap.get(serviceName); 
				List<Object> row = new ArrayList<Object>();
				row.add(aggregatedServiceMetrics.getServiceName());
				row.add(aggregatedServiceMetrics.getRequestAverageDuration());
				row.add(aggregatedServiceMetrics.getRequestMaxDuration());
				row.add(aggregatedServiceMetrics.getTaskBacklog());
				row.add(aggregatedServiceMetrics.getTaskMaxBacklog());
				row.add(aggregatedServiceMetrics.getTaskCount());
				row.add(aggregatedServiceMetrics.getThreadCount());
				row.add(aggregatedServiceMetrics.getEventBacklog());
				row.add(aggregatedServiceMetrics.getEventCount());
				row.add(aggregatedServiceMetrics.getStatusHA());
				row.add(aggregatedServiceMetrics.getBackupCount());
				row.add(aggregatedServiceMetrics.getPartitionsAll());
				row.add(aggregatedServiceMetrics.getPartitionsUnbalanced());
				table.addRow(row);
			}
		}catch(Exception e) {
			e.printStackTrace();			
		}
		table.print();
	}

	/**
	 * Parses every cache and storage entry and merges cache entries by cache name. Storage data is
	 * folded only into caches already seen. Prints a sorted table followed by the cluster-wide
	 * primary size.
	 */
	private void displayCacheDashboard(HashMap<String, HashMap<String, AttributeList>> cacheResults, HashMap<String, HashMap<String, AttributeList>> storageResults) {
		int cacheNameMaxLength = 48;
		// The detail option widens the name column from 48 to 85 and, through extractShortName,
		// keeps the full cache name.
		Boolean detail = new Boolean(getApplicationProperties().getProperty("detail"));
		if(detail) cacheNameMaxLength = 85;
		int serviceNameMaxLength = 28;
		List<CoherenceCache> caches = new ArrayList<CoherenceCache>();
		List<CoherenceStorage> storages = new ArrayList<CoherenceStorage>();
	    
		for(HashMap<String, AttributeList> maps : cacheResults.values()) {
			Set<String> keys = maps.keySet();
			for(String key : keys) {
				try {
					CoherenceCache cache = new CoherenceCache(key, maps.get(key));
					caches.add(cache);
				} catch (Exception excpt) {
					excpt.printStackTrace();
				}
			}
		}

		for(HashMap<String, AttributeList> maps : storageResults.values()) {
			Set<String> keys = maps.keySet();
			for(String key : keys) {
				try {
					CoherenceStorage storage = new CoherenceStorage(key, maps.get(key));
					storages.add(storage);
				} catch (Exception excpt) {
					excpt.printStackTrace();
				}
			}
		}
		
		// Sum of units times unit factor over every cache entry before merging. For example, 500
		// units with factor 1024 add 512000; printClusterTotalSize prints the result as bytes.
		long totalSize = 0;
		Map<String, AggregatedCacheMetrics> aggregatedCacheMetrics = new HashMap<String, AggregatedCacheMetrics>();
		for(CoherenceCache coherenceCache : caches) {
			AggregatedCacheMetrics aggregatedCacheMetric = aggregatedCacheMetrics.get(CoherenceCache.extractCacheNameFromObjectName(coherenceCache.getName()));
			if(aggregatedCacheMetric == null) aggregatedCacheMetric = new AggregatedCacheMetrics(coherenceCache.getName());
			aggregatedCacheMetric.update(coherenceCache);
			totalSize += (coherenceCache.getUnits().longValue() * coherenceCache.getUnitFactor().intValue());
			aggregatedCacheMetrics.put(aggregatedCacheMetric.getCacheName(), aggregatedCacheMetric);
		}

		for(CoherenceStorage coherenceStorage : storages) {
			AggregatedCacheMetrics aggregatedCacheMetric = aggregatedCacheMetrics.get(CoherenceStorage.extractCacheNameFromObjectName(coherenceStorage.getStorageName()));
			// Storage entries with no matching cache aggregate are dropped.
			if(aggregatedCacheMetric != null) {
				aggregatedCacheMetric.update(coherenceStorage);
				aggregatedCacheMetrics.put(aggregatedCacheMetric.getCacheName(), aggregatedCacheMetric);
			}
		}
		// Computed after all merging so the Interceptors column fits the longest interceptor text
		// across the final aggregates.
		int maxInterceptorsStringLength = getMaxInterceptorsStringLength(aggregatedCacheMetrics);
		getPrintWriter().println("Number of caches: " + aggregatedCacheMetrics.size());
		
		int[] widths =  {cacheNameMaxLength, serviceNameMaxLength, 8, 10, 10, 10, 10, 20, maxInterceptorsStringLength, 12};
 		// The two name columns are left-justified to the widths chosen above, and the Interceptors
 		// column uses the computed width.
 		String[] formats = {"-" + cacheNameMaxLength +"s","-" + serviceNameMaxLength +"s", "8d", "10s", "10s", "10d", "10s","20s","-" + Integer.toString(maxInterceptorsStringLength) + "s",  "12s" };
		String[] headers = {"Name","Service","Count", "Size (MB)", "Size (KB)", "MaxQuery", "Exceptions", "Last Exception","Interceptors", "Indexes size"};
		Table table = new Table(headers, widths, formats, getPrintWriter());

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		List<AggregatedCacheMetrics> rowValues = new ArrayList<AggregatedCacheMetrics>(aggregatedCacheMetrics.values());
		// Rows follow the natural ordering of AggregatedCacheMetrics.
		Collections.sort(rowValues);
		for(AggregatedCacheMetrics cache : rowValues) {
			List<Object> row = new ArrayList<Object>();
			row.add(extractShortName(cache.getCacheName()));
			row.add(cache.getServiceName());
			row.add(cache.getSize());
			// The units value goes in the first size column when the unit factor is above 1 and in
			// the second when it is exactly 1; the other column shows "-".
			row.add(cache.getUnitsFactor() > 1 ? cache.getUnits() : "-");
			row.add(cache.getUnitsFactor() == 1 ? cache.getUnits() : "-");
			row.add(cache.getMaxQueryDurationMillis());
			row.add(cache.getEventInterceptorInfo_ExceptionCount());
			// Blank when no last-exception time is recorded.
			row.add(cache.getEventInterceptorInfo_LastException() != null ? sdf.format(cache.getEventInterceptorInfo_LastException()) : "");
			row.add(cache.getEventInterceptorInfo_Interceptors() != null ? cache.getEventInterceptorInfo_Interceptors() : "");
			// Index footprints are summed across the cache's IndexInfo entries and scaled by
			// getFloatSizeAsString; the cell is blank when there is no index info.
			row.add(cache.getIndexInfo() != null ? getFloatSizeAsString(IndexInfo.sumFootprint(cache.getIndexInfo().values()).floatValue()) : "");
			table.addRow(row);
		}
		table.print();
		printClusterTotalSize(totalSize);
	}

	/**
	 * Without detail, keeps the text after the last dot, so "a.b.orders" becomes "orders". A name
	 * with no dot comes back whole, because lastIndexOf gives -1 and the substring starts at 0.
	 */
	private Object extractShortName(String cacheName) {
		Boolean detail = new Boolean(getApplicationProperties().getProperty("detail"));
		if (detail) return cacheName;
		return cacheName.substring(cacheName.lastIndexOf(".") + 1);
	}

	/**
	 * Starts at 12, the length of the "Interceptors" header, so the column is never narrower than
	 * its title. On failure the exception is printed and the width found so far is returned.
	 */
	private int getMaxInterceptorsStringLength(Map<String, AggregatedCacheMetrics> aggregatedCacheMetrics) {
		int maxInterceptorsStringLength = 12;
		try {
			for(String key : aggregatedCacheMetrics.keySet()) { 
				AggregatedCacheMetrics metrics = aggregatedCacheMetrics.get(key);
				if(metrics.getEventInterceptorInfo_Interceptors() != null) {
					maxInterceptorsStringLength = Math.max(maxInterceptorsStringLength, metrics.getEventInterceptorInfo_Interceptors().length());
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return maxInterceptorsStringLength;
	}

	/**
	 * Picks the largest binary unit the total exceeds. For example, 3221225472 bytes is above
	 * 1024^3 and prints as 3.00 GB, while 1024 or less prints as plain bytes.
	 */
	private void printClusterTotalSize(long totalSize) {
		if (totalSize > 1024 * 1024 *1024) {
			getPrintWriter().println(String.format("Total size of cluster (primary data): %6.2f GB", totalSize / (float)(1024.0 * 1024.0 * 1024.0)));			
		}else if (totalSize > 1024 * 1024) {
			getPrintWriter().println(String.format("Total size of cluster (primary data): %6.2f MB", totalSize / (float)(1024.0 * 1024.0)));
		}else if(totalSize > 1024) {
			getPrintWriter().println(String.format("Total size of cluster (primary data): %6.2f KB", totalSize / (float)(1024.0)));
		}else {
			getPrintWriter().println("Total size of cluster (primary data): " + totalSize + " bytes");				
		}
	}

	/**
	 * Same scaling as printClusterTotalSize, but returned as text with a five-wide number. Zero or
	 * negative sizes show as "-", and 2048 gives " 2.00 KB".
	 */
	private String getFloatSizeAsString(float totalSize) {
		if(totalSize <= 0) {
			return "-";
		}else if (totalSize > 1024 * 1024 *1024) {
			return String.format("%5.2f GB", totalSize / (float)(1024.0 * 1024.0 * 1024.0));			
		}else if (totalSize > 1024 * 1024) {
			return String.format("%5.2f MB", totalSize / (float)(1024.0 * 1024.0));
		}else if(totalSize > 1024) {
			return String.format("%5.2f KB", totalSize / (float)(1024.0));
		}
		return totalSize + " bytes";				
	}

	/**
	 * Each row starts with the node id and service name parsed from the object name, followed by
	 * every attribute value. Header names after Id and Service name are taken from attributes as
	 * rows are read, until eight columns are named.
	 */
	private void displayProxyMetrics(HashMap<String, AttributeList> proxyServiceMetrics) {
		int[] widths =  {3, 20, 22, 18, 20, 15, 12, 12 };
		String[] formats =  {"3s", "-20s","22s", "18s", "20s", "15s", "12s","12s" };
		List<Object> headers = new ArrayList<Object>();
		List<List<Object>> rows = new ArrayList<List<Object>>();
		headers.add("Id"); headers.add("Service name");
		for(String proxyServiceName : proxyServiceMetrics.keySet()) {
			List<Object> row = new ArrayList<Object>();
			row.add(CoherenceService.extractNodeIdFromObjectName(proxyServiceName));
			row.add(CoherenceService.extractServiceNameFromObjectName(proxyServiceName));
			AttributeList attributeList = proxyServiceMetrics.get(proxyServiceName);
			for(Attribute attribute : attributeList.asList()) {
				if(headers.size() < formats.length) {
					headers.add(attribute.getName());
				}
				row.add(attribute.getValue());
			}
			rows.add(row);
		}
				
		Table table = new Table(headers.toArray(new String[0]), widths, formats, getPrintWriter());
		for(List<Object> row : rows) {
			table.addRow(row);
		}

		getPrintWriter().println("Number of proxies: " + proxyServiceMetrics.size());
		table.print();
	}

	/**
	 * Members are parsed into CoherenceNode objects and sorted, so header names come from the
	 * first node in that order, up to eight columns. Each attribute value becomes a cell, and
	 * entries that fail to parse are printed and left out of the member count.
	 */
	private void displayNodeDashboard(HashMap<String, AttributeList> nodeMetrics) {
		int[] widths =  {3, 30, 15, 15, 20, 12, 18, 30 };
		String[] formats =  {"3s", "-30s","-15s", "-15s", "-20s", "-12s", "-18s", "-30s" };
		List<Object> headers = new ArrayList<Object>();
		List<List<Object>> rows = new ArrayList<List<Object>>();
		List<CoherenceNode> rowValues = new ArrayList<CoherenceNode>();
		for(AttributeList attributeList : nodeMetrics.values()) {
			try {
				CoherenceNode node = new CoherenceNode(attributeList);
				rowValues.add(node);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		Collections.sort(rowValues);
		for(CoherenceNode coherenceNode : rowValues) {
			List<Object> row = new ArrayList<Object>();
			for(Attribute attribute : coherenceNode.getAttributeList().asList()) {
				if(headers.size() < formats.length) {
					headers.add(attribute.getName());
				}
				row.add(attribute.getValue());
			}
			rows.add(row);
		}
		Table table = new Table(headers.toArray(new String[0]), widths, formats, getPrintWriter());
		for(List<Object> row : rows) {
			table.addRow(row);
		}
		
		getPrintWriter().println("Number of members: " + rowValues.size());
		table.print();
	}

	/**
	 * One header per cluster attribute and a single row of their string values; the widths and
	 * formats give four columns.
	 */
	private void displayClusterDashboard(AttributeList clusterMetrics) {
		int[] widths =  {27, 12, 15, 12 };
		String[] formats =  {"-27s","-12s", "-15s", "-12s" };
		List<String> headers = new ArrayList<String>();	
		List<Object> row = new ArrayList<Object>();
		for(Attribute attribute : clusterMetrics.asList()) {
			headers.add(attribute.getName());	
			row.add(attribute.getValue().toString());
		}
		Table table = new Table(headers.toArray(new String[0]), widths, formats, getPrintWriter());
		table.addRow(row);
		table.print();
	}
	
	/**
	 * Mode defaults to basic, and any rmiPort switches it to rmi whatever mode was given. host and
	 * jmxPort are required, and a missing one throws ParseException, which main reports with
	 * usage. username, password and cms are stored only after both are present.
	 */
	private void setApplicationProperties(CommandLine cmdLine) throws ParseException {
		properties.put("mode", cmdLine.hasOption("mode") ? cmdLine.getOptionValue("mode") : "basic");
		if(cmdLine.hasOption("detail")) {
			properties.put("detail", "true");
		}else {
			properties.put("detail", "false");
		}
		if(cmdLine.hasOption("host")) {
			properties.put("host", cmdLine.getOptionValue("host"));
			if(cmdLine.hasOption("jmxPort")) {
				properties.put("jmxPort", cmdLine.getOptionValue("jmxPort"));
				if(cmdLine.hasOption("rmiPort")) {
					properties.put("rmiPort", cmdLine.getOptionValue("rmiPort"));
					properties.put("mode", "rmi");
				}
				properties.put("cms", cmdLine.hasOption("cms") ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
				if(cmdLine.hasOption("username")) {
					properties.put("username", cmdLine.getOptionValue("username"));
					
				}
				if(cmdLine.hasOption("password")) {
					properties.put("password", cmdLine.getOptionValue("password"));
					
				}
			}else {
				throw new ParseException("Missing option: jmxPort");
			}
		}else {
			throw new ParseException("Missing option: host");
		}
	}

	/**
	 * Builds the connection from the current properties, so setApplicationProperties must have
	 * filled them first.
	 */
	@Override
	public MBeanServerConnection getConnection() throws IOException {
		return JMXConnectionFactory.getConnection(getApplicationProperties());
	}

	/**
	 * Returns the same Properties instance that setApplicationProperties fills.
	 */
	@Override
	public Properties getApplicationProperties() {
		return this.properties;
	}	
}
