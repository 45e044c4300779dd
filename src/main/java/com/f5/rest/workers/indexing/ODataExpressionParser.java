/*
 * Turns an OData $filter string into a Lucene Query in three stages. parse checks that quotes and
 * parentheses balance and hands the text to odata4j. toQuery walks the expression tree
 * recursively, and toComparisonQuery and toMethodQuery build the leaf queries. A leaf is chosen by
 * literal type: numbers, instants and date-shaped strings become numeric ranges on the
 * LuceneIndex.numericField name, while other strings and booleans become term, wildcard or
 * term-range queries. Every negation goes through not, and the optional scope is ANDed onto the
 * finished query.
 */
package com.f5.rest.workers.indexing;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.joda.time.DateTimeZone;
import org.joda.time.ReadableInstant;
import org.odata4j.expression.AndExpression;
import org.odata4j.expression.BinaryCommonExpression;
import org.odata4j.expression.BoolCommonExpression;
import org.odata4j.expression.BoolMethodExpression;
import org.odata4j.expression.BoolParenExpression;
import org.odata4j.expression.CommonExpression;
import org.odata4j.expression.EndsWithMethodCallExpression;
import org.odata4j.expression.EntitySimpleProperty;
import org.odata4j.expression.EqExpression;
import org.odata4j.expression.Expression;
import org.odata4j.expression.GeExpression;
import org.odata4j.expression.GtExpression;
import org.odata4j.expression.LeExpression;
import org.odata4j.expression.LiteralExpression;
import org.odata4j.expression.LtExpression;
import org.odata4j.expression.NeExpression;
import org.odata4j.expression.OrExpression;
import org.odata4j.expression.ParenExpression;
import org.odata4j.expression.StartsWithMethodCallExpression;
import org.odata4j.producer.resources.OptionsQueryParser;

/**
 * Translates an OData $filter into a Lucene query over the fields that LuceneIndex writes.
 * <p>
 * Supported: eq, ne, gt, ge, lt, le, and, or, parentheses, startswith(f, 'x'), endswith(f, 'x')
 * (alone or compared with true/false), a/b property paths, '*' wildcards in eq/ne strings, null,
 * booleans, numbers (5, 5L) and datetime/datetimeoffset literals. Numbers and instants (including
 * string literals in ISO date-time form) are compared numerically; other strings compare as
 * exact, case-sensitive terms. A string compared with a field the schema types as REFERENCE is
 * compared with the reference's link. Anything else is refused with IllegalArgumentException.
 */
public class ODataExpressionParser {

    /**
     * The six comparison operators; mirror swaps the ordering ones when property and literal trade
     * sides, and EQ and NE stay as they are.
     */
    private enum Op {
        EQ, NE, GT, GE, LT, LE
    }

    /**
     * Never null, because the constructor falls back to a new IndexSchema, so isType is called
     * without a check.
     */
    private final IndexSchema schema;
    private final Query scope;

    /**
     * @param schema types the filtered fields.
     * @param scope when not null, every translated query is restricted to the documents it matches.
     */
    public ODataExpressionParser(IndexSchema schema, Query scope) {
        this.schema = (schema == null) ? new IndexSchema() : schema;
        this.scope = scope;
    }

    /**
     * A null filter matches every document (within the scope).
     *
     * @throws IllegalArgumentException if the filter is malformed or uses an unsupported construct.
     */
    public Query toLuceneQuery(String filter) {
        Query query;
        if (filter == null) {
            query = new MatchAllDocsQuery();
        } else {
            query = toQuery(parse(filter));
        }
        if (this.scope == null) {
            return query;
        }
        // Both clauses are MUST, so the result is the intersection of the filter's matches and the
        // scope's matches.
        BooleanQuery scoped = new BooleanQuery();
        scoped.add(query, Occur.MUST);
        scoped.add(this.scope, Occur.MUST);
        return scoped;
    }

    private static BoolCommonExpression parse(String filter) {
        // Running the balance check before the odata4j call refuses unbalanced text with its own
        // message instead of letting the parser accept it.
        checkParentheses(filter);
        BoolCommonExpression expr;
        try {
            expr = OptionsQueryParser.parseFilter(filter);
        } catch (RuntimeException ex) {
            // Any runtime failure of the parser is rethrown as IllegalArgumentException with the
            // filter text and the cause kept, as toLuceneQuery promises.
            throw new IllegalArgumentException(String.format("invalid filter [%s]: %s", filter, ex), ex);
        }
        if (expr == null) {
            throw new IllegalArgumentException(String.format("invalid filter [%s]", filter));
        }
        return expr;
    }

    /**
     * The odata4j parser accepts unbalanced parentheses, so they are counted here, outside quoted
     * strings (where '' is an escaped quote and simply toggles twice).
     */
    private static void checkParentheses(String filter) {
        int depth = 0;
        boolean inString = false;
        for (int i = 0; i < filter.length(); i++) {
            char c = filter.charAt(i);
            if (c == '\'') {
                // Every quote toggles the state, so the escaped pair in 'it''s' toggles twice and
                // the closing quote ends the string.
                inString = !inString;
            } else if (!inString && c == '(') {
                depth++;
            } else if (!inString && c == ')') {
                depth--;
                // Stopping at the first negative depth keeps ")(" from counting back to zero:
                // depth reaches -1, the loop breaks and the check below throws.
                if (depth < 0) {
                    break;
                }
            }
        }
        // An odd number of quotes leaves inString true, so "name eq 'abc" is refused even without
        // parentheses.
        if (depth != 0 || inString) {
            throw new IllegalArgumentException(String.format("invalid filter [%s]: unbalanced parentheses or quotes", filter));
        }
    }

    private Query toQuery(CommonExpression expr) {
        if (expr instanceof BoolParenExpression) {
            return toQuery(((BoolParenExpression) expr).getExpression());
        }
        if (expr instanceof ParenExpression) {
            return toQuery(((ParenExpression) expr).getExpression());
        }
        if (expr instanceof AndExpression || expr instanceof OrExpression) {
            BinaryCommonExpression binary = (BinaryCommonExpression) expr;
            // A BooleanQuery with only SHOULD clauses matches documents that match at least one of
            // them, which gives OR; each and/or operator becomes its own nested BooleanQuery.
            Occur occur = (expr instanceof AndExpression) ? Occur.MUST : Occur.SHOULD;
            BooleanQuery query = new BooleanQuery();
            query.add(toQuery(binary.getLHS()), occur);
            query.add(toQuery(binary.getRHS()), occur);
            return query;
        }
        if (expr instanceof StartsWithMethodCallExpression || expr instanceof EndsWithMethodCallExpression) {
            return toMethodQuery((BoolMethodExpression) expr);
        }
        Op op = toOp(expr);
        if (op != null) {
            BinaryCommonExpression binary = (BinaryCommonExpression) expr;
            // Operands are unwrapped, so "(f) eq (5)" is still seen as a property and a literal.
            return toComparisonQuery(op, unwrap(binary.getLHS()), unwrap(binary.getRHS()));
        }
        // Anything else, such as not, arithmetic or other method calls, is refused here.
        throw new IllegalArgumentException("unsupported filter expression: " + describe(expr));
    }

    private static Op toOp(CommonExpression expr) {
        if (expr instanceof EqExpression) {
            return Op.EQ;
        } else if (expr instanceof NeExpression) {
            return Op.NE;
        } else if (expr instanceof GtExpression) {
            return Op.GT;
        } else if (expr instanceof GeExpression) {
            return Op.GE;
        } else if (expr instanceof LtExpression) {
            return Op.LT;
        } else if (expr instanceof LeExpression) {
            return Op.LE;
        }
        return null;
    }

    private static CommonExpression unwrap(CommonExpression expr) {
        // Loops because parentheses can nest, as in "((5))", and the two paren kinds may
        // alternate.
        while (expr instanceof ParenExpression || expr instanceof BoolParenExpression) {
            expr = (expr instanceof ParenExpression) ? ((ParenExpression) expr).getExpression()
                    : ((BoolParenExpression) expr).getExpression();
        }
        return expr;
    }

    /**
     * startswith(f, 'x') eq true, 'x' lt f and the like: the property may stand on either side.
     */
    private Query toComparisonQuery(Op op, CommonExpression lhs, CommonExpression rhs) {
        // A literal on the left and a method on the right trade places first, so "true eq
        // startswith(f,'x')" reaches the next branch.
        if (rhs instanceof BoolMethodExpression && lhs instanceof LiteralExpression) {
            return toComparisonQuery(op, rhs, lhs);
        }
        // Only eq and ne are taken; a method compared with gt and the like falls through to the
        // property check and is refused.
        if (lhs instanceof BoolMethodExpression && rhs instanceof LiteralExpression
                && (op == Op.EQ || op == Op.NE)) {
            Object value = Expression.literalValue((LiteralExpression) rhs);
            if (!(value instanceof Boolean)) {
                throw new IllegalArgumentException("a method call can only be compared with true or false");
            }
            Query query = toQuery(lhs);
            // isMatch is true when the comparison asks for the method to hold: "ne false" gives
            // false == false, so the plain query; "eq false" gives false == true, so its negation.
            boolean isMatch = ((Boolean) value).booleanValue() == (op == Op.EQ);
            return isMatch ? query : not(query);
        }
        if (lhs instanceof LiteralExpression && rhs instanceof EntitySimpleProperty) {
            // Trading sides flips the ordering operator: "5 lt f" becomes "f gt 5".
            return toComparisonQuery(mirror(op), rhs, lhs);
        }
        if (!(lhs instanceof EntitySimpleProperty) || !(rhs instanceof LiteralExpression)) {
            throw new IllegalArgumentException("a comparison needs a property and a literal: "
                    + describe(lhs) + ", " + describe(rhs));
        }
        String field = ((EntitySimpleProperty) lhs).getPropertyName();
        Object value = Expression.literalValue((LiteralExpression) rhs);

        if (value == null) {
            // Null is tested by presence, through a LuceneIndex.FIELDS_FIELD term equal to the
            // field name: "f eq null" matches documents without that term, and "f ne null" those
            // with it.
            Query exists = new TermQuery(new Term(LuceneIndex.FIELDS_FIELD, field));
            if (op == Op.EQ) {
                return not(exists);
            } else if (op == Op.NE) {
                return exists;
            }
            throw new IllegalArgumentException("null can only be compared with eq or ne");
        }

        // Numbers are tried before the string checks, so numeric and datetime literals always
        // compare numerically.
        Double number = toNumber(value);
        if (number != null) {
            return toNumericQuery(op, field, number.doubleValue());
        }
        if (value instanceof Boolean) {
            // Booleans match the terms "true" and "false", so an ordering comparison on them is a
            // string range.
            return toStringQuery(op, field, value.toString());
        }
        if (value instanceof String) {
            String string = (String) value;
            // Date-shaped strings are converted before the reference check, so such a string
            // compared with a reference field is a numeric query on the field itself.
            Long millis = parseInstantMillis(string);
            if (millis != null) {
                return toNumericQuery(op, field, millis.doubleValue());
            }
            if (this.schema.isType(field, IndexSchema.SchemaType.REFERENCE)) {
                // Only strings that are not dates are redirected; numbers, booleans and null keep
                // the plain field name.
                field = field + "/link";
            }
            return toStringQuery(op, field, string);
        }
        throw new IllegalArgumentException("unsupported literal type: " + value.getClass().getSimpleName());
    }

    private static Op mirror(Op op) {
        switch (op) {
        case GT:
            return Op.LT;
        case GE:
            return Op.LE;
        case LT:
            return Op.GT;
        case LE:
            return Op.GE;
        default:
            return op;
        }
    }

    /**
     * Numbers, and datetime / datetimeoffset literals as epoch milliseconds.
     */
    private static Double toNumber(Object value) {
        // BigDecimal and the boxed primitives all go through doubleValue, so every number,
        // integral or not, is compared as a double.
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte
                || value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof ReadableInstant) {
            return (double) ((ReadableInstant) value).getMillis();
        }
        if (value instanceof org.joda.time.LocalDateTime) {
            // An unzoned date-time is taken as UTC, the same rule parseInstantMillis applies to
            // strings without an offset.
            return (double) ((org.joda.time.LocalDateTime) value).toDateTime(DateTimeZone.UTC).getMillis();
        }
        return null;
    }

    private static Query toNumericQuery(Op op, String field, double value) {
        // Numeric comparisons run against the name LuceneIndex.numericField derives, not against
        // the field itself.
        String numericField = LuceneIndex.numericField(field);
        switch (op) {
        case EQ:
            return NumericRangeQuery.newDoubleRange(numericField, value, value, true, true);
        case NE:
            return not(NumericRangeQuery.newDoubleRange(numericField, value, value, true, true));
        case GT:
            // A null bound leaves that end open: GT excludes the value itself and has no upper
            // limit.
            return NumericRangeQuery.newDoubleRange(numericField, value, null, false, true);
        case GE:
            return NumericRangeQuery.newDoubleRange(numericField, value, null, true, true);
        case LT:
            return NumericRangeQuery.newDoubleRange(numericField, null, value, true, false);
        default:
            return NumericRangeQuery.newDoubleRange(numericField, null, value, true, true);
        }
    }

    private static Query toStringQuery(Op op, String field, String value) {
        // The value goes through LuceneIndex.truncateTerm first, so equality, wildcard and range
        // terms are all built from its result.
        value = LuceneIndex.truncateTerm(value);
        switch (op) {
        case EQ:
            return toTermOrWildcardQuery(field, value);
        case NE:
            return not(toTermOrWildcardQuery(field, value));
        case GT:
            // Term ranges follow Lucene's term order, not numeric order, so "10" sorts before "9".
            return TermRangeQuery.newStringRange(field, value, null, false, true);
        case GE:
            return TermRangeQuery.newStringRange(field, value, null, true, true);
        case LT:
            return TermRangeQuery.newStringRange(field, null, value, true, false);
        default:
            return TermRangeQuery.newStringRange(field, null, value, true, true);
        }
    }

    private static Query toTermOrWildcardQuery(String field, String value) {
        if (value.indexOf('*') < 0) {
            // Without '*' the value must equal the indexed term exactly, case included.
            return new TermQuery(new Term(field, value));
        }
        // '*' is the only wildcard; Lucene's other special characters are taken literally
        return new WildcardQuery(new Term(field, escapeWildcard(value, true)));
    }

    private Query toMethodQuery(BoolMethodExpression method) {
        CommonExpression target = unwrap(method.getTarget());
        CommonExpression argument = unwrap(method.getValue());
        // A non-literal argument yields null, which the check below refuses along with non-string
        // literals.
        Object value = (argument instanceof LiteralExpression) ? Expression.literalValue((LiteralExpression) argument) : null;
        if (!(target instanceof EntitySimpleProperty) || !(value instanceof String)) {
            throw new IllegalArgumentException("startswith and endswith need a property and a string: " + describe(method));
        }
        String field = ((EntitySimpleProperty) target).getPropertyName();
        if (this.schema.isType(field, IndexSchema.SchemaType.REFERENCE)) {
            field = field + "/link";
        }
        String string = (String) value;
        if (method instanceof StartsWithMethodCallExpression) {
            // PrefixQuery does not interpret wildcard characters, so the prefix needs no escaping.
            return new PrefixQuery(new Term(field, LuceneIndex.truncateTerm(string)));
        }
        // The leading "*" matches any start, and every special character in the value is escaped,
        // so 'a*b' must end with the literal text a*b.
        return new WildcardQuery(new Term(field, "*" + escapeWildcard(string, false)));
    }

    /**
     * Escapes Lucene's wildcard characters, except '*' when it is meant as a wildcard.
     */
    private static String escapeWildcard(String value, boolean isStarWildcard) {
        StringBuilder escaped = new StringBuilder(value.length() + 4);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Example: "a?b*" becomes "a\?b*" when '*' is a wildcard and "a\?b\*" when it is not;
            // a backslash is doubled so that it stays literal.
            if (c == '?' || c == '\\' || (c == '*' && !isStarWildcard)) {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    private static Query not(Query query) {
        BooleanQuery negation = new BooleanQuery();
        // A BooleanQuery holding only MUST_NOT clauses matches nothing, so the match-all clause
        // supplies the documents the exclusion removes from.
        negation.add(new MatchAllDocsQuery(), Occur.MUST);
        negation.add(query, Occur.MUST_NOT);
        return negation;
    }

    private static String describe(CommonExpression expr) {
        // Used only in error messages; dropping "Impl" from odata4j class names makes them read as
        // EqExpression and the like.
        return (expr == null) ? "null" : expr.getClass().getSimpleName().replace("Impl", "");
    }

    /**
     * Reads an ISO 8601 date-time (with an offset, or without one taken as UTC) as epoch
     * milliseconds; returns null for any other string.
     */
    static Long parseInstantMillis(String value) {
        // A cheap shape test lets ordinary strings return null without paying for a parse
        // exception: a leading digit, dashes at 4 and 7, 'T' at 10 and at least the length of
        // "yyyy-MM-ddTHH:mm".
        if (value.length() < 16 || value.charAt(4) != '-' || value.charAt(7) != '-' || value.charAt(10) != 'T'
                || !Character.isDigit(value.charAt(0))) {
            return null;
        }
        try {
            // A string with an offset or 'Z' parses here; one without falls through to the local
            // parse below.
            return OffsetDateTime.parse(value).toInstant().toEpochMilli();
        } catch (DateTimeParseException ex) {
            // no offset: try a local date-time
        }
        try {
            // No offset means UTC; a string that fits the shape but is no valid date-time returns
            // null and is compared as text.
            return LocalDateTime.parse(value).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeParseException ex) {
            return null;
        }
    }
}
