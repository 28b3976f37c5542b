package com.valmetro.dg.jmx.script;

import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.collector.BatchRun;
import com.prilano.rci.dg.jmx.collector.CacheServiceProvider;
import com.prilano.rci.dg.jmx.collector.CoherenceMetricsCollector;
import com.prilano.rci.dg.jmx.model.CoherenceCluster;
import com.prilano.rci.dg.jmx.model.CoherenceNode;
import com.prilano.rci.dg.jmx.model.CoherenceService;

import java.io.IOException;
import java.util.Collection;

/**
 * A little different version of the CoherenceMetricsCollector that collects only few metrics
 * from Coherence we care about in this program.
 * 
 */
public class AlertingMetricsCollector extends CoherenceMetricsCollector {

    private Collection<String> cacheServices;
    

    /**
     * @param jmxProvider connections to JMX manager server
     * @param cacheServiceProvider provides names for cache services to collect metrics   
     */
    public AlertingMetricsCollector(final JMXConnectionProvider jmxProvider, final CacheServiceProvider cacheServiceProvider) {
        super(jmxProvider);
        // The service names are read once, at construction.
        cacheServices = cacheServiceProvider.getDistributedServiceNames();
    }


    @Override
    public void collectCoherenceMetrics(final BatchRun run) throws IOException {
        // Only these three metric sets are gathered. Alerting reads the node metrics for storage
        // count, success rate and memory, and the service metrics for backlog.
        collectClusterMetrics(run, CoherenceCluster.CLUSTER_ATTRIBUTES);
        collectNodeMetrics(run, CoherenceNode.NODE_ATTRIBUTES);
        // Metrics are gathered for every service; Alerting then keeps only the DistributedCache
        // ones.
        collectServiceMetrics("*", run, CoherenceService.SERVICE_ATTRIBUTES);
    }
}
