/*
 * Triggers a JVM garbage collection, one node at a time, on the Coherence nodes whose role name
 * matches a chosen role. setApplicationProperties fills the shared properties with the delay, the
 * role and the connection settings. execute runs a RunGCCollector to read each node's RoleName,
 * and fetchNodes keeps the ids of the matching nodes. A GCInvokeCommand per node then calls "gc"
 * on that node's Platform Memory MBean. The thread sleeps for the configured number of seconds
 * after every call, so nodes are collected one after another.
 */
package com.valmetro.dg.jmx.script;

import com.prilano.rci.dg.jmx.JMXConnectionFactory;
import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.collector.BatchRun;
import com.prilano.rci.dg.jmx.collector.CollectorProperties;
import com.prilano.rci.dg.jmx.model.CoherenceNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class RunGC implements JMXConnectionProvider {
   
  /**** Variables for running GC on specific node role *****/
  private static final String CACHE_SERVER_ROLE_NAME = "cache-server";
  /**
   * Stored as the string "60" so that the cast to String in execute succeeds whether the delay
   * came from this default or from the command line.
   */
  private static final Object DEFAULT_GC_DELAY = "60";

  private CollectorProperties properties = new CollectorProperties();
  
  /**
   * Bundles the target MBean, the connection and the node id for one gc() call, so that every
   * command can be built before any is run.
   */
  class GCInvokeCommand {
    GCInvokeCommand(ObjectName objectName, MBeanServerConnection server, String nodeId) {
      this.objectName = objectName;
      this.server = server;
      this.nodeId = nodeId;
    }
    
    ObjectName objectName;
    MBeanServerConnection server;
    String nodeId;
    void invoke() throws InstanceNotFoundException, MBeanException, ReflectionException, IOException {
      System.out.println("Invoking gc() on node "+nodeId);
      // The operation takes no arguments, hence the null params and signature.
      server.invoke(objectName, "gc", null, null);
    }
  }
  

  public static void main (final String[] args) {
    // build command-line options to set up connection parameters
    Options options = addOptions();
    CommandLineParser parser = new DefaultParser();   
    try {    
      CommandLine cmdLine = parser.parse(options, args);
      // create and run
      RunGC runGC = new RunGC();
      // Prints the chosen delay and role. A missing host or jmxPort throws ParseException here,
      // which skips execute and prints the usage text.
      runGC.setApplicationProperties(cmdLine);
      runGC.execute();      
    } catch (ParseException exp) {
      System.err.println( exp.getMessage() );
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp("java "+RunGC.class.getCanonicalName(), options);      
    }
  }
  
  private void execute() {
    
    try {
      
      RunGCCollector collector = new RunGCCollector(this);

      // Ids come back in the order the node-metrics keys were iterated, and that order decides
      // which node is collected first.
      List<String> nodeIds = this.fetchNodes(collector);
      
      MBeanServerConnection server = collector.getConnection();
      GCInvokeCommand[] invocations = new GCInvokeCommand[nodeIds.size()];
      int index = 0;
      
      // Each id is spliced into the Platform Memory MBean name; for example, id 3 ends the name
      // with ",nodeId=3". A malformed name throws here, before any gc() call is made.
      for (String nodeId: nodeIds.toArray(new String[]{})) {
        // Build an ObjectName
        ObjectName objectName = new ObjectName(
            "Coherence:type=Platform,Domain=java.lang,subType=Memory,nodeId="+nodeId);
        invocations[index] = new GCInvokeCommand(objectName, server, nodeId);
        index++;
      }

      // Timing starts once the commands are ready, so the total covers the gc() calls plus the
      // sleeps.
      long start = System.currentTimeMillis();
        for (int i=0; i<invocations.length; i++) {
          invocations[i].invoke();
          // The delay string is parsed and multiplied by 1000 to get milliseconds; the default
          // "60" gives 60000 ms. The sleep follows every call, including the last, so three nodes
          // at 60 seconds take at least 180 seconds. A non-numeric delay throws
          // NumberFormatException, which is caught below after the first gc() has already run.
          Thread.sleep(Long.parseLong((String)properties.get(RunGCCollector.gcdelay))*1000);
        }
      System.out.println("Done! ("+(System.currentTimeMillis()-start) + " ms)");
      
    } catch (Exception excpt) {
      excpt.printStackTrace();
    }
  }
  
  private List<String> fetchNodes(RunGCCollector collector) {
    List<String> storageNodeIds= new ArrayList<String>();

    // Runs the collector once and reads the per-node attribute lists it gathered, keyed by a
    // string from which the node id is extracted.
    BatchRun data = collector.call();	
    HashMap<String, AttributeList> nodeMetrics = data.getNodeMetrics();
    // Always set after setApplicationProperties, because the role falls back to "cache-server".
    String targetRole = properties.getProperty(RunGCCollector.role);
    for (String key: nodeMetrics.keySet()) {

      AttributeList attributeList = nodeMetrics.get(key);
      for (Attribute attribute: attributeList.asList()) {

        // Only RoleName decides the match. The collected Id attribute is not read here, because
        // the id is taken from the key instead.
        if (attribute.getName().equals("RoleName")) {
          // A null role value never matches, so that node is reported as skipped. Matching uses
          // equals, so it is exact and case-sensitive.
          if (attribute.getValue() != null &&  attribute.getValue().equals(targetRole)) {
            storageNodeIds.add(CoherenceNode.extractNodeIdFromObjectName(key));
          } else {
            System.out.println("Skipping node "+ key + " (" +  attribute.getValue() + ")");
          }
        }
      }
    }

    return storageNodeIds;
  } 

  private void setApplicationProperties(CommandLine cmdLine) throws ParseException {
	
	if(cmdLine.hasOption(RunGCCollector.gcdelay)) {
		properties.put(RunGCCollector.gcdelay, cmdLine.getOptionValue(RunGCCollector.gcdelay));
		System.out.println("Using a delay of " + properties.get(RunGCCollector.gcdelay) + " seconds between gc() invocations");
	} else {
		// Use default of 60 seconds
		properties.put(RunGCCollector.gcdelay, DEFAULT_GC_DELAY);
		System.out.println("Using a delay of " + DEFAULT_GC_DELAY +" seconds between gc() invocations");
	}
	
	// Without -role, only nodes whose RoleName is exactly "cache-server" are targeted.
	if(cmdLine.hasOption(RunGCCollector.role)) {
      properties.put(RunGCCollector.role, cmdLine.getOptionValue(RunGCCollector.role));
    } else {
      // Use default role
      properties.put(RunGCCollector.role, CACHE_SERVER_ROLE_NAME);
    }
	System.out.println("GC will run only on nodes with role "+properties.getProperty(RunGCCollector.role));

	// Defaults to "basic"; a -rmiPort given below forces "rmi" whatever -mode said.
	properties.put("mode", cmdLine.hasOption("mode")? cmdLine.getOptionValue("mode") : "basic");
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
    
    properties.put("cms", cmdLine.hasOption("cms")? Boolean.TRUE.toString() : Boolean.FALSE.toString());
    
    if (cmdLine.hasOption("username")) {	    
      properties.put("username", cmdLine.getOptionValue("username"));
    }
    if (cmdLine.hasOption("password")) {	    
      properties.put("password", cmdLine.getOptionValue("password"));				
    }
  }


  @Override
  public MBeanServerConnection getConnection() throws IOException {
    return JMXConnectionFactory.getConnection(this.getApplicationProperties());
  }
  
  @Override
  public Properties getApplicationProperties() {
    return this.properties;
  }
  
  
  private static Options addOptions() {
	    
    Options options = new Options();
    
    options.addOption("mode", true, "choose connection mode to manager node: \"basic\", \"rmi\" or \"iiop\"");
    options.addOption("host", true, "host of manager node");
    options.addOption("jmxPort", true, "jmx connection port (if mode = \"iiop\", port is WLS AmdinServer connection port");
    options.addOption("rmiPort", true, "rmi connection port (required if mode = \"rmi\")");
    options.addOption("username", true, "username, if access is protected");
    options.addOption(RunGCCollector.gcdelay, true, "delay in seconds between gcs (default is 60 seconds");
    options.addOption(RunGCCollector.role, true, "Run gc on specific node role name (default is \"cache-server\")");
    options.addOption("password", true, "password, if access is protected");
    options.addOption("cms", false, "\"true\" if target Coherence cluster is Coherence Managed Server (CMS), not standalone.  Default is \"false\"");

	return options;
  }
}
