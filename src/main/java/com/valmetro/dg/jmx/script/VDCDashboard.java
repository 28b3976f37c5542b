/*
 * Command-line dashboard for caches on "DistributedService-VDC" whose names neither end in "VBO"
 * nor start with "Name", the complement of VBODashboard's filter apart from the "Name" exclusion.
 * main parses options, restores the saved metrics, collects a new BatchRun, passes both to show
 * and persists the Metrics it returns, in that order. Parse errors print the message and usage
 * text.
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

public class VDCDashboard extends GenericCacheDashboard
{
    /**
     * Same value as the one in VBODashboard.
     */
    private static final long serialVersionUID = -2667322469153448491L;

    public VDCDashboard ()
    {
        // Passes "VDCMetrics" to the superclass, distinguishing this dashboard from VBODashboard's
        // "VBOMetrics".
        super("VDCMetrics");
    }

    public static void main (String[] args)
    {
        Options options = addOptions();
        CommandLineParser parser = new DefaultParser();
        try 
        {
            CommandLine cmdLine = parser.parse(options, args);
            VDCDashboard vdcDashboard = new VDCDashboard();
            vdcDashboard.setApplicationProperties(cmdLine);
            Metrics previousData = vdcDashboard.restorePreviousMetrics();
            BatchRun data = vdcDashboard.collectMetrics();
            Metrics updatedData = vdcDashboard.show(data,previousData);
            vdcDashboard.persistMetrics(updatedData);
        } 
        catch (ParseException exp) 
        {
            System.err.println(exp.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("java " + VDCDashboard.class.getCanonicalName(), options);
        }
    }

    @Override
    protected boolean evalCacheName (String cacheName)
    {
        // For example "Orders" is kept, while "OrdersVBO" and "NameIndex" are dropped.
        return !cacheName.endsWith("VBO") && !cacheName.startsWith("Name");
    }

    @Override
    public Collection<String> getDistributedServiceNames ()
    {
        // The list holds the single service "DistributedService-VDC", the same one VBODashboard
        // returns.
        List<String> list = new ArrayList<String>();
        list.add("DistributedService-VDC");
        return list;
    }
}
