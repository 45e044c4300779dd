/*
 * Posts three resource groups, then queries the resource-groups collection with $filter. The
 * checks cover selection, $select, $orderby, inflate=false returning self links, and 400 for
 * malformed filters. query encodes the filter and appends any further parameters as given.
 */
package com.f5.rest.workers.indexing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.f5.rest.workers.HostTestSupport;
import com.f5.rest.workers.HostTestSupport.Response;
import com.google.gson.JsonArray;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A collection worker answers a $filter GET from the config index at shared/index/config.
 */
public class ConfigIndexFilterTest {

    private static final String GROUPS = "/shared/authz/resource-groups";

    @BeforeClass
    public static void startHost() throws Exception {
        HostTestSupport.start();
        HostTestSupport.waitFor(GROUPS, 60);
    }

    /**
     * URLEncoder turns spaces into "+", which is replaced by "%20": "name eq 'x'" becomes
     * "name%20eq%20%27x%27". Extra parameters are appended unencoded, so they must already be in
     * URL form.
     */
    private static Response query(String filter, String... more) throws Exception {
        StringBuilder path = new StringBuilder(GROUPS).append("?$filter=")
                .append(URLEncoder.encode(filter, StandardCharsets.UTF_8).replace("+", "%20"));
        for (String parameter : more) {
            path.append('&').append(parameter);
        }
        return HostTestSupport.send("GET", path.toString(), null);
    }

    /**
     * Each group gets one GET resource whose mask is /mgmt/ plus the group name; the filters look
     * only at the name.
     */
    private static void postGroup(String name) throws Exception {
        Response response = HostTestSupport.send("POST", GROUPS, "{\"name\":\"" + name
                + "\",\"resources\":[{\"resourceMask\":\"/mgmt/" + name + "\",\"restMethod\":\"GET\"}]}");
        assertEquals(response.body, 200, response.status);
    }

    @Test(timeout = 60000)
    public void filterSelectsItemsOfTheCollection() throws Exception {
        postGroup("filter-a");
        postGroup("filter-b");
        postGroup("filter-c");

        // Of filter-a, filter-b and filter-c, the ne clause drops filter-b. $orderby=name then
        // fixes index 0 as filter-a and index 1 as filter-c.
        JsonArray items = query("startswith(name,'filter-') and name ne 'filter-b'", "$select=name", "$orderby=name").json()
                .getAsJsonObject().getAsJsonArray("items");
        assertEquals(items.toString(), 2, items.size());
        assertEquals("filter-a", items.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("filter-c", items.get(1).getAsJsonObject().get("name").getAsString());

        // without inflate the items are the self links, as the role lookups read them
        items = query("name eq 'filter-b'", "inflate=false").json().getAsJsonObject().getAsJsonArray("items");
        assertEquals(items.toString(), 1, items.size());
        assertTrue(items.get(0).getAsString().startsWith("https://localhost/mgmt" + GROUPS + "/"));
    }

    @Test(timeout = 60000)
    public void malformedFilterIsRefused() throws Exception {
        // A comparison with no value and an unclosed parenthesis are both refused with 400; only
        // the first body is checked for the message.
        Response response = query("name eq");
        assertEquals(400, response.status);
        assertTrue(response.body, response.body.contains("invalid filter"));
        assertEquals(400, query("(name eq 'x'").status);
    }
}
