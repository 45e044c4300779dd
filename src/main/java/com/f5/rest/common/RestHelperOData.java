/*
 * Builds OData filter text by plain string concatenation and parses one narrow form of $filter
 * query back into its parts. The builders insert their arguments verbatim and wrap only some of
 * them in quotes or parentheses. extractSimpleFilterExpression uses a precompiled pattern and
 * operatorFromString to turn a single quoted comparison into a SimpleFilterExpresssion, and
 * returns null for anything else.
 */
package com.f5.rest.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// OData filter-query syntax helpers.


public class RestHelperOData {


    /**
     * Build an OData filter DATETIMEOFFSET value expression.
     */
    public static String buildDateTimeOffset(String dtOffset) {
        // An argument v yields datetimeoffset'v'; the text inside the quotes is not checked.
        StringBuilder value = new StringBuilder();
        value.append("datetimeoffset");
        value.append("'");
        value.append(dtOffset);
        value.append("'");
        return value.toString();

    }

    /**
     * Build an OData filter DATETIME value expression.
     */
    public static String buildDateTime(String dt) {
        StringBuilder value = new StringBuilder();
        value.append("datetime");
        value.append("'");
        value.append(dt);
        value.append("'");
        return value.toString();
    }

    /**
     * Build an OData filter TIME value expression using arguments indicating hours and minutes.
     */
    public static String buildTimePeriod(int hours, int minutes) {
        // buildTimePeriod(2, 30) yields time'PT2H30M'. The values are appended as given, so
        // negative or out-of-range numbers pass through.
        StringBuilder value = new StringBuilder();
        value.append("time");
        value.append("'");
        value.append("PT");
        value.append(hours);
        value.append("H");
        value.append(minutes);
        value.append("M");
        value.append("'");
        return value.toString();
    }

    /**
     * Build an OData filter TIME value expression using arguments indicating only hours.
     */
    public static String buildTimePeriod(int hours) {
        // buildTimePeriod(5) yields time'PT5H'.
        StringBuilder value = new StringBuilder();
        value.append("time");
        value.append("'");
        value.append("PT");
        value.append(hours);
        value.append("H");
        value.append("'");
        return value.toString();
    }

    /**
     * startswith(p0,p1) where p0 is the property and p1 is the object
     */
    public static String buildFilterStartswithExpression(String subj, String obj) {
        // ("name", "ab") yields startswith(name, 'ab'); only the object is quoted.
        StringBuilder sw = new StringBuilder();
        sw.append("startswith");
        sw.append("(");
        sw.append(subj);
        sw.append(", '");
        sw.append(obj);
        sw.append("')");
        return sw.toString();
    }

    /**
     * endswith(p0,p1) where p0 is the property and p1 is the object
     */
    public static String buildFilterEndswithExpression(String subj, String obj) {
        StringBuilder sw = new StringBuilder();
        sw.append("endswith");
        sw.append("(");
        sw.append(subj);
        sw.append(", '");
        sw.append(obj);
        sw.append("')");
        return sw.toString();
    }

    public static String buildFilterContainsExpression(String subj, String obj) {
        // Joins the two tests with or, so ("name", "ab") gives (startswith(name, 'ab')) or
        // (endswith(name, 'ab')).
        String sw = buildFilterStartswithExpression(subj, obj);
        String ew = buildFilterEndswithExpression(subj, obj);
        return combineFilterExpressions("or", sw, ew);
    }

    public static String combineFilterExpressions(String operator, String element1, String... elements) {
        // Wraps every element in parentheses and puts the operator between them, so ("and", "a",
        // "b", "c") gives (a) and (b) and (c). With no further elements the result is just (a).
        StringBuilder filterExpression = new StringBuilder();
        filterExpression.append("(");
        filterExpression.append(element1);
        for (String element : elements) {
            filterExpression.append(") " + operator + " (");
            filterExpression.append(element);
        }
        filterExpression.append(")");
        return filterExpression.toString();
    }

    public static String buildFilterExpression(String subj, String odataSyntaxElement, long obj) {
        // Numbers are not quoted, and the long form adds an L suffix, so ("size", "gt", 5L) gives
        // size gt 5L while the int form gives size gt 5.
        return buildFilterExpression(subj, odataSyntaxElement, Long.toString(obj), false) + "L";
    }

    public static String buildFilterExpression(String subj, String odataSyntaxElement, int obj) {
        return buildFilterExpression(subj, odataSyntaxElement, Integer.toString(obj), false);
    }

    public static String buildFilterExpression(String subj, String odataSyntaxElement, String obj) {
        // String objects are quoted, so ("name", "eq", "x") gives name eq 'x'.
        return buildFilterExpression(subj, odataSyntaxElement, obj, true);
    }

    public static String buildFilterExpression(String subj, String odataSyntaxElement, String obj, boolean quotedObject) {
        StringBuilder filterExpression = new StringBuilder();
        if (quotedObject) {
            filterExpression.append(subj);
            filterExpression.append(" ");
            filterExpression.append(odataSyntaxElement);
            filterExpression.append(" '");
            filterExpression.append(obj);
            filterExpression.append("'");
            return filterExpression.toString();
        } else {
            filterExpression.append(subj);
            filterExpression.append(" ");
            filterExpression.append(odataSyntaxElement);
            filterExpression.append(" ");
            filterExpression.append(obj);
            return filterExpression.toString();
        }
    }
    
    /**
     * Parsed pieces of one simple comparison; op holds the enum form of operator.
     */
    public static class SimpleFilterExpresssion {
        public RestHelper.ODATA_OPERATOR op;
        public String operator;
        public String property;
        public String value;
        
    }
    
    private static Pattern simpleFilterExpressionPattern;
    private static int simpleFilterExpressionPatternGroupCount;
    static {
        // Group 1 is the property (word characters) and group 2 is a two-letter operator. Groups 3
        // and 5 are the quotes, each either ' or its URL-encoded form %27, and they need not
        // match. Group 4 is the greedy value. Each separator is one plus, vertical bar or
        // whitespace character.
        simpleFilterExpressionPattern = Pattern.compile("^\\$filter=([\\w]+)[\\+|\\s]([a-zA-Z][a-zA-Z])[\\+|\\s]('|%27)(.+)('|%27)$");
        simpleFilterExpressionPatternGroupCount = 5;
    }
    
    public static RestHelper.ODATA_OPERATOR operatorFromString(String operator) {
        
        // Maps the eight operator names to the enum. Any other text, including null, gives null,
        // since equals is called on the literal.
        if ("eq".equals(operator)) {
            return RestHelper.ODATA_OPERATOR.eq;
        } else if ("ne".equals(operator)) {
            return RestHelper.ODATA_OPERATOR.ne;
        } else if ("ge".equals(operator)) {
            return RestHelper.ODATA_OPERATOR.ge;
        } else if ("gt".equals(operator)) {
            return RestHelper.ODATA_OPERATOR.gt;
        } else if ("le".equals(operator)) {
            return RestHelper.ODATA_OPERATOR.le;
        } else if ("lt".equals(operator)) {
            return RestHelper.ODATA_OPERATOR.lt;
        } else if ("and".equals(operator)) {
            return RestHelper.ODATA_OPERATOR.and;
        } else if ("or".equals(operator)) {
            return RestHelper.ODATA_OPERATOR.or;
        } else {
            return null;
        }
    }
    
    public static SimpleFilterExpresssion extractSimpleFilterExpression(String queryParams) {
        Matcher matcher = simpleFilterExpressionPattern.matcher(queryParams);
        // The pattern is anchored at both ends, so the whole query string must be this one
        // expression.
        if (matcher.matches() && matcher.groupCount() == simpleFilterExpressionPatternGroupCount) {
            SimpleFilterExpresssion expr = new SimpleFilterExpresssion();
            expr.property = matcher.group(1);
            expr.operator = matcher.group(2);
            // Only the six comparison operators are accepted. A two-letter logical operator such
            // as or matches the pattern but is rejected here with null.
            if ("eq".equals(expr.operator) 
                || "ne".equals(expr.operator) 
                || "ge".equals(expr.operator)
                || "gt".equals(expr.operator)
                || "le".equals(expr.operator)
                || "lt".equals(expr.operator)) {
                expr.op = operatorFromString(expr.operator);
            }
            else {
                return null;
            }
            // The value excludes the surrounding quotes: $filter=name+eq+'abc' gives property
            // name, operator eq and value abc.
            expr.value = matcher.group(4);
            return expr;
        }
        else {
            return null;
        }
    }
    
}
