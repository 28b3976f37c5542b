package com.valmetro.dg.jmx.script;

import com.prilano.rci.dg.jmx.JMXConnectionFactory;
import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.collector.BatchRun;
import com.prilano.rci.dg.jmx.collector.CacheServiceProvider;
import com.prilano.rci.dg.jmx.collector.CoherenceMetricsCollector;
import com.prilano.rci.dg.jmx.collector.CollectorProperties;
import com.prilano.rci.dg.jmx.script.display.Table;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * A simple check of Coherence grid vitals.
 */
public class Alerting implements JMXConnectionProvider, CacheServiceProvider {

    /**
     * These option names double as the property keys under which the thresholds are stored.
     */
    private static final String storage     = "storage";
    private static final String successRate = "successRate";
    private static final String memAvail    = "memAvail";
    private static final String evtBklg     = "eventBacklog";
    
    private static final String OK = "OK";
    private static final String WARNING = "WARNING!";    

    private CollectorProperties properties = new CollectorProperties();

    
    /**
     * main method to run command like alerting script.
     * @param args command line options
     */
    public static void main(final String[] args) {
        
        // A ParseException covers both malformed arguments and the missing required options that
        // setApplicationProperties reports.
        Options options = Alerting.addOptions();
        CommandLineParser parser = new DefaultParser();

        try {
            
            // parse the command line arguments
            CommandLine cmdLine = parser.parse(options, args);            
            Alerting alerting = new Alerting();
            // The properties must be filled in before collection, because getConnection reads
            // host, port and mode from them.
            alerting.setApplicationProperties(cmdLine);
            BatchRun data = alerting.collectMetrics();
            alerting.displayAlerts(data);            
            
        } catch (ParseException exp) {

            // oops, something went wrong
            System.err.println(exp.getMessage());
            // automatically generate the help statement
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("java " + Alerting.class.getCanonicalName(), options);

        } 
    }

    
    /**
     * Prepare and display alerts.
     * 
     * @param data the collected coherance metrics
     */
    private void displayAlerts(final BatchRun data) {
        
        //nodes
        HashMap<String, AttributeList> nodeMetrics = data.getNodeMetrics();
        //services
        HashMap<String, AttributeList> serviceMetrics = data.getServiceMetrics();
        
        //
        // define the format of the display table:
        // low culumn width to fix display format
        // 
        int[] widths = {10, 13, 20, 18, 18};
        // There is one width and one format per column, and the count must match the five headers
        // and the five cells in each row.
        String[] formats = {"-10s", "-13s", "-20s", "-18s", "-18s"};
        
        List<String> headers = new ArrayList<String>();
        List<Object> row1 = new ArrayList<Object>();
        List<Object> row2 = new ArrayList<Object>();
        List<Object> row3 = new ArrayList<Object>();

        // The first column holds the row labels, so its header is blank.
        headers.add("");
        headers.add("Storage nodes");
        headers.add("PublisherSuccessRate");
        headers.add("MemoryAvailableMB");
        headers.add("EventBacklog");

        
        // 
        // read thresholds from the command line
        // 
        int targetStorage = Integer.parseInt((String) properties.get(storage));
        // All four thresholds are present by this point, because setApplicationProperties throws
        // otherwise. A non-numeric value throws NumberFormatException, which main does not catch.
        float targetSuccessRate = Float.parseFloat((String) properties.get(successRate));
        int targetMemAvail = Integer.parseInt((String) properties.get(memAvail));
        int targetEventBacklog = Integer.parseInt((String) properties.get(evtBklg));

        
        //
        // fill out all target data
        //
        row1.add("Threshold");
        row1.add(targetStorage);        
        row1.add(targetSuccessRate);        
        row1.add(targetMemAvail);        
        row1.add(targetEventBacklog);        


        //
        // row 2 - collected values
        int clusterSize = collectStorageNodesCount(nodeMetrics);
        row2.add("Collected");
        row2.add(clusterSize);        
        
        // Each value is added in header order, so row2 must be built in the same order as row1 and
        // row3.
        float successRate = collectPublishSuccessRate(nodeMetrics);
        row2.add(successRate);

        long memAvail = collectMemoryAvailable(nodeMetrics);
        row2.add(memAvail);
        
        int eventBacklog = collectEventBacklog(serviceMetrics);
        row2.add(eventBacklog);
        

        //
        // row 3 - status based on comparing collected values
        //
        row3.add("Status");
        row3.add(checkStorage(targetStorage, clusterSize));
        row3.add(checkSuccessRate(targetSuccessRate, successRate));
        row3.add(checkMemAvail(targetMemAvail, memAvail));
        row3.add(checkEventBacklog(targetEventBacklog, eventBacklog));
        
        //
        // print table by adding rows
        // 
        Table table = new Table(headers.toArray(new String[] {}), widths, formats, new PrintWriter(System.out));
        table.addRow(row1);
        table.addRow(row2);
        table.addRow(row3);
        
        table.print();        
        
    }

    
    /**
     * Check if previously collected event backlog exceeds the target value.
     * 
     * @param targetEventBacklog target event backlog.
     * @param eventBacklog collected event backlog.
     * 
     * @return constant representing status of event backlog.
     */
    private Object checkEventBacklog(final int targetEventBacklog, final int eventBacklog) {
        // Only a backlog strictly above the threshold warns; an equal value is OK.
        return eventBacklog > targetEventBacklog ? WARNING : OK; 
    }

    /**
     * Check if previously collected memory available is < target value.
     * 
     * @param targetMemAvail target memory value.
     * @param memAvail collected memory value.
     * 
     * @return constant representing status of available memory.
     */
    private Object checkMemAvail(final long targetMemAvail, final long memAvail) {
        // Only memory strictly below the threshold warns; an equal value is OK.
        return memAvail < targetMemAvail ? WARNING : OK; 
    }

    /**
     * Verifies if collected success rate is < target success rate.
     * 
     * @param targetSuccessRate target success rate.
     * @param successRate collected success rate value.
     * 
     * @return constant representing status of success rate.
     */
    private Object checkSuccessRate(final float targetSuccessRate, final float successRate) {
        return successRate < targetSuccessRate ? WARNING : OK; 
    }


    /**
     * Find the smallest memory on one of the storage nodes.
     * 
     * @param nodeMetrics all collected metrics for all nodes.
     * 
     * @return available memory on one of the storage nodes.
     */
    private long collectMemoryAvailable(final HashMap<String, AttributeList> nodeMetrics) {

        // This starting value is what gets reported when no node has the cache-server role.
        long mem = 999999;
        
        for (String key : nodeMetrics.keySet()) {
            AttributeList attributes = nodeMetrics.get(key);
            
            boolean isStorageNode = false;
            long nodeMem = 0L;
            
            // A storage node without a MemoryAvailableMB attribute counts as 0 MB and so becomes
            // the minimum.
            for (Attribute attribute : attributes.asList()) {
                if (attribute.getName().equals("MemoryAvailableMB")) {
                    // The attribute value must be an Integer, or the cast throws
                    // ClassCastException.
                    nodeMem = (int) attribute.getValue();
                }
                
                if (attribute.getName().equals("RoleName") && attribute.getValue().equals("cache-server") ) {
                    isStorageNode = true;
                }
            }

            if (isStorageNode) {
                mem = Math.min(mem, nodeMem);
            }
        }
        
        return mem;
    }

    /**
     * Find the smallest of publisher success rates on storage nodes.
     * 
     * @param nodeMetrics all collected metrics for all nodes.
     * 
     * @return smallest of publisher success rates on storage nodes.
     */
    private float collectPublishSuccessRate(final HashMap<String, AttributeList> nodeMetrics) {
        // With no storage nodes, the reported rate stays at 1.0. A storage node lacking the
        // attribute contributes 0.
        float rate = 1.f;
        
        for (String key : nodeMetrics.keySet()) {
            AttributeList attributes = nodeMetrics.get(key);
            
            boolean isStorageNode = false;
            float   nodeRate = 0.f;
            
            for (Attribute attribute : attributes.asList()) {
                if (attribute.getName().equals("PublisherSuccessRate")) {
                    // The attribute value must be a Float, or the cast throws ClassCastException.
                    nodeRate = (float) attribute.getValue();
                }
                
                if (attribute.getName().equals("RoleName") && attribute.getValue().equals("cache-server") ) {
                    isStorageNode = true;
                }
            }

            if (isStorageNode) {
                rate = Math.min(rate, nodeRate);
            }
        }
        
        return rate;
    }
    
    /**
     * Count how many storage nodes in the grid.
     * 
     * @param nodeMetrics all previously collected metrics for nodes.
     * 
     * @return number of storage node.
     */
    private int collectStorageNodesCount(final HashMap<String, AttributeList> nodeMetrics) {
        int count = 0;
        
        for (String key : nodeMetrics.keySet()) {
            AttributeList attributes = nodeMetrics.get(key);
            for (Attribute attribute : attributes.asList()) {
                // A node is counted once for each RoleName attribute equal to cache-server, which
                // is once per node when each node reports a single role.
                if (attribute.getName().equals("RoleName") && attribute.getValue().equals("cache-server") ) {
                    count++;
                }
            }
        }
        
        return count;
    }
    
    /**
     * Find the highest event backlog over all distributed cache services.
     * 
     * @param serviceMetrics all previously collected metrics for services.
     *  
     * @return max event backlog over all distributed cache services.
     */
    private int collectEventBacklog(final HashMap<String, AttributeList> serviceMetrics) {
        // With no DistributedCache services, the backlog reported is 0.
        int evtBacklog = 0;
        
        for (String key : serviceMetrics.keySet()) {
            AttributeList attributes = serviceMetrics.get(key);
        
            boolean isDistributedCache = false;
            int collectedEvtBacklog = 0;
            
            for (Attribute attribute : attributes.asList()) {
                if (attribute.getName().equals("EventBacklog")) {
                    // The attribute value must be an Integer, or the cast throws
                    // ClassCastException.
                    collectedEvtBacklog = (int) attribute.getValue();
                }
                
                // Only services whose Type is DistributedCache are counted.
                if (attribute.getName().equals("Type") && attribute.getValue().equals("DistributedCache") ) {
                    isDistributedCache = true;
                }
            }

            if (isDistributedCache) {
                evtBacklog = Math.max(evtBacklog, collectedEvtBacklog);
            }
        }
        
        return evtBacklog;
    }    
    
    
    /**
     * Verifies if storage node count is below target node count.
     * @param storage target storage node count.
     * @param clusterSize collected storage node count.
     * @return constant representing status of storage node count.
     */
    private String checkStorage(int storage, int clusterSize) {
        // Only fewer nodes than the target warns; an equal count is OK.
        return clusterSize < storage ? WARNING : OK;
    }


    /**
     * Collect coherance metrics.
     * 
     * @return all collected metrics
     */
    private BatchRun collectMetrics() {
        // This object serves as both the JMX connection provider and the service-name provider.
        CoherenceMetricsCollector collector = new AlertingMetricsCollector(this, this);
        return collector.call();
    }

    
    /**
     * Name of the services whose metrics to collect.
     * return all services.
     * 
     * @return service names whose metric to collect or * for all services.
     */
    public Collection<String> getDistributedServiceNames() {
        List<String> list = new ArrayList<String>();
        // The asterisk asks for every service.
        list.add("*");
        return list;
    }
    
    /**
     * Return connection to cluster manager node controlled by properties.
     * 
     * @return MBean server connection.
     * @throws IOException if connection cannot be established for some reason.
     */
    public MBeanServerConnection getConnection() throws IOException {
        return JMXConnectionFactory.getConnection(getApplicationProperties());
    }

    /**
     * Return simple collector properties.
     * 
     * @return simple collector properties.
     */
    public Properties getApplicationProperties() {
        return properties;
    }

    /**
     * Build up command line options.
     * 
     * @return command line options
     */
    private static Options addOptions() {
        Options options = new Options();
        options.addOption("mode", true, "choose connection mode to manager node: \"basic\", \"rmi\" or \"iiop\"");
        options.addOption("host", true, "host of manager node");
        options.addOption("jmxPort", true,
                "jmx connection port (if mode = \"iiop\", port is WLS AmdinServer connection port");
        options.addOption("rmiPort", true, "rmi connection port (required if mode = \"rmi\")");
        options.addOption("username", true, "username, if access is protected");
        options.addOption("password", true, "password, if access is protected");
        options.addOption("cms", false,
                "\"true\" if target Coherence cluster is Coherence Managed Server (CMS), not standalone.  Default is \"false\"");
        options.addOption(storage, true, "storage node count (# of storage nodes must be > than this value)");
        options.addOption(successRate, true, "publish success rate (rate must be > than this value) - decimal .98");
        options.addOption(memAvail, true, "memory available (node heap should be above this value)");        
        options.addOption(evtBklg, true, "event backlog (event backlog should be above this value)");        
        return options;
    }

    
    /**
     * Set simple collector properties controlled through command line options.
     * 
     * @param cmdLine - parsed command line object
     * @throws ParseException if a required option is missing
     */
    private void setApplicationProperties(final CommandLine cmdLine) throws ParseException {
        
        // The mode defaults to basic. A supplied rmiPort later forces it to rmi, whatever mode was
        // given.
        properties.put("mode", (cmdLine.hasOption("mode") ? cmdLine.getOptionValue("mode") : "basic"));
        // Requirements are checked in nested order: host, jmxPort, storage, then memAvail,
        // successRate and eventBacklog. Only the first one missing is reported.
        if (cmdLine.hasOption("host")) {
            properties.put("host", cmdLine.getOptionValue("host"));
            if (cmdLine.hasOption("jmxPort")) {
                properties.put("jmxPort", cmdLine.getOptionValue("jmxPort"));
                if (cmdLine.hasOption("rmiPort")) {
                    properties.put("rmiPort", cmdLine.getOptionValue("rmiPort"));
                    properties.put("mode", "rmi");
                }
                // The cms option takes no value; its presence alone is stored as the string true.
                properties.put("cms", (cmdLine.hasOption("cms") ? Boolean.TRUE.toString() : Boolean.FALSE.toString()));
                if (cmdLine.hasOption("username")) {
                    properties.put("username", cmdLine.getOptionValue("username"));
                }
                if (cmdLine.hasOption("password")) {
                    properties.put("password", cmdLine.getOptionValue("password"));
                }
                
                // set over all adjustable targets
                if (cmdLine.hasOption(storage)) {
                    properties.put(storage, cmdLine.getOptionValue(storage));

                    if (cmdLine.hasOption(memAvail)) {
                        properties.put(memAvail, cmdLine.getOptionValue(memAvail));
                    } else {
                        throw new ParseException("Missing option: " + memAvail);
                    }

                    if (cmdLine.hasOption(successRate)) {
                        properties.put(successRate, cmdLine.getOptionValue(successRate));
                    } else {
                        throw new ParseException("Missing option: " + successRate);
                    }

                    if (cmdLine.hasOption(evtBklg)) {
                        properties.put(evtBklg, cmdLine.getOptionValue(evtBklg));
                    } else {
                        throw new ParseException("Missing option: " + evtBklg);
                    }                    
                    
                } else {
                    throw new ParseException("Missing option: " + storage);
                }
            } else {
                throw new ParseException("Missing option: jmxPort");
            }
        } else {
            throw new ParseException("Missing option: host");
        }
    }


}
