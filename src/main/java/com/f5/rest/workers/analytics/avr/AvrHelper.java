/*
 * Translates report-task state into AVR reporter Thrift Request objects, and turns the returned
 * ResultSets back into dimension, aggregated and timeseries result objects. The builders map
 * display names to internal entity and measure names through the AvrMetadata singleton, and the
 * first entity of a request is treated as the viewed dimension throughout. buildAggregatedRequest
 * resolves each entity filter value to an id by running a separate DIMENSION query over a fresh
 * thrift client, then stores those ids in the drilldown map. buildTimeseriesRequest takes an
 * aggregated request and its results and derives an OVERTIME request limited to the ids seen in
 * those rows. Row parsing assumes each row's values are in the same order as the result set's
 * column names.
 */
package com.f5.rest.workers.analytics.avr;

import com.f5.avr.reporter.request.Context;
import com.f5.avr.reporter.request.FilterOperatorType;
import com.f5.avr.reporter.request.FilterPredicate;
import com.f5.avr.reporter.request.Request;
import com.f5.avr.reporter.request.RequestType;
import com.f5.avr.reporter.request.Sort;
import com.f5.avr.reporter.request.Timeframe;
import com.f5.avr.reporter.response.ResultSet;
import com.f5.avr.reporter.response.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;

public class AvrHelper {
	/**
	 * Column names matched against ResultSet.getCols(); the timestamp column's value is read as
	 * whole seconds, since populateTimeseriesResults passes it to Long.parseLong and
	 * TimeUnit.SECONDS.
	 */
	private static final String MONPD_TIMESTAMP_FIELD = "time_stamp";
	private static final String MONPD_ID_FIELD = "id";
	private static final String MONPD_NAME_FIELD = "name";

	/**
	 * Returns an empty list when the result set, rowset or rows are null, and otherwise one entry
	 * per row holding exactly one dimension element. For example, cols [id, name, hits] with row
	 * ["7","vs1","12"] gives dimension {first entity, "vs1"} and one metric value (display name of
	 * hits, "12").
	 */
	public static ArrayList<AvrAggregatedResults> populateAggregatedResults(String analyticsModule, ResultSet resultsSet, Request originalRequest) throws IllegalArgumentException, TException {
		ArrayList<AvrAggregatedResults> allAggregatedResults = new ArrayList<AvrAggregatedResults>();
		if (resultsSet == null || resultsSet.getRowset() == null || resultsSet.getRowset().getRows() == null) {
			return allAggregatedResults;
		}
		for (Row row : resultsSet.getRowset().getRows()) {
			AvrAggregatedResults singleRowResults = new AvrAggregatedResults();
			singleRowResults.dimensions = new ArrayList<AvrDimensionElement>();
			AvrDimensionElement avrAggregatedDimensionElement = new AvrDimensionElement();
			singleRowResults.metricValues = new ArrayList<AvrMetricValue>();
			int fieldIdx = 0;
			// We loop through a row's values: the id column is discarded, the name
			// column fills the dimension element and every other column is added
			// to metricValues
			for (String field : row.getValues()) {
				// fieldIdx is advanced before the empty check, so skipped values still keep the
				// column position in step with the value being read.
				String columnName = resultsSet.getCols().get(fieldIdx++);
				if (field.isEmpty() == true) {
					// Some rows have no value for some columns
					continue;
				}
				switch (columnName) {
					case MONPD_ID_FIELD:
						// Discard ID
						continue;
					case MONPD_NAME_FIELD:
						avrAggregatedDimensionElement.dimensionName = originalRequest.getEntities().get(0);
						avrAggregatedDimensionElement.value = field;
						break;
					default:
						// Any column other than id and name is treated as a measure, and its name
						// is turned back into a display name relative to the first requested
						// entity.
						singleRowResults.metricValues.add(new AvrMetricValue(AvrMetadata.getInstance().measureToDisplayName(analyticsModule, columnName, originalRequest.getEntities().get(0)), field));
				}
			}
			// Added even when no name column was seen; in that case the element keeps its default
			// fields. populateTimeseriesResults instead drops such rows.
			singleRowResults.dimensions.add(avrAggregatedDimensionElement);
			allAggregatedResults.add(singleRowResults);
		}
		return allAggregatedResults;
	}

	/**
	 * Expects a non-null result set and rowset, because it reads getRows_num before any null
	 * check. Rows with no values are skipped, and each remaining row yields one dimension element.
	 */
	public static ArrayList<AvrExistingEntitie> populateDimensionResults(ResultSet resultsSet, Request originalRequest) throws IllegalArgumentException, TException {
		ArrayList<AvrExistingEntitie> allDimensionResults = new ArrayList<AvrExistingEntitie>();
		if (resultsSet.getRowset().getRows_num() <= 0) {
			return allDimensionResults;
		}
		for (Row row : resultsSet.getRowset().getRows()) {
			if (row.getValues().size() > 0) {
				AvrExistingEntitie avrExistingEntitie = new AvrExistingEntitie();
				AvrDimensionElement dimensionElement = new AvrDimensionElement();
				// Only the first entity is used for dimension results
				dimensionElement.dimensionName = originalRequest.getEntities().get(0);
				// The first value is taken as the dimension value whatever the column order is.
				dimensionElement.value = row.getValues().get(0);
				avrExistingEntitie.dimensions = new ArrayList<AvrDimensionElement>();
				avrExistingEntitie.dimensions.add(dimensionElement);
				allDimensionResults.add(avrExistingEntitie);
			}
		}
		return allDimensionResults;
	}

	/**
	 * Rows are grouped by their time_stamp value, and rows without a timestamp or a non-empty name
	 * are dropped. The keys are strings, so the TreeMap orders them lexicographically: "99" sorts
	 * after "100". Numeric order holds only when all timestamps have the same number of digits.
	 */
	public static ArrayList<AvrTimeseriesResults> populateTimeseriesResults(String analyticsModule, ResultSet resultsSet, Request originalRequest) throws IllegalArgumentException, TException {
		// A TreeMap is used here to ensure we get time back sorted when iterating over keys
		TreeMap<String, ArrayList<AvrAggregatedResults>> timeToResultsMap = new TreeMap<String, ArrayList<AvrAggregatedResults>>();
		// First populate a map where every timestamp corresponds to the list of AvrAggregatedResults
		// returned by the target time
		if (resultsSet == null || resultsSet.getRowset() == null || resultsSet.getRowset().getRows() == null) {
			// Case no results
			return new ArrayList<AvrTimeseriesResults>();
		}
		for (Row row : resultsSet.getRowset().getRows()) {
			AvrAggregatedResults singleRowResults = new AvrAggregatedResults();
			singleRowResults.dimensions = new ArrayList<AvrDimensionElement>();
			AvrDimensionElement avrAggregatedDimensionElement = new AvrDimensionElement();
			singleRowResults.metricValues = new ArrayList<AvrMetricValue>();
			int fieldIdx = 0;
			String currentTime = null;
			boolean hasValues = false;
			for (String field : row.getValues()) {
				String columnName = resultsSet.getCols().get(fieldIdx++);
				if (field.isEmpty() == true) {
					// Some rows have no value for some columns
					continue;
				}
				switch (columnName) {
					case MONPD_ID_FIELD:
						// Discard ID
						continue;
					case MONPD_NAME_FIELD:
						avrAggregatedDimensionElement.dimensionName = originalRequest.getEntities().get(0);
						avrAggregatedDimensionElement.value = field;
						hasValues = true;
						break;
					case MONPD_TIMESTAMP_FIELD:
						currentTime = field;
						// The bucket is created the first time a timestamp is seen, so rows
						// sharing a timestamp land in one list. A timestamp whose row is later
						// dropped still leaves a bucket, and so an entry with no entities.
						if (timeToResultsMap.get(currentTime) == null) {
							timeToResultsMap.put(currentTime, new ArrayList<AvrAggregatedResults>());
						}
						break;
					default:
						singleRowResults.metricValues.add(new AvrMetricValue(AvrMetadata.getInstance().measureToDisplayName(analyticsModule, columnName, originalRequest.getEntities().get(0)), field));
				}
			}
			// Only a non-empty name column sets hasValues. Without one, dimensions stays empty and
			// the check below discards the row.
			if (hasValues == true) {
				singleRowResults.dimensions.add(avrAggregatedDimensionElement);
			}
			if (currentTime != null && singleRowResults.dimensions.isEmpty() == false) {
				// The bucket is non-null here because the timestamp case created it whenever
				// currentTime was set.
				timeToResultsMap.get(currentTime).add(singleRowResults);
			}
		}
		// Now convert this into AvrTimeseriesResults, one per timestamp
		ArrayList<AvrTimeseriesResults> allTimeseriesResults = new ArrayList<AvrTimeseriesResults>();
		for (String timeString: timeToResultsMap.keySet()) {
			AvrTimeseriesResults currentTimeResults = new AvrTimeseriesResults();
			currentTimeResults.entities = timeToResultsMap.get(timeString);
			// The timestamp marks the end of the interval. For example, "1000" with
			// time_granularity 300 gives timeTo 1,000,000,000 µs and timeFrom 700,000,000 µs. A
			// non-numeric timestamp throws NumberFormatException.
			currentTimeResults.timeTo = TimeUnit.SECONDS.toMicros(Long.parseLong(timeString));
			currentTimeResults.timeFrom = currentTimeResults.timeTo - TimeUnit.SECONDS.toMicros(resultsSet.getTime_granularity());
			allTimeseriesResults.add(currentTimeResults);
		}
		return allTimeseriesResults;
	}

	/**
	 * Builds a DIMENSION request that lists entity values with no measures or time range, sorted
	 * ascending by name and paginated. viewDimensions and pagination must be non-null.
	 */
	public static Request buildDimensionRequest(AvrGenerateReportTaskItemState reportingItemState) throws TException, IllegalArgumentException {
		Request request = new Request();
		request.setRequest_type(RequestType.DIMENSION);
		request.setClient_module(AvrMetadata.getInstance().getModuleFromanAnalyticsModule(reportingItemState.analyticsModule));
		request.setInclude_others(false);
		request.setInclude_total(false);
		// Entities
		ArrayList<String> realEntities = new ArrayList<String>();
		for (AvrDimension dim : reportingItemState.viewDimensions) {
			String entity = AvrMetadata.getInstance().entityFromDisplayName(reportingItemState.analyticsModule, dim.dimensionName);
			realEntities.add(entity);
		}
		request.setEntities(realEntities);
		// Set a default sort on name
		request.setSort_by(new ArrayList<Sort>());
		Sort sort = new Sort();
		sort.setMeasure("name");
		sort.setOrder("ASC");
		request.getSort_by().add(sort);

		// Build filtering
		// Only a single entity filter group is applied to a dimension request,
		// and only its first filter is used.
		if (reportingItemState.entityFilters != null && reportingItemState.entityFilters.size() == 1 && reportingItemState.entityFilters.get(0) != null) {
			request.setContext(new Context());
			request.getContext().setFilter(new ArrayList<FilterPredicate>());
			FilterPredicate filter = new FilterPredicate();
			filter.setMeasure("name");
			filter.setValues(new ArrayList<String>());
			// Only the first filter of the single group is used, and that inner list must be
			// non-empty or get(0) throws IndexOutOfBoundsException.
			AvrEntityFilter entityFilter = reportingItemState.entityFilters.get(0).get(0);
			// Any predicate other than equality is sent as LIKE.
			if (entityFilter.predicate == AvrFilterPredicates.AvrFilterPredicate.OPERATOR_TYPE_EQUAL) {
				filter.setFilter_operator(FilterOperatorType.FILTER_OPERATOR_TYPE_EQ);
			} else { // TODO LIKE (need to check if this is useful)
				filter.setFilter_operator(FilterOperatorType.FILTER_OPERATOR_TYPE_LIKE);
			}
			// This replaces the empty list set just above with the filter's own values.
			filter.setValues(entityFilter.values);
			request.getContext().getFilter().add(filter);
		}
		// Pagination
		AvrPaginationOptions pageOpts = reportingItemState.pagination;
		// The counts are sent as decimal strings, and pagination must be non-null.
		request.setRows_num(Integer.toString(pageOpts.numberOfResults));
		request.setRows_first(Integer.toString(pageOpts.skipResults));

		return request;
	}

	/**
	 * Builds an AGGREGATED request that includes "others" and "total" rows. viewDimensions must be
	 * non-empty, because measures and sorts are resolved relative to its first entity through
	 * request.getEntities().get(0).
	 */
	public static Request buildAggregatedRequest(AvrGenerateReportTaskItemState reportingItemState) throws TException, IllegalArgumentException {
		Request request = new Request();
		request.setRequest_type(RequestType.AGGREGATED);
		request.setInclude_others(true);
		request.setInclude_total(true);
		request.setClient_module(AvrMetadata.getInstance().getModuleFromanAnalyticsModule(reportingItemState.analyticsModule));
		// Entities
		ArrayList<String> realEntities = new ArrayList<String>();
		for (AvrDimension dim : reportingItemState.viewDimensions) {
			String entity = AvrMetadata.getInstance().entityFromDisplayName(reportingItemState.analyticsModule, dim.dimensionName);
			realEntities.add(entity);
		}
		request.setEntities(realEntities);
		// Measures
		ArrayList<String> realMeasures = new ArrayList<String>();
		for (AvrMetric metric : reportingItemState.viewMetrics) {
			String measure = AvrMetadata.getInstance().measureFromDisplayName(reportingItemState.analyticsModule,
					metric.metricName, request.getEntities().get(0));
			realMeasures.add(measure);
		}
		request.setMeasures(realMeasures);
		// Sort
		if (reportingItemState.sortByMetrics != null) {
			request.setSort_by(new ArrayList<Sort>());
			for (AvrMetricSortOrder sortOrder : reportingItemState.sortByMetrics) {
				if (sortOrder.metricName == null) {
					throw new IllegalArgumentException("Must specify metric for each sort item");
				}
				Sort sort = new Sort();
				sort.setMeasure(AvrMetadata.getInstance().measureFromDisplayName(reportingItemState.analyticsModule,
						sortOrder.metricName, request.getEntities().get(0)));
				// A null order means DESC; a value equal, ignoring case, to the DESCENDING
				// constant's string form also means DESC; any other string gives ASC.
				sort.setOrder(sortOrder.order == null ? "DESC"
						: (sortOrder.order.toLowerCase().equals(AvrMetricSortOrder.SortOrder.DESCENDING.toString().toLowerCase()) ? "DESC" : "ASC"));
				request.getSort_by().add(sort);
			}
		}
		// Pagination
		AvrPaginationOptions pageOpts = reportingItemState.pagination;
		request.setRows_num(Integer.toString(pageOpts.numberOfResults));
		request.setRows_first(Integer.toString(pageOpts.skipResults));

		// Time-range
		request.setContext(new Context());
		Timeframe timeFrame = new Timeframe();
		request.getContext().setTimeframe(timeFrame);
		// Microseconds are truncated to whole seconds, so both 1,500,000 and 1,999,999 µs become
		// "1".
		timeFrame.setFrom(Long.toString(TimeUnit.MICROSECONDS.toSeconds(reportingItemState.timeRange.from)));
		timeFrame.setTo(Long.toString(TimeUnit.MICROSECONDS.toSeconds(reportingItemState.timeRange.to)));
		// Build drilldown
		buildDrilldown(request, reportingItemState.analyticsModule,
				(reportingItemState.entityFilters == null || reportingItemState.entityFilters.size() == 0) ? null : reportingItemState.entityFilters.get(0));
		// Build filtering
		buildFilters(request, reportingItemState.analyticsModule, reportingItemState.metricFilters);

		// By now the context holds the timeframe, drilldown ids for the first entity filter group
		// only, and every metric predicate. Drilldown resolution may have made network queries and
		// thrown IllegalArgumentException for an unknown entity value.
		return request;
	}

	/**
	 * Every predicate from every non-empty inner list is appended to one flat filter list. The
	 * context and filter list are created only when metricFilters is non-null.
	 */
	private static void buildFilters(Request request, String analyticsModule, ArrayList<ArrayList<AvrMetricFilter>> metricFilters) throws TException {
		if (metricFilters == null) {
			return;
		}
		if (request.getContext() == null) {
			request.setContext(new Context());
		}
		if (request.getContext().getFilter() == null) {
			request.getContext().setFilter(new ArrayList<FilterPredicate>());
		}
		for (ArrayList<AvrMetricFilter> metricFilter_list : metricFilters) {
			if (metricFilter_list == null || metricFilter_list.size() == 0) {
				continue;
			}
			for (AvrMetricFilter metricFilter : metricFilter_list) {
				FilterPredicate filter = new FilterPredicate();
				// Each metric name is resolved relative to the first requested entity.
				filter.setMeasure(AvrMetadata.getInstance().measureFromDisplayName(analyticsModule, metricFilter.metricName, request.getEntities().get(0)));
				// Metric filter values must be numeric
				try {
					// The value is parsed only to validate it: "12.5" passes and "abc" raises
					// IllegalArgumentException. The original string, not the parsed number, is
					// what gets sent.
					Float.valueOf(metricFilter.value);
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("Invalid metric value " + metricFilter.value.toString());
				}

				filter.setValues(new ArrayList<String>());
				filter.getValues().add(metricFilter.value);

				// This initial EQ is always overwritten by a case, or else the default throws.
				FilterOperatorType operator = FilterOperatorType.FILTER_OPERATOR_TYPE_EQ;
				switch (metricFilter.predicate) {
					case OPERATOR_TYPE_EQUAL:
						operator = FilterOperatorType.FILTER_OPERATOR_TYPE_EQ;
						break;
					case OPERATOR_TYPE_GREATER_THAN:
						operator = FilterOperatorType.FILTER_OPERATOR_TYPE_GT;
						break;
					case OPERATOR_TYPE_GREATER_THAN_OR_EQUAL:
						operator = FilterOperatorType.FILTER_OPERATOR_TYPE_GTE;
						break;
					case OPERATOR_TYPE_LOWER_THAN:
						operator = FilterOperatorType.FILTER_OPERATOR_TYPE_LT;
						break;
					case OPERATOR_TYPE_LOWER_THAN_OR_EQUAL:
						operator = FilterOperatorType.FILTER_OPERATOR_TYPE_LTE;
						break;
					case OPERATOR_TYPE_NOT_EQUAL:
						operator = FilterOperatorType.FILTER_OPERATOR_TYPE_NOT_EQ;
						break;
					default:
						// Other predicates do not apply to metrics
						throw new IllegalArgumentException("Invalid metric predicate " + metricFilter.predicate.toString());
				}
				filter.setFilter_operator(operator);
				request.getContext().getFilter().add(filter);
			}

		}
	}

	/**
	 * A null list returns without touching the context. Filters on the same dimension share one
	 * entity key, so their ids accumulate in a single list.
	 */
	private static void buildDrilldown(Request request, String analyticsModule, ArrayList<AvrEntityFilter> entityFilters) throws TException {
		if (entityFilters == null) {
			return;
		}
		if (request.getContext() == null) {
			request.setContext(new Context());
		}
		if (request.getContext().getDrilldown() == null) {
			request.getContext().setDrilldown(new HashMap<String, List<String>>());
		}

		for (AvrEntityFilter entityFilter : entityFilters) {
			buildSingleEntityDrilldown(request.getContext().getDrilldown(), analyticsModule, entityFilter);
		}
	}

	/**
	 * Opens a new thrift client for each entity filter and runs one DIMENSION query for each
	 * value. The first value that does not resolve aborts with IllegalArgumentException, and ids
	 * added before it stay in the map.
	 */
	private static void buildSingleEntityDrilldown(Map<String, List<String>> drilldown, String analyticsModule, AvrEntityFilter entityFilter) throws TException {
		String entityName = AvrMetadata.getInstance().entityFromDisplayName(analyticsModule, entityFilter.dimensionName);
		List<String> drilldownIds = drilldown.get(entityName);
		if (drilldownIds == null) {
			drilldownIds = new ArrayList<String>();
			drilldown.put(entityName, drilldownIds);
		}
		AvrThriftClient client = AvrThriftClientImpl.createInstance();
		try {
			client.connect();
			for (String value : entityFilter.values) {
				String valueId = fetchDrilldownId(client, entityName, value);
				if (valueId == null) {
					throw new IllegalArgumentException("Illegal entity value " + value + " for entity " + entityFilter.dimensionName);
				}
				drilldownIds.add(valueId);
			}
		} catch (TException ex) {
			throw ex;
		} finally {
			// Errors from disconnect are swallowed so they cannot replace an exception already
			// thrown in the try block.
			try {
				client.disconnect();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Looks up a value's id with a LIKE filter on name. A pattern that matches more than one name
	 * returns several rows, and so null. The result must be exactly one row with two columns.
	 */
	private static String fetchDrilldownId(AvrThriftClient client, String entityName, String value) throws TException {
		Request dimensionRequest = new Request();
		dimensionRequest.setEntity(entityName);
		dimensionRequest.setRequest_type(RequestType.DIMENSION);
		dimensionRequest.setContext(new Context());
		dimensionRequest.getContext().setFilter(new ArrayList<FilterPredicate>());
		FilterPredicate filter = new FilterPredicate();
		filter.setMeasure("name");
		filter.setFilter_operator(FilterOperatorType.FILTER_OPERATOR_TYPE_LIKE);
		filter.setValues(new ArrayList<String>());
		filter.getValues().add(value);
		dimensionRequest.getContext().getFilter().add(filter);

		ResultSet results = client.runReport(dimensionRequest);
		if (results == null || results.getRowset() == null || results.getRowset().getRows() == null ||
				results.getRowset().getRows().size() != 1 || results.getCols() == null ||
				results.getCols().size() != 2) { // We expect exactly one row with an id and a name column
			return null;
		}
		// The id column may be either the first or the second column
		int idColIdx = 0;
		// The id column is located by name; if the first column is not "id", the second is assumed
		// to be.
		if (results.getCols().get(idColIdx).equals(MONPD_ID_FIELD) == false) {
			idColIdx = 1;
		}
		return results.getRowset().getRows().get(0).getValues().get(idColIdx);
	}

	/**
	 * Returns null if either input is null. Works on a deep copy, so the aggregated request stays
	 * unchanged. Keeps the timeframe and drilldown, drops pagination, sorting and all filters,
	 * then limits the first entity's drilldown to the ids found in the aggregated rows.
	 */
	public static Request buildTimeseriesRequest (Request aggregatedRequest, ResultSet aggregatedResults) {
		if (aggregatedRequest == null || aggregatedResults == null) {
			return null;
		}
		Request timeseriesRequest = aggregatedRequest.deepCopy();
		timeseriesRequest.setRequest_type(RequestType.OVERTIME);
		// Drop pagination and sorting
		timeseriesRequest.setRows_firstIsSet(false);
		timeseriesRequest.setRows_numIsSet(false);
		timeseriesRequest.setSort_byIsSet(false);
		// Drop all filters
		timeseriesRequest.getContext().setFilter(null);
		// Both the value and its isSet flag are cleared, so the copy carries no filter predicates.
		timeseriesRequest.getContext().setFilterIsSet(false);
		if (timeseriesRequest.getContext().getDrilldown() == null) {
			// A map is created only when the aggregated request had no drilldown; an existing map
			// is extended in place.
			timeseriesRequest.getContext().setDrilldown(new TreeMap<String, List<String>>());
		}
		Map<String, List<String>> drilldown = timeseriesRequest.getContext().getDrilldown();
		if (drilldown.get(timeseriesRequest.getEntities().get(0)) == null) {
			drilldown.put(timeseriesRequest.getEntities().get(0), new ArrayList<String>());
		}
		List<String> viewedEntityDrilldown = drilldown.get(timeseriesRequest.getEntities().get(0));
		// Ids are appended to any already present from entity filters and deduplicated. For
		// example, existing ["3"] and row ids 3 and 5 give ["3","5"]. This requires a non-null
		// rowset and rows.
		for (Row row: aggregatedResults.getRowset().getRows()) {
			int fieldIdx = 0;
			for (String field : row.getValues()) {
				if (aggregatedResults.getCols().get(fieldIdx).equals(MONPD_ID_FIELD) == true &&
					viewedEntityDrilldown.contains(field) == false) {
					viewedEntityDrilldown.add(field);
				}
				fieldIdx++;
			}
		}
		return timeseriesRequest;
	}
}
