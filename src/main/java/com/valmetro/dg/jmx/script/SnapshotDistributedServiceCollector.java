/*
 * Gathers the StatusHA attribute of distributed services into the batch run. Snapshot uses only
 * the keys of the result, to learn which distributed services exist and extract their names.
 */
package com.valmetro.dg.jmx.script;

import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.collector.BatchRun;
import com.prilano.rci.dg.jmx.collector.CoherenceMetricsCollector;

import java.io.IOException;

public class SnapshotDistributedServiceCollector extends CoherenceMetricsCollector {

  public SnapshotDistributedServiceCollector(JMXConnectionProvider jmxProvider) {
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
