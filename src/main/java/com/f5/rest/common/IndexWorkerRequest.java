/*
 * Request body for an index worker: a list of key/value items plus a description that stays null
 * until set. The constructor starts an empty ArrayList so items can be added at once.
 */
package com.f5.rest.common;

import java.util.ArrayList;
import java.util.List;

public class IndexWorkerRequest {

    public static class Item {
        public static final String FIELD_NAME_KEY = "key";
        public static final String FIELD_NAME_VALUE = "value";

        public Item(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        public Item(String key) {
            this.key = key;
        }

        public String key;
        public Object value;
    }

    public IndexWorkerRequest() {
        this.items = new ArrayList<Item>();
    }

    public List<Item> items;
    public RestWorkerState.RestWorkerStateDescription description;
}
