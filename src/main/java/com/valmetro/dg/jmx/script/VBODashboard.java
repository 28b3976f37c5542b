/*
 * Command-line dashboard for caches whose names end in "VBO" on the one service
 * "DistributedService-VDC". main parses the options, then runs a fixed sequence: the saved metrics
 * are restored, a new BatchRun is collected, show combines both and returns the updated Metrics,
 * which are persisted. Parse errors print the message and usage; other exceptions are not caught
 * here.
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

public class VBODashboard extends GenericCacheDashboard
{
    /**
     * Same value as the one in VDCDashboard.
     */
    private static final long serialVersionUID = -2667322469153448491L;

    public VBODashboard ()
    {
        // Passes "VBOMetrics" to the superclass, the value that distinguishes this dashboard from
        // VDCDashboard's "VDCMetrics".
        super("VBOMetrics");
    }

    public static void main (String[] args)
    {
        Options options = addOptions();
        CommandLineParser parser = new DefaultParser();
        try 
        {
            CommandLine cmdLine = parser.parse(options, args);
            VBODashboard vboDashboard = new VBODashboard();
            vboDashboard.setApplicationProperties(cmdLine);
            Metrics previousData = vboDashboard.restorePreviousMetrics();
            BatchRun data = vboDashboard.collectMetrics();
            Metrics updatedData = vboDashboard.show(data,previousData);
            vboDashboard.persistMetrics(updatedData);
        } 
        catch (ParseException exp) 
        {
            System.err.println(exp.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("java " + VBODashboard.class.getCanonicalName(), options);
        }
    }

    @Override
    protected boolean evalCacheName (String cacheName)
    {
        // "OrdersVBO" passes, while "VBOOrders" does not.
        return cacheName.endsWith("VBO");
    }

    @Override
    public Collection<String> getDistributedServiceNames ()
    {
        List<String> list = new ArrayList<String>();
        list.add("DistributedService-VDC");
        return list;
    }
}
