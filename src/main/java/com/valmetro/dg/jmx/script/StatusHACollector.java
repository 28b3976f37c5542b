/*
 * Gathers the StatusHA attribute of distributed services into the batch run passed to it, using
 * the distributed-service collection method inherited from CoherenceMetricsCollector.
 */
package com.valmetro.dg.jmx.script;

import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.collector.BatchRun;
import com.prilano.rci.dg.jmx.collector.CoherenceMetricsCollector;

import java.io.IOException;

public class StatusHACollector extends CoherenceMetricsCollector {

  public StatusHACollector(JMXConnectionProvider jmxProvider) {
    super(jmxProvider);
  }
  
  @Override
  public void collectCoherenceMetrics(BatchRun batchRun) throws IOException {
    // collect StatusHA of distributed services
    collectDistributedServiceMetrics(batchRun,
        new String[] {
            "StatusHA"});
  }

}
