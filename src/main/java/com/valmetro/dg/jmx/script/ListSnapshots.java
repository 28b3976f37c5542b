/*
 * Lists the persistence snapshots of one named distributed service, or of every distributed
 * service found over JMX when no service option is given. main parses the options and
 * setApplicationProperties fills the connection properties. execute then opens one MBean server
 * connection, reads the Snapshots attribute of each service, and prints one comma-separated line
 * per service followed by the elapsed time. Without a service option, the names come from a full
 * SnapshotDistributedServiceCollector batch. Parse failures print the message and usage help;
 * runtime failures print stack traces.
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

/**
 * Simple script to call Snapshots attribute on target distributed service
 */
public class ListSnapshots implements JMXConnectionProvider {
	/**
	 * Option name and property key shared by addOptions, setApplicationProperties and execute.
	 */
	static final String SERVICE = "service";
	
	private CollectorProperties properties = new CollectorProperties();
	
	/**
	 * A ParseException, including one for a missing host or jmxPort, ends with usage help and no
	 * connection attempt.
	 */
	public static void main(String[] args) {
		Options options = addOptions();
		CommandLineParser parser = new DefaultParser();
		try {
			CommandLine cmdLine = parser.parse(options, args);
			
			ListSnapshots listSnapshots = new ListSnapshots();
			listSnapshots.setApplicationProperties(cmdLine);
			listSnapshots.execute();
			
		} catch(ParseException exp) {
			System.err.println(exp.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp( "java " + ListSnapshots.class.getCanonicalName(), options );
		}
	}
	
	private void execute() {
		try {
			long start = System.currentTimeMillis();
			// Null when no service option was given, which switches execute to discovering all
			// services.
			String serviceArg = getApplicationProperties().getProperty(SERVICE);
			SnapshotDistributedServiceCollector collector = new SnapshotDistributedServiceCollector(this);
			
			List<String> services = new ArrayList<String>();
			
			if(serviceArg == null) {
				services.addAll(fetchDistributedServiceNames(collector));
			} else {
				services.add(serviceArg);
			}
			
			// One connection is opened here and reused for every service in the loop.
			MBeanServerConnection server = collector.getConnection();
			for(String distributedService: services) {
				// Snapshots are read from the persistence coordinator MBean of each service; a
				// service without one is reported and the loop goes on with the next.
				try {
					ObjectName objectName = new ObjectName("Coherence:type=Persistence,service=" + distributedService
							+ ",responsibility=PersistenceCoordinator");
					// The attribute is cast to a String array. A failure in this service's lookup
					// or cast goes to the inner catch.
					String[] snapshots = (String[]) server.getAttribute(objectName, "Snapshots");
					System.out.print(distributedService + " snapshots: ");
					// An empty snapshot array prints the label alone on its line.
					if(snapshots.length == 0) {
						System.out.println();
					}
					// Example: ["s1", "s2"] prints "s1, s2" with a line break after the last
					// entry.
					for(int i=0; i < snapshots.length; i++) {
						System.out.print(snapshots[i]);
						if(i == (snapshots.length - 1)) {
							System.out.println();
						} else {
							System.out.print(", ");
						}
					}
				} catch(Exception excpt) {
					excpt.printStackTrace();
				}
			}	
			
			// The elapsed time covers service discovery, the connection and all lookups.
			System.out.println("Done! (" + (System.currentTimeMillis() - start) + " ms)");
			
		} catch(Exception excpt) {
			excpt.printStackTrace();
		}
	}
	
	
	/**
	 * Runs the collector once and turns each distributed-service metrics key into a service name.
	 * The HashSet merges keys that name the same service.
	 */
	private Set<String> fetchDistributedServiceNames(SnapshotDistributedServiceCollector collector) {
		Set<String> distributedServiceNames = new HashSet<String>();
		BatchRun data = collector.call();
		Set<String> keys = data.getDistributedServiceMetrics().keySet();
		for(String key: keys) {
			distributedServiceNames.add(CoherenceService.extractServiceNameFromObjectName(key));
		}
		
		return distributedServiceNames;
	}
	
	/**
	 * A missing service option only prints a notice and leaves the property unset, so execute
	 * lists every discovered service. Mode defaults to "basic" and becomes "rmi" whenever rmiPort
	 * is given.
	 */
	private void setApplicationProperties(CommandLine cmdLine) throws ParseException {
		properties.put("mode", cmdLine.hasOption("mode") ? cmdLine.getOptionValue("mode") : "basic");
		
		if(cmdLine.hasOption(SERVICE)) {
			properties.put(SERVICE, cmdLine.getOptionValue(SERVICE));
		} else {
			System.out.println("Missing option: "+ SERVICE 
					                           + ", wildcard \"*\" will be used");
		}
		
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

		properties.put("cms", cmdLine.hasOption("cms") ? Boolean.TRUE.toString() : Boolean.FALSE.toString());	
		
		if (cmdLine.hasOption("username")) {
			properties.put("username", cmdLine.getOptionValue("username"));
		}

		if (cmdLine.hasOption("password")) {
			properties.put("password", cmdLine.getOptionValue("password"));
		}
	}
	
	@Override
	public MBeanServerConnection getConnection() throws IOException {
		return JMXConnectionFactory.getConnection(getApplicationProperties());
	}

	@Override
	public Properties getApplicationProperties() {
		return properties;
	}
	
	/**
	 * Offers the same connection options as the dashboard plus "service". Only "cms" takes no
	 * value.
	 */
	private static Options addOptions() {
		Options options = new Options();
		options.addOption(SERVICE, true, "service name");
		options.addOption("mode", true, "choose connection mode to manager node: \"basic\", \"rmi\" or \"iiop\"");
		options.addOption("host", true, "host of manager node");
		options.addOption("jmxPort", true,
				"jmx connection port (if mode = \"iiop\", port is WLS AmdinServer connection port");
		options.addOption("rmiPort", true, "rmi connection port (required if mode = \"rmi\")");
		options.addOption("username", true, "username, if access is protected");
		options.addOption("password", true, "password, if access is protected");
		options.addOption("cms", false, "\"true\" if target Coherence cluster is Coherence Managed Server (CMS), not standalone.  Default is \"false\"");
		return options;
	}
}
