package com.f5.rest.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a statistics table, which has a name, and name/values of simple
 * and list data types.
 *
 */
public class TMStatTable {
    public String name;
    /**
     * Both maps start empty rather than null. The fields are public, so callers may fill or
     * replace them directly.
     */
    public Map<String, String> simpleValues = new HashMap<String, String>();
    public Map<String, List<String>> listValues = new HashMap<String, List<String>>();
}
