/*
 * Empties Coherence caches from the command line, either a comma-separated list given with -caches
 * or, with -all, every cache that a JMX metrics run reports. main parses the options,
 * setApplicationProperties fills the shared Properties and the all-caches flag, then execute
 * truncates each named cache through CacheFactory. The same Properties serve as JMX connection
 * settings, since getConnection passes them to JMXConnectionFactory and TruncateCachesCollector
 * reaches the cluster through this provider. setApplicationProperties must run before execute, or
 * the list is absent and the JMX settings are empty.
 */
package com.valmetro.dg.jmx.script;

import com.prilano.rci.dg.jmx.JMXConnectionFactory;
import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.collector.BatchRun;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.management.AttributeList;
import javax.management.MBeanServerConnection;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Truncate implements JMXConnectionProvider
{
    private static final String caches = "caches"; 
    private static final String all = "all"; 
    /**
     * Holds the option values; it is read by execute for the cache list and by getConnection for
     * host, ports, mode, cms and credentials.
     */
    Properties properties = new Properties();
    /**
     * Set only on the -all path, so a -caches run never opens a JMX connection.
     */
    private boolean truncateAllCaches = false;
    
    public static void main (String[] args)
    {
        Options options = addOptions();
        CommandLineParser parser = new DefaultParser();
        try 
        {
            CommandLine cmdLine = parser.parse(options, args);
            Truncate truncate = new Truncate();
            truncate.setApplicationProperties(cmdLine);
            // A ParseException thrown by setApplicationProperties is caught below just like a
            // syntax error, printing the message and the usage text.
            truncate.execute();
        } 
        catch (ParseException exp) 
        {
            System.err.println(exp.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("java " + Truncate.class.getCanonicalName(), options);
        }
    }

    private void execute ()
    {
        try 
        {
            long start = System.currentTimeMillis();
            // The start time is taken before the JMX collection, so the reported duration includes
            // both the metrics gathering and the truncation.
            if (truncateAllCaches)
            {
                TruncateCachesCollector collector = new TruncateCachesCollector(this);
                // Runs the collector in this thread; it connects through getConnection, so the
                // host and jmxPort checks in setApplicationProperties must already have passed.
                BatchRun data = collector.call();
                HashMap<String, HashMap<String, AttributeList>> cacheMetrics = data.getCacheMetrics();
                // Each key of the metrics map is a cache name and is truncated once; an empty map
                // prints only the summary lines.
                for (String cacheName : cacheMetrics.keySet())
                {
                    System.out.println("truncating cache " + cacheName + "...");
                    NamedCache cache = CacheFactory.getCache(cacheName);
                    cache.truncate();
                    System.out.println("done");
                }
                System.out.println("Truncated all caches");
            }
            else
            {
                // This branch is reached only when -caches was given. StringTokenizer drops empty
                // tokens but keeps spaces, so "a,,b" truncates a and b, while "a, b" asks for a
                // cache named " b".
                StringTokenizer strtok = new StringTokenizer(properties.getProperty(caches), ",");
                while (strtok.hasMoreTokens())
                {
                    String cacheName = strtok.nextToken();
                    System.out.println("truncating cache " + cacheName + "...");
                    NamedCache cache = CacheFactory.getCache(cacheName);
                    cache.truncate();
                    System.out.println("done");
                }
            }
            System.out.println("Done! (" + (System.currentTimeMillis() - start) + " ms)");
        }
        catch (Exception excpt)
        {
            // Any failure stops the loop at that cache; caches already truncated stay empty, later
            // ones are not touched, and the process exits with status 1.
            excpt.printStackTrace();
            System.exit(1);
        }
    }

    private void setApplicationProperties (CommandLine cmdLine) throws ParseException
    {
        // -caches is checked first, so when both -caches and -all are given the list wins and the
        // JMX options are ignored.
        if (cmdLine.hasOption(caches))
        {
            properties.put(caches,cmdLine.getOptionValue(caches));
        }
        else if (cmdLine.hasOption(all))
        {
            truncateAllCaches = true;
            // Without -mode the connection mode defaults to "basic".
            properties.put("mode", cmdLine.hasOption("mode") ? cmdLine.getOptionValue("mode") : "basic");
            if (cmdLine.hasOption("host"))
            {
                properties.put("host", cmdLine.getOptionValue("host"));
            }
            else
            {
                throw new ParseException("Missing option: host");
            }

            if (cmdLine.hasOption("jmxPort"))
            {
                properties.put("jmxPort", cmdLine.getOptionValue("jmxPort"));
            }
            else
            {
                throw new ParseException("Missing option: jmxPort");
            }

            if (cmdLine.hasOption("rmiPort"))
            {
                properties.put("rmiPort", cmdLine.getOptionValue("rmiPort"));
                // Giving rmiPort forces mode "rmi", whatever -mode said.
                properties.put("mode" , "rmi" );
            }

            // cms is stored as the string "true" or "false" for the connection factory.
            properties.put("cms", cmdLine.hasOption("cms") ? Boolean.TRUE.toString() : Boolean.FALSE.toString());

            // Credentials are optional; when absent the keys are simply left out of the
            // Properties.
            if (cmdLine.hasOption("username"))
            {
                properties.put("username", cmdLine.getOptionValue("username"));
            }

            if (cmdLine.hasOption("password"))
            {
                properties.put("password", cmdLine.getOptionValue("password"));
            }
        }
        else
        {
            // Neither option given: main prints this message and the help text.
            throw new ParseException("Missing option: -" + caches+ " or -" + all + " are required");
        }
    }

    @Override
    public Properties getApplicationProperties ()
    {
        return properties;
    }

    private static Options addOptions ()
    {
        // The second argument of addOption marks whether the option takes a value; -all and -cms
        // are bare flags.
        Options options = new Options();
        
        options.addOption(caches, true, "coma separated list of cache names to truncate");
        options.addOption(all, false, "truncate all caches");
        options.addOption("mode", true, "choose connection mode to manager node: \"basic\", \"rmi\" or \"iiop\"");
        options.addOption("host", true, "host of manager node");
        options.addOption("jmxPort", true, "jmx connection port (if mode = \"iiop\", port is WLS AmdinServer connection port");
        options.addOption("rmiPort", true, "rmi connection port (required if mode = \"rmi\")");
        options.addOption("username", true, "username, if access is protected");
        options.addOption("password", true, "password, if access is protected");
        options.addOption("cms", false, "\"true\" if target Coherence cluster is Coherence Managed Server (CMS), not standalone.  Default is \"false\"");
        return options;
    }

    @Override
    public MBeanServerConnection getConnection () throws IOException
    {
        // Builds a new connection from the current Properties on every call, so it only has host
        // and ports after the -all path has filled them.
        return JMXConnectionFactory.getConnection(getApplicationProperties());
    }
}
