/*
 * Command-line tool that archives, deletes or retrieves a named persistence snapshot for one
 * distributed service, or for every one it finds, over JMX. main parses the options into the
 * shared properties, and execute then opens the connection through this class as the
 * JMXConnectionProvider. execute builds one InvokeCommand per service against that service's
 * PersistenceCoordinator MBean, then runs them one after another, each polling until the
 * coordinator reports idle. The process exit code is the number of failures counted by execute;
 * option errors exit 1 after printing usage.
 */
package com.valmetro.dg.jmx.script;

import com.prilano.rci.dg.jmx.JMXConnectionFactory;
import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.collector.BatchRun;
import com.prilano.rci.dg.jmx.collector.CoherenceMetricsCollector;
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

public class Archive implements JMXConnectionProvider {

    /**
     * These names serve both as command-line option names and as keys in the properties map;
     * SERVICE may be absent from the map, SNAPSHOT never is once setup succeeds.
     */
    static final String SERVICE = "service";
    static final String SNAPSHOT = "snapshot";
    /**
     * Single-letter option names for the three actions; the same strings are the property keys
     * holding "true" or "false" for each flag.
     */
    private static final String ARCHIVE = "c";
    private static final String DELETE = "d";
    private static final String RETRIEVE = "r";

    /**
     * Filled once by setApplicationProperties and read by execute and by every getConnection call,
     * so it must be populated before execute runs.
     */
    private CollectorProperties properties = new CollectorProperties();

    public static void main(String[] args) {
        Options options = addOptions();
        CommandLineParser parser = new DefaultParser();
        try {
            CommandLine cmdLine = parser.parse(options, args);

            Archive archive = new Archive();
            archive.setApplicationProperties(cmdLine);
            // statusCode is the failure count from execute, so one failed service out of three
            // exits with 1.
            int statusCode = archive.execute();
            System.exit(statusCode);
        } catch (ParseException exp) {
            System.err.println(exp.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("java " + Archive.class.getCanonicalName(), options);
            System.exit(1);
        } catch (Exception exp) {
            // Reached only by exceptions other than ParseException that escape setup or execute;
            // execute itself catches everything and returns a count instead.
            System.exit(2);
        }
    }

    /**
     * All invocations are built before any is run, so an unsupported action aborts the whole run
     * with nothing invoked and returns 1. Each failing invocation adds 1 without stopping the
     * others, and any failure outside that loop adds 1 more.
     */
    private int execute() {
        int statusCode = 0;
        try {
            String serviceArg = getApplicationProperties().getProperty(SERVICE);
            String snapshotArg = getApplicationProperties().getProperty(SNAPSHOT);
            CoherenceMetricsCollector collector = new ArchiveDistributedServiceCollector(this);
            List<String> services = new ArrayList<>();
            // Without -service, every distributed service name found by the StatusHA collector is
            // targeted; an empty result gives zero invocations and exit 0.
            if (serviceArg == null) {
                services.addAll(fetchDistributedServiceNames(collector));
            } else {
                services.add(serviceArg);
            }

            MBeanServerConnection server = collector.getConnection();
            // index counts filled slots, and the run loop below stops at index rather than at the
            // array length.
            InvokeCommand[] invocations = new InvokeCommand[services.size()];
            int index = 0;
            for (String distributedService : services) {
                // A service name containing characters not allowed in an ObjectName value makes
                // this constructor throw, which lands in the outer catch.
                ObjectName objectName = new ObjectName(
                        "Coherence:type=Persistence,service=" + distributedService + ",responsibility=PersistenceCoordinator");
                // The checks run in this order, so with several flags set, archive wins over
                // delete and delete over retrieve.
                if (Boolean.valueOf(getApplicationProperties().getProperty(ARCHIVE))) {
                    invocations[index] = new InvokeCommand(objectName, "archiveSnapshot", snapshotArg, distributedService,
                            server);
                } else if (Boolean.valueOf(getApplicationProperties().getProperty(DELETE))) {
                    invocations[index] = new InvokeCommand(objectName, "removeArchivedSnapshot", snapshotArg, distributedService,
                            server);
                } else if (Boolean.valueOf(getApplicationProperties().getProperty(RETRIEVE))) {
                    invocations[index] = new InvokeCommand(objectName, "retrieveArchivedSnapshot", snapshotArg, distributedService,
                            server);
                } else {
                    throw new UnsupportedOperationException(
                            "Operation not supported. Choose either -" + ARCHIVE + ", -" + DELETE + " or -" + RETRIEVE);
                }
                index++;
            }

            // The timing covers every invocation together with its polling, so the total is at
            // least one second per service.
            long start = System.currentTimeMillis();
            for (int i = 0; i < index; i++) {
                try {
                    invocations[i].invoke();
                } catch (Exception e) {
                    // An IllegalArgumentException cause prints only its message under the service
                    // name; any other failure prints a full stack trace. Both count as one
                    // failure.
                    if (e.getCause() != null && e.getCause() instanceof IllegalArgumentException) {
                        System.out
                                .println("Invocation failed for " + invocations[i].distributedService + "! " + e.getCause().getMessage());
                    } else {
                        e.printStackTrace();
                    }
                    statusCode++;
                }
            }
            System.out.println("Done! (" + (System.currentTimeMillis() - start) + " ms)");
        } catch (Exception excpt) {
            excpt.printStackTrace();
            statusCode++;
        }
        return statusCode;
    }

    /**
     * Keys of the distributed-service metrics map are MBean names; several keys that yield the
     * same service name collapse into one entry in the set, whose iteration order is unspecified.
     */
    private Set<String> fetchDistributedServiceNames(CoherenceMetricsCollector collector) {
        Set<String> distributedServiceNames = new HashSet<>();
        BatchRun data = collector.call();
        Set<String> keys = data.getDistributedServiceMetrics().keySet();
        for (String key : keys) {
            distributedServiceNames.add(CoherenceService.extractServiceNameFromObjectName(key));
        }
        return distributedServiceNames;
    }

    /**
     * Set Application Properties, using Command Line Interface
     * 
     * @param cmdLine
     *            CommandLine object containing collector options
     */
    private void setApplicationProperties(CommandLine cmdLine) throws ParseException {

        // Defaults to basic; an rmiPort further down overrides whatever was chosen here.
        properties.put("mode", cmdLine.hasOption("mode") ? cmdLine.getOptionValue("mode") : "basic");

        if (cmdLine.hasOption(SERVICE)) {
            properties.put(SERVICE, cmdLine.getOptionValue(SERVICE));
        } else {
            // Leaving SERVICE unset in the map is what makes execute query for all service names.
            System.out.println("Missing option: " + SERVICE + ", wildcard \"*\" will be used");
        }
        if (cmdLine.hasOption(SNAPSHOT)) {
            properties.put(SNAPSHOT, cmdLine.getOptionValue(SNAPSHOT));
        } else {
            // Snapshot is checked before host and jmxPort, so with several missing only the
            // snapshot error is reported.
            throw new ParseException("Missing option: " + SNAPSHOT);
        }

        // At least 1 of the following 3 options should be activated--archive, delete, retrieve:
        properties.put(ARCHIVE, cmdLine.hasOption(ARCHIVE) ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
        properties.put(DELETE, cmdLine.hasOption(DELETE) ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
        properties.put(RETRIEVE, cmdLine.hasOption(RETRIEVE) ? Boolean.TRUE.toString() : Boolean.FALSE.toString());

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
        // Supplying rmiPort forces mode to rmi even if -mode named something else.
        if (cmdLine.hasOption("rmiPort")) {
            properties.put("rmiPort", cmdLine.getOptionValue("rmiPort"));
            properties.put("mode", "rmi");
        }

        // Stored as the string "true" or "false" for the connection factory to read.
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
        // A fresh connection is requested from the factory on each call using the current
        // properties.
        return JMXConnectionFactory.getConnection(getApplicationProperties());
    }

    @Override
    public Properties getApplicationProperties() {
        return properties;
    }

    private static Options addOptions() {
        Options options = new Options();
        options.addOption(ARCHIVE, false, "flag to archive a snapshot");
        options.addOption(DELETE, false, "flag to delete an archived snapshot");
        options.addOption(RETRIEVE, false, "flag to retrieve an archived snapshot");
        // Every option is optional to the parser; setApplicationProperties enforces snapshot, host
        // and jmxPort itself.
        options.addOption(SERVICE, true, "service name"); // optional
        options.addOption(SNAPSHOT, true, "snapshot name");

        options.addOption("mode", true, "choose connection mode to manager node: \"basic\", \"rmi\" or \"iiop\"");
        options.addOption("host", true, "host of manager node");
        options.addOption("jmxPort", true, "jmx connection port (if mode = \"iiop\", port is WLS AmdinServer connection port");
        options.addOption("rmiPort", true, "rmi connection port (required if mode = \"rmi\")");
        options.addOption("username", true, "username, if access is protected");
        options.addOption("password", true, "password, if access is protected");
        options.addOption("cms", false, "\"true\" if target Coherence cluster is Coherence Managed Server (CMS), not standalone.  Default is \"false\"");
        return options;
    }

    /**
     * Holds everything for one service's remote call; invoke returns only after the coordinator
     * reports idle.
     */
    class InvokeCommand {
        String opParams[];
        /**
         * One String parameter type, matching the single snapshot name passed in opParams.
         */
        String opSignature[] = { String.class.getName() };
        String operation, snapshotArg, distributedService;
        ObjectName objectName;
        MBeanServerConnection server;

        InvokeCommand(ObjectName objectName, String operation, String snapshotArg, String distributedService,
                MBeanServerConnection server) {
            this.operation = operation;
            this.objectName = objectName;
            this.snapshotArg = snapshotArg;
            this.distributedService = distributedService;
            this.opParams = new String[] { snapshotArg };
            this.server = server;
        }

        void invoke() throws Exception {

            // invoke the remote operation and wait for it to complete
            server.invoke(this.objectName, operation, opParams, opSignature);
            // Printed only after server.invoke has returned without throwing.
            System.out.println("Starting " + operation + " \"" + snapshotArg + "\" for service " + distributedService);
            boolean done = false;
            do {
                // poll the service "OperationStatus" attribute until it has returned to normal
                Thread.sleep(1000);
                // The one-second sleep comes before each check, so every invocation takes at least
                // one second even if it finishes at once.
                Boolean idle = (Boolean) server.getAttribute(objectName, "Idle");
                String operationStatus = (String) server.getAttribute(objectName, "OperationStatus");
                // Both conditions must hold in the same poll; an Idle flag of true while
                // OperationStatus says anything other than "Idle" keeps the loop going.
                if (idle.equals(Boolean.TRUE) && operationStatus.equals("Idle")) {
                    done = true;
                    System.out.println("Done!");
                }
            } while (!done);
        }
    }

    /**
     * Distributed Service Collector, collecting only the StatusHA attribute
     */
    class ArchiveDistributedServiceCollector extends CoherenceMetricsCollector {

        public ArchiveDistributedServiceCollector(JMXConnectionProvider jmxProvider) {
            super(jmxProvider);
        }

        @Override
        public void collectCoherenceMetrics(BatchRun batchRun) throws IOException {
            // Archive reads only the keys of the resulting map, to get service names; the StatusHA
            // values themselves are not used.
            collectDistributedServiceMetrics(batchRun, new String[] { "StatusHA" });
        }
    }
}
