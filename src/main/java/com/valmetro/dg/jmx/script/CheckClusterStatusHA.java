/*
 * Command-line health check that reports, through both output and exit code, whether any
 * distributed service in the cluster is ENDANGERED. main parses the connection options into the
 * shared properties, and execute then collects distributed-service metrics through a
 * StatusHACollector that uses this class as its JMXConnectionProvider. Any attribute value equal
 * to "ENDANGERED" raises an IllegalStateException that main maps to exit 1. A clean pass exits 0,
 * and any other exception exits 2.
 */
package com.valmetro.dg.jmx.script;

import com.prilano.rci.dg.jmx.JMXConnectionFactory;
import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.collector.BatchRun;
import com.prilano.rci.dg.jmx.collector.CollectorProperties;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CheckClusterStatusHA implements JMXConnectionProvider {

    private static final Logger log = Logger.getLogger(CheckClusterStatusHA.class.getName());

    private CollectorProperties properties = new CollectorProperties();

    /**
     * Exit codes overlap: a bad command line also exits 1, the same code as ENDANGERED, but only
     * then is the usage text printed.
     */
    public static void main(String[] args) {
        Options options = addOptions();
        CommandLineParser parser = new DefaultParser();
        try {
            CommandLine cmdLine = parser.parse(options, args);
            CheckClusterStatusHA checkClusterStatusHATask = new CheckClusterStatusHA();
            checkClusterStatusHATask.setApplicationProperties(cmdLine);
            checkClusterStatusHATask.execute();

        } catch (ParseException exp) {
            System.err.println(exp.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("java " + CheckClusterStatusHA.class.getCanonicalName(), options);
            System.out.println("Result: 0=OK, 1=ENDANGERED, 2=Unknown");
            System.exit(1);

        } catch (IllegalStateException ise) {
            log.severe(ise.getMessage());
            ise.printStackTrace();
            System.out.println("Result: 1=ENDANGERED");
            System.exit(1);

        } catch (Exception excpt) {
            log.severe(excpt.getMessage());
            excpt.printStackTrace();
            System.out.println("Result: 2=Unknown");
            System.exit(2);
        }

        // Reached only when execute returns normally, which includes the case of no services being
        // returned at all.
        System.out.println("Result: 0=OK");
        System.exit(0);
    }

    /**
     * Add options
     */
    private static Options addOptions() {

        Options options = new Options();

        // mode
        options.addOption("mode", true, "choose connection mode to manager node: \"basic\", \"rmi\" or \"iiop\"");

        // host
        options.addOption("host", true, "host of manager node");

        // jmxPort
        options.addOption("jmxPort", true, "jmx connection port (if mode = \"iiop\", port is WLS AmdinServer connection port");

        // rmiPort
        options.addOption("rmiPort", true, "rmi connection port (required if mode = \"rmi\")");

        // username
        options.addOption("username", true, "username, if access is protected");

        // password
        options.addOption("password", true, "password, if access is protected");

        // Coherence Node is CMS (Coherence Managed Server) vs Coherence Standalone
        options.addOption("cms", false, "\"true\" if target Coherence cluster is Coherence Managed Server (CMS), not standalone.  Default is \"false\"");

        return options;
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
     * Execute Data Collection
     */
    private void execute() throws IllegalStateException {
        // The collector connects through this provider, so setApplicationProperties must have run
        // first.
        StatusHACollector collector = new StatusHACollector(this);
        BatchRun data = collector.call();
        HashMap<String, AttributeList> map = data.getDistributedServiceMetrics();

        // Stops at the first service with an ENDANGERED value; the remaining services are not
        // checked.
        for (String serviceMBeanName : map.keySet()) {
            AttributeList serviceMBeanNameAttributes = map.get(serviceMBeanName);
            if (endangeredServicesExist(serviceMBeanNameAttributes)) {
                throw new IllegalStateException("ENDANGERED distributed services exist");
            }
        }
    }

    /**
     * Scans every attribute in the list, whatever its name, and returns false for an empty list.
     */
    private boolean endangeredServicesExist(AttributeList serviceMBeanNameAttributes) {
        for (Attribute attribute : serviceMBeanNameAttributes.asList()) {
            // Null values are skipped, and only a value equal to the string "ENDANGERED" matches;
            // other types such as enums never match.
            if (attribute.getValue() != null && attribute.getValue().equals("ENDANGERED")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set Application Properties, using Command Line Interface
     * 
     * @param cmdLine
     *            CommandLine object containing collector options
     */
    private void setApplicationProperties(CommandLine cmdLine) throws ParseException {

        // Defaults to basic; a later rmiPort replaces it with rmi regardless of -mode.
        properties.put("mode", cmdLine.hasOption("mode") ? cmdLine.getOptionValue("mode") : "basic");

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
        // rmiPort is optional, but its presence switches the connection mode to rmi.
        if (cmdLine.hasOption("rmiPort")) {
            properties.put("rmiPort", cmdLine.getOptionValue("rmiPort"));
            properties.put("mode", "rmi");
        }

        // Stored as the string "true" or "false" so that every entry in the map is a string.
        properties.put("cms", cmdLine.hasOption("cms") ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
        if (cmdLine.hasOption("username")) {
            properties.put("username", cmdLine.getOptionValue("username"));
        }
        if (cmdLine.hasOption("password")) {
            properties.put("password", cmdLine.getOptionValue("password"));
        }
    }
}
