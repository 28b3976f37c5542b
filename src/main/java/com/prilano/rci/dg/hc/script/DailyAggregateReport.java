/*
 * Reads comma-separated lines from standard input, sums the third field for each trimmed first
 * field, and prints a header followed by one name,total line per name. Totals are kept in a
 * HashMap, so the output order is unspecified.
 */
package com.prilano.rci.dg.hc.script;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/*
 * 
 * Read extract stats report lines from standard input and sum the operations by table
 * 
 */
public class DailyAggregateReport
{
    /**
     * Field positions within each comma-split line; the timestamp field is never read.
     */
    public static final int TABLE_NAME = 0;
    public static final int TIMESTAMP = 1;
    public static final int OPERATIONS = 2;

    /**
    * Command Line
    *
    * @param args
    */
    public static void main(String[] args)
    {
        DailyAggregateReport dar = new DailyAggregateReport();

        dar.execute(args);
    }

    /**
    * Executes DailyAggregateReport
    */
    public void execute(String[] args)
    {
        InputStreamReader isReader = new InputStreamReader(System.in);
        BufferedReader    bufReader = new BufferedReader(isReader);
        String            line      = null;
        Map<String,Float> stats     = new HashMap<String,Float>();

        try
        {
            while ((line = bufReader.readLine()) != null) 
            {
                // Cache, Timestamp, Operations
                String[] parts = line.split(",");

                // The first line for a name stores its value, and later lines add to the stored
                // total; e.g. T1,..,4 then T1,..,2.5 gives T1,6.5.
                if (stats.get(parts[TABLE_NAME].trim()) == null)
                {
                    // parseFloat ignores surrounding whitespace, so a space after the comma is
                    // accepted.
                    stats.put(parts[TABLE_NAME].trim(), Float.parseFloat(parts[OPERATIONS]));
                }
                else
                {
                    stats.put(parts[TABLE_NAME].trim(), Float.sum(stats.get(parts[TABLE_NAME].trim()), Float.parseFloat(parts[OPERATIONS])) );
                }
            }
            
            System.out.println("Cache, Operations");
            
            for (String key : stats.keySet())
            {
                System.out.println(key + "," + stats.get(key));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
