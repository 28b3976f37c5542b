/*
 * Checks that Table pads headers to the column widths, draws a dash rule under each column,
 * formats rows with the given specs, and writes to the PrintWriter only when print flushes it,
 * since the writer has no autoflush.
 */
package com.prilano.rci.dg.jmx.script.display;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.List;

import org.junit.jupiter.api.Test;

class TableTest {

    @Test
    void printsPaddedHeadersARuleAndFormattedRowsAndFlushes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Table table = new Table(new String[] { "Name", "Count" }, new int[] { 6, 5 }, new String[] { "-6s", "5d" },
                new PrintWriter(bytes));
        table.addRow(List.of("ab", 42));
        table.addRow(List.of("abcdefgh", 7));
        table.print();
        // In the second row, "abcdefgh" with -6s is left-justified but not cut, so it overruns its
        // 6-wide column. The 7 with 5d becomes four spaces and then 7, after the single separator
        // space.
        assertEquals("Name   Count\n------ -----\nab        42\nabcdefgh     7\n", bytes.toString());
    }
}
