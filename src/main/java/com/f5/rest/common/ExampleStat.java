/*
 * Extends Stat with a list of the sources a value came from, each pairing a link to the source
 * stat with that stat's name; makeStatSource builds one such entry from a URI and a name.
 */
package com.f5.rest.common;

import java.net.URI;
import java.util.List;

/*
 * example extended stat class that records the sources of the stat
 */
public class ExampleStat extends Stat {
    public ExampleStat(double value) {
        super(value);
    }

    public static class StatSource {
        public RestReference statReference;
        public String statName;
    }

    public List<StatSource> statSources;

    public static StatSource makeStatSource(URI statUri, String statName) {
        StatSource statSource = new StatSource();
        statSource.statReference = new RestReference();
        statSource.statReference.link = statUri;
        statSource.statName = statName;

        return statSource;
    }
}
