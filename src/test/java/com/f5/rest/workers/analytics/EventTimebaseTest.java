/*
 * Runs EventTimebase.main with System.out captured and the Joda default zone set to UTC, then
 * checks the six printed bin lines, first and last. Both the stream and the zone are restored in
 * finally, so other code in the same JVM keeps them even if main throws. UTC makes the printed
 * bounds end in Z on any machine.
 */
package com.f5.rest.workers.analytics;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.joda.time.DateTimeZone;
import org.junit.Test;

public class EventTimebaseTest {

    /** 60 s in 6 bins ending 2013-10-09T12:54:06-0700: the bins cover 19:53:10Z to 19:54:09.999Z. */
    @Test
    public void mainPrintsTheBinsOfTheWindow() throws Exception {
        PrintStream stdout = System.out;
        DateTimeZone zone = DateTimeZone.getDefault();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            DateTimeZone.setDefault(DateTimeZone.UTC);
            System.setOut(new PrintStream(out, true));
            EventTimebase.main(new String[0]);
        } finally {
            System.setOut(stdout);
            DateTimeZone.setDefault(zone);
        }
        // split drops the trailing empty string, so six printed lines give six elements.
        String[] lines = out.toString().split("\n");
        assertEquals(6, lines.length);
        assertEquals("bin 0 start: 2013-10-09T19:53:10.000Z end: 2013-10-09T19:53:19.999Z", lines[0]);
        assertEquals("bin 5 start: 2013-10-09T19:54:00.000Z end: 2013-10-09T19:54:09.999Z", lines[5]);
    }
}
