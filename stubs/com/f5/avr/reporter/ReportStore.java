// Stand-in for the reporting service's data (com.f5.avr.reporter): the modules, their entities and
// measures, and timestamped samples loaded from a JSON file; computes the reports ReportServer
// answers. A sample belongs to one module and names one value of each of its entities, e.g.
// {"time": -300, "cpu_core": "cpu0", "blade": "1", "avg_cpu_util": 12.5}; see ReportServer for the
// file format. Each value of an entity gets an id ("1", "2"...), the same in every module.
package com.f5.avr.reporter;

import com.f5.avr.reporter.error.ErrorParam;
import com.f5.avr.reporter.error.ErrorParamType;
import com.f5.avr.reporter.error.MonpdReporterException;
import com.f5.avr.reporter.metadata.EntityMetadata;
import com.f5.avr.reporter.metadata.MeasureMetadata;
import com.f5.avr.reporter.metadata.ModuleMetadata;
import com.f5.avr.reporter.request.Context;
import com.f5.avr.reporter.request.FilterOperatorType;
import com.f5.avr.reporter.request.FilterPredicate;
import com.f5.avr.reporter.request.Request;
import com.f5.avr.reporter.request.Sort;
import com.f5.avr.reporter.response.ResultSet;
import com.f5.avr.reporter.response.Row;
import com.f5.avr.reporter.response.Rowset;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

final class ReportStore {
    static final String ID = "id";
    static final String NAME = "name";
    static final String TIME_STAMP = "time_stamp";
    static final String COUNT = "count";
    static final String OTHERS = "Others";

    /** Bucket lengths in seconds, and the longest timeframe each one serves; longer ones use days. */
    private static final int[] LEVELS = { 300, 3600, 86400 };
    private static final long[] LEVEL_MAX_SPANS = { 86400L, 7 * 86400L };

    private static final class Measure {
        String tmshName;
        String aggregation;
    }

    private static final class Sample {
        long time;
        Map<String, String> names = new LinkedHashMap<String, String>();
        Map<String, Double> values = new LinkedHashMap<String, Double>();
    }

    private static final class Module {
        String displayName;
        Map<String, String> entities = new LinkedHashMap<String, String>();
        Map<String, Measure> measures = new LinkedHashMap<String, Measure>();
        List<Sample> samples = new ArrayList<Sample>();
        /** The store's ids, shared by all modules. */
        Map<String, Map<String, String>> ids;
    }

    /** One row of a report: a value of the report's entity and the samples that name it. */
    private static final class Group {
        String id;
        String name;
        List<Sample> samples = new ArrayList<Sample>();
    }

    private final Map<String, Module> modules = new LinkedHashMap<String, Module>();
    /** Per entity name, the id of each of its values, numbered in order of first appearance. */
    private final Map<String, Map<String, String>> ids = new LinkedHashMap<String, Map<String, String>>();
    /**
     * All modules as one, for requests that name no module (the drilldown id lookup names only
     * the entity): the first definition of an entity or measure name counts.
     */
    private final Module all = new Module();

    /**
     * Loads the file; sample times of 0 or less count back from now.
     */
    static ReportStore load(Path file) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        ReportStore store = new ReportStore();
        store.all.ids = store.ids;
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> moduleEntry : root.getAsJsonObject("modules").entrySet()) {
            JsonObject json = moduleEntry.getValue().getAsJsonObject();
            Module module = new Module();
            module.ids = store.ids;
            module.displayName = json.get("tmsh_display_name").getAsString();
            for (Map.Entry<String, JsonElement> entity : json.getAsJsonObject("entities").entrySet()) {
                module.entities.put(entity.getKey(), entity.getValue().getAsJsonObject().get("tmsh_name").getAsString());
                store.ids.computeIfAbsent(entity.getKey(), k -> new LinkedHashMap<String, String>());
            }
            for (Map.Entry<String, JsonElement> measureEntry : json.getAsJsonObject("measures").entrySet()) {
                JsonObject measureJson = measureEntry.getValue().getAsJsonObject();
                Measure measure = new Measure();
                measure.tmshName = measureJson.get("tmsh_name").getAsString();
                measure.aggregation = measureJson.has("aggregation") ? measureJson.get("aggregation").getAsString() : "avg";
                if (!Arrays.asList("avg", "sum", "max", "min").contains(measure.aggregation)) {
                    throw new IllegalArgumentException("Unknown aggregation " + measure.aggregation + " of " + measureEntry.getKey());
                }
                module.measures.put(measureEntry.getKey(), measure);
            }
            for (JsonElement element : json.getAsJsonArray("samples")) {
                Sample sample = new Sample();
                for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
                    String key = field.getKey();
                    if (key.equals("time")) {
                        sample.time = field.getValue().getAsLong();
                        if (sample.time <= 0) {
                            sample.time += now;
                        }
                    } else if (module.entities.containsKey(key)) {
                        String name = field.getValue().getAsString();
                        sample.names.put(key, name);
                        Map<String, String> ids = module.ids.get(key);
                        if (!ids.containsKey(name)) {
                            ids.put(name, Integer.toString(ids.size() + 1));
                        }
                    } else if (module.measures.containsKey(key)) {
                        sample.values.put(key, field.getValue().getAsDouble());
                    } else {
                        throw new IllegalArgumentException("Unknown field " + key + " in a sample of " + moduleEntry.getKey());
                    }
                }
                module.samples.add(sample);
            }
            store.modules.put(moduleEntry.getKey(), module);
            module.entities.forEach(store.all.entities::putIfAbsent);
            module.measures.forEach(store.all.measures::putIfAbsent);
            store.all.samples.addAll(module.samples);
        }
        return store;
    }

    Map<String, ModuleMetadata> getModules() {
        Map<String, ModuleMetadata> result = new LinkedHashMap<String, ModuleMetadata>();
        for (Map.Entry<String, Module> entry : modules.entrySet()) {
            result.put(entry.getKey(), new ModuleMetadata(entry.getValue().displayName));
        }
        return result;
    }

    Map<String, EntityMetadata> getEntities(String moduleName) throws MonpdReporterException {
        Module module = module(moduleName);
        Map<String, EntityMetadata> result = new LinkedHashMap<String, EntityMetadata>();
        for (Map.Entry<String, String> entry : module.entities.entrySet()) {
            result.put(entry.getKey(), new EntityMetadata(entry.getValue()));
        }
        return result;
    }

    /** Every measure of a module is reported per value of each of its entities. */
    Map<String, MeasureMetadata> getMeasures(String moduleName, String entity) throws MonpdReporterException {
        Module module = module(moduleName);
        checkEntity(module, entity);
        Map<String, MeasureMetadata> result = new LinkedHashMap<String, MeasureMetadata>();
        for (Map.Entry<String, Measure> entry : module.measures.entrySet()) {
            result.put(entry.getKey(), new MeasureMetadata(entry.getValue().tmshName));
        }
        return result;
    }

    /** The bucket length that reports over the request's timeframe use, with its bucket count. */
    Map<String, Integer> getAggrLevelDist(Request request) throws MonpdReporterException {
        Module module = module(request.getClient_module());
        long[] range = range(request.getContext());
        List<Sample> samples = select(module, request.getContext(), range);
        int level = level(range, samples);
        long span = span(range, samples);
        Map<String, Integer> result = new LinkedHashMap<String, Integer>();
        result.put(Integer.toString(level), (int) Math.max(1, (span + level - 1) / level));
        return result;
    }

    /**
     * DIMENSION lists the values of the entity as (name, id); AGGREGATED gives (id, name,
     * measures...) per value, then an "Others" row for the values off the page and a total row
     * with no id or name, when asked; OVERTIME gives (time_stamp, id, name, measures...) per time
     * bucket and value, time_stamp being the bucket's end; COUNT gives one row ("", "", count).
     */
    ResultSet runReport(Request request) throws MonpdReporterException {
        if (request.getRequest_type() == null) {
            throw new MonpdReporterException("The request has no request type", new ArrayList<ErrorParam>());
        }
        Module module = module(request.getClient_module());
        String entity = request.getEntities() != null && !request.getEntities().isEmpty()
                ? request.getEntities().get(0) : request.getEntity();
        if (entity == null) {
            throw new MonpdReporterException("The request names no entity", new ArrayList<ErrorParam>());
        }
        checkEntity(module, entity);
        List<String> measures = request.getMeasures() == null ? new ArrayList<String>() : request.getMeasures();
        for (String measure : measures) {
            checkMeasure(module, measure);
        }
        Context context = request.getContext();
        long[] range = range(context);
        List<Sample> samples = select(module, context, range);
        int level = level(range, samples);

        List<Group> groups = group(module, entity, samples);
        if (context != null && context.getFilter() != null) {
            for (FilterPredicate predicate : context.getFilter()) {
                List<Group> kept = new ArrayList<Group>();
                for (Group group : groups) {
                    if (matches(module, group, predicate)) {
                        kept.add(group);
                    }
                }
                groups = kept;
            }
        }
        groups.sort(comparator(module, request.getSort_by()));
        int total = groups.size();
        int first = number(request.getRows_first(), "rows_first", 0);
        int count = number(request.getRows_num(), "rows_num", total);
        List<Group> page = groups.subList(Math.min(first, total), (int) Math.min((long) first + count, total));

        List<Row> rows = new ArrayList<Row>();
        List<String> cols = new ArrayList<String>();
        switch (request.getRequest_type()) {
        case DIMENSION:
            cols.addAll(Arrays.asList(NAME, ID));
            for (Group group : page) {
                rows.add(row(Arrays.asList(group.name, group.id)));
            }
            break;
        case COUNT:
            cols.addAll(Arrays.asList(ID, NAME, COUNT));
            rows.add(row(Arrays.asList("", "", Integer.toString(total))));
            break;
        case AGGREGATED:
            cols.addAll(Arrays.asList(ID, NAME));
            cols.addAll(measures);
            for (Group group : page) {
                rows.add(measureRow(module, measures, group.samples, group.id, group.name));
            }
            if (request.isInclude_others() && page.size() < groups.size()) {
                List<Sample> others = new ArrayList<Sample>();
                for (Group group : groups) {
                    if (!page.contains(group)) {
                        others.addAll(group.samples);
                    }
                }
                rows.add(measureRow(module, measures, others, "", OTHERS));
            }
            if (request.isInclude_total() && !groups.isEmpty()) {
                List<Sample> all = new ArrayList<Sample>();
                for (Group group : groups) {
                    all.addAll(group.samples);
                }
                rows.add(measureRow(module, measures, all, "", ""));
            }
            break;
        case OVERTIME:
            cols.addAll(Arrays.asList(TIME_STAMP, ID, NAME));
            cols.addAll(measures);
            TreeMap<Long, List<Row>> buckets = new TreeMap<Long, List<Row>>();
            for (Group group : page) {
                TreeMap<Long, List<Sample>> groupBuckets = new TreeMap<Long, List<Sample>>();
                for (Sample sample : group.samples) {
                    long end = Math.floorDiv(sample.time + level - 1, level) * level;
                    groupBuckets.computeIfAbsent(end, k -> new ArrayList<Sample>()).add(sample);
                }
                for (Map.Entry<Long, List<Sample>> bucket : groupBuckets.entrySet()) {
                    Row row = measureRow(module, measures, bucket.getValue(), group.id, group.name);
                    row.getValues().add(0, Long.toString(bucket.getKey()));
                    buckets.computeIfAbsent(bucket.getKey(), k -> new ArrayList<Row>()).add(row);
                }
            }
            for (List<Row> bucketRows : buckets.values()) {
                rows.addAll(bucketRows);
            }
            break;
        default:
            throw new MonpdReporterException("Unsupported request type " + request.getRequest_type(), new ArrayList<ErrorParam>());
        }
        return new ResultSet(cols, new Rowset(rows), total, level);
    }

    private Module module(String name) throws MonpdReporterException {
        Module module = name == null ? all : modules.get(name);
        if (module == null) {
            throw new MonpdReporterException("Unknown module " + name, new ArrayList<ErrorParam>());
        }
        return module;
    }

    private static void checkEntity(Module module, String entity) throws MonpdReporterException {
        if (!module.entities.containsKey(entity)) {
            throw new MonpdReporterException("Unknown entity %s",
                    new ArrayList<ErrorParam>(Collections.singletonList(new ErrorParam(entity, ErrorParamType.EP_ENTITY))));
        }
    }

    private static void checkMeasure(Module module, String measure) throws MonpdReporterException {
        if (!module.measures.containsKey(measure)) {
            throw new MonpdReporterException("Unknown measure %s",
                    new ArrayList<ErrorParam>(Collections.singletonList(new ErrorParam(measure, ErrorParamType.EP_MEASURE))));
        }
    }

    private static int number(String value, String field, int unset) throws MonpdReporterException {
        if (value == null || value.isEmpty()) {
            return unset;
        }
        try {
            int number = Integer.parseInt(value.trim());
            if (number >= 0) {
                return number;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new MonpdReporterException("Invalid " + field + " " + value, new ArrayList<ErrorParam>());
    }

    /** The timeframe as [from, to] unix seconds; a missing bound is unbounded. */
    private static long[] range(Context context) throws MonpdReporterException {
        long[] range = { Long.MIN_VALUE, Long.MAX_VALUE };
        if (context != null && context.getTimeframe() != null) {
            range[0] = bound(context.getTimeframe().getFrom(), "from", Long.MIN_VALUE);
            range[1] = bound(context.getTimeframe().getTo(), "to", Long.MAX_VALUE);
        }
        return range;
    }

    private static long bound(String value, String field, long unset) throws MonpdReporterException {
        if (value == null || value.isEmpty()) {
            return unset;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new MonpdReporterException("Invalid timeframe " + field + " " + value, new ArrayList<ErrorParam>());
        }
    }

    /**
     * Samples in (from, to] that belong to the drilldown: for each entity it lists ids for, the
     * sample's value of that entity has one of those ids.
     */
    private static List<Sample> select(Module module, Context context, long[] range) throws MonpdReporterException {
        Map<String, List<String>> drilldown = context == null ? null : context.getDrilldown();
        if (drilldown != null) {
            for (String entity : drilldown.keySet()) {
                checkEntity(module, entity);
            }
        }
        List<Sample> selected = new ArrayList<Sample>();
        for (Sample sample : module.samples) {
            if (sample.time <= range[0] || sample.time > range[1]) {
                continue;
            }
            boolean kept = true;
            if (drilldown != null) {
                for (Map.Entry<String, List<String>> entry : drilldown.entrySet()) {
                    if (entry.getValue() == null || entry.getValue().isEmpty()) {
                        continue;
                    }
                    String name = sample.names.get(entry.getKey());
                    if (name == null || !entry.getValue().contains(module.ids.get(entry.getKey()).get(name))) {
                        kept = false;
                        break;
                    }
                }
            }
            if (kept) {
                selected.add(sample);
            }
        }
        return selected;
    }

    private static long span(long[] range, List<Sample> samples) {
        long from = range[0];
        long to = range[1];
        if (from == Long.MIN_VALUE || to == Long.MAX_VALUE) {
            long first = Long.MAX_VALUE;
            long last = Long.MIN_VALUE;
            for (Sample sample : samples) {
                first = Math.min(first, sample.time);
                last = Math.max(last, sample.time);
            }
            if (samples.isEmpty()) {
                return 0;
            }
            from = from == Long.MIN_VALUE ? first - 1 : from;
            to = to == Long.MAX_VALUE ? last : to;
        }
        return Math.max(0, to - from);
    }

    private static int level(long[] range, List<Sample> samples) {
        long span = span(range, samples);
        for (int i = 0; i < LEVEL_MAX_SPANS.length; i++) {
            if (span <= LEVEL_MAX_SPANS[i]) {
                return LEVELS[i];
            }
        }
        return LEVELS[LEVELS.length - 1];
    }

    private static List<Group> group(Module module, String entity, List<Sample> samples) {
        Map<String, Group> groups = new LinkedHashMap<String, Group>();
        for (Sample sample : samples) {
            String name = sample.names.get(entity);
            if (name == null) {
                continue;
            }
            Group group = groups.get(name);
            if (group == null) {
                group = new Group();
                group.name = name;
                group.id = module.ids.get(entity).get(name);
                groups.put(name, group);
            }
            group.samples.add(sample);
        }
        return new ArrayList<Group>(groups.values());
    }

    /** The measure over the samples that have it, by the measure's aggregation; null if none. */
    private static Double aggregate(Module module, String measure, List<Sample> samples) {
        String aggregation = module.measures.get(measure).aggregation;
        Double result = null;
        int count = 0;
        for (Sample sample : samples) {
            Double value = sample.values.get(measure);
            if (value == null) {
                continue;
            }
            count++;
            if (result == null) {
                result = value;
            } else if (aggregation.equals("max")) {
                result = Math.max(result, value);
            } else if (aggregation.equals("min")) {
                result = Math.min(result, value);
            } else {
                result += value;
            }
        }
        if (result != null && aggregation.equals("avg")) {
            result /= count;
        }
        return result;
    }

    private static Row measureRow(Module module, List<String> measures, List<Sample> samples,
            String id, String name) {
        List<String> values = new ArrayList<String>(Arrays.asList(id, name));
        for (String measure : measures) {
            values.add(format(aggregate(module, measure, samples)));
        }
        return row(values);
    }

    private static Row row(List<String> values) {
        return new Row(new ArrayList<String>(values));
    }

    /** Whole numbers without a fraction, others rounded to two decimals; "" for no value. */
    private static String format(Double value) {
        if (value == null) {
            return "";
        }
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return Long.toString(value.longValue());
        }
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static String column(Module module, Group group, String column) throws MonpdReporterException {
        if (!NAME.equals(column) && !ID.equals(column)) {
            checkMeasure(module, column);
        }
        return value(module, group, column);
    }

    /** The group's name, id or measure value; null if it has no value for the measure. */
    private static String value(Module module, Group group, String column) {
        if (NAME.equals(column)) {
            return group.name;
        }
        if (ID.equals(column)) {
            return group.id;
        }
        Double value = aggregate(module, column, group.samples);
        return value == null ? null : value.toString();
    }

    /** Numbers compare as numbers, other text as text. */
    private static int compare(String left, String right) {
        try {
            return Double.compare(Double.parseDouble(left), Double.parseDouble(right));
        } catch (NumberFormatException e) {
            return left.compareTo(right);
        }
    }

    private static boolean matches(Module module, Group group, FilterPredicate predicate) throws MonpdReporterException {
        String actual = column(module, group, predicate.getMeasure());
        List<String> values = predicate.getValues() == null ? new ArrayList<String>() : predicate.getValues();
        if (actual == null || values.isEmpty()) {
            return false;
        }
        FilterOperatorType operator = predicate.getFilter_operator() == null
                ? FilterOperatorType.FILTER_OPERATOR_TYPE_EQ : predicate.getFilter_operator();
        switch (operator) {
        case FILTER_OPERATOR_TYPE_NOT_EQ:
            for (String value : values) {
                if (compare(actual, value) == 0) {
                    return false;
                }
            }
            return true;
        case FILTER_OPERATOR_TYPE_GT:
            return compare(actual, values.get(0)) > 0;
        case FILTER_OPERATOR_TYPE_GTE:
            return compare(actual, values.get(0)) >= 0;
        case FILTER_OPERATOR_TYPE_LT:
            return compare(actual, values.get(0)) < 0;
        case FILTER_OPERATOR_TYPE_LTE:
            return compare(actual, values.get(0)) <= 0;
        case FILTER_OPERATOR_TYPE_LIKE:
            String text = NAME.equals(predicate.getMeasure()) || ID.equals(predicate.getMeasure())
                    ? actual : format(Double.valueOf(actual));
            for (String value : values) {
                if (like(value).matcher(text).matches()) {
                    return true;
                }
            }
            return false;
        default:
            for (String value : values) {
                if (compare(actual, value) == 0) {
                    return true;
                }
            }
            return false;
        }
    }

    /** An SQL LIKE pattern: '%' any text, '_' one character, the rest literal. */
    private static Pattern like(String pattern) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%' || c == '_') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '%' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /** The sort keys in order, then the name; groups without a value sort last either way. */
    private static Comparator<Group> comparator(Module module, List<Sort> sortBy) throws MonpdReporterException {
        Comparator<Group> comparator = (a, b) -> 0;
        if (sortBy != null) {
            for (Sort sort : sortBy) {
                final String column = sort.getMeasure() == null ? NAME : sort.getMeasure();
                if (!NAME.equals(column) && !ID.equals(column)) {
                    checkMeasure(module, column);
                }
                final boolean descending = "DESC".equalsIgnoreCase(sort.getOrder());
                comparator = comparator.thenComparing((a, b) -> {
                    String left = value(module, a, column);
                    String right = value(module, b, column);
                    if (left == null || right == null) {
                        return left == null ? (right == null ? 0 : 1) : -1;
                    }
                    return descending ? compare(right, left) : compare(left, right);
                });
            }
        }
        return comparator.thenComparing((a, b) -> compare(a.name, b.name));
    }
}
