/*
 * Creates, removes or recovers a named persistence snapshot on Coherence distributed services over
 * JMX, then exits with a status code. setApplicationProperties stores the snapshot name, the
 * optional service, the operation flags and the connection settings. execute targets either the
 * service given with -service or every distributed service found by a
 * SnapshotDistributedServiceCollector, and builds one InvokeCommand per service against its
 * PersistenceCoordinator MBean. The commands run one after another, each blocking until the
 * coordinator is idle. execute returns the number of failures, which main passes to System.exit.
 */
package com.valmetro.dg.jmx.script;

import com.prilano.rci.dg.jmx.JMXConnectionFactory;
import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.collector.BatchRun;
import com.prilano.rci.dg.jmx.collector.CollectorProperties;
import com.prilano.rci.dg.jmx.model.CoherenceService;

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

public class Snapshot implements JMXConnectionProvider {
  
  static final String SERVICE = "service";
  static final String SNAPSHOT = "snapshot";
  /**
   * Single-letter option names for the three operations. Whether each is present is stored as a
   * "true" or "false" property under the same key.
   */
  private static final String CREATE = "c";
  private static final String DELETE = "d";
  private static final String RECOVER = "r";

  private CollectorProperties properties = new CollectorProperties();
  
  class InvokeCommand{
    String[] opParams;
    /**
     * One-element signature matching opParams: each snapshot operation is called with the snapshot
     * name as its single String argument.
     */
    String[] opSignature = { String.class.getName() };
    String operation;
    String snapshotArg;
    String distributedService;
    ObjectName objectName;
    MBeanServerConnection server;
    
    InvokeCommand(ObjectName objectName,String operation, String snapshotArg, String distributedService, MBeanServerConnection server){
      this.operation = operation;
      this.objectName = objectName;
      this.snapshotArg = snapshotArg;
      this.distributedService = distributedService;
      this.opParams = new String[] { snapshotArg };
      this.server = server;
    }

    
    void invoke() throws Exception {
    	// Starts the operation first; the loop below then waits for it to finish.
    	server.invoke(objectName, operation, opParams, opSignature);
        System.out.println("Starting "+operation+" \"" + snapshotArg+"\" for service "+distributedService);
        boolean done = false;
        do {
          // poll every second until the persistence coordinator is idle again
          Thread.sleep(1000);
          // Both attributes are re-read every second. The command counts as finished only when
          // Idle is TRUE and OperationStatus is exactly "Idle", and polling continues while either
          // condition fails.
          Boolean idle = (Boolean) server.getAttribute(objectName, "Idle");
          String operationStatus = (String) server.getAttribute(objectName, "OperationStatus");
          if(idle.equals(Boolean.TRUE) && operationStatus.equals("Idle")){
        	done = true;
        	System.out.println("Done!");
          }          
        } while (!done);
    }
  }
  
  public static void main (final String[] args) {
    // build command-line options to set up connection parameters
    Options options = addOptions();
    CommandLineParser parser = new DefaultParser();   
    int statusCode = 0;
    try {    
      CommandLine cmdLine = parser.parse(options, args);
      // create and run
      Snapshot snapshot = new Snapshot();
      snapshot.setApplicationProperties(cmdLine);
      statusCode = snapshot.execute();
      // The exit status equals the number of failed services, so 0 means every invocation
      // succeeded; for example, three services with one failure exit with 1.
      System.exit(statusCode);
    } catch (ParseException exp) {
      System.err.println( exp.getMessage() );
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp("java "+Snapshot.class.getCanonicalName(), options);
      // Usage errors exit with 1; any other exception that reaches main exits with 2 without being
      // printed.
      System.exit(1);
    } catch (Exception exp) {
      System.exit(2);
    }
  }
  
  private int execute() {
    int statusCode = 0;
    try {
      
      String serviceArg = this.getApplicationProperties().getProperty(SERVICE);
      String snapshotArg = this.getApplicationProperties().getProperty(SNAPSHOT);
      
      SnapshotDistributedServiceCollector collector = new SnapshotDistributedServiceCollector(this);

      List<String> services = new ArrayList<String>();
      // Without -service, every distributed service reported by the collector is targeted. With
      // -service, only that one name is used and the collector's data is never fetched.
      if (serviceArg == null) {
        services.addAll(this.fetchDistributedServiceNames(collector));
      } else {
        services.add(serviceArg);
      }
    
      
      MBeanServerConnection server = collector.getConnection();
      InvokeCommand[] invocations = new InvokeCommand[services.size()];
      int index = 0;
      for (String distributedService: services) {

        // Build an ObjectName
        ObjectName objectName = new ObjectName("Coherence:type=Persistence,service="+distributedService+",responsibility=PersistenceCoordinator");
        
        // The flags are checked in this order, so if several are given, create wins over delete
        // and delete wins over recover. With no flag set, the exception ends execute before any
        // operation runs, and it counts as one failure.
        if (Boolean.valueOf(this.getApplicationProperties().getProperty(CREATE))) {
          invocations[index] = new InvokeCommand(objectName, "createSnapshot", snapshotArg, distributedService, server);
        } else if (Boolean.valueOf(this.getApplicationProperties().getProperty(DELETE))){
          invocations[index] = new InvokeCommand(objectName, "removeSnapshot", snapshotArg, distributedService, server);
        } else if (Boolean.valueOf(this.getApplicationProperties().getProperty(RECOVER))){
          invocations[index] = new InvokeCommand(objectName, "recoverSnapshot", snapshotArg, distributedService, server);
        } else {
          throw new UnsupportedOperationException("Operation not supported. Choose either -"+CREATE+", -"+DELETE+" or -"+RECOVER);
        }
        index++;
      }

      long start = System.currentTimeMillis();
        // Runs up to index, the number of commands actually built.
        for (int i=0; i<index; i++) {
          try {
            invocations[i].invoke();
          } catch (Exception e) {
            // If the cause is an IllegalArgumentException, only its message is printed; any other
            // error prints the full stack trace.
            if (e.getCause() != null && (e.getCause() instanceof IllegalArgumentException)) {
              System.out.println("Invocation failed for "+invocations[i].distributedService+"! "+e.getCause().getMessage());
            } else {
              e.printStackTrace();
            }
            statusCode++;
          }
        }
      System.out.println("Done! ("+(System.currentTimeMillis()-start) + " ms)");
      
    } catch (Exception excpt) {
      // An error outside the per-service loop, such as a connection failure or no operation flag,
      // adds one to the status code.
      statusCode++;
      excpt.printStackTrace();
    }
    return statusCode;
  }
  
  private Set<String> fetchDistributedServiceNames(SnapshotDistributedServiceCollector collector) {
    Set<String> distributedServiceNames = new HashSet<String>();

    BatchRun data = collector.call();	
    Set<String>keys = data.getDistributedServiceMetrics().keySet();
    for (String key: keys) {
      // Keys are full MBean names and only the service name part is kept; the set drops duplicate
      // names.
      distributedServiceNames.add(CoherenceService.extractServiceNameFromObjectName(key));
    }
    
    return distributedServiceNames;
  }

  private void setApplicationProperties(CommandLine cmdLine) throws ParseException {
    
	  properties.put("mode", cmdLine.hasOption("mode")? cmdLine.getOptionValue("mode") : "basic");

	  // When -service is absent, the SERVICE property stays unset; execute reads it as null and
	  // targets every distributed service the collector finds.
	  if (cmdLine.hasOption(SERVICE)) { // no parse exception - will just be a wildcard
	    properties.put(SERVICE, cmdLine.getOptionValue(SERVICE));
	  } else {
	    System.out.println("Missing option: "+SERVICE+", wildcard \"*\" will be used");	    
	  }

	  if (cmdLine.hasOption(SNAPSHOT)) {
	    properties.put(SNAPSHOT, cmdLine.getOptionValue(SNAPSHOT));
	  } else {
	    // The snapshot name is required for all three operations, since it is the single argument
	    // of each.
	    throw new ParseException("Missing option: "+SNAPSHOT);
	  }

	  // Stored as "true" or "false" strings so that Boolean.valueOf in execute can read them back.
	  properties.put(CREATE, cmdLine.hasOption(CREATE)? Boolean.TRUE.toString() : Boolean.FALSE.toString());
	  properties.put(DELETE, cmdLine.hasOption(DELETE)? Boolean.TRUE.toString() : Boolean.FALSE.toString());
	  properties.put(RECOVER, cmdLine.hasOption(RECOVER)? Boolean.TRUE.toString() : Boolean.FALSE.toString());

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

	  // -rmiPort forces mode "rmi", replacing any -mode value or the "basic" default.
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
    // Builds a connection from the current properties on every call; nothing is cached here.
    return JMXConnectionFactory.getConnection(this.getApplicationProperties());
  }
  
  @Override
  public Properties getApplicationProperties() {
    return this.properties;
  }
  
  
  private static Options addOptions() {
    
    Options options = new Options();
    
    options.addOption(CREATE, false, "flag to create snapshot");
    options.addOption(DELETE, false, "flag to delete snapshot");
    options.addOption(RECOVER, false, "flag to recover snapshot");
    options.addOption(SERVICE,true,"service name");
    options.addOption(SNAPSHOT,true,"snapshot name");
    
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
