/*
 * Runs JsonFormatter.main on a given stdin and captures its stdout. This checks both modes:
 * formatting each line alone, and parsing the whole input as one stream.
 */
package com.f5.rest.common;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class JsonFormatterTest {

    /**
     * Swaps the process-wide System.in and System.out for the run and restores them in finally,
     * even if main throws.
     */
    private static String run(String input, String... args) throws Throwable {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(buffer, true, "UTF-8"));
            JsonFormatter.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // CRLF is turned into LF so the expected text does not depend on the platform line
        // separator.
        return buffer.toString("UTF-8").replace("\r\n", "\n");
    }

    @Test
    public void formatsEachLineThenTheWholeInput() throws Throwable {
        // line by line: a line that is not JSON is echoed as it is
        assertEquals("{\n  \"a\": 1\n}\n{\"b\":\n", run("{\"a\":1}\n{\"b\":\n"));

        // the whole input as one stream: a value may span lines, an error drops everything
        assertEquals("[\n  1,\n  2\n]\n{\n  \"b\": true\n}\n",
                run("[1,\n2]\n{\"b\":true}\n", "--parseWholeInput=true"));
        // One bad value drops the valid [1, 2] that came before it. Only the error and an empty
        // line are printed.
        assertEquals("Error: invalid JSON, cannot parse\n\n", run("[1, 2]\n{\"b\":", "--parseWholeInput=true"));
    }
}
