/*
 * Totals per-table statistics read from standard input and prints them as a table, with the
 * current date above it. An "Extracting from" line selects the current table, and the lines that
 * follow, up to the next such line, update that table's ExtractStatsInfo in the map; lines before
 * the first selector are ignored. Each total keeps the last decimal number found on its line, and
 * a table seen again reuses its entry, so later values overwrite earlier ones rather than add to
 * them. Any exception ends the run, and its stack trace is printed.
 */
package com.prilano.rci.dg.hc.script;

import com.prilano.rci.dg.jmx.script.display.Table;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 *  Reads extract statistics from standard input and prints the totals per table.
 * 
 */
public class ExtractStats
{
    /**
     * Matches only numbers with a decimal point, such as 12.00; a bare integer like 12 is not
     * picked up.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+\\.\\d+");

    /**
    * Command Line
    *
    * @param args
    */
    public static void main(String[] args)
    {
        ExtractStats er = new ExtractStats();

        er.execute(args);
    }

    /**
    * Executes ExtractStats
    */
    public void execute(String[] args)
    {
        InputStreamReader isReader = new InputStreamReader(System.in);
        BufferedReader    bufReader = new BufferedReader(isReader);
        String            line      = null;

        Map<String,ExtractStatsInfo> stats = new HashMap<String,ExtractStatsInfo>();

        try
        {
            String currentTable = null;

            while ((line = bufReader.readLine()) != null) 
            {
                if (line.matches("^Extracting from.*"))
                {
                    String[] tokens = line.split("\\s+");

                    // The third token is the word after "from"; e.g. "Extracting from S.T1 ..."
                    // gives S.T1.
                    currentTable = tokens[2];

                    // Creating the entry only once keeps the values from an earlier block for the
                    // same table.
                    if (!stats.containsKey(currentTable))
                    {
                        stats.put(currentTable, new ExtractStatsInfo(currentTable));
                    }
                }
                else if (currentTable != null)
                {
                    ExtractStatsInfo extractStatsInfo = stats.get(currentTable);

                    // The branches are tested in order and the first match wins, so each line sets
                    // at most one statistic.
                    if (line.contains("Latest statistics"))
                    {
                        // Takes a fixed 19-character slice, from index 28 up to 47, which relies
                        // on the line's column layout.
                        extractStatsInfo.since = line.substring(28, 47);
                    }
                    else if (line.contains("Total inserts "))
                    {
                        Matcher m = NUMBER_PATTERN.matcher(line);

                        // Every decimal number on the line is parsed in turn and the last one is
                        // kept; e.g. "Total inserts 3.00 7.00" stores 7.0. With no decimal number,
                        // the field keeps its earlier value, which starts at 0.
                        while (m.find())
                        {
                            extractStatsInfo.inserts = Float.parseFloat(m.group());
                        }
                    }
                    else if (line.contains("Total updates "))
                    {
                        Matcher m = NUMBER_PATTERN.matcher(line);

                        while (m.find())
                        {
                            extractStatsInfo.updates = Float.parseFloat(m.group());
                        }
                    }
                    else if (line.contains("Total befores "))
                    {
                        Matcher m = NUMBER_PATTERN.matcher(line);

                        while (m.find())
                        {
                            extractStatsInfo.befores = Float.parseFloat(m.group());
                        }
                    }
                    else if (line.contains("Total deletes "))
                    {
                        Matcher m = NUMBER_PATTERN.matcher(line);

                        while (m.find())
                        {
                            extractStatsInfo.deletes = Float.parseFloat(m.group());
                        }
                    }
                    else if (line.contains("Total discards "))
                    {
                        Matcher m = NUMBER_PATTERN.matcher(line);

                        while (m.find())
                        {
                            extractStatsInfo.discards = Float.parseFloat(m.group());
                        }
                    }
                    else if (line.contains("Total operations "))
                    {
                        Matcher m = NUMBER_PATTERN.matcher(line);

                        while (m.find())
                        {
                            extractStatsInfo.operations = Float.parseFloat(m.group());
                        }
                    }
                }
            }
            // Date.toString prints the run time above the table.
            System.out.println(new Date());
            printTable(stats);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /*
     * Format the report as a table.
     * 
     */
    private void printTable(Map<String, ExtractStatsInfo> stats)
    {
        // The widths, formats and headers arrays and each row are parallel, with one entry per
        // column in the same order.
        int[]      widths  = { 35, 10, 10, 10, 10, 10, 10, 20 };
        String[]   formats = { "-35s", "10s", "10s", "10s", "10s", "10s", "10s", "20s" };
        String[]   headers = { "Table", "Inserts", "Befores", "Updates", "Deletes", "Discards", "Operations", "Latest stats since"};

        // Rows come out in HashMap key order, which is unspecified and not sorted by table.
        List<List<Object>> rows = new ArrayList<List<Object>>();

        for (String table : stats.keySet())
        {
            List<Object> row = new ArrayList<Object>();

            ExtractStatsInfo extractStatsInfo = stats.get(table);

            row.add(table);
            row.add(extractStatsInfo.inserts);
            // Befores is added before updates, unlike the field order, so that it lines up with
            // the headers.
            row.add(extractStatsInfo.befores);
            row.add(extractStatsInfo.updates);
            row.add(extractStatsInfo.deletes);
            row.add(extractStatsInfo.discards);
            row.add(extractStatsInfo.operations);
            row.add(extractStatsInfo.since);

            rows.add(row);
        }

        Table table = new Table(headers, widths, formats, new PrintWriter(System.out));

        for (List<Object> row : rows)
        {
            table.addRow(row);
        }

        table.print();
    }

    /**
     * Per-table counters; the float fields start at 0, and since stays null until a Latest
     * statistics line is seen.
     */
    class ExtractStatsInfo
    {
        ExtractStatsInfo(String tableName)
        {
            this.table = tableName;
        }

        String table;
        float inserts;
        float updates;
        float befores;
        float deletes;
        float discards;
        float operations;
        String since;

        @Override
        public String toString()
        {
            return "ExtractStatsInfo [table=" + table + ", inserts=" + inserts + ", updates=" + updates + ", befores=" + befores + ", deletes=" + deletes + ", discards=" + discards + ", operations=" + operations + ", since=" + since + "]";
        }
    }
}
