/*
 * Swaps System.in and System.out for in-memory UTF-8 streams around one call, then puts the real
 * streams back, echoes the captured text and returns it.
 */
package com.prilano.rci.dg.test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs a program's main in this JVM with the given standard input and returns what it printed.
 */
public final class Console {
    public interface Main {
        void run() throws Exception;
    }

    private Console() {
    }

    public static String run(String stdin, Main main) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
        // Only standard output is redirected; anything written to System.err is not captured.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            main.run();
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String text = captured.toString(StandardCharsets.UTF_8);
        // The captured text is echoed to the real standard output so it still shows in the test
        // log.
        out.print(text);
        return text;
    }

    public static String run(Main main) throws Exception {
        return run("", main);
    }
}
