/*
 * Builds OData filters with ODataFilterBuilder and runs them against a small Lucene index. This
 * checks that each filter matches just the documents it names: an escaped quote, and and or with
 * grouping, and an inclusive time window.
 */
package com.f5.rest.common;

import static org.junit.Assert.assertEquals;

import com.f5.rest.workers.indexing.LuceneIndex;
import com.google.gson.JsonParser;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ODataFilterBuilderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void builtFiltersSelectWhatTheyName() throws Exception {
        // The index lives in a JUnit temporary folder, so every run starts empty and the folder is
        // removed afterwards.
        LuceneIndex index = LuceneIndex.getLuceneIndex(this.folder.newFolder("index").getPath(), false, false, null);
        try {
            // Gson's lenient parsing accepts the single-quoted JSON, and the name holds an
            // apostrophe that the builder must escape.
            index.addDoc("a", JsonParser.parseString("{kind:'k:device', name:\"o'neil\", time:'2020-01-01T00:00:00.000Z'}").getAsJsonObject());
            index.addDoc("b", JsonParser.parseString("{kind:'k:device', name:'b', time:'2020-01-03T00:00:00.000Z'}").getAsJsonObject());
            index.addDoc("c", JsonParser.parseString("{kind:'k:group', name:'b', time:'2020-01-02T00:00:00.000Z'}").getAsJsonObject());

            // a quote inside a value
            assertEquals(Arrays.asList("a"), index.search(ODataFilterBuilder.create().fieldEq("name", "o'neil").build(), -1, 0, null));
            // Only b is both a device and named b; c is named b but is a group.
            assertEquals(Arrays.asList("b"), index.search(ODataFilterBuilder.create()
                    .kindEq("k:device").and().fieldEq("name", "b").build(), -1, 0, null));
            // The parentheses group the or: a matches by name and c by kind. Results come back in
            // key order.
            assertEquals(Arrays.asList("a", "c"), index.search(ODataFilterBuilder.create()
                    .lparen().fieldEq("name", "o'neil").or().kindEq("k:group").rparen().build(), -1, 0, null));
            // a time window with millisecond datetimeoffset bounds
            long day = 24 * 3600 * 1000L;
            long start = 1577836800000L; // 2020-01-01T00:00:00Z
            // Both bounds are inclusive. The window runs from 2020-01-01 to start + day,
            // 2020-01-02, which takes in a at the lower bound and c at the upper one. b, on
            // 2020-01-03, falls outside.
            assertEquals(Arrays.asList("a", "c"), index.search(ODataFilterBuilder.create()
                    .field("time").ge().dateTimeOffsetWithMillis(start).and()
                    .field("time").le().dateTimeOffsetWithMillis(start + day).build(), -1, 0, null));
        } finally {
            // Closed in finally so a failed assertion does not leave the index open.
            index.close();
        }
    }
}
