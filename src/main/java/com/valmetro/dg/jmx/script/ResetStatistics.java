/*
 * Connects over JMX to a Coherence management node and invokes the "resetStatistics" operation on
 * every service MBean that the collector reports. main parses the options with Apache Commons CLI,
 * and setApplicationProperties copies them into the shared properties object. execute then builds
 * a ResetStatisticsCollector with this instance as its connection provider, so both the collector
 * and execute get connections from the same properties. Because of that, setApplicationProperties
 * must run before execute.
 */
package com.valmetro.dg.jmx.script;

import com.prilano.rci.dg.jmx.JMXConnectionFactory;
import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.collector.BatchRun;
import com.prilano.rci.dg.jmx.collector.CollectorProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Acts as its own JMXConnectionProvider, so the settings parsed from the command line reach the
 * collector with no separate plumbing.
 */
public class ResetStatistics implements JMXConnectionProvider {
  
  /**
   * Holds the connection settings keyed by option name ("mode", "host", "jmxPort" and the rest).
   * setApplicationProperties fills it once and getConnection reads it.
   */
  private CollectorProperties properties = new CollectorProperties();

  public static void main (final String[] args) {
    // build command-line options to set up connection parameters
    Options options = addOptions();
    CommandLineParser parser = new DefaultParser();   
    try {    
      CommandLine cmdLine = parser.parse(options, args);
      // create and run
      ResetStatistics resetStatistics = new ResetStatistics();
      // A missing host or jmxPort throws ParseException here, so execute is skipped and the usage
      // text is printed instead.
      resetStatistics.setApplicationProperties(cmdLine);
      resetStatistics.execute();      
    } catch (ParseException exp) {
      System.err.println( exp.getMessage() );
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp("java "+ResetStatistics.class.getCanonicalName(), options);      
    }
  }
  
  private void execute() {
    
    try {
      
      ResetStatisticsCollector collector = new ResetStatisticsCollector(this);

      List<String> services = new ArrayList<String>();
      // The names come from a HashSet, so the order in which services are reset is not defined.
      services.addAll(this.fetchDistributedServiceNames(collector));
      
      MBeanServerConnection server = collector.getConnection();
      // Timing starts after the names have been fetched, so the reported duration covers only the
      // resetStatistics calls.
      long start = System.currentTimeMillis();
      for (String distributedService: services) {
        System.out.println("resetStatistics() on "+distributedService);
        // Each key is used unchanged as a full MBean object name, so the collector's keys must
        // already be valid ObjectName strings.
        ObjectName objectName = new ObjectName(distributedService);
        // The operation takes no arguments, hence the null params and signature.
        server.invoke(objectName, "resetStatistics", null, null);
      }
      
      System.out.println("Done! ("+(System.currentTimeMillis()-start) + " ms)");
      
    } catch (Exception excpt) {
      excpt.printStackTrace();
    }
    
  }
  
  private Set<String> fetchDistributedServiceNames(ResetStatisticsCollector collector) {
    Set<String> distributedServiceNames = new HashSet<>();

    // Runs the collector once; only the key set of its service metrics is used and the collected
    // StatusHA values are ignored.
    BatchRun data = collector.call(); 
    Set<String>keys = data.getServiceMetrics().keySet();
    for (String key: keys) {
      distributedServiceNames.add(key);
    }
    
    return distributedServiceNames;
  }


  private void setApplicationProperties(CommandLine cmdLine) throws ParseException {
    
	  // Defaults to "basic" when -mode is absent; a later -rmiPort changes it to "rmi" whatever
	  // -mode said.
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
	  
	  // Stored as the string "true" or "false" because the properties hold string values.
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
    // Builds a connection from the current properties on each call; nothing is cached here.
    return JMXConnectionFactory.getConnection(this.getApplicationProperties());
  }
  
  @Override
  public Properties getApplicationProperties() {
    return this.properties;
  }
  
  
  private static Options addOptions() {
    
    Options options = new Options();
    
    // basic parameters

    options.addOption("mode", true, "choose connection mode to manager node: \"basic\", \"rmi\" or \"iiop\"");
    options.addOption("host", true, "host of manager node");
    options.addOption("jmxPort", true, "jmx connection port (if mode = \"iiop\", port is WLS AmdinServer connection port");
    options.addOption("rmiPort", true, "rmi connection port (required if mode = \"rmi\")");
    options.addOption("username", true, "username, if access is protected");
    options.addOption("password", true, "password, if access is protected");
    options.addOption("cms", false, "\"true\" if target Coherence cluster is Coherence Managed Server (CMS), not standalone.  Default is \"false\"");
    
    return options;
  }
}
