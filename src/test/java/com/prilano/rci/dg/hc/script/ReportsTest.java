/*
 * Drives the report scripts with text on their standard input through Console.run, which also
 * captures what they print, and checks the printed rows.
 */
package com.prilano.rci.dg.hc.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilano.rci.dg.test.Console;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportsTest {

    @Test
    void dailyAggregateSumsOperationsPerTable() throws Exception {
        // Fields are trimmed and the counts parsed as numbers: T1 gets 10 + 2.5 = 12.5 and T2 gets
        // 5.0. The lines are compared as a set because row order is not fixed.
        String out = Console.run("T1, 2026-12-01, 10\nT2,2026-12-01,5\n T1 ,2026-12-02, 2.5\n",
                () -> DailyAggregateReport.main(new String[0]));
        assertEquals(Set.of("Cache, Operations", "T1,12.5", "T2,5.0"), Set.of(out.split("\n")));
    }

    @Test
    void extractReportSummarisesStatusLagAndLastTrailFile(@TempDir Path trail) throws Exception {
        // The files are created out of name order, and the row must still give aa000000013 as the
        // last trail file, while the status names aa000000012 as the current one.
        for (String name : new String[] { "aa000000011", "aa000000013", "aa000000012" }) {
            Files.writeString(trail.resolve(name), name);
        }
        String current = trail.resolve("aa000000012").toString();
        String status = "EXTRACT    EXT1      Last Started 2026-12-01 10:15   Status RUNNING\n"
                + "Checkpoint Lag       00:00:03 (updated 00:00:01 ago)\n"
                + "Process ID           1234\n"
                + "Log Read Checkpoint  File " + current + "\n"
                + "                     2026-12-01 10:20:00.000000  RBA 1000\n";
        String out = Console.run(status, () -> ExtractReport.main(new String[0]));
        // The data row is the third line, after two header lines.
        String row = out.split("\n")[2];
        // The row ends with a time that begins with three-letter day and month names.
        assertTrue(row.matches("EXT1\\s+2026-12-01\\s+10:15\\s+RUNNING\\s+" + current + "\\s+aa000000013\\s+00:00:03\\s+\\w{3} \\w{3} .*"), row);
    }

    @Test
    void extractStatsTotalsEachTable() throws Exception {
        String stats = "Sending STATS request to EXTRACT EXT1 ...\n"
                + "Extracting from SCH.ORDERS to SCH.ORDERS:\n"
                + "*** Latest statistics since 2026-12-01 10:00:00 ***\n"
                + "\tTotal inserts                   \t        12.00\n"
                + "\tTotal updates                   \t         3.00\n"
                + "\tTotal deletes                   \t         1.00\n"
                + "\tTotal operations                \t        16.00\n"
                + "Extracting from SCH.ITEMS to SCH.ITEMS:\n"
                + "*** Latest statistics since 2026-12-02 08:30:00 ***\n"
                + "\tTotal inserts                   \t         4.00\n"
                + "\tTotal discards                  \t         2.00\n"
                + "\tTotal operations                \t         6.00\n";
        String out = Console.run(stats, () -> ExtractStats.main(new String[0]));
        // A counter missing from a table's block prints as 0.0: ORDERS has no discards, and ITEMS
        // has no updates or deletes.
        assertTrue(out.matches("(?s).*\nSCH\\.ORDERS\\s+12\\.0\\s+0\\.0\\s+3\\.0\\s+1\\.0\\s+0\\.0\\s+16\\.0\\s+2026-12-01 10:00:00\n.*"), out);
        assertTrue(out.matches("(?s).*\nSCH\\.ITEMS\\s+4\\.0\\s+0\\.0\\s+0\\.0\\s+0\\.0\\s+2\\.0\\s+6\\.0\\s+2026-12-02 08:30:00\n.*"), out);
    }
}
