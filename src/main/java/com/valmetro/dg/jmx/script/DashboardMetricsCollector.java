/*
 * Collector subclass that fixes which metric groups the dashboard gathers and in what order.
 * Service names come from the provider at construction. Each name drives one cache query, one
 * storage query and one service query, with "*" as the cache filter. Proxy and distributed-service
 * metrics are read with fixed attribute lists.
 */
package com.valmetro.dg.jmx.script;

import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.collector.BatchRun;
import com.prilano.rci.dg.jmx.collector.CacheServiceProvider;
import com.prilano.rci.dg.jmx.collector.CoherenceMetricsCollector;
import com.prilano.rci.dg.jmx.model.CoherenceCache;
import com.prilano.rci.dg.jmx.model.CoherenceCluster;
import com.prilano.rci.dg.jmx.model.CoherenceNode;
import com.prilano.rci.dg.jmx.model.CoherenceService;
import com.prilano.rci.dg.jmx.model.CoherenceStorage;

import java.io.IOException;
import java.util.Collection;

public class DashboardMetricsCollector extends CoherenceMetricsCollector {
	/**
	 * Fetched once in the constructor; the provider is not consulted again during collection.
	 */
	private Collection<String> cacheServices;
	
	public DashboardMetricsCollector(JMXConnectionProvider jmxProvider, CacheServiceProvider cacheServiceProvider) {
		super(jmxProvider);
		this.cacheServices = cacheServiceProvider.getDistributedServiceNames();
	}

	@Override
	public void collectCoherenceMetrics(BatchRun batchRun) throws IOException  {
		collectClusterMetrics(batchRun, CoherenceCluster.CLUSTER_ATTRIBUTES);
		collectNodeMetrics(batchRun, CoherenceNode.NODE_ATTRIBUTES);
		for(String serviceName : cacheServices) {
			collectCacheMetrics(serviceName, "*", batchRun, CoherenceCache.CACHE_ATTRIBUTES);
		}
		for(String serviceName : cacheServices) {
			collectStorageMetrics(serviceName, "*", batchRun, CoherenceStorage.STORAGE_ATTRIBUTES);
		}
		for(String serviceName : cacheServices) {
			collectServiceMetrics(serviceName, batchRun, CoherenceService.SERVICE_ATTRIBUTES);
		}
		// These six attribute names, plus the node id and service name, make up the eight columns
		// that Dashboard.displayProxyMetrics formats.
		collectProxyServiceMetrics(batchRun, new String[] {"RequestAverageDuration","RequestMaxDuration","TaskAverageDuration", "TaskMaxBacklog", "TaskBacklog","ThreadCount"});
		collectDistributedServiceMetrics(batchRun, new String[] {"StatusHA","BackupCount","BackupCountAfterWritebehind", "PartitionsEndangered", "PartitionsAll"});
	}	

}
