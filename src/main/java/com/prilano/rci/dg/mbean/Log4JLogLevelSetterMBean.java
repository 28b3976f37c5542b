package com.prilano.rci.dg.mbean;

/**
 * MBean used to change the logging level of Log4J loggers.
 * 
 *
 */
public interface Log4JLogLevelSetterMBean
{
	
	/**
	 * Method allows changing logging level for passed logger
	 * 
	 * @param loggerNameParam logger name
	 * @param levelParam logger level (DEBUG|INFO|WARN|ERROR)
	 */	
	void changeLoggingLevel(String loggerNameParam, String levelParam);
	
	/**
	 * Returns the list of all the current loggers with their levels.
	 */
    String[] listLoggers();	
}
