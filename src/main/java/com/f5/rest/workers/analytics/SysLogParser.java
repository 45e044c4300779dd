/*
 * Turns raw syslog bytes into JSON event strings. getCompletedLinesAndClearBuffer decodes the
 * context's byte buffer as UTF-8 and appends it to the pending text. It returns everything up to
 * the last newline outside quotes and keeps the rest for the next call. parseLogEnteries then
 * splits that text at unquoted newlines, keeps what follows the configured start prefix, and
 * parses each line either as an RFC 5424 header plus bracketed name="value" data or as
 * comma-separated name=value pairs. Names configured as multi-value fields become JSON arrays, and
 * each kept entry's JSON string goes into the returned container.
 */
package com.f5.rest.workers.analytics;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Syslog parser. Entries are parsed either as RFC 5424 lines or as proprietary
 * name=value lines, depending on the syslog configuration.
 */
public final class SysLogParser implements LogParser {
    /**
     * States shared by both character parsers: the RFC 5424 parser uses INIT, ELEMENT_ID, NAME and
     * VALUE, while the name=value parser uses NAME, VALUE and COMMA.
     */
    private enum ParserState {INIT, ELEMENT_ID, NAME, VALUE, COMMA }
    /**
     * Accepts ISO 8601 timestamps and keeps the offset written in the text rather than converting
     * to the default zone, so toString reproduces that offset.
     */
    private final DateTimeFormatter rfc5424logFormat = ISODateTimeFormat.dateTimeParser().withOffsetParsed();
    /**
     * Read once at construction, so a later change of the tracing level does not affect an
     * existing parser.
     */
    private final boolean isTimingEnabled = RestHelper.getOperationTracingLevel().equals(Level.INFO);
    private final EventAggregationState params;
    /**
     * Stays null when no multi-value names are configured, which isArrayField treats as having no
     * array fields.
     */
    private HashSet<String> arrayFieldNames;
    private final RestLogger logger;

    public SysLogParser(EventAggregationState params, RestLogger logger) {
        this.params = params;
        // Copied into a set so each parsed name is looked up in constant time.
        if (params.sysLogConfig.multiValueFieldNames != null) {
            arrayFieldNames = new HashSet<String>();
            arrayFieldNames.addAll(params.sysLogConfig.multiValueFieldNames);
        }
        this.logger = logger;
    }

    /*
     * 1. Split the completed log lines into individual entry tokens
     * 2. Parse the entry tokens
     *
     * (non-Javadoc)
     * @see com.f5.rest.workers.analytics.LogParser#parseLogEnteries(java.lang.String)
     */
    @Override
    public EventItemContainer parseLogEnteries(String content) {
        long startTime = System.nanoTime();
        // Counts only entries that were parsed, so skipped entries do not lower the logged
        // average.
        long count = 0;

        List<String> tokensList = splitEventBufferIntoTokens(content);

        EventItemContainer container = new EventItemContainer();
        for (String entry : tokensList) {
            int startIndex = 0;

            String syslogEntry = null;
            if (params.sysLogConfig.startPrefix != null) {
                // The entry keeps only the text after the prefix; with prefix "ASM:" the entry
                // "<134>1 h ASM:a=b" becomes "a=b".
                startIndex = entry.indexOf(params.sysLogConfig.startPrefix);
                if (startIndex != -1) {
                    syslogEntry = entry.substring(startIndex + params.sysLogConfig.startPrefix.length());
                }
            } else {
                syslogEntry = entry;
            }

            // startIndex stays 0 when no prefix is configured, so only entries that lack a
            // configured prefix are skipped and add nothing to the container.
            if (startIndex == -1) {
                continue;
            }

            JsonObject object = new JsonObject();
            if (params.sysLogConfig.isRfc5424) {
                parseAndBufferRfc5424LogEntry(syslogEntry, object, params);
            } else {
                parseAndBufferProprietaryKeyValueLogEntry(syslogEntry, object);
            }
            // An entry that yields no fields is still added, as the string "{}".
            container.items.add(object.toString());
            count++;
        }

        long endTime = System.nanoTime();
        if (isTimingEnabled && count > 0) {
            // Average nanoseconds per entry; the log divides by 1000 for microseconds, so 3
            // entries in 900000 ns log 300.
            long delta = (endTime - startTime) / count;
            logger.finest("Parsing latency per entry:" + delta / 1000);
        }
        return container;
    }

    /**
     * &lt;PRI&gt;VERSION TIMESTAMP HOSTNAME APP-NAME PROCID MSGID [STRUCTURED-DATA] MSG
     */
    private void parseAndBufferRfc5424LogEntry(final String syslogEntry,
            final JsonObject jsonObject, final EventAggregationState params) {
        boolean validParse = false;
        // ']' closing the last of the adjacent structured data elements; -1 when
        // absent.
        int elementStart = syslogEntry.indexOf('[');
        int elementEnd = syslogEntry.indexOf(']');
        // Advances over adjacent elements: in "[a x="1"][b y="2"] msg" the first ']' is followed
        // by '[', so elementEnd moves to the second ']'.
        while (elementEnd > -1 && elementEnd + 1 < syslogEntry.length() && syslogEntry.charAt(elementEnd + 1) == '[') {
            elementEnd = syslogEntry.indexOf(']', elementEnd + 1);
        }
        String elements = null;
        // An entry without '[' produces no fields at all.
        if (elementStart > -1) {
            // Holds everything from the first '[' to the end, message included; the name/value
            // parser skips text outside brackets, so the message is ignored unless it contains
            // '['.
            elements = syslogEntry.substring(elementStart);
            String header = syslogEntry.substring(0, elementStart);

            // The priority digits sit between '<' and '>': "<134>1 ts host app" gives priBuf "134"
            // and leaves header "1 ts host app".
            if (header.length() > 0 && header.charAt(0) == '<') {
                int idx = 1;
                StringBuffer priBuf = new StringBuffer();
                while (idx < header.length() && header.charAt(idx) != '>') {
                    priBuf.append(header.charAt(idx));
                    idx++;
                }

                jsonObject.addProperty("rfc5424Severity",
                        EventAggregatorParsingContext.getRfc5424Severity(priBuf.toString()));
                // +1 to skip the closing '>'
                header = header.substring(Math.min(idx + 1, header.length()));
            }

            // After the priority is stripped, the fields are VERSION, TIMESTAMP, HOSTNAME,
            // APP-NAME, PROCID and MSGID, so PROCID at index 4 is not stored. Consecutive spaces
            // create empty fields that shift these indexes.
            String[] headerFields = header.split(" ");
            // Version, timestamp and host are required. Without them validParse stays false and
            // the structured data are not parsed, although the message may still be added.
            if (headerFields.length > 2) {

                // An unparseable timestamp only omits dateTime; the remaining header fields are
                // still added.
                String dt = logTimeToLuceneTime(headerFields[1]);
                if (dt != null) {
                    jsonObject.addProperty("dateTime", dt);
                }
                jsonObject.addProperty("rfc5424HostName", headerFields[2]);
                if (headerFields.length > 3) {
                    jsonObject.addProperty("rfc5424AppName", headerFields[3]);
                }
                if (headerFields.length > 5) {
                    jsonObject.addProperty("rfc5424MsgId", headerFields[5]);
                }

                validParse = true;
            }

            // output rfc5424Msg field
            int msgStart = elementEnd + 2;
            // The offset skips the closing ']' and the space after it. Message text is taken only
            // when at least two characters remain from msgStart.
            if (msgStart < (syslogEntry.length() - 1)) {
                String msg = syslogEntry.substring(msgStart);
                jsonObject.addProperty("rfc5424Msg", msg);

                // optional regex extractors may be configured for the msg part
                if (this.params.sysLogConfig.rfc5424MsgParserConfig != null
                        && this.params.sysLogConfig.rfc5424MsgParserConfig.size() > 0) {
                    // The regex extractors run on the message before the structured data are
                    // parsed, so a structured name equal to an extractor key overwrites that
                    // extracted value.
                    parseRfc5424MsgElement(jsonObject, msg, this.params.sysLogConfig.rfc5424MsgParserConfig.entrySet());
                }
            }

            // key values pairs are defined under [].
            if (validParse) {
                parseRfc5424NameValueElements(jsonObject, elements, this.params.sysLogConfig.multiValueFieldNames);
            }
        }

        if (!validParse) {
            return;
        }
    }

    private String logTimeToLuceneTime(String ts) {
        try {
            // Returns null for any parse failure; toString gives ISO 8601 text with the parsed
            // offset.
            return rfc5424logFormat.parseDateTime(ts).toString();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Applies each configured regex to the msg part and adds the first match under the
     * entry's key.
     */
    protected void parseRfc5424MsgElement(final JsonObject jsonObject, String s,
            Set<Map.Entry<String, String>> enteries) {
        for (Map.Entry<String, String> entry : enteries) {
            // Patterns are compiled again for every entry; an invalid regex throws
            // PatternSyntaxException out of the parse. m.group() is the whole first match, not a
            // capture group.
            Pattern p = Pattern.compile(entry.getValue());
            Matcher m = p.matcher(s);
            if (m.find()) {
                jsonObject.addProperty(entry.getKey(), m.group());
            }
        }
    }

    /**
     * Parses the quoted name="value" pairs of the structured data elements.
     */
    protected void parseRfc5424NameValueElements(final JsonObject jsonObject, String s,
            List<String> mvFields) {
        // Trace of "[id a="1" b="x,y"]": INIT sees '[' and switches to ELEMENT_ID, which collects
        // "id" until whitespace and then switches to NAME. "a" ends at '=', VALUE adds "1" between
        // the quotes and returns to NAME, and "b" is handled the same way. The final ']' returns
        // to INIT.
        ParserState state = ParserState.INIT;

        int curPos = 0;
        StringBuffer buf = new StringBuffer();
        String name = "";
        boolean quoting = false; // flag used to indicate presence of string value in
                                 // LTM messages
        boolean inString = false;

        while (curPos < s.length()) {
            char ch = s.charAt(curPos);
            switch (state) {
            case INIT:
                if (ch == '[') {
                    state = ParserState.ELEMENT_ID;
                }

                curPos++;
                break;

            case ELEMENT_ID:
                if (Character.isWhitespace(ch)) {
                    // Whitespace before any element id character is skipped without changing
                    // state.
                    if (inString) {
                        // element Id found, now look for name=value pairs
                        buf = new StringBuffer();
                        state = ParserState.NAME;
                    }
                } else {
                    inString = true;
                    buf.append(ch);
                }
                curPos++;
                break;

            case NAME:
                if (Character.isWhitespace(ch)) {
                    curPos++;
                    break;
                }

                if (ch == ']') {
                    state = ParserState.INIT;
                } else if (ch == '=') {
                    // Whitespace was skipped while the name was collected, so "a = " still yields
                    // the name "a".
                    name = buf.toString();
                    buf = new StringBuffer();
                    state = ParserState.VALUE;
                } else {
                    buf.append(ch);
                }

                curPos++;
                break;

            case VALUE:
                // The opening quote is not stored; every character up to the next quote, including
                // ',' and ']', becomes part of the value.
                if (ch == '\"' && !quoting) {
                    quoting = true;
                    // intentional skipping of double quote
                } else if (ch == '\"' && quoting) {
                    quoting = false;

                    // A repeated name replaces the earlier property in the JsonObject.
                    if (isArrayField(name)) {
                        addMultiValues(name, buf.toString(), jsonObject);
                    } else {
                        jsonObject.addProperty(name, buf.toString());
                    }
                    buf = new StringBuffer();
                    state = ParserState.NAME;
                } else {
                    buf.append(ch);
                }

                curPos++;
                break;

            default:
                break;
            }
        }
    }

    /**
     * Parses a sysLog line that does not match RFC 5424
     *
     */
    private void parseAndBufferProprietaryKeyValueLogEntry(final String s,
            final JsonObject jsonObject) {
        // Trace of a="x,y",b="2": NAME collects "a" up to '='. In VALUE the first quote only
        // toggles quoting, so the comma inside the quotes is stored. The unquoted ',' sets
        // writeValue without advancing, the same iteration writes "x,y" and switches to COMMA, and
        // COMMA consumes the ',' and returns to NAME.
        ParserState state = ParserState.NAME;

        int curPos = 0;
        StringBuffer buf = new StringBuffer();
        String name = "";
        // flag used to indicate presence of string value in LTM messages
        boolean quoting = false;
        boolean writeValue = false;

        while (curPos < s.length()) {
            char ch = s.charAt(curPos);
            switch (state) {
            case NAME:
                if (Character.isWhitespace(ch)) {
                    curPos++;
                    break;
                }

                if (ch == '=') {
                    name = buf.toString();
                    buf = new StringBuffer();
                    state = ParserState.VALUE;
                } else {
                    buf.append(ch);
                }

                curPos++;
                break;

            case VALUE:
                // On the last character of the line the value is written without appending that
                // character, which drops a closing quote at line end.
                if (curPos != (s.length() - 1) && !writeValue) {
                    if (ch == '\"') {
                        quoting = !quoting;
                        // A closing quote is kept only when the value already has text; the next
                        // unquoted comma cuts it off again through lastIndexOf.
                        if (buf.length() > 0) {
                            // ins/ns edge case: find first open quote, read until next
                            // open quote.
                            buf.append(ch);
                        }
                        curPos++;
                        break;
                    }

                    // deal with , inside of quotes
                    if (ch == ',' && !quoting) {
                        writeValue = true;

                        // ins/ns edge case: value string may not be terminated with quote
                        int end = -1;
                        // Cuts at the last quote and drops it along with anything after it, so
                        // x"junk becomes x.
                        if ((end = buf.lastIndexOf("\"")) != -1) {
                            buf = new StringBuffer(buf.substring(0, end));
                        }
                    } else {
                        buf.append(ch);
                        curPos++;
                        break;
                    }
                }

                if (isArrayField(name)) {
                    addMultiValues(name, buf.toString(), jsonObject);
                } else {
                    jsonObject.addProperty(name, buf.toString());
                }
                buf = new StringBuffer();
                writeValue = false;
                // The current character has not been consumed; COMMA reads it next, so an unquoted
                // ',' separates this pair from the next.
                state = ParserState.COMMA;
                break;

            case COMMA:
                if (ch == ',') {
                    state = ParserState.NAME;
                }
                curPos++;
                break;

            default:
                break;
            }
        }
    }

    /**
     * Break content into tokens at newlines outside quotes, for further individual Json
     * conversion
     */
    private List<String> splitEventBufferIntoTokens(String validContent) {
        // Quote state carries across the whole content, so an odd number of quotes keeps the rest
        // in one token. Two adjacent unquoted newlines yield an empty token, which without a start
        // prefix becomes "{}".
        List<String> tokensList = new ArrayList<String>();
        boolean quoted = false;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < validContent.length(); i++) {
            char c = validContent.charAt(i);
            switch (c) {
            case '\"':
                quoted = !quoted;
                sb.append(c);
                continue;

            case '\n':
                if (!quoted) {
                    tokensList.add(sb.toString());
                    sb = new StringBuilder();
                } else {
                    sb.append(c);
                }
                continue;

            default:
                sb.append(c);
            }
        }

        // A trailing newline leaves sb empty here, so no empty final token is added.
        if (sb.length() > 0) {
            tokensList.add(sb.toString());
        }

        return tokensList;
    }

    /**
     * Add an array of values to a named field, the value array must be separated by a comma.
     */
    private static void addMultiValues(String name, String mvs, JsonObject json) {
        // split drops trailing empty strings and the loop skips inner ones, so "a,,b," gives
        // ["a","b"]. Values are not trimmed: "a, b" keeps " b".
        String[] values = mvs.split(",");

        JsonArray jsonArray = new JsonArray();
        for (String s : values) {
            if (s.length() > 0) {
                JsonPrimitive primitive = new JsonPrimitive(s);
                jsonArray.add(primitive);
            }
        }
        json.add(name, jsonArray);
    }

    public boolean isArrayField(String name) {
        if (arrayFieldNames == null) {
            return false;
        }

        return arrayFieldNames.contains(name);
    }

    @Override
    public String getCompletedLinesAndClearBuffer(EventAggregatorParsingContext msg,
            boolean fixTruncatedRecord) {
        // msg.content carries unfinished text between calls, and msg.buffer holds the newly read
        // bytes.
        StringBuilder sb = msg.content;
        int endIndex = -1;
        String decodedBody = null;
        String validContent = null;

        if (msg.buffer.limit() > 0) {
            msg.buffer.flip();
            // After flip the limit is the number of bytes written, so equality with capacity means
            // the read filled the buffer.
            boolean bufferFilled = msg.buffer.limit() == msg.buffer.capacity();

            try {
                decodedBody = StandardCharsets.UTF_8.newDecoder().decode(msg.buffer).toString();
            } catch (MalformedInputException mie) {
                // malformed UTF-8: fall back to one char per byte
                StringBuilder sBuilder = new StringBuilder();
                msg.buffer.rewind();
                while (msg.buffer.hasRemaining()) {
                    sBuilder.append((char) msg.buffer.get());
                }
                decodedBody = sBuilder.toString();
                msg.buffer.clear();
            } catch (CharacterCodingException cce) {
                // other decoding errors are only logged
                logger.warning(RestHelper.throwableStackToString(cce));
            }

            sb.append(decodedBody);
            // find the last newline outside quotes
            boolean quoted = false;
            // Scans all pending text from its start so that quote state stays correct; endIndex
            // ends as the last unquoted newline.
            for (int i = 0; i < sb.length(); i++) {
                char c = sb.charAt(i);
                switch(c) {
                case '\n':
                    if (!quoted) {
                        endIndex = i;
                    }
                    break;

                case '\"':
                    quoted = !quoted;
                    break;
                }
            }

            if (endIndex == -1) {
                // check for edge case of log line truncation
                msg.buffer.clear();
                // Forces a flush when no complete line exists but the buffer was full, so a line
                // longer than the buffer cannot wait forever.
                fixTruncatedRecord = fixTruncatedRecord || bufferFilled;
                if (!fixTruncatedRecord) {
                    // not truncated, just wait for remaining bytes for this log line
                    return null;
                }
            }
            else {
                // With pending text a=1\nb="2, endIndex is 3, so "a=1" is returned and b="2 stays
                // for the next call.
                validContent = sb.substring(0, endIndex);
                sb.delete(0, endIndex + 1);
                msg.buffer.clear();
            }
        }

        if (fixTruncatedRecord) {
            // Closes the quote and the line so that all pending text is emitted: b="2 becomes
            // b="2" plus a newline, joined after any complete lines with a newline.
            String tail = sb.append("\"").append("\n").toString();
            validContent = validContent == null ? tail : validContent + "\n" + tail;
            sb.delete(0, sb.length());
        }
        return validContent;
    }
}
