/*
 * Builds a one-row status summary of a single extract from text on standard input. execute sends
 * each line, by its prefix, to a parser that copies chosen whitespace-separated tokens into the
 * shared ExtractInfo, so a later matching line overwrites earlier values. Once input ends, the
 * directory of the current trail file is scanned for the latest file name and its modification
 * time, and the collected fields are printed through Table. Any exception ends the run, and its
 * stack trace is printed.
 */
package com.prilano.rci.dg.hc.script;

import com.prilano.rci.dg.jmx.script.display.Table;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/*
 *  Reads extract status output from standard input and prints a one-row summary table.
 * 
 */
public class ExtractReport
{
    /**
     * Token positions in an EXTRACT line, counted from zero after splitting on runs of whitespace.
     */
    public static final int NAME   = 1;
    public static final int DATE   = 4;
    public static final int TIME   = 5;
    public static final int STATUS = 7;

    /**
     * Token position of the lag in a Checkpoint line.
     */
    public static final int LAG    = 2;

    /**
     * Token position of the trail file path in a Log line; it shares the value 4 with DATE but is
     * used only by processTrailFileInfo.
     */
    public static final int FILE   = 4;

    /**
     * Filled by the process methods and checkLastTrailFileSeqNo; each field stays null until
     * something supplies it.
     */
    private ExtractInfo extractInfo = new ExtractInfo();

    /**
    * Command Line
    *
    * @param args
    */
    public static void main(String[] args)
    {
        ExtractReport er = new ExtractReport();

        er.execute(args);
    }

    /**
    * Executes ExtractReport
    */
    public void execute(String[] args)
    {
        InputStreamReader isReader = new InputStreamReader(System.in);
        BufferedReader    bufReader = new BufferedReader(isReader);
        String            line      = null;

        try
        {
            while ((line = bufReader.readLine()) != null) 
            {
                if (line.startsWith("EXTRACT"))
                {
                    processExtractInfo(line);
                }
                else if (line.startsWith("Checkpoint"))
                {
                    processLagInfo(line);
                }
                else if (line.startsWith("Log"))
                {
                    processTrailFileInfo(line);
                }
            }

            // Must run after the read loop, since it needs the file path taken from the last Log
            // line.
            checkLastTrailFileSeqNo();
            printTable(extractInfo);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /*
     * Find the last trail file by sorting the file names in the trail folder.
     * 
     */
    private void checkLastTrailFileSeqNo()
    {
        // Without a Log line there is no directory to scan, so last and lastModified stay null.
        if (extractInfo.file != null)
        {
            File f = new File(extractInfo.file);
            File parentDir = f.getParentFile();
            String[] trailFiles = parentDir.list();

            // Names sort character by character, so x10 sorts before x9; the last name is the
            // highest sequence only when all numbers share one width.
            Arrays.sort(trailFiles);

            // the highest sorted name is taken as the latest trail file

            extractInfo.last = trailFiles[trailFiles.length-1];
            File file = new File(parentDir, extractInfo.last);

            // File.lastModified returns 0 when the time cannot be read, which shows as the epoch
            // date.
            extractInfo.lastModified = new Date(file.lastModified()).toString();
        }
    }

    /*
     * Find name, last start date/time and status information.
     * 
     */
    private void processExtractInfo(String line)
    {
        String[] tokens = line.split("\\s+");

        // Only indices that match a case are copied, so a line with fewer tokens leaves the later
        // fields unchanged.
        for (int i = 0; i < tokens.length; i++)
        {
            switch (i)
            {
                case NAME:
                {
                    extractInfo.name = tokens[i];
                    break;
                }
                case DATE:
                {
                    extractInfo.startDate = tokens[i];
                    break;
                }
                case TIME:
                {
                    extractInfo.startTime = tokens[i];
                    break;
                }
                case STATUS:
                {
                    extractInfo.status = tokens[i];
                    break;
                }
            }
        }
    }

    /*
     * Find lag information.
     * 
     */
    private void processLagInfo(String line)
    {
        String[] tokens = line.split("\\s+");

        for (int i = 0; i < tokens.length; i++)
        {
            switch (i)
            {
                case LAG:
                {
                    extractInfo.lag = tokens[i];
                    break;
                }
            }
        }
    }

    /*
     * Find trail file information.  
     */
    private void processTrailFileInfo(String line)
    {
        String[] tokens = line.split("\\s+");

        for (int i = 0; i < tokens.length; i++)
        {
            switch (i)
            {
                case FILE:
                {
                    extractInfo.file = tokens[i];
                    break;
                }
            }
        }
    }

    /*
     * Format the report as a table.
     * 
     */
    private void printTable(ExtractInfo stats)
    {
        // The widths, formats and headers arrays and the row list are parallel, with the i-th
        // entry of each describing one column, so a column change must touch all four.
        int[]      widths  = { 8, 15, 15, 7, 35, 15, 9, 30 };
        String[]   formats = { "-8s", "-15s", "-15s", "-7s", "-35s", "-15s", "-9s", "-30s" };
        String[]   headers = { "Extract", "Last start date", "Last start time", "Status", "Current trail file", "Last trail file", "Lag", "Last modified" };

        List<Object> row = new ArrayList<Object>();

        row.add(stats.name);
        row.add(stats.startDate);
        row.add(stats.startTime);
        row.add(stats.status);
        row.add(stats.file);
        row.add(stats.last);
        row.add(stats.lag);
        row.add(stats.lastModified);

        Table table = new Table(headers, widths, formats, new PrintWriter(System.out));

        table.addRow(row);

        table.print();
    }

    /**
     * Inner holder for one extract's values; toString lists every field.
     */
    class ExtractInfo
    {
        String name;
        String startDate;
        String startTime;
        String status;
        String lag;
        String file;
        String last;
        String lastModified;

        @Override
        public String toString()
        {
            return "ExtractInfo [name=" + name + ", startDate=" + startDate + ", startTime=" + startTime + ", status=" + status + ", lag=" + lag + ", file=" + file + ", last=" + last + ", lastModified=" + lastModified + "]";
        }

    }
}
