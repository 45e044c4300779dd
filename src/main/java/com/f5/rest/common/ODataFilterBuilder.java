/*
 * Builds an OData filter string by appending tokens to one StringBuilder; each call adds a token
 * and returns the same builder for chaining. build returns the text so far and may be called at
 * any point. Values passed to eq are quoted and escaped, while field names and raw text are added
 * unchanged.
 */
package com.f5.rest.common;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fluent builder of OData $filter expressions in the syntax {@link RestHelperOData} writes, e.g.
 * {@code create().fieldEq("name", "v").and().kindEq(k).build()} gives {@code name eq 'v' and kind eq 'k'}.
 */
public class ODataFilterBuilder {

    /**
     * The zone is UTC so that the literal Z suffix matches the printed time. This printer is
     * shared by all builders and keeps one formatter per thread.
     */
    private static final FastDatePrinter DATE_TIME_OFFSET_PRINTER = new FastDatePrinter(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"), Locale.US);

    private final StringBuilder filter = new StringBuilder();

    private ODataFilterBuilder() {
    }

    public static ODataFilterBuilder create() {
        return new ODataFilterBuilder();
    }

    /**
     * Appends a field name, or any ready-made filter text, as is.
     */
    public ODataFilterBuilder field(String field) {
        // No quoting or escaping is applied to this text.
        return append(field);
    }

    public ODataFilterBuilder fieldEq(String field, String value) {
        return field(field).eq(value);
    }

    public ODataFilterBuilder kindEq(String kind) {
        return fieldEq("kind", kind);
    }

    /**
     * Appends {@code eq 'value'}; a single quote inside the value is doubled, as OData escapes it.
     */
    public ODataFilterBuilder eq(String value) {
        // The value must not be null. For example, O'Brien becomes 'O''Brien'.
        return append("eq").append("'" + value.replace("'", "''") + "'");
    }

    public ODataFilterBuilder le() {
        return append("le");
    }

    public ODataFilterBuilder ge() {
        return append("ge");
    }

    public ODataFilterBuilder and() {
        return append("and");
    }

    public ODataFilterBuilder or() {
        return append("or");
    }

    public ODataFilterBuilder lparen() {
        return append("(");
    }

    public ODataFilterBuilder rparen() {
        // Appended with no space, so the parenthesis follows the last token directly, e.g. (a eq
        // 'x').
        this.filter.append(')');
        return this;
    }

    /**
     * Appends a datetimeoffset literal of the UTC time, with milliseconds.
     */
    public ODataFilterBuilder dateTimeOffsetWithMillis(long millis) {
        return append(RestHelperOData.buildDateTimeOffset(DATE_TIME_OFFSET_PRINTER.format(new Date(millis))));
    }

    public String build() {
        return this.filter.toString();
    }

    // tokens are separated by one space, except right after an opening parenthesis
    private ODataFilterBuilder append(String token) {
        int length = this.filter.length();
        // For example, lparen followed by fieldEq("a", "x") gives (a eq 'x' with no space after
        // the parenthesis.
        if (length > 0 && this.filter.charAt(length - 1) != '(') {
            this.filter.append(' ');
        }
        this.filter.append(token);
        return this;
    }
}
