/*
 * Runs the command-line tools GGCounter, PofAnnotationGenerator and IPMonitor through their main
 * methods. They are fed temp files, arguments or a system property, and their printed output or
 * written files are compared exactly.
 */
package com.prilano.rci.dg.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilano.rci.dg.test.Console;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolsTest {

    @Test
    void ggCounterCountsFilesPerDay(@TempDir Path dir) throws Exception {
        // Seven lines over two distinct days: the first day appears three times and the second
        // four times.
        Path days = Files.writeString(dir.resolve("days.txt"), "2026-12-01\n2026-12-01\n2026-12-02\n2026-12-01\n2026-12-02\n2026-12-02\n2026-12-02\n");
        // 7 files over 2 days is 3.5, printed as 3, so the fraction is dropped.
        assertEquals("Days: 2\nFiles: 7\nAvgPerDay: 3\n", Console.run(() -> GGCounter.main(new String[] { days.toString() })));
    }

    @Test
    void pofAnnotationGeneratorWritesAnnotatedCopiesIntoPofFolder(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("Entity.java"), List.of("public class Entity {",
                "    @Column(name=\"ID\", nullable=false)", "    private Long id;",
                "\t@JsonIgnore", "\tprivate String cache;",
                "        @JsonProperty(\"n\")", "        private String name;", "}"));
        PofAnnotationGenerator.main(new String[] { dir.toString() });
        // Each field gets @PortableProperty numbered 0, 1, 2 in file order. The annotation is
        // placed above the field's existing annotation with the same indentation, tabs included,
        // and the copy is written to the pof subfolder.
        assertEquals(List.of("public class Entity {",
                "    @PortableProperty(0)", "    @Column(name=\"ID\", nullable=false)", "    private Long id;",
                "\t@PortableProperty(1)", "\t@JsonIgnore", "\tprivate String cache;",
                "        @PortableProperty(2)", "        @JsonProperty(\"n\")", "        private String name;", "}"),
                Files.readAllLines(dir.resolve("pof").resolve("Entity.java")));
    }

    @Test
    void ipMonitorPingsTheAddressesOfTheSetting() throws Exception {
        // With no arguments only the usage line is printed.
        assertEquals("IPMonitor [timeout] [loop] [env (PRD|DR)] [pause]\n", Console.run(() -> IPMonitor.main(new String[0])));
        // The addresses come from the ipmonitor.addresses property, which is cleared in finally so
        // later tests do not see it.
        System.setProperty("ipmonitor.addresses", "127.0.0.1,127.0.0.2");
        try {
            String out = Console.run(() -> IPMonitor.main(new String[] { "2000", "2", "DR" }));
            // The arguments are timeout, loop count and env; a loop count of 2 checks both
            // addresses twice, in order.
            assertEquals("Checking 127.0.0.1...OK\nChecking 127.0.0.2...OK\n".repeat(2), out);
        } finally {
            System.clearProperty("ipmonitor.addresses");
        }
    }
}
