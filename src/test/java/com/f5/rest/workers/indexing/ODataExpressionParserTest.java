/*
 * Checks how filter strings become index queries. setUp loads three JSON documents into a
 * LuceneIndex. assertKeys runs a filter with no limit and compares the returned keys as a set, so
 * result order never matters. The documents differ in string, wildcard, boolean, numeric, date,
 * array, nested and reference fields, so every comparison has a case that separates them. Two
 * tests call ODataExpressionParser directly: one builds a scope query and the other checks that
 * malformed filters throw IllegalArgumentException. A last test asks IndexSchema which field names
 * count as references.
 */
package com.f5.rest.workers.indexing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.apache.lucene.search.Query;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ODataExpressionParserTest {

    private LuceneIndex index;

    @Before
    public void setUp() throws Exception {
        this.index = LuceneIndex.getLuceneIndex("parser-test", true, false, null);
        add("a", "{name:'alpha', kind:'k:a', count:1, created:'2015-01-01T00:00:00Z', enabled:true,"
                + " deviceReference:{link:'https://localhost/mgmt/d/1'}, tags:['x','y'], nested:{val:'n1'}}");
        // Document b's time, noon at a -07:00 offset, is 19:00 UTC. The date comparisons below
        // hinge on that instant.
        add("b", "{name:'beta', kind:'k:a', count:10, created:'2016-06-01T12:00:00.000-07:00', enabled:false,"
                + " nested:{val:'n2'}}");
        // Document c's count exceeds the int range, so matching it needs a long value. Only c has
        // a note field.
        add("c", "{name:'alphabet', kind:'k:b', count:12345678901, created:'2017-01-01T00:00:00Z', note:'a?b'}");
    }

    @After
    public void tearDown() throws Exception {
        this.index.close();
    }

    private void add(String key, String json) throws Exception {
        this.index.addDoc(key, JsonParser.parseString(json).getAsJsonObject());
    }

    private void assertKeys(String filter, String... expected) throws Exception {
        List<String> keys = this.index.search(filter, -1, 0, null);
        // The filter text doubles as the assertion message, so a failure names the case that
        // broke.
        assertEquals(filter, new TreeSet<String>(Arrays.asList(expected)), new TreeSet<String>(keys));
    }

    @Test
    public void stringEqualityAndWildcards() throws Exception {
        assertKeys("name eq 'alpha'", "a");
        assertKeys("name ne 'alpha'", "b", "c");
        // The trailing star matches alpha and alphabet but not beta. A lone star matches every
        // document that has a name.
        assertKeys("name eq 'alph*'", "a", "c");
        assertKeys("name eq '*'", "a", "b", "c");
        assertKeys("note eq 'a?b'", "c");
        assertKeys("tags eq 'y'", "a");
        assertKeys("enabled eq true", "a");
        assertKeys("enabled eq false", "b");
        // Null equality selects documents that lack the field: a and b have no note.
        assertKeys("note eq null", "a", "b");
        assertKeys("note ne null", "c");
    }

    @Test
    public void numericAndDateComparisons() throws Exception {
        assertKeys("count gt 1", "b", "c");
        assertKeys("count ge 10", "b", "c");
        assertKeys("count lt 10", "a");
        assertKeys("count le 10", "a", "b");
        // The L suffix marks a long literal, which is needed to reach c's count of 12345678901.
        assertKeys("count eq 12345678901L", "c");
        // With the literal on the left the test reads as count greater than 10. b, whose count is
        // exactly 10, drops out and only c remains.
        assertKeys("10 lt count", "c");
        // b sits at 19:00:00Z, one second after this bound, so it passes gt.
        assertKeys("created gt datetimeoffset'2016-06-01T18:59:59Z'", "b", "c");
        // le is inclusive, so b at exactly 19:00Z stays in while c in 2017 is excluded.
        assertKeys("created le datetimeoffset'2016-06-01T19:00:00Z'", "a", "b");
        // A datetime without an offset matches a, whose stored time is midnight UTC.
        assertKeys("created eq datetime'2015-01-01T00:00:00'", "a");
        // an ISO date string literal is compared as an instant too
        assertKeys("created lt '2016-06-01T21:00:00+01:00'", "a", "b");
    }

    @Test
    public void logicalOperatorsAndParentheses() throws Exception {
        assertKeys("kind eq 'k:a' and count gt 1", "b");
        assertKeys("name eq 'alpha' or name eq 'beta'", "a", "b");
        // The parenthesised or is joined with both remaining terms. Only b is of kind k:a with
        // enabled false.
        assertKeys("(name eq 'alpha' or name eq 'beta') and kind eq 'k:a' and enabled eq false", "b");
        // b fails the inner count gt 100 with its count of 10, so only a matches.
        assertKeys("name eq 'alpha' or (name eq 'beta' and count gt 100)", "a");
    }

    @Test
    public void methodsAndPaths() throws Exception {
        assertKeys("startswith(name, 'alph')", "a", "c");
        // endswith matches alphabet but not beta.
        assertKeys("endswith(name, 'bet')", "c");
        // This is true only for beta, and comparing the method result with true keeps exactly that
        // set.
        assertKeys("endswith(name, 'ta') eq true", "b");
        // Comparing with false selects the complement of the plain startswith filter.
        assertKeys("startswith(name, 'alph') eq false", "b");
        // A slash steps into a nested object field.
        assertKeys("nested/val eq 'n2'", "b");
        assertKeys("deviceReference/link eq 'https://localhost/mgmt/d/1'", "a");
        // a reference field compares its link
        assertKeys("deviceReference eq 'https://localhost/mgmt/d/1'", "a");
    }

    @Test
    public void scopeRestrictsTheQuery() throws Exception {
        Query scope = new ODataExpressionParser(new IndexSchema(), null).toLuceneQuery("kind eq 'k:b'");
        // The six-argument search returns an object whose keys field lists the hits. alph* alone
        // would match a and c, and the scope narrows that to c.
        assertEquals(Arrays.asList("c"), this.index.search("name eq 'alph*'", scope, -1, 0, null, false).keys);
    }

    @Test
    public void badFiltersAreRefused() {
        ODataExpressionParser parser = new ODataExpressionParser(new IndexSchema(), null);
        // Each string is malformed in a different way: empty, missing operand, unclosed quote,
        // unknown operator, unbalanced parentheses, bare field, unquoted word, wrong argument
        // type, null under an ordering operator, and stray words.
        for (String filter : new String[] { "", "name eq", "name eq 'alpha", "name eqq 'alpha'", "((name eq 'a')",
                "name eq 'a')", "name", "name eq other", "startswith(name, 5)", "name gt null", "a b c" }) {
            try {
                parser.toLuceneQuery(filter);
                // fail throws AssertionError, which the catch below does not take, so any accepted
                // filter fails the test.
                fail("accepted: " + filter);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void schemaTypesReferenceFields() {
        IndexSchema schema = new IndexSchema();
        // deviceReference and a path ending in groupReferences count as references. A bare
        // Reference and an ordinary name do not.
        assertEquals(true, schema.isType("deviceReference", IndexSchema.SchemaType.REFERENCE));
        assertEquals(true, schema.isType("a/groupReferences", IndexSchema.SchemaType.REFERENCE));
        assertEquals(false, schema.isType("Reference", IndexSchema.SchemaType.REFERENCE));
        assertEquals(false, schema.isType("name", IndexSchema.SchemaType.REFERENCE));
    }
}
