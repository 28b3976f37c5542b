/*
 * Gathers Coherence cache metrics with both selectors set to "*", filling the BatchRun whose
 * cache-name keys Truncate walks when asked to truncate every cache.
 */
package com.valmetro.dg.jmx.script;

import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.collector.BatchRun;
import com.prilano.rci.dg.jmx.collector.CoherenceMetricsCollector;
import com.prilano.rci.dg.jmx.model.CoherenceCache;

import java.io.IOException;

public class TruncateCachesCollector extends CoherenceMetricsCollector
{
    public TruncateCachesCollector (JMXConnectionProvider jmxProvider)
    {
        super(jmxProvider);
    }

    @Override
    public void collectCoherenceMetrics (BatchRun batchRun) throws IOException
    {
       collectCacheMetrics("*", "*", batchRun, CoherenceCache.CACHE_ATTRIBUTES);
    }
}
