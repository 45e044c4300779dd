/*
 * Serves one LuceneIndex over REST. POST and DELETE apply the body's items to the index by key,
 * while GET and parameterized queries turn OData parameters into a scoped, paged search and
 * rebuild the stored JSON of the matches. onStart opens the index and onShutdown closes it and
 * clears the field. Every handler reads the field into a local once and fails with "config index
 * is closed" when it is null, so a request that arrives after shutdown gets an error instead of
 * using a closed index. Source JSON is always stored, which is what lets GET return whole items.
 */
package com.f5.rest.workers.indexing;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.RestQueryResponse;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

/**
 * The shared config index: collection workers post the state of their items here, keyed by public
 * self link, and answer their $filter queries from it.
 * <p>
 * POST {items: [{key, value}], description} indexes each value under its key. DELETE with the same
 * body removes the items given by key only and replaces the items that carry a value. GET answers
 * a RestQueryResponse whose items are the matching values, or with inflate=false their keys. Query
 * parameters: $filter, $top, $skip, $orderby, $select (top-level fields to keep), kind and
 * parentContext (items of that kind under that collection) or searchKind (items of that kind
 * anywhere).
 */
public class ConfigIndexWorker extends RestWorker {

    /**
     * Index paths of the selfLink and kind fields of posted states, used by makeScope to confine a
     * search.
     */
    private static final String SELF_LINK_FIELD = "selfLink";
    private static final String KIND_FIELD = "kind";

    private LuceneIndex index;

    public ConfigIndexWorker() {
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        String directory = WellKnownPorts.getConfigIndexDirectory();
        // without a configured directory the index lives in memory
        this.index = LuceneIndex.getLuceneIndex(directory, directory == null, true, this);
        // The worker keeps no state of its own: everything lives in the Lucene index.
        super.setPersisted(false);
        super.setIndexed(false);
        super.onStart(server);
    }

    @Override
    public void onShutdown() {
        LuceneIndex idx = this.index;
        // The field is cleared before closing, so a handler that reads it afterwards fails instead
        // of touching a closing index.
        this.index = null;
        if (idx != null) {
            try {
                idx.close();
            } catch (Exception ex) {
                // A failed close is only logged, and shutdown carries on.
                getLogger().warningFmt("config index close failed: %s", RestHelper.throwableStackToString(ex));
            }
        }
        super.onShutdown();
    }

    @Override
    protected void onPost(RestOperation request) {
        updateIndex(request, false);
    }

    @Override
    protected void onDelete(RestOperation request) {
        updateIndex(request, true);
    }

    @Override
    protected void onGet(RestOperation request) {
        query(request);
    }

    @Override
    protected void onQuery(RestOperation request) {
        query(request);
    }

    /**
     * Applies each element of the body's items array in order. A missing or non-array items field
     * counts as no change. An invalid item fails the request, but the items before it have already
     * been applied.
     */
    private void updateIndex(RestOperation request, boolean isDelete) {
        LuceneIndex idx = this.index;
        if (idx == null) {
            request.fail(new IllegalStateException("config index is closed"));
            return;
        }
        try {
            JsonElement body = request.getParsedBody();
            // The body must be a JSON object; anything else fails the request.
            if (body == null || !body.isJsonObject()) {
                throw new IllegalArgumentException("body must be an object with items");
            }
            JsonElement items = body.getAsJsonObject().get("items");
            if (items != null && items.isJsonArray()) {
                for (JsonElement element : items.getAsJsonArray()) {
                    updateItem(idx, element, isDelete);
                }
            }
        } catch (Exception ex) {
            request.fail(ex);
            return;
        }
        request.complete();
    }

    /**
     * An item with an object value is added or replaced, even on DELETE. Without one, DELETE
     * removes the key and POST rejects the item. Example: DELETE {items:[{key:"/a"}]} removes /a,
     * while DELETE {items:[{key:"/a",value:{...}}]} rewrites it.
     */
    private void updateItem(LuceneIndex idx, JsonElement element, boolean isDelete) throws IOException {
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException("index item is not an object: " + element);
        }
        JsonObject item = element.getAsJsonObject();
        JsonElement key = item.get("key");
        // The key may be any JSON primitive; getAsString turns numbers and booleans into their
        // text.
        if (key == null || !key.isJsonPrimitive()) {
            throw new IllegalArgumentException("index item has no key: " + element);
        }
        JsonElement value = item.get("value");
        if (value != null && value.isJsonObject()) {
            idx.addDoc(key.getAsString(), value.getAsJsonObject());
        } else if (isDelete) {
            idx.deleteDoc(key.getAsString());
        } else {
            throw new IllegalArgumentException("index item has no object value: " + element);
        }
    }

    /**
     * Parses the filter, paging and inflate parameters, runs one search, and fills a
     * RestQueryResponse with either keys or stored values trimmed to the $select fields. Any bad
     * parameter or search error fails the request.
     */
    private void query(RestOperation request) {
        LuceneIndex idx = this.index;
        if (idx == null) {
            request.fail(new IllegalStateException("config index is closed"));
            return;
        }
        Map<String, String> parameters = request.getParameters();
        try {
            String filter = parameters.get(RestHelper.ODATA_FILTER_FIELD);
            // A blank $filter searches the same as no filter.
            if (filter != null && filter.trim().isEmpty()) {
                filter = null;
            }
            // -1 means no limit. A negative $top from the caller is rejected by parseCount, so
            // only the default can be -1.
            int top = parseCount(parameters, RestHelper.ODATA_TOP_FIELD, -1);
            int skip = parseCount(parameters, RestHelper.ODATA_SKIP_FIELD, 0);
            String inflate = parameters.get(RestHelper.INFLATE_QUERY_RESULTS_PARAMETER);
            // Inflation is on unless the parameter is given and is not "true" in any case. For
            // example, inflate=yes returns keys.
            boolean isInflated = (inflate == null) || Boolean.parseBoolean(inflate);

            // Stored sources are loaded only when inflating.
            LuceneIndex.SearchResult result = idx.search(filter, makeScope(parameters), top, skip,
                    parameters.get(RestHelper.ODATA_ORDERBY_FIELD), isInflated);

            RestQueryResponse response = new RestQueryResponse();
            List<String> selectFields = parseSelect(parameters.get(RestHelper.ODATA_SELECT_FIELD));
            for (int i = 0; i < result.keys.size(); i++) {
                if (!isInflated) {
                    response.items.add(result.keys.get(i));
                    continue;
                }
                String source = result.sources.get(i);
                // A key without a stored source is skipped, so currentItemCount can be smaller
                // than the page of keys.
                if (source == null) {
                    continue;
                }
                JsonObject value = JsonParser.parseString(source).getAsJsonObject();
                response.items.add(select(value, selectFields));
            }
            // totalItems counts every match, not only this page.
            response.totalItems = result.totalHits;
            response.currentItemCount = response.items.size();
            response.startIndex = skip;
            // itemsPerPage is set only when $top was given.
            if (top >= 0) {
                response.itemsPerPage = top;
            }
            request.setBody(response);
        } catch (Exception ex) {
            request.fail(ex);
            return;
        }
        request.complete();
    }

    /**
     * kind (with parentContext) or searchKind restricts a query to items of one kind; '*' in a kind
     * is a wildcard.
     */
    private static Query makeScope(Map<String, String> parameters) {
        // searchKind takes precedence. kind and parentContext are read only when searchKind is
        // absent, so parentContext is ignored whenever searchKind is present.
        String kind = parameters.get(RestHelper.SEARCH_KIND_PARAMETER);
        String parentContext = null;
        if (kind == null) {
            kind = parameters.get(RestHelper.KIND_PARAMETER);
            parentContext = parameters.get(RestHelper.PARENT_CONTEXT_PARAMETER);
        }
        // With no scope parameters the whole index is searched.
        if (kind == null && parentContext == null) {
            return null;
        }
        BooleanQuery scope = new BooleanQuery();
        if (kind != null) {
            Term kindTerm = new Term(KIND_FIELD, kind);
            // The kind must match exactly unless it contains '*'. For example, a*b becomes a
            // wildcard match on the kind field.
            scope.add(kind.indexOf('*') < 0 ? new TermQuery(kindTerm) : new WildcardQuery(kindTerm), Occur.MUST);
        }
        if (parentContext != null) {
            // The trailing slash keeps siblings out: parentContext /a becomes the prefix /a/,
            // which matches /a/x but not /ab/x.
            String prefix = parentContext.endsWith("/") ? parentContext : parentContext + "/";
            scope.add(new PrefixQuery(new Term(SELF_LINK_FIELD, prefix)), Occur.MUST);
        }
        return scope;
    }

    /**
     * An absent or blank value gives the default. Non-numeric or negative text throws
     * IllegalArgumentException, which query turns into a failed request; for example, $top=-1 is
     * rejected even though -1 is the internal "all" value.
     */
    private static int parseCount(Map<String, String> parameters, String name, int defaultValue) {
        String value = parameters.get(name);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        int count;
        try {
            count = Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(String.format("invalid %s: %s", name, value));
        }
        if (count < 0) {
            throw new IllegalArgumentException(String.format("invalid %s: %s", name, value));
        }
        return count;
    }

    /**
     * The top-level fields named by a $select (a/b keeps a). Null when there is nothing to select,
     * or when the select names the rcwNaturalKeys pseudo-field, which the collection worker
     * resolves itself from the full items.
     */
    private static List<String> parseSelect(String select) {
        // A blank $select, or one naming the keys pseudo-field, keeps whole items.
        if (select == null || select.trim().isEmpty() || select.contains(RestHelper.SELECT_KEYS_PARAMETER_VALUE)) {
            return null;
        }
        List<String> fields = new ArrayList<String>();
        // Each comma-separated clause keeps only its text before the first slash, e.g. "name, a/b"
        // gives [name, a].
        for (String clause : select.split(",")) {
            String field = clause.trim();
            int slash = field.indexOf('/');
            fields.add(slash < 0 ? field : field.substring(0, slash));
        }
        return fields;
    }

    /**
     * Copies only the named top-level fields that exist. A null list returns the value unchanged,
     * and a select naming no existing field yields an empty object.
     */
    private static JsonObject select(JsonObject value, List<String> fields) {
        if (fields == null) {
            return value;
        }
        JsonObject selected = new JsonObject();
        for (String field : fields) {
            JsonElement element = value.get(field);
            if (element != null) {
                selected.add(field, element);
            }
        }
        return selected;
    }
}
