/*
 * Lets Log4J logger levels be changed and listed at run time through JMX. As an MBean,
 * changeLoggingLevel sets one named logger's level and listLoggers reports each current logger
 * with its level. From the command line, main parses options into the shared properties object.
 * execute then connects through JMXConnectionFactory, calls changeLoggingLevel on every MBean
 * matching a Log4J object-name pattern across nodes, and prints one node's logger list.
 * setApplicationProperties must run before execute, since both the connection and the operation
 * arguments are read from that properties object.
 */
package com.prilano.rci.dg.mbean;

import com.prilano.rci.dg.jmx.JMXConnectionFactory;
import com.prilano.rci.dg.jmx.collector.CollectorProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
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
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * MBean implementation to be used for changing logging level for Log4J logger.
 *
 */
public class Log4JLogLevelSetter implements Log4JLogLevelSetterMBean
{
	/**
	 * Option names double as keys in the properties object, so the value given for -logger is
	 * stored and later read under "logger".
	 */
	static final String ARG_LOGGER = "logger";
	static final String ARG_LEVEL = "level";
	
	static final Logger LOG = Logger.getLogger(Log4JLogLevelSetter.class.getName());
	
	/**
	 * Only the command-line path fills this, through setApplicationProperties, and getConnection
	 * and execute read it; on an instance used purely as an MBean it stays empty.
	 */
	private CollectorProperties properties = new CollectorProperties();
	
	/**
	 * Method allows changing logging level for passed logger
	 * 
	 * @param loggerNameParam logger name
	 * @param levelParam logger level (DEBUG|INFO|WARN|ERROR)
	 */
	public void changeLoggingLevel(String loggerNameParam, String levelParam)
	{
		LOG.info("Setting logging level to: "+levelParam+" for logger "+loggerNameParam);
		
		// Level.toLevel matches the name case-insensitively and falls back to INFO, so "warn"
		// gives WARN while an unknown name such as "verbose" silently gives INFO.
		Level newLevel = Level.toLevel(levelParam, Level.INFO);
		// getLogger creates the logger if it does not exist yet, so a misspelled name yields a new
		// logger rather than an error.
		Logger logger = Logger.getLogger(loggerNameParam);
		
		// Check for logger
		if (logger != null)
		{
			logger.setLevel(newLevel);
		}
	}
	
	@SuppressWarnings("unchecked")
	public String[] listLoggers() 
	{
        Enumeration<Logger> loggers = LOG.getLoggerRepository().getCurrentLoggers();
        List<String> list = new ArrayList<String>();
        while (loggers.hasMoreElements()) {
            Logger logger = loggers.nextElement();
            // getLevel returns only an explicitly set level, so a logger that inherits its level
            // is listed as, for example, "com.example - null".
            list.add(logger.getName() + " - " + logger.getLevel());
        }
        return list.toArray(new String[0]);
    }	
	
	public static void main(String[] args) 
	{
		Options options = addOptions();
		CommandLineParser parser = new DefaultParser();
		try {
			CommandLine cmdLine = parser.parse(options, args);
			Log4JLogLevelSetter log4JLogLevelSetter = new Log4JLogLevelSetter();
			log4JLogLevelSetter.setApplicationProperties(cmdLine);
			log4JLogLevelSetter.execute();
		} catch (ParseException exp) {
			System.err.println(exp.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			// A missing required option reaches here as a ParseException from
			// setApplicationProperties, so the printed message names it before the usage text.
			formatter.printHelp("java " + Log4JLogLevelSetter.class.getCanonicalName(), options);
		}		
	}
	
	private void execute()
	{
		try {
			MBeanServerConnection server = getConnection();
			ObjectName obname = new ObjectName("Coherence:type=Rogers,Domain=Tools,name=Log4J,nodeId=*");
			// The wildcard nodeId makes this a pattern, so the query returns one name per node
			// exposing the Log4J MBean; an empty set means none is registered.
			Set<ObjectName> log4JMBeans = server.queryNames(obname, null);
			String[] opParams =
			{
				getApplicationProperties().getProperty(ARG_LOGGER), 
				getApplicationProperties().getProperty(ARG_LEVEL)
			};
			String[] opSignature =
			{
				String.class.getName(), String.class.getName()
			};
			if (log4JMBeans.size() > 0)
			{
				for (ObjectName objectName : log4JMBeans)
				{
					// Invoking on every matching name applies the change to each node; the
					// signature array tells JMX the operation takes two String arguments.
					server.invoke(objectName, "changeLoggingLevel", opParams, opSignature);
				}
				System.out.println("Logging level set to "+getApplicationProperties().getProperty(ARG_LEVEL)+" for logger "+ getApplicationProperties().getProperty(ARG_LOGGER));
				Iterator<ObjectName> iterator = log4JMBeans.iterator();
				if (iterator.hasNext())
				{
					ObjectName objectName = iterator.next();
					// Only the first name in the set is asked for its logger list, so the printed
					// levels reflect that one node.
					String[] result = (String[])server.invoke(objectName, "listLoggers", new String[0], new String[0]);
					System.out.println(Arrays.asList(result));
				}
			}
			else
			{
				// Thrown inside the try, so it ends up printed by the catch below, which ends the
				// program with exit status 1.
				throw new IllegalStateException("MBean "+obname.getCanonicalName()+" not found");
			}
		}
		catch (Exception excpt)
		{
			excpt.printStackTrace();
			// Exit status 1 covers any failure, from connecting to invoking either operation.
			System.exit(1);
		}
	}

	private void setApplicationProperties(CommandLine cmdLine) throws ParseException {
		// Mode defaults to "basic"; the nested checks then require logger, level, host and jmxPort
		// in that order and report only the first one missing, so "-logger Coherence -level DEBUG
		// -host h -jmxPort 9000" yields mode basic, cms false and no credentials.
		properties.put("mode", cmdLine.hasOption("mode") ? cmdLine.getOptionValue("mode") : "basic");
		if (cmdLine.hasOption(ARG_LOGGER)) {
			properties.put(ARG_LOGGER, cmdLine.getOptionValue(ARG_LOGGER));
			if (cmdLine.hasOption(ARG_LEVEL)) {
				properties.put(ARG_LEVEL, cmdLine.getOptionValue(ARG_LEVEL));
				if (cmdLine.hasOption("host")) {
					properties.put("host", cmdLine.getOptionValue("host"));
					if (cmdLine.hasOption("jmxPort")) {
						properties.put("jmxPort", cmdLine.getOptionValue("jmxPort"));
						if (cmdLine.hasOption("rmiPort")) {
							properties.put("rmiPort", cmdLine.getOptionValue("rmiPort"));
							// Supplying rmiPort forces mode "rmi", overriding any -mode value
							// given.
							properties.put("mode", "rmi");
						}
						// cms is a flag without a value, stored as the string "true" or "false";
						// username and password are optional and left unset when absent.
						properties.put("cms", cmdLine.hasOption("cms") ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
						if (cmdLine.hasOption("username")) {
							properties.put("username", cmdLine.getOptionValue("username"));
						}
						if (cmdLine.hasOption("password")) {
							properties.put("password", cmdLine.getOptionValue("password"));
						}
					} else {
						throw new ParseException("Missing option: jmxPort");
					}
				} else {
					throw new ParseException("Missing option: host");
				}
			} else {
				throw new ParseException("Missing option: level");
			}				
		} else {
			throw new ParseException("Missing option: logger");
		}
	}	
	
	public MBeanServerConnection getConnection() throws IOException {
		return JMXConnectionFactory.getConnection(getApplicationProperties());
	}
	
	public Properties getApplicationProperties() {
		return properties;
	}	
	
	private static Options addOptions() {
		Options options = new Options();
		options.addOption(ARG_LOGGER, true, "logger name (ex.: Coherence)");
		options.addOption(ARG_LEVEL, true, "new log level (DEBUG|INFO|WARN|ERROR)");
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
