/*
 * Per-connection parsing state for syslog TCP input: a 64 KiB byte buffer that socket reads fill,
 * and a StringBuilder for text not yet split into complete lines. A static helper maps a syslog
 * priority string to a severity name.
 */
package com.f5.rest.workers.analytics;

import java.nio.ByteBuffer;

public class EventAggregatorParsingContext {

    public static final String DELIMITER = "\n";
    public StringBuilder content = new StringBuilder();
    public ByteBuffer buffer = ByteBuffer.allocate(65536);

    public static String getRfc5424Severity(String pri) {
        String rc = "unknown";
        try {
            // Quick & dirty "pri decoder", only saving the rfc5424 severity bits
            int priVal = Integer.parseInt(pri) & 7;
            switch (priVal) {
            case 0:
                rc = "emergency";
                break;
            case 1:
                rc = "alert";
                break;
            case 2:
                rc = "critical";
                break;
            case 3:
                rc = "error";
                break;
            case 4:
                rc = "warning";
                break;
            case 5:
                rc = "notice";
                break;
            case 6:
                rc = "info";
                break;
            case 7:
                rc = "debug";
                break;
            }
        } catch (NumberFormatException ex) {
        }

        return rc;
    }

}
