/*
 * Collects attributes for the service names taken from the provider at construction, using the "*"
 * cache pattern each time. collectCoherenceMetrics first makes a cache pass over all services with
 * the attribute set defined by CoherenceCache. It then makes a storage pass that fetches only
 * RemoveCount and InsertCount. Both passes write into the same BatchRun.
 */
package com.valmetro.dg.jmx.script;

import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.collector.BatchRun;
import com.prilano.rci.dg.jmx.collector.CacheServiceProvider;
import com.prilano.rci.dg.jmx.collector.CoherenceMetricsCollector;
import com.prilano.rci.dg.jmx.model.CoherenceCache;

import java.io.IOException;
import java.util.Collection;

/**
 * <code>CoherenceMetricsCollector</code> for DG core components collection.
 */
public class GenericCacheDashboardMetricsCollector extends CoherenceMetricsCollector {
	
	private Collection<String> cacheServices;
	
	public GenericCacheDashboardMetricsCollector(JMXConnectionProvider jmxProvider, CacheServiceProvider cacheServiceProvider) {
		super(jmxProvider);
		this.cacheServices = cacheServiceProvider.getDistributedServiceNames();
	}
	
	@Override
	public void collectCoherenceMetrics(BatchRun batchRun) throws IOException {
		for(String serviceName : cacheServices) {
			collectCacheMetrics(serviceName, "*", batchRun, CoherenceCache.CACHE_ATTRIBUTES);
		}
		
		for(String serviceName : cacheServices) {
			collectStorageMetrics(serviceName, "*", batchRun, "RemoveCount", "InsertCount");
		}
	}
}
