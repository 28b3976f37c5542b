/*
 * Pipes the same comma-separated lines into each daily aggregate report's standard input and
 * compares the printed lines as sets, so the order of groups does not matter.
 */
package com.valmetro.dg.jmx.script;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prilano.rci.dg.test.Console;

import java.util.Set;

import org.junit.jupiter.api.Test;

class DailyAggregateReportsTest {
    /**
     * The columns are cache, service, an unused field, then three numbers. The two accounts lines
     * sum to 5, 7 and 9.
     */
    private static final String LINES = "accounts,DistributedService-RC-V21,x,1,2,3\n"
            + "accounts,DistributedService-RC-V21,x,4,5,6\n"
            + "CustomerAccountVBO,DistributedService-VDC,x,5,0,5\n"
            + "Names,DistributedService-VDC,x,1,1,1\n"
            + "orders,DistributedService-VDC,x,2,0,2\n";

    /**
     * Set.of throws on duplicate elements, so a report that prints one group twice fails the test.
     */
    private static Set<String> lines(String out) {
        return Set.of(out.split("\n"));
    }

    @Test
    void eachReportSumsItsOwnGroup() throws Exception {
        assertEquals(Set.of("accounts,DistributedService-RC-V21,5,7,9"),
                lines(Console.run(LINES, () -> RCDailyAggregateReport.main(new String[0]))));
        // The VBO report keeps only the CustomerAccountVBO group.
        assertEquals(Set.of("CustomerAccountVBO,DistributedService-VDC,5,0,5"),
                lines(Console.run(LINES, () -> VBODailyAggregateReport.main(new String[0]))));
        // The VDC report also takes the RC group, but not CustomerAccountVBO or Names.
        assertEquals(Set.of("accounts,DistributedService-RC-V21,5,7,9", "orders,DistributedService-VDC,2,0,2"),
                lines(Console.run(LINES, () -> VDCDailyAggregateReport.main(new String[0]))));
    }

    @Test
    void aLineWithoutACommaIsSkipped() throws Exception {
        // A leading empty line has no comma, so it is skipped and the totals stay the same.
        assertEquals(Set.of("accounts,DistributedService-RC-V21,5,7,9"),
                lines(Console.run("\n" + LINES, () -> RCDailyAggregateReport.main(new String[0]))));
    }
}
