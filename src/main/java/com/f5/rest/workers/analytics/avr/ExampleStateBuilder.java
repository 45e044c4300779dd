/*
 * Fills a report-task item with a sample request for one analytics module, drawing names from the
 * AVR metadata cache. populateExample first resolves the client module, which both helpers then
 * use as their metadata lookup key, so that step must run before them. Each entity and each
 * distinct measure name that has a tmsh name becomes a dimension or a metric with a placeholder
 * filter. Metrics also get a sort entry, and the item gets fixed paging and a one-hour window.
 */
package com.f5.rest.workers.analytics.avr;

import com.f5.avr.reporter.metadata.EntityMetadata;
import com.f5.avr.reporter.metadata.MeasureMetadata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;

public class ExampleStateBuilder {
    /**
     * Fixed at construction and copied into each item.
     */
    private String analyticsModule;
    /**
     * Set by each populateExample call and read by both helpers as the metadata key.
     */
    private String clientModule;

    public ExampleStateBuilder(String analyticsModule) {
        this.analyticsModule = analyticsModule;
    }

    public void populateExample(AvrGenerateReportTaskItemState item) throws IllegalArgumentException, TException {
        // Replaces any existing feature list rather than appending to it.
        item.reportFeatures = new ArrayList<>();
        item.reportFeatures.add("time-aggregated");
        item.reportFeatures.add("time-series");
        item.reportFeatures.add("existing-entities");
        item.reportFeatures.add("entities-count");
        item.analyticsModule = this.analyticsModule;
        this.clientModule = AvrMetadata.getInstance().getModuleFromanAnalyticsModule(this.analyticsModule);

        // The helpers clear and refill lists already present on the item; pagination and timeRange
        // are likewise written into existing objects.
        populateEntitiesIncludingFilters(item.viewDimensions, item.entityFilters);
        populateMetricsAndSortIncludingFilters(item.viewMetrics, item.sortByMetrics, item.metricFilters);

        item.pagination.numberOfResults = 10;
        item.pagination.skipResults = 0;
        // Truncating to whole seconds drops the millisecond part: at 5,000,123 ms, to becomes
        // 5,000,000,000 µs and from becomes 1,400,000,000 µs.
        long currentUnixTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        item.timeRange.to = TimeUnit.SECONDS.toMicros(currentUnixTime);
        item.timeRange.from = item.timeRange.to - TimeUnit.HOURS.toMicros(1); // get data from last hour
    }

    private void populateEntitiesIncludingFilters(ArrayList<AvrDimension> viewDimensions, ArrayList<ArrayList<AvrEntityFilter>> entityFilters) throws TException {
        viewDimensions.clear();
        entityFilters.clear();
        // Exactly one inner list is created, so all entity filters share one group, and that group
        // exists even when no entity qualifies.
        entityFilters.add(new ArrayList<>());
        Map<String, EntityMetadata> entityMeta = AvrMetadata.getInstance().getEntityToMetaMap().get(this.clientModule);
        for(String entity : entityMeta.keySet()) {

            String displayName = entityMeta.get(entity).getTmsh_name();
            // Entities without a tmsh name get neither a dimension nor a filter.
            if (displayName == null || displayName.isEmpty()) {
                continue;
            }
            AvrDimension avrDimension = new AvrDimension();
            avrDimension.dimensionName = displayName;
            viewDimensions.add(avrDimension);

            AvrEntityFilter filter = new AvrEntityFilter();
            filter.dimensionName = displayName;
            filter.predicate = AvrFilterPredicates.AvrFilterPredicate.OPERATOR_TYPE_EQUAL;
            filter.values = new ArrayList<>();
            filter.values.add("Example value");
            entityFilters.get(0).add(filter);
        }
    }

    private void populateMetricsAndSortIncludingFilters(ArrayList<AvrMetric> viewMetrics, ArrayList<AvrMetricSortOrder> sort, ArrayList<ArrayList<AvrMetricFilter>> metricsFilters) throws TException {
        viewMetrics.clear();
        sort.clear();
        metricsFilters.clear();
        // Tracks display names already emitted, because the same measure name can appear under
        // several entities; the first one seen wins.
        Set<String> addedMetrics = new HashSet<>();

        // get measure meta and filter map
        Map<String, Map<String, MeasureMetadata>> entityToMeasureMeta = AvrMetadata.getInstance().getMeasureToMetaMap().get(this.clientModule);
        ArrayList<AvrMetricFilter> filterList= new ArrayList<>();
        metricsFilters.add(filterList);

        for(String entity : entityToMeasureMeta.keySet()) {
            for(String measure : entityToMeasureMeta.get(entity).keySet()) {
                String displayName = entityToMeasureMeta.get(entity).get(measure).getTmsh_name();
                if (displayName == null || displayName.isEmpty() || addedMetrics.contains(displayName)) {
                    continue;
                }
                addedMetrics.add(displayName);

                AvrMetric matric = new AvrMetric();
                matric.metricName = displayName;
                viewMetrics.add(matric);

                AvrMetricSortOrder sortOrder = new AvrMetricSortOrder();
                sortOrder.metricName = displayName;
                // Stores the lower-cased text of the ASCENDING constant rather than the enum
                // itself.
                sortOrder.order = AvrMetricSortOrder.SortOrder.ASCENDING.toString().toLowerCase();
                sort.add(sortOrder);

                AvrMetricFilter filter = new AvrMetricFilter();
                filter.metricName = displayName;
                filter.predicate = AvrFilterPredicates.AvrFilterPredicate.OPERATOR_TYPE_GREATER_THAN;
                // Placeholder threshold, stored as a string and paired with the greater-than
                // predicate.
                filter.value = "100";
                filterList.add(filter);

            }
        }
    }
}
