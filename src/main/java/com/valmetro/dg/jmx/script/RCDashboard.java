/*
 * Runs one dashboard cycle for two fixed RC services and keeps its baseline in "RCMetrics.ser". It
 * parses the options, restores the previous snapshot, collects metrics, prints the table, then
 * saves the new snapshot.
 */
package com.valmetro.dg.jmx.script;

import com.prilano.rci.dg.jmx.collector.BatchRun;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Sample of how to use the API exposed by package <tt>com.prilano.rci.dg.jmx</tt>
 *
 */
public class RCDashboard extends GenericCacheDashboard {
	private static final long serialVersionUID = -2667322469153448491L;

	public RCDashboard() {
		super("RCMetrics");
	}

	public static void main(String[] args) {
		Options options = addOptions();
		CommandLineParser parser = new DefaultParser();
		try {
			CommandLine cmdLine = parser.parse(options, args);

			RCDashboard rcDashboard = new RCDashboard();
			rcDashboard.setApplicationProperties(cmdLine);
			// Restoring must come before show so the deltas compare against the last run.
			// Persisting must come after so the next run compares against this one.
			Metrics previousData = rcDashboard.restorePreviousMetrics();
			BatchRun data = rcDashboard.collectMetrics();			
			Metrics updatedData = rcDashboard.show(data, previousData);
			rcDashboard.persistMetrics(updatedData);
			
		} catch (ParseException exp) {
			System.err.println(exp.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("java " + RCDashboard.class.getCanonicalName(), options);
		}
	}

	/**
	 * These two names decide which services the collector scans. A new list is built on each call.
	 */
	@Override
	public Collection<String> getDistributedServiceNames() {
		List<String> list = new ArrayList<String>();
		list.add("DistributedService-RC-V21");
		list.add("DistributedService-RC-CRM");
		return list;
	}
}
