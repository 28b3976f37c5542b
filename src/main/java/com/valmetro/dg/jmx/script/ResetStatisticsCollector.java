/*
 * Gathers the StatusHA attribute for services, passing "*" as the first argument, so that
 * ResetStatistics can take the service object names from the keys of the result.
 */
package com.valmetro.dg.jmx.script;

import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.collector.BatchRun;
import com.prilano.rci.dg.jmx.collector.CoherenceMetricsCollector;

import java.io.IOException;

public class ResetStatisticsCollector extends CoherenceMetricsCollector {

  public ResetStatisticsCollector(JMXConnectionProvider jmxProvider) {
    super(jmxProvider);
  }

  @Override
  public void collectCoherenceMetrics(BatchRun batchRun) throws IOException {
    // collect StatusHA of all services
    collectServiceMetrics("*", batchRun,
        new String[] {"StatusHA"});
  }

}
