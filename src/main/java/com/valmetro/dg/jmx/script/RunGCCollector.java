/*
 * Gathers each node's RoleName and Id attributes into the batch run, and RunGC filters nodes on
 * RoleName. It also defines the "role" and "gcdelay" keys, which serve both as option names and as
 * property keys.
 */
package com.valmetro.dg.jmx.script;

import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.collector.BatchRun;
import com.prilano.rci.dg.jmx.collector.CoherenceMetricsCollector;

import java.io.IOException;

public class RunGCCollector extends CoherenceMetricsCollector {


  public static final String role = "role";
  public static final String gcdelay = "gcdelay";
  
  public RunGCCollector(JMXConnectionProvider jmxProvider) {
	super(jmxProvider);
  }
  
  @Override
  public void collectCoherenceMetrics(BatchRun batchRun) throws IOException {
    // collect role name and id of each node
    collectNodeMetrics(batchRun, 
        new String[] {
    		"RoleName",
            "Id"});
  }
  
}
